/*
 * Renders one search result as a list row: a title and subtitle, an optional travel time and
 * distance, a category icon, and progress dots while no travel data is present. The view fields
 * are looked up in onCreateView, so setNightMode and setSearchResult only work once the view has
 * been created. setSearchResult picks the texts, then takes time and distance from an optimized
 * trip, or else a straight-line distance from a places result. The chosen data source and the
 * nightMode flag then decide the icon. A tap on the row passes the result last set to the
 * registered listener.
 */
package com.selsatec.app.search;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.google.places.PlacesResult;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.mapbox.OptimizedTripResult;
import com.selsatec.app.navigation.NavigationController;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

public class SearchItemRow extends Fragment {
    /**
     * The result last passed to setSearchResult; the click handler reads it at tap time, so a tap
     * reports whatever is current, including null.
     */
    SearchResult searchResult;
    private TextView title;
    private TextView time;
    private TextView distance;
    private TextView subtitle;
    private LinearLayout progressContainer;
    private LinearLayout timeAndDistance;
    private DilatingDotsProgressBar progressBar;
    private ImageView imgIcon;
    private SearchItemRowListener searchItemRowListener;
    /**
     * Read by the icon lookup in setSearchResult, so night mode must be set before the result for
     * the icon to match the text colours.
     */
    boolean nightMode = false;

    /**
     * Callback for taps on the row; receives the result currently shown.
     */
    public interface SearchItemRowListener {
        void onClick(SearchResult searchResult);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_result_row, container, false);
        title = (TextView) v.findViewById(R.id.title);
        subtitle = (TextView) v.findViewById(R.id.subtitle);
        distance = (TextView) v.findViewById(R.id.tv_distance);
        time = (TextView) v.findViewById(R.id.time);
        progressContainer = (LinearLayout) v.findViewById(R.id.progressContainer);
        timeAndDistance = (LinearLayout) v.findViewById(R.id.locationAndTime);
        progressBar = (DilatingDotsProgressBar) v.findViewById(R.id.progressBar);
        imgIcon = (ImageView) v.findViewById(R.id.btnAction);

