package com.velnenor.androidapp.walkmate.persistence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.WaterHour;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.Constants;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The user preferences of the application, kept in the SharedPreferences file
 * {@link Constants#SHARED_PREFERENCES_NAME}. One instance is made by {@link ApplicationData} and
 * handed out by {@link ApplicationData#getPreferences()}. The watch screens use the static
 * members (savePreferences, getBoolean, getInt, ...) with the same keys the phone sends them.
 */
public class SharedPreferencesHelper {

    private static final String TAG = "SharedPreferencesHelper";

    /**
     * Keys that {@link Constants} does not name. The mass unit key is the one the old
     * preferences used (see DataBaseHelper.upgradeSharedPreferences).
     */
    private static final String KEY_MASS_UNIT = "mass_unit";
    private static final String KEY_PREVIOUS_VIEW_SELECTED = "previous_view_selected";
    private static final String KEY_SELECTED_TRAINING_INDEX = "selected_training_index";
    private static final String KEY_SMARTWATCH_CONNECTED = "smartwatch_connected";
    private static final String KEY_SMARTWATCH_LAST_VIEW = "smartwatch_last_view";
    private static final String KEY_SMARTWATCH_STANDARD_LAST_VIEW = "smartwatch_standard_last_view";

    /**
     * Positions in the VUI information array, the same as the CALORIES, DISTANCE, DURATION and
     * SPEED indexes of tts.SpeakFeedback.
     */
    private static final int VUI_CALORIES = 0;
    private static final int VUI_DISTANCE = 1;
    private static final int VUI_DURATION = 2;
    private static final int VUI_SPEED = 3;

    /**
     * Language codes of the first versions, where the voice language was stored as an index
     * (index 2, en_US, was the default).
     */
    public static final String[] VUI_LANGUAGES_V1 = {"de_DE", "en_GB", "en_US", "es_ES", "fr_FR",
            "it_IT"};

    /**
     * Stored in place of a null language, so that "no language" is kept apart from "never set".
     */
    private static final String NO_VUI_LANGUAGE = "";

    /**
     * Default time values, "hour:minute".
     */
    private static final String DEFAULT_SCHEDULE_START = "07:00";
    private static final String DEFAULT_SCHEDULE_STOP = "22:00";
    private static final String DEFAULT_DRINK_WATER_START = "07:00";
    private static final String DEFAULT_DRINK_WATER_STOP = "22:00";
    private static final String DEFAULT_MOVA_START = "08:00";
    private static final String DEFAULT_MOVA_STOP = "18:00";

    /**
     * Default VUI values: time trigger index 3, a distance trigger of 1000 m, and the calories
     * only.
     */
    private static final int DEFAULT_VUI_TIME_TRIGGER = 3;
    private static final float DEFAULT_VUI_DISTANCE_TRIGGER = 1000f;

    /**
     * The stride length is stored in meters; a negative value means that none has been set yet.
     */
    private static final float NO_STRIDE_LENGTH = -1f;

    /**
     * The one preferences file, shared by every instance and by the static members.
     */
    private static SharedPreferences sSharedPreferences;

    private final Context mContext;

    /**
     * Set once loadPreferences() has read the preferences file.
     */
    private volatile boolean mPreferencesLoaded = false;

    /**
     * Values read from a backup, written together by loadBackup().
     */
    private SharedPreferences.Editor mBackupEditor;

    public SharedPreferencesHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sSharedPreferences = mContext.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    // Loading

    /**
     * Reads the preferences file (call it off the main thread), sets a first stride length
     * estimate when none is stored, and sends NOTIFY_PREFERENCES_LOADED.
     */
    public void loadPreferences() {
        // getAll() waits until the file has been read from disk.
        sSharedPreferences.getAll();
        if (!sSharedPreferences.contains(Constants.KEY_USER_AVERAGE_STRIDE_LENGTH)) {
            setUserAverageStrideLength();
        }
        mPreferencesLoaded = true;
        mContext.sendBroadcast(new Intent(Constants.NOTIFY_PREFERENCES_LOADED));
    }

    public boolean isPreferencesLoaded() {
        return mPreferencesLoaded;
    }

    // Generic access (also the watch's static calls)

    /**
     * Stores one value; Boolean, Integer, Long, Float, String and sets or lists of Strings are
     * kept, a null value or another type is skipped.
     */
    public static void savePreferences(String key, Object value) {
        if (null != sSharedPreferences) {
            SharedPreferences.Editor editor = sSharedPreferences.edit();
            addValueToEditor(editor, key, value);
            editor.apply();
        }
    }

    /**
     * Stores all the values of the map at once.
     */
    public static void savePreferences(final Map<String, Object> prefMap) {
        if (null != sSharedPreferences && null != prefMap) {
            SharedPreferences.Editor editor = sSharedPreferences.edit();
            for (Map.Entry<String, Object> entry : prefMap.entrySet()) {
                addValueToEditor(editor, entry.getKey(), entry.getValue());
            }
            editor.apply();
        }
    }

    @SuppressWarnings("unchecked")
    private static void addValueToEditor(SharedPreferences.Editor editor, String key, Object value) {
        if (!TextUtils.isEmpty(key) && null != value) {
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Collection) {
                Set<String> set = new HashSet<>();
                for (Object item : (Collection<Object>) value) {
                    if (item instanceof String) {
                        set.add((String) item);
                    }
                }
                editor.putStringSet(key, set);
            }
        }
    }

    /**
     * Stores one value under the key (see savePreferences).
     */
    public void editPreferences(String key, Object value) {
        savePreferences(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sSharedPreferences.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return sSharedPreferences.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return sSharedPreferences.getLong(key, defaultValue);
    }

    public static float getFloat(String key, float defaultValue) {
        return sSharedPreferences.getFloat(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return sSharedPreferences.getString(key, defaultValue);
    }

    /**
     * SharedPreferences keeps only a weak reference to the listener: the caller must hold it.
     */
    public static void addPreferencesChangedListener(
            final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (null != listener) {
            sSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public static void removePreferencesChangedListener(
            final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (null != listener) {
            sSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    private static void putBoolean(String key, boolean value) {
        sSharedPreferences.edit().putBoolean(key, value).apply();
    }

    private static void putInt(String key, int value) {
        sSharedPreferences.edit().putInt(key, value).apply();
    }

    private static void putLong(String key, long value) {
        sSharedPreferences.edit().putLong(key, value).apply();
    }

    private static void putFloat(String key, float value) {
        sSharedPreferences.edit().putFloat(key, value).apply();
    }

    /**
     * A null value removes the key, so its getter gives the default again.
     */
    private static void putString(String key, String value) {
        sSharedPreferences.edit().putString(key, value).apply();
    }

    // Daily goal

    public int getDailyGoalType() {
        return getInt(Constants.KEY_DAILY_GOAL_TYPE, Constants.VALUE_DAILY_GOAL_TYPE_HEALTHY);
    }

    public void setDailyGoalType(int type) {
        putInt(Constants.KEY_DAILY_GOAL_TYPE, type);
    }

    public int getDailyGoalValue() {
        return getInt(Constants.KEY_DAILY_GOAL_VALUE, Constants.DEFAULT_DAILY_GOAL);
    }

    public void setDailyGoalValue(int goal) {
        putInt(Constants.KEY_DAILY_GOAL_VALUE, goal);
    }

    public int getStandardGoalType() {
        return getDailyGoalType();
    }

    public void setStandardGoalType(int type) {
        setDailyGoalType(type);
    }

    public void setStandardGoalValue(int goal) {
        setDailyGoalValue(goal);
    }

    // Personal information and units

    /**
     * @return 0 (female) or 1 (male).
     */
    public int getGender() {
        return getInt(Constants.KEY_AVATAR_TYPE, Constants.AVATAR_TYPE_VALUES_FEMALE);
    }

    public void setGender(int gender) {
        putInt(Constants.KEY_AVATAR_TYPE, gender);
        // the stride estimate follows the height and gender
        setUserAverageStrideLength();
    }

    /**
     * @return the height in meters.
     */
    public float getHeight() {
        return getFloat(Constants.KEY_USER_HEIGHT, Constants.DEFAULT_HEIGHT);
    }

    public void setHeight(float height) {
        putFloat(Constants.KEY_USER_HEIGHT, height);
        // the stride estimate follows the height and gender
        setUserAverageStrideLength();
    }

    /**
     * @return the weight in kilograms.
     */
    public float getWeight() {
        return getFloat(Constants.KEY_USER_WEIGHT, Constants.DEFAULT_WEIGHT);
    }

    public void setWeight(float weight) {
        putFloat(Constants.KEY_USER_WEIGHT, weight);
    }

    public float getWeightInPounds() {
        return CalculateData.getPoundsPerKilogram(getWeight());
    }

    public float getUserWeight() {
        return getWeight();
    }

    public void setUserWeight(float weight) {
        setWeight(weight);
    }

    public float getUserWeightInPounds() {
        return getWeightInPounds();
    }

    /**
     * @return the average stride length in meters, negative when none has been set yet.
     */
    public float getUserAverageStrideLength() {
        return getFloat(Constants.KEY_USER_AVERAGE_STRIDE_LENGTH, NO_STRIDE_LENGTH);
    }

    public void setUserAverageStrideLength(float stride) {
        putFloat(Constants.KEY_USER_AVERAGE_STRIDE_LENGTH, stride);
    }

    /**
     * Sets the stride length estimated from the height and gender.
     */
    public void setUserAverageStrideLength() {
        setUserAverageStrideLength(CalculateData.getAverageStride());
    }

    /**
     * Stores a step size measured during a training as the average stride length.
     */
    public void setStepSize(float stepSize) {
        setUserAverageStrideLength(stepSize);
    }

    /**
     * @return 0 (metric) or 1 (imperial).
     */
    public int getMeasureSystem() {
        return getInt(Constants.KEY_MEASURE_SYSTEM, Constants.VALUE_MEASURE_SYSTEM_METRIC);
    }

    /**
     * Sets the measure system and the distance and mass units that go with it.
     */
    public void setMeasureSystem(int measureSystem) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        putMeasureSystem(editor, measureSystem);
        editor.apply();
    }

    private static void putMeasureSystem(SharedPreferences.Editor editor, int measureSystem) {
        boolean imperial = measureSystem == Constants.VALUE_MEASURE_SYSTEM_IMPERIAL;
        editor.putInt(Constants.KEY_MEASURE_SYSTEM, measureSystem);
        editor.putInt(Constants.KEY_DISTANCE_UNIT, imperial ? 1 : 0);
        editor.putInt(KEY_MASS_UNIT, imperial ? Constants.WEIGHT_UNIT_POUNDS
                : Constants.WEIGHT_UNIT_KILOGRAMS);
    }

    /**
     * @return 0 (kilometers) or 1 (miles).
     */
    public int getDistanceUnit() {
        return getInt(Constants.KEY_DISTANCE_UNIT, 0);
    }

    public void setDistanceUnit(int unit) {
        putInt(Constants.KEY_DISTANCE_UNIT, unit);
    }

    /**
     * @return 4 (kilograms) or 5 (pounds).
     */
    public int getMassUnit() {
        return getInt(KEY_MASS_UNIT, Constants.WEIGHT_UNIT_KILOGRAMS);
    }

    public void setMassUnit(int unit) {
        putInt(KEY_MASS_UNIT, unit);
    }

    // Step counter and its schedule

    public boolean getStepCounterStatus() {
        return getBoolean(Constants.STEP_COUNTER_STATUS, false);
    }

    public void setStepCounterStatus(boolean status) {
        putBoolean(Constants.STEP_COUNTER_STATUS, status);
    }

    public boolean getStartScheduleStatus() {
        return getBoolean(Constants.KEY_SCHEDULE_START_COUNTER, false);
    }

    public void setStartScheduleStatus(boolean status) {
        putBoolean(Constants.KEY_SCHEDULE_START_COUNTER, status);
    }

    public boolean getStopScheduleStatus() {
        return getBoolean(Constants.KEY_SCHEDULE_STOP_COUNTER, false);
    }

    public void setStopScheduleStatus(boolean status) {
        putBoolean(Constants.KEY_SCHEDULE_STOP_COUNTER, status);
    }

    /**
     * @return the start time, "hour:minute".
     */
    public String getStartScheduleValue() {
        return getString(Constants.KEY_SCHEDULE_START_COUNTER_TIME, DEFAULT_SCHEDULE_START);
    }

    public void setStartScheduleValue(String time) {
        putString(Constants.KEY_SCHEDULE_START_COUNTER_TIME, time);
    }

    /**
     * @return the stop time, "hour:minute".
     */
    public String getStopScheduleValue() {
        return getString(Constants.KEY_SCHEDULE_STOP_COUNTER_TIME, DEFAULT_SCHEDULE_STOP);
    }

    public void setStopScheduleValue(String time) {
        putString(Constants.KEY_SCHEDULE_STOP_COUNTER_TIME, time);
    }

    /**
     * @return a new set of the scheduled days, "1" (Sunday) to "7" (Saturday); all days by
     * default.
     */
    public Set<String> getDaysScheduleValue() {
        Set<String> days = sSharedPreferences.getStringSet(Constants.KEY_DAYS_SCHEDULE, null);
        if (days == null) {
            return new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
        }
        return new HashSet<>(days);
    }

    /**
     * Stores the scheduled days chosen in the days dialog, one flag per day as shown there.
     */
    public void setDUIInformation(boolean[] days) {
        sSharedPreferences.edit().putStringSet(Constants.KEY_DAYS_SCHEDULE,
                SettingsUtils.convertBoolToDaysSet(days)).apply();
    }

    // Training options

    /**
     * @return the index in {@link Constants#AUTO_PAUSE_VALUES}.
     */
    public int getAutoPause() {
        return getInt(Constants.KEY_AUTO_PAUSE, Constants.DEFAULT_AUTO_PAUSE_INDEX);
    }

    public void setAutoPause(int index) {
        putInt(Constants.KEY_AUTO_PAUSE, index);
    }

    /**
     * @return the auto pause time in milliseconds, -1 when disabled.
     */
    public long getAutoPauseInMillis() {
        return Constants.AUTO_PAUSE_VALUES.get(getAutoPause());
    }

    /**
     * @return the index in the training_countdown_values array.
     */
    public int getTrainingStartCountIndex() {
        return getInt(Constants.KEY_TRAINING_STARTCOUNTER, 0);
    }

    /**
     * @return the countdown before a training starts, in seconds (0 when disabled).
     */
    public int getTrainingStartCount() {
        int[] values = mContext.getResources().getIntArray(R.array.training_countdown_values);
        return values[getTrainingStartCountIndex()];
    }

    /**
     * @param index the index in the training_countdown_values array.
     */
    public void setTrainingStartCount(int index) {
        putInt(Constants.KEY_TRAINING_STARTCOUNTER, index);
    }

    /**
     * @return the seconds left of a running countdown, negative when none was saved.
     */
    public int getCounterCountdown() {
        return getInt(Constants.KEY_COUNTER_COUNTDOWN, -1);
    }

    public void setCounterCountdown(int seconds) {
        putInt(Constants.KEY_COUNTER_COUNTDOWN, seconds);
    }

    public boolean isUseGpsOnTraining() {
        return getBoolean(Constants.KEY_USE_GPS_ON_TRAINING, false);
    }

    public void setUseGpsOnTraining(boolean useGps) {
        putBoolean(Constants.KEY_USE_GPS_ON_TRAINING, useGps);
    }

    public boolean isLocationNotFound() {
        return getBoolean(Constants.KEY_LOCATION_NOT_FOUND, false);
    }

    public void setLocationNotFound(boolean notFound) {
        putBoolean(Constants.KEY_LOCATION_NOT_FOUND, notFound);
    }

    public boolean isControlGoalsFragment() {
        return getBoolean(Constants.KEY_CONTROL_GOALS_FRAGMENT, false);
    }

    public void setControlGoalsFragment(boolean control) {
        putBoolean(Constants.KEY_CONTROL_GOALS_FRAGMENT, control);
    }

    public long getLastUsedProgramId() {
        return getLong(Constants.KEY_LAST_USED_PROGRAM, Constants.RECORD_NOT_FOUND);
    }

    public void setLastUsedProgramId(long id) {
        putLong(Constants.KEY_LAST_USED_PROGRAM, id);
    }

    public long getLastUsedTrainingId() {
        return getLong(Constants.KEY_LAST_USED_TRAINING, Constants.RECORD_NOT_FOUND);
    }

    public void setLastUsedTrainingId(long id) {
        putLong(Constants.KEY_LAST_USED_TRAINING, id);
    }

    public long getLastUsedGhostId() {
        return getLong(Constants.KEY_LAST_USED_GHOST, Constants.RECORD_NOT_FOUND);
    }

    public void setLastUsedGhostId(long id) {
        putLong(Constants.KEY_LAST_USED_GHOST, id);
    }

    public int getSelectedTrainingIndex() {
        return getInt(KEY_SELECTED_TRAINING_INDEX, Integer.MAX_VALUE);
    }

    public void setSelectedTrainingIndex(int index) {
        putInt(KEY_SELECTED_TRAINING_INDEX, index);
    }

    public boolean isGhostHowToShown() {
        return getBoolean(Constants.KEY_GHOST_HOW_TO_SHOWN, false);
    }

    public void setGhostHowToShown(boolean shown) {
        putBoolean(Constants.KEY_GHOST_HOW_TO_SHOWN, shown);
    }

    // Watch defaults

    /**
     * @return the program the watch offers, -1 when none.
     */
    public long getDefaultProgramIDForWatch() {
        return getLong(Constants.KEY_DEFAULT_PROGRAM_WATCH, -1L);
    }

    public void setDefaultProgramForWatch(long id) {
        putLong(Constants.KEY_DEFAULT_PROGRAM_WATCH, id);
    }

    /**
     * @return the ghost training the watch offers, -1 when none.
     */
    public long getDefaultShadowIDForWatch() {
        return getLong(Constants.KEY_DEFAULT_SHADOW_TRAINING_WATCH, -1L);
    }

    public void setDefaultShadowForWatch(long id) {
        putLong(Constants.KEY_DEFAULT_SHADOW_TRAINING_WATCH, id);
    }

    // Voice feedback

    public boolean getVUIStatus() {
        return getBoolean(Constants.KEY_VOICE_FEEDBACK_ENABLED, false);
    }

    public void setVUIStatus(boolean enabled) {
        putBoolean(Constants.KEY_VOICE_FEEDBACK_ENABLED, enabled);
    }

    public boolean getVUIShadowStatus() {
        return getBoolean(Constants.KEY_VOICE_FEEDBACK_SHADOW_ENABLED, false);
    }

    public void setVUIShadowStatus(boolean enabled) {
        putBoolean(Constants.KEY_VOICE_FEEDBACK_SHADOW_ENABLED, enabled);
    }

    /**
     * @return what is spoken: calories, distance, duration and speed, in this order.
     */
    public boolean[] getVUIInformation() {
        boolean[] information = new boolean[4];
        information[VUI_CALORIES] = getBoolean(Constants.KEY_VOICE_FEEDBACK_CALORIES, true);
        information[VUI_DISTANCE] = getBoolean(Constants.KEY_VOICE_FEEDBACK_DISTANCE, false);
        information[VUI_DURATION] = getBoolean(Constants.KEY_VOICE_FEEDBACK_DURATION, false);
        information[VUI_SPEED] = getBoolean(Constants.KEY_VOICE_FEEDBACK_SPEED, false);
        return information;
    }

    /**
     * @param information calories, distance, duration and speed, in this order.
     */
    public void setVUIInformation(boolean[] information) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        putVUIInformation(editor, information);
        editor.apply();
    }

    private static void putVUIInformation(SharedPreferences.Editor editor, boolean[] information) {
        editor.putBoolean(Constants.KEY_VOICE_FEEDBACK_CALORIES, information[VUI_CALORIES]);
        editor.putBoolean(Constants.KEY_VOICE_FEEDBACK_DISTANCE, information[VUI_DISTANCE]);
        editor.putBoolean(Constants.KEY_VOICE_FEEDBACK_DURATION, information[VUI_DURATION]);
        editor.putBoolean(Constants.KEY_VOICE_FEEDBACK_SPEED, information[VUI_SPEED]);
    }

    /**
     * @return the voice language as a locale string such as "en_US", or null when no language is
     * available.
     */
    public String getVUILanguage() {
        String language = getString(Constants.KEY_VOICE_LANGUAGE, Locale.US.toString());
        return NO_VUI_LANGUAGE.equals(language) ? null : language;
    }

    public void setVUILanguage(String language) {
        putString(Constants.KEY_VOICE_LANGUAGE, language == null ? NO_VUI_LANGUAGE : language);
    }

    /**
     * @param index the language index of the first versions (2 is en_US).
     */
    public void setVUILanguage(int index) {
        setVUILanguage(VUI_LANGUAGES_V1[index]);
    }

    public String getVuiPreferredPackage() {
        return getString(Constants.KEY_VOICE_PREFERRED_PACKAGE, null);
    }

    public void setVuiPreferredPackage(String pkg) {
        putString(Constants.KEY_VOICE_PREFERRED_PACKAGE, pkg);
    }

    /**
     * @return the index in the voice_time_array_values array.
     */
    public int getVUITimeTrigger() {
        return getInt(Constants.KEY_VOICE_TIME_TRIGGER, DEFAULT_VUI_TIME_TRIGGER);
    }

    public void setVUITimeTrigger(int index) {
        putInt(Constants.KEY_VOICE_TIME_TRIGGER, index);
    }

    /**
     * @return the distance between two feedbacks in meters, 0 when disabled.
     */
    public float getVUIDistanceTrigger() {
        return getFloat(Constants.KEY_VOICE_DISTANCE_TRIGGER, DEFAULT_VUI_DISTANCE_TRIGGER);
    }

    public void setVUIDistanceTrigger(float meters) {
        putFloat(Constants.KEY_VOICE_DISTANCE_TRIGGER, meters);
    }

    /**
     * @return the ghost feedback choice, 0 for automatic.
     */
    public int getVUIGhostTrigger() {
        return getInt(Constants.KEY_GHOST_TRIGGER, 0);
    }

    public void setVUIGhostTrigger(int trigger) {
        putInt(Constants.KEY_GHOST_TRIGGER, trigger);
    }

    // Drink water

    public boolean isDrinkWaterEnabled() {
        return getBoolean(Constants.KEY_DRINK_WATER_FEATURE, false);
    }

    public void setDrinkWaterStatus(boolean enabled) {
        putBoolean(Constants.KEY_DRINK_WATER_FEATURE, enabled);
    }

    /**
     * @return the daily water goal in milliliters.
     */
    public int getQuantityDrinkWater() {
        return getInt(Constants.KEY_QUANTITY_DRINK_WATER,
                Constants.SUGGESTED_HYDRATION_VOLUME_PER_DAY);
    }

    public void setQuantityDrinkWater(int milliliters) {
        putInt(Constants.KEY_QUANTITY_DRINK_WATER, milliliters);
    }

    /**
     * @return the reminders shown today.
     */
    public int getQuantityNotification() {
        return getInt(Constants.KEY_QUANTITY_NOTIFICATION, 0);
    }

    public void setQuantityNotification(int quantity) {
        putInt(Constants.KEY_QUANTITY_NOTIFICATION, quantity);
    }

    /**
     * @return the reminders start time, "hour:minute".
     */
    public String getStartDrinkWaterValue() {
        return getString(Constants.KEY_WATER_START_COUNTER_TIME, DEFAULT_DRINK_WATER_START);
    }

    public void setStartDrinkWaterValue(String time) {
        putString(Constants.KEY_WATER_START_COUNTER_TIME, time);
    }

    /**
     * @return the reminders stop time, "hour:minute".
     */
    public String getStopDrinkWaterValue() {
        return getString(Constants.KEY_WATER_STOP_COUNTER_TIME, DEFAULT_DRINK_WATER_STOP);
    }

    public void setStopDrinkWaterValue(String time) {
        putString(Constants.KEY_WATER_STOP_COUNTER_TIME, time);
    }

    public boolean getEnableSoundWater() {
        return getBoolean(Constants.KEY_ENABLE_SOUND_WATER, true);
    }

    public void setEnableSoundWater(boolean enabled) {
        putBoolean(Constants.KEY_ENABLE_SOUND_WATER, enabled);
    }

    /**
     * @return the music stream volume of the reminder sound.
     */
    public int getVolumeDrinkWater() {
        return getInt(Constants.KEY_DRINK_WATER_VOLUME_SOUND, Constants.MIN_MEDIA_VOLUME);
    }

    public void setVolumeDrinkWater(int volume) {
        putInt(Constants.KEY_DRINK_WATER_VOLUME_SOUND, volume);
    }

    public long getLastDiffHour() {
        return getLong(Constants.KEY_LAST_DIFF_HOUR, 0L);
    }

    public void setLastDiffHour(long diff) {
        putLong(Constants.KEY_LAST_DIFF_HOUR, diff);
    }

    public boolean isNotificationListEmpty() {
        return getBoolean(Constants.KEY_DRINK_WATER_NOTIFICATION_EMPTY, true);
    }

    /**
     * Stores the reminder hours of the day as a Base64 string of the serialized list; a null or
     * empty list marks the list as empty.
     */
    public void setNotificationList(List<WaterHour> hours) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putBoolean(Constants.KEY_DRINK_WATER_NOTIFICATION_EMPTY,
                hours == null || hours.isEmpty());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bytes);
            out.writeObject(hours == null ? null : new ArrayList<>(hours));
            out.flush();
            editor.putString(Constants.KEY_DRINK_WATER_NOTIFICATION_LIST,
                    Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            Logger.LOGW(TAG, "Could not serialize the notification list");
        } finally {
            closeQuietly(out);
        }
        editor.apply();
    }

    /**
     * @return the reminder hours of the day, or null when none are stored or they cannot be read.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<WaterHour> getNotificationList() {
        ArrayList<WaterHour> hours = null;
        String stored = getString(Constants.KEY_DRINK_WATER_NOTIFICATION_LIST, null);
        if (stored != null) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new ByteArrayInputStream(
                        Base64.decode(stored, Base64.DEFAULT)));
                hours = (ArrayList<WaterHour>) in.readObject();
            } catch (Exception e) {
                Logger.LOGW(TAG, "Could not read the notification list");
            } finally {
                closeQuietly(in);
            }
        }
        return hours;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public boolean isLowVolumeDialog() {
        return getBoolean(Constants.KEY_LOW_VOLUME_DIALOG, false);
    }

    public void setLowVolumeDialog(boolean value) {
        putBoolean(Constants.KEY_LOW_VOLUME_DIALOG, value);
    }

    // Mova

    public boolean isMovaSwitchStatus() {
        return getBoolean(Constants.KEY_MOVA_STATUS_SWITCH, false);
    }

    public void setMovaSwitchStatus(boolean on) {
        putBoolean(Constants.KEY_MOVA_STATUS_SWITCH, on);
    }

    public boolean isStatusRemindAllDay() {
        return getBoolean(Constants.KEY_MOVA_STATUS_REMIND, true);
    }

    public void setStatusRemindAllDay(boolean allDay) {
        putBoolean(Constants.KEY_MOVA_STATUS_REMIND, allDay);
    }

    public boolean isMovaUp() {
        return getBoolean(Constants.KEY_MOVA_ALARM_UP, false);
    }

    public void setMovaUp(boolean up) {
        putBoolean(Constants.KEY_MOVA_ALARM_UP, up);
    }

    public void setMovaHowToShown(boolean shown) {
        putBoolean(Constants.KEY_MOVA_HOW_TO_SHOWN, shown);
    }

    /**
     * @return the reminders start time, "hour:minute".
     */
    public String getStartMovaValue() {
        return getString(Constants.KEY_MOVA_START_COUNTER_TIME, DEFAULT_MOVA_START);
    }

    public void setStartMovaValue(String time) {
        putString(Constants.KEY_MOVA_START_COUNTER_TIME, time);
    }

    /**
     * @return the reminders stop time, "hour:minute".
     */
    public String getStopMovaValue() {
        return getString(Constants.KEY_MOVA_STOP_COUNTER_TIME, DEFAULT_MOVA_STOP);
    }

    public void setStopMovaValue(String time) {
        putString(Constants.KEY_MOVA_STOP_COUNTER_TIME, time);
    }

    // Screens

    public boolean isShowSetupGuide() {
        return getBoolean(Constants.KEY_SHOW_SETUP_GUIDE, true);
    }

    public void setShowSetupGuide(boolean show) {
        putBoolean(Constants.KEY_SHOW_SETUP_GUIDE, show);
    }

    public void setShowDisclaimer(boolean show) {
        putBoolean(Constants.SHOW_DISCLAIMER, show);
    }

    public boolean isDrawerOpen() {
        return getBoolean(Constants.KEY_DRAWER_OPEN, false);
    }

    public void setDrawerOpen(boolean open) {
        putBoolean(Constants.KEY_DRAWER_OPEN, open);
    }

    public boolean isActivityFinished() {
        return getBoolean(Constants.KEY_ACTIVITY_IS_FINISHED, false);
    }

    public void setIsActivityFinished(boolean finished) {
        putBoolean(Constants.KEY_ACTIVITY_IS_FINISHED, finished);
    }

    /**
     * @return the class name of the last fragment shown by the main screen, or null.
     */
    public String getLastViewSelected() {
        return getString(Constants.KEY_LAST_VIEW_SELECTED, null);
    }

    public void setLastViewSelected(String fragmentName) {
        putString(Constants.KEY_LAST_VIEW_SELECTED, fragmentName);
    }

    public void setPreviousViewSelected(String fragmentName) {
        putString(KEY_PREVIOUS_VIEW_SELECTED, fragmentName);
    }

    /**
     * @return the screen a back press returns to, or null.
     */
    public String getBackPressControlScreen() {
        return getString(Constants.KEY_CONTROL_BACK_PRESS, null);
    }

    public void setBackPressControlScreen(String screen) {
        putString(Constants.KEY_CONTROL_BACK_PRESS, screen);
    }

    /**
     * @return the display language the notifications were last made in, "" when none yet.
     */
    public String getDeviceLanguage() {
        return getString(Constants.KEY_DEVICE_LANGUAGE, "");
    }

    public void setDeviceLanguage(String language) {
        putString(Constants.KEY_DEVICE_LANGUAGE, language);
    }

    // Heart rate sensor

    /**
     * @return whether the heart rate sensor connects by itself.
     */
    public boolean getHeartbeatStatus() {
        return getBoolean(Constants.KEY_HEARTBEAT_SENSOR_CONNECTION, false);
    }

    public void setHeartBeatStatus(boolean connect) {
        putBoolean(Constants.KEY_HEARTBEAT_SENSOR_CONNECTION, connect);
    }

    // Facebook

    public String getFacebookSessionToken() {
        return getString(Constants.KEY_FACEBOOK_TOKEN, null);
    }

    public void setFacebookSessionToken(String token) {
        putString(Constants.KEY_FACEBOOK_TOKEN, token);
    }

    public void setUserNameFacebook(String userName) {
        putString(Constants.KEY_USERNAME_FACEBOOK, userName);
    }

    // SmartWatch extensions

    public boolean isSmartWatchConnected() {
        return getBoolean(KEY_SMARTWATCH_CONNECTED, false);
    }

    /**
     * Stores whether a SmartWatch is connected; a change is announced with the local broadcast
     * "smartwatch_connection_state".
     */
    public void setSmartWatchConnected(boolean connected) {
        if (isSmartWatchConnected() != connected) {
            putBoolean(KEY_SMARTWATCH_CONNECTED, connected);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    new Intent(Constants.LIVEWARE_SMARTWATCH_CONNECTION_STATE_CHANGED));
        }
    }

    public int getSmartWatchLastView() {
        return getInt(KEY_SMARTWATCH_LAST_VIEW, 0);
    }

    public void setSmartWatchLastView(int view) {
        putInt(KEY_SMARTWATCH_LAST_VIEW, view);
    }

    public int getSmartWatchStandardLastView() {
        return getInt(KEY_SMARTWATCH_STANDARD_LAST_VIEW, 0);
    }

    public void setSmartWatchStandardLastView(int view) {
        putInt(KEY_SMARTWATCH_STANDARD_LAST_VIEW, view);
    }

    public int getSmartWatchClassicLastView() {
        return getInt(Constants.KEY_SMARTWATCH_CLASSIC_LAST_VIEW, 0);
    }

    public void setSmartWatchClassicLastView(int view) {
        putInt(Constants.KEY_SMARTWATCH_CLASSIC_LAST_VIEW, view);
    }

    public int getSmartWatchTrainingLastView() {
        return getInt(Constants.KEY_SMARTWATCH_TRAINING_LAST_VIEW, 0);
    }

    public void setSmartWatchTrainingLastView(int view) {
        putInt(Constants.KEY_SMARTWATCH_TRAINING_LAST_VIEW, view);
    }

    // Restoring a backup: the load methods collect the values, loadBackup() writes them together.

    private SharedPreferences.Editor getBackupEditor() {
        if (mBackupEditor == null) {
            mBackupEditor = sSharedPreferences.edit();
        }
        return mBackupEditor;
    }

    public void loadStandardInfo(int dailyGoalType, int dailyGoalValue) {
        getBackupEditor().putInt(Constants.KEY_DAILY_GOAL_TYPE, dailyGoalType)
                .putInt(Constants.KEY_DAILY_GOAL_VALUE, dailyGoalValue);
    }

    public void loadPersonalInfo(int gender, float weight, float height, float stride) {
        getBackupEditor().putInt(Constants.KEY_AVATAR_TYPE, gender)
                .putFloat(Constants.KEY_USER_WEIGHT, weight)
                .putFloat(Constants.KEY_USER_HEIGHT, height)
                .putFloat(Constants.KEY_USER_AVERAGE_STRIDE_LENGTH, stride);
    }

    public void loadMeasurementeSystem(int measureSystem) {
        putMeasureSystem(getBackupEditor(), measureSystem);
    }

    public void loadFeedBack(boolean status, boolean[] information, String language,
            String preferredPackage, int timeTrigger, float distanceTrigger, int ghostTrigger,
            boolean shadowStatus) {
        SharedPreferences.Editor editor = getBackupEditor();
        editor.putBoolean(Constants.KEY_VOICE_FEEDBACK_ENABLED, status);
        putVUIInformation(editor, information);
        editor.putString(Constants.KEY_VOICE_LANGUAGE, language == null ? NO_VUI_LANGUAGE : language);
        editor.putString(Constants.KEY_VOICE_PREFERRED_PACKAGE, preferredPackage);
        editor.putInt(Constants.KEY_VOICE_TIME_TRIGGER, timeTrigger);
        editor.putFloat(Constants.KEY_VOICE_DISTANCE_TRIGGER, distanceTrigger);
        editor.putInt(Constants.KEY_GHOST_TRIGGER, ghostTrigger);
        editor.putBoolean(Constants.KEY_VOICE_FEEDBACK_SHADOW_ENABLED, shadowStatus);
    }

    /**
     * @param autoPause the auto pause index.
     * @param trainingStartCount the countdown index.
     */
    public void loadTrainingOptions(int autoPause, int trainingStartCount) {
        getBackupEditor().putInt(Constants.KEY_AUTO_PAUSE, autoPause)
                .putInt(Constants.KEY_TRAINING_STARTCOUNTER, trainingStartCount);
    }

    public void loadAlarm(boolean startStatus, String start, boolean stopStatus, String stop,
            Set<String> days) {
        getBackupEditor().putBoolean(Constants.KEY_SCHEDULE_START_COUNTER, startStatus)
                .putString(Constants.KEY_SCHEDULE_START_COUNTER_TIME, start)
                .putBoolean(Constants.KEY_SCHEDULE_STOP_COUNTER, stopStatus)
                .putString(Constants.KEY_SCHEDULE_STOP_COUNTER_TIME, stop)
                .putStringSet(Constants.KEY_DAYS_SCHEDULE, days == null ? null : new HashSet<>(days));
    }

    public void loadDrinkWaterStatus(boolean enabled) {
        getBackupEditor().putBoolean(Constants.KEY_DRINK_WATER_FEATURE, enabled);
    }

    public void loadDrinkWaterStart(String time) {
        getBackupEditor().putString(Constants.KEY_WATER_START_COUNTER_TIME, time);
    }

    public void loadDrinkWaterStop(String time) {
        getBackupEditor().putString(Constants.KEY_WATER_STOP_COUNTER_TIME, time);
    }

    public void loadDrinkWaterNotification(int quantity) {
        getBackupEditor().putInt(Constants.KEY_QUANTITY_NOTIFICATION, quantity);
    }

    public void loadDrinkWaterGoal(int milliliters) {
        getBackupEditor().putInt(Constants.KEY_QUANTITY_DRINK_WATER, milliliters);
    }

    public void loadDrinkWaterSound(boolean enabled) {
        getBackupEditor().putBoolean(Constants.KEY_ENABLE_SOUND_WATER, enabled);
    }

    public void loadWatchValues(long defaultProgramId, long defaultShadowId) {
        getBackupEditor().putLong(Constants.KEY_DEFAULT_PROGRAM_WATCH, defaultProgramId)
                .putLong(Constants.KEY_DEFAULT_SHADOW_TRAINING_WATCH, defaultShadowId);
    }

    /**
     * Writes the values of the load methods at once (on the calling thread) and marks the
     * preferences as changed.
     */
    public void loadBackup() {
        if (mBackupEditor != null) {
            mBackupEditor.commit();
            mBackupEditor = null;
        }
        ApplicationData.setPreferencesChanged(true);
    }
}
