/*
 * Runs turn-by-turn navigation on top of MapboxNavigation. It requests routes through
 * NavigationRoute, draws them as line layers on the large map and the optional picture-in-picture
 * map, starts the session and reacts to its callbacks. Directions responses reach onResponse,
 * which starts a route through startNavigation and _start. Each progress update then passes
 * through isOffroute, the sheet and top-progress widgets, blinkers, autoCard and updateMode, and
 * an off-route result loops back through userOffRoute into a reroute request. Milestone callbacks
 * speak instructions. The sheet and top-progress setters must run before init, because init calls
 * reset, which dereferences them and largeMap.
 */
package com.selsatec.app.navigation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.location.LocationProvider;
import com.selsatec.app.map.Camera;
import com.selsatec.app.map.LargeMapFragment;
import com.selsatec.app.map.MapFragment;
import com.selsatec.app.map.PipMapFragment;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.util.ApplicationState;
import com.selsatec.app.util.GeoUtils;
import com.selsatec.app.util.PreferenceHelper;
import com.selsatec.app.util.TimeUtils;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.functions.Function;
import com.mapbox.mapboxsdk.style.functions.stops.Stops;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.android.navigation.v5.location.MockLocationEngine;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.navigation.NavigationEventListener;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.utils.ManeuverUtils;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.mapbox.services.api.utils.turf.TurfMeasurement;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.mapbox.mapboxsdk.style.functions.Function.zoom;
import static com.mapbox.mapboxsdk.style.functions.stops.Stop.stop;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineGapWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

/**
 * One instance is the callback for its own route requests, navigation events, progress updates and
 * milestones. The constructor registers only the event and milestone listeners; onRunning adds the
 * progress listener, and userOffRoute is called directly from onProgressChange. The location
 * listener methods have empty bodies. Behaviour is driven by shared mutable fields rather than
 * parameters, so the order in which callbacks set and clear tracking, isReRouting,
 * checkCurrentPoint and silentReroute decides what each later update does.
 */
public class NavigationController implements Callback<DirectionsResponse>, NavigationEventListener, OffRouteListener, ProgressChangeListener, MilestoneEventListener, LocationEngineListener {

    private NavigationSheetFragment navigationSheetFragment;
    private NavigationTopProgress navigationTopProgress;
    NotificationController notificationController;
    /**
     * Held weakly so the controller does not keep the activity reachable; each method calls get()
     * and skips its activity work when the reference has been cleared.
     */
    private WeakReference<MainActivity> mainActivity;

    private LocationProvider locationProvider;
    /**
     * Created by reset only when mockMode is true, then installed as the navigation's location
     * engine; resetLocationEngine and shutdownLocationEngine are the other places that touch it.
     */
    private MockLocationEngine mockLocationEngine;


    /**
     * pipMap is optional: most uses check pipMap and pipMap.map for null before drawing or
     * animating on it, while largeMap is dereferenced as if init has always set it.
     */
    private PipMapFragment pipMap;
    private MapFragment largeMap;

    /**
     * Routes from the last accepted directions response: index 0 is drawn and started as the
     * primary route, index 1 as the alternative. clearRoutes sets it back to null.
     */
    public List<DirectionsRoute> routes;
    /**
     * Points of the most recent route request, including the origin; getRoute overwrites it on
     * every call.
     */
    public ArrayList<Point> points;
    /**
     * Receives the raw preview response, the arrival event and the end-of-navigation event; may be
     * null, and only reset and the preview callback check that.
     */
    NavigationFragmentListener navigationFragmentListener;

    private MapboxNavigation navigation;
    /**
     * Which entry of routes is selected; startNavigation(type) and highlightRoute set it,
     * clearRoutes resets it to PRIMARY, and onResponse uses it to start routes.get(1) after a
     * reroute when the alternative was chosen.
     */
    RouteOptionButton.RouteOptionType routeOptionType = RouteOptionButton.RouteOptionType.PRIMARY;
    /**
     * When false, onProgressChange still stores the location but skips all sheet, progress, camera
     * and avatar work; a reroute request, onResponse and isOffroute switch it.
     */
    public boolean tracking;
    /**
     * Static so that the static getDistanceString can reach resources; it is only set by the
     * constructor, so that method returns an empty string before any controller exists.
     */
    private static WeakReference<Context> ctx;
    private SearchResultMarkerInfo destination;
    private boolean running;
    /**
     * Main route layers keyed by map tag plus "-" and route index, for example "large-map-0";
     * polylinecap holds the outline layer under the same key, which is how clearRoute and
     * drawRoute find what to remove.
     */
    HashMap<String, LineLayer> polyline = new HashMap<>();
    HashMap<String, LineLayer> polylinecap = new HashMap<>();

    /**
     * When true the camera and location layer are not animated from progress updates, userOffRoute
     * ignores the speed floor, and isOffroute uses a fixed 15 m break distance. _start sets it for
     * any profile other than "driving".
     */
    public boolean trackingUnlocked = false;

    private Location location;
    /**
     * Raw fix supplied from outside through setGpsLocation; isOffroute compares it with the
     * route-snapped location that onProgressChange receives, and onProgressChange hands it to
     * userOffRoute as the reroute origin.
     */
    private Location gpsLocation;
    private Location previousLocation;
    /**
     * True from a reroute request until its response or failure; it blocks further userOffRoute
     * requests and makes onProgressChange accept locations without running isOffroute.
     */
    private boolean isReRouting = false;
    private boolean mockMode = false;

    /**
     * distanceTravelled is progress on the current route only; onResponse adds it into
     * totalDistanceTravelled before starting a new route, so the overall bar keeps counting across
     * reroutes.
     */
    double distanceTravelled = 0;
    double totalDistanceTravelled = 0;

    /**
     * Maneuver location of the current step at the last accepted update; a different maneuver
     * location on the next update is how a step change is detected. previousPoint keeps the one
     * before it for the post-reroute comparison.
     */
    Point currentPoint = null;
    Point currentPointVoice = null;
    Point previousPoint = null;
    /**
     * currentStepTravelled is the library's distance on the current step;
     * currentTotalStepTravelled carries that distance across a reroute that keeps the same
     * maneuver, so the step bar does not jump back to zero.
     */
    double currentStepTravelled = 0;
    double currentTotalStepTravelled = 0;

    /**
     * Set by onResponse when it starts a new route, so the first accepted progress update and
     * milestone compare the new maneuver with the old one; onProgressChange clears
     * checkCurrentPoint after each accepted update.
     */
    boolean checkCurrentPoint = false;
    boolean checkCurrentPointVoice = false;

    /**
     * Filling direction of the upcoming maneuver, kept so setTopBarDirection can lay out the top
     * bar outside a progress update.
     */
    IconFillingColorDirection icf;


    /**
     * Set once by the first startNavigation(route) and kept across reroutes; reset clears it.
     * isOffroute uses it for a one-second start grace period and the final sheet shows it.
     */
    Calendar startTime;
    int pointsRemaining = 0;
    /**
     * Set when a reroute response arrives before the previous route has been confirmed; it
     * suppresses the rerouting sheet in userOffRoute and makes isOffroute wait 3 s between checks.
     */
    boolean silentReroute = false;

    /**
     * Latches so each zoom or card change fires once: index 0 is the HD latch in NAVIGATION, 1 to
     * 5 are the distance bands from far to near, and 6 and 7 are the PIP HD and non-HD latches.
     * autoCardEngaged uses only 1 to 5.
     */
    public boolean[] autoZoomEngaged = new boolean[8];
    public boolean[] autoCardEngaged = new boolean[8];
    /**
     * Remaining stops for rerouting: userOffRoute prepends the current position to this list, and
     * onMilestoneEvent drops its first entry whenever the navigation reports fewer remaining
     * waypoints than the list holds.
     */
    public ArrayList<Point> pointsOriginal;

    /**
     * Profile read from the "nav_profile" setting; "walking" switches route styling to dashes, and
     * any value but "driving" unlocks tracking in _start.
     */
    public String navProfile = "driving";
    /**
     * One pending hide-card task at a time; reset removes the previous runnable before posting a
     * new one.
     */
    Handler hideCardHandler = new Handler();
    Runnable hideCardRunnable;
    /**
     * Consecutive isOffroute checks in which the snapped and raw bearings disagree; the first
     * disagreement only counts, the second returns off-route, and any agreeing check resets it to
     * zero.
     */
    int parallelCount = 0;


    /**
     * Chosen per maneuver by getFillingDirection; VERTICAL and LEFT_RIGHT map to fill and layout
     * code 1, RIGHT_LEFT to code 2, and getFillingDirection never returns DEFAULT.
     */
    public enum IconFillingColorDirection {VERTICAL, LEFT_RIGHT, RIGHT_LEFT, DEFAULT}

    /**
     * Speed bands from currentSpeedRange; only ABOVE_NINETY changes distances and thresholds in
     * most callers, while isOffroute uses all four.
     */
    public enum SpeedRange {ZERO_TWENTY, TWENTY_FORTY, FORTY_EIGHTY, ABOVE_NINETY}

    /**
     * Despite its name it holds the distance remaining in the current step, copied from
     * currentStepProgress in onProgressChange; voiceRanges, getMode, updateMode, autoCard and
     * setTopBarDirection all read it.
     */
    double remainingDistanceInLeg;
    double totalStepProgress;


    Locale currentLocale;
    InstructionsPlayer instructionsPlayer;
    /**
     * Time of the last isOffroute check that got past the early exits; used to space checks 3 s
     * apart during a silent reroute.
     */
    long dtReroute = 0;

    /**
     * shortProgress is true while the top progress is shown, carLightsProgress while blinkers are
     * running for the upcoming maneuver, and mediumProgress once the sheet has this step's
     * instruction; each is cleared when its condition no longer holds or the step changes.
     */
    boolean shortProgress = false;
    boolean carLightsProgress = false;
    boolean mediumProgress = false;
    /**
     * nextPoint is true only on the update where the maneuver location changed; playInstruction
     * uses it to re-arm its voice brackets.
     */
    boolean nextPoint = false;
    /**
     * Once set, onProgressChange ignores all further updates until reset clears it.
     */
    boolean arrived = false;
    /**
     * True when, after a reroute, the maneuver differs from the last one, meaning a genuinely new
     * step rather than the same step on a new route.
     */
    boolean newPointReroute = false;
    /**
     * True while the start animation owns the car and camera in startNavigation(route).
     */
    public boolean avatarAnimationRunning = false;

    /**
     * Per-bracket played flags for playInstruction, indices 1 to 5; index 0 is cleared with them
     * but never read.
     */
    boolean[] played = new boolean[10];
    boolean currentPlayed = false;
    /**
     * Delayed history save from _start; a newer start cancels a pending one.
     */
    Runnable saveNavRunnable;
    Handler saveNavHandler = new Handler();
    /**
     * Added to every zoom level this class sets, so one offset shifts all bands together.
     */
    public double zoomAdjustment = 0;

    /**
     * Builds one MapboxNavigation session with this object as its event and milestone listener;
     * ctx and the locale are captured here for later formatting and route requests.
     */
    public NavigationController(MainActivity mainActivity) {
        this.mainActivity = new WeakReference<>(mainActivity);
        ctx = new WeakReference<>(mainActivity.getApplicationContext());
        notificationController = new NotificationController(mainActivity);
        currentLocale = mainActivity.getResources().getConfiguration().locale;
        // The library's off-route detection is disabled because isOffroute and userOffRoute
        // perform it from onProgressChange.
        MapboxNavigationOptions options = MapboxNavigationOptions.builder()
                .locale(currentLocale)
                .enableOffRouteDetection(false)
                .enableNotification(true)
                .navigationNotification(notificationController)
                .build();

        this.navigation = new MapboxNavigation(Mapbox.getApplicationContext(), Mapbox.getAccessToken(), options);

        // The progress listener is not added here; onRunning adds and removes it as the session
        // starts and stops.
        this.navigation.addNavigationEventListener(this);
        this.navigation.addMilestoneEventListener(this);
        this.instructionsPlayer = new InstructionsPlayer(mainActivity);
    }

    public void setNavigationFragmentListener(NavigationFragmentListener navigationFragmentListener) {
        this.navigationFragmentListener = navigationFragmentListener;
    }

