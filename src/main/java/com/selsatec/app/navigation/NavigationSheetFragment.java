package com.selsatec.app.navigation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.util.TimeUtils;
import com.mapbox.api.directions.v5.models.DirectionsRoute;

import java.util.Calendar;

/**
 * Bottom sheet shown while navigating. NavigationController sets currentSheet and calls
 * toggleSheet to show the matching card: OVERALL (arrival time, time and distance left, trip
 * progress with the stops on it), NEXT (the coming maneuver with its own progress), REROUTING,
 * FINAL (arrived) and SEARCH (the overall card kept while searching). showCard and hideCard slide
 * the whole sheet up from, and down past, the bottom edge.
 */
@SuppressWarnings("deprecation")
public class NavigationSheetFragment extends Fragment {

    public enum SHEET {OVERALL, NEXT, REROUTING, SEARCH, FINAL}

    public SHEET currentSheet = SHEET.OVERALL;

    MainActivity mainActivity;
    View view;

    View llOverall, llNext, llRerouting, llFinal;
    TextView tvETA, tvTimeRemaining, tvRemainingDistance;
    ProgressBar pbMain;
    /**
     * Stop markers on the trip progress bar, for routes with one or two stops on the way.
     */
    public ImageView ivStopA, ivStopB;

    ImageView ivDirectionStart, ivDirectionEnd;
    TextView tvInstruction, tvDestinationSecond, tvRemainingDistanceSecond;
    ProgressBar pbSecond;

    TextView tvFinalAddress, tvFinalTime;

    public NavigationSheetFragment() {
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_navigation_sheet, container, false);

        llOverall = view.findViewById(R.id.llOverall);
        tvETA = view.findViewById(R.id.tvETA);
        tvTimeRemaining = view.findViewById(R.id.tvTimeRemaining);
        tvRemainingDistance = view.findViewById(R.id.tvRemainingDistance);
        pbMain = view.findViewById(R.id.pbMain);
        ivStopA = view.findViewById(R.id.ivStopA);
        ivStopB = view.findViewById(R.id.ivStopB);

        llNext = view.findViewById(R.id.llNext);
        ivDirectionStart = view.findViewById(R.id.ivDirectionStart);
        ivDirectionEnd = view.findViewById(R.id.ivDirectionEnd);
        tvInstruction = view.findViewById(R.id.tvInstruction);
        tvDestinationSecond = view.findViewById(R.id.tvDestinationSecond);
        tvRemainingDistanceSecond = view.findViewById(R.id.tvRemainingDistanceSecond);
        pbSecond = view.findViewById(R.id.pbSecond);

        llRerouting = view.findViewById(R.id.llRerouting);

        llFinal = view.findViewById(R.id.llFinal);
        tvFinalAddress = view.findViewById(R.id.tvFinalAddress);
        tvFinalTime = view.findViewById(R.id.tvFinalTime);

