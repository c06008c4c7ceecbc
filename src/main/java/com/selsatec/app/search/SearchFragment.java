/*
 * Runs a search panel built from two child fragments, a tools fragment for input and shortcuts and
 * a results fragment for the list, and slides the panel in and out vertically. Typed text and POI
 * taps come in through the child callbacks and are sent to PlacesController as a nearby or an
 * autocomplete request; replies are turned into SearchResult rows for the results fragment. When
 * rows scroll into view, onScrollEnd fetches missing place details and swaps in saved home, work
 * or favourite entries at the same coordinates. State shared across these paths includes the
 * isSearching gate, the user location, the animation fraction and the refresh timer. onCreateView
 * must run before any method that touches the child fragments.
 */
package com.selsatec.app.search;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.selsatec.app.R;
import com.selsatec.app.google.places.AutocompleteResult;
import com.selsatec.app.google.places.PlacesController;
import com.selsatec.app.google.places.PlacesResult;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.util.WordUtils;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as listener for both child fragments in onCreateView, so child events arrive
 * here; most of them are passed on to searchFragmentListener only when one is set.
 */
public class SearchFragment extends Fragment implements SearchToolsFragment.SearchToolsListener, SearchResultsFragment.SearchItemListener {

    /**
     * Callbacks to the hosting screen; every call site here checks the listener for null first.
     */
    public interface SearchFragmentListener {
        void onSearchShow();

        void onPOINearybyResponse(ArrayList<SearchResult> results, SearchToolsFragment.PoiTypes type);

        void onPlaceSelected(SearchResult searchResult);

        void onHomeWorkClick(boolean update, String type, SearchResult searchResult);

        void onNavTypeChanged(String type);

        void onHide();

        void searchBackPressed();

        void resetHistory();
    }

    /**
     * Only stored here and handed to the tools fragment; this class reads it back only through
     * getSearchType.
     */
    public enum SearchType {
        NORMAL, SET_FIRST_ADD, SET_FIRST_CHANGE, SET_SECOND_ADD, SET_SECOND_CHANGE, SET_THIRD_ADD, SET_THIRD_CHANGE, SET_FOURTH_ADD, SET_FOURTH_CHANGE, SET_FIFTH_ADD, SET_FIFTH_CHANGE, HOME, WORK
    }

    /**
     * onCreateView sets the tools fragment to NORMAL on its own, apart from this field.
     */
    private SearchType searchType = SearchType.NORMAL;
    SearchFragmentListener searchFragmentListener;

    SearchToolsFragment searchToolsFragment;
    SearchResultsFragment searchResultsFragment;

    /**
     * The current show or hide animator, kept so that a later show or hide can take over from its
     * running value.
     */
    ObjectAnimator layoutAnimator;

    /**
     * Fraction of the view height: 0 is fully shown and -1 is moved up by its whole height; it is
     * the start value of the next show or hide animation.
     */
    float translationY = 0f;
    /**
     * Set at the end of each show and hide call, before any animation finishes; the POI nearby
     * reply fills the list only while this is true.
     */
    public boolean isVisible = false;
    /**
     * Becomes true once, on the first layout with real bounds, which triggers the initial hide.
     */
    public boolean viewInit = false;

    PlacesController placesController;

    LinearLayout searchContainer;
    RelativeLayout searchLoader;
    DilatingDotsProgressBar searchProgressBar;

    // Animates the view's vertical translation as a fraction of its height
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_y_fraction") {
        @Override
        public Float get(View object) {
            // Returns 0 while the view is unmeasured so no division by zero happens; e.g. height
            // 800 with translation -400 gives -0.5.
            return object.getHeight() <= 0 ? 0 : object.getTranslationY() / object.getHeight();
        }

