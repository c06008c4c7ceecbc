/* Stand-in for the Mapbox Maps SDK renderer: builds the CameraUpdates the app animates to. */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null, null);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        return new CameraUpdate(null, bounds, new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom});
    }
}
