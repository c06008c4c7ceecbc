/*
 * Starts the app host, asks the package manager for the launcher intent, builds that activity
 * through its whole start-up and drains the main looper so that anything it posted has run. If
 * start-up recorded a started activity, that activity is built and shown instead; only one such
 * hop is followed. The shown window is then printed as an indented view tree and drawn to a 480 by
 * 800 PNG.
 */
package com.selsatec.app.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.selsatec.app.AppHost;
import com.selsatec.app.Screenshots;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (its name does not match Surefire's includes): the start. Boots the app under Robolectric
 * with the web stand-in server, launches the manifest's launcher activity, follows the activity it
 * starts (a signed-out user is sent to sign-in), prints the view tree and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppHost.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("[start] application=" + context.getClass().getName() + " launch intent=" + launch);
        // The class comes from the component's name, hence the unchecked cast; passing launch too
        // makes it the activity's getIntent(). With no launcher in the manifest, launch is null
        // and this throws.
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // Runs tasks posted during setup, so a redirect that was posted rather than started
        // directly is recorded before the check below.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Null means the launcher activity itself stays shown.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("[start] " + activity.getClass().getSimpleName() + " started " + next.getComponent());
            activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("[start] showing " + activity.getClass().getName());
        dump(activity.getWindow().getDecorView(), "  ");
        String out = System.getProperty("start.screenshot", "target/screenshots/start.png");
        Bitmap bmp = Screenshots.capture(activity, 480, 800);
        File f = Screenshots.save(bmp, new File(out));
        System.out.println("[start] screenshot " + f.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // A GONE view is skipped along with its whole subtree; INVISIBLE views are still listed.
        if (v.getVisibility() == View.GONE) return;
        String id = v.getId() == View.NO_ID ? "" : " id=" + safeName(v);
        String text = v instanceof android.widget.TextView
            ? " text=\"" + ((android.widget.TextView) v).getText() + "\"" : "";
        System.out.println("[start]" + indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        // An id with no resource entry makes this throw, and the id is printed in hex instead, so
        // 255 becomes 0xff.
        try { return v.getResources().getResourceEntryName(v.getId()); }
        catch (Exception e) { return "0x" + Integer.toHexString(v.getId()); }
    }
}
