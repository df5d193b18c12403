/*
 * Defines the path strings used as message paths and data item keys between the wearable and the
 * phone, grouped by feature. As interface fields they are implicitly public, static and final, so
 * they are compile-time constants. A receiver that matches incoming paths against these values
 * needs the exact same string, including case and any trailing slash.
 */
package com.velnenor.androidapp.walkmate.communicator;

/**
 * Contains the URIs for messages and data items sent between Wearable and Phone.
 */
public interface MessageAndDataKeys {

    //TrainingInfo
    /** Request to sync the training data.*/
    String REQUEST_TRAINING_DATA_URI = "/request/training/data";

    /** Result synchronization of training data finished.*/
    String RESULT_TRAINING_STATUS_URI = "/result/training/status";

    /** Sync the user preferences to Phone.*/
    String REQUEST_USER_PREFERENCE_SYNC = "/request/user/preference/sync";

    /** User preference synchronization was completed. */
    String RESULT_USER_PREFERENCE_SYNC = "/result/user/preference/sync";

    /** Synchronization information. */
    String USER_PREFERENCE_INFO = "/user/preference/info";

    //AllTrainingsInfo
    String RESULT_END_TRAINING_URI = "/result/training/end/";
    /**
     * Like the other keys here, its value must match exactly on both devices.
     */
    String RESULT_ALL_TRAININGS_URI = "/result/all/trainings/uri";
    /**
     * Has the same value as STEP_COUNTER_INFO_DATA_MAP, so a receiver matching on this path cannot
     * tell the two keys apart.
     */
    String TRAINING_INFO_DATA_MAP = "/step/info/data/map";
    String ALL_TRAININGS_INFO_DATA_MAP = "/all/trainings/info/data/map";
    String ALL_GHOST_RELATIONS_INFO_DATA_MAP = "/all/ghost/relations/info/data/map";
    String LAST_TRAININGS_INFO_DATA_MAP = "/last/trainings/info/data/map";
    /**
     * Ends in a slash, which is part of the value and must be included in any comparison.
     */
    String VIVO_CHIP_INFORMATION = "/vivo/chip/information/";
    /**
     * The trailing slash is part of the string, as with RESULT_END_TRAINING_URI.
     */
    String DELETE_TRAINING_WEARABLE = "/request/delete/training/";

    //RequestOpenWalkmateApp
    String REQUEST_OPEN_WALKMATE_ON_PHONE = "/request/open/walkmate/on/phone";

    //DownloadAllStepsPerMinute
    String REQUEST_SYNC_STEPS_PER_MINUTE = "/request/sync/steps/per/minute";
    String RESULT_STEPS_SYNC_COMPLETE = "/result/steps/sync/complete";
    /**
     * Shares the path style of DRINK_WATER_ARRAYLIST; the two keys differ only in their middle
     * segments.
     */
    String STEPS_PER_MINUTE_ARRAYLIST = "/steps/per/minute/arraylist";

    //DownloadAllDrinkWater
    String REQUEST_OPEN_DRINK_WATER_ON_PHONE = "/request/open/drink/water/on/phone";
    String REQUEST_SYNC_DRINK_WATER = "/request/sync/drink/water";
    String RESULT_WATER_SYNC_COMPLETE = "/result/water/sync/complete";
    String DRINK_WATER_ARRAYLIST = "/drink/water/arraylist";
    /**
     * Differs from DRINK_WATER_ARRAYLIST only in its last segment, so matching on a prefix such as
     * /drink/water would catch both.
     */
    String DRINK_WATER_INFO = "/drink/water/info";

    //RequestPhoneGps
    String RESULT_PHONE_GPS_SIGNAL_FOUND = "/phone/gps/signal/found";
    /**
     * One of four GPS result paths in this group; they share the /phone/gps prefix, while the
     * enable and cancel request paths below do not.
     */
    String RESULT_PHONE_GPS_PERMISSION_NOT_GRANTED = "/phone/gps/permission/not/granted";
    String RESULT_PHONE_GPS_WAITING_LOCATION = "/phone/gps/waiting/location";
    String RESULT_PHONE_GPS_DISABLED = "/phone/gps/disabled";
    String REQUEST_ENABLE_LOCATION_URI = "/enable/location";
    String REQUEST_CANCEL_SEARCH_LOCATION_URI = "/cancel/search/location";

    //AlarmHandler
    String REQUEST_ON_OFF_STEP_COUNTER_URI = "/request/steps/onoff/";

    //RequestSteps
    String REQUEST_STEPS_STATUS_URI = "/request/steps/status";
    String RESULT_STEPS_STATUS_URI = "/result/steps/status";
    /**
     * Has the same value as TRAINING_INFO_DATA_MAP, so data sent under either key lands on the
     * same path.
     */
    String STEP_COUNTER_INFO_DATA_MAP = "/step/info/data/map";

    //Request data info
    String RESULT_LAST_DATA_STATUS_URI = "/result/last/data/status/uri";
    String LAST_PROGRAMS_INFO_DATA_MAP = "/last/programs/info/data/map";
    /**
     * Differs from the other keys in this group by having no trailing uri or data map segment.
     */
    String PROGRAM_GOAL_COMPLETION_STATUS = "/program/goal/completion/status";
}
