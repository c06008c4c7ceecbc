/* Stand-in for the Mapbox Navigation SDK 0.10 RouteStepProgress: distance traveled on the current
 * step and distance left to its end (the next maneuver). */
package com.mapbox.services.android.navigation.v5.routeprogress;

public class RouteStepProgress {

    private final double distanceTraveled;
    private final double distanceRemaining;

    RouteStepProgress(double distanceTraveled, double distanceRemaining) {
        this.distanceTraveled = distanceTraveled;
        this.distanceRemaining = distanceRemaining;
    }

    public double distanceTraveled() {
        return distanceTraveled;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }
}
