/*
 * Starts the app from its launcher intent with no signed-in user and checks that the map screen
 * starts the login screen and finishes itself, and that the application has set the Mapbox access
 * token from the mapbox_key string.
 */
package com.selsatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.google.firebase.auth.FirebaseAuth;
import com.mapbox.mapboxsdk.Mapbox;
import com.selsatec.app.login.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start from the launcher, signed out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutLauncherGoesToLogin() throws Exception {
        AppHost.start();
        // Signing out after start() keeps the run independent of any user an earlier test in the
        // same JVM left signed in.
        FirebaseAuth.getInstance().signOut();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MainApplication);
        assertEquals(context.getString(R.string.mapbox_key), Mapbox.getAccessToken());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling the main looper runs the work MainActivity posted, so the redirect has been
        // started before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The login screen is built from the very Intent the map screen started, to check it opens
        // with its login panel showing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlLogin).getVisibility());
    }
}
