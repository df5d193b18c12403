/*
 * Gathers the intent extra keys and action names used when training data is exchanged by
 * broadcast, along with the size of a dynamic area tile. The class is package-private, so only
 * code in this util package can read these values. NewmanWidget builds its action strings as
 * literals, so it does not depend on these values.
 */
package com.velnenor.androidapp.walkmate.liveware.util;

/**
 * Used for broadcasting messages. 
 * 
 */
class Constants {
    
    /**
     * Keys from here through LIVEWARE_EXTRA_COUNTER_STATUS name intent extras; the sender and the
     * receiver must use the same strings.
     */
    public static final String LIVEWARE_EXTRA_TRAINING_TIME = "liveware_extra_training_time";
    
    public static final String LIVEWARE_EXTRA_TRAINING_DISTANCE = "liveware_extra_training_distance";
    
    public static final String LIVEWARE_EXTRA_TRAINING_CALORIES = "liveware_extra_training_calories";
    
    public static final String LIVEWARE_EXTRA_COUNTER_STATUS_TEXT = "liveware_extra_counter_status_text";
    
    public static final String LIVEWARE_EXTRA_ACCENT_COLOR = "liveware_extra_accent_color";
    
    public static final String LIVEWARE_EXTRA_COUNTER_STATUS_TEXT_COLOR = "liveware_extra_counter_status_text_color";

    public static final String LIVEWARE_EXTRA_COUNTER_STATUS = "liveware_extra_counter_status";

    /**
     * Values from here on are broadcast action names, all under the app's action prefix, and they
     * must match exactly for an IntentFilter to catch them.
     */
    public static final String LIVEWARE_UPDATE_TRAINING_DATA = "com.velnenor.androidapp.walkmate.action.LIVEWARE_UPDATE_TRAINING_DATA";
    
    public static final String LIVEWARE_TRAINING_ENDED = "com.velnenor.androidapp.walkmate.action.LIVEWARE_TRAINING_ENDED";
    
    public static final String LIVEWARE_SWITCH_PRESSED = "com.velnenor.androidapp.walkmate.action.LIVEWARE_SWITCH_PRESSED";
    
    public static final String LIVEWARE_TRAINING_STARTED = "com.velnenor.androidapp.walkmate.action.LIVEWARE_TRAINING_STARTED";
    
    public static final String LIVEWARE_START_TRAINING_REQUEST = "com.velnenor.androidapp.walkmate.action.LIVEWARE_START_TRAINING_REQUEST";

    public static final String LIVEWARE_REQUEST_TRAINING_DATA_UPDATE = "com.velnenor.androidapp.walkmate.action.LIVEWARE_REQUEST_TRAINING_DATA_UPDATE";
    
    /**
     * The height of a dynamic area tile.
     */
    public static final int DYNAMIC_AREA_TILE_HEIGHT = 34;

    /**
     * The width of a dynamic area tile.
     */
    public static final int DYNAMIC_AREA_TILE_WIDTH = 43;
}
