/*
 * Stores and reads walking trainings in the app's SQLite database through static methods that
 * share the connection from getConnection() and, where marked synchronized, lock on the class. A
 * training row lives in walkmate_training_data, with its geo points read back as serialized
 * GeoPoint objects and its heart rates as packed ints. Its sections, which also stand for its
 * laps, sit in walkmate_training_sections. walkmate_table_training_ghost_relation links a training
 * (fk_training_id) to the training it ran against (fk_ghost_training_id), and deleting a training
 * cascades through its sections, relations and the trainings that ran against it. Monthly queries
 * turn a year and a 0-based month into an inclusive millisecond range on training_date, and helper
 * methods turn loaded trainings into chart arrays, lap rankings and coloured geotag text.
 */
package com.velnenor.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.GeoTag;
import com.velnenor.androidapp.walkmate.model.GhostTraining;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.GooglePlacesUtils;
import com.velnenor.androidapp.walkmate.view.listener.EditGeoTagFragmentListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Utility class to load and save training data from a local database
 */
public class TrainingData extends Data {

    /**
     * Value of typeTrainings in selectTrainings for trainings with no program (program id -1) or
     * with a program whose training_program_generated flag is 1.
     */
    public static final int FREE_TRAINING = 0;

    /**
     * Value of typeTrainings for trainings whose program has training_program_generated 0; in
     * selectTrainings any value other than FREE_TRAINING takes this branch.
     */
    public static final int PROGRAMMED_TRAINING = 1;

    /**
     * Cached answer of isTrainingAvailable. checkSavedTrainings recounts it, including after each
     * delete, and saveTraining sets it to true, so it stays false until one of them has run. Every
     * shown access goes through a synchronized static method, so reads and writes share the class
     * lock.
     */
    private static boolean sTrainingsAvailable = false;

    /**
     * All members are static, so no instance is ever created.
     */
    private TrainingData() {
    }

    /**
     * Detects if one or more trainings are available in the local database
     * 
     * @return true if there are trainings available, false if there are no trainings available
     */
    public static synchronized boolean isTrainingAvailable() {
        // Returns the cached flag without touching the database.
        return sTrainingsAvailable;
    }

    /**
     * Counts the trainings saved in the local database and updates the availability flag
     */
    public static synchronized void checkSavedTrainings() {
        // count(_id) aliased as count is an aggregate without GROUP BY, so the query yields
        // exactly one row even on an empty table, and moveToFirst lands on a row holding 0 or
        // more.
        String[] columns = new String[] {
            "count(_id) as count"
        };
        Cursor cursor = getConnection().getReadableDatabase().query("walkmate_training_data", columns,
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // With 3 rows the count is 3 and the flag becomes true; after the last delete the
            // count is 0 and the flag drops to false.
            sTrainingsAvailable = cursor.getInt(cursor.getColumnIndex("count")) > 0;
            cursor.close();
        }
    }

    /**
     * Saves a training in the local database
     * 
     * @param training
     * @return the row ID of the inserted training
     */
    public static synchronized long saveTraining(Training training) {
        // Columns are written one by one. The geotag type columns are named differently for the
        // start (training_start_geotag_type_value) and the end (training_end_geotag_type);
        // getTrainingById and updateTrainingGeoTag use the same names, so a rename must touch all
        // three places.
        ContentValues values = new ContentValues();
        // An id of -1 means the training has none yet: leaving _id out lets SQLite assign the row
        // id, which insert returns. Any other id is written exactly as given.
        if (training.getTrainingId() != -1L) {
            values.put("_id", training.getTrainingId());
        }
        values.put("training_geo_points", training.getTrainingGeoPointsArrayAsBytes());
        values.put("training_heartbeat_marks", training.getHeartbeatArrayAsBytes());
        values.put("tracked_workout", training.getTrackedWorkout());
        values.put("training_label", training.getTrainingLabel());
        values.put("training_duration", training.getTrainingDuration());
        values.put("training_paused_time", training.getTotalPausedTime());
        values.put("training_calories_burned", training.getCaloriesBurned());
        values.put("training_date", training.getTrainingDate());
        values.put("training_distance", training.getTotalDistance());
        values.put("training_goal_completion", training.getGoalCompletion());
        values.put("training_program_id", training.getProgramId());
        values.put("training_start_geotag", training.getStartGeoTag());
        values.put("training_start_geotag_type_value", training.getStartGeoTagType());
        values.put("training_end_geotag", training.getEndGeoTag());
        values.put("training_end_geotag_type", training.getEndGeoTagType());
        // The flag is raised before the insert runs, so it is already true even when insert
        // reports failure with -1.
        sTrainingsAvailable = true;
        return getConnection().getWritableDatabase().insert("walkmate_training_data", null, values);

    }

