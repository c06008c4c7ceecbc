package com.selsatec.app;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.db.UserDetails;
import com.selsatec.app.db.UserHistory;
import com.selsatec.app.location.LocationProvider;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.RecentHistoryFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.shop.ShopFragment;
import com.selsatec.app.shop.ShopListFragment;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.SideBar;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import java.util.Date;

/**
 * Receives location fixes and reacts to search, POI, navigation and connectivity callbacks. It
 * keeps both maps, the side bar and the fragments in step with the latest fix.
 */
public class MainActivity extends AppCompatActivity implements LocationEngineListener, SearchFragment.SearchFragmentListener, PoiFragment.PoiFragmentListener, NavigationController.NavigationFragmentListener, ConnectionReceiver.ConnectionReceiverListener {
    LargeMapFragment largeMap;
    ShopListFragment shopListFragment ;
    ShopFragment shopFragment;
    SearchFragment searchFragment;
    RecentHistoryFragment recentHistoryFragment;
    PipMapFragment pipMap;
    PoiFragment poiFragment;
    SideBar sideBar;
    public MapTools mapTools;
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    boolean hd = false;
    public boolean internetAvailable = false;
    public String navProfile = "driving";
    boolean appInitialized = false;
    boolean locationHandlerInit = false;
    ConstraintLayout loadingContainer;
    PreferenceHelper preferenceHelper;
    static String CLASSIC_PLAN = "classic";
    static String PREMIUM_PLAN = "premium";
    static String CLASSIC_PLAN_HD = "classic_hd";
    String userPlan = CLASSIC_PLAN;
    /**
     * 1 is Configuration.ORIENTATION_PORTRAIT.
     */
    public int orientation = 1;
    UserDetails userDetails = null;
    UserHistory uhistory = null;
    LocationProvider locationProvider;
    public Location currentPosition;
    public Location previousPosition;
    Location lastCheckedPosition;
    Location lastCheckedPositionStreet;
    NavigationController navigationController;

    boolean firstRun = true;

    double lastSin = 0;
    double lastCos = 0;
    int shortTime = 150;
    int longTime = 300;

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected() {
        if (locationProvider != null) {
            locationProvider.requestLocationUpdates();
        }
    }

