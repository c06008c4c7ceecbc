package com.selsatec.app;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import com.selsatec.app.incidents.IncidentFragment;
import com.selsatec.app.incidents.IncidentOptionFragment;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.NavigationSheetFragment;
import com.selsatec.app.navigation.RouteInfoFragment;
import com.selsatec.app.navigation.RouteSelectionBottomBar;
import com.selsatec.app.navigation.RouteSelectionFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.RecentHistoryFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.settings.MapOverlays;
import com.selsatec.app.settings.NavigationOptions;
import com.selsatec.app.settings.SettingsFragment;
import com.selsatec.app.shop.ShopFragment;
import com.selsatec.app.shop.ShopItemFragment;
import com.selsatec.app.shop.ShopListFragment;
import com.selsatec.app.ui.EarnPointsFragment;
import com.selsatec.app.ui.FragmentFreeCoins;
import com.selsatec.app.ui.FragmentFreeMonth;
import com.selsatec.app.ui.FragmentFreeMonthShareApp;
import com.selsatec.app.ui.FragmentShareApp;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.SideBar;
import com.selsatec.app.ui.TopBar;
import com.selsatec.app.upgrade.FragmentUpgrade;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import java.util.HashMap;

/**
 * Hosts the large map, the PIP map and the overlay fragments, and routes the back button by the
 * current ApplicationState.STATE. It also receives location, search, POI, navigation and
 * connection callbacks.
 */
public class MainActivity extends AppCompatActivity implements LocationEngineListener, SearchFragment.SearchFragmentListener, PoiFragment.PoiFragmentListener, NavigationController.NavigationFragmentListener, ConnectionReceiver.ConnectionReceiverListener {

    public Location currentPosition;
    DrawerLayout mainDrawerLayout;
    public MapTools mapTools;
    public TopBar topBar;
    NavigationSheetFragment navigationSheetFragment;
    PoiFragment poiFragment;
    RecentHistoryFragment recentHistoryFragment;
    SearchFragment searchFragment;
    RouteSelectionBottomBar routeSelectionBottomBar;
    RouteSelectionFragment routeSelectionFragment;
    IncidentOptionFragment incidentOptionFragment;
    IncidentFragment incidentFragment;
    RouteInfoFragment routeInfoFragment;
    MapOverlays mapOverlays;
    NavigationOptions navigationOptions;
    SettingsFragment settingsFragment;
    ShopFragment shopFragment;
    ShopListFragment shopListFragment;
    ShopItemFragment shopItemFragment;
    FragmentUpgrade fragmentUpgrade;
    FragmentFreeCoins fragmentFreeCoins;
    FragmentShareApp fragmentShareApp;
    FragmentFreeMonth fragmentFreeMonth;
    FragmentFreeMonthShareApp fragmentFreeMonthShareApp;
    EarnPointsFragment earnPointsFragment;
    NavigationController navigationController;
    SideBar sideBar;

    LargeMapFragment largeMap;
    PipMapFragment pipMap;
    boolean isDrawerOpen = false;
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    boolean hd = false;
    boolean isDriving = false;

