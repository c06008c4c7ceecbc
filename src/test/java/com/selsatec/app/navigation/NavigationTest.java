/*
 * Robolectric tests that drive MainActivity through whole navigation sessions with the Nav
 * helpers. Most tests launch a freshly signed-up user, pick a destination, start navigation and
 * then feed GPS fixes. Assertions read NavigationController, the sheet's current card, the
 * shadowed TextToSpeech's last spoken text and the activity's ApplicationState. Route answers
 * arrive from another thread, so the tests wait for them with Nav.routesAfter or Nav.waitFor
 * rather than fixed idles. Clock time moves only through Nav.idle, and Thread.sleep is used where
 * wall time must pass.
 */
package com.selsatec.app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.incidents.IncidentFragment;
import com.selsatec.app.incidents.IncidentsTest;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.PreferenceHelper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Navigating a planned route with the app's own progress, voice and reroute. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The sheet is looked up by its container id on each call, and the result is cast.
     */
    private static NavigationSheetFragment sheet(MainActivity main) {
        return (NavigationSheetFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigationSheetFragment);
    }

    /** Progress, instruction, ETA, voice, a reroute off the route, arrival, exit, history. */
    @Test
    public void driveRerouteArriveAndExit() throws Exception {
        // Nav.launch leaves sound_mode false and two fixes at START, so voice must be turned on
        // before anything is spoken.
        MainActivity main = Nav.launch("drive@mail.example");
        NavigationController nc = Nav.nc(main);
        TextToSpeech tts = nc.instructionsPlayer.tts;
        // The shadow hands back the listener the app registered, and calling it with SUCCESS
        // stands in for the engine finishing its start-up.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Voice, off when the app started, turned on in Settings
        main.findViewById(R.id.ll_general_settings).performClick();
        main.findViewById(R.id.sc_sound).performClick();
        main.onBackPressed();
        // The search panel is opened first because Nav.pick goes through onPlaceSelected and the
        // Navigate button.
        main.findViewById(R.id.btnSearch).performClick();
        List<DirectionsRoute> routes = Nav.pick(main, "Olive Grove Trattoria", Nav.OLIVE_LAT, Nav.OLIVE_LNG);
        main.findViewById(R.id.btn_start_navigate).performClick();
        // The choreographer is paused, so start-up animations and timers advance only with these
        // ten clock seconds.
        Nav.idle(10000);
        assertEquals(ApplicationState.STATE.NAVIGATION, main.getState());
        NavigationSheetFragment sheet = sheet(main);
        assertEquals("Head west on 51st Street for 0.3 miles", shadowOf(tts).getLastSpokenText());

        // West along 51st Street: the next maneuver, distances and arrival time follow the fixes
        Nav.drive(routes.get(0), 0, 4);
        assertEquals(NavigationSheetFragment.SHEET.NEXT, sheet.currentSheet);
        assertEquals("Turn left onto 85th Avenue", sheet.tvInstruction.getText().toString());
        assertEquals("0.3 mi", sheet.tvRemainingDistance.getText().toString());
        assertEquals("1 min", sheet.tvTimeRemaining.getText().toString());
        // The ETA depends on the wall clock, so only its 12-hour shape is checked, as in 7:05 pm.
        assertTrue(sheet.tvETA.getText().toString().matches("\\d{1,2}:\\d\\d [ap]m"));
        assertEquals("650 Ft", sheet.tvRemainingDistanceSecond.getText().toString());

        // 200 m off the route to the north: a new route from the raw fix (none in navigation's first second)
        Thread.sleep(1000);
        // 0.0018 degrees of latitude north of START is about 200 m, and the sheet is already
        // REROUTING once the fix's idle(0) returns.
        Nav.fix(43.6525, -79.3814, 10, 0);
        assertEquals(NavigationSheetFragment.SHEET.REROUTING, sheet.currentSheet);
        // routesAfter waits until the controller holds a list other than the old one.
        routes = Nav.routesAfter(nc, routes);
        // The new route's first maneuver sits at the raw fix's latitude, not at a point on the old
        // route.
        assertEquals(43.6525, routes.get(0).legs().get(0).steps().get(0).maneuver().location().latitude(), 1e-6);
        assertEquals("Head west on 53rd Street for 0.2 miles", shadowOf(tts).getLastSpokenText());

        // Along the new route to its end: arrival, then exit
        DirectionsRoute route = routes.get(0);
        // Driving starts at point 1 because point 0 is the off-route fix already given.
        Nav.drive(route, 1, 3);
        assertEquals(NavigationSheetFragment.SHEET.NEXT, sheet.currentSheet);
        Nav.drive(route, 3, Nav.size(route));
        // A stopped fix exactly at the destination ends the drive.
        Nav.fix(Nav.OLIVE_LAT, Nav.OLIVE_LNG, 0, 180);
        Nav.idle(1000);
        assertEquals(NavigationSheetFragment.SHEET.FINAL, sheet.currentSheet);
        assertEquals(main.getString(R.string.you_have_arrived), shadowOf(tts).getLastSpokenText());
        assertEquals(ApplicationState.STATE.NAVIGATION_FINISHED, main.getState());
        View bar = main.getSupportFragmentManager().findFragmentById(R.id.navTools).getView();
        // The navigation sheet's bottom edge must not pass the top of the navTools bar.
        assertTrue(bar.isShown() && sheet.getView().getBottom() <= bar.getTop()); // the final card is not under the bar
        main.findViewById(R.id.btnExitNavigation).performClick();
        Nav.idle(1000);
        assertEquals(ApplicationState.STATE.NOSTATE, main.getState());

        // The query is built right after exit, and Nav.idle(0) lets queued main-looper work run so
        // the task has a result before getResult.
        Task<QuerySnapshot> history = FirebaseFirestore.getInstance().collection("user-recent-destinations")
                .whereEqualTo("user_id", FirebaseAuth.getInstance().getUid()).get();
        Nav.idle(0);
        assertEquals("Olive Grove Trattoria", history.getResult().getDocuments().get(0).getString("name"));
    }

    /** The longer spoken phrase and the fill side follow the maneuver's side. */
    @Test
    public void maneuverPhrasesAndSides() {
        // For each end-of-road and fork icon, the long phrase is the short one with "Prepare To "
        // in front.
        for (int i : new int[]{R.drawable.ic_maneuver_end_of_road_left, R.drawable.ic_maneuver_end_of_road_right,
                R.drawable.ic_maneuver_fork_left, R.drawable.ic_maneuver_fork_right, R.drawable.ic_maneuver_fork_straight}) {
            assertEquals("Prepare To " + NavigationController.textDirectionShort(i), NavigationController.textDirection(i));
        }
        // A 75-degree left turn icon fills right to left.
        assertEquals(NavigationController.IconFillingColorDirection.RIGHT_LEFT, NavigationController.getFillingDirection(R.drawable.ic_maneuver_turn_75_left));
    }

    /** Navigation goes on past a stop, which leaves the points a reroute goes through. */
    @Test
    public void driveOnPastAStop() throws Exception {
        MainActivity main = Nav.launch("stop@mail.example");
        NavigationController nc = Nav.nc(main);
        main.findViewById(R.id.btnSearch).performClick();
        Nav.pick(main, "Olive Grove Trattoria", Nav.OLIVE_LAT, Nav.OLIVE_LNG);
        // Nav.addStop inserts Lighthouse Coffee before the end and returns the two-leg route.
        DirectionsRoute route = Nav.addStop(main, "Lighthouse Coffee", 43.6469, -79.376).get(0);
        main.findViewById(R.id.btn_start_navigate).performClick();
        Nav.idle(10000);
        Nav.drive(route, 0, 11); // the stop is point 8
        NavigationSheetFragment sheet = sheet(main);
        assertEquals(NavigationSheetFragment.SHEET.NEXT, sheet.currentSheet);
        // Once the stop is passed, only the destination is left in pointsOriginal.
        assertEquals(1, nc.pointsOriginal.size());
        assertEquals(Nav.OLIVE_LNG, nc.pointsOriginal.get(0).longitude(), 1e-9);
        Nav.drive(route, 11, Nav.size(route));
        Nav.fix(Nav.OLIVE_LAT, Nav.OLIVE_LNG, 0, 0);
        assertEquals(NavigationSheetFragment.SHEET.FINAL, sheet.currentSheet);
        // A tolerance of 1e-4 degrees of longitude is about 8 m at this latitude.
        assertEquals(Nav.OLIVE_LNG, nc.getLocation().getLongitude(), 1e-4);
    }

    /** A debug account's mock mode drives the route by itself to the destination. */
    @Test
    public void mockNavigationDrivesTheRoute() throws Exception {
        // The address's domain is what the debug panel appears for here, unlike the mail.example
        // users.
        MainActivity main = Nav.launch("mock@corp.example");
        assertEquals(View.VISIBLE, main.findViewById(R.id.debugPanel).getVisibility());
        // Mock mode is switched on before the route is picked.
        main.findViewById(R.id.sw_mock).performClick();
        main.findViewById(R.id.btnSearch).performClick();
        Nav.pick(main, "Olive Grove Trattoria", Nav.OLIVE_LAT, Nav.OLIVE_LNG);
        main.findViewById(R.id.btn_start_navigate).performClick();
        // Sixty clock seconds give the mock driver time to reach the destination without any fixes
        // from the test.
        Nav.idle(60000);
        NavigationController nc = Nav.nc(main);
        NavigationSheetFragment sheet = sheet(main);
        // The controller's last location comes from the "mock" provider, not the simulated GPS.
        assertEquals("mock", nc.getLocation().getProvider());
        assertEquals(NavigationSheetFragment.SHEET.FINAL, sheet.currentSheet);
        assertEquals(ApplicationState.STATE.NAVIGATION_FINISHED, main.getState());
    }

    /** A debug account's long press on the map navigates there, with voice, and reroutes off the route. */
    @Test
    public void debugLongPressNavigatesHere() throws Exception {
        MainActivity main = Nav.launch("here@corp.example");
        TextToSpeech tts = Nav.nc(main).instructionsPlayer.tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The setting is written directly here instead of through the Settings screen.
        PreferenceHelper.getInstance(main).setBooleanSettingValue("sound_mode", true);
        ((MapFragment) Nav.field(main, "largeMap")).onMapLongClick(new LatLng(Nav.OLIVE_LAT, Nav.OLIVE_LNG));
        // The first instruction is spoken only after the route arrives, so the test waits for any
        // spoken text.
        Nav.waitFor(() -> shadowOf(tts).getLastSpokenText() != null);
        assertEquals("Head west on 51st Street for 0.3 miles", shadowOf(tts).getLastSpokenText());
        // A real second passes, as in driveRerouteArriveAndExit, so the off-route fix is not in
        // navigation's first second.
        Thread.sleep(1000);
        Nav.fix(43.6525, -79.3814, 10, 0);
        assertEquals(NavigationSheetFragment.SHEET.REROUTING, sheet(main).currentSheet);
    }

    /** An incident tapped while searching during navigation shows its card; back closes it and navigation goes on. */
    @Test
    public void incidentFromSearchDuringNavigation() throws Exception {
        // The incident is reported before launch, 0.01 degrees (about 1.1 km) north of START.
        IncidentsTest.report("police", Nav.START_LAT + 0.01, 0, false);
        MainActivity main = Nav.launch("incident@mail.example");
        main.findViewById(R.id.btnSearch).performClick();
        Nav.pick(main, "Olive Grove Trattoria", Nav.OLIVE_LAT, Nav.OLIVE_LNG);
        main.findViewById(R.id.btn_start_navigate).performClick();
        Nav.idle(10000);
        // Opening search while navigating moves the state to NAVIGATION_SEARCH.
        main.findViewById(R.id.btnSearch).performClick();
        Nav.idle(1000);
        assertEquals(ApplicationState.STATE.NAVIGATION_SEARCH, main.getState());
        ((MapFragment) Nav.field(main, "largeMap")).onMapClick(new LatLng(Nav.START_LAT + 0.01, IncidentsTest.LNG));
        Nav.idle(3000);
        IncidentFragment details = (IncidentFragment) main.getSupportFragmentManager().findFragmentById(R.id.incidentFragment);
        assertTrue(details.isVisible);
        // Back closes the card and returns to NAVIGATION with the OVERALL sheet, not the card that
        // was showing before.
        main.onBackPressed();
        Nav.idle(1000);
        assertFalse(details.isVisible);
        assertEquals(ApplicationState.STATE.NAVIGATION, main.getState());
        assertEquals(NavigationSheetFragment.SHEET.OVERALL, sheet(main).currentSheet);
    }
}
