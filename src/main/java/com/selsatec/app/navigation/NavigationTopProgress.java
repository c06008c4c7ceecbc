/*
 * A fragment that shows a row of progress boxes and one or two direction icons in a bar that
 * slides vertically in and out of view. onCreateView inflates the layout and finds the views, and
 * onViewCreated applies layout 1 and hides the bar once it first has real bounds. Callers then
 * choose colors with setFillDirection and setNightMode, set progress with fillBoxes, and slide the
 * bar with show and hide. fillDirection and nightMode together pick the color pair, while
 * translationY and layoutAnimator carry slide state from one show or hide call to the next. Every
 * method that touches the child views needs onCreateView to have run first.
 */
package com.selsatec.app.navigation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.selsatec.app.R;
import com.selsatec.app.ui.BoxedProgressBar;
import com.selsatec.app.ui.DirectionRoundIcon;

public class NavigationTopProgress extends Fragment {

    /**
     * Root of the inflated layout, assigned in onCreateView.
     */
    View view;

    DirectionRoundIcon directionIcon;
    DirectionRoundIcon directionIconVertical;
    BoxedProgressBar ratingBar;
    /**
     * Slide position as a fraction of the view's height, where 0 is fully shown and -1 is fully
     * hidden above its own top; the next show or hide animation starts from this value.
     */
    float translationY = 0;
    /**
     * The most recently created show or hide animator, checked and cancelled before a new one
     * replaces it.
     */
    ObjectAnimator layoutAnimator;
    /**
     * Only 1 and 2 are handled by the color and fill switches; any other value leaves colors
     * unchanged and makes fillBoxes do nothing.
     */
    int fillDirection = 1;
    boolean nightMode = false;
    RelativeLayout ratingContainer;

    /**
     * Set once the first layout with non-zero bounds has run the initial hide.
     */
    public boolean viewInit = false;

