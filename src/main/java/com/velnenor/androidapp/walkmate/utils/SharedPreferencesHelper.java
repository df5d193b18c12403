package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences helper
 */
public final class SharedPreferencesHelper {

    /**
     * The same string is stored under KEY_SHOW_SHADOW_SETUP_GUIDE, so both names read and write
     * one stored value.
     */
    public static final String KEY_SHOW_SETUP_GUIDE = "show_setup_guide";
    public static final String KEY_USER_HEIGHT = "user_height";
    public static final String KEY_USER_WEIGHT = "user_weight";
    public static final String KEY_STEP_DAILY_GOAL = "daily_goal_value";
    public static final String KEY_AVATAR_TYPE = "avatar_type";
    public static final String KEY_MEASURE_SYSTEM = "measure_system";
    public static final String KEY_WATER_START_COUNTER_TIME = "water_start_counter_time";
    public static final String KEY_WATER_STOP_COUNTER_TIME = "water_stop_counter_time";
    public static final String KEY_QUANTITY_DRINK_WATER = "quantity_drink_water";
    public static final String KEY_QUANTITY_NOTIFICATION = "quantity_notification";
    public static final String KEY_AUTO_PAUSE = "auto_pause";
    public static final String KEY_USE_GPS_ON_TRAINING = "use_gps_on_training";
    public static final String KEY_DRINK_WATER_NOTIFICATION_LIST = "drink_water_list_notification";
    public static final String KEY_DRINK_WATER_NOTIFICATION_EMPTY
            = "drink_water_list_notification_empty";

    public static final String KEY_DRINK_WATER_FEATURE = "drink_water_feature";
    public static final String KEY_LOCATION_NOT_FOUND = "location_not_found_stub";
    public static final String KEY_VIVO_CHIP_CONNECTED = "vivo_chip_connected";
    public static final String KEY_TRAINING_STARTCOUNTER = "training_startcounter";
    /**
     * Holds the same string as KEY_SHOW_SETUP_GUIDE. Setting either one changes what the other
     * reads.
     */
    public static final String KEY_SHOW_SHADOW_SETUP_GUIDE = "show_setup_guide";
    public static final String KEY_STEP_COUNTER_EXTENSION_MODE = "step_counter_mode";
    public static final String KEY_USER_AVERAGE_STRIDE_LENGTH = "user_average_stride_length";
    /**
     * User last selected program reference
     */
    public static final String KEY_LAST_USED_PROGRAM = "last_used_program";
    /**
     * User last selected training reference
     */
    public static final String KEY_LAST_USED_TRAINING = "last_used_training";
    /**
     * User last selected ghost reference
     */
    public static final String KEY_LAST_USED_GHOST = "last_used_ghost";

    /**
     * Extension status (connected, not connected)
     */
    public static final String EXTENSION_STEP_COUNTER_STATUS = "extension_step_counter_status";
    public static final String EXTENSION_TRAINING_STATUS = "extension_training_status";
    public static final String STEP_COUNTER_STATUS = "step_counter_status";

    /**
     * Set once by initialize(). Every getter, contains(), removeValue() and the listener methods
     * use it without a null check.
     */
    private static SharedPreferences sSharedPreferences = null;

    private SharedPreferencesHelper() {
    }

