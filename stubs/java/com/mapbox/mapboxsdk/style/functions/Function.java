/* Stand-in for the Mapbox Maps SDK renderer: a property value that follows the zoom or a feature property through Stops (kept, not evaluated). */
package com.mapbox.mapboxsdk.style.functions;

import com.mapbox.mapboxsdk.style.functions.stops.Stops;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;

public class Function {

    public final String property;
    public final Stops stops;
    public PropertyValue<?> defaultValue;

    Function(String property, Stops stops) {
        this.property = property;
        this.stops = stops;
    }

    /**
     * The value follows the camera zoom.
     */
    public static Function zoom(Stops stops) {
        return new Function(null, stops);
    }

    public static Function property(String property, Stops stops) {
        return new Function(property, stops);
    }

    public Function withDefaultValue(PropertyValue<?> defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }
}