        // Listener and result are read when the tap happens, so both may be set after the view is
        // built.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchItemRowListener != null) {
                    searchItemRowListener.onClick(searchResult);
                }
            }
        });

        return v;
    }

    /**
     * Recolours only the four text views; the icon keeps its look until setSearchResult runs
     * again, because only that call picks the drawable.
     */
    public void setNightMode(boolean nightMode) {
            this.nightMode = nightMode;
        title.setTextColor(getResources().getColor((nightMode) ? R.color.white : R.color.black));
        subtitle.setTextColor(getResources().getColor( (nightMode) ? R.color.offwhite : R.color.black50Alpha));
        time.setTextColor(getResources().getColor( (!nightMode) ? R.color.black : R.color.white));
        distance.setTextColor(getResources().getColor( (!nightMode) ? R.color.black50Alpha : R.color.offwhite));
    }

    public void setSearchItemRowListener(SearchItemRowListener searchItemRowListener) {
        this.searchItemRowListener = searchItemRowListener;
    }

    /**
     * A null result is stored but the views are left untouched, so the row keeps its previous
     * contents.
     */
    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;

        if (searchResult != null) {

            // Autocomplete formatting takes priority over the plain name and location fields.
            if (searchResult.getAutocompleteResult() != null) {
                title.setText(searchResult.getAutocompleteResult().getStructuredFormatting().getMainText());
                subtitle.setText(searchResult.getAutocompleteResult().getStructuredFormatting().getSecondaryText());
            } else {
                title.setText(searchResult.getName());
                subtitle.setText(searchResult.getLocation());
            }

            boolean mapboxOk = false;
            boolean googlePlacesOk = false;
            // Trip data counts only when its code equals "Ok" and there is at least one trip; the
            // first leg of the first trip supplies the duration and the distance.
            if (searchResult.getOptimizedTripResult() != null && searchResult.getOptimizedTripResult().getCode() != null && searchResult.getOptimizedTripResult().getCode().equals("Ok")) {
                OptimizedTripResult optimizedTripResult = searchResult.getOptimizedTripResult();
                if (optimizedTripResult.getTrips().size() > 0) {
                    time.setText(NavigationController.getTimeString(optimizedTripResult.getTrips().get(0).getLegs().get(0).getDuration()));
                    distance.setText(NavigationController.getDistanceString(optimizedTripResult.getTrips().get(0).getLegs().get(0).getDistance()));
                    timeAndDistance.setVisibility(View.VISIBLE);
                    mapboxOk = true;
                }
            }

            // Starts as "a places result exists"; it is cleared again below when that result has
            // no geometry.
            if (searchResult.getPlacesResult() != null) {
                googlePlacesOk = true;
            } else {
                googlePlacesOk = false;
            }

            // The places distance is used only when no trip data was found; the time is cleared
            // because a places result gives no duration.
            if (googlePlacesOk && !mapboxOk) {

                PlacesResult pr = searchResult.getPlacesResult();
                timeAndDistance.setVisibility(View.VISIBLE);
                time.setText("");
                distance.setText("");

                if (pr.getGeometry() != null) {
                    // Location.distanceBetween writes the distance in metres into element 0 and
                    // bearings into later elements. It reads currentLocation, so that field must
                    // be set whenever a places result with geometry is present.
                    float[] distances = new float[4];
                    Location.distanceBetween(searchResult.currentLocation.latitude, searchResult.currentLocation.longitude, pr.getGeometry().getLocation().getLat(), pr.getGeometry().getLocation().getLng(), distances);
                    double distance = 0;
                    if (distances != null && (distances == null || distances.length >= 1)) {
                        distance = distances[0];
                    }
                    this.distance.setText(NavigationController.getDistanceString(distance));
                } else {
                    // Without geometry no distance can be computed, so the row is treated as
                    // having no places data and the progress dots are shown below.
                    googlePlacesOk = false;
                }
            }

            // Joins the place types with commas, so ["cafe","food"] gives "cafe,food". An empty
            // list falls back to the result's type, and this is built only when places data was
            // usable.
            StringBuilder sbp = new StringBuilder();
            if (googlePlacesOk) {
                if (searchResult.placesResult != null) {
                    for (int sx = 0; sx < searchResult.placesResult.getTypes().size(); sx++) {
                        sbp.append(searchResult.placesResult.getTypes().get(sx));
                        if (sx + 1 < searchResult.placesResult.getTypes().size()) {
                            sbp.append(",");
                        }
                    }
                }
                if (sbp.toString().equals("")) {
                    sbp.append(searchResult.type);
                }
            }

            // With no usable source, the progress dots are shown and time and distance are hidden
            // and cleared; once a source has data, the dots are hidden.
            if (!mapboxOk && !googlePlacesOk) {
                progressContainer.setVisibility(View.VISIBLE);
                timeAndDistance.setVisibility(View.GONE);
                time.setText("");
                distance.setText("");
            } else {
                progressBar.hideNow();
                progressContainer.setVisibility(View.GONE);
            }

            // Icon order: a favourite with a non-blank fb_id; a blank fb_id that is not home or
            // work, which uses the type string; home; work; and last, a non-blank fb_id that is
            // not a favourite. For example, type "home" with fb_id "" skips the second branch and
            // uses the home icon and label.
            int resId;
            // favourite marker
            if(searchResult.type.equals("favourite") && !searchResult.fb_id.trim().equals("")) {
                resId = R.drawable.ic_marker_favourite;
            }
            // place type icons
            else if(searchResult.fb_id.trim().equals("") && (!searchResult.type.equals("home") && !searchResult.type.equals("work"))) {
                resId = MapFragment.getResourceIconForGooglePlaceType(sbp.toString(), nightMode);
            }else if (searchResult.type.equals("home")) {
                title.setText(getString(R.string.home));
                resId = MapFragment.getResourceIconForGooglePlaceType("home", nightMode);
            }else if (searchResult.type.equals("work")) {
                title.setText(getString(R.string.work));
                resId = MapFragment.getResourceIconForGooglePlaceType("work", nightMode);
            }
            else { // regular icons
                if(sbp.toString().trim().equals(""))
                    sbp.append(searchResult.type);
                resId = MapFragment.getResourceIconForGooglePlaceType(sbp.toString(), nightMode);
            }
            // A resource id of -1 means no icon was found, and the previous image stays. Otherwise
            // the drawable is rendered to a bitmap at marker size.
            if (resId != -1 && getContext() != null) {
                Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), resId, getContext().getTheme());
                if(drawable != null) {
                    Bitmap markerIcon = MapFragment.convertToBitmap(drawable, getMarkerWidth(), getMarkerHeight());
                    imgIcon.setImageBitmap(markerIcon);
                }
            }
        }
    }

    /**
     * The width comes from the 28dp dimension in pixels, or 28 raw pixels while no Context is
     * attached.
     */
    public int getMarkerWidth() {
        return (getContext() == null) ? 28 : getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_28);
    }

    /**
     * The height comes from the 40dp dimension in pixels, or 40 raw pixels while no Context is
     * attached.
     */
    public int getMarkerHeight() {
        return (getContext() == null) ? 40 : getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_40);
    }


}
