/*
 * Builds the user-position marker on a MapboxMap and keeps it in sync. It uses a horizon layer
 * with three model layers (car, arrow, pulse) stacked beneath it. initLayer creates the layers and
 * picks day or night horizon colours, while loadCarFromSettings and loadArrowFromSettings choose
 * each model's file, scale, paint and lights from stored preferences. Each model load finishes
 * asynchronously by setting a loaded flag and caching the model's named animations. Position
 * updates go through setPosition, which merges non-NaN fields into one shared Position and pushes
 * it to the layers only once all three flags are set; animatePosition drives that same setter
 * frame by frame through keyed ObjectAnimators. A separate AnimatorSet pulses the car's glow scale
 * for blinkers, and a map-change listener rebuilds everything when the layers disappear.
 */
package com.selsatec.app.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.SelsaTecHorizon;
import com.mapbox.mapboxsdk.style.layers.SelsaTecLayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class handles functionality related to displaying the user's position on the map.
 * A user's position is represented by several SelsaTecLayers, as well as SelsaTecHorizon layer
 * that gives a realistic geography for the device's reported position.
 */
public class LocationLayer {

    /**
     * Container for a SelsaTecLayer.Animation along with its index in the layer's animations
     */
    public class AnimationHolder {
        /**
         * Position of the animation inside the array getAnimations returned when this model's
         * animations were pulled; it only describes the model that was loaded at that time.
         */
        public int index;
        public SelsaTecLayer.Animation animation;

        public AnimationHolder(int index, SelsaTecLayer.Animation animation) {
            this.index = index;
            this.animation = animation;
        }
    }

    // The SelsaTecLayer representing the user
    public SelsaTecLayer car;
    // The chevron SelsaTecLayer
    public SelsaTecLayer chevron;
    // The SelsaTecLayer representing the arrow for nav
    public SelsaTecLayer arrow;
    // The SelsaTecLayer representing the pulse effect that radiates from position
    public SelsaTecLayer pulse;
    // The SelsaTecHorizon layer in the map
    public SelsaTecHorizon selsaTecHorizon;

    // Used to make sure SelsaTecLayers are fully loaded before updating them in the view
    public boolean carLoaded = false;
    /**
     * Each of the three flags is cleared just before its layer's loadCar call and set again in the
     * load callback whatever the success value, and setPosition pushes nothing to any layer until
     * all three are true.
     */
    public boolean arrowLoaded = false;
    public boolean pulseLoaded = false;

    // HashMap used to cache the user-defined names of SelsaTecLayer animations in the currently loaded object
    public HashMap<String, AnimationHolder> arrowAnimations = new HashMap<String, AnimationHolder>();
    /**
     * Keys come from getAdjustedName, so several source clips can share one key and the one put
     * last, the higher index, is kept. Both maps are emptied before each model load and refilled
     * in the load callback, so a lookup in between returns null.
     */
    public HashMap<String, AnimationHolder> carAnimations = new HashMap<String, AnimationHolder>();

    // Pre-made carlights to be used for turn signals, brake lights, etc
    public SelsaTecLayer.CarLights carLights;
    /**
     * Rebuilt with both lights off on every initLayer; the loaders apply it instead of carLights
     * to the plain arrow and to every walking model.
     */
    public SelsaTecLayer.CarLights noLights;
    /**
     * Brakes only. It is applied to the arrow and pulse models after each load and, unlike
     * carLights, is never replaced by the blinker methods.
     */
    public SelsaTecLayer.CarLights arrowLights;

    // The most recent lat/lng/altitude/bearing position seen by the layer
    private SelsaTecLayer.Position position = new SelsaTecLayer.Position();

    // The current glow scale of the user SelsaTecLayer (how small should we make the lightpass behind the object)
    float glowScale = (float)0.85;

    // Is the map in night mode or not?
    boolean nightMode = false;
    // The horizon layer's hi/lo colors
    int rgb_hi = Color.rgb(93,135,188);
    /**
     * Starts as the day pair; toggleNightMode replaces both values, and initLayer hands them to
     * the horizon through setColors.
     */
    int rgb_low = Color.rgb(214,239,247);

    // Used as an offset to make the SelsaTec Nav Arrow appear larger in the map view than its real size
    public float arrowNavTransitionSD = 0;
    /**
     * Every branch of loadArrowFromSettings rewrites both offsets: 2.1 for Arrow.obj, 3.9 for
     * cyclist and walker models, and for driving models 0.98 for the transition value and 1.176
     * for arrowSD.
     */
    public float arrowSD = 0;

    // The AnimatorSet responsible for the blinker animation
    AnimatorSet blinkerAnimation = new AnimatorSet();

    // HashMap of animator objects to ensure all of the camera updates are synced
    HashMap <String, ValueAnimator> cameraAnimators = new HashMap<>();

    // Reference to either a large or PiP map fragment
    MapFragment mapFragment;
    // Reference to the map in the fragment
    private MapboxMap map;
    // Path to the objects used by the user
    private String objPath;
    // Helper for accessing various user preferences
    PreferenceHelper preferenceHelper;

    // Most recent location received by the device
    Location currentLocation;

    /**
     * Instantiate a new LocationLayer in the provided map fragment
     *
     * @param mapFragment The current map fragment
     * @param position The position to default to
     */
    public LocationLayer(MapFragment mapFragment, SelsaTecLayer.Position position){
        this.mapFragment = mapFragment;
        // The map reference is copied once, so the fragment's map must already exist here; every
        // layer operation in this class goes through this copy.
        this.map = mapFragment.map;
        // Every model file name is appended to this directory, for example the arrow is read from
        // the files dir plus /data/cars/Arrow.obj.
        objPath = mapFragment.getContext().getFilesDir().getAbsolutePath() + "/data/cars/";
        // All loaded flags are still false at this point, so setPosition only merges the fields
        // into this.position and touches no layer; initLayer then hands that stored position to
        // the new layers.
        if (position != null) setPosition(position);
        // Must be assigned before initLayer, which reads map_mode, the pulse switch and every
        // model preference through it.
        preferenceHelper = PreferenceHelper.getInstance(mapFragment.getContext());
        this.initLayer();

        // Listen for map change events to catch reloads that dump the layers
        mapFragment.mapView.addOnMapChangedListener(new MapView.OnMapChangedListener() {

            // Registered once per instance; it keeps firing for the life of the map view,
            // including after onPause has removed the layers.
            @Override
            public void onMapChanged(int change) {
                // Only change code 14 is handled. A missing horizon layer is taken as the sign
                // that the style dropped the layers, and they are all rebuilt.
                if (change == 14) {
                    if (map.getLayer("selsatec-horizon") == null) {
                        // initLayer creates a new car layer, so a blink loop still animating the
                        // old layer object is stopped first.
                        if (blinkerAnimation != null) blinkerAnimation.cancel();
                        // reload=true keeps the current carLights object, so an active turn-signal
                        // pattern carries over to the rebuilt car layer.
                        initLayer(true);
                    }
                }
            }
        });
    }