    @Override
    public void onBackPressed() {

        // Closing this screen also unlocks the drawer, so the side bar can be swiped open again
        // afterwards.
        if (fragmentUpgrade.isVisible) {
            mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            fragmentUpgrade.hide();
            return;
        }
        if (shopItemFragment != null && shopItemFragment.isVisible) {

            shopItemFragment.hide();
            return;
        }

        if (shopListFragment != null && shopListFragment.isVisible) {

            shopListFragment.hide();
            return;
        }
        if (shopFragment != null && shopFragment.isVisible) {

            shopFragment.hide();
            return;
        }
        if (fragmentFreeCoins != null && fragmentFreeCoins.isVisible) {
            fragmentFreeCoins.hide();
            return;
        }
        if (fragmentFreeMonthShareApp != null && fragmentFreeMonthShareApp.isVisible) {
            fragmentFreeMonthShareApp.hide();
            return;
        }
        if (fragmentShareApp != null && fragmentShareApp.isVisible) {
            fragmentShareApp.hide();
            return;
        }
        if (fragmentFreeMonth != null && fragmentFreeMonth.isVisible) {
            fragmentFreeMonth.hide();
            return;
        }
        if (mapOverlays.isVisible) {
            mapOverlays.hide();
            return;
        }
        if (navigationOptions.isVisible) {
            navigationOptions.hide();
            return;
        }
        if (routeInfoFragment.isVisible) {
            mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            routeInfoFragment.hide();
            return;
        }
        if (earnPointsFragment.isVisible) {
            mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            earnPointsFragment.hide();
            return;
        }

        if (settingsFragment.isVisible) {
            mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            settingsFragment.hide();
            return;
        } else if (incidentOptionFragment.isVisible) {
            mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            incidentOptionFragment.hide();
            mapTools.show();
            return;
        } else if (recentHistoryFragment.isVisible) {
            recentHistoryFragment.hide();
            switch (state) {
                case SEARCH:
                    searchFragment.show();
                    break;
                case NAVIGATION_SEARCH:
                    searchFragment.show();
                    break;
                case POI_SEARCH: {
                    searchFragment.show();
                    break;
                }
            }
            return;
        }
        else if (sideBar.getView() != null && mainDrawerLayout.isDrawerOpen(sideBar.getView())) {
            mainDrawerLayout.closeDrawer(sideBar.getView());
            return;
        }
        // States without a case here ignore the press.
        switch (state) {
            case NOSTATE_PIP:
                togglePip();
                break;
            case NAVIGATION_PIP:
            case NAVIGATION:
            case NAVIGATION_FINISHED: {
                navigationController.onBack();
                break;
            }
            case NOSTATE: {
                // NOSTATE is the only state that hands the press to the system, whose default
                // behaviour finishes the activity.
                super.onBackPressed();
                break;
            }
            case ROUTE_SELECTION:
                routeSelectionFragment.onBack();
                break;
            case ROUTE_SELECTION_SEARCH:
                toggleSearchBar();
                routeSelectionFragment.show();
                routeSelectionBottomBar.show();
                state = ApplicationState.STATE.ROUTE_SELECTION;
                routeSelectionFragment.refreshSelectedRoute();
                break;
            // There is no break here on purpose. The state is relabelled and then the
            // VIEW_SELECTED branch below runs too.
            case ROUTE_SELECTION_POI_SELECTED:
                state = ApplicationState.STATE.ROUTE_SELECTION_POI_VIEW_SELECTED;
            case ROUTE_SELECTION_POI_VIEW_SELECTED: {
                togglePoi(null);
                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                largeMap.hideStreetName();
                mapTools.toggleMyLocation(false);
                state = ApplicationState.STATE.ROUTE_SELECTION;
                routeSelectionFragment.show();
                routeSelectionBottomBar.show();
                routeSelectionFragment.refreshSelectedRoute();
                mapTools.hide();
                break;
            }
            case SEARCH: {
                toggleSearchBar();
                mapTools.reset();
                break;
            }
            case POI: {
                // onBack() returns false when the POI fragment did not handle the press itself.
                // Only then is the POI view closed and the search markers cleared.
                if (!poiFragment.onBack()) {
                    togglePoi(null);
                    largeMap.clearSearchMarkers();
                }
                break;
            }
            case POI_SEARCH_NEARBY: {
                searchFragment.clearPOINearby();
                state = ApplicationState.STATE.SEARCH;
                break;
            }

            case POI_SEARCH_SELECTED: {
                if (!poiFragment.onBack())
                    togglePoi(null);
                break;
            }
            case NAVIGATION_SEARCH: {
                state = ApplicationState.STATE.NAVIGATION;
                searchFragment.hide();
                navigationController.toggleSearch(false);
                navigationController.resetAutoZoom();
                // The padding is set 600 ms later so that it is computed after the search screen
                // is hidden. Both heights are read inside run(), not now.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mh is three quarters of the map height. For example, with a map 1600
                        // high and a sheet 400 high, mh = 1200, the second padding value is 800
                        // and the fourth is 300.
                        int mh = largeMap.getView().getHeight() - largeMap.getView().getHeight() / 4;
                        int nh = navigationSheetFragment.getView().getHeight();
                        largeMap.camera.cancelPaddingAnimator();
                        largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, 0, nh - 100), 300);
                    }
                }, 600);
                break;
            }
            case NAVIGATION_SEARCH_POI: {

                state = ApplicationState.STATE.NAVIGATION;
                navigationSheetFragment.showCard(null);
                poiFragment.hide();
                toggleSearchBar();

                int top = searchFragment.getView().getHeight();
                int bot = navigationSheetFragment.getView().getHeight();
                largeMap.camera.cancelPaddingAnimator();
                largeMap.camera.setPadding(new Camera.Padding(0, top, 0, bot));

                largeMap.camera.cancelCameras();
                mapTools.toggleMyLocation(true);
                // Uses the navigation fix when there is one and falls back to currentPosition
                // otherwise.
                Camera.Position pN = new Camera.Position((navigationController.getLocation() == null ? currentPosition : navigationController.getLocation()));
                pN.setZoom(14.0);
                pN.setTilt(0.0);
                largeMap.camera.flyToLocation(pN, 1000, new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        // startTilt is synced on both cancel and finish, so the gesture detector's
                        // tilt baseline matches the camera even when the flight is interrupted.
                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                    }

                    @Override
                    public void onFinish() {
                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                        // Follow mode is switched on only when the flight completes. A cancelled
                        // flight leaves locationmode unchanged.
                        locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;

                        largeMap.showStreetName();

                        mapTools.btnIncident.setVisibility(View.GONE);
                        mapTools.myLocation.setVisibility(View.VISIBLE);

                    }
                });
                topBar.btnBack.setVisibility(View.GONE);
                topBar.btnSideBar.setVisibility(View.VISIBLE);
                topBar.btnSearch.setVisibility(View.VISIBLE);
                mapTools.reset();
                break;
            }
            case NAVIGATION_INCIDENT: {
                state = ApplicationState.STATE.NAVIGATION;
                incidentFragment.hide();
                topBar.reset();
                navigationSheetFragment.showCard(null);
                mapTools.reset();
                flyToNavigation();
                break;
            }

            case NAVIGATION_POI: {
                state = ApplicationState.STATE.NAVIGATION;
                poiFragment.hide();
                topBar.reset();
                navigationSheetFragment.showCard(null);
                mapTools.reset();
                flyToNavigation();
                break;
            }
            case POI_ADD_HOMEWORK_VIEW: {
                if (!poiFragment.onBack())
                    togglePoi(null);
                break;
            }
            case POI_ADD_HOMEWORK: {
                state = ApplicationState.STATE.SEARCH;
                toggleSearchBar();
                mapTools.reset();
                break;
            }
            case INCIDENT: {
                incidentFragment.hide();

                largeMap.camera.cancelPaddingAnimator();
                // The padding is animated back to zero and running cameras are cancelled before
                // the new flight starts, so an old animation cannot override it.
                largeMap.camera.animatePadding(new Camera.Padding(0, 0, 0, 0), 300, new DecelerateInterpolator());
                state = ApplicationState.STATE.NOSTATE;
                largeMap.camera.cancelCameras();

                Camera.Position p = new Camera.Position();
                p.setZoom(14.0);
                p.setTilt(0.0);
                largeMap.camera.flyToLocation(p, 1000, new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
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
                mapTools.reset();

                mapTools.btnLR.setVisibility(View.VISIBLE);
                mapTools.btnPip.setVisibility(View.VISIBLE);
                mapTools.btnIncident.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.VISIBLE);
                break;
            }

            // Closes the incident view like INCIDENT does, then ends in ROUTE_SELECTION rather
            // than NOSTATE, with the route panels shown and the top bar hidden.
            case INCIDENT_ROUTESELECTION: {
                incidentFragment.hide();

                largeMap.camera.cancelPaddingAnimator();
                largeMap.camera.animatePadding(new Camera.Padding(0, 0, 0, 0), 300, new DecelerateInterpolator());
                state = ApplicationState.STATE.NOSTATE;
                largeMap.camera.cancelCameras();

                Camera.Position p = new Camera.Position();
                p.setZoom(14.0);
                p.setTilt(0.0);
                largeMap.camera.flyToLocation(p, 1000, new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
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
                mapTools.reset();

                mapTools.hide();
                state = ApplicationState.STATE.ROUTE_SELECTION;
                routeSelectionFragment.show();
                routeSelectionBottomBar.show();
                topBar.hide();
                routeSelectionFragment.refreshSelectedRoute();

                break;
            }
        }
    }

    /**
     * Recentres the large map on the vehicle for navigation. It prefers the navigation fix, then
     * currentPosition, and returns without changing anything when both are null.
     */
    public void flyToNavigation() {
        largeMap.hideCompass();

        Location loc = navigationController.getLocation();
        HashMap<String, Double> zt = navigationController.getMode(hd);
        Camera.Position p;
        if (loc != null) {
            p = new Camera.Position(loc);
        } else if (currentPosition != null) {
            p = new Camera.Position(currentPosition);
        } else
            return;

        CameraPosition cp = largeMap.map.getCameraPosition();

        Location car = new Location("car");
        car.setLatitude(p.getLatitude());
        car.setLongitude(p.getLongitude());
        Location cam = new Location("cam");
        cam.setLatitude(cp.target.getLatitude());
        cam.setLongitude(cp.target.getLongitude());

        // An empty map from getMode() means no preset applies. A current zoom above 17.5 keeps a
        // close-up (zoom 18.5, tilt 68). Otherwise zoom 14 is used, with tilt 63 while driving and
        // tilt 0 when not. When the map is not empty, it must hold both "zoom" and "tilt".
        if (zt.isEmpty()) {
            if (isDriving) {
                if (largeMap.map.getCameraPosition().zoom > 17.5) {
                    p.setZoom(18.5);
                    p.setTilt(68.0);

                } else {
                    p.setZoom(14.0);
                    p.setTilt(63.0);

                }
            } else {
                if (largeMap.map.getCameraPosition().zoom > 17.5) {
                    p.setZoom(18.5);
                    p.setTilt(68.0);

                } else {
                    p.setZoom(14.0);
                    p.setTilt(0.0);

                }
            }
        } else {
            p.setZoom(zt.get("zoom"));
            p.setTilt(zt.get("tilt"));
        }

        // Distance in metres between the vehicle and the current camera target.
        float distanceBetween = car.distanceTo(cam);

        // Flies only when zoomed in past 17 and more than 500 m off target, or more than 1500 m
        // off with a navigation fix. Otherwise the else branch enters follow mode and sets padding
        // without moving the camera.
        if ((cp.zoom > 17.0 && distanceBetween > 500.0) || (distanceBetween > 1500.0 && loc != null)) {
            // The flight duration in ms shortens as speed (m/s) rises: 2000 below 15, 1900 for
            // 15–21, 1800 for 21–25, 1700 for 25–30 and 1500 at 30 and above. When the flight was
            // triggered with loc null, the catch keeps 2000.
            int speed = 2000;
            try {
                if ((loc.getSpeed() >= 15.0) && (loc.getSpeed() < 21.0))
                    speed = 1900;
                else if ((loc.getSpeed() >= 21.0) && (loc.getSpeed() < 25.0))
                    speed = 1800;
                else if ((loc.getSpeed() >= 25.0) && (loc.getSpeed() < 30.0))
                    speed = 1700;
                else if (loc.getSpeed() >= 30.0)
                    speed = 1500;
            } catch (Exception e) {
            }

            int mh = largeMap.getView().getHeight() - largeMap.getView().getHeight() / 4;
            int nh = navigationSheetFragment.getView().getHeight();
            int w = 0;
            // In NAVIGATION_PIP the third padding value reserves the PIP map's width. In every
            // other state it stays 0.
            if (state.equals(ApplicationState.STATE.NAVIGATION_PIP)) {
                if (pipMap != null) {
                    w = pipMap.getWidth();
                }
            }
            // While searching in navigation, mh is replaced by the search bar height. The second
            // value becomes search height minus sheet height and the fourth becomes the full sheet
            // height, with no 100 subtracted.
            if (state.equals(ApplicationState.STATE.NAVIGATION_SEARCH)) {
                int bh = navigationSheetFragment.getView().getHeight();
                mh = searchFragment.getView().getHeight();
                largeMap.camera.cancelPaddingAnimator();
                largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, bh), 300);
            } else {
                largeMap.camera.cancelPaddingAnimator();
                largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, nh - 100), 300);
            }
            mapTools.toggleMyLocation(true);
            largeMap.camera.cancelCameras();
            largeMap.camera.flyToLocation(p, speed, new MapboxMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                }

                @Override
                public void onFinish() {
                    largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                    locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;
                    // hd follows the zoom the flight actually ended at, with 17.5 as the
                    // threshold. The next getMode(hd) call reads it.
                    if (largeMap.camera.getPosition().getZoom() > 17.5)
                        hd = true;
                    else
                        hd = false;
                    setHDMode(hd);
                    largeMap.showStreetName();

                    mapTools.btnLR.setVisibility(View.VISIBLE);
                    mapTools.btnPip.setVisibility(View.VISIBLE);
                    mapTools.btnIncident.setVisibility(View.GONE);
                    mapTools.myLocation.setVisibility(View.VISIBLE);

                    // These run after locationmode is set to FOLLOWALL, so the controller sees
                    // follow mode.
                    navigationController.resetAutoZoom();
                    navigationController.updateLocationmode();
                }
            });
        } else {
            locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;
            largeMap.showStreetName();
            mapTools.toggleMyLocation(true);
            mapTools.btnLR.setVisibility(View.VISIBLE);
            mapTools.btnPip.setVisibility(View.VISIBLE);
            mapTools.btnIncident.setVisibility(View.GONE);
            mapTools.myLocation.setVisibility(View.VISIBLE);

            navigationController.resetAutoZoom();
            navigationController.updateLocationmode();
            int mh = largeMap.getView().getHeight() - largeMap.getView().getHeight() / 4;
            int nh = navigationSheetFragment.getView().getHeight();
            int w = 0;
            if (state.equals(ApplicationState.STATE.NAVIGATION_PIP)) {
                if (pipMap != null) {
                    w = pipMap.getWidth();
                }
            }
            if (state.equals(ApplicationState.STATE.NAVIGATION_SEARCH)) {
                int bh = navigationSheetFragment.getView().getHeight();
                mh = searchFragment.getView().getHeight();
                largeMap.camera.cancelPaddingAnimator();
                largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, bh), 300);
            } else {
                largeMap.camera.cancelPaddingAnimator();
                largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, nh - 100), 300);
            }
        }

    }

    /**
     * PIP MAP
     */
    public interface PipLoadedListener {
        /**
         * Called once the PIP map fragment has finished loading.
         */
        public void onPipLoaded();
    }

    /**
     * Acts when there is no PIP map, when it is hidden, or when it is loaded. A visible PIP that
     * is still loading is left alone, so a toggle cannot start mid-load.
     */
    public void togglePip() {

        if (pipMap == null || (!pipMap.isVisible || pipMap.isLoaded)) {
            if (pipMap == null) {

                // On first use the PIP map is loaded, attached to the large map and told about the
                // current style before it is toggled.
                loadPipMap(new PipLoadedListener() {
                    @Override
                    public void onPipLoaded() {
                        largeMap.setPipMapFragment(pipMap);
                        if (pipMap.getMapFragmentListener() != null)
                            pipMap.getMapFragmentListener().onStyleChanged();
                        _togglePip();
                    }
                });

            } else if (pipMap != null && pipMap.camera != null) {
                // An existing PIP map is toggled only once its camera exists.
                _togglePip();
            }
        }
    }

    /**
     * Removes the fragment tagged "pip-map" and clears the references held by the navigation
     * controller and the large map, so neither keeps a removed fragment. The transaction is
     * committed even when no fragment was found.
     */
    public void unloadPip() {

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment f = getSupportFragmentManager().findFragmentByTag("pip-map");
        if (f != null) {
            pipMap = null;
            if (navigationController != null) {
                navigationController.setPipMap(null);
            }
            if (largeMap != null) {
                largeMap.setPipMapFragment(null);
            }
            ft.remove(f);
        }
        ft.commit();
    }
}
