/*
 * Hosts a map inside a small sliding panel: the fragment inflates its own layout, picks day or
 * night styling from a stored setting, and after its first real layout moves itself off-screen and
 * notifies its load listener. show and hide slide the whole view by fractions of its own size
 * through two custom properties, sharing the translationX and translationY fields so that an
 * interrupted slide resumes from where it stopped. A loading overlay with a ten-step progress bar
 * fades out once the camera and the location layer images report ready. Either initLoaderThread or
 * the LoadingAsync task polls for that, and each gives up after a fixed timeout.
 */
package com.selsatec.app.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.mapboxsdk.maps.MapView;

public class PipMapFragment extends MapFragment {

    /**
     * Notified when an animated hide finishes; show takes its own listener per call instead of
     * using this field.
     */
    PipAnimationListener pipAnimationListener;
    PipLoadListener pipLoadListener;
    /**
     * The set currently driving both slide animators, kept so a later show or hide can detach its
     * listeners and cancel it.
     */
    AnimatorSet animatorSet;

    RelativeLayout loadingContainer;
    ProgressBar progressBar;
    ObjectAnimator layoutAnimatorY;
    ObjectAnimator layoutAnimatorX;
    FrameLayout container;
    /**
     * Last resting or interrupted offset as a fraction of the view's size: 0 means fully shown, -1
     * for Y and 1 for X mean fully hidden.
     */
    float translationY = 0;
    float translationX = 0;

    /**
     * Set to true at the start of show, but set to false only once a hide has finished or its
     * deferred immediate step has run.
     */
    public boolean isVisible = true;
    public boolean isLoaded = false;
    /**
     * Flips to true on the first non-empty layout, so the initial hide-and-notify step runs only
     * once.
     */
    public boolean viewInit = false;

    // Vertical translation expressed as a fraction of the view's height
    Property<View, Float> propertyY = new Property<View, Float>(float.class, "translation_y_fraction") {

        @Override
        public Float get(View view) {
            // A view that has not been laid out yet has height 0; returning 0 avoids dividing by
            // zero. Example: translationY -400 on a 400 px view gives -1.
            return view.getHeight() <= 0 ? 0f : (view.getTranslationY() / view.getHeight());
        }

        @Override
        public void set(View view, Float value) {
            // Scales the fraction by the current height, so -1 always moves the view up by exactly
            // its own height, even if its size changed since the last slide.
            view.setTranslationY(view.getHeight() * value);
        }
    };

    // Horizontal translation expressed as a fraction of the view's width
    Property<View, Float> propertyX = new Property<View, Float>(float.class, "translation_x_fraction") {

        @Override
        public Float get(View view) {
            // Same zero-size guard as the vertical property, using the width.
            return view.getWidth() <= 0 ? 0f : (view.getTranslationX() / view.getWidth());
        }

        @Override
        public void set(View view, Float value) {
            view.setTranslationX(view.getWidth() * value);
        }
    };


    /**
     * Fired once, after the first layout with non-zero bounds, and only after the view has already
     * been hidden.
     */
    public interface PipLoadListener {
        public void onLoaded();
    }

    public interface PipAnimationListener {
        public void onAnimationEnd();
    }

    public void setPipLoadListener(PipLoadListener listener) {
        this.pipLoadListener = listener;
    }

    public void setPipAnimationListener(PipAnimationListener listener) {
        this.pipAnimationListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the shared view field, which getView-based code and the layout listener in
        // onViewCreated later rely on.
        view = inflater.inflate(R.layout.fragment_map_pip, container, false);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBarLoading);
        progressBar.setProgress(0);
        // The maximum of 10 equals the sum of the loading weights used by both pollers: camera 2,
        // arrow 3, car 3, pulse 2.
        progressBar.setMax(10);
        loadingContainer = (RelativeLayout)view.findViewById(R.id.rlLoadingContainer);
        imCompass = (ImageView)view.findViewById(R.id.imCompass);
        mapView = (MapView)view.findViewById(R.id.mapView);
        this.container = (FrameLayout)view.findViewById(R.id.pipContainer);
        preferenceHelper = PreferenceHelper.getInstance(getContext());

