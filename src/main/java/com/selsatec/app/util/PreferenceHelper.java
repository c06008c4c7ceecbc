/*
 * Wraps one private SharedPreferences file behind typed get and put methods keyed by the string
 * constants below. getInstance creates a single shared instance from the first context it receives
 * and holds that context weakly. init then opens the file and registers the helper as a change
 * listener. Getters catch read failures and fall back to a default. Puts write with apply, which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.selsatec.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public class PreferenceHelper implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The file name and key strings are what is stored on disk; changing any of them leaves
     * previously saved values unreachable.
     */
    public static final String PREFERENCES_APP_SELSATEC = "PreferencesAppSelsaTec";

    public static final String PREFERENCE_KEY_SHARE_LOCATION = "share_location";
    public static final String PREFERENCE_KEY_MUTE_DURING_CALL = "mute_during_call";
    public static final String PREFERENCE_KEY_UNIT = "unit";
    public static final String PREFERENCE_KEY_POI_SEARCH_AREA = "poi_search_area";
    public static final String PREFERENCE_KEY_NAV_PROFILE = "nav_profile";
    public static final String PREFERENCE_KEY_PERFORMANCE_MODE = "performance_mode";
    public static final String PREFERENCE_KEY_BALANCED_MODE = "ballanced_mode";
    public static final String PREFERENCE_KEY_NAV_TOLL = "toll_allowed";
    public static final String PREFERENCE_KEY_NAV_FERRY = "ferry_allowed";
    public static final String PREFERENCE_KEY_NAV_TUNNEL = "tunnel_allowed";
    public static final String PREFERENCE_KEY_NAV_MOTORWAY = "motorway_allowed";
    public static final String PREFERENCE_KEY_NAV_RESTRICTED = "restricted_allowed";

    public static final String PREFERENCE_KEY_UPGRADE_DIALOG_NOT_SHOWED = "upgrade_dialog_not_showed";
    public static final String PREFERENCE_KEY_UPGRADE_CLICK_COUNT = "upgrade_click_count";

    public static final String PREFERENCE_KEY_CAR_TYPE = "car_type";
    public static final String PREFERENCE_KEY_CAR_COLOR = "car_color";
    public static final String PREFERENCE_KEY_BIKE_COLOR = "bike_color";
    public static final String PREFERENCE_KEY_BIKE_TYPE = "bike_type";
    public static final String PREFERENCE_KEY_WALK_COLOR = "walk_color";
    public static final String PREFERENCE_KEY_WALK_TYPE = "walk_type";

    public static final String PREFERENCE_KEY_CAR_TYPE_SD = "car_type_sd";
    public static final String PREFERENCE_KEY_CAR_COLOR_SD = "car_color_sd";
    public static final String PREFERENCE_KEY_BIKE_COLOR_SD = "bike_color_sd";
    public static final String PREFERENCE_KEY_BIKE_TYPE_SD = "bike_type_sd";
    public static final String PREFERENCE_KEY_WALK_COLOR_SD = "walk_color_sd";
    public static final String PREFERENCE_KEY_WALK_TYPE_SD = "walk_type_sd";

    public static final String PREFERENCE_KEY_SIDEBAR_EXTRAS = "sidebar_extras";
    public static final String PREFERENCE_KEY_TRAFFIC = "traffic";
    public static final String PREFERENCE_KEY_POI = "poi";
    public static final String PREFERENCE_KEY_INCIDENT = "incident";
    public static final String PREFERENCE_KEY_INCIDENT_ACCIDENT = "incident_accident";
    public static final String PREFERENCE_KEY_INCIDENT_POLICE = "incident_police";
    public static final String PREFERENCE_KEY_INCIDENT_ROAD_HAZARDS = "incident_harards";

    public static final String PREFERENCE_KEY_MAP_MODE = "map_mode";
    public static final String PREFERENCE_KEY_PULSE_ON_OFF = "pulse_mode";
    public static final String PREFERENCE_KEY_SOUND_ON_OFF = "sound_mode";

    /**
     * Set by the first getInstance call; later calls return it and ignore their context argument.
     */
    private static PreferenceHelper instance;
    private SharedPreferences sharedPreferences;
    /**
     * Unit value read just before the last saveUnitSettings write, or 0 until that method runs.
     */
    public int previousUnitSetting = 0;

    /**
     * Weak so that the helper, kept in a static field, does not keep the context alive; it is read
     * only in init.
     */
    private WeakReference<Context> context;
    public PreferenceHelper(Context context) {
        this.context = new WeakReference<Context>(context);

        init();
    }

    public static PreferenceHelper getInstance(Context context) {

        if (instance == null) instance = new PreferenceHelper(context);

        return instance;
    }

    /**
     * If the context is already gone, sharedPreferences stays null. The getters then return their
     * fallback values, but the put methods use the field directly and rely on this step having
     * succeeded.
     */
    void init() {

        Context context = this.context.get();
        if (context != null) {
            sharedPreferences = context.getSharedPreferences(
                                        PREFERENCES_APP_SELSATEC, Context.MODE_PRIVATE);

            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public int getUnitSettings() {

        int unitValue = 0;
        try {
             // An unset key gives 2, while a failed read, such as a non-int stored under the key,
             // gives 0.
             unitValue = sharedPreferences.getInt(PREFERENCE_KEY_UNIT, 0x02);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unitValue;
    }

    public void saveUnitSettings(int unitValue) {

        // The read happens before the write so previousUnitSetting keeps the old value; changing
        // unit 2 to 1 leaves previousUnitSetting at 2.
        previousUnitSetting = getUnitSettings();
        sharedPreferences.edit().putInt(PREFERENCE_KEY_UNIT, unitValue).apply();
    }

    public int getPoiSearchAreaSettings() {

        // 50000 is returned both when the key is unset and when the read fails.
        int unitValue = 50000;
        try {
            unitValue = sharedPreferences.getInt(PREFERENCE_KEY_POI_SEARCH_AREA, unitValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unitValue;
    }

    public void savePoiSearchAreaSettings(int unitValue) {

        sharedPreferences.edit().putInt(PREFERENCE_KEY_POI_SEARCH_AREA, unitValue).apply();
    }

    public boolean getBooleanSettingsValue(String key) {

        // A missing key gives false, but a failed read keeps this initial true.
        boolean value = true;

        try {
            value = sharedPreferences.getBoolean(key, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public boolean getBooleanSettingsValueTrue(String key) {

        // Returns true both for a missing key and for a failed read.
        boolean value = true;

        try {
            value = sharedPreferences.getBoolean(key, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public String getStringSettingsValue(String key) {

        // A missing key and a failed read both give an empty string.
        String value = "";

        try {
            value = sharedPreferences.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public void putStringSettingsValue(String key, String value) {

        sharedPreferences.edit().putString(key, value).apply();
    }

    public void setBooleanSettingValue(String key, boolean value) {

        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key gives 0.
     */
    public int getIntSettingsValue(String key) {
        return getIntSettingsValue(key, 0);
    }

    public int getIntSettingsValue(String key, int default_value) {

        // default_value covers a missing key, but a failed read returns 0 regardless of
        // default_value.
        int value = 0;

        try {
            value = sharedPreferences.getInt(key, default_value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public void setIntSettingValue(String key, int value) {

        sharedPreferences.edit().putInt(key, value).apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
    }

    void handleUserInfoChange() {
    }

    void handleSensorLightChange(boolean dayMode) {
    }

    /**
     * Callbacks for settings changes; onUnitChanged receives both the old and the new unit value.
     */
    public interface UserSettingsChangeListener {

        public void onCarTypeChanged();

        public void onLocationSharingChanged();

        public void onUnitChanged(int oldUnit, int newUnit);

        public void onTrafficChanged();

        public void onMapModeChanged();

        public void onBalancedModeChanged();

        public void onUserInfoChanged();

        public void onIncidentChanged(String typeIncident);

        public void onSensorLightChanged(boolean dayMode);
    }

}
