/*
 * Hosts the floating map buttons in a fragment: it inflates five buttons, forwards their clicks to
 * a MapToolsListener when one is set, and slides the whole view sideways to show or hide it. Lock
 * flags and the night-mode flag are kept as fields so setNightMode can redraw every button image
 * from them, and the LR and PIP flags also decide which listener method a click calls. Buttons are
 * bound in onCreateView, so the image, lock and layout methods need it to have run first. show and
 * hide share one animator and a fraction-of-width translation property, and an incident-click lock
 * covers their animations.
 */
package com.selsatec.app.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.selsatec.app.R;

public class MapTools extends Fragment {

    public MainScreenButtonView myLocation;
    public MainScreenButtonView btnLR;
    public MainScreenButtonView btnPoiLocation;
    public MainScreenButtonView btnPip;
    public MainScreenButtonView btnIncident;

    /**
     * Receives all button actions; each click handler checks it for null, so taps before
     * setMapToolsListener do nothing.
     */
    MapToolsListener mapToolsListener;

    LinearLayout toolsContainer;

    /**
     * Callbacks for the buttons. For PIP and LR the fragment calls the onLocked variant instead of
     * the toggle while the matching lock flag is set; the other buttons each call one method.
     */
    public interface MapToolsListener {
        void toggleIncidents();
        void togglePIP();

        void onLockedPIPToggle();

        void toggleLR();

        void onLockedLRToggle();

        void toggleLocationMode();
        void onPoiLocation();
    }
    /**
     * Fraction of the view width where the next show or hide animation starts; it is read back
     * from the previous animator so a reversed slide continues from where it is, and stays 0.0
     * until an animator exists.
     */
    float translationX = 0.0f;

    public MapTools() {
        // Required empty public constructor
    }

    /**
     * Shared by show and hide; each call cancels the previous animator, so one slide runs at a
     * time.
     */
    ObjectAnimator layoutAnimator;
    /**
     * Chooses between day and night drawables in every image method; change it through
     * setNightMode so the images are redrawn.
     */
    boolean nightMode = false;

    /**
     * The lock flags hold the last state passed to the image methods, so setNightMode can redraw
     * the same state in the other theme.
     */
    public boolean locationLocked = false;

    /**
     * lrLocked and pipLocked also route taps to onLockedLRToggle and onLockedPIPToggle instead of
     * the toggles.
     */
    public boolean lrLocked = false;
    public boolean pipLocked = false;
    /**
     * Changing it through setButtonsLocked also locks or unlocks the PIP button; the LR button is
     * left as is.
     */
    public boolean buttonsLocked = false;
    public boolean poiLocked = false;

    /**
     * Only portrait or landscape is stored here; other configuration values keep the previous one,
     * which starts as portrait.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * True while a show or hide slide is running; incident taps are ignored until a show animation
     * ends and clears it, so after hide it stays true.
     */
    boolean incidentsLocked = false;

