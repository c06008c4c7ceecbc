package com.selsatec.app;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.db.CouponCodes;
import com.selsatec.app.db.Incidents;
import com.selsatec.app.db.UserReferrer;
import com.selsatec.app.db.UserSubscription;
import com.selsatec.app.google.places.PlacesController;
import com.selsatec.app.incidents.IncidentFragment;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.ui.FragmentFreeCoins;
import com.selsatec.app.ui.FragmentFreeMonthShareApp;
import com.selsatec.app.ui.FragmentShareApp;
import com.selsatec.app.ui.MapTools;
import com.selsatec.app.ui.SideBar;
import com.selsatec.app.ui.TopBar;
import com.selsatec.app.util.AppRater;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements LocationEngineListener, SearchFragment.SearchFragmentListener, PoiFragment.PoiFragmentListener, NavigationController.NavigationFragmentListener, ConnectionReceiver.ConnectionReceiverListener {

    public TopBar topBar;
    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;
    ApplicationState.LOCATIONMODE locationmode = ApplicationState.LOCATIONMODE.NOFOLLOW;
    private Handler handlerUserDetails = new Handler();
    public MapTools mapTools;
    LargeMapFragment largeMap;
    FirebaseAuth firebaseAuth;
    Incidents incidents;
    Location lastIncident;
    Handler incidentHandler = new Handler();
    Runnable incidentRunnable;
    CouponCodes couponCodes;
    String userPlan = CLASSIC_PLAN;
    Date userSubscriptionDate = new Date();
    boolean checkingIncidents = false;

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
                            preferenceHelper.setBooleanSettingValue(campaign, true);
                            passiveUserPointsUpdate(Integer.parseInt(points), false);
                            fragmentFreeCoins.setValue(Integer.parseInt(points));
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
                            searchResult.lat = Double.parseDouble(loc[0]);
                            searchResult.lon = Double.parseDouble(loc[1]);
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
                        searchResult.lat = Double.parseDouble(loc[0]);
                        searchResult.lon = Double.parseDouble(loc[1]);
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
                    searchResult.lat = Double.parseDouble(loc[0]);
                    searchResult.lon = Double.parseDouble(loc[1]);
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

    UserSubscription userSubscription = null;
    boolean isRefershingUserSubscription = false;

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

    PreferenceHelper preferenceHelper;

    UserReferrer userReferrer = null;

    public void initUserReferrer() {

        userReferrer = new UserReferrer();
        consumeReferral();

        userReferrer.checkReferrer(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                if (task.getResult().isEmpty()) {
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

    static String CLASSIC_PLAN = "classic";
    static String CLASSIC_PLAN_HD = "classic_hd";

    FragmentFreeMonthShareApp fragmentFreeMonthShareApp;
    FragmentFreeCoins fragmentFreeCoins;
    FragmentShareApp fragmentShareApp;
    SideBar sideBar;
    IncidentFragment incidentFragment;
    SearchFragment searchFragment;
    public Location currentPosition;
    AppRater appRater;
}
