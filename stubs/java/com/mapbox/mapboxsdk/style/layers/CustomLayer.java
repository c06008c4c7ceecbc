/* Stand-in for the Mapbox Maps SDK renderer: a layer drawn by native functions; there is no GL renderer here, so the function pointers are never called. */
package com.mapbox.mapboxsdk.style.layers;

public class CustomLayer extends Layer {

    public CustomLayer(String id, long context, long initializeFunction, long renderFunction,
                       long contextLostFunction, long deinitializeFunction) {
        super(id, null);
    }

    /**
     * Asks for a redraw; nothing is drawn here.
     */
    public void update() {
    }
}
