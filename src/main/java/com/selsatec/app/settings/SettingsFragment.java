/*
 * Builds the settings controls in onCreateView, restoring each from PreferenceHelper and then
 * wiring it to write back and notify the SettingsLisenter given through setSettingsLisenter.
 * Position is driven by show and hide, which each replace one shared ObjectAnimator on a
 * width-fraction property, while translationX mirrors that fraction (0 shown, 1 hidden) so that a
 * reversed slide starts where the last one stopped. On the first non-empty layout, onViewCreated
 * hides the panel without animation, so it starts off-screen. setNameEmail and setNightMode use
 * the inflated views and need onCreateView to have run first.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.util.PreferenceHelper;

/**
 * Settings panel: performance mode, account name, units, car, home/work reset, map overlays,
 * night map, navigation settings, voice and location pulse. It writes the preferences
 * performance_mode, unit, map_mode, sound_mode and pulse_mode, and tells the listener of every
 * change. It slides in and out sideways by a fraction of its own width.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends Fragment {
    /**
     * Null until setSettingsLisenter is called; every handler checks it, so preference writes
     * still happen with no listener set.
     */
    SettingsLisenter settingsLisenter;
    PreferenceHelper preferenceHelper;
    ImageView icBack;
    RadioGroup rg_performance;
    EditText et_name;
    TextView tv_email;
    RadioGroup rg_unit;
    SwitchCompat sc_night_map;
    SwitchCompat sc_sound;
    SwitchCompat sc_pulse;

    public void setSettingsLisenter(SettingsLisenter settingsLisenter) {
        this.settingsLisenter = settingsLisenter;
    }

    /**
     * Root of the inflated layout, kept so setNightMode can recolour it after creation.
     */
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        preferenceHelper = PreferenceHelper.getInstance(getContext());

        icBack = (ImageView) view.findViewById(R.id.icBack);
        icBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only tells the listener; the panel stays where it is until show or hide is
                // called.
                if (settingsLisenter != null)
                    settingsLisenter.onClose();
            }
        });

        // Each stored value is applied before its listener is attached, so restoring it neither
        // writes it back nor calls the listener.
        rg_performance = (RadioGroup) view.findViewById(R.id.rg_performance);
        int[] performanceButtons = {R.id.rb_performance_0, R.id.rb_performance_1, R.id.rb_performance_2};
        // The stored mode, 1 by default, indexes performanceButtons directly, so it must be 0, 1
        // or 2; a stored 2 checks rb_performance_2.
        rg_performance.check(performanceButtons[preferenceHelper.getIntSettingsValue(PreferenceHelper.PREFERENCE_KEY_PERFORMANCE_MODE, 1)]);
        rg_performance.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 0 is 30 fps, 1 is 50 fps, 2 unlimited.
                int mode = checkedId == R.id.rb_performance_0 ? 0 : checkedId == R.id.rb_performance_1 ? 1 : 2;
                preferenceHelper.setIntSettingValue(PreferenceHelper.PREFERENCE_KEY_PERFORMANCE_MODE, mode);
                if (settingsLisenter != null)
                    settingsLisenter.onModeChanged(mode);
            }
        });

        et_name = (EditText) view.findViewById(R.id.et_name);
        tv_email = (TextView) view.findViewById(R.id.tv_email);
        view.findViewById(R.id.btn_save_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed before it is passed on and is not written to preferences
                // here; storing it is up to the listener.
                if (settingsLisenter != null)
                    settingsLisenter.onAccountInfoChanged(et_name.getText().toString().trim());
            }
        });

        // Unit 2 is imperial (also the default), 1 metric.
        rg_unit = (RadioGroup) view.findViewById(R.id.rg_unit);
        // Any stored value other than 2 checks the metric button.
        rg_unit.check(preferenceHelper.getUnitSettings() == 2 ? R.id.rb_unit_imperial : R.id.rb_unit_metric);
        rg_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the imperial button is saved as 1.
                int unit = checkedId == R.id.rb_unit_imperial ? 2 : 1;
                preferenceHelper.saveUnitSettings(unit);
                if (settingsLisenter != null)
                    settingsLisenter.onUnitChanged(unit);
            }
        });

        view.findViewById(R.id.btn_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsLisenter != null)
                    settingsLisenter.onCarChanged();
            }
        });
        // Home and work share onAddressReset and differ only in the type string passed, "home" or
        // "work".
        view.findViewById(R.id.btn_reset_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsLisenter != null)
                    settingsLisenter.onAddressReset("home");
            }
        });
        view.findViewById(R.id.btn_reset_work).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsLisenter != null)
                    settingsLisenter.onAddressReset("work");
            }
        });
        // Overlays and navigation settings keep no preference in this fragment; the listener alone
        // acts on them.
        view.findViewById(R.id.btn_overlays).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsLisenter != null)
                    settingsLisenter.toggleOverlays();
            }
        });
        view.findViewById(R.id.btn_navigation_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsLisenter != null)
                    settingsLisenter.toggleNavigationSettings();
            }
        });

        // map_mode 0 is day, any other value night.
        sc_night_map = (SwitchCompat) view.findViewById(R.id.sc_night_map);
        sc_night_map.setChecked(preferenceHelper.getIntSettingsValue(PreferenceHelper.PREFERENCE_KEY_MAP_MODE) != 0);
        sc_night_map.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Night is written as 1, which the restore above reads back as night because it
                // treats any non-zero value so.
                preferenceHelper.setIntSettingValue(PreferenceHelper.PREFERENCE_KEY_MAP_MODE, isChecked ? 1 : 0);
                if (settingsLisenter != null)
                    settingsLisenter.toggleMapMode(isChecked);
            }
        });

        // Read where it is used on every instruction, so no listener call is needed.
        sc_sound = (SwitchCompat) view.findViewById(R.id.sc_sound);
        sc_sound.setChecked(preferenceHelper.getBooleanSettingsValueTrue(PreferenceHelper.PREFERENCE_KEY_SOUND_ON_OFF));
        sc_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue(PreferenceHelper.PREFERENCE_KEY_SOUND_ON_OFF, isChecked);
            }
        });

        sc_pulse = (SwitchCompat) view.findViewById(R.id.sc_pulse);
        sc_pulse.setChecked(preferenceHelper.getBooleanSettingsValueTrue(PreferenceHelper.PREFERENCE_KEY_PULSE_ON_OFF));
        sc_pulse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue(PreferenceHelper.PREFERENCE_KEY_PULSE_ON_OFF, isChecked);
                // The pulse state is saved before the listener hears of it, so the listener can
                // read the new value from preferences.
                if (settingsLisenter != null)
                    settingsLisenter.pulseToggle(isChecked);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Waits for the first layout whose bounds are not all zero, because the unanimated hide
        // needs a measured width; the listener removes itself and sets viewInit, so this runs
        // once.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(!viewInit&&(left!=0 || top!=0 || right !=0 || bottom!=0)){
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    /**
     * Last known position as a fraction of the view's width: 0 fully shown, 1 shifted off by one
     * whole width. Both show and hide start their animation from it.
     */
    float translationX = 0;
    ObjectAnimator layoutAnimator;


    public void show() {
        show(true);
    }

    public void show(boolean animated) {
        // A slide still running hands over its current fraction as the new start, and its
        // listeners are removed before cancel, because cancel also ends the animation and would
        // otherwise run its end handler. Example: hide stopped at 0.4, then show animates 0.4 to
        // 0, and the view is not set to GONE afterwards.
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
            // A zero duration still runs the animator, which jumps to fraction 0 on its first
            // frame; with no listener attached, translationX and visibility are set here directly.
            layoutAnimator.setDuration(0);
            translationX = 0;
            if (getView() != null)
                getView().setVisibility(View.VISIBLE);
        }

        layoutAnimator.start();
        // Set when the slide begins, so it reports the target state, not whether the slide has
        // finished.
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }

    /**
     * Public flags: isVisible is the state last asked for; viewInit turns true once the first
     * layout has hidden the panel.
     */
    public boolean isVisible = true;
    public boolean viewInit = false;

    /**
     * Mirrors show toward fraction 1; the view becomes GONE only after the slide ends, so it stays
     * drawn while it moves out.
     */
    public void hide(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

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
                    if (getView() != null)
                        getView().setVisibility(View.GONE);
                    // Recorded only on a normal end; a cancelled hide has its listeners removed
                    // first, so this does not run.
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
                        // Sets the pixel offset straight to one full width, the same as fraction
                        // 1: a width of 720 gives a translationX of 720 px.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }

        // Set at once, even though the unanimated hide is applied on a later message loop pass.
        isVisible = false;
    }

    // Custom property
    Property<View, Float> property =
            new Property<View, Float>(float.class, "translation_x_fraction") {

                @Override
                public Float get(View view) {
                    // Pixel translation divided by width: at width 720, a translation of 360 reads
                    // as 0.5. A zero-width view reads as 0, which avoids dividing by zero.
                    return view.getWidth() > 0
                            ? view.getTranslationX() / view.getWidth()
                            : 0;
                }

                @Override
                public void set(View view, Float value) {
                    // Fraction times width: 0.5 at width 720 moves the view 360 px. With width 0
                    // every value gives 0, so a slide before layout leaves the view in place.
                    view.setTranslationX(view.getWidth() * value);
                }
            };

    /**
     * Needs onCreateView to have run. The name field stays editable; the e-mail is shown only.
     */
    public void setNameEmail(String name, String email) {
        et_name.setText(name);
        tv_email.setText(email);
    }

    /**
     * Requires onCreateView to have run, since it uses the inflated view.
     */
    public void setNightMode(boolean value) {
        boolean night = value;
        view.setBackgroundColor(getResources().getColor(night ? R.color.nightTurquoise : R.color.white));
        // Reaches every TextView in the tree, including the EditText, radio buttons and switches,
        // since they extend TextView.
        setTextColor(view, getResources().getColor(night ? R.color.white : R.color.black));
        icBack.setImageResource(night ? R.drawable.ic_back_arrow_white : R.drawable.ic_back_arrow);
    }

    /**
     * Depth-first walk: a TextView is coloured and not descended into, a ViewGroup passes the
     * colour to each child, and any other view is left alone.
     */
    void setTextColor(View v, int color) {
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(color);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                setTextColor(((ViewGroup) v).getChildAt(i), color);
        }
    }

    /**
     * One method per control of the panel; the spelling of the name is the one MainActivity uses.
     */
    public interface SettingsLisenter {
        /**
         * 0, 1 or 2, the same value just stored under performance_mode.
         */
        void onModeChanged(int performanceMode);

        void onAccountInfoChanged(String name);

        /**
         * 1 metric or 2 imperial, already saved when this is called.
         */
        void onUnitChanged(int unit);

        void onCarChanged();

        void onClose();

        void onAddressReset(String type);

        void toggleOverlays();

        /**
         * True when the night switch was turned on; map_mode has then been stored as 1.
         */
        void toggleMapMode(boolean nightmode);

        void toggleNavigationSettings();

        /**
         * The new switch state, already written to preferences.
         */
        void pulseToggle(boolean isChecked);
    }

}
