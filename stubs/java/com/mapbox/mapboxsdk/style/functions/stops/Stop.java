/* Stand-in for the Mapbox Maps SDK renderer: one input and the property value it maps to. */
package com.mapbox.mapboxsdk.style.functions.stops;

import com.mapbox.mapboxsdk.style.layers.PropertyValue;

public class Stop {

    public final Object in;
    public final PropertyValue<?> out;

    Stop(Object in, PropertyValue<?> out) {
        this.in = in;
        this.out = out;
    }

    public static Stop stop(Object in, PropertyValue<?> out) {
        return new Stop(in, out);
    }
}
