/*
 * Shows the turn-by-turn steps held in aryLegStep in a RecyclerView through StepAdapter, which
 * reads that list each time it binds a row. show and hide slide the inflated view sideways with
 * one ObjectAnimator. They share translationX, the resting fraction of the width, so a slide that
 * breaks into another one carries on from where it stopped. On the first layout with real bounds
 * the panel is hidden without animation, so it starts off-screen until show is called. A tap on
 * the back icon is passed to the RouteInfoListener.
 */
package com.selsatec.app.navigation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.app.R;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.services.android.navigation.v5.utils.ManeuverUtils;

import java.util.ArrayList;

/**
 * Turn-by-turn step list of the selected route, opened from the route-selection menu. Each row
 * shows the maneuver icon, the instruction and the step's distance. The panel slides in and out
 * sideways by a fraction of its own width.
 */
public class RouteInfoFragment extends Fragment {
    RouteInfoListener routeInfoListener;
    ImageView icBack;
    RecyclerView rvSteps;
    /**
     * The adapter is built with the fragment, so setAryLegStep may run before onCreateView; rows
     * are read from aryLegStep only when bound.
     */
    StepAdapter adapter = new StepAdapter();

    /**
     * The steps shown, in route order over all legs.
     */
    public ArrayList<LegStep> aryLegStep = new ArrayList<>();

    public void setRouteInfoListener(RouteInfoListener routeInfoListener) {
        this.routeInfoListener = routeInfoListener;
    }

    /**
     * Keeps the caller's list itself, since the adapter reads this field. notifyDataSetChanged
     * then rebinds every row, because nothing finer-grained is known about what changed.
     */
    public void setAryLegStep(ArrayList<LegStep> aryLegStep) {
        this.aryLegStep = aryLegStep;
        adapter.notifyDataSetChanged();
    }

    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_route_info, container, false);

        icBack = (ImageView) view.findViewById(R.id.icBack);
        icBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing.
                if (routeInfoListener != null)
                    routeInfoListener.onBack();
            }
        });

        rvSteps = (RecyclerView) view.findViewById(R.id.rvSteps);
        rvSteps.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvSteps.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // viewInit and the listener's removal make this run once. Zero bounds mean the
                // view has not been laid out yet, and hiding then would use a zero width.
                if(!viewInit&&(left!=0 || top!=0 || right !=0 || bottom!=0)){
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    /**
     * Resting fraction of the width: 0 in place, 1 moved one full width to the right and gone.
     */
    float translationX = 0;
    ObjectAnimator layoutAnimator;


    public void show() {
        show(true);
    }

    public void show(boolean animated) {
        // A slide already running is stopped where it is, and that spot becomes the new start. Its
        // listeners are removed first, so its end callback cannot later set GONE or overwrite
        // translationX. A hide stopped at 0.4 makes this show slide from 0.4 to 0.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, new float[]{translationX, 0f});
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (getView() != null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    translationX = 0;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            // With zero duration the animator still runs, so the translation jumps to 0 on its
            // first frame. No listener is added, so visibility and translationX are set here at
            // once.
            layoutAnimator.setDuration(0);
            if (getView() != null)
                getView().setVisibility(View.VISIBLE);
            translationX = 0;
        }

        layoutAnimator.start();
        // The flag is set now, not when the slide ends.
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }

    public boolean isVisible = true;
    public boolean viewInit = false;

    public void hide(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        // Slides to 1, one full width to the right.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, new float[]{translationX, 1f});
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // GONE comes only after the slide, so the panel stays visible while it moves.
                    if (getView() != null)
                        getView().setVisibility(View.GONE);
                    translationX = 1;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            layoutAnimator.start();
        } else {
            // Hide on the next message loop pass, once the view has a width
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationX = 1;
                        // Pixels are set directly, bypassing the property: a width of 400 moves
                        // the panel 400 px right.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }

        // The flag is cleared at once, even though the unanimated hide only happens on the posted
        // run.
        isVisible = false;
    }

    // Custom property
    Property<View, Float> property =
            new Property<View, Float>(float.class, "translation_x_fraction") {

                @Override
                public Float get(View view) {
                    // A view with no width reads 0, which avoids dividing by zero.
                    return view.getWidth() > 0
                            ? view.getTranslationX() / view.getWidth()
                            : 0;
                }

                @Override
                public void set(View view, Float value) {
                    // The fraction is scaled by the current width: 0.5 on a 400 px view gives 200
                    // px.
                    view.setTranslationX(view.getWidth() * value);
                }
            };

    class StepAdapter extends RecyclerView.Adapter<StepViewHolder> {
        @Override
        public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_route_info_row, parent, false);
            return new StepViewHolder(row);
        }

        @Override
        public void onBindViewHolder(StepViewHolder holder, int position) {
            // Positions run from 0 up to aryLegStep.size() minus one, as given by getItemCount.
            LegStep step = aryLegStep.get(position);
            holder.ivManeuver.setImageResource(ManeuverUtils.getManeuverResource(step));
            holder.tvInstruction.setText(step.maneuver().instruction());
            // The step's distance is formatted by NavigationController for the row's distance
            // label.
            holder.tvDistance.setText(NavigationController.getDistanceString(step.distance()));
        }

        @Override
        public int getItemCount() {
            return aryLegStep.size();
        }
    }

    static class StepViewHolder extends RecyclerView.ViewHolder {
        ImageView ivManeuver;
        TextView tvInstruction;
        TextView tvDistance;

        StepViewHolder(View itemView) {
            super(itemView);
            ivManeuver = itemView.findViewById(R.id.ivManeuver);
            tvInstruction = itemView.findViewById(R.id.tvInstruction);
            tvDistance = itemView.findViewById(R.id.tvDistance);
        }
    }

    /**
     * Told only when the back icon is tapped.
     */
    public interface RouteInfoListener {
        void onBack();
    }

}
