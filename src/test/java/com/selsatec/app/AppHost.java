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
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.mapzen.android.lost.api.LostApiClient;
import com.mapzen.android.lost.internal.FusedLocationProviderService;
import com.mapzen.android.lost.internal.LostClientManager;
import com.selsatec.app.location.LocationProvider;
import com.selsatec.app.util.PreferenceHelper;
import com.selsatec.stubs.WebServices;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Does the host's part for the app under Robolectric: the web stand-in server, LOST's bound service, GPS fixes. */
public final class AppHost {
    private AppHost() {}

    /**
     * Starts the web stand-in server (the app's base URLs and InternetCheck point at it) and binds LOST's service.
     * LocationProvider is a JVM-wide singleton whose LOST client stays bound to an earlier test's app: it is let go,
     * and so is any other LOST client left connected (it would keep this test's fixes away). The preferences helper
     * outlives a test too: no coins driven by others are left in it.
     */
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        Field provider = LocationProvider.class.getDeclaredField("instance");
        provider.setAccessible(true);
        if (provider.get(null) != null) {
            ((LocationProvider) provider.get(null)).deactivate();
            provider.set(null, null);
        }
        Field clients = LostClientManager.class.getDeclaredField("clients");
        clients.setAccessible(true);
        for (LostApiClient c : new ArrayList<>(((Map<LostApiClient, ?>) clients.get(LostClientManager.shared())).keySet())) {
            c.disconnect();
        }
        URI base = URI.create(WebServices.start());
        System.setProperty("internetcheck.host", base.getHost());
        System.setProperty("internetcheck.port", String.valueOf(base.getPort()));
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FusedLocationProviderService service = Robolectric.buildService(FusedLocationProviderService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FusedLocationProviderService.class), service.onBind(new Intent()));
        PreferenceHelper.getInstance(app).setIntSettingValue("drive_points", 0);
    }

    /** Starts the host (see start()) and signs up a new user, who is then signed in. */
    public static void signUp(String email) throws Exception {
        start();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the signed-in user a plan (a subscription row) that started the given days ago. */
    public static void planStarted(long daysAgo) {
        Map<String, Object> sub = new HashMap<>();
        sub.put("deleted", false);
        sub.put("user_id", FirebaseAuth.getInstance().getUid());
        sub.put("subscription_start", new Date(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000));
        sub.put("type", "classic");
        FirebaseFirestore.getInstance().collection("user-subscriptions").add(sub);
    }

    /** Signs up a new user and launches the map screen, waiting for its start-up thread to finish. */
    public static MainActivity signedIn(String email) throws Exception {
        signUp(email);
        return launch(null);
    }

    /** Launches the map screen (with the given Intent, if any) for the signed-in user and waits for its start-up. */
    public static MainActivity launch(Intent intent) throws Exception {
        return awaitStart(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** Waits for the start-up thread of the map screen to finish, then for its loading screen and camera flight. */
    public static MainActivity awaitStart(MainActivity main) throws Exception {
        for (int i = 0; i < 400 && !main.appInitialized; i++) {
            Thread.sleep(50);
            idle(50);
        }
        idle(2000);
        return main;
    }

    /** Runs the main looper with its clock moved on by ms. */
    public static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Hands a GPS fix to the device's LocationManager, as the receiver would. */
    public static void fix(double lat, double lng) {
        fix(lat, lng, -1);
    }

    /** A fix of a moving user: with the speed (m/s) unless it is negative. */
    public static void fix(double lat, double lng, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        if (speed >= 0) l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).simulateLocation(l);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signed-in user's documents in a collection (their user_id is the user's). */
    public static List<DocumentSnapshot> mine(String collection) {
        Task<QuerySnapshot> t = FirebaseFirestore.getInstance().collection(collection)
                .whereEqualTo("user_id", FirebaseAuth.getInstance().getUid()).get();
        idle(0);
        return t.getResult().getDocuments();
    }
}