    /**
     * With moveCam it animates the large map, and the PIP map in NAVIGATION_PIP, to the last
     * snapped location unless tracking is unlocked; then, while running, it re-evaluates zoom for
     * both maps with opposite HD flags, so only one map uses the HD view.
     */
    public void updateLocationmode(boolean moveCam) {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            if (moveCam) {
                if (location != null && !trackingUnlocked) {
                    Camera.Position position = new Camera.Position(location, true);
                    this.largeMap.camera.animateCamera(position, 1000, new LinearInterpolator(), "navigation_location_tracking");
                    if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP) && this.pipMap != null && this.pipMap.map != null)
                        this.pipMap.camera.animateCamera(position, 1000, new LinearInterpolator(), "navigation_location_tracking");
                }
            }
            if (this.running) {
                updateMode(this.largeMap, mainActivity.getHd());
                if (this.pipMap != null && this.pipMap.map != null)
                    updateMode(this.pipMap, !mainActivity.getHd());
            }
        }
    }

    public void updateLocationmode() {
        updateLocationmode(true);
    }

    public Location getLocation() {
        return this.location;
    }

    public Location getGpsLocation() {
        return this.gpsLocation;
    }

    /**
     * Stores the raw fix used by isOffroute; previousLocation is also overwritten by
     * onProgressChange with the last snapped location.
     */
    public void setGpsLocation(Location gpsLocation, Location previousLocation) {
        this.gpsLocation = gpsLocation;
        this.previousLocation = previousLocation;
    }

    /**
     * Re-applies the zoom and tilt rules after an application state change; the large map takes
     * the activity's HD flag and the PIP map its inverse.
     */
    public void updateState() {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null && this.running) {
            updateMode(this.largeMap, mainActivity.getHd());
            if (this.pipMap != null && this.pipMap.map != null)
                updateMode(this.pipMap, !mainActivity.getHd());
        }
    }

    public void setNavigationSheetFragment(NavigationSheetFragment navigationSheetFragment) {
        this.navigationSheetFragment = navigationSheetFragment;
    }

    /**
     * The top progress starts hidden and the side-bar button visible, matching the state
     * onProgressChange expects before a maneuver comes close.
     */
    public void setNavigationTopProgress(NavigationTopProgress navigationTopProgress) {
        this.navigationTopProgress = navigationTopProgress;
        this.navigationTopProgress.hide();
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null)
            mainActivity.topBar.btnSideBar.setVisibility(View.VISIBLE);
    }

    /**
     * Same zoom refresh as updateState, but with an explicit HD flag instead of the activity's.
     */
    public void setHd(boolean hd) {
        if (this.running) {
            updateMode(this.largeMap, hd);
            if (this.pipMap != null && this.pipMap.map != null)
                updateMode(this.pipMap, !hd);
        }
    }

    /**
     * Switching mode goes through a full reset because the location engine is only swapped there;
     * it therefore requires init and both widget setters to have run.
     */
    public void setMockMode(boolean enable) {
        this.mockMode = enable;
        reset();
    }

    public boolean getMockMode() {
        return this.mockMode;
    }

    /**
     * Clears every zoom latch so updateMode animates again for the current band, and unlocks the
     * map-tools button that updateMode locks within the nearest band.
     */
    public void resetAutoZoom() {
        autoZoomEngaged[0] = false;
        autoZoomEngaged[1] = false;
        autoZoomEngaged[2] = false;
        autoZoomEngaged[3] = false;
        autoZoomEngaged[4] = false;
        autoZoomEngaged[5] = false;
        autoZoomEngaged[6] = false;
        autoZoomEngaged[7] = false;
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null)
            mainActivity.mapTools.lockLRButton(false);
    }

    /**
     * Clears the card latches so autoCard acts again for whatever band remainingDistanceInLeg is
     * in; unlike resetAutoZoom it leaves the map tools untouched.
     */
    public void resetAutoCard() {
        autoCardEngaged[0] = false;
        autoCardEngaged[1] = false;
        autoCardEngaged[2] = false;
        autoCardEngaged[3] = false;
        autoCardEngaged[4] = false;
        autoCardEngaged[5] = false;
        autoCardEngaged[6] = false;
        autoCardEngaged[7] = false;
    }

    /**
     * Errors from ending notifications are swallowed so the rest of a teardown still runs.
     */
    private void cancelNotification() {
        try {
            this.notificationController.endNotifications();
        } catch (Exception err) {
        }
    }

    /**
     * Ends only the library session; routes, flags and widgets stay as they are, unlike reset.
     */
    public void endMapboxNavigation() {
        this.navigation.endNavigation();
    }

    /**
     * Returns everything to the idle state: sheet, timers, location engine, route layers, latches,
     * counters, car lights, bottom buttons and the library session, then installs either a fresh
     * mock engine or the real provider. It dereferences navigationSheetFragment,
     * navigationTopProgress and largeMap, so it can only run after those are set.
     */
    private void reset() {
        this.tracking = false;
        this.trackingUnlocked = false;
        // The card is hidden now and again after 650 ms, replacing any pending hide task so at
        // most one is queued.
        navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
        navigationSheetFragment.hideCard();
        if (hideCardRunnable != null)
            hideCardHandler.removeCallbacks(hideCardRunnable);
        hideCardRunnable = new Runnable() {
            @Override
            public void run() {
                navigationSheetFragment.hideCard();
            }
        };
        hideCardHandler.postDelayed(hideCardRunnable, 650);
        navigationSheetFragment.setVisibilities();
        navigationSheetFragment.ivStopA.setVisibility(View.GONE);
        navigationSheetFragment.ivStopB.setVisibility(View.GONE);
        // The mock engine is detached before clearing routes and ending the session, so no further
        // mock fixes reach this listener during teardown.
        shutdownLocationEngine();
        // The end-of-navigation listener is told only when a listener is set and the large map's
        // camera exists.
        if (this.navigationFragmentListener != null && largeMap.camera!=null)
            this.navigationFragmentListener.endNavigation();
        // Removes the drawn layers and sources while routes is still known, because clearRoutes
        // walks the route indices to build layer ids.
        clearRoutes();
        this.resetAutoZoom();
        this.resetAutoCard();
        this.cancelNotification();
        this.pointsRemaining = 0;
        if (largeMap != null) {
            if (largeMap.locationLayer != null) {
                largeMap.locationLayer.stopBlinker();
                largeMap.locationLayer.car.setBearingOffset(0f);
            }
        }
        if (pipMap != null) {
            if (pipMap.locationLayer != null) {
                pipMap.locationLayer.stopBlinker();
                pipMap.locationLayer.car.setBearingOffset(0f);
            }
        }
        // Distance and step counters restart from zero, so the next route's progress bars do not
        // inherit the previous trip.
        this.startTime = null;
        this.distanceTravelled = 0;
        this.totalDistanceTravelled = 0;
        currentPoint = null;
        currentStepTravelled = 0;
        currentTotalStepTravelled = 0;
        checkCurrentPoint = false;
        checkCurrentPointVoice = false;
        this.location = null;
        this.navigation.endNavigation();
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            mainActivity.topBar.btnSideBar.setVisibility(View.VISIBLE);
            mainActivity.navigationBottomButtons.isFixed = false;
            mainActivity.navigationBottomButtons.hide();
            mainActivity.navigationBottomButtons.setColor(R.color.lr_navigation_info_00893a_dark);
        }
        this.navigationTopProgress.hide();
        this.arrived = false;
        this.destination = null;

        // A new mock engine is made on every reset in mock mode and registered with this listener;
        // otherwise the real location provider drives the session.
        if (mockMode) {
            this.mockLocationEngine = new MockLocationEngine(1000, 80, true);
            this.mockLocationEngine.addLocationEngineListener(this);
            this.navigation.setLocationEngine(mockLocationEngine);
            Toast.makeText(Mapbox.getApplicationContext(), "Mock mode enabled", Toast.LENGTH_SHORT).show();
        } else {
            this.navigation.setLocationEngine(this.locationProvider);
        }
    }

    /**
     * Stores the maps and location provider, then resets so the session has a location engine
     * before any route starts.
     */
    public void init(MapFragment largeMap, PipMapFragment pipMapFragment, LocationProvider locationProvider) {
        this.largeMap = largeMap;
        this.pipMap = pipMapFragment;
        this.locationProvider = locationProvider;
        this.reset();
    }

    public void setPipMap(PipMapFragment pipMap) {
        this.pipMap = pipMap;
    }

    /**
     * @param origin      Starting point for the route
     * @param destination Destination point for the route
     */
    public void startNavigation(Point origin, Point destination) {
        // Only requests the route; navigation starts later when the response reaches onResponse.
        // The tracking modes on the large map are set immediately, before that response.
        getRoute(origin, destination, null);

        largeMap.map.getTrackingSettings().setMyLocationTrackingMode(1);
        largeMap.map.getTrackingSettings().setMyBearingTrackingMode(1);
        largeMap.map.getTrackingSettings().setLocationChangeAnimationEnabled(false);

    }

    /**
     * Speaks the library's instruction for a milestone, at most once per maneuver after a reroute,
     * and never while the player is already speaking. For English default display language and
     * voice milestones it rebuilds the text from the SSML announcement, spelling long digit groups
     * apart; any failure falls back to the plain instruction.
     */
    @Override
    public void onMilestoneEvent(RouteProgress routeProgress, String instruction, Milestone milestone) {
        if (pointsOriginal != null) {
            if (running) {
                // Keeps pointsOriginal in step with the trip, so a later reroute does not route
                // back through a stop already passed.
                if (routeProgress.remainingWaypoints() < pointsOriginal.size()) {
                    pointsOriginal.remove(0);
                }
                Point tl = routeProgress.currentLegProgress().currentStep().maneuver().location();
                // After a reroute, a milestone at the same maneuver as the last announced one is
                // not repeated; a different maneuver counts as new and is spoken.
                if (checkCurrentPointVoice) {
                    if (currentPointVoice != null && tl.latitude() == currentPointVoice.latitude() && tl.longitude() == currentPointVoice.longitude()) {
                        newPointReroute = false;
                    } else {
                        newPointReroute = true;
                    }
                }
                // Speaks when the maneuver is new after a reroute or when no reroute comparison is
                // pending.
                if (newPointReroute || !checkCurrentPointVoice) {
                    if (!instructionsPlayer.isPlaying()) {
                        if (milestone instanceof VoiceInstructionMilestone) {
                            if (Locale.getDefault().getDisplayLanguage().toLowerCase().contentEquals("english")) {
                                VoiceInstructionMilestone vmi = (VoiceInstructionMilestone) milestone;
                                String ssml = null;
                                try {
                                    ssml = vmi.getSsmlAnnouncement();
                                    // Parenthesised text is removed with a non-greedy match before
                                    // parsing, for example "Turn left (ramp)" becomes "Turn left
                                    // ".
                                    ssml = ssml.replaceAll("\\(.*?\\)", "");
                                    Document d = parseXmlFromString(ssml);
                                    Node node = d.getDocumentElement();
                                    NodeList nodeList = node.getChildNodes();
                                    SpannableStringBuilder spannedInstruction = new SpannableStringBuilder();
                                    for (int i = 0; i < nodeList.getLength(); i++) {
                                        Node n = nodeList.item(i);
                                        if (n.hasChildNodes()) {
                                            // Flattens the whole root element into "|"-separated
                                            // tokens, for example <speak><prosody>Turn
                                            // left</prosody></speak> gives "prosody|Turn left|".
                                            String instructions = readChildNodes(node);
                                            // Drops the trailing separator so split does not end
                                            // with a token built from it; the example becomes
                                            // "prosody|Turn left".
                                            instructions = instructions.substring(0, instructions.length() - 1);
                                            String[] instructionList = instructions.split("\\|");
                                            boolean digits = false;
                                            for (String part : instructionList) {
                                                // Element-name tokens are skipped; "say-as" marks
                                                // the next token as a number to be spelt, and any
                                                // other token is text to speak.
                                                switch (part) {
                                                    case "amazon:effect":
                                                        break;
                                                    case "prosody":
                                                        break;
                                                    case "say-as":
                                                        digits = true;
                                                        break;
                                                    default:
                                                        // A digit run longer than two characters gets a
                                                        // space after its first digit, so "101" is played as
                                                        // "1 01"; shorter runs pass through unchanged.
                                                        if (digits && TextUtils.isDigitsOnly(part)) {
                                                            if (part.length() > 2) {
                                                                spannedInstruction.append(part.substring(0, 1));
                                                                spannedInstruction.append(" ");
                                                                spannedInstruction.append(part.substring(1));
                                                            } else {
                                                                spannedInstruction.append(part);
                                                            }

                                                        } else {
                                                            spannedInstruction.append(part);
                                                        }
                                                        digits = false;
                                                        break;
                                                }

                                            }
                                            instructionsPlayer.play(spannedInstruction);
                                        } else {
                                            instructionsPlayer.play(instruction);
                                        }
                                    }
                                } catch (Exception e) {
                                    instructionsPlayer.play(instruction);
                                }
                            } else {
                                instructionsPlayer.play(instruction);
                            }
                        } else {
                            instructionsPlayer.play(instruction);
                        }
                    }
                }
                // Remembers the maneuver just handled and closes the post-reroute comparison, so
                // later milestones are spoken normally.
                currentPointVoice = tl;
                checkCurrentPointVoice = false;
                newPointReroute = false;
            }
        }
    }

    /**
     * Depth-first walk that writes an element name followed by its children for nodes with
     * children, and the node value followed by "|" for leaves. For <a><b>x</b>y</a> passed as the
     * a node it returns "b|x|y|".
     */
    public String readChildNodes(Node node) {
        NodeList nl = node.getChildNodes();
        StringBuilder packed = new StringBuilder();
        for (int i = 0; i < nl.getLength(); i++) {
            Node innernode = nl.item(i);
            if (innernode.hasChildNodes()) {
                packed.append(innernode.getNodeName()).append("|").append(readChildNodes(innernode));
            } else {
                packed.append(innernode.getNodeValue()).append("|");
            }
        }
        return packed.toString();
    }

    /**
     * Parses the SSML announcement into a DOM document; parser errors propagate to
     * onMilestoneEvent, which then plays the plain instruction.
     */
    public Document parseXmlFromString(String xmlString) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // SSML needs no DTD; keep external entities out where the parser supports it
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignore) {
        }
        // Entity references are left unexpanded in the tree rather than replaced by their content.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder;
        builder = factory.newDocumentBuilder();
        // The string is encoded with the platform default charset before parsing.
        InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());
        return builder.parse(inputStream);
    }

    /**
     * Called whenever the running state of the navigation service changes.
     *
     * @param running True if the navigation services are running, False if they are not.
     */
    @Override
    public void onRunning(boolean running) {
        // The progress listener exists only while the session runs, so onProgressChange stops
        // being called once navigation ends.
        this.running = running;
        if (running) {
            this.navigation.addProgressChangeListener(this);
        } else {
            this.navigation.removeProgressChangeListener(this);
        }
    }


    /**
     * Requests a reroute from the given location to the remaining stops, unless one is already
     * pending or the vehicle is slower than 4 m/s with tracking locked. The request itself sets
     * isReRouting and clears tracking, and the rerouting sheet is shown unless the reroute is
     * silent.
     */
    @Override
    public void userOffRoute(Location location) {
        MainActivity mainActivity = this.mainActivity.get();
        // The speed test reads as "at least 4 m/s or tracking unlocked"; at 3 m/s with tracking
        // locked nothing happens.
        if (mainActivity != null && !isReRouting && (!(location.getSpeed() < 4) || trackingUnlocked)) {
            ArrayList<Point> np = new ArrayList<>();

            // The new origin is the given fix, followed by every remaining stop, and its bearing
            // becomes the origin bearing of the request.
            Point newOrigin = Point.fromLngLat(location.getLongitude(), location.getLatitude());
            np.add(newOrigin);
            np.addAll(pointsOriginal);
            getRoute(np, location.getBearing(), true);
            // The sheet switches to REROUTING only once, and the bottom buttons turn grey until a
            // response or failure restores them.
            if (!silentReroute) {
                if (!navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.REROUTING)) {
                    navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.REROUTING;
                    navigationSheetFragment.toggleSheet();
                    mainActivity.navigationBottomButtons.setColor(R.color.lr_navigation_info_reroute_gray);
                }
            }
        }
    }

    /**
     * Enabling shows the search sheet and hides the top progress; disabling returns to the
     * overview, re-applies the top bar layout, and hides the side-bar button again in PIP state.
     */
    public void toggleSearch(boolean enable) {
        if (enable) {
            navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.SEARCH;
            navigationSheetFragment.toggleSheet();
            navigationTopProgress.hide();
            MainActivity mainActivity = this.mainActivity.get();
            if (mainActivity != null)
                mainActivity.topBar.btnSideBar.setVisibility(View.VISIBLE);
        } else {
            navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
            navigationSheetFragment.toggleSheet();
            this.setTopBarDirection();
            MainActivity mainActivity = this.mainActivity.get();
            if (mainActivity != null && mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP))
                mainActivity.topBar.btnSideBar.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the route pair with the chosen route first, so it gets index 0 and primary styling.
     * For ALTERNATIVE the list is [routes[1], routes[0]], drawn under tag-0 and tag-1. It returns
     * the chosen route, or null when routes is null or too short.
     */
    public DirectionsRoute highlightRoute(RouteOptionButton.RouteOptionType type, MapFragment map, String tag) {
        List<DirectionsRoute> highlighted = new ArrayList<>();
        DirectionsRoute route = null;
        try {
            switch (type) {
                case PRIMARY:
                case CUSTOM:
                    route = this.routes.get(0);
                    highlighted.add(this.routes.get(0));
                    if (this.routes.size() > 1)
                        highlighted.add(this.routes.get(1));
                    break;
                case ALTERNATIVE:
                    route = this.routes.get(1);
                    highlighted.add(this.routes.get(1));
                    highlighted.add(this.routes.get(0));
                    break;
            }
            // The redraw happens only when the selection changes, so repeated calls with the same
            // type are cheap.
            if (this.routeOptionType != type)
                this.drawRoutes(highlighted, map, tag);
            this.routeOptionType = type;
        } catch (Exception ignore) {
        }
        return route;
    }


    void playEndAnimation() {
    }

    /**
     * Main progress handler. It stores the snapped location, detects step changes and arrival,
     * updates the sheet and top progress, starts blinkers, moves the camera and avatar, and hands
     * off-route results to userOffRoute. It runs only while the session is running and before
     * arrival.
     */
    @Override
    public void onProgressChange(Location location, RouteProgress routeProgress) {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null && !arrived && running) {
            // A null location means this is the first update since reset or _start, so the card is
            // shown once.
            if (this.location == null)
                navigationSheetFragment.showCard(null);
            if (this.location != null)
                this.previousLocation = this.location;
            // While rerouting, isOffroute is not called at all, so updates are accepted without
            // the off-route test.
            if (isReRouting || !isOffroute(location)) {

                this.location = location;

                // isOffroute sets tracking, so an update with diverging bearings is stored but
                // does not move UI or camera.
                if (tracking) {

                    // A tracked update means the reroute has settled, so the rerouting sheet and
                    // grey buttons are replaced by the overview and normal colour.
                    if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.REROUTING)) {
                        navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
                        navigationSheetFragment.toggleSheet();
                        mainActivity.navigationBottomButtons.setColor(R.color.lr_navigation_info_00893a_dark);
                    }
                    // First update after onResponse started a route: the same maneuver as before
                    // means the reroute kept the step, so its distance so far is carried over; a
                    // different maneuver starts the step bar from zero and stops blinkers.
                    if (checkCurrentPoint) {
                        Point tl = routeProgress.currentLegProgress().currentStep().maneuver().location();
                        if (currentPoint != null && ((tl.latitude() == currentPoint.latitude() && tl.longitude() == currentPoint.longitude()) || (previousPoint != null && tl.latitude() == previousPoint.latitude() && tl.longitude() == previousPoint.longitude()))) {
                            currentTotalStepTravelled = currentStepTravelled;
                            newPointReroute = false;
                        } else {
                            newPointReroute = true;
                            currentTotalStepTravelled = 0;
                            largeMap.locationLayer.stopBlinker();
                            if (pipMap != null && pipMap.map != null)
                                pipMap.locationLayer.stopBlinker();
                        }
                        // Unless the user is in search, POI or incident views, the latches are
                        // reset and the overview sheet shown so cards and zoom re-fire on the new
                        // route.
                        if (!navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.SEARCH) && !mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_POI) && !mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_INCIDENT)) {
                            resetAutoCard();
                            resetAutoZoom();

                            navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
                            navigationSheetFragment.toggleSheet();
                        }
                    }
                    // A maneuver location different from the stored one marks a step change, which
                    // resets step UI, latches and blinkers.
                    Point tl = routeProgress.currentLegProgress().currentStep().maneuver().location();
                    if (currentPoint == null || !(tl.latitude() == currentPoint.latitude() && tl.longitude() == currentPoint.longitude())) {
                        nextPoint = true;
                        shortProgress = false;
                        carLightsProgress = false;

                        mainActivity.topBar.btnSideBar.setVisibility(View.VISIBLE);
                        navigationTopProgress.hide();
                        navigationTopProgress.stopDirection();

                        currentTotalStepTravelled = 0;

                        resetAutoCard();
                        resetAutoZoom();
                        largeMap.locationLayer.stopBlinker();
                        if (pipMap != null && pipMap.map != null)
                            pipMap.locationLayer.stopBlinker();
                        // No upcoming step means the current step is the last, so arrival is
                        // handled here and the method returns before any progress or camera work.
                        if (routeProgress.currentLegProgress().upComingStep() == null) {
                            arrived = true;
                            navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.FINAL;
                            navigationSheetFragment.toggleSheet();
                            if (destination != null) {
                                navigationSheetFragment.setEndVales(startTime, destination.address);
                            }
                            instructionsPlayer.play(mainActivity.getString(R.string.you_have_arrived));
                            navigationFragmentListener.setEndNavigation();
                            navigationTopProgress.hide();
                            mainActivity.topBar.btnSideBar.setVisibility(View.VISIBLE);
                            mainActivity.mapTools.lockLRButton(false);
                            mainActivity.navigationBottomButtons.isFixed = true;
                            mainActivity.navigationBottomButtons.show();

                            return;
                        } else {
                            if (!navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.SEARCH) && !mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_POI) && !mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_INCIDENT)) {
                                navigationSheetFragment.toggleSheet();
                            }
                        }
                        // Clearing mediumProgress makes the block below write the new step's
                        // instruction into the sheet.
                        mediumProgress = false;
                    } else {
                        nextPoint = false;
                        newPointReroute = false;
                    }
                    if (currentPoint != null) {
                        previousPoint = currentPoint;
                    }
                    // currentPoint advances on every tracked update, and previousPoint keeps the
                    // older value for the post-reroute comparison.
                    currentPoint = tl;
                    currentStepTravelled = routeProgress.currentLegProgress().currentStepProgress().distanceTraveled();
                    remainingDistanceInLeg = routeProgress.currentLegProgress().currentStepProgress().distanceRemaining();
                    // Step percentage including distance carried over a reroute: with 200 m
                    // carried, 100 m travelled and a 300 m step, (200 + 100) / (300 + 200) * 100 =
                    // 60.
                    double totalStepProgress = (currentTotalStepTravelled + currentStepTravelled) / (routeProgress.currentLegProgress().currentStep().distance() + currentTotalStepTravelled) * 100;

                    navigationSheetFragment.setSecondSeekBar((int) totalStepProgress);
                    navigationSheetFragment.setRemainingDistanceSecond(getDistanceString(remainingDistanceInLeg));

                    // The sheet's instruction, street, icon and fill direction are written once
                    // per step rather than on every update.
                    if (!mediumProgress) {
                        if (routeProgress.currentLegProgress().upComingStep() != null) {
                            mediumProgress = true;
                            navigationSheetFragment.setInstruction(routeProgress.currentLegProgress().upComingStep().maneuver().instruction());

                            // A blank street name falls back to the step's destinations text.
                            if (routeProgress.currentLegProgress().upComingStep().name().trim().equals("")) {
                                navigationSheetFragment.setDestinationSecond(routeProgress.currentLegProgress().upComingStep().destinations());
                            } else {
                                navigationSheetFragment.setDestinationSecond(routeProgress.currentLegProgress().upComingStep().name());
                            }

                            int maneuverResource = ManeuverUtils.getManeuverResource(routeProgress.currentLegProgress().upComingStep());
                            this.icf = getFillingDirection(maneuverResource);
                            navigationSheetFragment.setDirectionIcon(getDirectionRoundImageResource(routeProgress.currentLegProgress().upComingStep()));
                            // The sheet shares fill and layout codes: 1 for VERTICAL and
                            // LEFT_RIGHT, 2 for RIGHT_LEFT.
                            switch (this.icf) {
                                case VERTICAL:
                                case LEFT_RIGHT:
                                    navigationSheetFragment.setFillDirection(1);
                                    navigationSheetFragment.setDirectionLayout(1);
                                    break;
                                case RIGHT_LEFT:
                                    navigationSheetFragment.setFillDirection(2);
                                    navigationSheetFragment.setDirectionLayout(2);
                                    break;
                            }
                        }
                    }
                    // The top progress appears once the step's remaining distance drops under the
                    // screen-4 distance, 350 m or 750 m above about 90 km/h, and only if another
                    // step follows. At 30 m/s it appears at 750 m.
                    if (remainingDistanceInLeg < getDistanceAccordingToSpeed(4, location.getSpeed()) && !shortProgress && routeProgress.currentLegProgress().upComingStep() != null) {

                        shortProgress = true;
                        int maneuverResource = ManeuverUtils.getManeuverResource(routeProgress.currentLegProgress().upComingStep());
                        this.icf = getFillingDirection(maneuverResource);
                        navigationTopProgress.setDirectionIcon(getDirectionRoundImageResource(routeProgress.currentLegProgress().upComingStep()));
                        this.setTopBarDirection();
                        switch (this.icf) {

                            case VERTICAL:
                            case LEFT_RIGHT:
                                navigationTopProgress.setFillDirection(1);
                                break;
                            case RIGHT_LEFT:
                                navigationTopProgress.setFillDirection(2);
                                break;
                        }
                        if (!navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.SEARCH) && !mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_POI) && !mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_INCIDENT) && mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP)) {
                            mainActivity.topBar.btnSideBar.setVisibility(View.GONE);
                        }
                    } else if (remainingDistanceInLeg > getDistanceAccordingToSpeed(4, location.getSpeed()) && shortProgress) {
                        shortProgress = false;
                        mainActivity.topBar.btnSideBar.setVisibility(View.VISIBLE);
                        navigationTopProgress.hide();
                        navigationTopProgress.stopDirection();
                    }
                    // Blinkers start under the screen-5 distance, 250 m or 500 m above about 90
                    // km/h, and run at most once per approach.
                    if (remainingDistanceInLeg < getDistanceAccordingToSpeed(5, location.getSpeed()) && !carLightsProgress && routeProgress.currentLegProgress().upComingStep() != null) {

                        carLightsProgress = true;
                        int maneuverResource = ManeuverUtils.getManeuverResource(routeProgress.currentLegProgress().upComingStep());
                        this.icf = getFillingDirection(maneuverResource);
                        // LEFT_RIGHT maneuvers light the right signal, RIGHT_LEFT the left one,
                        // and VERTICAL maneuvers light none.
                        switch (this.icf) {

                            case VERTICAL:
                                break;
                            case LEFT_RIGHT:
                                SelsaTecLayer.CarLights blinkers;
                                blinkers = new SelsaTecLayer.CarLights();
                                blinkers.brakes = false;
                                blinkers.leftTurnSignal = false;
                                blinkers.rightTurnSignal = true;
                                largeMap.locationLayer.startBlinker(blinkers);
                                if (pipMap != null && pipMap.map != null)
                                    pipMap.locationLayer.startBlinker(blinkers);
                                break;
                            case RIGHT_LEFT:
                                blinkers = new SelsaTecLayer.CarLights();
                                blinkers.brakes = false;
                                blinkers.leftTurnSignal = true;
                                blinkers.rightTurnSignal = false;
                                largeMap.locationLayer.startBlinker(blinkers);
                                if (pipMap != null && pipMap.map != null)
                                    pipMap.locationLayer.startBlinker(blinkers);
                                break;
                        }
                    } else if (remainingDistanceInLeg > getDistanceAccordingToSpeed(5, location.getSpeed()) && carLightsProgress) {
                        carLightsProgress = false;
                    }
                    // The top progress fill ratio: for a step longer than the screen-4 distance it
                    // is the share of that distance already covered, for example 350 m with 140 m
                    // left gives 210 / 350 = 0.6; shorter steps use the whole-step percentage.
                    if (shortProgress) {
                        double dist = getDistanceAccordingToSpeed(4, location.getSpeed());
                        if (routeProgress.currentLegProgress().currentStep().distance() > dist) {
                            double up = dist - remainingDistanceInLeg;
                            navigationTopProgress.fillBoxes((up) / dist);
                        } else {
                            navigationTopProgress.fillBoxes((totalStepProgress / 100));
                        }
                    }


                    this.distanceTravelled = routeProgress.distanceTraveled();
                    // Overall percentage across reroutes: with 2000 m from earlier routes, 500 m
                    // on this one and a 2500 m route, (2000 + 500) / (2500 + 2000) * 100 ≈ 55.6.
                    double totalProgress = ((totalDistanceTravelled + distanceTravelled) / (routeProgress.directionsRoute().distance() + totalDistanceTravelled)) * 100;

                    // Arrival is also declared within 35 m of the route end even if steps remain;
                    // the final sheet is shown unless the user is in search, POI or incident
                    // views.
                    if (routeProgress.distanceRemaining() <= 35) {
                        arrived = true;
                        if (!navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.SEARCH) && !mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_POI) && !mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_INCIDENT)) {
                            navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.FINAL;
                            navigationSheetFragment.toggleSheet();
                        }
                        navigationFragmentListener.setEndNavigation();

                        if (destination != null) {
                            navigationSheetFragment.setEndVales(startTime, destination.address);
                        }

                        instructionsPlayer.play(mainActivity.getString(R.string.you_have_arrived));
                        navigationTopProgress.hide();
                        mainActivity.topBar.btnSideBar.setVisibility(View.VISIBLE);

                        mainActivity.mapTools.lockLRButton(false);
                        mainActivity.navigationBottomButtons.isFixed = true;
                        mainActivity.navigationBottomButtons.show();

                        return;
                    }
                    navigationSheetFragment.setRemainingDistance(getDistanceString(routeProgress.distanceRemaining()));
                    navigationSheetFragment.setETA(getEstimatedTimeArrivalString(routeProgress.durationRemaining()));
                    navigationSheetFragment.setTimeRemaining(getTimeString(routeProgress.durationRemaining()));
                    navigationSheetFragment.setMainSeekBar((int) totalProgress);


                    // The camera follows only in FOLLOWALL location mode, and never while tracking
                    // is unlocked.
                    if (mainActivity.getLocationmode().equals(ApplicationState.LOCATIONMODE.FOLLOWALL)) {

                        updateMode(this.largeMap, mainActivity.getHd());
                        if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP) && this.pipMap != null && this.pipMap.map != null)
                            updateMode(this.pipMap, !mainActivity.getHd());

                        Camera.Position position = null;
                        if (location != null)
                            position = new Camera.Position(location, true);
                        // The PIP position copy is built but the PIP camera is not animated in
                        // this branch.
                        if (position != null && !this.trackingUnlocked) {

                            Camera.Position positionPip = new Camera.Position();
                            positionPip.setBearing(position.getBearing());
                            positionPip.setLatitude(position.getLatitude());
                            positionPip.setLongitude(position.getLongitude());

                            // In PIP state the large camera is rotated by a small offset, larger
                            // when mainActivity.orientation is 2, and the avatar gets the opposite
                            // offset; HD uses 5 or 15 degrees on the car layer.
                            if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP) && mainActivity.getHd()) {

                                float bOffset = 5.0f;
                                if (mainActivity.orientation == 2) {
                                    bOffset = 15.0f;
                                }
                                largeMap.locationLayer.car.setBearingOffset(-bOffset);
                                largeMap.camera.setBearingOffset(bOffset);
                                final double b = position.getBearing() + bOffset;
                                // Bearings wrap past 360: 358 plus a 5-degree offset becomes 3.
                                if (b > 360) {
                                    position.setBearing(b - 360);
                                } else {
                                    position.setBearing(b);
                                }
                            } else if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP) && !mainActivity.getHd()) {

                                // Non-HD PIP uses 4 or 13 degrees and applies the opposite offset
                                // to the arrow layer instead of the car layer.
                                float bOffset = 4.00f;
                                if (mainActivity.orientation == 2) {
                                    bOffset = 13.0f;
                                }
                                largeMap.locationLayer.arrow.setBearingOffset(-bOffset);
                                double bsd = (position.getBearing() + bOffset);
                                largeMap.camera.setBearingOffset(bOffset);
                                if (bsd > 360) {
                                    position.setBearing(bsd - 360);
                                } else {
                                    position.setBearing(bsd);
                                }
                            } else {
                                // Outside PIP state all offsets are cleared so the camera and both
                                // avatars follow the true bearing.
                                largeMap.camera.setBearingOffset(0);
                                largeMap.locationLayer.car.setBearingOffset(0.0f);
                                largeMap.locationLayer.arrow.setBearingOffset(0.0f);
                            }

                            this.largeMap.camera.animateCamera(position, 1000, new LinearInterpolator(), "navigation_location_tracking");
                            if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP)) {


                            }
                        }
                    }
                    autoCard();
                    // The location layer takes bearings with the opposite sign, the same
                    // convention startNavigation uses when placing the car.
                    SelsaTecLayer.Position llb = new SelsaTecLayer.Position(location.getLatitude(), location.getLongitude(), location.getAltitude(), -location.getBearing());
                    if (!this.trackingUnlocked)
                        this.largeMap.locationLayer.animatePosition(llb, 1000, new LinearInterpolator(), "navigation_location_tracking");
                    // The PIP avatar is only animated while the large camera is not locked to the
                    // location layer.
                    if (!this.largeMap.camera.isLocationLayerLocked() && this.pipMap != null && !this.trackingUnlocked)
                        this.pipMap.locationLayer.animatePosition(llb, 1000, new LinearInterpolator(), "navigation_location_tracking");
                }
            // The one-shot flags are cleared after every accepted update, including untracked
            // ones, so they describe only a single update.
            nextPoint = false;
            checkCurrentPoint = false;
            newPointReroute = false;
            } else {
                // An off-route result reroutes from the raw GPS fix when internet is available;
                // otherwise it only asks the activity to check the connection.
                if (mainActivity.internetAvailable) {
                    userOffRoute(gpsLocation);
                } else {
                    mainActivity.checkConnection();
                }
            }

        }
    }

    /**
     * Plays distance-based voice prompts for the upcoming maneuver when "sound_mode" is on: each
     * call plays at most the first unplayed bracket that matches the current distance and speed.
     * The brackets re-arm on a genuine step change, not on a reroute that kept the step.
     */
    public void playInstruction(Location location, RouteProgress routeProgress) {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            PreferenceHelper pf = PreferenceHelper.getInstance(mainActivity.getApplicationContext());

            if (pf.getBooleanSettingsValueTrue("sound_mode") && routeProgress.currentLegProgress().upComingStep() != null) {
                if (nextPoint && !newPointReroute) {
                    currentPlayed = false;
                    played[0] = false;
                    played[1] = false;
                    played[2] = false;
                    played[3] = false;
                    played[4] = false;
                    played[5] = false;
                }
                String instruction = "";
                float speed = location.getSpeed();
                // The bracket checks run in order, so where windows overlap the lower bracket
                // wins; at 2050 m below about 90 km/h bracket 1 plays before bracket 2.
                if (voiceRanges(1, speed) && !played[1]) {//route confirmation
                    instruction = getInstructionVoiceString(speed, routeProgress.currentLegProgress().upComingStep().maneuver().instruction(), (int) this.remainingDistanceInLeg, routeProgress);
                    instructionsPlayer.play(instruction);

                    played[1] = true;
                } else if (voiceRanges(2, speed) && !played[2]) {
                    instruction = getInstructionVoiceString(speed, routeProgress.currentLegProgress().upComingStep().maneuver().instruction(), (int) this.remainingDistanceInLeg, routeProgress);
                    instructionsPlayer.play(instruction);

                    played[2] = true;
                } else if (voiceRanges(3, speed) && !played[3]) {
                    instruction = getInstructionVoiceString(speed, routeProgress.currentLegProgress().upComingStep().maneuver().instruction(), (int) this.remainingDistanceInLeg, routeProgress);
                    instructionsPlayer.play(instruction);

                    played[3] = true;
                } else if (voiceRanges(4, speed) && !played[4]) {
                    instruction = getInstructionVoiceString(speed, routeProgress.currentLegProgress().upComingStep().maneuver().instruction(), (int) this.remainingDistanceInLeg, routeProgress);
                    instructionsPlayer.play(instruction);

                    played[4] = true;
                } else if (voiceRanges(5, speed) && !played[5]) {
                    // The final prompt strips location phrases and appends "now"; a zero-length
                    // upcoming step leaves the text empty, so nothing is spoken but the bracket is
                    // still marked played.
                    if (routeProgress.currentLegProgress().upComingStep().distance() > 0) {
                        instruction = getInstructionVoiceString(speed, routeProgress.currentLegProgress().upComingStep().maneuver().instruction(), (int) this.remainingDistanceInLeg, routeProgress).replace("at the end of the road", " ").replace("{name} on the left", " ").replace("{name} on the right", " ").replace("on the", " ").replace("Side towards the Fork", " ").replace("towards the Fork", " ");
                        instruction = instruction + " now";
                    }
                    if (!instruction.equals(""))
                        instructionsPlayer.play(instruction);
                    played[5] = true;
                }
            }
        }
    }

    /**
     * Builds the spoken text for one voice bracket from the maneuver's text tables, the street
     * names and a rounded distance. Arrival instructions get a side-of-road sentence, the others a
     * bracket-specific template. It returns an empty string when no bracket matches the current
     * distance.
     */
    private String getInstructionVoiceString(float speed, String instruction, int remainingDistance, RouteProgress routeProgress) {
        String directionString, lastStepDirection, directionStringShort;
        lastStepDirection = "You will reach your destination in ";
        directionString = textDirection(ManeuverUtils.getManeuverResource(routeProgress.currentLegProgress().upComingStep()));
        directionStringShort = textDirectionShort(ManeuverUtils.getManeuverResource(routeProgress.currentLegProgress().upComingStep()));
        IconFillingColorDirection icf = getFillingDirection(ManeuverUtils.getManeuverResource(routeProgress.currentLegProgress().upComingStep()));
        switch (icf) {
            case VERTICAL:
            case DEFAULT:
                lastStepDirection = "You will reach your destination in ";
                break;
            case LEFT_RIGHT:
                lastStepDirection = "Your destination will be on the right hand side in ";
                break;
            case RIGHT_LEFT:
                lastStepDirection = "Your destination will be on the left hand side in ";
                break;
        }

        // Distances are rounded down: 1234 m gives meters = 1200 and km = 1.2; only meters reaches
        // the spoken text.
        float km = (roundDown(remainingDistance, 100f)) / 1000f;
        float meters = (roundDown(remainingDistance, 50f));
        // An instruction mentioning "arrived" uses the destination sentence, whose side comes from
        // the maneuver's filling direction.
        if (instruction.contains("arrived")) {
            if (remainingDistance <= 1000) {
                return String.format("%s %s", lastStepDirection, getDistanceString(meters));

            } else {
                if (((km * 1000) % 1000) == 0) {
                    return String.format("%s %s", lastStepDirection, getDistanceString(meters));
                } else {
                    return String.format("%s %s", lastStepDirection, getDistanceString(meters));
                }
            }
        } else {
            String onto = "";
            // The street name from the current step's first banner instruction is added as " onto
            // ..." unless it already mentions arriving; a missing banner leaves it empty.
            if (!directionString.contains("at the end of the road")) {
                try {
                    onto = routeProgress.currentLegProgress().currentStep().bannerInstructions().get(0).primary().text();
                    if (!onto.toLowerCase().contains("you will arrive")) {
                        onto = " onto " + onto;
                    }
                } catch (Exception err) {
                }
            }
            String roadname = routeProgress.currentLegProgress().currentStep().name();
            // Bracket 1 names the current road, brackets 2 and 3 use the long "Prepare ..." text,
            // bracket 3 also adds the onto phrase.
            if (voiceRanges(1, speed)) {
                if (((km * 1000) % 1000) == 0) {
                    return String.format("Continue on %s for %s", roadname, getDistanceString(meters));

                } else {
                    return String.format("Continue on %s for %s", roadname, getDistanceString(meters));
                }
            } else if (voiceRanges(2, speed)) {
                if (((km * 1000) % 1000) == 0) {
                    return String.format("%s in %s", directionString, getDistanceString(meters));
                } else {
                    return String.format("%s in %s", directionString, getDistanceString(meters));
                }
            } else if (voiceRanges(3, speed)) {
                if (((km * 1000) % 1000) == 0) {
                    return String.format("%s %s in %s", directionString, onto, getDistanceString(meters));
                } else {
                    return String.format("%s %s in %s", directionString, onto, getDistanceString(meters));
                }
            } else if (voiceRanges(4, speed)) {
                // Exit texts carry a {name} placeholder that is replaced by the onto phrase
                // instead of appending it.
                if (directionStringShort.contains("{name}")) {
                    return String.format("%s in %s", directionStringShort, getDistanceString(meters)).replace("{name}", onto);
                } else {
                    return String.format("%s %s in %s", directionStringShort, onto, getDistanceString(meters));
                }
            } else if (voiceRanges(5, speed)) {

                // The last bracket speaks only the short direction text, with no distance.
                return String.format("%s", directionStringShort, (int) meters);
            }
        }
        return "";

    }

    /**
     * Distance windows in metres per voice bracket, measured on remainingDistanceInLeg. Above
     * about 90 km/h: 1 over 3100, 2 in (2900, 3100], 3 in (1450, 1550], 4 in (450, 550], 5 at or
     * under 100. Otherwise: 1 over 2000, 2 in (1900, 2100], 3 in (950, 1050], 4 in (300, 400], 5
     * at or under 50. Example: 1000 m at 10 m/s falls in bracket 3.
     */
    boolean voiceRanges(int bracket, float speed) {

        boolean doVoiceRanges = false;

        SpeedRange sp = currentSpeedRange(speed);

        switch (bracket) {
            case 1:
                if (sp.equals(SpeedRange.ABOVE_NINETY)) {
                    doVoiceRanges = (this.remainingDistanceInLeg > 3100);
                } else {
                    doVoiceRanges = (this.remainingDistanceInLeg > 2000);
                }
                break;
            case 2:
                if (sp.equals(SpeedRange.ABOVE_NINETY)) {
                    doVoiceRanges = (this.remainingDistanceInLeg <= 3100 && this.remainingDistanceInLeg > 2900);
                } else {
                    doVoiceRanges = (this.remainingDistanceInLeg <= 2100 && this.remainingDistanceInLeg > 1900);
                }
                break;
            case 3:
                if (sp.equals(SpeedRange.ABOVE_NINETY)) {
                    doVoiceRanges = (this.remainingDistanceInLeg <= 1550 && this.remainingDistanceInLeg > 1450);
                } else {
                    doVoiceRanges = (this.remainingDistanceInLeg <= 1050 && this.remainingDistanceInLeg > 950);
                }
                break;
            case 4:
                if (sp.equals(SpeedRange.ABOVE_NINETY)) {
                    doVoiceRanges = (this.remainingDistanceInLeg <= 550 && this.remainingDistanceInLeg > 450);
                } else {
                    doVoiceRanges = (this.remainingDistanceInLeg <= 400 && this.remainingDistanceInLeg > 300);
                }
                break;
            case 5:
                if (sp.equals(SpeedRange.ABOVE_NINETY)) {
                    doVoiceRanges = (this.remainingDistanceInLeg <= 100);
                } else {
                    doVoiceRanges = (this.remainingDistanceInLeg <= 50);
                }
                break;
        }

        return doVoiceRanges;
    }

    /**
     * Moves x to the next multiple of factor: 130 with 50 gives 150, and an exact multiple still
     * moves up a whole step, so 100 gives 150.
     */
    float roundUp(float x, float factor) {
        factor = factor - (x % factor);
        return x + factor;
    }

    /**
     * Truncates to a multiple of factor: 1234 with 50 gives 1200; Java's remainder keeps the sign,
     * so negative values move toward zero.
     */
    float roundDown(float x, float factor) {
        return x - (x % factor);
    }

    /**
     * Lays out the top bar only within the screen-4 distance of a known maneuver: code 3 in PIP
     * state, otherwise 4 for VERTICAL, 1 for LEFT_RIGHT and 2 for RIGHT_LEFT, with the side-bar
     * button shown.
     */
    public void setTopBarDirection() {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null && location != null) {
            if (this.icf != null && remainingDistanceInLeg < getDistanceAccordingToSpeed(4, location.getSpeed())) {
                if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP)) {
                    navigationTopProgress.setDirectionLayout(3);
                } else {
                    mainActivity.topBar.btnSideBar.setVisibility(View.VISIBLE);
                    switch (this.icf) {
                        case VERTICAL:
                            navigationTopProgress.setDirectionLayout(4);
                            break;
                        case LEFT_RIGHT:
                            navigationTopProgress.setDirectionLayout(1);
                            break;
                        case RIGHT_LEFT:
                            navigationTopProgress.setDirectionLayout(2);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks before leaving navigation; only the positive button resets, and either button dismisses
     * the dialog.
     */
    public void exitNavigationDialog() {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();
            alertDialog.setTitle(mainActivity.getString(R.string.alert));
            alertDialog.setMessage(mainActivity.getString(R.string.exit_nav));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    reset();
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    public void endNavigation() {
        this.reset();
    }

    /**
     * Back during navigation asks for confirmation, back on the finished screen resets at once,
     * and other states do nothing.
     */
    public void onBack() {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            switch (mainActivity.getState()) {
                case NAVIGATION:
                case NAVIGATION_PIP:
                    this.exitNavigationDialog();
                    break;
                case NAVIGATION_FINISHED:
                    this.reset();
                    break;
            }
        }
    }

    /**
     * Reports the zoom and tilt that the rules would choose, without animating or setting latches.
     * With no activity it gives the far-distance view. In NAVIGATION non-HD it uses bands at 3000,
     * 1500, 750 and 500 m, and returns an empty map when the band's latch is set or in other
     * states. Example: 1000 m with autoZoomEngaged[3] false gives zoom 16.751 and tilt 65.
     */
    public HashMap<String, Double> getMode(boolean hd) {
        HashMap<String, Double> zoomTilt = new HashMap<>();
        MainActivity mainActivity = this.mainActivity.get();

        if (mainActivity == null) {
            zoomTilt.put("zoom", 15.5 + zoomAdjustment);
            zoomTilt.put("tilt", 65.0);
        } else if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION)) {
            if (hd) {
                zoomTilt.put("zoom", 18.5 + zoomAdjustment);
                zoomTilt.put("tilt", 68.0);

            } else if (this.remainingDistanceInLeg > 3000 && !autoZoomEngaged[1]) {
                zoomTilt.put("zoom", 15.5 + zoomAdjustment);
                zoomTilt.put("tilt", 65.0);

            } else if (this.remainingDistanceInLeg <= 3000 && this.remainingDistanceInLeg > 1500 && !autoZoomEngaged[2]) {
                zoomTilt.put("zoom", 16.251 + zoomAdjustment);
                zoomTilt.put("tilt", 65.00);
            } else if (this.remainingDistanceInLeg <= 1500 && this.remainingDistanceInLeg > 750 && !autoZoomEngaged[3]) {
                zoomTilt.put("zoom", 16.751 + zoomAdjustment);
                zoomTilt.put("tilt", 65.0);
            } else if (this.remainingDistanceInLeg <= 750 && this.remainingDistanceInLeg > 500 && !autoZoomEngaged[4]) {
                zoomTilt.put("zoom", 17.4 + zoomAdjustment);
                zoomTilt.put("tilt", 65.0);
            } else if (this.remainingDistanceInLeg <= 500 && !autoZoomEngaged[5]) {
                zoomTilt.put("zoom", 18.5 + zoomAdjustment);
                zoomTilt.put("tilt", 68.0);
            }
        } else if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP)) {
            if (hd) {
                zoomTilt.put("zoom", 18.5 + zoomAdjustment);
                zoomTilt.put("tilt", 70.0);
            } else {
                zoomTilt.put("zoom", 15.5 + zoomAdjustment);
                zoomTilt.put("tilt", 30.0);
            }
        }
        return zoomTilt;
    }


    /**
     * Switches the sheet by distance band, using the same latches pattern as zoom: entering a band
     * clears all latches and sets its own, so each band acts once. Over 3000 m a NEXT sheet
     * returns to OVERALL; in every nearer band an OVERALL sheet moves to NEXT, and other sheets
     * are left alone.
     */
    public void autoCard() {

        Camera.Position position = new Camera.Position();
        if (this.remainingDistanceInLeg > 3000 && !autoCardEngaged[1]) {
            resetAutoCard();
            autoCardEngaged[1] = true;
            if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.NEXT)) {
                navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
                navigationSheetFragment.toggleSheet();
            }
        } else if (this.remainingDistanceInLeg <= 3000 && this.remainingDistanceInLeg > 1500 && !autoCardEngaged[2]) {
            resetAutoCard();
            autoCardEngaged[2] = true;
            if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.OVERALL)) {
                navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.NEXT;
                navigationSheetFragment.toggleSheet();
            }
        } else if (this.remainingDistanceInLeg <= 1500 && this.remainingDistanceInLeg > 750 && !autoCardEngaged[3]) {

            resetAutoCard();
            autoCardEngaged[3] = true;
            if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.OVERALL)) {
                navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.NEXT;
                navigationSheetFragment.toggleSheet();
            }
        } else if (this.remainingDistanceInLeg <= 750 && this.remainingDistanceInLeg > 500 && !autoCardEngaged[4]) {
            resetAutoCard();
            autoCardEngaged[4] = true;
            if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.OVERALL)) {
                navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.NEXT;
                navigationSheetFragment.toggleSheet();
            }
        } else if (this.remainingDistanceInLeg <= 500 && !autoCardEngaged[5]) {
            resetAutoCard();
            autoCardEngaged[5] = true;
            if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.OVERALL)) {
                navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.NEXT;
                navigationSheetFragment.toggleSheet();
            }
        }
    }

    /**
     * Animates zoom and tilt for one map by state and distance, only in FOLLOWALL mode. The latch
     * array is shared by both maps, so a call for one map affects whether the next call for the
     * other animates.
     */
    public void updateMode(MapFragment mapFragment, boolean hd) {
        MainActivity mainActivity = this.mainActivity.get();

        if (mainActivity != null && mainActivity.getLocationmode().equals(ApplicationState.LOCATIONMODE.FOLLOWALL)) {
            if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION)) {
                // HD in NAVIGATION locks the map-tools button within 500 m and unlocks it beyond,
                // then animates only once until the latch at index 0 is cleared.
                if (hd) {
                    if (this.remainingDistanceInLeg <= 500 && !mainActivity.mapTools.lrLocked) {
                        mainActivity.mapTools.lockLRButton(true);
                        autoZoomEngaged[5] = true;
                    } else if (this.remainingDistanceInLeg > 500 && mainActivity.mapTools.lrLocked) {
                        mainActivity.mapTools.lockLRButton(false);
                        autoZoomEngaged[5] = false;
                    }
                    if (!autoZoomEngaged[0]) {
                        autoZoomEngaged[0] = true;
                        Camera.Position zoomTilt = new Camera.Position();
                        double lat = 0;
                        double lng = 0;
                        if (currentPoint != null) {
                            lat = currentPoint.latitude();
                            lng = currentPoint.longitude();
                        }

                        // With the map-tools buttons locked the HD view is flatter and farther
                        // out, 17.4 zoom and 65 tilt, instead of 18.5 and 68.
                        if (mainActivity.mapTools.buttonsLocked) {
                            zoomTilt.setTilt(65.0);
                            zoomTilt.setZoom(17.4 + zoomAdjustment);
                        } else {
                            zoomTilt.setTilt(68.0);
                            zoomTilt.setZoom(18.5 + zoomAdjustment);
                        }

                        if (mapFragment instanceof LargeMapFragment)
                            mapFragment.setTrafficVisible(false);
                        mapFragment.camera.animateCamera(zoomTilt, 500, new DecelerateInterpolator(), "navigation_zoom_tilt");
                    }
                } else {
                    // Leaving HD clears its latch, so returning to HD animates again.
                    autoZoomEngaged[0] = false;
                    Camera.Position zoomTilt = new Camera.Position();
                    double lat = 0;
                    double lng = 0;

                    // Each band first clears all latches and then sets its own, so only the band
                    // being entered stays latched and moving back to a farther band re-animates.
                    // Example: at 1200 m latch 3 is set and zoom becomes 16.751.
                    if (this.remainingDistanceInLeg > 3000 && !autoZoomEngaged[1]) {
                        resetAutoZoom();
                        autoZoomEngaged[1] = true;

                        zoomTilt.setZoom(15.5 + zoomAdjustment);
                        zoomTilt.setTilt(65.0);

                        mapFragment.camera.animateCamera(zoomTilt, 1000, new DecelerateInterpolator(), "navigation_zoom_tilt");

                    } else if (this.remainingDistanceInLeg <= 3000 && this.remainingDistanceInLeg > 1500 && !autoZoomEngaged[2]) {
                        resetAutoZoom();
                        autoZoomEngaged[2] = true;
                        zoomTilt.setZoom(16.251 + zoomAdjustment);
                        zoomTilt.setTilt(65.0);

                        mapFragment.camera.animateCamera(zoomTilt, 1000, new DecelerateInterpolator(), "navigation_zoom_tilt");
                    } else if (this.remainingDistanceInLeg <= 1500 && this.remainingDistanceInLeg > 750 && !autoZoomEngaged[3]) {
                        resetAutoZoom();
                        autoZoomEngaged[3] = true;

                        zoomTilt.setZoom(16.751 + zoomAdjustment);
                        zoomTilt.setTilt(65.0);

                        mapFragment.camera.animateCamera(zoomTilt, 1000, new DecelerateInterpolator(), "navigation_zoom_tilt");
                    } else if (this.remainingDistanceInLeg <= 750 && this.remainingDistanceInLeg > 400 && !autoZoomEngaged[4]) {
                        resetAutoZoom();
                        autoZoomEngaged[4] = true;

                        zoomTilt.setZoom(17.4 + zoomAdjustment);
                        zoomTilt.setTilt(65.0);

                        mapFragment.camera.animateCamera(zoomTilt, 1000, new DecelerateInterpolator(), "navigation_zoom_tilt");
                    } else if (this.remainingDistanceInLeg <= 400 && !autoZoomEngaged[5]) {
                        resetAutoZoom();
                        autoZoomEngaged[5] = true;
                        mainActivity.mapTools.lockLRButton(true);

                        if (currentPoint != null) {
                            lat = currentPoint.latitude();
                            lng = currentPoint.longitude();
                        }
                        zoomTilt.setZoom(18.5 + zoomAdjustment);
                        zoomTilt.setTilt(68.0);

                        if (mapFragment instanceof LargeMapFragment)
                            mapFragment.setTrafficVisible(false);
                        mapFragment.camera.animateCamera(zoomTilt, 2000, new DecelerateInterpolator(), "navigation_zoom_tilt");
                    }

                }
            } else if (mainActivity.getState().equals(ApplicationState.STATE.NAVIGATION_PIP)) {

                // PIP state uses latches 6 and 7, one per HD flag, so each map animates once per
                // switch of the HD flag.
                if (hd) {
                    if (!autoZoomEngaged[6]) {
                        resetAutoZoom();
                        autoZoomEngaged[6] = true;

                        Camera.Position zoomTilt = new Camera.Position();
                        double lat = 0;
                        double lng = 0;
                        if (currentPoint != null) {
                            lat = currentPoint.latitude();
                            lng = currentPoint.longitude();
                        }

                        zoomTilt.setZoom(18.5 + zoomAdjustment);
                        zoomTilt.setTilt(68.0);

                        if (mapFragment instanceof LargeMapFragment)
                            mapFragment.setTrafficVisible(false);
                        mapFragment.camera.animateCamera(zoomTilt, 500, new DecelerateInterpolator(), "navigation_zoom_tilt");
                    }
                } else {
                    if (!autoZoomEngaged[7]) {
                        resetAutoZoom();
                        autoZoomEngaged[7] = true;

                        Camera.Position zoomTilt = new Camera.Position();
                        // The PIP map itself is shown flat, zoomed out further above about 90 km/h
                        // (12.5) than otherwise (14), while the large map keeps 15.5 and 65 tilt.
                        if (mapFragment instanceof PipMapFragment) {
                            if (this.location != null) {
                                SpeedRange sp = currentSpeedRange(this.location.getSpeed());
                                if (sp.equals(SpeedRange.ABOVE_NINETY)) {
                                    zoomTilt.setZoom(12.5 + zoomAdjustment);
                                } else {
                                    zoomTilt.setZoom(14.0 + zoomAdjustment);
                                }
                            } else {
                                zoomTilt.setZoom(14.0 + zoomAdjustment);

                            }

                            zoomTilt.setTilt(0);
                        } else {
                            zoomTilt.setZoom(15.5 + zoomAdjustment);
                            zoomTilt.setTilt(65.0);
                        }

                        mapFragment.camera.animateCamera(zoomTilt, 500, new DecelerateInterpolator(), "navigation_zoom_tilt");
                    }
                }

            }
        }
    }

    /**
     * Receives both the initial route and every reroute. A non-empty response starts navigation
     * only when no previous route is still awaiting its first progress update; otherwise it is
     * dropped as a silent reroute. Empty or missing bodies just resume tracking and restore the
     * sheet.
     */
    @Override
    public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            if (response.body() != null) {
                if (!response.body().routes().isEmpty()) {
                    isReRouting = false;
                    if (!checkCurrentPoint) {
                        // The finished route's distance is folded into the running total before
                        // the counters restart, which keeps the overall bar continuous.
                        this.totalDistanceTravelled += this.distanceTravelled;
                        this.distanceTravelled = 0;
                        this.checkCurrentPoint = true;
                        checkCurrentPointVoice = true;
                        this.silentReroute = false;
                        this.clearRoutes();
                        routes = response.body().routes();
                        DirectionsRoute route = routes.get(0);
                        // The alternative is kept after a reroute when it was selected and the
                        // response has one; otherwise the first route is used.
                        if (this.routes.size() > 1 && this.routeOptionType.equals(RouteOptionButton.RouteOptionType.ALTERNATIVE))
                            route = routes.get(1);
                        startNavigation(route);
                    } else {
                        silentReroute = true;
                        if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.REROUTING)) {
                            navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
                            navigationSheetFragment.toggleSheet();
                            mainActivity.navigationBottomButtons.setColor(R.color.lr_navigation_info_00893a_dark);
                        }
                        if (this.largeMap.locationLayer != null)
                            this.largeMap.locationLayer.stopBlinker();
                        if (this.pipMap != null && this.pipMap.locationLayer != null)
                            this.pipMap.locationLayer.stopBlinker();
                    }
                } else {
                    this.tracking = true;
                    isReRouting = false;
                    this.silentReroute = false;
                    if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.REROUTING)) {
                        navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
                        navigationSheetFragment.toggleSheet();
                        mainActivity.navigationBottomButtons.setColor(R.color.lr_navigation_info_00893a_dark);
                    }
                }
            } else {
                this.tracking = true;
                isReRouting = false;
                this.silentReroute = false;
                if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.REROUTING)) {
                    navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
                    navigationSheetFragment.toggleSheet();
                    mainActivity.navigationBottomButtons.setColor(R.color.lr_navigation_info_00893a_dark);
                }
            }
        }
    }

    /**
     * Starts the selected route from the last response; ALTERNATIVE needs at least two routes in
     * the list.
     */
    public void startNavigation(RouteOptionButton.RouteOptionType type) {
        if (this.routes != null && !this.routes.isEmpty()) {
            this.routeOptionType = type;
            switch (type) {
                case PRIMARY:
                case CUSTOM:
                    this.startNavigation(routes.get(0));
                    break;
                case ALTERNATIVE:
                    this.startNavigation(routes.get(1));
                    break;
            }
        }
    }

    public void reloadSelectedRoute() {
        this.reloadSelectedRoute(0);
    }

    /**
     * Redraws the selected route with index 0 styling: map 0 means both maps, 1 the large map
     * only, 2 the PIP map only.
     */
    public void reloadSelectedRoute(int map) {
        if (this.routes != null && !this.routes.isEmpty()) {
            switch (this.routeOptionType) {
                case PRIMARY:
                case CUSTOM:
                    if (map == 0 || map == 1)
                        this.drawRoute(routes.get(0), this.largeMap, "large-map", 0);
                    if (this.pipMap != null && (map == 0 || map == 2))
                        this.drawRoute(routes.get(0), this.pipMap, "pip-map", 0);
                    break;
                case ALTERNATIVE:
                    if (map == 0 || map == 1)
                        this.drawRoute(routes.get(1), this.largeMap, "large-map", 0);
                    if (this.pipMap != null && (map == 0 || map == 2))
                        this.drawRoute(routes.get(1), this.pipMap, "pip-map", 0);
                    break;
            }
        }
    }

    /**
     * Draws the route on both maps and starts it, first playing the car's start animation when the
     * avatar has one, no reroute is running and the device is not moving. The animation has three
     * chained camera moves, after which the UI is restored and _start runs; without it _start runs
     * at once.
     */
    public void startNavigation(DirectionsRoute route) {
        // The first start of a trip sets the start time; reroutes keep it, so trip duration and
        // the isOffroute grace period count from the first start.
        if (this.startTime == null)
            this.startTime = Calendar.getInstance();
        this.drawRoute(route, this.largeMap, "large-map", 0);
        if (this.pipMap != null && this.pipMap.map != null)
            this.drawRoute(route, this.pipMap, "pip-map", 0);
        this.tracking = true;
        this.trackingUnlocked = false;
        MainActivity mainActivity = this.mainActivity.get();
        boolean isMoving = false;
        if (mainActivity != null && mainActivity.currentPosition != null && mainActivity.currentPosition.getSpeed() > 0)
            isMoving = true;
        // Reroutes and moving vehicles skip the animation so navigation continues without delay.
        if (this.largeMap.locationLayer.carAnimations.containsKey("start") && !isReRouting && !isMoving) {
            this.avatarAnimationRunning = true;
            // The activity stops following and the map tools, top bar and bottom buttons are
            // hidden so nothing moves the camera or overlaps the animation.
            this.largeMap.camera.cancelCameras();
            if (mainActivity != null)
                mainActivity.setLocationmode(ApplicationState.LOCATIONMODE.NOFOLLOW);
            this.largeMap.locationLayer.car.setAnimationByIndex(this.largeMap.locationLayer.carAnimations.get("start").index);
            this.largeMap.locationLayer.car.setFrontLights(this.largeMap.locationLayer.noLights);
            this.largeMap.locationLayer.car.setLights(this.largeMap.locationLayer.noLights);
            this.largeMap.locationLayer.car.pauseAnimationFrame(0);
            if (mainActivity != null) {
                mainActivity.mapTools.hide();
                mainActivity.topBar.hide();
                mainActivity.navigationBottomButtons.hide();
            }
            this.largeMap.hideStreetName();
            // The car is placed on the first maneuver and turned toward the second; with fewer
            // than two steps the position is still set and the bearing stays unchanged.
            final SelsaTecLayer.Position cp = this.largeMap.locationLayer.car.getPosition();
            try {

                Point point = route.legs().get(0).steps().get(0).maneuver().location();
                cp.setLatitude(point.latitude());
                cp.setLongitude(point.longitude());
                Point point2 = route.legs().get(0).steps().get(1).maneuver().location();
                Location p1 = new Location("p1");
                p1.setLatitude(point.latitude());
                p1.setLongitude(point.longitude());
                Location p2 = new Location("p2");
                p2.setLatitude(point2.latitude());
                p2.setLongitude(point2.longitude());
                // Bearings handed to the location layer are negated, as in onProgressChange.
                cp.setBearing(-p1.bearingTo(p2));
            } catch (Exception err) {
            }
            this.largeMap.locationLayer.cancelAnimations();
            this.largeMap.locationLayer.setPosition(cp);
            // Negated back so the camera uses the map's bearing convention.
            cp.setBearing(-cp.getBearing());

            final Camera.Position position = new Camera.Position();

            // The camera starts flat at zoom 18.2, rotated 90 degrees from the route bearing, and
            // then animates over 3000 to tilt 68 and zoom 18.75.
            position.setZoom(18.2);
            position.setBearing(cp.getBearing() + 90);
            position.setTilt(0);

            position.setLatitude(cp.getLatitude());
            position.setLongitude(cp.getLongitude());
            this.largeMap.camera.setPosition(position);

            position.setTilt(68.0);
            position.setZoom(18.75);
            final MainActivity ma = mainActivity;
            this.largeMap.camera.animateCamera(position, 3000, new LinearInterpolator(), "navigation_start_animation", new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The second phase's length comes from the start animation's duration.
                    // Example: 4000 is long enough (3750 > 2550), so it runs 1450 and the car was
                    // already resumed by the update listener. 2000 gives 1750, and the car is
                    // resumed here.
                    double duration = largeMap.locationLayer.carAnimations.get("start").animation.duration;
                    if ((duration - 250) > 2550) {
                        duration -= 2550;
                    } else {
                        if ((duration - 250) > 0) {
                            duration -= 250;
                        }
                        largeMap.locationLayer.car.resumeAnimation();
                    }

                    largeMap.camera.animateCamera(position, (long) duration, new LinearInterpolator(), "navigation_start_animation", new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The car is frozen on frame 0 after a long animation and on its frame
                            // count after a short one, then its lights are turned on.
                            if ((largeMap.locationLayer.carAnimations.get("start").animation.duration - 250) > 2550) {
                                largeMap.locationLayer.car.pauseAnimationFrame(0);
                            } else {
                                largeMap.locationLayer.car.pauseAnimationFrame(largeMap.locationLayer.carAnimations.get("start").animation.frames_count);
                            }
                            largeMap.locationLayer.car.setFrontLights(largeMap.locationLayer.carLights);
                            largeMap.locationLayer.car.setLights(largeMap.locationLayer.carLights);
                            // The last 500 move turns the camera back to the route bearing at zoom
                            // 18.5.
                            position.setBearing(cp.getBearing());
                            position.setZoom(18.5);
                            largeMap.camera.animateCamera(position, 500, new LinearInterpolator(), "navigation_start_animation", new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // After the final move the car goes to its idle animation, the
                                    // UI returns, the activity follows again, and _start begins
                                    // the actual session.
                                    largeMap.locationLayer.car.setAnimationByIndex(largeMap.locationLayer.carAnimations.get("idle").index);
                                    largeMap.locationLayer.car.resumeAnimation();
                                    avatarAnimationRunning = false;
                                    if (ma != null) {
                                        ma.mapTools.show();
                                        ma.topBar.show();
                                        ma.navigationBottomButtons.show();
                                        largeMap.showStreetName();
                                        ma.setLocationmode(ApplicationState.LOCATIONMODE.FOLLOWALL);
                                        _start(route);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }, new ValueAnimator.AnimatorUpdateListener() {
                // For long start animations the car is held until the first camera move is 15%
                // done, then resumed.
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if ((largeMap.locationLayer.carAnimations.get("start").animation.duration - 250) > 2550) {
                        if (animation.getAnimatedFraction() >= 0.15)
                            largeMap.locationLayer.car.resumeAnimation();
                    }
                }
            });
        } else {

            this._start(route);
        }
    }

    /**
     * Hands the route to the mock engine when in mock mode, starts the library session and resets
     * the location so the next progress update shows the card. It reloads the profile, unlocking
     * tracking for non-driving profiles, and schedules a history save.
     */
    void _start(DirectionsRoute route) {
        this.resetLocationEngine(route);
        this.navigation.startNavigation(route);
        // Clearing the location makes the next accepted progress update show the card, as
        // onProgressChange does for its first update.
        this.location = null;
        navigationSheetFragment.setWayPoints(route, currentTotalStepTravelled);
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            PreferenceHelper pf = PreferenceHelper.getInstance(mainActivity.getApplicationContext());
            this.navProfile = pf.getStringSettingsValue("nav_profile");
            if (this.navProfile.trim().equals(""))
                this.navProfile = "driving";
            if (!navProfile.equals("driving"))
                this.trackingUnlocked = true;
        }
        // The history save is scheduled only when checkCurrentPoint is false; onResponse sets that
        // flag before starting, so routes started there are not saved here.
        if (!checkCurrentPoint) {
            if (saveNavRunnable != null)
                saveNavHandler.removeCallbacks(saveNavRunnable);
            saveNavRunnable = new Runnable() {
                @Override
                public void run() {
                    MainActivity mainActivity = NavigationController.this.mainActivity.get();
                    if (mainActivity != null)
                        mainActivity.saveNavToHistory();
                }
            };
            saveNavHandler.postDelayed(saveNavRunnable, 1500);
        }
    }

    /**
     * A failed request ends rerouting and resumes tracking on the current route, restoring the
     * sheet if it shows REROUTING.
     */
    @Override
    public void onFailure(Call<DirectionsResponse> call, Throwable t) {
        this.tracking = true;
        isReRouting = false;
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null && navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.REROUTING)) {
            navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
            navigationSheetFragment.toggleSheet();
            mainActivity.navigationBottomButtons.setColor(R.color.lr_navigation_info_00893a_dark);
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onLocationChanged(Location location) {

        if (!this.tracking) {
        }
    }

    /**
     * The mock engine is deactivated before receiving the new route; it exists whenever mockMode
     * is true because reset creates it.
     */
    private void resetLocationEngine(DirectionsRoute directionsRoute) {
        if (this.mockMode) {
            this.mockLocationEngine.deactivate();
            this.mockLocationEngine.setRoute(directionsRoute);
        }
    }

    /**
     * Cancels notifications and detaches and stops the mock engine; the real provider is left
     * running.
     */
    private void shutdownLocationEngine() {
        if (this.notificationController != null)
            this.cancelNotification();
        if (this.mockLocationEngine != null) {
            this.mockLocationEngine.removeLocationEngineListener(this);
            this.mockLocationEngine.removeLocationUpdates();
            this.mockLocationEngine.deactivate();
        }
    }

    /**
     * Final teardown: listeners are removed before the session is destroyed, and the voice player
     * is released. The controller is not meant to be reused afterwards.
     */
    public void shutdownNavigation() {
        this.shutdownLocationEngine();
        this.navigation.removeNavigationEventListener(this);
        this.navigation.removeProgressChangeListener(this);
        this.navigation.onDestroy();
        instructionsPlayer.onDestroy();

    }


    /**
     * Trigger distances in metres per screen number: 1 and 2 give 3000 above about 90 km/h and
     * 2000 otherwise; 3 gives 1500 or 1000; 4 gives 750 or 350; any other number gives 500 or 250.
     */
    public int getDistanceAccordingToSpeed(int screenNumber, float speed) {

        SpeedRange sp = currentSpeedRange((double) speed);
        switch (screenNumber) {
            case 1:
            case 2:
                if (sp == SpeedRange.ABOVE_NINETY) {
                    return 3000;
                }
                return 2000;
            case 3:
                if (sp == SpeedRange.ABOVE_NINETY) {
                    return 1500;
                }
                return 1000;
            case 4:
                if (sp == SpeedRange.ABOVE_NINETY) {
                    return 750;
                }
                return 350;
            default:
                if (sp == SpeedRange.ABOVE_NINETY) {
                    return 500;
                }
                return 250;
        }
    }

    /**
     * Speeds are in metres per second: below 5.55 (about 20 km/h), below 11.11 (about 40 km/h),
     * below 25 (90 km/h), else ABOVE_NINETY. Example: 15 m/s gives FORTY_EIGHTY.
     */
    public static SpeedRange currentSpeedRange(double speed) {
        if (speed < 5.55) {
            return SpeedRange.ZERO_TWENTY;
        } else if (speed >= 5.55 && speed < 11.11) {
            return SpeedRange.TWENTY_FORTY;
        } else if (speed >= 11.11 && speed < 25) {
            return SpeedRange.FORTY_EIGHTY;
        } else {
            return SpeedRange.ABOVE_NINETY;
        }
    }

    /**
     * Maps the library's maneuver icon to its round variant; any icon without a case, including
     * straight ahead, gets the straight round icon.
     */
    public static int getDirectionRoundImageResource(LegStep legStep) {
        int i = R.drawable.ic_maneuver_turn_0_round;
        switch (ManeuverUtils.getManeuverResource(legStep)) {
            case R.drawable.ic_maneuver_arrive:
                i = R.drawable.ic_maneuver_arrive_round;
                break;
            case R.drawable.ic_maneuver_arrive_left:
                i = R.drawable.ic_maneuver_arrive_left_round;
                break;
            case R.drawable.ic_maneuver_arrive_right:
                i = R.drawable.ic_maneuver_arrive_right_round;
                break;
            case R.drawable.ic_maneuver_depart:
                i = R.drawable.ic_maneuver_depart_round;
                break;
            case R.drawable.ic_maneuver_depart_left:
                i = R.drawable.ic_maneuver_depart_left_round;
                break;
            case R.drawable.ic_maneuver_depart_right:
                i = R.drawable.ic_maneuver_depart_right_round;
                break;
            case R.drawable.ic_maneuver_end_of_road_left:
                i = R.drawable.ic_maneuver_end_of_road_left_round;
                break;
            case R.drawable.ic_maneuver_end_of_road_right:
                i = R.drawable.ic_maneuver_end_of_road_right_round;
                break;
            case R.drawable.ic_maneuver_fork_left:
                i = R.drawable.ic_maneuver_fork_left_round;
                break;
            case R.drawable.ic_maneuver_fork_right:
                i = R.drawable.ic_maneuver_fork_right_round;
                break;
            case R.drawable.ic_maneuver_fork_slight_left_changed:
                i = R.drawable.ic_maneuver_fork_slight_left_round;
                break;
            case R.drawable.ic_maneuver_fork_slight_right:
                i = R.drawable.ic_maneuver_fork_slight_right_round;
                break;
            case R.drawable.ic_maneuver_fork_straight:
                i = R.drawable.ic_maneuver_fork_straight_round;
                break;
            case R.drawable.ic_maneuver_merge_left:
                i = R.drawable.ic_maneuver_merge_left_round;
                break;
            case R.drawable.ic_maneuver_merge_right:
                i = R.drawable.ic_maneuver_merge_right_round;
                break;
            case R.drawable.ic_maneuver_off_ramp_left:
                i = R.drawable.ic_maneuver_off_ramp_left_round;
                break;
            case R.drawable.ic_maneuver_off_ramp_right:
                i = R.drawable.ic_maneuver_off_ramp_right_round;
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_left:
                i = R.drawable.ic_maneuver_off_ramp_slight_left_round;
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_right:
                i = R.drawable.ic_maneuver_off_ramp_slight_right_round;
                break;
            case R.drawable.ic_maneuver_roundabout_left:
                i = R.drawable.ic_maneuver_roundabout_left_round;
                break;
            case R.drawable.ic_maneuver_roundabout_right:
                i = R.drawable.ic_maneuver_roundabout_right_round;
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_left:
                i = R.drawable.ic_maneuver_roundabout_sharp_left_round;
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_right:
                i = R.drawable.ic_maneuver_roundabout_sharp_right_round;
                break;
            case R.drawable.ic_maneuver_roundabout_slight_left:
                i = R.drawable.ic_maneuver_roundabout_slight_left_round;
                break;
            case R.drawable.ic_maneuver_roundabout_slight_right:
                i = R.drawable.ic_maneuver_roundabout_slight_right_round;
                break;
            case R.drawable.ic_maneuver_roundabout_straight:
                i = R.drawable.ic_maneuver_roundabout_straight_round;
                break;
            case R.drawable.ic_maneuver_turn_180:
                i = R.drawable.ic_maneuver_turn_180_round;
                break;
            case R.drawable.ic_maneuver_turn_30:
                i = R.drawable.ic_maneuver_turn_30_round;
                break;
            case R.drawable.ic_maneuver_turn_30_left:
                i = R.drawable.ic_maneuver_turn_30_left_round;
                break;
            case R.drawable.ic_maneuver_turn_45:
                i = R.drawable.ic_maneuver_turn_45_round;
                break;
            case R.drawable.ic_maneuver_turn_45_left:
                i = R.drawable.ic_maneuver_turn_45_left_round;
                break;
            case R.drawable.ic_maneuver_turn_75:
                i = R.drawable.ic_maneuver_turn_75_round;
                break;
            case R.drawable.ic_maneuver_turn_75_left:
                i = R.drawable.ic_maneuver_turn_75_left_round;
                break;
        }

        return i;
    }

    /**
     * Same mapping as the round variant but to the "_changed" icon set, with the straight
     * "_changed" icon as default.
     */
    public static int getDirectionImageResource(LegStep legStep) {
        int i = R.drawable.ic_maneuver_turn_0_changed;
        switch (ManeuverUtils.getManeuverResource(legStep)) {
            case R.drawable.ic_maneuver_arrive:
                i = R.drawable.ic_maneuver_arrive_changed;
                break;
            case R.drawable.ic_maneuver_arrive_left:
                i = R.drawable.ic_maneuver_arrive_left_changed;
                break;
            case R.drawable.ic_maneuver_arrive_right:
                i = R.drawable.ic_maneuver_arrive_right_changed;
                break;
            case R.drawable.ic_maneuver_depart:
                i = R.drawable.ic_maneuver_depart_changed;
                break;
            case R.drawable.ic_maneuver_depart_left:
                i = R.drawable.ic_maneuver_depart_left_changed;
                break;
            case R.drawable.ic_maneuver_depart_right:
                i = R.drawable.ic_maneuver_depart_right_changed;
                break;
            case R.drawable.ic_maneuver_end_of_road_left:
                i = R.drawable.ic_maneuver_end_of_road_left_changed;
                break;
            case R.drawable.ic_maneuver_end_of_road_right:
                i = R.drawable.ic_maneuver_end_of_road_right_changed;
                break;
            case R.drawable.ic_maneuver_fork_left:
                i = R.drawable.ic_maneuver_fork_left_changed;
                break;
            case R.drawable.ic_maneuver_fork_right:
                i = R.drawable.ic_maneuver_fork_right_changed;
                break;
            case R.drawable.ic_maneuver_fork_slight_left_changed:
                i = R.drawable.ic_maneuver_fork_slight_left_changed;
                break;
            case R.drawable.ic_maneuver_fork_slight_right:
                i = R.drawable.ic_maneuver_fork_slight_right_changed;
                break;
            case R.drawable.ic_maneuver_fork_straight:
                i = R.drawable.ic_maneuver_fork_straight_changed;
                break;
            case R.drawable.ic_maneuver_merge_left:
                i = R.drawable.ic_maneuver_merge_left_changed;
                break;
            case R.drawable.ic_maneuver_merge_right:
                i = R.drawable.ic_maneuver_merge_right_changed;
                break;
            case R.drawable.ic_maneuver_off_ramp_left:
                i = R.drawable.ic_maneuver_off_ramp_left_changed;
                break;
            case R.drawable.ic_maneuver_off_ramp_right:
                i = R.drawable.ic_maneuver_off_ramp_right_changed;
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_left:
                i = R.drawable.ic_maneuver_off_ramp_slight_left_changed;
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_right:
                i = R.drawable.ic_maneuver_off_ramp_slight_right_changed;
                break;
            case R.drawable.ic_maneuver_roundabout_left:
                i = R.drawable.ic_maneuver_roundabout_left_changed;
                break;
            case R.drawable.ic_maneuver_roundabout_right:
                i = R.drawable.ic_maneuver_roundabout_right_changed;
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_left:
                i = R.drawable.ic_maneuver_roundabout_sharp_left_changed;
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_right:
                i = R.drawable.ic_maneuver_roundabout_sharp_right_changed;
                break;
            case R.drawable.ic_maneuver_roundabout_slight_left:
                i = R.drawable.ic_maneuver_roundabout_slight_left_changed;
                break;
            case R.drawable.ic_maneuver_roundabout_slight_right:
                i = R.drawable.ic_maneuver_roundabout_slight_right_changed;
                break;
            case R.drawable.ic_maneuver_roundabout_straight:
                i = R.drawable.ic_maneuver_roundabout_straight_changed;
                break;
            case R.drawable.ic_maneuver_turn_180:
                i = R.drawable.ic_maneuver_turn_180_changed;
                break;
            case R.drawable.ic_maneuver_turn_30:
                i = R.drawable.ic_maneuver_turn_30_changed;
                break;
            case R.drawable.ic_maneuver_turn_30_left:
                i = R.drawable.ic_maneuver_turn_30_left_changed;
                break;
            case R.drawable.ic_maneuver_turn_45:
                i = R.drawable.ic_maneuver_turn_45_changed;
                break;
            case R.drawable.ic_maneuver_turn_45_left:
                i = R.drawable.ic_maneuver_turn_45_left_changed;
                break;
            case R.drawable.ic_maneuver_turn_75:
                i = R.drawable.ic_maneuver_turn_75_changed;
                break;
            case R.drawable.ic_maneuver_turn_75_left:
                i = R.drawable.ic_maneuver_turn_75_left_changed;
                break;
        }

        return i;
    }

    /**
     * Short spoken direction per maneuver icon; unmapped icons give an empty string. Exit texts
     * keep a {name} placeholder that getInstructionVoiceString fills in.
     */
    public static String textDirectionShort(int i) {
        String s = "";
        switch (i) {
            case R.drawable.ic_maneuver_arrive:
                s = "arrive";
                break;
            case R.drawable.ic_maneuver_arrive_left:
                s = "arrive left";
                break;
            case R.drawable.ic_maneuver_arrive_right:
                s = "arrive right";
                break;
            case R.drawable.ic_maneuver_depart:
                s = "depart";
                break;
            case R.drawable.ic_maneuver_depart_left:
                s = "depart left";
                break;
            case R.drawable.ic_maneuver_depart_right:
                s = "depart right";
                break;
            case R.drawable.ic_maneuver_end_of_road_left:
                s = "Turn Left at the End of the Road";
                break;
            case R.drawable.ic_maneuver_end_of_road_right:
                s = "Turn Right at the End of the Road";
                break;
            case R.drawable.ic_maneuver_fork_left:
                s = "Stay on the Left Side towards the Fork";
                break;
            case R.drawable.ic_maneuver_fork_right:
                s = "Stay on the Right Side towards the Fork";
                break;
            case R.drawable.ic_maneuver_fork_slight_left_changed:
                s = "Stay on the Left Side towards the Fork";
                break;
            case R.drawable.ic_maneuver_fork_slight_right:
                s = "Stay on the Right Side towards the Fork";
                break;
            case R.drawable.ic_maneuver_fork_straight:
                s = "Continue Straight towards the Fork";
                break;
            case R.drawable.ic_maneuver_merge_left:
                s = "Merge Left";
                break;
            case R.drawable.ic_maneuver_merge_right:
                s = "Merge Right";
                break;
            case R.drawable.ic_maneuver_off_ramp_left:
                s = "Take exit {name} on the left";
                break;
            case R.drawable.ic_maneuver_off_ramp_right:
                s = "Take exit {name} on the right";
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_left:
                s = "Take exit {name} on the left";
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_right:
                s = "Take exit {name} on the right";
                break;
            case R.drawable.ic_maneuver_roundabout_left:
                s = "Turn left";
                break;
            case R.drawable.ic_maneuver_roundabout_right:
                s = "Turn right";
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_left:
                s = "Turn left";
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_right:
                s = "Turn right";
                break;
            case R.drawable.ic_maneuver_roundabout_slight_left:
                s = "Turn left";
                break;
            case R.drawable.ic_maneuver_roundabout_slight_right:
                s = "Turn right";
                break;
            case R.drawable.ic_maneuver_roundabout_straight:
                s = "Drive straight";
                break;
            case R.drawable.ic_maneuver_turn_0:
                s = "Continue driving straight";
                break;
            case R.drawable.ic_maneuver_turn_180:
                s = "Make a u-turn";
                break;
            case R.drawable.ic_maneuver_turn_30:
                s = "Turn right";
                break;
            case R.drawable.ic_maneuver_turn_30_left:
                s = "Turn left";
                break;
            case R.drawable.ic_maneuver_turn_45:
                s = "Turn right";
                break;
            case R.drawable.ic_maneuver_turn_45_left:
                s = "Turn left";
                break;
            case R.drawable.ic_maneuver_turn_75:
                s = "Turn right";
                break;
            case R.drawable.ic_maneuver_turn_75_left:
                s = "Turn left";
                break;
        }
        return s;


    }

    /**
     * Long "Prepare ..." direction per maneuver icon, used by voice brackets 2 and 3; unmapped
     * icons give an empty string.
     */
    public static String textDirection(int i) {
        String s = "";
        switch (i) {
            case R.drawable.ic_maneuver_arrive:
                s = "Prepare To arrive";
                break;
            case R.drawable.ic_maneuver_arrive_left:
                s = "Prepare To arrive left";
                break;
            case R.drawable.ic_maneuver_arrive_right:
                s = "Prepare To arrive right";
                break;
            case R.drawable.ic_maneuver_depart:
                s = "Prepare To depart";
                break;
            case R.drawable.ic_maneuver_depart_left:
                s = "Prepare To depart left";
                break;
            case R.drawable.ic_maneuver_depart_right:
                s = "Prepare To depart right";
                break;
            case R.drawable.ic_maneuver_end_of_road_left:
                s = "Prepare To Turn Left at the End of the Road";
                break;
            case R.drawable.ic_maneuver_end_of_road_right:
                s = "Prepare To Turn Right at the End of the Road";
                break;
            case R.drawable.ic_maneuver_fork_left:
                s = "Prepare To Stay on the Left Side towards the Fork";
                break;
            case R.drawable.ic_maneuver_fork_right:
                s = "Prepare To Stay on the Right Side towards the Fork";
                break;
            case R.drawable.ic_maneuver_fork_slight_left_changed:
                s = "Prepare To Stay on the Left Side towards the Fork";
                break;
            case R.drawable.ic_maneuver_fork_slight_right:
                s = "Prepare To Stay on the Right Side towards the Fork";
                break;
            case R.drawable.ic_maneuver_fork_straight:
                s = "Prepare To Continue Straight towards the Fork";
                break;
            case R.drawable.ic_maneuver_merge_left:
                s = "Prepare to merge left";
                break;
            case R.drawable.ic_maneuver_merge_right:
                s = "Prepare to merge right";
                break;
            case R.drawable.ic_maneuver_off_ramp_left:
                s = "Prepare To take Exit on the Left";
                break;
            case R.drawable.ic_maneuver_off_ramp_right:
                s = "Prepare To take Exit on the right";
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_left:
                s = "Prepare To take Exit on the left";
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_right:
                s = "Prepare To take Exit on the Right";
                break;
            case R.drawable.ic_maneuver_roundabout_left:
                s = "Prepare to Enter the Roundabout and Turn Left";
                break;
            case R.drawable.ic_maneuver_roundabout_right:
                s = "Prepare to Enter the Roundabout and Turn Right";
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_left:
                s = "Prepare to Enter the Roundabout and Turn Left";
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_right:
                s = "Prepare to Enter the Roundabout and Turn Right";
                break;
            case R.drawable.ic_maneuver_roundabout_slight_left:
                s = "Prepare to Enter the Roundabout and Turn Left";
                break;
            case R.drawable.ic_maneuver_roundabout_slight_right:
                s = "Prepare to Enter the Roundabout and Turn Right";
                break;
            case R.drawable.ic_maneuver_roundabout_straight:
                s = "Prepare to Enter the Roundabout and Continue Straight";
                break;
            case R.drawable.ic_maneuver_turn_0:
                s = "Prepare To Continue driving Straight";
                break;
            case R.drawable.ic_maneuver_turn_180:
                s = "Prepare for a U-Turn";
                break;
            case R.drawable.ic_maneuver_turn_30:
                s = "Prepare for a right turn";
                break;
            case R.drawable.ic_maneuver_turn_30_left:
                s = "Prepare for a left turn";
                break;
            case R.drawable.ic_maneuver_turn_45:
                s = "Prepare for a right turn";
                break;
            case R.drawable.ic_maneuver_turn_45_left:
                s = "Prepare for a left turn";
                break;
            case R.drawable.ic_maneuver_turn_75:
                s = "Prepare for a right turn";
                break;
            case R.drawable.ic_maneuver_turn_75_left:
                s = "Prepare for a left turn";
                break;
        }
        return s;


    }

    /**
     * Left-side maneuvers fill RIGHT_LEFT, right-side ones LEFT_RIGHT, straight ones VERTICAL, and
     * a U-turn counts as RIGHT_LEFT; unknown icons default to VERTICAL.
     */
    public static IconFillingColorDirection getFillingDirection(int i) {
        IconFillingColorDirection s = IconFillingColorDirection.VERTICAL;
        switch (i) {
            case R.drawable.ic_maneuver_arrive:
                s = IconFillingColorDirection.VERTICAL;
                break;
            case R.drawable.ic_maneuver_arrive_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_arrive_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_depart:
                s = IconFillingColorDirection.VERTICAL;
                break;
            case R.drawable.ic_maneuver_depart_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_depart_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_end_of_road_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_end_of_road_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_fork_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_fork_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_fork_slight_left_changed:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_fork_slight_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_fork_straight:
                s = IconFillingColorDirection.VERTICAL;
                break;
            case R.drawable.ic_maneuver_merge_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_merge_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_off_ramp_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_off_ramp_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_off_ramp_slight_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_roundabout_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_roundabout_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_roundabout_sharp_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_roundabout_slight_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_roundabout_slight_right:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_roundabout_straight:
                s = IconFillingColorDirection.VERTICAL;
                break;
            case R.drawable.ic_maneuver_turn_0:
                s = IconFillingColorDirection.VERTICAL;
                break;
            case R.drawable.ic_maneuver_turn_180:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_turn_30:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_turn_30_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_turn_45:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_turn_45_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
            case R.drawable.ic_maneuver_turn_75:
                s = IconFillingColorDirection.LEFT_RIGHT;
                break;
            case R.drawable.ic_maneuver_turn_75_left:
                s = IconFillingColorDirection.RIGHT_LEFT;
                break;
        }
        return s;
    }


    /**
     * Duration is in seconds and is truncated before scaling, so 90.7 becomes 90000 ms.
     */
    public static String getTimeString(double duration) {
        return TimeUtils.millisToLongDHMS((long) duration * 1000);
    }

    /**
     * Returns the text after the first separator, in list order, that occurs, cutting at its last
     * occurrence. Example: "Continue on A1 towards City" gives "City" because " towards " is tried
     * before " on ". Without any separator it returns an empty string.
     */
    public static String getStreetNameFromInstruction(String s) {
        int endIndex = -1;
        String[] aryEndString = {" towards ", " on ", " onto ", " at "};
        for (String it : aryEndString) {
            if (it != null && s.toLowerCase().contains(it.toLowerCase())) {
                endIndex = s.toLowerCase().lastIndexOf(it.toLowerCase()) + it.length();
                break;
            }
        }
        if (endIndex == -1)
            return "";
        return s.substring(endIndex, s.length());

    }

    /**
     * Adds the remaining seconds, truncated, to the current time and formats it in the default
     * locale as "h:mm a", lowercased, for example "3:05 pm".
     */
    public static String getEstimatedTimeArrivalString(double estimateTime) {
        double seconds = estimateTime;

        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        long estimatedTime = currentTime + ((long) (seconds) * 1000);
        calendar.setTimeInMillis(estimatedTime);

        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        return dateFormat.format(calendar.getTime()).toLowerCase();
    }

    /**
     * Formats a distance for the unit setting: value 2 selects miles and feet, every other value
     * metres and kilometres. Numbers use the default locale's format.
     */
    public static String getDistanceString(double distanceMeter) {
        Context context = ctx.get();
        if (context == null)
            return "";
        double tempCurrentDistance = distanceMeter;
        String output;
        PreferenceHelper pf = PreferenceHelper.getInstance(context);
        // Over 300 m the distance is divided by 1600 and shown in miles, whole above 10: 2400 m
        // gives "1.5 mi".
        if (pf.getUnitSettings() == 2) {
            if (tempCurrentDistance > 300) {
                tempCurrentDistance = tempCurrentDistance / 1600;
                if (tempCurrentDistance >= 10.0D) {
                    output = String.format("%.0f mi", tempCurrentDistance);
                } else {
                    output = String.format("%.1f mi", tempCurrentDistance);
                }
            } else {
                // Up to 300 m it becomes feet rounded to the nearest ten: 100 m is 328 ft, (328 +
                // 5) / 10 floored is 33, shown as "330 Ft".
                double result = Math.floor(((tempCurrentDistance * 3.28D) + 5) / 10.0D);
                result = result * 10;
                output = String.format("%.0f Ft", result);
            }
        } else if (tempCurrentDistance >= 1000.0D) {
            tempCurrentDistance = tempCurrentDistance / 1000.0D;
            if (tempCurrentDistance > 10.0D) {
                output = String.format("%.0f km", tempCurrentDistance);
            } else {
                output = String.format("%.1f km", tempCurrentDistance);
            }
        } else {
            // Below 1000 m metres are rounded to the nearest ten: 234 gives 230 and 236 gives 240.
            double result = Math.floor((tempCurrentDistance + 5) / 10.0D);
            result = result * 10;
            output = String.format("%.0f m", result);
        }
        return output;
    }

    /**
     * Implemented by the navigation UI: onRoutesResponse gets preview responses with the requested
     * stops, setEndNavigation is called on arrival, and endNavigation on reset.
     */
    public interface NavigationFragmentListener {
        void onRoutesResponse(Response<DirectionsResponse> response, ArrayList<LatLng> latLngList);

        void setEndNavigation();

        void endNavigation();
    }

    /**
     * Draws at most the first two routes, with list position as the index that picks primary or
     * alternative styling.
     */
    public void drawRoutes(List<DirectionsRoute> routes, MapFragment map, String tag) {
        for (int x = 0; x < routes.size(); x++) {
            if (x <= 1)
                this.drawRoute(routes.get(x), map, tag, x);
        }
    }

    /**
     * Only forgets the stored layer objects for the given maps (0 both, 1 large, 2 PIP); the
     * layers and sources stay on the map, which clearRoute is needed for.
     */
    public void clearPolyline(int map) {
        if (this.routes != null) {
            if (map == 0 || map == 1) {
                for (int x = this.routes.size() - 1; x >= 0; x--) {
                    String tag = "large-map";
                    String xs = "-" + Integer.toString(x);
                    tag += xs;
                    if (this.polyline.get(tag) != null)
                        this.polyline.remove(tag);
                    if (this.polylinecap.get(tag) != null)
                        this.polylinecap.remove(tag);
                }
            }
            if (map == 0 || map == 2) {
                for (int x = this.routes.size() - 1; x >= 0; x--) {
                    String tag = "pip-map";
                    String xs = "-" + Integer.toString(x);
                    tag += xs;
                    if (this.polyline.get(tag) != null)
                        this.polyline.remove(tag);
                    if (this.polylinecap.get(tag) != null)
                        this.polylinecap.remove(tag);
                }
            }
        }
    }


    /**
     * Removes every route's layers and sources from both maps, then drops the layer maps, the
     * selection and the routes; it does nothing when routes is already null.
     */
    public void clearRoutes() {
        if (this.routes != null) {
            for (int x = this.routes.size() - 1; x >= 0; x--) {
                this.clearRoute(this.largeMap, "large-map", x);
            }
            for (int x = this.routes.size() - 1; x >= 0; x--) {
                if (this.pipMap != null && this.pipMap.map != null)
                    this.clearRoute(this.pipMap, "pip-map", x);
            }
            this.polyline = new HashMap<>();
            this.polylinecap = new HashMap<>();
            this.routeOptionType = RouteOptionButton.RouteOptionType.PRIMARY;
            this.routes = null;
        }
    }

    /**
     * Removes the layers drawn at index 1 on both maps, whatever type is passed.
     */
    public void clearOtherRoutes(RouteOptionButton.RouteOptionType type) {
        if (this.routes != null && this.routes.size() > 1) {
            this.clearRoute(this.largeMap, "large-map", 1);
            if (this.pipMap != null && this.pipMap.map != null)
                this.clearRoute(this.pipMap, "pip-map", 1);
        }
    }

    /**
     * Removes the main layer, the outline layer and the source for one tag and index; map errors
     * are swallowed so clearing a partly drawn route still continues.
     */
    public void clearRoute(MapFragment map, String tag, int x) {
        String xs = "-" + Integer.toString(x);
        String s = tag + xs;
        try {
            if (this.polyline.get(s) != null) {
                map.map.removeLayer(this.polyline.get(s));
            }
            if (this.polylinecap.get(s) != null) {
                map.map.removeLayer(this.polylinecap.get(s));
            }
            if (map.map.getSource("navigation-line-source-" + s) != null)
                map.map.removeSource("navigation-line-source-" + s);
        } catch (Exception ignore) {

        }
    }

    public void setDestination(SearchResultMarkerInfo destination) {
        this.destination = destination;
    }

    public void setRoutes(List<DirectionsRoute> routes) {
        this.routes = routes;
    }

    /**
     * Decodes the route, replaces any earlier drawing under the same tag and index, adds a GeoJSON
     * source with congestion segments, and adds a main line and an outline above the
     * "Lanes-divider-3" layer. Index 0 is drawn blue with congestion colours and a dark outline;
     * other indices use alternate congestion colours, grey and a grey outline.
     */
    public void drawRoute(DirectionsRoute route, MapFragment map, String tag, int x) {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            Context context = mainActivity.getApplicationContext();

            // Route geometry is a polyline encoded with precision 6, so it must be decoded with
            // the same precision.
            LineString lineString = LineString.fromPolyline(route.geometry(), 6);

            if (!lineString.getCoordinates().isEmpty()) {

                String xs = "-" + Integer.toString(x);
                String s = tag + xs;

                // Any layers and source with the same id are removed first, because adding a
                // source or layer whose id is already on the map is not accepted.
                if (polyline.get(s) != null) {
                    map.map.removeLayer(polyline.get(s));
                }
                if (polylinecap.get(s) != null) {
                    map.map.removeLayer(polylinecap.get(s));
                }
                if (map.map.getSource("navigation-line-source-" + s) != null)
                    map.map.removeSource("navigation-line-source-" + s);

                // The source is tiled only up to zoom 16.
                GeoJsonOptions geoJsonOptions = new GeoJsonOptions();
                geoJsonOptions.withMaxZoom(16);
                FeatureCollection featureCollection = addTrafficToSource(route, x, "navigation-line-source-" + s);
                Source geoJsonSource = new GeoJsonSource("navigation-line-source-" + s, featureCollection, geoJsonOptions);
                map.map.addSource(geoJsonSource);

                // Index 0 gets primary styling; walking uses a dotted line in one colour and no
                // outline layer.
                if (x == 0) {
                    polyline.put(s, new LineLayer("navigation-line-" + s, "navigation-line-source-" + s));
                    // Line width grows exponentially with zoom from 5 at zoom 4 to 19 at zoom 18;
                    // the congestion property picks the colour, and segments without it, such as
                    // the whole-route feature, use the default.
                    if (!this.navProfile.equals("walking"))
                        polyline.get(s).setProperties(lineCap("round"),
                                lineJoin("round"),
                                lineWidth(zoom(Stops.exponential(
                                        stop(4f, PropertyFactory.lineWidth(5f)),
                                        stop(10f, PropertyFactory.lineWidth(6f)),
                                        stop(13f, PropertyFactory.lineWidth(7f)),
                                        stop(14f, PropertyFactory.lineWidth(9f)),
                                        stop(15f, PropertyFactory.lineWidth(11f)),
                                        stop(16f, PropertyFactory.lineWidth(15f)),
                                        stop(17f, PropertyFactory.lineWidth(18f)),
                                        stop(18f, PropertyFactory.lineWidth(19f))
                                ).withBase(10))),
                                lineColor(Function.property("congestion",
                                        Stops.categorical(
                                                stop("moderate", lineColor(context.getResources().getColor(R.color.lr_traffic_moderate))),
                                                stop("heavy", lineColor(context.getResources().getColor(R.color.lr_traffic_heavy))),
                                                stop("severe", lineColor(context.getResources().getColor(R.color.lr_traffic_severe)))
                                        )
                                ).withDefaultValue(lineColor(context.getResources().getColor(R.color.lr_blue)))));
                    else {
                        polyline.get(s).setProperties(lineCap("round"),
                                lineJoin("round"),
                                PropertyFactory.lineDasharray(new Float[]{.04f, 4.0f}),
                                lineWidth(zoom(Stops.exponential(
                                        stop(4f, PropertyFactory.lineWidth(5f)),
                                        stop(10f, PropertyFactory.lineWidth(6f)),
                                        stop(13f, PropertyFactory.lineWidth(7f)),
                                        stop(14f, PropertyFactory.lineWidth(9f)),
                                        stop(15f, PropertyFactory.lineWidth(11f)),
                                        stop(16f, PropertyFactory.lineWidth(15f)),
                                        stop(17f, PropertyFactory.lineWidth(18f)),
                                        stop(18f, PropertyFactory.lineWidth(19f))
                                ).withBase(10))),
                                lineColor(context.getResources().getColor(R.color.lr_blue)));

                    }

                    // The outline layer uses a gap the same width as the main line with a 1-pixel
                    // stroke, so it draws thin edges along both sides of the route.
                    polylinecap.put(s, new LineLayer("navigation-line-cap-" + s, "navigation-line-source-" + s));
                    if (!this.navProfile.equals("walking"))
                        polylinecap.get(s).setProperties(lineCap("round"),
                                lineJoin("round"),
                                lineWidth(1f),
                                lineGapWidth(zoom(Stops.exponential(
                                        stop(4f, PropertyFactory.lineGapWidth(5f)),
                                        stop(10f, PropertyFactory.lineGapWidth(6f)),
                                        stop(13f, PropertyFactory.lineGapWidth(7f)),
                                        stop(14f, PropertyFactory.lineGapWidth(9f)),
                                        stop(15f, PropertyFactory.lineGapWidth(11f)),
                                        stop(16f, PropertyFactory.lineGapWidth(15f)),
                                        stop(17f, PropertyFactory.lineGapWidth(18f)),
                                        stop(18f, PropertyFactory.lineGapWidth(19f))
                                ).withBase(10))),
                                lineColor(context.getResources().getColor(R.color.lr_color_00008b)));

                    // The outline is added after the main line, so it sits above it.
                    map.map.addLayerAbove(polyline.get(s), "Lanes-divider-3");
                    if (!this.navProfile.equals("walking"))
                        map.map.addLayerAbove(polylinecap.get(s), "Lanes-divider-3");

                } else {
                    // Alternative routes in walking mode keep congestion colours but use a finer
                    // dot pattern, and get no outline.
                    polyline.put(s, new LineLayer("navigation-line-" + s, "navigation-line-source-" + s));
                    polylinecap.put(s, new LineLayer("navigation-line-cap-" + s, "navigation-line-source-" + s));

                    if (!this.navProfile.equals("walking"))
                        polyline.get(s).setProperties(lineCap("round"),
                                lineJoin("round"),
                                lineWidth(zoom(Stops.exponential(
                                        stop(4f, PropertyFactory.lineWidth(5f)),
                                        stop(10f, PropertyFactory.lineWidth(6f)),
                                        stop(13f, PropertyFactory.lineWidth(7f)),
                                        stop(14f, PropertyFactory.lineWidth(9f)),
                                        stop(15f, PropertyFactory.lineWidth(11f)),
                                        stop(16f, PropertyFactory.lineWidth(15f)),
                                        stop(17f, PropertyFactory.lineWidth(18f)),
                                        stop(18f, PropertyFactory.lineWidth(19f))
                                ).withBase(10))),
                                lineColor(Function.property("congestion",
                                        Stops.categorical(
                                                stop("moderate", lineColor(context.getResources().getColor(R.color.lr_traffic_moderate_alternate))),
                                                stop("heavy", lineColor(context.getResources().getColor(R.color.lr_traffic_heavy_alternate))),
                                                stop("severe", lineColor(context.getResources().getColor(R.color.lr_traffic_severe_alternate)))
                                        )
                                ).withDefaultValue(lineColor(context.getResources().getColor(R.color.lr_color_aaaaaa)))));
                    else {
                        polyline.get(s).setProperties(lineCap("round"),
                                lineJoin("round"),
                                PropertyFactory.lineDasharray(new Float[]{.01f, 2.0f}),
                                lineWidth(zoom(Stops.exponential(
                                        stop(4f, PropertyFactory.lineWidth(5f)),
                                        stop(10f, PropertyFactory.lineWidth(6f)),
                                        stop(13f, PropertyFactory.lineWidth(7f)),
                                        stop(14f, PropertyFactory.lineWidth(9f)),
                                        stop(15f, PropertyFactory.lineWidth(11f)),
                                        stop(16f, PropertyFactory.lineWidth(15f)),
                                        stop(17f, PropertyFactory.lineWidth(18f)),
                                        stop(18f, PropertyFactory.lineWidth(19f))
                                ).withBase(10))),
                                lineColor(Function.property("congestion",
                                        Stops.categorical(
                                                stop("moderate", lineColor(context.getResources().getColor(R.color.lr_traffic_moderate_alternate))),
                                                stop("heavy", lineColor(context.getResources().getColor(R.color.lr_traffic_heavy_alternate))),
                                                stop("severe", lineColor(context.getResources().getColor(R.color.lr_traffic_severe_alternate)))
                                        )
                                ).withDefaultValue(lineColor(context.getResources().getColor(R.color.lr_color_aaaaaa)))));
                    }
                    if (!this.navProfile.equals("walking"))
                        polylinecap.get(s).setProperties(lineCap("round"),
                                lineJoin("round"),
                                lineWidth(1f),
                                lineGapWidth(zoom(Stops.exponential(
                                        stop(4f, PropertyFactory.lineGapWidth(5f)),
                                        stop(10f, PropertyFactory.lineGapWidth(6f)),
                                        stop(13f, PropertyFactory.lineGapWidth(7f)),
                                        stop(14f, PropertyFactory.lineGapWidth(9f)),
                                        stop(15f, PropertyFactory.lineGapWidth(11f)),
                                        stop(16f, PropertyFactory.lineGapWidth(15f)),
                                        stop(17f, PropertyFactory.lineGapWidth(18f)),
                                        stop(18f, PropertyFactory.lineGapWidth(19f))
                                ).withBase(10))),
                                lineColor(context.getResources().getColor(R.color.lr_color_7f7f7f)));
                    map.map.addLayerAbove(polyline.get(s), "Lanes-divider-3");
                    if (!this.navProfile.equals("walking"))
                        map.map.addLayerAbove(polylinecap.get(s), "Lanes-divider-3");

                }

            }
        }
    }

    /**
     * Feature list for one route source: the whole route first, then one two-point segment per
     * congestion value.
     */
    private FeatureCollection addTrafficToSource(DirectionsRoute route, int index, String source) {
        List<Feature> features = new ArrayList<>();

        LineString originalGeometry = LineString.fromPolyline(route.geometry(), 6);

        buildRouteFeatureFromGeometry(index, features, originalGeometry, source);

        LineString lineString = LineString.fromPolyline(route.geometry(), 6);
        buildTrafficFeaturesFromRoute(route, index, features, lineString, source);
        return FeatureCollection.fromFeatures(features);
    }

    /**
     * The whole-route feature has no congestion property, so it takes the layer's default colour.
     */
    private void buildRouteFeatureFromGeometry(int index, List<Feature> features, LineString originalGeometry, String source) {
        Feature feat = Feature.fromGeometry(originalGeometry);
        feat.addStringProperty("source", source);
        feat.addNumberProperty("index", index);
        features.add(feat);
    }

    /**
     * Builds congestion segments leg by leg, with offset marking where each leg's coordinates
     * start in the route line. Example: legs with 3 and 2 values on a 6-point line give segments
     * 0-1, 1-2, 2-3, then 3-4 and 4-5. A leg without congestion data adds the whole route line
     * once.
     */
    private void buildTrafficFeaturesFromRoute(DirectionsRoute route, int index, List<Feature> features, LineString lineString, String source) {
        int offset = 0;
        for (RouteLeg leg : route.legs()) {
            if (!(leg.annotation() == null || leg.annotation().congestion() == null)) {
                Feature feature;
                for (int i = 0; i < leg.annotation().congestion().size(); i++) {
                    // Segment i spans the leg's coordinates i and i+1, which follow the earlier
                    // legs' ones in the route. It is only built when the route has them.
                    if ((offset + leg.annotation().congestion().size() + 1) <= lineString.getCoordinates().size()) {
                        double[] startCoord = lineString.getCoordinates().get(offset + i).getCoordinates();
                        double[] endCoord = lineString.getCoordinates().get(offset + i + 1).getCoordinates();
                        List<Position> points = new LinkedList<>();

                        points.add(Position.fromLngLat(startCoord[0], startCoord[1]));
                        points.add(Position.fromLngLat(endCoord[0], endCoord[1]));
                        LineString congestionLineString = LineString.fromCoordinates(points);
                        feature = Feature.fromGeometry(congestionLineString);
                        feature.addStringProperty("congestion", leg.annotation().congestion().get(i));
                        feature.addStringProperty("source", source);
                        feature.addNumberProperty("index", index);
                        features.add(feature);

                    }
                }
                // The next leg's first segment starts where this leg's last one ended.
                offset += leg.annotation().congestion().size();
            } else {
                Feature feature = Feature.fromGeometry(lineString);
                features.add(feature);
            }
        }
    }

    /**
     * Requests a route between two points for startNavigation; the response goes to onResponse. It
     * clears drawn routes first and resets both point lists to the new pair. A blank profile, or
     * "driving", requests "driving-traffic", since there are only two points; other profiles pass
     * through.
     */
    private void getRoute(Point origin, Point destination, Float bearing) {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            ArrayList<Point> np = new ArrayList<>();
            np.add(origin);
            np.add(destination);
            this.clearRoutes();
            this.points = np;
            pointsOriginal = np;
            PreferenceHelper pf = PreferenceHelper.getInstance(mainActivity.getApplicationContext());
            String voiceUnits = "metric";
            switch (pf.getUnitSettings()) {
                case 0:
                case 1:
                    voiceUnits = "metric";
                    break;
                case 2:
                    voiceUnits = "imperial";
                    break;
            }
            this.navProfile = pf.getStringSettingsValue("nav_profile");
            String navProfileString = this.navProfile;
            if (navProfileString.trim().equals("")) {
                navProfileString = "driving-traffic";
            } else if (navProfileString.trim().equals("driving")) {
                navProfileString = (np.size()<=3)?"driving-traffic":"driving";
            }
            // With a bearing the origin is constrained to it with a 90-degree tolerance; a null
            // bearing leaves the origin unconstrained.
            Double d = (bearing == null) ? null : Double.valueOf(bearing);
            NavigationRoute.Builder nr = NavigationRoute.builder()
                    .origin(origin, d, Double.valueOf(90))
                    .destination(destination)
                    .alternatives(true)
                    .voiceUnits(voiceUnits)
                    .language(this.currentLocale)
                    .profile(navProfileString)
                    .accessToken(Mapbox.getAccessToken());
            // Each road type whose setting is off is excluded from the request.
            if (!pf.getBooleanSettingsValueTrue("toll_allowed"))
                nr.exclude("toll");
            if (!pf.getBooleanSettingsValueTrue("motorway_allowed"))
                nr.exclude("motorway");
            if (!pf.getBooleanSettingsValueTrue("ferry_allowed"))
                nr.exclude("ferry");
            if (!pf.getBooleanSettingsValueTrue("tunnel_allowed"))
                nr.exclude("tunnel");
            if (!pf.getBooleanSettingsValueTrue("restricted_allowed"))
                nr.exclude("restricted");
            nr.build().getRoute(this);
        }
    }

    public void getRoute(ArrayList<Point> points, Float bearing) {
        this.getRoute(points, bearing, false);
    }


    /**
     * Requests a route through all points, with inner points as waypoints. A reroute goes to
     * onResponse; a preview forwards the response and the stop list to navigationFragmentListener,
     * without changing routes. A blank or "driving" profile requests "driving-traffic" for up to
     * three points and "driving" for more; other profiles pass through.
     */
    public void getRoute(ArrayList<Point> points, Float bearing, boolean reroute) {
        MainActivity mainActivity = this.mainActivity.get();
        if (mainActivity != null) {
            // Fewer than two points cannot form a request; a reroute then resumes tracking and
            // restores the sheet, while a preview does nothing.
            if (points.size() < 2) {
                if (reroute) {
                    this.tracking = true;
                    isReRouting = false;
                    this.silentReroute = false;
                    if (navigationSheetFragment.currentSheet.equals(NavigationSheetFragment.SHEET.REROUTING)) {
                        navigationSheetFragment.currentSheet = NavigationSheetFragment.SHEET.OVERALL;
                        navigationSheetFragment.toggleSheet();
                        mainActivity.navigationBottomButtons.setColor(R.color.lr_navigation_info_00893a_dark);
                    }
                }
            } else {
            this.points = points;
            ArrayList<LatLng> latLngList = new ArrayList<>();
            PreferenceHelper pf = PreferenceHelper.getInstance(mainActivity.getApplicationContext());
            String voiceUnits = "metric";
            switch (pf.getUnitSettings()) {
                case 0:
                case 1:
                    voiceUnits = "metric";
                    break;
                case 2:
                    voiceUnits = "imperial";
                    break;
            }
            // The setting is re-read on every request, so a profile change takes effect on the
            // next reroute.
            this.navProfile = pf.getStringSettingsValue("nav_profile");
            String navProfileString = this.navProfile;
            if (navProfileString.trim().equals("")) {
                navProfileString = (points.size()<=3)?"driving-traffic":"driving";
            } else if (navProfileString.trim().equals("driving")) {
                navProfileString = (points.size()<=3)?"driving-traffic":"driving";
            }
            NavigationRoute.Builder builder = NavigationRoute.builder()
                    .origin(points.get(0), (bearing == null) ? null : bearing.doubleValue(), Double.valueOf(90))
                    .destination(points.get(points.size() - 1))
                    .alternatives(true)
                    .voiceUnits(voiceUnits)
                    .language(this.currentLocale)
                    .profile(navProfileString)
                    .accessToken(Mapbox.getAccessToken());
            latLngList.add(new LatLng(points.get(0).latitude(), points.get(0).longitude()));
            // The first and last points become origin and destination, so only inner points are
            // added as waypoints.
            for (int x = 1; x < points.size() - 1; x++) {
                builder.addWaypoint(points.get(x));
                latLngList.add(new LatLng(points.get(x).latitude(), points.get(x).longitude()));
            }
            latLngList.add(new LatLng(points.get(points.size() - 1).latitude(), points.get(points.size() - 1).longitude()));
            if (!pf.getBooleanSettingsValueTrue("toll_allowed"))
                builder.exclude("toll");
            if (!pf.getBooleanSettingsValueTrue("motorway_allowed"))
                builder.exclude("motorway");
            if (!pf.getBooleanSettingsValueTrue("ferry_allowed"))
                builder.exclude("ferry");
            if (!pf.getBooleanSettingsValueTrue("tunnel_allowed"))
                builder.exclude("tunnel");
            if (!pf.getBooleanSettingsValueTrue("restricted_allowed"))
                builder.exclude("restricted");
            // A reroute stops tracking until its response or failure and blocks further reroutes
            // through isReRouting.
            if (reroute) {
                this.isReRouting = true;
                this.tracking = false;
                builder.build().getRoute(this);
            } else {
                // A preview resets pointsOriginal to the new stops; failures of preview requests
                // are ignored.
                pointsOriginal = points;
                builder.build().getRoute(new Callback<DirectionsResponse>() {
                    @Override
                    public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {

                        if (navigationFragmentListener != null) {
                            navigationFragmentListener.onRoutesResponse(response, latLngList);
                        }
                    }

                    @Override
                    public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {

                    }
                });
            }
            }
        }
    }

    /**
     * Decides whether the snapped location has left the route by comparing it with the raw GPS
     * fix, first by distance and then by bearing. It also sets tracking: true when they agree,
     * false on divergence. A bearing divergence has to repeat on two checks in a row before it
     * counts.
     */
    public boolean isOffroute(Location location) {
        // Precedence makes this "slower than 0.5 m/s with tracking locked, or mock mode", and
        // either case reports on-route without updating any state.
        if ((location.getSpeed() < 0.5) && !this.trackingUnlocked||this.mockMode)
            return false;
        // During a silent reroute checks are spaced at least 3 s apart; after that
        // checkCurrentPoint is cleared so the next reroute response is applied.
        if (dtReroute > 0 && silentReroute) {
            long dtRerouteElapse = System.currentTimeMillis() - dtReroute;
            if (dtRerouteElapse < 3000)
                return false;
            else
                checkCurrentPoint = false;
        }

        dtReroute = System.currentTimeMillis();
        // Within the first 1000 ms after the trip start time nothing is reported off-route.
        if (startTime != null && (dtReroute - startTime.getTimeInMillis()) < (2 * 500))
            return false;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        Position currentPosition = Position.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
        Position gpsPosition = currentPosition;
        if (gpsLocation != null) {
            gpsPosition = Position.fromLngLat(gpsLocation.getLongitude(), gpsLocation.getLatitude());
        }


        // The allowed gap between snapped and raw positions shrinks with speed: 50 m, 35 m, 24 m
        // and 18 m by band, 35 m without a raw fix, and 15 m whenever tracking is unlocked.
        double breakDistance = 35;
        if (gpsLocation != null) {
            switch (currentSpeedRange(gpsLocation.getSpeed())) {
                case ZERO_TWENTY:
                    breakDistance = 50.00;
                    break;
                case TWENTY_FORTY:
                    breakDistance = 35.00;
                    break;
                case FORTY_EIGHTY:
                    breakDistance = 24.00;
                    break;
                case ABOVE_NINETY:
                    breakDistance = 18.00;
                    break;
            }
        }
        if (this.trackingUnlocked)
            breakDistance = 15.00;

        // A gap beyond that distance is off-route only while the raw fix moves faster than 0.75
        // m/s, which avoids reroutes from drift while standing.
        if (TurfMeasurement.distance(currentPosition, gpsPosition, "meters") > breakDistance && gpsLocation != null && gpsLocation.getSpeed() > 0.75) {
            this.parallelCount = 0;
            this.tracking = false;
            return true;
        } else {
            // Above 4 m/s the bearings are compared too, with a tolerance of 135, 70, 45 or 25
            // degrees by speed band; at 15 m/s, for example, more than 45 degrees counts as
            // divergence.
            if (gpsLocation != null && gpsLocation.getSpeed() > 4) {
                double bCheck = 65.00;
                switch (currentSpeedRange(gpsLocation.getSpeed())) {
                    case ZERO_TWENTY:
                        bCheck = 135;
                        break;
                    case TWENTY_FORTY:
                        bCheck = 70;
                        break;
                    case FORTY_EIGHTY:
                        bCheck = 45;
                        break;
                    case ABOVE_NINETY:
                        bCheck = 25;
                        break;
                }
                // A second divergence in a row reports off-route; the first one only counts it and
                // suspends tracking for this update.
                if (GeoUtils.shortestAngle(location.getBearing(), gpsLocation.getBearing()) > bCheck && this.parallelCount > 0) {
                    this.parallelCount = 0;
                    this.tracking = false;
                    return true;
                } else if (GeoUtils.shortestAngle(location.getBearing(), gpsLocation.getBearing()) > bCheck) {
                    this.parallelCount++;
                    this.tracking = false;
                    return false;
                }
            }
        }
        // Agreement clears the counter, resumes tracking and ends any silent-reroute spacing.
        this.parallelCount = 0;
        this.tracking = true;
        this.silentReroute = false;
        return false;
    }
}
