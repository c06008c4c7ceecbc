/*
 * Shows a top bar of search, side-bar and back buttons, forwards their clicks to a TopBarListener
 * and slides the bar vertically in and out. show and hide each build an ObjectAnimator over a
 * custom property that treats translationY as a fraction of the view height, where 0 is in place
 * and -1 is fully above. Before starting, each one reads the fraction the previous animator
 * reached, so a reversal starts from the bar's current position. A finished animated show calls
 * onTouch, which makes the bar opaque and later fades it to half alpha. All view methods need
 * onCreateView to have run first.
 */
package com.selsatec.app.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.selsatec.app.R;

public class TopBar extends Fragment
{
    /**
     * Implemented by the host. Each callback fires only if a listener was set through
     * setTopBarListener; otherwise the click is ignored.
     */
    public interface TopBarListener
    {
        void toggleSearch();
        void toggleSideBar();
        void toggleBack();
    }

    public MainScreenButtonView btnSearch;
    public MainScreenButtonView btnBack;
    public MainScreenButtonView btnSideBar;

    /**
     * Start fraction for the next show or hide, refreshed from the previous animator. It is a
     * fraction of the height, not pixels.
     */
    float translationY = 0;
    TopBarListener topBarListener;
    Handler dimHandler = new Handler();
    Runnable dimRunnable;

    /**
     * Default button layout: back hidden and taking no space, search and side bar shown.
     */
    public void reset()
    {
        btnSearch.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);
        btnSideBar.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the root view to the given alpha over 300 ms. getView() is null before onCreateView,
     * so calling this earlier throws.
     */
    public void setOpacity(float opacity)
    {
        getView().animate().alpha(opacity).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
    }

    public void show()
    {
        show(true);
    }

    public void show(boolean animated)
    {
        // Reading the old animator's value lets a show that interrupts a hide start from the
        // current position, e.g. -0.4, instead of jumping to -1.
        if (layoutAnimator!=null)
        {
            translationY = (float)layoutAnimator.getAnimatedValue();
            layoutAnimator.cancel();
        }
        // The cancel has to come first. Android calls onAnimationEnd on cancel, so the old hide
        // listener sets GONE, and this line must run after that to make the bar visible again.
        getView().setVisibility(View.VISIBLE);

        layoutAnimator = ObjectAnimator.ofFloat(getView(),property,translationY,0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated)
        {
            layoutAnimator.setDuration(300).addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Runs when the slide finishes, and also after a cancel, because Android ends
                    // a cancelled animation too.
                    onTouch();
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
        }
        layoutAnimator.start();
    }

    public void onTouch()
    {
        if (getView()!=null)
        {
            // Withdraws the pending dim, so each touch restarts the full delay instead of queuing
            // several fades.
            if (dimRunnable!=null)
                dimHandler.removeCallbacks(dimRunnable);

            try
            {
                // A ViewPropertyAnimator starts by itself on the next frame, so no start() is
                // needed. If the view is gone, the exception is swallowed.
                getView().animate().alpha(1).setDuration(300);
            }
            catch (Exception e){}

            // Dim the bar again after a period without touches
            dimRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        getView().animate().alpha(0.5f).setDuration(300);
                    }
                    catch (Exception e){}
                }
            };
            // The bar drops to 0.5 alpha 8300 ms after the last onTouch, unless another touch
            // comes first.
            dimHandler.postDelayed(dimRunnable,8300);
        }
    }

    public void hide()
    {
        hide(true);
    }

    public void hide(boolean animated)
    {
        if (layoutAnimator!=null)
        {
            translationY = (float)layoutAnimator.getAnimatedValue();
            layoutAnimator.cancel();
        }


        // A target of -1 moves the bar up by its full height, e.g. a height of 120 px gives
        // translationY -120.
        layoutAnimator = ObjectAnimator.ofFloat(getView(),property,translationY,-1);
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
                    // Only the animated path sets GONE. The null check covers a fragment view that
                    // was destroyed before the animation ended.
                    if (getView()!=null)
                        getView().setVisibility(View.GONE);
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
            layoutAnimator.setDuration(0);
            layoutAnimator.start();
            // Without animation the bar is moved up by its full height directly and stays VISIBLE,
            // because no end listener is attached on this path.
            getView().setTranslationY(-getView().getHeight());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_topbar,container,false);

        btnSearch = (MainScreenButtonView)view.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (topBarListener!=null)
                    topBarListener.toggleSearch();
            }
        });

        btnSideBar = (MainScreenButtonView)view.findViewById(R.id.btnSideBar);
        btnSideBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (topBarListener!=null)
                    topBarListener.toggleSideBar();
            }
        });

        btnBack = (MainScreenButtonView)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btn -> {
            if (topBarListener!=null)
                topBarListener.toggleBack();
        });

        return view;
    }

    /**
     * Swaps the three button icons between night and day drawables. The buttons exist only after
     * onCreateView.
     */
    public void setNightMode(boolean night)
    {
        btnSearch.setImage(night ? R.drawable.ic_search_magnifying_glass_night : R.drawable.ic_search_round);
        btnSideBar.setImage(night ? R.drawable.ic_hamburger_menu_button_night : R.drawable.ic_hamburger_circle);
        btnBack.setImage(night ? R.drawable.back_arrow_round_button_night : R.drawable.ic_back_circle);
    }

    /**
     * Lets ObjectAnimator animate translationY as a fraction of the height, so the slide fits
     * whatever size the bar is measured at.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_y_fraction") {
        @Override
        public Float get(View object) {
            // Before layout the height is 0, so 0 is returned instead of dividing by zero.
            return object.getHeight() <= 0
                    ? 0f
                    : object.getTranslationY() / object.getHeight();
        }

        @Override
        public void set(View object, Float value) {
            // Converts the fraction back to pixels, e.g. a height of 120 and a value of -0.5 give
            // translationY -60.
            object.setTranslationY(object.getHeight() * value );
        }
    };

    ObjectAnimator layoutAnimator;

    public void setTopBarListener(TopBarListener topBarListener)
    {
        this.topBarListener = topBarListener;
    }
}
