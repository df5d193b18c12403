/*
 * Reads, merges and prunes per-minute step samples kept in the StepsPerMinute table, matched by
 * their timestamp column. updateStepsIfBigger relies on selectStepsPerMinute never returning null.
 */
package com.velnenor.androidapp.walkmate.persistence;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.velnenor.androidapp.walkmate.model.StepsPerMinute;

import java.util.Calendar;
import java.util.List;

public final class StepsPerMinuteData {

    private StepsPerMinuteData() {
        //Prevent instantiating
    }

    /**
     * Matches the timestamp exactly. If no row matches, it returns a new WEARABLE sample built
     * with set(0, timestampMillis), which is not yet saved.
     */
    public static StepsPerMinute selectStepsPerMinute(long timestampMillis) {
        StepsPerMinute sampleRequested = new Select().from(StepsPerMinute.class)
                .where("timestamp = ?", timestampMillis).executeSingle();

        if (sampleRequested == null) {
            sampleRequested = new StepsPerMinute(StepsPerMinute.Source.WEARABLE);
            sampleRequested.set(0, timestampMillis);
        }

        return sampleRequested;
    }

    /**
     * Stores the steps of a minute received from the other device, unless the minute already holds
     * as many steps or more. The stored entry then takes the received count and source.
     */
    public static void updateStepsIfBigger(StepsPerMinute stepsPerMinute) {
        StepsPerMinute storedSample = selectStepsPerMinute(stepsPerMinute.getTimeStamp());
        if (stepsPerMinute.getSteps() > storedSample.getSteps()) {
            storedSample.setSteps(stepsPerMinute.getSteps());
            storedSample.setSource(stepsPerMinute.getSource());
            // For a minute with no row yet, this save inserts the fresh object.
            storedSample.save();
        }
    }

    public static List<StepsPerMinute> selectAll() {
        return new Select().from(StepsPerMinute.class).execute();
    }

    /**
     * Deletes samples at or before now minus daysBeforeToday days, with seconds and milliseconds
     * zeroed. At 10:15:42.300 with 7, the cutoff is 10:15:00.000 seven days earlier.
     */
    public static void deleteOlder(int daysBeforeToday) {
        Calendar calendarOlderDate = Calendar.getInstance();
        calendarOlderDate.clear(Calendar.SECOND);
        calendarOlderDate.clear(Calendar.MILLISECOND);

        calendarOlderDate.add(Calendar.DAY_OF_MONTH, daysBeforeToday * -1);

        String orCondition = String.format("%1$s <= ?", "timestamp");
        new Delete().from(StepsPerMinute.class)
                .where(orCondition, calendarOlderDate.getTimeInMillis())
                .execute();
    }
}
