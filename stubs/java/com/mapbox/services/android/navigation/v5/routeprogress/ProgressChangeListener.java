/* Stand-in for the Mapbox Navigation SDK 0.10 ProgressChangeListener: receives the route-snapped
 * location and the progress along the route for each accepted fix. */
package com.mapbox.services.android.navigation.v5.routeprogress;

import android.location.Location;

public interface ProgressChangeListener {

    void onProgressChange(Location location, RouteProgress routeProgress);
}
