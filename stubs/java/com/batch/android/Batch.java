/* Stand-in for the Batch push SDK: accepts the configuration and notification settings; there is no push service. */
package com.batch.android;

public final class Batch {
    private Batch() {
    }

    public static void setConfig(Config config) {
    }

    public static final class Push {
        private Push() {
        }

        public static void setSmallIconResourceId(int resourceId) {
        }

        public static void setNotificationsColor(int color) {
        }
    }
}
