/*
 * Android fragment that holds two child result lists, recent history and favourites, and slides
 * between them sideways while sliding itself on and off screen. The tab buttons set buttonState (1
 * for history, 2 for favourites), and that value picks the tab colours, which list slides in, and
 * which list is refreshed when the fragment finishes showing. When a list reports a scrolled
 * range, each row in it that lacks trip data gets a directions request from PlacesController using
 * currentLocation, and the reply is written back into that row. Slide positions are kept as
 * fractions of view width, so they stay correct after the width changes. setSearchToolsFragment
 * and setCurrentLocation supply the listener and location that the click and scroll handlers read.
 */
package com.selsatec.app.search;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.selsatec.app.R;
import com.selsatec.app.google.places.PlacesController;

import java.util.ArrayList;
import java.util.Timer;

public class RecentHistoryFragment extends Fragment {
    /**
     * Set through setSearchToolsFragment; its searchToolsListener receives item clicks, the back
     * action and the history reset.
     */
    SearchToolsFragment searchToolsFragment;
    SearchResultsFragment recent_history_view, favourite_view;
    ImageView btnBack;
    Button btn_favourites, btn_recent_history;
    LinearLayout button_layout, searchBar;
    PlacesController placesController;
    /**
     * 1 means the history tab is active; any other value, in practice 2 from the favourites
     * button, means favourites.
     */
    int buttonState = 1;
    Location currentLocation;
    Timer inputDelay = new Timer(), inputDelayFav = new Timer();
    boolean nightMode = false;
    /**
     * isVisible records the last show or hide request when the call is made, not when the
     * animation ends; viewInit makes the first-layout setup in onViewCreated run only once.
     */
    public boolean isVisible = true, viewInit = false;
    RelativeLayout searchContainer;
    RelativeLayout clearHistoryContainer;
    /**
     * Slide positions as fractions of view width: 0 is in place, 1 is one width to the right, -1
     * one width to the left. Each is used as the start value of the next animation, so an
     * interrupted slide continues from where it stopped.
     */
    float translationXHistory = 0f, translationXFavourite = 0f, translationX = 0f;
    /**
     * layoutAnimator slides the whole fragment; the other two slide each list inside it.
     */
    ObjectAnimator layoutAnimator, layoutAnimatorHistory, layoutAnimatorFavourite;
    /**
     * Holds a Configuration orientation constant, set in onCreateView; the start value 1 equals
     * ORIENTATION_PORTRAIT.
     */
    public int orientation = 1;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // The hide needs a real view width, so setup waits for a layout pass with non-zero bounds
        // and then removes this listener so it runs once.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    // Starts the fragment off screen without animation before the lists are sized.
                    hide(false);
                    adjustConfiguration();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustConfiguration();
        if (buttonState == 1) {
            showHistory();
            hideFav();
        } else {
            showFav();
            hideHistory();
        }
        if (!isVisible) {
            hide(false);
        }
    }

    /**
     * Forces both lists to fill the parent width; any exception, such as a child view not yet
     * created, is caught and ignored.
     */
    public void adjustConfiguration() {
        try {
            ViewGroup.LayoutParams cop = recent_history_view.getView().getLayoutParams();
            cop.width = ViewGroup.LayoutParams.MATCH_PARENT;
            recent_history_view.getView().setLayoutParams(cop);

            ViewGroup.LayoutParams fop = favourite_view.getView().getLayoutParams();
            fop.width = ViewGroup.LayoutParams.MATCH_PARENT;
            favourite_view.getView().setLayoutParams(fop);
        } catch (Exception e){}
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recent_history, container, false);

        // The child lists are declared in the inflated layout and found through the child fragment
        // manager; mustHaveGoogle is turned off on both before they are shown.
        recent_history_view = ((SearchResultsFragment) getChildFragmentManager().findFragmentById(R.id.recent_history_view));
        recent_history_view.mustHaveGoogle = false;
        recent_history_view.show();

        favourite_view = ((SearchResultsFragment) getChildFragmentManager().findFragmentById(R.id.favourite_view));
        favourite_view.mustHaveGoogle = false;
        favourite_view.show();

        clearHistoryContainer = (RelativeLayout) view.findViewById(R.id.clearHistoryContainer);
        placesController = new PlacesController(getActivity());

        btn_recent_history = (Button) view.findViewById(R.id.btn_recent_history);
        btn_recent_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides history in and favourites out, updates the state and colours, then has
                // the list recount its visible rows and re-run its scroll check from position 0.
                showHistory();
                hideFav();
                buttonState = 1;
                setButtonState();
                recent_history_view.updateVisibleCount();
                recent_history_view.isScrollCompleted(0);
            }
        });

        btn_favourites = (Button) view.findViewById(R.id.btn_favourites);
        btn_favourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the history button, with the roles of the two lists swapped.
                hideHistory();
                showFav();
                buttonState = 2;
                setButtonState();
                favourite_view.updateVisibleCount();
                favourite_view.isScrollCompleted(0);

            }
        });
        // Favourites start off screen to the right, matching the initial buttonState of 1.
        hideFav();

        btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides this fragment out, then asks the listener to hide the search as well.
                hide();
                if (searchToolsFragment != null) {
                    searchToolsFragment.searchToolsListener.hideSearch(true);
                }
            }
        });

        recent_history_view.setSearchItemListener(new SearchResultsFragment.SearchItemListener() {
            @Override
            public void onItemClicked(SearchResult searchResult) {
                if (searchToolsFragment.searchToolsListener != null) {
                    searchToolsFragment.searchToolsListener.onSearchItem(searchResult);
                }
            }

            @Override
            public void onScrollEnd(int start, int end) {

                for (int i = start; i <= end; i++) {
                    try {
                        final SearchResult searchResult = recent_history_view.getArrayOfResults().get(i);
                        // The index is captured so the reply can be written back to the same row
                        // position.
                        final int idx = i;
                        if (searchResult != null) {
                            if (searchResult.optimizedTripResult == null || searchResult.optimizedTripResult.getTrips() == null) {
                                placesController.getOptimizedDirections(searchResult, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), new PlacesController.PlaceAndDirectionsCallback() {
                                    @Override
                                    public void onResponse(SearchResult searchResult) {
                                        recent_history_view.updateItem(idx, searchResult);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });

        favourite_view.setSearchItemListener(new SearchResultsFragment.SearchItemListener() {
            @Override
            public void onItemClicked(SearchResult searchResult) {
                if (searchToolsFragment.searchToolsListener != null) {
                    searchToolsFragment.searchToolsListener.onSearchItem(searchResult);
                }
            }

            @Override
            public void onScrollEnd(int start, int end) {
                for (int i = start; i <= end; i++) {
                    try {
                        final SearchResult searchResult = favourite_view.getArrayOfResults().get(i);
                        final int idx = i;
                        if (searchResult != null) {
                            if (searchResult.optimizedTripResult == null || searchResult.optimizedTripResult.getTrips() == null) {
                                placesController.getOptimizedDirections(searchResult, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), new PlacesController.PlaceAndDirectionsCallback() {
                                    @Override
                                    public void onResponse(SearchResult searchResult) {
                                        favourite_view.updateItem(idx, searchResult);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
        searchBar = (LinearLayout) view.findViewById(R.id.searchBar);
        button_layout = (LinearLayout) view.findViewById(R.id.button_layout);
        searchContainer = (RelativeLayout) view.findViewById((R.id.searchContainer));

        LinearLayout btn_resethistory = (LinearLayout) view.findViewById(R.id.btn_resethistory);
        btn_resethistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation; only the positive button calls resetHistory, and both
                // buttons dismiss the dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(RecentHistoryFragment.this.getActivity()).create();
                alertDialog.setTitle(getString(R.string.clearhistory));
                alertDialog.setMessage(getString(R.string.clearhistory_desc));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resetHistory();
                        dialog.dismiss();

                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        // Only portrait or landscape values are copied; any other value leaves orientation
        // unchanged.
        int display_mode = getResources().getConfiguration().orientation;
        if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
            orientation = display_mode;
        } else if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = display_mode;
        }

        return view;
    }

    public SearchResultsFragment getFavourites() {
        return favourite_view;
    }

    /**
     * Only passes the request to the search tools listener; nothing here empties
     * recent_history_view.
     */
    public void resetHistory() {
        if (searchToolsFragment != null) {
            searchToolsFragment.searchToolsListener.resetHistory();
        }
    }

    /**
     * Must run after onCreateView, since it touches the inflated views. nightMode is stored first
     * because setButtonState reads it to pick colour variants.
     */
    public void setNightMode(boolean night) {
        nightMode = night;
        recent_history_view.setNightMode(night);
        favourite_view.setNightMode(night);
        button_layout.setBackgroundColor(getResources().getColor(night ? R.color.nightTurquoise : R.color.white));
        searchContainer.setBackgroundColor(getResources().getColor(night? R.color.nightTurquoise12Alpha : R.color.white12Alpha));
        searchBar.setBackgroundColor(getResources().getColor(night ? R.color.nightTurquoise : R.color.white));
        btnBack.setImageDrawable(getResources().getDrawable(night ? R.drawable.ic_back_arrow_white : R.drawable.ic_back_arrow));
        clearHistoryContainer.setBackgroundColor(getResources().getColor(!night ? R.color.white : R.color.nightTurquoise));
        setButtonState();
    }

    /**
     * The active tab gets the lr_color_e55418 colour and the other tab gets lr_color_7f7f7f, each
     * in its night or day variant.
     */
    public void setButtonState() {
        if (buttonState == 1) {
            btn_favourites.setTextColor(getResources().getColor(!nightMode ? R.color.lr_color_7f7f7f : R.color.lr_color_7f7f7f_night));
            btn_recent_history.setTextColor(getResources().getColor(nightMode ? R.color.lr_color_e55418_night : R.color.lr_color_e55418));
        } else {
            btn_favourites.setTextColor(getResources().getColor(!nightMode ? R.color.lr_color_e55418 : R.color.lr_color_e55418_night));
            btn_recent_history.setTextColor(getResources().getColor(!nightMode ? R.color.lr_color_7f7f7f : R.color.lr_color_7f7f7f_night));
        }
    }


    public void setSearchToolsFragment(SearchToolsFragment searchToolsFragment) {
        this.searchToolsFragment = searchToolsFragment;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void updateHistoryList(ArrayList<SearchResult> searchResults) {
        recent_history_view.updateList(searchResults);
    }

    public void updateFavList(ArrayList<SearchResult> searchResults) {
        favourite_view.updateList(searchResults);
    }

    /**
     * Clearing optimizedTripResult on every row of both lists and redrawing it makes the next
     * onScrollEnd treat those rows as needing directions again.
     */
    public void clearTripResults() {
        for (int x = 0; x < recent_history_view.searchAdapter.arrayOfResults.size(); x++) {
            recent_history_view.searchAdapter.arrayOfResults.get(x).optimizedTripResult = null;
            recent_history_view.updateItem(x, recent_history_view.searchAdapter.arrayOfResults.get(x));
        }
        for (int x = 0; x < favourite_view.searchAdapter.arrayOfResults.size(); x++) {
            favourite_view.searchAdapter.arrayOfResults.get(x).optimizedTripResult = null;
            favourite_view.updateItem(x, favourite_view.searchAdapter.arrayOfResults.get(x));
        }
    }

    /**
     * Maps a width fraction to translationX in pixels. For a 400 px wide view, set(0.5) moves it
     * 200 px, and get then returns 200 / 400 = 0.5. A zero width reads as 0 so the division never
     * runs.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            return view.getWidth() > 0 ? view.getTranslationX() / view.getWidth() : 0f;
        }

        @Override
        public void set(View view, Float value) {
            view.setTranslationX(view.getWidth() * value);
        }
    };


    //<editor-fold desc="Animation">
    public void show() {
        show(true);
    }

    /**
     * Slides the fragment into view.
     *
     * @param animated If true fragment will be animated. Otherwise animate will not happen.
     */
    public void show(boolean animated) {

        // A running slide's current fraction becomes the new start point. Its listeners are
        // removed before cancel, because cancel also fires onAnimationEnd, and an old hide would
        // otherwise set the view GONE after this show.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
        } else {
            // A 1 ms run still fires the start and end listeners, so visibility and the list
            // refresh happen even without a visible slide.
            layoutAnimator.setDuration(1);
        }

        layoutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (getView() != null) {
                    // Made visible at the start, so the slide-in can be seen.
                    getView().setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the active tab's list recounts its visible rows and re-runs its scroll
                // check, so its trip data is requested once it is on screen.
                if(buttonState == 1){
                    recent_history_view.updateVisibleCount();
                    recent_history_view.isScrollCompleted(0);
                } else {
                    favourite_view.updateVisibleCount();
                    favourite_view.isScrollCompleted(0);
                }
                translationX = 0f;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        layoutAnimator.start();
        // Set straight away, before the animation completes.
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }

    /**
     * Slides the fragment off to the right of the screen.
     *
     * @param animated If true fragment will be animated. Otherwise animation will not happen.
     */
    public void hide(boolean animated) {

        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        // Slides to fraction 1, one full width to the right.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getView() != null) {
                        // GONE and translationX = 1 are set only when the slide ends normally,
                        // which the remove-then-cancel step in show and hide relies on.
                        getView().setVisibility(View.GONE);
                    }
                    translationX = 1f;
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
            // The non-animated path does not start the animator. It posts the move to the handler
            // so it runs after the current layout work, when getWidth is more likely to be valid,
            // and then sets a pixel offset of one width and GONE.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                        translationX = 1f;
                    }
                }
            });
        }

        isVisible = false;
    }

    public void showHistory() {
        showHistory(true);
    }

    /**
     * Unlike show, there is no isRunning check: the last animator's value is read even after it
     * ended, which gives its end fraction as the new start.
     */
    public void showHistory(boolean animated) {
        if (layoutAnimatorHistory != null) {
            translationXHistory = (float) layoutAnimatorHistory.getAnimatedValue();
            layoutAnimatorHistory.cancel();
        }
        layoutAnimatorHistory = ObjectAnimator.ofFloat(recent_history_view.getView(), property, translationXHistory, 0);
        layoutAnimatorHistory.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimatorHistory.setDuration(300);
        } else {
            layoutAnimatorHistory.setDuration(1);
        }
        layoutAnimatorHistory.start();
        // The clear-history control belongs to the history tab, so it appears together with that
        // list.
        clearHistoryContainer.setVisibility(View.VISIBLE);
    }

    public void hideHistory() {
        hideHistory(true);
    }


    /**
     * History leaves to the left (fraction -1) and favourites to the right (fraction 1), so the
     * two lists exit on opposite sides.
     */
    public void hideHistory(boolean animated) {
        if (layoutAnimatorHistory != null) {
            translationXHistory = (float) layoutAnimatorHistory.getAnimatedValue();
            layoutAnimatorHistory.cancel();
        }
        layoutAnimatorHistory = ObjectAnimator.ofFloat(recent_history_view.getView(), property, translationXHistory, -1);
        layoutAnimatorHistory.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimatorHistory.setDuration(300);
            layoutAnimatorHistory.start();
        } else {
            // Without animation the offset is set in pixels at once, and the new animator is never
            // started.
            recent_history_view.getView().setTranslationX(-recent_history_view.getView().getWidth());

        }
    }

    public void showFav() {
        showFav(true);
    }

    /**
     * Slides favourites back to fraction 0, or sets translation 0 at once when not animated.
     */
    public void showFav(boolean animated) {
        if (layoutAnimatorFavourite != null) {
            translationXFavourite = (float) layoutAnimatorFavourite.getAnimatedValue();
            layoutAnimatorFavourite.cancel();
        }
        layoutAnimatorFavourite = ObjectAnimator.ofFloat(favourite_view.getView(), property, translationXFavourite, 0);
        layoutAnimatorFavourite.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimatorFavourite.setDuration(300);
            layoutAnimatorFavourite.start();
        } else {
            favourite_view.getView().setTranslationX(0);

        }
        // Hidden here because the clear action applies only to history.
        clearHistoryContainer.setVisibility(View.GONE);

    }

    public void hideFav() {
        hideFav(true);
    }

    /**
     * Mirrors hideHistory but slides to fraction 1, off the right edge.
     */
    public void hideFav(boolean animated) {
        if (layoutAnimatorFavourite != null) {
            translationXFavourite = (float) layoutAnimatorFavourite.getAnimatedValue();
            layoutAnimatorFavourite.cancel();
        }
        layoutAnimatorFavourite = ObjectAnimator.ofFloat(favourite_view.getView(), property, translationXFavourite, 1);
        layoutAnimatorFavourite.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimatorFavourite.setDuration(300);
            layoutAnimatorFavourite.start();
        } else {
            favourite_view.getView().setTranslationX(favourite_view.getView().getWidth());

        }
    }

    //</editor-fold>
}
