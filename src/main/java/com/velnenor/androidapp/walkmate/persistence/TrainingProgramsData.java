package com.velnenor.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.androidapp.walkmate.model.TrainingInterval;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;
import com.velnenor.androidapp.walkmate.utils.IOUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Persistence of training programs and their intervals.
 */
public class TrainingProgramsData {

    /**
     * The class holds only static methods and is never instantiated.
     */
    private TrainingProgramsData() {
    }

    public static synchronized DataBaseHelper getConnection() {
        return ((ApplicationData) ApplicationData.getAppContext()).getDataBaseHelper();
    }

    /**
     * Inserting a new training program in the table.
     *
     * @param program Training program.
     * @return Row id of the inserted training program.
     */
    public static long insert(TrainingProgram program) {
        ContentValues values = new ContentValues();
        // A blank name is replaced on the caller's object as well as in the stored row.
        if(program.getName().trim().equals("")){
            program.setName("Unnamed Training Program");
        }

        // Names are stored escaped; the selects unescape them again.
        values.put("training_program_name",
                IOUtils.escapeCharacters(program.getName()));

        values.put("training_program_selectable",
                program.isSelectable() ? 1 : 0);

        // An id of -1 lets the database assign one. Any other id is written as the row's _id.
        if (program.getId() != -1) {
            values.put("_id", program.getId());
        }

        long programId = getConnection().getWritableDatabase().insert(
                "walkmate_training_programs", null, values);
        // The caller's program id is overwritten with the returned row id, which is -1 if the
        // insert failed.
        program.setId(programId);
        insertIntervals(program.getId(), program.getIntervals());

        return programId;
    }

    private static void insertIntervals(long trainingId,
            Collection<TrainingInterval> intervals) {
        // One ContentValues is reused for every interval. Each pass must put every interval column
        // so that no value carries over from the previous interval.
        ContentValues values = new ContentValues();
        values.put("training_program_id", trainingId);

        for (TrainingInterval interval : intervals) {
            values.put("training_interval_level",
                    interval.getLevel());
            values.put("training_interval_type",
                    interval.getType());

            // Type 1 intervals store a target time, others a target distance.
            if (interval.getType() == 1) {
                values.put("training_interval_value",
                        interval.getTargetTime());
            } else {
                values.put("training_interval_value",
                        interval.getTargetDistance());
            }

            getConnection().getWritableDatabase().insert(
                    "walkmate_training_programs_intervals", null, values);
        }
    }

    /**
     * Updating existing training program in the table
     *
     * @param tp Training program.
     */
    public static void update(TrainingProgram tp) {
        ContentValues values = new ContentValues();
        values.put("training_program_name",
                IOUtils.escapeCharacters(tp.getName()));
        values.put("training_program_selectable",
                tp.isSelectable());

        // This only changes the program row. The interval rows are replaced separately below.
        getConnection().getWritableDatabase().update("walkmate_training_programs",
                values, "_id=" + tp.getId(),
                null);

        /**
         * Replace the program's intervals: delete the stored ones
         * and insert the current list.
         */
        getConnection().getWritableDatabase().delete(
                "walkmate_training_programs_intervals",
                "training_program_id" +
                "=" + tp.getId(), null);
        insertIntervals(tp.getId(), tp.getIntervals());
    }

