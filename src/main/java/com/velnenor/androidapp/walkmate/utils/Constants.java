/*
 * Holds the app's shared constant values: preference keys and their int codes, broadcast action
 * strings, database table and column names, intent extra and bundle argument keys, notification
 * and request IDs, menu IDs, unit-conversion factors and default settings. No logic runs here;
 * everything is exposed as public static fields. Every primitive and String field is a
 * compile-time constant that javac copies into each class that reads it, so a changed value only
 * reaches callers that are recompiled. Only AUTO_PAUSE_VALUES and VIBRATION_PATTERN are objects
 * created when the class initializes.
 */
package com.velnenor.androidapp.walkmate.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Final, and its only constructor is private, so it is used purely as a namespace for static
 * members and is never subclassed.
 */
public final class Constants {
    public static final String KEY_LAST_VIEW_SELECTED = "last_view_selected";
    /**
     * Keys like these are matched by their string value, not by the field name. Renaming a field
     * is harmless, but changing a value means anything already saved under the old string is no
     * longer found under the new one.
     */
    public static final String SHARED_PREFERENCES_NAME = "walkmate_preferences";

    public static final String STEP_COUNTER_STATUS = "step_counter_status";
    /**
     * Each pair of int codes uses 0 and 1, so codes are distinct only within their own pair. A
     * metric code of 0 and a personal goal code of 0 are the same int, and nothing in the type
     * system keeps them apart.
     */
    public static final int VALUE_MEASURE_SYSTEM_METRIC = 0;
    public static final int VALUE_MEASURE_SYSTEM_IMPERIAL = 1;
    public static final int VALUE_DAILY_GOAL_TYPE_PERSONAL = 0;
    public static final int VALUE_DAILY_GOAL_TYPE_HEALTHY = 1;

    public static final String KEY_DEVICE_LANGUAGE = "device_language";
    public static final String KEY_MEASURE_SYSTEM = "measure_system";
    public static final String KEY_DAILY_GOAL_TYPE = "daily_goal_type";
    public static final String KEY_DAILY_GOAL_VALUE = "daily_goal_value";
    public static final String KEY_USER_WEIGHT = "user_weight";
    public static final String KEY_USER_HEIGHT = "user_height";
    public static final String KEY_DRAWER_OPEN = "drawer_open";
    public static final String KEY_USER_AVERAGE_STRIDE_LENGTH = "user_average_stride_length";
    /**
     * Binary multiples, not powers of ten: MEGABYTE_IN_BYTES is 1024 × 1024 = 1,048,576, which
     * fits easily in an int.
     */
    public static final int KILOBYTE_IN_BYTES = 1024;
    public static final int MEGABYTE_IN_BYTES = 1024 * 1024;
    /**
     * Typed float so that dividing an integral millisecond count by it gives fractional seconds.
     * For example, 1500 / 1000f is 1.5, whereas dividing by the int 1000 would give 1.
     */
    public static final float SECOND_IN_MILISECOND = 1000f;
    /**
     * 10 × 60 × 1000 = 600,000 ms, or ten minutes; the product is computed in int and then widened
     * to long.
     */
    public static final long MOVA_TIME_DEFAULT_SUGGEST = (10 * 60 * 1000);
    /**
     * The suggested counts are Strings, not numbers, so code that needs arithmetic on them has to
     * parse them first; Integer.parseInt("20") gives 20.
     */
    public static final String MOVA_PUSH_UPS_DEFAULT_SUGGEST = "20";
    public static final String MOVA_PUSH_SETS_DEFAULT_SUGGEST = "3";
    public static final String COUNTER_SCHEDULE_EVENT = "com.velnenor.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT";
    /**
     * The four request codes 80010, 80011, 80015 and 10000 are all different. Where request codes
     * identify PendingIntents, Android includes the code when matching, so an equal code with an
     * equal Intent would resolve to the same PendingIntent and one schedule could replace another.
     */
    public static final int SCHEDULE_START_COUNTER_REQUEST_CODE = 80010;
    public static final int SCHEDULE_STOP_COUNTER_REQUEST_CODE = 80011;
    public static final int SCHEDULE_DRINK_WATER_REQUEST_CODE = 80015;
    public static final int SCHEDULE_ALARM_REQUEST_CODE = 10000;
    /**
     * The two schedule messages are different strings; a receiver tells start from stop only by
     * comparing against these exact values.
     */
    public static final String START_COUNTER_SCHEDULE_MESSAGE = "start_counter";
    public static final String STOP_COUNTER_SCHEDULE_MESSAGE = "stop_counter";
    public static final String KEY_CALORIES_BURNED = "calories_burned";
    public static final String KEY_CURRENT_SPEED = "current_speed";
    public static final String KEY_TRAINING_STARTCOUNTER = "training_startcounter";
    public static final String KEY_TRAINING_DISTANCE  = "training_distance";
    public static final String KEY_TRAINING_TIME  = "training_time";
    public static final String KEY_TRAINING_STATUS = "training_status";
    public static final int START_TIME_AMOUNT = 3000;
    public static final String KEY_RESTART_TRAINING = "key_restart_training";
    public static final int NOTIFICATION_CLASSIC = 2581;
    public static final String KEY_LAST_FRAGMENT = "key_last_fragment";
    public static final String SHOW_DISCLAIMER = "show_disclaimer";
    public static final String KEY_LAST_DIFF_HOUR = "last_diff_hour";
    public static final String KEY_SPINNER_POSITION = "walk_history_spinner_position";

