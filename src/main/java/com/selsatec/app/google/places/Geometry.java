package com.selsatec.app.google.places;

/**
 * A place's geometry; only its location is read.
 */
public class Geometry {
    private Location location;

    public Location getLocation() {
        return location;
    }
}