    /**
     * Select all selectable training programs in the table
     *
     * @return List of training programs.
     */
    public static ArrayList<TrainingProgram> select() {
        // Only selectable programs are returned, with the newest _id first.
        ArrayList<TrainingProgram> data = new ArrayList<TrainingProgram>();

        try {
            Cursor cursor = getConnection().getReadableDatabase().query(
                    "walkmate_training_programs",
                    new String[] {
                        "*"
                    },
                    "training_program_selectable" + " = 1", null, null, null,
                    "_id" + " DESC");
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    TrainingProgram t = new TrainingProgram();

                    t.setId(cursor.getLong(
                            cursor.getColumnIndex("_id")));
                    // The stored name is escaped; it is returned as it was given.
                    t.setName(IOUtils.unescapeCharacters(cursor.getString(
                            cursor.getColumnIndex("training_program_name"))));

                    // This runs one interval query per program.
                    t.addIntervals(getIntervals(t.getId()));

                    data.add(t);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (NullPointerException e) {
            // A null cursor yields the programs collected so far.
        }

        return data;
    }

    /**
     * Select specific training program by ID in the table
     *
     * @param programId Training program ID.
     * @return Training program.
     */
    public static TrainingProgram select(long programId) {
        // Unlike select(), this does not filter on the selectable flag. It returns null when no
        // row has the given id.
        TrainingProgram data = null;

        try {
            Cursor cursor = getConnection().getReadableDatabase().query(
                    "walkmate_training_programs",
                    new String[] {
                        "*"
                    },
                    "_id" + "=" + programId, null, null,
                    null, null);
            if (cursor.moveToFirst()) {
                data = new TrainingProgram();

                data.setId(programId);
                data.setName(IOUtils.unescapeCharacters(cursor.getString(
                        cursor.getColumnIndex("training_program_name"))));

                data.addIntervals(getIntervals(programId));
            }

            cursor.close();
        } catch (NullPointerException e) {
            // A null cursor yields no program.
        }

        return data;
    }

    /**
     * Select specific training program by its name in the table
     *
     * @param nameTraining the name of searched program.
     * @return ID of the training program, or -1 if none matches.
     */
    public static long getProgramIdByName(String nameTraining) {
        // Only selectable programs are searched, because the list comes from select(). With
        // duplicate names, the newest matching id wins.
        long id = -1;

        ArrayList<TrainingProgram> trainingPrograms =
                TrainingProgramsData.select();

        // select() returns the names unescaped, so the input is compared as it is given.
        for (TrainingProgram training : trainingPrograms) {
            if (training.getName().equals(nameTraining)) {
                id = training.getId();
                break;
            }
        }

        return id;
    }
    
    
    /**
     * Return the intervals of specific training program by its ID
     *
     * @param trainingProgramId the program id.
     * @return interval of the training program.
     */
    public static ArrayList<TrainingInterval> getIntervals(long trainingProgramId) {
        ArrayList<TrainingInterval> intervals = new ArrayList<TrainingInterval>();

        try {
            Cursor cursor = getConnection().getReadableDatabase().query(
                    "walkmate_training_programs_intervals",
                    new String[] {
                        "*"
                    },
                    "training_program_id" +
                            " = " + trainingProgramId, null, null, null, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    TrainingInterval interval = new TrainingInterval();

                    interval.setLevel(cursor.getInt(cursor.getColumnIndex(
                            "training_interval_level")));
                    interval.setType(cursor.getInt(cursor.getColumnIndex(
                            "training_interval_type")));

                    int intervalValueColumnIndex = cursor
                            .getColumnIndex("training_interval_value");
                    // This mirrors insertIntervals. Type 1 reads the value as a time, any other
                    // type as a distance.
                    if (interval.getType() == 1) {
                        interval.setTargetTime(
                                cursor.getLong(intervalValueColumnIndex));
                    } else {
                        interval.setTargetDistance(
                                cursor.getFloat(intervalValueColumnIndex));
                    }

                    intervals.add(interval);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (NullPointerException e) {
            // A null cursor yields the intervals collected so far.
        }

        return intervals;
    }
    
    /**
     * Delete specific training program by its id.
     *
     * @param id {long} ID of the training program.
     */
    public static void deleteTrainingProgram(long id) {
        // Intervals are deleted by program id in a separate statement. If the program row is
        // absent, both deletes simply remove nothing.
        getConnection().getWritableDatabase().delete(
                "walkmate_training_programs", "_id" +
                        "=" + id, null);
        getConnection()
                .getWritableDatabase()
                .delete("walkmate_training_programs_intervals",
                        "training_program_id" +
                                "=" + id, null);
    }
}
