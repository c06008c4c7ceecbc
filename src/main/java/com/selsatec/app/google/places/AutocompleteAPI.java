package com.selsatec.app.google.places;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a Places autocomplete answer. Only the predictions are read. The list starts empty, so
 * an answer without predictions, or the empty object built on an error, gives no rows.
 */
public class AutocompleteAPI {
    private List<AutocompleteResult> predictions = new ArrayList<>();

    public List<AutocompleteResult> getPredictions() {
        return predictions;
    }
}
