/* Stand-in for the Mapbox Navigation SDK 0.10 Milestone: the base type of the milestones that
 * MapboxNavigation fires. */
package com.mapbox.services.android.navigation.v5.milestone;

public abstract class Milestone {
}
