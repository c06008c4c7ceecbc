package com.selsatec.app.google.places;

import java.util.ArrayList;
import java.util.List;

/**
 * One place, from a nearby search or a details answer. Field names are the JSON keys. Details
 * alone carry the address, phone, website and weekday hours; geometry and opening hours may be
 * absent (null), types and weekday text are empty rather than null.
 */
public class PlacesResult {
    private String place_id;
    private String name;
    private String vicinity;
    private Geometry geometry;
    private List<String> types = new ArrayList<>();
    private Double rating;
    private OpeningHours opening_hours;
    private String formatted_address;
    private String formatted_phone_number;
    private String website;

    public String getPlaceId() {
        return place_id;
    }

    public String getName() {
        return name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public List<String> getTypes() {
        return types;
    }

    /**
     * Null when the place has no rating.
     */
    public Double getRating() {
        return rating;
    }

    public OpeningHours getOpeningHours() {
        return opening_hours;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public String getFormatted_phone_number() {
        return formatted_phone_number;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Nearby results hold only open_now here, so the weekday lines start empty.
     */
    public static class OpeningHours {
        private List<String> weekday_text = new ArrayList<>();

        public List<String> getWeekdayText() {
            return weekday_text;
        }
    }
}
