package com.selsatec.app.navigation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.util.PreferenceHelper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** Steps the navigation tests share: a signed-in user on MainActivity, a place picked, GPS fixes. */
final class Nav {
    /** The Copper Lantern and Olive Grove Trattoria in places.json. */
    static final double START_LAT = 43.6507, START_LNG = -79.3789, OLIVE_LAT = 43.6479, OLIVE_LNG = -79.3851;

    private Nav() {}

    /**
     * Signs up a new user (the e-mail made unique), launches MainActivity, waits for its start-up
     * and gives it fixes at START.
     */
    static MainActivity launch(String email) throws Exception {
        // Frames follow the clock: endless animations (the turn blinker) would keep idle() busy.
        ShadowChoreographer.setPaused(true);
        // The settings singleton outlives a test in this JVM: start from the defaults the tests read.
        PreferenceHelper settings = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        settings.saveUnitSettings(2);
        settings.putStringSettingsValue("nav_profile", "");
        for (String key : new String[]{"toll_allowed", "motorway_allowed", "ferry_allowed", "tunnel_allowed", "restricted_allowed"})
            settings.setBooleanSettingValue(key, true);
        settings.setBooleanSettingValue("sound_mode", false); // the test that hears the voice turns it on in Settings
        MainActivity main = AppHost.signedIn(email.replace("@", System.nanoTime() + "@"));
        fix(START_LAT, START_LNG, 0, 0);
        fix(START_LAT, START_LNG, 0, 0);
        return main;
    }

    static NavigationController nc(MainActivity main) throws Exception {
        return (NavigationController) field(main, "navigationController");
    }

    /** As the search panel does: the place's card opens, then its Navigate button; waits for the routes. */
    static List<DirectionsRoute> pick(MainActivity main, String name, double lat, double lng) throws Exception {
        NavigationController nc = nc(main);
        List<DirectionsRoute> before = nc.routes;
        SearchResult place = new SearchResult(name, "");
        place.lat = lat;
        place.lon = lng;
        main.onPlaceSelected(place);
        idle(500);
        main.findViewById(R.id.btn_navigate).performClick();
        return routesAfter(nc, before);
    }

    /** From the route panel's menu a stop slot is added before the end and filled with the place; waits for the routes. */
    static List<DirectionsRoute> addStop(MainActivity main, String name, double lat, double lng) throws Exception {
        RouteSelectionFragment panel = (RouteSelectionFragment) main.getSupportFragmentManager().findFragmentById(R.id.routeSelectionFragment);
        menu(panel, R.id.route_add_stop);
        layOut(main);
        ((RecyclerView) field(panel, "rvStopsNormal")).findViewHolderForAdapterPosition(panel.aryMarkerInfo.size() - 2).itemView.performClick();
        idle(500);
        return pick(main, name, lat, lng);
    }

    static void menu(RouteSelectionFragment panel, int item) throws Exception {
        ((View) field(panel, "icMore")).performClick();
        ((PopupMenu) field(panel, "popUpMenu")).getMenu().performIdentifierAction(item, 0);
        idle(500);
    }

    /** Lays the screen out at 480x800, so that lists have rows. */
    static void layOut(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    static List<DirectionsRoute> routesAfter(NavigationController nc, List<DirectionsRoute> before) throws Exception {
        waitFor(() -> nc.routes != null && nc.routes != before);
        idle(500);
        return nc.routes;
    }

    /** A GPS fix a second after the last one, through the device's LocationManager. */
    static void fix(double lat, double lng, float speed, float bearing) {
        idle(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle(0);
    }

    /** Fixes at 10 m/s on the route's points from..to-1, each heading as the car came (the first to the second). */
    static void drive(DirectionsRoute route, int from, int to) {
        List<Point> points = LineString.fromPolyline(route.geometry(), 6).coordinates();
        for (int i = from; i < to; i++) {
            Point p = points.get(Math.max(i, 1) - 1), q = points.get(Math.max(i, 1));
            float[] bearing = new float[2];
            Location.distanceBetween(p.latitude(), p.longitude(), q.latitude(), q.longitude(), bearing);
            fix(points.get(i).latitude(), points.get(i).longitude(), 10, bearing[1]);
        }
    }

    static int size(DirectionsRoute route) {
        return LineString.fromPolyline(route.geometry(), 6).coordinates().size();
    }

    static String text(Object owner, String name) throws Exception {
        return ((TextView) field(owner, name)).getText().toString();
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    /** Lets ms of clock time pass, 100 ms at a time (idleFor runs a repeating task once per call). */
    static void idle(long ms) {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 100)));
            ms -= 100;
        } while (ms > 0);
    }

    /** Lets the main looper run (the web answers come from another thread) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
