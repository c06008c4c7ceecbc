/* Stand-in for the Mapbox Maps SDK renderer: options of a GeoJsonSource (kept, not used: nothing is tiled here). */
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonOptions {

    public int maxZoom = -1;

    public GeoJsonOptions withMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }
}