    /**
     * Only the first call has any effect. Later calls, even with another context, keep the first
     * instance. Call it before any getter, contains(), removeValue() or listener call, or those
     * throw NullPointerException.
     */
    public static void initialize(final Context appContext) {
        if (null == sSharedPreferences) {
            sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
    }

    /**
     * Check if the key exists in the preferences
     *
     * @param key to be checked
     */
    public static boolean contains(String key) {
        // Throws NullPointerException if initialize() has not run.
        return sSharedPreferences.contains(key);
    }

    /**
     * Add key/values pair to the Shared Preferences.
     *
     * @param key   SharePreferences key
     * @param value SharedPreferences value
     */
    public static void savePreferences(String key, Object value) {

        // Before initialize() the write is dropped without any error.
        if (null != sSharedPreferences) {
            SharedPreferences.Editor sharedEditor = sSharedPreferences.edit();
            addValueToEditor(sharedEditor, key, value);
            // apply() updates the in-memory values at once and writes to disk in the background.
            sharedEditor.apply();
        }
    }

    /**
     * Save multiple shared preferences
     *
     * @param prefMap map with shared preferences keys/values pair
     */
    public static void savePreferences(final Map<String, Object> prefMap) {
        // A null map is ignored. All entries go through one editor and one apply(), so they are
        // saved together.
        if (null != sSharedPreferences && null != prefMap) {
            SharedPreferences.Editor sharedEditor = sSharedPreferences.edit();
            for (final String key : prefMap.keySet()) {
                final Object value = prefMap.get(key);
                addValueToEditor(sharedEditor, key, value);
            }
            sharedEditor.apply();
        }
    }

    /**
     * Add value to editor
     */
    private static void addValueToEditor(SharedPreferences.Editor editor, String key, Object value) {

        // An empty key or a null value is skipped, so passing null never removes a key; use
        // removeValue() for that. A type not listed below, such as Double or Short, is also
        // dropped without error.
        if (null != editor && !TextUtils.isEmpty(key) && null != value) {
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Set) {
                Set<?> set = (Set<?>) value;
                // An empty set is not stored, so saving one leaves any set already stored under
                // the key unchanged. Only the first element's type is checked.
                if (!set.isEmpty() && set.toArray()[0] instanceof String) {
                    editor.putStringSet(key, (Set<String>) value);
                }
            } else if (value instanceof ArrayList<?>) {
                Set<String> set = new HashSet<>();
                set.addAll(((Collection<? extends String>) value));
                if (!set.isEmpty() && set.toArray()[0] instanceof String) {
                    editor.putStringSet(key, set);
                }
            }
        }
    }

    /**
     * Removed the key value from shared preferences
     *
     * @param key Shared preference to remove
     */
    public static void removeValue(String key) {
        // Throws NullPointerException if initialize() has not run.
        SharedPreferences.Editor sharedEditor = sSharedPreferences.edit();
        sharedEditor.remove(key).apply();
    }

    /**
     * Retrieve boolean preferences values
     *
     * @param key          shared preference key
     * @param defaultValue value to be returned in case of no shared preference is found
     * @return the shared preference value, defaultValue otherwise
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // If a key holds a value of a different type, these getters throw ClassCastException
        // instead of returning the default.
        return sSharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Retrieve float preferences values
     *
     * @param key          shared preference key
     * @param defaultValue value to be returned in case of no shared preference is found
     * @return the shared preference value, defaultValue otherwise
     */
    public static float getFloat(String key, float defaultValue) {
        return sSharedPreferences.getFloat(key, defaultValue);
    }

    /**
     * Retrieve integer preferences values
     *
     * @param key          shared preference key
     * @param defaultValue value to be returned in case of no shared preference is found
     * @return the shared preference value, defaultValue otherwise
     */
    public static int getInt(String key, int defaultValue) {
        return sSharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Retrieve long preferences values
     *
     * @param key          shared preference key
     * @param defaultValue value to be returned in case of no shared preference is found
     * @return the shared preference value, defaultValue otherwise
     */
    public static long getLong(String key, long defaultValue) {
        return sSharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Retrieve String preferences values
     *
     * @param key          shared preference key
     * @param defaultValue value to be returned in case of no shared preference is found
     * @return the shared preference value, defaultValue otherwise
     */
    public static String getString(String key, String defaultValue) {
        return sSharedPreferences.getString(key, defaultValue);
    }

    /**
     * Retrieve Set<String> preferences values
     *
     * @param key          shared preference key
     * @param defaultValue value to be returned in case of no shared preference is found
     * @return the shared preference value, defaultValue otherwise
     */
    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        return sSharedPreferences.getStringSet(key, defaultValue);
    }


    /**
     * Registers a callback to be invoked when a change happens to a preference.
     *
     * @param listener The callback that will run.
     */
    public static void addPreferencesChangedListener(final SharedPreferences.OnSharedPreferenceChangeListener
                                               listener) {
        if (null != listener) {
            // SharedPreferences keeps only a weak reference to listeners. The caller must hold the
            // listener itself or it may stop receiving callbacks.
            sSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Unregisters a previously registered callback.
     *
     * @param listener The callback that should be unregistered.
     */
    public static void removePreferencesChangedListener(final SharedPreferences.OnSharedPreferenceChangeListener
                                                  listener) {
        if (null != listener) {
            sSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }
}
