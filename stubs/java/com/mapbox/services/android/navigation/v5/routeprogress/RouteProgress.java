/* Stand-in for the Mapbox Navigation SDK 0.10 RouteProgress: where the user is on a route (leg,
 * step, distance into the step) and the distances and durations that follow from it. */
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;

import java.util.List;

public class RouteProgress {

    private final DirectionsRoute route;
    private final int legIndex;
    private final RouteLegProgress legProgress;
    private final double distanceTraveled;
    private final double durationRemaining;

    public RouteProgress(DirectionsRoute route, int legIndex, int stepIndex, double stepDistanceTraveled) {
        this.route = route;
        this.legIndex = legIndex;
        List<RouteLeg> legs = route.legs();
        List<LegStep> steps = legs.get(legIndex).steps();
        LegStep step = steps.get(stepIndex);
        double traveled = stepDistanceTraveled;
        // Remaining duration is summed from the current step, scaled by its share of distance
        // still ahead (30 m into a 100 m, 20 s step leaves 14 s), plus later steps of this leg and
        // all later legs.
        double duration = step.distance() > 0 ? step.duration() * (1 - stepDistanceTraveled / step.distance()) : 0;
        for (int i = 0; i < legs.size(); i++) {
            if (i < legIndex) {
                traveled += legs.get(i).distance();
            } else if (i > legIndex) {
                duration += legs.get(i).duration();
            }
        }
        for (int i = 0; i < steps.size(); i++) {
            if (i < stepIndex) {
                traveled += steps.get(i).distance();
            } else if (i > stepIndex) {
                duration += steps.get(i).duration();
            }
        }
        this.distanceTraveled = traveled;
        this.durationRemaining = duration;
        this.legProgress = new RouteLegProgress(step, stepIndex + 1 < steps.size() ? steps.get(stepIndex + 1) : null,
                new RouteStepProgress(stepDistanceTraveled, step.distance() - stepDistanceTraveled));
    }

    public DirectionsRoute directionsRoute() {
        return route;
    }

    public RouteLegProgress currentLegProgress() {
        return legProgress;
    }

    public double distanceTraveled() {
        return distanceTraveled;
    }

    public double distanceRemaining() {
        return Math.max(0, route.distance() - distanceTraveled);
    }

    public double durationRemaining() {
        return durationRemaining;
    }

    public int remainingWaypoints() {
        return route.legs().size() - legIndex;
    }
}
