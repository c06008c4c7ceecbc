/* Stand-in for the Mapbox Maps SDK renderer: a source holding a GeoJSON FeatureCollection (mapbox-java 2.x), which MapboxMap.queryRenderedFeatures reads. */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.services.commons.geojson.FeatureCollection;

public class GeoJsonSource extends Source {

    private FeatureCollection featureCollection;
    private final GeoJsonOptions options;

    public GeoJsonSource(String id) {
        this(id, null, null);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.featureCollection = features;
        this.options = options;
    }

    public void setGeoJson(FeatureCollection features) {
        this.featureCollection = features;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
