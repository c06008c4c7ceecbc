/* Stand-in for the Mapbox Maps SDK renderer: keeps the camera, padding, sources, layers and images, and answers screen positions and rendered-feature queries through a plain Web-Mercator projection of the camera (nothing is drawn). */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapboxMap {

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final TrackingSettings trackingSettings = new TrackingSettings();
    private final Projection projection = new Projection();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int[] padding = new int[4];
    private String styleUrl;
    private final Map<String, Source> sources = new HashMap<>();
    /**
     * Bottom to top.
     */
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Camera, gesture, click and fps listeners are held but never called: there are no gestures or
     * frames here.
     */
    private final List<Object> listeners = new ArrayList<>();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.styleUrl = mapView.styleUrl;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition position) {
        camera = new CameraPosition(position.target != null ? position.target : camera.target,
                Double.isNaN(position.zoom) ? camera.zoom : position.zoom,
                Double.isNaN(position.tilt) ? camera.tilt : position.tilt,
                Double.isNaN(position.bearing) ? camera.bearing : position.bearing);
    }

    /**
     * The camera is at the target at once; the callback finishes on the main thread after the
     * duration.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // Here the camera jumps straight to the target, while Mapbox moves it there over the
        // duration; onCancel is never called here, while Mapbox calls it when another camera
        // change interrupts the animation.
        setCameraPosition(update.position != null ? update.position : fit(update.bounds, update.padding));
        if (callback != null) {
            mapView.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            }, durationMs);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
    }

    public float getWidth() {
        return mapView.getWidth();
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * A new style drops the sources, layers and images added at run time. Loading ends on the main
     * thread: map-change listeners hear DID_FINISH_LOADING_STYLE, then the listener is told.
     */
    public void setStyleUrl(final String url, final OnStyleLoadedListener listener) {
        styleUrl = url;
        mapView.handler.post(new Runnable() {
            @Override
            public void run() {
                sources.clear();
                layers.clear();
                images.clear();
                mapView.onMapChanged(MapView.DID_FINISH_LOADING_STYLE);
                if (listener != null) {
                    listener.onStyleLoaded(url);
                }
            }
        });
    }

    public void addSource(Source source) {
        // A second source with the same id replaces the first in this stub, while Mapbox throws
        // CannotAddSourceException.
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public Source removeSource(String id) {
        return sources.remove(id);
    }

    public void addLayer(Layer layer) {
        // Two layers with the same id are both kept here, and lookups by id find the lower one,
        // while Mapbox throws CannotAddLayerException for an id already in the style.
        layers.add(layer);
    }

    /**
     * An unknown neighbour id puts the layer on top.
     */
    public void addLayerBelow(Layer layer, String below) {
        int i = indexOf(below);
        layers.add(i < 0 ? layers.size() : i, layer);
    }

    public void addLayerAbove(Layer layer, String above) {
        int i = indexOf(above);
        layers.add(i < 0 ? layers.size() : i + 1, layer);
    }

    public Layer getLayer(String id) {
        int i = indexOf(id);
        return i < 0 ? null : layers.get(i);
    }

    public Layer removeLayer(String id) {
        int i = indexOf(id);
        return i < 0 ? null : layers.remove(i);
    }

    public Layer removeLayer(Layer layer) {
        return layers.remove(layer) ? layer : null;
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    /**
     * Point features of the GeoJSON sources behind the named, visible layers whose screen position
     * falls in the box, top layer first.
     */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        // With no layer ids nothing is found here, while Mapbox then queries every rendered layer.
        List<String> ids = Arrays.asList(layerIds);
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = sources.get(layer.getSourceId());
            if (!ids.contains(layer.getId()) || "none".equals(layer.getVisibility().value)
                    || !(source instanceof GeoJsonSource)) continue;
            FeatureCollection collection = ((GeoJsonSource) source).getFeatureCollection();
            if (collection == null) continue;
            for (Feature feature : collection.getFeatures()) {
                // Only a point's exact position is tested here, so lines, polygons, vector-tile
                // sources and the drawn size of icons or circles never count, while Mapbox tests
                // features as they are drawn.
                if (!(feature.getGeometry() instanceof Point)) continue;
                Position p = ((Point) feature.getGeometry()).getCoordinates();
                PointF pixel = projection.toScreenLocation(new LatLng(p.getLatitude(), p.getLongitude()));
                if (box.contains(pixel.x, pixel.y)) found.add(feature);
            }
        }
        return found;
    }

    // Web-Mercator: the world is 512 dp (times the screen density) wide at zoom 0 and doubles with
    // each zoom level. The camera target sits at the centre of the MapView less the padding, the
    // bearing turns the map about it, and tilt is not drawn.
    private double worldSize(double zoom) {
        return 512 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }

    /**
     * The bounds centred and at the largest zoom that fits the view less the padding, north up and
     * flat. A bounds with no width and height, or a view with no room, keeps the zoom.
     */
    private CameraPosition fit(LatLngBounds bounds, int[] p) {
        double x1 = mercatorX(bounds.getLonWest()), x2 = mercatorX(bounds.getLonEast());
        double y1 = mercatorY(bounds.getLatNorth()), y2 = mercatorY(bounds.getLatSouth());
        double scale = Math.min((getWidth() - p[0] - p[2]) / ((x2 - x1) * worldSize(0)),
                (getHeight() - p[1] - p[3]) / ((y2 - y1) * worldSize(0)));
        double zoom = Math.log(scale) / Math.log(2);
        if (Double.isNaN(zoom) || Double.isInfinite(zoom)) zoom = camera.zoom;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - (y1 + y2)))));
        return new CameraPosition(new LatLng(latitude, (x1 + x2) / 2 * 360 - 180), zoom, 0, 0);
    }

    public final class Projection {

        public PointF toScreenLocation(LatLng latLng) {
            double size = worldSize(camera.zoom);
            double dx = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * size;
            double dy = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * size;
            double b = Math.toRadians(camera.bearing);
            double cx = padding[0] + (getWidth() - padding[0] - padding[2]) / 2;
            double cy = padding[1] + (getHeight() - padding[1] - padding[3]) / 2;
            return new PointF((float) (cx + dx * Math.cos(b) + dy * Math.sin(b)),
                    (float) (cy - dx * Math.sin(b) + dy * Math.cos(b)));
        }
    }

    public static final class UiSettings {

        boolean allGesturesEnabled = true;

        public void setAllGesturesEnabled(boolean enabled) {
            allGesturesEnabled = enabled;
        }
    }

    public static final class TrackingSettings {

        int myLocationTrackingMode;
        int myBearingTrackingMode;
        boolean locationChangeAnimationEnabled = true;

        public void setMyLocationTrackingMode(int mode) {
            myLocationTrackingMode = mode;
        }

        public void setMyBearingTrackingMode(int mode) {
            myBearingTrackingMode = mode;
        }

        public void setLocationChangeAnimationEnabled(boolean enabled) {
            locationChangeAnimationEnabled = enabled;
        }
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        listeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        listeners.add(listener);
    }

    public void addOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        listeners.add(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        listeners.add(listener);
    }

    public void addOnFlingListener(OnFlingListener listener) {
        listeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        listeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        listeners.add(listener);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        listeners.add(listener);
    }

    public void setOnFpsChangedListener(OnFpsChangedListener listener) {
        listeners.add(listener);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnFlingListener {
        void onFling();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    public interface OnFpsChangedListener {
        void onFpsChanged(double fps);
    }

    public interface OnStyleLoadedListener {
        void onStyleLoaded(String style);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
