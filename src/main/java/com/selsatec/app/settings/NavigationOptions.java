/*
 * A settings panel with five switches. Each switch reads one boolean route preference through
 * PreferenceHelper and writes it back whenever it is toggled. The fragment's root view also slides
 * in and out horizontally. show and hide drive it through one shared ObjectAnimator between
 * fraction 0 (in place) and 1 (a full width to the right), and the translationX field records
 * where the last move stopped. After the first layout with real bounds, the panel hides itself
 * without animation. Tapping the back icon forwards to a listener supplied by the host.
 */
package com.selsatec.app.settings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.util.PreferenceHelper;

public class NavigationOptions extends Fragment {
    ImageView icBack;
    View view;
    PreferenceHelper preferenceHelper;
    /**
     * Each switch is bound to its own preference key in onCreateView and restyled in setNightMode,
     * so a new switch has to be wired up in both places.
     */
    SwitchCompat sc_nav_toll, sc_nav_motorway, sc_nav_ferry, sc_nav_tunnel, sc_nav_restricted;

    ImageView ivNav;
    TextView tvNav;

    public interface NavigationSettingsListener {
        void onBack();

        void onToggled();
    }

    /**
     * Null until the host calls the setter; until then, tapping the back icon does nothing.
     */
    NavigationSettingsListener navigationSettingsListener;

    public void setNavigationSettingsListener(NavigationSettingsListener navigationSettingsListener) {
        this.navigationSettingsListener = navigationSettingsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_navigationoptions, container,
                false);

