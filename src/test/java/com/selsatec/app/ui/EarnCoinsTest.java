package com.selsatec.app.ui;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.AppHost.mine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.util.PreferenceHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A coin per 1600 m driven (sent to the profile at most once a minute), and the earn-coins panel. */
@RunWith(RobolectricTestRunner.class)
public class EarnCoinsTest {

    @Test
    public void drivingEarnsCoinsAndPanelOpens() throws Exception {
        MainActivity a = AppHost.signedIn("driver" + System.nanoTime() + "@mail.example");
        // north from the start-up point in steps of about 834 m: coins at 1668 m and 3336 m
        for (int i = 0; i <= 5; i++) {
            AppHost.fix(43.642509 + 0.0075 * i, -79.387039);
        }
        idle(500);
        PreferenceHelper prefs = PreferenceHelper.getInstance(a);
        assertEquals(1, prefs.getIntSettingsValue("drive_points")); // the second coin waits for the next minute
        assertEquals(1.0, mine("user-details").get(0).getDouble("points"), 0);

        a.findViewById(R.id.btnSideBar).performClick();
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            idle(50);
            a.getWindow().getDecorView().draw(canvas);
        }
        assertEquals("2 coins", ((TextView) a.findViewById(R.id.tv_points)).getText().toString());
        EarnPointsFragment earn = (EarnPointsFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentEarnPoints);
        assertFalse(earn.isVisible);
        a.findViewById(R.id.ll_earn_more_points).performClick();
        idle(500);
        assertTrue(earn.isVisible);
        earn.getView().findViewById(R.id.iv_close_normal_upgrade).performClick();
        idle(500);
        assertFalse(earn.isVisible);
    }
}
