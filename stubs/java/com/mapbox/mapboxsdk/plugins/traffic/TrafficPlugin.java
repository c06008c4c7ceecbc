/* Stand-in for the Mapbox Maps SDK traffic plugin: keeps whether traffic is shown; no traffic is drawn. */
package com.mapbox.mapboxsdk.plugins.traffic;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class TrafficPlugin {

    boolean visible;

    public TrafficPlugin(MapView mapView, MapboxMap mapboxMap) {
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }
}
