/*
 * Wraps a sensor-fusion engine (sdk) behind the Mapbox LocationEngine contract. Raw fixes arrive
 * from the LOST fused client in onLocationChanged and are fed to the engine with updateGPS, and
 * its output comes back through onDataChanged. That output is turned into a Location, checked, and
 * handed to registered listeners, throttled per listener class when the engine reports
 * compatibility. activate connects the client, and onConnected rebuilds the engine if it was
 * dropped. deactivate or removeLocationUpdates pause and drop the engine, so later raw fixes
 * bypass it until it is rebuilt.
 */
package com.selsatec.app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.selsatec.blackbox.Data;
import com.selsatec.blackbox.sdk;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.mapzen.android.lost.api.LocationListener;
import com.mapzen.android.lost.api.LocationRequest;
import com.mapzen.android.lost.api.LocationServices;
import com.mapzen.android.lost.api.LostApiClient;

import java.lang.ref.WeakReference;

public class LocationProvider extends LocationEngine
    implements LostApiClient.ConnectionCallbacks,
        sdk.DataListener,
        LocationListener{

    /**
     * Starts null, so the first valid fix after construction is stored but not delivered.
     */
    private Location lastLocation = null;
    private sdk blackBox;
    private static LocationProvider instance;
    private LostApiClient lostApiClient;
    private WeakReference<Context> context;
    /**
     * Counts raw fixes up to a cap: -1 before any, 0 after the first, 1 from the second on, and
     * back to -1 on teardown.
     */
    public int isRunning = -1;
    /**
     * Read only in the constructor; a rebuilt engine in onConnected does not refresh it.
     */
    public boolean isCompatible = false;
    /**
     * Both limits are gaps in milliseconds, not rates: 1000 ms for the navigation group and 100 ms
     * for the map screen.
     */
    long hz1 = 1000;
    long hz60 = 100;

    /**
     * Start at 0, so the first delivery to each group always passes the time check.
     */
    long last60hz = 0;
    long last1hz = 0;

    public LocationProvider(Context context) {
        this.context = new WeakReference<>(context);
        lostApiClient = new LostApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .build();
        // The engine is created eagerly here and again in onConnected after a teardown; the weak
        // context reference lets that rebuild happen without holding the Context.
        this.blackBox = new sdk();
        this.blackBox.init(context.getAssets());
        this.isCompatible = this.blackBox.isCompatible();
        this.blackBox.setDataListener(this);
    }
    /**
     * Any other string leaves the current bearing range unchanged, and after teardown the call
     * does nothing.
     */
    public void setMotionMode(String motion){
        if(this.blackBox != null)
            switch (motion){
                case "driving": this.blackBox.setBearingRange(0.75f); break;
                case "cycling": this.blackBox.setBearingRange(10.f); break;
                case "walking": this.blackBox.setBearingRange(35.f); break;
            }
    }
    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    @Override
    public void onDataChanged(Data data) {
        Location location = asLocation(data);
        if (location != null)
            updateLocation(location);

    }

    private void updateLocation(Location location) {

        // The first valid fix is only stored; each later one is stored and then delivered. A fix
        // that fails the check is dropped: it never becomes lastLocation, so it is never delivered.
        if (isValidForMapbox(location.getLatitude(),location.getLongitude()) && lastLocation!=null) {
            lastLocation = location;
            for (LocationEngineListener listener : locationListeners) {
                if(isCompatible) {
                    // Navigation listeners are throttled to 1 Hz, the map screen to about 10 Hz
                    if (listener.getClass().getSimpleName().equals("NavigationTelemtry") || listener.getClass().getSimpleName().equals("NavigationService")) {
                        // One shared timestamp covers both navigation classes, so if both are
                        // registered the one visited first in a pass gets the fix and the other is
                        // skipped. Because the test is strict, with last1hz = 5000 a fix at 6000
                        // is skipped and one at 6001 is delivered.
                        long now = System.currentTimeMillis();
                        if (now - last1hz > hz1) {
                            listener.onLocationChanged(lastLocation);
                            last1hz = now;
                        }
                    } else if (listener.getClass().getSimpleName().equals("MainActivity")) {
                        long now = System.currentTimeMillis();
                        if (now - last60hz > hz60) {
                            listener.onLocationChanged(lastLocation);
                            last60hz = now;
                        }
                    }
                } else {
                  // When not compatible, every listener gets every stored fix with no throttling
                  // or class filtering.
                  listener.onLocationChanged(lastLocation);
                }
            }
        } else if (isValidForMapbox(location.getLatitude(),location.getLongitude())) {
                lastLocation = location;
        }


    }

    @Override
    public void activate() {

        // If already connected, onConnected is called directly because the client will not fire
        // the callback again.
        connect();
    }

    @Override
    public void deactivate() {

        if (lostApiClient != null && lostApiClient.isConnected()) {
            lostApiClient.disconnect();
        }
        if(this.blackBox != null)
        {
            // Dropping the engine makes onLocationChanged send raw fixes straight to
            // updateLocation.
            this.blackBox.pause();
            this.blackBox = null;
        }
        isRunning = -1;


    }

    @Override
    public boolean isConnected() {

        return lostApiClient.isConnected();
    }

    @SuppressLint("MissingPermission")
    @Override
    public Location getLastLocation() {
        // Returns the client's raw fused fix, not engine output, and null when not connected.
        return lostApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(lostApiClient) : null;
    }

    @Override
    public void requestLocationUpdates() {

        LocationRequest locationRequest = LocationRequest.create();

        // Unset (null) settings keep LocationRequest's defaults.
        if (interval != null) {
            locationRequest.setInterval(interval);
        }

        if (fastestInterval != null) {
            locationRequest.setFastestInterval(fastestInterval);
        }

        if (smallestDisplacement != null) {
            locationRequest.setSmallestDisplacement(smallestDisplacement);
        }

        // Priorities 0 to 3 map in order; any other value leaves the default priority.
        if (priority == 0) {
            locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        } else if (priority == 1) {
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        } else if (priority == 2) {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } else if (priority == 3) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        // When not connected nothing is registered, so this must run after onConnected.
        if (lostApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(lostApiClient, locationRequest, this);

        }

    }

    @Override
    public void removeLocationUpdates() {

        // Unlike deactivate, the client stays connected, so activate will call onConnected
        // directly and rebuild the engine.
        if (lostApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(lostApiClient, this);
        }
        if(this.blackBox != null)
        {
            this.blackBox.pause();
            this.blackBox = null;
        }
        isRunning = -1;


    }

    @Override
    public Type obtainType() {
        return Type.MOCK;
    }

    @Override
    public void onConnectionSuspended() {

    }

    @Override
    public void onConnected() {
        if(this.blackBox == null && this.context.get() != null )
        {
            this.blackBox = new sdk();
            this.blackBox.init(context.get().getAssets());
            this.blackBox.setDataListener(this);
        }
        // Listeners are notified after the engine exists, so updates they request feed it.
        for (LocationEngineListener locationListener : locationListeners) {
            locationListener.onConnected();
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Engine output arrives later through onDataChanged, not as a return value.
        if(this.blackBox != null)
        this.blackBox.updateGPS(location);
        if(isRunning <1 )
            isRunning +=1;

        // Only reached with no engine, so raw GPS fixes go to listeners directly.
        if(this.blackBox==null){
            updateLocation(location);
        }
    }

    private static final Location asLocation(Data data) {
        Location location = new Location("SelsaTecBlackBox");
        location.setAccuracy(data.accuracy);
        location.setBearing(data.bearing);
        // The engine's ts becomes elapsed-realtime nanos, while the wall-clock time is taken at
        // conversion rather than at the fix.
        location.setElapsedRealtimeNanos(data.ts);
        location.setLatitude(data.latitude);
        location.setLongitude(data.longitude);
        location.setSpeed(data.speed);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Rejects NaN or infinite values and the exact pair (0, 0); (0, 10) passes and no ±90/±180
     * range check is made.
     */
    private Boolean isValidForMapbox(double latitude, double longitude){
        if(Double.isNaN(latitude) || Double.isInfinite(latitude))
            return false;
        else if(Double.isNaN(longitude) || Double.isInfinite(longitude))
            return false;
        else if(latitude == 0 && longitude == 0 )
            return false;
        return true;
    }
    private void connect() {
        if(lostApiClient != null ){
            if(lostApiClient.isConnected()) {
                onConnected();
            } else {
                lostApiClient.connect();
            }


        }
    }
}