    public static final String KEY_HEARTBEAT_SENSOR_CONNECTION = "heartbeat_sensor_connection";
    public static final String KEY_SHOW_SETUP_GUIDE = "show_setup_guide";
    public static final String KEY_WATER_START_COUNTER_TIME = "water_start_counter_time";
    public static final String KEY_WATER_STOP_COUNTER_TIME = "water_stop_counter_time";
    public static final String KEY_TRAINING_TYPE_DEFINE = "training_type_define";
    public static final String KEY_AVATAR_TYPE = "avatar_type";
    /**
     * Same 0/1 scheme as the other int codes: female is 0 and male is 1.
     */
    public static final int AVATAR_TYPE_VALUES_FEMALE = 0;
    public static final int AVATAR_TYPE_VALUES_MALE = 1;

    public static final String KEY_ACTIVITY_IS_FINISHED = "activity_is_finished";

    /**
     * The action values from here on begin with the package name, which keeps them apart from
     * other apps' actions. An IntentFilter compares the action string exactly, so sender and
     * receiver must use the identical value.
     */
    public static final String NOTIFY_TRAINING_SWITCH =
            "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH";
    public static final String NOTIFY_SEARCH_FINISHED =
            "com.velnenor.androidapp.walkmate.action.NOTIFY_SEARCH_FINISHED";
    public static final String NOTIFY_WAKE_UP_ACTION =
            "com.velnenor.androidapp.walkmate.action.NOTIFY_WAKE_UP_ACTION";
    public static final String NOTIFY_STEPS_ACTION =
            "com.velnenor.androidapp.walkmate.action.NOTIFYSTEPS";
    /**
     * The action value ends in NOTIFY_STOP_COUNTER_ACTION. That value, not the field name, is what
     * a registered filter has to match.
     */
    public static final String NOTIFY_COUNTER_STATUS_CHANGE_ACTION =
            "com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION";
    public static final String NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION =
            "com.velnenor.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION";
    public static final String NOTIFY_DATE_CHANGED =
            "com.velnenor.androidapp.walkmate.action.NOTIFY_DATE_CHANGED";

    public static final String REQUEST_DAILY_DATA_REFRESH =
            "com.velnenor.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH";

    public static final String REQUEST_WATER_WIDGET_REFRESH =
            "com.velnenor.androidapp.walkmate.action.REQUEST_WATER_WIDGET_REFRESH";

    public static final String UPDATE_NOTIFICATION =
            "com.velnenor.androidapp.walkmate.action.UPDATE_NOTIFICATION";

    public static final String NOTIFY_TRAINING_STOPPED = "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED";
    public static final String NOTIFY_TRAINING_RESUMED = "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED";
    public static final String NOTIFY_TRAINING_PAUSED = "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED";
    public static final String NOTIFY_TRAINING_SECTION = "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SECTION";
    public static final String NOTIFY_TRAINING_FINISHED = "com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED";
    public static final String NOTIFY_TRAINING_STARTED = "com.velnenor.androidapp.walkmate.action.TRAINING_STARTED";
    public static final String NOTIFY_SENSOR_NOT_SUPPORTED = "com.velnenor.androidapp.walkmate.action.NOTIFY_DEVICE_NOT_SUPPORTED";

    public static final String UPDATE_VOLUME_DRINK_WATER =
            "com.velnenor.androidapp.walkmate.action.UPDATE_VOLUME_DRINK_WATER";

    public static final int MIN_MEDIA_VOLUME = 5;

    public static final float POUND_PER_KILOGRAM = 2.0f;
    /**
     * Converting a height in meters to feet and inches: 1.7 m × 39.37 = 66.93 in, and 66.93 / 12
     * gives 5 ft with 6.93 in left over.
     */
    public static final float INCHES_PER_FEET = 12f;
    public static final float INCHES_PER_METER = 39.37f;
    /**
     * INCHES_PER_CM and CM_PER_INCH are reciprocals: 0.3937 × 2.54 ≈ 1.
     */
    public static final float INCHES_PER_CM = 0.3937f;
    public static final float CM_PER_INCH = 2.54f;
    /**
     * The two factors agree, since 0.3048 / 12 = 0.0254. For example, 5 ft 7 in is 5 × 0.3048 + 7
     * × 0.0254 = 1.524 + 0.1778 = 1.7018 m.
     */
    public static final float METERS_PER_FOOT = 0.3048f;
    public static final float METERS_PER_INCH = 0.0254f;
    /**
     * Multiplying meters by this gives miles: 5000 m × 0.0006213712 ≈ 3.107 mi.
     */
    public static final float MILES_PER_METER = 0.0006213712f;
    /**
     * Both factors convert from meters per second: 2.5 m/s × 3.6 = 9 km/h, and 2.5 × 2.236 = 5.59
     * mph.
     */
    public static final float METER_PER_SECOND_IN_KM_HOUR = 3.6f;
    public static final float MILES_HOUR_PER_METER_SECOND = 2.236f;

