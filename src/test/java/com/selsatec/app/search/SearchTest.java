/*
 * Static helpers that the other test classes share, plus the search tests themselves. launch signs
 * up a new account through AppHost, builds MainActivity, lays its window out at a fixed size and
 * feeds location fixes until SearchFragment reports the requested position. Later steps follow one
 * order: openSearch, then type or pick, then checks through text, names and markers, which read
 * fragment fields and views directly. waitFor drives them all: it alternates real sleeps, so
 * background work can answer, with advances of the main looper's clock, so posted and delayed
 * main-thread tasks run.
 */
package com.selsatec.app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.selsatec.app.AppHost;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.db.UserHistory;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.poi.PoiFragment;
import com.selsatec.app.util.PreferenceHelper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** From the launcher: a signed-in user on MainActivity, fixes in Lakeview (places.json). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Signs up a new user, starts MainActivity laid out at 480x800 and gives it fixes at (lat, lng). */
    public static MainActivity launch(double lat, double lng) throws Exception {
        // Each call creates a new account, so history or favourites stored by an earlier test are
        // not seen.
        signUp("search");
        return start(lat, lng);
    }

    static void signUp(String name) throws Exception {
        AppHost.start();
        // System.nanoTime makes each email unique, for example "search-<nanos>@mail.test". The
        // idle after the call lets the sign-up's main-thread callbacks run.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(name + "-" + System.nanoTime() + "@mail.test", "secret1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start(double lat, double lng) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = main.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly 480x800 gives every view real bounds.
        // tapRow and the label-height check in PoiTest rely on those bounds.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
        // A non-null location is the sign that start-up has finished.
        waitFor(() -> search.location != null);   // start-up done
        // Sends up to 50 fixes 50 ms apart, about 2.5 s in all, and stops as soon as both
        // coordinates are within 1e-4 degrees of the target. The waitFor after the loop fails the
        // test if they never match.
        for (int i = 0; i < 50 && (Math.abs(search.location.latitude - lat) > 1e-4 || Math.abs(search.location.longitude - lng) > 1e-4); i++) {
            AppHost.fix(lat, lng);
            Thread.sleep(50);
        }
        waitFor(() -> Math.abs(search.location.latitude - lat) < 1e-4 && Math.abs(search.location.longitude - lng) < 1e-4);
        return main;
    }

    /** Runs the main looper (its clock too) while the web calls answer, until the condition holds. */
    public static void waitFor(BooleanSupplier done) throws Exception {
        // Allows up to 600 rounds, roughly 15 s of real time and of looper clock. The looper clock
        // moves forward as well so that delayed tasks, such as the search debounce, come due.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // A condition still false after the last round fails here, so a helper never returns while
        // its condition is unmet.
        assertTrue(done.getAsBoolean());
    }

    /** Taps a row of a results list, as a finger would. */
    public static void tapRow(SearchResultsFragment list, int row) {
        View child = list.listView.getChildAt(row);
        // The child's bounds are relative to the list, so the events go to the list view itself
        // and not to the window. getChildAt counts only laid-out children, so row 0 is the first
        // visible row, and an empty list makes child null and the tap throw.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, read as a tap rather than a scroll or a
        // long press.
        list.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static SearchFragment openSearch(MainActivity main) throws Exception {
        main.findViewById(R.id.btnSearch).performClick();
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
        // Both the fragment's own flag and its view's visibility must be set, since the flag can
        // change before the view is shown.
        waitFor(() -> search.isVisible && search.getView().getVisibility() == View.VISIBLE);
        return search;
    }

    /** Types into the search field and waits past the 300 ms debounce for the list. */
    public static List<String> type(SearchFragment search, String text) throws Exception {
        search.searchToolsFragment.txtLocation.setText(text);
        // The real sleep of 600 ms, twice the 300 ms debounce, lets the delayed search fire. The
        // idle then runs what it posted, and waitFor covers the answer that arrives later.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !search.isSearching);
        return names(search.searchResultsFragment);
    }

    /** Types into the open search, taps the first result and waits for its place card and ETA. */
    public static PoiFragment pick(MainActivity main, String query) throws Exception {
        // Needs search to be open. A query with no results leaves no row 0, and tapRow then
        // throws.
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
        type(search, query);
        tapRow(search.searchResultsFragment, 0);
        PoiFragment poi = (PoiFragment) main.getSupportFragmentManager().findFragmentById(R.id.poiFragment);
        // A filled distance field means the card has its ETA as well as its place, so callers can
        // read both.
        waitFor(() -> poi.isVisible && !text(poi.getView(), R.id.tv_distance).isEmpty());
        return poi;
    }

    static List<String> names(SearchResultsFragment list) {
        // Idling first applies any pending adapter updates before arrayOfResults is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (SearchResult r : list.arrayOfResults)
            names.add(r.name);
        return names;
    }

    /** How many markers the main map's source holds. */
    public static int markers(MainActivity main, String source) {
        MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.largeMap);
        FeatureCollection features = ((GeoJsonSource) map.map.getSource(source)).getFeatureCollection();
        // A source that has no data set yet returns null here, which counts as zero markers.
        return features == null ? 0 : features.getFeatures().size();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Typed text is autocompleted around the user; a tapped result opens its place card. */
    @Test
    public void textSearchWithAutocomplete() throws Exception {
        MainActivity main = launch(43.6500, -79.3800);
        SearchFragment search = openSearch(main);
        assertEquals(Arrays.asList("Market Square Parking", "The Copper Lantern", "Bean & Barrel", "Harbour Savings Bank"), type(search, "market sq"));
        assertEquals(Arrays.asList(), type(search, "Zeppelin"));
        PoiFragment poi = pick(main, "copper");
        assertEquals("The Copper Lantern", text(poi.getView(), R.id.tv_poi_name));
        assertTrue(!search.isVisible);
    }

    /** Category buttons and typed category names (WordUtils.similarity in the fuzzy match). */
    @Test
    public void nearbyByCategory() throws Exception {
        MainActivity main = launch(43.6500, -79.3800);
        SearchFragment search = openSearch(main);
        SearchToolsFragment tools = search.searchToolsFragment;
        // Sliding right shows the category page. The loop keeps the pager child whose btnA is not
        // the travel-mode page's drive button, so page ends up as the category page.
        tools.btnSlideRight.performClick();
        View page = null;
        for (int i = 0; i < tools.vp.getChildCount(); i++) {
            if (tools.vp.getChildAt(i).findViewById(R.id.btnA) != tools.layoutAdapter.btnDrive)
                page = tools.vp.getChildAt(i);
        }
        page.findViewById(R.id.btnB).performClick();
        // The category button fills the results and also writes its label into the field.
        waitFor(() -> search.searchResultsFragment.arrayOfResults.size() == 2);
        assertEquals("Parks", tools.txtLocation.getText().toString());
        Thread.sleep(600); // the label set in the field is searched too, after the debounce
        waitFor(() -> !search.isSearching);
        assertEquals(Arrays.asList("Willow Bend Park", "Shoreline Gardens"), names(search.searchResultsFragment));
        assertEquals(2, markers(main, "SEARCH_RESULT_GROUP_MARKER_SOURCE"));

        // Back clears the category; a typed name within 0.9 of a category (case and spaces aside) searches it nearby.
        main.onBackPressed();
        assertEquals("", tools.txtLocation.getText().toString());
        assertEquals(Arrays.asList("The Copper Lantern", "Olive Grove Trattoria", "Saffron House", "Dockside Diner"), type(search, "restaurants"));
        assertEquals(Arrays.asList("Northgate Fuel", "Bayside Gas & Go", "Millbrook Petrol"), type(search, "gas station"));
        assertEquals(Arrays.asList("Willow Bend Park", "Shoreline Gardens"), type(search, "parks"));   // as its button
        assertEquals(Arrays.asList(), type(search, "Cafes"));   // 0.8 to CAFE: a text search, no place by that name
    }

    /** The spoken words come back to the tools fragment (request 3333) and are searched. */
    @Test
    public void voiceSearch() throws Exception {
        MainActivity main = launch(43.6500, -79.3800);
        SearchFragment search = openSearch(main);
        // The mic starts speech recognition for a result. The test takes that intent and answers
        // it with receiveResult, and only the first of the returned phrases is put in the field.
        search.searchToolsFragment.btnMic.performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("saffron house", "saffron mouse")));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, spoken);
        assertEquals("saffron house", search.searchToolsFragment.txtLocation.getText().toString());
        Thread.sleep(600);
        waitFor(() -> !search.isSearching && search.searchResultsFragment.arrayOfResults.size() == 1);
        assertEquals("Saffron House", search.searchResultsFragment.arrayOfResults.get(0).name);
    }

    /** The travel-mode buttons set the profile that the place card's ETA is computed for. */
    @Test
    public void travelMode() throws Exception {
        MainActivity main = launch(43.6400, -79.3900);
        SearchFragment search = openSearch(main);
        SearchToolsFragment tools = search.searchToolsFragment;
        String[] eta = new String[3];
        // The buttons and profiles arrays line up by index: btnC is walking, btnB cycling and btnA
        // driving, all on the page that holds btnDrive.
        int[] buttons = {R.id.btnC, R.id.btnB, R.id.btnA};
        String[] profiles = {"walking", "cycling", "driving"};
        for (int i = 0; i < 3; i++) {
            ((View) tools.layoutAdapter.btnDrive.getParent()).findViewById(buttons[i]).performClick();
            assertEquals(profiles[i], PreferenceHelper.getInstance(main).getStringSettingsValue("nav_profile"));
            assertTrue(((View) tools.layoutAdapter.btnDrive.getParent()).findViewById(buttons[i]).isActivated());
            PoiFragment poi = pick(main, "copper");
            eta[i] = text(poi.getView(), R.id.tv_time);
            // Going back from the card to search before the next loop turn lets pick type into the
            // open search again.
            main.onBackPressed();
            waitFor(() -> !poi.isVisible && search.isVisible);
        }
        // 2.1 km along the two straight pieces at 5, 15 and 50 km/h
        assertEquals(Arrays.asList("24 min", "8 min", "2 min"), Arrays.asList(eta));
    }

    /** A returning user's recent places (row and list, with ETAs) and clearing them. */
    @Test
    public void recentHistoryListAndClear() throws Exception {
        signUp("history");
        UserHistory history = new UserHistory();
        // The history is stored before the activity starts, and Remedy Pharmacy is written last.
        // Both the row and the list below expect it first, since the newest place comes first.
        for (String[] p : new String[][]{{"Dockside Diner", "43.6421", "-79.3802"}, {"Remedy Pharmacy", "43.6541", "-79.3756"}}) {
            SearchResult visited = new SearchResult(p[0], p[0] + " street");
            visited.lat = Double.parseDouble(p[1]);
            visited.lon = Double.parseDouble(p[2]);
            visited.type = "";
            history.addNewHistory(visited, d -> {}, e -> {});
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // start is used instead of launch so that the user who owns the seeded history stays
        // signed in.
        MainActivity main = start(43.6500, -79.3800);
        SearchFragment search = openSearch(main);
        View tools = search.searchToolsFragment.getView();
        SearchItemRow row = search.searchToolsFragment.searchItemRow;
        // The row is shown once history loads, and a filled time field means its ETA has arrived.
        waitFor(() -> row.getView().getVisibility() == View.VISIBLE && !text(row.getView(), R.id.time).isEmpty());
        assertEquals("Remedy Pharmacy", text(row.getView(), R.id.title));
        assertEquals(View.GONE, row.getView().findViewById(R.id.progressContainer).getVisibility());

        // from the side bar, over the plain map: a tapped place opens its card
        main.onBackPressed();
        main.findViewById(R.id.ll_recent_history).performClick();
        RecentHistoryFragment recent = (RecentHistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.recentHistoryFragment);
        // A child count of 2 means both rows are laid out, so tapRow can find row 0.
        waitFor(() -> recent.isVisible && recent.recent_history_view.listView.getChildCount() == 2);
        tapRow(recent.recent_history_view, 0);
        PoiFragment poi = (PoiFragment) main.getSupportFragmentManager().findFragmentById(R.id.poiFragment);
        waitFor(() -> poi.isVisible && !recent.isVisible);
        assertEquals("Remedy Pharmacy", text(poi.getView(), R.id.tv_poi_name));
        main.onBackPressed();

        openSearch(main);
        // The tools view was captured earlier and still holds the button that opens the full
        // recent list.
        tools.findViewById(R.id.btn_more_recent_history).performClick();
        waitFor(() -> recent.isVisible && recent.getView().getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Remedy Pharmacy", "Dockside Diner"), names(recent.recent_history_view));
        // The second row's time being set shows that ETAs are computed for the list rows as well
        // as for the single row.
        waitFor(() -> recent.recent_history_view.listView.getChildCount() == 2 && !text(recent.recent_history_view.listView.getChildAt(1), R.id.time).isEmpty());

        recent.getView().findViewById(R.id.btn_resethistory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the reset empties the list. The tools view then shows its empty-state text
        // and hides the single row.
        waitFor(() -> recent.recent_history_view.arrayOfResults.isEmpty());
        assertEquals(View.VISIBLE, tools.findViewById(R.id.tv_no_recent_item).getVisibility());
        assertEquals(View.GONE, row.getView().getVisibility());
    }
}
