package com.selsatec.app;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.NavigationSheetFragment;
import com.selsatec.app.navigation.RouteSelectionFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.TopBar;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

public class MainActivity extends AppCompatActivity implements LocationEngineListener, SearchFragment.SearchFragmentListener, PoiFragment.PoiFragmentListener, NavigationController.NavigationFragmentListener, ConnectionReceiver.ConnectionReceiverListener {

    public MapTools mapTools;
    public TopBar topBar;
    //  Map and Cameraposition
    LargeMapFragment largeMap;
    //  Application states
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    /**
     * Starts as NOFOLLOW. Every opening case forces it back to NOFOLLOW, and closing leaves it as
     * it is.
     */
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    //  HD mode
    boolean hd = false;
    //  Fragments
    NavigationSheetFragment navigationSheetFragment;
    SearchFragment searchFragment;
    PoiFragment poiFragment;
    RouteSelectionFragment routeSelectionFragment;


    /**
     * Toggles the POI sheet according to the current state. Opening cases load searchResult, show
     * the sheet and fly the camera to the place. Closing cases hide the sheet and ignore
     * searchResult. Each opening state moves to a state whose case closes it again: NOSTATE goes
     * to POI, POI_SEARCH and POI_EDIT_HOMEWORK go to POI_SEARCH_SELECTED, POI_ADD_HOMEWORK goes to
     * POI_ADD_HOMEWORK_VIEW, ROUTE_SELECTION_POI goes to ROUTE_SELECTION_POI_SELECTED, and
     * ROUTE_SELECTION_POI_VIEW goes to ROUTE_SELECTION_POI_VIEW_SELECTED. States with no case here
     * fall to default and change nothing.
     */
    public void togglePoi(final SearchResult searchResult) {

        switch (state) {

            case POI: {

                poiFragment.hide();

                // The running padding animation is cancelled before the padding animates back to
                // zero over 300 ms with deceleration. The two animations then do not fight over
                // the padding.
                largeMap.camera.cancelPaddingAnimator();

                largeMap.camera.animatePadding(new Camera.Padding(0, 0, 0, 0), 300, new DecelerateInterpolator());

                state = ApplicationState.STATE.NOSTATE;

                largeMap.camera.cancelCameras();

                // This position carries only zoom 14 and tilt 0, with no latitude or longitude.
                // Unlike the opening cases, the close therefore sets no coordinates and no
                // bearing.
                Camera.Position position = new Camera.Position();

                position.setZoom(14);

                position.setTilt(0);

                largeMap.camera.flyToLocation(position, 1000, new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        // startTilt is resynced on both cancel and finish. A cancelled flight
                        // stops at an in-between tilt, and tilt gestures must start from the tilt
                        // the map actually has.
                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                    }

                    @Override
                    public void onFinish() {
                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                    }
                });

                topBar.btnBack.setVisibility(View.GONE);
                topBar.btnSideBar.setVisibility(View.VISIBLE);
                topBar.btnSearch.setVisibility(View.VISIBLE);

                // reset() runs first, and the buttons are then set explicitly for the no-POI
                // layout. The incident button stays GONE in both the opening and closing paths.
                mapTools.reset();

                mapTools.btnPip.setVisibility(View.VISIBLE);
                mapTools.btnLR.setVisibility(View.VISIBLE);
                mapTools.myLocation.setVisibility(View.VISIBLE);
                mapTools.btnIncident.setVisibility(View.GONE);

                break;
            }

            case POI_SEARCH:
            case POI_EDIT_HOMEWORK:
                topBar.btnBack.setVisibility(View.VISIBLE);
                // While a POI is open, the side bar and search buttons give way to a back button,
                // and the map tools other than LR are hidden.
                topBar.btnSideBar.setVisibility(View.GONE);
                topBar.btnSearch.setVisibility(View.GONE);

