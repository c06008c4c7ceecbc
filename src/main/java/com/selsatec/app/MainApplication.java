/*
 * Runs once at process start to set up crash reporting, the map SDK with a key from string
 * resources, and Batch push with its activity lifecycle hook, notification icon and colour. It
 * also exposes the running Application through a static accessor.
 */
package com.selsatec.app;

import android.app.Application;
import android.graphics.Color;

import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.Config;
import com.bugsnag.android.Bugsnag;
import com.selsatec.app.util.ConnectionReceiver;
import com.mapbox.mapboxsdk.Mapbox;

public class MainApplication extends Application {
    private static MainApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns this object during the rest of onCreate; before
        // onCreate runs it returns null.
        mInstance = this;

        Bugsnag.init(this);

        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_key));

        Batch.setConfig(new Config("YOUR_BATCH_API_KEY"));
        registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());
        Batch.Push.setSmallIconResourceId(R.drawable.ic_logo_notification);
        Batch.Push.setNotificationsColor(Color.BLACK);
    }

    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    /**
     * Replaces whatever listener ConnectionReceiver's static field held before, so only one is
     * kept at a time.
     */
    public void setConnectionListener(ConnectionReceiver.ConnectionReceiverListener listener) {
        ConnectionReceiver.connectionReceiverListener = listener;
    }
}
