package com.selsatec.app;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.billing.IabHelper;
import com.selsatec.app.billing.IabResult;
import com.selsatec.app.billing.Purchase;
import com.selsatec.app.db.CouponCodes;
import com.selsatec.app.db.Incidents;
import com.selsatec.app.db.UserDetails;
import com.selsatec.app.db.UserSubscription;
import com.selsatec.app.incidents.IncidentFragment;
import com.selsatec.app.incidents.IncidentOptionFragment;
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
import com.selsatec.app.settings.MapOverlays;
import com.selsatec.app.settings.NavigationOptions;
import com.selsatec.app.settings.SettingsFragment;
import com.selsatec.app.shop.ShopFragment;
import com.selsatec.app.ui.EarnPointsFragment;
import com.selsatec.app.ui.FragmentShareApp;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.SideBar;
import com.selsatec.app.ui.TopBar;
import com.selsatec.app.upgrade.FragmentUpgrade;
import com.selsatec.app.util.AppRater;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements LocationEngineListener,
        SearchFragment.SearchFragmentListener, PoiFragment.PoiFragmentListener,
        NavigationController.NavigationFragmentListener, ConnectionReceiver.ConnectionReceiverListener {

    //region variables definition

    static String CLASSIC_PLAN = "classic";

    DrawerLayout mainDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;
    private GoogleSignInClient mGoogleSignInClient;
    boolean isDrawerOpen = false;

    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    boolean hd = false;
    boolean trafficEnabled = true;


    public String navProfile = DirectionsCriteria.PROFILE_DRIVING;

    //endregion

    SideBar sideBar;
    public TopBar topBar;

    LargeMapFragment largeMap;
    PipMapFragment pipMap;
    public MapTools mapTools;
    PoiFragment poiFragment;
    SearchFragment searchFragment;
    RecentHistoryFragment recentHistoryFragment;
    NavigationTopProgress navigationTopProgress;
    NavigationSheetFragment navigationSheetFragment;
    public NavigationBottomButtons navigationBottomButtons;
    RouteSelectionBottomBar routeSelectionBottomBar;
    RouteSelectionFragment routeSelectionFragment;
    FragmentUpgrade fragmentUpgrade;
    EarnPointsFragment earnPointsFragment;
    SettingsFragment settingsFragment;
    IncidentOptionFragment incidentOptionFragment;
    IncidentFragment incidentFragment;
    RouteInfoFragment routeInfoFragment;
    MapOverlays mapOverlays;
    NavigationOptions navigationOptions;
    ShopFragment shopFragment;
    FragmentShareApp fragmentShareApp;

    NavigationController navigationController;

    public Location currentPosition;
    PreferenceHelper preferenceHelper;
    DilatingDotsProgressBar progressBar;
    Runnable incidentRunnable;

    FirebaseAuth firebaseAuth;
    AppRater appRater;
    CouponCodes couponCodes;
    Incidents incidents;

    Handler incidentHandler = new Handler();
    IabHelper iabHelper;
    String userPlan = CLASSIC_PLAN;
    Date userSubscriptionDate = new Date();
    boolean iABready = false;
    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    UserSubscription userSubscription = null;
    UserDetails userDetails = null;

    boolean isDriving = false;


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
                setHDMode(hd);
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

                ArrayList<LegStep> tempAryLegStep = new ArrayList<>();
                for (RouteLeg rl : routeInfo.legs()) {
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
}
