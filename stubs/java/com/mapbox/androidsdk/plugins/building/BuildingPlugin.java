/* Stand-in for the Mapbox Maps SDK building plugin (0.1.x): keeps the 3D-building settings; no buildings are drawn. */
package com.mapbox.androidsdk.plugins.building;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class BuildingPlugin {

    int color;
    float opacity;
    float minZoomLevel;
    boolean visible;

    public BuildingPlugin(MapView mapView, MapboxMap mapboxMap, String belowLayer) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setMinZoomLevel(float minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }
}
