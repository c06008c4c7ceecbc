/*
 * Drives one new user through the upgrade flow on the map screen. The upgrade panel starts hidden,
 * the side bar's upgrade row shows it, and the subscription button hides it again. After that the
 * test checks the side bar's days-left text, that the upgrade row is still visible, and the
 * subscription record the store holds for this user.
 */
package com.selsatec.app.upgrade;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.AppHost.mine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side bar's upgrade opens the subscription panel; billing answers unpaid, so the plan stays the trial. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void unpaidSubscriptionLeavesTheTrial() throws Exception {
        // The nanoTime suffix makes each run's e-mail new, so the account starts on a fresh trial
        // rather than one left by an earlier run.
        MainActivity a = AppHost.signedIn("upgrade" + System.nanoTime() + "@mail.example");
        FragmentUpgrade upgrade = (FragmentUpgrade) a.getSupportFragmentManager().findFragmentById(R.id.fragmentUpgrade);
        assertFalse(upgrade.isVisible);
        a.findViewById(R.id.rl_upgrade).performClick();
        // The idle after each click lets the panel change before its isVisible flag is read;
        // without it the check could see the old state.
        idle(500);
        assertTrue(upgrade.isVisible);
        upgrade.getView().findViewById(R.id.btn_subscription).performClick();
        idle(500);
        assertFalse(upgrade.isVisible);
        // "59 days left" is the same text a fresh sign-up shows, so the unpaid purchase left the
        // trial's clock untouched.
        assertEquals("59 days left", ((TextView) a.findViewById(R.id.tv_user_plan_days)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_upgrade).getVisibility());
        // The first document mine gives for user-subscriptions must still have type classic, so
        // nothing was upgraded.
        assertEquals("classic", mine("user-subscriptions").get(0).getString("type"));
    }
}
