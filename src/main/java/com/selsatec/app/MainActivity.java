package com.selsatec.app;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.billing.IabHelper;
import com.selsatec.app.billing.IabResult;
import com.selsatec.app.billing.Inventory;
import com.selsatec.app.billing.Purchase;
import com.selsatec.app.db.CouponCodes;
import com.selsatec.app.db.Incidents;
import com.selsatec.app.db.UserAddress;
import com.selsatec.app.db.UserDetails;
import com.selsatec.app.db.UserFavourites;
import com.selsatec.app.db.UserHistory;
import com.selsatec.app.db.UserPurchases;
import com.selsatec.app.db.UserReferrer;
import com.selsatec.app.db.UserSubscription;
import com.selsatec.app.google.places.PlacesController;
import com.selsatec.app.incidents.IncidentFragment;
import com.selsatec.app.incidents.IncidentOptionFragment;
import com.selsatec.app.location.LocationProvider;
import com.selsatec.app.login.LoginActivity;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationBottomButtons;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.NavigationSheetFragment;
import com.selsatec.app.navigation.NavigationTopProgress;
import com.selsatec.app.navigation.RouteInfoFragment;
import com.selsatec.app.navigation.RouteOptionButton;
import com.selsatec.app.navigation.RouteSelectionBottomBar;
import com.selsatec.app.navigation.RouteSelectionFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.RecentHistoryFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.search.SearchToolsFragment;
import com.selsatec.app.settings.MapOverlays;
import com.selsatec.app.settings.NavigationOptions;
import com.selsatec.app.settings.SettingsFragment;
import com.selsatec.app.shop.ShopCategory;
import com.selsatec.app.shop.ShopFragment;
import com.selsatec.app.shop.ShopItem;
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
import com.selsatec.app.ui.WelcomeScreen;
import com.selsatec.app.upgrade.FragmentUpgrade;
import com.selsatec.app.util.AppRater;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.Assets;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.InternetCheck;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Response;

/**
 * Hosts the large map, the PIP map and the overlay fragments, and routes the back button by the
 * current ApplicationState.STATE. It also receives location, search, POI, navigation and
 * connection callbacks.
 *
 * Main screen. It owns the maps, side bar and fragments, and loads the user's data once location
 * startup finishes.
 *
 * Receives location fixes and reacts to search, POI, navigation and connectivity callbacks. It
 * keeps both maps, the side bar and the fragments in step with the latest fix.
 *
 * Coordinates the map, search, POI, route selection and navigation fragments. Their callbacks
 * drive transitions of the single state field, so many methods depend on state being set before or
 * after another call.
 *
 * Main screen that switches the maps and panels according to the state field. It receives the
 * search, POI, navigation, location and connectivity callbacks.
 */
