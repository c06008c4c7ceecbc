/*
 * Base for native custom map layers: loads the live-roads-layer library once when the class
 * initializes and keeps the native context handle that subclasses pass to every native call.
 */
package com.mapbox.mapboxsdk.style.layers;

public class SelsaTecCustomLayer extends CustomLayer {

    protected long m_context = 0;

    static {
        System.loadLibrary("live-roads-layer");
    }

    public SelsaTecCustomLayer(String id, long context) {
        super(id, context, init, render, detach, destroy);

        m_context = context;
    }

    protected static long init;
    protected static long render;
    protected static long detach;
    protected static long destroy;
}
