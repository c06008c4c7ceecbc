/*
 * A newly signed-up user whose 60-day plan started 46 days ago opens the coupon dialog from the
 * side bar and tries three bad codes. Each must raise the invalid-code alert while the dialog
 * stays open for the next try. A good code then closes the dialog, opens a different congrats
 * dialog, shows 378 days left and marks the Firestore coupon document as used by this uid.
 */
package com.selsatec.app.ui;

import static com.selsatec.app.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A coupon code from the side bar adds 365 days; an empty, unknown or used code is refused. */
@RunWith(RobolectricTestRunner.class)
public class SideBarCouponTest {

    @Test
    public void couponAddsAYearAndBadCodesAreRefused() throws Exception {
        AppHost.signUp("coupon" + System.nanoTime() + "@mail.example");
        AppHost.planStarted(46); // of the plan's 60 days, 13 and some hours left
        MainActivity a = AppHost.launch(null);
        a.findViewById(R.id.ll_coupon).performClick();
        Dialog coupon = ShadowDialog.getLatestDialog();
        for (String bad : new String[] {"", "NOSUCHCODE", "USED365"}) {
            ((EditText) coupon.findViewById(R.id.txtCode)).setText(bad);
            coupon.findViewById(R.id.btn_ok).performClick();
            idle(500);
            // The bad code is the assertion message, so a failure names the code that slipped
            // through.
            assertEquals(bad, a.getString(R.string.invalid_coupon_code),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Dismissed so that each round's alert is the one raised in that round.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        ((EditText) coupon.findViewById(R.id.txtCode)).setText("GIFT365");
        coupon.findViewById(R.id.btn_ok).performClick();
        idle(500);
        assertFalse(coupon.isShowing());
        Dialog congrats = ShadowDialog.getLatestDialog();
        assertTrue(congrats != coupon && congrats.isShowing());
        // The 13 whole days left plus the coupon's 365 days give 378.
        assertEquals("378 days left", ((TextView) a.findViewById(R.id.tv_user_plan_days)).getText().toString());
        Task<DocumentSnapshot> t = FirebaseFirestore.getInstance().collection("coupon-codes").document("GIFT365").get();
        // Drains pending tasks so the read has finished before getResult.
        idle(0);
        assertEquals(true, t.getResult().getBoolean("used"));
        assertEquals(FirebaseAuth.getInstance().getUid(), t.getResult().getString("uid"));
    }
}
