/*
 * Shows a free-coins congratulation panel that slides sideways onto and off the screen, and passes
 * taps on its close and more buttons to a host-supplied listener. onCreateView inflates the layout
 * and wires both buttons, and setValue fills the coin count into the text. After the first
 * non-empty layout the panel hides itself without animation. From then on, show and hide animate a
 * width-relative property where 0 means in place and 1 means shifted right by one full width. The
 * translationX field carries the last fraction between calls, so a new slide starts where an
 * interrupted one stopped.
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

public class FragmentFreeCoins extends Fragment {
    MainScreenButtonView iv_close_normal_upgrade;
    RelativeLayout btnSubscription;

    /**
     * Receives both button taps; while null, taps are ignored.
     */
    FragmentFreeCoins.FragmentFreeCoinsListener fragmentFreeCoinsListener;
    TextView tvMore;
    TextView txtCoins;
    /**
     * Animation driving the current or most recent slide; each show or hide replaces it,
     * cancelling it first if it is still running.
     */
    ObjectAnimator layoutAnimator;

    public void setFragmentFreeCoinsListener(FragmentFreeCoins.FragmentFreeCoinsListener fragmentFreeCoinsListener) {
        this.fragmentFreeCoinsListener = fragmentFreeCoinsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_congrats_free_points, container, false);
        iv_close_normal_upgrade = (MainScreenButtonView) view.findViewById(R.id.iv_close_normal_upgrade);
        iv_close_normal_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFreeCoinsListener != null)
                    fragmentFreeCoinsListener.onClose();
            }
        });

        tvMore=(TextView) view.findViewById(R.id.btnMore);
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFreeCoinsListener != null)
                    fragmentFreeCoinsListener.onMore();
            }
        });

        // Looked up only here, so setValue must not be called before onCreateView has run, or
        // txtCoins is still null.
        txtCoins=(TextView) view.findViewById(R.id.txtCoins);


        return view;
    }

    public void setValue(int value){
        // The congrats_free_coins resource is used as a format string with value as its argument,
        // formatted in the default locale; for value 50, the placeholder receives 50.
        txtCoins.setText(String.format(getString(R.string.congrats_free_coins),value));
    }

    public FragmentFreeCoins()
    {}

    /**
     * Last known slide fraction, used as the start value of the next animation, so it has to match
     * where the view really sits.
     */
    float translationX = 0.0f;
    /**
     * Target state of the latest show or hide call, set when the call returns rather than when the
     * slide ends; it starts true even though the first layout hides the panel.
     */
    public boolean isVisible = true;
    public boolean viewInit = false;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // All four edges being zero means the view has not been placed yet; the first
                // layout with a non-zero edge triggers the one-time hide, and viewInit blocks any
                // repeat.
                if( !viewInit && (left!=0 || top!=0 || right!=0 || bottom!=0) )
                {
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
        // Reads the fraction a running animation has reached, then removes its listeners and
        // cancels it, so the old onAnimationEnd does not overwrite translationX.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float)layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // The start value comes from the field, not from property.get. For example, if a hide is
        // cut off at 0.4, this gives a 300 ms slide from 0.4 to 0, the full duration over a
        // shorter distance.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // VISIBLE is set as the slide begins, because a completed hide leaves the view
                    // GONE.
                    if (getView() != null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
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
            // Zero duration jumps straight to 0. No listener is added here, so visibility is set
            // directly.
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
        // If a show is still running, its listener is dropped before cancel, so its onAnimationEnd
        // cannot reset translationX to 0 after the fraction is read here.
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
                    // GONE is applied only after the slide ends, so the panel stays drawn while it
                    // moves out.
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
            // new Handler() posts to the calling thread's looper, deferring the move past the
            // current message, such as the layout pass that called this; the !isVisible check
            // skips it if show ran in the meantime.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && !isVisible) {
                        translationX = 1;
                        // Full width is the same offset that the property gives for fraction 1.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        isVisible = false;
    }

    /**
     * Animatable property in fractions of the view's width: with width 400, set(0.25) gives
     * translationX 100, and get then returns 100 / 400 = 0.25.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            if (view == null)
                return 0f;
            // An unmeasured view of width 0 reads as fraction 0 instead of dividing by zero.
            return view.getWidth() > 0 ? view.getTranslationX() / view.getWidth() : 0f;
        }

        @Override
        public void set(View view, Float value) {
            if (view != null) {
                view.setTranslationX(view.getWidth() * value);
            }
        }
    };

    public interface FragmentFreeCoinsListener {
        public void onClose();
        public void onMore();
    }

}
