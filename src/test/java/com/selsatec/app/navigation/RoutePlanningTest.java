/*
 * Robolectric tests for the route-selection panel before navigation starts. Each test launches a
 * fresh user, picks Olive Grove Trattoria and then works RouteSelectionFragment through its popup
 * menu, stop list and buttons. After every action that asks for new routes, Nav.routesAfter waits
 * until NavigationController.routes is replaced. The assertions then compare the panel's markers,
 * the controller's points list and the returned DirectionsRoute, including its step list and its
 * routeOptions exclude value.
 */
package com.selsatec.app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.LineString;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.util.ApplicationState;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Route planning with alternatives, stops, the step list and avoidances. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {

    /**
     * The panel is found by its container id on each call.
     */
    private static RouteSelectionFragment panel(MainActivity main) {
        return (RouteSelectionFragment) main.getSupportFragmentManager().findFragmentById(R.id.routeSelectionFragment);
    }

    /** Two routes with their times (TimeUtils), the step list, the alternative driven. */
    @Test
    public void planWithAlternativeStepListAndStart() throws Exception {
        MainActivity main = Nav.launch("plan@mail.example");
        main.findViewById(R.id.btnSearch).performClick();
        List<DirectionsRoute> routes = Nav.pick(main, "Olive Grove Trattoria", Nav.OLIVE_LAT, Nav.OLIVE_LNG);
        assertEquals(ApplicationState.STATE.ROUTE_SELECTION, main.getState());
        assertEquals(2, routes.size());
        RouteSelectionFragment panel = panel(main);
        // robShortest holds routes[0] and robFastest holds routes[1].
        RouteOptionButton primary = (RouteOptionButton) Nav.field(panel, "robShortest");
        RouteOptionButton alternative = (RouteOptionButton) Nav.field(panel, "robFastest");
        // 821 m at 50 km/h with traffic: 102 s and 101 s; the unit setting starts imperial
        assertEquals("1 min", primary.tvTime.getText().toString());
        // 821 m is 0.51 mi, shown as 0.5 mi.
        assertEquals("0.5 mi", alternative.tvDistance.getText().toString());
        assertEquals(View.VISIBLE, alternative.getVisibility());
        // Only two routes came back, so the third option stays hidden.
        assertEquals(View.GONE, ((View) Nav.field(panel, "robScenic")).getVisibility());

        // The step list of the selected (primary) route
        Nav.menu(panel, R.id.route_route_info);
        RouteInfoFragment info = (RouteInfoFragment) main.getSupportFragmentManager().findFragmentById(R.id.routeInfoFragment);
        assertTrue(info.isVisible);
        // Without measure and layout the RecyclerView has no children, and the count would be 0.
        Nav.layOut(main);
        List<LegStep> steps = routes.get(0).legs().get(0).steps();
        // The child count matches the step count only while every row fits in the 480x800 layout.
        assertEquals(steps.size(), info.rvSteps.getChildCount());
        for (int i = 0; i < steps.size(); i++)
            assertEquals(steps.get(i).maneuver().instruction(), ((TextView) info.rvSteps.getChildAt(i).findViewById(R.id.tvInstruction)).getText().toString());
        assertEquals("Head west on 51st Street", steps.get(0).maneuver().instruction());
        info.icBack.performClick();
        Nav.idle(500);

        // The alternative chosen and started: navigation runs on it
        alternative.findViewById(R.id.ll_route_type_selection).performClick();
        main.findViewById(R.id.btn_start_navigate).performClick();
        Nav.idle(10000);
        assertEquals(ApplicationState.STATE.NAVIGATION, main.getState());
        NavigationSheetFragment sheet = (NavigationSheetFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigationSheetFragment);
        // Index 1: the sheet shows the maneuver after the departure step.
        assertEquals(routes.get(1).legs().get(0).steps().get(1).maneuver().instruction(), sheet.tvInstruction.getText().toString());
        assertEquals("Turn right onto 48th Street", sheet.tvInstruction.getText().toString());
    }

    /** A stop added, dragged before the end (SimpleItemTouchHelperCallback), removed; two stops and the end replaced. */
    @Test
    public void addReorderAndRemoveStops() throws Exception {
        MainActivity main = Nav.launch("stops@mail.example");
        NavigationController nc = Nav.nc(main);
        main.findViewById(R.id.btnSearch).performClick();
        Nav.pick(main, "Olive Grove Trattoria", Nav.OLIVE_LAT, Nav.OLIVE_LNG);
        List<DirectionsRoute> routes = Nav.addStop(main, "Lighthouse Coffee", 43.6469, -79.376);
        assertEquals(ApplicationState.STATE.ROUTE_SELECTION, main.getState());
        RouteSelectionFragment panel = panel(main);
        // The three markers are the start, the stop and the end.
        assertEquals(3, panel.aryMarkerInfo.size());
        assertEquals(2, routes.get(0).legs().size());
        // points[1] is the stop, inserted between the start and the destination.
        assertEquals(-79.376, nc.points.get(1).longitude(), 1e-9);
        assertEquals(Nav.text(panel, "tvDistanceA"), NavigationController.getDistanceString(routes.get(0).legs().get(0).distance()));
        // The second leg's traffic is drawn where it is: its last piece ends at the destination
        List<Feature> drawn = ((GeoJsonSource) ((MapFragment) Nav.field(main, "largeMap")).map.getSource("navigation-line-source-large-map-0")).getFeatureCollection().getFeatures();
        // Coordinate 1 of a two-point piece is its end, so the last piece ends at the destination.
        assertEquals(Nav.OLIVE_LNG, ((LineString) drawn.get(drawn.size() - 1).getGeometry()).getCoordinates().get(1).getLongitude(), 1e-6);

        // Dragging the stop below the destination swaps them and routes again
        Nav.layOut(main);
        RecyclerView stops = (RecyclerView) Nav.field(panel, "rvStopsNormal");
        // ItemTouchHelper keeps its callback in mCallback, which is read by reflection to drive
        // the drag without touch events.
        SimpleItemTouchHelperCallback drag = (SimpleItemTouchHelperCallback) Nav.field(Nav.field(panel, "itemTouchHelperNormal"), "mCallback");
        RecyclerView.ViewHolder stop = stops.findViewHolderForAdapterPosition(1);
        drag.onMove(stops, stop, stops.findViewHolderForAdapterPosition(2));
        // clearView ends the drag the way the helper would on release.
        drag.clearView(stops, stop);
        routes = Nav.routesAfter(nc, routes);
        // After the swap the markers are start, Olive, Lighthouse, and the first leg's step 1 sits
        // at Olive's longitude.
        assertEquals("Olive Grove Trattoria", panel.aryMarkerInfo.get(1).name);
        assertEquals(-79.376, nc.points.get(2).longitude(), 1e-9);
        assertEquals(-79.3851, routes.get(0).legs().get(0).steps().get(1).maneuver().location().longitude(), 1e-6);

        // Back drops the stop before the end
        ((View) Nav.field(panel, "icBack")).performClick();
        routes = Nav.routesAfter(nc, routes);
        // From start, Olive, Lighthouse, back drops Olive, so Lighthouse is now points[1] and the
        // route has one leg.
        assertEquals(2, panel.aryMarkerInfo.size());
        assertEquals(1, routes.get(0).legs().size());
        assertEquals(-79.376, nc.points.get(1).longitude(), 1e-9);
        assertEquals(ApplicationState.STATE.ROUTE_SELECTION, main.getState());

        // Two stops, then the destination (the fourth row) replaced
        Nav.addStop(main, "Olive Grove Trattoria", Nav.OLIVE_LAT, Nav.OLIVE_LNG);
        Nav.addStop(main, "The Anchor Inn", 43.644, -79.3741);
        Nav.layOut(main);
        // Row 3, Lighthouse, is the end, and picking Dockside replaces it.
        stops.findViewHolderForAdapterPosition(3).itemView.performClick();
        Nav.idle(500);
        routes = Nav.pick(main, "Dockside Diner", 43.6421, -79.3802);
        // Four points give three legs, with Dockside's longitude at points[3].
        assertEquals(3, routes.get(0).legs().size());
        assertEquals(-79.3802, nc.points.get(3).longitude(), 1e-9);
    }

    /** Avoid tolls from the route menu, avoid restricted roads from the navigation options. */
    @Test
    public void avoidancesGoIntoTheRouteRequest() throws Exception {
        MainActivity main = Nav.launch("avoid@mail.example");
        NavigationController nc = Nav.nc(main);
        main.findViewById(R.id.btnSearch).performClick();
        List<DirectionsRoute> routes = Nav.pick(main, "Olive Grove Trattoria", Nav.OLIVE_LAT, Nav.OLIVE_LNG);
        // Nav.launch allowed every road type, so the first request excludes nothing.
        assertNull(routes.get(0).routeOptions().exclude());
        RouteSelectionFragment panel = panel(main);
        View drive = panel.getView().findViewById(R.id.btnA);

        // The menu item is toggled here and toggled again below, which clears the exclusion.
        Nav.menu(panel, R.id.cb_avoid_tolls);
        routes = Nav.routesAfter(nc, routes);
        assertEquals("toll", routes.get(0).routeOptions().exclude());

        Nav.menu(panel, R.id.cb_avoid_tolls);
        routes = Nav.routesAfter(nc, routes);
        assertNull(routes.get(0).routeOptions().exclude());
        View options = main.getSupportFragmentManager().findFragmentById(R.id.navigationSettingsFragment).getView();
        // The restricted switch is flipped in the navigation options, and the btnA click then asks
        // for routes again.
        options.findViewById(R.id.sc_nav_restricted).performClick();
        drive.performClick();
        routes = Nav.routesAfter(nc, routes);
        assertEquals("restricted", routes.get(0).routeOptions().exclude());
    }
}
