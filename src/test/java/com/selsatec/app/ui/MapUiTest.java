/*
 * UI checks on the map screen, most starting from MapScreenTest.launch and reading named fields
 * through MapScreenTest.get. The connectivity test drives the location mode, the shadow
 * ConnectivityManager and a system property to make the GPS and internet pop-ups and InternetCheck
 * answer. The welcome test seeds a preference before launch. The layer test adds one incident and
 * one favourite, then counts map source features as the switches flip. The last two tests inflate
 * layouts or build views directly and read their private fields.
 */
package com.selsatec.app.ui;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.map.MapScreenTest.get;
import static com.selsatec.app.map.MapScreenTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.db.Incidents;
import com.selsatec.app.db.UserFavourites;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.MapScreenTest;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.util.InternetCheck;
import com.selsatec.app.util.PreferenceHelper;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class MapUiTest {

    /**
     * Counts the features now held by the named GeoJSON source, which is how these tests see how
     * many markers a layer shows.
     */
    static int markers(LargeMapFragment map, String source) {
        return ((GeoJsonSource) map.map.getSource(source)).getFeatureCollection().getFeatures().size();
    }

    static AlertDialog lastAlert() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog to the first AlertDialog. If none was shown, the
        // index drops below zero and get throws, failing the test.
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        }
    }

    static void awaitTrue(Object o, String field) throws Exception {
        // Polls a Boolean field for up to 100 rounds of task draining plus a 20 ms sleep. It
        // returns quietly if the field is still false, so the caller's assert reports it; a null
        // field makes the cast throw.
        for (int i = 0; i < 100 && !(Boolean) get(o, field); i++) {
            idle(50);
            Thread.sleep(20);
        }
    }

    /** The no-GPS pop-up, the no-internet pop-up and InternetCheck, on and off line. */
    @Test
    public void connectivityPopUps() throws Exception {
        MainActivity a = launch(false);
        // Location is switched off before the permission grant, so the grant path finds GPS off
        // and raises the pop-up.
        Settings.Secure.putInt(a.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        MapScreenTest.grant(a);
        AlertDialog gps = lastAlert();
        // The expected text goes through the same HTML parse as the shown message, so markup in
        // the string cannot break the comparison.
        assertEquals(android.text.Html.fromHtml(a.getString(R.string.gps_error_0)).toString(), shadowOf(gps).getMessage().toString());
        // Clears earlier starts, so the next started activity read below is the one the positive
        // button launched.
        shadowOf(a).clearNextStartedActivities();
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        awaitTrue(a, "internetAvailable");
        assertTrue(a.internetAvailable);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; the broadcast is what makes the activity re-read
        // it.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertFalse(a.internetAvailable);
        SearchResult place = new SearchResult("Harbour Park", "5 Harbour Line, Lakeview");
        place.lat = 43.6540;
        place.lon = -79.3850;
        // Navigating while offline must stop at the no_internet alert.
        a.poiNavigate(place);
        assertEquals(a.getString(R.string.no_internet), shadowOf(lastAlert()).getMessage().toString());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitTrue(a, "internetAvailable");
        assertTrue(a.internetAvailable);

        // Nothing listening at the checked address: the check answers false.
        String port = System.getProperty("internetcheck.port");
        // Holds the callback's answer, which may arrive on another thread; null means no answer
        // yet.
        final AtomicReference<Boolean> answer = new AtomicReference<>();
        // Port 0 picks a free port, and closing the socket at the end of the try leaves nothing
        // listening there when the check runs.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            System.setProperty("internetcheck.port", String.valueOf(s.getLocalPort()));
        }
        try {
            new InternetCheck(answer::set);
            for (int i = 0; i < 100 && answer.get() == null; i++) {
                idle(50);
                Thread.sleep(20);
            }
        } finally {
            // Restored in finally, so later checks in this JVM use the earlier port even if the
            // wait throws.
            System.setProperty("internetcheck.port", port);
        }
        // A null answer, meaning no reply within 100 rounds, fails here just as TRUE does.
        assertEquals(Boolean.FALSE, answer.get());
    }

    /** The welcome screen shows on the first run only and its button closes it. */
    @Test
    public void welcomeOnFirstRun() throws Exception {
        // false marks the welcome as not yet seen; the last assertion shows that the button sets
        // it back to true.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setBooleanSettingValue("welcome_screen", false);
        MainActivity a = launch(true);
        // The welcome is held by the framework fragment manager, not the support one used
        // elsewhere.
        DialogFragment welcome = (DialogFragment) a.getFragmentManager().findFragmentByTag("welcome_dialog");
        assertTrue(welcome.getDialog().isShowing());
        welcome.getDialog().findViewById(R.id.btnStart).performClick();
        idle(100);
        assertNull(a.getFragmentManager().findFragmentByTag("welcome_dialog"));
        assertTrue(PreferenceHelper.getInstance(a).getBooleanSettingsValue("welcome_screen"));
    }

    /** The side bar's traffic, incidents and places switches show and hide their layers. */
    @Test
    public void sideBarLayerSwitches() throws Exception {
        MainActivity a = launch(true);
        LargeMapFragment map = (LargeMapFragment) get(a, "largeMap");
        CompoundButton traffic = (CompoundButton) a.findViewById(R.id.sw_traffic);
        assertTrue(traffic.isChecked());
        assertEquals(true, get(map.trafficPlugin, "visible"));
        // The switch's listener runs inside setChecked, so the plugin flag is read with no idle in
        // between.
        traffic.setChecked(false);
        assertEquals(false, get(map.trafficPlugin, "visible"));
        traffic.setChecked(true);
        assertEquals(true, get(map.trafficPlugin, "visible"));

        // The new incident and favourite go at the camera target, so they fall inside what the map
        // loads.
        android.location.Location here = new android.location.Location("map");
        here.setLatitude(map.map.getCameraPosition().target.getLatitude());
        here.setLongitude(map.map.getCameraPosition().target.getLongitude());
        // Loads the existing incidents first, so police is a baseline and exactly one more is
        // expected after the add.
        a.checkIncidents(true);
        idle(500);
        int police = markers(map, "INCIDENT_POLICE_MARKER_SOURCE");
        ((Incidents) get(a, "incidents")).addNewIncident("Ann", "police", "left", here, r -> a.checkIncidents(true), null);
        SearchResult park = new SearchResult("Harbour Park", "5 Harbour Line, Lakeview");
        park.lat = here.getLatitude();
        park.lon = here.getLongitude();
        ((UserFavourites) get(a, "uf")).addNewFavourite(park, "Park", r -> a.refreshFavourites(), null);
        idle(500);
        assertEquals(police + 1, markers(map, "INCIDENT_POLICE_MARKER_SOURCE"));
        assertEquals(1, markers(map, "FAVOURITE_MARKER_SOURCE"));
        CompoundButton incidents = (CompoundButton) a.findViewById(R.id.sw_incidents);
        CompoundButton places = (CompoundButton) a.findViewById(R.id.sw_poi);
        // The finally sets the incident and poi preferences back to true, so a failure between the
        // switches cannot leave both layers off for later launches.
        try {
            incidents.setChecked(false);
            places.setChecked(false);
            idle(500);
            // Off means the sources are emptied, not merely hidden, so both counts drop to zero.
            assertEquals(0, markers(map, "INCIDENT_POLICE_MARKER_SOURCE"));
            assertEquals(0, markers(map, "FAVOURITE_MARKER_SOURCE"));
            incidents.setChecked(true);
            places.setChecked(true);
            idle(500);
            assertEquals(police + 1, markers(map, "INCIDENT_POLICE_MARKER_SOURCE"));
            assertEquals(1, markers(map, "FAVOURITE_MARKER_SOURCE"));
        } finally {
            PreferenceHelper.getInstance(a).setBooleanSettingValue("incident", true);
            PreferenceHelper.getInstance(a).setBooleanSettingValue("poi", true);
        }
    }

    /** The custom views that read their attributes by index get each value where the code expects it. */
    @Test
    public void customViewAttributes() throws Exception {
        // The theme wrapper lets theme attributes in these layouts resolve without an activity.
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(c);
        View top = inflater.inflate(R.layout.fragment_navigation_top_progress, null);
        BoxedProgressBar boxes = top.findViewById(R.id.ratingBar);
        assertEquals(c.getResources().getDimensionPixelSize(R.dimen.dimen_24), get(boxes, "boxHeight"));
        assertEquals(6, get(boxes, "boxes"));
        assertEquals(c.getColor(R.color.white), get(boxes, "emptyColor"));
        assertEquals(c.getColor(R.color.topProgressFilledColor), get(boxes, "fillColor"));
        assertEquals(c.getColor(R.color.black), get(boxes, "strokeColor"));
        float density = c.getResources().getDisplayMetrics().density;
        // Sizes given in dp are rounded to pixels: at density 1.5, 4 dp is 6 px and 1 dp is
        // round(1.5) = 2 px.
        assertEquals(Math.round(4 * density), get(boxes, "spacing"));
        assertEquals(Math.round(1 * density), get(boxes, "strokeWidth"));

        ColorButton pink = inflater.inflate(R.layout.fragment_shop_item, null).findViewById(R.id.imPink);
        // The colours are compared as an ordered pair, start colour then end colour.
        assertTrue(java.util.Arrays.equals(new int[]{c.getColor(R.color.shop_pink_start_color), c.getColor(R.color.shop_pink_start_end)},
                ((android.graphics.drawable.GradientDrawable) get(pink, "unselectedGradient")).getColors()));
        // -1 is MATCH_PARENT, so the inner button fills the width.
        assertEquals(-1, ((View) get(pink, "button")).getLayoutParams().width);

        View routes = inflater.inflate(R.layout.fragment_navigation_routeselection, null);
        com.selsatec.app.navigation.RouteOptionButton shortest = routes.findViewById(R.id.rob_shortest);
        com.selsatec.app.navigation.RouteOptionButton scenic = routes.findViewById(R.id.rob_scenic);
        // In the route layout the shortest option starts selected with type PRIMARY, and the
        // scenic one starts unselected.
        assertTrue(shortest.isButtonSelected());
        assertEquals("PRIMARY", get(shortest, "type").toString());
        assertFalse(scenic.isButtonSelected());
        assertEquals("SCENIC", get(scenic, "type").toString());
        assertEquals(c.getString(R.string.scenic), ((android.widget.TextView) get(scenic, "tvType")).getText().toString());

        View upgrade = inflater.inflate(R.layout.fragment_sidebar_header, null).findViewById(R.id.ttl_upgrade);
        android.widget.TextView main = (android.widget.TextView) get(upgrade, "tvMain");
        assertEquals("Upgrade", main.getText().toString());
        assertEquals("Go premium", ((android.widget.TextView) get(upgrade, "tvSub")).getText().toString());
        // The start margin must equal 16 dp as getDimensionPixelOffset rounds it.
        assertEquals(c.getResources().getDimensionPixelOffset(R.dimen.dimen_16),
                ((android.view.ViewGroup.MarginLayoutParams) main.getLayoutParams()).getMarginStart());
    }

    /** A count of 3.1 boxes fills three boxes and a tenth of the fourth, from either side. */
    @Test
    public void remainingDistanceBoxesPartlyFilled() throws Exception {
        for (int icon : new int[]{R.drawable.ic_maneuver_arrive_right, R.drawable.ic_maneuver_arrive_left}) {
            RemainingDistanceBoxes row = new RemainingDistanceBoxes(RuntimeEnvironment.getApplication());
            row.fillColor(700, 400, icon, true, 10);
            // Gives the fill time to settle before the rates are read.
            idle(3000);
            java.util.List<LightGrayGreenBox> boxes = (java.util.List<LightGrayGreenBox>) get(row, "aryBoxes");
            // The right-arrive icon fills from index 0 upward, and the left one fills from index 6
            // downward.
            boolean leftToRight = icon == R.drawable.ic_maneuver_arrive_right;
            for (int i = 0; i < 3; i++) {
                assertEquals(1.0, boxes.get(leftToRight ? i : 6 - i).currentTempRate, 1e-6);
            }
            // Box 3 is the partly filled box either way: it follows 0, 1 and 2 going right, or 6,
            // 5 and 4 going left, which puts seven boxes in the row.
            assertEquals(0.1, boxes.get(3).currentTempRate, 1e-3);
            // The box just past the partial one, 4 or 2 depending on direction, must be empty.
            assertEquals(0.0, boxes.get(leftToRight ? 4 : 2).currentTempRate, 1e-6);
        }
    }
}
