/*
 * Presents a panel of three incident choices and a cancel button. Picking a choice opens a dialog
 * that asks which side of the road, reports the choice through IncidentListener, and then slides
 * the panel away. show and hide animate the root view's alpha and each option's vertical
 * translation together. Both set cancelLocked at the start and clear it only when their work ends,
 * so cancel clicks are ignored in between. After the first non-empty layout, onViewCreated hides
 * the panel without animation, so it starts hidden. A listener should be set before use: with
 * none, choices still hide the panel but nothing is reported.
 */
package com.selsatec.app.incidents;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.selsatec.app.R;

public class IncidentOptionFragment extends Fragment {

    //region Fields

        //region Private

            IncidentOption btnCancel;
            /**
             * Option views are assigned in onCreateView, so show and hide must not be called
             * before the view exists.
             */
            IncidentOption btnPolice;
            IncidentOption btnRoadWork;
            IncidentOption btnAccident;
            /**
             * Stays null until setIncidentListener is called, and every callback checks it before
             * use.
             */
            IncidentListener incidentListener;
        //endregion

        //region Public
            public boolean isVisible = true;
            /**
             * Makes the layout listener in onViewCreated run the initial hide only once, even if
             * another layout change arrives before it is removed.
             */
            public boolean viewInit = false;

        //endregion
    //endregion

    //region Setters
        public void setIncidentListener(IncidentListener incidentListener) {
            // Passing null is allowed and turns off reporting, because every caller checks for
            // null.
            this.incidentListener = incidentListener;
        }
    //endregion

        // Blocks the cancel button while a show/hide animation is running
        boolean cancelLocked = true;

    //region Callback

        public interface IncidentListener {
            /**
             * Choosing a side calls onClose and then addIncident, in that order. The cancel button
             * calls only onClose.
             */
            void onClose();
            /**
             * incident is "roadwork", "police" or "accident", and side is "myside" or "otherside",
             * as passed by the dialog buttons below.
             */
            void addIncident(String incident, String side);
        }
    //endregion

