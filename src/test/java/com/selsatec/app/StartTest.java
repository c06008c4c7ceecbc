package com.selsatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.google.firebase.auth.FirebaseAuth;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.selsatec.app.login.LoginActivity;
import com.selsatec.app.util.ApplicationState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1 and issue 7: the start from the launcher, signed out and signed in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutLauncherGoesToLogin() throws Exception {
        AppHost.start();
        FirebaseAuth.getInstance().signOut();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MainApplication);
        assertEquals(context.getString(R.string.mapbox_key), Mapbox.getAccessToken());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlLogin).getVisibility());
    }

    @Test
    public void signedInShowsMapAndFollowsFixes() throws Exception {
        MainActivity main = AppHost.signedIn("start" + System.nanoTime() + "@mail.example");
        assertTrue(main.appInitialized);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, main.loadingContainer.getVisibility());
        assertTrue(main.sideBar.isAdded() && main.topBar.getView().isShown() && main.mapTools.getView().isShown());

        // The provider hands each fix on one fix late: after three fixes the second is current.
        AppHost.fix(43.70, -79.40);
        AppHost.fix(43.71, -79.41);
        AppHost.fix(43.72, -79.42);
        assertEquals(43.71, main.currentPosition.getLatitude(), 1e-4);
        assertEquals(-79.41, main.currentPosition.getLongitude(), 1e-4);

        // The my-location button flies the camera to the user and from then on it follows each fix.
        main.mapTools.myLocation.performClick();
        AppHost.idle(2500);
        assertEquals(ApplicationState.LOCATIONMODE.FOLLOWALL, main.locationmode);
        assertCamera(main, 43.71, -79.41);
        AppHost.fix(43.73, -79.43);
        AppHost.idle(1500);
        assertCamera(main, 43.72, -79.42);
    }

    private static void assertCamera(MainActivity main, double lat, double lng) {
        LatLng target = main.largeMap.map.getCameraPosition().target;
        assertEquals(lat, target.getLatitude(), 1e-4);
        assertEquals(lng, target.getLongitude(), 1e-4);
    }
}