    /**
     * Multiplying a distance in meters by this gives grams: 5000 m × 0.20365 = 1018.25.
     */
    public static final float CO2_GRAMS_PER_METER = 0.20365f;

    /**
     * Declared short. In a comparison with an int or long it widens to -1 of that type, so it
     * equals a -1 returned as either.
     */
    public static final short RECORD_NOT_FOUND = -1;

    public static final String RUNNING = "RUNNING";

    /**
     * Written as a BCP 47 tag with a hyphen, the form Locale.forLanguageTag accepts.
     * Locale.toString produces pt_BR with an underscore, so a plain string comparison against that
     * output does not match.
     */
    public static final String LOCALE_PT_BR = "pt-BR";

    public static final float FONT_PERCENTAGEM_HIGH_RESOLUTION = 0.2f;

    public static final float FONT_PERCENTAGEM_LOW_RESOLUTION = 0.35f;
    public static final float FONT_PERCENTAGEM_LARGE_LOW_RESOLUTION = 0.4f;
    public static final float FONT_PERCENTAGEM_XLARGE_LOW_RESOLUTION = 0.5f;
    public static final float FONT_SCALE_EXTRA_LARGE = 1.3f;


    public static final float ACCURACY_EXCELLENT = 25f;
    public static final float ACCURACY_GOOD = 50f;
    public static final float ACCURACY_BAD = 100f;
    public static final float ACCURACY_AWFUL = 101f;

    /**
     * "GMT" is an ID java.util.TimeZone recognises. TimeZone.getTimeZone also falls back to GMT
     * for any ID it does not recognise, so a mistyped ID would silently yield the same zone.
     */
    public static final String TIME_ZONE_GMT = "GMT";

    @Deprecated
    public static final String TABLE_GOAL_DATA = "walkmate_goals_data";
    public static final String FIELD_GOAL = "goal";
    public static final String FIELD_DATE = "date";
    /**
     * FIELD_DISTANCE holds the same string as FIELD_TRAINING_DISTANCE and KEY_TRAINING_DISTANCE.
     * Several other constants share "distance", "steps", "year" or "month". Equal strings are
     * interchangeable wherever they are compared, but editing one field changes only that field.
     */
    public static final String FIELD_DISTANCE = "training_distance";
    public static final String FIELD_STEPS = "steps";
    @Deprecated
    public static final String FIELD_YEAR = "year";
    @Deprecated
    public static final String FIELD_MONTH = "month";
    @Deprecated
    public static final String FIELD_DAY = "day";
    public static final String FIELD_ACTIVITY_TIME = "activity_time";

    public static final int MONTH_DAILY_DATA = 1;
    public static final int MONTH_TRAINING_DATA = 2;


    public static final int DEFAULT_DAILY_GOAL = 10000;
    public static final float DEFAULT_HEIGHT = 1.7f;
    public static final float DEFAULT_WEIGHT = 60f;

    /**
     * These are multipliers on height. Applied to DEFAULT_HEIGHT they give 1.7 × 0.413 = 0.7021
     * and 1.7 × 0.415 = 0.7055.
     */
    public static final float STRIDE_PER_HEIGHT_WOMAN = 0.413f;
    public static final float STRIDE_PER_HEIGHT_MAN = 0.415f;

    @Deprecated
    public static final String TABLE_STEPS_SAMPLES = "walkmate_steps_samples";
    @Deprecated
    public static final String FIELD_OLD_DISTANCE = "distance";
    public static final String TABLE_DAILY_DATA = "walkmate_daily_data";

    public static final String TABLE_TRAINING_DATA = "walkmate_training_data";
    public static final String FIELD_TRAINING_DATE = "training_date";
    public static final String FIELD_TRAINING_DISTANCE = "training_distance";
    public static final String FIELD_TRAINING_CALORIES = "training_calories_burned";
    @Deprecated
    public static final String FIELD_TRAINING_OLD_DISTANCE = "distance";
    @Deprecated
    public static final String FIELD_TRAINING_LAP_DISTANCE = "training_lap_distance";
    @Deprecated
    public static final String FIELD_TRAINING_LAP_TIME = "training_lap_time";

    public static final String FIELD_TRAINING_START_GEOTAG_VALUE = "training_start_geotag";
    public static final String FIELD_TRAINING_END_GEOTAG_VALUE = "training_end_geotag";
    /**
     * The start and end type columns are not symmetric ("…_type_value" against "…_type"), so
     * neither name can be formed from the other by swapping start and end.
     */
    public static final String FIELD_TRAINING_START_GEOTAG_TYPE_VALUE = "training_start_geotag_type_value";
    public static final String FIELD_TRAINING_END_GEOTAG_TYPE_VALUE = "training_end_geotag_type";
    public static final String FIELD_TRAINING_GEO_POINTS = "training_geo_points";

    public static final String FIELD_TRAINING_DURATION = "training_duration";
    public static final String FIELD_TRAINING_PAUSED_TIME = "training_paused_time";

