/* Stand-in for the Mapbox Navigation SDK 0.10 NavigationNotification: the notification that
 * MapboxNavigation shows while navigating (posted on start, updated on each progress event). */
package com.mapbox.services.android.navigation.v5.navigation.notification;

import android.app.Notification;

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public interface NavigationNotification {

    Notification getNotification();

    int getNotificationId();

    void updateNotification(RouteProgress routeProgress);
}
