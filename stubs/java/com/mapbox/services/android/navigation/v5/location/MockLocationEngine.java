/* Stand-in for the Mapbox Navigation SDK 0.10 MockLocationEngine: once given a route, it emits a fix
 * every `delay` ms to its listeners (on the main looper), moving along the route's geometry at
 * `speed` km/h, optionally with a little GPS noise, and ends on the route's last point. */
package com.mapbox.services.android.navigation.v5.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.mapbox.services.api.utils.turf.TurfMeasurement;
import com.mapbox.services.commons.models.Position;

import java.util.List;
import java.util.Random;

public class MockLocationEngine extends LocationEngine {

    private final int delay;
    private final int speed;
    private final boolean noisyGps;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private Location lastLocation;
    private List<Point> points;
    /** The point reached is `distance` meters past points[index]. */
    private int index;
    private double distance;

    private final Runnable emit = new Runnable() {
        @Override
        public void run() {
            double step = speed / 3.6 * delay / 1000.0;
            Position from = position(points.get(index));
            double length = 0;
            while (index + 1 < points.size()) {
                length = TurfMeasurement.distance(from, position(points.get(index + 1)), "meters");
                if (distance + step <= length)
                    break;
                step -= length - distance;
                distance = 0;
                from = position(points.get(++index));
            }
            boolean last = index + 1 >= points.size();
            Position at = from;
            double bearing = lastLocation == null ? 0 : lastLocation.getBearing();
            if (!last) {
                bearing = TurfMeasurement.bearing(from, position(points.get(index + 1)));
                distance += step;
                at = TurfMeasurement.destination(from, distance, bearing, "meters");
            }
            Location location = new Location("mock");
            double noise = noisyGps && !last ? 0.00001 : 0;
            location.setLatitude(at.getLatitude() + noise * (random.nextDouble() - 0.5));
            location.setLongitude(at.getLongitude() + noise * (random.nextDouble() - 0.5));
            location.setBearing((float) bearing);
            location.setSpeed(speed / 3.6f);
            location.setAccuracy(noisyGps ? 5 : 1);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            lastLocation = location;
            for (LocationEngineListener listener : locationListeners)
                listener.onLocationChanged(location);
            if (!last)
                handler.postDelayed(this, delay);
        }
    };

    /**
     * @param delay    milliseconds between fixes
     * @param speed    km/h along the route
     * @param noisyGps whether fixes scatter by about a meter around the route
     */
    public MockLocationEngine(int delay, int speed, boolean noisyGps) {
        this.delay = delay;
        this.speed = speed;
        this.noisyGps = noisyGps;
    }

    private static Position position(Point point) {
        return Position.fromLngLat(point.longitude(), point.latitude());
    }

    /** Starts emitting from the route's first point, replacing any route being driven. */
    public void setRoute(DirectionsRoute route) {
        handler.removeCallbacks(emit);
        points = LineString.fromPolyline(route.geometry(), 6).coordinates();
        index = 0;
        distance = 0;
        handler.post(emit);
    }

    @Override
    public void activate() {
        for (LocationEngineListener listener : locationListeners)
            listener.onConnected();
    }

    @Override
    public void deactivate() {
        handler.removeCallbacks(emit);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void requestLocationUpdates() {
    }

    @Override
    public void removeLocationUpdates() {
        handler.removeCallbacks(emit);
    }

    @Override
    public Type obtainType() {
        return Type.MOCK;
    }
}
