/*
 * Horizon map layer whose native context comes from create(); setColors forwards two colour values
 * to that context.
 */
package com.mapbox.mapboxsdk.style.layers;

public class SelsaTecHorizon extends SelsaTecCustomLayer {

    public SelsaTecHorizon(String id) {
        super(id, create());
    }

    public void setColors(long RGB_hi, long RGB_lo) { set_horizon_colors(m_context, RGB_hi, RGB_lo); }

    protected static native long create();
    protected static native void set_horizon_colors(long context, long rgbHi, long rgbLo);
}