    void hideLoadingScreen() {
        // The container is set to GONE only when the 750 ms animation ends, not when it is
        // cancelled.
        loadingContainer.animate().translationY(0).alpha(1.0f).setDuration(750).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loadingContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    // smooths the bearing by averaging its sine and cosine
    public double lowPass(double angle){
        double rads = Math.toRadians(angle);
        // Weight of the newest sample. Each call moves the running vector 12% toward the new
        // bearing.
        float m = 0.12f;

        // The first call starts from 0/0. An input of 90 gives lastSin 0.12 and lastCos 0, which
        // is already 90 degrees. Only the direction of the vector matters, not its length.
        lastSin = lastSin * (1.0 - m) + Math.sin(rads) * m;
        lastCos = lastCos * (1.0 - m) + Math.cos(rads) * m;
        double mean = Math.atan2(lastSin,lastCos);

        return Math.toDegrees(mean);
    }


    @Override
    public void onLocationChanged(Location location) {
        // Shift the old fix into previousPosition before overwriting, so the navigation controller
        // receives the two most recent fixes.
        if( currentPosition != null ) {
            previousPosition = currentPosition;
        }
        currentPosition = location;

        if( searchFragment != null ) {
            searchFragment.setLocation(new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude()));
        }
        if( largeMap != null && largeMap.locationLayer != null ) {
            largeMap.locationLayer.setCurrentLocation(location);
        }
        if( pipMap != null && pipMap.locationLayer != null ) {
            pipMap.locationLayer.setCurrentLocation(location);
        }

        if( poiFragment != null ) {
            poiFragment.setCurrentLocation(location);
        }

        if( recentHistoryFragment != null ) {
            recentHistoryFragment.setCurrentLocation(location);
        }

        if( navigationController != null ) {
            navigationController.setGpsLocation(location,previousPosition);
        }

        // True for every state except the six navigation states.
        boolean isNotInNavigation = !state.equals(ApplicationState.STATE.NAVIGATION) && !state.equals(ApplicationState.STATE.NAVIGATION_PIP) && !state.equals(ApplicationState.STATE.NAVIGATION_SEARCH) && !state.equals(ApplicationState.STATE.NAVIGATION_SEARCH_POI) && !state.equals(ApplicationState.STATE.NAVIGATION_POI) && !state.equals(ApplicationState.STATE.NAVIGATION_INCIDENT);

        // Marker animations switch only while the navigation controller is not animating the
        // avatar itself. Checking the current index stops the same clip from being restarted on
        // every fix.
        if( navigationController == null || !navigationController.tracking || !navigationController.avatarAnimationRunning) {
            if (location.getSpeed() > 0) {
                if (!navProfile.equals("driving")) {
                }
                if( largeMap != null && largeMap.locationLayer != null ) {
                    if (largeMap.locationLayer.carAnimations.containsKey("move") && largeMap.locationLayer.car.getAnimationIndex() != largeMap.locationLayer.carAnimations.get("move").index) {
                        largeMap.locationLayer.car.setAnimationByIndex(largeMap.locationLayer.carAnimations.get("move").index);
                    }
                    if (largeMap.locationLayer.arrowAnimations.containsKey("move") && largeMap.locationLayer.arrow.getAnimationIndex() != largeMap.locationLayer.arrowAnimations.get("move").index) {
                        largeMap.locationLayer.arrow.setAnimationByIndex(largeMap.locationLayer.arrowAnimations.get("move").index);
                    }
                }
                if( pipMap != null && pipMap.locationLayer != null ) {
                    if (pipMap.locationLayer.carAnimations.containsKey("move") && pipMap.locationLayer.car.getAnimationIndex() != pipMap.locationLayer.carAnimations.get("move").index) {
                        pipMap.locationLayer.car.setAnimationByIndex(pipMap.locationLayer.carAnimations.get("move").index);
                    }
                    if (pipMap.locationLayer.arrowAnimations.containsKey("move") && pipMap.locationLayer.arrow.getAnimationIndex() != pipMap.locationLayer.arrowAnimations.get("move").index) {
                        pipMap.locationLayer.arrow.setAnimationByIndex(pipMap.locationLayer.arrowAnimations.get("move").index);
                    }
                }
            } else {
                //stationary animation
                if( largeMap != null && largeMap.locationLayer != null ) {
                    if (largeMap.locationLayer.carAnimations.containsKey("idle") && largeMap.locationLayer.car.getAnimationIndex() != largeMap.locationLayer.carAnimations.get("idle").index) {
                        largeMap.locationLayer.car.setAnimationByIndex(largeMap.locationLayer.carAnimations.get("idle").index);
                    }
                    if (largeMap.locationLayer.arrowAnimations.containsKey("idle") && largeMap.locationLayer.arrow.getAnimationIndex() != largeMap.locationLayer.arrowAnimations.get("idle").index) {
                        largeMap.locationLayer.arrow.setAnimationByIndex(largeMap.locationLayer.arrowAnimations.get("idle").index);
                    }
                }
                if( pipMap != null && pipMap.locationLayer != null ) {
                    if (pipMap.locationLayer.carAnimations.containsKey("idle") && pipMap.locationLayer.car.getAnimationIndex() != pipMap.locationLayer.carAnimations.get("idle").index) {
                        pipMap.locationLayer.car.setAnimationByIndex(pipMap.locationLayer.carAnimations.get("idle").index);
                    }
                    if (pipMap.locationLayer.arrowAnimations.containsKey("idle") && pipMap.locationLayer.arrow.getAnimationIndex() != pipMap.locationLayer.arrowAnimations.get("idle").index) {
                        pipMap.locationLayer.arrow.setAnimationByIndex(pipMap.locationLayer.arrowAnimations.get("idle").index);
                    }
                }
            }
        }

        // Stationary while locked to a tracked, non-mock route. Pulse the marker and move it, or
        // the locked camera, to the controller's position over one second.
        if( !isNotInNavigation && location.getSpeed() == 0 && navigationController != null && navigationController.tracking && !navigationController.trackingUnlocked && navigationController.getLocation() != null && !navigationController.getMockMode() ) {
            largeMap.locationLayer.pulse.update();

            SelsaTecLayer.Position cp = new SelsaTecLayer.Position();
            cp.setLatitude(navigationController.getLocation().getLatitude());
            cp.setLongitude(navigationController.getLocation().getLongitude());
            // Map layer bearings are the negated location bearing.
            cp.setBearing(-navigationController.getLocation().getBearing());

            if(!largeMap.camera.isLocationLayerLocked()) {
                largeMap.locationLayer.animatePosition(cp, 1000, new LinearInterpolator(), "location_all");
            }else{
                largeMap.camera.animateCamera(new Camera.Position(navigationController.getLocation()),1000L, new LinearInterpolator(),"navblinker");
            }

         }

        // The camera follows raw fixes only outside navigation, or when the controller is not
        // tracking or tracking is unlocked.
        if (largeMap != null && largeMap.locationLayer != null && largeMap.camera != null && (isNotInNavigation || navigationController != null && (!navigationController.tracking || navigationController.trackingUnlocked) ) ) {
            SelsaTecLayer.Position llb = new SelsaTecLayer.Position(location.getLatitude(), location.getLongitude(), location.getAltitude(), -location.getBearing());

            // Until the map has its first location, this return also skips points, incident checks
            // and street lookups for this fix.
            if(!largeMap.initializedLocation){ return; }

            // A compatible provider animates in 150/300 ms. Otherwise both durations are 1000 ms.
            shortTime = locationProvider.isCompatible ? 150 : 1000;
            longTime = locationProvider.isCompatible ? 300 : 1000 ;

            Camera.Position position = null;
            String tag = "location";
            // NOFOLLOW leaves position null, so the camera does not move. FOLLOWLOCATION follows
            // position without bearing.
            switch (locationmode) {
                case FOLLOWALL:
                    position = new Camera.Position(location,true);
                    tag = "location_all";
                    if(!navProfile.equals("driving")){
                        // Non-driving profiles use the smoothed bearing.
                        position.setBearing(lowPass(location.getBearing()));
                    }
                    break;
                case NOFOLLOW:
                    break;
                case FOLLOWLOCATION:
                    position = new Camera.Position(location,false);
                    break;
            }
            if( position != null ) {
                // With the PIP map open, the camera and marker get opposite bearing offsets. The
                // offset is 5 degrees (15 in landscape) in HD, otherwise 4 (13) on the arrow.
                if( state.equals(ApplicationState.STATE.NOSTATE_PIP) && hd ) {
                    float bOffset = 5;
                    if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                        bOffset = 15;
                    }
                    largeMap.locationLayer.car.setBearingOffset(-bOffset);
                    double b = position.getBearing() + bOffset;
                    largeMap.camera.setBearingOffset(bOffset);
                    // Adding at most 15 means one subtraction is enough. For example, 358 + 5 =
                    // 363 becomes 3.
                    if( b > 360 ) {
                        b = b - 360;
                    }
                    position.setBearing(b);
                }else if( state.equals(ApplicationState.STATE.NOSTATE_PIP) && !hd && isDriving ) {
                    float bOffset = 4;
                    if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                        bOffset = 13;
                    }
                    largeMap.locationLayer.arrow.setBearingOffset(-bOffset);
                    largeMap.camera.setBearingOffset(bOffset);
                    double b = position.getBearing() + bOffset;
                    if( b > 360 ) {
                        b = b - 360;
                    }
                    position.setBearing(b);
                }else{
                    largeMap.camera.setBearingOffset(0);
                    largeMap.locationLayer.car.setBearingOffset(0);
                    largeMap.locationLayer.arrow.setBearingOffset(0);
                }
                largeMap.camera.animateCamera(position, shortTime,new LinearInterpolator(), tag);
            }

