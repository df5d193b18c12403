/*
 * Carries the state of a training session, including ghost comparison figures and an optional
 * Program, as a Parcel between Android components and as a DataMap for the wearable. It is not a
 * database model; load and export mirror WearableEntity's pair of methods without implementing
 * that interface. The nested Program goes through its own Parcelable and DataMap handling, and
 * whether one is present is what hasTrainingProgram reports. The training type is kept as the int
 * code from TrainingType, which isShadowTraining compares against the ghost code.
 */
package com.velnenor.androidapp.walkmate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

/**
 * Model that contains all the information of a Training session
 */
public class TrainingInformation implements Parcelable {

    /**
     * Types of training
     */
    public enum TrainingType {
        /**
         * The int codes, not the ordinals, are what travel in the Parcel and the DataMap, so
         * reordering the constants has no effect on them, but changing a code changes how values
         * already sent are read.
         */
        FREE(0),
        PROGRAMMED(1),
        GHOST(2);

        private final int mValue;

        TrainingType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Android needs this static field to rebuild the object from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<TrainingInformation> CREATOR
            = new Parcelable.Creator<TrainingInformation>() {

        @Override
        public TrainingInformation createFromParcel(Parcel source) {
            return new TrainingInformation(source);
        }

        @Override
        public TrainingInformation[] newArray(int size) {
            return new TrainingInformation[size];
        }
    };

    /**
     * DataMap keys shared by load and export; renaming one makes that field read as 0, null or
     * false from maps written with the old key.
     */
    private final static String CURRENT_TRAINING_DISTANCE_VALUE = "current.training.distance.value";
    private final static String CURRENT_TRAINING_WALKED_TIME_VALUE = "current.training.walked.time.value";
    private final static String CURRENT_TRAINING_SPEED_VALUE = "current.training.speed.value";
    private final static String CURRENT_TRAINING_BURNED_CALORIES_VALUE = "current.training.burned.calories.value";
    private final static String TRAINING_GHOST_TOTAL_DISTANCE_VALUE
            = "training.ghost.total.distance.value";
    private final static String TRAINING_GHOST_AVERAGE_SPEED_VALUE
            = "training.ghost.average.speed.value";
    private final static String TRAINING_GHOST_DURATION_VALUE = "training.ghost.duration.value";
    private final static String CURRENT_TRAINING_GHOST_DIFFERENCE_TIME_VALUE
            = "current.training.ghost.difference.time.value";
    private final static String TRAINING_TYPE_VALUE = "training.type.value";
    private final static String CURRENT_TRAINING_STATUS_VALUE = "current.training.status.value";
    private final static String TRAINING_PROGRAM = "training.program";
    private final static String TRAINING_NAME_VALUE = "training.name.value";
    private final static String TRAINING_DATE_VALUE = "training.date.value";
    private final static String TRAINING_SECTION_QUANTITY = "training.sections";
    private final static String TRAINING_OUTDOOR_VALUE = "training.outdoor.value";

    private float mDistance;
    private long mWalkingTime;
    private float mCurrentSpeed;
    private String mBurnedCalories;
    private float mGhostTotalDistance;
    private float mGhostAverageSpeed;
    private long mGhostDuration;
    /**
     * The ghost fields are only stored and copied here; nothing in this class computes them.
     */
    private long mGhostDifferenceTime;
    /**
     * Holds a TrainingType code from getValue rather than the enum, so the setter, load and the
     * Parcel accept any int.
     */
    private int mTrainingType;
    private Program mProgram;
    private int mStatus;
    private String mTrainingName;
    /**
     * Holds the long returned by DateTimeUtils, not the array passed to the setter.
     */
    private long mTrainingDate;
    private int mSectionQuantity;
    private boolean mIsOutdoorTraining;

    /**
     * Leaves every field at its default: zeros, null strings, no Program, and a training type of
     * 0, which is FREE's code.
     */
    public TrainingInformation() {
    }

