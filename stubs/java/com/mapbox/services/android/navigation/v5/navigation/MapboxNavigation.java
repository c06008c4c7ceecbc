/* Stand-in for the Mapbox Navigation SDK 0.10 MapboxNavigation: listens to a LocationEngine, snaps
 * each fix to the route's step geometries, and reports on the main thread the running state,
 * RouteProgress, voice-instruction milestones (as a step's remaining distance falls below each
 * instruction's distance) and, when enabled, off-route fixes; shows the NavigationNotification.
 * At a stop it goes on with the next leg (a stop's arrive step is never current). */
package com.mapbox.services.android.navigation.v5.navigation;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.VoiceInstructions;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.navigation.notification.NavigationNotification;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.mapbox.services.api.utils.turf.TurfMeasurement;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapboxNavigation {

    /** Fixes farther than this from the route are off route (when detection is enabled). */
    private static final double OFF_ROUTE_METERS = 50;

    private final Context context;
    private final MapboxNavigationOptions options;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NavigationService service = new NavigationService();
    private final List<NavigationEventListener> navigationEventListeners = new CopyOnWriteArrayList<>();
    private final List<MilestoneEventListener> milestoneEventListeners = new CopyOnWriteArrayList<>();
    private final List<ProgressChangeListener> progressChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OffRouteListener> offRouteListeners = new CopyOnWriteArrayList<>();

    private LocationEngine locationEngine;
    private Location lastLocation;
    private boolean running;
    private DirectionsRoute route;
    /** The route's step geometries cut into segments, in driving order. */
    private final List<Segment> segments = new ArrayList<>();
    private int segmentIndex;
    private int legIndex;
    private int stepIndex;
    /** How many of the current step's voice instructions have been announced. */
    private int voiceIndex;

    /** One straight piece of a step's geometry; start is its distance from the step's start. */
    private static class Segment {
        int leg;
        int step;
        Point from;
        Point to;
        double start;
        double length;
    }

    /**
     * The listener registered on the location engine. The app's LocationProvider feeds listeners
     * by simple class name, and this is the name it serves for navigation.
     */
    class NavigationService implements LocationEngineListener {

        @Override
        public void onConnected() {
            locationEngine.requestLocationUpdates();
        }

        @Override
        public void onLocationChanged(final Location location) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onFix(location);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFix(location);
                    }
                });
            }
        }
    }

    public MapboxNavigation(Context context, String accessToken, MapboxNavigationOptions options) {
        this.context = context;
        this.options = options;
    }

    public void addNavigationEventListener(NavigationEventListener listener) {
        navigationEventListeners.add(listener);
    }

    public void removeNavigationEventListener(NavigationEventListener listener) {
        navigationEventListeners.remove(listener);
    }

    public void addMilestoneEventListener(MilestoneEventListener listener) {
        milestoneEventListeners.add(listener);
    }

    public void addProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListeners.add(listener);
    }

    public void removeProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListeners.remove(listener);
    }

    public void addOffRouteListener(OffRouteListener listener) {
        offRouteListeners.add(listener);
    }

    public void setLocationEngine(LocationEngine locationEngine) {
        if (this.locationEngine != null)
            this.locationEngine.removeLocationEngineListener(service);
        this.locationEngine = locationEngine;
        locationEngine.addLocationEngineListener(service);
    }

    /**
     * The first call starts navigation and fires onRunning(true); later calls swap the route. Either
     * way progress restarts at the route's start, and a first progress event follows from the last
     * fix (or the route's first point).
     */
    public void startNavigation(DirectionsRoute directionsRoute) {
        route = directionsRoute;
        segments.clear();
        for (int l = 0; l < route.legs().size(); l++) {
            List<LegStep> steps = route.legs().get(l).steps();
            // A stop's arrive step is passed over (the next leg starts there), so no fix snaps to it.
            int last = l + 1 < route.legs().size() ? steps.size() - 1 : steps.size();
            for (int s = 0; s < last; s++) {
                List<Point> points = LineString.fromPolyline(steps.get(s).geometry(), 6).coordinates();
                double start = 0;
                for (int i = 0; i + 1 < points.size() || (i == 0 && points.size() == 1); i++) {
                    Segment segment = new Segment();
                    segment.leg = l;
                    segment.step = s;
                    segment.from = points.get(i);
                    segment.to = points.get(Math.min(i + 1, points.size() - 1));
                    segment.start = start;
                    segment.length = meters(segment.from, segment.to);
                    start += segment.length;
                    segments.add(segment);
                }
            }
        }
        segmentIndex = 0;
        legIndex = 0;
        stepIndex = 0;
        voiceIndex = 0;
        if (!running) {
            running = true;
            NavigationNotification notification = options.navigationNotification;
            if (options.enableNotification && notification != null)
                notificationManager().notify(notification.getNotificationId(), notification.getNotification());
            for (NavigationEventListener listener : navigationEventListeners)
                listener.onRunning(true);
        }
        final DirectionsRoute started = route;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (running && route == started) {
                    Location location = lastLocation;
                    if (location == null) {
                        Point first = segments.get(0).from;
                        location = new Location("navigation");
                        location.setLatitude(first.latitude());
                        location.setLongitude(first.longitude());
                    }
                    onFix(location);
                }
            }
        });
    }

    /** Does nothing unless navigating; then stops and fires onRunning(false). */
    public void endNavigation() {
        if (running) {
            running = false;
            route = null;
            NavigationNotification notification = options.navigationNotification;
            if (options.enableNotification && notification != null)
                notificationManager().cancel(notification.getNotificationId());
            for (NavigationEventListener listener : navigationEventListeners)
                listener.onRunning(false);
        }
    }

    public void onDestroy() {
        endNavigation();
        if (locationEngine != null)
            locationEngine.removeLocationEngineListener(service);
        navigationEventListeners.clear();
        milestoneEventListeners.clear();
        progressChangeListeners.clear();
        offRouteListeners.clear();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static double meters(Point a, Point b) {
        return TurfMeasurement.distance(Position.fromLngLat(a.longitude(), a.latitude()),
                Position.fromLngLat(b.longitude(), b.latitude()), "meters");
    }

    /** Snaps one fix to the route from the current segment on, then reports progress. */
    private void onFix(Location location) {
        lastLocation = location;
        if (!running)
            return;
        Point raw = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        int best = segmentIndex;
        Point bestPoint = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = segmentIndex; i < segments.size(); i++) {
            Point p = project(raw, segments.get(i));
            double d = meters(raw, p);
            if (d < bestDistance) {
                best = i;
                bestPoint = p;
                bestDistance = d;
            }
        }
        if (options.enableOffRouteDetection && bestDistance > OFF_ROUTE_METERS) {
            for (OffRouteListener listener : offRouteListeners)
                listener.userOffRoute(location);
            return;
        }
        Segment segment = segments.get(best);
        segmentIndex = best;
        double traveled = segment.start + meters(segment.from, bestPoint);
        List<LegStep> steps = route.legs().get(segment.leg).steps();
        if (segment.leg != legIndex || segment.step != stepIndex) {
            legIndex = segment.leg;
            stepIndex = segment.step;
            voiceIndex = 0;
        }
        // At the end of a step its maneuver is reached: the next step of the leg becomes current,
        // at a stop the next leg's first step.
        if (steps.get(stepIndex).distance() - traveled < 1 && stepIndex + 1 < steps.size()) {
            stepIndex++;
            if (stepIndex + 1 == steps.size() && legIndex + 1 < route.legs().size()) {
                legIndex++;
                stepIndex = 0;
                steps = route.legs().get(legIndex).steps();
            }
            voiceIndex = 0;
            traveled = 0;
            while (segments.get(segmentIndex).leg != legIndex || segments.get(segmentIndex).step != stepIndex)
                segmentIndex++;
        }
        LegStep step = steps.get(stepIndex);
        traveled = Math.min(traveled, step.distance());

        Location snapped = new Location(location);
        snapped.setLatitude(bestPoint.latitude());
        snapped.setLongitude(bestPoint.longitude());
        if (segment.length > 0)
            snapped.setBearing((float) TurfMeasurement.bearing(Position.fromLngLat(segment.from.longitude(), segment.from.latitude()),
                    Position.fromLngLat(segment.to.longitude(), segment.to.latitude())));
        RouteProgress progress = new RouteProgress(route, legIndex, stepIndex, traveled);

        // Announces the nearest instruction whose distance has been reached, skipping any passed.
        List<VoiceInstructions> voice = step.voiceInstructions();
        VoiceInstructions announce = null;
        while (voice != null && voiceIndex < voice.size() && voice.get(voiceIndex).distanceAlongGeometry() >= step.distance() - traveled)
            announce = voice.get(voiceIndex++);
        if (announce != null) {
            for (MilestoneEventListener listener : milestoneEventListeners)
                listener.onMilestoneEvent(progress, announce.announcement(), new VoiceInstructionMilestone(announce.ssmlAnnouncement()));
        }
        for (ProgressChangeListener listener : progressChangeListeners)
            listener.onProgressChange(snapped, progress);
        if (options.enableNotification && options.navigationNotification != null)
            options.navigationNotification.updateNotification(progress);
    }

    /** The point of the segment nearest to p, on a local flat projection. */
    private static Point project(Point p, Segment s) {
        double k = Math.cos(Math.toRadians(s.from.latitude()));
        double dx = (s.to.longitude() - s.from.longitude()) * k;
        double dy = s.to.latitude() - s.from.latitude();
        double px = (p.longitude() - s.from.longitude()) * k;
        double py = p.latitude() - s.from.latitude();
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / len2));
        return Point.fromLngLat(s.from.longitude() + t * (s.to.longitude() - s.from.longitude()),
                s.from.latitude() + t * (s.to.latitude() - s.from.latitude()));
    }
}
