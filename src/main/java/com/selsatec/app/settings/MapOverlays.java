/*
 * A settings panel with three switches for incident map overlays. Each switch is loaded from and
 * saved to PreferenceHelper, and each change is reported to a MapoverlayListener, as is a tap on
 * the back icon. show and hide slide the root view sideways by animating the fraction of its width
 * it is shifted, kept in translationX: 0 means in place and 1 means moved right by its full width.
 * show and hide share layoutAnimator, so a new call takes over a running slide from where it is.
 * After the first layout with real bounds, the panel hides itself without animation.
 */
package com.selsatec.app.settings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.selsatec.app.R;
import com.selsatec.app.util.PreferenceHelper;

@SuppressWarnings("deprecation")
public class MapOverlays extends Fragment {
    /**
     * May be null; every callback checks it before use.
     */
    MapoverlayListener mapoverlayListener;
    PreferenceHelper preferenceHelper;
    ImageView icBack;
    SwitchCompat sc_incident_police;
    SwitchCompat sc_incident_accidents;
    SwitchCompat sc_incident_road_hazards;

    public void setMapoverlayListener(MapoverlayListener mapoverlayListener) {
        this.mapoverlayListener = mapoverlayListener;
    }

    /**
     * Set in onCreateView; setNightMode reads it, so it must not be called before the view is
     * created.
     */
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mapoverlays, container, false);

        icBack = (ImageView) view.findViewById(R.id.icBack);
        icBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapoverlayListener != null)
                    mapoverlayListener.onBack();
            }
        });

        preferenceHelper = PreferenceHelper.getInstance(getContext());

        this.sc_incident_police = (SwitchCompat) view.findViewById(R.id.sc_incident_police);
        // The stored value is applied before the change listener is attached, so the initial state
        // is neither written back nor reported through onToggled.
        this.sc_incident_police.setChecked(preferenceHelper.getBooleanSettingsValueTrue("incident_police"));
        this.sc_incident_police.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved before the listener hears of the change, so onToggled
                // can already read the new value.
                preferenceHelper.setBooleanSettingValue("incident_police", isChecked);
                if(mapoverlayListener!=null)
                    mapoverlayListener.onToggled();
            }
        });
        this.sc_incident_accidents = (SwitchCompat) view.findViewById(R.id.sc_incident_accidents);
        this.sc_incident_accidents.setChecked(preferenceHelper.getBooleanSettingsValueTrue("incident_accident"));
        this.sc_incident_accidents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue("incident_accident", isChecked);
                if(mapoverlayListener!=null)
                    mapoverlayListener.onToggled();
            }
        });
        this.sc_incident_road_hazards = (SwitchCompat) view.findViewById(R.id.sc_incident_road_hazards);
        this.sc_incident_road_hazards.setChecked(preferenceHelper.getBooleanSettingsValueTrue("incident_harards"));
        this.sc_incident_road_hazards.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue("incident_harards", isChecked);
                if(mapoverlayListener!=null)
                    mapoverlayListener.onToggled();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Waits for a layout pass with non-zero bounds, because the hide step needs the view's
        // real width.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(!viewInit&&(left!=0 || top!=0 || right !=0 || bottom!=0)){
                    // The listener removes itself and viewInit is set, so the initial hide happens
                    // only once even if the layout changes again.
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    /**
     * The current shift as a fraction of width. For example, 1 on a 400-pixel-wide view means a
     * 400-pixel shift.
     */
    float translationX = 0;
    ObjectAnimator layoutAnimator;


    public void show() {
        show(true);
    }

    public void show(boolean animated) {
        // If a slide is still running, its current fraction becomes the start of the new one, so
        // reversing halfway (say at 0.4) continues from 0.4 instead of jumping. Listeners are
        // removed before cancel so the old animation's end callback, such as hide setting GONE,
        // does not fire.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        // Animates the fraction-based property from the current fraction to 0, the in-place
        // position.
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
            // With zero duration the animator still runs but jumps to 0 at once, so the view is
            // made visible and the fraction is reset right away instead of in the listener.
            layoutAnimator.setDuration(0);
            translationX = 0;
            if (getView() != null)
                getView().setVisibility(View.VISIBLE);
        }

        layoutAnimator.start();
        // Set when the call is made, not when the slide ends.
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

        // Targets 1, which moves the view right by its full width.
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
                    // Visibility changes only after the slide ends, so the panel stays on screen
                    // while it moves out. Storing 1 makes the next show start from the hidden
                    // position.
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
                        // Sets the shift in pixels directly, the same as a fraction of 1.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }

        // Set right away, even for the deferred, non-animated hide.
        isVisible = false;
    }

    // Custom property
    Property<View, Float> property =
            new Property<View, Float>(float.class, "translation_x_fraction") {

                @Override
                public Float get(View view) {
                    // With zero width the fraction is 0, which avoids dividing by zero. For
                    // example, a 200-pixel shift on a 400-pixel view reads as 0.5.
                    return view.getWidth() > 0
                            ? view.getTranslationX() / view.getWidth()
                            : 0;
                }

                @Override
                public void set(View view, Float value) {
                    // Turns the fraction back into pixels: 0.5 on a 400-pixel view gives 200.
                    view.setTranslationX(view.getWidth() * value);
                }
            };

    /**
     * Switches the backgrounds, the switch label colours and the incidents icon between night and
     * day resources. The switches are SwitchCompat, which is a Button, so the casts hold.
     */
    public void setNightMode(boolean value) {
        boolean night = value;
        view.setBackgroundColor(getResources().getColor(night ? R.color.nightTurquoise : R.color.white));
        view.findViewById(R.id.sv_map_overlays).setBackgroundColor(getResources().getColor(night ? R.color.nightTurquoise : R.color.white));

        ((Button) view.findViewById(R.id.sc_incident_police)).setTextColor(getResources().getColor(night ? R.color.white : R.color.black));
        ((Button) view.findViewById(R.id.sc_incident_accidents)).setTextColor(getResources().getColor(night ? R.color.white : R.color.black));
        ((Button) view.findViewById(R.id.sc_incident_road_hazards)).setTextColor(getResources().getColor(night ? R.color.white : R.color.black));

        ((ImageView) view.findViewById(R.id.iv_incidents)).setImageDrawable(getResources().getDrawable(night ? R.drawable.ic_display_half_white_24dp : R.drawable.ic_display_half_black_24dp));

    }

    /**
     * onBack comes from the back icon; onToggled comes after any of the three switches has changed
     * and its preference has been saved.
     */
    public interface MapoverlayListener {
        void onBack();

        void onToggled();
    }

}