    /**
     * Clears the incident lock, hides the POI button and slides the tools back in. If the view
     * exists, show sets the lock again until its animation ends; if not, show returns early and
     * the lock stays cleared.
     */
    public void reset() {
        incidentsLocked = false;
        if(btnPoiLocation != null){
            btnPoiLocation.setVisibility(View.GONE);
        }
        show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_maptools, container, false);
        toolsContainer = (LinearLayout) view.findViewById(R.id.toolsContainer);
        myLocation = (MainScreenButtonView) view.findViewById(R.id.btnMyLocation);
        myLocation.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              if (mapToolsListener != null) {
                                  mapToolsListener.toggleLocationMode();
                              }
                          }
                      }
        );

        btnPip = (MainScreenButtonView) view.findViewById(R.id.btnPip);
        btnPip.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              // A locked PIP button reports the tap through onLockedPIPToggle
                              // rather than toggling.
                              if(pipLocked){

                                  if(mapToolsListener != null){
                                      mapToolsListener.onLockedPIPToggle();
                                  }

                              }else {
                                  if (mapToolsListener != null) {
                                      mapToolsListener.togglePIP();
                                  }
                              }
                          }
                      }
        );

        btnLR = (MainScreenButtonView) view.findViewById(R.id.btnLR);
        btnLR.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // Same split as the PIP button, driven by lrLocked.
                             if (lrLocked) {

                                 if (mapToolsListener != null) {
                                     mapToolsListener.onLockedLRToggle();
                                 }

                             } else {
                                 if (mapToolsListener != null) {
                                     mapToolsListener.toggleLR();
                                 }
                             }
                         }
                     }
        );

        btnIncident = (MainScreenButtonView) view.findViewById(R.id.btnIncident);
        // The incident and POI buttons start GONE; this class only ever hides them, so making them
        // visible is up to callers through the public fields.
        btnIncident.setVisibility(View.GONE);
        btnIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapToolsListener != null) {
                    // for preventing multi  click
                    if(incidentsLocked == false) {
                        mapToolsListener.toggleIncidents();
                    }
                }
            }
        });

        btnPoiLocation = (MainScreenButtonView) view.findViewById(R.id.btnPoiLocation);
        btnPoiLocation.setVisibility(View.GONE);
        btnPoiLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapToolsListener != null) {
                    mapToolsListener.onPoiLocation();
                }
            }
        });

        // Reads the orientation once at creation so the container matches the screen before the
        // first layout.
        int display_mode = getResources().getConfiguration().orientation;

        if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
            orientation = display_mode;
        } else if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = display_mode;
        }
        // Must run after the container and all five buttons are bound, since it edits their layout
        // params.
        adjustOrientation();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
         // The buttons are re-laid only when the new orientation is portrait or landscape; any
         // other value leaves the layout unchanged.
         int display_mode = newConfig.orientation;

        if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
            orientation = display_mode;
            adjustOrientation();
        } else if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = display_mode;
            adjustOrientation();
        }
    }

    /**
     * Lays the buttons in a row in landscape and in a column in portrait. The spacing from the
     * dimen_10_minus resource goes on the right margin in a row and on the bottom margin in a
     * column, and the other margin is zeroed so switching leaves no leftover spacing. The params
     * objects are edited in place, and getContext is used, so the fragment has to be attached.
     */
    void adjustOrientation() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //change to horizontal
            toolsContainer.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLR.getLayoutParams();
            params.bottomMargin = 0;
            params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);

            params = (LinearLayout.LayoutParams) btnPip.getLayoutParams();
            params.bottomMargin = 0;
            params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);

            params = (LinearLayout.LayoutParams) myLocation.getLayoutParams();
            params.bottomMargin = 0;
            params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);

            params = (LinearLayout.LayoutParams) btnIncident.getLayoutParams();
            params.bottomMargin = 0;
            params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);

            params = (LinearLayout.LayoutParams) btnPoiLocation.getLayoutParams();
            params.bottomMargin = 0;
            params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);

        } else {
            //change to vertical
            toolsContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLR.getLayoutParams();
            params.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);
            params.rightMargin = 0;

            params = (LinearLayout.LayoutParams) btnPip.getLayoutParams();
            params.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);
            params.rightMargin = 0;

            params = (LinearLayout.LayoutParams) myLocation.getLayoutParams();
            params.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);
            params.rightMargin = 0;

            params = (LinearLayout.LayoutParams) btnIncident.getLayoutParams();
            params.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);
            params.rightMargin = 0;

            params = (LinearLayout.LayoutParams) btnPoiLocation.getLayoutParams();
            params.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_10_minus);
            params.rightMargin = 0;
        }
    }

    public boolean isButtonsLocked() {
        return buttonsLocked;
    }

    /**
     * Also brings the PIP button's lock and image in line with the new value.
     */
    public void setButtonsLocked(boolean buttonsLocked) {
        this.buttonsLocked = buttonsLocked;
        lockPIPButton(this.buttonsLocked);
    }

    /**
     * Stores the location lock and shows one of four images, chosen by night mode and the lock; it
     * only changes the image and does not call the listener.
     */
    public void toggleMyLocation(boolean locked) {

        this.locationLocked = locked;

        if(nightMode == true){

            if (locked) {
                this.myLocation.setImage(R.drawable.my_location_button_night_v1_locked);
            } else {
                this.myLocation.setImage(R.drawable.my_location_button_night_v1_unlocked);
            }

        }else {

            if (locked) {
                this.myLocation.setImage(R.drawable.ic_my_location_button_locked_v1);
            } else {
                this.myLocation.setImage(R.drawable.ic_my_location_button_unlocked_v1);
            }
        }
    }

    /**
     * Same pattern as toggleMyLocation for the POI button with its own four images; the button
     * must be bound, even while it is hidden.
     */
    public void togglePoiLocation(boolean locked) {

        this.poiLocked = locked;

        if(nightMode == true){

            if (locked) {
                this.btnPoiLocation.setImage(R.drawable.ic_my_location_button_locked_v2_night);
            } else {
                this.btnPoiLocation.setImage(R.drawable.ic_my_location_button_unlocked_v2_night);
            }

        }else {

            if (locked) {
                this.btnPoiLocation.setImage(R.drawable.ic_my_location_button_locked_v2);
            } else {
                this.btnPoiLocation.setImage(R.drawable.ic_my_location_button_unlocked_v2);
            }
        }
    }

    /**
     * Re-applies the stored lock flags through the image methods so every button swaps to the new
     * theme; the buttons must be bound, so call it after onCreateView.
     */
    public void setNightMode(boolean nightMode){
        this.nightMode = nightMode;
        lockLRButton(this.lrLocked);
        lockPIPButton(this.pipLocked);
        toggleMyLocation(locationLocked);
        togglePoiLocation(poiLocked);
        btnIncident.setImage(nightMode ? R.drawable.ic_incident_map_icon_night : R.drawable.ic_incident_map_icon);
    }

    /**
     * Besides choosing the grey or normal image, the flag decides what a tap on the LR button
     * calls.
     */
    public void lockLRButton(boolean lock){
        lrLocked = lock;
        if (lrLocked) {
            btnLR.setImage(nightMode ? R.drawable.ic_grey_lr_button_night : R.drawable.ic_grey_lr_button);
        } else {
            btnLR.setImage(nightMode ? R.drawable.ic_lr_logo_button_night : R.drawable.ic_lr_logo_button);
        }

    }

    /**
     * Besides choosing the grey or normal image, the flag decides what a tap on the PIP button
     * calls.
     */
    public void lockPIPButton(boolean lock){

        this.pipLocked = lock;

        if (pipLocked) {
            btnPip.setImage(nightMode ? R.drawable.grey_pip_button_night : R.drawable.ic_grey_pip_button);
        } else{
            btnPip.setImage(nightMode ? R.drawable.ic_pip_button_night : R.drawable.ic_pip_button);
        }
    }

    public MapToolsListener getMapToolsListener() {
        return mapToolsListener;
    }

    public void setMapToolsListener(MapToolsListener mapToolsListener) {
        this.mapToolsListener = mapToolsListener;
    }
    public void show() {
        show(true);
    }

    /**
     * Slides the view from its current fraction back to 0 so it sits in place. With animate false
     * the duration is 0, but the animator still runs and its end callback still clears the
     * incident lock. Does nothing while there is no view.
     */
    public void show(boolean animate) {
        if (getView() == null){
            return;
        }
        incidentsLocked = true;
        getView().setVisibility(View.VISIBLE);
        if (layoutAnimator != null) {
            // Resume from where the running slide is: a hide cancelled halfway gives 0.5, so the
            // view slides back from half its width instead of jumping.
            translationX = (Float)layoutAnimator.getAnimatedValue();
            // Listeners go first because cancel fires onAnimationEnd; otherwise a cancelled hide
            // would still set the view GONE after show made it visible.
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animate) {
            layoutAnimator.setDuration(300);
        } else {
            layoutAnimator.setDuration(0);
        }
        layoutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // for preventing multi  click
                incidentsLocked = false;


            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        layoutAnimator.start();
    }

    public void hide() {
        hide(true);
    }

    /**
     * Slides the view right by one full width (fraction 1). Only the animated path sets the view
     * GONE at the end; with animate false the view is shifted by its width at once but stays
     * visible, and the new animator is not started.
     */
    public void hide(boolean animate) {
        incidentsLocked = true;
        if (layoutAnimator != null) {
            translationX = (Float)layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 1.0f);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animate) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Checked because the fragment's view can be destroyed before the 300 ms slide
                    // ends.
                    if(getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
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
            // Sets pixels directly rather than through the fraction property, so the translationX
            // field is not updated here.
            getView().setTranslationX(getView().getWidth());
        }
    }

    /**
     * Animates translationX as a fraction of the view width, so 1.0 moves the view one width to
     * the right whatever its size; for a 200 px wide view, 0.5 sets translationX to 100 px. get
     * returns 0 when the width is not positive, so it never divides by zero before layout.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View object) {
            return object.getWidth() <= 0 ? 0 : object.getTranslationX() / object.getWidth();
        }

        @Override
        public void set(View object, Float value) {
            object.setTranslationX(object.getWidth() * value);
        }
    };
}
