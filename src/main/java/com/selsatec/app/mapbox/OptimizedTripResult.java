package com.selsatec.app.mapbox;

import com.mapbox.services.api.directions.v5.models.DirectionsRoute;

import java.util.List;

/**
 * Body of a Mapbox Optimization answer. code is "Ok" on success. trips stays null when the answer
 * has none (or on the empty object built on an error); callers take that as "fetch again".
 */
public class OptimizedTripResult {
    private String code;
    private List<DirectionsRoute> trips;

    public String getCode() {
        return code;
    }

    public List<DirectionsRoute> getTrips() {
        return trips;
    }
}
