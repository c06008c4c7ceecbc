/*
 * Fragment for the route-selection panel. It shows the ordered stops in a drag-sortable list, the
 * route option buttons with their time and distance, the travel-profile toggles and a popup of
 * routing options, and passes user actions to a single Listener. The fragment and its adapter
 * share one stop list, aryMarkerInfo, which can also hold one empty placeholder row for a stop
 * being added; trimAryMarkerInfo removes that placeholder before any list is sent out. show and
 * hide slide the whole view vertically by a fraction of its height through one shared animator.
 * onCreateView binds the views and onViewCreated creates the adapter and wires the callbacks, so
 * setAryMarkerInfo and setNightMode work only after both have run.
 */
package com.selsatec.app.navigation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.search.SearchFragment;
import com.selsatec.app.search.SearchResultMarkerInfo;
import com.selsatec.app.util.PreferenceHelper;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements the callback interfaces of the route buttons, view clicks, the drag helper, the
 * adapter rows and the user settings, so all these events arrive at this object. The
 * settings-change callbacks are empty here.
 */
public class RouteSelectionFragment extends Fragment implements RouteOptionButton.RouteTypeSelectionListener, View.OnClickListener, OnStartDragListener, AddStopsAdapter.AddStopViewHolder.Listener, AddStopsAdapter.Listener, PreferenceHelper.UserSettingsChangeListener
{
    /**
     * After every change, each method that edits the stop list points items back at aryMarkerInfo
     * and notifies the adapter, so the adapter and the fragment always read the same list object.
     */
    private AddStopsAdapter adapterNormal;
    /**
     * Set through setListener. It receives route, stop, search and navigation events. Some paths
     * check it for null first and others call it directly.
     */
    Listener listener = null;

    private RecyclerView rvStopsNormal;
    private ItemTouchHelper itemTouchHelperNormal;
    private ImageView iv2Dots;
    private ImageView ivStopA;
    private ImageView ivStopB;
    private ImageView ivPositionADot;
    private ImageView ivPositionBDot;
    private TextView tvTimeA,tvTimeB,tvTimeEnd,tvTimeTotal;
    private TextView tvDistanceA,tvDistanceB,tvDistanceEnd,tvDistanceTotal;
    private LinearLayout llRobButtons;
    private LinearLayout llOrangeLine;
    private ConstraintLayout clPositionA;
    private ConstraintLayout clPositionB;
    private ConstraintLayout progressContainer;
    private DilatingDotsProgressBar progressBar;

    private RouteOptionButton robShortest;
    private RouteOptionButton robFastest;
    private RouteOptionButton robScenic;
    private View rob_custom;
    private ImageButton icMore;
    private ImageButton icChange;
    private ImageView icBack;

    private PopupMenu popUpMenu;

    /**
     * Set by onItemMove and cleared by onItemClear, so a drag that performs several swaps sends
     * the new stop order only once, when the row is released.
     */
    private boolean isSwipeChange = false;

    /**
     * Stored by showDistanceAndTime together with currentSelectedType. The route-info menu item
     * passes both values to the listener.
     */
    private DirectionsRoute currentDirectionRoute = null;

    RouteOptionButton.RouteOptionType currentSelectedType = RouteOptionButton.RouteOptionType.PRIMARY;

    private RouteSelectionBottomBar routeSelectionBottomBar;
    private ConstraintLayout cl_orangeBar;
    private LinearLayout ll_container, ll_routeOptions, ll_route_control;
    private RelativeLayout rl_routeselection_container;

    ImageView btnDrive, btnCycle, btnWalk;
    SearchFragment.SearchType searchType;
    PreferenceHelper preferenceHelper;
    /**
     * Index 0 is the starting point: it cannot be dragged or tapped. The last index is the
     * destination. An empty placeholder marker can sit just before the destination while a stop is
     * being added.
     */
    public ArrayList<SearchResultMarkerInfo> aryMarkerInfo = new ArrayList<>();

    /**
     * Same as show(true): slides in over 300 ms.
     */
    public void show() {
        show(true);

    }

    /**
     * If an earlier show or hide animation is still running, its current fraction is copied into
     * translationY, so the new slide starts from where the view is now. Listeners are removed
     * before cancel because cancel triggers the end callback, and a hide listener would then mark
     * the view GONE and reset translationY.
     */
    public void show(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // Animates the height fraction from the last position to 0, which places the view fully in
        // view.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, 0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        // Set as soon as the slide starts, not when it ends. onConfigurationChanged reads this
        // flag to decide whether to request the route again.
        isVisible = true;
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The view becomes visible when the slide starts, because hide leaves it GONE.
                    if (getView() != null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    translationY = 0;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            // With duration 0 the animator still runs and moves straight to fraction 0 on its
            // first frame.
            layoutAnimator.setDuration(0);
        }
        layoutAnimator.start();

        // Each show starts again in plain search mode, whatever search type an earlier stop tap
        // had set.
        searchType = SearchFragment.SearchType.NORMAL;

        // The saved travel profile decides which mode button is activated. A blank value counts as
        // "driving", so only btnDrive lights up. A value that is none of the three cases leaves
        // the buttons as they were.
        String navProfile = preferenceHelper.getStringSettingsValue("nav_profile");
        if (navProfile.trim().equals("")) {
            navProfile = "driving";
        }
        switch(navProfile) {
            case "driving": btnDrive.setActivated(true); btnCycle.setActivated(false); btnWalk.setActivated(false); break;
            case "cycling": btnCycle.setActivated(true); btnDrive.setActivated(false); btnWalk.setActivated(false); break;
            case "walking": btnWalk.setActivated(true); btnCycle.setActivated(false); btnDrive.setActivated(false); break;
        }
    }

