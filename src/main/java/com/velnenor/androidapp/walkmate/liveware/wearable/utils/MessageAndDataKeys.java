/*
 * Defines the path-shaped string keys under which phone and wear messages and data items are sent
 * and matched. As interface fields they are implicitly public static final constants. Most keys
 * have no trailing slash, but a few do.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.utils;

/**
 * Message keys for the communication between phone and wear
 *
 */
public interface MessageAndDataKeys {

    String ALL_TRAININGS_INFO_DATA_MAP = "/all/trainings/info/data/map";
    String REQUEST_SYNC_STEPS_PER_MINUTE = "/request/sync/steps/per/minute";
    String STEPS_PER_MINUTE_ARRAYLIST = "/steps/per/minute/arraylist";

    String REQUEST_STEPS_STATUS_URI = "/request/steps/status";//for step counter on/off
    String RESULT_STEPS_STATUS_URI = "/result/steps/status";//for step counter on/off
    String REQUEST_CANCEL_SEARCH_LOCATION_URI = "/cancel/search/location";

    String RESULT_TRAINING_STATUS_URI = "/result/training/status";
    /**
     * This key ends with a slash, as do REQUEST_ON_OFF_STEP_COUNTER_URI, DELETE_TRAINING_WEARABLE
     * and VIVO_CHIP_INFORMATION, so any code that compares or builds these paths must keep the
     * slash.
     */
    String RESULT_END_TRAINING_URI = "/result/training/end/";
    String REQUEST_ON_OFF_STEP_COUNTER_URI = "/request/steps/onoff/";
    String REQUEST_TRAINING_DATA_URI = "/request/training/data";
    String DELETE_TRAINING_WEARABLE = "/request/delete/training/";
    String RESULT_ALL_TRAININGS_URI = "/result/all/trainings/uri";
    String REQUEST_USER_PREFERENCE_SYNC = "/request/user/preference/sync";

    String REQUEST_ENABLE_LOCATION_URI = "/enable/location";

    String REQUEST_OPEN_DRINK_WATER_ON_PHONE = "/request/open/drink/water/on/phone";//open drink
                                                                                    // water screen
                                                                                    // on phone
    String REQUEST_OPEN_WALKMATE_ON_PHONE = "/request/open/walkmate/on/phone";//open training
                                                                              // screen on phone
    String RESULT_USER_PREFERENCE_SYNC = "/result/user/preference/sync";
    String STEP_COUNTER_INFO_DATA_MAP = "/step/info/data/map";

    /**
     * Holds the same string as STEP_COUNTER_INFO_DATA_MAP, so the two compare equal and cannot be
     * told apart by path.
     */
    String TRAINING_INFO_DATA_MAP = "/step/info/data/map";

    String REQUEST_SYNC_DRINK_WATER = "/request/sync/drink/water";
    /**
     * SyncStepsWithPhoneTask sends this key with null data after each steps sync finishes.
     */
    String RESULT_STEPS_SYNC_COMPLETE = "/result/steps/sync/complete";
    String RESULT_PHONE_GPS_WAITING_LOCATION = "/phone/gps/waiting/location";
    String RESULT_PHONE_GPS_SIGNAL_FOUND = "/phone/gps/signal/found";
    String RESULT_PHONE_GPS_SIGNAL_NOT_FOUND = "/phone/gps/signal/not/found";
    String RESULT_PHONE_GPS_DISABLED = "/phone/gps/disabled";

    String RESULT_WATER_SYNC_COMPLETE = "/result/water/sync/complete";
    String RESULT_LAST_DATA_STATUS_URI = "/result/last/data/status/uri";

    String ALL_GHOST_RELATIONS_INFO_DATA_MAP = "/all/ghost/relations/info/data/map";
    String PROGRAM_GOAL_COMPLETION_STATUS = "/program/goal/completion/status";

    String LAST_PROGRAMS_INFO_DATA_MAP = "/last/programs/info/data/map";
    String LAST_TRAININGS_INFO_DATA_MAP = "/last/trainings/info/data/map";
    String USER_PREFERENCE_INFO = "/user/preference/info";

    String VIVO_CHIP_INFORMATION = "/vivo/chip/information/";
    String DRINK_WATER_INFO = "/drink/water/info";
    String DRINK_WATER_ARRAYLIST = "/drink/water/arraylist";
}
