/* Stand-in for the Mapbox Maps SDK renderer: one named layer property and its value (a constant or a Function). */
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