    public NavigationTopProgress() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_navigation_top_progress, container, false);
        ratingContainer = (RelativeLayout)view.findViewById(R.id.ratingContainer);
        ratingBar = (BoxedProgressBar)view.findViewById(R.id.ratingBar);
        // Placeholder value that setFillDirection overwrites with 0 or 100.
        ratingBar.setPercentage(50);
        directionIcon = (DirectionRoundIcon)view.findViewById(R.id.di_direction);
        directionIconVertical = (DirectionRoundIcon)view.findViewById(R.id.di_vertical);
        // The vertical icon stays hidden until setDirectionLayout(4) shows it.
        directionIconVertical.setVisibility(View.GONE);

        return view;
    }

    /**
     * Reapplies the color pair for the current fillDirection without changing the percentage,
     * unlike setFillDirection.
     */
    public void setNightMode(boolean night) {
        nightMode = night;
        switch (fillDirection) {
            case 1:
                ratingBar.setEmptyColor(!nightMode ? R.color.white : R.color.offwhite);
                ratingBar.setFillColor(nightMode ? R.color.lr_navigation_info_00893a_dark : R.color.topProgressFilledColor);
                break;
            case 2:
                // Direction 2 swaps the two colors, so the box color used for filling in direction
                // 1 marks the unfilled part here.
                ratingBar.setEmptyColor(!nightMode ? R.color.topProgressFilledColor : R.color.lr_navigation_info_00893a_dark);
                ratingBar.setFillColor(!nightMode ? R.color.white : R.color.offwhite);
                break;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Applies the default layout before the layout listener below runs.
        setDirectionLayout(1);

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout passes with all-zero bounds are skipped. Removing the listener and
                // setting viewInit make the initial hide happen only once.
                if (!viewInit && !(left == 0 && top == 0 && right == 0 && bottom == 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    // hide(false) posts its work to a Handler, so the hide runs after this layout
                    // pass has finished.
                    hide(false);
                }
            }
        });
    }

    /**
     * Resets the bar for a new fill: direction 1 starts empty at 0 percent, and direction 2 starts
     * full at 100 percent with swapped colors.
     */
    public void setFillDirection(int direction) {
        fillDirection = direction;
        switch (direction) {
            case 1:
                ratingBar.setEmptyColor(!nightMode ? R.color.white : R.color.offwhite);
                ratingBar.setFillColor(nightMode ? R.color.lr_navigation_info_00893a_dark : R.color.topProgressFilledColor);
                ratingBar.setPercentage(0);
                break;
            case 2:
                ratingBar.setEmptyColor(!nightMode ? R.color.topProgressFilledColor : R.color.lr_navigation_info_00893a_dark);
                ratingBar.setFillColor(!nightMode ? R.color.white : R.color.offwhite);
                ratingBar.setPercentage(100);
                break;
        }
    }

    /**
     * perc is a fraction scaled by 100 and is not clamped. For example, 0.3 gives 30 in direction
     * 1, and 70 in direction 2, where the remaining 30 is drawn in the color direction 1 uses for
     * filling.
     */
    public void fillBoxes(double perc) {
        switch (fillDirection) {
            case 1:
                ratingBar.setPercentage((float)perc * 100);
                break;
            case 2:
                ratingBar.setPercentage(100f - (float)perc * 100);
                break;
        }
    }

    /**
     * Each case builds fresh LayoutParams, so rules from an earlier layout do not carry over.
     * Cases 1 and 4 put the icon at the end, case 2 puts it at the start, and case 3 stacks the
     * icon over the boxes between the start and centerShim. Values outside 1 to 4 change nothing.
     */
    public void setDirectionLayout(int layout){
        RelativeLayout.LayoutParams lpr;
        RelativeLayout.LayoutParams pbr;
        RelativeLayout.LayoutParams lpl;
        RelativeLayout.LayoutParams pbl;
        RelativeLayout.LayoutParams lpp;
        RelativeLayout.LayoutParams pbp;
        RelativeLayout.LayoutParams lpv;
        RelativeLayout.LayoutParams pbv;

        switch (layout) {
            case 1:
                lpr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpr.addRule(RelativeLayout.ALIGN_PARENT_END);
                directionIcon.setLayoutParams(lpr);

                pbr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                pbr.addRule(RelativeLayout.ALIGN_PARENT_END);
                // Aligning to both parent start and end stretches the box container across the
                // full width.
                pbr.addRule(RelativeLayout.ALIGN_PARENT_START);
                pbr.addRule(RelativeLayout.CENTER_VERTICAL);
                ratingContainer.setLayoutParams(pbr);

                ratingBar.setBoxHeight(R.dimen.dimen_24);
                ratingBar.setBoxWidth(R.dimen.dimen_24);

                directionIconVertical.setVisibility(View.GONE);
                break;
            case 2:
                lpl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpl.addRule(RelativeLayout.ALIGN_PARENT_START);
                directionIcon.setLayoutParams(lpl);

                pbl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                pbl.addRule(RelativeLayout.ALIGN_PARENT_END);
                pbl.addRule(RelativeLayout.ALIGN_PARENT_START);
                pbl.addRule(RelativeLayout.CENTER_VERTICAL);
                ratingContainer.setLayoutParams(pbl);

                ratingBar.setBoxHeight(R.dimen.dimen_24);
                ratingBar.setBoxWidth(R.dimen.dimen_24);

                directionIconVertical.setVisibility(View.GONE);
                break;
            case 3:
                lpp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpp.addRule(RelativeLayout.ALIGN_PARENT_START);
                // Case 3 limits both views to the span from the parent start to the end of
                // centerShim.
                lpp.addRule(RelativeLayout.ALIGN_END, R.id.centerShim);
                directionIcon.setLayoutParams(lpp);
                directionIcon.setGravity(Gravity.CENTER);

                pbp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Places the box container under the main icon, which makes case 3 a stacked
                // layout.
                pbp.addRule(RelativeLayout.BELOW, directionIcon.getId());
                pbp.addRule(RelativeLayout.ALIGN_PARENT_START);
                pbp.addRule(RelativeLayout.ALIGN_END, R.id.centerShim);
                ratingContainer.setLayoutParams(pbp);
                ratingContainer.setGravity(Gravity.CENTER);

                // The stacked layout uses smaller boxes (dimen_18) than the other cases
                // (dimen_24).
                ratingBar.setBoxHeight(R.dimen.dimen_18);
                ratingBar.setBoxWidth(R.dimen.dimen_18);

                directionIconVertical.setVisibility(View.GONE);
                break;

            case 4:
                lpv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpv.addRule(RelativeLayout.ALIGN_PARENT_END);
                directionIcon.setLayoutParams(lpv);

                pbv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                pbv.addRule(RelativeLayout.ALIGN_PARENT_END);
                pbv.addRule(RelativeLayout.ALIGN_PARENT_START);
                pbv.addRule(RelativeLayout.CENTER_VERTICAL);
                ratingContainer.setLayoutParams(pbv);

                ratingBar.setBoxHeight(R.dimen.dimen_24);
                ratingBar.setBoxWidth(R.dimen.dimen_24);

                // Layout 4 is the only layout that shows the vertical icon.
                directionIconVertical.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Reads the pixel width of the default display, so the fragment must be attached to an
     * activity when this is called.
     */
    int getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        return width;
    }

    /**
     * Same as getScreenWidth, but returns the height in pixels.
     */
    int getScreenHeight(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;

        return height;
    }

    public void setDirection(int resourceId){
    }

    /**
     * Gives both icons the same image, so the icon stays the same when layout 4 makes the vertical
     * one visible.
     */
    public void setDirectionIcon(int resourceId){
        directionIcon.setDirectionIcon(resourceId);
        directionIconVertical.setDirectionIcon(resourceId);
    }

    public void stopDirection(){
        directionIcon.endAnimation();
    }

    public void show() {
        show(true);
    }

    // Vertical translation expressed as a fraction of the view's height
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_y_fraction") {
        @Override
        public Float get(View object) {
            // Returns 0 while the height is not yet measured, which avoids dividing by zero. For
            // example, a translation of -60 on a 120-pixel view reads back as -0.5.
            return object.getHeight() <= 0 ? 0 : object.getTranslationY() / object.getHeight();
        }
        @Override
        public void set(View object, Float value) {
            // A value of -1 moves the view up by its full height, and 0 puts it back at rest.
            object.setTranslationY(object.getHeight() * value);
        }
    };

    /**
     * If an animation is still running, its current fraction becomes the start value, so a
     * reversal continues from where the view is. Listeners are removed before cancel so the old
     * animation's end callback cannot overwrite translationY or set the view GONE.
     */
    public void show(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        // Animates from the stored fraction to 0 on the fragment's root view.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 0.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                    // The view becomes visible when the animation starts, so the slide-in can be
                    // seen, and translationY is set to 0 only when the animation ends.
                    if (getView() != null) {
                        getView().setVisibility(View.VISIBLE);
                    }
                }
                public void onAnimationCancel(Animator animation) {
                }
                public void onAnimationRepeat(Animator animation) {
                }
                public void onAnimationEnd(Animator animation) {
                    translationY = 0f;
                }
            });
        } else {
            // Runs effectively at once without a listener, so visibility and the translationY
            // field are updated here directly.
            layoutAnimator.setDuration(1);
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }
            translationY = 0f;
        }
        layoutAnimator.start();
    }

    public void hide() {
        hide(true);
    }
    /**
     * Mirrors show, but animates toward -1 instead of 0.
     */
    public void hide(boolean animated) {
        if (layoutAnimator!= null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        // Starts from the stored fraction, which may be partway through an interrupted show.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, -1.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }
                public void onAnimationCancel(Animator animation) {
                }
                public void onAnimationRepeat(Animator animation) {
                }
                public void onAnimationEnd(Animator animation) {
                    // After the slide-out, GONE also removes the bar from layout, and the stored
                    // -1 lets a later show slide it back in from fully hidden.
                    translationY = -1f;
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
                }
            });
            layoutAnimator.start();
        } else {
            // Hide immediately without animating, once the view is laid out
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationY = -1f;
                        // A pixel offset of minus the height matches the fraction -1 that property
                        // would set.
                        getView().setTranslationY(-getView().getHeight());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
