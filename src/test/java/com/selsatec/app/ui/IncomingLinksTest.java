/*
 * One signed-up user with a stored Home address drives a single MainActivity. First the manifest's
 * link filter is checked for three hosts. Then the activity starts from a shared-place link, and
 * each later link reaches the running activity through newIntent. A back press after each screen
 * returns to the map before the next link. Results that need web answers are polled with waitFor;
 * the others are asserted right after open's idle.
 */
package com.selsatec.app.ui;

import static com.selsatec.app.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.incidents.IncidentFragment;
import com.selsatec.app.util.ApplicationState;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Links opened from outside: a shared place, a location, free coins, share app, an incident, routecheck. */
@RunWith(RobolectricTestRunner.class)
public class IncomingLinksTest {

    @Test
    public void linksOpenTheirScreens() throws Exception {
        // signUp leaves the user signed in, so getUid below is the id the address is filed under.
        AppHost.signUp("links" + System.nanoTime() + "@mail.example");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Map<String, Object> home = new HashMap<>(); // home at Bayside Gas, about 1.3 km from the start-up point
        home.put("deleted", false);
        home.put("user_id", auth.getUid());
        home.put("google_place_id", "lkv_gas_bayside");
        home.put("full_address", "480 Wharf Road, Lakeview");
        home.put("location", new GeoPoint(43.6448, -79.3712));
        home.put("type", "Home");
        // Not awaited; the routecheck step at the end needs this Home so that the app has
        // somewhere to plan a route to.
        FirebaseFirestore.getInstance().collection("user-address").add(home);

        Intent place = link("https://maps-app.example/app?location=43.6532,-79.3841&title=Northgate%20Fuel"
                + "&address=12%20Harbour%20Line&gpid=lkv_gas_northgate");
        for (String host : new String[] {"referral.example", "trafficly.example", "maps-app.example"}) { // the manifest's link filter
            // Resolving a VIEW intent with BROWSABLE checks only the manifest match and starts
            // nothing.
            assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(link("https://" + host + "/app?type=shareapp"), 0).activityInfo.name);
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, place).setup();
        MainActivity a = AppHost.awaitStart(c.get());
        TextView poiName = a.getSupportFragmentManager().findFragmentById(R.id.poiFragment).getView().findViewById(R.id.tv_poi_name);
        // The name stays empty until the details load; if they never load, the equality check
        // below is what fails.
        waitFor(() -> poiName.getText().length() > 0); // the place's details come from the web
        assertEquals("Northgate Fuel", poiName.getText().toString());

        a.onBackPressed();
        open(c, "https://maps-app.example/app?location=43.6611,-79.3900");
        waitFor(() -> a.getState() == ApplicationState.STATE.POI);
        // A link with only a location and no title names the place with the custom_location
        // string.
        assertEquals(a.getString(R.string.custom_location), poiName.getText().toString());
        a.onBackPressed();

        open(c, "https://trafficly.example/app?id=i1&uid=u1&type=police&location=43.6500,-79.3800&title=Police&address=Harbour%20Line");
        assertEquals(ApplicationState.STATE.INCIDENT, a.getState());
        assertTrue(((IncidentFragment) a.getSupportFragmentManager().findFragmentById(R.id.incidentFragment)).isVisible);
        a.onBackPressed();

        SideBar sideBar = (SideBar) a.getSupportFragmentManager().findFragmentById(R.id.sideBar);
        double coins = sideBar.currentPoints;
        String campaign = "https://referral.example/app?type=addpoints&amount=500&campaign=c" + System.nanoTime();
        open(c, campaign);
        // The campaign id carries nanoTime, so each run uses a new campaign; opening it twice must
        // add 500 once, not 1000.
        open(c, campaign); // a campaign pays once
        assertEquals(coins + 500, sideBar.currentPoints, 0);
        FragmentFreeCoins free = (FragmentFreeCoins) a.getSupportFragmentManager().findFragmentById(R.id.fragmentFreeCoins);
        assertTrue(free.isVisible);
        assertEquals("You got 500 free coins!", ((TextView) free.getView().findViewById(R.id.txtCoins)).getText().toString());

        open(c, "https://referral.example/app?type=shareapp");
        FragmentShareApp share = (FragmentShareApp) a.getSupportFragmentManager().findFragmentById(R.id.fragmentShareApp);
        assertTrue(share.isVisible);
        assertEquals(sideBar.shareLink, share.shareLink);

        open(c, "https://trafficly.example/app?type=routecheck"); // away from home: plans the route home
        waitFor(() -> a.getState() == ApplicationState.STATE.ROUTE_SELECTION);
        // Repeats the condition because waitFor returns without failing once its rounds are spent.
        assertEquals(ApplicationState.STATE.ROUTE_SELECTION, a.getState());
    }

    // the link arrives while the app runs
    private static void open(ActivityController<MainActivity> c, String uri) {
        c.newIntent(link(uri));
        idle(3000);
    }

    // web answers come on other threads: lets real time pass until the condition holds
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round drains tasks and then sleeps 50 ms of real time, for up to 300 rounds, which
        // is about 15 s of sleep at most.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(50);
        }
    }

    private static Intent link(String uri) {
        // BROWSABLE makes the intent match web-link filters the way a tap in a browser would.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
