/*
 * Shows a congratulation panel for sharing the app, which slides horizontally on and off screen
 * and reports taps on its close and more buttons to a listener. onCreateView inflates the layout
 * and wires the buttons. onViewCreated hides the panel without animation once it has a real
 * layout. show and hide animate a width-relative fraction, 0 in place and 1 pushed right by one
 * width. The translationX field stores the last fraction, so a reversed slide continues from the
 * point where the previous one was cancelled.
 */
package com.selsatec.app.ui;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatec.app.R;

public class FragmentFreeMonthShareApp extends Fragment {
    MainScreenButtonView iv_close_normal_upgrade;
    RelativeLayout btnSubscription;

    /**
     * Listener for both buttons; taps made before it is set are dropped.
     */
    FragmentFreeMonthShareApp.FragmentFreeMonthShareAppListener fragmentFreeMonthShareAppListener;

    TextView tvMore;

    /**
     * Current or latest slide animation, replaced by every show and hide call.
     */
    ObjectAnimator layoutAnimator;

    public void setFragmentUpgradeShareAppListener(FragmentFreeMonthShareApp.FragmentFreeMonthShareAppListener fragmentFreeMonthShareAppListener) {
        this.fragmentFreeMonthShareAppListener = fragmentFreeMonthShareAppListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_congrats_for_sharing, container, false);

        iv_close_normal_upgrade = (MainScreenButtonView) view.findViewById(R.id.iv_close_normal_upgrade);
        iv_close_normal_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFreeMonthShareAppListener != null)
                    fragmentFreeMonthShareAppListener.onClose();
            }
        });

        tvMore=(TextView) view.findViewById(R.id.btnMore);
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFreeMonthShareAppListener != null)
                    fragmentFreeMonthShareAppListener.onMore();
            }
        });


        return view;
    }

    public FragmentFreeMonthShareApp()
    {}

    /**
     * Fraction the view last reached: 0 in place, 1 off to the right; show and hide start from it.
     */
    float translationX = 0.0f;
    /**
     * Tracks the requested state, changed at the end of show and hide before any animation
     * finishes; its initial true is overridden by the first-layout hide.
     */
    public boolean isVisible = true;
    /**
     * Keeps the initial hide to a single run.
     */
    public boolean viewInit = false;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The initial hide is deferred until the view has a non-zero edge, meaning it has
                // been placed.
                if( !viewInit && (left!=0 || top!=0 || right!=0 || bottom!=0) )
                {
                    // Unregistering here stops later layout changes from hiding the panel again.
                    view.removeOnLayoutChangeListener(this);
                    viewInit=true;
                    hide(false);
                }

            }
        });

    }

    public void show() {
        show(true);
    }

    public void show(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            // Any running slide is read and stopped first, with its listeners dropped, so its
            // onAnimationEnd cannot change translationX or visibility once this call has taken
            // over.
            translationX = (float)layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // Starting from the stored fraction means a show that interrupts a hide at 0.3 slides from
        // 0.3 to 0, taking the full 300 ms.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The view is made VISIBLE at the start of the slide because a completed hide
                    // leaves it GONE.
                    if (getView() != null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Records that the panel is fully in place.
                    translationX = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // Zero duration moves the view to 0 at once. There is no listener, so visibility is
            // set to VISIBLE directly on this path.
            if (getView() != null)
                getView().setVisibility(View.VISIBLE);
            translationX = 0;
            layoutAnimator.setDuration(0);
        }
        layoutAnimator.start();
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            // Saves the running animation's current fraction before cancel(). Its listeners are
            // removed first so cancel() does not run its onAnimationEnd.
            translationX = (float)layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 1.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view is set GONE only once the slide has finished, so it remains drawn
                    // on the way out.
                    if (getView() != null)
                        getView().setVisibility(View.GONE);
                    translationX = 1;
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
            // The post runs after the current message, such as the layout pass that triggered it;
            // it does nothing if a show call has set isVisible back to true before then.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && !isVisible) {
                        translationX = 1;
                        // Shifting by the full width equals fraction 1 under the property below.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        isVisible = false;
    }

    /**
     * Width-relative translation: for a view 200 wide, set(0.75) gives translationX 150, and get
     * returns 150 / 200 = 0.75.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            if (view == null)
                return 0f;
            // Returns 0 for an unmeasured view of width 0, so there is no division by zero.
            return view.getWidth() > 0 ? view.getTranslationX() / view.getWidth() : 0f;
        }

        @Override
        public void set(View view, Float value) {
            if (view != null) {
                // At width 0 every fraction gives offset 0, so a slide before measurement leaves
                // the view in place.
                view.setTranslationX(view.getWidth() * value);
            }
        }
    };




    public interface FragmentFreeMonthShareAppListener {
        public void onClose();
        public void onMore();
    }

}