    //region Layout
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_incident_controller, container, false);
        btnRoadWork = (IncidentOption) view.findViewById(R.id.btnRoadwork);
        btnRoadWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh Dialog is built on every click, so changes made to one dialog never
                // carry over to the next.
                final Dialog dialog = new Dialog(getActivity());
                // All three incident types share this layout and differ only in the icons, button
                // tints and road images set next.
                dialog.setContentView(R.layout.dialog_incident);
                ((ImageView)dialog.findViewById(R.id.iv_my_side_incident_icon)).setImageResource(R.drawable.ic_incident_road_work);
                ((ImageView)dialog.findViewById(R.id.iv_other_side_incident_icon)).setImageResource(R.drawable.ic_incident_road_work);
                ((Button)dialog.findViewById(R.id.btn_my_side)).setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_incident_road_work_tint));
                ((Button)dialog.findViewById(R.id.btn_other_side)).setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_incident_road_work_tint));
                ((ImageView)dialog.findViewById(R.id.iv_road_my_side)).setImageResource(R.drawable.bg_road_work);
                ((ImageView)dialog.findViewById(R.id.iv_road_other_side)).setImageResource(R.drawable.bg_road_work);
                // The dialog is final so this listener can dismiss it. The order is dismiss,
                // notify, then start the animated hide.
                dialog.findViewById(R.id.btn_my_side).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (incidentListener != null) {
                            incidentListener.onClose();
                            incidentListener.addIncident("roadwork", "myside");
                        }
                        // Runs even without a listener, so the panel closes either way.
                        hide();
                    }
                });

                dialog.findViewById(R.id.btn_other_side).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (incidentListener != null) {
                            incidentListener.onClose();
                            incidentListener.addIncident("roadwork", "otherside");
                        }
                        hide();
                    }
                });
                dialog.show();
            }
        });
        // Same flow as road work, with police icons and tint.
        btnPolice = (IncidentOption) view.findViewById(R.id.btnPolice);
        btnPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_incident);
                ((ImageView)dialog.findViewById(R.id.iv_my_side_incident_icon)).setImageResource(R.drawable.ic_incident_police);
                ((ImageView)dialog.findViewById(R.id.iv_other_side_incident_icon)).setImageResource(R.drawable.ic_incident_police);
                ((Button)dialog.findViewById(R.id.btn_my_side)).setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_incident_police_tint));
                ((Button)dialog.findViewById(R.id.btn_other_side)).setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_incident_police_tint));
                ((ImageView)dialog.findViewById(R.id.iv_road_my_side)).setImageResource(R.drawable.bg_police);
                ((ImageView)dialog.findViewById(R.id.iv_road_other_side)).setImageResource(R.drawable.bg_police);
                dialog.findViewById(R.id.btn_my_side).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (incidentListener != null) {
                            incidentListener.onClose();
                            incidentListener.addIncident("police", "myside");
                        }
                        hide();
                    }
                });

                dialog.findViewById(R.id.btn_other_side).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (incidentListener != null) {
                            incidentListener.onClose();
                            incidentListener.addIncident("police", "otherside");
                        }
                        hide();
                    }
                });
                dialog.show();
            }
        });
        // Same flow again, with accident icons and tint.
        btnAccident = (IncidentOption) view.findViewById(R.id.btnAccident);
        btnAccident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_incident);
                ((ImageView)dialog.findViewById(R.id.iv_my_side_incident_icon)).setImageResource(R.drawable.ic_incident_accident);
                ((ImageView)dialog.findViewById(R.id.iv_other_side_incident_icon)).setImageResource(R.drawable.ic_incident_accident);
                ((Button)dialog.findViewById(R.id.btn_my_side)).setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_incident_accident_tint));
                ((Button)dialog.findViewById(R.id.btn_other_side)).setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.bg_incident_accident_tint));
                ((ImageView)dialog.findViewById(R.id.iv_road_my_side)).setImageResource(R.drawable.bg_police);
                ((ImageView)dialog.findViewById(R.id.iv_road_other_side)).setImageResource(R.drawable.bg_police);
                dialog.findViewById(R.id.btn_my_side).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (incidentListener != null) {
                            incidentListener.onClose();
                            incidentListener.addIncident("accident", "myside");
                        }
                        hide();
                    }
                });

                dialog.findViewById(R.id.btn_other_side).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (incidentListener != null) {
                            incidentListener.onClose();
                            incidentListener.addIncident("accident", "otherside");
                        }
                        hide();
                    }
                });
                dialog.show();
            }
        });
        btnCancel = (IncidentOption) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancelLocked starts true. It is cleared only when the initial unanimated hide
                // runs with a view present, or when a show or hide animation ends. Taps during an
                // animation do nothing.
                if (!cancelLocked) {
                    if (incidentListener != null) {
                        incidentListener.onClose();
                    }
                    hide();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Positions and heights are zero until the first layout. hide(false) needs real heights to
        // compute the offsets, so it waits for this callback.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A layout where all four bounds are 0 is treated as not yet measured and ignored.
                // Any non-zero bound counts as laid out.
                if (!viewInit && (left != 0 || top != 0 || right !=0 || bottom != 0)) {
                    // Removing the listener here, together with viewInit, keeps the initial hide
                    // from running again.
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }
    //endregion

    public void show() {
        cancelLocked = true;
        // With a single value, ObjectAnimator animates from the current alpha to 1.
        ObjectAnimator mainAlpha = ObjectAnimator.ofFloat(getView(), "alpha", 1);
        // Each option moves from its getY() value back to a translation of 0. The three run in
        // parallel with the fade.
        ObjectAnimator policeAnim = ObjectAnimator.ofFloat(btnPolice, "translationY", btnPolice.getY(), 0);
        ObjectAnimator roadworkAnim = ObjectAnimator.ofFloat(btnRoadWork, "translationY", btnRoadWork.getY(), 0);
        ObjectAnimator accidentAnim = ObjectAnimator.ofFloat(btnAccident, "translationY", btnAccident.getY(), 0);
        AnimatorSet animatorSet = new AnimatorSet();
        // 250 ms is the same duration as the animated hide.
        animatorSet.setDuration(250);
        animatorSet.playTogether(mainAlpha, policeAnim, roadworkAnim, accidentAnim);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The view is made VISIBLE when the animation starts, because hide leaves it GONE
                // and the fade-in would otherwise not be seen.
                if (getView() != null) { getView().setVisibility(View.VISIBLE); }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // isVisible changes only when the animation finishes, not when show is called.
                isVisible = true;
                cancelLocked = false;
            }

            // Nothing is reset on cancel, so cancelLocked and isVisible keep whatever values they
            // held before.
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * The animated form, used by the dialog and cancel buttons.
     */
    public void hide() {
        hide(true);
    }

    public void hide(boolean animated) {
        // Set before the animator is built, so cancel is ignored whichever branch runs below.
        cancelLocked = true;
        ObjectAnimator mainAlpha = ObjectAnimator.ofFloat(getView(), "alpha", 0);
        // Targets are staggered by multiples of each option's own height. With 100 px buttons,
        // police goes to 100, road work to 200 and accident to 300.
        ObjectAnimator policeAnim = ObjectAnimator.ofFloat(btnPolice, "translationY", btnPolice.getY(), btnPolice.getHeight());
        ObjectAnimator roadworkAnim = ObjectAnimator.ofFloat(btnRoadWork, "translationY", btnRoadWork.getY(), btnRoadWork.getHeight() * 2);
        ObjectAnimator accidentAnim = ObjectAnimator.ofFloat(btnAccident, "translationY", btnAccident.getY(), btnAccident.getHeight() * 3);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(mainAlpha, policeAnim, roadworkAnim, accidentAnim);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // When not animated, the set is built but never started. The hidden state is applied
        // directly in the posted runnable instead.
        if (animated) {
            animatorSet.setDuration(250);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // GONE after the fade means the hidden panel takes no layout space and
                    // receives no touches.
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
                    isVisible = false;
                    cancelLocked = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            animatorSet.start();
        } else {
            // Apply the hidden state directly once the current layout pass is done
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The view can be gone by the time the runnable runs. In that case the flags
                    // stay unchanged and cancelLocked remains true.
                    if (getView() != null) {
                        getView().setAlpha(0);
                        getView().setVisibility(View.GONE);
                        isVisible = false;
                        cancelLocked = false;
                    }
                    if (btnPolice != null) {
                        // These are the same staggered offsets as the animated path, applied
                        // instantly: one, two and three heights for police, road work and
                        // accident.
                        btnPolice.setTranslationY(btnPolice.getHeight());
                    }
                    if (btnRoadWork != null) {
                        btnRoadWork.setTranslationY(btnRoadWork.getHeight() * 2);
                    }
                    if (btnAccident != null) {
                        btnAccident.setTranslationY(btnAccident.getHeight() * 3);
                    }
                }
            });
        }
    }
}
