package com.selsatec.app;
import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.DecelerateInterpolator;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.NavigationSheetFragment;
import com.selsatec.app.navigation.RouteSelectionFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

public class MainActivity extends AppCompatActivity implements
        LocationEngineListener, SearchFragment.SearchFragmentListener,
        PoiFragment.PoiFragmentListener,
        NavigationController.NavigationFragmentListener,
        ConnectionReceiver.ConnectionReceiverListener {

    PreferenceHelper preferenceHelper;

    LargeMapFragment largeMap;
    RouteSelectionFragment routeSelectionFragment;
    NavigationController navigationController;
    NavigationSheetFragment navigationSheetFragment;

    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;

    boolean hd = false;


    public Location currentPosition;
    boolean trafficEnabled = true;
    boolean isDriving = false;

    PipMapFragment pipMap;

    public interface PipLoadedListener
    {
        void onPipLoaded();
    }
    void loadPipMap(final PipLoadedListener pipLoadedListener)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        pipMap = new PipMapFragment();
        pipMap.setMainActivity(this);
        pipMap.setTrafficVisible(false);
        pipMap.setPipLoadListener(new PipMapFragment.PipLoadListener() {
            @Override
            public void onLoaded() {
                locationmode= ApplicationState.LOCATIONMODE.FOLLOWALL;
                int w=0;
                // mh is three quarters of the large map's view height; a 1000 px view gives 1000 -
                // 250 = 750.
                int mh= largeMap.getView().getHeight()-largeMap.getView().getHeight()/4;
                int nh=0;
                int bh=0;
                // In NAVIGATION and NAVIGATION_FINISHED the navigation sheet's height is taken
                // from the top value, and the sheet height minus 100 becomes the last value. A 300
                // px sheet with mh 750 gives 450 and 200.
                if (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_FINISHED)){
                    nh = navigationSheetFragment.getView().getHeight();
                    bh=nh-100;
                }else
                if (state.equals(ApplicationState.STATE.NOSTATE))
                {
                    // The pip width is reserved only in NOSTATE, so the large map's focus is not
                    // hidden behind the pip.
                    w=pipMap.getWidth();
                }
                largeMap.camera.setPadding(new Camera.Padding(0,mh-nh,w,bh));
                // Mapbox and the loader thread start only after the show animation has ended.
                pipMap.show(true, new PipMapFragment.PipAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        pipMap.initMapbox();
                        pipMap.initLoaderThread();
                    }
                });
            }
        });
        // This listener is separate from the one passed to show above. Whenever it fires, the pip
        // is unloaded.
        pipMap.setPipAnimationListener(new PipMapFragment.PipAnimationListener() {
            @Override
            public void onAnimationEnd() {
                unloadPip();
            }
        });
        pipMap.setMapFragmentListener(new MapFragment.MapFragmentListener() {
            @Override
            public void onScroll() {

            }

            @Override
            public void onMapLongClick(LatLng point) {

            }

            @Override
            public void onMapClick(SearchResultMarkerInfo searchResultMarkerInfo) {

            }

            @Override
            public void onMapReady() {

                // A missing setting counts as 1 (50 FPS). Any value other than 0, 1 or 2 leaves
                // the frame rate unchanged.
                switch ( preferenceHelper.getIntSettingsValue("performance_mode", 1)) {
                    case 0:
                        pipMap.mapView.setFPS(30);
                        break;
                    case 1:
                        pipMap.mapView.setFPS(50);
                        break;
                    case 2:
                        pipMap.mapView.setFPS(-1);
                        break;
                }
                if (PreferenceHelper.getInstance(MainActivity.this).getBooleanSettingsValueTrue("poi"))
                    pipMap.toggleMapPois("visible");
                else
                    pipMap.toggleMapPois("none");
                // The top padding is 70% of the pip height, for example 400 px gives 280. Gestures
                // are turned off, so only code moves the pip camera.
                int h= (int)(pipMap.getHeight()*0.7);
                pipMap.map.getUiSettings().setAllGesturesEnabled(false);
                pipMap.camera.animatePadding(new Camera.Padding(0,h,0,0),300,new DecelerateInterpolator());

                // The navigation controller receives the pip only once its map is ready. The
                // caller's listener is optional.
                navigationController.setPipMap(pipMap);
                if (pipLoadedListener!=null)
                    pipLoadedListener.onPipLoaded();
            }

            @Override
            public void onCameraMove() {

            }

            @Override
            public void setMode(boolean is3d) {

            }

            @Override
            public void onStyleChanged() {
                // A Mapbox style change drops runtime sources and layers. In every navigation
                // state, route markers and the polyline are drawn again on the pip.
                switch (state)
                {
                    case NAVIGATION_PIP:
                    case NAVIGATION_FINISHED:
                    case NAVIGATION:
                    case NAVIGATION_SEARCH:
                    case NAVIGATION_SEARCH_POI:
                    case NAVIGATION_INCIDENT:
                    case NAVIGATION_POI:
                        updateRouteMarkers(routeSelectionFragment.getAryMarkerInfo(), 2);
                        navigationController.clearPolyline(2);
                        navigationController.reloadSelectedRoute(2);
                        break;
                }

                // The pulse scale is set again after each style change.
                pipMap.locationLayer.pulse.setScale(3f);
            }

            @Override
            public void onEmptyClick(LatLng point) {

            }

            @Override
            public void onScrollEnd() {

            }

            @Override
            public void onCompassPressed() {

            }
        });

        ft.add(R.id.levelOneContainer,pipMap,"pip-map");
        ft.commit();
    }

    /**
     * Request code 204 must match the case in onRequestPermissionsResult. init() runs only once
     * the fine location permission is held.
     */
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        204);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        204);
            }
        }else
        {
            init();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 204: {
                // An empty result array, as from a cancelled request, is treated as a denial and
                // closes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    init();

                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * hd is flipped first. In navigation with FOLLOWALL, the navigation controller drives the
     * camera and setHDMode is skipped.
     */
    public void toggleMainLR(){
        hd =!hd;
        if ((state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP))
                && locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWALL)
                )
        {
            navigationController.resetAutoZoom();
            navigationController.updateState();
        }else
        {
            if (hd) {
                largeMap.setTrafficVisible(false);

                Camera.Position p = new Camera.Position();
                if (currentPosition!=null) {
                    double lat = currentPosition.getLatitude();
                    double lng = currentPosition.getLongitude();
                }
                p.setTilt(68);
                p.setZoom(18.5);
                // Pending camera animations are cancelled first, so they cannot override this one.
                largeMap.camera.cancelCameras();
                largeMap.camera.animateCamera(p, 700, new DecelerateInterpolator(),"lr_toggle");
            }
            else{
                // Traffic is restored only if it is enabled and no route is being navigated in the
                // main map.
                if (trafficEnabled && (!state.equals(ApplicationState.STATE.NAVIGATION) && !state.equals(ApplicationState.STATE.NAVIGATION_PIP)))
                    largeMap.setTrafficVisible(true);

                Camera.Position p = new Camera.Position();
                // The non-HD view depends on isDriving: tilted and closer while driving, flat at
                // zoom 14 otherwise.
                if (isDriving) {
                    p.setTilt(65);
                    p.setZoom(16.25);
                } else {
                    p.setTilt(0);
                    p.setZoom(14);
                }
                largeMap.camera.cancelCameras();
                largeMap.camera.animateCamera(p, 700, new DecelerateInterpolator(), "lr_toggle");
            }
            setHDMode(hd);
        }
    }


    /**
     * The pip camera gets the other view from the large map. In HD the pip zooms out to tilt 30
     * and zoom 12, otherwise it goes to tilt 68 and zoom 18.5. The null checks cover a pip that is
     * not loaded or not ready.
     */
    public void setHDMode(boolean _hd) {
        this.hd =_hd;
        if (hd) {
            largeMap.setTrafficVisible(false);
            Camera.Position p = new Camera.Position();
            p.setTilt(68);
            p.setZoom(18.5);

            Camera.Position p2 = new Camera.Position();
            p2.setTilt(30);
            p2.setZoom(12);

            if (pipMap!=null) {
                if (pipMap.camera != null)
                    pipMap.camera.animateCamera(p2, 700, new DecelerateInterpolator(),"lr_toggle");
            }


        }
        else{
            if (trafficEnabled && (!state.equals(ApplicationState.STATE.NAVIGATION) && !state.equals(ApplicationState.STATE.NAVIGATION_PIP)))
            largeMap.setTrafficVisible(true);

            Camera.Position p = new Camera.Position();

            p.setTilt(68);
            p.setZoom(18.5);

            if (pipMap!=null) {
                if (pipMap.camera != null)
                    pipMap.camera.animateCamera(p, 700, new DecelerateInterpolator(),"lr_toggle");
            }
        }
        // Navigation states hand hd to the controller and reset its auto zoom.
        if (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP)) {
            navigationController.resetAutoZoom();
            navigationController.setHd(hd);
        }

        // Arrows are rescaled after a zoom change. On the pip this happens only once its location
        // layer exists.
        if (pipMap!=null)
            if (pipMap.locationLayer!=null)
                pipMap.autoScaleArrow();
        largeMap.autoScaleArrow();
    }

    public Boolean getHd() {
        return hd;
    }

    /**
     * This only stores the flag. Traffic and cameras are left as they are, unlike in setHDMode.
     */
    public void setHd(Boolean hd) {
        this.hd = hd;
    }

    public ApplicationState.STATE getState() {
        return state;
    }

    public void setState(ApplicationState.STATE state) {
        this.state = state;
    }

    public ApplicationState.LOCATIONMODE getLocationmode() {
        return locationmode;
    }

    public void setLocationmode(ApplicationState.LOCATIONMODE locationmode) {
        this.locationmode = locationmode;
    }
}
