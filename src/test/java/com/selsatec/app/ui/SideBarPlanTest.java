package com.selsatec.app.ui;

import static com.selsatec.app.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.upgrade.FragmentUpgrade;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side bar shows the profile's name, coins, plan with days left, and locks the PiP once the trial is over. */
@RunWith(RobolectricTestRunner.class)
public class SideBarPlanTest {

    @Test
    public void profileNameCoinsPlanAndLocks() throws Exception {
        String name = "trial" + System.nanoTime();
        MainActivity a = launch(name, null);
        a.findViewById(R.id.btnSideBar).performClick();
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) { // the drawer slides in as frames are drawn
            idle(50);
            a.getWindow().getDecorView().draw(canvas);
        }
        assertEquals(name, text(a, R.id.tv_user_name));
        assertEquals("0 coins", text(a, R.id.tv_points));
        assertEquals("Premium HD", text(a, R.id.tv_user_plan));
        assertEquals("59 days left", text(a, R.id.tv_user_plan_days));
        assertFalse(((MapTools) a.getSupportFragmentManager().findFragmentById(R.id.mapTools)).pipLocked);

        // a trial that started 70 days ago is over: Classic SD, no days left, the PiP button leads to the upgrade
        a = launch("expired" + System.nanoTime(), 70);
        assertEquals("Classic SD", text(a, R.id.tv_user_plan));
        assertEquals(View.GONE, a.findViewById(R.id.tv_user_plan_days).getVisibility());
        MapTools tools = (MapTools) a.getSupportFragmentManager().findFragmentById(R.id.mapTools);
        assertTrue(tools.pipLocked);
        tools.btnPip.performClick();
        idle(500);
        assertTrue(((FragmentUpgrade) a.getSupportFragmentManager().findFragmentById(R.id.fragmentUpgrade)).isVisible);
    }

    // signs up a new user (its plan started daysAgo, if given), launches the map screen, waits for the plan
    private static MainActivity launch(String name, Integer daysAgo) throws Exception {
        AppHost.signUp(name + "@mail.example");
        if (daysAgo != null) AppHost.planStarted(daysAgo);
        return AppHost.launch(null);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