        icBack = (ImageView) view.findViewById(R.id.icBack);
        icBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navigationSettingsListener != null)
                    navigationSettingsListener.onBack();
            }
        });
        // Must be obtained before the switches below read their initial state from it.
        preferenceHelper = PreferenceHelper.getInstance(getContext());

        ivNav = (ImageView) view.findViewById(R.id.ivNav);
        tvNav = (TextView) view.findViewById(R.id.tvNav);

        sc_nav_toll = (SwitchCompat) view.findViewById(R.id.sc_nav_toll);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it straight back.
        sc_nav_toll.setChecked(preferenceHelper.getBooleanSettingsValueTrue("toll_allowed"));
        sc_nav_toll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue("toll_allowed", isChecked);
            }
        });
        sc_nav_motorway = (SwitchCompat) view.findViewById(R.id.sc_nav_motorway);
        sc_nav_motorway.setChecked(preferenceHelper.getBooleanSettingsValueTrue("motorway_allowed"));
        sc_nav_motorway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue("motorway_allowed", isChecked);
            }
        });
        sc_nav_ferry = (SwitchCompat) view.findViewById(R.id.sc_nav_ferry);
        sc_nav_ferry.setChecked(preferenceHelper.getBooleanSettingsValueTrue("ferry_allowed"));
        sc_nav_ferry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue("ferry_allowed", isChecked);
            }
        });
        sc_nav_tunnel = (SwitchCompat) view.findViewById(R.id.sc_nav_tunnel);
        sc_nav_tunnel.setChecked(preferenceHelper.getBooleanSettingsValueTrue("tunnel_allowed"));
        sc_nav_tunnel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue("tunnel_allowed", isChecked);
            }
        });
        sc_nav_restricted = (SwitchCompat) view.findViewById(R.id.sc_nav_restricted);
        sc_nav_restricted.setChecked(preferenceHelper.getBooleanSettingsValueTrue("restricted_allowed"));
        sc_nav_restricted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setBooleanSettingValue("restricted_allowed", isChecked);
            }
        });

        return view;
    }


    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Hide the panel without animation once it has been laid out for the first time
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout passes with all-zero bounds are skipped because hide(false) moves the
                // view by getWidth(), which is still 0 then. viewInit stops a second self-hide if
                // this fires again before removal takes effect.
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    /**
     * Width fraction the next animation starts from: 0 when shown, 1 when hidden, or a mid value
     * captured from an interrupted animation.
     */
    float translationX = 0;
    /**
     * Set as soon as show or hide is called, not when the movement finishes.
     */
    public boolean isVisible = true;
    public boolean viewInit = false;

    public void show() {
        show(true);
    }

    public void show(final boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            // Reverses from the current position; a hide interrupted at 0.4 makes show run 0.4 to
            // 0 instead of jumping. Listeners are removed before cancel() because cancelling also
            // triggers onAnimationEnd, which for a hide would set GONE and store 1.
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Made visible at the start so the panel can be seen while it slides in.
                    if (getView() != null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    translationX = 0.0f;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            // A zero duration jumps straight to 0 when start() runs below, and visibility is
            // restored at once instead of through a listener.
            layoutAnimator.setDuration(0);
            translationX = 0.0f;
            if (getView() != null)
                getView().setVisibility(View.VISIBLE);
        }
        layoutAnimator.start();
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }

    public void hide(final boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // Target 1 places the view one full width to the right of its resting position.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 1f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // GONE is applied only after the slide-out completes, so the panel stays
                    // visible while it moves.
                    if (getView() != null)
                        getView().setVisibility(View.GONE);
                    translationX = 1.0f;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // Only the animated branch starts the animator; the new, unstarted one left in
            // layoutAnimator reports isRunning() false on the next call.
            layoutAnimator.start();
        } else {
            // Posted to run on a later message-loop turn. It sets the offset in pixels directly,
            // equal to fraction 1, and records 1 so a later show starts from fully hidden.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationX = 1.0f;
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        // In the non-animated case this becomes false before the posted step has actually moved
        // the view.
        isVisible = false;
    }

    /**
     * The only animator in use; show and hide each replace it, after cancelling it if it is still
     * running.
     */
    ObjectAnimator layoutAnimator;

    // Horizontal translation expressed as a fraction of the view's width
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {

        @Override
        public Float get(View object) {
            // A zero width returns 0 to avoid dividing by zero; with width 400 and translationX
            // 100 the result is 0.25.
            return object.getWidth() <= 0 ? 0.f : object.getTranslationX() / object.getWidth();
        }

        @Override
        public void set(View object, Float value) {
            // Converts the fraction to pixels; 0.5 on a view 400 wide gives a translation of 200.
            object.setTranslationX(object.getWidth() * value);
        }
    };

    /**
     * Uses the view field assigned in onCreateView, so it is only usable after the view has been
     * created. Both the root and the sv_map_overlays view get the same background.
     */
    public void setNightMode(boolean nightMode) {
        view.setBackgroundColor(getResources().getColor(nightMode ? R.color.nightTurquoise : R.color.white));
        view.findViewById(R.id.sv_map_overlays)
                .setBackgroundColor(getResources().getColor(nightMode ? R.color.nightTurquoise : R.color.white));

        ivNav.setImageDrawable(getResources().getDrawable(nightMode ? R.drawable.ic_start_navigation_button_icon_night : R.drawable.ic_start_navigate));
        tvNav.setTextColor(getResources().getColor(nightMode ? R.color.lr_navigation_info_00893a_night : R.color.lr_navigation_info_00893a));

        sc_nav_toll.setTextColor(getResources().getColor(nightMode ? R.color.white : R.color.black));
        sc_nav_toll.setSwitchTypeface(Typeface.DEFAULT, nightMode ? R.style.LRSwitchStyleNight : R.style.LRSwitchStyle);

        sc_nav_motorway.setTextColor(getResources().getColor(nightMode ? R.color.white : R.color.black));
        sc_nav_motorway.setSwitchTypeface(Typeface.DEFAULT, nightMode ? R.style.LRSwitchStyleNight : R.style.LRSwitchStyle);

        sc_nav_ferry.setTextColor(getResources().getColor(nightMode ? R.color.white : R.color.black));
        sc_nav_ferry.setSwitchTypeface(Typeface.DEFAULT, nightMode ? R.style.LRSwitchStyleNight : R.style.LRSwitchStyle);

        sc_nav_tunnel.setTextColor(getResources().getColor(nightMode ? R.color.white : R.color.black));
        sc_nav_tunnel.setSwitchTypeface(Typeface.DEFAULT, nightMode ? R.style.LRSwitchStyleNight : R.style.LRSwitchStyle);

        sc_nav_restricted.setTextColor(getResources().getColor(nightMode ? R.color.white : R.color.black));
        sc_nav_restricted.setSwitchTypeface(Typeface.DEFAULT, nightMode ? R.style.LRSwitchStyleNight : R.style.LRSwitchStyle);
    }

}