    public static final String TABLE_TRAINING_SECTIONS = "walkmate_training_sections";
    public static final String FIELD_TRAINING_ID = "fk_training_id";
    public static final String FIELD_SECTION_LATITUDE = "training_section_latitude";
    public static final String FIELD_SECTION_LONGITUDE = "training_section_longitude";
    public static final String FIELD_SECTION_DISTANCE = "training_section_distance";
    public static final String FIELD_SECTION_TIME = "training_section_time";
    public static final String FIELD_SECTION_NUMBER = "training_section_number";
    public static final String FIELD_TRACKED_WORKOUT = "tracked_workout";

    public static final String FIELD_TRAINING_HEARBEAT_MARKS = "training_heartbeat_marks";
    @Deprecated
    public static final String FIELD_TRAINING_SPEED_MARKS = "training_speed_marks";

    public static final String FIELD_TRAINING_LABEL = "training_label";

    @Deprecated
    public static final String TABLE_TRAINING_LAPS = "walkmate_training_laps";

    /**
     * Section types are the ints 0 and 1, separate from the 0/1 codes used for measure system,
     * goal type and avatar.
     */
    public static final int SECTION_TYPE_DISTANCE = 0;
    public static final int SECTION_TYPE_TIME = 1;

    public static final String TABLE_TRAINING_GHOST_RELATION = "walkmate_table_training_ghost_relation";
    public static final String FIELD_TRAINING_GOAL_COMPLETION = "training_goal_completion";
    public static final String FIELD_GHOST_TRAINING_ID = "fk_ghost_training_id";

    public static final String KEY_LAST_USED_TRAINING = "last_used_training";

    public static final String TABLE_TRAINING_PROGRAMS = "walkmate_training_programs";
    public static final String FIELD_TRAINING_PROGRAM_ID = "training_program_id";
    public static final String FIELD_TRAINING_PROGRAM_NAME = "training_program_name";
    public static final String FIELD_TRAINING_PROGRAM_SELECTABLE = "training_program_selectable";
    public static final String FIELD_TRAINING_PROGRAM_GENERATED = "training_program_generated";

    public static final String DEFAULT_TAG_TYPE = "other";
    public static final String TABLE_TRAINING_PROGRAMS_SECTIONS = "walkmate_training_programs_sections";
    public static final String FIELD_TRAINING_INTERVAL_VALUE = "training_interval_value";
    public static final String FIELD_TRAINING_INTERVAL_TYPE = "training_interval_type";
    public static final String FIELD_TRAINING_INTERVAL_PACE = "training_interval_pace";
    public static final String FIELD_TRAINING_INTERVAL_DISTANCE_VALUE = "training_interval_distance";

    @Deprecated
    public static final String FIELD_TRAINING_INTERVAL_LEVEL = "training_interval_level";
    @Deprecated
    public static final String TABLE_TRAINING_PROGRAMS_INTERVAL = "walkmate_training_programs_intervals";

    public static final String KEY_LAST_PROGRAM_SELECTED_ID = "last_program_selected_id";
    public static final String KEY_TRAINING_PROGRAM = "training_program";

    public static final String VIEW_COLUMN_DISTANCE = "distance";
    public static final String VIEW_COLUMN_DURATION = "duration";
    public static final String VIEW_COLUMN_PAUSED_TIME = "paused_time";

    public static final String VIEW_TRAINING_MONTH_DATA = "training_month_data";

    /**
     * Extras are looked up by exact string, so the sender and receiver must use the same key.
     * EXTRA_YEAR and EXTRA_MONTH carry the same values as FIELD_YEAR and FIELD_MONTH.
     */
    public static final String EXTRA_TRAINING = "training";
    public static final String EXTRA_TRAINING_GHOST = "training_ghost";
    public static final String EXTRA_YEAR = "year";
    public static final String EXTRA_MONTH = "month";
    public static final String EXTRA_TRAINING_FINISH = "training_finish";
    public static final String EXTRA_PENDING_FRAGMENT = "pending_fragment";
    public static final String EXTRA_PENDING_WIDGET_TYPE = "pending_widget_fragment";
    public static final String EXTRA_REMINDER_TIME = "reminder_time";
    public static final String KEY_USE_GPS_ON_TRAINING = "use_gps_on_training";

    public static final String EXTRA_GEOTAG_TO_EDIT = "geotag_to_edit";

    public static final String KEY_CONTROL_GOALS_FRAGMENT = "key_control_goals_fragment";
    public static final String KEY_AUTO_PAUSE = "auto_pause";
    public static final String KEY_COUNTER_COUNTDOWN = "key_counter_countdown";

    /**
     * INTENT_TYPE is the extra's key. The two values after it are the alternatives it may carry,
     * told apart by string equality.
     */
    public static final String INTENT_TYPE = "intent_type";
    public static final String INTENT_TYPE_CHECK_STEPS = "check_steps";
    public static final String INTENT_TYPE_SLEEP_TIME = "sleep_time";

