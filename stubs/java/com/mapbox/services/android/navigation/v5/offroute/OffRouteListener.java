/* Stand-in for the Mapbox Navigation SDK 0.10 OffRouteListener: told when a fix lies too far from
 * the route. */
package com.mapbox.services.android.navigation.v5.offroute;

import android.location.Location;

public interface OffRouteListener {

    void userOffRoute(Location location);
}
