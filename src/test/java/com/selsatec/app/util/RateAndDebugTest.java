/*
 * Covers two features of the map screen. The first test walks the rating dialog from its automatic
 * prompt through the store link, then reopens it and follows the No path to written feedback
 * stored in user-response. The second checks that the debug panel appears only for a corp.example
 * address. It then checks that the panel's switches and buttons change the map's debug info, show
 * a toast, reset the stored points and expire the plan.
 */
package com.selsatec.app.util;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.AppHost.mine;
import static com.selsatec.app.AppHost.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.ui.MapTools;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rating prompt and feedback; the debug tools of @corp.example accounts. */
@RunWith(RobolectricTestRunner.class)
public class RateAndDebugTest {

    /** The 7th launch prompts; Rate opens the store; "Rate us" asks again; No leads to feedback stored for the team. */
    @Test
    public void ratingPromptAndFeedback() throws Exception {
        // The rater keeps its state in the apprater preferences; presetting launch_count to 7
        // before signing in is what makes this launch show the prompt.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        prefs.edit().putLong("launch_count", 7).commit();
        MainActivity a = signedIn("inc" + System.nanoTime() + "@mail.example");
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btnRateUs).performClick();
        // Rate opens this package's store page through a market: Intent and sets dontshowagain, so
        // the prompt does not return on its own.
        assertEquals("market://details?id=com.selsatec.app", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));

        // The side bar's Rate us row opens the same dialog even though dontshowagain is now set.
        a.findViewById(R.id.ll_rateus).performClick();
        rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btnNo).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.btnSubmit).performClick(); // empty: ignored
        idle(500);
        // user-response must still be empty here, so the later get(0) can only be the typed
        // message.
        assertTrue(mine("user-response").isEmpty());
        ((EditText) feedback.findViewById(R.id.txtResponse)).setText("Voice is too quiet");
        feedback.findViewById(R.id.btnSubmit).performClick();
        idle(500);
        DocumentSnapshot doc = mine("user-response").get(0);
        assertEquals("Voice is too quiet", doc.getString("body"));
        // After a stored response the dialog shows its thank-you text and stays open until Close
        // is pressed.
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.txtThankYou).getVisibility());
        feedback.findViewById(R.id.btnClose).performClick();
        assertFalse(feedback.isShowing());
    }

    /** Only @corp.example accounts get the debug panel: map debug info, mock navigation, coins reset, expired plan. */
    @Test
    public void debugToolsForCorpAccounts() throws Exception {
        // A mail.example account must not see the panel; the second sign-in then checks the
        // corp.example side.
        MainActivity a = signedIn("inc" + System.nanoTime() + "@mail.example");
        assertEquals(View.GONE, a.findViewById(R.id.debugPanel).getVisibility());

        a = signedIn("dbg" + System.nanoTime() + "@corp.example");
        assertEquals(View.VISIBLE, a.findViewById(R.id.debugPanel).getVisibility());
        // The debug info layout that sw_debug reveals lives in the map fragment's own view, not in
        // the activity's.
        View map = a.getSupportFragmentManager().findFragmentById(R.id.largeMap).getView();
        a.findViewById(R.id.sw_debug).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.debug_info_layout).getVisibility());
        a.findViewById(R.id.sw_mock).performClick();
        assertEquals("Mock mode enabled", ShadowToast.getTextOfLatestToast());
        // Raising the stored points to 1500 first makes the button's effect visible as a drop to
        // 0.
        mine("user-details").get(0).getReference().update("points", 1500);
        a.findViewById(R.id.btnPoints9990).performClick();
        idle(1000);
        // getDouble reads the stored number as a double, so 0 is compared with a zero delta.
        assertEquals(0, mine("user-details").get(0).getDouble("points"), 0);

        // The paid switch puts the plan into the expired state: Classic SD with the PiP locked, as
        // for the 70-day-old trial in the side bar test.
        a.findViewById(R.id.btnDebugPaidSwitch).performClick();
        assertEquals(a.getString(R.string.classic_sd), ((TextView) a.findViewById(R.id.tv_user_plan)).getText().toString());
        assertTrue(((MapTools) a.getSupportFragmentManager().findFragmentById(R.id.mapTools)).pipLocked);
    }
}
