/* Stand-in for the Mapbox Navigation SDK 0.10 MilestoneEventListener: receives each milestone
 * (voice instruction) that MapboxNavigation fires, with its spoken text. */
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public interface MilestoneEventListener {

    void onMilestoneEvent(RouteProgress routeProgress, String instruction, Milestone milestone);
}