    /**
     * The notification IDs in this class are 1, 2578, 2579, 2581, 2582, 2583, 2584, 2592, 2593,
     * 2594 and 2596, all different. NotificationManager replaces a shown notification when notify
     * is called again with the same ID and tag, so a new ID has to avoid all of these.
     */
    public static final int NOTIFICATION_START_MOVING = 1;
    public static final int BACKUP_ENDED_NOTIFICATION = 2579;
    public static final int WATER_CYCLE_COMPLETED_NOTIFICATION = 2582;
    public static final int NOTIFICATION_TRAINING = 2578;
    public static final int WATER_DRINK_WARNING_NOTIFICATION = 2583;
    public static final int GPS_LOST_NOTIFICATION = 2584;

    public static final String KEY_SIGNAL_GPS = "signal_gps";
    public static final String KEY_LOCATION_NOT_FOUND = "location_not_found";
    public static final String KEY_LOW_VOLUME_DIALOG = "low_volume_dialog";

    public static final String FIELD_WATER_ML = "water_ml";
    public static final String FIELD_WATER_EXTRA_CUP_ML = "water_extra_cup_ml";
    public static final String FIELD_WATER_DAILY_GOAL_ML = "water_daily_goal_ml";
    @Deprecated
    public static final String FIELD_DAILY_GOAL = "daily_goal";

    public static final String KEY_HEART_BEAT = "heart_beat";

    public static final String KEY_HEART_BEAT_MAX = "heart_beat_max";

    public static final String NOTIFY_HEART_SENSOR_CONNECTED = "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED";
    public static final String NOTIFY_HEART_SENSOR_DISCONNECTED = "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED";
    public static final String NOTIFY_HEART_SENSOR_SEARCHING = "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SEARCHING";
    public static final String NOTIFY_HEART_UNABLE_TO_CONNECT = "com.velnenor.androidapp.walkmate.action.NOTIFY_HEART_UNABLE_TO_CONNECT";

    public static final String ALIAS_GHOST_COUNT = "ghost_count";
    public static final String KEY_LAST_USED_GHOST = "last_used_ghost";

    public static final String KEY_SCHEDULE_START_COUNTER = "schedule_start_counter";
    public static final String KEY_SCHEDULE_STOP_COUNTER = "schedule_stop_counter";
    public static final String KEY_SCHEDULE_START_COUNTER_TIME = "schedule_start_counter_time";
    public static final String KEY_SCHEDULE_STOP_COUNTER_TIME = "schedule_stop_counter_time";
    public static final String KEY_DAYS_SCHEDULE = "days_schedule";


    /**
     * The infix in the action strings differs: this one and WIDGET_START_STEP_COUNTER_REQUEST use
     * ".widget.action.", while WIDGET_TIMED_REFRESH and ACTION_WIDGET_REFRESH use ".action.". The
     * full string has to match.
     */
    public static final String WIDGET_REQUEST_REFRESH_TRAINING = "com.velnenor.androidapp.walkmate.widget.action.WIDGET_REQUEST_REFRESH_TRAINING";
    public static final String WIDGET_TIMED_REFRESH = "com.velnenor.androidapp.walkmate.action.WIDGET_TIMED_REFRESH";
    public static final String CATEGORY_VIVO = "Vivo Services";
    public static final String CATEGORY_SETTINGS = "Settings Usage";
    public static final String KEY_DRINK_WATER_FEATURE = "drink_water_feature";

    public static final String KEY_DRINK_WATER_NOTIFICATION_LIST = "drink_water_list_notification";
    public static final String KEY_DRINK_WATER_NOTIFICATION_EMPTY = "drink_water_list_notification_empty";
    public static final String KEY_QUANTITY_NOTIFICATION = "quantity_notification";
    public static final String KEY_INITIAL_ALARM_DRINK_WATER = "initial_alarm_drink_water";
    public static final String KEY_QUANTITY_DRINK_WATER = "quantity_drink_water";
    public static final String KEY_DRINK_WATER_VOLUME_SOUND = "drink_water_volume_sound";
    public static final String KEY_ENABLE_SOUND_WATER = "enable_sound_water";

    /**
     * ARGS_DISTANCE_TRAINING and ARGS_DISTANCE are both "distance", and ARGS_STEPS equals
     * FIELD_STEPS. A Bundle keeps one value per key, so putting both distance arguments into one
     * Bundle leaves only the second.
     */
    public static final String ARGS_STEPS = "steps";
    public static final String ARGS_CALORIES_WALK = "args_calories_walk";
    public static final String ARGS_CO2_WALK = "args_co2_walk";
    public static final String ARGS_DATE_IN_MILLIS_WALK = "args_date_in_millis_walk";
    public static final String ARGS_DISTANCE_WALK = "args_distance_walk";
    public static final String ARGS_DISTANCE_TRAINING = "distance";
    public static final String ARGS_DISTANCE_TRAINING_HISTORY = "distance_training_history";
    public static final String ARGS_TRAINING_COUNT = "args_training_count";
    public static final String ARGS_TIME_TRAINING = "time_training";
    public static final String ARGS_DATE_IN_MILLIS = "date_in_millis";
    public static final String ARGS_TIME_TRAINING_HISTORY = "time_training_history";
    public static final String ARGS_DRINK_WATER = "drink_water";
    public static final String ARGS_DISTANCE = "distance";
    public static final int DEFAULT_WALK_HISTORY = 0;

