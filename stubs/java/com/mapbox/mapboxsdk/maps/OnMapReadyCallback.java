/* Stand-in for the Mapbox Maps SDK renderer: told on the main thread once MapView.getMapAsync has a map. */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
