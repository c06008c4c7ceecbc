package com.selsatec.app;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.selsatec.app.db.UserHistory;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.navigation.RouteOptionButton;
import com.selsatec.app.navigation.RouteSelectionBottomBar;
import com.selsatec.app.navigation.RouteSelectionFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.ConnectionReceiver;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements LocationEngineListener,
        SearchFragment.SearchFragmentListener,
        PoiFragment.PoiFragmentListener,
        NavigationController.NavigationFragmentListener,
        ConnectionReceiver.ConnectionReceiverListener {

    LargeMapFragment largeMap;

    NavigationController navigationController;
    RouteSelectionFragment routeSelectionFragment;
    RouteSelectionBottomBar routeSelectionBottomBar;

    ApplicationState.STATE state = ApplicationState.STATE.NOSTATE;

    public boolean internetAvailable = false;
    public int orientation = 1;

    UserHistory uhistory = null;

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

    public interface PipLoadedListener {
        void onPipLoaded();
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
