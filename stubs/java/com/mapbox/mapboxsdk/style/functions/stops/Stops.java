/* Stand-in for the Mapbox Maps SDK renderer: the stops of a Function, exponential (with a base) or categorical. */
package com.mapbox.mapboxsdk.style.functions.stops;

public class Stops {

    public final String type;
    public final Stop[] stops;
    public float base = 1;

    Stops(String type, Stop[] stops) {
        this.type = type;
        this.stops = stops;
    }

    public static Stops exponential(Stop... stops) {
        return new Stops("exponential", stops);
    }

    public static Stops categorical(Stop... stops) {
        return new Stops("categorical", stops);
    }

    public Stops withBase(float base) {
        this.base = base;
        return this;
    }
}
