package com.selsatec.app.google.places;

/**
 * One autocomplete prediction. Field names are the JSON keys, so Gson fills them as they are.
 */
public class AutocompleteResult {
    private String place_id;
    private String description;
    private StructuredFormatting structured_formatting;

    public String getPlaceId() {
        return place_id;
    }

    public String getDescription() {
        return description;
    }

    public StructuredFormatting getStructuredFormatting() {
        return structured_formatting;
    }

    /**
     * The prediction split into the place's own name and the rest of its address.
     */
    public static class StructuredFormatting {
        private String main_text;
        private String secondary_text;

        public String getMainText() {
            return main_text;
        }

        public String getSecondaryText() {
            return secondary_text;
        }
    }
}
