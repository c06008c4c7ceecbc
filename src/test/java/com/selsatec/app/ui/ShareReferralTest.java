package com.selsatec.app.ui;

import static com.selsatec.app.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The referrer shares the app with the referral link; a friend who installs through the Play install referrer
 * and one who opens the shared link each give the referrer 30 days; the referrer then sees the congrats screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareReferralTest {

    @Test
    public void referralsCreditTheReferrerWhoShares() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String referrerEmail = "referrer" + System.nanoTime() + "@mail.example";
        AppHost.signUp(referrerEmail);
        String referrer = auth.getUid();
        AppHost.planStarted(46); // the referrer's trial has 13 days and some hours left
        MainActivity a = launch(null);
        a.findViewById(R.id.ll_share).performClick();
        idle(500);
        FragmentShareApp share = (FragmentShareApp) a.getSupportFragmentManager().findFragmentById(R.id.fragmentShareApp);
        assertTrue(share.isVisible);
        SideBar sideBar = (SideBar) a.getSupportFragmentManager().findFragmentById(R.id.sideBar);
        assertEquals(sideBar.shareLink, share.shareLink);
        share.getView().findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(share.shareLink, send.getStringExtra(Intent.EXTRA_TEXT));

        auth.createUserWithEmailAndPassword("installer" + System.nanoTime() + "@mail.example", "secret1");
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend&ref_id=" + referrer);
        // as Play does on install: the manifest's receiver for the referrer broadcast gets it
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(install, 0);
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance())
                .onReceive(RuntimeEnvironment.getApplication(), install);
        launch(null);
        auth.createUserWithEmailAndPassword("clicker" + System.nanoTime() + "@mail.example", "secret1");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))).addCategory(Intent.CATEGORY_BROWSABLE);
        // the friend taps the shared link: the manifest sends it to the map screen
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        AppHost.launch(open);

        auth.signInWithEmailAndPassword(referrerEmail, "secret1");
        a = launch(null);
        assertTrue(((FragmentFreeMonthShareApp) a.getSupportFragmentManager().findFragmentById(R.id.fragmentShareAppCongrats)).isVisible);
        assertEquals("73 days left", ((TextView) a.findViewById(R.id.tv_user_plan_days)).getText().toString());
    }

    // launches the map screen (opened by the given link, if any) for the signed-in user and waits for start-up
    private static MainActivity launch(Uri link) throws Exception {
        idle(0);
        return AppHost.launch(link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, link));
    }
}
