package com.selsatec.app.google.places;

/**
 * Body of a Places details answer. When the answer has no result (ZERO_RESULTS, an invalid
 * request, or the empty object built on an error) an empty PlacesResult stands in, because the
 * callers map straight to getResult() and then test its geometry.
 */
public class PlacesDetailAPI {
    private PlacesResult result = new PlacesResult();

    public PlacesResult getResult() {
        return result;
    }
}
