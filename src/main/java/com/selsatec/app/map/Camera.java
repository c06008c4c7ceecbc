/*
 * Keeps a map camera and its padding in step with a stored target, and moves them either at once
 * or through tagged property animations. animateCamera and animatePadding build ObjectAnimators on
 * the "position" and "padding" properties, so every frame goes back through setPosition or
 * setPadding. Those setters write the value into the map and the stored fields, and skip any
 * position field left as NaN. setPosition also mirrors simple moves to a picture-in-picture map.
 * In follow-all mode it locks the location layer's car, arrow and pulse to the camera once the
 * camera reaches the car.
 */
package com.selsatec.app.map;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.location.Location;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.util.ApplicationState;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Camera {

    /**
     * Optional. When set, it is told after each setPosition call that reaches the map.
     */
    CameraListener cameraListener;
    MapFragment mapFragment;
    MapboxMap map;
    /**
     * The only padding animation. Each animatePadding call replaces it, and cancelPaddingAnimator
     * clears it.
     */
    ValueAnimator paddingAnimator;
    private Position position = new Position();
    /**
     * The last padding passed to setPadding, and the start value for the next padding animation
     * when none is running.
     */
    private Padding padding = new Padding(0, 0, 0, 0);
    //Camera animation
    HashMap<String, ValueAnimator> cameraAnimators = new HashMap<String, ValueAnimator>();
    /**
     * Extra space between the street-name label and the padded top edge. This default stays if the
     * resource lookup in the constructor fails.
     */
    int streetMargin = 240;
    int topPadding = 25;
    /**
     * Subtracted from the bearing only when a move is mirrored to the picture-in-picture map.
     */
    double bearingOffset = 0;

    public Camera(MapFragment fragment, Position position) {
        // Any failure while reading the dimensions keeps the pixel defaults above.
        try {
            streetMargin = fragment.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_82);
            topPadding = fragment.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_18);

        } catch (Exception e) {
        }

        // The fragment and map must be assigned before setPosition, because it reads both.
        this.mapFragment = fragment;
        this.map = fragment.map;
        if (position != null)
            this.setPosition(position);
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public boolean isLocationLayerLocked() {
        return locationLayerLocked;
    }

    /**
     * True while the location layer markers are camera-locked. setPosition sets it in follow-all
     * mode and cancelCameras clears it.
     */
    boolean locationLayerLocked = false;

    public double getBearingOffset() {
        return bearingOffset;
    }

    public void setBearingOffset(double bearingOffset) {
        this.bearingOffset = bearingOffset;
    }

    public Padding getPadding() {
        return padding;
    }

    public void cancelPaddingAnimator() {
        if (paddingAnimator != null) {
            paddingAnimator.cancel();
            paddingAnimator = null;
        }
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
        // Only the map's top padding gets the extra topPadding; the other sides are passed through
        // unchanged.
        map.setPadding(padding.left, padding.top + topPadding, padding.right, padding.bottom);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mapFragment.txtStreetName.getLayoutParams();
        layoutParams.leftMargin = padding.left;
        // Places the label below the padded top edge. Example: top 100, label height 40,
        // streetMargin 240, topPadding 25 gives a margin of 405.
        layoutParams.topMargin = padding.top + mapFragment.txtStreetName.getHeight() + streetMargin + topPadding;
        layoutParams.rightMargin = padding.right;
        layoutParams.bottomMargin = padding.bottom;

    }

    /**
     * Returns true as soon as any tagged animator is running. An empty map gives false.
     */
    public boolean isCameraRunning() {
        Iterator<Map.Entry<String, ValueAnimator>> it = cameraAnimators.entrySet().iterator();
        boolean isRunning = false;
        while (it.hasNext()) {
            Map.Entry<String, ValueAnimator> pair = it.next();
            if (cameraAnimators.get(pair.getKey()).isRunning()) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Removes through the iterator so the map can shrink during the loop. Any camera lock is
     * released at the end, because nothing drives the camera any more.
     */
    public void cancelCameras() {
        Iterator<Map.Entry<String, ValueAnimator>> it = cameraAnimators.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ValueAnimator> pair = it.next();
            cameraAnimators.get(pair.getKey()).cancel();
            it.remove();
        }
        if (locationLayerLocked) {
            locationLayerLocked = false;
            mapFragment.locationLayer.car.setCameraLock(false);
            mapFragment.locationLayer.arrow.setCameraLock(false);
            mapFragment.locationLayer.pulse.setCameraLock(false);
        }
    }

    /**
     * Pulls the map's live camera into the stored position. Altitude is set to 0, and nothing
     * changes if the map has no target.
     */
    public void updateCamera() {
        CameraPosition cp = map.getCameraPosition();
        if (cp != null && cp.target != null) {
            Position newPos = new Position(cp.target.getLatitude(), cp.target.getLongitude(), 0, cp.bearing, cp.tilt, cp.zoom);
            position = newPos;
        }
    }

    /**
     * Used as the start of a new animation. If the map has no camera target it falls back to all
     * zeros, not NaN, so the interpolation still gives numbers.
     */
    private Position getCameraPosition() {
        CameraPosition cp = map.getCameraPosition();
        if (cp != null && cp.target != null) {
            Position newPos = new Position(cp.target.getLatitude(), cp.target.getLongitude(), 0, cp.bearing, cp.tilt, cp.zoom);
            return newPos;
        } else {
            return new Position(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Applies only the non-NaN fields of the argument, so a Position with only bearing set just
     * rotates the map. The fields are copied into the stored position rather than keeping the
     * argument, which matters because the animation evaluator passes the same object on every
     * frame. Nothing happens while the activity reference is empty.
     */
    public void setPosition(Position position) {
        MainActivity ma = mapFragment.mainActivity.get();
        if (ma != null) {
            CameraPosition.Builder cp = new CameraPosition.Builder();
            if (!Double.isNaN(position.latitude) && !Double.isNaN(position.longitude)) {
                this.position.latitude = position.latitude;
                this.position.longitude = position.longitude;
                LatLng ll = new LatLng(this.position.latitude, this.position.longitude);
                cp.target(ll);
            }
            if (!Double.isNaN(position.bearing)) {
                this.position.bearing = position.bearing;
                cp.bearing(this.position.bearing);
            }
            if (!Double.isNaN(position.tilt)) {
                this.position.tilt = position.tilt;
                // Also seeds the gesture detector's start tilt, so a later tilt gesture continues
                // from this value.
                mapFragment.mapView.mapGestureDetector.startTilt = position.tilt;
                cp.tilt(this.position.tilt);
            }
            if (!Double.isNaN(position.zoom)) {
                this.position.zoom = position.zoom;
                cp.zoom(this.position.zoom);
            }

            if (mapFragment instanceof LargeMapFragment) {
                PipMapFragment pipMap = ((LargeMapFragment) mapFragment).getPipMapFragment();
                // Mirrors only pure target/bearing moves (zoom and tilt both NaN) made while
                // locked, and only once all three picture-in-picture markers have loaded. This
                // keeps the small map following the car without copying the large map's zoom or
                // tilt.
                if (pipMap != null && pipMap.isVisible && Double.isNaN(position.zoom) && pipMap.locationLayer != null &&
                        Double.isNaN(position.tilt) && locationLayerLocked && pipMap.locationLayer.carLoaded && pipMap.locationLayer.arrowLoaded && pipMap.locationLayer.pulseLoaded) {
                    Position pPip = new Position();
                    pPip.setLongitude(position.getLongitude());
                    pPip.setLatitude(position.getLatitude());
                    if (!Double.isNaN(position.bearing)) {
                        pPip.setBearing(position.bearing - bearingOffset);
                    }
                    pipMap.camera.setPosition(pPip);
                }
            }
            map.setCameraPosition(cp.build());
            if (cameraListener != null) cameraListener.onCameraMoved();

            if (mapFragment.mainActivity != null && ma.getLocationmode().equals(ApplicationState.LOCATIONMODE.FOLLOWALL)) {
                // The first lock needs the camera target to be within 0.35 m of the car
                // (Location.distanceTo returns metres). Until then the method returns here after
                // the move, with no lock.
                if (!locationLayerLocked) {
                    SelsaTecLayer.Position carActual = mapFragment.locationLayer.car.getPosition();
                    Location car = new Location("car");
                    car.setLatitude(carActual.getLatitude());
                    car.setLongitude(carActual.getLongitude());
                    Location cam = new Location("cam");
                    cam.setLatitude(this.position.getLatitude());
                    cam.setLongitude(this.position.getLongitude());
                    float distanceBetween = car.distanceTo(cam);
                    if (distanceBetween > 0.35) return;

                    locationLayerLocked = true;
                }

                // Sets the lock on all three markers together. Checking only the car's state
                // avoids repeating this on every animation frame.
                if (mapFragment.locationLayer != null && !mapFragment.locationLayer.car.isCameraLocked()) {
                    mapFragment.locationLayer.car.setCameraLock(true);
                    mapFragment.locationLayer.arrow.setCameraLock(true);
                    mapFragment.locationLayer.pulse.setCameraLock(true);
                }
            }
        }
    }

    /**
     * A tag that is not present is ignored.
     */
    public void cancelCamera(String animator) {
        if (cameraAnimators.containsKey(animator)) {
            cameraAnimators.get(animator).cancel();
            cameraAnimators.remove(animator);
        }
    }

    /**
     * Defaults: 300 ms, linear, on the "main" tag.
     */
    public void animateCamera(Position newPosition) {
        animateCamera(newPosition, 300);
    }

    public void animateCamera(Position newPosition, long delay) {
        animateCamera(newPosition, delay, new LinearInterpolator(), "main");
    }

    public void animateCamera(Position newPosition, long delay, Interpolator interpolator, String tag) {
        animateCamera(newPosition, delay, interpolator, tag, null);
    }

    public void animateCamera(Position newPosition, long delay, Interpolator interpolator, String tag, final Animator.AnimatorListener listener) {

        animateCamera(newPosition, delay, interpolator, tag, listener, null);
    }

    /**
     * Starts from the running animator's current value when that tag is mid-flight, so a retarget
     * continues smoothly instead of jumping back to the map's position. The old animator is
     * cancelled before its listeners are removed, so they still get the cancel callback. Fields
     * left NaN in newPosition stay NaN in every frame (NaN arithmetic), so setPosition leaves them
     * untouched for the whole animation.
     */
    public void animateCamera(Position newPosition, long delay, Interpolator interpolator, String tag, final Animator.AnimatorListener listener, ValueAnimator.AnimatorUpdateListener updateListener) {
        Position cv;
        ValueAnimator cameraAnimator;
        if (cameraAnimators.get(tag) != null) {
            if (cameraAnimators.get(tag).isRunning()) {
                cv = (Position) cameraAnimators.get(tag).getAnimatedValue();
            } else {
                cv = getCameraPosition();
            }
            cameraAnimators.get(tag).cancel();
            cameraAnimators.get(tag).removeAllListeners();
        } else {
            cv = getCameraPosition();
        }

        cameraAnimator = ObjectAnimator.ofObject(this, "position", new PositionEvaluator(), cv, newPosition);
        cameraAnimators.put(tag, cameraAnimator);
        cameraAnimators.get(tag).setDuration(delay);
        cameraAnimators.get(tag).setInterpolator(interpolator);
        if (listener != null) {
            cameraAnimators.get(tag).addListener(listener);
        }
        if (updateListener != null) {
            cameraAnimators.get(tag).addUpdateListener(updateListener);
        }
        cameraAnimators.get(tag).start();
    }

    /**
     * Stores the target fields at once, before the map has finished moving, and skips NaN fields
     * as setPosition does. Unlike setPosition it does not notify the listener or touch the
     * location lock.
     */
    public void flyToLocation(Position position, int delay, final MapboxMap.CancelableCallback callback) {
        CameraPosition.Builder cp = new CameraPosition.Builder();
        if (!Double.isNaN(position.latitude) && !Double.isNaN(position.longitude)) {
            this.position.latitude = position.latitude;
            this.position.longitude = position.longitude;
            LatLng ll = new LatLng(position.getLatitude(), position.getLongitude());
            cp.target(ll);
        }
        if (!Double.isNaN(position.bearing)) {
            this.position.bearing = position.bearing;
            cp.bearing(position.bearing);
        }
        if (!Double.isNaN(position.tilt)) {
            this.position.tilt = position.tilt;
            cp.tilt(position.tilt);
        }
        if (!Double.isNaN(position.zoom)) {
            this.position.zoom = position.zoom;
            cp.zoom(position.zoom);
        }

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cp.build()), delay, callback);
    }

    /**
     * Fits the built bounds inside the given padding. The stored position is not updated, so a
     * later updateCamera is needed to read it.
     */
    public void flyToLocation(LatLngBounds.Builder llb, Padding padding, int delay, final MapboxMap.CancelableCallback callback) {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(llb.build(), padding.left, padding.top, padding.right, padding.bottom), delay, callback);
    }

    public void animatePadding(Padding newPadding) {
        animatePadding(newPadding, 300);
    }

    public void animatePadding(Padding newPadding, int delay) {
        animatePadding(newPadding, delay, new LinearInterpolator());
    }

    /**
     * Same restart rule as animateCamera: an animation in progress continues from its current
     * animated value.
     */
    public void animatePadding(Padding newPadding, int delay, Interpolator interpolator) {
        Padding cv;
        if (paddingAnimator != null) {
            if (paddingAnimator.isRunning()) {
                cv = (Padding) paddingAnimator.getAnimatedValue();
            } else {
                cv = this.padding;
            }
            paddingAnimator.cancel();
            paddingAnimator.removeAllListeners();
        } else {
            cv = this.padding;
        }
        paddingAnimator = ObjectAnimator.ofObject(this, "padding", new PaddingEvaluator(), cv, newPadding);
        paddingAnimator.setDuration(delay);
        paddingAnimator.setInterpolator(interpolator);
        paddingAnimator.start();
    }

    public interface CameraListener {
        void onCameraMoved();
    }

    /**
     * Returns one reused instance, so the value from a frame is overwritten on the next frame.
     */
    private static class PaddingEvaluator implements TypeEvaluator<Camera.Padding> {
        private Padding padding = new Padding();

        @Override
        public Padding evaluate(float fraction, Padding startValue,
                                Padding endValue) {
            // Linear per side, truncated toward zero. Example: left 0 to 100 at fraction 0.25
            // gives 25.
            padding.left = (int) (startValue.left + fraction * (endValue.left - startValue.left));
            padding.top = (int) (startValue.top + fraction * (endValue.top - startValue.top));
            padding.right = (int) (startValue.right + fraction * (endValue.right - startValue.right));
            padding.bottom = (int) (startValue.bottom + fraction * (endValue.bottom - startValue.bottom));
            return padding;
        }
    }

    private static class PositionEvaluator implements TypeEvaluator<Camera.Position> {
        private Position newPosition = new Position();

        @Override
        public Position evaluate(float fraction, Position startValue,
                                 Position endValue) {

            newPosition.latitude = startValue.latitude + fraction * (endValue.latitude - startValue.latitude);
            newPosition.longitude = startValue.longitude + fraction * (endValue.longitude - startValue.longitude);
            newPosition.tilt = startValue.tilt + fraction * (endValue.tilt - startValue.tilt);
            newPosition.zoom = startValue.zoom + fraction * (endValue.zoom - startValue.zoom);
            // Bearing is interpolated on the unit circle so it takes the shortest way round
            double cosSum = (1 - fraction) * Math.cos(Math.toRadians(startValue.bearing)) + fraction * Math.cos(Math.toRadians(endValue.bearing));
            double sinSum = (1 - fraction) * Math.sin(Math.toRadians(startValue.bearing)) + fraction * Math.sin(Math.toRadians(endValue.bearing));
            double bearingRad = Math.atan2(sinSum, cosSum);
            newPosition.bearing = Math.toDegrees(bearingRad);
            return newPosition;
        }
    }

    public static class Padding {
        int left;
        int top;
        int right;
        int bottom;

        public Padding() {

        }

        public Padding(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int getLeft() {
            return left;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public int getTop() {
            return top;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public int getRight() {
            return right;
        }

        public void setRight(int right) {
            this.right = right;
        }

        public int getBottom() {
            return bottom;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }
    }

    public static class Position {
        /**
         * NaN in any field means "leave unchanged" to setPosition and flyToLocation.
         */
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        double altitude = Double.NaN;
        double bearing = Double.NaN;
        double tilt = Double.NaN;
        double zoom = Double.NaN;

        public Position() {
        }

        public Position(double latitude, double longitude, double altitude, double bearing, double tilt, double zoom) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.bearing = bearing;
            this.tilt = tilt;
            this.zoom = zoom;
        }

        /**
         * Tilt and zoom stay NaN, so applying this keeps the map's current tilt and zoom.
         */
        public Position(Location location) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.altitude = location.getAltitude();
            this.bearing = location.getBearing();
        }

        /**
         * With hasBearing false the bearing stays NaN, so the map keeps its current rotation.
         */
        public Position(Location location, boolean hasBearing) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.altitude = location.getAltitude();
            if (hasBearing) this.bearing = location.getBearing();
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getAltitude() {
            return altitude;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        public double getBearing() {
            return bearing;
        }

        public void setBearing(double bearing) {
            this.bearing = bearing;
        }

        public double getTilt() {
            return tilt;
        }

        public void setTilt(double tilt) {
            this.tilt = tilt;
        }

        public double getZoom() {
            return zoom;
        }

        public void setZoom(double zoom) {
            this.zoom = zoom;
        }
    }

}
