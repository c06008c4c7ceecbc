package com.selsatec.app;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import com.selsatec.app.google.places.PlacesController;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.NavigationSheetFragment;
import com.selsatec.app.navigation.NavigationTopProgress;
import com.selsatec.app.navigation.RouteSelectionBottomBar;
import com.selsatec.app.navigation.RouteSelectionFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.search.SearchToolsFragment;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.TopBar;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import java.util.ArrayList;

/**
 * Coordinates the map, search, POI, route selection and navigation fragments. Their callbacks
 * drive transitions of the single state field, so many methods depend on state being set before or
 * after another call.
 */
public class MainActivity extends AppCompatActivity implements
        LocationEngineListener,
        SearchFragment.SearchFragmentListener,
        PoiFragment.PoiFragmentListener,
        NavigationController.NavigationFragmentListener,
        ConnectionReceiver.ConnectionReceiverListener {

    public TopBar topBar;

    SearchFragment searchFragment;

    //large and pip maps
    LargeMapFragment largeMap;
    PipMapFragment pipMap;

    public MapTools mapTools;

    NavigationTopProgress navigationTopProgress;

    NavigationSheetFragment navigationSheetFragment;
    RouteSelectionFragment routeSelectionFragment;
    RouteSelectionBottomBar routeSelectionBottomBar;
    PoiFragment poiFragment;
    NavigationController navigationController;
    public Location currentPosition;

    /**
     * Starts at NOSTATE. Handlers switch on this value, and several set it before calling
     * toggleSearchBar to steer which branch runs.
     */
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    /**
     * Selects the tilted driving camera when search is closed.
     */
    boolean isDriving = false;

    @Override
    public void onSearchShow() {
        // While search is open only the my-location button stays visible.
        mapTools.reset();
        mapTools.btnLR.setVisibility(View.GONE);
        mapTools.btnPip.setVisibility(View.GONE);
        mapTools.btnIncident.setVisibility(View.GONE);
        mapTools.myLocation.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaceSelected(SearchResult searchResult) {

        switch (state) {
            case SEARCH:
            case POI_SEARCH_NEARBY:
                // toggleSearchBar runs while state is still SEARCH or POI_SEARCH_NEARBY, so it
                // hides the panel, restores the map and sets state to NOSTATE. The next assignment
                // must come after that call or it would be overwritten.
                toggleSearchBar();
                searchFragment.clearPOINearby();
                searchFragment.hideKeyboard();
                state = ApplicationState.STATE.POI_SEARCH;
                mapTools.reset();
                this.togglePoi(searchResult);
                break;
            case ROUTE_SELECTION_SEARCH:
            case ROUTE_SELECTION:
                // State changes before toggleSearchBar so the ROUTE_SELECTION_POI branch runs:
                // search hidden, map tools and top bar shown.
                state = ApplicationState.STATE.ROUTE_SELECTION_POI;
                toggleSearchBar();
                this.togglePoi(searchResult);
                break;
            case NAVIGATION_SEARCH:
                // In NAVIGATION_SEARCH toggleSearchBar only hides the search panel and leaves the
                // state unchanged.
                toggleSearchBar();
                this.togglePoi(searchResult);
                break;

            // State is switched to POI_ADD_HOMEWORK_VIEW first so that toggleSearchBar takes its
            // hide branch; in POI_ADD_HOMEWORK it would show the search panel again instead.
            case POI_ADD_HOMEWORK:
                state = ApplicationState.STATE.POI_ADD_HOMEWORK_VIEW;
                toggleSearchBar();

                // State goes back to POI_ADD_HOMEWORK before the POI card opens, so the card is
                // handled as a home/work pick.
                state = ApplicationState.STATE.POI_ADD_HOMEWORK;
                this.togglePoi(searchResult);
                break;
            default:
                break;
        }
    }

    @Override
    public void onHide() {
        try {
            // Any exception here is swallowed, and the remaining buttons keep their current
            // visibility.
            largeMap.clearSearchMarkers();
            mapTools.reset();
            mapTools.btnPip.setVisibility(View.VISIBLE);
            mapTools.btnLR.setVisibility(View.VISIBLE);
            mapTools.btnIncident.setVisibility(View.GONE);
            mapTools.myLocation.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPOINearybyResponse(ArrayList<SearchResult> results, SearchToolsFragment.PoiTypes type) {
        // handle nearby poi points
        LatLngBounds.Builder llb;
        switch (state) {
            case SEARCH:
            case ROUTE_SELECTION_SEARCH:
            case POI_ADD_HOMEWORK:
                // With no results, or no known position, nothing changes in these states.
                if (results.size() != 0 && currentPosition != null) {
                    // SEARCH moves to POI_SEARCH_NEARBY and ROUTE_SELECTION_SEARCH to
                    // ROUTE_SELECTION. POI_ADD_HOMEWORK keeps its state.
                    if (state.equals(ApplicationState.STATE.SEARCH)) {
                        state = ApplicationState.STATE.POI_SEARCH_NEARBY;
                    } else if (state.equals(ApplicationState.STATE.ROUTE_SELECTION_SEARCH)) {
                        state = ApplicationState.STATE.ROUTE_SELECTION;
                    }

                    mapTools.btnLR.setVisibility(View.GONE);
                    mapTools.btnPip.setVisibility(View.GONE);

                    llb = new LatLngBounds.Builder();
                    llb.include(new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude()));
                    ArrayList<SearchResultMarkerInfo> points = new ArrayList<>();
                    // Only the first 6 results widen the camera bounds; lines 148 to 161 still
                    // turn every result into a marker. The bounds always include the current
                    // position, which is why currentPosition must be non-null.
                    for (int x = 0; x < results.size() && x < 6; x++) {
                        SearchResult sr = results.get(x);
                        llb.include(new LatLng(sr.lat, sr.lon));
                    }

                    for (int x = 0; x < results.size(); x++) {
                        SearchResult sr = results.get(x);
                        String gpid = sr.placesResult.getPlaceId();
                        String address = sr.location;
                        String name = sr.name;

                        SearchResultMarkerInfo mi = new SearchResultMarkerInfo(sr.lat, sr.lon);
                        mi.id = "";
                        mi.name = name;
                        mi.googlePlaceId = gpid;
                        mi.type = "search";
                        mi.address = address;

                        points.add(mi);
                    }
                    if (results.size() > 0) {
                        StringBuilder sb = new StringBuilder();

                        for (int s = 0; s < results.get(0).placesResult.getTypes().size(); s++) {
                            sb.append(results.get(0).placesResult.getTypes().get(s));
                            if (s + 1 < results.get(0).placesResult.getTypes().size()) {
                                sb.append(",");
                            }
                        }

                        int resId = largeMap.getResourceMarkerTipIconForGooglePlaceType(type.name());
                        // A lookup result of -1 means no icon for this type. Then, like a null
                        // drawable, it leaves the group marker image as it was.
                        if (resId != -1) {
                            Drawable drawable = ResourcesCompat.getDrawable(
                                    getResources(),
                                    resId,
                                    getTheme());

                            if (drawable != null) {
                                Bitmap markerIcon = LargeMapFragment.convertToBitmap(drawable, largeMap.getMarkerWidth(), largeMap.getMarkerTipHeight());
                                largeMap.setLayerImage("SEARCH_RESULT_GROUP_MARKER_IMAGE", markerIcon);
                            }
                        }
                    }

                    try {
                        final int h = searchFragment.getView().getHeight();
                        final int padding = getResources().getDimensionPixelSize(R.dimen.dimen_48);
                        final Camera.Padding p = new Camera.Padding(padding, padding, padding, padding);
                        Camera.Position po = new Camera.Position();
                        po.setTilt(0);
                        po.setBearing(0);

                        // Follow mode is switched off so the flight to the results is not pulled
                        // back to the user's position.
                        locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                        mapTools.toggleMyLocation(false);

                        largeMap.hideStreetName();
                        largeMap.camera.cancelCameras();
                        largeMap.camera.cancelPaddingAnimator();
                        // A uniform 48dp inset is applied before the flight. Tilt and bearing are
                        // flattened to 0 so the bounds fit a top-down view.
                        largeMap.camera.setPadding(p);
                        largeMap.camera.setPosition(po);
                        // bounds should be setup, so flyTo them
                        largeMap.camera.flyToLocation(llb, new Camera.Padding(0, h, 0, 0), 2000, new MapboxMap.CancelableCallback() {

                            @Override
                            public void onCancel() {
                                // On both finish and cancel the gesture detector's start tilt is
                                // synced to the tilt actually reached. The padding is left at the
                                // search panel inset.
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                largeMap.camera.setPadding(new Camera.Padding(0, h, 0, 0));
                            }

                            @Override
                            public void onFinish() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                largeMap.camera.setPadding(new Camera.Padding(0, h, 0, 0));
                            }
                        });
                        largeMap.setLayerSource("SEARCH_RESULT_GROUP_MARKER_SOURCE", points);

                    } catch (Exception e) {
                    }
                }
                break;
            case NAVIGATION_SEARCH:
                // Unlike the search states, this runs even with no results. The bounds then hold
                // only the current position.
                if (currentPosition != null) {
                    mapTools.btnLR.setVisibility(View.GONE);
                    mapTools.btnPip.setVisibility(View.GONE);

                    llb = new LatLngBounds.Builder();
                    llb.include(new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude()));
                    ArrayList<SearchResultMarkerInfo> points = new ArrayList<>();
                    for (int x = 0; x < results.size() && x < 6; x++) {
                        SearchResult sr = results.get(x);
                        llb.include(new LatLng(sr.lat, sr.lon));
                    }

                    for (int x = 0; x < results.size(); x++) {
                        SearchResult sr = results.get(x);
                        String gpid = sr.placesResult.getPlaceId();
                        String address = sr.location;
                        String name = sr.name;

                        SearchResultMarkerInfo mi = new SearchResultMarkerInfo(sr.lat, sr.lon);
                        mi.id = "";
                        mi.name = name;
                        mi.googlePlaceId = gpid;
                        mi.type = "search";
                        mi.address = address;

                        points.add(mi);
                    }

                    if (results.size() > 0) {
                        StringBuilder sb = new StringBuilder();

                        for (int s = 0; s < results.get(0).placesResult.getTypes().size(); s++) {
                            sb.append(results.get(0).placesResult.getTypes().get(s));
                            if (s + 1 < results.get(0).placesResult.getTypes().size()) {
                                sb.append(",");
                            }
                        }


                        // Here the icon is looked up by the first result's types joined with
                        // commas, e.g. ["cafe", "food"] gives "cafe,food".
                        int resId = largeMap.getResourceMarkerTipIconForGooglePlaceType(sb.toString());
                        if (resId != -1) {
                            Drawable drawable = ResourcesCompat.getDrawable(
                                    getResources(),
                                    resId,
                                    getTheme());

                            if (drawable != null) {
                                Bitmap markerIcon = LargeMapFragment.convertToBitmap(drawable, largeMap.getMarkerWidth(), largeMap.getMarkerTipHeight());
                                largeMap.setLayerImage("SEARCH_RESULT_GROUP_MARKER_IMAGE", markerIcon);
                            }
                        }
                    }


                    final int h = searchFragment.getView().getHeight();
                    final int padding = getResources().getDimensionPixelSize(R.dimen.dimen_48);
                    // b is the navigation sheet height, so results are framed between the search
                    // panel on top and the sheet at the bottom.
                    final int b = navigationSheetFragment.getView().getHeight();
                    final Camera.Padding p = new Camera.Padding(padding, padding, padding, padding);
                    Camera.Position po = new Camera.Position();
                    po.setTilt(0);
                    po.setBearing(0);

                    locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                    mapTools.toggleMyLocation(false);

                    largeMap.hideStreetName();
                    largeMap.camera.cancelCameras();
                    largeMap.camera.cancelPaddingAnimator();
                    largeMap.camera.setPadding(p);
                    largeMap.camera.setPosition(po);
                    // bounds should be setup, so flyTo them
                    largeMap.camera.flyToLocation(llb, new Camera.Padding(0, h, 0, b), 2000, new MapboxMap.CancelableCallback() {

                        @Override
                        public void onCancel() {
                            largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            largeMap.camera.setPadding(new Camera.Padding(0, h, 0, b));
                        }

                        @Override
                        public void onFinish() {
                            largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            largeMap.camera.setPadding(new Camera.Padding(0, h, 0, b));
                        }
                    });
                    largeMap.setLayerSource("SEARCH_RESULT_GROUP_MARKER_SOURCE", points);
                }
                break;
            default:
                break;
        }
    }

    public void homeWorkClick(boolean add, final String type, SearchResult sr) {
        if (!add) {
            boolean toggle = false;
            final SearchResultMarkerInfo searchResultMarkerInfo = new SearchResultMarkerInfo(sr.lat, sr.lon);
            searchResultMarkerInfo.name = sr.name;
            searchResultMarkerInfo.googlePlaceId = "";
            // googlePlaceId stays "" when the result carries no Places data.
            if (sr.placesResult != null)
                searchResultMarkerInfo.googlePlaceId = sr.placesResult.getPlaceId();
            searchResultMarkerInfo.type = type;
            searchResultMarkerInfo.address = sr.location;
            searchResultMarkerInfo.navigationItem = new SearchResult(
                    searchResultMarkerInfo.name,
                    searchResultMarkerInfo.address
            );
            searchResultMarkerInfo.navigationItem.lat = searchResultMarkerInfo.getLatitude();
            searchResultMarkerInfo.navigationItem.lon = searchResultMarkerInfo.getLongitude();
            searchResultMarkerInfo.navigationItem.type = searchResultMarkerInfo.type;

            // PIP cases fall through on purpose. NOSTATE_PIP hides the PIP map and then runs the
            // NOSTATE steps. NAVIGATION_PIP does the same into NAVIGATION, which sets the state
            // back to NAVIGATION.
            switch (state) {
                case NOSTATE_PIP:
                    state = ApplicationState.STATE.NOSTATE;
                    if (pipMap != null) pipMap.hide();

                    topBar.setOpacity(1f);
                case NOSTATE:
                    mapTools.reset();
                    toggle = true;
                    break;
                case NAVIGATION_PIP:
                    if (pipMap != null) pipMap.hide();

                    topBar.setOpacity(1f);
                case NAVIGATION:
                    state = ApplicationState.STATE.NAVIGATION;
                    toggle = true;
                    mapTools.reset();
                    navigationTopProgress.hide();
                    navigationSheetFragment.hideCard();

                    break;
                case SEARCH:
                    toggle = true;
                    this.toggleSearchBar();
                    state = ApplicationState.STATE.POI_EDIT_HOMEWORK;
                    mapTools.reset();
                    break;
                case ROUTE_SELECTION_SEARCH:
                case ROUTE_SELECTION:
                    toggle = true;
                    searchFragment.hide();
                    routeSelectionFragment.hide();
                    state = ApplicationState.STATE.ROUTE_SELECTION_POI_VIEW;
                    mapTools.reset();
                    break;
                case NAVIGATION_SEARCH:
                    routeSelectionFragment.hide();
                    toggle = true;
                    mapTools.reset();
                    searchFragment.hide();
                    break;
                default:
                    break;
            }

            // Only the states handled above open a POI card. In any other state the click does
            // nothing.
            if (toggle) {
                this.togglePoi(searchResultMarkerInfo.navigationItem);

                searchFragment.getPlaceAndDistance(searchResultMarkerInfo,
                        new PlacesController.PlaceAndDirectionsCallback() {
                            @Override
                            public void onResponse(SearchResult searchResult) {

                                // Name and address from the lookup are overwritten with the ones
                                // the user tapped.
                                searchResult.setName(searchResultMarkerInfo.name);
                                searchResult.setLocation(searchResultMarkerInfo.address);
                                // A coordinate of exactly 0 counts as missing and is replaced with
                                // the tapped marker's value. This includes a real point on the
                                // equator or the prime meridian.
                                if (searchResult.lat == 0 || searchResult.lon == 0) {
                                    searchResult.lat = searchResultMarkerInfo.getLatitude();
                                    searchResult.lon = searchResultMarkerInfo.getLongitude();
                                }
                                searchResult.fb_id = searchResultMarkerInfo.id;
                                searchResult.type = searchResultMarkerInfo.type;

                                poiFragment.loadResult(searchResult);
                            }
                        });
            }

        } else {
            routeSelectionFragment.hide();

            // State must be POI_ADD_HOMEWORK before toggleSearchBar, whose branch for that state
            // shows the search panel.
            state = ApplicationState.STATE.POI_ADD_HOMEWORK;

            toggleSearchBar();

            // Any type other than "home" is treated as work. A null type throws here.
            if (type.equals("home")) {
                searchFragment.setSearchType(SearchFragment.SearchType.HOME);
            } else {
                searchFragment.setSearchType(SearchFragment.SearchType.WORK);
            }

            // The padding animation is skipped when the map or its camera does not exist yet.
            if (largeMap != null && largeMap.camera != null) {
                int h = searchFragment.getView().getHeight();
                largeMap.camera.cancelCameras();
                largeMap.camera.cancelPaddingAnimator();
                largeMap.camera.animatePadding(new Camera.Padding(0, h, 0, 0));
            }
        }
    }

    @Override
    public void onHomeWorkClick(boolean add, final String type, SearchResult sr) {
        homeWorkClick(add, type, sr);
    }

    public void toggleSearchBar() {
        // Toggles are ignored while the PIP map is visible but not yet loaded.
        if (pipMap != null) {
            if (pipMap.isVisible && pipMap.isLoaded == false)
                return;
        }
        // Read before the switch, so the search fragment's view must exist even for branches that
        // do not use h.
        int h = searchFragment.getView().getHeight();
        // NOSTATE, NOSTATE_PIP and POI_SEARCH_SELECTED break to the shared tail, which opens
        // search at zoom 14, tilt 0. Every other handled state returns early. Unlisted states do
        // nothing.
        switch (state) {
            case NOSTATE:
                break;
            case NOSTATE_PIP:
                if (pipMap != null) pipMap.hide();
                topBar.setOpacity(1f);
                break;
            // Falls through into NAVIGATION after hiding the PIP map.
            case NAVIGATION_PIP:
                if (pipMap != null) pipMap.hide();
                topBar.setOpacity(1f);
            case NAVIGATION:
                state = ApplicationState.STATE.NAVIGATION_SEARCH;
                navigationController.toggleSearch(true);
                int bh = navigationSheetFragment.getView().getHeight();
                searchFragment.show();
                largeMap.camera.cancelCameras();
                largeMap.camera.cancelPaddingAnimator();
                // Bottom padding keeps the map clear of the navigation sheet while search is open.
                largeMap.camera.animatePadding(new Camera.Padding(0, h, 0, bh), 300, new DecelerateInterpolator());
                Camera.Position p = new Camera.Position();
                p.setZoom(14);
                p.setTilt(0);
                largeMap.camera.animateCamera(p, 1000, null, "search");
                return;
            case NAVIGATION_SEARCH:
                searchFragment.hide();
                return;
            case SEARCH:
            case POI_SEARCH_NEARBY:

                searchFragment.hide();

                if (isDriving) {
                    // The top inset is three quarters of the map height, e.g. 1600px gives 1200px,
                    // so the focus point sits in the lower quarter for the tilted driving view.
                    h = largeMap.getView().getHeight() - largeMap.getView().getHeight() / 4;
                    int w = 0;

                    if (pipMap != null && state.equals(ApplicationState.STATE.NOSTATE_PIP)) {
                        w = pipMap.getWidth();
                    }
                    largeMap.camera.animatePadding(new Camera.Padding(0, h, w, 0), 300, new DecelerateInterpolator());
                    Camera.Position p2 = new Camera.Position();
                    p2.setTilt(63);
                    p2.setZoom(16.25);
                    setHDMode(false);
                    largeMap.camera.animateCamera(p2, 300, new DecelerateInterpolator(), "drivemode_under_90");
                } else {
                    largeMap.camera.cancelPaddingAnimator();
                    largeMap.camera.animatePadding(new Camera.Padding(0, 0, 0, 0), 300, new DecelerateInterpolator());
                    Camera.Position p3 = new Camera.Position();
                    largeMap.camera.cancelCameras();
                    largeMap.camera.animateCamera(p3, 1000, new DecelerateInterpolator(), "search");
                }

                // Closing search from these states always returns to NOSTATE with the default top
                // bar buttons.
                state = ApplicationState.STATE.NOSTATE;
                topBar.btnBack.setVisibility(View.GONE);
                topBar.btnSideBar.setVisibility(View.VISIBLE);
                topBar.btnSearch.setVisibility(View.VISIBLE);
                mapTools.reset();
                topBar.show();

                return;
            case ROUTE_SELECTION_SEARCH:
                searchFragment.hide();
                mapTools.hide();
                state = ApplicationState.STATE.ROUTE_SELECTION;
                routeSelectionBottomBar.show();
                routeSelectionFragment.show();
                routeSelectionFragment.refreshSelectedRoute();
                return;
            // ROUTE_SELECTION and ROUTE_SELECTION_SEARCH toggle into each other. Opening search
            // here leaves the camera untouched.
            case ROUTE_SELECTION:
                searchFragment.show();
                state = ApplicationState.STATE.ROUTE_SELECTION_SEARCH;
                return;
            case ROUTE_SELECTION_POI:
                searchFragment.hide();
                mapTools.show();
                topBar.show();
                return;
            case POI_ADD_HOMEWORK:
                searchFragment.show();
                return;
            case POI_ADD_HOMEWORK_VIEW:
                searchFragment.hide();
                return;
            case POI_SEARCH_SELECTED:
                break;
            default:
                return;
        }
        searchFragment.show();
        state = ApplicationState.STATE.SEARCH;
        largeMap.camera.cancelCameras();
        largeMap.camera.cancelPaddingAnimator();
        largeMap.camera.animatePadding(new Camera.Padding(0, h, 0, 0), 300, new DecelerateInterpolator());
        Camera.Position p = new Camera.Position();
        p.setZoom(14);
        p.setTilt(0);
        setHDMode(false);
        largeMap.camera.animateCamera(p, 1000, null, "search");
    }

    @Override
    public void onPoiShow() {
        // While a POI card is shown, the POI location button replaces my-location.
        mapTools.reset();
        mapTools.btnPip.setVisibility(View.GONE);
        mapTools.btnLR.setVisibility(View.VISIBLE);
        mapTools.btnIncident.setVisibility(View.GONE);
        mapTools.myLocation.setVisibility(View.GONE);
        mapTools.btnPoiLocation.setVisibility(View.VISIBLE);
    }

    @Override
    public void updatePoiPadding(SearchResult searchResult) {
        adjustPoiMapPadding(searchResult);
    }

}