    /**
     * Readable labels with spaces, unlike the snake_case keys elsewhere. SHARE_HISTORY_STEPS
     * ("Share History Steps") and SHARE_WALK_HISTORY ("Share Steps History") are different
     * strings.
     */
    public static final String SHARE_STEPS = "Share Steps Today";
    public static final String SHARE_SHADOW_TRAINING = "Share Shadow Training";
    public static final String SHARE_HISTORY_STEPS = "Share History Steps";
    public static final String SHARE_TRAINING_HISTORY = "Share Training History";
    public static final String SHARE_TRAINING_INDOOR = "Share Training Indoor";
    public static final String SHARE_TRAINING_OUTDOOR = "Share Training Outdoor";
    public static final String SHARE_WALK_HISTORY = "Share Steps History";

    public static final int SPEED_UNIT_MS = 8;
    public static final int WEIGHT_UNIT_KILOGRAMS = 4;
    public static final int WEIGHT_UNIT_POUNDS = 5;
    public static final String KEY_GHOST_TRAINING = "ghost_training";

    public static final String KEY_GHOST_TRIGGER = "ghost_trigger";
    public static final String KEY_GHOST_HOW_TO_SHOWN = "key_ghost_howto_shown";
    public static final String KEY_FACEBOOK_TOKEN = "key_facebook_token";
    public static final String KEY_USERNAME_FACEBOOK = "username_facebook";
    public static final String KEY_VOICE_DISTANCE_TRIGGER = "voice_distance_trigger";
    public static final String KEY_VOICE_TIME_TRIGGER = "voice_feedback_timer";
    public static final String KEY_VOICE_FEEDBACK_ENABLED = "voice_feedback_enabled";
    public static final String KEY_VOICE_FEEDBACK_SHADOW_ENABLED = "voice_feedback_shadow_enabled";
    public static final String KEY_VOICE_FEEDBACK_CALORIES = "voice_feedback_calories";
    public static final String KEY_VOICE_FEEDBACK_DISTANCE = "voice_feedback_distance";
    public static final String KEY_VOICE_FEEDBACK_DURATION = "voice_feedback_duration";
    public static final String KEY_VOICE_FEEDBACK_SPEED = "voice_feedback_speed";
    public static final String KEY_VOICE_LANGUAGE = "voice_feedback_language";
    public static final String KEY_VOICE_PREFERRED_PACKAGE = "voice_preferred_package";


    public static final String KEY_DISTANCE_UNIT = "distance_unit";

    public static final String EXTRA_SHARE_TYPE = "count_steps";

    public static final String NOTIFY_OPTIONS_CHANGED = "com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED";
    public static final String NOTIFY_PREFERENCES_LOADED = "com.velnenor.androidapp.walkmate.action.NOTIFY_PREFERENCES_LOADED";
    public static final String NOTIFY_RESTORING_BACKUP = "com.velnenor.androidapp.walkmate.action.NOTIFY_RESTORING_BACKUP";

    public static final String WIDGET_START_STEP_COUNTER_REQUEST = "com.velnenor.androidapp.walkmate.widget.action.WIDGET_STEP_COUNTER_STATUS_SWITCH_ACTION";

    public static final String ACTION_WIDGET_REFRESH = "com.velnenor.androidapp.walkmate.action.ACTION_WIDGET_REFRESH";

    public static final String EXTRA_SETUP_GUIDE_MENU = "setup_guide_open_by_menu";
    /**
     * Extra keys are case-sensitive, and this value is upper case while the keys around it are
     * lower case.
     */
    public static final String EXTRA_VOLUME = "DRINK_WATER_VOLUME";
    public static final String EXTRA_MILLILITERS = "milliliters";

    /**
     * Menu.add takes the group ID and the item ID as separate arguments, so MENU_GROUP_GHOST and
     * MENU_ITEM_SHARE both being 150 do not clash. The seven group IDs are all different from each
     * other.
     */
    public static final int MENU_GROUP_COMMOM = 100;
    public static final int MENU_GROUP_DEBUG = 50;
    public static final int MENU_GROUP_CLASSIC = 90;
    public static final int MENU_GROUP_TRAINING = 80;
    public static final int MENU_GROUP_GHOST = 150;
    public static final int MENU_GROUP_MOVA = 800;
    public static final int MENU_GROUP_DRINKWATER = 81;

    /**
     * Eighteen item IDs, all different. A handler that switches on getItemId relies on that, so a
     * new item needs a value not already listed here.
     */
    public static final int MENU_ITEM_ELLIS = 250;
    public static final int MENU_ITEM_DEBUG_ALLOW_MOCK = 51;
    public static final int MENU_ITEM_SHARE = 150;
    public static final int MENU_ITEM_PLAYER = 200;
    public static final int MENU_ITEM_SHADOW_HISTORY = 160;
    public static final int MENU_ITEM_LICENSE = 106;
    public static final int MENU_ITEM_INFO = 101;
    public static final int MENU_ITEM_ALARM = 350;
    public static final int MENU_ITEM_CLASSIC_HISTORY = 450;
    public static final int MENU_ITEM_TRAINING_HISTORY = 550;
    public static final int MENU_ITEM_TRAINING_AUTO_PAUSE = 650;
    public static final int MENU_ITEM_MOVA_HOW_TO = 801;
    public static final int MENU_ITEM_HOW_TO = 151;
    public static final int MENU_ITEM_SETUP_GUIDE = 850;
    public static final int MENU_ITEM_DRINKWATER = 82;
    public static final int MENU_ITEM_DRINKWATER_SETTINGS = 83;
    public static final int MENU_ITEM_DELETE_TRAINING = 551;
    public static final int MENU_ITEM_TRAINING_COUNTDOWN = 750;