    /**
     * Counts the rows straight from the table instead of reading the cached flag, and unlike most
     * readers here it does not take the class lock.
     */
    public static boolean isTrainingHistoryAvailable() {
        int count = 0;
        try {
            Cursor cursor = getConnection().getReadableDatabase().query("walkmate_training_data",
                    new String[] {
                        "*"
                    }, null, null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (NullPointerException NPE) {
        }

        // A NullPointerException inside the try leaves the count at 0, so the answer is then
        // false.
        return count > 0;
    }

    /**
     * Loads all the trainings from the local database. When loadLabelsOnly is set, only the label,
     * program, date and tracking data get loaded; otherwise every training is loaded completely.
     * 
     * @return an array with all saved trainings
     */
    public static synchronized ArrayList<Training> select(boolean loadLabelsOnly) {
        // The query always asks for the five light columns, newest id first. The full load uses
        // only the _id and fetches each row again through getTrainingById, which costs one
        // training query plus one sections query per training.
        ArrayList<Training> trainingsList = new ArrayList<Training>();

        String[] columns = new String[] {
                "_id", "training_label", "training_program_id", "training_date",
                "tracked_workout"
        };

        try {
            Cursor cursor = getConnection().getReadableDatabase().query("walkmate_training_data",
                    columns, null, null, null, null, "_id DESC");

            // The loop runs from moveToFirst until isAfterLast, so an empty table adds nothing. A
            // NullPointerException anywhere in the try returns the list built so far.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                    .moveToNext()) {
                Training training;
                // Light objects hold only the id, label, program id, date and tracking flag;
                // setDataLoaded is not called on them, unlike in the full load.
                if (loadLabelsOnly) {
                    training = new Training();
                    training.setTrainingId(cursor.getLong(cursor.getColumnIndex("_id")));
                    training.setTrainingLabel(cursor.getString(cursor
                            .getColumnIndex("training_label")));
                    training.setTrainingProgramId(cursor.getInt(cursor
                            .getColumnIndex("training_program_id")));
                    training.setTrainingDate(cursor.getLong(cursor.getColumnIndex("training_date")));
                    training.setTrackedWorkout(cursor.getInt(cursor
                            .getColumnIndex("tracked_workout")) != 0);
                } else {
                    // With true, getTrainingById also reads geotags, geo points, heart rates and
                    // sections. It returns null if the row is gone by the time of the second
                    // query, and that null is added to the list.
                    training = getTrainingById(
                            cursor.getLong(cursor.getColumnIndex("_id")), true);
                }
                trainingsList.add(training);
            }
            cursor.close();
        } catch (NullPointerException NPE) {
        }
        return trainingsList;
    }

    /**
     * Loads all the trainings completely, newest first.
     */
    public static synchronized ArrayList<Training> selectAll() {
        return select(false);
    }

    /**
     * Loads all the trainings like {@link #select(boolean)}, in the given order of their ids.
     *
     * @param order "ASC" for the oldest first; any other value gives the newest first
     */
    public static synchronized ArrayList<Training> loadTrainings(String order,
            boolean loadLabelsOnly) {
        // select returns the trainings ordered by _id descending, not by training_date, so
        // reversing gives ascending id order.
        ArrayList<Training> trainings = select(loadLabelsOnly);
        if ("ASC".equalsIgnoreCase(order)) {
            Collections.reverse(trainings);
        }
        return trainings;
    }

    /**
     * Fetches a training from local database based on the ID, with all its data.
     *
     * @return the training, or null when no training has this ID
     */
    public static Training select(long trainingId) {
        // Always a full load: geotags, geo points, heart rates and the laps rebuilt from sections.
        return getTrainingById(trainingId, true);
    }

    /**
     * Loads the ten newest trainings, without geo points and heart rates.
     */
    public static synchronized List<Training> selectLastTen() {
        // Passes false, so each training comes without geotags, geo points or heart rates, but
        // still with its sections and laps.
        return selectLastTen(false);
    }

    /**
     * Loads the ten newest trainings completely, to be sent to the watch.
     */
    public static synchronized ArrayList<Training> selectTrainingsForWearable() {
        return selectLastTen(true);
    }

    /**
     * Fetches only the ids of the newest rows, capped by DatabaseConstants.LIMIT_TEN as the query
     * limit. It then loads each one through getTrainingById, so the list keeps the newest-first
     * order of the ids.
     */
    private static ArrayList<Training> selectLastTen(boolean isDataToBeLoaded) {
        ArrayList<Training> trainingsList = new ArrayList<Training>();
        Cursor cursor = getConnection().getReadableDatabase().query("walkmate_training_data",
                new String[] {
                    "_id"
                }, null, null, null, null, "_id DESC",
                String.valueOf(DatabaseConstants.LIMIT_TEN));
        if (cursor != null) {
            // moveToNext from the position before the first row visits every row; column 0 is _id,
            // the only column requested.
            while (cursor.moveToNext()) {
                trainingsList.add(getTrainingById(cursor.getLong(0), isDataToBeLoaded));
            }
            cursor.close();
        }
        return trainingsList;
    }

    /**
     * @return true if a training was saved with exactly this date (in millis)
     */
    public static synchronized boolean hasTrainingOnTheSameTime(long trainingDate) {
        // training_date is compared for exact equality in milliseconds, so two trainings one
        // millisecond apart do not match. updateTrainingGeoTag finds its rows by the same exact
        // value.
        boolean result = false;
        Cursor cursor = getConnection().getReadableDatabase().query("walkmate_training_data",
                new String[] {
                    "_id"
                }, "training_date = ?", new String[] {
                    String.valueOf(trainingDate)
                }, null, null, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    /**
     * @return every relation between a training and the training it ran against as a ghost
     */
    public static synchronized List<GhostTraining> selectAllGhostTrainingRelation() {
        // Reads every relation with no filter; column 0 is the training that ran and column 1 the
        // training it ran against.
        List<GhostTraining> relations = new ArrayList<GhostTraining>();
        Cursor cursor = getConnection().getReadableDatabase().query(
                "walkmate_table_training_ghost_relation", new String[] {
                        "fk_training_id", "fk_ghost_training_id"
                }, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GhostTraining relation = new GhostTraining();
                relation.setTrainingID(cursor.getLong(0));
                relation.setGhostTrainingFk(cursor.getLong(1));
                relations.add(relation);
            }
            cursor.close();
        }
        return relations;
    }

    /**
     * Like {@link #selectTrainings(boolean, int, int, int)}, in the given order of the ids.
     *
     * @param order "ASC" for the oldest first; any other value gives the newest first
     */
    public static synchronized ArrayList<Training> selectTrainings(String order,
            boolean loadLabelsOnly, int year, int month, int typeTrainings) {
        // The inner call orders by training._id DESC; reversing turns that into ascending id
        // order.
        ArrayList<Training> trainings = selectTrainings(loadLabelsOnly, year, month,
                typeTrainings);
        if ("ASC".equalsIgnoreCase(order)) {
            Collections.reverse(trainings);
        }
        return trainings;
    }

    /**
     * Loads the trainings of the given type (free or programmed) and month from the local
     * database, leaving out trainings that are related to a shadow. When loadLabelsOnly is set,
     * only the label, date and tracking data get loaded.
     * 
     * @return an array with the matching trainings
     */
    public static synchronized ArrayList<Training> selectTrainings(boolean loadLabelsOnly,
            int year, int month, int typeTrainings) {
        ArrayList<Training> trainingsList = new ArrayList<Training>();

        // Builds the start of the month: clear() resets every field, then day 1 of the given month
        // and year is set at local midnight. month is 0-based as in Calendar.MONTH, so 0 is the
        // first month of the year.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        long firstDay = calendar.getTimeInMillis();
        
        // getActualMaximum on the first-day calendar gives the number of days in that month, so
        // for a 30-day month this calendar points at day 30.
        Calendar calendar_last_day = new GregorianCalendar(year, month,
        	calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        
        // Moves the last day to 23:59:59.999 using the calendar maxima. BETWEEN includes both
        // ends, so every millisecond of the month falls inside the range: for a 30-day month it
        // runs from day 1 00:00:00.000 to day 30 23:59:59.999 local time.
        calendar_last_day.set(Calendar.HOUR_OF_DAY, calendar_last_day.getMaximum(Calendar.HOUR_OF_DAY));
        calendar_last_day.set(Calendar.MINUTE, calendar_last_day.getMaximum(Calendar.MINUTE));
        calendar_last_day.set(Calendar.SECOND, calendar_last_day.getMaximum(Calendar.SECOND));
        calendar_last_day.set(Calendar.MILLISECOND, calendar_last_day.getMaximum(Calendar.MILLISECOND));
        long lastDay = calendar_last_day.getTimeInMillis();
        
        Cursor cursor = null;
        // The LEFT JOIN keeps trainings without a matching program; their program columns are
        // NULL, so only the second half of the OR (program id -1) admits them. Trainings of a
        // program flagged generated = 1 pass through the first half. NOT EXISTS drops every
        // training that appears as fk_training_id, that is, one that ran against a ghost.
        if (typeTrainings == FREE_TRAINING) {
            String query =
                    "SELECT training._id, training.training_label, training.training_date, "
                            + "training.tracked_workout FROM walkmate_training_data as training "
                            + "LEFT JOIN walkmate_training_programs as program ON "
                            + "training.training_program_id= program._id WHERE "
                            + "training.training_date BETWEEN ? AND ? AND "
                            + "(program.training_program_generated= ? OR "
                            + "training.training_program_id= ?)  AND NOT EXISTS "
                            + "(SELECT 1 FROM walkmate_table_training_ghost_relation as shadow WHERE "
                            + "shadow.fk_training_id=training._id)"
                            + " ORDER BY training._id DESC";

            // The order of the values matches the placeholders: the two range bounds, then the
            // generated flag 1 and the program id -1 used in the OR.
            String params[] = new String[] {
                    Long.toString(firstDay), Long.toString(lastDay),
                    "1", "-1"
            };
            cursor = getConnection().getReadableDatabase().rawQuery(query, params);
        } else {
            // Same range and ghost filter, but it requires generated = 0. A training with no
            // matching program has NULL there and is left out, as is one with program id -1.
            // Unlike the free query, this one also selects training_program_id.
            String query =
                    "SELECT training._id, training.training_label, training.training_program_id, "
                            + "training.training_date, training.tracked_workout FROM "
                            + "walkmate_training_data as training "
                            + "LEFT JOIN walkmate_training_programs as program ON "
                            + "training.training_program_id= program._id WHERE "
                            + "training.training_date BETWEEN ? AND ? AND "
                            + "program.training_program_generated = ? "
                            + " AND NOT EXISTS "
                            + "(SELECT 1 FROM walkmate_table_training_ghost_relation as shadow WHERE "
                            + "shadow.fk_training_id=training._id)"
                            + " ORDER BY training._id DESC";
            String params[] = new String[] {
                    Long.toString(firstDay), Long.toString(lastDay),
                    "0"
            };
            cursor = getConnection().getReadableDatabase().rawQuery(query, params);
        }
        // Walks every row from the first to after the last; a month with no match yields an empty
        // list.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Training training;
            if (loadLabelsOnly) {
                training = new Training();
                training.setTrainingId(cursor.getLong(cursor.getColumnIndex("_id")));
                training.setTrainingLabel(cursor.getString(cursor
                        .getColumnIndex("training_label")));
                training.setTrackedWorkout(cursor.getInt(cursor
                        .getColumnIndex("tracked_workout")) != 0);
                // training_program_id is selected only by the programmed query. In the free branch
                // getColumnIndex would give -1, so the id is read only for PROGRAMMED_TRAINING.
                if (typeTrainings == PROGRAMMED_TRAINING) {
                    training.setTrainingProgramId(cursor.getInt(cursor
                            .getColumnIndex("training_program_id")));
                }
                training.setTrainingDate(cursor.getLong(cursor.getColumnIndex("training_date")));
            } else {
                training = getTrainingById(
                        cursor.getLong(cursor.getColumnIndex("_id")), true);
            }
            trainingsList.add(training);
        }
        cursor.close();

        return trainingsList;
    }

    /**
     * Loads the trainings of the given program from the local database. Only the arithmetic and
     * text data get loaded. GPS data such as heartbeat readings and geopoints are not loaded.
     * 
     * @return an array with the trainings of the program
     */
    public static List<Training> getTrainingsByProgramId(long programId) {
        // Rows come sorted by training_duration ascending, so the shortest training of the program
        // comes first. Each row is then reloaded through getTrainingById without geotags, geo
        // points or heart rates, and a NullPointerException returns what was gathered so far.
        ArrayList<Training> trainingsList = new ArrayList<Training>();

        String[] columns = new String[] {
                "_id", "training_label", "training_program_id"
        };

        try {
            Cursor cursor = getConnection().getReadableDatabase().query("walkmate_training_data",
                    columns, "training_program_id = ?",
                    new String[] {
                        String.valueOf(programId)
                    }, null, null,
                    "training_duration ASC");

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Training training = getTrainingById(
                        cursor.getLong(cursor.getColumnIndex("_id")), false);
                trainingsList.add(training);
            }
            cursor.close();
        } catch (NullPointerException NPE) {
        }
        return trainingsList;
    }

    /**
     * Fetches a training from local database based on the ID
     * 
     * @param trainingId
     * @param isDataToBeLoaded whether geotags, geopoints and heartbeat readings are loaded too
     * @return training object with the requested training
     */
    public static Training getTrainingById(long trainingId, boolean isDataToBeLoaded) {
        // With data, every column is read; otherwise a fixed list is used that covers every column
        // the shared part below reads. Adding a read to that shared part therefore needs the
        // column added to this list too.
        String[] columns = null;

        if (isDataToBeLoaded) {
            columns = new String[] {
                "*"
            };
        } else {
            columns = new String[] {
                    "_id", "training_program_id", "training_label", "training_date",
                    "training_duration", "training_calories_burned", "training_distance",
                    "training_goal_completion", "training_paused_time", "tracked_workout"
            };
        }
        // The id is a long joined straight into the where clause, so the text is a plain number.
        // The _id sort has no effect on a single row.
        Cursor cursor = getConnection().getReadableDatabase().query("walkmate_training_data", columns,
                "_id=" + trainingId, null,
                null, null, "_id ASC");

        Training training = null;

        // With no row the cursor is closed and null is returned, so callers of select(long) and
        // the list loaders can receive null.
        if (cursor.getCount() != 0) {

            training = new Training();
            cursor.moveToFirst();

            // The training is marked loaded even when isDataToBeLoaded is false, although its geo
            // points and heart rates then stay empty.
            training.setDataLoaded(true);
            training.setTrainingId(cursor.getLong(cursor.getColumnIndex("_id")));
            training.setTrainingLabel(cursor.getString(cursor.getColumnIndex("training_label")));
            training.setTrainingDate(cursor.getLong(cursor.getColumnIndex(
                    "training_date")));
            training.setTotalDistance(cursor.getFloat(cursor.getColumnIndex(
                    "training_distance")));
            training.setTrainingDuration(cursor.getLong(cursor
                    .getColumnIndex("training_duration")));
            training.setTotalPausedTime(cursor.getLong(cursor
                    .getColumnIndex("training_paused_time")));
            training.setCaloriesBurned(cursor.getFloat(cursor
                    .getColumnIndex("training_calories_burned")));
            // loadSections runs one more query on walkmate_training_sections for this id and
            // returns the sections in insertion order.
            training.addAllSections(loadSections(training.getTrainingId()));
            // Laps are stored as the sections (see saveLaps), so they are read back from them.
            for (Training.Section section : training.getTrainingSections()) {
                training.addTrainingLap(new Training.Lap(section.getTime(), section.getDistance()));
            }
            training.setGoalCompletion(cursor.getFloat(cursor
                    .getColumnIndex("training_goal_completion")));
            training.setTrackedWorkout(cursor.getInt(cursor
                    .getColumnIndex("tracked_workout")));
            training.setTrainingProgramId(cursor.getInt(cursor
                    .getColumnIndex("training_program_id")));
            if (isDataToBeLoaded) {
                training.setStartGeoTag(cursor.getString(cursor
                        .getColumnIndex("training_start_geotag")));
                training.setStartGeoTagType(cursor.getString(cursor
                        .getColumnIndex("training_start_geotag_type_value")));
                training.setEndGeoTag(cursor.getString(cursor
                        .getColumnIndex("training_end_geotag")));
                training.setEndGeoTagType(cursor.getString(cursor
                        .getColumnIndex("training_end_geotag_type")));

                // The geo point blob is read as a stream of serialized GeoPoint objects. The loop
                // bound is the byte count, which is larger than the number of objects, so reading
                // ends when readObject throws at the end of the data. That exception is caught and
                // the points read before it are kept; a blob that does not open as an object
                // stream leaves the list empty.
                byte[] geoPointsBytes = cursor.getBlob(cursor
                        .getColumnIndex("training_geo_points"));
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(geoPointsBytes);
                try {
                    ObjectInputStream objectInputStream = new ObjectInputStream(
                            byteArrayInputStream);
                    for (int i = 0; i < geoPointsBytes.length; i++) {
                        GeoPoint trainingGeoPoint = (GeoPoint) objectInputStream
                                .readObject();
                        training.addTrainingGeoPoint(trainingGeoPoint);
                    }
                } catch (ClassNotFoundException e) {
                } catch (IOException e) {
                }
                // Average speed is distance per second of duration, and duration is stored in
                // milliseconds. It is computed only when the training has geo points: 3000
                // distance over 1,200,000 ms gives 3000 / 1200 = 2.5, and a duration of 0 keeps it
                // at 0.
                if (training.getTrainingGeoPoints().size() > 0) {
                    float speed = 0.0f;
                    try {
                        if (training.getTrainingDuration() > 0) {
                            speed = training.getTotalDistance()
                                    / ((float) training.getTrainingDuration() / 1000);
                        }
                    } catch (ArithmeticException e) {
                    }
                    training.setAverageSpeed(speed);
                } else {
                    training.setAverageSpeed(0);
                }

                // Heart rates are packed as 4-byte ints, which DataInputStream.readInt reads
                // big-endian. The loop runs once per byte, so after the last full int every
                // further readInt throws EOFException, and each of those is ignored: 12 bytes give
                // 3 values followed by 9 silent failures.
                byte[] heartBeatMarksBytes = cursor.getBlob(cursor
                        .getColumnIndex("training_heartbeat_marks"));
                ByteArrayInputStream byteArrayInputHeartBeatMarksStream = new ByteArrayInputStream(
                        heartBeatMarksBytes);
                DataInputStream dataInputHeartBeatMarksStream = new DataInputStream(
                        byteArrayInputHeartBeatMarksStream);
                for (int i = 0; i < heartBeatMarksBytes.length; i++) {
                    try {
                        int heartBeatValue = dataInputHeartBeatMarksStream.readInt();
                        training.addHeartRateValue(heartBeatValue);
                    } catch (IOException e) {
                    }
                }
            }
        }

        cursor.close();

        return training;
    }

    /**
     * Deletes a training from the local database based on the given training ID or program id
     * 
     * @param trainingId training ID or program ID
     * @param isProgramId defines if the id is a program ID or a training ID
     * @return number of deleted trainings
     */
    public static synchronized int deleteTraining(String trainingId, boolean isProgramId) {
        // Accumulates the training rows removed by this call and by every nested call it makes.
        int deletedTrainingRows = 0;
        SQLiteDatabase dbConnection = getConnection().getWritableDatabase();
        SharedPreferencesHelper sPrefHelper = ApplicationData.getPreferences();
        // If the id equals the one stored as the watch's default shadow, the preference is reset
        // to -1 first. The test compares decimal strings, so the id must be given as plain digits;
        // it runs in both branches, also when the id is a program id.
        String defaultShadowIDForWatch = Long.toString(sPrefHelper.getDefaultShadowIDForWatch());
        if (defaultShadowIDForWatch.equals(trainingId)) {
            sPrefHelper.setDefaultShadowForWatch(-1L);
        }
        if (isProgramId) {
            // MessageFormat inserts String arguments as they are. This is why the id travels as a
            // String: a long would be formatted with locale grouping, such as 1,234.
            String whereClauseTrainings = MessageFormat.format("{0} = {1}",
                    "training_program_id",
                    trainingId);
            Cursor cursorId = dbConnection.query("walkmate_training_data",
                    new String[] {
                        "_id"
                    }, whereClauseTrainings, null, null, null, null);

            if (cursorId != null) {
                // The ids are copied out and the cursor is closed before any deletion, so the
                // nested deletes never change rows under an open cursor.
                String[] trainingsIds = new String[cursorId.getCount()];
                int columnIndex = cursorId.getColumnIndex("_id");
                for (int i = 0; i < trainingsIds.length; i++) {
                    cursorId.moveToPosition(i);
                    trainingsIds[i] = String.valueOf(cursorId.getLong(columnIndex));
                }
                cursorId.close();
                for (String trainingIdToBeDeleted : trainingsIds) {
                    // Each training goes through the single-training branch, which also deals with
                    // its program, its sections and the trainings that ran against it.
                    deletedTrainingRows += deleteTraining(trainingIdToBeDeleted, false);
                }

            }
        } else {
            // Order of steps: the training row, after its program check, comes first; then its
            // sections; then every training that ran against it as a ghost, each deleted in turn
            // with its own sections and runners.
            deletedTrainingRows += deleteTrainingAndHiddenProgram(trainingId);

            deleteSections(trainingId);

            deletedTrainingRows += deleteShadowRelatedTraining(trainingId);
        }
        // Runs at the end of every call, nested ones included, so the availability flag matches
        // the table when the outermost call returns.
        checkSavedTrainings();
        return deletedTrainingRows;
    }

    /**
     * Deletes a training, its sections and the trainings that ran against it as a ghost.
     */
    public static synchronized int deleteTraining(long trainingId) {
        return deleteTraining(trainingId, false);
    }

    /**
     * Same as {@link #deleteTraining(String, boolean)} with the id as a number.
     */
    public static synchronized int deleteTraining(long trainingId, boolean isProgramId) {
        // String.valueOf gives plain digits, which the MessageFormat where clauses and the watch
        // shadow comparison rely on.
        return deleteTraining(String.valueOf(trainingId), isProgramId);
    }

    /**
     * Deletes every training with its sections and ghost relations.
     *
     * @return number of deleted trainings
     */
    public static synchronized int deleteAllTrainings() {
        // Clears sections and relations before the trainings; the returned count covers only the
        // training table. Unlike deleteTraining, it does not touch the watch shadow preference and
        // does not call the program cleanup.
        SQLiteDatabase db = getConnection().getWritableDatabase();
        db.delete("walkmate_training_sections", null, null);
        db.delete("walkmate_table_training_ghost_relation", null, null);
        int deletedTrainingRows = db.delete("walkmate_training_data", null, null);
        // With the table now empty, the recount sets the flag to false.
        checkSavedTrainings();
        return deletedTrainingRows;
    }

    /**
     * Deletes the ghost relations the training takes part in, on either side.
     *
     * @return number of deleted relations
     */
    public static synchronized int deleteShadowRelation(long trainingId) {
        String id = String.valueOf(trainingId);
        // Removes the relation whether the training ran against a ghost or served as one; the
        // trainings themselves stay in place.
        return getConnection().getWritableDatabase().delete(
                "walkmate_table_training_ghost_relation",
                "fk_training_id = ? OR fk_ghost_training_id = ?", new String[] {
                        id, id
                });
    }

    private static int deleteTrainingAndHiddenProgram(String id) {
        // The program id is read before the row is deleted, because it is only known from that
        // row; -1 means the training has no program. The cursor is closed in finally even if the
        // program cleanup throws.
        Cursor cursor = null;
        SQLiteDatabase dbConnection = getConnection().getWritableDatabase();
        String whereClause = MessageFormat.format("{0} = {1}",
                "_id", id);
        try {
            cursor = dbConnection.query("walkmate_training_data",
                    new String[] {
                        "training_program_id"
                    },
                    whereClause, null, null, null, null);
            if (cursor.moveToFirst()) {
                long programId = cursor.getLong(cursor.getColumnIndex("training_program_id"));
                if (programId != -1L) {
                    ProgramData.deleteHiddenEmptyProgram(programId);
                }
            }
            whereClause = MessageFormat.format("{0} = {1}", "_id",
                    id);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns the number of training rows with this id that were removed.
        return dbConnection.delete("walkmate_training_data", whereClause, null);
    }

    /**
     * Deletes the trainings connected to a shadow and their relations to it
     * 
     * @param id ID of the shadow training
     * @return number of deleted trainings
     */
    private static int deleteShadowRelatedTraining(String id) {
        // Looks up the trainings that ran against this id, where it is fk_ghost_training_id, and
        // deletes each one through deleteTraining, which recurses into their own runners. In a
        // chain where A ran against B and B ran against C, deleting C removes B, and deleting B
        // removes A.
        int res = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = getConnection().getWritableDatabase();
            String whereClause = MessageFormat.format("{0} = {1}",
                    "fk_ghost_training_id", id);
            c = db.query("walkmate_table_training_ghost_relation",
                    new String[] {
                        "fk_training_id"
                    }, whereClause, null,
                    null, null, null);
            if (c != null) {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    long trainingId = c.getLong(c.getColumnIndex("fk_training_id"));
                    res += deleteTraining(String.valueOf(trainingId), false);
                }
                whereClause = MessageFormat.format("{0} = {1}",
                        "fk_ghost_training_id", id);
                // Then removes the relation rows that point at this training as the ghost;
                // relations in which it was the runner are not matched by this clause.
                db.delete("walkmate_table_training_ghost_relation", whereClause, null);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return res;
    }

    /**
     * String form used inside deleteTraining; the public long form below also returns the count.
     */
    private static void deleteSections(String trainingId) {
        SQLiteDatabase db = getConnection().getWritableDatabase();
        String whereClause = MessageFormat.format("{0} = {1}",
                "fk_training_id", trainingId);
        db.delete("walkmate_training_sections", whereClause, null);
    }

    /**
     * Updates the value on training in local database
     * 
     * @param training object with the update info
     * @return integer number of rows modified
     */
    public static synchronized long updateTraining(final Training training) {

        // Writes the label, date, calories, goal, duration, paused time, geo points, distance and
        // program id of the row with this id. Heart rates, tracked_workout, geotags and sections
        // stay as stored, and the result is the number of rows changed, 0 when no row has the id.
        ContentValues values = new ContentValues();
        values.put("training_label", training.getTrainingLabel());
        values.put("training_date", training.getTrainingDate());
        values.put("training_calories_burned", training.getCaloriesBurned());
        values.put("training_goal_completion", training.getGoalCompletion());
        values.put("training_duration", training.getTrainingDuration());
        values.put("training_paused_time", training.getTotalPausedTime());
        values.put("training_geo_points", training.getTrainingGeoPointsArrayAsBytes());
        values.put("training_distance", training.getTotalDistance());
        values.put("training_program_id", training.getProgramId());
        return getConnection().getWritableDatabase().update(
                "walkmate_training_data", values,
                "_id = " + training.getTrainingId(), null);
    }

    /**
     * Updates the start and end geotags of the training with the given date in the background
     * 
     * @param trainingDate date of the training to update
     * @param callback notified when the update starts and ends
     * @return the running task
     */
    public static synchronized AsyncTask updateTrainingGeoTag(final long trainingDate,
            final String startGeoTag, final String startGeoTagType, final String endGeoTag,
            final String endGeoTagType,
            final EditGeoTagFragmentListener callback) {
        // AsyncTask runs onPreExecute and onPostExecute on the UI thread around doInBackground, so
        // the callback sees true before the write and false after it. The class lock covers only
        // creating and starting the task, not the update itself.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (callback != null) {
                    callback.isProgressLoading(true);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                ContentValues values = new ContentValues();
                // null leaves the start tag and its type untouched. An empty string clears the tag
                // to NULL but still writes a type, "other" when none is given; the end tag below
                // follows the same rules.
                if (startGeoTag != null) {
                    if (startGeoTag.equals("")) {
                        values.putNull("training_start_geotag");
                    } else {
                        values.put("training_start_geotag", startGeoTag);
                    }
                    if (startGeoTagType != null) {
                        values.put("training_start_geotag_type_value", startGeoTagType);
                    } else {
                        values.put("training_start_geotag_type_value", "other");
                    }
                }
                if (endGeoTag != null) {
                    if (endGeoTag.equals("")) {
                        values.putNull("training_end_geotag");
                    } else {
                        values.put("training_end_geotag", endGeoTag);
                    }
                    if (endGeoTagType != null) {
                        values.put("training_end_geotag_type", endGeoTagType);
                    } else {
                        values.put("training_end_geotag_type", "other");
                    }
                }
                // With both tags null there is nothing to write and the update is skipped. Rows
                // are found by training_date, so every training with that exact millisecond date
                // gets the same tags.
                if (values.size() > 0) {
                    getConnection().getWritableDatabase().update("walkmate_training_data", values,
                            "training_date" +
                                    " = " + trainingDate, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (callback != null) {
                    callback.isProgressLoading(false);
                }
            }
        };
        // execute returns the task itself, which the caller can keep to check on or cancel.
        return task.execute();
    }

    /**
     * Saves the sections of a training in the local database
     * 
     * @param sections
     * @param trainingId
     */
    public static synchronized void saveSections(ArrayList<Training.Section> sections, long trainingId) {
        // Each section gets its own insert; an empty list writes nothing.
        for (Training.Section section : sections) {
            ContentValues values = new ContentValues();
            values.put("fk_training_id", trainingId);
            values.put("training_section_distance", section.getDistance());
            // Times under 1000 ms are stored as 1000, so 400 becomes 1000 and a stored section
            // lasts at least one second.
            values.put("training_section_time", section.getTime() < 1000 ? 1000 : section.getTime());
            values.put("training_section_latitude", section.getLatitude());
            values.put("training_section_longitude", section.getLongitude());
            values.put("training_section_number", section.getSectionNumber());
            getConnection().getWritableDatabase().insert("walkmate_training_sections", null, values);
        }
    }

    /**
     * @param trainingId
     * @return sections
     */
    public static synchronized ArrayList<Training.Section> loadSections(long trainingId) {
        String[] columns = new String[] {
            "*"
        };
        // Reads by fk_training_id in _id order, which is the order in which saveSections inserted
        // the rows. A NullPointerException ends the loop and returns the sections read so far.
        Cursor cursor = getConnection()
                .getReadableDatabase()
                .query(
                        "walkmate_training_sections", columns, "fk_training_id = "
                                + trainingId,
                        null,
                        null, null, "_id ASC");
        ArrayList<Training.Section> sections = new ArrayList<Training.Section>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Training.Section section = new Training.Section();
                    section.setDistance(cursor.getFloat(cursor
                            .getColumnIndex("training_section_distance")));
                    section.setTime(cursor
                            .getLong(cursor.getColumnIndex("training_section_time")));
                    section.setCoordinates(cursor.getDouble(cursor.getColumnIndex("training_section_latitude")),
                            cursor.getDouble(cursor.getColumnIndex("training_section_longitude")));
                    section.setSectionNumber(cursor.getInt(cursor
                            .getColumnIndex("training_section_number")));
                    sections.add(section);
                }
                cursor.close();
            } catch (NullPointerException NPE) {
            }
        }
        return sections;
    }

    /**
     * Deletes the sections of a training from local database based on the given training ID
     * 
     * @param trainingId
     * @return number of deleted sections
     */
    public static synchronized int deleteSections(long trainingId) {
        int delRowsCount = 0;

        delRowsCount += getConnection().getWritableDatabase().delete(
                "walkmate_training_sections",
                "fk_training_id = " + (trainingId), null);

        return delRowsCount;
    }

    /**
     * Saves the laps of a training as its sections: both hold the running totals of time and
     * distance at each mark. Sections are numbered from 1 in lap order.
     */
    public static synchronized void saveLaps(List<Training.Lap> laps, long trainingId) {
        // Each lap becomes a section with its running time and distance, latitude and longitude
        // -1, and number i + 1, so laps at 300000 ms and 600000 ms become sections 1 and 2. The
        // time passes through saveSections, so a lap under 1000 ms is stored as 1000.
        ArrayList<Training.Section> sections = new ArrayList<Training.Section>();
        for (int i = 0; i < laps.size(); i++) {
            Training.Lap lap = laps.get(i);
            sections.add(new Training.Section(lap.getLapTime(), lap.mLapDistance, -1, -1, i + 1));
        }
        saveSections(sections, trainingId);
    }

    /**
     * Deletes the laps of a training, which are stored as its sections.
     */
    public static synchronized int deleteLaps(long trainingId) {
        // Removes every section of the training, not only those written by saveLaps.
        return deleteSections(trainingId);
    }

    /**
     * The laps hold running times, in the order shown: each lap lasts the gap to the next entry,
     * and the last entry its own time, as in the history lap list.
     *
     * @return index of the longest lap, or -1 without laps
     */
    public static int getSlowestLapIndex(List<Training.Lap> laps) {
        // Strict > keeps the first of equal laps. With running times 840000, 600000 and 300000 the
        // durations are 240000, 300000 and 300000 (the last entry counts its own time), so index 1
        // is the slowest.
        int slowest = -1;
        for (int i = 0; i < laps.size(); i++) {
            if (slowest == -1 || getLapDuration(laps, i) > getLapDuration(laps, slowest)) {
                slowest = i;
            }
        }
        return slowest;
    }

    /**
     * @return index of the shortest lap other than the slowest one, or -1 when there is none
     */
    public static int getFastestLapIndex(int slowestLapIndex, List<Training.Lap> laps) {
        // In the same example, with slowest index 1, indexes 0 and 2 remain; 240000 < 300000, so
        // index 0 is the fastest. With a single lap its only index is the slowest one, and -1
        // comes back.
        int fastest = -1;
        for (int i = 0; i < laps.size(); i++) {
            if (i != slowestLapIndex && (fastest == -1
                    || getLapDuration(laps, i) < getLapDuration(laps, fastest))) {
                fastest = i;
            }
        }
        return fastest;
    }

    /**
     * Math.abs makes the gap positive whichever way the running times are ordered; the last entry
     * has no next entry and keeps its own running time.
     */
    private static long getLapDuration(List<Training.Lap> laps, int index) {
        long lapTime = laps.get(index).getLapTime();
        if (index < laps.size() - 1) {
            lapTime = Math.abs(lapTime - laps.get(index + 1).getLapTime());
        }
        return lapTime;
    }

    /**
     * True when any training references the program id; a NullPointerException from the query
     * leaves it false.
     */
    public static synchronized boolean isUsingTrainingProgram(long trainingProgramId) {
        boolean result = false;
        try {
            Cursor cursor = getConnection().getReadableDatabase().query(
                    "walkmate_training_data",
                    new String[] {
                        "_id"
                    }, "training_program_id = " + trainingProgramId, null, null, null,
                    "_id DESC");
            if (cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            cursor.close();
        } catch (NullPointerException NPE) {
        }
        return result;
    }

    /**
     * @param mTextItem training name to look for
     * @return ID of the training with the given name, or -1 if there is none
     */
    public static long getTrainingIdByName(String mTextItem) {
        // Matches the label exactly; when several trainings share the name, the _id DESC order
        // returns the newest id.
        long result = -1;
        try {
            Cursor cursor = getConnection().getReadableDatabase().query(
                    "walkmate_training_data",
                    new String[] {
                        "_id"
                    }, "training_label = ?", new String[] {
                        mTextItem
                    }, null, null,
                    "_id DESC");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getLong(cursor.getColumnIndex("_id")); 
            } else {
                result = -1;
            }
            cursor.close();
        } catch (NullPointerException NPE) {
        }
        return result;
    }

    /**
     * Moves every training from oldId to newId in one update and returns how many rows changed.
     */
    public static synchronized int updateTrainingProgramsReferences(long oldId, long newId) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("training_program_id", newId);
        result = getConnection().getWritableDatabase().update(
                "walkmate_training_data", values, "training_program_id=" + oldId, null);
        return result;
    }

    public static synchronized MonthData getTrainingHistoryByMonth(int year, int month) {
        float meanSpeed = 0.0f;
        long trainingsTime = 0;
        long trainingsPausedTime = 0;
        float trainingsDistance = 0.0f;
        long all_time = 0;

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        long firstDay = calendar.getTimeInMillis();
        
        Calendar calendar_last_day = new GregorianCalendar(year, month,
        		calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        
        calendar_last_day.set(Calendar.HOUR_OF_DAY, calendar_last_day.getMaximum(Calendar.HOUR_OF_DAY));
        calendar_last_day.set(Calendar.MINUTE, calendar_last_day.getMaximum(Calendar.MINUTE));
        calendar_last_day.set(Calendar.SECOND, calendar_last_day.getMaximum(Calendar.SECOND));
        calendar_last_day.set(Calendar.MILLISECOND, calendar_last_day.getMaximum(Calendar.MILLISECOND));
        long lastDay = calendar_last_day.getTimeInMillis();
        
        String params[] = {
                String.valueOf(firstDay), String.valueOf(lastDay)
        };

        // The totals come from a view that DataBaseHelper.createViews builds from the same year,
        // month and millisecond range, so createViews runs before the query reads the view.
        DataBaseHelper helper = getConnection();

        DataBaseHelper.createViews(helper.getWritableDatabase(), year, month, params[0],
                params[1]);

        // The view name is training_month_data_ followed by the year, an underscore and the
        // 0-based month as passed in.
        String viewTrainingName = "training_month_data_" + String.valueOf(year) + "_" + String.valueOf(month);

        Cursor cursor = getConnection().getReadableDatabase().query(viewTrainingName, null, null,
                null,
                null, null, null);
        if (cursor != null) {
            // The view is read as a single row with distance, duration and paused_time columns;
            // duration fills both the total time and the time used for the mean speed.
            cursor.moveToFirst();
            trainingsDistance = cursor.getFloat(cursor.getColumnIndex("distance"));
            all_time = cursor.getLong(cursor.getColumnIndex("duration"));
            trainingsTime = cursor.getLong(cursor.getColumnIndex("duration"));
            trainingsPausedTime = cursor.getLong(cursor.getColumnIndex("paused_time"));
            cursor.close();
        }

        // Mean speed is total distance per second of duration: 5000 over 2,000,000 ms gives 5000 /
        // 2000 = 2.5. When either total is 0 it stays 0.
        if (trainingsDistance != 0 && trainingsTime != 0) {
            meanSpeed = trainingsDistance / (trainingsTime / 1000.00f);
        }

        MonthData mData = new MonthData();
        mData.setYear(year);
        mData.setMonth(month);
        mData.setTrainingAverageSpeed(meanSpeed);
        mData.setTotalTrainingDistance(trainingsDistance);
        mData.setTotalTrainingPausedTime(trainingsPausedTime);
        mData.setTotalTrainingTime(all_time);
        return mData;
    }

    public static synchronized List<Training> getTrainingHistoryByMonth(int year, int month,
            long programId) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        long firstDay = calendar.getTimeInMillis();
        
        Calendar calendar_last_day = new GregorianCalendar(year, month,
        		calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        
        calendar_last_day.set(Calendar.HOUR_OF_DAY, calendar_last_day.getMaximum(Calendar.HOUR_OF_DAY));
        calendar_last_day.set(Calendar.MINUTE, calendar_last_day.getMaximum(Calendar.MINUTE));
        calendar_last_day.set(Calendar.SECOND, calendar_last_day.getMaximum(Calendar.SECOND));
        calendar_last_day.set(Calendar.MILLISECOND, calendar_last_day.getMaximum(Calendar.MILLISECOND));
        long lastDay = calendar_last_day.getTimeInMillis();
        

        List<Training> sortTrainings = new ArrayList<Training>();

        // Returns the trainings of the program dated in the month that ran against a ghost. The
        // join keeps a training only where it appears as fk_training_id, and each relation row
        // yields one entry, so a training with two relations is listed twice.
        String query = "select t.* from {0} as t, {1} as gr where t.{2} = ? and "
                + "t.{3} = gr.{4} and "
                + "t.{5} between ? and ?";

        // MessageFormat fills in the table and column names, and the ? marks are bound with the
        // program id and the two range bounds, in that order. The last argument has no {6} slot in
        // the query.
        query = MessageFormat.format(query,
                "walkmate_training_data", "walkmate_table_training_ghost_relation", 
                "training_program_id",
                "_id", "fk_training_id", 
                "training_date", "tracked_workout");
        String params[] = {
                String.valueOf(programId), String.valueOf(firstDay), String.valueOf(lastDay)
        };
        Cursor cursor = getConnection().getReadableDatabase().rawQuery(
                query, params);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The training is built directly from the row instead of through getTrainingById,
                // so no geotags are read and no laps are rebuilt from the sections.
                Training training = new Training();

                training.setDataLoaded(true);
                training.setTrainingId(cursor.getLong(cursor
                        .getColumnIndex("_id")));
                training.setTrainingLabel(cursor.getString(cursor
                        .getColumnIndex("training_label")));
                training.setTrainingDate(cursor.getLong(cursor
                        .getColumnIndex("training_date")));
                training.setTotalDistance(cursor.getFloat(cursor
                        .getColumnIndex("training_distance")));
                training.setTrackedWorkout(cursor.getInt(cursor
                        .getColumnIndex("tracked_workout")) != 0);
                training.setTrainingDuration(cursor.getLong(cursor
                        .getColumnIndex("training_duration")));
                training.setTotalPausedTime(cursor.getLong(cursor
                        .getColumnIndex("training_paused_time")));
                training.setCaloriesBurned(cursor.getFloat(cursor
                        .getColumnIndex("training_calories_burned")));
                training.addAllSections(loadSections(training.getTrainingId()));
                training.setGoalCompletion(cursor.getFloat(cursor
                        .getColumnIndex("training_goal_completion")));
                training.setTrainingProgramId(cursor.getInt(cursor
                        .getColumnIndex("training_program_id")));

                // The geo points and heart rates are decoded as in getTrainingById: objects until
                // the stream ends, then the average speed, then packed ints read once per byte
                // with the failing reads ignored.
                byte[] geoPointsBytes = cursor.getBlob(cursor
                        .getColumnIndex("training_geo_points"));
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        geoPointsBytes);
                try {
                    ObjectInputStream objectInputStream = new ObjectInputStream(
                            byteArrayInputStream);
                    for (int i = 0; i < geoPointsBytes.length; i++) {
                        GeoPoint trainingGeoPoint = (GeoPoint) objectInputStream
                                .readObject();
                        training.addTrainingGeoPoint(trainingGeoPoint);
                    }
                } catch (ClassNotFoundException e) {
                } catch (IOException e) {
                }
                if (training.getTrainingGeoPoints().size() > 0) {
                    float speed = 0.0f;
                    try {
                        if (training.getTrainingDuration() > 0) {
                            speed = training.getTotalDistance()
                                    / ((float) training.getTrainingDuration() / 1000);
                        }
                    } catch (ArithmeticException e) {
                    }
                    training.setAverageSpeed(speed);
                } else {
                    training.setAverageSpeed(0);
                }

                byte[] heartBeatMarksBytes = cursor.getBlob(cursor
                        .getColumnIndex("training_heartbeat_marks"));
                ByteArrayInputStream byteArrayInputHeartBeatMarksStream = new ByteArrayInputStream(
                        heartBeatMarksBytes);
                DataInputStream dataInputHeartBeatMarksStream = new DataInputStream(
                        byteArrayInputHeartBeatMarksStream);
                for (int i = 0; i < heartBeatMarksBytes.length; i++) {
                    try {
                        int heartBeatValue = dataInputHeartBeatMarksStream.readInt();
                        training.addHeartRateValue(heartBeatValue);
                    } catch (IOException e) {
                    }
                }

                sortTrainings.add(training);
            }
            cursor.close();
        }

        return sortTrainings;
    }

    /**
     * Loads all the trainings from the local database for the given month, if the trainings has a
     * ghosts When needed utilize training.getGhostCount()
     * 
     * @return an array with all saved trainings
     */
    public static synchronized List<Training> getTrainingsWithGhostByMonth(int year, int month) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.clear();

        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        long firstDay = calendar.getTimeInMillis();
        
        Calendar calendar_last_day = new GregorianCalendar(year, month,
        		calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        
        calendar_last_day.set(Calendar.HOUR_OF_DAY, calendar_last_day.getMaximum(Calendar.HOUR_OF_DAY));
        calendar_last_day.set(Calendar.MINUTE, calendar_last_day.getMaximum(Calendar.MINUTE));
        calendar_last_day.set(Calendar.SECOND, calendar_last_day.getMaximum(Calendar.SECOND));
        calendar_last_day.set(Calendar.MILLISECOND, calendar_last_day.getMaximum(Calendar.MILLISECOND));
        long lastDay = calendar_last_day.getTimeInMillis();
        
        List<Training> trainings = new ArrayList<Training>();

        // The alias training is the one used as a ghost (its _id equals fk_ghost_training_id),
        // while the alias named ghost is the training that ran against it (fk_training_id); the
        // date range applies to that runner. A training is therefore listed when some training
        // dated in the month ran against it, whatever its own date, and GROUP BY folds the
        // one-row-per-runner join into one row per training.
        String query = "select (select count(*) from {1} where training.{3} = {16}) as {5}, training.{3}, training.{4}, training.{7}, "
                + "training.{2}, training.{8}, training.{9}, training.{10}, training.{11}, "
                + "training.{12}, training.{14}, training.{15}, training.{17} "
                + "from {0} as training, {0} as ghost, {1} as relationToTraining where  "
                + "training.{3} = relationToTraining.{16} and ghost.{2} "
                + "between ? and ? " + "and "
                + "ghost.{3} = relationToTraining.{6}  "
                + "group  by training.{3}, training.{4}, training.{7}, training.{2}, training.{8}, training.{9}, training.{10}"
                + ", training.{11}, training.{12}, training.{14}, training.{15}";

        // index 13 is not referenced by the query
        query = MessageFormat.format(query, "walkmate_training_data",
                "walkmate_table_training_ghost_relation", "training_date", "_id",
                "training_program_id", "ghost_count", "fk_training_id",
                "training_label", "training_duration",
                "training_calories_burned", "training_distance",
                "training_paused_time", "training_goal_completion",
                null, "training_geo_points",
                "training_heartbeat_marks", "fk_ghost_training_id", "tracked_workout");

        String params[] = {
                String.valueOf(firstDay), String.valueOf(lastDay)
        };
        Cursor cursor = getConnection().getReadableDatabase().rawQuery(query, params);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Training training = new Training();

                training.setDataLoaded(true);
                training.setTrainingId(cursor.getLong(cursor.getColumnIndex("_id")));
                training.setTrainingLabel(cursor.getString(cursor
                        .getColumnIndex("training_label")));
                training.setTrainingDate(cursor.getLong(cursor
                        .getColumnIndex("training_date")));
                training.setTotalDistance(cursor.getFloat(cursor
                        .getColumnIndex("training_distance")));
                training.setTrainingDuration(cursor.getLong(cursor
                        .getColumnIndex("training_duration")));
                training.setTrackedWorkout(cursor.getInt(cursor
                        .getColumnIndex("tracked_workout")));
                training.setTotalPausedTime(cursor.getLong(cursor
                        .getColumnIndex("training_paused_time")));
                training.setCaloriesBurned(cursor.getFloat(cursor
                        .getColumnIndex("training_calories_burned")));
                training.addAllSections(loadSections(training.getTrainingId()));
                training.setGoalCompletion(cursor.getFloat(cursor
                        .getColumnIndex("training_goal_completion")));
                training.setTrainingProgramId(cursor.getInt(cursor
                        .getColumnIndex("training_program_id")));
                // ghost_count comes from the subquery, which counts all relations of the training
                // without the month range, so it can exceed the number of runners dated in the
                // month.
                training.setGhostCount(cursor.getInt(cursor
                        .getColumnIndex("ghost_count")));

                byte[] geoPointsBytes = cursor.getBlob(cursor
                        .getColumnIndex("training_geo_points"));
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        geoPointsBytes);
                try {
                    ObjectInputStream objectInputStream = new ObjectInputStream(
                            byteArrayInputStream);
                    for (int i = 0; i < geoPointsBytes.length; i++) {
                        GeoPoint trainingGeoPoint = (GeoPoint) objectInputStream
                                .readObject();
                        training.addTrainingGeoPoint(trainingGeoPoint);
                    }
                } catch (ClassNotFoundException e) {
                } catch (IOException e) {
                }
                if (training.getTrainingGeoPoints().size() > 0) {
                    float speed = 0.0f;
                    try {
                        if (training.getTrainingDuration() > 0) {
                            speed = training.getTotalDistance()
                                    / ((float) training.getTrainingDuration() / 1000);
                        }
                    } catch (ArithmeticException e) {
                    }
                    training.setAverageSpeed(speed);
                } else {
                    training.setAverageSpeed(0);
                }

                byte[] heartBeatMarksBytes = cursor.getBlob(cursor
                        .getColumnIndex("training_heartbeat_marks"));
                ByteArrayInputStream byteArrayInputHeartBeatMarksStream = new ByteArrayInputStream(
                        heartBeatMarksBytes);
                DataInputStream dataInputHeartBeatMarksStream = new DataInputStream(
                        byteArrayInputHeartBeatMarksStream);
                for (int i = 0; i < heartBeatMarksBytes.length; i++) {
                    try {
                        int heartBeatValue = dataInputHeartBeatMarksStream.readInt();
                        training.addHeartRateValue(heartBeatValue);
                    } catch (IOException e) {
                    }
                }
                trainings.add(training);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return trainings;
    }

    /**
     * Loads all the trainings from the local database based on their ghost relation
     * 
     * @param trainingId
     * @return an array with all saved trainings
     */
    public static synchronized List<Training> getGhostTrainings(long trainingId, int year, int month) {
        List<Training> trainingsList = new ArrayList<Training>();

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.clear();

        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        long firstDay = calendar.getTimeInMillis();
        
        Calendar calendar_last_day = new GregorianCalendar(year, month,
        		calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        
        calendar_last_day.set(Calendar.HOUR_OF_DAY, calendar_last_day.getMaximum(Calendar.HOUR_OF_DAY));
        calendar_last_day.set(Calendar.MINUTE, calendar_last_day.getMaximum(Calendar.MINUTE));
        calendar_last_day.set(Calendar.SECOND, calendar_last_day.getMaximum(Calendar.SECOND));
        calendar_last_day.set(Calendar.MILLISECOND, calendar_last_day.getMaximum(Calendar.MILLISECOND));
        long lastDay = calendar_last_day.getTimeInMillis();

        // Selects the ids of trainings that ran against trainingId (it is their
        // fk_ghost_training_id) and whose own date falls in the month; the bound values are the
        // range start, the range end and trainingId.
        String query = "select ghost.{3} from {0} ghost, {1} relationToTraining where  "
                + "ghost.{2}  between ? and ?  "
                + "and ghost.{3} = relationToTraining.{4} and relationToTraining.{5} = ?  ";
        query = MessageFormat.format(query, "walkmate_training_data",
                "walkmate_table_training_ghost_relation", "training_date", "_id",
                "fk_training_id", "fk_ghost_training_id");

        String params[] = {
                String.valueOf(firstDay), String.valueOf(lastDay), String.valueOf(trainingId)
        };
        Cursor cursor = getConnection().getReadableDatabase().rawQuery(query, params);

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex("_id");
            while (cursor.moveToNext()) {
                // Each match is loaded fully, with one more query for its row and one for its
                // sections.
                trainingsList.add(getTrainingById(cursor.getLong(columnIndex), true));
            }
            cursor.close();
        }
        // The query has no ORDER BY, so the order comes only from
        // Training.getDateComparator(false).
        Collections.sort(trainingsList, Training.getDateComparator(false));
        return trainingsList;
    }

    public static double[] getTrainingAltitudePoints(Training selectedTraining) {
        // These chart helpers return one entry per geo point in recorded order, so altitude,
        // distance and speed line up by index.
        ArrayList<GeoPoint>  geoPoints = selectedTraining.getTrainingGeoPoints();
        double[] altitude = new double[geoPoints.size()];
        for (int i = 0; i < geoPoints.size(); i++) {
            altitude[i] = geoPoints.get(i).getAltitude();
        }
        return altitude;
    }

    public static double[] getTrainingDistancePoints(Training selectedTraining) {
        ArrayList<GeoPoint>  geoPoints = selectedTraining.getTrainingGeoPoints();
        double[] distance = new double[geoPoints.size()];
        for (int i = 0; i < geoPoints.size(); i++) {
            distance[i] = geoPoints.get(i).getDistance();
        }
        return distance;
    }

    public static double[] getTrainingSpeedPoints(Training selectedTraining) {
        ArrayList<GeoPoint>  geoPoints = selectedTraining.getTrainingGeoPoints();

        double[] speed = new double[geoPoints.size()];
        for (int i = 0; i < geoPoints.size(); i++) {
            // Each point's stored speed passes through CalculateData.getSpeed before it goes into
            // the array.
            speed[i] = CalculateData.getSpeed(geoPoints.get(i).getSpeed());
        }

        return speed;
    }

    public static double[] getTrainingHeartBeatValues(Training selectedTraining) {
        // One entry per stored heart rate; the array is empty when the training was loaded without
        // its data.
        ArrayList<Integer> heartRateValues = selectedTraining.getHeartRateValues();
        double[] heartBeat = new double[heartRateValues.size()];
        for (int i = 0; i < heartRateValues.size(); i++) {
            heartBeat[i] = heartRateValues.get(i);
        }

        return heartBeat;
    }

    public static int getTrainingAverageHeartBeat(Training selectedTraining) {
        // Integer mean, truncated: 70, 71 and 73 sum to 214, and 214 / 3 is 71. With no values the
        // result is 0 without any division.
        int heartBeatAverage = 0;
        if (selectedTraining.getHeartRateValues().size() == 0) {
            heartBeatAverage = 0;
        } else {

            for (Integer valueHeartBeat : selectedTraining.getHeartRateValues()) {
                heartBeatAverage = heartBeatAverage + valueHeartBeat;
            }
            heartBeatAverage = heartBeatAverage / selectedTraining.getHeartRateValues().size();
        }
        return heartBeatAverage;
    }

    public static void requestTrainingGeoTag(Training trainingSelected, final GooglePlacesUtils.OnPlaceRequestListener callback) {
        // Request the geoTag
        ArrayList<GeoPoint> geoPoints = trainingSelected.getTrainingGeoPoints();

        // Without geo points the callback gets (null, null) at once and no request is made.
        // Otherwise the coordinates of the first and last points go to
        // GooglePlacesUtils.requestPlaceName, and its result is passed on to callback if one is
        // given.
        if (geoPoints.size() == 0) {
            if (callback != null) {
                callback.onRequestCompleted(null, null);
            }
            return;
        }

        double[] startPoint = geoPoints.get(0).getLatLong();
        double[] endPoint = geoPoints.get(geoPoints.size() - 1).getLatLong();

        GooglePlacesUtils.requestPlaceName(new GooglePlacesUtils.OnPlaceRequestListener() {
            @Override
            public void onRequestCompleted(ArrayList<ArrayList<GeoTag>> placeNames, ArrayList<List<String>> htmlAttributions) {
                if (callback != null) {
                    callback.onRequestCompleted(placeNames, htmlAttributions);
                }
            }
        }, startPoint, endPoint);
    }

    public static SpannableString getGeoTagFormattedString(Training trainingFound) {
        // Null unless both the start and end geotags are set; only then are they formatted.
        SpannableString geoTag = null;
        String startGeoTag = trainingFound.getStartGeoTag();
        String endGeoTag = trainingFound.getEndGeoTag();
        if (startGeoTag != null && endGeoTag != null) {
            geoTag = formatGeoTag(startGeoTag, endGeoTag);
        }
        return geoTag;
    }


    public static SpannableString formatGeoTag(String startGeoTag, String endGeoTag) {
        // Fills WM_TRAINING_GEOTAG with the start and end tags through MessageFormat, so quotes in
        // the resource follow MessageFormat rules, and colours both tags with
        // primary_accent_color. Offsets are looked up in the plain formatted copy, which matches
        // the spannable text because both come from the same template and arguments.
        Context context = ApplicationData.getAppContext();
        Resources res = context.getResources();
        String stringLoaded = context.getString(R.string.WM_TRAINING_GEOTAG);
        String geoTagFormatted = MessageFormat.format(stringLoaded, startGeoTag, endGeoTag);
        SpannableString geoTagFormattedSpannable = new SpannableString(MessageFormat.format(
                context.getString(R.string.WM_TRAINING_GEOTAG),
                startGeoTag, endGeoTag));

        // The first span covers the first occurrence of the start tag. Both tags must appear
        // verbatim in the formatted text; otherwise indexOf returns -1, a range that setSpan
        // rejects.
        geoTagFormattedSpannable.setSpan(new ForegroundColorSpan(res
                .getColor(R.color.primary_accent_color)), geoTagFormatted.indexOf(startGeoTag),
                geoTagFormatted.indexOf(startGeoTag) + startGeoTag.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span starts at the end tag, searched from offset startGeoTag.length(), and
        // runs to the end of the text, so any text after the end tag is coloured too.
        geoTagFormattedSpannable.setSpan(new ForegroundColorSpan(res
                .getColor(R.color.primary_accent_color)), geoTagFormatted.indexOf(endGeoTag,
                startGeoTag.length()),
                geoTagFormattedSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return geoTagFormattedSpannable;
    }

    /**
     * Provides a list of months which the user has trainings in
     * 
     * @return list of months
     */
    public static synchronized LinkedHashSet<MonthData> getAllMonthTrainingHistoryData() {
    	// Walks every training date, newest first, and adds its 0-based month and year in the
    	// default time zone to a LinkedHashSet, which keeps the first-seen order. Two trainings of
    	// the same month collapse into one entry only if MonthData's equals and hashCode compare
    	// month and year.
    	LinkedHashSet<MonthData> monthdata = new LinkedHashSet<MonthData>();
    	Cursor cursor = null;
    	try {
        	long date;
            String[] columns = new String[] {
                "training_date"
            };

             cursor = getConnection().getReadableDatabase().query(
            		"walkmate_training_data",
                    columns, null, null, null, null, "training_date DESC");

             // If anything is thrown, the cursor is closed and the months gathered up to that
             // point are returned.
             monthdata = new LinkedHashSet<MonthData>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    date = cursor.getLong(cursor.getColumnIndex("training_date"));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date);
                    MonthData monthData = new MonthData();
                    monthData.setMonth(calendar.get(Calendar.MONTH));
                    monthData.setYear(calendar.get(Calendar.YEAR));
                    monthdata.add(monthData);
                }
                cursor.close();
            }

    	}catch (Throwable e) {
            if (cursor != null) {
            	cursor.close();
            }
		}
    	
    	return monthdata;
    }
}