        setVisibilities();
        setDirectionLayout(1);
        return view;
    }

    public boolean viewInit = false;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The sheet starts hidden: on the first layout with real bounds it is moved below
                // the bottom edge once, without animation.
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hideCard(false);
                }
            }
        });
    }

    /**
     * Shows only the card of currentSheet; SEARCH keeps the overall card.
     */
    public void setVisibilities() {
        llOverall.setVisibility(currentSheet == SHEET.OVERALL || currentSheet == SHEET.SEARCH ? View.VISIBLE : View.GONE);
        llNext.setVisibility(currentSheet == SHEET.NEXT ? View.VISIBLE : View.GONE);
        llRerouting.setVisibility(currentSheet == SHEET.REROUTING ? View.VISIBLE : View.GONE);
        llFinal.setVisibility(currentSheet == SHEET.FINAL ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches to the card of currentSheet and fades it in.
     */
    public void toggleSheet() {
        setVisibilities();
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300);
    }

    public void setETA(String eta) {
        tvETA.setText(eta);
    }

    public void setTimeRemaining(String time) {
        tvTimeRemaining.setText(time);
    }

    public void setRemainingDistance(String distance) {
        tvRemainingDistance.setText(distance);
    }

    /**
     * percent of the whole trip done, 0 to 100.
     */
    public void setMainSeekBar(int percent) {
        pbMain.setProgress(percent);
    }

    /**
     * Places the stop markers on the trip bar where each leg but the last ends, as a share of
     * travelled plus the route's distance. With legs of 2 km and 6 km and nothing travelled, stop
     * A sits at a quarter. Markers without a stop are hidden.
     */
    public void setWayPoints(DirectionsRoute route, double travelled) {
        ImageView[] stops = {ivStopA, ivStopB};
        double total = route.distance() + travelled;
        double done = travelled;
        for (int i = 0; i < stops.length; i++) {
            if (i + 1 < route.legs().size()) {
                done += route.legs().get(i).distance();
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) stops[i].getLayoutParams();
                lp.horizontalBias = (float) (done / total);
                stops[i].setLayoutParams(lp);
                stops[i].setVisibility(View.VISIBLE);
            } else {
                stops[i].setVisibility(View.GONE);
            }
        }
    }

    public void setInstruction(String instruction) {
        tvInstruction.setText(instruction);
    }

    public void setDestinationSecond(String destination) {
        tvDestinationSecond.setText(destination);
    }

    public void setRemainingDistanceSecond(String distance) {
        tvRemainingDistanceSecond.setText(distance);
    }

    /**
     * percent of the current step done, 0 to 100.
     */
    public void setSecondSeekBar(int percent) {
        pbSecond.setProgress(percent);
    }

    public void setDirectionIcon(int drawableId) {
        // Both icons get the image, so switching the layout shows the current maneuver.
        ivDirectionStart.setImageResource(drawableId);
        ivDirectionEnd.setImageResource(drawableId);
    }

    /**
     * 1 fills the step bar from the left, 2 from the right (turns to the left).
     */
    public void setFillDirection(int direction) {
        pbSecond.setScaleX(direction == 2 ? -1f : 1f);
    }

    /**
     * 1 puts the maneuver icon at the end of the card, 2 at the start.
     */
    public void setDirectionLayout(int layout) {
        ivDirectionStart.setVisibility(layout == 2 ? View.VISIBLE : View.GONE);
        ivDirectionEnd.setVisibility(layout == 2 ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the arrival card: the destination's address and the time since navigation started.
     */
    public void setEndVales(Calendar startTime, String address) {
        tvFinalAddress.setText(address);
        tvFinalTime.setText(TimeUtils.millisToLongDHMS(Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()));
    }

    /**
     * Requires onCreateView to have run, since it uses the inflated view.
     */
    public void setNightMode(boolean night) {
        view.setBackgroundColor(getResources().getColor(night ? R.color.nightTurquoise : R.color.white));
        setTextColor(view, getResources().getColor(night ? R.color.white : R.color.black));
    }

    void setTextColor(View v, int color) {
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(color);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                setTextColor(((ViewGroup) v).getChildAt(i), color);
        }
    }

    /**
     * Last resting fraction of the sheet's height: 0 shown, 1 hidden below the bottom edge.
     */
    float translationY = 0;
    ObjectAnimator layoutAnimator;

    /**
     * Slides the sheet up into place. listener, when not null, is told of the slide's progress.
     */
    public void showCard(Animator.AnimatorListener listener) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        layoutAnimator.setDuration(300);
        layoutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (getView() != null)
                    getView().setVisibility(View.VISIBLE);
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
        if (listener != null)
            layoutAnimator.addListener(listener);
        layoutAnimator.start();
    }

    public void hideCard() {
        hideCard(true);
    }

    public void hideCard(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        if (animated) {
            layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 1f);
            layoutAnimator.setInterpolator(new DecelerateInterpolator());
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getView() != null)
                        getView().setVisibility(View.GONE);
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
            // Posted so that it runs after the current layout pass, once the height is known.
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
     * Vertical translation as a fraction of the view's height; 0 reads for a zero height.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_y_fraction") {
        @Override
        public Float get(View object) {
            return object.getHeight() <= 0 ? 0 : object.getTranslationY() / object.getHeight();
        }

        @Override
        public void set(View object, Float value) {
            object.setTranslationY(object.getHeight() * value);
        }
    };
}
