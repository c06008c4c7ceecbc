/*
 * Builds a side panel with close, share and more buttons; close and more go to the listener, while
 * share opens the system chooser with shareLink as plain text. The panel slides horizontally
 * through a property that maps a fraction to translation in widths. show and hide share
 * layoutAnimator and translationX, and each picks up an interrupted slide from its current
 * fraction. On the first real layout the panel is hidden without animation, so it starts
 * off-screen and GONE, and isVisible tracks the last call rather than the finished slide.
 */
package com.selsatec.app.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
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
import android.widget.TextView;

import com.selsatec.app.R;

/**
 * Slide-in "share the app" panel. The share button sends shareLink (the user's referral link,
 * set by the caller before show()) through ACTION_SEND. Close and more go to the listener.
 */
public class FragmentShareApp extends Fragment {
    MainScreenButtonView iv_close_normal_upgrade;
    TextView btnShare;
    TextView tvMore;

    /**
     * Public and written by the caller; null or blank makes the share tap do nothing.
     */
    public String shareLink;

    FragmentShareApp.FragmentShareAppListener fragmentShareAppListener;
    /**
     * Current or last slide, kept so a new call can stop it mid-way and resume from its value.
     */
    ObjectAnimator layoutAnimator;

    /**
     * May be null; close and more then do nothing.
     */
    public void setFragmentShareAppListener(FragmentShareApp.FragmentShareAppListener fragmentShareAppListener) {
        this.fragmentShareAppListener = fragmentShareAppListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_app, container, false);
        iv_close_normal_upgrade = (MainScreenButtonView) view.findViewById(R.id.iv_close_normal_upgrade);
        iv_close_normal_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentShareAppListener != null)
                    fragmentShareAppListener.onClose();
            }
        });

        btnShare = (TextView) view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is built asynchronously by the side bar, so a tap before it exists
                // does nothing.
                if (shareLink != null && !shareLink.trim().equals("")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                    sendIntent.setType("text/plain");
                    // The chooser is shown each time, titled from share_app_title, instead of a
                    // remembered default target.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app_title)));
                }
            }
        });

        tvMore = (TextView) view.findViewById(R.id.btnMore);
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listener may be null, in which case more does nothing.
                if (fragmentShareAppListener != null)
                    fragmentShareAppListener.onMore();
            }
        });
        return view;
    }

    public FragmentShareApp() {
    }

    /**
     * Last resting fraction: 0 when shown, 1 when hidden.
     */
    float translationX = 0.0f;
    /**
     * Flips when show or hide is called, so it can disagree with what is on screen mid-slide.
     */
    public boolean isVisible = true;
    /**
     * Guards the one-time hide on first layout.
     */
    public boolean viewInit = false;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Hidden once, without animation, on the first layout with real bounds.
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    public void show() {
        show(true);
    }

    public void show(boolean animated) {
        // Listeners are removed before cancel because cancelling ends the animator and would
        // otherwise fire the previous end handler, for a hide making the panel GONE.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // Example: a hide stopped at fraction 0.7 makes this slide run from 0.7 to 0.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Needed because a finished hide leaves the panel GONE.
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
            // Zero duration sets fraction 0 immediately when started.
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
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        // Target 1 is one panel width to the right.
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
                    // Made GONE only once the slide is over, so it stays visible while sliding
                    // out.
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
            // Posted so that it runs after the current layout pass, once the width is known.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // A show() between posting and running sets isVisible true, so the deferred
                    // hide is dropped.
                    if (getView() != null && !isVisible) {
                        translationX = 1;
                        // Written in pixels: a width of 360 gives 360, matching fraction 1.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        isVisible = false;
    }

    /**
     * Translation as a fraction of the view's width: 0 in place, 1 one full width to the right.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            if (view == null)
                return 0f;
            // Width 360 and translation 90 read 0.25; zero width reads 0 rather than dividing by
            // zero.
            return view.getWidth() > 0 ? view.getTranslationX() / view.getWidth() : 0f;
        }

        @Override
        public void set(View view, Float value) {
            if (view != null) {
                // Width 360 and value 0.5 give 180 pixels; before layout the width is 0 and so is
                // the result.
                view.setTranslationX(view.getWidth() * value);
            }
        }
    };

    /**
     * Both methods come from the panel's buttons; share is handled inside the panel.
     */
    public interface FragmentShareAppListener {
        public void onClose();
        public void onMore();
    }

}
