/*
 * Builds the app's navigation drawer as a fragment whose header, inflated separately and attached
 * to a NavigationView, holds map layer switches, home and work shortcuts, plan and points,
 * sharing, settings and debug controls. onCreateView wires most controls to forward user actions
 * to one SideBarListener, checking it for null each time. It also restores incident, POI and
 * extras visibility from PreferenceHelper. The host pushes state in through public setters for
 * points, plan, user name, addresses and night mode; those that touch views need onCreateView to
 * have run first. initShareLink prepares a referral link asynchronously, and the share entry
 * ignores taps until that work completes.
 */
package com.selsatec.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.selsatec.app.R;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.settings.MenuHomeWork;
import com.selsatec.app.settings.TwoTextLinesView;
import com.selsatec.app.util.PreferenceHelper;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SideBar extends Fragment {
    LinearLayout debugLayout;
    ImageView iv_menu_poi;
    ImageView iv_menu_incident;
    ImageView iv_menu_traffic;
    SwitchCompat debugSwitch;
    SwitchCompat mockSwitch;
    /**
     * Stays null until onCreateView, so every setter that reaches header views must run after the
     * view is created.
     */
    LinearLayout header = null;
    LinearLayout ll_extras;
    RelativeLayout sideBarExtras;
    /**
     * onCreateView overwrites this from the stored "sidebar_extras" preference, so this initial
     * value only holds before the view exists.
     */
    boolean sideBarExtrasVisible = true;
    TextView tv_user_name;
    RelativeLayout rl_upgrade;
    RelativeLayout rl_marketplace;
    LinearLayout ll_log_out;
    LinearLayout ll_general_settings;
    RelativeLayout ll_earn_more_points;
    TextView tv_user_plan;
    TextView tv_user_plan_days;
    TextView tv_points;
    TextView tvrecenthistory;
    ProgressBar pb_points;
    TextView tvgeneralsettings;
    TextView tvlogout;
    ImageView ivGeneralSettings;
    ImageView ivLogout;
    ImageView ivRecentHistory;
    RelativeLayout ll_share;
    TwoTextLinesView ttl_marketplace;
    TwoTextLinesView ttl_earn_more;
    TwoTextLinesView ttl_share;
    TwoTextLinesView ttl_upgrade;
    LinearLayout ll_coupon;
    LinearLayout ll_recent_history;
    Button btn9990;
    Button btnPaidMode;
    LinearLayout ll_rateus;
    TextView tvRateUs;
    MenuHomeWork mwHome;
    MenuHomeWork mwWork;
    /**
     * Holds the long referral URL as soon as initShareLink starts, and is replaced by the short
     * link if link creation succeeds.
     */
    public String shareLink;
    /**
     * Gates the share entry: it stays false until the dynamic link task completes, whether it
     * succeeds or fails.
     */
    boolean shareLinkReady = false;
    boolean nightMode = false;
    public SwitchCompat trafficSwitch;
    public SwitchCompat incidentsSwitch;
    public SwitchCompat poiSwitch;

    SideBarListener sideBarListener;
    public boolean debugEnabled = false;
    /**
     * Set by the host; setPoints only updates the points views while this is true.
     */
    public boolean drawerOpen = false;
    /**
     * Always updated by setPoints, even while the drawer is closed and nothing is shown.
     */
    public double currentPoints = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The container and the header are inflated separately; the header gets no parent here
        // because addHeaderView attaches it to the NavigationView.
        View view = inflater.inflate(R.layout.fragment_sidebar_container, container, false);
        header = (LinearLayout)inflater.inflate(R.layout.fragment_sidebar_header, null);

        iv_menu_poi = header.findViewById(R.id.iv_menu_poi);
        iv_menu_incident = header.findViewById(R.id.iv_menu_incident);
        iv_menu_traffic = header.findViewById(R.id.iv_menu_traffic);

        NavigationView navView =  view.findViewById(R.id.lr_fragment_sidebar_container);
        navView.addHeaderView(header);

        //region DEBUG_MODE handling in drawer
        debugSwitch = header.findViewById(R.id.sw_debug);
        // Forwards the debug switch state as is; the switch lives inside the debug panel that
        // starts hidden.
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (sideBarListener != null) {
                    sideBarListener.toggleDebugMode(isChecked);
                }
            }
        });
        //endregion

        mockSwitch = header.findViewById(R.id.sw_mock);
        mockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (sideBarListener != null) {
                    sideBarListener.toggleMockMode(isChecked);
                }
            }
        });

        //region TRAFFIC handling
        trafficSwitch = header.findViewById(R.id.sw_traffic);
        // The traffic icon starts green before any switch state is applied; later changes swap it
        // in the listener below.
        iv_menu_traffic.setImageDrawable(getResources().getDrawable(R.drawable.ic_traffic_green_24dp));
        trafficSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Swaps the icon before notifying the listener, so the icon follows the switch
                // even when no listener is set.
                iv_menu_traffic.setImageDrawable(getResources().getDrawable(isChecked?R.drawable.ic_traffic_green_24dp:R.drawable.ic_traffic_half_black_24dp));
                if (sideBarListener != null) {
                    sideBarListener.toggleTraffic(isChecked);
                }
            }
        });
        //endregion

        //region HOME and WORK stuff
        mwHome = (MenuHomeWork)header.findViewById(R.id.nmw_home);
        mwHome.setActivity(getActivity());
        mwHome.setWorkHomeIcon(getString(R.string.home), R.drawable.ic_home_menu);
        mwHome.setMenuHomeWorkListener(new MenuHomeWork.MenuHomeWorkListener() {
            @Override
            public void onClick() {
                // With no saved home address the listener gets isEmpty true and a null result, so
                // it can ask for one; otherwise it gets the saved result. Nothing happens when no
                // listener is set.
                if (mwHome.searchResult==null && sideBarListener!=null) {
                    sideBarListener.onHomeWorkClick(true, "home",null);
                } else if (sideBarListener!=null) {
                    sideBarListener.onHomeWorkClick(false, "home",mwHome.searchResult);
                }
            }
        });

        mwWork = (MenuHomeWork) header.findViewById(R.id.nmw_work);
        mwWork.setActivity(getActivity());
        mwWork.setWorkHomeIcon(getString(R.string.work), R.drawable.ic_work_menu);
        mwWork.setMenuHomeWorkListener(new MenuHomeWork.MenuHomeWorkListener() {
            @Override
            public void onClick() {
                // Same rule as the home entry, keyed "work" and reading mwWork's saved result.
                if (mwWork.searchResult==null && sideBarListener!=null) {
                    sideBarListener.onHomeWorkClick(true, "work",null);
                } else if (sideBarListener!=null) {
                    sideBarListener.onHomeWorkClick(false, "work",mwWork.searchResult);
                }
            }
        });
        //endregion

        ll_log_out = header.findViewById(R.id.ll_log_out);
        ll_log_out.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Logging out needs confirmation: the positive button calls onLogout and then
                // dismisses, while the negative button only dismisses.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.log_out));
                alertDialog.setMessage(getString(R.string.log_out_desc));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (sideBarListener != null) {
                                    sideBarListener.onLogout();
                                }
                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });

        tv_user_name = header.findViewById(R.id.tv_user_name);

        rl_upgrade = header.findViewById(R.id.rl_upgrade);
        rl_upgrade.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (sideBarListener != null) {sideBarListener.onUpgradeClick();}
            }
        });
        rl_marketplace = header.findViewById(R.id.rl_marketplace);
        rl_marketplace.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (sideBarListener != null) {sideBarListener.onMarketPlace();}
            }
        });
        tv_points = header.findViewById(R.id.tv_points);
        pb_points = header.findViewById(R.id.pb_point);
        // A maximum of 100 lets setPoints pass the share of 1000 points directly as a percentage.
        pb_points.setMax(100);
        tv_user_plan = header.findViewById(R.id.tv_user_plan);
        tv_user_plan_days = header.findViewById(R.id.tv_user_plan_days);

        ll_earn_more_points = header.findViewById(R.id.ll_earn_more_points);
        ll_earn_more_points.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (sideBarListener !=null) {sideBarListener.earnPointsClick();}
            }
        });

        //region DEBUG stuff
        debugLayout = header.findViewById(R.id.debugPanel); //this is for testing/debugging (not for release)
        // The debug panel stays hidden until enableDebugOptions makes it visible.
        debugLayout.setVisibility(View.GONE);
        //endregion

        ll_general_settings = header.findViewById(R.id.ll_general_settings);
        ll_general_settings.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (sideBarListener !=null) {sideBarListener.onSettingsClick();}
            }
        });

        //region sideBarExtras (additional menu items which can be enabled/disabled by user)
        ll_extras = header.findViewById(R.id.ll_extras);
        // Read each time the view is created, so the extras section keeps its open or closed state
        // across re-creation.
        sideBarExtrasVisible = PreferenceHelper.getInstance(getContext()).getBooleanSettingsValueTrue("sidebar_extras");
        if (sideBarExtrasVisible) {
            ll_extras.setVisibility(View.VISIBLE);
        } else {
            ll_extras.setVisibility(View.GONE);
        }

        sideBarExtras = header.findViewById(R.id.sideBarExtras);
        sideBarExtras.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Flips the flag and stores it under "sidebar_extras", which the read in
                // onCreateView uses the next time the view is built.
                sideBarExtrasVisible = !sideBarExtrasVisible;
                if(sideBarExtrasVisible){
                    ll_extras.setVisibility(View.VISIBLE);
                    PreferenceHelper.getInstance(getContext()).setBooleanSettingValue("sidebar_extras", true);
                } else{
                    ll_extras.setVisibility(View.GONE);
                    PreferenceHelper.getInstance(getContext()).setBooleanSettingValue("sidebar_extras", false);
                }
            }
        });

        ttl_earn_more = header.findViewById(R.id.ttl_earn_more);
        ttl_share = header.findViewById(R.id.ttl_share);
        ttl_upgrade = header.findViewById(R.id.ttl_upgrade);
        incidentsSwitch = header.findViewById(R.id.sw_incidents);
        //restoring INCIDENTS from user preferences
        incidentsSwitch.setChecked(PreferenceHelper.getInstance(getContext()).getBooleanSettingsValueTrue("incident"));
        // The icon is set by hand here because the listener that normally swaps it is not attached
        // yet.
        if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValueTrue("incident")) {
            iv_menu_incident.setImageDrawable(getResources().getDrawable(R.drawable.ic_incident_cancel));
        } else {
            iv_menu_incident.setImageDrawable(getResources().getDrawable(R.drawable.ic_incident_disabled));
        }
        //INCIDENTS handling
        incidentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is stored first, so the preference already matches the switch when
                // toggleIncidents runs; that callback gets no argument.
                PreferenceHelper.getInstance(getContext()).setBooleanSettingValue("incident", isChecked);
                iv_menu_incident.setImageDrawable(getResources().getDrawable(isChecked?R.drawable.ic_incident_cancel:R.drawable.ic_incident_disabled));
                if (sideBarListener!=null) {
                    sideBarListener.toggleIncidents();
                }
            }
        });

        poiSwitch = header.findViewById(R.id.sw_poi);
        //restoring POI preference
        poiSwitch.setChecked(PreferenceHelper.getInstance(getContext()).getBooleanSettingsValueTrue("poi"));
        if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValueTrue("poi")) {
            iv_menu_poi.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_dark_red_24dp));
        } else {
            iv_menu_poi.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_on_half_black_24dp));
        }
        //POI handling
        poiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new POI state, swaps the icon and then passes the state to the
                // listener.
                PreferenceHelper.getInstance(getContext()).setBooleanSettingValue("poi", isChecked);
                iv_menu_poi.setImageDrawable(getResources().getDrawable(isChecked?R.drawable.ic_location_dark_red_24dp:R.drawable.ic_location_on_half_black_24dp));
                if (sideBarListener != null) {
                    sideBarListener.togglePois(isChecked);
                }
            }
        });

        tvrecenthistory = header.findViewById(R.id.tvRecentHistory);
        tvgeneralsettings = header.findViewById(R.id.tvGeneralSettings);
        tvlogout = header.findViewById(R.id.tvLogout);
        ivGeneralSettings = header.findViewById(R.id.ivGeneralSettings);
        ivLogout = header.findViewById(R.id.ivLogout);
        ivRecentHistory = header.findViewById(R.id.ivRecentHistory);
        ll_share = header.findViewById(R.id.ll_share);
        ll_share.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // shareLinkReady is checked first, so a shareLink that is still null is never
                // trimmed. Taps are ignored until initShareLink's task completes, and blank links
                // are never shared.
                if (shareLinkReady && !shareLink.trim().equals("") && sideBarListener!=null) {
                    sideBarListener.onShare(shareLink);
                }
            }
        });

        ll_recent_history = header.findViewById(R.id.ll_recent_history);
        ll_recent_history.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (sideBarListener != null) {
                    sideBarListener.toggleRecentHistory();
                }
            }
        });

        btn9990 = header.findViewById(R.id.btnPoints9990);
        btn9990.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Forwards to onBtn9990 with no local effect.
                if (sideBarListener != null)
                    sideBarListener.onBtn9990();
            }
        });
        btnPaidMode = header.findViewById(R.id.btnDebugPaidSwitch);
        btnPaidMode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Forwards to onSwitchPaid; any change of plan comes back through setPlanDetails,
                // if at all.
                if (sideBarListener != null)
                    sideBarListener.onSwitchPaid();
            }
        });

        ll_rateus= header.findViewById(R.id.ll_rateus);
        ll_rateus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (sideBarListener != null)
                    sideBarListener.onRateUs();
            }
        });
        tvRateUs = header.findViewById(R.id.tvRateUs);

        ll_coupon = header.findViewById(R.id.ll_coupon);
        ll_coupon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (sideBarListener != null) {
                    sideBarListener.onCoupon();
                }
            }
        });

        // Looked up so setNightMode can restyle it; it has no click handling here.
        ttl_marketplace = header.findViewById(R.id.ttl_marketplace);


        return view;
    }

    /**
     * Callbacks from the drawer to its host, set through setSideBarListener; each call site in
     * this class checks for null, so the drawer works without one.
     */
    public interface SideBarListener {
        void toggleNightMode(boolean night);
        void toggleDebugMode(boolean on);
        void toggleMockMode(boolean on);
        void toggleTraffic(boolean on);
        void toggleIncidents();
        void togglePois(boolean on);
        void toggleRecentHistory();
        void onLogout();
        void onSettingsClick();
        void onShare(String s);
        /**
         * isEmpty is true exactly when searchResult is null; homeWork is "home" or "work".
         */
        void onHomeWorkClick(boolean isEmpty, String homeWork, SearchResult searchResult);
        void onUpgradeClick();
        void onMarketPlace();
        void earnPointsClick();
        void onBtn9990();
        void onSwitchPaid();
        void onRateUs();
        void onCoupon();
        /**
         * setPlanDetails passes true when a classic plan's 60 days have run out and false for an
         * active classic plan or premium.
         */
        void onLockButtons(boolean paid);
    }

    /**
     * Sets shareLink to the long URL at once but leaves shareLinkReady false; the completion
     * callback sets the final link and marks it ready.
     */
    public void initShareLink(final String user_id) {
        String aString = "https://referral.example/app?type=referrer&id=%s";
        // user_id is placed into the %s of the template.
        shareLink = String.format(aString,user_id);
        // Asks Firebase Dynamic Links to shorten the long URL, with social preview title and
        // description attached.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(shareLink))
                .setDynamicLinkDomain("YOUR_DYNAMIC_LINK_DOMAIN")
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("Wayfinder App")
                                .setDescription("GPS Navigation, 3D & HD Maps Wayfinder")
                                .build())
                // Build the dynamic link
                .buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        // The long URL is rebuilt from the captured user_id, so the fallback does
                        // not depend on shareLink's current value.
                        String aString = "https://referral.example/app?type=referrer&id=%s";
                        String result = String.format(aString,user_id);
                        // On success the short link replaces the long one.
                        if (task.isSuccessful()) {
                            // Short link created
                            Uri shortLink = task.getResult().getShortLink();
                            Uri flowchartLink = task.getResult().getPreviewLink();
                            result = shortLink.toString();
                            shareLink = result;
                            // Marks the link usable by the share entry.
                            shareLinkReady = true;
                        } else {
                            // Error: fall back to the long link
                            shareLink = result;
                            shareLinkReady = true;
                        }
                    }
                });
    }

    /**
     * Restyles every themed header view for night or day. getView() and the header fields are used
     * directly, so this must run after onCreateView.
     */
    public void setNightMode(boolean myNightMode) {
        nightMode = myNightMode;
        getView().setBackgroundColor(getResources().getColor(myNightMode?R.color.nightTurquoise:R.color.white));
        header.setBackgroundColor(getResources().getColor(myNightMode?R.color.nightTurquoise:R.color.white));
        tv_user_name.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        tv_user_plan.setTextColor(getResources().getColor(myNightMode?R.color.lr_color_7f7f7f_night:R.color.black));
        tv_user_plan_days.setTextColor(getResources().getColor(myNightMode?R.color.lr_color_7f7f7f_night:R.color.black));
        tv_points.setTextColor(getResources().getColor(myNightMode?R.color.lr_navigation_info_00893a_night:R.color.lr_navigation_info_00893a));
        pb_points.setProgressBackgroundTintList(AppCompatResources.getColorStateList(
                getContext(), myNightMode?R.color.lr_blue_night:R.color.lr_blue));
        pb_points.setProgressTintList(AppCompatResources.getColorStateList(
                getContext(), myNightMode?R.color.lr_blue_night:R.color.lr_blue));
        ttl_earn_more.setNightMode(myNightMode);
        ttl_share.setNightMode(myNightMode);
        ttl_upgrade.setNightMode(myNightMode);
        mwHome.setNightMode(myNightMode);
        mwWork.setNightMode(myNightMode);
        // The home and work icons are swapped along with the colours, since the icon set in
        // onCreateView is the day one.
        mwHome.setWorkHomeIcon(getString(R.string.home),myNightMode?R.drawable.home_menu_icon_night:R.drawable.ic_home_menu);
        mwWork.setWorkHomeIcon(getString(R.string.work),myNightMode?R.drawable.work_menu_icon_night:R.drawable.ic_work_menu);
        trafficSwitch.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        trafficSwitch.setSwitchTextAppearance(getContext(), myNightMode?R.style.LRSwitchStyleNight:R.style.LRSwitchStyle);
        incidentsSwitch.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        incidentsSwitch.setSwitchTextAppearance(getContext(), myNightMode?R.style.LRSwitchStyleNight:R.style.LRSwitchStyle);
        poiSwitch.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        poiSwitch.setSwitchTextAppearance(getContext(), myNightMode?R.style.LRSwitchStyleNight:R.style.LRSwitchStyle);
        debugSwitch.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        debugSwitch.setSwitchTextAppearance(getContext(), myNightMode?R.style.LRSwitchStyleNight:R.style.LRSwitchStyle);
        mockSwitch.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        mockSwitch.setSwitchTextAppearance(getContext(), myNightMode?R.style.LRSwitchStyleNight:R.style.LRSwitchStyle);
        tvlogout.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        tvrecenthistory.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        tvgeneralsettings.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        ivRecentHistory.setImageDrawable(getResources().getDrawable(myNightMode?R.drawable.ic_history_white_24dp:R.drawable.ic_history_black_24dp));
        ivGeneralSettings.setImageDrawable(getResources().getDrawable(myNightMode? R.drawable.ic_settings_white_24dp:R.drawable.ic_settings_black_24dp));
        ivLogout.setImageDrawable(getResources().getDrawable(myNightMode?R.drawable.ic_exit_to_app_white_24dp:R.drawable.ic_exit_to_app_black_24dp));
        tvRateUs.setTextColor(getResources().getColor(myNightMode?R.color.white:R.color.black));
        ttl_marketplace.setNightMode(myNightMode);
    }

    /**
     * Reveals the debug panel hidden in onCreateView and records that debug options are on.
     */
    public void enableDebugOptions() {
        debugEnabled = true;
        debugLayout.setVisibility(View.VISIBLE);
    }

    public void setUserName(String user_name) {
        tv_user_name.setText(user_name);
    }

    /**
     * The text view is the only storage, so this returns whatever setUserName last put there, or
     * the layout's text.
     */
    public String getUserName() {
        return tv_user_name.getText().toString();
    }

    // Stores the points and, while the drawer is open, shows them with the progress towards 1000
    public void setPoints(double points) {
        currentPoints = points;
        // When the drawer is closed only currentPoints changes; the views keep their old values.
        if (drawerOpen) {
            // Formats with the default locale's grouping and rounds away any fraction.
            String numberAsString = NumberFormat.getIntegerInstance().format(points);
            tv_points.setText(String.format("%s %s", numberAsString, getString(R.string.side_bar_coins)));
            // Progress is the share of 1000 points as a percentage: 250 gives 0.25 and so 25, 1000
            // takes the else branch and gives 100, and anything above 1000 is held at 100.
            if (points>1000) {
                pb_points.setProgress(100);
            } else {
                double progressPercentage = points / 1000;
                pb_points.setProgress((int)(progressPercentage*100));
            }
        }
    }

    /**
     * plan must not be null, since a switch on a null String throws NullPointerException. A null
     * date counts as now, which gives a full 60 days left.
     */
    public void setPlanDetails(String plan, Date userSubscriptionDate) {
        if(userSubscriptionDate == null){
            userSubscriptionDate = new Date();
        }
        // Plan strings other than these three leave every view and the listener untouched.
        switch (plan) {
            case "classic": //the same as case "classic_hd":
            case "classic_hd":
                Calendar calendarStart = Calendar.getInstance();
                calendarStart.setTime(userSubscriptionDate);
                // A classic plan runs for 60 days from the subscription date.
                calendarStart.add(Calendar.DATE, 60);
                Calendar calendarNow = Calendar.getInstance();
                // Milliseconds left divided by the milliseconds in a day: a subscription 45.5 days
                // old leaves 60 − 45.5 = 14.5 days.
                double daysRemaining = (calendarStart.getTimeInMillis() - calendarNow.getTimeInMillis()) / (1000. * 60. * 60. * 24);
                // A past end date is clamped to zero, so the expired branch below can test for
                // exactly 0.
                if (daysRemaining <= 0) {
                    daysRemaining = 0;
                }

                tv_user_plan_days.setVisibility(View.VISIBLE);
                rl_upgrade.setVisibility(View.VISIBLE);

                // When the plan has expired the label shows the classic SD text, the day count is
                // hidden and the listener is told to lock with true.
                if (daysRemaining == 0) {
                    tv_user_plan.setText(getString(R.string.classic_sd));
                    tv_user_plan_days.setVisibility(View.GONE);
                    if (sideBarListener != null) sideBarListener.onLockButtons(true);
                } else {
                    tv_user_plan.setText(getString(R.string.premium_hd));
                    tv_user_plan_days.setVisibility(View.VISIBLE);
                    // The cast drops the fraction, so 14.5 days shows as 14.
                    tv_user_plan_days.setText(String.format(Locale.getDefault(),"%d %s", (int) daysRemaining, getString(R.string.days_remaining)));
                    if (sideBarListener != null) sideBarListener.onLockButtons(false);
                }
                break;
            // Premium hides both the day count and the upgrade entry, and unlocks.
            case "premium":
                tv_user_plan.setText(getString(R.string.premium_hd));
                tv_user_plan_days.setVisibility(View.GONE);
                rl_upgrade.setVisibility(View.GONE);
                if (sideBarListener != null) sideBarListener.onLockButtons(false);
                break;
        }
    }

    /**
     * Stores the address in the home entry, whose searchResult the click handler in onCreateView
     * reads.
     */
    public void updateHomeAddress(SearchResult homeAddress) {

        mwHome.setResult(homeAddress);
    }

    public void updateWorkAddress(SearchResult workAddress) {
        // Same for work; a null result makes the next tap report isEmpty true.
        mwWork.setResult(workAddress);
    }

    public void setSideBarListener(SideBarListener sideBarListener) {
        this.sideBarListener = sideBarListener;
    }

    /**
     * Counts whole calendar days between two dates and ignores the time of day; the result is the
     * same whichever argument is later, and it is never negative.
     */
    public static int daysBetween(Calendar day1, Calendar day2) {

        // Clones are used so the loop below can shift years without changing the caller's
        // calendars.
        Calendar dayOne = (Calendar) day1.clone(),
                dayTwo = (Calendar) day2.clone();

        if (dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR)) {
            // Within one year the answer is the gap in day-of-year numbers.
            return Math.abs(dayOne.get(Calendar.DAY_OF_YEAR) - dayTwo.get(Calendar.DAY_OF_YEAR));
        } else {
            // After the swap dayOne is in the later year.
            if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
                //swap them
                Calendar temp = dayOne;
                dayOne = dayTwo;
                dayTwo = temp;
            }
            int extraDays = 0;

            // Captured before the loop, since the loop moves dayOne back into earlier years.
            int dayOneOriginalYearDays = dayOne.get(Calendar.DAY_OF_YEAR);

            // Each step moves back one year and adds that year's length, so the sum covers every
            // year from dayTwo's year up to the one before dayOne's.
            while (dayOne.get(Calendar.YEAR) > dayTwo.get(Calendar.YEAR)) {
                dayOne.add(Calendar.YEAR, -1);
                // getActualMaximum() important for leap years
                extraDays += dayOne.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            // Days from the start of dayTwo's year to dayOne, minus dayTwo's offset. Example: the
            // first day of a year (1) against the last day of a 365-day year before it (365) gives
            // 365 − 365 + 1 = 1.
            return extraDays - dayTwo.get(Calendar.DAY_OF_YEAR) + dayOneOriginalYearDays;
        }
    }
}