        @Override
        public void set(View object, Float value) {
            // Example: set(-1) on an 800-pixel-high view gives a translation of -800, fully above
            // its top edge.
            object.setTranslationY(object.getHeight() * value);
        }
    };

    MapTools mapTools;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Hiding must wait for real bounds, because the fraction is multiplied by the height and
        // gives 0 before layout; the listener removes itself so later layouts never hide the panel
        // again.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // All four edges at 0 means the view has not been laid out yet.
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    @Override
    public void onItemClicked(SearchResult searchResult) {
        // Hides the soft keyboard before passing on the selection; any failure, such as no context
        // or view, is ignored so the selection still reaches the listener.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {

        }
        if (searchFragmentListener != null) {
            searchFragmentListener.onPlaceSelected(searchResult);
        }
    }


    @Override
    public void onScrollEnd(int firstVisibleItemPosition, int lastVisibleItemPosition) {
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            // Any exception for one row, such as an index outside the current list, skips only
            // that row.
            try {
                final SearchResult result = searchResultsFragment.getArrayOfResults().get(i);
                final int idx = i;
                // Rows that already carry placesResult are skipped, so scrolling back over them
                // sends no new requests.
                if (result != null && result.placesResult == null) {
                    placesController.getGooglePlace(result, new PlacesController.PlaceAndDirectionsCallback() {
                        @Override
                        public void onResponse(SearchResult searchResult) {
                            if (searchResult != null && searchResult.placesResult != null) {
                                try {
                                    // A reply that arrives while a new search is running is
                                    // dropped, because the list is about to be replaced.
                                    if (!isSearching) {
                                        // Coordinates are compared with exact double equality
                                        // against home, then work, then the favourites in order;
                                        // the first match wins and later checks are skipped.
                                        boolean matched = false;
                                        double lat = searchResult.placesResult.getGeometry().getLocation().getLat();
                                        double lon = searchResult.placesResult.getGeometry().getLocation().getLng();
                                        SearchResult temp;
                                        if (searchToolsFragment != null) {
                                            if (searchToolsFragment.llHome != null && searchToolsFragment.llHome.searchResult != null) {
                                                // Builds a new SearchResult from the saved home
                                                // fields with type forced to "home"; on a match, a
                                                // missing placesResult or currentLocation is filled
                                                // from the fetched reply before the row is replaced.
                                                temp = new SearchResult(searchToolsFragment.llHome.searchResult.name, searchToolsFragment.llHome.searchResult.location);
                                                temp.fb_id = searchToolsFragment.llHome.searchResult.fb_id;
                                                temp.type = "home";
                                                temp.lat = searchToolsFragment.llHome.searchResult.lat;
                                                temp.lon = searchToolsFragment.llHome.searchResult.lon;
                                                temp.currentLocation = searchToolsFragment.llHome.searchResult.currentLocation;
                                                temp.placesResult = searchToolsFragment.llHome.searchResult.placesResult;
                                                if (lat == temp.lat && lon == temp.lon) {
                                                    matched = true;
                                                    if (temp.placesResult == null) {
                                                        temp.placesResult = searchResult.placesResult;
                                                    }
                                                    if (temp.currentLocation == null) {
                                                        temp.currentLocation = searchResult.currentLocation;
                                                    }
                                                    searchResultsFragment.updateItem(idx, temp);
                                                }
                                            }

                                            if (!matched) {
                                                if (searchToolsFragment.llWork != null && searchToolsFragment.llWork.searchResult != null) {
                                                    // Same as the home case, with type "work", and
                                                    // checked only when home did not match.
                                                    temp = new SearchResult(searchToolsFragment.llWork.searchResult.name, searchToolsFragment.llWork.searchResult.location);
                                                    temp.fb_id = searchToolsFragment.llWork.searchResult.fb_id;
                                                    temp.type = "work";
                                                    temp.lat = searchToolsFragment.llWork.searchResult.lat;
                                                    temp.lon = searchToolsFragment.llWork.searchResult.lon;
                                                    temp.currentLocation = searchToolsFragment.llWork.searchResult.currentLocation;
                                                    temp.placesResult = searchToolsFragment.llWork.searchResult.placesResult;
                                                    if (lat == temp.lat && lon == temp.lon) {
                                                        matched = true;
                                                        if (temp.placesResult == null) {
                                                            temp.placesResult = searchResult.placesResult;
                                                        }
                                                        if (temp.currentLocation == null) {
                                                            temp.currentLocation = searchResult.currentLocation;
                                                        }
                                                        searchResultsFragment.updateItem(idx, temp);
                                                    }
                                                }
                                            }

                                            if (!matched) {
                                                // Favourites come from the recent history fragment's
                                                // adapter list; each entry keeps its own type, and
                                                // the loop stops at the first coordinate match.
                                                ArrayList<SearchResult> tl = searchToolsFragment.recentHistoryFragment.getFavourites().searchAdapter.arrayOfResults;
                                                for (int x = 0; x < tl.size(); x++) {
                                                    temp = new SearchResult(tl.get(x).name, tl.get(x).location);
                                                    temp.fb_id = tl.get(x).fb_id;
                                                    temp.type = tl.get(x).type;
                                                    temp.lat = tl.get(x).lat;
                                                    temp.lon = tl.get(x).lon;
                                                    temp.currentLocation = tl.get(x).currentLocation;
                                                    temp.placesResult = tl.get(x).placesResult;
                                                    if (lat == temp.lat && lon == temp.lon) {
                                                        matched = true;
                                                        if (temp.placesResult == null) {
                                                            temp.placesResult = searchResult.placesResult;
                                                        }
                                                        if (temp.currentLocation == null) {
                                                            temp.currentLocation = searchResult.currentLocation;
                                                        }
                                                        searchResultsFragment.updateItem(idx, temp);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // With no saved match, the row is replaced by the fetched
                                        // result itself.
                                        if (!matched) {
                                            searchResultsFragment.updateItem(idx, searchResult);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {

            }

        }
    }

    public void setMapTools(MapTools mapTools) {
        this.mapTools = mapTools;
    }

    /**
     * Delegates to the tools fragment, so it needs onCreateView to have run first.
     */
    public void setRecentHistoryFragment(RecentHistoryFragment recentHistoryFragment) {
        searchToolsFragment.setRecentHistoryFragment(recentHistoryFragment);
    }

    public SearchFragmentListener getSearchFragmentListener() {
        return searchFragmentListener;
    }

    public void setSearchFragmentListener(SearchFragmentListener searchFragmentListener) {
        this.searchFragmentListener = searchFragmentListener;
    }

    /**
     * Keeps the type and passes it to the tools fragment, which must already exist.
     */
    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
        searchToolsFragment.setSearchType(searchType);
    }

    public SearchType getSearchType() {
        return searchType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_container, container, false);
        // Both child fragments are declared in the inflated layout and looked up through the child
        // fragment manager.
        searchToolsFragment = (SearchToolsFragment) getChildFragmentManager().findFragmentById(R.id.searchToolsFragment);
        searchToolsFragment.setSearchToolsListener(this);
        searchToolsFragment.setSearchType(SearchType.NORMAL);
        searchResultsFragment = (SearchResultsFragment) getChildFragmentManager().findFragmentById(R.id.searchResultsFragment);
        searchResultsFragment.setSearchItemListener(this);
        // A new PlacesController is built on each view creation, tied to the current activity.
        placesController = new PlacesController(getActivity());

        searchProgressBar = (DilatingDotsProgressBar) view.findViewById(R.id.searchProgressBar);

        searchLoader = (RelativeLayout) view.findViewById(R.id.searchLoader);
        // The loader starts hidden; on the main thread runOnUiThread runs the hide at once.
        hideLoader();

        searchContainer = (LinearLayout) view.findViewById(R.id.searchContainer);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending 50 ms refresh task so it does not touch the results list after the
        // view is gone.
        inputDelay.cancel();
    }

    public void setNightMode(boolean nightMode) {
        // Night mode swaps the container background colour and is also passed to both child
        // fragments.
        searchContainer.setBackgroundColor(getResources().getColor(nightMode ? R.color.nightTurquoise : R.color.white));
        searchToolsFragment.setNightMode(nightMode);
        searchResultsFragment.setNightMode(nightMode);
    }

    public void clearRecentSearchRow() {
        // Any exception is swallowed, so a call made before the tools fragment exists has no
        // effect.
        try {
            searchToolsFragment.clearRecentSearch();
        } catch (Exception e) {

        }
    }

    public void setRecentSearchRow(SearchResult searchResult, LatLng location) {
        // Same guard as clearRecentSearchRow: failures in the tools fragment are ignored.
        try {
            searchToolsFragment.setRecentSearchRow(searchResult, location);
        } catch (Exception e) {

        }
    }

    /**
     * Can be called from any thread because the work is posted with runOnUiThread; it does nothing
     * while the fragment is detached.
     */
    public void showLoader() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchLoader.setVisibility(View.VISIBLE);
                    searchProgressBar.showNow();
                    // The Handler is created inside the UI-thread runnable, so the 5000 ms hide of
                    // the dots runs on the main thread; the loader layout itself stays visible
                    // until hideLoader.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchProgressBar.hideNow();
                        }
                    }, 5000);
                }
            });
        }
    }

    public void hideLoader() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchLoader.setVisibility(View.GONE);
                    searchProgressBar.hideNow();
                }
            });
        }
    }

    /**
     * Reads the home row's result held by the tools fragment; it can be null when none is set,
     * which onScrollEnd checks for.
     */
    public SearchResult getHomeAddress() {
        return searchToolsFragment.llHome.searchResult;
    }

    public void updateHomeAddress(SearchResult homeAddress) {
        searchToolsFragment.llHome.setResult(homeAddress);
    }

    public SearchResult getWorkAddress() {
        return searchToolsFragment.llWork.searchResult;
    }

    public void updateWorkAddress(SearchResult workAddress) {
        searchToolsFragment.llWork.setResult(workAddress);
    }

    @Override
    public void onHomeWorkClick(boolean update, String type, SearchResult searchResult) {
        if (searchFragmentListener != null) {
            searchFragmentListener.onHomeWorkClick(update, type, searchResult);

        }
    }

    public void show() {
        show(true);
    }

    /**
     * Starts from translationY and animates to 0 over 300 ms, or over 1 ms when animate is false,
     * then refreshes recent search, notifies the listener, hides the results list and updates the
     * nav profile.
     */
    public void show(boolean animate) {

        // Takes over a running animation: if a hide is halfway at -0.5, show runs from -0.5 to 0
        // instead of jumping. Listeners are removed before cancel because cancel also fires
        // onAnimationEnd, which would otherwise let the old hide set the view GONE.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY,
                0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animate) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (getView() != null) {
                        // The view is made visible at the start so it can be seen while it slides
                        // in.
                        getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    translationY = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        } else {
            // Without animation, visibility and the stored fraction change at once, and the 1 ms
            // animator still applies fraction 0 to the view.
            layoutAnimator.setDuration(1);
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }
            translationY = 0;
        }
        layoutAnimator.start();
        // location comes from setLocation; recent search is refreshed only once a location is
        // known.
        if (this.location != null) {
            searchToolsFragment.updateRecentSearch(this.location);
        }
        if (searchFragmentListener != null) {
            searchFragmentListener.onSearchShow();
        }
        if (searchResultsFragment != null) {
            searchResultsFragment.hide();
        }
        if (searchToolsFragment != null) {
            searchToolsFragment.updateNavProfile();
        }
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }

    /**
     * Mirrors show with a target of -1: the animated path sets the view GONE when the animation
     * ends, and the other path posts the same end state to a Handler.
     */
    public void hide(boolean animate) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY,
                -1f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animate) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
                    translationY = -1;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            layoutAnimator.start();
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationY = -1;
                        // Translation of minus the height is the same position that fraction -1
                        // gives through the property.
                        getView().setTranslationY(-getView().getHeight());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        // hideKeyboard calls getActivity and getView directly, so hide needs an attached fragment
        // with a view; isVisible turns false here, before any animation ends.
        hideKeyboard();
        searchToolsFragment.reset();
        if (searchFragmentListener != null) {
            searchFragmentListener.onHide();
        }
        isVisible = false;
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Focus is given to the tools fragment's input field.
     */
    public void showKeyboard() {
        searchToolsFragment.focusInput();
    }

    /**
     * The user's position, used as origin for nearby, autocomplete and directions requests; text
     * and POI searches are skipped while it is null.
     */
    LatLng location;

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void getPlaceAndDistance(SearchResultMarkerInfo smi, PlacesController.PlaceAndDirectionsCallback placeAndDirectionsCallback) {
        // Goes ahead when the place id is not blank or either coordinate is nonzero; googlePlaceId
        // must not be null because trim is called on it.
        if (!smi.googlePlaceId.trim().equals("") || smi.latitude != 0 || smi.longitude != 0) {
            String pid = smi.googlePlaceId.trim();
            LatLng to = null;
            // Without a place id the destination comes from the marker: id "" with lat 10 and lon
            // 20 gives to = (10, 20), while id "abc" leaves to null.
            if (pid.equals("")) {
                to = new LatLng(smi.latitude, smi.longitude);
            }
            placesController.getPlaceAndDirectionsOnDemand(pid, location, to, placeAndDirectionsCallback);
        }
    }

    /**
     * Same gate as the other overload, but the caller supplies the destination, and pid may be "".
     */
    public void getPlaceAndDistance(SearchResultMarkerInfo smi, LatLng to, PlacesController.PlaceAndDirectionsCallback placeAndDirectionsCallback) {
        if (!smi.googlePlaceId.trim().equals("") || smi.latitude != 0 || smi.longitude != 0) {
            String pid = smi.googlePlaceId.trim();
            placesController.getPlaceAndDirectionsOnDemand(pid, location, to, placeAndDirectionsCallback);
        }
    }

    @Override
    public void onPoiSelected(final SearchToolsFragment.PoiTypes type) {

        // isSearching allows only one request at a time; a POI tap while a request is running, or
        // before location is known, is ignored.
        if (location != null && !isSearching) {
            isSearching = true;
            showLoader();
            String parseType = placeType(type);
            hideKeyboard();
            // Clears the list and cancels the pending refresh before the request, so old rows are
            // not shown or refreshed while the loader runs.
            searchResultsFragment.updateList(new ArrayList<SearchResult>());
            inputDelay.cancel();
            placesController.getNearby(parseType, location, 5000, new PlacesController.NearByCallback() {
                @Override
                public void onResponse(List<PlacesResult> results) {
                    // The loader and the isSearching flag are reset on every reply, even when the
                    // panel has been hidden in the meantime.
                    hideLoader();
                    isSearching = false;
                    if (isVisible) {
                        searchResultsFragment.show();
                        SearchResult result;
                        PlacesResult r;
                        ArrayList<SearchResult> arrayOfResults = new ArrayList<>();
                        // Each result takes its coordinates from its geometry and the user
                        // location as currentLocation; a result that throws while being read is
                        // left out.
                        for (int i = 0; i < results.size(); i++) {
                            try {
                                r = results.get(i);
                                result = new SearchResult(r.getName(), r.getVicinity());
                                result.currentLocation = location;
                                result.setPlacesResult(r);
                                result.lat = r.getGeometry().getLocation().getLat();
                                result.lon = r.getGeometry().getLocation().getLng();
                                arrayOfResults.add(result);
                            } catch (Exception e) {
                            }
                        }
                        searchResultsFragment.updateList(arrayOfResults);
                        if (searchFragmentListener != null) {
                            searchFragmentListener.onPOINearybyResponse(arrayOfResults, type);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps each POI type to the place type string it requests. PARKS sends a pipe-separated list,
     * and any other type sends the enum constant's name in lower case, the Google type.
     */
    static String placeType(SearchToolsFragment.PoiTypes type) {
        String parseType;
        switch (type) {
            case GAS:
                parseType = "gas_station";
                break;
            case FOOD:
                parseType = "restaurant";
                break;
            case PARKS:
                parseType = "park|amusement_park|rv_park";
                break;
            default:
                parseType = type.toString().toLowerCase();
                break;
        }
        return parseType;
    }

    /**
     * Resets the tools fragment for a new search: clears and re-enables the text field, shows the
     * POI buttons and recent history again, and focuses the input.
     */
    public void clearPOINearby() {
        searchToolsFragment.txtLocation.setText("");
        searchToolsFragment.txtLocation.setEnabled(true);
        searchToolsFragment.poiLayout.setVisibility(View.VISIBLE);
        searchToolsFragment.recentSearchHistory.setVisibility(View.VISIBLE);
        searchToolsFragment.focusInput();
    }

    @Override
    public void onSearchItem(SearchResult result) {
        if (searchFragmentListener != null) {
            searchFragmentListener.onPlaceSelected(result);
        }
        // Recent history is hidden after the pick is passed to the listener.
        searchToolsFragment.recentHistoryFragment.hide();
    }


    /**
     * Runs the 50 ms refresh after a text reply; each reply cancels it and creates a new Timer,
     * since a cancelled Timer cannot schedule tasks again.
     */
    Timer inputDelay = new Timer();
    /**
     * True while a nearby or autocomplete request is out; new text and POI requests are ignored,
     * and details replies in onScrollEnd are dropped.
     */
    boolean isSearching = false;

    @Override
    public void onTextChanged(String query) {
        // Non-empty text shows the results list; empty text cancels the refresh, clears the stored
        // rows and hides the list.
        if (query.length() > 0) {
            searchResultsFragment.show();
        } else {
            inputDelay.cancel();
            searchResultsFragment.arrayOfResults.clear();
            searchResultsFragment.hide();
        }

        // Text typed while a request is out is not sent later by this method, so only the first
        // query of a burst is sent at once.
        if (location != null && !query.equals("") && !isSearching) {

            // Normalises the query for the POI match: " food " becomes "FOOD", which is then
            // scored with WordUtils.similarity against each PoiTypes name.
            final String qcheck = query.trim().replace(" ", "_").toUpperCase();
            SearchToolsFragment.PoiTypes typefound = null;

            for (SearchToolsFragment.PoiTypes type : SearchToolsFragment.PoiTypes.values()) {
                // The first type scoring above 0.9 is used, in enum order.
                if (WordUtils.similarity(qcheck, type.toString()) > 0.9) {
                    typefound = type;
                    break;
                }
            }

            isSearching = true;
            inputDelay.cancel();

            // A matching type turns the text into a nearby search with the mapped place type;
            // otherwise the raw query goes to autocomplete.
            if (typefound != null) {
                placesController.getNearby(placeType(typefound), location, 5000, new PlacesController.NearByCallback() {
                    @Override
                    public void onResponse(List<PlacesResult> results) {
                        isSearching = false;

                        SearchResult result;
                        PlacesResult r;
                        ArrayList<SearchResult> arrayOfResults = new ArrayList<>();
                        for (int i = 0; i < results.size(); i++) {
                            try {
                                r = results.get(i);
                                double lat = r.getGeometry().getLocation().getLat();
                                double lon = r.getGeometry().getLocation().getLng();

                                result = new SearchResult(r.getName(), r.getVicinity());
                                result.currentLocation = location;
                                result.setPlacesResult(r);
                                result.lat = lat;
                                result.lon = lon;
                                arrayOfResults.add(result);
                            } catch (Exception e) {
                            }
                        }


                        // Removes any queued scroll callback of the results fragment before the
                        // list is replaced.
                        if (searchResultsFragment.scrollRunnable != null) {
                            searchResultsFragment.scrollHander.removeCallbacks(searchResultsFragment.scrollRunnable);
                        }

                        searchResultsFragment.updateList(arrayOfResults);
                        inputDelay.cancel();
                        inputDelay = new Timer();
                        // TimerTask runs on the Timer's own background thread; after 50 ms it
                        // recounts visible rows and calls isScrollCompleted(0) on the new list.
                        inputDelay.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                searchResultsFragment.updateVisibleCount();
                                searchResultsFragment.isScrollCompleted(0);
                            }
                        }, 50);
                    }
                });
            } else {
                // Autocomplete rows take the structured main text as name and the full
                // description, with currentLocation set; they are given no coordinates here.
                placesController.getAutocompleteByText(query, location, 5, new PlacesController.AutoCompleteCallback() {
                    @Override
                    public void onResponse(List<AutocompleteResult> results) {
                        isSearching = false;
                        AutocompleteResult r;
                        ArrayList<SearchResult> arrayOfResults = new ArrayList<>();
                        for (int i = 0; i < results.size(); i++) {
                            r = results.get(i);

                            SearchResult result = new SearchResult(r.getStructuredFormatting().getMainText(), r.getDescription());
                            result.setAutocompleteResult(r);
                            result.currentLocation = location;
                            arrayOfResults.add(result);
                        }


                        if (searchResultsFragment.scrollRunnable != null) {
                            searchResultsFragment.scrollHander.removeCallbacks(searchResultsFragment.scrollRunnable);
                        }

                        searchResultsFragment.updateList(arrayOfResults);
                        inputDelay.cancel();
                        inputDelay = new Timer();
                        inputDelay.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                searchResultsFragment.updateVisibleCount();
                                searchResultsFragment.isScrollCompleted(0);
                            }
                        }, 50);
                    }
                });
            }
        }
    }

    @Override
    public void onNavTypeChanged(String type) {
        if (searchFragmentListener != null) {
            searchFragmentListener.onNavTypeChanged(type);
        }
    }

    @Override
    public void hideSearch(boolean goBack) {
        // goBack true calls show, false calls hide, both animated.
        if (goBack) {
            show();
        } else {
            hide();
        }
    }

    @Override
    public void resetHistory() {
        if (searchFragmentListener != null) {
            searchFragmentListener.resetHistory();
        }
    }

    @Override
    public void searchBackPressed() {
        if (searchFragmentListener != null) {
            searchFragmentListener.searchBackPressed();
        }
    }

}
