/*
 * Shows an upgrade panel with a close button and a subscription button, forwards their clicks to a
 * FragmentUpgradeListener, and slides the panel sideways. The slide animates translationX as a
 * fraction of the view width through a custom property: 0 is in place and 1 is pushed right by the
 * panel's full width. show and hide stop a running animator, keep its current fraction in
 * translationX, strip its listeners and start a new animator from there. End listeners store the
 * final fraction for the next call. After its first non-empty layout the panel hides itself
 * without animation, so it starts off-screen.
 */
package com.selsatec.app.upgrade;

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

import com.selsatec.app.R;
import com.selsatec.app.ui.MainScreenButtonView;

public class FragmentUpgrade extends Fragment
{
    public interface FragmentUpgradeListener
    {
        void onClose();
        void onPurchase();
    }

    MainScreenButtonView iv_close_normal_upgrade;
    RelativeLayout btnSubscription;

    /**
     * Start fraction for the next slide: 0 when shown, 1 when hidden. It changes only when a
     * running animator is read or when an end listener runs.
     */
    float translationX = 0;
    /**
     * Starts true and becomes false once the first layout hides the panel. show and hide set it as
     * soon as they are called, not when the slide finishes.
     */
    public boolean isVisible = true;
    public boolean viewInit = false;

    FragmentUpgradeListener fragmentUpgradeListener;


    public void setFragmentUpgradeListener(FragmentUpgradeListener fragmentUpgradeListener)
    {
        this.fragmentUpgradeListener = fragmentUpgradeListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Hide the view once it has been laid out for the first time
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout listeners fire on every layout, so the viewInit flag and removing the
                // listener make the hide happen once. An all-zero frame is skipped because the
                // width is not known yet.
                if(!viewInit) {
                    if ((left != 0 || top != 0 || right != 0 || bottom != 0)) {
                        view.removeOnLayoutChangeListener(this);
                        viewInit = true;
                        hide(false);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade,container,false);


        iv_close_normal_upgrade = (MainScreenButtonView)view.findViewById(R.id.iv_close_normal_upgrade);
        iv_close_normal_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentUpgradeListener!=null)
                    fragmentUpgradeListener.onClose();
            }
        });

        btnSubscription = (RelativeLayout)view.findViewById(R.id.btn_subscription);
        btnSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A purchase first closes the panel through onClose and then calls onPurchase.
                if(fragmentUpgradeListener!=null) {
                    fragmentUpgradeListener.onClose();
                    fragmentUpgradeListener.onPurchase();

                }
            }
        });
        return view;
    }

    /**
     * Hides the subscription button. The next hide call makes it visible again.
     */
    public void hidePurchaseButton() {
        btnSubscription.setVisibility(View.GONE);
    }

    public void show() {
        show(true);
    }

    public void show(boolean animated)
    {

        // Only a running animator is read, because a finished animator's end listener has already
        // stored its value in translationX.
        if (layoutAnimator!=null && layoutAnimator.isRunning())
        {
            translationX = (float) layoutAnimator.getAnimatedValue();
            // Listeners are removed before cancel because Android calls onAnimationEnd on cancel.
            // Otherwise the old hide listener would set GONE and translationX to 1 underneath this
            // show.
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }


        layoutAnimator = ObjectAnimator.ofFloat(getView(),property,translationX,0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated)
        {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    // The panel becomes visible when the slide begins, so a hidden panel appears
                    // as it moves in.
                    if (getView()!=null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {

                    translationX = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });
        }
        else
        {
            layoutAnimator.setDuration(0);
            if (getView()!=null)
                getView().setVisibility(View.VISIBLE);
            // Without animation the panel is shown at once, and the duration-0 animator snaps it
            // to 0.
            translationX = 0;
        }
        layoutAnimator.start();
        isVisible = true;
    }

    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View object) {
            // The width is 0 before layout, so 0 is returned instead of dividing by zero.
            return object.getWidth() <= 0
                    ? 0f
                    : object.getTranslationX() / object.getWidth();
        }

        @Override
        public void set(View object, Float value) {
            // Converts the fraction back to pixels, e.g. a width of 400 and a value of 0.25 give
            // translationX 100.
            object.setTranslationX(object.getWidth() * value );
        }
    };

    ObjectAnimator layoutAnimator;

    public void hide() {
        hide(true);
    }

    public void hide(boolean animated)
    {
        if (layoutAnimator!=null && layoutAnimator.isRunning())
        {
            translationX = (float)layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }


        // A target of 1 shifts the panel right by its own width, e.g. a width of 400 px gives
        // translationX 400.
        layoutAnimator = ObjectAnimator.ofFloat(getView(),property,translationX,1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated)
        {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (getView()!=null)
                        getView().setVisibility(View.GONE);
                    translationX = 1;
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });
            layoutAnimator.start();
        }
        else // No Animation
        {
            // The instant hide is posted to this thread's looper, so it runs after the current
            // message, such as the layout callback that called it. The animator built above is not
            // started on this path.
            Handler handler = new Handler();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getView()!=null) {
                        translationX = 1;
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });

        }

        // isVisible turns false at once, before any slide ends. The subscription button is made
        // visible again on every hide.
        isVisible = false;
        btnSubscription.setVisibility(View.VISIBLE);
    }
}
