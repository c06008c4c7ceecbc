/* Stand-in for the Mapbox Navigation SDK 0.10 NavigationEventListener: told when navigation starts
 * (true) and ends (false). */
package com.mapbox.services.android.navigation.v5.navigation;

public interface NavigationEventListener {

    void onRunning(boolean running);
}
