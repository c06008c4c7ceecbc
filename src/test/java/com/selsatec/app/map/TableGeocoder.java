/*
 * A Robolectric shadow of Geocoder: reverse lookups answer from a static address table, sorted by
 * distance from the query point and cut to maxResults.
 */
package com.selsatec.app.map;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the platform's geocoding service: a reverse lookup answers the test's addresses nearest first. */
@Implements(Geocoder.class)
public class TableGeocoder {
    /**
     * Static, so every lookup reads the same list that a test filled beforehand.
     */
    public static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The sort runs on a copy, so the shared table keeps its order.
        List<Address> found = new ArrayList<>(addresses);
        // Distance is planar in degrees, not metres: 0.003 off in latitude and 0.004 in longitude
        // gives 0.005.
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        // With maxResults 5 and two addresses, min gives 2 and both come back.
        return found.subList(0, Math.min(maxResults, found.size()));
    }
}