    /**
     * Shared by show and hide. Each call cancels any running instance before creating a new one,
     * so only one slide runs at a time.
     */
    ObjectAnimator layoutAnimator;

    /**
     * Also hides the bottom bar. The hide(boolean) overload leaves the bottom bar alone.
     */
    public void hide() {
        hide(true);
        if (routeSelectionBottomBar != null) {
            routeSelectionBottomBar.hide();
        }
    }

    /**
     * The target fraction -1 moves the view up by its full height. For a height of 300 px the view
     * ends at translationY -300.
     */
    public void hide(boolean animated)
    {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationY = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationY, -1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        isVisible = false;
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The view is marked GONE only after the slide ends, so it keeps its layout
                    // space while it moves out.
                    if (getView() != null)
                        getView().setVisibility(View.GONE);
                    translationY = -1;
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
            // Without animation the move is posted to run after the current layout pass, once
            // getHeight is known. The translation is set directly, and the animator created above
            // is not started in this branch.
            new Handler().post(new Runnable()
            {
                @Override
                public void run() {
                    if (getView() != null) {
                        getView().setTranslationY(-getView().getHeight());
                        getView().setVisibility(View.GONE);
                        translationY = -1;
                    }
                }
            });
        }
    }

    /**
     * Last settled height fraction: 0 when shown, -1 when hidden, or a value in between captured
     * when a slide was cancelled. It is the start point of the next slide.
     */
    float translationY = 0;

    /**
     * Holds the last value given to setNightMode.
     */
    boolean nightMode = false;

    // Vertical translation expressed as a fraction of the view's height
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_y_fraction")
    {
        @Override
        public Float get(View view) {
            // A view that has not been laid out has height 0. Returning 0 here avoids a division
            // by zero.
            if(view.getHeight() <= 0)
                return 0f;

            return view.getTranslationY() / view.getHeight();
        }

        @Override
        public void set(View view, Float value) {
            // Converts the fraction back to pixels. For a height of 500 px and a value of -0.4,
            // translationY becomes -200.
            view.setTranslationY(view.getHeight() * value);
        }
    };

    /**
     * Hides the bar at once. Its start and traffic events reach the fragment listener only if a
     * listener is set when they fire.
     */
    public void setRouteSelectionBottomBar(RouteSelectionBottomBar routeSelectionBottomBar) {
        this.routeSelectionBottomBar = routeSelectionBottomBar;
        this.routeSelectionBottomBar.hide();
        this.routeSelectionBottomBar.setRouteSelectionBottomBarListener(new RouteSelectionBottomBar.RouteSelectionBottomBarListener() {
            @Override
            public void onStartPressed() {
                if (listener != null) {
                    listener.onStartPressed();
                }
            }

            @Override
            public void onTrafficToggle() {
                if (listener != null) {
                    listener.onTrafficToggled();
                }
            }

        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list object itself. Later stop insertions, removals and drag swaps
     * therefore change that same list. adapterNormal must already exist, so call this only after
     * onViewCreated.
     */
    public void setAryMarkerInfo(ArrayList<SearchResultMarkerInfo> aryMarkerInfo) {
        this.aryMarkerInfo = aryMarkerInfo;
        this.adapterNormal.items = this.aryMarkerInfo;
        this.adapterNormal.notifyDataSetChanged();
        // Runs after the notify because the two-dot check reads the adapter item count.
        setDotVisible();
    }

    public ArrayList<SearchResultMarkerInfo> getAryMarkerInfo() {
        return aryMarkerInfo;
    }

    /**
     * Swaps icons, colors and button backgrounds between the day and night resources. The adapter
     * is told the mode and then rebuilt so its rows redraw in the new style.
     */
    public void setNightMode(boolean night) {
        this.nightMode = night;
        this.adapterNormal.setNightMode(this.nightMode);
        icBack.setImageResource(this.nightMode ? R.drawable.ic_back_arrow_white : R.drawable.ic_back_arrow);
        icMore.setImageResource(this.nightMode ? R.drawable.ic_more_vert_half_offwhite_24dp : R.drawable.ic_more_vert_half_black_24dp);

        this.progressContainer.setBackgroundResource(this.nightMode ? R.color.lr_color_e55418_dark : R.color.lr_color_e55418);
        this.cl_orangeBar.setBackgroundResource(this.nightMode ? R.color.lr_color_e55418_dark : R.color.lr_color_e55418);
        this.ll_container.setBackgroundResource(this.nightMode ? R.color.nightTurquoise : R.color.white);

        robShortest.setNightMode(this.nightMode);
        robFastest.setNightMode(this.nightMode);
        robScenic.setNightMode(this.nightMode);
        this.adapterNormal.notifyDataSetChanged();

        btnDrive.setImageResource(this.nightMode ? R.drawable.ic_car_logo_night : R.drawable.ic_car_logo);
        btnDrive.setBackgroundResource(this.nightMode ? R.drawable.search_toggle_button_night : R.drawable.search_toggle_button);
        btnCycle.setImageResource(this.nightMode ? R.drawable.ic_bicycle_logo_night : R.drawable.ic_bicycle_logo);
        btnCycle.setBackgroundResource(this.nightMode ? R.drawable.search_toggle_button_night : R.drawable.search_toggle_button);
        btnWalk.setImageResource(this.nightMode ? R.drawable.ic_walking_logo_night : R.drawable.ic_walking_logo);
        btnWalk.setBackgroundResource(this.nightMode ? R.drawable.search_toggle_button_night : R.drawable.search_toggle_button);

        this.ll_routeOptions.setBackgroundResource(this.nightMode ? R.color.nightTurquoise : R.color.white);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds it.
        View view = inflater.inflate(R.layout.fragment_navigation_routeselection, container,false);

        // show, the popup menu, the mode buttons and getEmptyDistanceString all read settings
        // through this helper, so it must be set here before any of them runs.
        preferenceHelper = PreferenceHelper.getInstance(getContext());

        icBack = view.findViewById(R.id.ic_back);
        icMore = view.findViewById(R.id.ic_more);
        icChange = view.findViewById(R.id.ic_change);
        robShortest = view.findViewById(R.id.rob_shortest);
        robFastest = view.findViewById(R.id.rob_fastest);
        robScenic = view.findViewById(R.id.rob_scenic);
        rvStopsNormal = view.findViewById(R.id.rv_stops_normal);
        iv2Dots = view.findViewById(R.id.iv_2_dots);
        ivStopA = view.findViewById(R.id.ivStopA);
        ivStopB = view.findViewById(R.id.ivStopB);
        tvTimeA = view.findViewById(R.id.tvTimeA);
        tvTimeB = view.findViewById(R.id.tvTimeB);
        tvTimeEnd = view.findViewById(R.id.tvTimeEnd);
        tvDistanceA = view.findViewById(R.id.tvDistanceA);
        tvDistanceB = view.findViewById(R.id.tvDistanceB);
        tvDistanceEnd = view.findViewById(R.id.tvDistanceEnd);
        tvTimeTotal = view.findViewById(R.id.tvTotalTime);
        tvDistanceTotal = view.findViewById(R.id.tvTotalDistance);
        clPositionA = view.findViewById(R.id.constraintLayoutA);
        clPositionB = view.findViewById(R.id.constraintLayoutB);
        llRobButtons = view.findViewById(R.id.ll_rob_buttons);
        llOrangeLine = view.findViewById(R.id.ll_orange_line);
        rob_custom = view.findViewById(R.id.rob_custom);
        ivPositionADot = view.findViewById(R.id.ivPositionADot);
        ivPositionBDot = view.findViewById(R.id.ivPositionBDot);

        ll_route_control = view.findViewById(R.id.ll_route_control);
        progressContainer = view.findViewById(R.id.progressContainer);
        progressBar = view.findViewById(R.id.progressBar);

        searchType = SearchFragment.SearchType.NORMAL;

        ll_container = view.findViewById(R.id.ll_container);
        cl_orangeBar = view.findViewById(R.id.cl_orangeBar);

        btnDrive = view.findViewById(R.id.btnA);
        btnCycle = view.findViewById(R.id.btnB);
        btnWalk = view.findViewById(R.id.btnC);
        ll_routeOptions = view.findViewById(R.id.routeOptions);

        rl_routeselection_container = view.findViewById(R.id.rl_routeselection_container);

        // Records the start orientation. Any value other than portrait or landscape keeps the
        // earlier value, which is portrait by default.
        int display_mode = getResources().getConfiguration().orientation;

        if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
            orientation = display_mode;
        } else if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = display_mode;
        }

        return view;
    }

    /**
     * Read by adjustConfiguration. Updated in onCreateView and onConfigurationChanged.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Applies the new orientation layout. If the panel is shown, it also asks the listener again
     * for the route type of the selected button.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int display_mode = newConfig.orientation;

        if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
            orientation = display_mode;
        } else if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = display_mode;
        }

        adjustConfiguration();

        if (isVisible) {
            refreshSelectedRoute();
        }
    }

    /**
     * In portrait the START_OF rule is removed, so the container spans the full width. In
     * landscape the container ends at the view with id centerShim, which places it on one side.
     * Called once after the first layout and again on every configuration change.
     */
    public void adjustConfiguration() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)rl_routeselection_container.getLayoutParams();
            rlp.removeRule(RelativeLayout.START_OF);
            rl_routeselection_container.setLayoutParams(rlp);
        } else {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)rl_routeselection_container.getLayoutParams();
            rlp.addRule(RelativeLayout.START_OF, R.id.centerShim);
            rl_routeselection_container.setLayoutParams(rlp);
        }
    }

    /**
     * Returns the search type that show, onCreateView, setSearchType or the last stop tap left in
     * place.
     */
    public SearchFragment.SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchFragment.SearchType searchType) {
        this.searchType = searchType;
    }

    public boolean isVisible = false;

    /**
     * Returns the row that holds the route option buttons.
     */
    public LinearLayout getInnerView()
    {
        return llRobButtons;
    }

    /**
     * Runs after onCreateView, so every view used here is already bound.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Taps on the three route buttons go to onSelected.
        robFastest.listener = this;
        robScenic.listener = this;
        robShortest.listener = this;

        // The custom option reports CUSTOM directly. It does not go through onSelected, so the
        // selection of the other buttons does not change.
        rob_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RouteSelectionFragment.this.listener != null) {
                    listener.onRouteTypeSelected(RouteOptionButton.RouteOptionType.CUSTOM);
                }
            }
        });

        icBack.setOnClickListener(this);
        icMore.setOnClickListener(this);
        icChange.setOnClickListener(this);

        // The stop markers stay hidden until setDistanceAndTime shows the ones that match the
        // number of stops.
        ivStopA.setVisibility(View.GONE);
        ivStopB.setVisibility(View.GONE);
        ivPositionADot.setVisibility(View.GONE);
        ivPositionBDot.setVisibility(View.GONE);

        // Each drag start, row tap, move and clear from the adapter calls back into this fragment.
        adapterNormal = new AddStopsAdapter();
        adapterNormal.dragStartListener = this;
        adapterNormal.listener = this;
        adapterNormal.itemClearListener = this;
        adapterNormal.isAddingStop = false;

        rvStopsNormal.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvStopsNormal.setHasFixedSize(true);
        rvStopsNormal.setAdapter(adapterNormal);

        // The touch helper callback forwards move and clear events to the adapter. Drags start
        // only through onStartDrag.
        SimpleItemTouchHelperCallback callbackNormal = new SimpleItemTouchHelperCallback();
        callbackNormal.addTouchHelperListener(adapterNormal);
        itemTouchHelperNormal = new ItemTouchHelper(callbackNormal);
        itemTouchHelperNormal.attachToRecyclerView(rvStopsNormal);

        popUpMenu = new PopupMenu(getActivity(), icMore);
        popUpMenu.getMenuInflater().inflate(R.menu.lr_route_selection_menu, popUpMenu.getMenu());
        popUpMenu.getMenu().findItem(R.id.route_route_info);

        popUpMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId())
                {
                    // Each "avoid" entry flips the stored allowed flag and sends the stops again,
                    // so the route is recomputed. The check mark shows the opposite of the flag:
                    // when motorway_allowed goes from true to false, avoid highways appears
                    // checked the next time the menu opens.
                    case R.id.cb_avoid_highways:
                        preferenceHelper.setBooleanSettingValue("motorway_allowed", !preferenceHelper.getBooleanSettingsValueTrue("motorway_allowed"));
                        setChangedMarkerInfo();
                        break;
                    case R.id.cb_avoid_tolls:
                        preferenceHelper.setBooleanSettingValue("toll_allowed", !preferenceHelper.getBooleanSettingsValueTrue("toll_allowed"));
                        setChangedMarkerInfo();
                        break;
                    case R.id.cb_avoid_ferries:
                        preferenceHelper.setBooleanSettingValue("ferry_allowed", !preferenceHelper.getBooleanSettingsValueTrue("ferry_allowed"));
                        setChangedMarkerInfo();
                        break;
                    // Does nothing until showDistanceAndTime has stored a route and a listener is
                    // set.
                    case R.id.route_route_info:

                        if (currentDirectionRoute == null || listener == null)
                            return true;

                        listener.onShowRouteInfoFragment(currentSelectedType,currentDirectionRoute);

                        break;
                    // Adds a placeholder row for a new stop. The stops are not sent out because
                    // the placeholder has no place yet.
                    case R.id.route_add_stop:
                        checkEmptyItemAndAddIfNeeded();
                        break;
                    // Unknown items are still reported as handled.
                    default:
                        return true;
                }
                return true;
            }
        });

        // The panel starts in the loading state, with the progress bar visible and the route
        // buttons hidden.
        toggleRobButtons(false);

        btnDrive.setImageResource(R.drawable.ic_car_logo);
        btnCycle.setImageResource(R.drawable.ic_bicycle_logo);
        btnWalk.setImageResource(R.drawable.ic_walking_logo);

        // Each mode button saves its profile and sends the trimmed stops again so the listener can
        // recompute the route. Only then does it move the activated state to itself.
        btnDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteSelectionFragment.this.preferenceHelper.putStringSettingsValue("nav_profile", "driving");
                if (listener != null) {
                    listener.onStopsChanged(trimAryMarkerInfo());
                }
                btnDrive.setActivated(true);
                btnCycle.setActivated(false);
                btnWalk.setActivated(false);
            }
        });
        btnCycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteSelectionFragment.this.preferenceHelper.putStringSettingsValue("nav_profile", "cycling");
                if (listener != null) {
                    listener.onStopsChanged(trimAryMarkerInfo());
                }
                btnDrive.setActivated(false);
                btnCycle.setActivated(true);
                btnWalk.setActivated(false);
            }
        });
        btnWalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteSelectionFragment.this.preferenceHelper.putStringSettingsValue("nav_profile", "walking");
                if (listener != null) {
                    listener.onStopsChanged(trimAryMarkerInfo());
                }
                btnDrive.setActivated(false);
                btnCycle.setActivated(false);
                btnWalk.setActivated(true);
            }
        });

        // Once the view has been laid out, start hidden and apply the orientation layout
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;

                    hide(false);
                    adjustConfiguration();
                }
            }
        });
    }

    /**
     * Becomes true after the first non-empty layout has hidden the panel and applied the
     * orientation layout.
     */
    public boolean viewInit = false;

    /**
     * Adds a placeholder only when none exists and the list has 2 or 3 entries. The placeholder
     * goes just before the destination: [start, dest] becomes [start, empty, dest]. A list with 4
     * entries gets nothing, so this path never makes more than 4 rows.
     */
    private void checkEmptyItemAndAddIfNeeded() {
        boolean isNeeded = true;
        for (int x = 0;x < aryMarkerInfo.size();x++) {
            if (aryMarkerInfo.get(x).isEmptyMarker()) {
                isNeeded = false;
            }
        }
        if (isNeeded && aryMarkerInfo.size() >= 2 && aryMarkerInfo.size() <= 3) {
            SearchResultMarkerInfo emptyMarkerInfo = new SearchResultMarkerInfo(0, 0);
            emptyMarkerInfo.address = getString(R.string.add_stop);
            aryMarkerInfo.add(aryMarkerInfo.size() - 1, emptyMarkerInfo);
            adapterNormal.items = aryMarkerInfo;
            adapterNormal.notifyDataSetChanged();
            setDotVisible();
        }
    }

    /**
     * The two-dot connector is shown only when the adapter has exactly two rows, start and
     * destination.
     */
    private void setDotVisible()
    {
        if (adapterNormal.getItemCount() == 2)
        {
            iv2Dots.setVisibility(View.VISIBLE);
        }
        else
        {
            iv2Dots.setVisibility(View.GONE);
        }
    }


    /**
     * Handles only the back and more icons. Any other view registered with this listener has no
     * branch here.
     */
    @Override
    public void onClick(View v)
    {
        if (v == icBack)
        {
            onBack();
        }
        else if (v == icMore)
        {
            showMoreActionPopUpMenu();
        }
    }

    /**
     * Runs 150 ms later. Each back press first removes a stop or placeholder. Only when the list
     * holds fewer than three entries does it ask the listener to show the place screen.
     */
    public void onBack() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(!onClickDelete())
                {
                    if(listener != null)
                    {
                        listener.onNeedShowPOIScreen(true);
                    }
                }
            }
        }, 150);

    }

    private void showMoreActionPopUpMenu()
    {
        // The check marks are synced from the routing preferences every time, because the items
        // toggle those preferences rather than reading the check state.
        popUpMenu.getMenu().findItem(R.id.cb_avoid_highways).setChecked(!preferenceHelper.getBooleanSettingsValueTrue("motorway_allowed"));
        popUpMenu.getMenu().findItem(R.id.cb_avoid_tolls).setChecked(!preferenceHelper.getBooleanSettingsValueTrue("toll_allowed"));
        popUpMenu.getMenu().findItem(R.id.cb_avoid_ferries).setChecked(!preferenceHelper.getBooleanSettingsValueTrue("ferry_allowed"));

        popUpMenu.show();
    }

    /**
     * A unit setting of 2 picks the mile text. Any other value picks the kilometre text.
     */
    private String getEmptyDistanceString()
    {
        String distanceText = "";
        if (preferenceHelper.getUnitSettings() == 2)
            distanceText = getString(R.string.lr_str_0mile);
        else
            distanceText = getString(R.string.lr_str_0km);

        return distanceText;
    }

    /**
     * Puts zero text in every time and distance field. It marks the primary button as selected
     * through setButtonSelected directly, so the listener is not notified.
     */
    public void clearAllDistanceAndTime()
    {
        String distanceText = getEmptyDistanceString();
        robFastest.tvDistance.setText(distanceText);
        robShortest.tvDistance.setText(distanceText);
        robScenic.tvDistance.setText(distanceText);
        tvDistanceEnd.setText(distanceText);
        tvDistanceTotal.setText(distanceText);

        String timeText = getString(R.string.lr_str_0min);
        robFastest.tvTime.setText(timeText);
        robShortest.tvTime.setText(timeText);
        robScenic.tvTime.setText(timeText);
        tvTimeEnd.setText(timeText);
        tvTimeTotal.setText(timeText);

        robShortest.setButtonSelected(true);
        robFastest.setButtonSelected(false);
        robScenic.setButtonSelected(false);
    }

    /**
     * Always stores the route and type. Only PRIMARY, ALTERNATIVE and SCENIC update a button, and
     * these map to robShortest, robFastest and robScenic. CUSTOM changes no text.
     */
    public void showDistanceAndTime(RouteOptionButton.RouteOptionType type, DirectionsRoute value)
    {
        currentDirectionRoute = value;
        currentSelectedType = type;

        switch (type)
        {
            case CUSTOM:
                break;
            case PRIMARY:
                setDistanceAndTime(robShortest, value);
                break;
            case ALTERNATIVE:
                setDistanceAndTime(robFastest, value);
                break;
            case SCENIC:
                setDistanceAndTime(robScenic, value);
                break;
            default:
                break;
        }
    }

    /**
     * true ends loading. With more than two real stops, the orange stop line replaces the route
     * buttons and all buttons are deselected. false shows the progress container and hides the
     * dots after 5 s; the container itself stays visible until the next call with true.
     */
    public void toggleRobButtons(boolean visible)
    {
        if (visible)
        {
            progressContainer.setVisibility(View.GONE);
            progressBar.hideNow();

            if (trimAryMarkerInfo().size() > 2) {
                robFastest.setButtonSelected(false);
                robShortest.setButtonSelected(false);
                robScenic.setButtonSelected(false);
                llOrangeLine.setVisibility(View.VISIBLE);
                llRobButtons.setVisibility(View.GONE);
            } else {
                llOrangeLine.setVisibility(View.GONE);
                llRobButtons.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            progressContainer.setVisibility(View.VISIBLE);
            llRobButtons.setVisibility(View.GONE);
            llOrangeLine.setVisibility(View.GONE);
            progressBar.showNow();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.hideNow();
                }
            }, 5000);
        }
    }

    /**
     * Hides or shows only the alternative route button.
     */
    public void showOnlyPrimary(boolean isOnlyPrimary) {
        robFastest.setVisibility(isOnlyPrimary ? View.GONE : View.VISIBLE);
    }

    /**
     * realSize counts the stops that are not placeholders. A value of 3 means one stop between
     * start and destination, and 4 means two. The total fields always show the whole-route
     * duration and distance. The per-leg fields are filled from route legs only when the route has
     * enough legs; otherwise they show zero text.
     */
    private void setDistanceAndTime(RouteOptionButton routeOptionButton, DirectionsRoute value)
    {
        double resultTime1,resultTime2,resultTime3;

        setDotVisible();

        // Computed once here and used again by both switches below.
        int realSize = trimAryMarkerInfo().size();
        if (realSize > 2) {
            llOrangeLine.setVisibility(View.VISIBLE);
            llRobButtons.setVisibility(View.GONE);
        } else {
            llOrangeLine.setVisibility(View.GONE);
            llRobButtons.setVisibility(View.VISIBLE);
        }

        String timeText = NavigationController.getTimeString(value.duration());
        routeOptionButton.tvTime.setText(timeText);
        tvTimeTotal.setText(timeText);

        // Every stop marker is hidden first, and the cases below show again only what they need.
        ivStopA.setVisibility(View.GONE);
        ivStopB.setVisibility(View.GONE);
        ivPositionADot.setVisibility(View.GONE);
        ivPositionBDot.setVisibility(View.GONE);
        clPositionA.setVisibility(View.GONE);
        clPositionB.setVisibility(View.GONE);

        switch (realSize)
        {
            // One stop: marker A is centered at bias 0.5. legs[0] gives start to A and legs[1]
            // gives A to destination.
            case 3:
                ivStopA.setVisibility(View.VISIBLE);
                ivPositionADot.setVisibility(View.VISIBLE);

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) ivStopA.getLayoutParams();
                lp.horizontalBias=0.5f;
                ivStopA.setLayoutParams(lp);

                ConstraintLayout.LayoutParams lpDotA = (ConstraintLayout.LayoutParams) ivPositionADot.getLayoutParams();
                lpDotA.horizontalBias=0.5f;
                ivPositionADot.setLayoutParams(lpDotA);

                clPositionA.setVisibility(View.VISIBLE);

                if(value.legs().size() > 1)
                {
                    resultTime1 = value.legs().get(0).duration().doubleValue();
                    resultTime2 = value.legs().get(1).duration().doubleValue();

                    tvTimeEnd.setText(NavigationController.getTimeString(resultTime2));
                    tvTimeA.setText(NavigationController.getTimeString(resultTime1));
                } else {
                    tvTimeA.setText(getString(R.string.lr_str_0min));
                }
                break;
            // Two stops: markers sit at thirds (0.33 and 0.66). With legs of 600, 900 and 300 s, A
            // shows the time of legs[0], B the time of legs[1] and the end field the time of
            // legs[2].
            case 4:
                clPositionA.setVisibility(View.VISIBLE);
                ivStopA.setVisibility(View.VISIBLE);
                ivPositionADot.setVisibility(View.VISIBLE);

                ConstraintLayout.LayoutParams lpp = (ConstraintLayout.LayoutParams) ivStopA.getLayoutParams();
                lpp.horizontalBias = 0.33f;
                ivStopA.setLayoutParams(lpp);

                ConstraintLayout.LayoutParams lpDotA1 = (ConstraintLayout.LayoutParams) ivPositionADot.getLayoutParams();
                lpDotA1.horizontalBias=0.33f;
                ivPositionADot.setLayoutParams(lpDotA1);

                if(value.legs().size() > 2)
                {
                    resultTime1 = value.legs().get(0).duration().doubleValue();

                    tvTimeA.setText(NavigationController.getTimeString(resultTime1));

                } else {
                    tvTimeA.setText(getString(R.string.lr_str_0min));
                }

                tvTimeA.setVisibility(View.VISIBLE);

                clPositionB.setVisibility(View.VISIBLE);
                ivStopB.setVisibility(View.VISIBLE);
                ivPositionBDot.setVisibility(View.VISIBLE);

                ConstraintLayout.LayoutParams lpb = (ConstraintLayout.LayoutParams) ivStopB.getLayoutParams();
                lpb.horizontalBias=0.66f;
                ivStopB.setLayoutParams(lpb);

                ConstraintLayout.LayoutParams lpDotB1 = (ConstraintLayout.LayoutParams) ivPositionBDot.getLayoutParams();
                lpDotB1.horizontalBias=0.66f;
                ivPositionBDot.setLayoutParams(lpDotB1);

                if(value.legs().size() > 2)
                {
                    resultTime3 = value.legs().get(2).duration().doubleValue();
                    resultTime2 = value.legs().get(1).duration().doubleValue();

                    tvTimeEnd.setText(NavigationController.getTimeString(resultTime3));
                    tvTimeB.setText(NavigationController.getTimeString(resultTime2));
                } else {
                    tvTimeB.setText(getString(R.string.lr_str_0min));
                }

                tvTimeB.setVisibility(View.VISIBLE);

                break;
            // Five or more stops get no leg breakdown: the end field shows the route total and A
            // and B show zero.
            case 5:
                tvTimeEnd.setText(timeText);
                tvTimeA.setText(getString(R.string.lr_str_0min));
                tvTimeB.setText(getString(R.string.lr_str_0min));

                break;
            default:
                tvTimeEnd.setText(timeText);
                tvTimeA.setText(getString(R.string.lr_str_0min));
                tvTimeB.setText(getString(R.string.lr_str_0min));
                break;
        }

        // Fills the distance fields leg by leg, following the same cases as the time fields above.
        String distanceText = NavigationController.getDistanceString(value.distance());
        routeOptionButton.tvDistance.setText(distanceText);
        tvDistanceTotal.setText(distanceText);

        switch (realSize)
        {
            case 3:
                if(value.legs().size() > 1)
                {
                    tvDistanceEnd.setText(NavigationController.getDistanceString(value.legs().get(1).distance().doubleValue()));
                    tvDistanceA.setText(NavigationController.getDistanceString(value.legs().get(0).distance().doubleValue()));
                } else {
                    tvDistanceA.setText(getEmptyDistanceString());
                }
                tvDistanceA.setVisibility(View.VISIBLE);
                break;
            case 4:
                if(value.legs().size() > 2)
                {
                    tvDistanceA.setText(NavigationController.getDistanceString(value.legs().get(0).distance().doubleValue()));
                } else {
                    tvDistanceA.setText(getEmptyDistanceString());
                }

                tvDistanceA.setVisibility(View.VISIBLE);

                if(value.legs().size() > 2)
                {
                    tvDistanceEnd.setText(NavigationController.getDistanceString(value.legs().get(2).distance().doubleValue()));
                    tvDistanceB.setText(NavigationController.getDistanceString(value.legs().get(1).distance().doubleValue()));
                } else {
                    tvDistanceB.setText(getEmptyDistanceString());
                }

                tvDistanceB.setVisibility(View.VISIBLE);
                break;
            case 5:
                tvDistanceEnd.setText(distanceText);
                tvDistanceA.setText(getEmptyDistanceString());
                tvDistanceB.setText(getEmptyDistanceString());

                break;
            default:
                tvDistanceEnd.setText(distanceText);
                tvDistanceA.setText(getEmptyDistanceString());
                tvDistanceB.setText(getEmptyDistanceString());
                break;
        }
    }

    /**
     * Returns false only when the list has fewer than three entries, which is just start and
     * destination. In that case nothing is removed and the caller goes back to the place screen.
     */
    private boolean onClickDelete()
    {
        boolean onDeleted = true;
        if(aryMarkerInfo.size() >= 3)
        {
            int emptyIndex = adapterNormal.getEmptyMarkerIndex();

            if(emptyIndex == -1)
            {
                // With no placeholder, the last stop before the destination is removed and the new
                // stop list is sent out. For [start, A, dest], A at index 1 is removed.
                removeItemAndRefresh(aryMarkerInfo.size() - 2, true);
            }
            else
            {
                // A placeholder was never sent out, so it is removed without recomputing the
                // route.
                removeItemAndRefresh(emptyIndex, false);
            }

        }
        else
        {
            onDeleted = false;
        }
        return onDeleted;
    }

    /**
     * Removes the entry, rebinds the adapter and updates the two-dot icon. It sends the stops out
     * only when isRefresh is set.
     */
    private void removeItemAndRefresh(int removeIndex, boolean isRefresh)
    {
        try
        {
            this.aryMarkerInfo.remove(removeIndex);
            this.adapterNormal.items = this.aryMarkerInfo;
            this.adapterNormal.notifyDataSetChanged();
            setDotVisible();
            if(isRefresh)
                setChangedMarkerInfo();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends the listener the stops without any placeholder, if a listener is set.
     */
    private void setChangedMarkerInfo()
    {
        if(listener != null)
        {
            listener.onStopsChanged(trimAryMarkerInfo());
        }
    }

    /**
     * Builds a new list on each call, leaving out placeholder markers. Removing entries from the
     * result does not change aryMarkerInfo, but both lists hold the same marker objects.
     */
    private ArrayList<SearchResultMarkerInfo> trimAryMarkerInfo()
    {
        ArrayList<SearchResultMarkerInfo> aryTrimmed = new ArrayList<>();
        for(int x=0;x<aryMarkerInfo.size();x++)
        {
            if(!aryMarkerInfo.get(x).isEmptyMarker())
            {
                aryTrimmed.add(aryMarkerInfo.get(x));
            }
        }
        return aryTrimmed;
    }

    /**
     * Called from the adapter when a row's handle is touched. It hands the row to the touch helper
     * to start the drag.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelperNormal.startDrag(viewHolder);
    }

    @Override
    public void onEndDrag(RecyclerView.ViewHolder viewHolder) {
    }

    /**
     * Asks the listener again for the selected route type. The checks run in the order
     * alternative, primary, scenic, and CUSTOM is used when no button is selected. The listener
     * must be set before this is called.
     */
    public void refreshSelectedRoute() {

        if (robFastest.isButtonSelected) {
            listener.onRouteTypeSelected(RouteOptionButton.RouteOptionType.ALTERNATIVE);
        } else if (robShortest.isButtonSelected) {
            listener.onRouteTypeSelected(RouteOptionButton.RouteOptionType.PRIMARY);
        } else if (robScenic.isButtonSelected) {
            listener.onRouteTypeSelected(RouteOptionButton.RouteOptionType.SCENIC);
        } else {
            listener.onRouteTypeSelected(RouteOptionButton.RouteOptionType.CUSTOM);
        }
    }

    /**
     * Uses the same order as refreshSelectedRoute, without calling the listener.
     */
    public RouteOptionButton.RouteOptionType getSelectedRoute() {
        RouteOptionButton.RouteOptionType result;
        if (robFastest.isButtonSelected) {
            result = RouteOptionButton.RouteOptionType.ALTERNATIVE;
        } else if (robShortest.isButtonSelected) {
            result = RouteOptionButton.RouteOptionType.PRIMARY;
        } else if (robScenic.isButtonSelected) {
            result = RouteOptionButton.RouteOptionType.SCENIC;
        } else {
            result = RouteOptionButton.RouteOptionType.CUSTOM;
        }

        return result;
    }

    /**
     * The tapped button takes the given state and the other two are cleared. The type is sent even
     * when isSelected is false, and the listener must be set.
     */
    @Override
    public void onSelected(RouteOptionButton button, boolean isSelected)
    {
        RouteOptionButton.RouteOptionType selectedType = RouteOptionButton.RouteOptionType.PRIMARY;
        button.setButtonSelected(isSelected);

        if (button == robShortest) {
            robFastest.setButtonSelected(false);
            robScenic.setButtonSelected(false);
            selectedType = RouteOptionButton.RouteOptionType.PRIMARY;
        } else if (button == robFastest) {
            robShortest.setButtonSelected(false);
            robScenic.setButtonSelected(false);
            selectedType = RouteOptionButton.RouteOptionType.ALTERNATIVE;
        } else if (button == robScenic) {
            robShortest.setButtonSelected(false);
            robFastest.setButtonSelected(false);
            selectedType = RouteOptionButton.RouteOptionType.SCENIC;
        } else {
            selectedType = RouteOptionButton.RouteOptionType.CUSTOM;
        }

        listener.onRouteTypeSelected(selectedType);
    }

    /**
     * Changes to units and other user settings do not affect this panel.
     */
    @Override
    public void onUnitChanged(int from, int to) {

    }

    @Override
    public void onUserInfoChanged() {

    }

    @Override
    public void onIncidentChanged(String newIncidentStatus) {

    }

    @Override
    public void onMapModeChanged() {

    }

    @Override
    public void onSensorLightChanged(boolean newAutoLighting) {

    }

    @Override
    public void onLocationSharingChanged() {

    }

    @Override
    public void onBalancedModeChanged() {

    }

    @Override
    public void onCarTypeChanged() {

    }

    @Override
    public void onTrafficChanged() {

    }

    /**
     * Row 0, the start, cannot be tapped. Rows 1 to 4 map to a search type: ADD for a placeholder
     * and CHANGE for a filled stop, so a placeholder at position 2 gives SET_THIRD_ADD. Rows past
     * 4 give null and nothing happens. The bottom bar is hidden before the listener opens the
     * search, so it must already be set.
     */
    @Override
    public void onItemClicked(AddStopsAdapter adapter, int position)
    {
        if(position == 0) {
            return;
        }

        SearchResultMarkerInfo searchResultMarkerInfo = aryMarkerInfo.get(position);
        switch(position) {
            case 0: {
                if (searchResultMarkerInfo.isEmptyMarker()) {
                    searchType = SearchFragment.SearchType.SET_FIRST_ADD;
                } else {
                    searchType = SearchFragment.SearchType.SET_FIRST_CHANGE;
                }
                break;
            }
            case 1: {
                if (searchResultMarkerInfo.isEmptyMarker()) {
                    searchType = SearchFragment.SearchType.SET_SECOND_ADD;
                } else {
                    searchType = SearchFragment.SearchType.SET_SECOND_CHANGE;
                }
                break;
            }
            case 2: {
                if (searchResultMarkerInfo.isEmptyMarker()) {
                    searchType = SearchFragment.SearchType.SET_THIRD_ADD;
                } else {
                    searchType = SearchFragment.SearchType.SET_THIRD_CHANGE;
                }
                break;
            }
            case 3: {
                if (searchResultMarkerInfo.isEmptyMarker()) {
                    searchType = SearchFragment.SearchType.SET_FOURTH_ADD;
                } else {
                    searchType = SearchFragment.SearchType.SET_FOURTH_CHANGE;
                }
                break;
            }
            case 4: {
                if (searchResultMarkerInfo.isEmptyMarker()) {
                    searchType = SearchFragment.SearchType.SET_FIFTH_ADD;
                } else {
                    searchType = SearchFragment.SearchType.SET_FIFTH_CHANGE;
                }
                break;
            }
            default: {
                searchType = null;
            }
        }

        if(searchType != null)
        {
            routeSelectionBottomBar.hide();
            listener.onLocationSelected(searchType, searchResultMarkerInfo);
        }
    }

    @Override
    public void onItemMove(RecyclerView recyclerView, int fromPosition, int toPosition)
    {
        // Moves into or out of the start row are refused, so the start always stays first.
        if(fromPosition == 0 || toPosition == 0)
        {
            return;
        }

        // Swaps entries in the shared list. notifyItemMoved only animates the row; the full rebind
        // and the sending of the stops wait for onItemClear.
        Collections.swap(aryMarkerInfo, fromPosition, toPosition);


        this.adapterNormal.items = aryMarkerInfo;
        isSwipeChange = true;
        adapterNormal.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Runs when the dragged row is released. If any swap happened, the whole list is rebound and
     * the new stop order is sent once.
     */
    @Override
    public void onItemClear()
    {
        if(isSwipeChange)
        {
            this.adapterNormal.notifyDataSetChanged();
            setChangedMarkerInfo();
            isSwipeChange = false;
        }
    }

    /**
     * Events the panel sends to its host: route type choice, start and traffic from the bottom
     * bar, a tapped stop with its search type, the return to the place screen, new stop lists
     * without placeholders, and a request for route info.
     */
    public interface Listener
    {
        void onRouteTypeSelected(RouteOptionButton.RouteOptionType type);
        void onStartPressed();
        void onTrafficToggled();
        void onLocationSelected(SearchFragment.SearchType searchType, SearchResultMarkerInfo searchResult);
        void onNeedShowPOIScreen(boolean isBack);
        void onStopsChanged(ArrayList<SearchResultMarkerInfo> stops);
        void onShowRouteInfoFragment(RouteOptionButton.RouteOptionType currentSelectedType, DirectionsRoute currentDirectionRoute);
    }
}