    /**
     * Unmodifiable, so set, add or remove on this shared list throws
     * UnsupportedOperationException. DEFAULT_AUTO_PAUSE_INDEX is 2, which is not one of these
     * entries. Read as an index, 2 selects 30000, so keep the two in step if the list is reordered
     * or shortened.
     */
    public static final List<Integer> AUTO_PAUSE_VALUES = Collections.unmodifiableList(Arrays.asList(-1, 15000, 30000));
    public static final int DEFAULT_AUTO_PAUSE_INDEX = 2;

    public static final String KEY_MOVA_ALARM_UP = "mova_alarm_up";
    /**
     * Both thresholds are 5 × 60 × 1000 = 300,000 ms. Because they are equal, comparing a duration
     * against either one gives the same outcome.
     */
    public static final long MOVA_FRAME_TIME_THRESHOLD = 5 * 60 * 1000;
    public static final long MOVA_BIG_FRAME_TIME_THRESHOLD = 5 * 60 * 1000;
    /**
     * 120 × 60 × 1000 = 7,200,000 ms, or two hours. The product is evaluated in int before
     * widening to long; it fits, but factors that exceed 2,147,483,647 would wrap around before
     * the widening.
     */
    public static final long MOVA_IDLE_LIMIT_TIME = 120 * 60 * 1000;
    public static final String KEY_MOVA_START_COUNTER_TIME = "mova_start_counter_time";
    public static final String KEY_MOVA_STOP_COUNTER_TIME = "mova_stop_counter_time";
    public static final String KEY_LAST_USED_PROGRAM = "last_used_program";
    public static final String KEY_MOVA_HOW_TO_SHOWN = "key_mova_howto_shown";
    public static final String KEY_MOVA_STATUS_SWITCH = "mova_status_switch";
    public static final String KEY_MOVA_STATUS_REMIND = "mova_status_remind";


    /**
     * 2000 / 250 = 8, which equals DEFAULT_MAXIMUM_GLASSES_WATER, and 4 glasses × 250 = 1000 per
     * bottle. All four are separate literals, so changing one does not adjust the others.
     */
    public static final int SUGGESTED_HYDRATION_VOLUME_PER_DAY = 2000;
    public static final int DEFAULT_WATER_GLASS_VOLUME = 250;
    public static final int DEFAULT_GLASS_PER_BOTTLE = 4;
    public static final int DEFAULT_MAXIMUM_GLASSES_WATER = 8;

    public static final String CATEGORY_SHARE = "category_share";
    public static final String SETTINGS_SETUP_ACTION = "Setup";
    public static final String SETTINGS_GENDER = "Gender";
    public static final String SETTINGS_HEIGHT = "Height";
    public static final String SETTINGS_WEIGHT = "Weight";
    public static final String SETTINGS_DRINK_WATER_ALERT = "Drink Water Alert";
    public static final String SHARE_ACTION = "Share";
    public static final String FACEBOOK_SHARE = "Facebook Share";
    public static final String FACEBOOK_CATEGORY = "Facebook";
    public static final String NETWORK_FACEBOOK = "com.facebook.katana";

    public static final String NOTIFY_FACEBOOK_LOGIN_SHARE = "com.velnenor.androidapp.walkmate.action.NOTIFY_FACEBOOK_LOGIN_SHARE";
    public static final String NOTIFY_FACEBOOK_LOGOUT = "com.velnenor.androidapp.walkmate.action.NOTIFY_FACEBOOK_LOGOUT";
    public static final String NOTIFY_FACEBOOK_SESSION_RESTORED = "com.velnenor.androidapp.walkmate.action.NOTIFY_FACEBOOK_SESSION_RESTORED";

    public static final String FACEBOOK_WM_ICON_SHARE = "https://static.example/phoneapp/walkmate21/ic_launcher.png";
    public static final String FACEBOOK_WM_OPERATOR_ICON_SHARE = "https://static.example/phoneapp/walkmate21/ic_launcher_vivo.png";

    public static final String EXTRA_TRAINING_SHARE = "extra_training_share";
    public static final String EXTRA_TRAINING_GHOST_SHARE = "extra_training_ghost_share";

    public static final String LINK_WALKMATE_GOOGLEPLAY = "https://play.google.com/store/apps";
    /**
     * The same text appears as a literal inside the action strings and the store link rather than
     * being built from this field, so editing it changes none of them.
     */
    public static final String PACKAGE_NAME = "com.velnenor.androidapp.walkmate";
    public static final String LINK_WALKMATE_GOOGLEPLAY_DEFINE = "https://play.google.com/store/apps/details?id=com.velnenor.androidapp.walkmate";

