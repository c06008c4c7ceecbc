/* Stand-in for the Mapbox Maps SDK renderer: a line layer over a source (drawn by no one here). */
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