            // Enter drive mode once, above 4 m/s or at any speed for a non-driving profile, and
            // only in FOLLOWALL outside navigation. isDriving is set first so later fixes do not
            // repeat this.
            if( (currentPosition.getSpeed() > 4 || !navProfile.equals("driving") ) && isNotInNavigation && !isDriving && locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWALL) && (state.equals(ApplicationState.STATE.NOSTATE_PIP) || state.equals(ApplicationState.STATE.NOSTATE ) ) ) {
                isDriving = true;
                // Three quarters of the map height, so a 1600 px map gives 1200.
                int mh = largeMap.getView().getHeight()-(largeMap.getView().getHeight()/4);
                int w=0;
                if( pipMap != null && state.equals(ApplicationState.STATE.NOSTATE_PIP) ) {
                    w = pipMap.getWidth();
                }
                largeMap.hideCompass();
                largeMap.camera.animatePadding(new Camera.Padding(0,mh,w,0), longTime,new DecelerateInterpolator());
                Camera.Position p = new Camera.Position();
                p.setTilt(63);
                p.setZoom(16.25);
                // If the user is already zoomed past 17.5, drive mode uses the closer 18.5 zoom
                // and 68 tilt.
                if( largeMap.map.getCameraPosition().zoom > 17.5 ) {
                    p.setZoom(18.5);
                    p.setTilt(68);
                }
                largeMap.camera.animateCamera(p,longTime,new DecelerateInterpolator(),"drivemode_under_90",new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // HD mode is decided from the zoom where the camera actually stopped,
                        // whether the animation ended or was cancelled.
                        if( largeMap.camera.getPosition().getZoom() > 17.5 ) {
                            hd = true;
                        }else {
                            hd = false;
                        }
                        setHDMode(hd);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if( largeMap.camera.getPosition().getZoom() > 17.5 ) {
                            hd = true;
                        }else {
                            hd = false;
                        }
                        setHDMode(hd);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                if( state.equals(ApplicationState.STATE.NOSTATE_PIP) || state.equals(ApplicationState.STATE.NOSTATE) || state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP) ) {
                    mapTools.btnIncident.setVisibility(View.VISIBLE);
                    mapTools.myLocation.setVisibility(View.GONE);
                }
            }

            if( !largeMap.camera.isLocationLayerLocked() ) {
                largeMap.locationLayer.animatePosition(llb, shortTime, new LinearInterpolator(), "location_all");
            }
        }

        // In navigation, reaching speed only marks driving and hides the compass. No camera change
        // is made here.
        if( largeMap != null && currentPosition.getSpeed() > 4 && !isDriving && locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWALL) && (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP))  ) {
            largeMap.hideCompass();
            isDriving = true;
        }

        // Keeps the incident button shown while driving, even if something hid it.
        if( mapTools != null && isDriving && locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWALL) && mapTools.btnIncident.getVisibility() == View.GONE && (state.equals(ApplicationState.STATE.NOSTATE_PIP) || state.equals(ApplicationState.STATE.NOSTATE) || state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP) ) ) {
            mapTools.btnIncident.setVisibility(View.VISIBLE);
            mapTools.myLocation.setVisibility(View.GONE);
        }

        if( lastCheckedPosition == null ) {
            lastCheckedPosition = currentPosition;
        }
        if( lastCheckedPositionStreet == null ) {
            lastCheckedPositionStreet = currentPosition;
        }
        // Straight-line distance from where the last point was granted. A point is given every
        // 1600 m, or 800 m on the premium plan, and only once the app is initialised.
        int metersApart = (int) lastCheckedPosition.distanceTo(currentPosition);
        int meterDistance = 1600;
        if( userPlan.equals(PREMIUM_PLAN)) {
            meterDistance = 800;
        }
        if( metersApart >= meterDistance && appInitialized ) {
            lastCheckedPosition = currentPosition;
            passiveUserPointsUpdate();
        }

        checkIncidents();

        // The first fix forces a street lookup. After that, lookups happen only while moving and
        // are throttled in getStreet.
        if( firstRun ) {
            firstRun = false;
            getStreet(true);
        }else{
            if( location.getSpeed() > 0 ) {
                getStreet();
                add30Days();
            }
        }

        if( !locationHandlerInit ) {
            locationHandlerInit = true;
        }
    }

    float prevPointsUpdate = 0;

    void passiveUserPointsUpdate(){
        passiveUserPointsUpdate(  1, false );
    }

    /**
     * Points always accumulate locally under "drive_points". The server is sent the total at most
     * once a minute unless forceUpdate is set. On completion, the local counter returns to 0
     * whether or not the task succeeded.
     */
    void passiveUserPointsUpdate( int amount ,boolean forceUpdate ){
        int currentPoints = this.preferenceHelper.getIntSettingsValue("drive_points");
        currentPoints = currentPoints + amount;
        this.preferenceHelper.setIntSettingValue("drive_points", currentPoints);

        // Only a non-blank profile id gets server sync and side bar or shop coin updates.
        if( userDetails != null && !userDetails.profileId.trim().equals("") ) {

            Date now = new Date();
            if( now.getTime() - prevPointsUpdate > 60000 || forceUpdate ) {
                prevPointsUpdate = now.getTime();
                userDetails.updatePoints(currentPoints, new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        preferenceHelper.setIntSettingValue("drive_points", 0);
                    }
                });
            }

            // The side bar is credited immediately, even when the server write is skipped by the
            // one-minute limit.
            sideBar.setPoints(sideBar.currentPoints + amount);

            if (shopListFragment != null) {
                shopListFragment.setCoins((int) sideBar.currentPoints);
            }
            if (shopFragment != null) {
                shopFragment.setCoins((int) sideBar.currentPoints);
            }
        }
    }

    boolean adding30Days = false;

    public void add30Days(){
        if( adding30Days || sideBar == null ) {
            return;
        }

        new Date();

        if( sideBar.currentPoints >= 1000 && !userPlan.equals(CLASSIC_PLAN_HD) && userPlan.equals(CLASSIC_PLAN) ) {
        }
    }

    boolean isDriving = false;
    long streetTime = 0;
    /**
     * "-1" means no street name shown yet. For pendingStreet it means no candidate waiting.
     */
    String currentStreetName = "-1";
    String pendingStreet = "-1";

    void getStreet(){
        getStreet(false);
    }

    /**
     * Lookups run at most every 3 s, or every 5 s above 25 m/s; forced skips this. streetTime
     * starting at 0 lets the first call through. Any pending lookup is cancelled before a new one
     * starts, and nothing runs offline or before a fix.
     */
    void getStreet(boolean forced){
        if( currentPosition == null || !internetAvailable  ) {
            return;
        }
        Date now = new Date();
        int delay = 3000;
        if( currentPosition != null && currentPosition.getSpeed() > 25 ) {
            delay = 5000;
        }
        if( now.getTime() - streetTime > delay || forced ) {
            streetTime = now.getTime();
            if( getStreetAsync != null ) {
                getStreetAsync.cancel(true);
            }
            getStreetAsync = new GetStreetAsync(this);
            getStreetAsync.execute(currentPosition);
        }
    }

    GetStreetAsync getStreetAsync;

    public void checkStreetName(String result) {
        try {
            if( result == null ) {
                result = "";
            }
            // The first name is shown without confirmation. An empty first result shows the
            // placeholder text and sets firstRun, so the next fix forces another lookup.
            if (currentStreetName.equals("-1")) {
                if (result.equals("")) {
                    result = getString(R.string.current_location);
                    firstRun = true;
                }
                largeMap.setStreetName(result);
                currentStreetName = result;
                pendingStreet = "-1";
            } else if (!result.equals("")) {
                // a changed street name is shown only once it is reported twice in a row
                if( !currentStreetName.equals(result) ) {
                    if (pendingStreet.equals("-1")) {
                        pendingStreet = result;
                    } else if( pendingStreet.equals(result) ) {
                        currentStreetName = result;
                        largeMap.setStreetName(result);
                        pendingStreet = "-1";
                    } else {
                        pendingStreet = result;
                    }
                }
            }
		} catch (Exception exc) { }
    }

    @Override
	public void resetHistory(){
        if( uhistory != null ) {
            uhistory.resetHistory(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    // The recent-search row is cleared only after the server reset succeeds.
                    if (task.isSuccessful()) {
                        searchFragment.clearRecentSearchRow();
                        refreshUserHistory();
                    }
                }
            });
        }
	}

    @Override
    public void onNavTypeChanged(String navType) {
        // Car and arrow models are reloaded because they depend on the profile.
        navProfile = navType;
        if( largeMap != null ) {
			largeMap.locationLayer.loadCarFromSettings();
			largeMap.locationLayer.loadArrowFromSettings();
        }
        if( pipMap != null ) {
            pipMap.locationLayer.loadCarFromSettings();
			pipMap.locationLayer.loadArrowFromSettings();
        }
        if( locationProvider != null ) { locationProvider.setMotionMode(navType); }

        if( navigationController != null ) {
            navigationController.navProfile = navType;
            // Any non-driving profile unlocks tracking, which lets raw fixes move the camera
            // during navigation.
            navigationController.trackingUnlocked = !navType.equals("driving");
            navigationController.reloadSelectedRoute();
        }
    }

    @Override
    public void searchBackPressed() {
        onBackPressed();
    }
}
