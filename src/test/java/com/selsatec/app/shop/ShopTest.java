/*
 * One long test walks the marketplace for a new user whose stored profile holds 5000 coins. Each
 * step relies on the state the one before it left. Buying the Beetle with coins leaves 2000, the
 * month plan then leaves 1000, and the M. Truck at 3000 is refused. Purchases are counted from the
 * user's "user-purchases" records through AppHost.mine, and colour and avatar choices are read
 * back from preferences and the map's location layer. A final relaunch checks the colour that
 * persisted.
 */
package com.selsatec.app.shop;

import static com.selsatec.app.AppHost.idle;
import static com.selsatec.app.AppHost.mine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.map.LargeMapFragment;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;
import com.selsatec.app.util.PreferenceHelper;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The marketplace: categories, items, buying with coins (and too few), with money (unpaid), colour, HD/SD avatar. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void browseBuyColourAndSetAvatar() throws Exception {
        MainActivity a = launchWithCoins(5000);
        a.findViewById(R.id.rl_marketplace).performClick();
        idle(500);
        ShopFragment shop = (ShopFragment) a.getSupportFragmentManager().findFragmentById(R.id.shopFragment);
        assertTrue(shop.isVisible);
        assertEquals("5000", shop.tvCoins.getText().toString());
        // The adapter holds five categories. getView builds a new row view and clicks it, with
        // index 0 being Cars and index 3 Subscribe.
        assertEquals(5, shop.simpleGrid.getAdapter().getCount());
        shop.simpleGrid.getAdapter().getView(0, null, shop.simpleGrid).performClick(); // Cars
        idle(500);
        ShopListFragment list = (ShopListFragment) a.getSupportFragmentManager().findFragmentById(R.id.shopFragmentList);
        ShopItemFragment page = (ShopItemFragment) a.getSupportFragmentManager().findFragmentById(R.id.shopFragmentItem);
        assertEquals("Cars", list.txtHeader.getText().toString());

        row(list, "Beetle").findViewById(R.id.llBackground).performClick();
        idle(500);
        assertTrue(page.isVisible);
        assertEquals(View.VISIBLE, page.ll_purchasepane.getVisibility());
        page.btnDollars.findViewById(R.id.btnButton).performClick(); // billing answers unpaid: nothing bought
        idle(500);
        assertFalse(page.shopItem.isPurchased());
        // With no record written, the later counts of 1 and 2 purchases refer only to coin buys.
        assertEquals(0, mine("user-purchases").size());

        page.btnCoins.findViewById(R.id.btnButton).performClick();
        // A coin purchase only goes through after the confirmation dialog's positive button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(page.shopItem.isPurchased());
        assertEquals(View.VISIBLE, page.ll_selectpane.getVisibility());
        assertEquals("coins", mine("user-purchases").get(0).getString("type"));
        // 5000 less the Beetle's price leaves 2000, so the Beetle costs 3000 coins.
        assertEquals("2000", list.tvCoins.getText().toString());

        page.imBlue.findViewById(R.id.btnButton).performClick();
        row(list, "Beetle").findViewById(R.id.btnHD).performClick();
        idle(500);
        PreferenceHelper prefs = PreferenceHelper.getInstance(a);
        // Blue and then HD on the Beetle store the colour under car_4_color and choose car type 4.
        assertEquals("blue", prefs.getStringSettingsValue("car_4_color"));
        assertEquals(4, prefs.getIntSettingsValue("car_type"));
        row(list, "Arrow").findViewById(R.id.llBackground).performClick();
        idle(500);
        page.imPink.findViewById(R.id.btnButton).performClick();
        row(list, "Arrow").findViewById(R.id.btnSD).performClick();
        idle(500);
        LargeMapFragment map = (LargeMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.largeMap);
        // Pink and then SD on the Arrow change the paint of the map's location arrow.
        assertEquals(SelsaTecLayer.Paint.PINK, map.locationLayer.arrow.getPaint());

        shop.simpleGrid.getAdapter().getView(3, null, shop.simpleGrid).performClick(); // Subscribe: a month for 1000 coins
        idle(500);
        row(list, "1 Month").findViewById(R.id.llBackground).performClick();
        idle(500);
        page.btnCoins.findViewById(R.id.btnButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals("43 days left", ((TextView) a.findViewById(R.id.tv_user_plan_days)).getText().toString());

        shop.simpleGrid.getAdapter().getView(0, null, shop.simpleGrid).performClick();
        idle(500);
        row(list, "M. Truck").findViewById(R.id.llBackground).performClick(); // 3000 coins, 1000 left
        idle(500);
        page.btnCoins.findViewById(R.id.btnButton).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // 1000 coins are left after the plan, too few for the 3000-coin truck, so the refusal
        // message is shown.
        assertEquals(a.getString(R.string.not_enough_coins), shadowOf(alert).getMessage().toString());
        // The count stays at 2, so the refused buy wrote no purchase.
        assertEquals(2, mine("user-purchases").size());

        // after a restart the shop shows each car in the colour picked for it
        ShopItem beetle = ((ShopFragment) AppHost.launch(null).getSupportFragmentManager().findFragmentById(R.id.shopFragment)).carList.get(5);
        assertEquals(beetle.blueImage, beetle.image);
    }

    private static View row(ShopListFragment list, String label) {
        // Each row view comes fresh from the adapter and is matched by its label. A missing label
        // fails with an AssertionError naming it.
        GridView grid = list.simpleGrid;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            if (((TextView) v.findViewById(R.id.txtLabel)).getText().toString().equals(label)) return v;
        }
        throw new AssertionError(label);
    }

    // signs up a new user whose profile holds the given coins, launches the map screen, waits for start-up
    private static MainActivity launchWithCoins(int coins) throws Exception {
        // System.nanoTime keeps the name, and the email built from it, unique for each run.
        String name = "shopper" + System.nanoTime();
        AppHost.signUp(name + "@mail.example");
        Map<String, Object> profile = new HashMap<>();
        profile.put("deleted", false);
        profile.put("user_id", FirebaseAuth.getInstance().getUid());
        profile.put("name", name);
        // The coins are stored as "points" in the user's profile record, which the shop reads as
        // its balance.
        profile.put("points", coins);
        profile.put("pointsversion", 1);
        FirebaseFirestore.getInstance().collection("user-details").add(profile);
        AppHost.planStarted(46);
        return AppHost.launch(null);
    }
}
