/*
 * Represents a step count recorded for one timestamp and tagged with whether it came from the
 * wearable or the smartphone; it is stored as an ActiveAndroid row and sent as a DataMap. A caller
 * can build a count up with addSteps while isCurrentTime matches, and start over with set.
 * Equality and hashing use only the timestamp, so two records with the same timestamp count as one
 * entry in a set or map, whatever their steps or source.
 */
package com.velnenor.androidapp.walkmate.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.android.gms.wearable.DataMap;

@Table(name = "StepsPerMinute")
public class StepsPerMinute extends Model implements WearableEntity {

    public static final String COLUMN_STEPS = "steps";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_SOURCE = "source";

    private static final String STEPS_VALUE = "steps";
    private static final String STEPS_TIMESTAMP_VALUE = "timestamp";
    private static final String STEPS_SOURCE_VALUE = "source";

    public enum Source {
        WEARABLE,
        SMARTPHONE
    }

    @Column(name = COLUMN_STEPS)
    private int mSteps;
    @Column(name = COLUMN_TIMESTAMP)
    private long mTimeStamp;
    @Column(name = COLUMN_SOURCE)
    private Source mSource;

    /**
     * Constructor
     */
    public StepsPerMinute() {
        super();
    }

    /**
     * Constructor
     *
     */
    public StepsPerMinute(Source source) {
        super();
        // A record made with the no-argument constructor has a null source until setSource is
        // called.
        mSource = source;
    }

    public Source getSource() {
        return mSource;
    }

    public void setSource(Source source) {
        mSource = source;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(int steps) {
        mSteps = steps;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    /**
     * Method to add steps to the current StepsPerMinute instance
     *
     * @param lastSteps steps to add to the current instance
     */
    public void addSteps(int lastSteps) {
        mSteps += lastSteps;
    }

    public void set(int steps, long timestamp) {
        mSteps = steps;
        mTimeStamp = timestamp;
    }

    /**
     * Method to verify if the given time stamp corresponds to the current instance
     *
     * @param timeStamp time stamp to be compared
     * @return True if the given time stamp corresponds to the current instance
     */
    public boolean isCurrentTime(long timeStamp) {
        // Exact comparison, so a timestamp that differs by any amount does not match.
        return mTimeStamp == timeStamp;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof StepsPerMinute) {
            StepsPerMinute stepsPerMinute = (StepsPerMinute) o;
            isEqual = stepsPerMinute.getTimeStamp() == getTimeStamp();
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into 32 bits the same way Long.hashCode does, which keeps it
        // consistent with equals; for 0x100000005 the high word 1 XOR the low word 5 gives 4.
        return (int) (mTimeStamp ^ (mTimeStamp >>> 32));
    }

    @Override
    public void load(DataMap dataMap) {
        mSteps = dataMap.getInt(STEPS_VALUE);
        mTimeStamp = dataMap.getLong(STEPS_TIMESTAMP_VALUE);
        // The source is sent by enum name; valueOf throws IllegalArgumentException for a name that
        // matches no constant and NullPointerException when the key is absent.
        mSource = Source.valueOf(dataMap.getString(STEPS_SOURCE_VALUE));
    }

    @Override
    public DataMap export() {
        DataMap stepsPerMinuteDataMap = new DataMap();
        stepsPerMinuteDataMap.putInt(STEPS_VALUE, mSteps);
        stepsPerMinuteDataMap.putLong(STEPS_TIMESTAMP_VALUE, mTimeStamp);
        stepsPerMinuteDataMap.putString(STEPS_SOURCE_VALUE, mSource.name());

        return stepsPerMinuteDataMap;
    }

}
