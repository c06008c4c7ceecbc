/*
 * Signs up a fresh user and sets the static IabHelper.answerPaid so purchases are answered as
 * paid, then buys the subscription from the upgrade panel and the 2,500-coin pack from the shop,
 * checking the plan label, the Firestore rows written and the coin balance. The flag is reset in
 * finally so it cannot leak into later tests in the same JVM.
 */
package com.selsatec.app.billing;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.AppHost.mine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paid branches: with billing switched to paid (test code only), the subscription makes the user
 * premium at once, and coins bought with money are credited.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidUpgradeTest {

    @Test
    public void paidSubscriptionAndCoins() throws Exception {
        // System.nanoTime() makes the email unique, so each run signs up a new account.
        MainActivity a = AppHost.signedIn("paid" + System.nanoTime() + "@mail.example");
        IabHelper.answerPaid = true;
        try {
            a.findViewById(R.id.rl_upgrade).performClick();
            // idle(500) runs the main looper with its clock moved 500 ms, so work posted by the
            // click is done before the next step.
            idle(500);
            a.findViewById(R.id.btn_subscription).performClick();
            idle(500);
            assertEquals("Premium HD", ((TextView) a.findViewById(R.id.tv_user_plan)).getText().toString());
            assertEquals(View.GONE, a.findViewById(R.id.tv_user_plan_days).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.rl_upgrade).getVisibility());
            DocumentSnapshot sub = mine("user-subscriptions").get(0);
            assertEquals("premium", sub.getString("type"));
            assertTrue(sub.getString("subscription_id").startsWith("GPA."));

            // premium earns a coin every 800 m (classic: 1600 m)
            for (int i = 0; i <= 3; i++) {
                // Four fixes 0.0045 degrees of latitude apart are about 500 m each, about 1.5 km
                // from first to last: more than one 800 m step but less than two, so one coin is
                // expected, where classic's 1600 m would give none.
                AppHost.fix(43.642509 + 0.0045 * i, -79.387039);
            }
            assertEquals(1.0, mine("user-details").get(0).getDouble("points"), 0);

            // the shop's "2,500 Coins" bought with money
            a.findViewById(R.id.rl_marketplace).performClick();
            GridView categories = a.getSupportFragmentManager().findFragmentById(R.id.shopFragment).getView()
                    .findViewById(R.id.simpleGridView);
            // The category at position 4 and its first item are the 2,500-coin pack, as the sku
            // check below confirms.
            categories.getAdapter().getView(4, null, categories).performClick();
            GridView items = a.getSupportFragmentManager().findFragmentById(R.id.shopFragmentList).getView()
                    .findViewById(R.id.simpleGridView);
            items.getAdapter().getView(0, null, items).findViewById(R.id.llBackground).performClick();
            a.findViewById(R.id.btnDollars).findViewById(R.id.btnButton).performClick();
            idle(500);
            // 2501 is the one driving coin from above plus the 2,500 bought.
            assertEquals(2501.0, mine("user-details").get(0).getDouble("points"), 0);
            DocumentSnapshot bought = mine("user-purchases").get(0);
            assertEquals("coins_2500", bought.getString("sku"));
            assertEquals("dollars", bought.getString("type"));
        } finally {
            IabHelper.answerPaid = false;
        }
    }
}
