/*
 * Binds a list of search results into RecyclerView rows, each showing a title and subtitle, a
 * trailing area and a marker icon. On each bind, the trailing area shows trip time and distance
 * when an optimized-trip response succeeded, otherwise the straight-line distance to a places
 * result, otherwise a loading indicator. The icon comes from the result's type and fb_id, drawn
 * into a bitmap sized by the marker helpers at the bottom. The context is held weakly, and the
 * public nightMode flag is read at bind time, so changing it only affects rows bound afterwards.
 */
package com.selsatec.app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's own list, so the caller's later
     * additions or removals show up here and in getItemCount without any copy being taken.
     */
    ArrayList<SearchResult> arrayOfResults = new ArrayList<>();
    /**
     * Held weakly so the adapter does not keep the context alive; every method that needs it reads
     * it once and checks for null.
     */
    WeakReference<Context> context;
    private static final String TAG = "SearchAdapter";
    public boolean nightMode = false;
    private int lastPosition = -1;

    public SearchAdapter(ArrayList<SearchResult> arrayOfResults, Context context) {
        super();
        this.arrayOfResults = arrayOfResults;
        this.context = new WeakReference<>(context);
    }

    /**
     * The row is inflated with attachToRoot false because the RecyclerView attaches the view
     * itself.
     */
    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_result_row, parent, false);

        SearchAdapter.ViewHolder viewHolder = new SearchAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SearchAdapter.ViewHolder holder, int position) {
        // If the context has been collected, the holder is left as it was, still showing whatever
        // an earlier bind put there.
        Context mContext = context.get();
        if (mContext == null) return;

        SearchResult result;
        // An out-of-range position is ignored in the same way: the recycled row keeps its previous
        // content.
        try {
            result = arrayOfResults.get(position);
        } catch (Exception e) {
            return;
        }

        // Colors are reset first because holders are recycled, and the branches below then
        // override the distance text style for their own case.
        holder.setNightMode(mContext, nightMode);
        // An autocomplete prediction's main and secondary text take precedence over the stored
        // name and location.
        if (result.getAutocompleteResult() != null) {
            holder.getTitle().setText(result.getAutocompleteResult().getStructuredFormatting().getMainText());
            holder.getSubtitle().setText(result.getAutocompleteResult().getStructuredFormatting().getSecondaryText());
        } else {
            holder.getTitle().setText(result.getName());
            holder.getSubtitle().setText(result.getLocation());
        }

        // These two flags pick one of three trailing states: trip time and distance, places
        // distance only, or the loading dots.
        boolean mapboxResults = false;
        boolean googleResults = false;

        // Only a response whose code is exactly "Ok" counts, and only if it holds at least one
        // trip; the first leg of the first trip supplies both time and distance.
        if (result.getOptimizedTripResult() != null && result.getOptimizedTripResult().getCode() != null && result.getOptimizedTripResult().getCode().equals("Ok")) {
            OptimizedTripResult tripResult = result.getOptimizedTripResult();
            if (tripResult.getTrips().size() > 0) {
                mapboxResults = true;
                holder.getTime().setText(NavigationController.getTimeString(tripResult.getTrips().get(0).getLegs().get(0).getDuration()));
                holder.getDistance().setText(NavigationController.getDistanceString(tripResult.getTrips().get(0).getLegs().get(0).getDistance()));

                // Distance size and typeface are restored to the normal 14 style because a
                // previous places-only bind of this holder may have made it larger and bold.
                holder.getProgressBar().hideNow();
                holder.getProgressContainer().setVisibility(View.GONE);
                holder.getTimeAndDistance().setVisibility(View.VISIBLE);
                holder.getTime().setVisibility(View.VISIBLE);
                holder.getDistance().setTextColor(mContext.getResources().getColor(nightMode ? R.color.offwhite : R.color.black50Alpha));
                holder.getDistance().setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_14));
                holder.getDistance().setTypeface(Typeface.DEFAULT);
            }
        }

        if (result.getPlacesResult() != null) {
            googleResults = true;
        }

        // Places-only path, taken when there is a places result and the trip branch above did not
        // fill in time and distance; the distance is a straight line from result.currentLocation
        // to the place's coordinates.
        if (googleResults && !mapboxResults) {
            googleResults = true;
            PlacesResult placesResult = result.getPlacesResult();
            holder.getProgressBar().hideNow();
            holder.getProgressContainer().setVisibility(View.GONE);
            holder.getTimeAndDistance().setVisibility(View.VISIBLE);
            holder.getTime().setText("");
            holder.getDistance().setText("");
            double distanceInMeters = 0.0;
            if (placesResult.getGeometry() != null) {
                // Location.distanceBetween writes the distance in meters to results[0] and, when
                // the array is long enough, the initial and final bearings to results[1] and
                // results[2].
                float[] results = new float[4];
                Location.distanceBetween(
                        result.currentLocation.latitude,
                        result.currentLocation.longitude,
                        placesResult.getGeometry().getLocation().getLat(),
                        placesResult.getGeometry().getLocation().getLng(), results);
                if (results == null || (results != null && results.length < 1)) {
                    distanceInMeters = 0.0;
                } else {
                    distanceInMeters = (double) results[0];
                }

                // For example, a place about 1.2 km away passes a value near 1200.0 to
                // getDistanceString.
                holder.getDistance().setText(NavigationController.getDistanceString(distanceInMeters));
                googleResults = true;
            } else {
                googleResults = false;
            }
        }

        // The place's types are joined with commas, e.g. ["cafe", "food"] gives "cafe,food"; if
        // none are listed, result.type is used instead. The builder stays empty when googleResults
        // is false.
        StringBuilder iconTypeBuilder = new StringBuilder();
        if (googleResults) {
            if (result.placesResult != null) {
                for (int i = 0; i < result.placesResult.getTypes().size(); i++) {
                    iconTypeBuilder.append(result.placesResult.getTypes().get(i));
                    if (i + 1 < result.placesResult.getTypes().size()) {
                        iconTypeBuilder.append(",");
                    }
                }
            }

            if (iconTypeBuilder.toString().equals("")) {
                iconTypeBuilder.append(result.type);
            }
        }
        // Places-only rows hide the time and show the distance larger and bold, in the 16 size.
        if (googleResults && !mapboxResults) {
            holder.getTime().setVisibility(View.GONE);
            holder.getDistance().setTextColor(mContext.getResources().getColor(nightMode ? R.color.offwhite : R.color.black50Alpha));
            holder.getDistance().setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_16));
            holder.getDistance().setTypeface(Typeface.DEFAULT_BOLD);
        }


        // With neither trip nor places data, the dots keep running and both texts are cleared so
        // recycled values do not show.
        if (!mapboxResults && !googleResults) {
            holder.getProgressContainer().setVisibility(View.VISIBLE);
            holder.getProgressBar().showNow();
            holder.getTimeAndDistance().setVisibility(View.GONE);
            holder.getTime().setText("");
            holder.getDistance().setText("");
        }

        // -1 marks that no icon resource was chosen.
        int iconRes = -1;
        // A favourite with a non-blank fb_id gets the favourite marker. A blank fb_id on anything
        // but home or work looks up the joined types, which is "" when googleResults is false.
        // Everything else is home, work or another type that has an fb_id.
        if (result.type.equals("favourite") && !result.fb_id.trim().equals("")) {
            iconRes = com.selsatec.app.R.drawable.ic_marker_favourite;
        } else if (result.fb_id.trim().equals("") && !result.type.equals("home") && !result.type.equals("work")) {
            iconRes = MapFragment.getResourceIconForGooglePlaceType(iconTypeBuilder.toString(), nightMode);
        } else {
            if (result.type.equals("home")) {
                // Home and work rows replace the title with the localized label, whatever text was
                // set above.
                holder.getTitle().setText(mContext.getString(R.string.home));
                iconRes = MapFragment.getResourceIconForGooglePlaceType("home", nightMode);
            } else if (result.type.equals("work")){
                holder.getTitle().setText(mContext.getString(R.string.work));
                iconRes = MapFragment.getResourceIconForGooglePlaceType("work", nightMode);
            } else {
                // On this branch an empty builder is refilled from result.type, so e.g. type "gym"
                // with an fb_id looks up "gym".
                if (iconTypeBuilder.toString().trim().equals("")) {
                    iconTypeBuilder.append(result.type);
                }
                iconRes = MapFragment.getResourceIconForGooglePlaceType(iconTypeBuilder.toString(), nightMode);
            }
        }
        // Home, work and favourite icons use the incident size (dimen_30 by dimen_40); all other
        // types use the marker size (dimen_26 by dimen_40).
        if (iconRes != -1) {
            Drawable placeDrawable = ResourcesCompat.getDrawable(mContext.getResources(), iconRes, mContext.getTheme());
            if (placeDrawable != null) {
                Bitmap placeBitmap = null;
                if (result.type.equals("home") ) {
                    placeBitmap =  MapFragment.convertToBitmap(placeDrawable, getMarkerIncidentWidth(), getMarkerIncidentHeight());
                }else if( result.type.equals("work")){
                    placeBitmap =  MapFragment.convertToBitmap(placeDrawable, getMarkerIncidentWidth(), getMarkerIncidentHeight());
                }else if ( result.type.equals("favourite")) {
                    placeBitmap =  MapFragment.convertToBitmap(placeDrawable, getMarkerIncidentWidth(), getMarkerIncidentHeight());
                }else {
                    placeBitmap =  MapFragment.convertToBitmap(placeDrawable, getMarkerWidth(), getMarkerHeight());
                }
                holder.getBtnAction().setImageBitmap(placeBitmap);
            }
        }else {
            // When no icon was chosen, a generic drawable is shown at the normal marker size.
            Drawable placeDrawable = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_genericartboard_1, mContext.getTheme());
            Bitmap placeBitmap = MapFragment.convertToBitmap(placeDrawable, getMarkerWidth(), getMarkerHeight());
            holder.getBtnAction().setImageBitmap(placeBitmap);
        }

        // Blank title or subtitle text, e.g. an empty autocomplete main text, falls back to the
        // stored name or location.
        if(holder.getTitle().getText().toString().trim().equals("")){
            holder.getTitle().setText(result.getName());
        }

        if(holder.getSubtitle().getText().toString().trim().equals("")){
            holder.getSubtitle().setText(result.getLocation());
        }


        // The separator is hidden only under the last row of a list longer than four; with four or
        // fewer rows every row keeps it. Both branches set visibility explicitly because holders
        // are recycled.
        if(arrayOfResults.size() > 4 && position == arrayOfResults.size()-1){
            holder.getSeperator().setVisibility(View.GONE);
        }else {
            holder.getSeperator().setVisibility(View.VISIBLE);
        }
    }

    private void setAnimation(View viewToAnimate, int position) {
    }

    @Override
    public int getItemCount() {
        return arrayOfResults.size();
    }


    /**
     * Looks up each row child once at creation so binds do not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private final TextView distance;
        private final TextView time;
        private final LinearLayout progressContainer;
        private final LinearLayout timeAndDistance;
        private final DilatingDotsProgressBar progressBar;
        private final View seperator;
        private final ImageView btnAction;


        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            distance = (TextView) itemView.findViewById(R.id.tv_distance);
            time = (TextView) itemView.findViewById(R.id.time);
            progressContainer = (LinearLayout) itemView.findViewById(R.id.progressContainer);
            timeAndDistance = (LinearLayout) itemView.findViewById(R.id.locationAndTime);
            progressBar = (DilatingDotsProgressBar) itemView.findViewById(R.id.progressBar);
            seperator = itemView.findViewById(R.id.search_seperator);
            btnAction = (ImageView) itemView.findViewById(R.id.btnAction);

        }

        /**
         * Sets the default text colors for both themes; onBindViewHolder may then override the
         * distance color and style.
         */
        public void setNightMode(Context mContext, boolean nightMode){
            title.setTextColor(mContext.getResources().getColor(nightMode ? R.color.white : R.color.black));
            subtitle.setTextColor(mContext.getResources().getColor(nightMode ? R.color.offwhite : R.color.black50Alpha));
            time.setTextColor(mContext.getResources().getColor(!nightMode ? R.color.black : R.color.white));
            distance.setTextColor(mContext.getResources().getColor(!nightMode ? R.color.black50Alpha : R.color.offwhite));
        }

        public ImageView getBtnAction() {
            return btnAction;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getSubtitle() {
            return subtitle;
        }

        public TextView getDistance() {
            return distance;
        }

        public TextView getTime() {
            return time;
        }

        public LinearLayout getProgressContainer() {
            return progressContainer;
        }

        public LinearLayout getTimeAndDistance() {
            return timeAndDistance;
        }

        public DilatingDotsProgressBar getProgressBar() {
            return progressBar;
        }

        public View getSeperator() {
            return seperator;
        }
    }

    /**
     * Each size helper returns a dimension resource in pixels via getDimensionPixelOffset, which
     * truncates toward zero. If the context is gone, it falls back to the same number taken as raw
     * pixels, e.g. 30 here.
     */
    public int getMarkerIncidentWidth() {
        Context mContext = context.get();
        return mContext == null ? 30 : mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_30);
    }

    public int getMarkerIncidentHeight() {
        Context mContext = context.get();
        return mContext == null ? 40 : mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_40);
    }

    /**
     * Favourite size helpers follow the same pattern, with dimen_28 and dimen_76 and matching
     * raw-pixel fallbacks.
     */
    public int getFavouriteMarkerWidth() {
        Context mContext = context.get();
        return mContext == null ? 28 : mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_28);
    }

    public int getFavouriteMarkerTipHeight() {
        Context mContext = context.get();
        return mContext == null ? 76 : mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_76);
    }

    public int getMarkerWidth() {
        Context mContext = context.get();
        return mContext == null ? 26 : mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_26);
    }

    public int getMarkerHeight() {
        Context mContext = context.get();
        return mContext == null ? 40 : mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_40);
    }

    /**
     * Same pattern with dimen_102, falling back to 102 pixels when the context has been collected.
     */
    public int getMarkerTipHeight() {
        Context mContext = context.get();
        return mContext == null ? 102 : mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_102);
    }
}
