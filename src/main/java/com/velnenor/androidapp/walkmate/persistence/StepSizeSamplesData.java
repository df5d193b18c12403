package com.velnenor.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Class to store and retrieve step size samples. Maintains only the last 10 samples in the
 * database.
 *
 */
public class StepSizeSamplesData {

    /**
     * This is the number of newest samples kept after each insert.
     */
    private static final int MAXIMUM_ALLOWED_SAMPLES = 10;

    public static synchronized DataBaseHelper getConnection() {
        return ((ApplicationData) ApplicationData.getAppContext()).getDataBaseHelper();
    }

    /**
     * Get all step size samples.
     *
     * @return The arraylist of step sizes samples {Float}.
     */
    public static synchronized ArrayList<Float> getStepSizeSamples() {
        ArrayList<Float> stepSizeSamples = new ArrayList<Float>();

        try {
            Cursor cursor = getConnection().getReadableDatabase()
                    .query("walkmate_steps_samples", new String[] {
                            "*"
                    }, null, null, null,
                            null, null);

            if (cursor.moveToFirst()) {
                do {
                    Float stepSize = cursor.getFloat(cursor
                            .getColumnIndex("step_size"));
                    stepSizeSamples.add(stepSize);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (NullPointerException e) {
            // A null cursor yields the samples collected so far.
        }

        return stepSizeSamples;
    }

    /**
     * Add a new step size sample into database. Will be deleted those non recent records.
     *
     * @param stepSize Float value of the step sample.
     * @return boolean Information about inserting the value in the database.
     */
    public static synchronized boolean addStepSizeSample(float stepSize) {
        ContentValues values = new ContentValues();

        values.put("step_size", stepSize);

        // insert returns -1 on failure.
        long rowId = getConnection().getWritableDatabase().insert(
                "walkmate_steps_samples", null, values);
        // Take a look about deleting old records from database.
        checkAndDeleteOldRecords();
        return rowId != -1;
    }

    /**
     * Gets the average step size.
     *
     * @return float value of the average step size.
     *         Return default value 0.75 if there is not enough data.
     */
    public static synchronized float getStepSizeAverage() {
        // This value is returned when there are fewer than two samples. A single sample alone is
        // never used.
        float estimate = 0.75F;
        float averageStepSize = 0;

        ArrayList<Float> stepSizeList = getStepSizeSamples();

        if (stepSizeList.size() < 2) {
            // If there is not enough data, send default step size value.
            return estimate;
        }

        for (Float stepSize : stepSizeList) {
            averageStepSize += stepSize;
        }

        // The size is at least 2 here. For example, samples 0.70 and 0.80 give 0.75.
        averageStepSize = averageStepSize / stepSizeList.size();

        return averageStepSize;
    }

    /**
     * Cleaning the database so we will store the last {MAXIMUM_ALLOWED_SAMPLES} for step sizes,
     * remove the oldest records after that.
     */
    private static synchronized void checkAndDeleteOldRecords() {
        try {
            Cursor cursor = getConnection().getReadableDatabase().query(
                    "walkmate_steps_samples", new String[] {
                        "_id"
                    }, null, null, null, null,
                    "_id DESC");

            if (cursor.moveToFirst()) {
                // Rows are removed only when the count exceeds the cap.
                if (cursor.getCount() > MAXIMUM_ALLOWED_SAMPLES) {
                    int lastRecordId = cursor.getInt(cursor
                            .getColumnIndex("_id"));

                    // This works from the newest id, not from row positions. For example, with
                    // newest id 25, ids up to 15 are deleted and 16 to 25 are kept. If ids have
                    // gaps, fewer than ten rows remain.
                    lastRecordId -= MAXIMUM_ALLOWED_SAMPLES;

                    getConnection().getWritableDatabase().delete(
                            "walkmate_steps_samples",
                            "_id <= " + lastRecordId, null);
                }
            }

            cursor.close();
        } catch (NullPointerException e) {
            // A null cursor means there is nothing to clean up.
        }
    }
}
