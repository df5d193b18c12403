package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;

/**
 * One leg of a training program. Progress is the gap between a running total and the value
 * captured at the interval's start, so the totals can be cumulative readings such as a
 * pedometer's.
 */
public class TrainingInterval implements Serializable {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 564738434710750751L;

    /*
     * Time and distance used to store exercise progress.
     */
    private long mTimeAtStart = 0L;
    private long mTotalTime = 0L;
    private long mTargetTime = 0L;
    private float mDistanceAtStart = 0.0f;
    private float mTotalDistance = 0.0f;
    private float mTargetDistance = 0.0f;

    /**
     * Training interval properties: type, level.
     */
    private int mType;
    private int mLevel;

    /**
     * mType is left at 0, so a default-built interval is a distance interval with a zero target.
     */
    public TrainingInterval() {
        mLevel = 0;
        mTargetDistance = 0.0f;
        mTargetTime = (long) 0;
    }

    public TrainingInterval(float dist) {
        mType = 0;
        mTargetDistance = dist;
    }

    public TrainingInterval(long time) {
        // Type 1 marks a time target and type 0 a distance target. Other code branches on these
        // two values.
        mType = 1;
        mTargetTime = time;
    }

    /**
     * Get this interval's time target.
     *
     * @return time target as long
     */
    public long getTargetTime() {
        return mTargetTime;
    }

    /**
     * Set this interval's time target.
     *
     * @param time target as long
     */
    public void setTargetTime(long time) {
        mTargetTime = time;
    }

    /**
     * Get this interval's distance target.
     *
     * @return float representing distance to walk
     */
    public float getTargetDistance() {
        return mTargetDistance;
    }

    /**
     * Set this interval's distance target.
     *
     * @param dist as a float value
     */
    public void setTargetDistance(float dist) {
        this.mTargetDistance = dist;
    }

    /**
     * Get total time at start of this interval.
     *
     * @return total time at start of the interval
     */
    public long getTimeAtStart() {
        return mTimeAtStart;
    }

    /**
     * @param timeAtStart the time at start of the interval
     */
    public void setTimeAtStart(long timeAtStart) {
        // Also resets the running total to the start value, so completion restarts at 0. Call this
        // before setTime, not after, or the progress is lost.
        mTimeAtStart = timeAtStart;
        mTotalTime = timeAtStart;
    }

    /**
     * Get the total distance reached so far.
     *
     * @return total distance
     */
    public float getDistance() {
        return mTotalDistance;
    }

    /**
     * @param distance the current distance accumulated during the interval
     */
    public void setDistance(float distance) {
        mTotalDistance = distance;
    }

    /**
     * Get total distance at the start of the interval.
     *
     * @return distance at start of this interval
     */
    public float getDistanceAtStart() {
        return mDistanceAtStart;
    }

    /**
     * Sets the distance at the start of interval.
     *
     * @param distanceAtStart the distance at start of interval
     */
    public void setDistanceAtStart(float distanceAtStart) {
        // Also resets the running total to the start value, so completion restarts at 0. Call this
        // before setDistance.
        mDistanceAtStart = distanceAtStart;
        mTotalDistance = distanceAtStart;
    }

    /**
     * Gets the type
     *
     * @return type
     */
    public int getType() {
        return mType;
    }

    /**
     * @param type 0 is distance, 1 is time
     */
    public void setType(int type) {
        mType = type;
    }

    /**
     * Gets the time
     *
     * @return collective time
     */
    public long getTime() {
        return mTotalTime;
    }

    /**
     * Sets the time
     *
     * @param time the collective time
     */
    public void setTime(long time) {
        mTotalTime = time;
    }

    /**
     * Sets the level
     *
     * @param level the interval level
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * Gets the level
     *
     * @return the level of interval
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * Get the current completion percentage of this interval.
     *
     * @return completion of this interval in percentage
     */
    public float getGoalCompletion() {
        float completion = 0.0f;
        switch (mType) {
            case 0:
                // Example: start 200, total 700 and target 1000 give (700 - 200) * 100 / 1000 =
                // 50. The result is not capped at 100. A zero target gives Infinity, or NaN when
                // no progress was made.
                completion = (mTotalDistance - mDistanceAtStart) * 100f / mTargetDistance;
                break;
            case 1:
                long timeDiff = mTotalTime - mTimeAtStart;
                // The long difference is promoted to float. Example: 45 done of a 60 target gives
                // 75.
                completion = timeDiff * 100f / ((float) mTargetTime);
                break;
            default:
                // No type has been set, do not take this into account.
                break;
        }
        return completion;
    }
}