    public static final String SERVICE_VIVO_NUMBER_SMS_HEALTH_CALL = "4636";
    public static final String SERVICE_VIVO_NUMBER_SMS_NUTRITION = "4737";
    public static final String SERVICE_VIVO_NUMBER_SMS_MOVE = "5678";
    public static final String SERVICE_VIVO_NUMBER_SMS_DIET = "34382";
    public static final String SERVICE_VIVO_NUMBER = "*2933";

    public static final String VIVO_ACCESS_ACTION = "Access";
    public static final String VIVO_SMS_ACTION = "Sms";
    public static final String VIVO_CALL_ACTION = "Call";
    public static final String SERVICE_VIVO_SMS_HEALTH_CALL = "SONY_LS";
    public static final String SERVICE_VIVO_SMS_NUTRITION = "SONY_NU";
    public static final String SERVICE_VIVO_SMS_MOVE = "ATFC";
    public static final String SERVICE_VIVO_SMS_DIET = "SUN";

    public static final String KEY_CONTROL_BACK_PRESS = "control_back_press";

    public static final int VIVO_NOTIFICATION_NUTRITION = 2592;
    public static final int VIVO_NOTIFICATION_MOVE = 2593;
    public static final int VIVO_NOTIFICATION_HEALTH_CALL = 2594;
    public static final int VIVO_NOTIFICATION_DIET = 2596;

    public static final String EXTRA_VIVO_SERVICE = "dialog_vivo_service";
    public static final String EXTRA_ID_TITLE_SERVICE_VIVO = "id_title_service_vivo";
    public static final String EXTRA_URL_SERVICE_VIVO = "url_service_vivo";

    public static final String VIVO_MOVE = "http://vc.vivo.com.br/movlink";
    public static final String VIVO_MOVE_SERVICE_NAME = "Vivo Movimento";
    public static final String VIVO_PHARMACY_URL = "http://vc.vivo.com.br/apwmf";
    public static final String VIVO_FARMACIA_SERVICE_NAME = "Vivo Farmácia";
    public static final String VIVO_NUTRITION = "http://vc.vivo.com.br/nutrilink";
    public static final String VIVO_NUTRICAO_SERVICE_NAME = "Vivo Nutrição";
    public static final String VIVO_HEALTH_CALL = "http://vc.vivo.com.br/saudelink";
    public static final String VIVO_HEALTH_CALL_SERVICE_NAME = "Vivo Ligue Saúde";
    public static final String VIVO_MORE_HEALTHY = "http://vc.vivo.com.br/apwms";
    public static final String VIVO_MAIS_SAUDE_SERVICE_NAME = "Vivo Mais Saúde";
    public static final String VIVO_DIET = "http://vc.vivo.com.br/dietalink";
    public static final String VIVO_DIET_SERVICE_NAME = "Vivo Dieta";

    public final static String LIVEWARE_ACTION_ARE_YOU_THERE = "com.velnenor.androidapp.walkmate.action.are_you_there";
    /**
     * Unlike the action strings around it, this value carries no package prefix.
     */
    public final static String LIVEWARE_SMARTWATCH_CONNECTION_STATE_CHANGED = "smartwatch_connection_state";

    //todo remove this
    public final static String LIVEWARE_ACTION_REQUEST_TRAINING_UPDATE = "com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_REQUEST_TRAINING_UPDATE";
    public final static String LIVEWARE_ACTION_RESPONSE_TRAINING_UPDATE = "com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_RESPONSE_TRAINING_UPDATE";
    //end todo remove this

    public static final String START_MOVA_ALARM = "com.velnenor.androidapp.walkmate.action.START_MOVA_ALARM";

    public static final String LIVEWARE_ACTION_START_TRAINING_NO_CONFIRM = "com.velnenor.androidapp.walkmate.action.start_training_no_confirm";

    public static final String START_WATER_NOTIFICATION_ALARM = "com.velnenor.androidapp.walkmate.action.START_WATER_NOTIFICATION_ALARM";

    public static final String KEY_SMARTWATCH_TRAINING_LAST_VIEW = "smartwatch_training_last_view";
    public static final String KEY_SMARTWATCH_CLASSIC_LAST_VIEW = "smartwatch_classic_last_view";
    public static final String KEY_SMARTWATCH_GHOST_LAST_VIEW = "smartwatch_ghost_last_view";
    public static final String KEY_DEFAULT_PROGRAM_WATCH = "default_program_watch";
    public static final String KEY_DEFAULT_SHADOW_TRAINING_WATCH = "default_shadow_training_watch";


    public static final String EXTRA_DRINK_WATER_ADD = "add_drink_water";

    /**
     * Vibration pattern (off/on in milliseconds) of the watch when a program section goal is
     * reached; the same rhythm as the app's notification vibrations.
     */
    public static final long[] VIBRATION_PATTERN = {0, 300, 300, 300};

    /**
     * The only constructor, and it is private, so no instance can be created from outside the
     * class.
     */
    private Constants() {
    }
}
