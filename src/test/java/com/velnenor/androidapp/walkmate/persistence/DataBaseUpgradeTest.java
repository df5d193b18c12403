/*
 * Builds a database file in an older schema with raw SQL, stamps it with the old version and lets
 * DataBaseHelper open it, so the program's upgrade path runs on it. The results are read back
 * through the program's own data classes and preferences. setUp opens the file at the helper's
 * path, each test creates and fills its tables through sql, and upgradeFrom closes the file and
 * hands it over, so every sql call must come before it. The two @After methods undo process-wide
 * state: the updating flag and the shared helper.
 */
package com.velnenor.androidapp.walkmate.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.androidapp.walkmate.model.Ghost;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Standard;
import com.velnenor.androidapp.walkmate.model.Training;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A database left by an older version, opened through the program's helper as at the first start
 * after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseUpgradeTest {

    /**
     * Application context; it gives the database path and the preferences, and upgradeFrom casts
     * it to ApplicationData.
     */
    private Context mApp;
    /**
     * Raw handle on the file before the upgrade, closed in upgradeFrom.
     */
    private SQLiteDatabase mOld;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Opened directly rather than through the helper, so the file holds only the tables each
        // test writes, at version 0 until upgradeFrom sets one.
        mOld = SQLiteDatabase.openOrCreateDatabase(mApp.getDatabasePath(DataBaseHelper.DATABASE_NAME), null);
    }

    @After
    public void tearDown() {
        // the upgrade raises this process-wide flag; MainActivity's start lowers it again
        ApplicationData.setIsDBUpdating(false);
    }

    /**
     * Binds args to the ? placeholders, byte arrays as blobs; it only works while mOld is still
     * open.
     */
    private void sql(String statement, Object... args) {
        mOld.execSQL(statement, args);
    }

    /** Closes the old file at the given version and opens it as the program does. */
    private void upgradeFrom(int version) {
        // The stored version is what the helper finds as the old version when it opens the file;
        // closing first leaves the file to the helper alone.
        mOld.setVersion(version);
        mOld.close();
        // The getWritableDatabase call below opens the file at once, so the upgrade has run before
        // any assertion queries it.
        DataBaseHelper.prepare(mApp);
        // the helper is shared: the one of an earlier test points at another folder
        ((ApplicationData) mApp).refreshDBConnection().getWritableDatabase();
    }

    /**
     * Flattens each training from TrainingData.select(false) into
     * id:label:totalDistance:programId, then time/distance for each section, so one string
     * comparison checks values, order and section links; the version 7 test shows this order puts
     * id 3 before id 1.
     */
    private static List<String> trainings() {
        List<String> list = new ArrayList<>();
        for (Training t : TrainingData.select(false)) {
            StringBuilder s = new StringBuilder(t.getTrainingId() + ":" + t.getTrainingLabel()
                    + ":" + t.getTotalDistance() + ":" + t.getProgramId());
            for (Training.Section section : t.getTrainingSections()) {
                s.append(" ").append(section.getTime()).append("/").append(section.getDistance());
            }
            list.add(s.toString());
        }
        return list;
    }

    /**
     * Writes each float as DataOutputStream does, four big-endian bytes, giving a blob in that
     * layout for the old training_speed_marks column.
     */
    private static byte[] floats(float... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (float v : values) {
            out.writeFloat(v);
        }
        return bytes.toByteArray();
    }

    /**
     * Closes and clears the shared helper through FreshDatabase, so the next test, with new files,
     * gets a new helper.
     */
    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void aVersion7DatabaseKeepsItsRowsAndTheOldPreferencesMoveOver() throws Exception {
        // activity_time is stored here as 60 and read back after the upgrade as 60000, so the
        // upgrade scales it by 1000.
        sql("CREATE TABLE walkmate_daily_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC,"
                + " steps INTEGER, activity_time NUMBER, training_distance NUMBER, goal INTEGER)");
        sql("INSERT INTO walkmate_daily_data (date, steps, activity_time, training_distance, goal)"
                + " VALUES (?, ?, ?, ?, ?)", 1400457600000L, 8500, 60, 6200, 8000);
        sql("CREATE TABLE walkmate_training_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " training_program_id INTEGER NULL, training_label TEXT, training_date NUMBER,"
                + " training_duration NUMBER, training_calories_burned NUMBER, training_distance NUMBER,"
                + " training_paused_time NUMBER, training_goal_completion NUMBER, tracked_workout INTEGER,"
                + " training_geo_points BLOB, training_heartbeat_marks BLOB)");
        // An empty Training supplies the geo-point and heartbeat blobs in the encoding the current
        // Training produces.
        Training empty = new Training();
        String insertTraining = "INSERT INTO walkmate_training_data VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Values in column order: id, program id (-1 for none), label, date, duration, calories,
        // distance, paused time, goal completion, tracked flag, then the two blobs.
        sql(insertTraining, 1, -1, "Morning", 1400460000000L, 1200000, 90, 2500, 0, 0, 0,
                empty.getTrainingGeoPointsArrayAsBytes(), empty.getHeartbeatArrayAsBytes());
        // training 2 was deleted: the ids that follow have a gap
        // a tracked (GPS) training
        sql(insertTraining, 3, 1, "Lake", 1400550000000L, 900000, 70, 2000, 0, 100, 1,
                empty.getTrainingGeoPointsArrayAsBytes(), empty.getHeartbeatArrayAsBytes());
        sql("CREATE TABLE walkmate_training_sections (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " fk_training_id INTEGER NOT NULL, training_section_distance NUMBER DEFAULT 0,"
                + " training_section_time NUMBER DEFAULT 0, training_section_latitude NUMBER DEFAULT 0,"
                + " training_section_longitude NUMBER DEFAULT 0, training_section_number INT DEFAULT 0)");
        // Sections of training 3 already hold running totals, 1000 m at 450000 ms and 2000 m at
        // 900000 ms, and come through unchanged.
        sql("INSERT INTO walkmate_training_sections (fk_training_id, training_section_distance,"
                + " training_section_time) VALUES (3, 1000, 450000), (3, 2000, 900000)");
        sql("CREATE TABLE walkmate_training_programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " training_program_name TEXT, training_program_selectable INTEGER DEFAULT 1)");
        sql("INSERT INTO walkmate_training_programs VALUES (1, 'Intervals', 1)");
        sql("CREATE TABLE walkmate_training_programs_sections (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " training_program_id INTEGER NOT NULL, training_interval_type NUMERIC NOT NULL,"
                + " training_interval_pace NUMERIC NOT NULL, training_interval_value NUMERIC NOT NULL)");
        // Two sections of program 1; the upgraded program must still have both.
        sql("INSERT INTO walkmate_training_programs_sections (training_program_id, training_interval_type,"
                + " training_interval_pace, training_interval_value) VALUES (1, 0, 3.33, 1000), (1, 0, 1.38, 1000)");
        sql("CREATE TABLE walkmate_table_training_ghost_relation (fk_training_id INTEGER NOT NULL,"
                + " fk_ghost_training_id INTEGER NOT NULL)");
        sql("INSERT INTO walkmate_table_training_ghost_relation VALUES (3, 1)");
        // Settings of the old version in their own preferences file; after the upgrade their
        // values must be in the current preferences and the file gone.
        mApp.getSharedPreferences("update_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("voice_feedback_enabled", true).putInt("distance_unit", 1)
                .putInt("mass_unit", 5).putFloat("user_weight", 81.5f)
                .putBoolean("schedule_start_counter", true)
                .putString("schedule_start_counter_time", "06:45").commit();

        // Expected: one day row with its date and steps, training 3 first with its program id and
        // both sections, training 1 with none, one program and one ghost link.
        upgradeFrom(7);

        List<Standard> days = DailyData.selectAll();
        assertEquals(1, days.size());
        assertEquals(1400457600000L, days.get(0).getDate());
        assertEquals(8500, days.get(0).getSteps());
        assertEquals(60000f, days.get(0).getActivityTime(), 0.1f);
        assertEquals("[3:Lake:2000.0:1 450000/1000.0 900000/2000.0, 1:Morning:2500.0:-1]",
                trainings().toString());
        // Index 0 is training 3, whose tracked_workout was 1.
        assertTrue(TrainingData.select(false).get(0).isTrackedWorkout());
        assertFalse(TrainingData.select(false).get(1).isTrackedWorkout());
        List<Program> programs = ProgramData.select(false);
        assertEquals(1, programs.size());
        assertEquals("Intervals", programs.get(0).getName());
        assertEquals(2, programs.get(0).getSections().size());
        List<Ghost> ghosts = GhostRelationData.selectAll();
        assertEquals(1, ghosts.size());
        assertEquals(3, ghosts.get(0).getTrainingID());
        assertEquals(1, ghosts.get(0).getGhostTrainingID());

        // voice_feedback_enabled is read back as getVUIStatus, distance_unit as getMeasureSystem,
        // user_weight as getWeight and the two schedule keys as the start schedule getters;
        // mass_unit is written but not checked.
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        assertTrue(prefs.getVUIStatus());
        assertEquals(1, prefs.getMeasureSystem());
        assertEquals(81.5f, prefs.getWeight(), 0.001f);
        assertTrue(prefs.getStartScheduleStatus());
        assertEquals("06:45", prefs.getStartScheduleValue());
        // shared_prefs sits in the application's data folder, the parent of getFilesDir.
        assertFalse(new File(mApp.getFilesDir().getParentFile(), "shared_prefs/update_preferences.xml").exists());
    }

    @Test
    public void aVersion6DatabaseGetsDatesFromItsDayColumnsAndSectionsFromItsLaps() throws Exception {
        // The day is kept as year, month and day columns and the goal on each row; after the
        // upgrade the goal is read from the preferences.
        sql("CREATE TABLE walkmate_daily_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, year INTEGER,"
                + " month INTEGER, day INTEGER, steps INTEGER, activity_time NUMBER, distance NUMBER,"
                + " daily_goal INTEGER)");
        sql("INSERT INTO walkmate_daily_data (year, month, day, steps, activity_time, distance, daily_goal)"
                + " VALUES (2013, 10, 4, 6100, 50, 4400, 9000)");
        // Empty tables that complete the version 6 schema; nothing is asserted about them.
        sql("CREATE TABLE walkmate_steps_samples (step_size NUMBER)");
        sql("CREATE TABLE walkmate_training_programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " training_program_name TEXT, training_program_selectable INTEGER DEFAULT 1)");
        sql("CREATE TABLE walkmate_training_programs_intervals (training_program_id INTEGER,"
                + " training_interval_type INTEGER, training_interval_level INTEGER, training_interval_value NUMBER)");
        sql("CREATE TABLE walkmate_training_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " training_program_id INTEGER, training_label TEXT, training_date NUMBER,"
                + " training_duration NUMBER, training_calories_burned NUMBER, training_goal_completion NUMBER,"
                + " training_heartbeat_marks BLOB, distance NUMBER, training_speed_marks BLOB)");
        // The distance column is named distance here rather than training_distance; the speed
        // marks blob holds two floats.
        sql("INSERT INTO walkmate_training_data VALUES (4, -1, 'Old run', 1383552000000, 900000, 80, 0, ?, 1500, ?)",
                new byte[0], floats(1.5f, 1.7f));
        sql("CREATE TABLE walkmate_training_laps (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " fk_training_id INTEGER, training_lap_distance NUMBER, training_lap_time NUMBER)");
        // Each lap holds its own distance and time, not a running total.
        sql("INSERT INTO walkmate_training_laps (fk_training_id, training_lap_distance, training_lap_time)"
                + " VALUES (4, 500, 300000), (4, 400, 260000)");

        // Expected sections: 300000 ms / 500 m, then 300000 + 260000 = 560000 ms / 500 + 400 = 900
        // m.
        upgradeFrom(6);

        List<Standard> days = DailyData.selectAll();
        assertEquals(1, days.size());
        // The month 10 goes to GregorianCalendar unchanged, and its months count from zero; the
        // expected value is that calendar's local midnight.
        assertEquals(new GregorianCalendar(2013, 10, 4).getTimeInMillis(), days.get(0).getDate());
        assertEquals(9000, ApplicationData.getPreferences().getDailyGoalValue());
        // the laps become sections with running totals
        assertEquals("[4:Old run:1500.0:-1 300000/500.0 560000/900.0]", trainings().toString());
    }
}
