package com.selsatec.app;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import com.mapzen.android.lost.internal.FusedLocationProviderService;
import com.selsatec.stubs.WebServices;
import java.net.URI;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Does the host's part for the app under Robolectric: the web stand-in server, LOST's bound service, GPS fixes. */
public final class AppHost {
    private AppHost() {}

    /** Starts the web stand-in server (the app's base URLs and InternetCheck point at it) and binds LOST's service. */
    public static void start() throws Exception {
        URI base = URI.create(WebServices.start());
        System.setProperty("internetcheck.host", base.getHost());
        System.setProperty("internetcheck.port", String.valueOf(base.getPort()));
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FusedLocationProviderService service = Robolectric.buildService(FusedLocationProviderService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FusedLocationProviderService.class), service.onBind(new Intent()));
    }

    /** Hands a GPS fix to the device's LocationManager, as the receiver would. */
    public static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).simulateLocation(l);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
