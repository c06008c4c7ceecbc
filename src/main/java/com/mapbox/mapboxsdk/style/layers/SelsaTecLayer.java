/*
 * Drives a native car-model layer on the map. The constructor gets a native context from create(),
 * and each setter records its value in a Java field and forwards it through a static native call
 * keyed by that context. Getters therefore report what Java last sent, not what the native side
 * holds. A background task can watch a model load by polling the native loading flag and reporting
 * the outcome to a Handler. Nested types carry position, lights, paint choices and animation info
 * into those calls.
 */
package com.mapbox.mapboxsdk.style.layers;

import android.os.AsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Custom car layer
 */
public class SelsaTecLayer extends SelsaTecCustomLayer {

    /**
     * Last object passed to setPosition and null until then. setBearing and setPositionNoBearing
     * write into this same object, so setPosition must be called first.
     */
    Position position;
    float bearingOffset;
    Paint paint;
    float scale;
    float animationSpeed;
    long animationIndex;
    float opacity;
    float glowScale;
    boolean camera_locked = false;

    public SelsaTecLayer(String id) {
        super(id, create());
    }

    public Position getPosition() { return this.position; }

    /**
     * Widens the stored float and reports the last value given to setOpacity, or 0 before any
     * call.
     */
    public double getOpacity() { return opacity; }

    public float getBearingOffset() {
        return bearingOffset;
    }

    public void setBearingOffset(float offset) {
        bearingOffset = offset;
        set_bearing_offset(m_context, bearingOffset);
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
        // The native side receives only the enum's number; for example, SILVER sends 1.
        set_car_paint(m_context, paint.paint);
    }

    public Paint getPaint() { return this.paint; }

    public void setAutoScaleZoom(float zoom) { set_car_zoom(m_context, zoom); }

    /**
     * Keeps the caller's object itself, so changes later made by setBearing or
     * setPositionNoBearing are visible to the caller. Position and bearing reach native code as
     * two separate calls.
     */
    public void setPosition(Position p) {
        this.position = p;
        set_car_position(m_context, p.latitude, p.longitude, p.altitude);
        set_car_bearing(m_context, p.bearing);
    }

    public void resumeAnimation() { resume_animation(m_context); }

    public void pauseAnimationFrame(long frame) { pause_animation_frame(m_context, frame); }

    public void setCameraLock(boolean locked) {
        camera_locked = locked;
        set_camera_lock(m_context, locked);
    }

    public boolean isCameraLocked(){
        return camera_locked;
    }

    /**
     * Copies only latitude, longitude and altitude into the stored Position, so both its bearing
     * and the bearing held natively stay as they were.
     */
    public void setPositionNoBearing(Position p) {
        this.position.latitude = p.latitude;
        this.position.longitude = p.longitude;
        this.position.altitude = p.altitude;
        set_car_position(m_context, p.latitude, p.longitude, p.altitude);
    }

    public void setRotation(long index, double x, double y, double z, double w) {
        set_car_rotation(m_context, index, x, y, z, w);
    }

    /**
     * Updates the stored Position in place as well as the native bearing.
     */
    public void setBearing(float bearing) {
        position.setBearing(bearing);
        set_car_bearing(m_context, bearing);
    }

    /**
     * Sends the brakes and both turn signals only; front_lights in the same object is ignored here
     * and goes through setFrontLights.
     */
    public void setLights(CarLights lights) {
        set_car_lights(m_context, lights.brakes, lights.leftTurnSignal, lights.rightTurnSignal);
    }

    public void setFrontLights(CarLights lights) {
        set_car_front_lights(m_context, lights.front_lights);
    }

    public double getScale() { return scale;}

    public double getAnimationSpeed() { return animationSpeed;}
    public double getAnimationIndex() { return animationIndex;}
    public double getGlowScale() { return glowScale; }

    public void setScale(float scale) {
        this.scale = scale;
        set_car_scale(m_context, scale);
    }

    public void setAnimationSpeed(float speed) {
        this.animationSpeed = speed;
        set_animation_speed(m_context, speed);
    }

    public void setAnimationByIndex(long i) {
        this.animationIndex = i;
        set_animation_index(m_context, i);
    }

    public void setGlowScale(float scale) {
        glowScale = scale;
        set_car_glow_scale(m_context, scale);
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        set_car_opacity(m_context, opacity);
    }

