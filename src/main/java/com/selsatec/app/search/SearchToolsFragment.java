/*
 * Builds the search panel of a navigation screen. It has a text field whose edits are forwarded
 * after a short pause, voice input, home and work shortcuts, one recent-search row with a button
 * to the full history, and a two-page slider: the first page picks the travel profile and the
 * second starts a place-category search. User actions are reported through SearchToolsListener,
 * while the fragment itself only updates its own views and the stored "nav_profile" preference.
 * onCreateView must run before any public method that touches views. setRecentHistoryFragment must
 * be called before the more-history button, clearTripResults or setNightMode are used, because
 * those dereference it.
 */
package com.selsatec.app.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.selsatec.app.R;
import com.selsatec.app.google.places.PlacesController;
import com.selsatec.app.settings.MenuHomeWork;
import com.selsatec.app.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps no saved instance state of its own; the travel profile is read back from PreferenceHelper
 * each time the slider adapter is built, so a recreated fragment shows the last stored choice.
 */
public class SearchToolsFragment extends Fragment {

    /**
     * Slider whose adapter is replaced by setNightModeTypes; the page listener and arrow handlers
     * read the count through vp.getAdapter(), so they follow whichever adapter is current.
     */
    ViewPager vp;
    /**
     * Arrow buttons that page the slider; onPageSelected hides the left one on the first page and
     * the right one on the last page, so neither points past an end.
     */
    ImageButton btnSlideRight, btnSlideLeft;

    LayoutAdapter layoutAdapter;
    EditText txtLocation;
    ImageView btnBack, btnMic;

    /**
     * Hint chosen by setSearchType and read by setSearchTextMode, so setSearchType has to run
     * before setNightMode restyles the hint.
     */
    String hintText;

    PlacesController placesController;

    /**
     * Callbacks for every user action in this panel. onNavTypeChanged receives "driving",
     * "cycling" or "walking". onHomeWorkClick receives "home" or "work". onTextChanged receives ""
     * at once when the field is emptied, or the field's text 300 ms after the last edit.
     */
    public interface SearchToolsListener {
        void onNavTypeChanged(String navType);
        void onSearchItem(SearchResult searchResult);
        void searchBackPressed();
        void resetHistory();
        void onTextChanged(String query);
        void onPoiSelected(PoiTypes poiType);
        void onHomeWorkClick(boolean newEntry, String type, SearchResult searchResult);
        void hideSearch(boolean isHide);
    }

    /**
     * May be null; each use in this class checks it first, and the delayed text task is only
     * scheduled after such a check.
     */
    public SearchToolsListener searchToolsListener;
    /**
     * Debounce timer for typed queries. It is replaced on each edit because a cancelled
     * java.util.Timer rejects new tasks.
     */
    Timer inputDelay = new Timer();

    /**
     * Category shortcuts and recent history; the text watcher shows both only while the search
     * field is empty.
     */
    LinearLayout poiLayout, recentSearchHistory;

    LinearLayout searchBar;

    PreferenceHelper preferenceHelper;

    /**
     * Child fragment showing the single most recent result. It starts hidden, with the "no recent
     * item" text shown instead, until setRecentSearchRow fills it.
     */
    SearchItemRow searchItemRow;
    Button btn_more_recent_history;
    /**
     * The searchResult each one holds decides whether a click asks to create a new entry or to
     * open the stored one.
     */
    public MenuHomeWork llHome = null, llWork = null;
    TextView tv_no_recent_item;

    /**
     * Full history view opened by the more-history button; it also receives trip clearing and
     * night-mode changes from this fragment.
     */
    RecentHistoryFragment recentHistoryFragment;

    /**
     * Read by setSearchTextMode and passed to each new LayoutAdapter; setNightMode assigns it
     * before restyling anything.
     */
    boolean nightMode = false;

    public void setSearchToolsListener(SearchToolsListener searchToolsListener) {
        this.searchToolsListener = searchToolsListener;
    }

    public void focusInput () {
        txtLocation.requestFocus();
    }

    /**
     * Links the two fragments both ways so the history view can call back into this one.
     */
    public void setRecentHistoryFragment(RecentHistoryFragment recentHistoryFragment) {
        this.recentHistoryFragment = recentHistoryFragment;
        this.recentHistoryFragment.setSearchToolsFragment(this);
    }

