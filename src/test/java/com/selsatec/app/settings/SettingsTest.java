/*
 * Robolectric tests of the settings screen and the route avoid menu, run on an activity from
 * MapScreenTest.launch. Fragments and private fields are reached by name through
 * MapScreenTest.get, and AppHost.idle(500) advances the app after each action. The steps depend on
 * order: settings must be open before its controls are used, and each sub-screen is closed with
 * back before the next opens. Preferences the test changes are written back in finally blocks, so
 * they are reset even when an assertion fails.
 */
package com.selsatec.app.settings;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.map.MapScreenTest.get;
import static com.selsatec.app.map.MapScreenTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.PreferenceHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static boolean shown(Object fragment) throws Exception {
        // Reads the fragment's isVisible field by name and unboxes it. The field must exist and
        // hold a Boolean.
        return (Boolean) get(fragment, "isVisible");
    }

    /** Touches the middle of a view through the window, as a finger would. */
    static void tap(MainActivity a, View v) {
        int[] at = new int[2];
        // The events are sent to the decor view, so the point must be in window coordinates.
        // Whatever view lies on top at that point receives the touch.
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling afterwards lets the click's effects apply before the caller checks the switch.
        idle(500);
    }

    /**
     * The settings screen from the side bar: performance mode, name, units, car, overlays, navigation
     * settings, pulse, and the home address reset; backing out of the new home's card reopens the search.
     */
    @Test
    public void settingsScreen() throws Exception {
        MainActivity a = launch(true);
        LargeMapFragment map = (LargeMapFragment) get(a, "largeMap");
        PreferenceHelper prefs = PreferenceHelper.getInstance(a);
        a.findViewById(R.id.ll_general_settings).performClick();
        idle(500);
        Object settings = get(a, "settingsFragment");
        assertTrue(shown(settings));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getEmail(), ((TextView) a.findViewById(R.id.tv_email)).getText().toString());
        try {
            ((RadioGroup) a.findViewById(R.id.rg_performance)).check(R.id.rb_performance_0);
            // Performance level 0 makes the map view run at 30 fps and hides buildings.
            assertEquals(30, get(map.mapView, "fps"));
            assertFalse(map.isBuildingVisible());
            ((RadioGroup) a.findViewById(R.id.rg_unit)).check(R.id.rb_unit_metric);
            // Choosing metric stores 1 as the unit setting, and the finally block writes 2 back.
            assertEquals(1, prefs.getUnitSettings());
            ((CompoundButton) a.findViewById(R.id.sc_night_map)).setChecked(true); // a new style makes a new pulse, as set
            idle(500);
            // After the style change and an idle, the new pulse has full opacity because the pulse
            // setting is still on.
            assertEquals(1, map.locationLayer.pulse.getOpacity(), 1e-6);
            ((CompoundButton) a.findViewById(R.id.sc_night_map)).setChecked(false);
            ((CompoundButton) a.findViewById(R.id.sc_pulse)).setChecked(false);
            // Turning the pulse switch off brings the pulse's opacity down to 0 at once.
            assertEquals(0, map.locationLayer.pulse.getOpacity(), 1e-6);
        } finally {
            prefs.setIntSettingValue(PreferenceHelper.PREFERENCE_KEY_PERFORMANCE_MODE, 1);
            prefs.saveUnitSettings(2);
            prefs.setBooleanSettingValue(PreferenceHelper.PREFERENCE_KEY_PULSE_ON_OFF, true);
        }
        ((EditText) a.findViewById(R.id.et_name)).setText("Ann Lake");
        a.findViewById(R.id.btn_save_name).performClick();
        assertEquals("Ann Lake", ((TextView) a.findViewById(R.id.tv_user_name)).getText().toString());
        a.findViewById(R.id.btn_car).performClick();
        assertTrue(shown(get(a, "shopFragment")));
        a.onBackPressed();
        a.findViewById(R.id.btn_overlays).performClick();
        idle(500);
        CompoundButton police = (CompoundButton) a.findViewById(R.id.sc_incident_police);
        tap(a, police); // a finger on the overlay switch reaches it, not the settings under it
        // The first tap turning the switch off shows that it started on and that the touch reached
        // it.
        assertFalse(police.isChecked());
        tap(a, police);
        assertTrue(police.isChecked());
        a.onBackPressed();
        a.findViewById(R.id.btn_navigation_settings).performClick();
        assertTrue(shown(get(a, "navigationOptions")));
        a.onBackPressed();
        // Back closes only the navigation options, and settings stays open under them.
        assertFalse(shown(get(a, "navigationOptions")));
        assertTrue(shown(settings));

        a.findViewById(R.id.btn_reset_home).performClick();
        idle(500);
        SearchFragment search = (SearchFragment) get(a, "searchFragment");
        assertFalse(shown(settings));
        // Resetting home closes settings and sends search into home mode, with the activity in
        // POI_ADD_HOMEWORK state.
        assertEquals(ApplicationState.STATE.POI_ADD_HOMEWORK, a.getState());
        assertTrue(search.isVisible);
        assertEquals(SearchFragment.SearchType.HOME, get(search, "searchType"));
        SearchResult home = new SearchResult("Harbour Park", "5 Harbour Line, Lakeview");
        home.lat = 43.6540;
        home.lon = -79.3850;
        // Selecting a made-up result straight through the activity skips typing. The activity
        // moves to the card state, and search hides.
        a.onPlaceSelected(home);
        idle(500);
        assertEquals(ApplicationState.STATE.POI_ADD_HOMEWORK_VIEW, a.getState());
        assertFalse(search.isVisible);
        // Back from the new home's card returns to the home search in the earlier state, not to
        // the map.
        a.onBackPressed();
        idle(500);
        assertEquals(ApplicationState.STATE.POI_ADD_HOMEWORK, a.getState());
        assertTrue(search.isVisible);
    }

    /** The route selection's avoid menu flips the *_allowed preferences that the routing and the navigation settings use. */
    @Test
    public void routeAvoidMenu() throws Exception {
        MainActivity a = launch(true);
        PreferenceHelper prefs = PreferenceHelper.getInstance(a);
        CompoundButton tolls = (CompoundButton) a.findViewById(R.id.sc_nav_toll);
        try {
            // A toll switch that is off in the navigation settings shows up in the menu as "avoid
            // tolls" checked, so each avoid item is the reverse of its *_allowed preference.
            tolls.setChecked(false);
            a.findViewById(R.id.ic_more).performClick();
            Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            assertTrue(menu.findItem(R.id.cb_avoid_tolls).isChecked());
            assertFalse(menu.findItem(R.id.cb_avoid_highways).isChecked());
            PopupMenu.OnMenuItemClickListener click = shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
            // Each click flips one item. Tolls go from avoided back to allowed (true), while
            // highways and ferries go from allowed to avoided, so motorway_allowed and
            // ferry_allowed become false.
            click.onMenuItemClick(menu.findItem(R.id.cb_avoid_tolls));
            click.onMenuItemClick(menu.findItem(R.id.cb_avoid_highways));
            click.onMenuItemClick(menu.findItem(R.id.cb_avoid_ferries));
            assertTrue(prefs.getBooleanSettingsValueTrue("toll_allowed"));
            assertFalse(prefs.getBooleanSettingsValueTrue("motorway_allowed"));
            assertFalse(prefs.getBooleanSettingsValueTrue("ferry_allowed"));
        } finally {
            // All three preferences go back to allowed whether or not the assertions passed.
            prefs.setBooleanSettingValue("toll_allowed", true);
            prefs.setBooleanSettingValue("motorway_allowed", true);
            prefs.setBooleanSettingValue("ferry_allowed", true);
        }
    }
}
