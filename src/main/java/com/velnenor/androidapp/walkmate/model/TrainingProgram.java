package com.velnenor.androidapp.walkmate.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Ordered intervals walked one after another. mCurrentIntervalIndex points at the active one, and
 * mTrainingProgramCompletion adds up each finished interval's share of mIntervalsSum.
 */
public class TrainingProgram implements Serializable {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -6694513120102757659L;

    /**
     * Single column database ID.
     */
    private long mId;

    /**
     * List of intervals that are part of this training program.
     */
    private ArrayList<TrainingInterval> mIntervals;

    /**
     * Flag that specify if the item is selectable or not.
     */
    private boolean mIsSelectable;

    /**
     * Name of the Training Program.
     */
    private String mName;

    /**
     * The index of the current training interval.
     */
    private int mCurrentIntervalIndex;

    /**
     * The indication of how much of this training program has been completed.
     */
    private float mTrainingProgramCompletion;

    /**
     * Sum of all targets, with distance and time targets mixed in one float. An interval's target
     * divided by this sum is the share it adds to program completion when finished.
     */
    private float mIntervalsSum;

    public TrainingProgram() {
        // -1 until setId is called.
        mId = -1L;
        mCurrentIntervalIndex = 0;
        mTrainingProgramCompletion = 0f;
        mIntervalsSum = 0f;
        mIsSelectable = true;
        mName = new String("New Program");
        mIntervals = new ArrayList<TrainingInterval>();
    }

    /**
     * Function that reset all progress. Keep config intact.
     */
    public void reset() {
        // Clears progress only. Targets, types and mIntervalsSum are kept, so the program can be
        // run again from the first interval.
        for (TrainingInterval ti : getIntervals()) {
            ti.setDistance(0f);
            ti.setDistanceAtStart(0f);
            ti.setTime(0);
            ti.setTimeAtStart(0);
        }
        mCurrentIntervalIndex = 0;
        mTrainingProgramCompletion = 0f;
    }

