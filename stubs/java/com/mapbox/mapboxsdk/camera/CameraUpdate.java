/* Stand-in for the Mapbox Maps SDK renderer: a camera change, either a CameraPosition or bounds to fit inside a padding (left, top, right, bottom); MapboxMap resolves it. */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdate {

    public final CameraPosition position;
    public final LatLngBounds bounds;
    public final int[] padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int[] padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
