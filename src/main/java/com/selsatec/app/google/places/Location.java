package com.selsatec.app.google.places;

/**
 * A Places latitude and longitude in degrees. Callers name it fully qualified, because it would
 * clash with android.location.Location.
 */
public class Location {
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
