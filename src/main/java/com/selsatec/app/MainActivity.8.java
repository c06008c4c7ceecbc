package com.selsatec.app;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.billing.IabHelper;
import com.selsatec.app.db.UserAddress;
import com.selsatec.app.db.UserDetails;
import com.selsatec.app.db.UserFavourites;
import com.selsatec.app.db.UserHistory;
import com.selsatec.app.db.UserPurchases;
import com.selsatec.app.location.LocationProvider;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.RecentHistoryFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.settings.SettingsFragment;
import com.selsatec.app.shop.ShopFragment;
import com.selsatec.app.shop.ShopListFragment;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.SideBar;
import com.selsatec.app.util.AppRater;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Main screen. It owns the maps, side bar and fragments, and loads the user's data once location
 * startup finishes.
 */
public class MainActivity extends AppCompatActivity implements LocationEngineListener, SearchFragment.SearchFragmentListener,
        PoiFragment.PoiFragmentListener, NavigationController.NavigationFragmentListener, ConnectionReceiver.ConnectionReceiverListener {

    boolean appInitialized = false;
    boolean locationHandlerInit = false;

    public Location currentPosition;
    FirebaseAuth firebaseAuth;
    LargeMapFragment largeMap;
    DrawerLayout mainDrawerLayout;
    public MapTools mapTools;
    NavigationController navigationController;
    PoiFragment poiFragment;
    PreferenceHelper preferenceHelper;
    RecentHistoryFragment recentHistoryFragment;
    SearchFragment searchFragment;
    SettingsFragment settingsFragment;
    SideBar sideBar;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;

    ShopListFragment shopListFragment;
    ShopFragment shopFragment;

    AppRater appRater;
    PipMapFragment pipMap;

    ProgressBar loadingBar;

    LocationProvider locationProvider;

    UserDetails userDetails = null;

    boolean refershingUserDetails = false;

    UserPurchases userPurchases = null;

    /**
     * Creates the details source and starts the first fetch. refreshUserDetails relies on
     * userDetails being set here first.
     */
    public void initUserDetails() {
        userDetails = new UserDetails();
        refreshUserDetails();
    }

    public void refreshUserDetails() {
        refreshUserDetails(null);
    }

    public void refreshUserDetails(OnCompleteListener<QuerySnapshot> onCompleteListener) {
        // The flag keeps fetches from overlapping; a call made while one is in flight is dropped,
        // along with its listener. It is cleared first thing in the callback, so the flag never
        // stays set when no user is signed in.
        if(!refershingUserDetails) {
            refershingUserDetails = true;
            userDetails.getDetails(MainActivity.this, new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    refershingUserDetails = false;

                    if (firebaseAuth.getCurrentUser() != null) {
                        String email = firebaseAuth.getCurrentUser().getEmail();

                        if (email != null) {
                            if (email.contains("@corp.example")) {
                                sideBar.enableDebugOptions();
                            }

                            int index = email.indexOf('@');
                            String last30 = email.substring(0, index);
                            String name = last30;
                            double points = 0;

                            if (task.isSuccessful()) {
                                if (!task.getResult().isEmpty()) {
                                    DocumentSnapshot doc = task.getResult().getDocuments().get(0);
                                    name = doc.getString("name");
                                    points = doc.getDouble("points");
                                }
                            }

                            String pv = preferenceHelper.getStringSettingsValue("pointsversion");

                            int currentPoints = preferenceHelper.getIntSettingsValue("drive_points");

                            // When the stored marker is "updated", both the local and the remote
                            // totals are divided by 10 and the marker becomes "normal", so later
                            // refreshes skip this. Local points use integer division: 255 becomes
                            // 25, while remote 1234 becomes 123.4.
                            if (pv.equals("updated")) {
                                currentPoints = currentPoints / 10;
                                points = points / 10;
                                preferenceHelper.putStringSettingsValue("pointsversion", "normal");
                            }

                            // The side bar gets the exact sum, but the shop gets the remote points
                            // truncated to int first, so 123.4 + 25 shows 148.
                            sideBar.setPoints(currentPoints + points);
                            sideBar.setUserName(name);

                            settingsFragment.setNameEmail(name, email);

                            if (shopListFragment != null) {
                                shopListFragment.setCoins((int) points + currentPoints);
                            }

                            if (shopFragment != null) {
                                shopFragment.setCoins((int) points + currentPoints);
                            }


                            refershingUserDetails = false;
                            // The caller's listener runs only when a user and an email are
                            // present. Otherwise it is never called.
                            if (onCompleteListener != null) {
                                onCompleteListener.onComplete(task);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * refreshUserPurchases writes into shopFragment, so the shop fragment has to exist before this
     * is called.
     */
    public void initUserPurchases() {
        userPurchases = new UserPurchases();
        refreshUserPurchases();
    }

    public void refreshUserPurchases() {
        userPurchases.getPurchases(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // A failed query leaves the shop's purchase list untouched, and documents without
                // a sku are left out.
                if (task.isSuccessful()) {
                    ArrayList<String> skuspurchased = new ArrayList<String>();

                    for (DocumentSnapshot document : task.getResult()) {
                        String sku = document.getString("sku");
                        if (sku != null) {
                            skuspurchased.add(sku);
                        }
                    }
                    shopFragment.updatePurchases(skuspurchased);
                }
            }
        });
    }

    UserHistory uhistory = null;
    UserAddress us = null;
    UserFavourites uf = null;

    public void initUserHistory() {
        uhistory = new UserHistory();

        refreshUserHistory();
    }

    public void refreshUserHistory() {
        // The recent row needs the current position as its reference point, so history is not
        // fetched at all until a position exists.
        if(currentPosition!=null) {
            uhistory.getHistory(task -> {
                int x = 0;
                ArrayList<SearchResult> searchResults = new ArrayList<>();
                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult()) {
                        GeoPoint location = document.getGeoPoint("location");
                        String gpid = document.getString("google_place_id");
                        String address = document.getString("full_address");
                        String name = document.getString("name");
                        String type = document.getString("type");

                        SearchResult historyItem = new SearchResult(name, address);


                        if (location != null) {
                            historyItem.lat = location.getLatitude();
                            historyItem.lon = location.getLongitude();
                            historyItem.fb_id = document.getId();
                            historyItem.name = name;
                            historyItem.location = address;
                            if (type == null) {
                                type = "";
                            }
                            historyItem.type = type;

                            // x counts only documents that have a location, so the first located
                            // entry becomes the recent row. Entries without a location are left
                            // out of both the row and the list.
                            if (x == 0) {
                                SearchResult recentItem = new SearchResult(name, address);
                                recentItem.lat = location.getLatitude();
                                recentItem.lon = location.getLongitude();
                                recentItem.fb_id = document.getId();
                                recentItem.name = name;
                                recentItem.location = address;
                                if (type == null) {
                                    type = "";
                                }
                                recentItem.type = type;

                                searchFragment.setRecentSearchRow(recentItem, new com.google.android.gms.maps.model.LatLng(currentPosition.getLatitude(), currentPosition.getLongitude()));
                            }

                            searchResults.add(historyItem);
                            x++;
                        }
                    }

                    // The list is replaced only on success, and a failed query keeps the previous
                    // list.
                    recentHistoryFragment.updateHistoryList(searchResults);
                }
            });
        }
    }

    /**
     * The POI fragment gets the address source before the first fetch, so the home and work ids it
     * reads are filled in by that fetch's callback.
     */
    public void initUserAddresses() {
        us = new UserAddress();

        poiFragment.setUs(us);

        refreshUserAddresses();
    }

    public void refreshUserAddresses() {
        us.getAddresses(task -> {
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult()) {
                    GeoPoint location = document.getGeoPoint("location");
                    String gpid = document.getString("google_place_id");
                    String address = document.getString("full_address");
                    String name = document.getString("name");
                    String type = document.getString("type");

                    // The type comparison ignores case, so "Home" also matches. Each match
                    // replaces the marker source with a one-point list, so if several documents
                    // match, the last one wins.
                    if(type.toLowerCase().equals("home")) {
                        ArrayList<SearchResultMarkerInfo> points = new ArrayList<>();

                        SearchResultMarkerInfo mi = new SearchResultMarkerInfo(location.getLatitude(), location.getLongitude());
                        mi.id = document.getId();
                        mi.name = getString(R.string.home);
                        mi.googlePlaceId = gpid;
                        mi.type = "home";
                        mi.address = address;
                        points.add(mi);

                        largeMap.setLayerSource("HOME_MARKER_SOURCE", points);

                        SearchResult historyItem = new SearchResult(type, address);
                        historyItem.lat = location.getLatitude();
                        historyItem.lon = location.getLongitude();
                        historyItem.fb_id = document.getId();

                        searchFragment.updateHomeAddress(historyItem);
                        sideBar.updateHomeAddress(historyItem);

                        us.homeId = document.getId();
                    }

                    if(type.toLowerCase().equals("work")) {
                        ArrayList<SearchResultMarkerInfo> points = new ArrayList<>();

                        SearchResultMarkerInfo mi = new SearchResultMarkerInfo(location.getLatitude(), location.getLongitude());
                        mi.id = document.getId();
                        mi.name = getString(R.string.work);
                        mi.googlePlaceId = gpid;
                        mi.type = "work";
                        mi.address = address;
                        points.add(mi);

                        largeMap.setLayerSource("WORK_MARKER_SOURCE", points);

                        SearchResult historyItem = new SearchResult(type, address);
                        historyItem.lat = location.getLatitude();
                        historyItem.lon = location.getLongitude();
                        historyItem.fb_id = document.getId();

                        searchFragment.updateWorkAddress(historyItem);
                        sideBar.updateWorkAddress(historyItem);

                        us.workId = document.getId();
                    }
                }
            }

            // This runs after the address loop whether or not the query succeeded, so a dynamic
            // link sees any home and work ids just recorded.
            consumeDynamicLink();
        });
    }

    ArrayList<SearchResult> favouriteList = new ArrayList<>();

    public void initUserFavourites() {
        uf = new UserFavourites();
        refreshFavourites();
        // The fragment gets uf after the fetch has been started. The fetch result arrives
        // asynchronously through the callback.
        poiFragment.setUf(uf);
    }

    public void refreshFavourites() {
        boolean pois = PreferenceHelper.getInstance(MainActivity.this).getBooleanSettingsValueTrue("poi");

        // With the poi setting off, favourite markers are cleared and nothing is fetched.
        // favouriteList keeps its previous contents.
        if (pois == false) {
            largeMap.setLayerSource("FAVOURITE_MARKER_SOURCE", new ArrayList<>());
        } else {
            uf.getFavourites(task -> {
                ArrayList<SearchResultMarkerInfo> points = new ArrayList<>();
                // A fresh list is made on every result. On failure, the markers below are cleared,
                // but the fragment's list is not updated.
                favouriteList = new ArrayList<>();

                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult()) {
                        GeoPoint location = document.getGeoPoint("location");
                        String gpid = document.getString("google_place_id");
                        String address = document.getString("full_address");
                        String name = document.getString("name");

                        SearchResultMarkerInfo mi = new SearchResultMarkerInfo(location.getLatitude(), location.getLongitude());
                        mi.id = document.getId();
                        mi.name = name;
                        mi.googlePlaceId = gpid;
                        mi.type = "favourite";
                        mi.address = address;
                        points.add(mi);

                        SearchResult historyItem = new SearchResult(name, address);
                        historyItem.lat = location.getLatitude();
                        historyItem.lon = location.getLongitude();
                        historyItem.fb_id = document.getId();
                        historyItem.name = name;
                        historyItem.type = "favourite";
                        historyItem.location = address;

                        favouriteList.add(historyItem);
                    }
                    recentHistoryFragment.updateFavList(favouriteList);
                }

                largeMap.setLayerSource("FAVOURITE_MARKER_SOURCE", points);
            });
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // If any step throws, the remaining steps in this block are skipped without notice.
        try {
            if(locationProvider!=null){
                // The listener is removed before updates stop and the provider is deactivated, so
                // no further fixes reach this activity.
                locationProvider.removeLocationEngineListener(this);
                locationProvider.removeLocationUpdates();
                locationProvider.deactivate();
            }

            if(navigationController!=null){
                navigationController.shutdownNavigation();
            }

            disposeIAB();

            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if(mNM!=null){
                mNM.cancel(6789);
            }

            // Open rating dialogs are dismissed so they are not left attached to the finished
            // activity's window.
            if(appRater!=null){
                if(appRater.noResponse!=null){
                    appRater.noResponse.dismiss();
                }

                if(appRater.rateDialog!=null){
                    appRater.rateDialog.dismiss();
                }
            }
        }catch (Exception e){}

        // Clear the context held by Samsung's clipboard manager via reflection
        try {
            // Only attempted on API 23 and later with manufacturer "samsung". Any reflection
            // failure is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.MANUFACTURER.equals("samsung")) {
                    Object SemClipboardManager = getSystemService(Class.forName("com.samsung.android.content.clipboard.SemClipboardManager"));

                    Class c = SemClipboardManager.getClass();

                    Field mContext = c.getDeclaredField("mContext");
                    mContext.setAccessible(true);
                    mContext.set(SemClipboardManager, null);
                }
            }
        } catch (Exception e) {
        }
    }

    IabHelper iabHelper;

    /**
     * The helper reference is dropped even when dispose throws because a purchase is in progress,
     * so a second call does nothing.
     */
    public void disposeIAB() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            iabHelper = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void initLocationServices() {
        locationProvider = LocationProvider.getInstance(this);
        locationProvider.addLocationEngineListener(this);
        locationProvider.activate();

        // Zero interval, fastest interval and displacement ask for fixes as often as the provider
        // delivers them.
        locationProvider.setFastestInterval(0);
        locationProvider.setInterval(0);
        locationProvider.setSmallestDisplacement(0);
        locationProvider.setPriority(3);

        // Once startup has completed, there are no map images to wait for, so updates start
        // immediately.
        if (appInitialized) {
            checkLocationServices(true);
            locationProvider.requestLocationUpdates();
        } else {

            // Runs on a plain thread because it polls in a loop. Every view change goes through
            // runOnUiThread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    boolean checksOut = false;
                    long ts = System.currentTimeMillis();

                    boolean cameraLoaded = false;
                    boolean arrowLoaded = false;
                    boolean carLoaded = false;
                    boolean pulseLoaded = false;

                    int perc = 0;

                    // Wait up to 15 seconds for the camera and location layer images to load
                    while (checksOut == false && System.currentTimeMillis() - ts < 15000) {
                        int addPerc = 0;

                        if (cameraLoaded == false && largeMap.camera != null) {
                            cameraLoaded = true;
                            addPerc += 2;
                        }

                        if (arrowLoaded == false && largeMap.locationLayer != null && largeMap.locationLayer.arrowLoaded) {
                            arrowLoaded = true;
                            addPerc += 3;
                        }

                        if (carLoaded == false && largeMap.locationLayer != null && largeMap.locationLayer.carLoaded) {
                            carLoaded = true;
                            addPerc += 3;
                        }

                        if (pulseLoaded == false && largeMap.locationLayer != null && largeMap.locationLayer.pulseLoaded) {
                            pulseLoaded = true;
                            addPerc += 2;
                        }

                        if(addPerc>0){
                            perc+= addPerc;
                            // Copied into a fresh local because the posted Runnable can only
                            // capture an effectively final value, and perc keeps changing.
                            int dperc = perc;
                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    loadingBar.setProgress(dperc);
                                }
                            });
                        }

                        // The exit test reads the layer flags again rather than the local ones, so
                        // it only passes when every image is reported loaded on this pass.
                        if (largeMap.camera != null
                                && largeMap.locationLayer != null
                                && largeMap.locationLayer.arrowLoaded
                                && largeMap.locationLayer.carLoaded
                                && largeMap.locationLayer.pulseLoaded) {
                            checksOut = true;
                        }

                    }

                    if (checksOut) {

                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                Location l = new Location("lr");
                                l.setLatitude(43.642509);
                                l.setLongitude(-79.387039);
                                l.setSpeed(0);
                                l.setBearing(0);
                                l.setAltitude(0);

                                // A known last fix is used as is. Otherwise the fixed fallback
                                // point is pushed through onLocationChanged, which sets
                                // currentPosition before initUserHistory runs below;
                                // refreshUserHistory does nothing while currentPosition is null.
                                if(locationProvider!=null && locationProvider.getLastLocation()!=null){
                                    l = locationProvider.getLastLocation();
                                    locationHandlerInit = true;
                                }else{
                                    currentPosition = l;
                                    onLocationChanged(currentPosition);
                                    locationHandlerInit = false;
                                }


                                // The layer position takes the bearing negated, so a bearing of 90
                                // is passed as -90.
                                SelsaTecLayer.Position lp = new SelsaTecLayer.Position(l.getLatitude(), l.getLongitude(), l.getAltitude(), -l.getBearing());

                                searchFragment.setLocation(new com.google.android.gms.maps.model.LatLng(l.getLatitude(), l.getLongitude()));

                                if (largeMap.locationLayer != null) {
                                    largeMap.locationLayer.setCurrentLocation(l);
                                    largeMap.locationLayer.setPosition(lp);
                                }

                                if (pipMap != null && pipMap.locationLayer != null) {
                                    pipMap.locationLayer.setCurrentLocation(l);
                                }

                                if (largeMap.camera != null) {
                                    largeMap.camera.setPosition(new Camera.Position(l));
                                }

                                if (pipMap != null && pipMap.camera != null) {
                                    pipMap.camera.setPosition(new Camera.Position(l));
                                }

                                largeMap.hideStreetName();
                                mapTools.toggleMyLocation(false);

                                Camera.Position p = new Camera.Position();
                                p.setZoom(14);
                                p.setTilt(0);

                                // Both callbacks copy the map's real tilt into the gesture
                                // detector. Gestures then start from where the 1500 ms fly-to
                                // actually stopped, even if it was cancelled early.
                                largeMap.camera.flyToLocation(p, 1500, new MapboxMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                    }

                                    @Override
                                    public void onFinish() {

                                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                        largeMap.initializedLocation = true;
                                        locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;

                                        mapTools.toggleMyLocation(false);
                                        largeMap.hideStreetName();
                                        mapTools.btnIncident.setVisibility(View.GONE);
                                        mapTools.myLocation.setVisibility(View.VISIBLE);
                                        mapTools.toggleMyLocation(false);
                                    }
                                });

                                if (pipMap != null) {
                                    largeMap.setPipMapFragment(pipMap);
                                }

                                // These run only after the map and location layer are ready,
                                // because their callbacks write marker sources and fragment rows
                                // straight into them.
                                initUserPurchases();
                                initUserReferrer();
                                initUserFavourites();
                                initUserAddresses(); //calls consume dynamic links
                                initUserHistory();
                                initUserDetails();
                                initUserSubscription();

                                initIncidents();

                                initCouponCodes();

                                hideLoadingScreen();

                                checkLocationServices(false);

                                welcomeScreen();

                                // The drawer is unlocked only once startup is done.
                                if (mainDrawerLayout != null) {
                                    mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                }

                                getStreet(true);

                                checkIncidents();


                                // Any non-zero stored map_mode switches the theme to night at
                                // startup.
                                if(PreferenceHelper.getInstance(MainActivity.this).getIntSettingsValue("map_mode")!=0){
                                    toggleNightModeTheme(true);
                                }

                                // One second after startup, updates are requested again if the
                                // provider still reports isRunning below 1.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(locationProvider!=null && locationProvider.isRunning<1){
                                            locationProvider.requestLocationUpdates();
                                        }
                                    }
                                }, 1000);

                                // Set last, so a later initLocationServices call skips the wait
                                // thread and requests updates directly.
                                appInitialized = true;
                            }
                        });// end runOnUIThread
                    } else {
                        // Nothing finished loading within the 15 seconds, so the activity is
                        // closed instead of showing a half-built map.
                        finish();
                    }

                }
            };

            Thread t = new Thread(runnable);
            t.start();

        }

    }

}
