/*
 * Drives the app's db classes against Firestore under Robolectric and reads the stored data back:
 * profile and plan creation, history and favourites, incidents near a location, thumbs-up, coupon
 * use and extending a plan. Each test gets a fresh signed-in user from signIn(). Calls that answer
 * through an OnCompleteListener go through the call helper, which idles the main looper and
 * returns the captured Task, so results are read in line.
 */
package com.selsatec.app.db;

import static com.selsatec.app.AppHost.idle;
import static org.junit.Assert.*;

import android.location.Location;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.search.SearchResult;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Firestore rules the data jobs rest on, through the app's own db classes. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    /**
     * Held as a long so products such as 365 * DAY (31,536,000,000) are computed in long
     * arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private String email;

    @Before
    public void signIn() {
        // nanoTime keeps each test's email unique, so sign-up creates a new account every time.
        email = "data" + System.nanoTime() + "@mail.example";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle(0);
    }

    @Test
    public void userRecordsAreCreatedOnFirstReadAndFoundAgain() {
        UserDetails details = new UserDetails();
        // The first read finds no profile and returns an empty result, but creates one and keeps
        // its id in profileId; a second UserDetails then finds that document.
        assertTrue(DataRulesTest.<QuerySnapshot>call(l -> details.getDetails(RuntimeEnvironment.getApplication(), l)).getResult().isEmpty());
        String profileId = details.profileId;
        assertFalse(profileId.isEmpty());
        DocumentSnapshot profile = DataRulesTest.<QuerySnapshot>call(l -> new UserDetails().getDetails(RuntimeEnvironment.getApplication(), l)).getResult().getDocuments().get(0);
        assertEquals(profileId, profile.getId());
        assertEquals(email.substring(0, email.indexOf('@')), profile.getString("name"));
        assertEquals(0, profile.getDouble("points"), 0);

        UserSubscription sub = new UserSubscription();
        // The plan follows the same pattern: the first read is empty, and a fresh UserSubscription
        // then finds the created row under the same fid.
        assertTrue(DataRulesTest.<QuerySnapshot>call(sub::getSubscription).getResult().isEmpty());
        UserSubscription again = new UserSubscription();
        DocumentSnapshot plan = DataRulesTest.<QuerySnapshot>call(again::getSubscription).getResult().getDocuments().get(0);
        assertEquals(sub.fid, again.fid);
        assertEquals("classic", plan.getString("type"));

        // History: the same place twice is one entry, touched again; a reset hides it.
        UserHistory history = new UserHistory();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // ids collects each added document's id: indexes 0 and 1 come from the two history
            // adds, index 2 from the favourite below.
            history.addNewHistory(place("Harbour Cafe", 12.5, 40.25), ref -> ids.add(ref.getId()), e -> fail());
            // Idling inside the loop lets the first add finish before the second one runs.
            idle(0);
        }
        assertEquals(ids.get(0), ids.get(1));
        QuerySnapshot listed = DataRulesTest.<QuerySnapshot>call(history::getHistory).getResult();
        assertEquals(1, listed.getDocuments().size());
        assertEquals("Harbour Cafe", listed.getDocuments().get(0).getString("name"));
        call(history::resetHistory);
        assertTrue(DataRulesTest.<QuerySnapshot>call(history::getHistory).getResult().isEmpty());

        // A removed favourite is hidden from the list.
        UserFavourites favourites = new UserFavourites();
        favourites.addNewFavourite(place("Gym", 12.5, 40.25), "My gym", ref -> ids.add(ref.getId()), e -> fail());
        idle(0);
        assertEquals(1, DataRulesTest.<QuerySnapshot>call(favourites::getFavourites).getResult().getDocuments().size());
        favourites.removeFavourite(ids.get(2));
        assertTrue(DataRulesTest.<QuerySnapshot>call(favourites::getFavourites).getResult().isEmpty());
    }

    @Test
    public void incidentsInsideTheBoxThumbsUpAndRemoval() {
        Incidents incidents = new Incidents();
        // The query point (-33.82, 151.12) is 0.02 degrees from this report but a full degree of
        // latitude from the next, so the search box around it is expected to reach the first and
        // not the second.
        String inside = report(incidents, -33.80, 151.10);
        String outside = report(incidents, -32.80, 151.10);
        // This report is 0.03 and 0.08 degrees off the query point, near enough to be found, so
        // only its removal keeps it out of the results.
        String removed = report(incidents, -33.85, 151.20);
        incidents.removeIncident(removed);
        // removeIncident takes no listener, so idle(0) is what lets its write finish before the
        // query.
        idle(0);
        List<String> found = new ArrayList<>();
        for (DocumentSnapshot d : DataRulesTest.<QuerySnapshot>call(l -> incidents.getHistory(at(-33.82, 151.12), l)).getResult()) {
            found.add(d.getId());
        }
        assertTrue(found.contains(inside));
        assertFalse(found.contains(outside));
        assertFalse(found.contains(removed));

        // Before a thumbs-up checkThumbed finds nothing; afterwards it returns the user's own row,
        // and the incident's count reads 1.
        assertTrue(DataRulesTest.<QuerySnapshot>call(l -> incidents.checkThumbed(inside, l)).getResult().isEmpty());
        incidents.thumbsUp(inside);
        idle(0);
        QuerySnapshot mine = DataRulesTest.<QuerySnapshot>call(l -> incidents.checkThumbed(inside, l)).getResult();
        assertEquals(FirebaseAuth.getInstance().getUid(), mine.getDocuments().get(0).getString("user_id"));
        // The incident is read straight from the incidents collection, past Incidents, to see the
        // count the thumbs-up stored.
        DocumentSnapshot counted = DataRulesTest.<DocumentSnapshot>call(l -> FirebaseFirestore.getInstance().collection("incidents").document(inside).get().addOnCompleteListener(l)).getResult();
        assertEquals(1, counted.getDouble("count"), 0);
    }

    @Test
    public void couponIsUsedOnce() {
        Map<String, Object> fresh = new HashMap<>();
        fresh.put("used", false);
        fresh.put("deleted", false);
        // The coupon is created directly with used and deleted false; its generated document id is
        // the code.
        String code = DataRulesTest.<DocumentReference>call(l -> FirebaseFirestore.getInstance().collection("coupon-codes").add(fresh).addOnCompleteListener(l)).getResult().getId();
        CouponCodes coupons = new CouponCodes();
        assertFalse(DataRulesTest.<DocumentSnapshot>call(l -> coupons.checkCoupon(code, l)).getResult().getBoolean("used"));
        // markUsed is awaited through call, so the next check sees used true and uid set to the
        // current user.
        DataRulesTest.<DocumentSnapshot>call(l -> coupons.markUsed(code, l));
        DocumentSnapshot used = DataRulesTest.<DocumentSnapshot>call(l -> coupons.checkCoupon(code, l)).getResult();
        assertTrue(used.getBoolean("used"));
        assertEquals(FirebaseAuth.getInstance().getUid(), used.getString("uid"));
        // An unknown code still completes, with a snapshot whose exists() is false.
        assertFalse(DataRulesTest.<DocumentSnapshot>call(l -> coupons.checkCoupon("NO-SUCH-CODE", l)).getResult().exists());
    }

    @Test
    public void addXDaysMovesSubscriptionStart() {
        UserDetails details = new UserDetails();
        DataRulesTest.<QuerySnapshot>call(l -> details.getDetails(RuntimeEnvironment.getApplication(), l));
        UserSubscription sub = new UserSubscription();
        call(sub::getSubscription);
        // Less than the plan's 60 days since the start: the start moves on by the days given.
        FirebaseFirestore.getInstance().collection("user-subscriptions").document(sub.fid)
                .update("subscription_start", new Date(System.currentTimeMillis() - 40 * DAY));
        idle(0);
        Date start = start(sub);
        // 40 days is under 60, so the start moves from 40 days ago to 325 days ahead.
        DataRulesTest.<QuerySnapshot>call(l -> details.addXDays(365, null, l));
        assertEquals(start.getTime() + 365 * DAY, start(sub).getTime());
        // Started over 60 days ago: the start becomes today + days - 60.
        FirebaseFirestore.getInstance().collection("user-subscriptions").document(sub.fid)
                .update("subscription_start", new Date(System.currentTimeMillis() - 70 * DAY));
        idle(0);
        DataRulesTest.<QuerySnapshot>call(l -> details.addXDays(365, null, l));
        // 70 days is over 60, so the start becomes now + 365 - 60 = now + 305 days; the two-hour
        // tolerance allows for addXDays reading the clock at another moment than this line.
        assertEquals(System.currentTimeMillis() + 305 * DAY, start(sub).getTime(), 2 * 60 * 60 * 1000);
    }

    private static Date start(UserSubscription sub) {
        return DataRulesTest.<DocumentSnapshot>call(l -> FirebaseFirestore.getInstance().collection("user-subscriptions").document(sub.fid).get().addOnCompleteListener(l)).getResult().getDate("subscription_start");
    }

    private static String report(Incidents incidents, double lat, double lng) {
        // A one-element array lets the lambda hand the new id out, since captured locals must be
        // effectively final.
        String[] id = new String[1];
        incidents.addNewIncident("me", "police", "myside", at(lat, lng), ref -> id[0] = ref.getId(), e -> fail());
        idle(0);
        return id[0];
    }

    private static Location at(double lat, double lng) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private static SearchResult place(String name, double lat, double lng) {
        SearchResult r = new SearchResult(name, name + " street 1");
        r.lat = lat;
        r.lon = lng;
        return r;
    }

    // Runs one call that answers through an OnCompleteListener and returns the Task it was given.
    @SuppressWarnings("unchecked")
    private static <T> Task<T> call(Consumer<OnCompleteListener<T>> c) {
        Object[] box = new Object[1];
        c.accept(t -> box[0] = t);
        // idle(0) lets the listener fire; assertNotNull fails the test if the call never answered.
        idle(0);
        assertNotNull(box[0]);
        return (Task<T>) box[0];
    }
}