    /**
     * Initialize the SelsaTec object layers
     */
    public void initLayer() {
        // A first-time init always resets carLights to brakes plus front lights.
        this.initLayer(false);
    }

    /**
     * Add the layers to the current map
     */
    public void initLayer(boolean reload) {

        /**
         * SelsaTecHorizon
         * Settings for the horizon layer, representing the world around the user
         */
        selsaTecHorizon = new SelsaTecHorizon("selsatec-horizon");
        // Any map_mode other than 0 selects night colours. This must happen before setColors
        // below, because toggleNightMode only updates the two fields.
        if (preferenceHelper.getIntSettingsValue("map_mode") == 0) toggleNightMode(false);
        else toggleNightMode(true);
        selsaTecHorizon.setColors(rgb_hi, rgb_low);

        // Add the horizon layer to the map
        map.addLayer(selsaTecHorizon);

        /**
         * Car SelsaTecLayer
         * This is the layer that contains the model for any non-arrow car (cars, trucks, bicycles, pedestrians)
         */
        car = new SelsaTecLayer("selsatec-car-layer");

        // If the layer is being reloaded after a map refresh, don't fully reset the blinkers
        if (!reload || carLights == null) {
            // On a reload with an existing carLights the old object is reused unchanged; otherwise
            // the default pattern is brakes and front lights on.
            carLights = new SelsaTecLayer.CarLights();
            carLights.brakes = true;
            carLights.front_lights = true;
        }

        // Create a CarLights with no lights, use this for pedestrians
        noLights = new SelsaTecLayer.CarLights();
        noLights.brakes = false;
        noLights.front_lights = false;

        // Default position
        if (position != null) car.setPosition(position);

        // The glow (represented by the lightpass) behind the model can be adjusted
        car.setGlowScale(this.glowScale);
        // Create the car layer with custom parameters as set in PreferenceHelper
        this.loadCarFromSettings();

        /**
         * Arrow SelsaTecLayer
         * This is the layer that contains the arrow model, used when in nav
         */
        arrow = new SelsaTecLayer("selsatec-arrow-layer");

        // A new object on each init; the arrow and pulse load callbacks read the field when they
        // fire, so they get whichever instance is current then.
        arrowLights = new SelsaTecLayer.CarLights();
        arrowLights.brakes = true;
        arrowLights.front_lights = false;

        if (position != null) arrow.setPosition(position);

        // TODO: Phone compensation (Can we just use map.getHeight/map.getwidth to do this? Is scale size/width or pixel height?)
        arrow.setScale((float)1.9);
        // Provisional values: each branch of loadArrowFromSettings overwrites scale and auto-scale
        // zoom, so these only remain when nav_profile is none of cycling, driving or walking.
        arrow.setAutoScaleZoom(18.0f);

        // Switch to the nav arrow object given settings
        this.loadArrowFromSettings();

        /**
         * Pulse SelsaTecLayer
         * This is the layer that is the blue radiation glow in the background of the cursor
         */

        pulse = new SelsaTecLayer("selsatec-pulse-layer");
        if (position != null) pulse.setPosition(position);

        pulse.setPaint(SelsaTecLayer.Paint.BLUE);
        pulse.setScale(6);
        // The pulse model is fixed to pulse.obj with blue paint, scale 6 and speed 1; none of it
        // comes from the model preferences.
        pulse.setAnimationSpeed((float)1);
        pulse.setAutoScaleZoom(18.0f);
        // Opacity is 1 when the pulse preference is on and 0 otherwise, so the pulse model still
        // loads and counts toward the loaded gate even when hidden.
        pulse.setOpacity(preferenceHelper.getBooleanSettingsValueTrue(PreferenceHelper.PREFERENCE_KEY_PULSE_ON_OFF) ? 1f : 0f);

        // Cleared before loading so setPosition stops pushing positions until the pulse model is
        // ready; the callback sets it back even when success is false.
        pulseLoaded = false;
        pulse.loadCar(objPath + "pulse.obj", new SelsaTecLayer.Handler() {
            @Override
            public void onLoaded(boolean success) {
                // The pulse takes arrowLights, brakes only, for both light sets.
                pulse.setLights(arrowLights); pulse.setFrontLights(arrowLights);
                pulseLoaded = true;
            }
        });

        // The horizon was added first because each of these calls names it as the anchor. Each
        // insert goes directly below the horizon, so from bottom to top the order ends as pulse,
        // car, arrow, horizon, and the arrow draws over the car and both over the pulse.
        map.addLayerBelow(pulse, "selsatec-horizon");
        map.addLayerBelow(car, "selsatec-horizon");
        map.addLayerBelow(arrow, "selsatec-horizon");
    }

    /**
     * Refresh the component sky colors for the horizon layer.
     *
     * @param night  Should we render night colors or day colors
     */
    public void toggleNightMode(boolean night) {
        // Only the two colour fields change. A horizon layer already on the map keeps its colours
        // until setColors is called again, as initLayer does.
        nightMode = night;
        if (nightMode) {
            rgb_hi = Color.rgb(39, 56, 78);
            rgb_low = Color.rgb(93, 135, 188);
        } else {
            rgb_hi = Color.rgb(93, 135, 188);
            rgb_low = Color.rgb(214, 239, 247);
        }
    }