        // A stored map_mode of 0 selects day styling; any other value selects night.
        if (PreferenceHelper.getInstance(getContext()).getIntSettingsValue("map_mode") == 0) {
            // Day mode
            nightMode = false;
            buildingColor = Color.LTGRAY;
            mapView.setStyleUrl("http://maps.tiles.example/dayhd.json");
        }
        else {
            nightMode = true;
            buildingColor = Color.DKGRAY;
            mapView.setStyleUrl("http://maps.tiles.example/nighthd.json");
        }
        txtStreetName = (TextView)view.findViewById(R.id.txtStreet);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map view needs the saved state forwarded here, before it is used.
        mapView.onCreate(savedInstanceState);

        debug_info_layout = (LinearLayout)view.findViewById(R.id.debug_info_layout);
        if (!debugEnabled) {
            debug_info_layout.setVisibility(View.GONE);
        }
        debug_lat = (TextView)view.findViewById(R.id.debug_latitude);
        debug_lon = (TextView)view.findViewById(R.id.debug_longitude);
        debug_bearing = (TextView)view.findViewById(R.id.debug_bearing);
        debug_tilt = (TextView)view.findViewById(R.id.debug_tilt);
        debug_zoom = (TextView)view.findViewById(R.id.debug_zoom);

        // The view has no size until it is laid out, and the fraction-based hide needs real pixel
        // dimensions to move it fully off-screen.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // All-zero bounds mean layout has not produced a real frame yet, so the listener
                // keeps waiting for a later pass.
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    // Removing the listener first keeps later relayouts from hiding the panel
                    // again after it has been shown.
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    // Starts hidden without animation, so the panel only appears when a caller
                    // asks for show.
                    hide(false);
                    if (pipLoadListener != null) pipLoadListener.onLoaded();
                }
            }
        });
    }

    /**
     * Each dependent object is null-checked, so this can be called before the map, the building
     * plugin or the location layer exist; the style is reloaded only once a map is present.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        this.buildingColor = nightMode ? Color.DKGRAY : Color.LTGRAY;
        if (buildingPlugin != null) buildingPlugin.setColor(buildingColor);
        if (locationLayer != null) locationLayer.toggleNightMode(nightMode);
        if (map != null) setStyleUrl(nightMode ? "http://maps.tiles.example/nighthd.json" : "http://maps.tiles.example/dayhd.json");
    }

    public void show()
    {
        show(true);
    }

    /**
     * Reports the inner container's size, not the fragment's root view; the container is only set
     * once onCreateView has run.
     */
    public int getHeight() {
        return container.getHeight();
    }

    public int getWidth() {
        return container.getWidth();
    }

    /**
     * Slides the view back to offset 0 on both axes. animationListener is called only when the
     * animated run reaches its end, never on the immediate path.
     */
    public void show(boolean animated, final PipAnimationListener animationListener)
    {
        isVisible = true;
        // Cancelling an AnimatorSet fires onAnimationEnd on its listeners, so they are detached
        // first to keep the previous hide's end handler from marking the panel hidden and
        // resetting the offsets.
        if (animatorSet != null) animatorSet.removeAllListeners();
        if (layoutAnimatorY != null && layoutAnimatorY.isRunning()) {
            // Captures the fraction reached mid-slide, so the new animation starts there rather
            // than jumping; for example, a hide stopped at -0.4 makes show run from -0.4 to 0.
            translationY = (Float)layoutAnimatorY.getAnimatedValue();
            layoutAnimatorY.cancel();
        }
        if (layoutAnimatorX != null && layoutAnimatorX.isRunning()) {
            translationX = (Float)layoutAnimatorX.getAnimatedValue();
            layoutAnimatorX.cancel();
        }
        if (animatorSet != null) animatorSet.cancel();
        // Runs from the stored fractions to 0 on both axes. When nothing was running, the fields
        // hold the last resting offsets, -1 and 1 after a completed hide.
        layoutAnimatorY = ObjectAnimator.ofFloat(getView(), propertyY, translationY, 0);
        layoutAnimatorY.setInterpolator(new DecelerateInterpolator());
        layoutAnimatorX = ObjectAnimator.ofFloat(getView(), propertyX, translationX, 0);
        layoutAnimatorX.setInterpolator(new DecelerateInterpolator());
        // Both axes run together for 300 ms with deceleration.
        if (animated) {
            layoutAnimatorY.setDuration(300);
            layoutAnimatorX.setDuration(300);
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(layoutAnimatorX, layoutAnimatorY);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The fragment may already be detached when the animation starts, so getView
                    // can return null here.
                    if (getView() != null) getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Records the resting position so the next hide starts from fully shown.
                    translationY = 0;
                    translationX = 0;
                    isVisible = true;
                    if (animationListener != null) animationListener.onAnimationEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
        else {
            // The immediate path sets pixels directly and resets the translationX and
            // translationY fields.
            translationY = 0;
            translationX = 0;
            // Pixel and fraction 0 coincide, so the view can be set directly without knowing its
            // size.
            getView().setTranslationY(0f);
            getView().setTranslationX(0f);
        }
    }

    public void show(boolean animated)
    {
        show(animated, null);
    }


    /**
     * Starts a new background thread on each call; the thread polls the map state until everything
     * is ready or 15 seconds pass, and posts progress and the final fade to the UI thread.
     */
    public void initLoaderThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Each flag makes its weight count only once, even though the loop keeps seeing
                // the same ready state on every pass.
                boolean cameraLoaded = false;
                boolean arrowLoaded = false;
                boolean carLoaded = false;
                boolean pulseLoaded = false;
                boolean checksOut = false;

                int perc = 0;
                long ts = System.currentTimeMillis();

                // Poll until the camera and all location layer images are ready, or time out
                while (!checksOut) {
                    int addPerc = 0;
                    long tn = System.currentTimeMillis();
                    // On timeout the thread ends without fading the overlay or setting isLoaded,
                    // so the loading screen stays up.
                    if (tn - ts >= 15000) return;
                    if (!cameraLoaded && camera != null) {
                        cameraLoaded = true;
                        addPerc += 2;
                    }
                    if (!arrowLoaded && locationLayer != null && locationLayer.arrowLoaded) {
                        arrowLoaded = true;
                        addPerc += 3;
                    }
                    if (!carLoaded && locationLayer != null && locationLayer.carLoaded) {
                        carLoaded = true;
                        addPerc += 3;
                    }
                    if (!pulseLoaded && locationLayer != null && locationLayer.pulseLoaded) {
                        pulseLoaded = true;
                        addPerc += 2;
                    }
                    // Posts to the UI thread only when something newly became ready; with all four
                    // ready the progress reaches 2+3+3+2 = 10, the bar's maximum.
                    if (addPerc > 0) {
                        perc += addPerc;
                        // A copy of the running total, because the posted Runnable can only
                        // capture a value that does not change afterward.
                        int dperc = perc;
                        Activity activity = getActivity();
                        // A detached fragment has no activity to post to, so the thread stops
                        // here.
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(dperc);
                            }
                        });
                    }
                    // Ready means the camera exists and all three location layer images are
                    // loaded, read fresh rather than from the local flags.
                    checksOut = (camera != null && locationLayer != null && locationLayer.arrowLoaded && locationLayer.carLoaded && locationLayer.pulseLoaded);
                }
                if (checksOut) {
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The overlay fades to transparent and is then removed from layout, so
                            // it no longer covers or takes up space over the map.
                            isLoaded = true;
                            loadingContainer.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {}
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    loadingContainer.setVisibility(View.GONE);
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) {}
                                @Override
                                public void onAnimationRepeat(Animator animation) {}
                            });
                        }
                    });

                }
            }
        };

        Thread mThread = new Thread(runnable);
        mThread.start();
    }

    public void hide()
    {
        hide(true);
    }

    /**
     * Slides the view up by its full height and right by its full width, from whatever offset it
     * currently has.
     */
    public void hide(boolean animated)
    {
        // Same detach-then-cancel order as in show, so the end handler of an interrupted show does
        // not run.
        if (animatorSet != null) animatorSet.removeAllListeners();
        if (layoutAnimatorY != null && layoutAnimatorY.isRunning()) {
            translationY = (Float)layoutAnimatorY.getAnimatedValue();
            layoutAnimatorY.cancel();
        }
        if (layoutAnimatorX != null && layoutAnimatorX.isRunning()) {
            translationX = (Float)layoutAnimatorX.getAnimatedValue();
            layoutAnimatorX.cancel();
        }

        if (animatorSet != null) animatorSet.cancel();
        // Targets -1 vertically and 1 horizontally, so the panel leaves toward the upper right.
        layoutAnimatorY = ObjectAnimator.ofFloat(getView(), propertyY, translationY, -1);
        layoutAnimatorY.setInterpolator(new DecelerateInterpolator());
        layoutAnimatorX = ObjectAnimator.ofFloat(getView(), propertyX, translationX, 1);
        layoutAnimatorX.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimatorY.setDuration(300);
            layoutAnimatorX.setDuration(300);
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(layoutAnimatorX, layoutAnimatorY);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The hidden state and resting offsets are recorded only when the slide
                    // completes, not when it starts.
                    isVisible = false;
                    translationY = -1;
                    translationX = 1;
                    if (pipAnimationListener != null) pipAnimationListener.onAnimationEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
        else {
            // Posting defers the move until after the current callback, such as the layout pass
            // that triggered the first hide, so the view's width and height are available.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        isVisible = false;
                        translationY = -1;
                        translationX = 1;
                        // Pixel offsets equal to the full size match fractions -1 and 1, the same
                        // resting values stored in the fields.
                        getView().setTranslationY(-getView().getHeight());
                        getView().setTranslationX(getView().getWidth());
                    }
                }
            });
        }
    }

    /**
     * Static, so it holds the fragment only through its own field; it runs the same readiness
     * polling as initLoaderThread, with a 7.5 second limit.
     */
    public static class LoadingAsync extends AsyncTask<Void, Void, Boolean> {

        private PipMapFragment pipMap;

        public LoadingAsync(PipMapFragment mapFragment) {
            this.pipMap = mapFragment;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A task cancelled before it starts returns false at once, so onPostExecute leaves the
            // overlay in place.
            if (isCancelled()) return false;
            boolean cameraLoaded = false;
            boolean arrowLoaded = false;
            boolean carLoaded = false;
            boolean pulseLoaded = false;
            boolean checksOut = false;

            int perc = 0;
            long ts = System.currentTimeMillis();

            while (!checksOut) {
                int addPerc = 0;
                long tn = System.currentTimeMillis();
                // After 7500 ms the result is false and the overlay stays visible.
                if (tn - ts >= 7500) return false;
                if (!cameraLoaded && pipMap.camera != null) {
                    cameraLoaded = true;
                    addPerc += 2;
                }
                if (!arrowLoaded && pipMap.locationLayer != null && pipMap.locationLayer.arrowLoaded) {
                    arrowLoaded = true;
                    addPerc += 3;
                }
                if (!carLoaded && pipMap.locationLayer != null && pipMap.locationLayer.carLoaded) {
                    carLoaded = true;
                    addPerc += 3;
                }
                if (!pulseLoaded && pipMap.locationLayer != null && pipMap.locationLayer.pulseLoaded) {
                    pulseLoaded = true;
                    addPerc += 2;
                }
                if (addPerc > 0) {
                    perc += addPerc;
                    pipMap.progressBar.setProgress(perc);
                }
                // Completion here requires the camera, the location layer and its arrow and car
                // images; the pulse flag only adds to the progress.
                checksOut = (pipMap.camera != null && pipMap.locationLayer != null && pipMap.locationLayer.arrowLoaded && pipMap.locationLayer.carLoaded);
            }

            return checksOut;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A task cancelled during its run skips the fade even if loading succeeded.
            if (isCancelled()) return;
            if (success) {
                pipMap.isLoaded = true;
                pipMap.loadingContainer.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pipMap.loadingContainer.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
            }
        }

    }

}
