/* Stand-in for the Mapbox Navigation SDK 0.10 MapboxNavigationOptions: the settings MapboxNavigation
 * reads (off-route detection, notification). */
package com.mapbox.services.android.navigation.v5.navigation;

import com.mapbox.services.android.navigation.v5.navigation.notification.NavigationNotification;

import java.util.Locale;

public class MapboxNavigationOptions {

    Locale locale;
    boolean enableOffRouteDetection = true;
    boolean enableNotification = true;
    NavigationNotification navigationNotification;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final MapboxNavigationOptions options = new MapboxNavigationOptions();

        public Builder locale(Locale locale) {
            options.locale = locale;
            return this;
        }

        public Builder enableOffRouteDetection(boolean enable) {
            options.enableOffRouteDetection = enable;
            return this;
        }

        public Builder enableNotification(boolean enable) {
            options.enableNotification = enable;
            return this;
        }

        public Builder navigationNotification(NavigationNotification notification) {
            options.navigationNotification = notification;
            return this;
        }

        /**
         * This stub returns the builder's one mutable options object, so setters called after
         * build() still change it; the SDK's builder gives a separate immutable value.
         */
        public MapboxNavigationOptions build() {
            return options;
        }
    }
}