    /**
     * @return the id
     */
    public long getId() {
        return mId;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Gets all intervals in the program
     *
     * @return all intervals in the Program.
     */
    public ArrayList<TrainingInterval> getIntervals() {
        return mIntervals;
    }

    /**
     * Check if intervals has been set
     */
    public boolean hasIntervals() {
        return mIntervals != null && mIntervals.size() > 0;
    }

    /**
     * Add interval to the program
     *
     * @param t interval to add
     */
    public void addInterval(TrainingInterval t) {
        // Only type 1 with a non-zero time, or type 0 with a non-zero distance, is accepted.
        // Anything else is dropped without notice, which keeps zero divisors out of
        // getGoalCompletion.
        if ((t.getType() == 1 && t.getTargetTime() != 0) || (t.getType() == 0 && t.getTargetDistance() != 0.0)) {
            mIntervals.add(t);

            if (t.getType() == 0) {
                mIntervalsSum += t.getTargetDistance();
            } else {
                mIntervalsSum += t.getTargetTime();
            }
        }
    }

    /**
     * Add intervals to the program
     *
     * @param t intervals to add
     */
    public void addIntervals(Collection<TrainingInterval> t) {
        // Each element goes through addInterval, so the same filter and sum update apply.
        for (TrainingInterval i : t) {
            if ((i.getType() == 1 && i.getTargetTime() != 0) || (i.getType() == 0 && i.getTargetDistance() != 0.0))
            {
                addInterval(i);
            }
        }
    }

    /**
     * Calculate the sum of the already added intervals.
     */
    public void calculateIntervalsSum() {
        // getIntervals hands out the live list. After changing that list directly, call this so
        // the sum matches. Any type other than 0 is summed as time.
        this.mIntervalsSum = 0;
        for (TrainingInterval i : mIntervals) {
            if (i.getType() == 0) {
                mIntervalsSum += i.getTargetDistance();
            } else {
                mIntervalsSum += i.getTargetTime();
            }
        }
    }

    /**
     * Sets the program's name.
     *
     * @param name the name of the program
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Gets the program's name.
     *
     * @return the name of the program
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the level of the current interval.
     *
     * @return the level of interval.
     */
    public int getCurrentIntervalLevel() {
        // This and the other current-interval accessors throw IndexOutOfBoundsException when there
        // are no intervals.
        return mIntervals.get(mCurrentIntervalIndex).getLevel();
    }

    /**
     * Gets the type of the current training interval. "0" is distance target. "1" is time target.
     *
     * @return the type of the an numerical value
     */
    public int getCurrentIntervalType() {
        return mIntervals.get(mCurrentIntervalIndex).getType();
    }

    /**
     * Gets the index of the current interval.
     */
    public int getCurrentIntervalIndex() {
        return mCurrentIntervalIndex;
    }

    /**
     * Gets the target of the current training interval. The type is long or float depending on the
     * type.
     *
     * @return the target of an interval
     */
    public Object getCurrentIntervalTarget() {
        // Returns a boxed Float for distance intervals and a boxed Long otherwise. Callers must
        // check the type before casting.
        Object target = null;
        TrainingInterval t = mIntervals.get(mCurrentIntervalIndex);
        if (t.getType() == 0) {
            target = t.getTargetDistance();
        } else {
            target = t.getTargetTime();
        }
        return target;
    }

    /**
     * Function that set the start distance for the interval
     *
     * @param currentDistance: the distance of the pedometer at training start.
     */
    public void startInterval(float currentDistance) {
        mIntervals.get(mCurrentIntervalIndex).setDistanceAtStart(currentDistance);
    }

    /**
     * Function that set the start time for the interval
     *
     * @param currentTime the time at start
     */
    public void startInterval(long currentTime) {
        mIntervals.get(mCurrentIntervalIndex).setTimeAtStart(currentTime);
    }

    /**
     * Gets the completion of current interval. Will try to change to next interval if needed.
     *
     * @return the accomplished of distance or time when the training goal is achieved
     */
    public float getIntervalCompletion() {
        float completion = 0;
        // Empty programs report 0 instead of indexing an empty list.
        if (mIntervals.size() == 0) {
            return 0;
        }
        TrainingInterval currentInterval = mIntervals.get(mCurrentIntervalIndex);
        completion = currentInterval.getGoalCompletion();
        if (completion >= 100.0 && !isTrainingProgramCompleted()) {
            float sectionProgress = 0f;
            if (currentInterval.getType() == 0) {
                // Clamps the total to exactly the target, so this interval reports 100 from then
                // on, including in getOverallCompletion.
                currentInterval.setDistance(currentInterval.getDistanceAtStart() + currentInterval.getTargetDistance());
                // Example: distance targets 500 and 1500 give a sum of 2000, so finishing the
                // first adds 25.
                sectionProgress = (currentInterval.getTargetDistance() * 100.0f) / mIntervalsSum;
            } else {
                currentInterval.setTime(currentInterval.getTimeAtStart() + currentInterval.getTargetTime());
                // The long product is divided as float. Example: time targets 30 and 90 give 3000
                // / 120 = 25.
                sectionProgress = (currentInterval.getTargetTime() * 100) / mIntervalsSum;
            }
            mTrainingProgramCompletion += sectionProgress;
            if (mCurrentIntervalIndex >= mIntervals.size() - 1) {
                mTrainingProgramCompletion = 100f;
            }
            // The index advances only while the program is unfinished, and 100 is returned for the
            // interval just closed. When this share completes the program, the index stays and the
            // raw completion is returned.
            if (!isTrainingProgramCompleted()) {
                mCurrentIntervalIndex++;
                completion = 100.0f;
            }
        }
        return completion;
    }

    /**
     * Check if whole Training Program is completed.
     *
     * @return true if training program is completed, false if not.
     */
    public boolean isTrainingProgramCompleted() {
        return mTrainingProgramCompletion >= 100f;
    }

    /**
     * Returns the user's completion percentage of the entire training program workout.
     *
     * @return percentage that the training program is completed, "0" is zero percent, "100" is 100%
     */
    public float getOverallCompletion() {
        float totalProgress = 100f;
        if (!(mTrainingProgramCompletion >= 100f)) {
            // Average of every interval's own completion, where intervals not yet started report
            // 0. With no intervals this is 0f / 0, which is NaN.
            float sum = 0f;
            for (TrainingInterval i : mIntervals) {
                sum += i.getGoalCompletion();
            }
            totalProgress = sum / mIntervals.size();
        }
        return totalProgress;
    }

    /**
     * Update the state of the current interval.
     *
     * @param dist distance progress of interval.
     * @param time time progress of interval.
     */
    public void update(float dist, long time) {
        // Only the value matching the current interval's type is stored, and the other argument is
        // ignored.
        switch (getCurrentIntervalType()) {
            case 0:
                mIntervals.get(mCurrentIntervalIndex).setDistance(dist);
                break;
            case 1:
                mIntervals.get(mCurrentIntervalIndex).setTime(time);
                break;
            default:
                break;

        }
    }

    /**
     * Change selectability of this training program.
     *
     * @param state true if it should be selectable.
     */
    public void setSelectable(boolean state) {
        mIsSelectable = state;
    }

    /**
     * @return true if the item is selectable or else false.
     */
    public boolean isSelectable() {
        return mIsSelectable;
    }

    /**
     * One goal of a program as the history shows it: the section the program set and the section
     * the training recorded against it. Either may be null.
     */
    public static class TrainingProgramSection implements Parcelable {

        private ProgramSection mProgramSection;
        private Training.Section mSection;

        public TrainingProgramSection(ProgramSection programSection, Training.Section section) {
            mProgramSection = programSection;
            mSection = section;
        }

        private TrainingProgramSection(Parcel in) {
            mProgramSection = in.readParcelable(ProgramSection.class.getClassLoader());
            mSection = in.readParcelable(Training.Section.class.getClassLoader());
        }

        public ProgramSection getProgramSection() {
            return mProgramSection;
        }

        public Training.Section getSection() {
            return mSection;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mProgramSection, flags);
            dest.writeParcelable(mSection, flags);
        }

        public static final Parcelable.Creator<TrainingProgramSection> CREATOR =
                new Parcelable.Creator<TrainingProgramSection>() {
            @Override
            public TrainingProgramSection createFromParcel(Parcel source) {
                return new TrainingProgramSection(source);
            }

            @Override
            public TrainingProgramSection[] newArray(int size) {
                return new TrainingProgramSection[size];
            }
        };
    }
}
