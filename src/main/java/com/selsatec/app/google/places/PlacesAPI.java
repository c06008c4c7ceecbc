package com.selsatec.app.google.places;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a Places nearby-search answer. Only the first page of results is read.
 */
public class PlacesAPI {
    private List<PlacesResult> results = new ArrayList<>();

    public List<PlacesResult> getResults() {
        return results;
    }
}
