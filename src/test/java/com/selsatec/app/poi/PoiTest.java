/*
 * Robolectric tests of the place card that opens when a search result is picked, built on the
 * static helpers from SearchTest: launch a signed-in user at a fix, open search, then pick a
 * result by query. After that each test acts on PoiFragment's view and checks the result in three
 * places: the card's text and started intents, the user's stored records (UserFavourites,
 * UserAddress, read back after idling the main looper), and the GeoJSON marker sources on the main
 * map. Every test calls launch, which signs up a new account, so no stored favourite or address
 * carries over from another test.
 */
package com.selsatec.app.poi;

import static com.selsatec.app.search.SearchTest.launch;
import static com.selsatec.app.search.SearchTest.markers;
import static com.selsatec.app.search.SearchTest.openSearch;
import static com.selsatec.app.search.SearchTest.pick;
import static com.selsatec.app.search.SearchTest.text;
import static com.selsatec.app.search.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.db.UserAddress;
import com.selsatec.app.db.UserFavourites;
import com.selsatec.app.settings.MenuHomeWork;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** From the launcher: the place card and what it saves and shares. */
@RunWith(RobolectricTestRunner.class)
public class PoiTest {

    /** Name, address, hours, rating, phone (dials), website (opens), ETA and distance. */
    @Test
    public void placeCard() throws Exception {
        MainActivity main = launch(43.6400, -79.3900);
        openSearch(main);
        PoiFragment poi = pick(main, "copper");
        View card = poi.getView();
        assertEquals("The Copper Lantern", text(card, R.id.tv_poi_name));
        assertEquals("The Copper Lantern, 5 Market Square, Lakeview", text(card, R.id.tv_poi_address));
        assertTrue(text(card, R.id.tv_hours).startsWith("Monday: 11:30 AM \u2013 11:00 PM\nTuesday:"));
        assertTrue(text(card, R.id.tv_hours).endsWith("\nSunday: 11:00 AM \u2013 10:00 PM"));
        assertEquals(5, poi.ratingBar.getProgress());   // 4.6 stars
        assertEquals("2 min", text(card, R.id.tv_time));
        assertEquals("1.3 mi", text(card, R.id.tv_distance));
        assertEquals("(555) 010-1301", text(card, R.id.btn_phone_call));
        card.findViewById(R.id.btn_phone_call).performClick();
        // getNextStartedActivity takes the oldest unread started intent off Robolectric's queue,
        // so the dial intent has to be read here, before the website click queues its own.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI may hold the number percent-encoded, so it is decoded before being compared
        // with the readable "(555) 010-1301".
        assertEquals("tel:(555) 010-1301", Uri.decode(dial.getData().toString()));
        card.findViewById(R.id.btn_website).performClick();
        assertEquals("https://example.com/copper-lantern", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    /** Like and name a place, rename it, remove it; what is stored and the map markers follow. */
    @Test
    public void favourites() throws Exception {
        MainActivity main = launch(43.6500, -79.3800);
        openSearch(main);
        PoiFragment poi = pick(main, "saffron");
        View card = poi.getView();
        // The same like, name and save cycle runs twice. On the second pass the stored list must
        // still hold exactly one entry, now "Friday curry", and the marker count stays at 1, which
        // shows that saving again renames the favourite instead of adding a second one.
        for (String name : new String[]{"Curry night", "Friday curry"}) {
            card.findViewById(R.id.btn_like).performClick();
            TextView label = card.findViewById(R.id.tv_navigate);
            // Until the label is laid out, getLayout is null or its height is stale, so the height
            // comparison below must wait for a finished layout.
            waitFor(() -> label.getLayout() != null && !label.isLayoutRequested());
            assertTrue(label.getLayout().getHeight() <= label.getHeight()); // every line of "Add to favourites" shows
            ((EditText) card.findViewById(R.id.tv_poi_name_edit)).setText(name);
            card.findViewById(R.id.btn_navigate).performClick();
            // Saving is asynchronous, so the test waits both for the stored name and for the card
            // to return to VIEW state before it reads the card.
            waitFor(() -> savedFavourites().equals(List.of(name)) && poi.poistate == PoiFragment.POISTATE.VIEW);
            assertEquals(name, text(card, R.id.tv_poi_name));
            assertEquals(1, markers(main, "FAVOURITE_MARKER_SOURCE"));
        }
        // Liking an existing favourite and then pressing unlike opens a confirmation dialog, and
        // only its positive button removes the favourite.
        card.findViewById(R.id.btn_like).performClick();
        card.findViewById(R.id.btn_unlike).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The marker source empties when the removal lands, so storage is checked only after that.
        waitFor(() -> markers(main, "FAVOURITE_MARKER_SOURCE") == 0);
        assertEquals(List.of(), savedFavourites());
    }

    /** The user's favourites as the app stores them. */
    private static List<String> savedFavourites() {
        List<String> names = new ArrayList<>();
        // Names are added inside the query callback, so the list stays empty until the main looper
        // runs. The idle on the next line lets the callback finish before the list is returned.
        new UserFavourites().getFavourites(t -> t.getResult().getDocuments().forEach(d -> names.add(d.getString("name"))));
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** Home set from search, work from the side bar, home reset in Settings, then navigating home. */
    @Test
    public void homeAndWork() throws Exception {
        MainActivity main = launch(43.6500, -79.3800);
        // openSearch returns the SearchFragment, and its view holds the home entry as a
        // MenuHomeWork.
        MenuHomeWork home = openSearch(main).getView().findViewById(R.id.ll_home);
        // Tapping the set-address row starts search in home mode, which is why setHomeWork expects
        // the card's button to read "Set as home".
        home.findViewById(R.id.ll_set_work_home_address).performClick();
        setHomeWork(main, "anchor", "Set as home");
        waitFor(() -> home.searchResult != null);
        assertEquals("9 Wharf Road, Lakeview", text(home, R.id.tv_home_work_address));
        assertEquals(1, markers(main, "HOME_MARKER_SOURCE"));

        // The work entry is taken from the activity's side bar, not from the search view, so both
        // ways of setting an address are covered.
        MenuHomeWork work = main.findViewById(R.id.nmw_work);
        work.findViewById(R.id.ll_set_work_home_address).performClick();
        setHomeWork(main, "hospital", "Set as work");
        waitFor(() -> work.searchResult != null && markers(main, "WORK_MARKER_SOURCE") == 1);

        // The reset button starts a new home search, and the place picked from it replaces the
        // earlier home.
        main.findViewById(R.id.btn_reset_home).performClick();
        setHomeWork(main, "willow", "Set as home");
        waitFor(() -> "Willow Bend, Lakeview".equals(home.searchResult.location));
        List<String> saved = new ArrayList<>();
        // Each stored address is flattened to "type full_address". Sorting makes the comparison
        // independent of document order, and having exactly two entries shows that the reset
        // replaced the first home instead of adding one.
        new UserAddress().getAddresses(t -> t.getResult().getDocuments().forEach(d -> saved.add(d.getString("type") + " " + d.getString("full_address"))));
        shadowOf(Looper.getMainLooper()).idle();
        saved.sort(null);
        assertEquals(List.of("Home Willow Bend, Lakeview", "Work 400 Hill Road, Lakeview"), saved);

        // The comment marks that search is open again. The home entry then opens a card titled
        // "Home", and a non-empty distance means its ETA has been worked out.
        home.findViewById(R.id.cl_home_work).performClick();   // the search panel is open again
        PoiFragment poi = (PoiFragment) main.getSupportFragmentManager().findFragmentById(R.id.poiFragment);
        waitFor(() -> poi.isVisible && !text(poi.getView(), R.id.tv_distance).isEmpty());
        assertEquals("Home", text(poi.getView(), R.id.tv_poi_name));
        poi.getView().findViewById(R.id.btn_navigate).performClick();
        View routes = main.getSupportFragmentManager().findFragmentById(R.id.routeSelectionFragment).getView();
        // Navigating from the card shows the route selection and hides the card.
        waitFor(() -> routes.getVisibility() == View.VISIBLE && !poi.isVisible);
    }

    /** Picks a place while search runs in home or work mode and saves it with the card's button. */
    private static void setHomeWork(MainActivity main, String query, String label) throws Exception {
        // Search must already be in home or work mode, where the card's navigate button carries
        // the save label instead of a navigation one.
        PoiFragment poi = pick(main, query);
        assertEquals(label, text(poi.getView(), R.id.tv_navigate));
        poi.getView().findViewById(R.id.btn_navigate).performClick();
        // The card closes once the address is saved, which is the signal that the save went
        // through.
        waitFor(() -> !poi.isVisible);
    }

    /** Share sends the place's short link, built from its position, name, address and place id. */
    @Test
    public void sharePlace() throws Exception {
        MainActivity main = launch(43.6500, -79.3800);
        openSearch(main);
        PoiFragment poi = pick(main, "lighthouse");
        poi.getView().findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share starts a chooser, and the ACTION_SEND intent it wraps travels in the chooser's
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected short link is built through the same dynamic-link API from the same long
        // link, so the test compares whatever short link the service returns instead of a fixed
        // string. The long link carries "lat,lng" and the percent-encoded title and address, where
        // a space is %20 and a comma %2C.
        Task<ShortDynamicLink> expected = FirebaseDynamicLinks.getInstance().createDynamicLink().setDynamicLinkDomain("YOUR_DYNAMIC_LINK_DOMAIN")
                .setLink(Uri.parse("https://maps-app.example/app?location=43.6469,-79.376&title=Lighthouse%20Coffee"
                        + "&address=Lighthouse%20Coffee%2C%2095%20Harbour%20Line%2C%20Lakeview&gpid=lkv_cafe_lighthouse"))
                .buildShortDynamicLink();
        // buildShortDynamicLink returns a Task, and getResult needs it finished, so the main
        // looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected.getResult().getShortLink().toString(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
