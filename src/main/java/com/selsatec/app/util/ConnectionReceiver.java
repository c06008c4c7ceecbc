/*
 * Reports network connectivity. The receiver turns each broadcast into a connected flag for one
 * static listener, while isConnected queries the current state on demand through the application
 * context. Both swallow any exception.
 */
package com.selsatec.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selsatec.app.MainApplication;

public class ConnectionReceiver extends BroadcastReceiver {

    /**
     * Holds one listener at a time: assigning replaces the previous one, and null silences
     * callbacks.
     */
    public static ConnectionReceiverListener connectionReceiverListener;

    public interface ConnectionReceiverListener {
        public void onNetworkConnectionChanged(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null active network counts as disconnected, and so does a network that is still
            // connecting.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnectedNow = activeNetwork != null &&
                    activeNetwork.isConnected();

            if (connectionReceiverListener != null) {
                connectionReceiverListener.onNetworkConnectionChanged(isConnectedNow);
            }
        } catch (Exception e) {
        }
    }

    public static boolean isConnected() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) MainApplication.getInstance()
                            .getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);

            // Unlike onReceive, this treats a network that is still connecting as connected; any
            // exception yields false.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            return isConnected;
        } catch (Exception e){
            return false;
        }
    }
}