                mapTools.btnPip.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.GONE);
                mapTools.btnIncident.setVisibility(View.GONE);

                // The result is loaded before show(), so the sheet never appears with the previous
                // place.
                poiFragment.loadResult(searchResult);

                // Location following is switched off on every opening path, before the fly-to is
                // posted. Otherwise following could move the camera away from the place being
                // shown.
                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                mapTools.toggleMyLocation(false);

                largeMap.hideStreetName();

                state = ApplicationState.STATE.POI_SEARCH_SELECTED;

                poiFragment.show();
                // The button label is reset on every open, because the home/work and
                // route-selection cases overwrite it with other text.
                poiFragment.tvNavigate.setText(getString(R.string.lr_button_navigate));

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        Camera.Position position = new Camera.Position();

                        position.setTilt(0);

                        position.setZoom(14);

                        // Stored coordinates are used only when both are non-zero. A place lying
                        // exactly on the equator or the prime meridian therefore falls through to
                        // the Places geometry. If there is no geometry either, the runnable
                        // returns and the camera does not move.
                        if(searchResult.lat != 0 && searchResult.lon != 0){

                            position.setLatitude(searchResult.lat);
                            position.setLongitude(searchResult.lon);

                        }
                        else {

                            // Placed inside the delayed runnable, this fallback uses the Places
                            // geometry as it is when the runnable runs, about 100 ms after the
                            // call.
                            if (searchResult != null && searchResult.placesResult != null && searchResult.placesResult.getGeometry() != null) {

                                com.selsatec.app.google.places.Location location = searchResult.placesResult.getGeometry().getLocation();

                                position.setLatitude(location.getLat());
                                position.setLongitude(location.getLng());

                            } else {
                                // Returning here also skips the padding step below. In this case
                                // the sheet is shown, but the camera padding and position keep
                                // their previous values.
                                return;
                            }

                        }

                        // Bearing is reset to 0 along with tilt 0, so the place is always shown
                        // north-up and flat.
                        position.setBearing(0);

                        // The height is read inside the delayed runnable rather than at the call,
                        // so the sheet shown above has been laid out. The bottom padding equals
                        // the sheet height, which centres the target in the map area still visible
                        // above the sheet. For example, a 600 px sheet gives Padding(0, 0, 0,
                        // 600).
                        int padding = poiFragment.getView().getHeight();

                        // Stops any padding animation still running, such as the 300 ms reset from
                        // the POI close, so that it cannot keep writing padding after the value
                        // set next.
                        largeMap.camera.cancelPaddingAnimator();

                        largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, padding));

                        // Any earlier flight is cancelled before a new one starts. Only the flight
                        // below then reports through the callback and decides HD mode.
                        largeMap.camera.cancelCameras();

                        // The 2000 ms flight is twice as long as the 1000 ms flight used when
                        // closing.
                        largeMap.camera.flyToLocation(position, 2000, new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            }

                            @Override
                            public void onFinish() {
                                // HD mode is decided only when the flight completes. A cancelled
                                // flight leaves hd and setHDMode untouched.
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                                // The threshold is strict, so a zoom of exactly 17.5 keeps HD off.
                                // The flights here target zoom 14 or 16, so reaching the target
                                // switches HD off.
                                if (largeMap.camera.getPosition().getZoom() > 17.5) {
                                    hd = true;
                                } else {
                                    hd = false;
                                }

                                setHDMode(hd);
                            }
                        });

                    }

                }, 100);

                break;

            case NAVIGATION:

                topBar.btnBack.setVisibility(View.VISIBLE);
                topBar.btnSideBar.setVisibility(View.GONE);
                topBar.btnSearch.setVisibility(View.GONE);

                mapTools.btnPip.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.GONE);
                mapTools.btnIncident.setVisibility(View.GONE);

                poiFragment.loadResult(searchResult);

                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                mapTools.toggleMyLocation(false);

                largeMap.hideStreetName();

                state = ApplicationState.STATE.NAVIGATION_POI;

                poiFragment.show();

                poiFragment.tvNavigate.setText(getString(R.string.lr_button_navigate));

                // The navigation card is hidden while the POI sheet is open. The two navigation
                // cases differ only in the state they enter, NAVIGATION_POI or
                // NAVIGATION_SEARCH_POI.
                navigationSheetFragment.hideCard();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // In this case the padding is applied before the coordinates are checked.
                        // If the location cannot be resolved, the padding still changes while the
                        // camera stays put.
                        int padding = poiFragment.getView().getHeight();

                        largeMap.camera.cancelPaddingAnimator();

                        largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, padding));

                        Camera.Position position = new Camera.Position();

                        position.setTilt(0);

                        position.setZoom(14);

                        if(searchResult.lat != 0 && searchResult.lon != 0){

                            position.setLatitude(searchResult.lat);
                            position.setLongitude(searchResult.lon);

                        }
                        else {

                            if (searchResult != null && searchResult.placesResult != null && searchResult.placesResult.getGeometry() != null) {

                                com.selsatec.app.google.places.Location location = searchResult.placesResult.getGeometry().getLocation();

                                position.setLatitude(location.getLat());
                                position.setLongitude(location.getLng());

                            } else {
                                return;
                            }

                        }

                        position.setBearing(0);

                        largeMap.camera.cancelCameras();

                        largeMap.camera.flyToLocation(position, 2000, new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            }

                            @Override
                            public void onFinish() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                                if (largeMap.camera.getPosition().getZoom() > 17.5) {
                                    hd = true;
                                } else {
                                    hd = false;
                                }

                                setHDMode(hd);
                            }
                        });

                    }

                }, 100);
                break;

            case NAVIGATION_SEARCH:

                topBar.btnBack.setVisibility(View.VISIBLE);
                topBar.btnSideBar.setVisibility(View.GONE);
                topBar.btnSearch.setVisibility(View.GONE);

                mapTools.btnPip.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.GONE);
                mapTools.btnIncident.setVisibility(View.GONE);

                poiFragment.loadResult(searchResult);

                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                mapTools.toggleMyLocation(false);

                largeMap.hideStreetName();

                state = ApplicationState.STATE.NAVIGATION_SEARCH_POI;

                poiFragment.show();

                poiFragment.tvNavigate.setText(getString(R.string.lr_button_navigate));

                navigationSheetFragment.hideCard();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        int padding = poiFragment.getView().getHeight();

                        largeMap.camera.cancelPaddingAnimator();

                        largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, padding));

                        Camera.Position position = new Camera.Position();

                        position.setTilt(0);

                        position.setZoom(14);

                        if(searchResult.lat != 0 && searchResult.lon != 0){

                            position.setLatitude(searchResult.lat);
                            position.setLongitude(searchResult.lon);

                        }
                        else {

                            if (searchResult != null && searchResult.placesResult != null && searchResult.placesResult.getGeometry() != null) {

                                com.selsatec.app.google.places.Location location = searchResult.placesResult.getGeometry().getLocation();

                                position.setLatitude(location.getLat());
                                position.setLongitude(location.getLng());

                            } else {
                                return;
                            }

                        }

                        position.setBearing(0);

                        largeMap.camera.cancelCameras();

                        largeMap.camera.flyToLocation(position, 2000, new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            }

                            @Override
                            public void onFinish() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                                if (largeMap.camera.getPosition().getZoom() > 17.5) {
                                    hd = true;
                                } else {
                                    hd = false;
                                }

                                setHDMode(hd);
                            }
                        });

                    }

                }, 100);
                break;

            case POI_ADD_HOMEWORK_VIEW:
                poiFragment.hide();
                // The search bar is reopened and the state returns to POI_ADD_HOMEWORK. Choosing
                // another result then opens the sheet again with the home/work label.
                toggleSearchBar();
                state = ApplicationState.STATE.POI_ADD_HOMEWORK;
                topBar.btnBack.setVisibility(View.GONE);
                topBar.btnSideBar.setVisibility(View.VISIBLE);
                topBar.btnSearch.setVisibility(View.VISIBLE);
                mapTools.reset();
                break;

            case ROUTE_SELECTION_POI_VIEW_SELECTED:

                poiFragment.hide();

                topBar.btnBack.setVisibility(View.GONE);
                topBar.btnSideBar.setVisibility(View.VISIBLE);
                topBar.btnSearch.setVisibility(View.VISIBLE);

                mapTools.reset();

                // The buttons are set before the bar is hidden, so the bar shows the normal
                // buttons when it is next shown. The state is not changed here.
                topBar.hide();
                break;

            case POI_SEARCH_SELECTED:
                poiFragment.hide();
                // The state returns to SEARCH, which is not handled in this method, so a further
                // call does nothing until the state changes elsewhere.
                toggleSearchBar();
                state = ApplicationState.STATE.SEARCH;
                topBar.btnBack.setVisibility(View.GONE);
                topBar.btnSideBar.setVisibility(View.VISIBLE);
                topBar.btnSearch.setVisibility(View.VISIBLE);
                mapTools.reset();
                break;

            case POI_ADD_HOMEWORK:

                topBar.btnBack.setVisibility(View.VISIBLE);
                topBar.btnSideBar.setVisibility(View.GONE);
                topBar.btnSearch.setVisibility(View.GONE);

                mapTools.btnPip.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.GONE);
                mapTools.btnIncident.setVisibility(View.GONE);

                // Any search type other than HOME is treated as work. The type is written into the
                // caller's searchResult before loadResult, so the sheet is loaded with that type
                // already set.
                if (searchFragment.getSearchType().equals(SearchFragment.SearchType.HOME)) {
                    poiFragment.tvNavigate.setText(getString(R.string.set_home));
                    searchResult.type = "home";
                } else {
                    poiFragment.tvNavigate.setText(getString(R.string.set_work));
                    searchResult.type = "work";
                }

                poiFragment.loadResult(searchResult);

                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                mapTools.toggleMyLocation(false);

                largeMap.hideStreetName();

                state = ApplicationState.STATE.POI_ADD_HOMEWORK_VIEW;

                poiFragment.show();

                // poistate is set after show() and stays HOMEWORK until something else changes it.
                // The other cases in this method never reset it.
                poiFragment.poistate = PoiFragment.POISTATE.HOMEWORK;

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        int padding = poiFragment.getView().getHeight();

                        largeMap.camera.cancelPaddingAnimator();

                        largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, padding));

                        Camera.Position position = new Camera.Position();

                        position.setTilt(0);

                        // Home/work and route-selection cases zoom to 16, closer than the 14 used
                        // elsewhere.
                        position.setZoom(16);

                        if(searchResult.lat != 0 && searchResult.lon != 0){

                            position.setLatitude(searchResult.lat);
                            position.setLongitude(searchResult.lon);

                        }
                        else {

                            if (searchResult != null && searchResult.placesResult != null && searchResult.placesResult.getGeometry() != null) {

                                com.selsatec.app.google.places.Location location = searchResult.placesResult.getGeometry().getLocation();

                                position.setLatitude(location.getLat());
                                position.setLongitude(location.getLng());

                            } else {
                                return;
                            }

                        }

                        position.setBearing(0);

                        largeMap.camera.cancelCameras();

                        largeMap.camera.flyToLocation(position, 2000, new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            }

                            @Override
                            public void onFinish() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                                if (largeMap.camera.getPosition().getZoom() > 17.5) {
                                    hd = true;
                                } else {
                                    hd = false;
                                }

                                setHDMode(hd);
                            }
                        });

                    }

                }, 100);


                break;

            case ROUTE_SELECTION_POI:

                topBar.btnBack.setVisibility(View.VISIBLE);
                topBar.btnSideBar.setVisibility(View.GONE);
                topBar.btnSearch.setVisibility(View.GONE);

                mapTools.btnPip.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.GONE);
                mapTools.btnIncident.setVisibility(View.GONE);

                poiFragment.loadResult(searchResult);

                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                mapTools.toggleMyLocation(false);

                largeMap.hideStreetName();

                state = ApplicationState.STATE.ROUTE_SELECTION_POI_SELECTED;

                poiFragment.show();

                // CHANGE types label the button "update" and ADD types label it "add stop". Every
                // other type turns it into a back button with the arrow icon. The tag records the
                // drawable id, because the id set on the image cannot be read back from the
                // ImageView.
                switch (routeSelectionFragment.getSearchType()) {
                    case SET_SECOND_CHANGE:
                        poiFragment.tvNavigate.setText(getString(R.string.update));
                        break;
                    case SET_SECOND_ADD:
                        poiFragment.tvNavigate.setText(getString(R.string.lr_route_menu_add_stop));
                        break;
                    case SET_THIRD_CHANGE:
                        poiFragment.tvNavigate.setText(getString(R.string.update));
                        break;
                    case SET_THIRD_ADD:
                        poiFragment.tvNavigate.setText(getString(R.string.lr_route_menu_add_stop));
                        break;
                    default:
                        poiFragment.iv_route_selection.setImageResource(R.drawable.ic_back_arrow_white);
                        poiFragment.iv_route_selection.setTag(R.drawable.ic_back_arrow_white);
                        poiFragment.tvNavigate.setText(getString(R.string.back));
                        break;
                }

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        int padding = poiFragment.getView().getHeight();

                        largeMap.camera.cancelPaddingAnimator();

                        largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, padding));

                        Camera.Position position = new Camera.Position();

                        position.setTilt(0);

                        position.setZoom(16);

                        if(searchResult.lat != 0 && searchResult.lon != 0){

                            position.setLatitude(searchResult.lat);
                            position.setLongitude(searchResult.lon);

                        }
                        else {

                            if (searchResult != null && searchResult.placesResult != null && searchResult.placesResult.getGeometry() != null) {

                                com.selsatec.app.google.places.Location location = searchResult.placesResult.getGeometry().getLocation();

                                position.setLatitude(location.getLat());
                                position.setLongitude(location.getLng());

                            } else {
                                return;
                            }

                        }

                        position.setBearing(0);

                        largeMap.camera.cancelCameras();

                        largeMap.camera.flyToLocation(position, 2000, new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            }

                            @Override
                            public void onFinish() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                                if (largeMap.camera.getPosition().getZoom() > 17.5) {
                                    hd = true;
                                } else {
                                    hd = false;
                                }

                                setHDMode(hd);
                            }
                        });

                    }

                }, 100);
                break;

            case ROUTE_SELECTION_POI_VIEW:

                topBar.btnBack.setVisibility(View.VISIBLE);
                topBar.btnSideBar.setVisibility(View.GONE);
                topBar.btnSearch.setVisibility(View.GONE);

                mapTools.btnPip.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.GONE);
                mapTools.btnIncident.setVisibility(View.GONE);

                // The top bar is shown explicitly, because closing
                // ROUTE_SELECTION_POI_VIEW_SELECTED hides it.
                topBar.show();

                poiFragment.loadResult(searchResult);

                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                mapTools.toggleMyLocation(false);

                largeMap.hideStreetName();

                state = ApplicationState.STATE.ROUTE_SELECTION_POI_VIEW_SELECTED;

                poiFragment.show();

                switch (routeSelectionFragment.getSearchType()) {
                    case SET_SECOND_CHANGE:
                        poiFragment.tvNavigate.setText(getString(R.string.update));
                        break;
                    case SET_SECOND_ADD:
                        poiFragment.tvNavigate.setText(getString(R.string.lr_route_menu_add_stop));
                        break;
                    case SET_THIRD_CHANGE:
                        poiFragment.tvNavigate.setText(getString(R.string.update));
                        break;
                    case SET_THIRD_ADD:
                        poiFragment.tvNavigate.setText(getString(R.string.lr_route_menu_add_stop));
                        break;
                    default:
                        poiFragment.iv_route_selection.setImageResource(R.drawable.ic_back_arrow_white);
                        poiFragment.iv_route_selection.setTag(R.drawable.ic_back_arrow_white);
                        poiFragment.tvNavigate.setText(getString(R.string.back));
                        break;
                }

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        int padding = poiFragment.getView().getHeight();

                        largeMap.camera.cancelPaddingAnimator();

                        largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, padding));

                        Camera.Position position = new Camera.Position();

                        position.setTilt(0);

                        position.setZoom(16);

                        if(searchResult.lat != 0 && searchResult.lon != 0){

                            position.setLatitude(searchResult.lat);
                            position.setLongitude(searchResult.lon);

                        }
                        else {

                            if (searchResult != null && searchResult.placesResult != null && searchResult.placesResult.getGeometry() != null) {

                                com.selsatec.app.google.places.Location location = searchResult.placesResult.getGeometry().getLocation();

                                position.setLatitude(location.getLat());
                                position.setLongitude(location.getLng());

                            } else {
                                return;
                            }

                        }

                        position.setBearing(0);

                        largeMap.camera.cancelCameras();

                        largeMap.camera.flyToLocation(position, 2000, new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            }

                            @Override
                            public void onFinish() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                                if (largeMap.camera.getPosition().getZoom() > 17.5) {
                                    hd = true;
                                } else {
                                    hd = false;
                                }

                                setHDMode(hd);
                            }
                        });

                    }

                }, 100);
                break;

            case NOSTATE:

                topBar.btnBack.setVisibility(View.VISIBLE);
                topBar.btnSideBar.setVisibility(View.GONE);
                topBar.btnSearch.setVisibility(View.GONE);

                mapTools.btnPip.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.GONE);
                mapTools.btnIncident.setVisibility(View.GONE);

                poiFragment.loadResult(searchResult);

                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                mapTools.toggleMyLocation(false);

                largeMap.hideStreetName();

                state = ApplicationState.STATE.POI;

                poiFragment.show();

                poiFragment.tvNavigate.setText(getString(R.string.lr_button_navigate));

                // Delayed so the POI sheet has its height when the camera padding is set
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        int padding = poiFragment.getView().getHeight();

                        largeMap.camera.cancelPaddingAnimator();

                        largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, padding));

                        Camera.Position position = new Camera.Position();

                        position.setTilt(0);

                        position.setZoom(14);

                        if(searchResult.lat != 0 && searchResult.lon != 0){

                            position.setLatitude(searchResult.lat);
                            position.setLongitude(searchResult.lon);

                        }
                        else {

                            if (searchResult != null && searchResult.placesResult != null && searchResult.placesResult.getGeometry() != null) {

                                com.selsatec.app.google.places.Location location = searchResult.placesResult.getGeometry().getLocation();

                                position.setLatitude(location.getLat());
                                position.setLongitude(location.getLng());

                            } else {
                                return;
                            }

                        }

                        position.setBearing(0);

                        largeMap.camera.cancelCameras();

                        largeMap.camera.flyToLocation(position, 2000, new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                            }

                            @Override
                            public void onFinish() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                                if (largeMap.camera.getPosition().getZoom() > 17.5) {
                                    hd = true;
                                } else {
                                    hd = false;
                                }

                                setHDMode(hd);
                            }
                        });

                    }

                }, 100);
                break;

            default:
                break;

        }

    }

}