    /**
     * Starts a repeating blinker animation on the car SelsaTecLayer. The given CarLights are the on state
     *
     * @param carLights Which of the SelsaTecLayers lights should be lit
     */
    public void startBlinker(final SelsaTecLayer.CarLights carLights){
        // Stored at once, so a model load callback that fires before the posted step runs already
        // applies the new pattern.
        this.carLights = carLights;

        // Cancelling before posting stops the current loop right away instead of after the Handler
        // round trip.
        blinkerAnimation.cancel();

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread; the body runs on a later pass of that loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                /**
                 * Implementing the signals and brakes animation
                 */
                blinkerAnimation.cancel();
                // A second cancel is needed because a start or stop step posted earlier may have
                // begun another set after the first cancel. A fresh AnimatorSet follows, so the
                // old set and its restarting listener are not reused.
                blinkerAnimation = new AnimatorSet();

                // Turn the stored lights on
                LocationLayer.this.carLights = carLights;
                car.setLights(LocationLayer.this.carLights);

                // With a single value, ObjectAnimator reads the start from the car's current
                // glowScale when this animator begins and writes each frame through setGlowScale
                // by reflection. Example with glowScale 1.5: the glow rises to 1.8, then fadeTwo
                // drops it to 0.2.
                ObjectAnimator fadeOne = ObjectAnimator.ofFloat(car, "glowScale", glowScale * 1.2f);
                fadeOne.setStartDelay(175);
                fadeOne.setDuration(150);

                // The low point is a fixed 0.2 regardless of the model's glowScale. Each step
                // waits 175 ms and then runs 150 ms, so one on/off cycle lasts 175+150+175+150 =
                // 650 ms.
                ObjectAnimator fadeTwo = ObjectAnimator.ofFloat(car, "glowScale", 0.2f);
                fadeTwo.setStartDelay(175);
                fadeTwo.setDuration(150);

                blinkerAnimation.playSequentially(fadeOne, fadeTwo);
                // An interpolator set on the AnimatorSet is passed to both child animators.
                blinkerAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                blinkerAnimation.addListener(new Animator.AnimatorListener() {
                    // Per-set flag. onAnimationCancel is delivered before onAnimationEnd, so once
                    // the set is cancelled the end callback sees true and does not restart it.
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // This restarts the set that just ended, unless it was cancelled, which
                        // gives the endless on/off loop.
                        if (!cancelled) animation.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Without this flag the onAnimationEnd that follows a cancel would start
                        // the loop again.
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                });

                blinkerAnimation.start();
            }
        });
    }

    /**
     * Terminate any car light animation currently in progress, set running light state
     */
    public void stopBlinker(){
        // Stops any loop immediately; the posted step below cancels again to catch a set started
        // by a startBlinker step queued ahead of this one.
        blinkerAnimation.cancel();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                /**
                 * Implementing the signals and brakes animation
                 */
                blinkerAnimation.cancel();
                blinkerAnimation = new AnimatorSet();

                // Run with brake lights on
                SelsaTecLayer.CarLights lights = new SelsaTecLayer.CarLights();
                // The resting pattern is brakes only with front lights off. It replaces carLights,
                // so every later model load applies it too.
                lights.brakes = true;
                carLights = lights;
                car.setLights(carLights);

                // Settles the glow at half the stored glowScale over 300 ms, for example 1.5 down
                // to 0.75, from whatever value the blink left.
                ObjectAnimator fadeOne = ObjectAnimator.ofFloat(car, "glowScale", glowScale / 2);
                fadeOne.setDuration(300);
                fadeOne.setRepeatCount(0);

                // This set has no listener, so it plays once and does not loop.
                blinkerAnimation.playSequentially(fadeOne);
                blinkerAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                blinkerAnimation.start();
            }
        });
    }

    /**
     * Called at the start of every arrow branch, before the new model loads, so names from the
     * previous model never point at indexes of the new one.
     */
    public void clearArrowAnimations() {
        arrowAnimations.clear();
    }

    /**
     * Add a custom animation to the HashMap of animations. If an animation with the given name already
     * exists, it will be overwritted.
     *
     * @param name   The name of the animation to flag it under (e.g. idle)
     * @param index  The animation's index in the SelsaTecLayers getAnimations returned array
     * @param animation The animation itself
     */
    public void addCarAnimation(String name, int index, SelsaTecLayer.Animation animation) {
        // put replaces any earlier holder under the same name, so when two source clips map to one
        // name the one pulled later, with the higher index, is kept.
        carAnimations.put(name, new AnimationHolder(index, animation));
    }

    /**
     * Called at the start of every car branch for the same reason as clearArrowAnimations.
     */
    public void clearCarAnimations() {
        carAnimations.clear();
    }

    /**
     * Add a custom animation to the HashMap of animations. If an animation with the given name already
     * exists, it will be overwritted.
     *
     * @param name   The name of the animation to flag it under (e.g. idle)
     * @param index  The animation's index in the SelsaTecLayers getAnimations returned array
     * @param animation The animation itself
     */
    public void addArrowAnimation(String name, int index, SelsaTecLayer.Animation animation) {
        arrowAnimations.put(name, new AnimationHolder(index, animation));
    }

    /**
     * Switch the arrow layer to displaying the user's preferred object and color. This uses the
     * values stored in PreferenceHelper to do this quickly.
     */
    public void loadArrowFromSettings() {
        String profile = preferenceHelper.getStringSettingsValue("nav_profile");
        // A blank nav_profile falls back to driving. Any other unknown profile matches no case, so
        // the arrow keeps its current model, scale and paint, and arrowLoaded is not touched.
        if (profile.trim().equals("")) profile = "driving";

        // Holds the profile-wide colour unless a branch reads a per-model key; any value other
        // than pink or blue paints the model silver.
        String color = "";

        // In a PipMapFragment every model scale is multiplied by 0.7, for example the cyclist's
        // 2.73 becomes about 1.91.
        float portraitSize = (this.mapFragment instanceof PipMapFragment) ? 0.7f : 1;

        switch (profile) {
            case "cycling":
                // A missing bike_type_sd gives -1, the plain Arrow.obj. The cyclist branches read
                // no per-model colour key, so the paint is set once from bike_color_sd before the
                // model switch.
                int objId = preferenceHelper.getIntSettingsValue("bike_type_sd", -1);
                color = preferenceHelper.getStringSettingsValue("bike_color_sd");
                switch (color) {
                    case "pink":
                        this.arrow.setPaint(SelsaTecLayer.Paint.PINK);
                        break;
                    case "blue":
                        this.arrow.setPaint(SelsaTecLayer.Paint.BLUE);
                        break;
                    case "silver":
                    default:
                        this.arrow.setPaint(SelsaTecLayer.Paint.SILVER);
                }

                switch (objId) {
                    case -1:
                        clearArrowAnimations();
                        // Arrow.obj uses 2.1 for the scale and both offsets, while the animated
                        // cyclist models below use scale 2.73 with offsets of 3.9.
                        this.arrowNavTransitionSD = 2.1f;
                        this.arrowSD = 2.1f;
                        this.arrow.setScale(2.1f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        // The load finishes later in the callback. Until then arrowLoaded is false
                        // and setPosition pushes nothing; Arrow.obj pulls no animations, so
                        // arrowAnimations stays empty after the clear.
                        this.arrow.loadCar(objPath + "Arrow.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 1:
                        clearArrowAnimations();
                        this.arrowNavTransitionSD = 3.9f;
                        this.arrowSD = 3.9f;
                        this.arrow.setScale(2.73f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "cyclist_female.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                // Animations are read only inside the callback, after the new
                                // model is in place, and their names go through the default naming
                                // scheme.
                                pullArrowAnimations();
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 2:
                        clearArrowAnimations();
                        this.arrowNavTransitionSD = 3.9f;
                        this.arrowSD = 3.9f;
                        this.arrow.setScale(2.73f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "homer.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                pullArrowAnimations();
                                arrowLoaded = true;
                            }
                        });
                        break;
                    // Every bike_type_sd other than -1, 1 or 2, including 0, loads
                    // cyclist_male.obj.
                    default:
                        clearArrowAnimations();
                        this.arrowNavTransitionSD = 3.9f;
                        this.arrowSD = 3.9f;
                        this.arrow.setScale(2.73f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "cyclist_male.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                pullArrowAnimations();
                                arrowLoaded = true;
                            }
                        });
                        break;
                }

                break;
            case "driving":
                // car_type_sd defaults to -1. The colour starts from car_-1_color; ids 0 to 5
                // replace it with their own car_N_color, while -1 and unknown ids keep it.
                objId = preferenceHelper.getIntSettingsValue("car_type_sd", -1);
                color = preferenceHelper.getStringSettingsValue("car_-1_color");
                // Cleared once before the switch, so every driving branch leaves setPosition gated
                // until its own load callback runs.
                this.arrowLoaded = false;
                switch (objId) {
                    case 0:
                        clearArrowAnimations();
                        // A per-model colour key overrides car_-1_color; the default branch keeps
                        // car_-1_color.
                        color = preferenceHelper.getStringSettingsValue("car_0_color");
                        // Driving models use a smaller transition offset, 0.98, than their resting
                        // offset and scale, 1.176. In a PipMapFragment the scale becomes 1.176 ×
                        // 0.7 ≈ 0.82.
                        this.arrowNavTransitionSD = 0.98f;
                        this.arrowSD = 1.176f;
                        this.arrow.setScale(1.176f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "24.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 1:
                        clearArrowAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_1_color");
                        this.arrowNavTransitionSD = 0.98f;
                        this.arrowSD = 1.176f;
                        this.arrow.setScale(1.176f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "19.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 2:
                        clearArrowAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_2_color");
                        this.arrowNavTransitionSD = 0.98f;
                        this.arrowSD = 1.176f;
                        this.arrow.setScale(1.176f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "23.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 3:
                        clearArrowAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_3_color");
                        this.arrowNavTransitionSD = 0.98f;
                        this.arrowSD = 1.176f;
                        this.arrow.setScale(1.176f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "06.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 4:
                        clearArrowAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_4_color");
                        this.arrowNavTransitionSD = 0.98f;
                        this.arrowSD = 1.176f;
                        this.arrow.setScale(1.176f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "beetle.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                // Among the driving models only ids 4 and 5 pull animations; ids 0
                                // to 3 and the plain arrow leave arrowAnimations empty after the
                                // clear.
                                pullArrowAnimations();
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 5:
                        clearArrowAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_5_color");
                        this.arrowNavTransitionSD = 0.98f;
                        this.arrowSD = 1.176f;
                        this.arrow.setScale(1.176f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "monster_truck.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                pullArrowAnimations();
                                arrowLoaded = true;
                            }
                        });
                        break;
                    default:
                        clearArrowAnimations();
                        this.arrowNavTransitionSD = 2.1f;
                        this.arrowSD = 2.1f;
                        this.arrow.setScale(2.1f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        // Every id other than 0 to 5, including the -1 default, falls back to the
                        // plain arrow with scale and offsets of 2.1.
                        this.arrow.loadCar(objPath + "Arrow.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                arrowLoaded = true;
                            }
                        });
                        break;
                }

                // The paint is applied after the model switch so a per-model colour read inside a
                // branch takes effect. It is set at once, before the load callback fires.
                switch (color) {
                    case "pink":
                        this.arrow.setPaint(SelsaTecLayer.Paint.PINK);
                        break;
                    case "blue":
                        this.arrow.setPaint(SelsaTecLayer.Paint.BLUE);
                        break;
                    case "silver":
                    default:
                        this.arrow.setPaint(SelsaTecLayer.Paint.SILVER);
                }
                break;
            case "walking":
                // walk_type_sd defaults to -1, the plain arrow. Id 1 reads walk_1_color and the
                // default branch reads walk_0_color; ids 2, 3 and -1 keep walk_color_sd.
                objId = preferenceHelper.getIntSettingsValue("walk_type_sd", -1);
                color = preferenceHelper.getStringSettingsValue("walk_color_sd");
                switch (objId) {
                    case 1:
                        clearArrowAnimations();
                        this.arrowSD = 3.9f;
                        this.arrowNavTransitionSD = 3.9f;
                        color = preferenceHelper.getStringSettingsValue("walk_1_color");
                        // Walker models use scale 3.4 but share the cyclists' offsets of 3.9.
                        this.arrow.setScale(3.4f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "female.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                pullArrowAnimations();
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 2:
                        clearArrowAnimations();
                        this.arrowSD = 3.9f;
                        this.arrowNavTransitionSD = 3.9f;
                        this.arrow.setScale(3.4f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "preman.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                // This model uses the preman naming scheme, in which only Idle,
                                // Walk, Run and START - Stretch are recognised.
                                pullArrowAnimations("preman");
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case 3:
                        clearArrowAnimations();
                        this.arrowSD = 3.9f;
                        this.arrowNavTransitionSD = 3.9f;
                        this.arrow.setScale(3.4f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "pregirl.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                // Same reduced scheme as preman; getAdjustedName treats both names
                                // alike.
                                pullArrowAnimations("pregirl");
                                arrowLoaded = true;
                            }
                        });
                        break;
                    case -1:
                        clearArrowAnimations();
                        this.arrowNavTransitionSD = 2.1f;
                        this.arrowSD = 2.1f;
                        this.arrow.setScale(2.1f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "Arrow.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                arrowLoaded = true;
                            }
                        });
                        break;
                    default:
                        // Every other id, including 0, loads male.obj with the walk_0_color key
                        // and the default naming scheme.
                        clearArrowAnimations();
                        this.arrowNavTransitionSD = 3.9f;
                        this.arrowSD = 3.9f;
                        color = preferenceHelper.getStringSettingsValue("walk_0_color");
                        this.arrow.setScale(3.4f * portraitSize);
                        this.arrow.setAutoScaleZoom(18.0f);
                        this.arrowLoaded = false;
                        this.arrow.loadCar(objPath + "male.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                arrow.setLights(arrowLights);
                                arrow.setFrontLights(arrowLights);
                                pullArrowAnimations();
                                arrowLoaded = true;
                            }
                        });
                        break;
                }

                switch (color) {
                    case "pink":
                        this.arrow.setPaint(SelsaTecLayer.Paint.PINK);
                        break;
                    case "blue":
                        this.arrow.setPaint(SelsaTecLayer.Paint.BLUE);
                        break;
                    case "silver":
                    default:
                        this.arrow.setPaint(SelsaTecLayer.Paint.SILVER);
                }
                break;
        }
    }


    /**
     * Switch the car layer to displaying the user's preferred object and color. This uses the
     * values stored in PreferenceHelper to do this quickly.
     */
    public void loadCarFromSettings() {
        String profile = preferenceHelper.getStringSettingsValue("nav_profile");
        // Same profile fallback as the arrow: an unknown profile changes nothing on the car layer
        // and leaves carLoaded as it was. These keys have no _sd suffix, so the car and the nav
        // arrow can show different models.
        if (profile.trim().equals("")) profile = "driving";
        int objId;

        String color = "";

        float portraitSize = (this.mapFragment instanceof PipMapFragment) ? 0.7f : 1;

        switch (profile) {
            case "cycling":
                // Read without an explicit default. Only 1, 2 and -1 have their own branch, and
                // every other value loads cyclist_male.obj.
                objId = preferenceHelper.getIntSettingsValue("bike_type");
                color = preferenceHelper.getStringSettingsValue("bike_color");
                switch (color) {
                    case "pink":
                        this.car.setPaint(SelsaTecLayer.Paint.PINK);
                        break;
                    case "blue":
                        this.car.setPaint(SelsaTecLayer.Paint.BLUE);
                        break;
                    case "silver":
                    default:
                        this.car.setPaint(SelsaTecLayer.Paint.SILVER);
                }

                switch (objId) {
                    case 1:
                        clearCarAnimations();
                        // Unlike the arrow, the car model's glowScale is not changed by the
                        // cycling branches; it keeps whatever value was last set.
                        this.car.setScale(2.73f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "cyclist_female.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                // A running blink loop is stopped here and not restarted.
                                // stopBlinker's posted step later switches carLights to brakes
                                // only and halves the glow.
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                pullCarAnimations();
                                carLoaded = true;
                            }
                        });
                        break;
                    case 2:
                        clearCarAnimations();
                        this.car.setScale(2.73f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "homer.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                pullCarAnimations();
                                carLoaded = true;
                            }
                        });
                        break;
                    case -1:
                        clearCarAnimations();
                        this.car.setScale(2.1f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "Arrow.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                // The plain arrow shows noLights, so neither brakes nor front
                                // lights are drawn on it.
                                car.setLights(noLights);
                                car.setFrontLights(noLights);
                                carLoaded = true;
                            }
                        });
                        break;
                    default:
                        clearCarAnimations();
                        this.car.setScale(2.73f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "cyclist_male.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                pullCarAnimations();
                                carLoaded = true;
                            }
                        });
                        break;
                }

                break;
            case "driving":
                // Read without an explicit default. The colour starts from car_-1_color, each
                // listed id replaces it with its own key, and the default branch uses car_0_color.
                objId = preferenceHelper.getIntSettingsValue("car_type");
                color = preferenceHelper.getStringSettingsValue("car_-1_color");

                switch (objId) {
                    case 1:
                        clearCarAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_1_color");
                        // glowScale is stored on the instance as well as pushed to the layer,
                        // because the blink animations scale from the stored value. Ids 1 and 2
                        // use 1.5, id 3 uses 1.85 and the default uses 1.0; ids 4, 5 and -1 leave
                        // the previous value in place.
                        this.glowScale = (float)1.5;
                        this.car.setGlowScale(this.glowScale);
                        // Car models use scale 0.98, smaller than the arrow's 1.176 for the same
                        // model.
                        this.car.setScale(0.98f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "19.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                // Driving models keep blinking across a model swap. Both calls
                                // post to the same Handler queue, so the stop step runs first and
                                // the restart then re-applies the pattern captured here, undoing
                                // stopBlinker's brakes-only reset.
                                if (blinkerAnimation.isRunning()){
                                    stopBlinker();
                                    startBlinker(carLights);
                                }
                                carLoaded = true;
                            }
                        });
                        break;
                    case 2:
                        clearCarAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_2_color");
                        this.glowScale = (float)1.5;
                        this.car.setGlowScale(this.glowScale);
                        this.car.setScale(0.98f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "23.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                if (blinkerAnimation.isRunning()){
                                    stopBlinker();
                                    startBlinker(carLights);
                                }
                                carLoaded = true;
                            }
                        });
                        break;
                    case 3:
                        clearCarAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_3_color");
                        this.glowScale = (float)1.85;
                        this.car.setGlowScale(this.glowScale);
                        this.car.setScale(0.98f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "06.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                if (blinkerAnimation.isRunning()){
                                    stopBlinker();
                                    startBlinker(carLights);
                                }
                                carLoaded = true;
                            }
                        });
                        break;
                    case 4:
                        clearCarAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_4_color");
                        this.car.setScale(0.98f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "beetle.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                if (blinkerAnimation.isRunning()){
                                    stopBlinker();
                                    startBlinker(carLights);
                                }
                                // Animations are pulled after any blinker restart; among driving
                                // models only ids 4 and 5 pull them.
                                pullCarAnimations();
                                carLoaded = true;
                            }
                        });
                        break;
                    case 5:
                        clearCarAnimations();
                        color = preferenceHelper.getStringSettingsValue("car_5_color");
                        this.car.setScale(0.98f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "monster_truck.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                if (blinkerAnimation.isRunning()){
                                    stopBlinker();
                                    startBlinker(carLights);
                                }
                                pullCarAnimations();
                                carLoaded = true;
                            }
                        });
                        break;
                    case -1:
                        clearCarAnimations();
                        this.car.setScale(2.1f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "Arrow.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                car.setLights(noLights);
                                car.setFrontLights(noLights);
                                // For the plain arrow a running blink is stopped and not
                                // restarted.
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                carLoaded = true;
                            }
                        });
                        break;
                    default:
                        clearCarAnimations();
                        // Any id without its own case lands here and loads 24.obj with
                        // car_0_color.
                        color = preferenceHelper.getStringSettingsValue("car_0_color");
                        this.glowScale = (float)1.0;
                        this.car.setGlowScale(this.glowScale);
                        this.car.setScale(0.98f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "24.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                car.setLights(carLights);
                                car.setFrontLights(carLights);
                                if (blinkerAnimation.isRunning()){
                                    stopBlinker();
                                    startBlinker(carLights);
                                }
                                carLoaded = true;
                            }
                        });
                        break;
                }

                switch (color) {
                    case "pink":
                        this.car.setPaint(SelsaTecLayer.Paint.PINK);
                        break;
                    case "blue":
                        this.car.setPaint(SelsaTecLayer.Paint.BLUE);
                        break;
                    case "silver":
                    default:
                        this.car.setPaint(SelsaTecLayer.Paint.SILVER);
                }

                break;
            case "walking":
                // walk_type defaults to 2, the preman model, when unset. Id 1 reads walk_1_color
                // and the default branch reads walk_0_color; ids 2, 3 and -1 keep walk_color.
                objId = preferenceHelper.getIntSettingsValue("walk_type", 2);
                color = preferenceHelper.getStringSettingsValue("walk_color");
                switch (objId) {
                    case 1:
                        clearCarAnimations();
                        this.car.setScale(3.4f * portraitSize);
                        color = preferenceHelper.getStringSettingsValue("walk_1_color");
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "female.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                // Walkers never blink: any running loop is stopped and noLights is
                                // applied for both light sets.
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                car.setLights(noLights);
                                car.setFrontLights(noLights);
                                pullCarAnimations();
                                carLoaded = true;
                            }
                        });
                        break;
                    case 2:
                        clearCarAnimations();
                        this.car.setScale(3.4f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "preman.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                car.setLights(noLights);
                                car.setFrontLights(noLights);
                                // preman and pregirl use the reduced naming scheme in
                                // getAdjustedName.
                                pullCarAnimations("preman");
                                carLoaded = true;
                            }
                        });
                        break;
                    case 3:
                        clearCarAnimations();
                        this.car.setScale(3.4f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "pregirl.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                car.setLights(noLights);
                                car.setFrontLights(noLights);
                                pullCarAnimations("pregirl");
                                carLoaded = true;
                            }
                        });
                        break;
                    case -1:
                        clearCarAnimations();
                        this.car.setScale(2.1f * portraitSize);
                        this.carLoaded = false;
                        this.car.loadCar(objPath + "Arrow.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                car.setLights(noLights);
                                car.setFrontLights(noLights);
                                carLoaded = true;
                            }
                        });
                        break;
                    default:
                        clearCarAnimations();
                        this.car.setScale(3.4f * portraitSize);
                        this.carLoaded = false;
                        color = preferenceHelper.getStringSettingsValue("walk_0_color");
                        this.car.loadCar(objPath + "male.obj", new SelsaTecLayer.Handler() {
                            @Override
                            public void onLoaded(boolean success) {
                                if (blinkerAnimation.isRunning()) stopBlinker();
                                car.setLights(noLights);
                                car.setFrontLights(noLights);
                                pullCarAnimations();
                                carLoaded = true;
                            }
                        });
                        break;
                }

                // As with the arrow, the paint is set after the switch so a per-model colour key
                // read in a branch wins.
                switch (color) {
                    case "pink":
                        this.car.setPaint(SelsaTecLayer.Paint.PINK);
                        break;
                    case "blue":
                        this.car.setPaint(SelsaTecLayer.Paint.BLUE);
                        break;
                    case "silver":
                    default:
                        this.car.setPaint(SelsaTecLayer.Paint.SILVER);
                }
                break;
        }
    }

    /**
     * Grabs all of the animations currently on the car SelsaTecLayer and populates the animation default
     * names. Adds these animations to the animations hashmap as they're found.
     */
    private void pullCarAnimations() {
        // The empty scheme name selects the default naming in getAdjustedName.
        pullCarAnimations("");
    }

    /**
     * Grabs all of the animations currently on the car SelsaTecLayer and populates the animation default
     * names. Adds these animations to the animations hashmap as they're found.
     */
    private void pullCarAnimations(String oType) {
        // Index i is the clip's position in this array and is kept with it in the holder; clips
        // whose name maps to the empty string are skipped.
        SelsaTecLayer.Animation[] carAnimations = this.car.getAnimations();
        for (int i = 0; i < carAnimations.length; i++){
            String name = getAdjustedName(carAnimations[i].name, oType);
            if (!name.equals("")) this.addCarAnimation(name, i, carAnimations[i]);
        }
    }

    private void pullArrowAnimations() {
        pullArrowAnimations("");
    }

    private void pullArrowAnimations(String oType) {
        // Mirror of pullCarAnimations for the arrow layer, filling arrowAnimations instead.
        SelsaTecLayer.Animation[] arrowAnimations = this.arrow.getAnimations();
        for (int i = 0; i < arrowAnimations.length; i++){
            String name = getAdjustedName(arrowAnimations[i].name, oType);
            if (!name.equals("")) this.addArrowAnimation(name, i, arrowAnimations[i]);
        }
    }

    /**
     * Maps the animation names used in LRL files to names used in the Android layer
     *
     * @param name The name stored in the LRL file
     * @param oType The object type whose naming scheme applies ("" for the default scheme)
     * @return The internal name used for this animation in code
     */
    private String getAdjustedName(String name, String oType) {
        // reName stays empty for any name that is not listed, and both pull methods treat an empty
        // result as "skip".
        String reName = "";
        int in = 0;

        // Two steps: the source name is first turned into a number and that number then into an
        // internal name, so several source names can share one result.
        switch (oType) {
            case "preman":
            case "pregirl":
                // Matching is exact and case-sensitive. Example for pregirl: Walk gives 1 and so
                // move, Run gives 2 and so move-fast.
                switch (name) {
                    case "Idle": in = 0; break;
                    case "Walk": in = 1; break;
                    case "Run": in = 2; break;
                    case "START - Stretch": in = 3; break;
                    default: in = -1; break;
                }

                switch (in) {
                    case 1: reName = "move"; break;
                    case 2: reName = "move-fast"; break;
                    case 0: reName = "idle"; break;
                    case 3: reName = "start"; break;
                }
                break;
            case "":
            default:
                // Default scheme, also used for any oType other than preman or pregirl. The Left
                // Bend case string includes a trailing space, so only a source name spelled with
                // that space matches it.
                switch (name) {
                    case "Bicycle Idle": in = 0; break;
                    case "Idle": in = 1; break;
                    case "Left Bend ": in = 2; break;
                    case "Turn Left": in = 3; break;
                    case "Right Bend": in = 5; break;
                    case "Left Tilt": in = 4; break;
                    case "Right Tilt": in = 7; break;
                    case "Turn Right": in = 6; break;
                    case "END - Burnout": in = 9; break;
                    case "START - Get on Bike": in = 11; break;
                    case "END - Dance": in = 12; break;
                    case "Idle Bike to Ride": in = 13; break;
                    case "Ride To Idle": in = 14; break;
                    case "Stand to Bicycle": in = 8; break;
                    case "Destination": in = 15; break;
                    case "START - Stretch": in = 16; break;
                    case "END": in = 10; break;
                    case "Ride Loop Med": in = 21; break;
                    case "Ride Loop Hard": in = 23; break;
                    case "Ride Loop": in = 18; break;
                    case "Drive": in = 17; break;
                    case "Ride": in = 19; break;
                    case "Walk": in = 20; break;
                    case "Jog": in = 22; break;
                    case "Run": in = 24; break;
                    default: in = -1; break;
                }

                // Example: Turn Left gives 3 and so left-turn, and Jog gives 22 and so
                // move-medium. Bicycle Idle and Idle both give idle, so a model with both keeps
                // whichever has the higher index.
                switch (in) {
                    case 13: reName = "idle-to-move"; break;
                    case 14: reName = "move-to-idle"; break;
                    case 1: case 0: reName = "idle"; break;
                    case 2: case 3:  reName = "left-turn"; break;
                    case 5: case 6: reName = "right-turn"; break;
                    case 4: reName = "slight-left-turn"; break;
                    case 7: reName = "slight-right-turn"; break;
                    // Stand to Bicycle, START - Get on Bike and the three END clips all map to
                    // start, while Destination and START - Stretch map to end.
                    case 8: case 9: case 11: case 12: case 10: reName = "start";  break;
                    case 15: case 16: reName = "end"; break;
                    case 17: case 18: case 19: case 20: reName = "move"; break;
                    case 21: case 22: reName = "move-medium"; break;
                    case 24: case 23: reName = "move-fast"; break;
                }
                break;
        }

        // Returns the empty string for every unrecognised name or scheme value.
        return reName;
    }

    /**
     * Getters/Setters
     */

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        // Only stored here; within this class nothing reads it besides the getter.
        this.currentLocation = currentLocation;
    }

    public SelsaTecLayer.Position getPosition() {
        // Returns the live object, not a copy; animation frames rewrite it in place.
        return this.position;
    }

    /**
     * Setter for the SelsaTecLayer's position. If given a new lat/lng/altitude/bearing, this
     * function overwrites all fields passed in.
     *
     * @param position SelsaTecLayer.Position to use to set the user position
     */
    public void setPosition(SelsaTecLayer.Position position) {
        // Each field is copied only if it is a number, and NaN means keep the current value.
        // Example: an update with latitude 40.1 and NaN altitude changes the latitude and keeps
        // the stored altitude.
        if (!Double.isNaN(position.getAltitude())) this.position.setAltitude(position.getAltitude());
        if (!Double.isNaN(position.getLatitude())) this.position.setLatitude(position.getLatitude());
        if (!Double.isNaN(position.getLongitude())) this.position.setLongitude(position.getLongitude());
        if (!Double.isNaN(position.getBearing())) this.position.setBearing(position.getBearing());

        // Don't update data if we still haven't loaded in a model
        if (this.carLoaded && this.arrowLoaded && this.pulseLoaded && (this.car == null || !this.car.isCameraLocked())) {
            // TODO: Don't mix large/pip map updates together here
            if (this.mapFragment instanceof LargeMapFragment) {
                // Reached only when all three models are loaded and the car camera is not locked.
                // A large map then forwards the raw update to its PiP layer, which does its own
                // NaN merge, but only if that PiP is visible and has finished its own three loads.
                // A PipMapFragment's layer never forwards, so this does not recurse.
                PipMapFragment pip = ((LargeMapFragment) this.mapFragment).getPipMapFragment();
                if (pip != null && pip.locationLayer != null && pip.isVisible && pip.locationLayer.carLoaded && pip.locationLayer.arrowLoaded && pip.locationLayer.pulseLoaded) {
                    pip.locationLayer.setPosition(position);
                }
            }

            // Checked by id, so no layer is updated after onPause has removed the layers from the
            // map. All three layers receive this.position, the merged object.
            if (map.getLayer("selsatec-arrow-layer") != null) {
                if (arrow != null) arrow.setPosition(this.position);
                if (car != null) car.setPosition(this.position);
                if (pulse != null) {
                    this.pulse.setPosition(this.position);
                    // The pulse is redrawn through update only while the fragment reports no
                    // camera movement.
                    if (!mapFragment.cameraMoving) pulse.update();
                }
            }
        }
    }

    public SelsaTecLayer.Position getCameraPosition() {
        // Same live object as getPosition; animatePosition copies it before using it as a start
        // value.
        return position;
    }

    private SelsaTecLayer.Position copyPosition(SelsaTecLayer.Position source) {
        // Needed because this.position is rewritten on every animation frame. Used directly as a
        // start value, the start would follow the marker and the blend would no longer be linear
        // in time.
        SelsaTecLayer.Position copy = new SelsaTecLayer.Position();
        copy.setAltitude(source.getAltitude());
        copy.setLatitude(source.getLatitude());
        copy.setLongitude(source.getLongitude());
        copy.setBearing(source.getBearing());
        return copy;
    }

    /*** == ANIMATIONS == ***/

    public void animatePosition(SelsaTecLayer.Position targetPosition) {
        // Defaults: 300 ms, linear interpolation, key main and no listener.
        animatePosition(targetPosition, 300);
    }

    public void animatePosition(SelsaTecLayer.Position targetPosition, int duration) {
        animatePosition(targetPosition, duration, new LinearInterpolator());
    }

    public void animatePosition(SelsaTecLayer.Position targetPosition, int duration, Interpolator interpolator) {
        // The key main is shared by the default overloads, so a new call through them replaces any
        // animation started the same way.
        animatePosition(targetPosition, duration, interpolator, "main");
    }

    public void animatePosition(SelsaTecLayer.Position targetPosition, int duration, Interpolator interpolator, String key) {
        animatePosition(targetPosition, duration, interpolator, key, null);
    }

    /**
     * Cancel all camera animators and remove the SelsaTec layers from the map
     */
    public void onPause() {
        // Removal goes through the iterator because removing from the map while iterating its
        // entry set would throw ConcurrentModificationException; get(key) returns the same
        // animator as the entry's value.
        for (Iterator<Map.Entry<String, ValueAnimator>> i = cameraAnimators.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, ValueAnimator> entry = i.next();

            cameraAnimators.get(entry.getKey()).cancel();

            i.remove();
        }

        // After this, setPosition skips all layer updates because the arrow layer id is gone. The
        // constructor's listener re-adds every layer when a code 14 change arrives while the
        // horizon is missing; calling initLayer also restores them.
        map.removeLayer("selsatec-car-layer");
        map.removeLayer("selsatec-arrow-layer");
        map.removeLayer("selsatec-pulse-layer");
        map.removeLayer("selsatec-horizon");
    }

    public void cancelAnimations() {
        // Same loop as in onPause but without touching the layers, so the marker stops moving and
        // stays on the map.
        for (Iterator<Map.Entry<String, ValueAnimator>> i = cameraAnimators.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, ValueAnimator> entry = i.next();

            cameraAnimators.get(entry.getKey()).cancel();

            i.remove();
        }
    }

    /**
     * Run a new camera animation step and add this step to the list of in-progress step animators
     */
    public void animatePosition(SelsaTecLayer.Position targetPosition, int duration, Interpolator interpolator, String key, Animator.AnimatorListener listener) {
        SelsaTecLayer.Position start_position;
        // If an animator with this key is still running, the new one starts from its current
        // interpolated value so the marker does not jump back. A finished or cancelled animator
        // falls back to a copy of the stored position.
        if (cameraAnimators.get(key) != null) {
            if (cameraAnimators.get(key).isRunning()) {
                // This is the old evaluator's reused Position object. It stops changing once that
                // animator is cancelled just below, so it holds still as the new start value.
                start_position = (SelsaTecLayer.Position)cameraAnimators.get(key).getAnimatedValue();
            } else {
                start_position = copyPosition(getCameraPosition());
            }
            // cancel runs before removeAllListeners, so listeners from the earlier call can still
            // receive its cancel and end callbacks before they are detached.
            cameraAnimators.get(key).cancel();
            cameraAnimators.get(key).removeAllListeners();
        } else {
            start_position = copyPosition(getCameraPosition());
        }

        // The property name "position" is resolved by reflection to
        // setPosition(SelsaTecLayer.Position). Renaming that setter or changing its parameter
        // type stops every camera animation. Each frame therefore goes through setPosition,
        // including its NaN merge and its loaded-flags gate.
        ValueAnimator cameraAnimator = ObjectAnimator.ofObject(this, "position", new PositionEvaluator(), start_position, targetPosition);
        // Replaces the entry for this key only. Animators under other keys keep running on their
        // own, and all of them drive the same setPosition.
        cameraAnimators.put(key, cameraAnimator);

        // Duration, interpolator and the optional listener are all applied before start, so the
        // first frame already uses them.
        cameraAnimators.get(key).setDuration(duration);
        cameraAnimators.get(key).setInterpolator(interpolator);
        if (listener != null) cameraAnimators.get(key).addListener(listener);
        cameraAnimators.get(key).start();
    }

    /**
     * Evaluator for transitions of Position objects.
     */
    private static class PositionEvaluator implements TypeEvaluator<SelsaTecLayer.Position> {

        /**
         * One Position per evaluator, rewritten and returned on every frame to avoid an allocation
         * each time. This works because setPosition copies each field into this.position rather
         * than keeping the object. Altitude is never set here.
         */
        private SelsaTecLayer.Position position = new SelsaTecLayer.Position();

        @Override
        public SelsaTecLayer.Position evaluate(float fraction, SelsaTecLayer.Position startValue, SelsaTecLayer.Position endValue) {
            // Evaluate lat/lng just the easy way
            double lat = startValue.getLatitude() + ((endValue.getLatitude() - startValue.getLatitude()) * fraction);
            // Plain linear blend, for example latitude 10 to 20 at fraction 0.25 gives 10 + 10 ×
            // 0.25 = 12.5; longitude uses the same formula.
            double lng = startValue.getLongitude() + ((endValue.getLongitude() - startValue.getLongitude()) * fraction);

            position.setLatitude(lat);
            position.setLongitude(lng);

            // Evaluate bearing with some trig so it doesn't jump
            double ax = (1 - fraction) * Math.cos(Math.toRadians(startValue.getBearing())) + fraction * Math.cos(Math.toRadians(endValue.getBearing()));
            // The bearing is blended as unit vectors and turned back into an angle with atan2, so
            // it takes the short way round. From 350 to 10 at fraction 0.5 the sines cancel and
            // the result is 0, not the 180 a linear blend would give.
            double bx = (1 - fraction) * Math.sin(Math.toRadians(startValue.getBearing())) + fraction * Math.sin(Math.toRadians(endValue.getBearing()));
            double angle = Math.atan2(bx, ax);
            // atan2 returns -180 to 180, so a target of 200 degrees comes back as -160.
            position.setBearing(Math.toDegrees(angle));

            // The same object is returned each frame and becomes the animated value that
            // animatePosition may later read as a start position.
            return position;
        }
    }
}
