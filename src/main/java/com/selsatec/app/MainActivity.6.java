package com.selsatec.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.billing.IabHelper;
import com.selsatec.app.billing.IabResult;
import com.selsatec.app.billing.Inventory;
import com.selsatec.app.billing.Purchase;
import com.selsatec.app.db.UserReferrer;
import com.selsatec.app.db.UserSubscription;
import com.selsatec.app.location.LocationProvider;
import com.selsatec.app.login.LoginActivity;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.NavigationSheetFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.shop.ShopFragment;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.SideBar;
import com.selsatec.app.ui.TopBar;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements 
        LocationEngineListener, SearchFragment.SearchFragmentListener,
        PoiFragment.PoiFragmentListener,
        NavigationController.NavigationFragmentListener,
        ConnectionReceiver.ConnectionReceiverListener {


    /**
     * Plans are compared with equals, and userPlan starts as classic.
     */
    static String CLASSIC_PLAN="classic";
    static String PREMIUM_PLAN="premium";


    // State fields
    public Location currentPosition;
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    boolean hd=false;

    public MapTools mapTools;
    public TopBar topBar;

    NavigationSheetFragment navigationSheetFragment;
    NavigationController navigationController;

    LocationProvider locationProvider;
    LargeMapFragment largeMap;
    PipMapFragment pipMap;
    SideBar sideBar;
    ShopFragment shopFragment;

    ConnectionReceiver connectionReceiver;

    IabHelper iabHelper;
    PreferenceHelper preferenceHelper;
    FirebaseAuth firebaseAuth;

    String userPlan=CLASSIC_PLAN;
    Date userSubscriptionDate=new Date();
    UserReferrer userReferrer=null;
    UserSubscription userSubscription=null;


    /**
     * Reset to 0 each time a new sidebar retry is scheduled.
     */
    int handlerTimes=0;
    private Handler handlerUserDetails=new Handler();

    boolean isDriving=false;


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

}
