/*
 * Hosts a Mapbox map view and drives both its display and its user input. getMapAsync leads to
 * onMapReady and onMapLoaded, which build the traffic and building plugins, the camera listeners,
 * the LocationLayer and Camera, and one GeoJSON source, bitmap image and symbol layer per marker
 * kind. Callers push lists of SearchResultMarkerInfo through setLayerSource, which turns them into
 * point features. Taps are hit-tested against those marker layers and the style's POI layers, then
 * passed to MapFragmentListener. Camera events update the car and arrow opacity, the debug readout
 * and the scroll state. Most methods use map, camera and locationLayer, so they need onMapLoaded
 * to have run first.
 */
package com.selsatec.app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.util.PreferenceHelper;
import com.selsatec.app.util.WordUtils;
import com.mapbox.androidsdk.plugins.building.BuildingPlugin;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.plugins.traffic.TrafficPlugin;
import com.mapbox.mapboxsdk.style.layers.SelsaTecHorizon;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Besides the Mapbox camera, click, fling and scroll listeners, the fragment is also a
 * Camera.CameraListener. Camera reports its moves through onCameraMoved, and onMapLoaded registers
 * the fragment with that Camera.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback,
		MapboxMap.OnCameraMoveListener, MapboxMap.OnCameraIdleListener, MapboxMap.OnCameraMoveCanceledListener,
		MapboxMap.OnCameraMoveStartedListener, MapboxMap.OnFlingListener, MapboxMap.OnMapClickListener,
		MapboxMap.OnMapLongClickListener, MapboxMap.OnScrollListener,
		Camera.CameraListener {
	
	/**
	 * Callbacks the fragment makes to its host. From this class, onMapReady fires once the map and
	 * its layers are set up. onMapClick carries the tapped marker or POI, and onEmptyClick fires
	 * when nothing usable was hit. onScrollEnd fires when a user-driven camera move settles,
	 * onScroll fires on each scroll step, and onStyleChanged fires after setStyleUrl reloads the
	 * markers.
	 */
	public interface MapFragmentListener {
		void onMapReady();
		void setMode(boolean resumeNavigation);
		void onMapLongClick(LatLng latLng);
		void onMapClick(SearchResultMarkerInfo item);
		void onEmptyClick(LatLng latLng);
		void onScrollEnd();
		void onScroll();
		void onCameraMove();
		void onStyleChanged();
		void onCompassPressed();
	}

	/**
	 * Street label. setStreetName writes it, the show and hide methods fade it, and
	 * adjustStreetNamePosition positions it from the camera padding.
	 */
	TextView txtStreetName;
	ImageView imCompass;
	View view;
	public MapView mapView;
	public MapboxMap map;
	// Volatile: MainActivity's start-up thread polls them in a loop.
	public volatile Camera camera;
	/**
	 * Holds the car, arrow and pulse layers that setCarAndArrowOpacity fades and recolours as the
	 * zoom changes.
	 */
	public volatile LocationLayer locationLayer;
	public BuildingPlugin buildingPlugin;
	public TrafficPlugin trafficPlugin;
	SelsaTecHorizon selsaTecHorizon;

	/**
	 * Debug readout fields. They are bound in onViewCreated and filled by updateDebugValues only
	 * while debugEnabled is true.
	 */
	TextView debug_lat, debug_lon, debug_bearing, debug_tilt, debug_zoom, debug_fps;
	/**
	 * Weak, so the fragment does not keep the activity alive once the activity is gone.
	 */
	WeakReference<MainActivity> mainActivity;
	/**
	 * ARGB colour that onMapLoaded applies to buildingPlugin.
	 */
	int buildingColor = 0xFFCCCCCC;
	/**
	 * Remembered visibility. A setter call made before the map is ready only stores the flag, and
	 * onMapLoaded applies it when it creates the plugin.
	 */
	boolean trafficVisible = true;
	public boolean initializedLocation = false;
	boolean buildingVisible = true;
	/**
	 * Read in onCreateView from the "performance_mode" setting, with 1 as the default when the
	 * setting is absent.
	 */
	int performanceMode = 1;
	MapFragmentListener mapFragmentListener;
	/**
	 * Set on each scroll step in onScroll and cleared in onCameraIdle.
	 */
	boolean isScrolling = false;
	/**
	 * Latest frame rate from the map's fps listener, shown in the debug readout.
	 */
	double fps = 0.0;
	boolean debugEnabled = false;
	/**
	 * Minimum gap in milliseconds between debug readout refreshes. With 100 the readout changes at
	 * most about ten times a second.
	 */
	long hz10 = 100;
	/**
	 * Time of the last debug refresh, in System.currentTimeMillis units. It starts at 0, so the
	 * first refresh always passes the throttle.
	 */
	long lasthz = 0;
	/**
	 * autoTransition takes its own hd parameter, which hides this field inside that method.
	 */
	boolean hd = false;
	/**
	 * Picks day or night drawables when marker images and icons are built. The flag is read at
	 * build time, so images already added keep their variant until they are added again.
	 */
	boolean nightMode = false;

	PreferenceHelper preferenceHelper;
	Timer scrollDelay;
	LinearLayout debug_info_layout;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_map, container, false);
		preferenceHelper = PreferenceHelper.getInstance(getContext());

		imCompass = (ImageView) view.findViewById(R.id.imCompass);

		// check map performance settings
		performanceMode = preferenceHelper.getIntSettingsValue("performance_mode", 1);

		// setup mapview component
		mapView = (MapView) view.findViewById(R.id.mapView);

		// The style URL is set on the view before initMapbox asks for the map.
		mapView.setStyleUrl("http://maps.example/dayhd.json");

		// init/setup street name component
		txtStreetName = (TextView) view.findViewById(R.id.txtStreet);

		return view;

	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The MapView needs each lifecycle call forwarded to it. This is the first one, and the
		// overrides further down forward the rest.
		mapView.onCreate(savedInstanceState);

		// setup debugging values
		debug_info_layout = (LinearLayout) view.findViewById(R.id.debug_info_layout);
		// The readout starts hidden unless debugging was turned on before the view was created.
		// setDebugEnabled can change this later.
		if(!debugEnabled)
			debug_info_layout.setVisibility(View.GONE);

		debug_lat = (TextView) view.findViewById(R.id.debug_latitude);
		debug_lon = (TextView) view.findViewById(R.id.debug_longitude);
		debug_bearing = (TextView) view.findViewById(R.id.debug_bearing);
		debug_tilt = (TextView) view.findViewById(R.id.debug_tilt);
		debug_zoom = (TextView) view.findViewById(R.id.debug_zoom);
		debug_fps = (TextView) view.findViewById(R.id.debug_fps);

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// PipMapFragment instances skip the automatic map request here. They also skip the camera
		// and click listeners in onMapLoaded and the street label layout.
		if (!(this instanceof PipMapFragment)) {
			initMapbox();
		}
	}

	public void initMapbox() {
		// onMapReady arrives later as a callback. Until it does, map, camera and locationLayer are
		// null, and the methods that dereference them will throw.
		mapView.getMapAsync(this);
	}

	public int getMarkerIncidentWidth() {
		// Returns a fixed raw pixel count. The getters below read dimension resources instead, and
		// those scale with screen density.
		return 29;
	}
	public int getMarkerIncidentHeight() {
		return 98;
	}
	public int getMarkerIncidentWidth2() {
		// getDimensionPixelOffset converts the dimension to whole pixels by truncating it. These
		// sizes become the bitmap sizes passed to convertToBitmap.
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_30);
	}
	public int getMarkerIncidentHeight2() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_72);
	}

	public int getFavouriteMarkerWidth() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_28);
	}
	public int getFavouriteMarkerTipHeight() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_76);
	}

	public int getMarkerWidth() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_38);
	}

	public int getMarkerHeight() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_51);
	}

	public int getMarkerWidthNew() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_28);
	}

	public int getMarkerHeightNew() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_40);
	}

	public int getMarkerHeightTipNew() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_80);
	}

	public int getMarkerWidthTipNew() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_2);
	}
	public int getMarkerTipHeight() {
		return getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_102);
	}

	/**
	 * The SOURCE names are final and initialised with literals, which makes them compile-time
	 * constants. That is what lets setLayerSource use them as switch labels.
	 */
	final String SEARCH_RESULT_SELECTED_MARKER_SOURCE = "SEARCH_RESULT_SELECTED_MARKER_SOURCE";
	String SEARCH_RESULT_SELECTED_MARKER_IMAGE = "SEARCH_RESULT_SELECTED_MARKER_IMAGE";
	String SEARCH_RESULT_SELECTED_MARKER_LAYER = "SEARCH_RESULT_SELECTED_MARKER_LAYER";

	final String SEARCH_RESULT_GROUP_MARKER_SOURCE = "SEARCH_RESULT_GROUP_MARKER_SOURCE";
	String SEARCH_RESULT_GROUP_MARKER_IMAGE = "SEARCH_RESULT_GROUP_MARKER_IMAGE";
	String SEARCH_RESULT_GROUP_MARKER_LAYER = "SEARCH_RESULT_GROUP_MARKER_LAYER";

	final String FAVOURITE_MARKER_SOURCE = "FAVOURITE_MARKER_SOURCE";
	String FAVOURITE_MARKER_IMAGE = "FAVOURITE_MARKER_IMAGE";
	String FAVOURITE_MARKER_LAYER = "FAVOURITE_MARKER_LAYER";

	final String ROUTE_START_MARKER_SOURCE = "ROUTE_START_MARKER_SOURCE";
	String ROUTE_START_MARKER_IMAGE = "ROUTE_START_MARKER_IMAGE";
	String ROUTE_START_MARKER_LAYER = "ROUTE_START_MARKER_LAYER";

	final String ROUTE_STOP_A_MARKER_SOURCE = "ROUTE_STOP_A_MARKER_SOURCE";
	String ROUTE_STOP_A_MARKER_IMAGE = "ROUTE_STOP_A_MARKER_IMAGE";
	String ROUTE_STOP_A_MARKER_LAYER = "ROUTE_STOP_A_MARKER_LAYER";

	final String ROUTE_STOP_B_MARKER_SOURCE = "ROUTE_STOP_B_MARKER_SOURCE";
	String ROUTE_STOP_B_MARKER_IMAGE = "ROUTE_STOP_B_MARKER_IMAGE";
	String ROUTE_STOP_B_MARKER_LAYER = "ROUTE_STOP_B_MARKER_LAYER";

	final String ROUTE_END_MARKER_SOURCE = "ROUTE_END_MARKER_SOURCE";
	String ROUTE_END_MARKER_IMAGE = "ROUTE_END_MARKER_IMAGE";
	String ROUTE_END_MARKER_LAYER = "ROUTE_END_MARKER_LAYER";

	final String HOME_MARKER_SOURCE = "HOME_MARKER_SOURCE";
	String HOME_MARKER_IMAGE = "HOME_MARKER_IMAGE";
	String HOME_MARKER_LAYER = "HOME_MARKER_LAYER";

	final String WORK_MARKER_SOURCE = "WORK_MARKER_SOURCE";
	String WORK_MARKER_IMAGE = "WORK_MARKER_IMAGE";
	String WORK_MARKER_LAYER = "WORK_MARKER_LAYER";

	// incidents
	final String INCIDENT_ACCIDENT_MARKER_SOURCE = "INCIDENT_ACCIDENT_MARKER_SOURCE";
	String INCIDENT_ACCIDENT_MARKER_LAYER = "INCIDENT_ACCIDENT_MARKER_LAYER";
	String INCIDENT_ACCIDENT_MARKER_IMAGE = "INCIDENT_ACCIDENT_MARKER_IMAGE";

	final String INCIDENT_ROAD_WORK_MARKER_SOURCE = "INCIDENT_ROAD_WORK_MARKER_SOURCE";
	String INCIDENT_ROAD_WORK_MARKER_LAYER = "INCIDENT_ROAD_WORK_MARKER_LAYER";
	String INCIDENT_ROAD_WORK_MARKER_IMAGE = "INCIDENT_ROAD_WORK_MARKER_IMAGE";

	final String INCIDENT_POLICE_MARKER_SOURCE = "INCIDENT_POLICE_MARKER_SOURCE";
	String INCIDENT_POLICE_MARKER_LAYER = "INCIDENT_POLICE_MARKER_LAYER";
	String INCIDENT_POLICE_MARKER_IMAGE = "INCIDENT_POLICE_MARKER_IMAGE";

	/**
	 * Registers an empty GeoJsonSource under each of the twelve marker source names. A layer
	 * refers to its source by id, so the sources have to exist before initMarkers adds the layers.
	 * They stay empty until setLayerSource fills them.
	 */
	public void addMarkerSources() {
		// SOURCE
		map.addSource(new GeoJsonSource(SEARCH_RESULT_SELECTED_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(FAVOURITE_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(HOME_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(WORK_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(ROUTE_START_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(ROUTE_STOP_A_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(ROUTE_STOP_B_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(ROUTE_END_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(SEARCH_RESULT_GROUP_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(INCIDENT_ACCIDENT_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(INCIDENT_ROAD_WORK_MARKER_SOURCE));
		map.addSource(new GeoJsonSource(INCIDENT_POLICE_MARKER_SOURCE));
	}

	/**
	 * Adds the source, image and symbol layer for one marker kind in a single step, with the same
	 * image and size as the matching block in initMarkers. setLayerSource calls this when the
	 * source is missing. The source comes first because the layer names it.
	 */
	void _addSRSMS() {
		// SOURCE
		map.addSource(new GeoJsonSource(SEARCH_RESULT_SELECTED_MARKER_SOURCE));
		// The day or night artwork is chosen from nightMode at the moment this runs.
		int d = (nightMode) ? R.drawable.ic_genericartboard_1_tip_night : R.drawable.ic_genericartboard_1_tip;
		map.addImage(SEARCH_RESULT_SELECTED_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(d, getContext().getTheme()), getMarkerIncidentWidth(), getMarkerHeightTipNew()));
		map.addLayer(new SymbolLayer(SEARCH_RESULT_SELECTED_MARKER_LAYER, SEARCH_RESULT_SELECTED_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(SEARCH_RESULT_SELECTED_MARKER_IMAGE)
		));
	}

	/**
	 * Same pattern as _addSRSMS for the favourite kind, sized by the favourite width and favourite
	 * tip height.
	 */
	void _addFMS() {
		map.addSource(new GeoJsonSource(FAVOURITE_MARKER_SOURCE));
		map.addImage(FAVOURITE_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_favourite_tip, getContext().getTheme()), getFavouriteMarkerWidth(), getFavouriteMarkerTipHeight()));
		map.addLayer(new SymbolLayer(FAVOURITE_MARKER_LAYER, FAVOURITE_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(FAVOURITE_MARKER_IMAGE))
		);
	}

	/**
	 * Home, work and the four route kinds all share getMarkerWidth and getMarkerTipHeight. Only
	 * the drawable differs between them.
	 */
	void _addHMS() {
		map.addSource(new GeoJsonSource(HOME_MARKER_SOURCE));
		map.addImage(HOME_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_home_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(HOME_MARKER_LAYER, HOME_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(HOME_MARKER_IMAGE)
		));
	}

	void _addWMS() {
		map.addSource(new GeoJsonSource(WORK_MARKER_SOURCE));
		map.addImage(WORK_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_work_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(WORK_MARKER_LAYER, WORK_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(WORK_MARKER_IMAGE))
		);
	}

	void _addRSMS() {
		map.addSource(new GeoJsonSource(ROUTE_START_MARKER_SOURCE));
		map.addImage(ROUTE_START_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_route_marker_start_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(ROUTE_START_MARKER_LAYER, ROUTE_START_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(ROUTE_START_MARKER_IMAGE))
		);
	}

	void _addRSAMS() {
		map.addSource(new GeoJsonSource(ROUTE_STOP_A_MARKER_SOURCE));
		map.addImage(ROUTE_STOP_A_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_route_marker_a_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(ROUTE_STOP_A_MARKER_LAYER, ROUTE_STOP_A_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(ROUTE_STOP_A_MARKER_IMAGE))
		);
	}

	void _addRSBMS() {
		map.addSource(new GeoJsonSource(ROUTE_STOP_B_MARKER_SOURCE));
		map.addImage(ROUTE_STOP_B_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_route_marker_b_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(ROUTE_STOP_B_MARKER_LAYER, ROUTE_STOP_B_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(ROUTE_STOP_B_MARKER_IMAGE))
		);
	}

	void _addREMS() {
		map.addSource(new GeoJsonSource(ROUTE_END_MARKER_SOURCE));
		map.addImage(ROUTE_END_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_route_marker_end_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(ROUTE_END_MARKER_LAYER, ROUTE_END_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(ROUTE_END_MARKER_IMAGE))
		);
	}

	/**
	 * Uses the same artwork as the selected search marker, but with getFavouriteMarkerWidth
	 * instead of the fixed 29-pixel width.
	 */
	void _addSRGMS() {
		// SOURCE
		map.addSource(new GeoJsonSource(SEARCH_RESULT_GROUP_MARKER_SOURCE));
		int d = (nightMode) ? R.drawable.ic_genericartboard_1_tip_night : R.drawable.ic_genericartboard_1_tip;
		map.addImage(SEARCH_RESULT_GROUP_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(d, getContext().getTheme()), getFavouriteMarkerWidth(), getMarkerHeightTipNew()));
		map.addLayer(new SymbolLayer(SEARCH_RESULT_GROUP_MARKER_LAYER, SEARCH_RESULT_GROUP_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(SEARCH_RESULT_GROUP_MARKER_IMAGE)
		));
	}

	/**
	 * The three incident kinds share the getMarkerIncidentWidth2 and getMarkerIncidentHeight2
	 * size.
	 */
	void _addIAMS() {
		map.addSource(new GeoJsonSource(INCIDENT_ACCIDENT_MARKER_SOURCE));
		map.addImage(INCIDENT_ACCIDENT_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_incident_accident_tip, getContext().getTheme()), getMarkerIncidentWidth2(), getMarkerIncidentHeight2()));
		map.addLayer(new SymbolLayer(INCIDENT_ACCIDENT_MARKER_LAYER, INCIDENT_ACCIDENT_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(INCIDENT_ACCIDENT_MARKER_IMAGE))
		);
	}

	void _addIRWMS() {
		map.addSource(new GeoJsonSource(INCIDENT_ROAD_WORK_MARKER_SOURCE));
		map.addImage(INCIDENT_ROAD_WORK_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_incident_road_tip, getContext().getTheme()), getMarkerIncidentWidth2(), getMarkerIncidentHeight2()));
		map.addLayer(new SymbolLayer(INCIDENT_ROAD_WORK_MARKER_LAYER, INCIDENT_ROAD_WORK_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(INCIDENT_ROAD_WORK_MARKER_IMAGE))
		);
	}

	void _addIPMS() {
		map.addSource(new GeoJsonSource(INCIDENT_POLICE_MARKER_SOURCE));
		map.addImage(INCIDENT_POLICE_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_incident_police_tip, getContext().getTheme()), getMarkerIncidentWidth2(), getMarkerIncidentHeight2()));
		map.addLayer(new SymbolLayer(INCIDENT_POLICE_MARKER_LAYER, INCIDENT_POLICE_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(INCIDENT_POLICE_MARKER_IMAGE))
		);
	}

	/**
	 * Builds every marker source, image and layer for the current style. The sources come first
	 * because each SymbolLayer names its source. Layers added later draw above earlier ones, so
	 * route markers added last draw on top of search, incident, favourite, home and work markers.
	 */
	public void initMarkers() {
		addMarkerSources();
		// search result marker selected
		int d = (nightMode) ? R.drawable.ic_genericartboard_1_tip_night : R.drawable.ic_genericartboard_1_tip;
		map.addImage(SEARCH_RESULT_SELECTED_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(d, getContext().getTheme()), getMarkerIncidentWidth(), getMarkerHeightTipNew()));
		map.addLayer(new SymbolLayer(SEARCH_RESULT_SELECTED_MARKER_LAYER, SEARCH_RESULT_SELECTED_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(SEARCH_RESULT_SELECTED_MARKER_IMAGE)
		));

		// search result marker group
		d = (nightMode) ? R.drawable.ic_genericartboard_1_tip_night : R.drawable.ic_genericartboard_1_tip;
		// The group marker is drawn with getFavouriteMarkerWidth, which makes it a different width
		// from the selected marker built just above.
		map.addImage(SEARCH_RESULT_GROUP_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(d, getContext().getTheme()), getFavouriteMarkerWidth(), getMarkerHeightTipNew()));
		map.addLayer(new SymbolLayer(SEARCH_RESULT_GROUP_MARKER_LAYER, SEARCH_RESULT_GROUP_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(SEARCH_RESULT_GROUP_MARKER_IMAGE)
		));

		// incident accident
		map.addImage(INCIDENT_ACCIDENT_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_incident_accident_tip, getContext().getTheme()), getMarkerIncidentWidth2(), getMarkerIncidentHeight2()));
		map.addLayer(new SymbolLayer(INCIDENT_ACCIDENT_MARKER_LAYER, INCIDENT_ACCIDENT_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(INCIDENT_ACCIDENT_MARKER_IMAGE))
		);

		// incident road work
		map.addImage(INCIDENT_ROAD_WORK_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_incident_road_tip, getContext().getTheme()), getMarkerIncidentWidth2(), getMarkerIncidentHeight2()));
		map.addLayer(new SymbolLayer(INCIDENT_ROAD_WORK_MARKER_LAYER, INCIDENT_ROAD_WORK_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(INCIDENT_ROAD_WORK_MARKER_IMAGE))
		);

		// incident police
		map.addImage(INCIDENT_POLICE_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_incident_police_tip, getContext().getTheme()), getMarkerIncidentWidth2(), getMarkerIncidentHeight2()));
		map.addLayer(new SymbolLayer(INCIDENT_POLICE_MARKER_LAYER, INCIDENT_POLICE_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(INCIDENT_POLICE_MARKER_IMAGE))
		);

		// Favourite marker
		map.addImage(FAVOURITE_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_favourite_tip, getContext().getTheme()), getFavouriteMarkerWidth(), getFavouriteMarkerTipHeight()));
		// The favourite, home and work blocks below match _addFMS, _addHMS and _addWMS. A change
		// to one copy needs the same change in the other.
		map.addLayer(new SymbolLayer(FAVOURITE_MARKER_LAYER, FAVOURITE_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(FAVOURITE_MARKER_IMAGE))
		);

		// Home marker
		map.addImage(HOME_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_home_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(HOME_MARKER_LAYER, HOME_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(HOME_MARKER_IMAGE))
		);

		// Work marker
		map.addImage(WORK_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_marker_work_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(WORK_MARKER_LAYER, WORK_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(WORK_MARKER_IMAGE))
		);

		// Route Start marker
		map.addImage(ROUTE_START_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_route_marker_start_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(ROUTE_START_MARKER_LAYER, ROUTE_START_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(ROUTE_START_MARKER_IMAGE))
		);
		// Route Stop A marker
		map.addImage(ROUTE_STOP_A_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_route_marker_a_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(ROUTE_STOP_A_MARKER_LAYER, ROUTE_STOP_A_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(ROUTE_STOP_A_MARKER_IMAGE))
		);
		// Route Stop B marker
		map.addImage(ROUTE_STOP_B_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_route_marker_b_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(ROUTE_STOP_B_MARKER_LAYER, ROUTE_STOP_B_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(ROUTE_STOP_B_MARKER_IMAGE))
		);
		// Route Stop End marker
		map.addImage(ROUTE_END_MARKER_IMAGE,  convertToBitmap(getResources().getDrawable(R.drawable.ic_route_marker_end_tip, getContext().getTheme()), getMarkerWidth(), getMarkerTipHeight()));
		map.addLayer(new SymbolLayer(ROUTE_END_MARKER_LAYER, ROUTE_END_MARKER_SOURCE).withProperties(
				PropertyFactory.iconImage(ROUTE_END_MARKER_IMAGE))
		);
	}

	/**
	 * Passing an empty list makes setLayerSource replace the source's data with an empty feature
	 * collection, which removes every marker in that layer.
	 */
	public void clearSearchMarkers() {
		setLayerSource(SEARCH_RESULT_SELECTED_MARKER_SOURCE, new ArrayList<SearchResultMarkerInfo>());
		setLayerSource(SEARCH_RESULT_GROUP_MARKER_SOURCE, new ArrayList<SearchResultMarkerInfo>());
	}

	/**
	 * Empties the four route marker sources. The images and layers stay in place, so a later
	 * setLayerSource call shows markers again.
	 */
	public void clearNavMarkers() {
		setLayerSource(ROUTE_START_MARKER_SOURCE, new ArrayList<SearchResultMarkerInfo>());
		setLayerSource(ROUTE_STOP_A_MARKER_SOURCE, new ArrayList<SearchResultMarkerInfo>());
		setLayerSource(ROUTE_STOP_B_MARKER_SOURCE, new ArrayList<SearchResultMarkerInfo>());
		setLayerSource(ROUTE_END_MARKER_SOURCE, new ArrayList<SearchResultMarkerInfo>());
	}

	/**
	 * Replaces every feature in the named source with one point per item, and returns false when
	 * there is no map or when any step throws. If the source is missing, the switch builds it with
	 * its image and layer first. An empty list clears the markers. Each call rebuilds the whole
	 * collection, so it is not meant for adding a single marker.
	 */
	public boolean setLayerSource(String sourceName, List<SearchResultMarkerInfo> favouriteItems) {

		boolean result = true;
		// Lets callers push markers before onMapReady without a crash. The data is simply not
		// stored.
		if (map == null)
			return false;

		try {
			// The cast assumes that a source with this id is a GeoJsonSource. All twelve marker
			// sources built in this class are.
			GeoJsonSource source = (GeoJsonSource) map.getSource(sourceName);
			if(source == null) {
				// if no source, lets create them
				switch (sourceName) {
					case SEARCH_RESULT_SELECTED_MARKER_SOURCE:
						_addSRSMS();
						break;
					case FAVOURITE_MARKER_SOURCE:
						_addFMS();
						break;
					case HOME_MARKER_SOURCE:
						_addHMS();
						break;
					case WORK_MARKER_SOURCE:
						_addWMS();
						break;
					case ROUTE_START_MARKER_SOURCE:
						_addRSMS();
						break;
					case ROUTE_STOP_A_MARKER_SOURCE:
						_addRSAMS();
						break;
					case ROUTE_STOP_B_MARKER_SOURCE:
						_addRSBMS();
						break;
					case ROUTE_END_MARKER_SOURCE:
						_addREMS();
						break;
					case SEARCH_RESULT_GROUP_MARKER_SOURCE:
						_addSRGMS();
						break;
					case INCIDENT_ACCIDENT_MARKER_SOURCE:
						_addIAMS();
						break;
					case INCIDENT_ROAD_WORK_MARKER_SOURCE:
						_addIRWMS();
						break;
					case INCIDENT_POLICE_MARKER_SOURCE:
						_addIPMS();
						break;
				}
				// Fetched again because the switch only added the source to the map. A name with
				// no matching case leaves source null, so the setGeoJson call below throws and the
				// method returns false.
				source = (GeoJsonSource) map.getSource(sourceName);
			}

			List<Feature> featureList = new ArrayList<Feature>();

			for (SearchResultMarkerInfo item : favouriteItems) {
				// GeoJSON order is longitude first. An item at latitude 45, longitude -75 becomes
				// Position(-75, 45, 0).
				Point point = Point.fromCoordinates(Position.fromCoordinates(item.getLongitude(), item.getLatitude(), 0d));
				// create marker

				Feature feature = Feature.fromGeometry(point);
				// Writes the current time back into the caller's item, so the same item keeps that
				// date on later calls.
				if(item.date == null) item.date = new Date();
				feature.addStringProperty("type", item.type);
				feature.addStringProperty("id", item.id);
				feature.addStringProperty("name", item.name);
				feature.addStringProperty("address", item.address);
				// Copies of the position kept as properties. onMapClick reads the position from
				// the geometry instead.
				feature.addNumberProperty("latitude", point.getCoordinates().getLatitude());
				feature.addNumberProperty("longitude", point.getCoordinates().getLongitude());
				// Stored as Date.toString() text. onMapClick parses it back with its
				// SimpleDateFormat pattern.
				feature.addStringProperty("date", item.date.toString());
				// Stored as a number property, and onMapClick reads it back as a Double.
				feature.addNumberProperty("count", item.count);
				feature.addStringProperty("user_id", item.user_id);
				// A place id from the navigation item wins. The item's own googlePlaceId is used
				// only when it is not blank after trimming, and otherwise the property is left
				// off.
				if (item.navigationItem != null && item.navigationItem.placesResult != null) {
					feature.addStringProperty("google-place-id", item.navigationItem.getPlacesResult().getPlaceId());
				} else if(!item.googlePlaceId.trim().equals("")) {
					feature.addStringProperty("google-place-id", item.googlePlaceId.trim());
				}
				featureList.add(feature);
			}

			// setGeoJson replaces the source's data in one call, so the old features disappear at
			// the same moment the new ones appear.
			FeatureCollection featureCollection = FeatureCollection.fromFeatures(featureList);
			source.setGeoJson(featureCollection);

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Replaces the bitmap registered under this id, so any layer that uses the id as its iconImage
	 * shows the new picture. A null bitmap falls back to the default Mapbox marker drawable. The
	 * parameter is an image id despite its name.
	 */
	public void setLayerImage(String layer, Bitmap bitmap) {
		map.removeImage(layer);

		if (bitmap != null)
			map.addImage(layer, bitmap);
		else
			map.addImage(layer, BitmapFactory.decodeResource(this.getResources(), R.drawable.mapbox_marker_icon_default));
	}

	/**
	 * Renders any drawable into a new ARGB_8888 bitmap of exactly the given size, as the map needs
	 * a Bitmap for addImage. Bitmap.createBitmap rejects a width or height of zero or less.
	 */
	public static Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
		Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		// The bounds cover the whole canvas, so the drawable is stretched to fill the requested
		// size whatever its own size is.
		drawable.setBounds(0, 0, widthPixels, heightPixels);
		drawable.draw(canvas);

		return mutableBitmap;
	}


	@Override
	public void onMapReady(MapboxMap map) {
		this.map = map;
		onMapLoaded();
		if (mapFragmentListener != null) {
			mapFragmentListener.onMapReady();
		}
	}

	/**
	 * Switches the style and rebuilds the markers once the new style has loaded. The host hears
	 * onStyleChanged only after that rebuild.
	 */
	public void setStyleUrl(String url) {
		map.setStyleUrl(url, new MapboxMap.OnStyleLoadedListener() {
			@Override
			public void onStyleLoaded(String s) {
				// Adds the marker images and layers again on the newly loaded style, then applies
				// the car and arrow opacity for the current zoom.
				initMarkers();
				autoScaleArrow();
				if (mapFragmentListener != null)
					mapFragmentListener.onStyleChanged();
			}
		});
	}

	public void onMapLoaded() {
		// Runs once per onMapReady. It creates both plugins with the remembered visibility and
		// colour, wires the listeners, then creates LocationLayer and Camera before any code that
		// reads them.
		trafficPlugin = new TrafficPlugin(mapView, map);
		trafficPlugin.setVisibility(trafficVisible);
		// buildings
		buildingPlugin = new BuildingPlugin(mapView, map, "poi-scalerank1 Swim-Community Centre");
		buildingPlugin.setColor(buildingColor);
		buildingPlugin.setOpacity(0.6f);
		// Buildings appear from zoom 16.75, a little before the 17.5 to 18 band where the car and
		// arrow cross-fade.
		buildingPlugin.setMinZoomLevel(16.75f);
		buildingPlugin.setVisibility(buildingVisible);

		// listen for camera moves
		if (!(this instanceof PipMapFragment)) {
			map.addOnCameraMoveListener(this);
			map.addOnCameraIdleListener(this);
			map.addOnCameraMoveCancelListener(this);
			map.addOnCameraMoveStartedListener(this);
			map.addOnFlingListener(this);
			map.addOnMapClickListener(this);
			map.addOnMapLongClickListener(this);
			map.addOnScrollListener(this);
			// The fps callback only stores the value. updateDebugValues shows it on its next
			// refresh.
			map.setOnFpsChangedListener(new MapboxMap.OnFpsChangedListener() {
				@Override
				public void onFpsChanged(double fpsValue) {
					fps = fpsValue;
				}
			});
		}

		// Both are created here, after the map exists. The next lines depend on them:
		// setCameraListener routes Camera moves to onCameraMoved, and autoScaleArrow reads the
		// camera position and the location layers.
		locationLayer = new LocationLayer(this, null);
		camera = new Camera(this, null);

		// setup listeners
		camera.setCameraListener(this);
		autoScaleArrow();

		// Markers are built last, once the location layer exists. The route markers added by
		// initMarkers therefore sit above any layers created earlier.
		initMarkers();
	}


	public void setMainActivity(MainActivity mainActivity) {
		// Stored weakly, so the fragment does not keep the activity alive after the activity goes
		// away.
		this.mainActivity = new WeakReference<>(mainActivity);
	}

	public boolean isTrafficVisible() {
		return trafficVisible;
	}

	/**
	 * The flag is stored first, so a call made before the plugin exists still takes effect in
	 * onMapLoaded. Any exception from the plugin is swallowed, and the flag keeps the new value.
	 */
	public void setTrafficVisible(boolean trafficVisible) {
		this.trafficVisible = trafficVisible;

		try {
			if (trafficPlugin != null)
				trafficPlugin.setVisibility(trafficVisible);
		} catch (Exception ex) {
		}
	}

	public boolean isBuildingVisible() {
		return buildingVisible;
	}

	/**
	 * Same pattern as setTrafficVisible. The stored flag is applied in onMapLoaded if the plugin
	 * doesn't exist yet.
	 */
	public void setBuildingVisible(boolean buildingVisible) {
		this.buildingVisible = buildingVisible;

		try {
			if (buildingPlugin != null)
				buildingPlugin.setVisibility(buildingVisible);
		} catch (Exception ex) {
		}
	}

	/**
	 * A null name is ignored and the label keeps its old text.
	 */
	public void setStreetName(String streetName) {

		if (streetName != null) {
			// apply cleaning + formatting rules
			streetName = WordUtils.capitalize(streetName.toLowerCase().replace("boulevard", "blvd").replace("avenue", "ave").replace("street", "st").replace("crescent", "cres"));
			txtStreetName.setText(streetName);
		}
	}

	public boolean streetNameVisible() {
		// Only an alpha of exactly 0 counts as hidden. During a fade in either direction the label
		// still reports itself as visible.
		return txtStreetName.getAlpha() == 0 ? false : true;
	}

	public void hideStreetName() {
		// A 300 ms fade that only changes alpha. The view stays laid out and keeps its text.
		txtStreetName.animate().alpha(0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
	}

	public void showStreetName() {
		txtStreetName.animate().alpha(1f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each lifecycle override below forwards the matching call to the MapView, which needs
		// them to manage its rendering and resources.
		mapView.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		mapView.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The MapView belongs to the view inflated in onCreateView, so it is destroyed with the
		// view rather than in onDestroy.
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	public MapFragmentListener getMapFragmentListener() {
		return mapFragmentListener;
	}

	public void setMapFragmentListener(MapFragmentListener mapFragmentListener) {
		this.mapFragmentListener = mapFragmentListener;
	}

	@Override
	public void onCameraIdle() {
		// Acts only after a move this class has seen start. onScrollEnd fires only when the move
		// was not a Camera animation and not a fling. All three flags are reset either way, ready
		// for the next move.
		if (cameraMoving) {
			if (!camera.isCameraRunning() && !isFling) {
				// The map now reflects the user's gesture, so Camera is told to pick up the new
				// map position before the host hears that scrolling ended.
				camera.updateCamera();
				if (mapFragmentListener != null)
					mapFragmentListener.onScrollEnd();

			}
			cameraMoving = false;
			isScrolling = false;
			isFling = false;
		}
	}

	@Override
	public void onCameraMoveCanceled() {

	}

	/**
	 * Set by onCameraMove and onCameraMoveStarted, and cleared by onCameraIdle. It gates the idle
	 * handling, so idles without a preceding move do nothing.
	 */
	boolean cameraMoving = false;
	private class MapState {

	}

	@Override
	public void onCameraMove() {

		if (!cameraMoving) {
			cameraMoving = true;
		}

		updateCompass();
	}

	public void updateCompass() {

	}

	@Override
	public void onCameraMoveStarted(int reason) {

		if (!cameraMoving) {
			cameraMoving = true;
		}
	}

	boolean isFling = false;

	@Override
	public void onFling() {
		isFling = true;
	}

	/**
	 * Applies one Mapbox visibility value, such as Property.VISIBLE or Property.NONE, to each
	 * listed POI layer. A layer that the current style lacks is skipped. The list matches the POI
	 * ids queried in onMapClick, so both need the same edits.
	 */
	public void toggleMapPois(String vis) {
		if (map.getLayer("poi-scalerank1 Fuel") != null) map.getLayer("poi-scalerank1 Fuel").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Hotel") != null) map.getLayer("poi-scalerank1 Hotel").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1-Food-Cafe") != null) map.getLayer("poi-scalerank1-Food-Cafe").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Bank") != null) map.getLayer("poi-scalerank1 Bank").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Fast-Food") != null) map.getLayer("poi-scalerank1 Fast-Food").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Cinema") != null) map.getLayer("poi-scalerank1 Cinema").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Food-Beer") != null) map.getLayer("poi-scalerank1 Food-Beer").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Food") != null) map.getLayer("poi-scalerank1 Food").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Shopping-Alcohol") != null) map.getLayer("poi-scalerank1 Shopping-Alcohol").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Shopping-Clothing") != null) map.getLayer("poi-scalerank1 Shopping-Clothing").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Shopping-Pharmacy") != null) map.getLayer("poi-scalerank1 Shopping-Pharmacy").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Shopping-Grocery") != null) map.getLayer("poi-scalerank1 Shopping-Grocery").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Shopping") != null) map.getLayer("poi-scalerank1 Shopping").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Stadium") != null) map.getLayer("poi-scalerank1 Stadium").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Hospital") != null) map.getLayer("poi-scalerank1 Hospital").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-parks-Park") != null) map.getLayer("poi-parks-Park").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Golf") != null) map.getLayer("poi-scalerank1 Golf").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1-Worship-General") != null) map.getLayer("poi-scalerank1-Worship-General").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1-Worship-Jewish") != null) map.getLayer("poi-scalerank1-Worship-Jewish").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1-Worship-Christian") != null) map.getLayer("poi-scalerank1-Worship-Christian").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1-Worship-Muslim") != null) map.getLayer("poi-scalerank1-Worship-Muslim").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Sport") != null) map.getLayer("poi-scalerank1 Sport").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Business") != null) map.getLayer("poi-scalerank1 Business").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Business Misc.") != null) map.getLayer("poi-scalerank1 Business Misc.").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Zoo") != null) map.getLayer("poi-scalerank1 Zoo").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 School") != null) map.getLayer("poi-scalerank1 School").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 City Hall") != null) map.getLayer("poi-scalerank1 City Hall").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Musuem") != null) map.getLayer("poi-scalerank1 Musuem").setProperties(PropertyFactory.visibility(vis));
		if (map.getLayer("poi-scalerank1 Swim-Community Centre") != null) map.getLayer("poi-scalerank1 Swim-Community Centre").setProperties(PropertyFactory.visibility(vis));
	}

	@Override
	public void onMapClick(@NonNull LatLng latLng) {
		// Hit-tests a screen square around the tap instead of the exact point, so a marker can be
		// tapped without landing exactly on its anchor.
		PointF pixel = map.getProjection().toScreenLocation(latLng);
		RectF rect = new RectF();
		// The square runs 50 pixels each way from the tap. A tap at screen (200, 300) gives left
		// 150, right 250, top 250 and bottom 350.
		rect.bottom = pixel.y + 50f;
		rect.top = pixel.y - 50f;
		rect.right = pixel.x + 50f;
		rect.left = pixel.x - 50f;

		// The query covers the twelve marker layers plus the style's POI layers. Only the first
		// feature in the returned list is used.
		List<Feature> features = map.queryRenderedFeatures(rect,
				HOME_MARKER_LAYER,
				WORK_MARKER_LAYER,
				FAVOURITE_MARKER_LAYER,
				SEARCH_RESULT_GROUP_MARKER_LAYER,
				SEARCH_RESULT_SELECTED_MARKER_LAYER,
				ROUTE_START_MARKER_LAYER,
				ROUTE_STOP_A_MARKER_LAYER,
				ROUTE_STOP_B_MARKER_LAYER,
				ROUTE_END_MARKER_LAYER,
				INCIDENT_ACCIDENT_MARKER_LAYER,
				INCIDENT_POLICE_MARKER_LAYER,
				INCIDENT_ROAD_WORK_MARKER_LAYER,

				"poi-scalerank1 Fuel",
				"poi-scalerank1 Hotel",
				"poi-scalerank1-Food-Cafe",
				"poi-scalerank1 Bank",
				"poi-scalerank1 Fast-Food",
				"poi-scalerank1 Cinema",
				"poi-scalerank1 Food-Beer",
				"poi-scalerank1 Food",
				"poi-scalerank1 Shopping-Alcohol",
				"poi-scalerank1 Shopping-Clothing",
				"poi-scalerank1 Shopping-Pharmacy",
				"poi-scalerank1 Shopping-Grocery",
				"poi-scalerank1 Shopping",
				"poi-scalerank1 Stadium",
				"poi-scalerank1 Hospital",
				"poi-parks-Park",
				"poi-scalerank1 Golf",
				"poi-scalerank1-Worship-General",
				"poi-scalerank1-Worship-Jewish",
				"poi-scalerank1-Worship-Christian",
				"poi-scalerank1-Worship-Muslim",
				"poi-scalerank1 Sport",
				"poi-scalerank1 Business",
				"poi-scalerank1 Business Misc.",
				"poi-scalerank1 Zoo",
				"poi-scalerank1 School",
				"poi-scalerank1 City Hall",
				"poi-scalerank1 Musuem",
				"poi-scalerank1 Swim-Community Centre");

		// Nothing under the finger reaches the host as an empty click with the map coordinate
		// instead.
		if (features.isEmpty()) {
			// Feature not found
			if (mapFragmentListener != null)
				mapFragmentListener.onEmptyClick(latLng);

			return;
		}

		Feature feature = features.get(0);
		// Marker features carry the type that setLayerSource wrote. Style POI features may not,
		// and then type is null.
		String type = feature.getStringProperty("type");
		String place_id = "";
		if (feature.hasProperty("google-place-id") && feature.hasNonNullValueForProperty("google-place-id"))
			place_id = feature.getStringProperty("google-place-id");

		String id = "";
		if (feature.hasProperty("id") && feature.hasNonNullValueForProperty("id"))
			id = feature.getStringProperty("id");

		String user_id = "";
		if (feature.hasProperty("user_id") && feature.hasNonNullValueForProperty("user_id"))
			user_id = feature.getStringProperty("user_id");

		// Marker features store their label under "name". Style POIs may only have "name_en",
		// which is used as the fallback.
		String name = "";
		if (feature.hasProperty("name") && feature.hasNonNullValueForProperty("name")) {
			name = feature.getStringProperty("name");
		} else if (feature.hasProperty("name_en") && feature.hasNonNullValueForProperty("name_en")) {
			name = feature.getStringProperty("name_en");
		}

		// Only point features can be turned into an item. Any other geometry counts as an empty
		// click.
		if (!feature.getGeometry().getType().trim().toLowerCase().equals("point")) {
			// Feature not point
			if (mapFragmentListener != null)
				mapFragmentListener.onEmptyClick(latLng);
			return;
		}
		// Point geometry coordinates come back as a single Position, which gives the item's
		// latitude and longitude.
		Position coord = (Position) feature.getGeometry().getCoordinates();
		double lat = coord.getLatitude();
		double lon = coord.getLongitude();

		// do the other parsing safely
		Date date = new Date();
		// A missing date, or one the pattern cannot parse, leaves the current time in place.
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		try {
			if (feature.hasProperty("date") && feature.hasNonNullValueForProperty("date"))
				date = format.parse(feature.getStringProperty("date"));
		} catch (Exception e) {

		}

		String address = "";
		if (feature.hasProperty("address") && feature.hasNonNullValueForProperty("address"))
			address = feature.getStringProperty("address");

		// Defaults to 0 when the feature has no count, which covers every style POI.
		double count = 0d;
		if (feature.hasProperty("count") && feature.hasNonNullValueForProperty("count"))
			count = (Double) feature.getNumberProperty("count");

		// Rebuilds a SearchResultMarkerInfo from the feature's properties, roughly mirroring what
		// setLayerSource wrote. Absent fields end up as empty strings.
		SearchResultMarkerInfo item = new SearchResultMarkerInfo(lat, lon);
		item.name = name;
		item.address = address;
		item.id = id;
		item.type = type;
		item.date = date;
		item.googlePlaceId = place_id;
		item.count = count;
		item.user_id = user_id;

		if (mapFragmentListener != null)
			mapFragmentListener.onMapClick(item);
	}

	@Override
	public void onMapLongClick(@NonNull LatLng latLng) {
		if (mapFragmentListener != null)
			mapFragmentListener.onMapLongClick(latLng);
	}

	@Override
	public void onScroll() {
		camera.updateCamera();
		if (mapFragmentListener != null)
			mapFragmentListener.onScroll();
		updateDebugValues();
		autoScaleArrow();
		isScrolling = true;
	}

	@Override
	public void onCameraMoved() {
		autoScaleArrow();
		updateDebugValues();
		updateCompass();
	}
	/**
	 * Lines the street label up with the camera padding, with the top margin set one label-height
	 * below the top padding. It returns early when there is no label and for PipMapFragment. It
	 * reads camera, so it needs onMapLoaded to have run.
	 */
	public void adjustStreetNamePosition() {
		if (txtStreetName == null) return;

		if (this instanceof PipMapFragment) return;

		Camera.Position position = camera.getPosition();
		Camera.Padding padding = camera.getPadding();

		// offset transformations, currently unused
		double offset = Math.sqrt(position.zoom) * 0.5;
		double perspective = (80 - Math.min(70, position.tilt)) / 80d;
		double paddingRatio = padding.top / map.getHeight();

		ViewGroup.MarginLayoutParams streetLayout = (ViewGroup.MarginLayoutParams) txtStreetName.getLayoutParams();

		// These margins are written into the label's existing layout params object.
		streetLayout.leftMargin = padding.left;
		streetLayout.topMargin = padding.top + txtStreetName.getHeight();
		streetLayout.rightMargin = padding.right;
		streetLayout.bottomMargin = padding.bottom;

	}

	/**
	 * Snaps the zoom out of the band just below 18 and away from 18 and above when the HD view is
	 * off, using a 150 ms Camera animation tagged "automode". For example, 17.8 with hd on goes to
	 * 18.05, 17.6 goes to 17.45, 18.3 with hd off goes to 17.45, and 18.3 with hd on or any zoom
	 * below 17.5 stays unchanged.
	 */
	public void autoTransition(boolean hd) {
		Camera.Position position = camera.getPosition();
		Camera.Position position1 = new Camera.Position();

		if (position.getZoom() >= 17.5 && position.getZoom() < 18) {
			// if default street and at least 17.76 make hd
			if (position.getZoom() >= 17.76 && hd) {
				position1.setZoom(18.05);
			} else {
				position1.setZoom(17.45);
			}

			// Any running Camera animation is cancelled first so the snap is not fought by an
			// earlier move.
			camera.cancelCameras();
			camera.animateCamera(position1, 150, new DecelerateInterpolator(), "automode");
		} else if (position.getZoom() >= 18 && !hd) {
			// at 18 or above with hd disabled, step back below 18
			position1.setZoom(17.45);
			camera.cancelCameras();
			camera.animateCamera(position1, 150, new DecelerateInterpolator(), "automode");
		}
	}

	/**
	 * Reads the current zoom from Camera and hands it to the opacity logic. It needs camera to
	 * exist.
	 */
	public void autoScaleArrow() {
		Camera.Position position = camera.getPosition();
		setCarAndArrowOpacity(position.zoom);
	}

	/**
	 * Cross-fades the car and the arrow over zoom 17.5 to 18. At or below 17.5 only the arrow
	 * shows and the pulse is blue. At or above 18 only the car shows and the pulse is pink. In
	 * between, the arrow opacity is (18 − zoom) × 2, clamped to 0..1.
	 */
	public void setCarAndArrowOpacity(double zoom) {
		// Does nothing until the location layer has created both the car and the arrow.
		if (locationLayer.car == null || locationLayer.arrow == null) return;

		SelsaTecLayer arrow = locationLayer.arrow;
		SelsaTecLayer car = locationLayer.car;
		SelsaTecLayer pulse = locationLayer.pulse;
		double opacity = 0;

		if (zoom <= 17.5) {
			// The paint is swapped only when it differs, so repeated calls at the same zoom don't
			// reset it.
			if (pulse.getPaint() != null && pulse.getPaint().paint != SelsaTecLayer.Paint.BLUE.paint)
				pulse.setPaint(SelsaTecLayer.Paint.BLUE);

			// Skips the opacity writes once the arrow is already fully shown. The car is assumed
			// to be already hidden by an earlier call.
			if (arrow.getOpacity() == 1) return;

			opacity = 1;
		} else if (zoom >= 18d) {
			if (pulse.getPaint() != null && pulse.getPaint().paint != SelsaTecLayer.Paint.PINK.paint)
				pulse.setPaint(SelsaTecLayer.Paint.PINK);

			if (car.getOpacity() == 1) return;

			opacity = 0;
		} else {
			// At zoom 17.75 this gives 0.5, so the car and arrow are both half visible. At 17.6 it
			// gives 0.8, so the arrow is 0.8 and the car 0.2.
			opacity = (18f - zoom) * 2;
			if (opacity < 0) opacity = 0;
			if (opacity > 1) opacity = 1;
		}

		// The car always gets the complement of the arrow, so their opacities add up to 1.
		car.setOpacity((float) (1f - opacity));
		arrow.setOpacity((float) opacity);
	}

	/**
	 * Needs debug_info_layout, so it can only be called after onViewCreated.
	 */
	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
		if (debugEnabled)
			debug_info_layout.setVisibility(View.VISIBLE);
		else
			debug_info_layout.setVisibility(View.GONE);
	}

	/**
	 * Throttled readout refresh, driven by onScroll and onCameraMoved. It shows the camera
	 * position and the last fps value.
	 */
	private void updateDebugValues() {
		if (!debugEnabled) return;

		long curTime = System.currentTimeMillis();
		// A refresh runs only when more than hz10 milliseconds have passed since the last one.
		// With 100 ms, frames 40 ms apart update the readout on about every third frame.
		if (curTime - lasthz > hz10) {
			lasthz = curTime;

			Camera.Position position = camera.getPosition();

			debug_lat.setText(String.format("Lat: %.8f", position.getLatitude()));
			debug_lon.setText(String.format("Lon: %.8f", position.getLongitude()));
			// Negative bearings are shown on a 0 to 360 scale, so −30 is displayed as 330.
			debug_bearing.setText(String.format("Bearing: %.2f", (position.getBearing() < 0) ? position.getBearing() + 360 : position.getBearing()));
			debug_tilt.setText(String.format("Tilt: %.2f", position.getTilt()));
			debug_zoom.setText(String.format("Zoom: %.2f", position.getZoom()));
			debug_fps.setText(String.format("FPS: %.2f", fps));
		}
	}

	/**
	 * Maps a place type string to a marker drawable with a tip, using the nightMode field for the
	 * variant. A null type returns −1. The other branches test lowercased substrings in a fixed
	 * order, and the first match wins.
	 */
	public int getResourceMarkerTipIconForGooglePlaceType(String googlePlaceType) {
		int result = R.drawable.ic_hospitalartboard_1_tip_night;

		int gasResult = R.drawable.ic_fuelartboard_1_tip;
		int hotelResult = R.drawable.ic_hotelartboard_1_tip;
		int cafeResult = R.drawable.ic_food_cafeartboard_1_tip;
		int fastFoodResult = R.drawable.ic_fast_foodartboard_1_tip;
		int alcoholResult = R.drawable.ic_shopping_alcoholartboard_1_tip;
		int clothingResult = R.drawable.ic_shopping_clothingartboard_1_tip;
		int pharmacyResult = R.drawable.ic_shopping_pharmacyartboard_1_tip;
		int groceryResult = R.drawable.ic_shopping_groceryartboard_1_tip;
		int stadiumResult = R.drawable.ic_stadiumartboard_1_tip;
		int golfResult = R.drawable.ic_golfartboard_1_tip;
		int religousJewishResult = R.drawable.ic_worship_jewishartboard_1_tip;
		int religousChristianResult = R.drawable.ic_worship_christianartboard_1_tip;
		int religousMuslimResult = R.drawable.ic_worship_muslimartboard_1_tip;
		int zooResult = R.drawable.ic_zooartboard_1_tip;
		int hallResult = R.drawable.ic_city_hallartboard_1_tip;
		int museumResult = R.drawable.ic_musuemartboard_1_tip;
		int communityResult = R.drawable.ic_swimmingartboard_1_tip;
		int foodResult = R.drawable.ic_foodartboard_1_tip;
		int schoolResult = R.drawable.ic_schoolartboard_1_tip;
		int cinemaResult = R.drawable.ic_cinemaartboard_1_tip;
		int bankResult = R.drawable.ic_bankartboard_1_tip;
		int mallResult = R.drawable.ic_shoppingartboard_1_tip;
		int worshipResult = R.drawable.ic_worship_generalartboard_1_tip;
		int sportsResult = R.drawable.ic_sportsartboard_1_tip;

		// The night variants replace the day ids only for the categories held in these locals. The
		// hospital and generic branches choose their variant inline.
		if (nightMode) {
			gasResult = R.drawable.ic_fuelartboard_1_tip_night;
			hotelResult = R.drawable.ic_hotelartboard_night_tip;
			cafeResult = R.drawable.ic_food_cafe_night_tip;
			fastFoodResult = R.drawable.ic_fast_food_night_tip;
			alcoholResult = R.drawable.ic_shopping_alcohol_night_tip;
			clothingResult = R.drawable.ic_shopping_clothing_night_tip;
			pharmacyResult = R.drawable.ic_shopping_pharmacy_night_tip;
			groceryResult = R.drawable.ic_shopping_grocery_night_tip;
			stadiumResult = R.drawable.ic_stadiumartboard_night_tip;
			golfResult = R.drawable.ic_golfartboard_night_tip;
			religousJewishResult = R.drawable.ic_worship_jewish_night_tip;
			religousChristianResult = R.drawable.ic_worship_christian_night_tip;
			religousMuslimResult = R.drawable.ic_worship_muslim_night_tip;
			zooResult = R.drawable.ic_zoo_night_tip;
			hallResult = R.drawable.ic_city_hallartboard_tip_night;
			museumResult = R.drawable.ic_museumartboard_night_tip;
			communityResult = R.drawable.ic_swimmingartboard_night_tip;
			foodResult = R.drawable.ic_foodartboard_1_tip_night;
			schoolResult = R.drawable.ic_schoolartboard_1_tip_night;
			cinemaResult = R.drawable.ic_cinemaartboard_1_tip_night;
			bankResult = R.drawable.ic_bankartboard_1_tip_night;
			mallResult = R.drawable.ic_shoppingartboard_1_tip_night;
			worshipResult = R.drawable.ic_worship_generalartboard_1_tip_night;
			sportsResult = R.drawable.ic_sportsartboard_night_tip;
		}

		// −1 is returned in place of a resource id, so callers have to check for it before using
		// the result.
		if (googlePlaceType == null) {
			result = -1;
		} else {
			// Lowercasing makes "Gas_Station" and "gas_station" behave the same.
			googlePlaceType = googlePlaceType.toLowerCase();
			// Order decides ties between categories. "fast-food" contains "food" but is caught by
			// the fast food branch before the restaurant branch, and "liquor_store" is caught by
			// the alcohol branch before "store" reaches the shopping branch.
			if (googlePlaceType.contains("gas") || googlePlaceType.contains("fuel")) {
				result = gasResult;
			} else if (googlePlaceType.contains("hotel") || googlePlaceType.contains("lodging")) {
				result = hotelResult;
			} else if (googlePlaceType.contains("cafe")) {
				result = cafeResult;
			} else if (googlePlaceType.contains("fast-food") || googlePlaceType.contains("fast food")) {
				result = fastFoodResult;
			} else if (googlePlaceType.contains("alcohol") || googlePlaceType.contains("liquor_store")) {
				result = alcoholResult;
			} else if (googlePlaceType.contains("clothing") || googlePlaceType.contains("clothes")) {
				result = clothingResult;
			} else if (googlePlaceType.contains("pharmacy")) {
				result = pharmacyResult;
			} else if (googlePlaceType.contains("bakery") || googlePlaceType.contains("grocery") || googlePlaceType.contains("market") || googlePlaceType.contains("convenience")) {
				result = groceryResult;
			} else if (googlePlaceType.contains("stadium")) {
				result = stadiumResult;
			} else if (googlePlaceType.contains("golf")) {
				result = golfResult;
			} else if (googlePlaceType.contains("religious-jewish")) {
				result = religousJewishResult;
			} else if (googlePlaceType.contains("religious-christian")) {
				result = religousChristianResult;
			} else if (googlePlaceType.contains("religious-muslim")) {
				result = religousMuslimResult;
			} else if (googlePlaceType.contains("zoo")) {
				result = zooResult;
			} else if (googlePlaceType.contains("town-hall")) {
				result = hallResult;
			} else if (googlePlaceType.contains("museum")) {
				result = museumResult;
			} else if (googlePlaceType.contains("community centre") || googlePlaceType.contains("swimming")) {
				result = communityResult;
			} else if (googlePlaceType.contains("restaurant") || googlePlaceType.contains("pub") || googlePlaceType.contains("food") || googlePlaceType.contains("bar") || googlePlaceType.contains("beer") || googlePlaceType.contains("ice-cream")) {
				result = foodResult;
			} else if (googlePlaceType.contains("school") || googlePlaceType.contains("college") || googlePlaceType.contains("campus") || googlePlaceType.contains("university")) {
				result = schoolResult;
			} else if (googlePlaceType.contains("hospital") || googlePlaceType.contains("veterinary")) {
				// Hospitals get their own day or night choice inline. The same icon is reused
				// later for types containing "health".
				result = (nightMode) ? R.drawable.ic_hospitalartboard_1_tip_night : R.drawable.ic_hospitalartboard_1_tip;
			} else if (googlePlaceType.contains("movie") || googlePlaceType.contains("cinema") || googlePlaceType.contains("theatre")) {
				result = cinemaResult;
			} else if (googlePlaceType.contains("bank")) {
				result = bankResult;
			} else if (googlePlaceType.contains("atm")) {
				result = bankResult;
			} else if (googlePlaceType.contains("shopping_mall") || googlePlaceType.contains("mall") || googlePlaceType.contains("shop") || googlePlaceType.contains("laundry") || googlePlaceType.contains("store") || googlePlaceType.contains("books")) {
				result = mallResult;
			} else if (googlePlaceType.contains("health")) {
				result = (nightMode) ? R.drawable.ic_hospitalartboard_1_tip_night : R.drawable.ic_hospitalartboard_1_tip;
			} else if (googlePlaceType.contains("place_of_worship") || googlePlaceType.contains("place-of-worship") || googlePlaceType.contains("place of worship")) {
				result = worshipResult;
			} else if (googlePlaceType.contains("amusement-park") || googlePlaceType.contains("dog-park") || googlePlaceType.contains("attraction") || googlePlaceType.contains("playground")) {
				result = sportsResult;
			} else if (googlePlaceType.contains("home")) {
				result = R.drawable.ic_marker_home_tip;
			} else if (googlePlaceType.contains("work")) {
				result = R.drawable.ic_marker_work_tip;
			} else {
				result = (nightMode) ? R.drawable.ic_genericartboard_1_tip_night : R.drawable.ic_genericartboard_1_tip;
			}

		}

		return result;
	}

	/**
	 * Same matching order and −1 for null as getResourceMarkerTipIconForGooglePlaceType, but it
	 * returns the drawables without a tip and takes night mode as an argument. Being static, it
	 * can be used without a fragment instance.
	 */
	public static int getResourceIconForGooglePlaceType(String googlePlaceType, boolean nightMode) {
		int result = R.drawable.ic_hospitalartboard_1_night;

		int gasResult = R.drawable.ic_fuelartboard_1;
		int hotelResult = R.drawable.ic_hotelartboard_1;
		int cafeResult = R.drawable.ic_food_cafeartboard_1;
		int fastFoodResult = R.drawable.ic_fast_foodartboard_1;
		int alcoholResult = R.drawable.ic_shopping_alcoholartboard_1;
		int clothingResult = R.drawable.ic_shopping_clothingartboard_1;
		int pharmacyResult = R.drawable.ic_shopping_pharmacyartboard_1;
		int groceryResult = R.drawable.ic_shopping_groceryartboard_1;
		int stadiumResult = R.drawable.ic_stadiumartboard_1;
		int golfResult = R.drawable.ic_golfartboard_1;
		int religousJewishResult = R.drawable.ic_worship_jewishartboard_1;
		int religousChristianResult = R.drawable.ic_worship_christianartboard_1;
		int religousMuslimResult = R.drawable.ic_worship_muslimartboard_1;
		int zooResult = R.drawable.ic_zooartboard_1;
		int hallResult = R.drawable.ic_city_hallartboard_1;
		int museumResult = R.drawable.ic_musuemartboard_1;
		int communityResult = R.drawable.ic_swimmingartboard_1;
		int foodResult = R.drawable.ic_foodartboard_1;
		int schoolResult = R.drawable.ic_schoolartboard_1;
		int cinemaResult = R.drawable.ic_cinemaartboard_1;
		int bankResult = R.drawable.ic_bankartboard_1;
		int mallResult = R.drawable.ic_shoppingartboard_1;
		int worshipResult = R.drawable.ic_worship_generalartboard_1;
		int sportsResult = R.drawable.ic_sportsartboard_1;

		if (nightMode) {
			gasResult = R.drawable.ic_fuelartboard_1_night;
			hotelResult = R.drawable.ic_hotelartboard_night;
			cafeResult = R.drawable.ic_food_cafe_night;
			fastFoodResult = R.drawable.ic_fast_food_night;
			alcoholResult = R.drawable.ic_shopping_alcohol_night;
			clothingResult = R.drawable.ic_shopping_clothing_night;
			pharmacyResult = R.drawable.ic_shopping_pharmacy_night;
			groceryResult = R.drawable.ic_shopping_grocery_night;
			stadiumResult = R.drawable.ic_stadiumartboard_night;
			golfResult = R.drawable.ic_golfartboard_night;
			religousJewishResult = R.drawable.ic_worship_jewish_night;
			religousChristianResult = R.drawable.ic_worship_christian_night;
			religousMuslimResult = R.drawable.ic_worship_muslim_night;
			zooResult = R.drawable.ic_zoo_night;
			hallResult = R.drawable.ic_city_hallartboard_night;
			museumResult = R.drawable.ic_museumartboard_night;
			communityResult = R.drawable.ic_swimmingartboard_night;
			foodResult = R.drawable.ic_foodartboard_1_night;
			schoolResult = R.drawable.ic_schoolartboard_1_night;
			cinemaResult = R.drawable.ic_cinemaartboard_1_night;
			bankResult = R.drawable.ic_bankartboard_1_night;
			mallResult = R.drawable.ic_shoppingartboard_1_night;
			worshipResult = R.drawable.ic_worship_generalartboard_1_night;
			sportsResult = R.drawable.ic_sportsartboard_night;
		}

		if (googlePlaceType == null) {
			result = -1;
		} else {
			googlePlaceType = googlePlaceType.toLowerCase();
			if (googlePlaceType.contains("gas") || googlePlaceType.contains("fuel")) {
				result = gasResult;
			} else if (googlePlaceType.contains("hotel") || googlePlaceType.contains("lodging")) {
				result = hotelResult;
			} else if (googlePlaceType.contains("cafe")) {
				result = cafeResult;
			} else if (googlePlaceType.contains("fast-food") || googlePlaceType.contains("fast food")) {
				result = fastFoodResult;
			} else if (googlePlaceType.contains("alcohol") || googlePlaceType.contains("liquor_store")) {
				result = alcoholResult;
			} else if (googlePlaceType.contains("clothing") || googlePlaceType.contains("clothes")) {
				result = clothingResult;
			} else if (googlePlaceType.contains("pharmacy")) {
				result = pharmacyResult;
			} else if (googlePlaceType.contains("bakery") || googlePlaceType.contains("grocery") || googlePlaceType.contains("market") || googlePlaceType.contains("convenience")) {
				result = groceryResult;
			} else if (googlePlaceType.contains("stadium")) {
				result = stadiumResult;
			} else if (googlePlaceType.contains("golf")) {
				result = golfResult;
			} else if (googlePlaceType.contains("religious-jewish")) {
				result = religousJewishResult;
			} else if (googlePlaceType.contains("religious-christian")) {
				result = religousChristianResult;
			} else if (googlePlaceType.contains("religious-muslim")) {
				result = religousMuslimResult;
			} else if (googlePlaceType.contains("zoo")) {
				result = zooResult;
			} else if (googlePlaceType.contains("town-hall")) {
				result = hallResult;
			} else if (googlePlaceType.contains("museum")) {
				result = museumResult;
			} else if (googlePlaceType.contains("community centre") || googlePlaceType.contains("swimming")) {
				result = communityResult;
			} else if (googlePlaceType.contains("restaurant") || googlePlaceType.contains("pub") || googlePlaceType.contains("food") || googlePlaceType.contains("bar") || googlePlaceType.contains("beer") || googlePlaceType.contains("ice-cream")) {
				result = foodResult;
			} else if (googlePlaceType.contains("school") || googlePlaceType.contains("college") || googlePlaceType.contains("campus") || googlePlaceType.contains("university")) {
				result = schoolResult;
			} else if (googlePlaceType.contains("hospital") || googlePlaceType.contains("veterinary")) {
				result = (nightMode) ? R.drawable.ic_hospitalartboard_1_night : R.drawable.ic_hospitalartboard_1;
			} else if (googlePlaceType.contains("movie") || googlePlaceType.contains("cinema") || googlePlaceType.contains("theatre")) {
				result = cinemaResult;
			} else if (googlePlaceType.contains("bank")) {
				result = bankResult;
			} else if (googlePlaceType.contains("atm")) {
				result = bankResult;
			} else if (googlePlaceType.contains("shopping_mall") || googlePlaceType.contains("mall") || googlePlaceType.contains("shop") || googlePlaceType.contains("laundry") || googlePlaceType.contains("store") || googlePlaceType.contains("books")) {
				result = mallResult;
			} else if (googlePlaceType.contains("health")) {
				result = (nightMode) ? R.drawable.ic_hospitalartboard_1_night : R.drawable.ic_hospitalartboard_1;
			} else if (googlePlaceType.contains("place_of_worship") || googlePlaceType.contains("place-of-worship") || googlePlaceType.contains("place of worship")) {
				result = worshipResult;
			} else if (googlePlaceType.contains("amusement-park") || googlePlaceType.contains("dog-park") || googlePlaceType.contains("attraction") || googlePlaceType.contains("playground")) {
				result = sportsResult;
			} else if (googlePlaceType.contains("home")) {
				result = R.drawable.ic_marker_home;
			} else if (googlePlaceType.contains("work")) {
				result = R.drawable.ic_marker_work;
			} else {
				result = (nightMode) ? R.drawable.ic_genericartboard_1_night : R.drawable.ic_genericartboard_1;
			}

		}

		return result;
	}

}
