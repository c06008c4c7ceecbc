/*
 * Robolectric tests of the main map screen: the location permission and start-up, fixes moving the
 * user's marker and the followed camera, the street label, the map tool buttons (follow mode,
 * LR/HD, picture-in-picture, night style), camera padding and animation, and search-result markers
 * and taps. Private state is read through get, a reflective field lookup, and the checks use that
 * state alongside public fields such as currentPosition and mapTools. launch builds a signed-in
 * screen with location already granted, or one whose permission request is still pending, which
 * grant then answers. Street names come from TableGeocoder, filled with Address rows built by
 * address.
 */
package com.selsatec.app.map;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.search.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Address;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.PreferenceHelper;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Searches from the runtime class up through its superclasses, so a subclass field hides one
     * of the same name higher up. setAccessible allows private fields, and NoSuchFieldException is
     * thrown only when no class in the chain declares the name.
     */
    public static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A new signed-in user on the launcher with high-accuracy location; unless granted, the location permission is still to be asked. */
    public static MainActivity launch(boolean granted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // High-accuracy location mode is set in both branches, before any activity is built.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        if (granted) return AppHost.signedIn("map" + System.nanoTime() + "@mail.example");
        AppHost.signUp("map" + System.nanoTime() + "@mail.example");
        // The permission is denied before the activity is built, so it finds the permission
        // missing and requests it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Answers the pending location permission request with a grant, as the system dialog would, and waits for the start-up. */
    public static void grant(MainActivity a) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Robolectric does not answer permission requests itself, so the grant is recorded and the
        // result callback is called by hand with the same request code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.awaitStart(a);
    }

    static void assertTarget(MapFragment f, double lat, double lng) {
        // The camera target is compared with a tolerance of 1e-4 degrees.
        assertEquals(lat, f.map.getCameraPosition().target.getLatitude(), 1e-4);
        assertEquals(lng, f.map.getCameraPosition().target.getLongitude(), 1e-4);
    }

    static Address address(double lat, double lng, String street) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setThoroughfare(street);
        return address;
    }

    /** Location permission, start-up, the fixes move the user's marker and the followed map, street name, loading screen hidden. */
    @Test
    @Config(shadows = TableGeocoder.class)
    public void permissionStartUpAndFixes() throws Exception {
        // The geocoder's address list is static and shared between tests, so it is cleared before
        // being filled.
        TableGeocoder.addresses.clear();
        TableGeocoder.addresses.add(address(43.6532, -79.3841, "harbour line"));
        TableGeocoder.addresses.add(address(43.6560, -79.3870, "millbrook avenue"));
        MainActivity a = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Request code 204 is the one reused further down to simulate a dismissed request.
        assertEquals(204, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // No location provider exists until permission is granted.
        assertNull(get(a, "locationProvider"));
        grant(a);
        assertEquals(View.GONE, ((View) get(a, "loadingContainer")).getVisibility());
        // The start-up point's street is shown at once.
        TextView street = (TextView) a.findViewById(R.id.txtStreet);
        // The stored "harbour line" is shown title-cased; waitFor polls until the lookup has
        // filled in the label.
        waitFor(() -> street.getText().toString().equals("Harbour Line"));

        LargeMapFragment map = (LargeMapFragment) get(a, "largeMap");
        AppHost.fix(43.6532, -79.3841);
        AppHost.fix(43.6540, -79.3850);
        idle(1000);
        // The latest fix becomes both currentPosition and the marker position on the location
        // layer.
        assertEquals(43.6540, a.currentPosition.getLatitude(), 1e-4);
        assertEquals(43.6540, map.locationLayer.getPosition().getLatitude(), 1e-4);
        assertEquals(-79.3850, map.locationLayer.getPosition().getLongitude(), 1e-4);

        // The my-location button switches to FOLLOWALL, after which the camera target follows each
        // new fix.
        a.mapTools.myLocation.performClick();
        idle(2000);
        assertEquals(ApplicationState.LOCATIONMODE.FOLLOWALL, a.getLocationmode());
        AppHost.fix(43.6560, -79.3870, 10);
        idle(1000);
        assertTarget(map, 43.6560, -79.3870);

        // While moving, the street is looked up at most every 3 s; a changed street shows once two lookups report it.
        Thread.sleep(3100);
        AppHost.fix(43.6570, -79.3880, 10);
        Thread.sleep(3100);
        idle(0);
        // After one lookup while moving, the old street is still shown.
        assertEquals("Harbour Line", street.getText().toString());
        AppHost.fix(43.6580, -79.3890, 10);
        // After another lookup, the street changes, displayed as "Millbrook Ave", a shortened
        // title-cased form of the stored "millbrook avenue".
        waitFor(() -> street.getText().toString().equals("Millbrook Ave"));

        // A dismissed permission request (no result) closes the screen.
        a.onRequestPermissionsResult(204, new String[0], new int[0]);
        // An empty permission result is treated as a dismissal and finishes the activity.
        assertTrue(a.isFinishing());
    }

    /** Follow-mode toggle, LR/HD toggle, picture-in-picture map, night mode; the unlocked PiP icon by day and night. */
    @Test
    public void mapTools() throws Exception {
        MainActivity a = launch(true);
        LargeMapFragment map = (LargeMapFragment) get(a, "largeMap");
        AppHost.fix(43.6532, -79.3841);
        AppHost.fix(43.6540, -79.3850);
        // The screen starts without following the user.
        assertEquals(ApplicationState.LOCATIONMODE.NOFOLLOW, a.getLocationmode());
        a.mapTools.myLocation.performClick();
        idle(2000);
        assertEquals(ApplicationState.LOCATIONMODE.FOLLOWALL, a.getLocationmode());
        assertTarget(map, 43.6540, -79.3850);
        // A user scroll drops to NOFOLLOW, so the next fix leaves the camera at 43.6540, -79.3850.
        map.onScroll();
        assertEquals(ApplicationState.LOCATIONMODE.NOFOLLOW, a.getLocationmode());
        AppHost.fix(43.6600, -79.3900);
        idle(1000);
        assertTarget(map, 43.6540, -79.3850);

        // The first LR click turns HD on with zoom 18.5, tilt 68 and traffic hidden; the second
        // returns to zoom 14, tilt 0 and traffic shown.
        a.mapTools.btnLR.performClick();
        idle(700);
        assertTrue(a.getHd());
        assertEquals(18.5, map.map.getCameraPosition().zoom, 1e-6);
        assertEquals(68, map.map.getCameraPosition().tilt, 1e-6);
        assertEquals(false, get(map.trafficPlugin, "visible"));
        a.mapTools.btnLR.performClick();
        idle(700);
        assertFalse(a.getHd());
        assertEquals(14, map.map.getCameraPosition().zoom, 1e-6);
        assertEquals(0, map.map.getCameraPosition().tilt, 1e-6);
        assertEquals(true, get(map.trafficPlugin, "visible"));

        a.mapTools.btnPip.performClick();
        // Polls up to 100 rounds of a 100 ms idle plus a 10 ms sleep until the PiP fragment and
        // its camera both exist.
        for (int i = 0; i < 100 && (get(a, "pipMap") == null || ((PipMapFragment) get(a, "pipMap")).camera == null); i++) {
            idle(100);
            Thread.sleep(10);
        }
        idle(1000);
        PipMapFragment pip = (PipMapFragment) get(a, "pipMap");
        assertEquals(ApplicationState.STATE.NOSTATE_PIP, a.getState());
        assertTrue(pip.isVisible);
        // The large map holds the same PiP fragment that the activity created.
        assertSame(pip, map.getPipMapFragment());
        assertTarget(pip, a.currentPosition.getLatitude(), a.currentPosition.getLongitude());

        // The button is kept so it can be clicked to close PiP after the night-mode checks.
        View pipIcon = a.mapTools.btnPip;
        assertEquals(R.drawable.ic_pip_button, shadowOf(a.mapTools.btnPip.imageView.getDrawable()).getCreatedFromResId());
        CompoundButton nightSwitch = (CompoundButton) a.findViewById(R.id.sc_night_map);
        // The finally block puts map_mode back to 0, so later launches do not start in night mode
        // even if an assertion fails.
        try {
            nightSwitch.setChecked(true);
            idle(500);
            assertTrue(((String) get(map.map, "styleUrl")).contains("night"));
            assertTrue(((String) get(pip.map, "styleUrl")).contains("night"));
            assertEquals(R.drawable.ic_pip_button_night, shadowOf(a.mapTools.btnPip.imageView.getDrawable()).getCreatedFromResId());
            nightSwitch.setChecked(false);
            idle(500);
            assertTrue(((String) get(map.map, "styleUrl")).contains("day"));
            assertEquals(R.drawable.ic_pip_button, shadowOf(a.mapTools.btnPip.imageView.getDrawable()).getCreatedFromResId());
        } finally {
            PreferenceHelper.getInstance(a).setIntSettingValue("map_mode", 0);
        }

        // A second click on the PiP button closes PiP: the state returns to NOSTATE, and both the
        // field and the "pip-map" fragment tag are gone.
        pipIcon.performClick();
        idle(2000);
        assertEquals(ApplicationState.STATE.NOSTATE, a.getState());
        assertNull(get(a, "pipMap"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("pip-map"));
    }

    /** Camera sets the padding and ends at the asked position (a fix keeps zoom and tilt); MapFragment draws a result list as a GeoJSON source and a tap on a marker reaches onMapClick with its item. */
    @Test
    public void cameraAndMarkers() throws Exception {
        MainActivity a = launch(true);
        LargeMapFragment map = (LargeMapFragment) get(a, "largeMap");
        Camera camera = map.camera;
        // The dimen_18 height is added to the requested top padding, giving 200 + top.
        int top = a.getResources().getDimensionPixelSize(R.dimen.dimen_18);
        camera.setPadding(new Camera.Padding(10, 200, 30, 40));
        assertTrue(Arrays.equals(new int[]{10, 200 + top, 30, 40}, (int[]) get(map.map, "padding")));
        // The street label's top margin is 200 plus the label's height plus dimen_82 plus
        // dimen_18.
        assertEquals(200 + map.txtStreetName.getHeight() + a.getResources().getDimensionPixelSize(R.dimen.dimen_82) + top,
                ((android.view.ViewGroup.MarginLayoutParams) map.txtStreetName.getLayoutParams()).topMargin);

        // The camera ends with bearing 90, tilt 30 and zoom 16 at the given point.
        camera.animateCamera(new Camera.Position(43.6532, -79.3841, 0, 90, 30, 16), 300);
        idle(300);
        CameraPosition p = map.map.getCameraPosition();
        assertTarget(map, 43.6532, -79.3841);
        assertEquals(90, p.bearing, 1e-6);
        assertEquals(30, p.tilt, 1e-6);
        assertEquals(16, p.zoom, 1e-6);
        AppHost.fix(43.6540, -79.3850);
        AppHost.fix(43.6550, -79.3860);
        // A position built only from a fix moves the target and sets bearing to 0 while keeping
        // tilt 30 and zoom 16 from before.
        camera.animateCamera(new Camera.Position(a.currentPosition), 300);
        idle(300);
        p = map.map.getCameraPosition();
        assertTarget(map, 43.6550, -79.3860);
        assertEquals(0, p.bearing, 1e-6);
        assertEquals(30, p.tilt, 1e-6);
        assertEquals(16, p.zoom, 1e-6);

        List<SearchResultMarkerInfo> results = new ArrayList<>();
        results.add(new SearchResultMarkerInfo(43.6532, -79.3841));
        results.add(new SearchResultMarkerInfo(43.6540, -79.3850));
        results.get(0).name = "Northgate Fuel";
        results.get(1).name = "Harbour Park";
        results.get(1).type = "park";
        // Features keep the list order, so index 1 is "Harbour Park"; the true return is the
        // expected result.
        assertTrue(map.setLayerSource("SEARCH_RESULT_GROUP_MARKER_SOURCE", results));
        GeoJsonSource source = (GeoJsonSource) map.map.getSource("SEARCH_RESULT_GROUP_MARKER_SOURCE");
        assertEquals(2, source.getFeatureCollection().getFeatures().size());
        assertEquals("Harbour Park", source.getFeatureCollection().getFeatures().get(1).getStringProperty("name"));

        final List<Object[]> calls = new ArrayList<>();
        // A dynamic proxy records the name and first argument of each listener call and returns
        // null.
        map.setMapFragmentListener((MapFragment.MapFragmentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MapFragment.MapFragmentListener.class}, (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args[0]});
                    return null;
                }));
        // A tap at the second result's exact position reaches onMapClick with that item, its name,
        // type and position intact.
        map.onMapClick(new LatLng(43.6540, -79.3850));
        assertEquals("onMapClick", calls.get(0)[0]);
        SearchResultMarkerInfo tapped = (SearchResultMarkerInfo) calls.get(0)[1];
        assertEquals("Harbour Park", tapped.name);
        assertEquals("park", tapped.type);
        assertEquals(43.6540, tapped.getLatitude(), 1e-6);
        // A tap far from every marker reports onEmptyClick instead.
        map.onMapClick(new LatLng(43.6700, -79.3500));
        assertEquals("onEmptyClick", calls.get(1)[0]);
    }
}
