/*
 * Fragment holding an exit-button strip that slides vertically, driven by an ObjectAnimator on a
 * custom property measured as a fraction of the view's height. At 0 the strip is fully shown; at 1
 * it is pushed down by its own height and set GONE. show slides the strip in and schedules an
 * automatic hide unless isFixed is set. The translationY field records the last settled or
 * interrupted fraction, so a new animation continues from where the previous one stopped. On its
 * first real layout the strip hides itself without animation.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.selsatec.app.R;

public class NavigationBottomButtons extends Fragment {

    public interface NavigationBottomButtonListener {
        void onExitPressed();
    }


    ImageButton btnExit;
    NavigationBottomButtonListener navigationBottomButtonListener;
    ObjectAnimator layoutAnimator;
    LinearLayout btnContainer;
    /**
     * Fraction of the view's height, not pixels: 0 is shown and 1 is hidden.
     */
    float translationY = 0f;
    /**
     * The pending automatic hide; only one is kept, and each show call replaces it.
     */
    Runnable hideRunnable;
    Handler hideHandler = new Handler();
    /**
     * When true, show schedules no automatic hide, so the strip stays up until hide is called.
     */
    public boolean isFixed = false;
    public boolean viewInit = false;


    // Vertical translation expressed as a fraction of the view's height
    Property<View, Float> property =    new Property<View, Float>(float.class, "translation_y_fraction") {
        @Override
        public Float get(View object) {
            // Returns 0 before the view is measured, to avoid dividing by zero; a 60 px
            // translation on a 120 px view reads as 0.5.
            return object.getHeight() <= 0 ? 0F : object.getTranslationY() / object.getHeight();
        }

        @Override
        public void set(View object, Float value) {
            // The fraction is multiplied by the current height, so a value of 1 moves the view
            // down by exactly its own height.
            if (object != null)
                object.setTranslationY(object.getHeight() * value);
        }
    };

    public void setNavigationBottomButtonListener(NavigationBottomButtonListener navigationBottomButtonListener)
    {
        this.navigationBottomButtonListener = navigationBottomButtonListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_bottom_buttons,container,false);
        btnExit = view.findViewById(R.id.btnExitNavigation);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(navigationBottomButtonListener != null)
                    navigationBottomButtonListener.onExitPressed();
            }
        });
        btnContainer = view.findViewById(R.id.exitButtonContainer);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for the first layout with non-zero bounds, because the fraction property
                // needs a real height; the listener removes itself so this runs only once.
                if (!viewInit && !(left == 0 & top == 0 & right == 0 & bottom == 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    public void show() {
        // Animated show with a default automatic hide after 4300 ms.
        show(true, 4300);
    }




    public void show(boolean animated, int hideDelay) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            // The running fraction is read so the new animation continues from there. Listeners
            // are removed before cancel, so the old animation's end callback does not overwrite
            // translationY or set the view GONE.
            translationY = (Float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        // The animated path makes the view VISIBLE when it starts. With duration 0 it is made
        // VISIBLE right away.
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (getView() != null) {
                        getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    translationY = 0f;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
        else {
            // With no end listener on this path, translationY is reset here instead.
            layoutAnimator.setDuration(0);
            translationY = 0f;
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }
        }
        layoutAnimator.start();

        // Any pending hide is cancelled first, so repeated show calls push the hide back: show()
        // at 0 ms and again at 2000 ms hides at 6300 ms.
        if (hideRunnable != null)
            hideHandler.removeCallbacks(hideRunnable);
        if (!isFixed) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            };
            hideHandler.postDelayed(hideRunnable, hideDelay);
        }
    }

    /**
     * resId is used as the strip's background resource; the call is ignored before onCreateView
     * has run.
     */
    public void setColor(int resId) {
        if (btnContainer != null)
            btnContainer.setBackgroundResource(resId);
    }



    public void hide() {
        hide(true);
    }


    public void hide(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (Float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // Same carry-over as in show, but the target is fraction 1, fully below the view's own
        // height.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 1f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (getView() != null) {
                        // The view is set GONE only after the slide finishes, so the motion stays
                        // visible; translationY = 1 records the hidden state for the next show.
                        getView().setVisibility(View.GONE);
                    }
                    translationY = 1f;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            layoutAnimator.start();
        }
        else {
            // Posted to the next pass of the looper. The animator created above is not started on
            // this path, so a later show finds it idle and starts from translationY 1, which
            // matches the full-height pixel offset set here.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationY = 1f;
                        getView().setTranslationY(getView().getHeight());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
