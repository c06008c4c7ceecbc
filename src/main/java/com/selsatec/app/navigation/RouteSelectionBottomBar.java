/*
 * A fragment for the route-selection bottom bar, with a start-navigation button and a traffic
 * toggle that forward taps to an optional listener. The bar slides vertically through a custom
 * property that expresses translation as a fraction of the view's height: 0 is fully shown and 1
 * is pushed down by its full height. The translationY field keeps the last fraction, so a show or
 * hide that interrupts a running animation picks up from the current position. After the first
 * layout with non-zero bounds, the bar hides itself without animation, so it stays hidden until
 * show is called. setNightMode and setTrafficEnabled touch the views directly, so they need
 * onCreateView to have run.
 */
package com.selsatec.app.navigation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsatec.app.R;
import com.selsatec.app.ui.MainScreenButtonView;

public class RouteSelectionBottomBar extends Fragment {

    public interface RouteSelectionBottomBarListener {
        void onStartPressed();
        void onTrafficToggle();
    }

    /**
     * Optional; taps are ignored while it is null.
     */
    RouteSelectionBottomBarListener routeSelectionBottomBarListener;
    /**
     * Set to true once the first real layout has hidden the bar.
     */
    public boolean viewInit = false;
    boolean nightMode = false;

    LinearLayout btn_start_navigate;
    MainScreenButtonView btnTraffic;
    ImageView imgAction;

    /**
     * Not pixels: the last known fraction of the view's height, 0 when shown and 1 when hidden.
     */
    float translationY = 0;
    ObjectAnimator layoutAnimator;
    /**
     * Chooses the on or off traffic icon here, in setNightMode and in onCreateView.
     */
    boolean trafficEnabled = true;

    /**
     * Redraws the traffic icon for the current traffic state and switches the start button and its
     * action image between night and day drawables.
     */
    public void setNightMode(boolean nightMode){
        this.nightMode = nightMode;
        if (trafficEnabled) {
            btnTraffic.imageView.setImageResource(nightMode?R.drawable.traffic_button__on__icon_night:R.drawable.ic_traffic_circle_on);
        } else {
            btnTraffic.imageView.setImageResource(nightMode?R.drawable.traffic_button__off__icon_night:R.drawable.ic_traffic_circle_off);
        }
        btn_start_navigate.setBackgroundResource(nightMode?R.drawable.bg_8dp_radius_blue_night:R.drawable.bg_8dp_radius_blue);
        imgAction.setBackgroundResource(nightMode?R.drawable.start_nav_night:R.drawable.ic_start_navigate);
    }

    public void setRouteSelectionBottomBarListener(RouteSelectionBottomBarListener routeSelectionBottomBarListener) {
        this.routeSelectionBottomBarListener = routeSelectionBottomBarListener;
    }

    public void setTrafficEnabled(boolean trafficEnabled) {
        this.trafficEnabled = trafficEnabled;
        if (trafficEnabled) {
            btnTraffic.imageView.setImageResource(nightMode?R.drawable.traffic_button__on__icon_night:R.drawable.ic_traffic_circle_on);
        } else {
            btnTraffic.imageView.setImageResource(nightMode?R.drawable.traffic_button__off__icon_night:R.drawable.ic_traffic_circle_off);
        }
    }

    public void show() {
        show(true);
    }

    /**
     * Animates the fraction from translationY to 0 over 300 ms, or applies 0 at once when animated
     * is false.
     */
    public void show(boolean animated) {

        // Reads the live fraction of an interrupted animation, e.g. 0.4 partway through a hide. It
        // removes that animation's listeners before cancel, because cancel also fires
        // onAnimationEnd, and the old hide's end callback would otherwise set the view GONE and
        // the fraction back to 1.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // A hidden bar is GONE, so it is made visible as soon as the slide in begins.
                    if (getView() != null) {
                        getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    translationY = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // With zero duration the animator still runs and applies the end value of 0, while
            // visibility and the field are set right away.
            layoutAnimator.setDuration(0);
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }
            translationY = 0;
        }

        layoutAnimator.start();
    }

    public void hide() {
        hide(true);
    }

    /**
     * Animates the fraction toward 1 over 300 ms and sets the view GONE at the end. The
     * non-animated path builds an animator but never starts it, and sets the final state directly
     * instead.
     */
    public void hide(boolean animated) {

        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE is applied only after the slide ends, so the bar stays visible while it
                    // moves out.
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
                    translationY = 1;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            layoutAnimator.start();
        } else {
            // Posts to a Handler on the calling thread's looper, so this runs after the current
            // message. The null check covers a view destroyed in the meantime. The translation is
            // set in pixels from getHeight, e.g. 120 px for a 120 px bar, which matches fraction
            // 1.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationY = 1;
                        getView().setTranslationY(getView().getHeight());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Maps a fraction to pixels: set with 0.5 on a 200 px view gives translationY 100, and get
     * turns that back into 0.5. get returns 0 for a height of 0 or less, which avoids dividing by
     * zero before layout.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_y_fraction") {
        @Override
        public Float get(View object) {
            return object.getHeight() <= 0 ? 0f : object.getTranslationY() / object.getHeight();
        }

        @Override
        public void set(View object, Float value) {
            object.setTranslationY(object.getHeight() * value);
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Waits for the first layout with non-zero bounds, since before that the view has no
        // height to hide by. It then removes itself, so later layouts do not hide the bar again.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View shareContainer, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_routeselection_bottom_bar, container, false);

        btn_start_navigate = view.findViewById(R.id.btn_start_navigate);
        btn_start_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeSelectionBottomBarListener != null) {
                    routeSelectionBottomBarListener.onStartPressed();
                }
            }
        });
        btnTraffic = view.findViewById(R.id.btnTraffic);
        btnTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeSelectionBottomBarListener != null) {
                    routeSelectionBottomBarListener.onTrafficToggle();
                }
            }
        });
        // Uses the current flags, so the icons follow the same rules as setTrafficEnabled and
        // setNightMode.
        if (trafficEnabled) {
            btnTraffic.imageView.setImageResource(nightMode?R.drawable.traffic_button__on__icon_night:R.drawable.ic_traffic_circle_on);
        } else {
            btnTraffic.imageView.setImageResource(nightMode?R.drawable.traffic_button__off__icon_night:R.drawable.ic_traffic_circle_off);
        }
        btn_start_navigate.setBackgroundResource(nightMode?R.drawable.bg_8dp_radius_blue_night:R.drawable.bg_8dp_radius_blue);
        imgAction = view.findViewById(R.id.imgAction);
        imgAction.setBackgroundResource(nightMode?R.drawable.start_nav_night:R.drawable.ic_start_navigate);

        return view;
    }
}
