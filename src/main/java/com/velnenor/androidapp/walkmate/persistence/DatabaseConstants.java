/*
 * Holds shared database constants: a marker for an unset ID, SQL fragments for building selection
 * and ordering clauses, a row limit, and the column names used for trainings, training sections
 * and intervals. Interface fields are implicitly public, static and final, so callers read them
 * directly without any instance.
 */
package com.velnenor.androidapp.walkmate.persistence;

/**
 * Database constants.
 */
public interface DatabaseConstants {

    /**
     * Marker value for an ID that has not been set.
     */
    public final static int UNDEFINED_DATABASE_ID = -1;

    /**
     * These fragments are meant to be joined to column names. For example, FIELD_TRAINING_ID +
     * SELECT_WHERE_APPEND_CLAUSE gives "fk_training_id = ?". Two such terms joined with
     * SELECT_WHERE_AND_CLAUSE give "fk_training_id = ? AND training_date = ?". Appending
     * DESCENDANT_ORDER_BY to a column gives "training_date DESC". The leading spaces keep the
     * joined pieces apart, so they must stay.
     */
    public final static String SELECT_WHERE_AND_CLAUSE = " AND ";
    public final static String SELECT_WHERE_APPEND_CLAUSE = " = ?";
    public final static String DESCENDANT_ORDER_BY = " DESC";
    public final static String ASCENDANT_ORDER_BY = " ASC";

    public final static int LIMIT_TEN = 10;

    /**
     * Column names of training records, including the geotag, program and ghost-training fields.
     * Changing a value changes the column name the code refers to, so it must match the existing
     * schema.
     */
    public final static String FIELD_TRAINING_ID = "fk_training_id";
    public final static String FIELD_TRAINING_DATE = "training_date";
    public final static String FIELD_TRAINING_DISTANCE = "training_distance";
    public final static String FIELD_TRAINING_DURATION = "training_duration";
    public final static String FIELD_TRAINING_CALORIES = "training_calories_burned";
    public final static String FIELD_TRAINING_PROGRAM_ID = "training_program_id";
    public final static String FIELD_TRAINING_LABEL = "training_label";
    public final static String FIELD_TRAINING_GOAL_COMPLETION = "training_goal_completion";
    public final static String FIELD_TRAINING_PHONE_ID = "training_phone_id";
    public final static String FIELD_TRAINING_PAUSED_TIME = "training_paused_time";
    public final static String FIELD_TRAINING_START_GEOTAG_TYPE_VALUE =
            "training_start_geotag_type_value";
    public final static String FIELD_TRAINING_END_GEOTAG_VALUE = "training_end_geotag";
    public final static String FIELD_TRAINING_START_GEOTAG_VALUE = "training_start_geotag";
    public final static String FIELD_TRAINING_END_GEOTAG_TYPE_VALUE = "training_end_geotag_type";
    public final static String FIELD_TRAINING_GEO_POINTS = "training_geo_points";
    public final static String FIELD_TRAINING_PROGRAM_GENERATED = "training_program_generated";
    public final static String FIELD_TRAINING_PROGRAM_NAME = "training_program_name";
    public final static String FIELD_TRAINING_PROGRAM_SELECTABLE = "training_program_selectable";
    public final static String FIELD_TRACKED_WORKOUT = "tracked_workout";
    public final static String FIELD_GHOST_TRAINING_ID = "fk_ghost_training_id";
    public final static String FIELD_TRAINING_PROGRAM_PHONE_ID = "training_program_phone_id";

    /**
     * Column names of training sections: number, position, time, distance, program ID and
     * completion flag.
     */
    public final static String FIELD_SECTION_NUMBER = "training_section_number";
    public final static String FIELD_SECTION_LATITUDE = "training_section_latitude";
    public final static String FIELD_SECTION_LONGITUDE = "training_section_longitude";
    public final static String FIELD_SECTION_TIME = "training_section_time";
    public final static String FIELD_SECTION_DISTANCE = "training_section_distance";
    public final static String FIELD_SECTION_PROGRAM_ID = "training_section_program_id";
    public final static String FIELD_SECTION_COMPLETED = "training_section_completed";

    /**
     * Column names of training intervals: type, value, pace and distance.
     */
    public final static String FIELD_TRAINING_INTERVAL_TYPE = "training_interval_type";
    public final static String FIELD_TRAINING_INTERVAL_VALUE = "training_interval_value";
    public final static String FIELD_TRAINING_INTERVAL_PACE = "training_interval_pace";
    public final static String FIELD_TRAINING_INTERVAL_DISTANCE_VALUE =
            "training_interval_distance";
}
