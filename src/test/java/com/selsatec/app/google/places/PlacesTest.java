package com.selsatec.app.google.places;

import static com.selsatec.app.search.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.services.api.directions.v5.models.RouteLeg;
import com.selsatec.app.AppHost;
import com.selsatec.app.navigation.NavigationController;
import com.selsatec.app.search.SearchResult;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issues 5 and 6: PlacesController against the web stand-in, its answers read through the Places and trip models. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private static final LatLng MARKET_SQUARE = new LatLng(43.6500, -79.3800);

    private static <T> T answer(java.util.function.Consumer<AtomicReference<T>> call) throws Exception {
        AtomicReference<T> got = new AtomicReference<>();
        call.accept(got);
        waitFor(() -> got.get() != null);
        return got.get();
    }

    private static List<String> names(List<PlacesResult> results) {
        List<String> names = new ArrayList<>();
        results.forEach(r -> names.add(r.getName()));
        return names;
    }

    @Test
    public void nearbyAutocompleteDetailsAndTrip() throws Exception {
        AppHost.start();
        PlacesController places = new PlacesController(Robolectric.buildActivity(Activity.class).setup().get());

        List<PlacesResult> cafes = answer(got -> places.getNearby("cafe", MARKET_SQUARE, 5000, got::set));
        assertEquals(List.of("Bean & Barrel", "Lighthouse Coffee", "Fern Street Tea Room"), names(cafes));
        PlacesResult bean = cafes.get(0);
        assertEquals("lkv_cafe_bean", bean.getPlaceId());
        assertEquals("18 Market Square", bean.getVicinity());
        assertEquals(43.6512, bean.getGeometry().getLocation().getLat(), 0);
        assertEquals(-79.3781, bean.getGeometry().getLocation().getLng(), 0);
        assertEquals(List.of("cafe", "food", "point_of_interest", "establishment"), bean.getTypes());
        assertEquals(4.7, bean.getRating(), 0);
        assertEquals(List.of(), bean.getOpeningHours().getWeekdayText());   // nearby gives open_now only
        assertEquals(List.of("Bean & Barrel"), names(answer(got -> places.getNearby("cafe", MARKET_SQUARE, 300, got::set))));
        assertEquals(List.of(), answer(got -> places.getNearby("zoo", MARKET_SQUARE, 5000, got::set)));
        assertEquals(List.of("Willow Bend Park", "Shoreline Gardens"),
                names(answer(got -> places.getNearby("park|amusement_park|rv_park", MARKET_SQUARE, 5000, got::set))));

        List<AutocompleteResult> fern = answer(got -> places.getAutocompleteByText("fern st", MARKET_SQUARE, 5, got::set));
        assertEquals(1, fern.size());
        assertEquals("lkv_cafe_fern", fern.get(0).getPlaceId());
        assertEquals("Fern Street Tea Room, 41 Fern Street, Lakeview", fern.get(0).getDescription());
        assertEquals("Fern Street Tea Room", fern.get(0).getStructuredFormatting().getMainText());
        assertEquals("41 Fern Street, Lakeview", fern.get(0).getStructuredFormatting().getSecondaryText());
        assertEquals(List.of(), answer(got -> places.getAutocompleteByText("Zeppelin", MARKET_SQUARE, 5, got::set)));

        // Details and the optimized trip to the place, as the place card asks for them.
        SearchResult tea = answer(got -> places.getPlaceAndDirectionsOnDemand("lkv_cafe_fern", MARKET_SQUARE, got::set));
        PlacesResult details = tea.getPlacesResult();
        assertEquals("41 Fern Street, Lakeview", details.getFormatted_address());
        assertEquals("(555) 010-1403", details.getFormatted_phone_number());
        assertEquals("https://example.com/fern-tea-room", details.getWebsite());
        assertEquals("Monday: 9:00 AM \u2013 6:00 PM", details.getOpeningHours().getWeekdayText().get(0));
        assertEquals(7, details.getOpeningHours().getWeekdayText().size());
        assertEquals("Ok", tea.getOptimizedTripResult().getCode());
        RouteLeg leg = tea.getOptimizedTripResult().getTrips().get(0).getLegs().get(0);
        assertEquals(1517, leg.getDistance(), 5);          // 539 m west, then 979 m north
        assertEquals(leg.getDistance() / (50 / 3.6), leg.getDuration(), 1);
        assertEquals("1 min", NavigationController.getTimeString(leg.getDuration()));

        // An unknown place id has no details: the trip goes to the given point and no place is kept.
        SearchResult unknown = answer(got -> places.getPlaceAndDirectionsOnDemand("lkv_nowhere", MARKET_SQUARE, new LatLng(43.6541, -79.3756), got::set));
        assertNull(unknown.getPlacesResult());
        assertTrue(unknown.getOptimizedTripResult().getTrips().get(0).getLegs().get(0).getDistance() > 0);
    }

    /** Issue 5: the ETA text the place card and result rows show, whole minutes, hours and days. */
    @Test
    public void etaText() {
        assertEquals("0 min", NavigationController.getTimeString(59.9));
        assertEquals("2 min", NavigationController.getTimeString(179.9));
        assertEquals("1 h", NavigationController.getTimeString(3600));
        assertEquals("1 h 5 min", NavigationController.getTimeString(3900));
        assertEquals("1 d 1 h", NavigationController.getTimeString(90000));
    }
}
