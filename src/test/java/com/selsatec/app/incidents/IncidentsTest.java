/*
 * Robolectric tests that drive a signed-in MainActivity through reporting, showing and rating road
 * incidents, and check the results in the Firestore "incidents" collection and in the map's
 * GeoJSON marker sources. Helpers do the store work: report writes another user's incident with a
 * backdated last_verified, incident reads one document back, and ids lists the "id" property of
 * each feature on one marker source. Each asynchronous store call is followed by idle(0), so its
 * success listener has filled the one-element array before the value is read. All reports sit at
 * longitude LNG, and LAT serves as the reference latitude.
 */
package com.selsatec.app.incidents;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.AppHost.mine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.ui.SideBar;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Report an incident for coins; nearby incidents on the map with filters and expiry; details, thumbs-up, share. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsTest {
    public static final double LAT = 43.6532, LNG = -79.3841;

    /** Driving, the incident button opens the menu; police on the other side is stored with my name, +25 coins. */
    @Test
    public void reportIncidentForCoins() throws Exception {
        // launch signs in a new unique e-mail each time, so this user starts with no reports of
        // their own and no coins.
        MainActivity a = launch();
        a.findViewById(R.id.btnMyLocation).performClick();
        idle(3000);
        // Three fixes 0.0002 degrees apart going north (LAT, LAT + 0.0002, LAT + 0.0004) make the
        // user move, and the incident button is expected to show only after that.
        for (int i = 0; i < 3; i++) {
            AppHost.fix(LAT + i * 0.0002, LNG, 10);
            idle(2000);
        }
        assertEquals(View.VISIBLE, a.mapTools.btnIncident.getVisibility());
        IncidentOptionFragment menu = (IncidentOptionFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentIncidentOptions);
        a.mapTools.btnIncident.performClick();
        idle(1000);
        assertTrue(menu.isVisible);
        menu.getView().findViewById(R.id.btnCancel).performClick(); // cancel reports nothing
        idle(1000);
        assertFalse(menu.isVisible);
        // Cancelling the menu must leave the user with no stored incident.
        assertTrue(mine("incidents").isEmpty());
        a.mapTools.btnIncident.performClick();
        idle(1000);
        menu.getView().findViewById(R.id.btnPolice).performClick();
        // The police choice opens a dialog that asks for the side of the road; the other-side
        // button is the one stored as "otherside".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_other_side).performClick();
        idle(1000);
        assertFalse(menu.isVisible);

        DocumentSnapshot doc = mine("incidents").get(0);
        assertEquals("police", doc.getString("type"));
        assertEquals("otherside", doc.getString("side"));
        assertEquals(((SideBar) a.getSupportFragmentManager().findFragmentById(R.id.sideBar)).getUserName(), doc.getString("name"));
        // The report is placed at the last fix, LAT + 0.0004 = 43.6536, and the expected value is
        // narrowed to float before it is compared.
        assertEquals((float) (LAT + 0.0004), doc.getGeoPoint("location").getLatitude(), 1e-6);
        // The 25 coins must appear both in the stored user details and in the side bar's running
        // total.
        assertEquals(25, mine("user-details").get(0).getDouble("points"), 0);
        assertEquals(25, ((SideBar) a.getSupportFragmentManager().findFragmentById(R.id.sideBar)).currentPoints, 0);
        // The new incident's marker is keyed by its document id on the police source.
        assertTrue(ids(a, "INCIDENT_POLICE_MARKER_SOURCE").contains(doc.getId()));
    }

    /** Other users' reports near the map show by type; expired ones are deleted, far (also due east) or deleted ones not shown; overlay switches filter. */
    @Test
    public void nearbyIncidentsWithFiltersAndExpiry() throws Exception {
        // The ages in hours set the expiry windows: police at 0.5 h shows but at 1.5 h does not,
        // accident at 2.5 h shows but at 3.5 h does not, and roadwork still shows at 11 h.
        String police = report("police", LAT, 0.5, false);
        String oldPolice = report("police", LAT, 1.5, false);
        String accident = report("accident", LAT, 2.5, false);
        String oldAccident = report("accident", LAT, 3.5, false);
        String roadwork = report("roadwork", LAT, 11, false);
        // One degree north is about 111 km away, too far to be shown.
        String farRoadwork = report("roadwork", LAT + 1, 0, false);
        String deletedRoadwork = report("roadwork", LAT, 0, true);
        // Created at (LAT, LNG) and then moved one degree east, so the distance filter is tested
        // on longitude as well as latitude.
        String eastRoadwork = report("roadwork", LAT, 0, false);
        FirebaseFirestore.getInstance().collection("incidents").document(eastRoadwork).update("location", new GeoPoint(LAT, LNG + 1));
        MainActivity a = launch();

        List<String> shown = ids(a, "INCIDENT_POLICE_MARKER_SOURCE");
        assertTrue(shown.contains(police));
        assertFalse(shown.contains(oldPolice));
        assertTrue(ids(a, "INCIDENT_ACCIDENT_MARKER_SOURCE").contains(accident));
        assertFalse(ids(a, "INCIDENT_ACCIDENT_MARKER_SOURCE").contains(oldAccident));
        shown = ids(a, "INCIDENT_ROAD_WORK_MARKER_SOURCE");
        assertTrue(shown.contains(roadwork));
        assertFalse(shown.contains(farRoadwork));
        assertFalse(shown.contains(deletedRoadwork));
        assertFalse(shown.contains(eastRoadwork));
        // Expired incidents are kept in the store but flagged as deleted, which is why they can
        // still be read back here.
        assertTrue(incident(oldPolice).getBoolean("deleted"));
        assertTrue(incident(oldAccident).getBoolean("deleted"));
        assertFalse(incident(roadwork).getBoolean("deleted"));

        // map overlays: police off hides police only; on again brings them back
        View overlays = a.getSupportFragmentManager().findFragmentById(R.id.overlaysFragment).getView();
        // The police switch works as a toggle: the first click hides only police markers, and the
        // second brings them back.
        overlays.findViewById(R.id.sc_incident_police).performClick();
        idle(1000);
        assertTrue(ids(a, "INCIDENT_POLICE_MARKER_SOURCE").isEmpty());
        assertTrue(ids(a, "INCIDENT_ROAD_WORK_MARKER_SOURCE").contains(roadwork));
        overlays.findViewById(R.id.sc_incident_police).performClick();
        idle(1000);
        assertTrue(ids(a, "INCIDENT_POLICE_MARKER_SOURCE").contains(police));
    }

    /** Tapping another user's marker shows its details; one thumbs-up per user counts; share sends a short link. */
    @Test
    public void incidentDetailsThumbsUpAndShare() throws Exception {
        // 43.6440 lies about 0.0092 degrees south of LAT, and 0.2 h is inside the accident window;
        // report gives it a thumbs-up count of 2.
        String id = report("accident", 43.6440, 0.2, false);
        MainActivity a = launch();
        // A tap at the incident's exact position selects its marker and opens the details.
        map(a).onMapClick(new LatLng(43.6440, LNG));
        idle(3000);
        IncidentFragment details = (IncidentFragment) a.getSupportFragmentManager().findFragmentById(R.id.incidentFragment);
        View v = details.getView();
        assertTrue(details.isVisible);
        assertEquals(a.getString(R.string.accident), text(v, R.id.tv_incident_type));
        // The poster line is the posted_by text followed by the name "other" that report stores.
        assertEquals(a.getString(R.string.posted_by) + "other", text(v, R.id.tv_incident_user));
        assertEquals("2", text(v, R.id.tv_thumb_up_count));
        assertTrue(v.findViewById(R.id.btn_thumb_up).isEnabled());

        v.findViewById(R.id.btn_thumb_up).performClick();
        idle(1000);
        // The thumbs-up raises the count from 2 to 3 both on screen and in the store, and then
        // disables the button.
        assertEquals("3", text(v, R.id.tv_thumb_up_count));
        assertEquals(3, incident(id).getDouble("count"), 0);
        assertFalse(v.findViewById(R.id.btn_thumb_up).isEnabled());

        v.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser, and the link is the EXTRA_TEXT of the Intent wrapped
        // inside it.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://"));

        // back closes it; opened again, my thumbs-up is remembered
        v.findViewById(R.id.btn_back).performClick();
        idle(1000);
        assertFalse(details.isVisible);
        map(a).onMapClick(new LatLng(43.6440, LNG));
        idle(3000);
        assertTrue(details.isVisible);
        // After the details are reopened, the button stays disabled, so the earlier thumbs-up is
        // remembered for this user.
        assertFalse(v.findViewById(R.id.btn_thumb_up).isEnabled());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // another user's report hoursAgo at (lat, LNG) straight in the store
    public static String report(String type, double lat, double hoursAgo, boolean deleted) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", "other");
        m.put("type", type);
        m.put("count", 2);
        m.put("side", "myside");
        m.put("deleted", deleted);
        m.put("user_id", "other-user");
        // last_verified is now minus hoursAgo × 3,600,000 ms; for example, 0.5 gives a time
        // 1,800,000 ms in the past.
        m.put("last_verified", new Date(System.currentTimeMillis() - (long) (hoursAgo * 3600000)));
        m.put("location", new GeoPoint(lat, LNG));
        m.put("bearing", 0f);
        // A one-element array lets the lambda hand back the new id, and idle(0) runs the listener
        // first; if the add has not succeeded by then, null is returned.
        String[] id = new String[1];
        FirebaseFirestore.getInstance().collection("incidents").add(m).addOnSuccessListener(r -> id[0] = r.getId());
        idle(0);
        return id[0];
    }

    /**
     * Uses the same array-and-idle pattern as report; it returns null if the read has not
     * completed.
     */
    static DocumentSnapshot incident(String id) {
        DocumentSnapshot[] d = new DocumentSnapshot[1];
        FirebaseFirestore.getInstance().collection("incidents").document(id).get().addOnSuccessListener(s -> d[0] = s);
        idle(0);
        return d[0];
    }

    static MainActivity launch() throws Exception {
        // System.nanoTime makes each launch's e-mail unique.
        return AppHost.signedIn("inc" + System.nanoTime() + "@mail.example");
    }

    static MapFragment map(MainActivity a) {
        return (MapFragment) a.getSupportFragmentManager().findFragmentById(R.id.largeMap);
    }

    // the incident ids on one of the map's marker sources
    static List<String> ids(MainActivity a, String source) {
        List<String> out = new ArrayList<>();
        // The named source must already exist on the map as a GeoJsonSource, or the cast or the
        // call fails.
        for (Feature f : ((GeoJsonSource) map(a).map.getSource(source)).getFeatureCollection().getFeatures()) {
            out.add(f.getStringProperty("id"));
        }
        return out;
    }
}
