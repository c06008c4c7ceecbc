/*
 * Holds one search entry that SearchItemRow and SearchResultsFragment read and write: a display
 * name and location line, optional autocomplete, trip and places results, and the coordinates used
 * for reverse geocoding. Fields are public and are read directly as well as through the accessors.
 */
package com.selsatec.app.search;

import com.google.android.gms.maps.model.LatLng;
import com.selsatec.app.google.places.AutocompleteResult;
import com.selsatec.app.google.places.PlacesResult;
import com.selsatec.app.mapbox.OptimizedTripResult;

public class SearchResult {
    public String name;
    public String location;
    public AutocompleteResult autocompleteResult;
    public OptimizedTripResult optimizedTripResult;
    public PlacesResult placesResult;
    /**
     * fb_id and type default to "" so SearchItemRow can call trim and equals on them without null
     * checks; a blank fb_id selects place-type icons.
     */
    public String fb_id = "";
    /**
     * The user's position, used to compute the straight-line distance to a places result.
     */
    public LatLng currentLocation;
    public String type = "";
    /**
     * lat and lon are the point GetStreetAsync reverse-geocodes when the location line is empty.
     */
    public double lat;
    public double lon;

    public SearchResult(String name, String location) {
        this.name = name;
        this.location = location;
    }

    public AutocompleteResult getAutocompleteResult() {
        return autocompleteResult;
    }

    public void setAutocompleteResult(AutocompleteResult autocompleteResult) {
        this.autocompleteResult = autocompleteResult;
    }

    public OptimizedTripResult getOptimizedTripResult() {
        return optimizedTripResult;
    }

    public void setOptimizedTripResult(OptimizedTripResult optimizedTripResult) {
        this.optimizedTripResult = optimizedTripResult;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public PlacesResult getPlacesResult() {
        return placesResult;
    }

    public void setPlacesResult(PlacesResult placesResult) {
        this.placesResult = placesResult;
    }
}