    public void loadCar(String path) {
        set_car_model(m_context, path);
    }
    /**
     * Starts loading the model. When a callback is given, it cancels any earlier watcher task so
     * that only the latest load reports to its Handler. With a null callback it behaves like
     * loadCar(path).
     */
    public void loadCar(String filename, final Handler callback) {

        set_car_model(m_context, filename);

        if( callback != null ) {
            if (isCarLoadingTask != null) isCarLoadingTask.cancel(true);
            isCarLoadingTask = new IsCarLoadingTask(callback, m_context);
            isCarLoadingTask.execute();
        }
    }

    public Animation[] getAnimations(){ return get_animations(m_context); }

    /**
     * Watcher for the most recent loadCar call that had a callback; it is kept so the next such
     * call can cancel it.
     */
    private IsCarLoadingTask isCarLoadingTask;

    /**
     * A static nested class holding only the Handler and a copy of the context handle, so it keeps
     * no reference to the layer.
     */
    private static class IsCarLoadingTask extends AsyncTask<Void, Void, Boolean>{

        Handler mHandler;
        long m_context;

        IsCarLoadingTask(Handler handler, long context){
            mHandler = handler;
            m_context = context;
        }

        /**
         * Polls the native loading flag in a tight loop on a worker thread, without sleeping. It
         * returns true as soon as loading ends. It returns false if cancelled or if loading is
         * still running 5000 ms after the first check. For example, a model that finishes at 1200
         * ms gives true, and one still loading at 5000 ms gives false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            if (!isCancelled()) {
                boolean isCarLoading = is_car_loading(m_context);
                long ts = System.currentTimeMillis();
                while(isCarLoading){
                    long tn = System.currentTimeMillis();
                    if(tn - ts >= 5000 || isCancelled()){
                        return false;
                    }
                    isCarLoading = is_car_loading(m_context);
                }
                return true;
            }

            return false;
        }

        /**
         * Runs on the main thread; the cancel check keeps a superseded task from calling its
         * Handler.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if(!isCancelled())
            mHandler.onLoaded(result);
        }
    }


    /**
     * Receives true when the model finished loading within the time limit and false otherwise.
     */
    public interface Handler{
        public void onLoaded(boolean loaded);
    }


    /**
     * Native entry points in the library loaded by the superclass; each takes the context handle
     * returned by create().
     */
    protected static native long create();
    protected static native void resume_animation(long context);
    protected static native void pause_animation_frame(long context, long frame);
    protected static native void set_animation_speed(long context, double speed);
    protected static native void set_animation_index(long context, long index);
    protected static native boolean is_car_loading(long context);
    protected static native void set_car_zoom(long context, double zoom);
    protected static native void set_car_paint(long context, long paint);
    protected static native void set_car_model(long context, String car);
    protected static native void set_car_position(long context, double lat, double lng, double elev);
    protected static native void set_car_rotation(long context, long index, double x, double y, double z, double w);
    protected static native void set_camera_lock(long context, boolean locked);
    protected static native void set_car_bearing(long context, double bearing);
    protected static native void set_car_lights(long context, boolean brakes, boolean left_turn, boolean right_turn);
    protected static native void set_car_front_lights(long context, boolean front_lights);
    protected static native void set_bearing_offset(long context, double offset);
    protected static native void set_car_scale(long context, double scale);
    protected static native Animation[] get_animations(long context);
    protected static native void set_car_glow_scale(long context, double scale);
    protected static native void set_car_opacity(long context, double opacity);

    public static class Animation {
        public int duration;
        public int frames_count;
        public String name;
    }

    /**
     * Mutable location and bearing for the car. getLatLng builds a new LatLng on each call and
     * drops altitude and bearing.
     */
    public static class Position {

        private double latitude;
        private double longitude;
        private double altitude;
        private double bearing;

        public Position() {

        }

        public Position(double latitude, double longitude, double altitude, double bearing) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.bearing = bearing;
        }

        public LatLng getLatLng() {
            return new LatLng(latitude, longitude);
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
    }

    /**
     * Light states sent to native code by setLights and setFrontLights; a fresh object has the
     * front lights on and everything else off.
     */
    public static class CarLights {
        public boolean brakes = false;
        public boolean leftTurnSignal = false;
        public boolean rightTurnSignal = false;
        public boolean front_lights = true;
    }

    /**
     * Each constant's number is what setPaint passes to the native model.
     */
    public enum Paint {
        BLUE(0x000000L),
        SILVER(0x000001L),
        PINK(0x000002L);

        public final long paint;

        private Paint(long paint) {
            this.paint = paint;
        }
    }

}
