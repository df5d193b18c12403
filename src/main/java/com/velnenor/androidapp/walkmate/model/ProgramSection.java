/*
 * Tracks one section of a training program: its type, its distance and time targets, its pace, and
 * the readings from which getGoalCompletion works out a percentage of progress. The caller first
 * stores the distance and time at the section's start, then keeps setting the current totals, and
 * completion is the covered difference over the target. For a distance section with both targets,
 * reaching the time target first freezes the result as a negative value. The parcel constructor
 * and writeToParcel must keep one field order.
 */
package com.velnenor.androidapp.walkmate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.androidapp.walkmate.utils.Logger;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class ProgramSection implements Serializable, Parcelable, Cloneable {
    private static final long serialVersionUID = 1L;

    private int mType;
    private long mTimeAtStart = 0;
    private long mTotalTime = 0;
    private long mTargetTime = 0;
    private float mDistanceAtStart = 0;
    private float mTotalDistance = 0.0f;
    private float mTargetDistance = 0;
    private float mPace;
    private float mLastCompletionValue;
    private float mLastCompletionTime;
    private boolean isSectionCompleted = false;


    /**
     * Leaves mType at 0, so a default section counts as a distance section; with both targets at
     * 0, getGoalCompletion returns 0.
     */
    public ProgramSection() {
        mPace = 0;
        mTargetDistance = 0;
        mTargetTime = 0;
    }

    public ProgramSection(float distance) {
        mType = 0;
        mTargetDistance = distance;
    }

    public ProgramSection(long time) {
        mType = 1;
        mTargetTime = time;
    }

    // Parcelling part
    private ProgramSection(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other shifts every later value.
        mType = in.readInt();
        mTimeAtStart = in.readLong();
        mTotalTime = in.readLong();
        mTargetTime = in.readLong();
        mDistanceAtStart = in.readFloat();
        mTotalDistance = in.readFloat();
        mTargetDistance = in.readFloat();
        mPace = in.readFloat();
        mLastCompletionValue = in.readFloat();
        mLastCompletionTime = in.readFloat();
        isSectionCompleted = in.readInt() != 0;
    }

    public static final Parcelable.Creator<ProgramSection> CREATOR = new Parcelable.Creator<ProgramSection>() {
        @Override
        public ProgramSection createFromParcel(Parcel in) {
            return new ProgramSection(in);
        }

        @Override
        public ProgramSection[] newArray(int size) {
            return new ProgramSection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeLong(mTimeAtStart);
        dest.writeLong(mTotalTime);
        dest.writeLong(mTargetTime);
        dest.writeFloat(mDistanceAtStart);
        dest.writeFloat(mTotalDistance);
        dest.writeFloat(mTargetDistance);
        dest.writeFloat(mPace);
        dest.writeFloat(mLastCompletionValue);
        dest.writeFloat(mLastCompletionTime);
        dest.writeInt(isSectionCompleted ? 1 : 0);
    }

    // --end

    public long getTargetTime() {
        return mTargetTime;
    }

    public void setTargetTime(long targetTime) {
        mTargetTime = targetTime;
    }

    public float getTargetDistance() {
        return mTargetDistance;
    }

    public void setTargetDistance(float targetDistance) {
        mTargetDistance = targetDistance;
    }

    public long getTimeAtStart() {
        return mTimeAtStart;
    }

    /**
     * Start values are subtracted from the totals given to setTime and setDistance, so both hold
     * running readings. For example, a start of 200 m and a total of 700 m count as 500 m covered.
     */
    public void setTimeAtStart(long elapsedTimeMillis) {
        this.mTimeAtStart = elapsedTimeMillis;
    }

    public float getDistance() {
        return mTotalDistance;
    }

    public void setDistance(float distance) {
        // Logs every update, and update calls this on each progress report.
        Logger.LOGD("Setting new section distance" + distance);
        this.mTotalDistance = distance;
    }

    public float getDistanceAtStart() {
        return mDistanceAtStart;
    }

    public void setDistanceAtStart(float distanceAtStart) {
        this.mDistanceAtStart = distanceAtStart;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public long getTime() {
        return mTotalTime;
    }

    public void setTime(long time) {
        this.mTotalTime = time;
    }

    /**
     * Helper method to set pace
     *
     * @param pace
     */
    public void setPace(float pace) {
        this.mPace = pace;
    }

    /**
     * Returns the pace of the section
     *
     * @return pace
     */
    public float getPace() {
        return mPace;
    }

    /**
     * Method that returns the completion percentage of a section. This method only returns one
     * value and that value is either time or distance value. Any one will be returned.
     *
     * @return float value between -100 and 100 indicating the percentage of completion; a negative
     * value means the time target was reached first.
     */
    public float getGoalCompletion() {
        float completion = 0;
        long timeDifference;
        float distanceDifference;

        // Type 0 is distance, type 1 is time, and any other type gives 0. Results are rounded to
        // three decimals with HALF_EVEN.
        switch (mType) {

            case 0: // distance section
                // With only one target set, this is plain distance progress. For example, a target
                // of 1000, a start of 200 and a total of 700 give 500 * 100 / 1000 = 50.000. With
                // no distance target, completion stays 0.
                if ((mTargetDistance == 0) || (mTargetTime == 0)) {
                    //Means only distance was entered
                    distanceDifference = (mTotalDistance - mDistanceAtStart);
                    if (mTargetDistance != 0) {
                        completion = new BigDecimal((distanceDifference * 100) / mTargetDistance).setScale(3, RoundingMode.HALF_EVEN).floatValue();
                    }

                } else {
                    // Both distance and time targets are set
                    timeDifference = (mTotalTime - mTimeAtStart);
                    // Updated only while below 100, so once the time target is reached this value
                    // stops changing until resetProgramSection.
                    if (mTargetTime != 0 && mLastCompletionTime < 100) {
                        mLastCompletionTime = new BigDecimal((timeDifference * 100.0f) / mTargetTime).setScale(3, RoundingMode.HALF_EVEN).floatValue();
                    }

                    distanceDifference = (mTotalDistance - mDistanceAtStart);
                    if (mTargetDistance != 0) {
                        completion = new BigDecimal((distanceDifference * 100) / mTargetDistance).setScale(3, RoundingMode.HALF_EVEN).floatValue();
                    }

                    // Latches the first time the time target is reached: the distance completion
                    // at that moment is stored negated and returned on every later call, whatever
                    // distance follows. For example, 600 m of a 1000 m target gives -60.
                    if (mLastCompletionTime >= 100 && !isSectionCompleted) {
                        isSectionCompleted = true;
                        mLastCompletionValue = completion * -1;
                        completion = mLastCompletionValue;
                    }

                    if (isSectionCompleted) {
                        completion = mLastCompletionValue;
                    }


                }
                break;
            case 1: // time section
                timeDifference = (mTotalTime - mTimeAtStart);
                if (mTargetTime != 0) {
                    // For example, 90000 ms elapsed against a target of 180000 ms gives 50.000.
                    completion = new BigDecimal((timeDifference * 100.0f) / mTargetTime).setScale(3, RoundingMode.HALF_EVEN).floatValue();
                }
                break;
            default:
                Logger.LOGD("Default case completion = 0");
                completion = 0;
                break;
        }

        // Caps the stored values at 100 so later calls compare against a bounded number.
        if (mLastCompletionTime > 100) {
            mLastCompletionTime = 100;
        }

        if (mLastCompletionValue > 100) {
            mLastCompletionValue = 100;
        }

        // Any result above 100 or below -100 becomes +100, so a value of -150 is returned as 100.
        if (completion > 100 || completion < -100) {
            completion = 100;
        }

        return completion;
    }


    /**
     * Resets all the values used for computation.
     */
    public void resetProgramSection() {
        // Clears only progress and the latch; type, targets and pace are kept, so the section can
        // be run again.
        mTimeAtStart = 0;
        mTotalTime = 0;
        mDistanceAtStart = 0;
        mTotalDistance = 0;
        isSectionCompleted = false;
        mLastCompletionValue = 0;
        mLastCompletionTime = 0;

    }

    public float getLastCompletionTime() {
        return mLastCompletionTime;
    }

    @Override
    public ProgramSection clone() {
        ProgramSection programSection = null;
        try {
            programSection = (ProgramSection) super.clone();
        } catch (CloneNotSupportedException e) {
            Logger.LOGW(getClass().getName(), "Clone is not supported");
        }

        // The completion values and isSectionCompleted are not set here and keep whatever
        // super.clone copied.
        programSection.setDistance(getDistance());
        programSection.setDistanceAtStart(getDistanceAtStart());
        programSection.setTargetDistance(getTargetDistance());
        programSection.setTime(getTime());
        programSection.setTimeAtStart(getTimeAtStart());
        programSection.setTargetTime(getTargetTime());
        programSection.setType(getType());
        programSection.setPace(getPace());

        return programSection;
    }

}
