package com.selsatec.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationBottomButtons;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.NavigationSheetFragment;
import com.selsatec.app.navigation.RouteSelectionBottomBar;
import com.selsatec.app.navigation.RouteSelectionFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.TopBar;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import java.util.ArrayList;

/**
 * Main screen that switches the maps and panels according to the state field. It receives the
 * search, POI, navigation, location and connectivity callbacks.
 */
public class MainActivity extends AppCompatActivity implements
        LocationEngineListener,
        SearchFragment.SearchFragmentListener,
        PoiFragment.PoiFragmentListener,
        NavigationController.NavigationFragmentListener,
        ConnectionReceiver.ConnectionReceiverListener {

    public Location currentPosition;

    //Map
    LargeMapFragment largeMap;
    PipMapFragment pipMap;
    public MapTools mapTools;

    RouteSelectionBottomBar routeSelectionBottomBar;
    NavigationSheetFragment navigationSheetFragment;
    public NavigationBottomButtons navigationBottomButtons;

    //State Scheme
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;

    public boolean internetAvailable = false;

    boolean isDriving = false;

    NavigationController navigationController;

    PoiFragment poiFragment;
    RouteSelectionFragment routeSelectionFragment;
    public TopBar topBar;

    /**
     * Builds a route from the current position to the chosen result. How it is built depends on
     * the state: a new two-point route, a change to the current route, or a confirmation to cancel
     * navigation first.
     */
    @Override
    public void poiNavigate(SearchResult searchResult) {
        // No route is requested without a GPS fix or connectivity. The user only gets a message.
        if (currentPosition == null) {
            popUpMessage(getString(R.string.gps_missing));
        } else {
            if (!internetAvailable) {
                popUpMessage(getString(R.string.no_internet));
                // The route is not requested on this call even if connectivity returns. The user
                // has to choose the destination again.
                checkConnection();
            } else {
                //Start a fresh list of route markers for the new destination
                ArrayList<SearchResultMarkerInfo> aryMarkerInfo = new ArrayList<>();
                SearchResultMarkerInfo from = new SearchResultMarkerInfo(currentPosition.getLatitude(), currentPosition.getLongitude());
                from.name = getString(R.string.current_location);
                from.type = "frompoint";
                from.address = getString(R.string.current_location);
                SearchResultMarkerInfo to = new SearchResultMarkerInfo(searchResult.lat, searchResult.lon);
                to.type = searchResult.type;
                switch (searchResult.type) {
                    case "home":
                        // The chained assignment also overwrites searchResult.name with the
                        // localized label. The caller's object is changed, not just the marker.
                        to.name   = searchResult.name = getString(R.string.home);
                        break;
                    case "work":
                        to.name   = searchResult.name = getString(R.string.work);
                        break;
                    default:
                        to.name   = searchResult.name;
                        break;
                }
                to.address = searchResult.location;
                to.navigationItem = searchResult;
                // In states not listed here the markers are built but nothing is shown or
                // requested.
                switch (state) {
                    case POI:
                    case POI_SEARCH_SELECTED:
                        locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                        mapTools.toggleMyLocation(false);
                        largeMap.hideStreetName();
                        aryMarkerInfo.add(from);
                        aryMarkerInfo.add(to);
                        routeSelectionFragment.setAryMarkerInfo(aryMarkerInfo);

                        routeSelectionFragment.toggleRobButtons(false);
                        routeSelectionFragment.show();
                        topBar.hide();
                        poiFragment.hide();
                        mapTools.hide();
                        ArrayList<Point> points = new ArrayList<>();

                        // Point.fromLngLat takes longitude first, while SearchResultMarkerInfo
                        // takes latitude first. Keep the argument order when copying these lines.
                        points.add(Point.fromLngLat(currentPosition.getLongitude(), currentPosition.getLatitude()));
                        points.add(Point.fromLngLat(searchResult.lon, searchResult.lat));

                        navigationController.getRoute(points, null);
                        updateRouteMarkers(aryMarkerInfo);
                        state = ApplicationState.STATE.ROUTE_SELECTION;
                        break;
                    case ROUTE_SELECTION_POI_SELECTED:
                    case ROUTE_SELECTION_POI_VIEW_SELECTED:
                        locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                        mapTools.toggleMyLocation(false);
                        largeMap.hideStreetName();
                        // The search type picks which slot the new destination fills: the second
                        // or third point, replaced or inserted.
                        switch (routeSelectionFragment.getSearchType()) {
                            case SET_SECOND_CHANGE:
                                aryMarkerInfo = routeSelectionFragment.getAryMarkerInfo();
                                aryMarkerInfo.set(1, to);

                                // This aliases navigationController.points rather than copying it,
                                // so the set or add below changes the controller's own list before
                                // getRoute is called with it.
                                points = navigationController.points;
                                // The CHANGE cases use set, which needs the index to already
                                // exist. The ADD cases use add, which inserts before that index
                                // and shifts the later points back by one. Either call throws
                                // IndexOutOfBoundsException if the list is too short.
                                points.set(1, Point.fromLngLat(searchResult.lon, searchResult.lat));

                                routeSelectionFragment.setAryMarkerInfo(aryMarkerInfo);
                                routeSelectionFragment.toggleRobButtons(false);
                                routeSelectionFragment.show();
                                routeSelectionBottomBar.show();
                                topBar.hide();
                                poiFragment.hide();
                                mapTools.hide();

                                navigationController.getRoute(points, null);
                                updateRouteMarkers(aryMarkerInfo);
                                state = ApplicationState.STATE.ROUTE_SELECTION;
                                break;
                            case SET_SECOND_ADD:
                                aryMarkerInfo = routeSelectionFragment.getAryMarkerInfo();
                                aryMarkerInfo.set(1, to);

                                points = navigationController.points;
                                points.add(1, Point.fromLngLat(searchResult.lon, searchResult.lat));

                                routeSelectionFragment.setAryMarkerInfo(aryMarkerInfo);
                                routeSelectionFragment.toggleRobButtons(false);
                                routeSelectionFragment.show();
                                routeSelectionBottomBar.show();
                                topBar.hide();
                                poiFragment.hide();
                                mapTools.hide();

                                navigationController.getRoute(points, null);
                                updateRouteMarkers(aryMarkerInfo);
                                state = ApplicationState.STATE.ROUTE_SELECTION;
                                break;
                            case SET_THIRD_CHANGE:
                                aryMarkerInfo = routeSelectionFragment.getAryMarkerInfo();
                                aryMarkerInfo.set(2, to); //location

                                points = navigationController.points;
                                points.set(2, Point.fromLngLat(searchResult.lon, searchResult.lat));
                                routeSelectionFragment.setAryMarkerInfo(aryMarkerInfo);
                                routeSelectionFragment.toggleRobButtons(false);
                                routeSelectionFragment.show();
                                routeSelectionBottomBar.show();
                                topBar.hide();
                                poiFragment.hide();
                                mapTools.hide();

                                navigationController.getRoute(points, null);
                                updateRouteMarkers(aryMarkerInfo);

                                state = ApplicationState.STATE.ROUTE_SELECTION;
                                break;
                            case SET_THIRD_ADD:
                                aryMarkerInfo = routeSelectionFragment.getAryMarkerInfo();
                                aryMarkerInfo.set(2, to);

                                points = navigationController.points;
                                points.add(2, Point.fromLngLat(searchResult.lon, searchResult.lat));

                                routeSelectionFragment.setAryMarkerInfo(aryMarkerInfo);
                                routeSelectionFragment.toggleRobButtons(false);
                                routeSelectionFragment.show();
                                routeSelectionBottomBar.show();
                                topBar.hide();
                                poiFragment.hide();
                                mapTools.hide();

                                navigationController.getRoute(points, null);
                                updateRouteMarkers(aryMarkerInfo);
                                state = ApplicationState.STATE.ROUTE_SELECTION;
                                break;
                            default:
                                //Refresh Selected Route
                                routeSelectionFragment.show();
                                topBar.hide();
                                poiFragment.hide();
                                routeSelectionBottomBar.show();
                                mapTools.hide();
                                routeSelectionFragment.refreshSelectedRoute();
                                state = ApplicationState.STATE.ROUTE_SELECTION;
                                break;
                        }
                        break;
                    case NAVIGATION_SEARCH_POI:
                    case NAVIGATION_POI:
                    case NAVIGATION:
                        // The dialog only asks. Navigation keeps running unless the positive
                        // button is pressed.
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle(getString(R.string.cancel_nav));
                        // Alert dialog message
                        alertDialog.setMessage(getString(R.string.cancel_nav_desc));
                        // Set the positive button and its listener
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.yes),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                navigationController.endNavigation();
                                navigationBottomButtons.hide();

                                ArrayList<SearchResultMarkerInfo> aryMarkerInfo = new ArrayList<>();
                                aryMarkerInfo.add(from);
                                aryMarkerInfo.add(to);
                                routeSelectionFragment.setAryMarkerInfo(aryMarkerInfo);

                                routeSelectionFragment.toggleRobButtons(false);
                                routeSelectionFragment.show();
                                topBar.hide();
                                poiFragment.hide();
                                mapTools.hide();
                                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                                mapTools.toggleMyLocation(false);
                                largeMap.hideStreetName();
                                ArrayList<Point> points = new ArrayList<>();
                                // currentPosition is read when the button is pressed, not when the
                                // dialog was opened.
                                points.add(Point.fromLngLat(currentPosition.getLongitude(), currentPosition.getLatitude()));
                                points.add(Point.fromLngLat(searchResult.lon, searchResult.lat));
                                navigationController.getRoute(points, null);

                                updateRouteMarkers(aryMarkerInfo);
                                state = ApplicationState.STATE.ROUTE_SELECTION;
                                dialog.dismiss();
                            }
                        }); //set negative button
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.dismiss();
                            }
                        });
                        // Showing Alert Message
                        alertDialog.show();
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public void onFavouriteChanged() {
        refreshFavourites();
    }

    @Override
    public void onHomeWorkChanged() {
        // Changing home or work drops any screen in progress and returns to the plain map.
        state = ApplicationState.STATE.NOSTATE;
        topBar.reset();
        mapTools.reset();
        poiFragment.hide();
        // Zero padding on every side undoes any offset left by the POI panel or route views.
        largeMap.camera.animatePadding(new Camera.Padding(0, 0, 0, 0));
        refreshUserAddresses();
    }

    public void updateRouteMarkers(ArrayList<SearchResultMarkerInfo> points) {
        updateRouteMarkers(points, 0);
    }

    /**
     * Puts the first marker on the start layer and the last on the end layer. Markers in between
     * go on stop layers A and B.
     */
    public void updateRouteMarkers(ArrayList<SearchResultMarkerInfo> points, int map) {
        // With fewer than two markers nothing is drawn or cleared, so any previous route markers
        // stay on the maps. The map value 0 updates both maps, 1 only the large map and 2 only the
        // PiP map. Any other value updates nothing.
        if (points.size() >= 2) {
            SearchResultMarkerInfo start = points.get(0);
            SearchResultMarkerInfo end = points.get(points.size() - 1);

            //Start
            ArrayList<SearchResultMarkerInfo> startPoint = new ArrayList<>();
            startPoint.add(start);
            ArrayList<SearchResultMarkerInfo> endPoint = new ArrayList<>();
            endPoint.add(end);

            if (map == 0 || map == 1) {
                largeMap.setLayerSource("ROUTE_START_MARKER_SOURCE", startPoint);
            }
            if (map == 0 || map == 1) {
                largeMap.setLayerSource("ROUTE_END_MARKER_SOURCE", endPoint);
            }
            if (pipMap != null && (map == 0 || map == 2)) {
                pipMap.setLayerSource("ROUTE_START_MARKER_SOURCE", startPoint);
            }
            if (pipMap != null && (map == 0 || map == 2)) {
                pipMap.setLayerSource("ROUTE_END_MARKER_SOURCE", endPoint);
            }


            //Stop a
            ArrayList<SearchResultMarkerInfo> aPoints = new ArrayList<>();
            // Stop A is shown only with three or more markers and stop B only with four or more;
            // an empty list clears that layer. With 3 markers: start is 0, A is 1 and end is 2.
            // With 4 markers: A is 1, B is 2 and end is 3.
            if (points.size() > 2) {
                SearchResultMarkerInfo aPoint = points.get(1);
                // This writes "waypoint" into the caller's marker object itself, so the list
                // passed in keeps that type after the call.
                aPoint.type = "waypoint";
                aPoints.add(aPoint);
            }
            if (map == 0 || map == 1) {
                largeMap.setLayerSource("ROUTE_STOP_A_MARKER_SOURCE", aPoints);
            }
            if (pipMap != null && (map == 0 || map == 2)) {
                pipMap.setLayerSource("ROUTE_STOP_A_MARKER_SOURCE", aPoints);
            }


            //Stop B
            ArrayList<SearchResultMarkerInfo> bPoints = new ArrayList<>();
            if (points.size() > 3) {
                SearchResultMarkerInfo bPoint = points.get(2);
                bPoints.add(bPoint);
            }
            if (map == 0 || map == 1) {
                largeMap.setLayerSource("ROUTE_STOP_B_MARKER_SOURCE", bPoints);
            }
            if (pipMap != null && (map == 0 || map == 2)) {
                pipMap.setLayerSource("ROUTE_STOP_B_MARKER_SOURCE", bPoints);
            }
        }
    }

    @Override
    public void endNavigation() {
        // NAVIGATION and NAVIGATION_FINISHED return to NOSTATE and NAVIGATION_PIP returns to
        // NOSTATE_PIP. Any other state is left as it is.
        if (state.equals(ApplicationState.STATE.NAVIGATION)) {
            state = ApplicationState.STATE.NOSTATE;
        } else if (state.equals(ApplicationState.STATE.NAVIGATION_PIP)) {
            state = ApplicationState.STATE.NOSTATE_PIP;
        } else if (state.equals(ApplicationState.STATE.NAVIGATION_FINISHED)) {
            state = ApplicationState.STATE.NOSTATE;
        }

        // The state reads NAVIGATION only while setTopBarDirection runs and is NOSTATE again
        // afterwards. A NOSTATE_PIP state skips this step.
        if (state == ApplicationState.STATE.NOSTATE) {
            state = ApplicationState.STATE.NAVIGATION;
            navigationController.setTopBarDirection();
            state = ApplicationState.STATE.NOSTATE;
        }
        navigationBottomButtons.hide();

        //Pad the map right by the PiP map width only when returning to NOSTATE_PIP
        int w = 0;
        if (pipMap != null) {
            pipMap.getWidth();
        }
        // Integer division, e.g. a 1000 px view gives 1000 - 250 = 750.
        int mh = largeMap.getView().getHeight() -(largeMap.getView().getHeight()/4);

        // Location.getSpeed is in metres per second, so 4 means faster than about 14.4 km/h. At
        // that speed the map keeps the vertical padding; when slower, it is kept only in
        // NOSTATE_PIP.
        if (currentPosition != null && currentPosition.getSpeed() > 4) {
                if (pipMap != null && state.equals(ApplicationState.STATE.NOSTATE_PIP)) {
                    w = pipMap.getWidth();
                }
                largeMap.camera.animatePadding(new Camera.Padding(0, mh, w, 0), 300, new DecelerateInterpolator());
            } else {
                w = 0;
                mh = 0;
                if (pipMap != null && state.equals(ApplicationState.STATE.NOSTATE_PIP)) {
                    w = pipMap.getWidth();
                    mh = largeMap.getView().getHeight() -(largeMap.getView().getHeight()/4);
                }
                largeMap.camera.animatePadding(new Camera.Padding(0, mh, w, 0), 300, new DecelerateInterpolator());
            }



        // Driving uses a tilted, closer camera (tilt 63, zoom 16.25); otherwise the view is flat
        // at zoom 14. Both animations use the same tag.
        if (currentPosition != null && currentPosition.getSpeed() > 4) {
            isDriving = true;
            Camera.Position p = new Camera.Position();
            p.setTilt(63);
            p.setZoom(16.25);

                setHDMode(false);

            largeMap.camera.animateCamera(p, 300, new DecelerateInterpolator(), "drivemode_under_90");
        } else {
            isDriving = false;
            Camera.Position p = new Camera.Position();
            p.setTilt(0);
            p.setZoom(14);

                setHDMode(false);

            largeMap.camera.animateCamera(p, 300, new DecelerateInterpolator(), "drivemode_under_90");
        }
        // All four route marker layers are emptied on both maps, independent of the markers drawn
        // by updateRouteMarkers.
        largeMap.setLayerSource("ROUTE_START_MARKER_SOURCE", new ArrayList<>());
        largeMap.setLayerSource("ROUTE_END_MARKER_SOURCE", new ArrayList<>());
        largeMap.setLayerSource("ROUTE_STOP_A_MARKER_SOURCE", new ArrayList<>());
        largeMap.setLayerSource("ROUTE_STOP_B_MARKER_SOURCE", new ArrayList<>());
        if (pipMap != null) {
            pipMap.setLayerSource("ROUTE_START_MARKER_SOURCE", new ArrayList<>());
            pipMap.setLayerSource("ROUTE_END_MARKER_SOURCE", new ArrayList<>());
            pipMap.setLayerSource("ROUTE_STOP_A_MARKER_SOURCE", new ArrayList<>());
            pipMap.setLayerSource("ROUTE_STOP_B_MARKER_SOURCE", new ArrayList<>());
        }

        // Leaving navigation switches back to following the user's location and shows the street
        // name. Route selection does the reverse.
        locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;
        mapTools.toggleMyLocation(true);
        largeMap.showStreetName();
        mapTools.reset();
        mapTools.btnLR.setVisibility(View.VISIBLE);
        mapTools.btnPip.setVisibility(View.VISIBLE);
        mapTools.btnIncident.setVisibility(View.GONE);
        mapTools.myLocation.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEndNavigation() {
        switch (state) {
            case NAVIGATION_PIP:
            case NAVIGATION:
                // The Handler binds to the calling thread's Looper and runs the block 600 ms
                // later. By then the state may have changed, and the block overwrites it
                // regardless.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(pipMap != null) { pipMap.hide(); }
                        topBar.setOpacity(1);
                        // As in endNavigation, NAVIGATION is set only around setTopBarDirection.
                        // The block leaves the state at NAVIGATION_FINISHED, which endNavigation
                        // later maps back to NOSTATE.
                        state = ApplicationState.STATE.NAVIGATION;
                        navigationController.setTopBarDirection();

                        // The bottom padding equals the navigation sheet's current height, so the
                        // sheet does not cover the finished-route view.
                        int h = navigationSheetFragment.getView().getHeight();
                        state = ApplicationState.STATE.NAVIGATION_FINISHED;

                        navigationController.endMapboxNavigation();

                        // Any running padding and camera animations are cancelled before the 1500
                        // ms ones start, so the two never compete.
                        largeMap.camera.cancelPaddingAnimator();
                        largeMap.camera.animatePadding(new Camera.Padding(0,0,0, h), 1500, new DecelerateInterpolator());
                        largeMap.camera.cancelCameras();
                        Camera.Position cp = new Camera.Position(currentPosition);
                        cp.setTilt(0);
                        cp.setZoom(16);
                            setHDMode(false);
                        locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                        mapTools.toggleMyLocation(false);
                        largeMap.hideStreetName();
                        mapTools.reset();
                        // Unlike endNavigation, the finished-route view hides the PiP button.
                        mapTools.btnPip.setVisibility(View.GONE);
                        mapTools.btnLR.setVisibility(View.VISIBLE);
                        mapTools.btnIncident.setVisibility(View.GONE);
                        mapTools.myLocation.setVisibility(View.VISIBLE);
                        largeMap.camera.animateCamera(cp, 1500, new DecelerateInterpolator(), "nav-finished");
                    }
                }, 600);

                break;
            default:
                break;
        }
    }

}
