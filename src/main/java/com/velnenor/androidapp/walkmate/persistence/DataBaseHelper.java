package com.velnenor.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.androidapp.walkmate.backup.BackupHelper;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Standard;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the helper class for dealing with the data base, used to read and write data into the local data bases.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * File name of the local database; the old preferences migration below locates its file
     * separately under shared_prefs.
     */
    public static final String DATABASE_NAME = "walkmate.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing databases. The switch there
     * must then gain a case for the previous version, because the default branch migrates nothing.
     */
    private static final int ACTUAL_DB_VERSION = 8;
    /**
     * Databases older than this are dropped and recreated empty instead of migrated.
     */
    private static final int OLD_SUPPORTED_DB_VERSION = 6;

    /**
     * Single shared helper, so every caller uses the same SQLiteOpenHelper and its open
     * connection.
     */
    private static DataBaseHelper sInstance;

    /**
     * This is the constructor for the DataBaseHelper class used to create or open an already existing local data base.
     *
     * @param context context calling the constructor.
     */
    private DataBaseHelper(Context context) {
        // Opening with ACTUAL_DB_VERSION makes the framework choose between onCreate and onUpgrade
        // by comparing it with the version stored in the file.
        super(context, DATABASE_NAME, null, ACTUAL_DB_VERSION);
    }

    /**
     * This is the method used to retrieve the DataBaseHelper instance.
     *
     * @param context context calling the method.
     * @return the DataBaseHelper instance.
     */
    public static synchronized DataBaseHelper prepare(Context context) {
        // Created only on first use. Later calls return the same helper whatever context they
        // pass.
        if (sInstance == null) {
            sInstance = new DataBaseHelper(context);
        }
        return sInstance;
    }

    /**
     * This is the method used to close the current instance of the DataBaseHelper class and create a new one.
     *
     * @param context context calling the method.
     * @return the newly generated DataBaseHelper instance.
     */
    static synchronized DataBaseHelper refreshDB(Context context) {
        // Precondition: prepare must have run first, since sInstance is used here without a null
        // check. The old helper is closed before a new one is built.
        sInstance.close();
        sInstance = null;
        return prepare(context);
    }

    /**
     * This is the method called when creating a data base (calls the createTables method).
     *
     * @param db the data base being used.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * This is the method called when upgrading a data base.
     * It includes the logic used depending on the old data base's version.
     *
     * @param db the data base being used.
     * @param oldVersion the old version of the data base.
     * @param newVersion the new version of the data base.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raised before either branch runs, so it is set for both the drop-and-recreate path and
        // the migration path.
        ApplicationData.setIsDBUpdating(true);
        // Below version 6 all stored data is discarded.
        if (oldVersion < OLD_SUPPORTED_DB_VERSION) {
            // Not supported, drop everything and recreate
            dropTables(db);
            createTables(db);
        } else {
            // SQLiteOpenHelper only calls this when the stored version is lower, so with version 8
            // only 6 and 7 can reach the switch. Both run the same migration, and per-version
            // differences are handled inside it through db.getVersion().
            switch (oldVersion) {
                case OLD_SUPPORTED_DB_VERSION:
                    // fall
                case 7:
                    // Tables are migrated before preferences. upgradeClassicData writes the daily
                    // goal and stride preferences while reading the old tables.
                    upgradeTables(db);
                    upgradeSharedPreferences();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This method deals with the shared preferences of OLD_SUPPORTED_DB_VERSION.
     * It migrates the shared preferences of the inputted version with the SharedPreferencesHelper implementation
     * of the preferences from the future version.
     */
    private void upgradeSharedPreferences() {
        // The old values live in a separate preferences file named "update_preferences". Missing
        // keys fall back to the defaults given in each call.
        Context ctx = ApplicationData.getAppContext();
        SharedPreferences oldPrefs = ctx.getSharedPreferences("update_preferences", ctx.MODE_PRIVATE);
        SharedPreferencesHelper newPrefs = ApplicationData.getPreferences();

        newPrefs.setVUIStatus(oldPrefs.getBoolean("voice_feedback_enabled", false));
        newPrefs.setVUITimeTrigger(oldPrefs.getInt("voice_feedback_timer", 3));
        // The stored value is scaled by 1000, so the default 1 becomes 1000 and 1.5 becomes 1500.
        newPrefs.setVUIDistanceTrigger(oldPrefs.getFloat("distance_voice_feedback", 1) * 1000);

        boolean vuiDistanceEnabled = oldPrefs.getBoolean("voice_feedback_distance", false);
        boolean vuiCaloriesEnabled = oldPrefs.getBoolean("voice_feedback_calories", false);
        boolean vuiSpeedEnabled = oldPrefs.getBoolean("voice_feedback_speed", false);
        boolean vuiDurationEnabled = oldPrefs.getBoolean("voice_feedback_duration", false);
        // The array order is calories, distance, duration, speed. This is not the order the flags
        // are read in, and setVUIInformation depends on it.
        newPrefs.setVUIInformation(new boolean[]{vuiCaloriesEnabled, vuiDistanceEnabled, vuiDurationEnabled, vuiSpeedEnabled});

        int distUnit = oldPrefs.getInt("distance_unit", 0);
        int massUnit = oldPrefs.getInt("mass_unit", 4);
        // Only the exact pair distance unit 1 and mass unit 5 selects measure system 1. Mixed
        // pairs and the defaults (0 and 4) all give 0.
        if (distUnit == 1 && massUnit == 5) {
            newPrefs.setMeasureSystem(1);
        } else {
            newPrefs.setMeasureSystem(0);
        }
        newPrefs.setWeight(oldPrefs.getFloat("user_weight", 60));

        newPrefs.setStartScheduleStatus(oldPrefs.getBoolean("schedule_start_counter", false));
        newPrefs.setStartScheduleValue(oldPrefs.getString("schedule_start_counter_time", "00:00"));

        newPrefs.setStopScheduleStatus(oldPrefs.getBoolean("schedule_stop_counter", false));
        newPrefs.setStopScheduleValue(oldPrefs.getString("schedule_stop_counter_time", "00:00"));

        // A missing key passes -1 to getAutoPauseIndex.
        newPrefs.setAutoPause(BackupHelper.getAutoPauseIndex(oldPrefs.getInt("auto_pause", -1)));
        // The old preferences are emptied and committed synchronously before the file is deleted.
        // If the delete below fails, the file left behind holds no keys.
        oldPrefs.edit().clear().commit();

        StringBuilder path = new StringBuilder(ctx.getFilesDir().toString());
        // Builds the path from the files directory by replacing its last segment, e.g.
        // "<app>/files" becomes "<app>/shared_prefs/update_preferences.xml".
        path = path.delete(path.lastIndexOf("/"), path.length()).append("/shared_prefs/update_preferences.xml");
        File oldPrefsFile = new File(path.toString());

        // A failed delete is only logged, and the upgrade carries on.
        if (oldPrefsFile.exists() && oldPrefsFile.canWrite()) {
            if (!oldPrefsFile.delete()) {
                Logger.LOGW(this.getClass().getName(), "Failed to delete file: " + oldPrefsFile);
            }
        }
    }

    /**
     * This method deals with the data base tables.
     * It migrates the data from the tables of the inputted version, with the data bases tables from the
     * future version.
     *
     * @param db the data base being used.
     */
    public void upgradeTables(SQLiteDatabase db) {
        // Programs must be migrated before trainings, because trainings from version 6 rebuild
        // their sections from the returned program map.
        upgradeClassicData(db);
        Map<Long, Program> programsMap = upgradeProgramData(db);
        upgradeTrainingData(db, programsMap);
    }

    /**
     * This method creates the table of the data base used to store all the daily data of every user day of activity.
     *
     * @param db the data base being used.
     */
    private void createDailyDataTable(SQLiteDatabase db) {
        // Create the daily data table if it was not already created in a previous call of the method
        db.execSQL("CREATE TABLE IF NOT EXISTS walkmate_daily_data (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "date NUMERIC,"
                + "steps INTEGER, "
                + "activity_time NUMBER DEFAULT 0, "
                + "training_distance NUMBER DEFAULT 0, "
                + "goal INTEGER, "
                + "water_ml INTEGER, "
                + "water_daily_goal_ml NUMBER DEFAULT 0, "
                + "water_extra_cup_ml NUMBER DEFAULT 0 "
                + ");");
    }

    /**
     * This method creates the tables of the data base used to store all the data from past training sessions
     * of every user, along with the data representing the sections associated to said training sessions.
     *
     * @param db the data base being used.
     */
    private void createTrainingDataTable(SQLiteDatabase db) {
        // Create the training data table if it was not already created in a previous call of the method
        db.execSQL("CREATE TABLE IF NOT EXISTS walkmate_training_data ( _id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "training_program_id INTEGER NULL,"
                + "training_label TEXT, "
                + "training_start_geotag TEXT, "
                + "training_end_geotag TEXT, "
                + "training_end_geotag_type TEXT, "
                + "training_start_geotag_type_value TEXT, "
                + "training_date NUMBER, "
                + "training_duration NUMBER, "
                + "training_calories_burned NUMBER, "
                + "training_distance NUMBER, "
                + "training_paused_time NUMBER, "
                + "training_goal_completion NUMBER DEFAULT 0,"
                + "tracked_workout INTEGER DEFAULT 0,"
                + "training_geo_points BLOB, "
                + "training_heartbeat_marks BLOB, "
                + " FOREIGN KEY (training_program_id) REFERENCES walkmate_training_programs(_id));");

        // training sections table within training data
        db.execSQL("CREATE TABLE IF NOT EXISTS walkmate_training_sections ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fk_training_id INTEGER NOT NULL, "
                + "training_section_distance NUMBER DEFAULT 0,"
                + "training_section_time" + " NUMBER DEFAULT 0, "
                + "training_section_latitude NUMBER DEFAULT 0, "
                + "training_section_longitude NUMBER DEFAULT 0, "
                + "training_section_number INT DEFAULT 0, "
                + "FOREIGN KEY(fk_training_id) REFERENCES "
                + "walkmate_training_data(_id));");
    }

    /**
     * This method creates the table of the data base used to store the relation between training sessions and
     * ghost training sessions associated to other training sessions.
     *
     * @param db the data base being used.
     */
    private void createShadowRelationTable(SQLiteDatabase db) {
        // table to store relation between training and ghost training
        db.execSQL("CREATE TABLE IF NOT EXISTS walkmate_table_training_ghost_relation("
                + "fk_training_id INTEGER NOT NULL, "
                + "fk_ghost_training_id INTEGER NOT NULL,"
                + " FOREIGN KEY(fk_training_id) REFERENCES "
                + "walkmate_training_data(_id) ON DELETE CASCADE,"
                + " FOREIGN KEY(fk_ghost_training_id) REFERENCES "
                + "walkmate_training_data(_id));");
    }

    /**
     * This method creates the tables of the data base used to store the training programs used by every user,
     * along with the data representing their sections.
     *
     * @param db the data base being used.
     */
    private void createProgramTable(SQLiteDatabase db) {
        // tables to manage the training program
        db.execSQL("CREATE TABLE IF NOT EXISTS walkmate_training_programs ( _id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, training_program_name"
                + " TEXT, training_program_selectable INTEGER DEFAULT 1, "
                + "training_program_generated INTEGER DEFAULT 0);");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "walkmate_training_programs_sections"
                + "( _id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "training_program_id INTEGER NOT NULL, "
                + "training_interval_type NUMERIC NOT NULL, "
                + "training_interval_pace NUMERIC NOT NULL, "
                + "training_interval_distance NUMERIC NOT NULL, "
                + "training_interval_value NUMERIC NOT NULL, "
                + " FOREIGN KEY(training_program_id) REFERENCES "
                + "walkmate_training_programs(_id));");
    }

    /**
     * This method migrates the normal Walkmate data tables of OLD_SUPPORTED_DB_VERSION.
     *
     * @param db the data base being used.
     */
    private void upgradeClassicData(SQLiteDatabase db) {
        // Only version 6 rows carry a goal. In that case the last row read decides the goal
        // preference; otherwise 10000 is kept.
        int goal = Constants.DEFAULT_DAILY_GOAL; // Default goal in case there is no stored goal
        String[] columns = {"*"};
        Calendar calendar = GregorianCalendar.getInstance();
        List<Standard> standardData = new ArrayList<>();

        // Get the old data
        Cursor cursor = db.query("walkmate_daily_data", columns, null, null, null, null, null);
        // Every old row is copied into memory first, because the source table is dropped before
        // the rows are written back.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int steps = getInt(cursor, "steps");
                float time = getFloat(cursor, "activity_time");
                float distance;

                // use year, month and day tag instead
                if (db.getVersion() == OLD_SUPPORTED_DB_VERSION) {
                    int year = getInt(cursor, "year");
                    int month = getInt(cursor, "month");
                    int day = getInt(cursor, "day");
                    distance = getFloat(cursor, "distance");
                    goal = getInt(cursor, "daily_goal");

                    // use calendar object to convert
                    calendar.clear();
                    calendar.set(Calendar.YEAR, year);
                    // The stored month goes into Calendar.MONTH as is, and that field counts
                    // January as 0.
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                } else {
                    // extract date tag in millis and distance
                    calendar.setTimeInMillis(getLong(cursor, "date"));
                    distance = getFloat(cursor, "training_distance");
                }
                // Activity time is scaled by 1000, e.g. 90 becomes 90000.
                Standard standard = new Standard(calendar.getTimeInMillis(), steps, time * 1000, distance, goal);
                standardData.add(standard);
            }
            cursor.close();
        }

        ApplicationData.getPreferences().setDailyGoalValue(goal);
        // Goal type is 1 exactly when the goal is 10000, and 0 for any other value.
        ApplicationData.getPreferences().setDailyGoalType(goal == Constants.DEFAULT_DAILY_GOAL ? 1 : 0);

        // obtain the average step size if is the older version
        if (db.getVersion() == OLD_SUPPORTED_DB_VERSION) {
            // The aggregate always returns one row. An empty samples table gives NULL, which reads
            // as 0.
            cursor = db.rawQuery("SELECT (SUM(step_size)/COUNT(step_size)) as avg_step FROM walkmate_steps_samples",
                    null);
            if (cursor != null) {
                cursor.moveToFirst();
                // Only whether the average is non-zero matters here. The value itself is not
                // passed on.
                if (getFloat(cursor, "avg_step") != 0) {
                    ApplicationData.getPreferences().setUserAverageStrideLength();
                }
                cursor.close();
            }
        }

        // Start migrating data into the new tables
        db.execSQL("DROP TABLE IF EXISTS walkmate_daily_data");
        db.execSQL("DROP TABLE IF EXISTS walkmate_steps_samples");

        // The water columns of the recreated table are left at their defaults for migrated rows.
        createDailyDataTable(db);

        for (Standard data : standardData) {
            ContentValues newRow = new ContentValues();
            newRow.put("date", data.getDate());
            newRow.put("steps", data.getSteps());
            newRow.put("activity_time", data.getActivityTime());
            newRow.put("training_distance", data.getDistance());
            newRow.put("goal", data.getGoal());
            // A failing insert throws. Because onUpgrade runs inside the framework's transaction,
            // this aborts the whole upgrade.
            db.insertOrThrow("walkmate_daily_data", null, newRow);
        }
        standardData.clear();
    }

    /**
     * This method migrates the past training session Walkmate data tables of OLD_SUPPORTED_DB_VERSION.
     *
     * @param db the data base being used.
     * @param programsMap the map of the migrated training programs' data associated to their keys.
     */
    private void upgradeTrainingData(SQLiteDatabase db, Map<Long, Program> programsMap) {
        List<Training> trainingList = new ArrayList<>();
        Map<Long, Integer> trackedWorkouts = new HashMap<>();
        String[] columns = {"*"};

        // Get the old data
        Cursor cursor = db.query("walkmate_training_data", columns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Training t = new Training();
                t.setTrainingId(getLong(cursor, "_id"));
                // A NULL program id reads as 0. Trainings without a program are recognised below
                // by the value -1.
                t.setTrainingProgramId(getLong(cursor, "training_program_id"));
                t.setTrainingLabel(getString(cursor, "training_label"));
                t.setTrainingDate(getLong(cursor, "training_date"));
                t.setTrainingDuration(getLong(cursor, "training_duration"));
                t.setCaloriesBurned(getFloat(cursor, "training_calories_burned"));
                t.setGoalCompletion(getFloat(cursor, "training_goal_completion"));
                t.setHeartBeatsValues(getBlob(cursor, "training_heartbeat_marks"));

                if (db.getVersion() == OLD_SUPPORTED_DB_VERSION) {
                    t.setTotalDistance(getFloat(cursor, "distance"));
                    t.setInstantSpeedValues(getBlob(cursor, "training_speed_marks"));
                    // Version 6 stores speed marks and no geo points, so points are derived from
                    // the speeds.
                    t.transformSpeedInPoints();
                } else {
                    t.setTotalDistance(getFloat(cursor, "training_distance"));
                    t.setTotalPausedTime(getLong(cursor, "training_paused_time"));
                    t.setTrackedWorkout(getInt(cursor, "tracked_workout"));
                    trackedWorkouts.put(t.getTrainingId(), getInt(cursor, "tracked_workout"));
                    // A geo points blob that cannot be deserialized is only printed. The training
                    // is still migrated without those points.
                    try {
                        t.setTrainingGeoPoints(getBlob(cursor, "training_geo_points"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                trainingList.add(t);
            }
            cursor.close();
        }

        if (db.getVersion() == OLD_SUPPORTED_DB_VERSION) {
            // create sections iterating old training laps
            for (Training t : trainingList) {
                // Free trainings take their sections from the old laps; program trainings rebuild
                // theirs from the program.
                if (t.getProgramId() == -1) {
                    float totalDistance = 0f;
                    long totalTime = 0;
                    // Get training laps
                    Cursor c = db.query("walkmate_training_laps", columns,
                            "fk_training_id = " + t.getTrainingId(), null, null, null, "_id ASC");
                    ArrayList<Training.Section> sections = new ArrayList<>();
                    int sectionOrder = 0;
                    while (c.moveToNext()) {
                        Training.Section section = new Training.Section();

                        // Sections store running totals, not per-lap values. Laps of 500 and 400
                        // give sections at 500 and 900.
                        totalDistance += getFloat(c, "training_lap_distance");
                        totalTime += getLong(c, "training_lap_time");

                        section.setDistance(totalDistance);
                        section.setTime(totalTime);
                        section.setSectionNumber(sectionOrder);
                        sections.add(section);
                        sectionOrder++;
                    }
                    c.close();

                    t.addAllSections(sections);
                } else {
                    // Any sections already on the training are discarded before rebuilding from
                    // the program.
                    t.getTrainingSections().clear();

                    long totalTime = t.getTrainingDuration();
                    float totalDistance = t.getTotalDistance();
                    Program program = programsMap.get(t.getProgramId());

                    // A program id missing from the map leaves the training with no sections.
                    if (program != null) {
                        for (ProgramSection section : program.getSections()) {
                            Training.Section tSection = new Training.Section();

                            switch (section.getType()) {
                            case 0: // distance section
                                // Once the remaining distance is used up, later distance sections
                                // are skipped and not added.
                                if (totalDistance <= 0f) {
                                    continue;
                                }

                                // Each section is clamped to what is left. With a total of 2500
                                // and three targets of 1000, the sections get 1000, 1000 and 500.
                                if (totalDistance - section.getTargetDistance() >= 0) {
                                    tSection.setDistance(section.getTargetDistance());
                                } else {
                                    tSection.setDistance(totalDistance);
                                }

                                // Multiplying by 100 and dividing by 100 leaves a plain fraction.
                                // A section of 500 of 2500 gets 0.2 of the training duration.
                                float percentageD = (tSection.getDistance() * 100f / t.getTotalDistance() / 100f);
                                tSection.setTime((long) (t.getTrainingDuration() * percentageD));

                                // The full target is subtracted even when clamped, so the
                                // remainder can go negative and stop later sections.
                                totalDistance -= section.getTargetDistance();
                                break;
                            case 1: // time section
                                if (totalTime <= 0L) {
                                    continue;
                                }

                                // Same clamping by time: a duration of 25 against three targets of
                                // 10 gives 10, 10 and 5.
                                if (totalTime - section.getTargetTime() >= 0) {
                                    tSection.setTime(section.getTargetTime());
                                } else {
                                    tSection.setTime(totalTime);
                                }

                                float percentageT = (tSection.getTime() * 100f / t.getTrainingDuration() / 100f);
                                // Distance takes the share of total distance matching the time
                                // fraction, truncated to a whole number by the cast.
                                tSection.setDistance((long) (t.getTotalDistance() * percentageT));

                                totalTime -= section.getTargetTime();
                                break;
                            default:
                                // An unknown type still falls through to addSection, adding a
                                // section with no values set.
                                Logger.LOGW(getClass().getName(), "Invalid Switch Type");
                                break;
                            }

                            t.addSection(tSection);
                        }
                    }
                }
            }
        }

        // Migrate the data into the correct tables
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_data");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_laps");
        // The sections table is not dropped, so with IF NOT EXISTS rows of a version 7 database
        // remain as they were.
        createTrainingDataTable(db);

        for (Training t : trainingList) {
            ContentValues values = new ContentValues();
            // The original _id is kept, so the sections and ghost relations stored under it still
            // point at this training.
            values.put("_id", t.getTrainingId());
            values.put("training_geo_points", t.getTrainingGeoPointsArrayAsBytes());
            values.put("training_heartbeat_marks", t.getHeartbeatArrayAsBytes());
            values.put("training_label", t.getTrainingLabel());
            values.put("training_duration", t.getTrainingDuration());
            values.put("training_paused_time", t.getTotalPausedTime());
            values.put("training_calories_burned", t.getCaloriesBurned());
            values.put("training_date", t.getTrainingDate());
            values.put("training_distance", t.getTotalDistance());
            values.put("training_goal_completion", t.getGoalCompletion());
            // The program id is written back unchanged. It still matches because programs keep
            // their original _id in upgradeProgramData.
            values.put("training_program_id", t.getProgramId());
            Integer tracked = trackedWorkouts.get(t.getTrainingId());
            values.put("tracked_workout", tracked != null ? tracked : 0);
            values.put("training_end_geotag_type", t.getEndGeoTagType());
            values.put("training_start_geotag_type_value", t.getStartGeoTagType());
            values.put("training_start_geotag", t.getStartGeoTag());
            values.put("training_end_geotag", t.getEndGeoTagType());

            // Unlike the daily data, a failed insert here returns -1 and is not checked.
            db.insert("walkmate_training_data", null, values);

            // Sections are written only when they were rebuilt from a version 6 source above.
            if (db.getVersion() == OLD_SUPPORTED_DB_VERSION) {
                for (Training.Section section : t.getTrainingSections()) {
                    ContentValues values1 = new ContentValues();

                    values1.put("fk_training_id", t.getTrainingId());
                    values1.put("training_section_distance", section.getDistance());
                    values1.put("training_section_time", section.getTime());
                    values1.put("training_section_latitude", section.getLatitude());
                    values1.put("training_section_longitude", section.getLongitude());
                    values1.put("training_section_number", section.getSectionNumber());

                    db.insert("walkmate_training_sections", null, values1);
                }
            }
        }

        trainingList.clear();
    }

    /**
     * This method migrates the training programs Walkmate data tables of OLD_SUPPORTED_DB_VERSION.
     *
     * @param db the data base being used.
     * @return the map of the migrated training programs' data associated to their keys.
     */
    private Map<Long, Program> upgradeProgramData(SQLiteDatabase db) {
        HashMap<Long, Program> programsMap = new HashMap<>();
        List<Program> programsList = new ArrayList<>();
        String[] columns = {"*"};

        // Get the old data
        Cursor cursor = db.query("walkmate_training_programs", columns, null, null, null, null, null);

        // The finally block closes whichever cursor was last opened if reading throws partway.
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Program p = new Program();
                    p.setId(getLong(cursor, "_id"));
                    p.setName(getString(cursor, "training_program_name"));
                    p.setSelectable(getInt(cursor, "training_program_selectable") != 0);

                    programsList.add(p);
                }
                cursor.close();
            }

            // Version 6 keeps sections in the intervals table with a level instead of a pace. Each
            // known level maps to a fixed pace.
            if (db.getVersion() == OLD_SUPPORTED_DB_VERSION) {
                for (Program program : programsList) {
                    // Get training program sections
                    cursor = db.query("walkmate_training_programs_intervals", columns, "training_program_id "
                            + "= " + program.getId(), null, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            ProgramSection section = new ProgramSection();
                            section.setType(getInt(cursor, "training_interval_type"));

                            switch (getInt(cursor, "training_interval_level")) {
                            case 0:
                                section.setPace(1.38f);
                                break;
                            case 1:
                                section.setPace(3.33f);
                                break;
                            case 2:
                                section.setPace(4.72f);
                                break;
                            default:
                                // An unknown level is logged and leaves the pace unset.
                                Logger.LOGW(this.getClass().getName(), "Invalid Switch Level");
                                break;
                            }

                            // If the section is time type set the value as time, otherwise as distance
                            if (section.getType() == 1) {
                                section.setTargetTime(getLong(cursor, "training_interval_value"));
                            } else {
                                section.setTargetDistance(getFloat(cursor, "training_interval_value"));
                            }

                            program.addSection(section);
                        }
                        cursor.close();
                    }
                }
            } else {
                for (Program program : programsList) {
                    // Get training program sections
                    cursor = db.query("walkmate_training_programs_sections", columns,
                            "training_program_id = " + program.getId(), null, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            ProgramSection section = new ProgramSection();
                            section.setType(getInt(cursor, "training_interval_type"));

                            // If the section is time type set the value as time, otherwise as distance
                            if (section.getType() == 1) {
                                section.setTargetTime(getLong(cursor, "training_interval_value"));
                            } else {
                                section.setTargetDistance(getFloat(cursor, "training_interval_value"));
                            }
                            section.setPace(getFloat(cursor, "training_interval_pace"));

                            program.addSection(section);
                        }
                        cursor.close();
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Migrate the data into the correct tables
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_programs");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_programs_sections");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_programs_intervals");
        createProgramTable(db);

        for (Program p : programsList) {
            ContentValues values = new ContentValues();
            // The original _id is inserted explicitly so that training_program_id values in
            // training rows still point at the same program.
            values.put("_id", p.getId());
            values.put("training_program_name", p.getName());
            values.put("training_program_selectable", p.isSelectable() ? 1 : 0);

            long id = db.insert("walkmate_training_programs", null, values);

            // After clearing, the program id stays in values for every section insert, and each
            // section overwrites the remaining keys.
            values.clear();
            values.put("training_program_id", id);
            for (ProgramSection section : p.getSections()) {
                values.put("training_interval_pace", section.getPace());
                values.put("training_interval_type", section.getType());
                // Both target time and target distance are written for every section, whichever
                // one its type uses.
                values.put("training_interval_value", section.getTargetTime());
                values.put("training_interval_distance", section.getTargetDistance());
                db.insert("walkmate_training_programs_sections", null, values);
            }

            // Keyed by the original id, which is also the id trainings refer to.
            programsMap.put(p.getId(), p);
        }

        programsList.clear();

        return programsMap;
    }

    /**
     * This method calls the methods used to create the data base tables.
     *
     * @param db the data base being used.
     */
    private void createTables(SQLiteDatabase db) {
        // Tables are created with IF NOT EXISTS, so calling this on an existing database keeps its
        // tables and rows.
        createDailyDataTable(db);

        createTrainingDataTable(db);

        createProgramTable(db);

        createShadowRelationTable(db);
    }

    /**
     * This method drop all the data base tables for which the names are present in the method.
     *
     * @param db the data base being used.
     */
    public void dropTables(SQLiteDatabase db) {
        // Also drops tables that only older versions had, so the recreate starts from an empty
        // schema.
        db.execSQL("DROP TABLE IF EXISTS walkmate_daily_data");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_data");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_sections");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_programs");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_programs_sections");
        db.execSQL("DROP TABLE IF EXISTS walkmate_table_training_ghost_relation");
        db.execSQL("DROP TABLE IF EXISTS walkmate_goals_data");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_laps");
        db.execSQL("DROP TABLE IF EXISTS walkmate_steps_samples");
        db.execSQL("DROP TABLE IF EXISTS walkmate_training_programs_intervals");
    }

    /**
     * This method clears all the data base tables for which the names are present in the method.
     *
     * @param db the data base being used.
     */
    public void clearTables(SQLiteDatabase db) {
        // WHERE 1 matches every row. Tables are emptied but kept, and views are left in place.
        db.execSQL("DELETE FROM walkmate_daily_data WHERE 1");
        db.execSQL("DELETE FROM walkmate_training_data WHERE 1");
        db.execSQL("DELETE FROM walkmate_training_sections WHERE 1");
        db.execSQL("DELETE FROM walkmate_training_programs WHERE 1");
        db.execSQL("DELETE FROM walkmate_training_programs_sections WHERE 1");
        db.execSQL("DELETE FROM walkmate_table_training_ghost_relation WHERE 1");
    }

    /**
     * This method creates a view with the added distance, duration and
     * paused time from all the training session present in the interval of time constructed from
     * the inputted parameters.
     *
     * @param db date base being used.
     * @param year initial year.
     * @param month initial month.
     * @param initialDate initial date of the interval of time in which the data from training sessions
     *                    is added.
     * @param endDate end date of the interval of time in which the data from training sessions is added.
     */
    public static void createViews(SQLiteDatabase db, int year, int month, String initialDate, String endDate) {
        // The view is named from year and month, e.g. training_month_data_<year>_<month>. With IF
        // NOT EXISTS an existing view of that name keeps its old bounds, so changing the range
        // needs dropViews first.
        db.execSQL("CREATE VIEW IF NOT EXISTS training_month_data_" + String.valueOf(year) + "_" +
                String.valueOf(month) + " AS SELECT SUM(training_distance) AS distance,"
                + "SUM(training_duration) AS duration,"
                + "SUM(training_paused_time) AS paused_time"
                + " FROM walkmate_training_data"
                + " WHERE training_date"
                + " BETWEEN " + initialDate + " AND " + endDate);
    }

    /**
     * This method drops a set of views in the data base used.
     *
     * @param db the data base being used.
     * @param dbViews the ArrayList of view names from the views to be dropped.
     */
    public static void dropViews(SQLiteDatabase db, ArrayList<String> dbViews) {
        for (String viewName : dbViews) {
            // Names are pasted into the statement as given, and a name with no matching view is
            // ignored.
            db.execSQL("DROP VIEW IF EXISTS " + viewName);
        }
    }

    /**
     * This method gets the value of an integer type element from a cursor representing a selected field from a
     * selected element of a data base table.
     *
     * @param cursor the cursor in the data base.
     * @param columnName the name of the selected column.
     * @return the retrieved element.
     */
    private final int getInt(Cursor cursor, String columnName) {
        // The column must exist in the cursor. A missing name gives index -1, which the cursor
        // read does not accept.
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    /**
     * This method gets the value of a float type element from a cursor representing a selected field from a
     * selected element of a data base table.
     *
     * @param cursor the cursor in the data base.
     * @param columnName the name of the selected column.
     * @return the retrieved element.
     */
    private final float getFloat(Cursor cursor, String columnName) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    /**
     * This method gets the value of a long type element from a cursor representing a selected field from a
     * selected element of a data base table.
     *
     * @param cursor the cursor in the data base.
     * @param columnName the name of the selected column.
     * @return the retrieved element.
     */
    private final long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    /**
     * This method gets the value of a string type element from a cursor representing a selected field from a
     * selected element of a data base table.
     *
     * @param cursor the cursor in the data base.
     * @param columnName the name of the selected column.
     * @return the retrieved element.
     */
    private final String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * This method gets a byte array from a cursor representing a selected field from a
     * selected element of a data base table.
     *
     * @param cursor the cursor in the data base.
     * @param columnName the name of the selected column.
     * @return the retrieved element.
     */
    private final byte[] getBlob(Cursor cursor, String columnName) {
        return cursor.getBlob(cursor.getColumnIndex(columnName));
    }
}
