/*
 * Shows a free-month congratulation panel that slides horizontally in and out of view, and
 * forwards its close and more button taps to a listener. onCreateView inflates the layout and
 * connects both buttons. onViewCreated waits for the first real layout and then hides the panel
 * without animation. show and hide then animate a fraction of the view's width, with 0 at rest and
 * 1 shifted one width to the right. The translationX field keeps the last fraction, so each new
 * animation begins where the previous one left off.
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

public class FragmentFreeMonth extends Fragment {
    MainScreenButtonView iv_close_normal_upgrade;
    RelativeLayout btnSubscription;


    /**
     * Target for both button callbacks; when it is null, clicks do nothing.
     */
    FragmentFreeMonth.FragmentFreeMonthListener fragmentFreeMonthListener;

    TextView tvMore;

    /**
     * Holds the slide animation started last; show and hide cancel it if it is still running
     * before creating a new one.
     */
    ObjectAnimator layoutAnimator;

    public void setFragmentUpgradeListener(FragmentFreeMonth.FragmentFreeMonthListener fragmentFreeMonthListener) {
        this.fragmentFreeMonthListener = fragmentFreeMonthListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_congrats_free_month, container, false);
        iv_close_normal_upgrade = (MainScreenButtonView) view.findViewById(R.id.iv_close_normal_upgrade);
        iv_close_normal_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFreeMonthListener != null)
                    fragmentFreeMonthListener.onClose();
            }
        });

        tvMore=(TextView) view.findViewById(R.id.btnMore);
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFreeMonthListener != null)
                    fragmentFreeMonthListener.onMore();
            }
        });



        return view;
    }

    public FragmentFreeMonth()
    {}

    /**
     * Slide fraction where the view last came to rest or was interrupted; it is the start value of
     * the next animation.
     */
    float translationX = 0.0f;
    /**
     * Reflects the most recent request rather than the on-screen state: it flips as soon as show
     * or hide returns, while the slide may still be running.
     */
    public boolean isVisible = true;
    /**
     * Becomes true once the initial hide has been scheduled.
     */
    public boolean viewInit = false;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // A layout with every edge at zero means the view has not been placed yet, so the
                // initial hide waits for one with a non-zero edge.
                if( !viewInit && (left!=0 || top!=0 || right!=0 || bottom!=0) )
                {
                    // The listener unregisters itself so later relayouts, such as rotation or
                    // resizing, do not hide the panel again.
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
        // Captures the running animation's current fraction and drops its listeners before
        // cancelling, so the old listener's onAnimationEnd cannot reset translationX.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float)layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // The from-value comes from the stored field. For example, after a hide stopped at 0.7,
        // this animates from 0.7 back to 0 over the full 300 ms.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Visibility is restored at the start because a finished hide leaves the view
                    // GONE.
                    if (getView() != null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Marks the panel as resting fully in place.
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
            // With zero duration the view jumps to 0 at once. No listener is attached, so
            // the view is made visible here.
            layoutAnimator.setDuration(0);
            if (getView() != null)
                getView().setVisibility(View.VISIBLE);
            translationX = 0;
        }
        layoutAnimator.start();
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animated) {
        // Dropping the old listeners before cancel keeps a running show's onAnimationEnd from
        // writing 0 over the fraction just captured.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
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
                    // Removing the view from layout only after the slide lets it stay visible
                    // while moving off.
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
            // Posting defers the move until after the current message, such as the layout callback
            // that asked for it; if show was called before the post runs, !isVisible is false and
            // the panel is left alone.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && !isVisible) {
                        translationX = 1;
                        // One full width is the offset the property produces for fraction 1.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        isVisible = false;
    }

    /**
     * Maps fractions to pixels: for a view 300 wide, set(0.5) gives translationX 150, and get
     * reads 150 / 300 = 0.5.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            if (view == null)
                return 0f;
            // Width 0 yields fraction 0, avoiding a division by zero before measurement.
            return view.getWidth() > 0 ? view.getTranslationX() / view.getWidth() : 0f;
        }

        @Override
        public void set(View view, Float value) {
            if (view != null) {
                view.setTranslationX(view.getWidth() * value);
            }
        }
    };




    public interface FragmentFreeMonthListener {
        public void onClose();
        public void onMore();
    }

}
