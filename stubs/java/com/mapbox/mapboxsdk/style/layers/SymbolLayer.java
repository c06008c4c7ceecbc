/* Stand-in for the Mapbox Maps SDK renderer: a symbol (icon) layer over a source; MapboxMap.queryRenderedFeatures finds its point features. */
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }
}