    /**
     * Picks the hint for the search field and restyles it at once. The returned strings need an
     * attached fragment, since getString reads from the host context.
     */
    public void setSearchType(SearchFragment.SearchType searchType) {
        // Fallback hint for any search type the switch below does not match.
        hintText = getString(R.string.search_new_destination);
        switch (searchType) {
            case NORMAL:
                hintText = getString(R.string.search_here);
                break;

            case HOME:
                hintText = getString(R.string.search_home_address);
                break;

            case WORK:
                hintText = getString(R.string.search_work_address);
                break;
        }
        setSearchTextMode();
    }

    /**
     * Builds the styled hint: the first word gets the accent colour and the whole hint is italic.
     * Text and hint colours follow nightMode.
     */
    void setSearchTextMode () {
        final SpannableString span = new SpannableString(hintText);
        txtLocation.setTextColor(getResources().getColor(nightMode ? R.color.white : R.color.black));
        txtLocation.setHintTextColor(getResources().getColor(nightMode ? R.color.offwhite : R.color.black25Alpha));
        // Example: "Search here" splits into two words, so only indexes 0 to 6 ("Search") get the
        // accent colour, while the italic span below still covers all 11 characters. A one-word
        // hint is coloured in full.
        int length = hintText.length();
        String[] hsplit = hintText.split(" ");
        if (hsplit.length > 1) // If multiple words, set the color for the first word
            length = hsplit[0].length();
        span.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), nightMode ? R.color.lr_search_hint_color_night : R.color.lr_search_hint_color, getContext().getTheme())), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.ITALIC), 0, hintText.length(), 0);
        txtLocation.setHint(span);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Preferences hold "nav_profile", which the slider reads and the profile buttons write.
        preferenceHelper = PreferenceHelper.getInstance(getContext());

        View view = inflater.inflate(R.layout.fragment_search_tools, container, false);

        poiLayout = view.findViewById(R.id.poiLayout);
        recentSearchHistory = view.findViewById(R.id.ll_search_history);

        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchToolsListener != null) searchToolsListener.searchBackPressed();
            }
        });

        txtLocation = view.findViewById(R.id.txtLocation);

        // Enter or D-pad centre only hides the keyboard and consumes the key-down event, so no
        // line break reaches the single search field. Every other key, and the key-up of these
        // two, falls through to normal handling.
        txtLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                        switch(keyCode)
                        {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                try {
                                    // Any failure here, for example with no activity or view, is
                                    // swallowed, and the key is still reported as handled.
                                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                                } catch (Exception ignored) {
                                }
                                return true;
                        }
                return false;
            }
        });


        // Forwards queries and toggles the shortcut panels. Edits only have an effect once a
        // listener is set.
        txtLocation.addTextChangedListener( new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int end, int count) {}
            public void onTextChanged(CharSequence s, int start, int end, int count) {}
            public void afterTextChanged(final Editable text) {
                if (searchToolsListener!=null) {
                    // Cancelling first drops any query still waiting, including when the field has
                    // just been emptied, so a stale query cannot arrive after the "" update.
                    inputDelay.cancel();
                    // Clearing is reported immediately, without the 300 ms wait.
                    if (text.length() == 0)
                        searchToolsListener.onTextChanged("");
                    else {
                        try {
                            inputDelay = new Timer();
                            inputDelay.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // The text is read when the task runs, so fast typing
                                        // sends only the final content once. This call happens on
                                        // the Timer's background thread, not the main thread.
                                        searchToolsListener.onTextChanged(text.toString());
                                    } catch (Exception e) {
                                        Log.e("SearchToolsFragment", "onTextChanged failed", e);
                                    }
                                }
                            }, 300);
                        } catch (Exception ignore){}
                    }

                    // Shortcuts and history are visible only for an empty query. Example: typing
                    // "a" hides both panels, and deleting it shows them again.
                    if (text.length() == 0) {
                        poiLayout.setVisibility(View.VISIBLE);
                        recentSearchHistory.setVisibility(View.VISIBLE);
                    } else {
                        poiLayout.setVisibility(View.GONE);
                        recentSearchHistory.setVisibility(View.GONE);
                    }

                }
            }
        });

        // Home shortcut. Its click sends newEntry true with no result when nothing is stored yet,
        // and otherwise false with the stored result.
        llHome = view.findViewById(R.id.ll_home);
        llHome.setActivity(getActivity());
        llHome.setWorkHomeIcon(getString(R.string.home), R.drawable.ic_home_menu);
        llHome.setLayout(2);
        llHome.setMenuHomeWorkListener(new MenuHomeWork.MenuHomeWorkListener() {
            @Override
            public void onClick() {
                if(llHome.searchResult == null){
                    if (searchToolsListener != null) searchToolsListener.onHomeWorkClick(true, "home", null);
                }
                else if (llHome.searchResult != null) {
                    if (searchToolsListener != null) searchToolsListener.onHomeWorkClick(false, "home", llHome.searchResult);
                }
            }
        });

        // Work shortcut, wired the same way as home but reporting the type "work".
        llWork = view.findViewById(R.id.ll_work);
        llWork.setActivity(getActivity());
        llWork.setMenuHomeWorkListener(new MenuHomeWork.MenuHomeWorkListener() {
            @Override
            public void onClick() {
                if(llWork.searchResult == null){
                    if (searchToolsListener != null) searchToolsListener.onHomeWorkClick(true, "work", null);
                }
                else if (llWork.searchResult != null) {
                    if (searchToolsListener != null) searchToolsListener.onHomeWorkClick(false, "work", llWork.searchResult);
                }
            }
        });
        llWork.setWorkHomeIcon(getString(R.string.work), R.drawable.ic_work_menu);
        llWork.setLayout(2);

        // Declared in the layout as a child fragment, so its view exists once this layout has been
        // inflated.
        searchItemRow = (SearchItemRow) getChildFragmentManager().findFragmentById(R.id.searchItemRow);
        searchItemRow.setSearchItemRowListener(new SearchItemRow.SearchItemRowListener() {
            @Override
            public void onClick(SearchResult searchResult) {
                if (searchToolsListener != null) searchToolsListener.onSearchItem(searchResult);
            }
        });

        tv_no_recent_item = view.findViewById(R.id.tv_no_recent_item);



        btn_more_recent_history = view.findViewById(R.id.btn_more_recent_history);
        btn_more_recent_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full history and reports hideSearch(false) to the listener.
                recentHistoryFragment.show();
                if(searchToolsListener != null){
                    searchToolsListener.hideSearch(false);
                }
            }
        });


        placesController  = new PlacesController(getActivity());

        // Start in the empty state; setRecentSearchRow swaps these two visibilities.
        searchItemRow.getView().setVisibility(View.GONE);
        tv_no_recent_item.setVisibility(View.VISIBLE);

        searchBar = view.findViewById(R.id.searchBar);

        btnMic = view.findViewById(R.id.btnMic);
        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the platform speech recognizer for free-form speech in the device locale.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech");
                try {
                    // Request code 3333 is matched in onActivityResult. If no recognizer app is
                    // installed, the click simply does nothing.
                    startActivityForResult(intent, 3333);
                } catch (ActivityNotFoundException a) { }
            }
        });

        // Both arrows start hidden; the right one is shown again once the adapter is attached.
        btnSlideLeft = view.findViewById(R.id.ib_slide_left);
        btnSlideLeft.setVisibility(View.GONE);
        btnSlideRight = view.findViewById(R.id.ib_slide_right);
        btnSlideRight.setVisibility(View.GONE);

        vp = view.findViewById(R.id.pager);


        // Each inner list gives the three icons of one slider page, in the order btnA, btnB, btnC.
        // Page 0 holds car, bicycle and walking; page 1 holds gas, parking and restaurant.
        ArrayList<List<Integer>> slides;
        List<Integer> layout;
        slides = new ArrayList<>();
        layout = new ArrayList<>();
        layout.add(R.drawable.ic_car_logo);
        layout.add(R.drawable.ic_bicycle_logo);
        layout.add(R.drawable.ic_walking_logo);
        List<Integer> layout2 = new ArrayList<>();
        layout2.add(R.drawable.ic_local_gas_station_32dp);
        layout2.add(R.drawable.ic_local_parking_32dp);
        layout2.add(R.drawable.ic_local_restaurant_32dp);
        slides.add(layout);
        slides.add(layout2);

        String navProfile = preferenceHelper.getStringSettingsValue("nav_profile");
        // A blank stored profile counts as "driving", which is also LayoutAdapter's default.
        if (navProfile.trim().equals("")) navProfile = "driving";

        layoutAdapter = new LayoutAdapter(getContext(), slides, nightMode);
        layoutAdapter.setNavProfile(navProfile);
        vp.setAdapter(layoutAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) { }

            @Override
            public void onPageSelected(final int position) {
                // With two pages: on page 0 the left arrow is hidden and the right is shown (0 <
                // 1); on page 1 the left is shown and the right is hidden (1 < 1 is false).
                if (position == 0)
                    btnSlideLeft.setVisibility(View.GONE);
                else if (position > 0)
                    btnSlideLeft.setVisibility(View.VISIBLE);
                if (position >=0 && position < vp.getAdapter().getCount()-1)
                    btnSlideRight.setVisibility(View.VISIBLE);
                else
                    btnSlideRight.setVisibility(View.GONE);
            }
            @Override
            public void onPageScrollStateChanged(final int state) { }
        });
        btnSlideLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Moves one page back only when not already on the first page.
                if (vp != null && vp.getCurrentItem() - 1 >= 0) {
                    vp.setCurrentItem(vp.getCurrentItem() - 1);
                }
            }
        });
        btnSlideRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Moves one page forward only when a next page exists.
                if (vp!=null && vp.getCurrentItem() + 1 < vp.getAdapter().getCount()) {
                    vp.setCurrentItem(vp.getCurrentItem() + 1);
                }
            }
        });
        // The pager opens on page 0 and the page listener only fires on a change, so the right
        // arrow is set here for the first page.
        btnSlideRight.setVisibility(View.VISIBLE);
        // Same mapping as in setNightModeTypes, which replaces this listener whenever night mode
        // changes. A maps to driving or GAS, B to cycling or PARKS, C to walking or FOOD.
        layoutAdapter.setLayoutAdapterListener(new LayoutAdapterListener() {
            @Override
            public void onClickA(final int position) {
                // The category branch needs both a page past the first and a listener. Any other
                // click takes the profile branch: the preference is saved, the listener is told,
                // and cached trip results are cleared.
                if (position > 0 && searchToolsListener != null) {
                    searchToolsListener.onPoiSelected(PoiTypes.GAS);
                    setPOISearch(PoiTypes.GAS);
                } else {
                    preferenceHelper.putStringSettingsValue("nav_profile", "driving");
                    if (searchToolsListener != null) searchToolsListener.onNavTypeChanged("driving");
                    clearTripResults();
                }
            }
            @Override
            public void onClickB(final int position) {
                if (position > 0 && searchToolsListener != null) {
                    searchToolsListener.onPoiSelected(PoiTypes.PARKS);
                    setPOISearch(PoiTypes.PARKS);
                } else {
                    preferenceHelper.putStringSettingsValue("nav_profile", "cycling");
                    if (searchToolsListener != null) searchToolsListener.onNavTypeChanged("cycling");
                    clearTripResults();
                }
            }
            @Override
            public void onClickC(final int position) {
                if (position > 0 && searchToolsListener != null) {
                    searchToolsListener.onPoiSelected(PoiTypes.FOOD);
                    setPOISearch(PoiTypes.FOOD);
                } else {
                    preferenceHelper.putStringSettingsValue("nav_profile", "walking");
                    if (searchToolsListener != null) searchToolsListener.onNavTypeChanged("walking");
                    clearTripResults();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending delayed query from reaching the listener after the views are gone.
        inputDelay.cancel();
    }

    /**
     * Brings the page-0 buttons in line with the stored profile so exactly one is activated. It
     * does nothing until page 0 of the current adapter has been instantiated, and an unknown
     * profile leaves the buttons unchanged.
     */
    void updateNavProfile () {
        if (layoutAdapter == null || layoutAdapter.btnDrive == null || layoutAdapter.btnCycle == null || layoutAdapter.btnWalk == null)
            return;
        String navProfile = preferenceHelper.getStringSettingsValue("nav_profile");
        if (navProfile.trim().equals("")) navProfile = "driving";
        switch (navProfile) {
            case "driving":
                layoutAdapter.btnDrive.setActivated(true);
                layoutAdapter.btnCycle.setActivated(false);
                layoutAdapter.btnWalk.setActivated(false);
                break;
            case "cycling":
                layoutAdapter.btnCycle.setActivated(true);
                layoutAdapter.btnDrive.setActivated(false);
                layoutAdapter.btnWalk.setActivated(false);
                break;
            case "walking":
                layoutAdapter.btnWalk.setActivated(true);
                layoutAdapter.btnCycle.setActivated(false);
                layoutAdapter.btnDrive.setActivated(false);
                break;
        }
    }

    /**
     * Drops the cached route of the recent result so it is computed again for the newly chosen
     * profile, then tells the history view to do the same.
     */
    void clearTripResults () {
        if (searchItemRow.searchResult != null) {
            searchItemRow.searchResult.optimizedTripResult = null;
            // Setting the row again also makes it visible and hides the "no recent item" text.
            setRecentSearchRow(searchItemRow.searchResult, null);
            // Because optimizedTripResult is now null, updateRecentSearch fetches directions
            // again, but only once a location has been supplied.
            if (currentLocation != null)
                updateRecentSearch(currentLocation);
        }
        recentHistoryFragment.clearTripResults();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the speech request is handled. The first recognised phrase fills the field, and the
        // text watcher then sends it as a delayed query.
        switch (requestCode) {
            case 3333:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    txtLocation.setText(result.get(0));
                }
                break;
        }
    }

    /**
     * Restyles every view for day or night and records the flag for later hint and slider styling.
     * It needs the views from onCreateView and a linked history fragment.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        searchBar.setBackgroundColor(getResources().getColor(nightMode ? (R.color.nightTurquoise) : (R.color.white)));
        recentSearchHistory.setBackgroundColor(getResources().getColor(nightMode ? (R.color.nightTurquoise) : (R.color.white)));
        btn_more_recent_history.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), nightMode ? R.color.nightTurquoise : R.color.white));
        btn_more_recent_history.setTextColor(getResources().getColor(nightMode ? (R.color.offwhite) : (R.color.black50Alpha)));
        btn_more_recent_history.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(nightMode ? R.drawable.ic_arrow_forward_white_24dp : R.drawable.ic_arrow_forward_black_24dp), null);
        poiLayout.setBackgroundColor(getResources().getColor(nightMode ? (R.color.nightTurquoise) : (R.color.white)));
        // Rebuilds the slider, because icons and page layouts are fixed when each page is
        // inflated.
        setNightModeTypes(nightMode);
        btnBack.setImageDrawable(getResources().getDrawable(nightMode ? (R.drawable.ic_back_arrow_white) : (R.drawable.ic_back_arrow)));
        btnMic.setImageDrawable(getResources().getDrawable(nightMode ? (R.drawable.ic_mic_blue_night_32dp) : (R.drawable.ic_mic_blue_32dp)));
        // Hint colours depend on nightMode, which has already been assigned above.
        setSearchTextMode();
        searchItemRow.setNightMode(nightMode);
        llHome.setNightMode(nightMode);
        llWork.setNightMode(nightMode);
        llHome.setWorkHomeIcon(getString(R.string.home), nightMode ? R.drawable.home_menu_icon_night : R.drawable.ic_home_menu);
        llWork.setWorkHomeIcon(getString(R.string.work), nightMode ? R.drawable.work_menu_icon_night : R.drawable.ic_work_menu);
        btnSlideRight.setImageResource(nightMode ? R.drawable.ic_chevron_right_24px_night : R.drawable.ic_chevron_right_24px);
        btnSlideLeft.setImageResource(nightMode ? R.drawable.ic_chevron_left_24px_night : R.drawable.ic_chevron_left_24px);
        recentHistoryFragment.setNightMode(nightMode);
    }

    /**
     * Creates a new LayoutAdapter with night or day icons and the stored profile, then reattaches
     * the click mapping. Profile buttons referenced by the old adapter are discarded, so
     * updateNavProfile does nothing until page 0 is built again.
     */
    public void setNightModeTypes (boolean nightMode) {
        ArrayList<List<Integer>> slides;
        List<Integer> layout;
        slides = new ArrayList<>();
        layout = new ArrayList<>();
        layout.add(nightMode ? R.drawable.ic_car_logo_night : R.drawable.ic_car_logo);
        layout.add(nightMode ? R.drawable.ic_bicycle_logo_night : R.drawable.ic_bicycle_logo);
        layout.add(nightMode ? R.drawable.ic_walking_logo_night : R.drawable.ic_walking_logo);
        List<Integer> layout2 = new ArrayList<>();
        layout2.add(nightMode ? R.drawable.ic_local_gas_station_night_32dp : R.drawable.ic_local_gas_station_32dp);
        layout2.add(nightMode ? R.drawable.ic_local_parking_night_32dp : R.drawable.ic_local_parking_32dp);
        layout2.add(nightMode ? R.drawable.ic_local_restaurant_night_32dp : R.drawable.ic_local_restaurant_32dp);
        slides.add(layout);
        slides.add(layout2);

        String navProfile = preferenceHelper.getStringSettingsValue("nav_profile");
        if (navProfile.trim().equals("")) navProfile = "driving";

        layoutAdapter = new LayoutAdapter(getContext(), slides, nightMode);
        layoutAdapter.setNavProfile(navProfile);
        vp.setAdapter(layoutAdapter);
        // Arrow visibility is reset to the first-page state, matching the freshly attached
        // adapter.
        btnSlideLeft.setVisibility(View.GONE);
        btnSlideRight.setVisibility(View.VISIBLE);
        // Must stay identical to the mapping set in onCreateView, since it replaces that listener.
        layoutAdapter.setLayoutAdapterListener(new LayoutAdapterListener() {
            @Override
            public void onClickA(final int position) {
                if (position > 0 && searchToolsListener != null) {
                    searchToolsListener.onPoiSelected(PoiTypes.GAS);
                    setPOISearch(PoiTypes.GAS);
                } else {
                    preferenceHelper.putStringSettingsValue("nav_profile", "driving");
                    if (searchToolsListener != null) searchToolsListener.onNavTypeChanged("driving");
                    clearTripResults();
                }
            }
            @Override
            public void onClickB(final int position) {
                if (position > 0 && searchToolsListener != null) {
                    searchToolsListener.onPoiSelected(PoiTypes.PARKS);
                    setPOISearch(PoiTypes.PARKS);
                } else {
                    preferenceHelper.putStringSettingsValue("nav_profile", "cycling");
                    if (searchToolsListener != null) searchToolsListener.onNavTypeChanged("cycling");
                    clearTripResults();
                }
            }
            @Override
            public void onClickC(final int position) {
                if (position > 0 && searchToolsListener != null) {
                    searchToolsListener.onPoiSelected(PoiTypes.FOOD);
                    setPOISearch(PoiTypes.FOOD);
                } else {
                    preferenceHelper.putStringSettingsValue("nav_profile", "walking");
                    if (searchToolsListener != null) searchToolsListener.onNavTypeChanged("walking");
                    clearTripResults();
                }
            }
        });
    }

    /**
     * Remembers the location for later refreshes. It fetches directions only when the recent
     * result has no trip data (no optimized result, or one with null trips), and the callback puts
     * the updated result into the row.
     */
    public void updateRecentSearch (LatLng currentLocation) {
        this.currentLocation = currentLocation;
        if (searchItemRow.searchResult != null && (searchItemRow.searchResult.optimizedTripResult == null || searchItemRow.searchResult.optimizedTripResult.getTrips() == null)) {
            placesController.getOptimizedDirections(searchItemRow.searchResult, currentLocation, new PlacesController.PlaceAndDirectionsCallback() {
                @Override
                public void onResponse(SearchResult searchResult) {
                    searchItemRow.setSearchResult(searchResult);
                }
            });
        }
    }

    /**
     * Returns the row to its empty state. Failures, such as views not yet created, are swallowed.
     */
    public void clearRecentSearch(){
        try {
            searchItemRow.setSearchResult(null);
            if(getView() != null)searchItemRow.getView().setVisibility(View.GONE);
            tv_no_recent_item.setVisibility(View.VISIBLE);
        } catch (Exception e){}
    }

    /**
     * Last location passed to updateRecentSearch; it stays null until then, and clearTripResults
     * skips the refetch in that case.
     */
    LatLng currentLocation = null;
    /**
     * Shows the given result in the recent row and hides the empty-state text. Failures are
     * swallowed, as in clearRecentSearch.
     */
    public void setRecentSearchRow(SearchResult searchResult, LatLng loc) {
        try {
            searchItemRow.setSearchResult(searchResult);
            if(getView() != null)searchItemRow.getView().setVisibility(View.VISIBLE);
            tv_no_recent_item.setVisibility(View.GONE);
        } catch (Exception e){}
    }

    /**
     * Undoes setPOISearch. It re-enables the field, and clearing the text sends "" at once and
     * shows the shortcut panels again.
     */
    public void reset () {
        txtLocation.setEnabled(true);
        txtLocation.setText("");
        setSearchType(SearchFragment.SearchType.NORMAL);
    }

    /**
     * Shows the chosen category as a bold, read-only query. Any PoiTypes value other than the
     * three handled here produces an empty label.
     */
    public void setPOISearch (PoiTypes type) {
        String typeString = "";
        switch (type) {
            case GAS: typeString=getString(R.string.gas_stations); break;
            case PARKS: typeString=getString(R.string.parks); break;
            case FOOD: typeString=getString(R.string.food); break;
        }

        SpannableString spanString = new SpannableString(typeString);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        // This fires the text watcher. A non-empty label schedules a delayed onTextChanged with
        // the label text, on top of the onPoiSelected call already made.
        txtLocation.setText(spanString);
        txtLocation.setEnabled(false);
        // Hidden here as well, because an empty label would have made the watcher show both panels
        // again.
        poiLayout.setVisibility(View.GONE);
        recentSearchHistory.setVisibility(View.GONE);
    }

    /**
     * Pager with one page per entry in layouts, each holding three image buttons. Page 0 is the
     * profile selector that tracks its activated button; later pages just report clicks with their
     * position.
     */
    class LayoutAdapter extends PagerAdapter {

        LayoutInflater inflater;
        ImageButton btnDrive, btnCycle, btnWalk;
        LayoutAdapterListener layoutAdapterListener;
        /**
         * Profile activated when page 0 is built; any value other than the three known ones
         * activates no button.
         */
        String navProfile = "driving";
        ArrayList<List<Integer>> layouts = new ArrayList<>();
        boolean nightMode = false;

        public LayoutAdapter(Context context, ArrayList<List<Integer>> layouts, boolean nightMode) {
            // Each inner list needs at least three drawable ids, since instantiateItem reads
            // indexes 0 to 2.
            this.layouts = layouts;
            inflater = LayoutInflater.from(context);
            this.nightMode = nightMode;
        }

        public void setNavProfile (String navProfile) {
           this.navProfile = navProfile;
        }

        public void setLayoutAdapterListener (final LayoutAdapterListener layoutAdapterListener) {
            this.layoutAdapterListener = layoutAdapterListener;
        }

        /**
         * Pages are the inflated views themselves, so destroying a page just removes that view.
         */
        @Override
        public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
            container.removeView((View) object);
        }

        /**
         * Inflates the day or night page layout, wires its buttons, sets their icons from layouts,
         * and returns the view as the page key.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {

            final View myLayout;

            if (!nightMode) {
                myLayout = inflater.inflate(R.layout.layout_menu_slider, container, false);
            } else {
                myLayout = inflater.inflate(R.layout.layout_menu_slider_night, container, false);
            }

            final ImageButton btnA = (ImageButton) myLayout.findViewById(R.id.btnA);
            final ImageButton btnB = (ImageButton) myLayout.findViewById(R.id.btnB);
            final ImageButton btnC = (ImageButton) myLayout.findViewById(R.id.btnC);

            // Later pages only forward clicks with their position; the activated state is not used
            // for them.
            if (position > 0) {
                btnA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (layoutAdapterListener != null) layoutAdapterListener.onClickA(position);
                    }
                });
                btnB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (layoutAdapterListener != null) layoutAdapterListener.onClickB(position);
                    }
                });
                btnC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (layoutAdapterListener != null) layoutAdapterListener.onClickC(position);
                    }
                });
            } else {

                // Kept so updateNavProfile can change the highlight from outside. These references
                // point at the most recently built page 0.
                btnDrive = btnA;
                btnCycle = btnB;
                btnWalk = btnC;

                switch (navProfile) {
                    case "driving":
                        btnA.setActivated(true);
                        break;
                    case "cycling":
                        btnB.setActivated(true);
                        break;
                    case "walking":
                        btnC.setActivated(true);
                        break;
                }

                // The listener is called first, then the highlight moves, so the buttons still
                // toggle when no listener is set.
                btnA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (layoutAdapterListener != null) layoutAdapterListener.onClickA(position);
                        btnA.setActivated(true);
                        btnB.setActivated(false);
                        btnC.setActivated(false);
                    }
                });
                btnB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (layoutAdapterListener != null) layoutAdapterListener.onClickB(position);
                        btnA.setActivated(false);
                        btnB.setActivated(true);
                        btnC.setActivated(false);
                    }
                });
                btnC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (layoutAdapterListener != null) layoutAdapterListener.onClickC(position);
                        btnA.setActivated(false);
                        btnB.setActivated(false);
                        btnC.setActivated(true);
                    }
                });
            }

            // Example: on page 1, btnA gets the gas icon, btnB parking and btnC restaurant.
            btnA.setImageResource(layouts.get(position).get(0));
            btnB.setImageResource(layouts.get(position).get(1));
            btnC.setImageResource(layouts.get(position).get(2));

            container.addView(myLayout, 0);
            return myLayout;
        }

        /**
         * The page count equals the number of icon lists, which is two as built in this class.
         */
        @Override
        public int getCount() {
            return layouts.size();
        }

        /**
         * Matches the object returned by instantiateItem, which is the page view itself.
         */
        @Override
        public boolean isViewFromObject(@NonNull final View view, @NonNull final Object o) {
            return view.equals(o);
        }
    }

    /**
     * Slider button clicks with the page position. Receivers tell pages apart by position, using 0
     * for profile choices and higher values for categories.
     */
    public interface LayoutAdapterListener {
        void onClickA(int position);
        void onClickB(int position);
        void onClickC(int position);
    }

    /**
     * Category keys passed to onPoiSelected. Only GAS, PARKS and FOOD are produced and labelled in
     * this class.
     */
    public enum PoiTypes {
        GAS, PARKS, FOOD,
        ACCOUNTING, AIRPORT, AMUSEMENT_PARK, AQUARIUM, ART_GALLERY, ATM, BAKERY, BANK, BAR,
        BEAUTY_SALON, BICYCLE_STORE, BOOK_STORE, BOWLING_ALLEY, BUS_STATION, CAFE, CAMPGROUND,
        CAR_DEALER, CAR_RENTAL, CAR_REPAIR, CAR_WASH, CASINO, CEMETERY, CHURCH, CITY_HALL,
        CLOTHING_STORE, CONVENIENCE_STORE, COURTHOUSE, DENTIST, DEPARTMENT_STORE, DOCTOR,
        ELECTRICIAN, ELECTRONICS_STORE, EMBASSY, FIRE_STATION, FLORIST, FUNERAL_HOME,
        FURNITURE_STORE, GAS_STATION, GYM, HAIR_CARE, HARDWARE_STORE, HINDU_TEMPLE, HOME_GOODS_STORE,
        HOSPITAL, INSURANCE_AGENCY, JEWELRY_STORE, LAUNDRY, LAWYER, LIBRARY, LIQUOR_STORE,
        LOCAL_GOVERNMENT_OFFICE, LOCKSMITH, LODGING, MEAL_DELIVERY, MEAL_TAKEAWAY, MOSQUE,
        MOVIE_RENTAL, MOVIE_THEATER, MOVING_COMPANY, MUSEUM, NIGHT_CLUB, PAINTER, PARK, PARKING,
        PET_STORE, PHARMACY, PHYSIOTHERAPIST, PLUMBER, POLICE, POST_OFFICE, REAL_ESTATE_AGENCY,
        RESTAURANT, ROOFING_CONTRACTOR, RV_PARK, SCHOOL, SHOE_STORE, SHOPPING_MALL, SPA, STADIUM,
        STORAGE, STORE, SUBWAY_STATION, SUPERMARKET, SYNAGOGUE, TAXI_STAND, TRAIN_STATION,
        TRANSIT_STATION, TRAVEL_AGENCY, VETERINARY_CARE, ZOO
    }


}
