package com.selsatec.app;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.selsatec.app.billing.IabHelper;
import com.selsatec.app.billing.IabResult;
import com.selsatec.app.db.CouponCodes;
import com.selsatec.app.db.Incidents;
import com.selsatec.app.db.UserAddress;
import com.selsatec.app.db.UserDetails;
import com.selsatec.app.db.UserFavourites;
import com.selsatec.app.db.UserHistory;
import com.selsatec.app.db.UserPurchases;
import com.selsatec.app.db.UserReferrer;
import com.selsatec.app.db.UserSubscription;
import com.selsatec.app.incidents.IncidentFragment;
import com.selsatec.app.incidents.IncidentOptionFragment;
import com.selsatec.app.location.LocationProvider;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationBottomButtons;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.NavigationSheetFragment;
import com.selsatec.app.navigation.NavigationTopProgress;
import com.selsatec.app.navigation.RouteInfoFragment;
import com.selsatec.app.navigation.RouteSelectionBottomBar;
import com.selsatec.app.navigation.RouteSelectionFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.RecentHistoryFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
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
import com.selsatec.app.util.AppRater;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.Assets;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.InternetCheck;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements LocationEngineListener,
        SearchFragment.SearchFragmentListener,
        PoiFragment.PoiFragmentListener
        , NavigationController.NavigationFragmentListener
        , ConnectionReceiver.ConnectionReceiverListener {
    /**
     * 204 and 333 are request codes and must stay distinct so their results can be told apart.
     */
    private static final int GPS_PERMISSIONS = 204;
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
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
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
    NavigationSheetFragment navigationSheetFragment;
    NavigationTopProgress navigationTopProgress;
    RecentHistoryFragment recentHistoryFragment;
    ArrayList<SearchResult> favouriteList = new ArrayList<>();
    NavigationOptions navigationOptions;
    boolean isDriving = false;
    boolean firstRun = true;
    double lastSin = 0.0;
    double lastCos = 0.0;
    int shortTime = 150;
    int longTime = 300;
    float prevPointsUpdate = 0.0F;
    boolean adding30Days = false;
    long add30Time = 0;
    long streetTime = 0;
    String currentStreetName = "-1";
    String pendingStreet = "-1";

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

}