public class MainActivity extends AppCompatActivity
        implements LocationEngineListener,
        SearchFragment.SearchFragmentListener,
        PoiFragment.PoiFragmentListener
        , NavigationController.NavigationFragmentListener
        , ConnectionReceiver.ConnectionReceiverListener {
    //region variables definition
    /**
     * 204 and 333 are request codes and must stay distinct so their results can be told apart.
     */
    private static final int GPS_PERMISSIONS = 204;
    /**
     * Plans are compared with equals, and userPlan starts as classic.
     */
    static String CLASSIC_PLAN = "classic";
    static String PREMIUM_PLAN = "premium";
    static String CLASSIC_PLAN_HD = "classic_hd";
    private static final int IAB_REQUEST_CODE = 333;
    ConnectionReceiver connectionReceiver;
    IabHelper iabHelper;
    AppRater appRater;
    GetStreetAsync getStreetAsync;
    boolean iABready = false;
    /**
     * The float literal widens to about 0.8799999952, not exactly 0.88.
     */
    static final double
            ALPHA = 0.88F;
    CouponCodes couponCodes;
    public Location currentPosition;
    ImageView dropShadow;
    EarnPointsFragment earnPointsFragment;
    FirebaseApp firebaseApp;
    FirebaseAuth firebaseAuth;
    FragmentFreeCoins fragmentFreeCoins;
    FragmentFreeMonth fragmentFreeMonth;
    FragmentFreeMonthShareApp fragmentFreeMonthShareApp;
    FragmentShareApp fragmentShareApp;
    FragmentUpgrade fragmentUpgrade;
    IncidentFragment incidentFragment;
    IncidentOptionFragment incidentOptionFragment;
    Runnable incidentRunnable;
    Incidents incidents;
    InternetCheck internetCheck;
    Location lastCheckedPosition;
    Location lastCheckedPositionStreet;
    Location lastIncident;
    LocationProvider locationProvider;
    private ActionBarDrawerToggle mDrawerToggle;
    private GoogleSignInClient mGoogleSignInClient;
    NavigationController navigationController;
    PipMapFragment pipMap;
    public Location previousPosition;
    DilatingDotsProgressBar progressBar;
    RouteInfoFragment routeInfoFragment;
    RouteSelectionBottomBar routeSelectionBottomBar;
    RouteSelectionFragment routeSelectionFragment;
    ShopFragment shopFragment;
    ShopItemFragment shopItemFragment;
    ShopListFragment shopListFragment;
    SideBar sideBar;
    public TopBar topBar;
    DrawerLayout mainDrawerLayout;
    SearchFragment searchFragment;
    boolean isDrawerOpen = false;
    // State fields
    //  Application states
    //State Scheme
    /**
     * Starts at NOSTATE. Handlers switch on this value, and several set it before calling
     * toggleSearchBar to steer which branch runs.
     */
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    /**
     * Starts as NOFOLLOW. Every opening case forces it back to NOFOLLOW, and closing leaves it as
     * it is.
     */
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    //  HD mode
    boolean hd = false;
    boolean trafficEnabled = true;
    public boolean internetAvailable = false;
    public String navProfile = "driving";
    AnimatorSet loadingAnimation = new AnimatorSet();
    boolean appInitialized = false;
    boolean locationHandlerInit = false;
    /**
     * new Handler() binds to the looper of the thread creating the activity, the main thread.
     */
    Handler incidentHandler = new Handler();
    ProgressBar loadingBar;
    RelativeLayout levelOne;
    ConstraintLayout loadingContainer;
    //large and pip maps
    //  Map and Cameraposition
    //Map
    LargeMapFragment largeMap;
    MapOverlays mapOverlays;
    SettingsFragment settingsFragment;
    PoiFragment poiFragment;
    public MapTools mapTools;
    PreferenceHelper preferenceHelper;
    public NavigationBottomButtons navigationBottomButtons;
    /**
     * 1 is Configuration.ORIENTATION_PORTRAIT.
     */
    public int orientation = 1;
    String userPlan = CLASSIC_PLAN;
    Date userSubscriptionDate = new Date();
    public boolean nightMode = false;
    boolean checkingIncidents = false;
    UserReferrer userReferrer = null;
    UserSubscription userSubscription = null;
    boolean isRefershingUserSubscription = false;
    /**
     * Reset to 0 each time a new sidebar retry is scheduled.
     */
    int handlerTimes = 0;
    private Handler handlerUserDetails = new Handler();
    /**
     * Retries every second while the side bar is not yet added. handlerTimes is only incremented
     * here, so the runnable runs at most four times, the last about three seconds after the first.
     * Any later post gets a single attempt and no retry.
     */
    private Runnable runnableUserDetails = new Runnable() {
        public void run() {
            if (sideBar != null && sideBar.isAdded()) {
                sideBar.setPlanDetails(userPlan, userSubscriptionDate);
            } else {
                handlerTimes++;
                if (handlerTimes <= 3) {
                    handlerUserDetails.postDelayed(this, 1000);
                }
            }
        }
    };
    UserDetails userDetails = null;
    boolean refershingUserDetails = false;
    UserPurchases userPurchases = null;
    UserHistory uhistory = null;
    UserAddress us = null;
    UserFavourites uf = null;
    //  Fragments
    NavigationSheetFragment navigationSheetFragment;
    NavigationTopProgress navigationTopProgress;
    RecentHistoryFragment recentHistoryFragment;
    ArrayList<SearchResult> favouriteList = new ArrayList<>();
    NavigationOptions navigationOptions;
    /**
     * Selects the tilted driving camera when search is closed.
     */
    boolean isDriving = false;
    boolean firstRun = true;
    double lastSin = 0.0;
    double lastCos = 0.0;
    int shortTime = 150;
    int longTime = 300;
    long prevPointsUpdate = 0;
    boolean adding30Days = false;
    long add30Time = 0;
    long streetTime = 0;
    /**
     * "-1" means no street name shown yet. For pendingStreet it means no candidate waiting.
     */
    String currentStreetName = "-1";
    String pendingStreet = "-1";
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout exists. With a connection the result arrives asynchronously, so
        // internetAvailable stays false for now.
        checkConnection();
        // The autofill framework exists only from API 26; this excludes the whole window from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // Google sign-in client, requesting the user's e-mail
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        firebaseApp = FirebaseApp.initializeApp(this);
        firebaseAuth = FirebaseAuth.getInstance();
        // getCurrentUser() returns null when nobody is signed in, so the chained call throws and
        // Bugsnag is left without a user e-mail.
        try { // In case no user exists
            Bugsnag.setUserEmail(firebaseAuth.getCurrentUser().getEmail());
        } catch (Exception ex) {
        }
        //END FIREBASE

        //Setup IAB
        iabHelper = new IabHelper(getApplicationContext(), getResources().getString(R.string.iABbase64EncodedPublicKey));
        // Setup finishes asynchronously, and iABready stays false until it succeeds. Purchase code
        // cannot rely on billing right after onCreate.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    disposeIAB();
                } else if (result.isSuccess()) {
                    iABready = true;
                }
            }
        });
        // END IAB
        //Init the app rater
        appRater = new AppRater(this);
        getStreetAsync = new GetStreetAsync(this);
        //Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Init assets
        Assets assets = new Assets(getApplicationContext());
        assets.initAssets();
        //Set the layout to iniciate the app
        setContentView(R.layout.activity_main);
        preferenceHelper = PreferenceHelper.getInstance(this);
        // findViewById finds these views only after setContentView has inflated the layout.
        levelOne = findViewById(R.id.levelOneContainer);
        loadingContainer = findViewById(R.id.loadingContainer);
        loadingBar = findViewById(R.id.activeProgress);
        // Progress runs from 0 up to a maximum of 10.
        loadingBar.setProgress(0);
        loadingBar.setMax(10);
        initLayout();
        // Orientation values other than portrait and landscape leave the field at 1, the value of
        // ORIENTATION_PORTRAIT.
        int display_mode = getResources().getConfiguration().orientation;
        if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
            orientation = display_mode;
        } else if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = display_mode;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = newConfig.orientation;
            // States other than the NOSTATE and NAVIGATION kinds get no padding update.
            if (state.equals(ApplicationState.STATE.NOSTATE) || state.equals(ApplicationState.STATE.NOSTATE_PIP))
                redoPadding();
            if (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP))
                redoPaddingNav();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = newConfig.orientation;
            if (state.equals(ApplicationState.STATE.NOSTATE) || state.equals(ApplicationState.STATE.NOSTATE_PIP))
                redoPadding();
            if (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP))
                redoPaddingNav();
        }
        // Adjust the navigation zoom to the new orientation
        if (navigationController != null) {
            // Any non-portrait orientation uses -0.5. resetAutoZoom is needed to apply the new
            // adjustment.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                navigationController.zoomAdjustment = 0D;
            } else {
                navigationController.zoomAdjustment = -.5D;
            }
            navigationController.resetAutoZoom();
        }
    }

    void redoPaddingNav() {
        // Runs 300 ms after the call, so heights and state are read then, not when the
        // configuration changed. largeMap and navigationSheetFragment, and searchFragment in
        // NAVIGATION_SEARCH, must have views by that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int h = largeMap.getView().getHeight();
                // Integer arithmetic: a 1600 px map gives h = 1200, and with a 400 px sheet the
                // padding values become 0, 800, pipWidth and 300.
                h = h - h / 4;
                int currentSheetHeight = navigationSheetFragment.getView().getHeight();
                int pipWidth = 0;
                if (state.equals(ApplicationState.STATE.NAVIGATION_PIP) && pipMap != null) {
                    pipWidth = pipMap.getWidth();
                }
                if (!state.equals(ApplicationState.STATE.NAVIGATION_SEARCH)) {
                    largeMap.camera.cancelPaddingAnimator();
                    largeMap.camera.animatePadding(
                            new Camera.Padding(0, h - currentSheetHeight, pipWidth, currentSheetHeight - 100), 300);
                } else {
                    int sheetHeight = navigationSheetFragment.getView().getHeight();
                    h = searchFragment.getView().getHeight();
                    largeMap.camera.cancelPaddingAnimator();
                    largeMap.camera.animatePadding(
                            new Camera.Padding(0, h - currentSheetHeight, pipWidth, sheetHeight), 300);
                }
                if (pipMap != null) {
                    // A 300 px PiP map gets 162 px of padding in landscape and 210 px otherwise.
                    float offset = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.54f : 0.7f;
                    int hpip = (int) (pipMap.getHeight() * offset);
                    pipMap.camera.animatePadding(new Camera.Padding(0, hpip, 0, 0), 300, new DecelerateInterpolator());
                }
            }
        }, 300);
    }

    void redoPadding() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (largeMap != null && largeMap.map != null) {
                    // Any exception inside is swallowed, so a view missing after the delay leaves
                    // the padding unchanged.
                    try {
                        // A 1600 px map gives 1600 - 457.14 = 1142.86, truncated to 1142.
                        int h = (int) (largeMap.getView().getHeight() - largeMap.getView().getHeight() / 3.5);
                        int pipWidth = 0;
                        if (pipMap != null && state.equals(ApplicationState.STATE.NOSTATE_PIP)) {
                            pipWidth = pipMap.getWidth();
                        }
                        // The large map's padding is set at once, while the PiP map's is animated
                        // over 300 ms.
                        largeMap.camera.setPadding(new Camera.Padding(0, h, pipWidth, 0));
                        if (pipMap != null && pipMap.map != null) {
                            float offset = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.54f : 0.7f;
                            int hpip = (int) (pipMap.getHeight() * offset);
                            pipMap.camera.animatePadding(new Camera.Padding(0, hpip, 0, 0), 300, new DecelerateInterpolator());
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }, 300);
    }

    //Tells which of the home and work addresses are set, or "nogps" without a current position
    public String routeCheck() {
        // searchFragment must exist once a position is known, because it is not null-checked.
        if (currentPosition == null) {
            return "nogps";
        } else if (searchFragment.getHomeAddress() == null && searchFragment.getWorkAddress() == null) {
            return "noworkhome";
        } else if (searchFragment.getHomeAddress() != null && searchFragment.getWorkAddress() == null) {
            return "home";
        } else if (searchFragment.getHomeAddress() == null && searchFragment.getWorkAddress() != null) {
            return "work";
        } else {
            return "homework";
        }
    }

    //Check how far the current position is from the saved home and work addresses
    public int checkDistancesToHomeWork(String method) {
        // The method string is expected from routeCheck at the same moment. "home", "work" and
        // "homework" dereference currentPosition and the named addresses without null checks. -1
        // means no address is saved; -2 means no position or an unknown string.
        switch (method) {
            case "noworkhome":
                return -1;
            case "nogps":
                return -2;
            case "home":
                Location home = new Location("home");
                home.setLongitude(searchFragment.getHomeAddress().lon);
                home.setLatitude(searchFragment.getHomeAddress().lat);
                // Farther than 1000 m returns 1 here for home and 2 below for work. Exactly 1000 m
                // returns 0.
                return currentPosition.distanceTo(home) > 1000 ? 1 : 0;
            case "work":
                Location work = new Location("work");
                work.setLongitude(searchFragment.getWorkAddress().lon);
                work.setLatitude(searchFragment.getWorkAddress().lat);
                return currentPosition.distanceTo(work) > 1000 ? 2 : 0;
            case "homework":
                Location w = new Location("work");
                w.setLongitude(searchFragment.getWorkAddress().lon);
                w.setLatitude(searchFragment.getWorkAddress().lat);
                Location h = new Location("home");
                h.setLongitude(searchFragment.getHomeAddress().lon);
                h.setLatitude(searchFragment.getHomeAddress().lat);
                // Exactly 1000 m counts as neither near nor far, so any pairing that includes it
                // falls through to 0. Otherwise both within 1 km gives 0, far from work but near
                // home gives 2, and far from home gives 1 whatever the work distance.
                return currentPosition.distanceTo(w) < 1000 && currentPosition.distanceTo(h) < 1000 ? 0 :
                        currentPosition.distanceTo(w) > 1000 && currentPosition.distanceTo(h) > 1000 ? 1 :
                                currentPosition.distanceTo(w) > 1000 && currentPosition.distanceTo(h) < 1000 ? 2 :
                                        currentPosition.distanceTo(w) < 1000 && currentPosition.distanceTo(h) > 1000 ? 1 :
                                                0;
            default:
                return -2;
        }
    }

    public void checkConnection() {
        boolean res = ConnectionReceiver.isConnected();
        if (!res) {
            internetAvailable = false;
        } else {
            if (internetCheck != null)
                internetCheck.cancel(true);
            // internetAvailable keeps its previous value until this check calls back. Only the
            // no-connection path sets it at once.
            internetCheck = new InternetCheck(new InternetCheck.Consumer() {
                @Override
                public void accept(Boolean internet) {
                    internetAvailable = internet;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void init() {
        // Repeated calls do nothing once locationProvider is set. The controller is wired to the
        // maps and this listener only while appInitialized is still false.
        if (locationProvider == null) {
            initLocationServices();
            if (!appInitialized) {
                navigationController.init(largeMap, pipMap, locationProvider);
                navigationController.setNavigationFragmentListener(this);
            }
        }
    }

    public void toggleNightModeTheme(boolean nightMode) {
        // Apply theme to the fragments and maps
        searchFragment.setNightMode(nightMode);
        sideBar.setNightMode(nightMode);
        settingsFragment.setNightMode(nightMode);
        mapTools.setNightMode(nightMode);
        topBar.setNightMode(nightMode);
        poiFragment.setNightMode(nightMode);
        mapOverlays.setNightMode(nightMode);
        navigationOptions.setNightMode(nightMode);
        routeSelectionFragment.setNightMode(nightMode);
        routeSelectionBottomBar.setNightMode(nightMode);
        navigationSheetFragment.setNightMode(nightMode);
        navigationTopProgress.setNightMode(nightMode);
        // The fragments above are updated unconditionally and must all exist. The maps are themed
        // only once appInitialized is set, and the PiP map only if present.
        if (appInitialized) {
            largeMap.setNightMode(nightMode);
            if (pipMap != null) {
                pipMap.setNightMode(nightMode);
            }
        }
    }


    public void initLayout() {
        this.navProfile = preferenceHelper.getStringSettingsValue("nav_profile");

        if (this.navProfile.trim().equals("")) {
            this.navProfile = DirectionsCriteria.PROFILE_DRIVING;
        }

        onNavTypeChanged(this.navProfile);

        // load map drawer
        mainDrawerLayout = findViewById(R.id.mainDrawer);

        mDrawerToggle = new ActionBarDrawerToggle(this, mainDrawerLayout, R.string.sideBarOpen, R.string.sideBarClosed) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                isDrawerOpen = true;
                sideBar.drawerOpen = isDrawerOpen;
                sideBar.setPoints(sideBar.currentPoints);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                isDrawerOpen = false;
                sideBar.drawerOpen = isDrawerOpen;
            }
        };

        mainDrawerLayout.setDrawerListener(mDrawerToggle);

        mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //region fragment loading

        // sidebar
        sideBar = (SideBar) getSupportFragmentManager().findFragmentById(R.id.sideBar);
        sideBar.setSideBarListener(new SideBar.SideBarListener() {
            @Override
            public void toggleDebugMode(boolean isChecked) {
                MainActivity.this.largeMap.setDebugEnabled(isChecked);
                if (MainActivity.this.pipMap != null) {
                    MainActivity.this.pipMap.setDebugEnabled(isChecked);
                }
            }

            @Override
            public void toggleMockMode(boolean isChecked) {
                MainActivity.this.navigationController.setMockMode(isChecked);
            }

            @Override
            public void onSettingsClick() {

                if (sideBar.getView() != null) {
                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                settingsFragment.show();
            }

            @Override
            public void onHomeWorkClick(boolean add, String type, SearchResult sr) {
                if (sideBar.getView() != null) {
                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }
                recentHistoryFragment.hide();

                homeWorkClick(add, type, sr);

            }

            @Override
            public void onLogout() {
                firebaseAuth.signOut();
                try {
                    mGoogleSignInClient.signOut();
                } catch (Exception e) {
                }
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                MainActivity.this.finish();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    System.exit(0);
                }
            }

            @Override
            public void onUpgradeClick() {
                if (sideBar.getView() != null) {
                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                fragmentUpgrade.show();
            }

            @Override
            public void earnPointsClick() {
                if (sideBar.getView() != null) {
                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                earnPointsFragment.show();
            }

            @Override
            public void toggleTraffic(boolean isChecked) {
                if (!state.equals(ApplicationState.STATE.NAVIGATION) &&
                        !state.equals(ApplicationState.STATE.NAVIGATION_PIP) &&
                        !state.equals(ApplicationState.STATE.NAVIGATION_FINISHED) &&
                        !state.equals(ApplicationState.STATE.NAVIGATION_SEARCH) &&
                        !state.equals(ApplicationState.STATE.NAVIGATION_SEARCH_POI)) {
                    largeMap.setTrafficVisible(isChecked);
                }

                trafficEnabled = isChecked;
                routeSelectionBottomBar.setTrafficEnabled(trafficEnabled);
            }

            @Override
            public void toggleNightMode(boolean isChecked) {
                toggleNightModeTheme(isChecked);
            }

            @Override
            public void toggleRecentHistory() {
                if (sideBar.getView() != null) {
                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }

                recentHistoryFragment.show();
            }

            @Override
            public void toggleIncidents() {
                checkIncidents(true);
            }

            @Override
            public void togglePois(boolean isChecked) {
                if (isChecked) {
                    largeMap.toggleMapPois("visible");
                    if (pipMap != null) {
                        pipMap.toggleMapPois("visible");

                    }
                } else {
                    largeMap.toggleMapPois("none");

                    if (pipMap != null) {
                        pipMap.toggleMapPois("none");

                    }
                }

                refreshFavourites();
            }

            @Override
            public void onLockButtons(boolean locked) {
                if (mapTools != null) {

                    mapTools.setButtonsLocked(locked);
                }
            }

            @Override
            public void onShare(String link) {
                if (sideBar.getView() != null) {

                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }
                if (fragmentShareApp != null) {
                    fragmentShareApp.shareLink = link;
                    fragmentShareApp.show();
                }
            }

            @Override
            public void onMarketPlace() {
                if (sideBar.getView() != null) {

                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }
                if (shopFragment != null) {
                    shopFragment.show();
                }
            }

            @Override
            public void onBtn9990() {
                userDetails.setPoints(0, new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            preferenceHelper.setIntSettingValue("drive_points", 0);
                            refreshUserDetails();
                        }
                    }
                });
            }

            @Override
            public void onSwitchPaid() {
                Calendar calendarStart = Calendar.getInstance();
                calendarStart.setTime(new Date());
                calendarStart.add(Calendar.DAY_OF_MONTH, -65);
                userSubscriptionDate = calendarStart.getTime();
                userPlan = CLASSIC_PLAN;

                sideBar.setPlanDetails(userPlan, userSubscriptionDate);
            }

            @Override
            public void onRateUs() {
                if (sideBar.getView() != null) {

                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }

                appRater.app_launched(0, true);
            }

            @Override
            public void onCoupon() {
                if (sideBar.getView() != null) {

                    mainDrawerLayout.closeDrawer(sideBar.getView());
                }

                final Dialog couponDialog = new Dialog(MainActivity.this);
                couponDialog.setContentView(R.layout.dialog_coupon);

                Button btnOk = couponDialog.findViewById(R.id.btn_ok);
                final ProgressBar pb = couponDialog.findViewById(R.id.progressBar);
                final EditText code = couponDialog.findViewById(R.id.txtCode);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (code.getText().toString().trim().length() > 0) {
                            pb.setVisibility(View.VISIBLE);

                            couponCodes.checkCoupon(code.getText().toString().trim(), new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    pb.setVisibility(View.GONE);
                                    boolean success = false;
                                    if (task.isSuccessful()) {
                                        if (task.getResult().exists()) {
                                            boolean used = task.getResult().getBoolean("used");
                                            boolean deleted = task.getResult().getBoolean("deleted");

                                            if (!used && !deleted) {

                                                success = true;
                                            } else {
                                                success = false;
                                            }
                                        }
                                    }
                                    if (!success) {
                                        // invalid

                                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                        alertDialog.setTitle(getString(R.string.alert));
                                        alertDialog.setMessage(getString(R.string.invalid_coupon_code));

                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        alertDialog.show();

                                    } else {
                                        // mark coupon used, add 365 days
                                        userDetails.addXDays(365, new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                alertDialog.setTitle(getString(R.string.alert));
                                                alertDialog.setMessage(getString(R.string.something_went_wrong));

                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                alertDialog.show();
                                            }
                                        }, new OnCompleteListener<QuerySnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    // mark coupon used

                                                    couponCodes.markUsed(code.getText().toString().trim(), new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            refreshUserSubscription();
                                                        }
                                                    });

                                                    couponDialog.dismiss();

                                                    //show Congrats
                                                    {
                                                        final Dialog congratsDialog = new Dialog(MainActivity.this);
                                                        congratsDialog.setContentView(R.layout.dialog_coupon_congrats);

                                                        Button btnOk = congratsDialog.findViewById(R.id.btn_ok);
                                                        btnOk.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                congratsDialog.dismiss();
                                                            }
                                                        });
                                                        if (congratsDialog.getWindow() != null) {

                                                            congratsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                        }
                                                        congratsDialog.show();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // invalid

                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                            alertDialog.setTitle(getString(R.string.alert));
                            alertDialog.setMessage(getString(R.string.invalid_coupon_code));

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            alertDialog.show();
                        }
                    }
                });


                if (couponDialog.getWindow() != null) {

                    couponDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                couponDialog.show();
            }
        });

        // set the share link
        if (firebaseAuth.getCurrentUser() != null) {
            sideBar.initShareLink(firebaseAuth.getCurrentUser().getUid());
        }

        // top bar
        topBar = (TopBar) getSupportFragmentManager().findFragmentById(R.id.topBar);
        topBar.setTopBarListener(new TopBar.TopBarListener() {
            @Override
            public void toggleSearch() {


                toggleSearchBar();
            }

            @Override
            public void toggleSideBar() {
                if (sideBar.getView() != null && isDrawerOpen) {
                    mainDrawerLayout.closeDrawer(sideBar.getView());
                } else if (sideBar.getView() != null) {
                    mainDrawerLayout.openDrawer(sideBar.getView());
                }
            }

            @Override
            public void toggleBack() {
                switch (state) {
                    case POI:
                    case POI_SEARCH_SELECTED:
                        if (!poiFragment.onBack()) {
                            togglePoi(null);
                        }
                        break;

                    case ROUTE_SELECTION_POI_SELECTED:
                        state = ApplicationState.STATE.ROUTE_SELECTION_POI_VIEW_SELECTED;
                    case ROUTE_SELECTION_POI_VIEW_SELECTED:
                        togglePoi(null);
                        state = ApplicationState.STATE.ROUTE_SELECTION;

                        routeSelectionFragment.show();
                        routeSelectionBottomBar.show();

                        routeSelectionFragment.refreshSelectedRoute();

                        mapTools.hide();

                        break;

                    case NAVIGATION_SEARCH_POI:
                        onBackPressed();

                        break;

                    case NAVIGATION_POI:
                        onBackPressed();
                        break;
                    case INCIDENT:
                    case INCIDENT_ROUTESELECTION:
                    case NAVIGATION_INCIDENT:
                        onBackPressed();
                        break;
                }
            }
        });

        // main map fragment
        largeMap = (LargeMapFragment) getSupportFragmentManager().findFragmentById(R.id.largeMap);
        largeMap.setMainActivity(MainActivity.this);
        largeMap.setMapFragmentListener(new MapFragment.MapFragmentListener() {
            @Override
            public void onScroll() {
                if (locationmode.equals(ApplicationState.LOCATIONMODE.NOFOLLOW)) {
                    if (mapTools != null && mapTools.locationLocked) {
                        mapTools.toggleMyLocation(false);
                    }

                    if (mapTools != null && mapTools.poiLocked) {
                        mapTools.togglePoiLocation(false);
                    }

                    if (!largeMap.compassVisible) {
                        largeMap.showCompass();
                    }
                } else {
                    if (!state.equals(ApplicationState.STATE.ROUTE_SELECTION)) {
                        mapTools.show();
                    }

                    if (topBar != null) {
                        topBar.onTouch();
                    }

                    locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;

                    //toggle buttons visibilities
                    switch (state) {
                        case NOSTATE:
                        case NOSTATE_PIP:
                        case NAVIGATION_PIP:
                        case NAVIGATION:
                        case SEARCH:
                        case ROUTE_SELECTION_SEARCH:
                        case NAVIGATION_SEARCH:
                            mapTools.btnIncident.setVisibility(View.GONE);
                            mapTools.myLocation.setVisibility(View.VISIBLE);
                            break;
                    }

                    switch (state) {
                        case NAVIGATION_PIP:
                        case NAVIGATION:
                        case NAVIGATION_SEARCH:
                        case NAVIGATION_FINISHED:
                            navigationBottomButtons.show();
                            break;
                    }

                    largeMap.showCompass();

                    largeMap.camera.cancelCameras();
                    if (pipMap != null && pipMap.camera != null) {
                        pipMap.camera.cancelCameras();
                    }

                    isDriving = false;

                    largeMap.hideStreetName();
                    mapTools.toggleMyLocation(false);
                    mapTools.togglePoiLocation(false);

                    if (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP)) {
                        navigationController.resetAutoZoom();
                    }

                    if (largeMap.camera.getPosition().getZoom() >= 17.76) {
                        if (!state.equals(ApplicationState.STATE.NAVIGATION)) {
                            setHDMode(true);

                        }
                    } else {
                        if (!state.equals(ApplicationState.STATE.NAVIGATION)) {
                            setHDMode(false);
                        }
                    }
                }
            }

            @Override
            public void onScrollEnd() {
                largeMap.onCameraMoved();

                if (largeMap.camera.getPosition().getZoom() >= 17.76 && !mapTools.buttonsLocked) {
                    if (!state.equals(ApplicationState.STATE.NAVIGATION)) {
                        setHDMode(true);
                    }
                    largeMap.autoTransition(true);

                } else {
                    if (!state.equals(ApplicationState.STATE.NAVIGATION)) {
                        setHDMode(false);
                    }
                    largeMap.autoTransition(false);
                }
            }

            @Override
            public void onMapLongClick(LatLng latLng) {
                if (sideBar.debugEnabled) {
                    Point destination = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
                    Point origin = Point.fromLngLat(currentPosition.getLongitude(), currentPosition.getLatitude());

                    if (state.equals(ApplicationState.STATE.NOSTATE)) {
                        state = ApplicationState.STATE.NAVIGATION;
                    } else if (state.equals(ApplicationState.STATE.NOSTATE_PIP)) {
                        state = ApplicationState.STATE.NAVIGATION_PIP;
                    }

                    int w = 0;
                    if (pipMap != null) {
                        w = pipMap.getWidth();
                    }

                    int nh = navigationSheetFragment.getView().getHeight();
                    int mh = largeMap.getView().getHeight() - (largeMap.getView().getHeight() / 4);

                    switch (state) {
                        case NAVIGATION_PIP:
                            largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, nh - 100), 300, new DecelerateInterpolator());
                            break;
                        case NAVIGATION:
                            largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, 0, nh - 100), 300, new DecelerateInterpolator());
                            break;
                    }

                    locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;
                    largeMap.showStreetName();
                    mapTools.toggleMyLocation(true);
                    navigationController.updateState();
                    navigationController.startNavigation(origin, destination);
                    navigationBottomButtons.show(true, 8300);
                    largeMap.trafficPlugin.setVisibility(false);

                    mapTools.btnLR.setVisibility(View.VISIBLE);
                    mapTools.btnPip.setVisibility(View.VISIBLE);
                    mapTools.btnIncident.setVisibility(View.GONE);
                    mapTools.myLocation.setVisibility(View.VISIBLE);
                    mapTools.btnPoiLocation.setVisibility(View.GONE);


                }
            }

            @Override
            public void onMapClick(final SearchResultMarkerInfo searchResultMarkerInfo) {
                if (searchResultMarkerInfo.type.equals("police") || (searchResultMarkerInfo.type.equals("roadwork")) || (searchResultMarkerInfo.type.equals("accident"))) {
                    boolean toggle = false;

                    switch (state) {
                        case NOSTATE:
                        case SEARCH:
                        case POI_SEARCH_NEARBY:
                            state = ApplicationState.STATE.INCIDENT;
                            toggle = true;
                            searchFragment.hide();
                            break;

                        case NOSTATE_PIP:
                            if (pipMap != null) {
                                pipMap.hide();
                            }
                            topBar.setOpacity(1);

                            state = ApplicationState.STATE.INCIDENT;
                            toggle = true;
                            break;

                        case NAVIGATION_PIP:
                            if (pipMap != null) {
                                pipMap.hide();
                            }
                            topBar.setOpacity(1);

                        case NAVIGATION:
                            state = ApplicationState.STATE.NAVIGATION_INCIDENT;
                            toggle = true;
                            mapTools.reset();
                            navigationTopProgress.hide();
                            navigationSheetFragment.hideCard();

                            break;
                        case ROUTE_SELECTION_SEARCH:
                        case ROUTE_SELECTION:
                            toggle = true;
                            state = ApplicationState.STATE.INCIDENT_ROUTESELECTION;
                            searchFragment.hide();
                            routeSelectionFragment.hide();
                            routeSelectionBottomBar.hide();
                            break;
                        case NAVIGATION_SEARCH:
                            state = ApplicationState.STATE.NAVIGATION_INCIDENT;
                            navigationController.toggleSearch(false);
                            routeSelectionFragment.hide();
                            toggle = true;
                            mapTools.reset();
                            searchFragment.hide();
                            break;
                    }

                    if (toggle) {
                        topBar.btnBack.setVisibility(View.VISIBLE);
                        topBar.btnSideBar.setVisibility(View.GONE);
                        topBar.btnSearch.setVisibility(View.GONE);

                        mapTools.btnLR.setVisibility(View.VISIBLE);
                        mapTools.btnPip.setVisibility(View.GONE);
                        mapTools.myLocation.setVisibility(View.VISIBLE);
                        mapTools.btnIncident.setVisibility(View.GONE);
                        mapTools.btnPoiLocation.setVisibility(View.GONE);

                        topBar.show();

                        locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                        mapTools.toggleMyLocation(false);
                        largeMap.hideStreetName();

                        String _uid = "";
                        if (firebaseAuth.getCurrentUser() != null) {
                            _uid = firebaseAuth.getCurrentUser().getUid();
                        }
                        incidentFragment.loadIncident(searchResultMarkerInfo, currentPosition, _uid);
                        incidentFragment.show();

                        if (incidentRunnable != null)
                            incidentHandler.removeCallbacks(incidentRunnable);

                        incidentRunnable = new Runnable() {
                            @Override
                            public void run() {
                                int h = incidentFragment.getView().getHeight();

                                largeMap.camera.cancelPaddingAnimator();
                                largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, h));

                                Camera.Position p = new Camera.Position();
                                p.setTilt(0);
                                p.setZoom(14);
                                p.setLatitude(searchResultMarkerInfo.getLatitude());
                                p.setLongitude(searchResultMarkerInfo.getLongitude());
                                p.setBearing(0);

                                largeMap.camera.cancelCameras();


                                largeMap.camera.flyToLocation(p, 2000, new MapboxMap.CancelableCallback() {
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
                        };

                        incidentHandler.postDelayed(incidentRunnable, 100);

                    }
                } else {

                    searchResultMarkerInfo.navigationItem = new SearchResult(searchResultMarkerInfo.name, searchResultMarkerInfo.address);
                    searchResultMarkerInfo.navigationItem.lat = searchResultMarkerInfo.getLatitude();
                    searchResultMarkerInfo.navigationItem.lon = searchResultMarkerInfo.getLongitude();
                    searchResultMarkerInfo.navigationItem.type = searchResultMarkerInfo.type;
                    searchResultMarkerInfo.navigationItem.fb_id = searchResultMarkerInfo.id;

                    if (currentPosition != null) {
                        searchResultMarkerInfo.navigationItem.currentLocation = new com.google.android.gms.maps.model.LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                    }

                    boolean toggle = false;

                    switch (state) {
                        case POI:
                        case POI_SEARCH_SELECTED:
                        case ROUTE_SELECTION_POI_SELECTED:
                        case ROUTE_SELECTION_POI_VIEW_SELECTED:
                        case NAVIGATION_SEARCH_POI:
                        case NAVIGATION_POI:
                        case POI_ADD_HOMEWORK_VIEW:
                            // a poi is already shown, load the new one into it
                            locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                            mapTools.toggleMyLocation(false);
                            largeMap.hideStreetName();
                            poiFragment.loadResult(searchResultMarkerInfo.navigationItem);
                            return;

                        case SEARCH:
                        case POI_SEARCH_NEARBY:

                            toggle = true;
                            toggleSearchBar();
                            state = ApplicationState.STATE.POI_SEARCH;
                            mapTools.reset();
                            break;

                        case NOSTATE_PIP:
                            state = ApplicationState.STATE.NOSTATE;
                            if (pipMap != null) {
                                pipMap.hide();
                            }
                            topBar.setOpacity(1);

                        case NOSTATE:
                            mapTools.reset();
                            toggle = true;
                            break;

                        case NAVIGATION_PIP:
                            if (pipMap != null) {
                                pipMap.hide();
                            }
                            topBar.setOpacity(1);

                        case NAVIGATION:
                            state = ApplicationState.STATE.NAVIGATION;
                            toggle = true;
                            mapTools.reset();
                            navigationTopProgress.hide();
                            navigationSheetFragment.hideCard();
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

                        case POI_ADD_HOMEWORK:
                            toggle = true;
                            searchFragment.hide();
                            mapTools.reset();
                            state = ApplicationState.STATE.POI_EDIT_HOMEWORK;
                            break;
                    }

                    if (toggle) {
                        locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                        mapTools.toggleMyLocation(false);
                        largeMap.hideStreetName();

                        togglePoi(searchResultMarkerInfo.navigationItem);
                        adjustPoiMapPadding(searchResultMarkerInfo.navigationItem);
                    } else {
                        onEmptyClick(null);
                    }
                }
            }

            @Override
            public void setMode(boolean _hd) {
                setHDMode(_hd);
            }

            @Override
            public void onMapReady() {
                int fpsMode = preferenceHelper.getIntSettingsValue("performance_mode", 1);
                switch (fpsMode) {
                    case 0:
                        largeMap.mapView.setFPS(30);
                        break;
                    case 1:
                        largeMap.mapView.setFPS(50);
                        break;
                    case 2:
                        largeMap.mapView.setFPS(-1);
                        break;
                }

                largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, 0));

                if (PreferenceHelper.getInstance(MainActivity.this).getBooleanSettingsValueTrue("poi")) {
                    largeMap.toggleMapPois("visible");
                } else {
                    largeMap.toggleMapPois("none");
                }
            }

            @Override
            public void onCameraMove() {
                if (hd == false) {
                    if (largeMap.camera.getPosition().getZoom() > 17.76) {
                        setHDMode(true);
                    }
                } else if (hd == true) {
                    if (largeMap.camera.getPosition().getZoom() <= 17.76) {
                        setHDMode(false);
                    }
                }
            }

            @Override
            public void onStyleChanged() {
                //refresh the favourites if any
                refreshFavourites();
                checkIncidents(true);

                refreshUserAddresses();

                //refresh routes if needed
                switch (state) {
                    case ROUTE_SELECTION_POI_SELECTED:
                    case ROUTE_SELECTION_POI_VIEW_SELECTED:
                    case ROUTE_SELECTION_SEARCH:
                    case ROUTE_SELECTION:
                    case ROUTE_SELECTION_POI:
                    case ROUTE_SELECTION_POI_VIEW:
                        updateRouteMarkers(routeSelectionFragment.getAryMarkerInfo(), 1);

                        navigationController.clearPolyline(1);
                        navigationController.drawRoutes(navigationController.routes, largeMap, "large-map");

                        break;

                    case NAVIGATION_SEARCH_POI:
                    case NAVIGATION_POI:
                    case NAVIGATION_INCIDENT:
                    case NAVIGATION_PIP:
                    case NAVIGATION:
                    case NAVIGATION_SEARCH:
                    case NAVIGATION_FINISHED:
                        updateRouteMarkers(routeSelectionFragment.getAryMarkerInfo(), 1);

                        navigationController.clearPolyline(1);
                        navigationController.reloadSelectedRoute(1);

                        break;
                }
            }

            @Override
            public void onEmptyClick(final LatLng latLng) {
                switch (state) {
                    case NAVIGATION_PIP:
                    case NAVIGATION:
                    case NAVIGATION_SEARCH:
                    case NAVIGATION_FINISHED:
                        navigationBottomButtons.show();
                        break;
                }

                if (!state.equals(ApplicationState.STATE.ROUTE_SELECTION)) {
                    mapTools.show();
                }

                if (topBar != null) {
                    topBar.onTouch();
                }
            }

            @Override
            public void onCompassPressed() {
                if (!state.equals(ApplicationState.STATE.NOSTATE_PIP) && !state.equals(ApplicationState.STATE.NAVIGATION_PIP)) {
                    locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                    largeMap.hideStreetName();
                    mapTools.toggleMyLocation(false);

                    largeMap.camera.cancelCameras();

                    Camera.Position p = new Camera.Position();
                    p.setTilt(0);
                    p.setBearing(0);

                    if (largeMap.camera.getPosition().getZoom() > 17.76) {
                        p.setZoom(14);
                    }

                    largeMap.camera.animateCamera(p, 500, new AccelerateDecelerateInterpolator(), "compass", new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            largeMap.hideCompass();

                            if (hd == false) {
                                if (largeMap.camera.getPosition().getZoom() > 17.76) {
                                    setHDMode(true);
                                }
                            } else if (hd == true) {
                                if (largeMap.camera.getPosition().getZoom() <= 17.76) {
                                    setHDMode(false);
                                }
                            }

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            if (hd == false) {
                                if (largeMap.camera.getPosition().getZoom() > 17.76) {
                                    setHDMode(true);
                                }
                            } else if (hd == true) {
                                if (largeMap.camera.getPosition().getZoom() <= 17.76) {
                                    setHDMode(false);
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            }
        });

        poiFragment = (PoiFragment) getSupportFragmentManager().findFragmentById(R.id.poiFragment);
        poiFragment.setPoiFragmentListener(MainActivity.this);
        poiFragment.setLargeMap(largeMap);

        // map tools
        mapTools = (MapTools) getSupportFragmentManager().findFragmentById(R.id.mapTools);
        mapTools.setMapToolsListener(new MapTools.MapToolsListener() {
            @Override
            public void toggleLocationMode() {
                if (!locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWALL)) {
                    if (locationmode.equals(ApplicationState.LOCATIONMODE.NOFOLLOW)) {
                        if (currentPosition != null) {
                            if (!state.equals(ApplicationState.STATE.NAVIGATION) && !state.equals(ApplicationState.STATE.NAVIGATION_PIP) && !state.equals(ApplicationState.STATE.NAVIGATION_FINISHED) && currentPosition.getSpeed() < 1) {
                                // not navigating and standing still: fly the camera to the current location
                                if (state.equals(ApplicationState.STATE.NOSTATE) || state.equals(ApplicationState.STATE.NOSTATE_PIP)) {
                                    if (isDriving) {
                                        int mh = largeMap.getView().getHeight() - (largeMap.getView().getHeight() / 4);
                                        int w = 0;
                                        if (state.equals(ApplicationState.STATE.NOSTATE_PIP) && pipMap != null) {
                                            w = pipMap.getWidth();
                                        } else if (state.equals(ApplicationState.STATE.SEARCH)) {
                                            mh = searchFragment.getView().getHeight();
                                        }

                                        largeMap.camera.setPadding(new Camera.Padding(0, mh, w, 0));
                                    } else {
                                        int w = 0;
                                        int mh = 0;
                                        if (state.equals(ApplicationState.STATE.NOSTATE_PIP) && pipMap != null) {
                                            w = pipMap.getWidth();
                                            mh = largeMap.getView().getHeight() - (largeMap.getView().getHeight() / 4);
                                        } else if (state.equals(ApplicationState.STATE.SEARCH)) {
                                            mh = searchFragment.getView().getHeight();
                                        }

                                        largeMap.camera.setPadding(new Camera.Padding(0, mh, w, 0));
                                    }
                                }

                                double flyzoom = 14;
                                double flytilt = 0;
                                if (largeMap.map.getCameraPosition().zoom > 17.5) {
                                    flyzoom = 18.5;
                                    flytilt = 68;
                                }

                                mapTools.toggleMyLocation(true);

                                Camera.Position p = new Camera.Position(currentPosition);
                                p.setZoom(flyzoom);
                                p.setTilt(flytilt);

                                largeMap.camera.cancelCameras();
                                largeMap.camera.flyToLocation(p, 2000, new MapboxMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                    }

                                    @Override
                                    public void onFinish() {
                                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                        locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;
                                        largeMap.showStreetName();
                                        mapTools.toggleMyLocation(true);

                                        if (largeMap.camera.getPosition().getZoom() > 17.5) {
                                            hd = true;
                                        } else {
                                            hd = false;
                                        }

                                        setHDMode(hd);

                                        mapTools.btnIncident.setVisibility(View.GONE);
                                        mapTools.myLocation.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else if ((!state.equals(ApplicationState.STATE.NAVIGATION) && !state.equals(ApplicationState.STATE.NAVIGATION_PIP) && !state.equals(ApplicationState.STATE.NAVIGATION_FINISHED)) || !(currentPosition.getSpeed() < 1)) {
                                locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;

                                mapTools.toggleMyLocation(true);
                                largeMap.showStreetName();

                                mapTools.btnIncident.setVisibility(View.GONE);
                                mapTools.myLocation.setVisibility(View.VISIBLE);


                                if (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_PIP)) {
                                    isDriving = true;
                                    navigationController.resetAutoZoom();
                                    navigationController.updateLocationmode();

                                    mapTools.btnLR.setVisibility(View.VISIBLE);
                                    mapTools.btnPip.setVisibility(View.VISIBLE);
                                    mapTools.btnIncident.setVisibility(View.GONE);
                                    mapTools.myLocation.setVisibility(View.VISIBLE);
                                }

                                // set the padding
                                if (isDriving) {
                                    int mh = largeMap.getView().getHeight() - (largeMap.getView().getHeight() / 4);
                                    int w = 0;
                                    int nh = 0;
                                    int bh = 0;
                                    if (state.equals(ApplicationState.STATE.NAVIGATION_PIP) && pipMap != null) {
                                        w = pipMap.getWidth();

                                        nh = navigationSheetFragment.getView().getHeight();
                                        bh = nh - 100;

                                    } else if (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_FINISHED)) {
                                        nh = navigationSheetFragment.getView().getHeight();
                                        bh = nh - 100;
                                    } else if (state.equals(ApplicationState.STATE.NAVIGATION_SEARCH)) {
                                        bh = navigationSheetFragment.getView().getHeight();
                                        mh = searchFragment.getView().getHeight();
                                    } else if (state.equals(ApplicationState.STATE.NOSTATE_PIP)) {
                                        w = pipMap.getWidth();
                                    }

                                    largeMap.hideCompass();
                                    largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, bh), 300, new DecelerateInterpolator());
                                } else {
                                    int w = 0;
                                    int mh = 0;
                                    int nh = 0;
                                    int bh = 0;

                                    if (state.equals(ApplicationState.STATE.NAVIGATION_PIP) && pipMap != null) {
                                        w = pipMap.getWidth();
                                        mh = largeMap.getView().getHeight() - (largeMap.getView().getHeight() / 4);

                                        nh = navigationSheetFragment.getView().getHeight();
                                        bh = nh - 100;

                                    } else if (state.equals(ApplicationState.STATE.NAVIGATION_SEARCH)) {
                                        bh = navigationSheetFragment.getView().getHeight();
                                        mh = searchFragment.getView().getHeight();

                                    } else if (state.equals(ApplicationState.STATE.NAVIGATION) || state.equals(ApplicationState.STATE.NAVIGATION_FINISHED)) {
                                        nh = navigationSheetFragment.getView().getHeight();
                                        bh = nh - 100;
                                    } else if (state.equals(ApplicationState.STATE.NOSTATE_PIP)) {
                                        w = pipMap.getWidth();
                                    } else if (state.equals(ApplicationState.STATE.SEARCH)) {
                                        mh = searchFragment.getView().getHeight();

                                    }

                                    largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, bh), 300, new DecelerateInterpolator());
                                }
                            } else {
                                flyToNavigation();
                            }
                        }
                    } else if (locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWLOCATION)) {
                        locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;
                        largeMap.showStreetName();
                        mapTools.btnIncident.setVisibility(View.GONE);
                        mapTools.myLocation.setVisibility(View.VISIBLE);

                        navigationController.resetAutoZoom();
                        navigationController.updateLocationmode();
                    }
                }
            }

            @Override
            public void togglePIP() {
                togglePip();
            }

            @Override
            public void toggleLR() {
                if (mapTools != null && mapTools.buttonsLocked) {
                    int upgrade_click_count = MainActivity.this.preferenceHelper.getIntSettingsValue("upgrade_click_count");

                    if (upgrade_click_count == 0) {
                        mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                        fragmentUpgrade.show();
                    }

                    if (upgrade_click_count == 9) {
                        upgrade_click_count = 0;
                    } else {
                        upgrade_click_count++;
                    }

                    MainActivity.this.preferenceHelper.setIntSettingValue("upgrade_click_count", upgrade_click_count);
                }

                toggleMainLR();
            }

            @Override
            public void toggleIncidents() {
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                incidentOptionFragment.show();
                mapTools.hide();
            }

            @Override
            public void onLockedPIPToggle() {
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                fragmentUpgrade.show();
            }

            @Override
            public void onLockedLRToggle() {
            }

            @Override
            public void onPoiLocation() {
                if (poiFragment.isVisible() && poiFragment.searchResult != null) {
                    adjustPoiMapPadding(poiFragment.searchResult);
                }
            }
        });

        // search fragment
        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.searchFragment);
        searchFragment.setSearchFragmentListener(this);
        searchFragment.setMapTools(mapTools);

        // navigation fragments and controllers
        navigationTopProgress = (NavigationTopProgress) getSupportFragmentManager().findFragmentById(R.id.navigationTopProgress);
        navigationSheetFragment = (NavigationSheetFragment) getSupportFragmentManager().findFragmentById(R.id.navigationSheetFragment);
        navigationSheetFragment.setMainActivity(this);

        navigationController = new NavigationController(MainActivity.this);
        navigationController.setNavigationSheetFragment(navigationSheetFragment);
        navigationController.setNavigationTopProgress(navigationTopProgress);

        // route selection fragments
        routeSelectionBottomBar = (RouteSelectionBottomBar) getSupportFragmentManager().findFragmentById(R.id.routeSelectionBottomBar);
        routeSelectionFragment = (RouteSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.routeSelectionFragment);
        routeSelectionFragment.setRouteSelectionBottomBar(routeSelectionBottomBar);
        routeSelectionFragment.setListener(new RouteSelectionFragment.Listener() {
            @Override
            public void onNeedShowPOIScreen(boolean isSource) {

                switch (state) {
                    case ROUTE_SELECTION:
                        // close route selection fragment
                        routeSelectionFragment.hide();
                        // clear navigation items – destination / source / stops
                        largeMap.clearNavMarkers();
                        // clear routelines
                        navigationController.clearRoutes();
                        // revert to no state
                        state = ApplicationState.STATE.NOSTATE;
                        // show searchbar
                        toggleSearchBar();
                        searchFragment.setSearchType(SearchFragment.SearchType.NORMAL);
                        // reset map-tools
                        mapTools.reset();
                        mapTools.show();

                        Camera.Position p = new Camera.Position(currentPosition);
                        p.setZoom(14);
                        p.setTilt(0);

                        // force my location to true
                        mapTools.toggleMyLocation(true);

                        // move camera back to location
                        int h = searchFragment.getView().getHeight();

                        largeMap.camera.cancelCameras();
                        largeMap.camera.cancelPaddingAnimator();
                        largeMap.camera.setPadding(new Camera.Padding(0, h, 0, 0));
                        largeMap.camera.flyToLocation(p, 2000, new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                            }

                            @Override
                            public void onFinish() {
                                locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;

                                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                mapTools.btnIncident.setVisibility(View.GONE);
                                mapTools.myLocation.setVisibility(View.VISIBLE);
                                largeMap.showStreetName();
                            }
                        });
                        break;
                }
            }

            @Override
            public void onLocationSelected(SearchFragment.SearchType searchType, SearchResultMarkerInfo searchResultMarkerInfo) {

                switch (state) {
                    case ROUTE_SELECTION:
                        routeSelectionFragment.hide();
                        state = ApplicationState.STATE.ROUTE_SELECTION;
                        toggleSearchBar();
                        searchFragment.setSearchType(searchType);

                        int h = searchFragment.getView().getHeight();

                        largeMap.camera.cancelCameras();
                        largeMap.camera.cancelPaddingAnimator();
                        largeMap.camera.setPadding(new Camera.Padding(0, h, 0, 0));

                        if (searchResultMarkerInfo.navigationItem != null) {

                            com.selsatec.app.google.places.Location ll;
                            if (searchResultMarkerInfo.navigationItem.placesResult != null && searchResultMarkerInfo.navigationItem.placesResult.getGeometry() != null) {
                                ll = searchResultMarkerInfo.navigationItem.placesResult.getGeometry().getLocation();
                            } else {
                                ll = new com.selsatec.app.google.places.Location();
                                ll.setLng(searchResultMarkerInfo.getLongitude());
                                ll.setLat(searchResultMarkerInfo.getLatitude());
                            }

                            Camera.Position p = new Camera.Position();
                            p.setLatitude(ll.getLat());
                            p.setLongitude(ll.getLng());
                            p.setZoom(14);
                            p.setTilt(0);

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
                        }
                        break;
                }
            }

            @Override
            public void onRouteTypeSelected(RouteOptionButton.RouteOptionType type) {
                locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                largeMap.hideStreetName();
                mapTools.toggleMyLocation(false);

                DirectionsRoute route = navigationController.highlightRoute(type, largeMap, "large-map");
                if (route != null) {
                    final LatLngBounds.Builder llb = new LatLngBounds.Builder();
                    LineString lineString = LineString.fromPolyline(route.geometry(), 6);
                    List<Point> ls = lineString.coordinates();

                    for (int x = 0; x < ls.size(); x++) {
                        Point p = ls.get(x);
                        llb.include(new LatLng(p.latitude(), p.longitude()));
                    }

                    // fly the camera to the location
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int h;
                                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    h = routeSelectionFragment.getView().getHeight();
                                } else {
                                    h = 0;
                                }

                                int bh = routeSelectionBottomBar.getView().getHeight();
                                int padding = getResources().getDimensionPixelSize(R.dimen.dimen_48);
                                int padding24 = getResources().getDimensionPixelSize(R.dimen.dimen_24);

                                int i1;
                                if (orientation != Configuration.ORIENTATION_PORTRAIT) {

                                    i1 = routeSelectionFragment.getView().getWidth();
                                } else {
                                    i1 = 0;
                                }

                                Camera.Padding p = new Camera.Padding(padding24, padding, padding24, padding24);
                                Camera.Position po = new Camera.Position();
                                po.setTilt(0);
                                po.setBearing(0);

                                largeMap.camera.cancelCameras();
                                largeMap.camera.cancelPaddingAnimator();
                                largeMap.camera.setPadding(p);

                                largeMap.camera.setPosition(po);

                                largeMap.camera.flyToLocation(llb, new Camera.Padding(i1, h, 0, bh), 2000, new MapboxMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                    }

                                    @Override
                                    public void onFinish() {
                                        largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }, 100);
                }
            }

            @Override
            public void onShowRouteInfoFragment(RouteOptionButton.RouteOptionType type, DirectionsRoute routeInfo) {
                routeInfoFragment.aryLegStep.clear();

                // The panel hands over the last route it showed (the alternative whenever there is
                // one); the steps listed are those of the selected option's route.
                DirectionsRoute selected = navigationController.highlightRoute(routeSelectionFragment.getSelectedRoute(), largeMap, "large-map");
                ArrayList<LegStep> tempAryLegStep = new ArrayList<>();
                for (RouteLeg rl : (selected != null ? selected : routeInfo).legs()) {
                    tempAryLegStep.addAll(rl.steps());
                }

                routeInfoFragment.setAryLegStep(tempAryLegStep);
                routeInfoFragment.show();

                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onStopsChanged(ArrayList<SearchResultMarkerInfo> aryMarkerInfo) {
                String navProfile = MainActivity.this.preferenceHelper.getStringSettingsValue("nav_profile");

                if (navProfile.trim().equals("")) {
                    navProfile = DirectionsCriteria.PROFILE_DRIVING;
                }

                onNavTypeChanged(navProfile);


                ArrayList<Point> points = new ArrayList<>();
                for (int x = 0; x < aryMarkerInfo.size(); x++) {
                    SearchResultMarkerInfo si = aryMarkerInfo.get(x);
                    points.add(Point.fromLngLat(si.getLongitude(), si.getLatitude()));
                }

                //clear other routes and points and recalculate
                routeSelectionFragment.toggleRobButtons(false);
                navigationController.getRoute(points, null);
                updateRouteMarkers(aryMarkerInfo);
            }

            @Override
            public void onStartPressed() {
                routeSelectionFragment.hide();
                topBar.reset();
                topBar.show();

                mapTools.reset();
                mapTools.show();

                locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;
                mapTools.toggleMyLocation(true);
                largeMap.hideCompass();

                mapTools.btnLR.setVisibility(View.VISIBLE);
                mapTools.btnPip.setVisibility(View.VISIBLE);
                mapTools.btnIncident.setVisibility(View.GONE);
                mapTools.myLocation.setVisibility(View.VISIBLE);

                state = ApplicationState.STATE.NAVIGATION;
                largeMap.showStreetName();

                int w = 0;
                if (pipMap != null) {
                    w = pipMap.getWidth();
                }

                int nh = navigationSheetFragment.getView().getHeight();
                int mh = largeMap.getView().getHeight() - (largeMap.getView().getHeight() / 4);

                switch (state) {
                    case NAVIGATION_PIP:
                        largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, nh - 100), 300, new DecelerateInterpolator());
                        break;
                    case NAVIGATION:
                        largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, 0, nh - 100), 300, new DecelerateInterpolator());
                        break;
                }

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    navigationController.zoomAdjustment = 0;
                } else {
                    navigationController.zoomAdjustment = -0.5;
                }

                navigationController.updateState();
                navigationController.startNavigation(routeSelectionFragment.getSelectedRoute());
                navigationBottomButtons.show(true, 8300);

                navigationController.clearOtherRoutes(routeSelectionFragment.getSelectedRoute());
                navigationController.setDestination(routeSelectionFragment.aryMarkerInfo.get(routeSelectionFragment.aryMarkerInfo.size() - 1));

                largeMap.trafficPlugin.setVisibility(false);
            }

            @Override
            public void onTrafficToggled() {
                trafficEnabled = !trafficEnabled;

                if (!state.equals(ApplicationState.STATE.NAVIGATION) &&
                        !state.equals(ApplicationState.STATE.NAVIGATION_PIP) &&
                        !state.equals(ApplicationState.STATE.NAVIGATION_FINISHED) &&
                        !state.equals(ApplicationState.STATE.NAVIGATION_SEARCH) &&
                        !state.equals(ApplicationState.STATE.NAVIGATION_SEARCH_POI)) {
                    largeMap.setTrafficVisible(trafficEnabled);
                }

                routeSelectionBottomBar.setTrafficEnabled(trafficEnabled);
                sideBar.trafficSwitch.setChecked(trafficEnabled);
            }
        });

        recentHistoryFragment = (RecentHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.recentHistoryFragment);
        searchFragment.setRecentHistoryFragment(recentHistoryFragment);

        fragmentUpgrade = (FragmentUpgrade) getSupportFragmentManager().findFragmentById(R.id.fragmentUpgrade);
        fragmentUpgrade.setFragmentUpgradeListener(new FragmentUpgrade.FragmentUpgradeListener() {
            @Override
            public void onClose() {
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                fragmentUpgrade.hide();
            }

            @Override
            public void onPurchase() {
                if (iABready) {
                    try {
                        iabHelper.launchSubscriptionPurchaseFlow(MainActivity.this, "monthly_subscription_99_default", 333, new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                if (!result.isFailure() && result.isSuccess()) {
                                    if (info.getSku().equals("monthly_subscription_99_default")) {


                                        userSubscription.updateSubscription("premium", info.getOrderId(), false);

                                        userPlan = PREMIUM_PLAN;
                                        sideBar.setPlanDetails("premium", new Date());
                                    }
                                }
                            }
                        }, "");

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();

                    }
                }
            }
        });

        earnPointsFragment = (EarnPointsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentEarnPoints);
        earnPointsFragment.setEarnPointsFragmentListener(new EarnPointsFragment.EarnPointsFragmentListener() {
            @Override
            public void onClose() {
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                earnPointsFragment.hide();
            }
        });

        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        settingsFragment.setSettingsLisenter(new SettingsFragment.SettingsLisenter() {
            @Override
            public void onModeChanged(int performanceMode) {
                largeMap.setBuildingVisible(performanceMode == 1 || performanceMode == 2);

                switch (performanceMode) {
                    case 0:
                        largeMap.mapView.setFPS(30);
                        if (pipMap != null) {
                            pipMap.mapView.setFPS(30);
                        }
                        break;
                    case 1:
                        largeMap.mapView.setFPS(50);
                        if (pipMap != null) {
                            pipMap.mapView.setFPS(50);
                        }
                        break;
                    case 2:
                        largeMap.mapView.setFPS(-1);
                        if (pipMap != null) {
                            pipMap.mapView.setFPS(-1);
                        }
                        break;
                }
            }

            @Override
            public void onAccountInfoChanged(String name) {
                userDetails.updateName(name);

                sideBar.setUserName(name);
            }

            @Override
            public void onUnitChanged(int unit) {

            }

            @Override
            public void onCarChanged() {
                if (shopFragment != null) {
                    shopFragment.show();
                }
            }

            @Override
            public void onClose() {
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                settingsFragment.hide();
            }

            @Override
            public void onAddressReset(final String type) {
                settingsFragment.hide();
                state = ApplicationState.STATE.POI_ADD_HOMEWORK;

                toggleSearchBar();
                if (type.equals("home")) {
                    searchFragment.setSearchType(SearchFragment.SearchType.HOME);
                } else {
                    searchFragment.setSearchType(SearchFragment.SearchType.WORK);
                }

                int h = searchFragment.getView().getHeight();

                largeMap.camera.cancelCameras();
                largeMap.camera.cancelPaddingAnimator();
                largeMap.camera.animatePadding(new Camera.Padding(0, h, 0, 0));
            }

            @Override
            public void toggleOverlays() {
                mapOverlays.show();
            }

            @Override
            public void toggleMapMode(boolean nightmode) {
                toggleNightModeTheme(nightmode);
            }

            @Override
            public void toggleNavigationSettings() {
                navigationOptions.show();
            }

            @Override
            public void pulseToggle(boolean isChecked) {
                if (largeMap != null && largeMap.locationLayer != null) {
                    if (largeMap.locationLayer.pulse != null) {
                        if (isChecked) {
                            largeMap.locationLayer.pulse.setOpacity(1f);
                        } else {
                            largeMap.locationLayer.pulse.setOpacity(0f);
                        }
                    }
                }
                if (pipMap != null && pipMap.locationLayer != null) {
                    if (pipMap.locationLayer.pulse != null) {
                        if (isChecked) {
                            pipMap.locationLayer.pulse.setOpacity(1f);
                        } else {
                            pipMap.locationLayer.pulse.setOpacity(0f);
                        }
                    }
                }
            }
        });

        incidentOptionFragment = (IncidentOptionFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentIncidentOptions);
        incidentOptionFragment.setIncidentListener(new IncidentOptionFragment.IncidentListener() {
            @Override
            public void onClose() {
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                mapTools.show();
            }

            @Override
            public void addIncident(String type, String side) {
                incidents.addNewIncident(sideBar.getUserName(), type, side, currentPosition, new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        checkIncidents(true);

                        passiveUserPointsUpdate(25, false);
                    }
                }, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
            }
        });

        incidentFragment = (IncidentFragment) getSupportFragmentManager().findFragmentById(R.id.incidentFragment);
        incidentFragment.setIncidentListener(new IncidentFragment.IncidentListener() {
            @Override
            public void onBack() {
                onBackPressed();
            }

            @Override
            public void onThumbsUp(String id) {
                incidents.thumbsUp(id);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkIncidents(true);
                    }
                }, 500);
            }
        });

        routeInfoFragment = (RouteInfoFragment) getSupportFragmentManager().findFragmentById(R.id.routeInfoFragment);
        routeInfoFragment.setRouteInfoListener(new RouteInfoFragment.RouteInfoListener() {
            @Override
            public void onBack() {
                mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                routeInfoFragment.hide();
            }
        });

        navigationBottomButtons = (NavigationBottomButtons) getSupportFragmentManager().findFragmentById(R.id.navTools);
        navigationBottomButtons.setNavigationBottomButtonListener(new NavigationBottomButtons.NavigationBottomButtonListener() {
            @Override
            public void onExitPressed() {
                if (state.equals(ApplicationState.STATE.NAVIGATION_FINISHED)) {
                    onBackPressed();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle(getString(R.string.alert));
                    alertDialog.setMessage(getString(R.string.exit_nav));

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    navigationController.endNavigation();
                                    navigationBottomButtons.hide();
                                    if (searchFragment.isVisible) {

                                        searchFragment.hide();
                                        state = ApplicationState.STATE.NOSTATE;
                                    }
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });

        mapOverlays = (MapOverlays) getSupportFragmentManager().findFragmentById(R.id.overlaysFragment);
        mapOverlays.setMapoverlayListener(new MapOverlays.MapoverlayListener() {
            @Override
            public void onBack() {
                mapOverlays.hide();
            }

            @Override
            public void onToggled() {
                checkIncidents(true);
            }
        });

        navigationOptions = (NavigationOptions) getSupportFragmentManager().findFragmentById(R.id.navigationSettingsFragment);
        navigationOptions.setNavigationSettingsListener(new NavigationOptions.NavigationSettingsListener() {
            @Override
            public void onToggled() {

            }

            @Override
            public void onBack() {
                navigationOptions.hide();
            }
        });

        loadFreeMonth();

        loadShareApp();

        loadCongratsShare();

        loadFreeCoins();

        //endregion

        initInventory();
    }

    void adjustPoiMapPadding(SearchResult _searchResult) {

        int poiPadding = 0;
        int sidePadding = 0;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) poiPadding = poiFragment.getView().getHeight();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) sidePadding = poiFragment.getView().getWidth();

        largeMap.camera.cancelPaddingAnimator();

        largeMap.camera.setPadding(new Camera.Padding(sidePadding, 0, 0, poiPadding));

        Camera.Position myLoc = new Camera.Position();
        myLoc.setTilt(0);
        myLoc.setZoom(14);

        if (_searchResult != null && _searchResult.lat != 0 && _searchResult.lon != 0) {
            myLoc.setLatitude(_searchResult.lat);
            myLoc.setLongitude(_searchResult.lon);
        } else {
            if (_searchResult == null ||
                    _searchResult.placesResult == null ||
                    _searchResult.placesResult.getGeometry() == null) return;

            com.selsatec.app.google.places.Location myLocation = _searchResult.placesResult.getGeometry().getLocation();
            myLoc.setLatitude(myLocation.getLat());
            myLoc.setLongitude(myLocation.getLng());
        }

        myLoc.setBearing(0);

        largeMap.camera.cancelCameras();
        largeMap.camera.flyToLocation(myLoc, 2000, new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
            }

            @Override
            public void onFinish() {
                largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;

                if (largeMap.camera.getPosition().getZoom() > 17.5)
                    hd = true;
                else
                    hd = false;

                setHDMode(hd);
            }
        });

        mapTools.togglePoiLocation(true);
    }

    void checkLocationServices(boolean _reload) {

        int locationMode = -1;

        try {
            locationMode = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception ignored) {
        }

        boolean showPopup = false;
        String msg = "";

        switch (locationMode) {

            case 2:
                msg = getString(R.string.gps_error_1);
                showPopup = true;
                break;
            case 3:
                showPopup = false;
                break;
            case 1:
                msg = getString(R.string.gps_error_1);
                showPopup = true;
                break;
            case 0:showPopup = true;
            case -1:
                msg = getString(R.string.gps_error_0);
                showPopup = true;
                break;
            default:
                break;
        }

        if (showPopup) {
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(getString(R.string.gps_services));
            alertDialog.setCancelable(false);
            alertDialog.setMessage(Html.fromHtml(msg));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.fix), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.decline), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            if (_reload) {
                try {
                    locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;

                    if (largeMap != null) {
                        largeMap.showStreetName();
                        largeMap.showCompass();

                        mapTools.toggleMyLocation(true);
                    }
                } catch (Exception ignored) {
                }
            }
        }

    }

    void welcomeScreen() {
        boolean welcomeSaw = preferenceHelper.getBooleanSettingsValue("welcome_screen");

        if (!welcomeSaw) {
            preferenceHelper.setBooleanSettingValue("welcome_screen", true);

            // show welcome dialog
            android.app.FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            DialogFragment dialogFragment = new WelcomeScreen();
            dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentDialog);
            dialogFragment.show(ft, "welcome_dialog");
        }
    }

    void initInventory() {
        shopFragment = (ShopFragment) getSupportFragmentManager().findFragmentById(R.id.shopFragment);
        shopListFragment = (ShopListFragment) getSupportFragmentManager().findFragmentById(R.id.shopFragmentList);
        shopItemFragment = (ShopItemFragment) getSupportFragmentManager().findFragmentById(R.id.shopFragmentItem);

        shopFragment.setShopListFragment(shopListFragment);
        shopFragment.setUpgradeFragment(fragmentUpgrade);

        shopListFragment.setShopListListener(new ShopListFragment.ShopListListener() {
            @Override
            public void onAvatarChange(String image) {

                if (image.equals("hd")) {
                    largeMap.locationLayer.loadCarFromSettings();

                    if (pipMap != null)
                        pipMap.locationLayer.loadCarFromSettings();
                } else {
                    largeMap.locationLayer.loadArrowFromSettings();

                    if (pipMap != null)
                        pipMap.locationLayer.loadArrowFromSettings();
                }
            }

            @Override
            public void onPurchaseDollars(final ShopItem _shopItem, final ShopCategory _category) {
                if (!iABready || _shopItem == null || _shopItem.getSku().trim().equals("")) return;

                try {
                    iabHelper.launchPurchaseFlow(MainActivity.this, _shopItem.getSku(), 333,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

                                    if (result.isFailure()) {

                                    } else if (result.isSuccess()) {
                                        if (purchase.getSku().equals(_shopItem.getSku())) {

                                            // consumable purchase: coins (5) or subscription days (4)
                                            if (_category.getType() == 5 || _category.getType() == 4) {

                                                if (_category.getType() == 5) {
                                                    userPurchases.addNewPurchase(_shopItem.getSku(), "dollars", _shopItem.getCostDollars(), purchase.getOrderId(), new OnSuccessListener<DocumentReference>() {
                                                        @Override
                                                        public void onSuccess(DocumentReference documentReference) {
                                                            Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();
                                                            passiveUserPointsUpdate(_shopItem.coinsToAdd, true);
                                                        }
                                                    }, new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {

                                                        }
                                                    });

                                                } else if (_category.getType() == 4) {
                                                    userPurchases.addNewPurchase(_shopItem.getSku(), "dollars", _shopItem.getCostDollars(), purchase.getOrderId(), new OnSuccessListener<DocumentReference>() {
                                                        @Override
                                                        public void onSuccess(DocumentReference documentReference) {
                                                            userDetails.addXDays(_shopItem.daysToAdd, new OnCompleteListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                                    alertDialog.setTitle(getString(R.string.alert));
                                                                    alertDialog.setMessage(getString(R.string.something_went_wrong));
                                                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.dismiss();
                                                                                }
                                                                            });
                                                                    alertDialog.show();
                                                                }
                                                            }, new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();
                                                                    refreshUserSubscription();
                                                                }
                                                            });

                                                        }
                                                    }, new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {

                                                        }
                                                    });

                                                }

                                                try {
                                                    ArrayList<String> product_skuIdsList = new ArrayList<String>();
                                                    product_skuIdsList.add(_shopItem.getSku());
                                                    iabHelper.queryInventoryAsync(true, null, product_skuIdsList, new IabHelper.QueryInventoryFinishedListener() {
                                                        @Override
                                                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                                            try {
                                                                iabHelper.consumeAsync(inv.getPurchase(_shopItem.getSku()), null);
                                                            } catch (Exception ignored) {

                                                            }

                                                        }
                                                    });
                                                } catch (Exception ignored) {
                                                }


                                            } else {

                                                userPurchases.addNewPurchase(_shopItem.getSku(), "dollars", _shopItem.getCostDollars(), purchase.getOrderId(), new OnSuccessListener<DocumentReference>() {
                                                    @Override
                                                    public void onSuccess(DocumentReference documentReference) {

                                                    }
                                                }, new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {

                                                    }
                                                });

                                                Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();

                                                _shopItem.setPurchased(true);

                                                shopItemFragment.setShopItem(_shopItem, (int) sideBar.currentPoints);
                                                shopListFragment.shopItemAdapter.notifyDataSetChanged();
                                            }

                                        }

                                    }

                                }
                            }, "");
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPurchaseCoins(final ShopItem _shopItem, final ShopCategory _category) {
                if (sideBar.currentPoints >= _shopItem.getCostCoins()) {

                    userPurchases.addNewPurchase(_shopItem.getSku(), "coins", _shopItem.getCostCoins(), "", new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {

                            userDetails.updatePoints(-(int) _shopItem.getCostCoins(), new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful()) {

                                        shopItemFragment.setShopItem(_shopItem, (int) sideBar.currentPoints);

                                        if (_category.getType() == 4) {

                                            // 4 - subscriptions

                                            userDetails.addXDays(_shopItem.daysToAdd, new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                                    alertDialog.setTitle(getString(R.string.alert));
                                                    alertDialog.setMessage(getString(R.string.something_went_wrong));
                                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    alertDialog.show();
                                                }
                                            }, new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                                    // refresh user details, then the subscription
                                                    refreshUserDetails(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();
                                                            refreshUserSubscription();
                                                        }
                                                    });

                                                }
                                            });

                                        } else {
                                            Toast.makeText(getApplicationContext(), "Successful!", Toast.LENGTH_LONG).show();

                                            _shopItem.setPurchased(true);
                                            shopItemFragment.setShopItem(_shopItem, (int) sideBar.currentPoints);

                                            shopListFragment.shopItemAdapter.notifyDataSetChanged();

                                            refreshUserDetails();
                                        }
                                    }
                                }
                            });
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
                }
            }
        });

        shopListFragment.setShopItemFragment(shopItemFragment);
    }

    void loadFreeCoins() {
        fragmentFreeCoins = (FragmentFreeCoins) getSupportFragmentManager().findFragmentById(R.id.fragmentFreeCoins);

        fragmentFreeCoins.setFragmentFreeCoinsListener(new FragmentFreeCoins.FragmentFreeCoinsListener() {
            @Override
            public void onClose() {
                fragmentFreeCoins.hide();
            }

            @Override
            public void onMore() {
                fragmentFreeCoins.hide();

                fragmentUpgrade.hidePurchaseButton();
                fragmentUpgrade.show();
            }
        });
    }

    void loadCongratsShare() {
        fragmentFreeMonthShareApp = (FragmentFreeMonthShareApp) getSupportFragmentManager().findFragmentById(R.id.fragmentShareAppCongrats);

        fragmentFreeMonthShareApp.setFragmentUpgradeShareAppListener(new FragmentFreeMonthShareApp.FragmentFreeMonthShareAppListener() {
            @Override
            public void onClose() {
                fragmentFreeMonthShareApp.hide();
            }

            @Override
            public void onMore() {
                fragmentFreeMonthShareApp.hide();

                fragmentUpgrade.hidePurchaseButton();
                fragmentUpgrade.show();
            }
        });
    }

    void loadShareApp() {
        fragmentShareApp = (FragmentShareApp) getSupportFragmentManager().findFragmentById(R.id.fragmentShareApp);

        fragmentShareApp.setFragmentShareAppListener(new FragmentShareApp.FragmentShareAppListener() {
            @Override
            public void onClose() {
                fragmentShareApp.hide();
            }

            @Override
            public void onMore() {

            }
        });
    }

    void loadFreeMonth() {
        fragmentFreeMonth = (FragmentFreeMonth) getSupportFragmentManager().findFragmentById(R.id.fragmentFreeMonth);

        fragmentFreeMonth.setFragmentUpgradeListener(new FragmentFreeMonth.FragmentFreeMonthListener() {
            @Override
            public void onClose() {
                fragmentFreeMonth.hide();
            }

            @Override
            public void onMore() {
                fragmentFreeMonth.hide();

                fragmentUpgrade.hidePurchaseButton();
                fragmentUpgrade.show();
            }
        });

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
                        GPS_PERMISSIONS);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        GPS_PERMISSIONS);
            }
        }else
        {
            init();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GPS_PERMISSIONS: {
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


    /**
     * Switches each state to its _PIP counterpart and back. From NOSTATE nothing changes until a
     * position is known. Any exception ends the toggle silently; state is assigned before the UI
     * calls, so it keeps its new value if a later step throws.
     */
    void _togglePip(){

        try
        {
            // Sizes are read before the switch. A fragment without a view throws here, and the
            // catch below ends the whole toggle.
            int w = pipMap.getWidth();
            int nh = navigationSheetFragment.getView().getHeight();
            // This is three quarters of the large map height, using integer division. For example,
            // a height of 1601 gives 1601 - 400 = 1201.
            int mh = largeMap.getView().getHeight() - (largeMap.getView().getHeight() / 4);

            switch (state) {

                case NOSTATE:
                    if (currentPosition != null) {

                        state = ApplicationState.STATE.NOSTATE_PIP;

                        // hd decides whether toggleMainLR runs or the HD mode is applied again.
                        if (!hd) {
                            toggleMainLR();
                        } else {
                            setHDMode(hd);
                        }

                        pipMap.camera.setPosition(new Camera.Position(currentPosition));
                        pipMap.locationLayer.setPosition(new SelsaTecLayer.Position(currentPosition.getLatitude(), currentPosition.getLongitude(), currentPosition.getAltitude(), -currentPosition.getBearing()));
                        topBar.onTouch();
                        locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;


                        largeMap.showStreetName();
                        if (largeMap.compassVisible)
                            largeMap.showCompassNoAnimation(0.5f);

                        mapTools.toggleMyLocation(true);

                        mapTools.btnPip.setVisibility(View.VISIBLE);
                        mapTools.btnLR.setVisibility(View.VISIBLE);

                        if (locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWALL) && isDriving) {
                            mapTools.btnIncident.setVisibility(View.VISIBLE);
                            mapTools.myLocation.setVisibility(View.GONE);
                        } else {
                            mapTools.btnIncident.setVisibility(View.GONE);
                            mapTools.myLocation.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Without a known position there is nothing to show in the pip map
                    return;
                case NOSTATE_PIP:
                    state = ApplicationState.STATE.NOSTATE;

                    // Leaving pip while driving hides the compass and pads the large map by mh.
                    // Otherwise the padding returns to zero.
                    if (isDriving) {
                        largeMap.hideCompassNoAnimation(0f);
                        largeMap.camera.animatePadding(new Camera.Padding(0, mh, 0, 0), 300, new DecelerateInterpolator());
                    } else {
                        if (largeMap.compassVisible)
                            largeMap.showCompassNoAnimation(1f);
                        largeMap.camera.animatePadding(new Camera.Padding(0, 0, 0, 0), 300, new DecelerateInterpolator());
                    }

                    pipMap.hide();
                    topBar.onTouch();

                    break;
                case NAVIGATION:

                    state = ApplicationState.STATE.NAVIGATION_PIP;

                    if (!hd) {
                        toggleMainLR();
                    } else {
                        setHDMode(hd);
                    }

                    // With mh 1200 and a sheet height nh of 300, the padding is 0, 900, w, 200.
                    // The third value is the pip width, and leaving pip sets it back to 0.
                    largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, w, nh - 100), 300, new DecelerateInterpolator());

                    Camera.Position pN;
                    if (navigationController.getLocation() == null) {
                        pN = new Camera.Position(currentPosition);
                    } else {
                        pN = new Camera.Position(navigationController.getLocation());
                    }

                    pipMap.camera.setPosition(pN);
                    pipMap.locationLayer.setPosition(new SelsaTecLayer.Position(pN.getLatitude(), pN.getLongitude(), pN.getAltitude(), -pN.getBearing()));

                    pipMap.show();
                    topBar.setOpacity(0.5f);
                    navigationController.setTopBarDirection();

                    locationmode = ApplicationState.LOCATIONMODE.FOLLOWALL;

                    largeMap.showStreetName();
                    mapTools.toggleMyLocation(true);

                    mapTools.btnLR.setVisibility(View.VISIBLE);
                    mapTools.btnPip.setVisibility(View.VISIBLE);
                    if (locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWALL) && isDriving) {
                        mapTools.btnIncident.setVisibility(View.VISIBLE);
                        mapTools.myLocation.setVisibility(View.GONE);
                    } else {
                        mapTools.btnIncident.setVisibility(View.GONE);
                        mapTools.myLocation.setVisibility(View.VISIBLE);
                    }

                    navigationController.updateState();

                    break;

                case NAVIGATION_PIP:
                    state = ApplicationState.STATE.NAVIGATION;
                    largeMap.camera.animatePadding(new Camera.Padding(0, mh - nh, 0, nh - 100), 300, new DecelerateInterpolator());

                    pipMap.hide();
                    topBar.setOpacity(1f);
                    navigationController.setTopBarDirection();

                    mapTools.btnLR.setVisibility(View.VISIBLE);
                    mapTools.btnPip.setVisibility(View.VISIBLE);
                    if (locationmode.equals(ApplicationState.LOCATIONMODE.FOLLOWALL) && isDriving) {
                        mapTools.btnIncident.setVisibility(View.VISIBLE);
                        mapTools.myLocation.setVisibility(View.GONE);
                    } else {
                        mapTools.btnIncident.setVisibility(View.GONE);
                        mapTools.myLocation.setVisibility(View.VISIBLE);
                    }

                    navigationController.updateState();

                    break;
            }

            // This runs after every case, so the two navigation cases call updateState twice.
            navigationController.updateState();
        }
        catch (Exception e) {}



    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a login activity already on the stack. Below API 26 the
     * process is also ended, so nothing after this call runs there.
     */
    private void startLoginActivity() {

        Intent intent=new Intent(this,LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();

        if (Build.VERSION.SDK_INT<26) {
            System.exit(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


        if (firebaseAuth.getCurrentUser()==null){

            startLoginActivity();

        } else {

            checkPermissions();
        }

        // From API 24, CONNECTIVITY_ACTION reaches only receivers registered at runtime, so it is
        // registered here and unregistered in onStop under the same check.
        if (Build.VERSION.SDK_INT >= 24)
        {
            //register to listen for connection changes
            connectionReceiver = new ConnectionReceiver();
            registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.getInstance().setConnectionListener(this);
    }


    @Override
    protected void onStop() {
        super.onStop();


        // Location updates are kept during navigation, in or out of pip, so guidance keeps its
        // position while the activity is stopped. Otherwise the provider is released and set to
        // null, so it must be created again before the next use.
        if (!state.equals(ApplicationState.STATE.NAVIGATION_PIP) && !state.equals(ApplicationState.STATE.NAVIGATION)) {

            if (locationProvider!=null) {
                locationProvider.removeLocationEngineListener(this);
                locationProvider.removeLocationUpdates();
                locationProvider=null;
            }

        }

        if (Build.VERSION.SDK_INT >= 24)
        {
            if (connectionReceiver!=null)
                unregisterReceiver(connectionReceiver);
        }

    }


    public void refreshSubscription(){

        final ArrayList<String> product_skuIdsList=new ArrayList<>();
        product_skuIdsList.add("car_4_beetle_1");

        ArrayList<String> skuIdsList=new ArrayList<>();
        skuIdsList.add("monthly_subscription_99_default");
        skuIdsList.addAll(product_skuIdsList);

        final ArrayList<String> consumableSkus=new ArrayList<>();
        consumableSkus.add("coins_2500");
        consumableSkus.add("coins_8500");
        consumableSkus.add("coins_25000");
        consumableSkus.add("coins_100000");
        consumableSkus.add("sub_1month");
        consumableSkus.add("sub_1year");

        try {

            iabHelper.queryInventoryAsync(true, null, skuIdsList, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    if (!result.isFailure() && result.isSuccess()) {

                        if (inventory.hasPurchase("monthly_subscription_99_default") && inventory.getPurchase("monthly_subscription_99_default").isAutoRenewing()){

                            // This returns from the whole callback, so on a pass where the plan is
                            // already premium the product list and the consumables below are not
                            // handled.
                            if (userPlan.equals(PREMIUM_PLAN)) return;

                            userPlan=PREMIUM_PLAN;
                            userSubscriptionDate=new Date();

                            // Any pending sidebar retry is cancelled first, so only one is ever
                            // queued. If the sidebar is not attached, the details are posted again
                            // after 1000 ms with the counter reset.
                            if (handlerUserDetails!=null) handlerUserDetails.removeCallbacks(runnableUserDetails);

                            if (sideBar!=null && sideBar.isAdded()){
                                sideBar.setPlanDetails(userPlan, userSubscriptionDate);
                            } else {
                                handlerTimes=0;
                                handlerUserDetails=new Handler();
                                handlerUserDetails.postDelayed(runnableUserDetails, 1000);
                            }

                        } else if (inventory.hasPurchase("monthly_subscription_99_default") && !inventory.getPurchase("monthly_subscription_99_default").isAutoRenewing()){

                            // A subscription still in inventory but no longer auto-renewing moves
                            // the user back to classic. As above, an unchanged plan returns before
                            // products and consumables are handled.
                            if (userPlan.equals(CLASSIC_PLAN)) return;

                            if (userSubscriptionDate==null) userSubscriptionDate=new Date();

                            userPlan=CLASSIC_PLAN;

                            if (handlerUserDetails!=null) handlerUserDetails.removeCallbacks(runnableUserDetails);

                            if (sideBar!=null && sideBar.isAdded()){
                                sideBar.setPlanDetails(userPlan, userSubscriptionDate);
                            } else {
                                handlerTimes=0;
                                handlerUserDetails=new Handler();
                                handlerUserDetails.postDelayed(runnableUserDetails, 1000);
                            }

                            // Records the downgrade through userSubscription after the local plan
                            // has changed.
                            userSubscription.updateSubscription("classic", "", true);

                        }

                        ArrayList<String> purchased_skus=new ArrayList<>();
                        for (String _sku: product_skuIdsList){

                            // Only SKUs from the product list that are not consumable reach the
                            // shop. The list may be empty.
                            if (inventory.hasPurchase(_sku) && !consumableSkus.contains(_sku)) {
                                purchased_skus.add(_sku);
                            }

                        }

                        ArrayList<Purchase> consumablePurchases=new ArrayList<>();
                        for (String _sku: consumableSkus){

                            if (inventory.hasPurchase(_sku)) {
                                consumablePurchases.add(inventory.getPurchase(_sku));
                            }

                        }

                        // Owned consumables are consumed so they can be bought again. With a null
                        // listener the result is not observed, and exceptions are dropped.
                        if (consumablePurchases.size()>0){

                            try {
                                iabHelper.consumeAsync(consumablePurchases, null);
                            } catch (Exception e) { }

                        }

                        shopFragment.updatePurchases(purchased_skus);

                    }

                }
            });

        } catch (Exception e1) {}

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A null intent passes null data on.
        Uri data = null;
        if (intent!=null) data=intent.getData();

        processIntentData(data);

    }

    /**
     * Uses a stored referrer once. The checked flag is set in onComplete, which fires on failure
     * as well as success, so a failed attempt is never retried. A referrer ID equal to the
     * signed-in user's own ID is skipped. With no user signed in the referral is still consumed.
     */
    public void consumeReferral(){

        boolean referrerChecked=preferenceHelper.getBooleanSettingsValue("referrerChecked");
        String referrerID=preferenceHelper.getStringSettingsValue("referrerID");

        if (!referrerChecked && !referrerID.equals("")) {

            if (firebaseAuth.getCurrentUser()==null || !referrerID.equals(firebaseAuth.getCurrentUser().getUid())) {

                userReferrer.consumeReferral(referrerID, new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        preferenceHelper.setBooleanSettingValue("referrerChecked", true);

                    }
                });

            }



        }

    }


    /**
     * The pending dynamic link takes priority. Without one, the launching intent's data is used,
     * which may be null. Listeners are tied to this activity, and on failure processIntentData is
     * not called.
     */
    public void consumeDynamicLink(){

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                        Uri data=null;

                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {

                            data = pendingDynamicLinkData.getLink();

                        } else {
                            Intent i=getIntent();
                            if (i!=null) data=i.getData();
                        }

                        processIntentData(data);

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {}
                });

    }

    void processIntentData(Uri data) {
        if (data != null) {

            String location = data.getQueryParameter("location");
            String google_place_id = data.getQueryParameter("gpid");
            String name = data.getQueryParameter("title");
            String address = data.getQueryParameter("address");
            String type = data.getQueryParameter("type");
            String id = data.getQueryParameter("id");
            String user_id = data.getQueryParameter("uid");
            String _source;

            if (type != null) {
                // Process referral link
                if (type.equals("referrer")) {
                    if (id != null) {
                        // Check that user is not referring self
                        if (firebaseAuth.getCurrentUser() == null || !id.equals(firebaseAuth.getCurrentUser().getUid())) {
                            userReferrer.consumeReferral(id, new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                }
                            });
                        }
                    }
                    // Process routecheck
                } else if (type.equals("routecheck")) {

                    int locationCheck = checkDistancesToHomeWork(routeCheck());

                    if (locationCheck == 1 || locationCheck == 2) {
                        state = ApplicationState.STATE.POI;

                        if (locationCheck == 1) {
                            SearchResult navigationItem = searchFragment.getHomeAddress();
                            navigationItem.type = "home";
                            poiNavigate(navigationItem);
                        } else {
                            SearchResult navigationItem = searchFragment.getWorkAddress();
                            navigationItem.type = "work";
                            poiNavigate(navigationItem);
                        }

                    } else if (locationCheck == -2) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle(this.getString(R.string.gps_services));
                        alertDialog.setMessage(this.getString(R.string.gps_missing));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.lr_btn_search_try_again),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        processIntentData(data);
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }

                } else if (type.equals("addpoints")) {
                    String points = data.getQueryParameter("amount");
                    String campaign = data.getQueryParameter("campaign");

                    if (points != null && campaign != null) {
                        campaign = "campaign_" + campaign;

                        // Do nothing campaign already processed
                        if (preferenceHelper.getBooleanSettingsValue(campaign)) {

                        } else {
                            int amount;
                            try {
                                amount = Integer.parseInt(points);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            preferenceHelper.setBooleanSettingValue(campaign, true);
                            passiveUserPointsUpdate(amount, false);
                            fragmentFreeCoins.setValue(amount);
                            fragmentFreeCoins.show();
                        }

                    }

                } else if (type.equals("shareapp")) {
                    fragmentShareApp.shareLink = sideBar.shareLink;
                    fragmentShareApp.show();
                } else {
                    // Process location
                    if (location != null) {

                        String[] loc = location.split(",");

                        if (loc.length == 2 && !loc[0].trim().equals("") && !loc[1].trim().equals("")) {

                            if (name == null) {
                                name = this.getString(R.string.incident);
                            }

                            if (address == null) {
                                address = location;
                            }

                            SearchResult searchResult = new SearchResult(name, address);
                            try {
                                searchResult.lat = Double.parseDouble(loc[0]);
                                searchResult.lon = Double.parseDouble(loc[1]);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            searchResult.currentLocation = new com.google.android.gms.maps.model.LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());

                            SearchResultMarkerInfo smi = new SearchResultMarkerInfo(searchResult.lat, searchResult.lon);
                            smi.navigationItem = searchResult;
                            smi.googlePlaceId = google_place_id;
                            smi.name = name;
                            smi.type = type;
                            smi.address = address;
                            smi.id = id;
                            smi.user_id = user_id;
                            smi.setLatitude(searchResult.lat);
                            smi.setLongitude(searchResult.lon);

                            com.google.android.gms.maps.model.LatLng latlng = new com.google.android.gms.maps.model.LatLng(searchResult.lat, searchResult.lon);

                            topBar.btnBack.setVisibility(View.VISIBLE);
                            topBar.btnSideBar.setVisibility(View.GONE);
                            topBar.btnSearch.setVisibility(View.GONE);
                            mapTools.btnPip.setVisibility(View.GONE);
                            mapTools.myLocation.setVisibility(View.GONE);
                            mapTools.btnIncident.setVisibility(View.GONE);
                            topBar.show();
                            state = ApplicationState.STATE.INCIDENT;
                            locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
                            largeMap.hideStreetName();

                            mapTools.toggleMyLocation(false);

                            _source = "";
                            if (firebaseAuth.getCurrentUser() != null) {
                                _source = firebaseAuth.getCurrentUser().getUid();
                            }

                            incidentFragment.loadIncident(smi, currentPosition, _source);
                            incidentFragment.show();

                            if (incidentRunnable != null) {
                                incidentHandler.removeCallbacks(incidentRunnable);
                            }
                            incidentRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    int h = incidentFragment.getView().getHeight();

                                    largeMap.camera.cancelPaddingAnimator();
                                    largeMap.camera.setPadding(new Camera.Padding(0, 0, 0, h));

                                    Camera.Position targetPosition = new Camera.Position();
                                    targetPosition.setTilt(0);
                                    targetPosition.setZoom(14);
                                    targetPosition.setLatitude(smi.getLatitude());
                                    targetPosition.setLongitude(smi.getLongitude());
                                    targetPosition.setBearing(0);

                                    largeMap.camera.cancelCameras();
                                    largeMap.camera.flyToLocation(targetPosition, 2000, new MapboxMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                            largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                        }

                                        @Override
                                        public void onFinish() {
                                            largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                        }
                                    });
                                }
                            };
                            incidentHandler.postDelayed(incidentRunnable, 100);
                        }
                    }
                }
            } else if (google_place_id != null) {
                // Process location
                if (location != null) {

                    String[] loc = location.split(",");

                    if (loc.length == 2 && !loc[0].trim().equals("") && !loc[1].trim().equals("")) {

                        if (name == null) {
                            name = this.getString(R.string.custom_location);
                        }

                        if (address == null) {
                            address = location;
                        }

                        SearchResult searchResult = new SearchResult(name, address);
                        try {
                            searchResult.lat = Double.parseDouble(loc[0]);
                            searchResult.lon = Double.parseDouble(loc[1]);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        searchResult.currentLocation = new com.google.android.gms.maps.model.LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());

                        final SearchResultMarkerInfo smi = new SearchResultMarkerInfo(searchResult.lat, searchResult.lon);
                        smi.navigationItem = searchResult;
                        smi.googlePlaceId = google_place_id;
                        smi.name = name;
                        smi.address = address;
                        smi.setLatitude(searchResult.lat);
                        smi.setLongitude(searchResult.lon);

                        final com.google.android.gms.maps.model.LatLng latlng = new com.google.android.gms.maps.model.LatLng(searchResult.lat, searchResult.lon);
                        searchFragment.getPlaceAndDistance(smi, latlng, new PlacesController.PlaceAndDirectionsCallback() {
                            @Override
                            public void onResponse(SearchResult searchResult) {
                                searchResult.setName(smi.name);
                                searchResult.setLocation(smi.address);
                                if (searchResult.lat == 0 || searchResult.lon == 0) {
                                    searchResult.lat = smi.getLatitude();
                                    searchResult.lon = smi.getLongitude();
                                }
                                mapTools.reset();
                                togglePoi(searchResult);
                            }
                        });
                    }
                }

            } else if (location != null) {

                String[] loc = location.split(",");

                if (loc.length == 2 && !loc[0].trim().equals("") && !loc[1].trim().equals("")) {

                    if (name == null) {
                        name = this.getString(R.string.custom_location);
                    }

                    if (address == null) {
                        address = "";
                    }

                    SearchResult searchResult = new SearchResult(name, address);
                    try {
                        searchResult.lat = Double.parseDouble(loc[0]);
                        searchResult.lon = Double.parseDouble(loc[1]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    searchResult.currentLocation = new com.google.android.gms.maps.model.LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());

                    final SearchResultMarkerInfo smi = new SearchResultMarkerInfo(searchResult.lat, searchResult.lon);
                    smi.navigationItem = searchResult;
                    smi.googlePlaceId = "";
                    smi.name = name;
                    smi.address = address;
                    smi.setLatitude(searchResult.lat);
                    smi.setLongitude(searchResult.lon);

                    final com.google.android.gms.maps.model.LatLng latlng = new com.google.android.gms.maps.model.LatLng(searchResult.lat, searchResult.lon);
                    searchFragment.getPlaceAndDistance(smi, latlng, new PlacesController.PlaceAndDirectionsCallback() {
                        @Override
                        public void onResponse(SearchResult searchResult) {
                            searchResult.setName(smi.name);
                            searchResult.setLocation(smi.address);
                            if (searchResult.lat == 0 || searchResult.lon == 0) {
                                searchResult.lat = smi.getLatitude();
                                searchResult.lon = smi.getLongitude();
                            }
                            mapTools.reset();
                            togglePoi(searchResult);
                        }
                    });
                }
            }
        }
    }

    public void initUserSubscription() {
        userSubscription = new UserSubscription();
        refreshUserSubscription();
    }

    public void refreshUserSubscription() {

        if (isRefershingUserSubscription) {
            return;
        } else {
            isRefershingUserSubscription = true;
        }

        userSubscription.getSubscription(task -> {
            userSubscriptionDate = new Date();

            long createdDate = new Date().getTime();
            try {
                createdDate = firebaseAuth.getCurrentUser().getMetadata().getCreationTimestamp();
            } catch (Exception e) {

            }

            if (task.isSuccessful() && !task.getResult().isEmpty()) {
                DocumentSnapshot document = task.getResult().getDocuments().get(0);
                userSubscriptionDate = document.getDate("subscription_start");
                userPlan = document.getString("type");
            }

            if (userSubscriptionDate == null) {
                userSubscriptionDate = new Date();
            }

            appRater.app_launched(createdDate, false);


            if (sideBar != null && sideBar.isAdded()) {
                sideBar.setPlanDetails(userPlan, userSubscriptionDate);
            } else {

                handlerUserDetails = new Handler();
                handlerUserDetails.postDelayed(runnableUserDetails, 1000);
            }

            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTime(userSubscriptionDate);
            calendarStart.add(Calendar.DAY_OF_MONTH, 60);
            Calendar calendarNow = Calendar.getInstance();
            double daysLeft = (calendarStart.getTimeInMillis() - calendarNow.getTimeInMillis()) / (1000.0 * 60.0 * 60.0 * 24.0);

            if (daysLeft <= 0) {
                daysLeft = 0;
            }
            if (daysLeft > 0 && userPlan.equals(CLASSIC_PLAN)) {
                userPlan = CLASSIC_PLAN_HD;
            }

            Handler myHandler = new Handler();
            Runnable myRunnable = new Runnable() {
                public void run() {
                    refreshSubscription();
                }
            };
            myHandler.post(myRunnable);

            isRefershingUserSubscription = false;
        });

    }

    public void initIncidents() {
        incidents = new Incidents();
        incidentFragment.setIncidents(incidents);
    }

    public void checkIncidents() {
        checkIncidents(false);
    }

    public void checkIncidents(boolean force) {
        boolean showIncidents = PreferenceHelper.getInstance(this).getBooleanSettingsValueTrue("incident");
        if (!showIncidents) {
            largeMap.setLayerSource("INCIDENT_POLICE_MARKER_SOURCE", new ArrayList<SearchResultMarkerInfo>());
            largeMap.setLayerSource("INCIDENT_ACCIDENT_MARKER_SOURCE", new ArrayList<SearchResultMarkerInfo>());
            largeMap.setLayerSource("INCIDENT_ROAD_WORK_MARKER_SOURCE", new ArrayList<SearchResultMarkerInfo>());
        } else if (largeMap != null && largeMap.map != null) {

            if (incidents == null) {
                return;
            }
            LatLng ll = largeMap.map.getCameraPosition().target;

            if (largeMap.map.getCameraPosition().zoom < 12) {
                return;
            }

            Location l = new Location("incident");
            l.setLatitude(ll.getLatitude());
            l.setLongitude(ll.getLongitude());
            l.setTime(new Date().getTime());

            boolean getIncidents = false;

            if (lastIncident == null) {
                lastIncident = l;
                getIncidents = true;
            } else {
                long timeDiff = l.getTime() - lastIncident.getTime();

                if (lastIncident.distanceTo(l) > 33000 || timeDiff >= 60000 || force) {
                    lastIncident = l;
                    getIncidents = true;
                }
            }

            if (getIncidents && !checkingIncidents) {

                // Check which incidents are enabled on the settings
                boolean showHazards = PreferenceHelper.getInstance(this).getBooleanSettingsValueTrue("incident_harards");
                boolean showAccidents = PreferenceHelper.getInstance(this).getBooleanSettingsValueTrue("incident_accident");
                boolean showPolice = PreferenceHelper.getInstance(this).getBooleanSettingsValueTrue("incident_police");

                checkingIncidents = true;
                // The same box that getHistory asks for; its range filter bounds a geo point's
                // latitude only, so the longitude is checked below
                final GeoPoint[] bb = incidents.boundingBox(lastIncident.getLatitude(), lastIncident.getLongitude(), 50);

                incidents.getHistory(lastIncident, new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        ArrayList<SearchResultMarkerInfo> markersPolice = new ArrayList<>();
                        ArrayList<SearchResultMarkerInfo> markersAccidents = new ArrayList<>();
                        ArrayList<SearchResultMarkerInfo> markersRoadWork = new ArrayList<>();

                        if (task.isSuccessful()) {
                            for (DocumentSnapshot doc : task.getResult()) {
                                String id = doc.getId();
                                GeoPoint location = doc.getGeoPoint("location");
                                if (location.getLongitude() < bb[0].getLongitude() || location.getLongitude() > bb[1].getLongitude()) {
                                    continue;
                                }
                                String name = doc.getString("name");
                                String type = doc.getString("type");
                                double count = doc.getDouble("count");
                                Date last_verified = doc.getDate("last_verified");
                                String user_id = doc.getString("user_id");

                                // If date is null use current date
                                if (last_verified == null) {
                                    last_verified = new Date();
                                }

                                SearchResultMarkerInfo smi = new SearchResultMarkerInfo(location.getLatitude(), location.getLongitude());
                                smi.type = type;
                                smi.name = name;
                                smi.date = last_verified;
                                smi.count = count;
                                smi.id = id;
                                smi.user_id = user_id;

                                long mill = new Date().getTime() - last_verified.getTime();
                                float hrs = mill / (1000.0f * 60.0f * 60.0f);
                                // Expired incidents are removed instead of shown
                                switch (type) {
                                    case "police":
                                        if (hrs > 1.0f) {
                                            incidents.removeIncident(doc.getId());
                                        } else {
                                            markersPolice.add(smi);
                                        }
                                        break;
                                    case "accident":
                                        if (hrs > 3.0f) {
                                            incidents.removeIncident(doc.getId());
                                        } else {
                                            markersAccidents.add(smi);
                                        }
                                        break;
                                    case "roadwork":
                                        if (hrs > 12.0f) {
                                            incidents.removeIncident(doc.getId());
                                        } else {
                                            markersRoadWork.add(smi);
                                        }
                                        break;
                                }


                            }
                        }

                        if (showPolice) {
                            largeMap.setLayerSource("INCIDENT_POLICE_MARKER_SOURCE", markersPolice);
                        } else {
                            largeMap.setLayerSource("INCIDENT_POLICE_MARKER_SOURCE", new ArrayList<SearchResultMarkerInfo>());
                        }

                        if (showAccidents) {
                            largeMap.setLayerSource("INCIDENT_ACCIDENT_MARKER_SOURCE", markersAccidents);
                        } else {
                            largeMap.setLayerSource("INCIDENT_ACCIDENT_MARKER_SOURCE", new ArrayList<SearchResultMarkerInfo>());
                        }

                        if (showHazards) {
                            largeMap.setLayerSource("INCIDENT_ROAD_WORK_MARKER_SOURCE", markersRoadWork);
                        } else {
                            largeMap.setLayerSource("INCIDENT_ROAD_WORK_MARKER_SOURCE", new ArrayList<SearchResultMarkerInfo>());
                        }

                        checkingIncidents = false;
                    }
                });

            }
        }
    }

    public void initUserReferrer() {

        userReferrer = new UserReferrer();
        consumeReferral();

        userReferrer.checkReferrer(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                if (!task.isSuccessful() || task.getResult().isEmpty()) {
                    // No referral
                } else {
                    fragmentFreeMonthShareApp.show();
                }
            }
        });
    }

    public void initCouponCodes() {
        couponCodes = new CouponCodes();
    }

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
                            String name = email.substring(0, index);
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

    void passiveUserPointsUpdate(){
        passiveUserPointsUpdate(  1, false );
    }

    /**
     * Points always accumulate locally under "drive_points". The server is sent the total at most
     * once a minute unless forceUpdate is set. After a successful write, the amount sent is taken
     * off the local counter.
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
                final int sentPoints = currentPoints;
                userDetails.updatePoints(currentPoints, new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            preferenceHelper.setIntSettingValue("drive_points", preferenceHelper.getIntSettingsValue("drive_points") - sentPoints);
                        }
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

    public void add30Days(){
        if( adding30Days || sideBar == null ) {
            return;
        }

        new Date();

        if( sideBar.currentPoints >= 1000 && !userPlan.equals(CLASSIC_PLAN_HD) && userPlan.equals(CLASSIC_PLAN) ) {
        }
    }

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
            // The side bar's recent history is shown over the plain map: the place opens its card.
            case NOSTATE:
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
                // The state returns to POI_ADD_HOMEWORK first, so the search bar reopens. Choosing
                // another result then opens the sheet again with the home/work label.
                state = ApplicationState.STATE.POI_ADD_HOMEWORK;
                toggleSearchBar();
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
                    case SET_FOURTH_CHANGE:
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
                    case SET_FOURTH_CHANGE:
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
                        // or third point, replaced or inserted, or the fourth, replaced.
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
                            case SET_FOURTH_CHANGE:
                                int row = routeSelectionFragment.getSearchType() == SearchFragment.SearchType.SET_THIRD_CHANGE ? 2 : 3;
                                aryMarkerInfo = routeSelectionFragment.getAryMarkerInfo();
                                aryMarkerInfo.set(row, to); //location

                                points = navigationController.points;
                                points.set(row, Point.fromLngLat(searchResult.lon, searchResult.lat));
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

    @Override
    public void onRoutesResponse(Response<DirectionsResponse> response, ArrayList<LatLng> places) {

        if (response.body() != null) {
            if (!response.body().routes().isEmpty()) {
                // Existing routes are cleared only when a non-empty route list arrives, so an
                // empty response keeps the current ones on the map.
                navigationController.clearRoutes();

                // Routes arrive in order: index 0 is shown as the primary option and index 1, if
                // present, as the alternative.
                DirectionsRoute route = response.body().routes().get(0);
                DirectionsRoute alternateRoute = null;
                if (response.body().routes().size() > 1) {
                    alternateRoute = response.body().routes().get(1);
                }
                navigationController.setRoutes(response.body().routes());
                navigationController.drawRoutes(response.body().routes(), largeMap, "large-map");

                // Routes are drawn in every state, but only ROUTE_SELECTION updates the panel and
                // moves the camera.
                switch (state) {
                    case ROUTE_SELECTION: {

                        final LatLngBounds.Builder llb = new LatLngBounds.Builder();
                        // Only the primary route's geometry sets the bounds. It is decoded as a
                        // polyline with 6-digit precision.
                        LineString lineString = LineString.fromPolyline(route.geometry(), 6);
                        List<Point> ls = lineString.coordinates();
                        for (int x = 0; x < ls.size(); x++) {
                            Point p = ls.get(x);
                            LatLng ll = new LatLng(p.latitude(), p.longitude());
                            llb.include(ll);
                        }

                        routeSelectionBottomBar.show();
                        routeSelectionFragment.clearAllDistanceAndTime();
                        routeSelectionFragment.showDistanceAndTime(RouteOptionButton.RouteOptionType.PRIMARY, route);
                        routeSelectionFragment.toggleRobButtons(true);

                        if (alternateRoute != null) {
                            routeSelectionFragment.showDistanceAndTime(RouteOptionButton.RouteOptionType.ALTERNATIVE, alternateRoute);
                            routeSelectionFragment.showOnlyPrimary(false);
                        } else {
                            routeSelectionFragment.showOnlyPrimary(true);
                        }

                        // The camera move runs 300 ms later, once the panel and bottom bar have
                        // views to measure. A view that has not been laid out yet reports a height
                        // of 0.
                        Handler mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    int t = 0;
                                    // When orientation is 1, the panel's height is reserved.
                                    // Otherwise its width is reserved instead, so only one of t
                                    // and f is ever non-zero.
                                    if (orientation == 1) {
                                        t = routeSelectionFragment.getView().getHeight();
                                    }
                                    int b = routeSelectionBottomBar.getView().getHeight();
                                    int padding = getResources().getDimensionPixelSize(R.dimen.dimen_48);
                                    int padding24 = getResources().getDimensionPixelSize(R.dimen.dimen_24);

                                    int f = 0;
                                    if (orientation != 1) {
                                        f = routeSelectionFragment.getView().getWidth();
                                    }

                                    Camera.Padding p = new Camera.Padding(padding24, padding, padding24, padding24);
                                    Camera.Position po = new Camera.Position();
                                    po.setTilt(0.0);
                                    po.setBearing(0.0);

                                    largeMap.camera.cancelCameras();
                                    largeMap.camera.cancelPaddingAnimator();
                                    largeMap.camera.setPadding(p);
                                    largeMap.camera.setPosition(po);
                                    int flyTime = 2000;
                                    // leave room for the route selection panel and the bottom bar
                                    Camera.Padding p2 = new Camera.Padding(f, t, 0, b);
                                    largeMap.camera.flyToLocation(llb, p2, flyTime, new MapboxMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                            // Keeps the gesture detector's starting tilt in step
                                            // with the real camera tilt, whether the fly is cut
                                            // short or completes.
                                            largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                        }

                                        @Override
                                        public void onFinish() {
                                            largeMap.mapView.mapGestureDetector.startTilt = largeMap.map.getCameraPosition().tilt;
                                        }
                                    });
                                } catch (Exception e) {

                                }
                            }
                        }, 300);


                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Saves the last marker's item. This does nothing unless there are at least two markers.
     */
    public void saveNavToHistory() {
        if (routeSelectionFragment.aryMarkerInfo.size() > 1) {
            SearchResultMarkerInfo smi = routeSelectionFragment.aryMarkerInfo.get(routeSelectionFragment.aryMarkerInfo.size() - 1);
            if (smi.navigationItem != null) {
                // With no autocomplete result and a blank location, the item is first
                // reverse-geocoded to fill in its location before it is saved.
                if (smi.navigationItem.getAutocompleteResult() == null && smi.navigationItem.location.trim().equals("")) {
                    new SaveNavAsync(this, smi.navigationItem).execute();
                } else {
                    uhistory.addNewHistory(smi.navigationItem, new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            refreshUserHistory();
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Lines are joined with no separator, so an asset holding "a" and "b" on two lines comes back
     * as "ab".
     */
    public String readFromAssets(String name) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(name)));
        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            sb.append(mLine); // process line
            mLine = reader.readLine();
        }
        reader.close();

        return sb.toString();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Losing the connection clears the flag at once. Regaining it does not set the flag here;
        // checkConnection decides.
        if (!isConnected) {
            internetAvailable = false;
        } else {
            checkConnection();
        }
    }

    public void popUpMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // The dialog can't be dismissed by back or an outside tap. Only OK closes it.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Looks up the street name for a location off the main thread. A weak reference keeps the task
     * from holding the activity alive.
     */
    private static class GetStreetAsync extends AsyncTask<Location, Void, String> {
        private WeakReference<MainActivity> activityReference;

        GetStreetAsync(MainActivity context) {
            activityReference = new WeakReference<MainActivity>(context);
        }

        @Override
        protected String doInBackground(Location... points) {
            if (isCancelled()) {
                // An empty string means "no result", and onPostExecute skips it.
                return "";
            }

            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return "";
            }

            if (points.length == 0) {
                return "";
            }

            Location cp = points[0];

            if (cp == null) {
                return "";
            }

            Geocoder geoCoder = new Geocoder(activity);
            List<Address> matches = new LinkedList<>();
            try {
                // A geocoder failure leaves the list empty, which ends in "".
                matches = geoCoder.getFromLocation(cp.getLatitude(), cp.getLongitude(), 1);
            } catch (Exception e) {
            }

            if (matches != null && !matches.isEmpty()) {
                Address bestMatch = matches.get(0);
                if (bestMatch != null) {
                    // This can be null when the address has no street. onPostExecute ignores null
                    // as well.
                    return bestMatch.getThoroughfare();
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (isCancelled()) {
                return;
            }
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (result == null || result.equals("")) {
                return;
            }

            activity.checkStreetName(result);
        }
    }

    /**
     * Reverse-geocodes a search result, then saves it to history. Both the activity and the result
     * are held weakly, so if either is collected nothing is saved.
     */
    private static class SaveNavAsync extends AsyncTask<Void, Void, String> {
        private WeakReference<MainActivity> activityReference;
        private WeakReference<SearchResult> result;

        SaveNavAsync(MainActivity context, SearchResult srh) {
            activityReference = new WeakReference<MainActivity>(context);
            result = new WeakReference<SearchResult>(srh);
        }

        @Override
        protected String doInBackground(Void... points) {
            if (isCancelled()) {
                return "";
            }

            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return "";
            }


            SearchResult searchResult = result.get();
            if (searchResult == null) {
                return "";
            }

            Geocoder geoCoder = new Geocoder(activity);
            List<Address> matches = new LinkedList<>();
            try {
                matches = geoCoder.getFromLocation(searchResult.lat, searchResult.lon, 1);
            } catch (Exception e) {
            }

            if (matches != null && !matches.isEmpty()) {
                Address bestMatch = matches.get(0);
                if (bestMatch != null) {
                    // The first address line is used as the location text.
                    return bestMatch.getAddressLine(0);
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String streetName) {
            if (isCancelled()) {
                return;
            }
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }


            SearchResult searchResult = result.get();
            if (searchResult == null) {
                return;
            }

            // The location is only overwritten with a non-empty name. The result is saved either
            // way.
            if (streetName != null && !streetName.equals("")) {
                searchResult.setLocation(streetName);
            }

            // A successful save reloads the user history. A failed save changes nothing.
            activity.uhistory.addNewHistory(searchResult, new OnSuccessListener<DocumentReference>() {
                @Override
                public void onSuccess(DocumentReference documentReference) {
                    activity.refreshUserHistory();
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                }
            });
        }
    }

}