    /**
     * Constructor with parcelable parameter
     */
    public TrainingInformation(Parcel source) {
        // Reads mirror writeToParcel exactly: two strings, three ints, four longs, four floats,
        // the outdoor flag as an int, then the Program; any change to one side must be made to the
        // other.
        if (source != null) {
            mBurnedCalories = source.readString();
            mTrainingName = source.readString();
            mStatus = source.readInt();
            mTrainingType = source.readInt();
            mSectionQuantity = source.readInt();
            mWalkingTime = source.readLong();
            mGhostDifferenceTime = source.readLong();
            mGhostDuration = source.readLong();
            mTrainingDate = source.readLong();
            mDistance = source.readFloat();
            mCurrentSpeed = source.readFloat();
            mGhostAverageSpeed = source.readFloat();
            mGhostTotalDistance = source.readFloat();
            mIsOutdoorTraining = source.readInt() == 1;
            // The Program class loader lets the nested Parcelable be recreated; a null written by
            // writeParcelable comes back as null, leaving hasTrainingProgram false.
            mProgram = source.readParcelable(Program.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBurnedCalories);
        dest.writeString(mTrainingName);
        dest.writeInt(mStatus);
        dest.writeInt(mTrainingType);
        dest.writeInt(mSectionQuantity);
        dest.writeLong(mWalkingTime);
        dest.writeLong(mGhostDifferenceTime);
        dest.writeLong(mGhostDuration);
        dest.writeLong(mTrainingDate);
        dest.writeFloat(mDistance);
        dest.writeFloat(mCurrentSpeed);
        dest.writeFloat(mGhostAverageSpeed);
        dest.writeFloat(mGhostTotalDistance);
        dest.writeInt(mIsOutdoorTraining ? 1 : 0);
        // Written last because the constructor reads it last; the flags pass through unchanged to
        // the Program.
        dest.writeParcelable(mProgram, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Load a TrainingInformation model from a DataMap
     *
     * @param dataMap with training information
     */
    public void load(DataMap dataMap) {
        // A null map changes nothing.
        if (dataMap != null) {
            mDistance = dataMap.getFloat(CURRENT_TRAINING_DISTANCE_VALUE);
            mWalkingTime = dataMap.getLong(CURRENT_TRAINING_WALKED_TIME_VALUE);
            mCurrentSpeed = dataMap.getFloat(CURRENT_TRAINING_SPEED_VALUE);
            mStatus = dataMap.getInt(CURRENT_TRAINING_STATUS_VALUE);
            mBurnedCalories = dataMap.getString(CURRENT_TRAINING_BURNED_CALORIES_VALUE);
            mGhostDifferenceTime = dataMap.getLong(CURRENT_TRAINING_GHOST_DIFFERENCE_TIME_VALUE);
            mTrainingType = dataMap.getInt(TRAINING_TYPE_VALUE);
            mGhostDuration = dataMap.getLong(TRAINING_GHOST_DURATION_VALUE);
            mGhostAverageSpeed = dataMap.getFloat(TRAINING_GHOST_AVERAGE_SPEED_VALUE);
            mGhostTotalDistance = dataMap.getFloat(TRAINING_GHOST_TOTAL_DISTANCE_VALUE);
            mTrainingName = dataMap.getString(TRAINING_NAME_VALUE);
            mTrainingDate = dataMap.getLong(TRAINING_DATE_VALUE);
            mIsOutdoorTraining = dataMap.getBoolean(TRAINING_OUTDOOR_VALUE);
            mSectionQuantity = dataMap.getInt(TRAINING_SECTION_QUANTITY);

            // The Program is a nested map under a single key; when that key is absent, mProgram
            // keeps whatever it held before and is not cleared.
            DataMap trainingPrograms = dataMap.getDataMap(TRAINING_PROGRAM);
            if (trainingPrograms != null) {
                // Each load that finds a program map replaces the reference with a new Program
                // filled from that map.
                mProgram = new Program();
                mProgram.load(trainingPrograms);
            }

        }
    }

    /**
     * Export a TrainingInformation model to a DataMap
     *
     * @return DataMap with TrainingInformation information
     */
    public DataMap export() {
        // Every scalar field is always written, even when it is zero, so load on the result
        // restores them all.
        DataMap trainingDataMap = new DataMap();
        trainingDataMap.putFloat(CURRENT_TRAINING_DISTANCE_VALUE, mDistance);
        trainingDataMap.putLong(CURRENT_TRAINING_WALKED_TIME_VALUE, mWalkingTime);
        trainingDataMap.putFloat(CURRENT_TRAINING_SPEED_VALUE, mCurrentSpeed);
        trainingDataMap.putInt(CURRENT_TRAINING_STATUS_VALUE, mStatus);
        trainingDataMap.putString(CURRENT_TRAINING_BURNED_CALORIES_VALUE, mBurnedCalories);
        trainingDataMap.putLong(CURRENT_TRAINING_GHOST_DIFFERENCE_TIME_VALUE, mGhostDifferenceTime);
        trainingDataMap.putInt(TRAINING_TYPE_VALUE, mTrainingType);
        trainingDataMap.putLong(TRAINING_GHOST_DURATION_VALUE, mGhostDuration);
        trainingDataMap.putFloat(TRAINING_GHOST_AVERAGE_SPEED_VALUE, mGhostAverageSpeed);
        trainingDataMap.putFloat(TRAINING_GHOST_TOTAL_DISTANCE_VALUE, mGhostTotalDistance);
        trainingDataMap.putString(TRAINING_NAME_VALUE, mTrainingName);
        trainingDataMap.putLong(TRAINING_DATE_VALUE, mTrainingDate);
        trainingDataMap.putBoolean(TRAINING_OUTDOOR_VALUE, mIsOutdoorTraining);
        trainingDataMap.putInt(TRAINING_SECTION_QUANTITY, mSectionQuantity);

        // The program key is written only when a Program is set, which matches the null check in
        // load.
        if (mProgram != null) {
            trainingDataMap.putDataMap(TRAINING_PROGRAM, mProgram.export());
        }

        return trainingDataMap;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    public long getWalkingTime() {
        return mWalkingTime;
    }

    public void setWalkingTime(long walkingTime) {
        mWalkingTime = walkingTime;
    }

    public float getCurrentSpeed() {
        return mCurrentSpeed;
    }

    public void setCurrentSpeed(float currentSpeed) {
        mCurrentSpeed = currentSpeed;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getBurnedCalories() {
        return mBurnedCalories;
    }

    public void setBurnedCalories(String burnedCalories) {
        mBurnedCalories = burnedCalories;
    }

    public long getGhostDifferenceTime() {
        return mGhostDifferenceTime;
    }

    public void setGhostDifferenceTime(long ghostDifferenceTime) {
        mGhostDifferenceTime = ghostDifferenceTime;
    }

    public int getTrainingType() {
        return mTrainingType;
    }

    public void setTrainingType(int trainingType) {
        mTrainingType = trainingType;
    }

    public long getGhostDuration() {
        return mGhostDuration;
    }

    public void setGhostDuration(long ghostDuration) {
        mGhostDuration = ghostDuration;
    }

    public float getGhostAverageSpeed() {
        return mGhostAverageSpeed;
    }

    public void setGhostAverageSpeed(float ghostAverageSpeed) {
        mGhostAverageSpeed = ghostAverageSpeed;
    }

    public float getGhostTotalDistance() {
        return mGhostTotalDistance;
    }

    public void setGhostTotalDistance(float ghostTotalDistance) {
        mGhostTotalDistance = ghostTotalDistance;
    }

    public Program getProgram() {
        return mProgram;
    }

    public void setProgram(Program program) {
        mProgram = program;
    }

    public String getTrainingName() {
        return mTrainingName;
    }

    public void setTrainingName(String trainingName) {
        mTrainingName = trainingName;
    }

    public long getTrainingDate() {
        return mTrainingDate;
    }

    /**
     * @param trainingDate the three date components passed to
     *                     {@link DateTimeUtils#convertDateToMillis}
     */
    public void setTrainingDate(int[] trainingDate) {
        // Requires an array of at least three elements; a shorter array throws
        // ArrayIndexOutOfBoundsException and a null one throws NullPointerException. Only the
        // converted long is kept, so getTrainingDate returns that value, not the parts.
        mTrainingDate = DateTimeUtils.convertDateToMillis(trainingDate[0], trainingDate[1]
                , trainingDate[2]);
    }

    public int getSectionQuantity() {
        return mSectionQuantity;
    }

    public void setSectionQuantity(int sectionQuantity) {
        mSectionQuantity = sectionQuantity;
    }

    public void setIsOutdoorTraining(boolean isOutdoorTraining) {
        mIsOutdoorTraining = isOutdoorTraining;
    }

    public boolean isOutdoorTraining() {
        return mIsOutdoorTraining;
    }

    public boolean isShadowTraining() {
        // Compares against GHOST's code 2; a type of 0 or 1, or any unknown code, yields false.
        return mTrainingType == TrainingType.GHOST.getValue();
    }

    public boolean hasTrainingProgram() {
        // True only after setProgram with a non-null value, a load whose map holds a program, or a
        // Parcel that carried one.
        return mProgram != null;
    }
}
