/*
 * Carries the state of a training session between devices as a DataMap. This covers live figures
 * such as distance, walking time, speed, status and calories, plus the training type, ghost
 * figures, an outdoor flag, a section count and an optional nested Program. export writes each
 * scalar under a fixed key and nests the program's own exported map. load reverses this and builds
 * a new Program from the nested map when one is present. The TrainingType enum gives fixed int
 * codes for free, programmed and ghost training.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.model;

import com.google.android.gms.wearable.DataMap;
import com.velnenor.androidapp.walkmate.model.Program;

/**
 * The entity class that represents the training information
 */
public class TrainingInformation implements WearableEntity {

    /**
     * These keys are shared by load, by export and by whatever reads the exported map on the other
     * device, so each must keep both its text and its DataMap type; for example, the walked time
     * is always written and read as a long.
     */
    private static final String CURRENT_TRAINING_DISTANCE_VALUE = "current.training.distance.value";
    private static final String CURRENT_TRAINING_WALKED_TIME_VALUE = "current.training.walked.time.value";
    private static final String CURRENT_TRAINING_SPEED_VALUE = "current.training.speed.value";
    private static final String CURRENT_TRAINING_STATUS_VALUE = "current.training.status.value";
    private static final String CURRENT_TRAINING_BURNED_CALORIES_VALUE = "current.training.burned.calories.value";
    private static final String CURRENT_TRAINING_GHOST_DIFFERENCE_TIME_VALUE = "current.training.ghost.difference.time.value";
    private static final String TRAINING_SECTION_QUANTITY = "training.sections";
    private static final String TRAINING_PROGRAM = "training.program";

    private static final String TRAINING_OUTDOOR_VALUE = "training.outdoor.value";
    private static final String TRAINING_TYPE_VALUE = "training.type.value";
    private static final String TRAINING_GHOST_DURATION_VALUE = "training.ghost.duration.value";
    private static final String TRAINING_GHOST_AVERAGE_SPEED_VALUE = "training.ghost.average.speed.value";
    private static final String TRAINING_GHOST_TOTAL_DISTANCE_VALUE = "training.ghost.total.distance.value";

    private float mDistance;
    private long mWalkingTime;
    private float mCurrentSpeed;
    private int mStatus;
    private String mBurnedCalories;
    private boolean mIsOutdoorTraining;
    private long mGhostDifferenceTime;

    /**
     * This is a raw int code; the class never checks it against TrainingType, so any int is stored
     * and sent as it is.
     */
    private int mTrainingType;
    private long mGhostDuration;
    private float mGhostAverageSpeed;
    private float mGhostTotalDistance;
    /**
     * This field is optional: null means no program, and the TRAINING_PROGRAM key is then left out
     * of the exported map entirely.
     */
    private Program mProgram;
    private int mSectionQuantity;

    /**
     * Loads the current training information into this entity. {@inheritDoc}
     */
    @Override
    public void load(DataMap source) {
        // A null source changes nothing; otherwise every scalar field is overwritten, and a
        // missing key gives DataMap's default value.
        if (source != null) {
            this.mDistance = source.getFloat(CURRENT_TRAINING_DISTANCE_VALUE);
            this.mWalkingTime = source.getLong(CURRENT_TRAINING_WALKED_TIME_VALUE);
            this.mCurrentSpeed = source.getFloat(CURRENT_TRAINING_SPEED_VALUE);
            this.mStatus = source.getInt(CURRENT_TRAINING_STATUS_VALUE);
            this.mBurnedCalories = source.getString(CURRENT_TRAINING_BURNED_CALORIES_VALUE);
            this.mGhostDifferenceTime = source.getLong(CURRENT_TRAINING_GHOST_DIFFERENCE_TIME_VALUE);
            this.mTrainingType = source.getInt(TRAINING_TYPE_VALUE);
            this.mGhostDuration = source.getLong(TRAINING_GHOST_DURATION_VALUE);
            this.mGhostAverageSpeed = source.getFloat(TRAINING_GHOST_AVERAGE_SPEED_VALUE);
            this.mGhostTotalDistance = source.getFloat(TRAINING_GHOST_TOTAL_DISTANCE_VALUE);
            this.mIsOutdoorTraining = source.getBoolean(TRAINING_OUTDOOR_VALUE);
            this.mSectionQuantity = source.getInt(TRAINING_SECTION_QUANTITY);
            DataMap programDataMap = source.getDataMap(TRAINING_PROGRAM);

            // Only a nested map that is present replaces the program, with a newly built Program
            // filled by its own load. When the key is absent, mProgram keeps what it held before,
            // so loading a map exported without a program into an instance that already has one
            // keeps the old program.
            if (programDataMap != null) {
                mProgram = new Program();
                mProgram.load(programDataMap);
            }
        }
    }

    /**
     * Exports the entity to a data map so as to be transmitted via the data API of Wearable. {@inheritDoc}
     */
    @Override
    public DataMap export() {
        // A new map is built on each call, and all twelve scalar fields are always written, even
        // when they are zero.
        DataMap ret = new DataMap();
        ret.putFloat(CURRENT_TRAINING_DISTANCE_VALUE, mDistance);
        ret.putLong(CURRENT_TRAINING_WALKED_TIME_VALUE, mWalkingTime);
        ret.putFloat(CURRENT_TRAINING_SPEED_VALUE, mCurrentSpeed);
        ret.putInt(CURRENT_TRAINING_STATUS_VALUE, mStatus);
        ret.putString(CURRENT_TRAINING_BURNED_CALORIES_VALUE, mBurnedCalories);
        ret.putLong(CURRENT_TRAINING_GHOST_DIFFERENCE_TIME_VALUE, mGhostDifferenceTime);
        ret.putInt(TRAINING_TYPE_VALUE, mTrainingType);
        ret.putLong(TRAINING_GHOST_DURATION_VALUE, mGhostDuration);
        ret.putFloat(TRAINING_GHOST_AVERAGE_SPEED_VALUE, mGhostAverageSpeed);
        ret.putFloat(TRAINING_GHOST_TOTAL_DISTANCE_VALUE, mGhostTotalDistance);
        ret.putBoolean(TRAINING_OUTDOOR_VALUE, mIsOutdoorTraining);
        ret.putInt(TRAINING_SECTION_QUANTITY, mSectionQuantity);

        // The program is nested as its own DataMap under TRAINING_PROGRAM, which is the key load
        // looks for; with no program the key is simply absent.
        if (mProgram != null) {
            ret.putDataMap(TRAINING_PROGRAM, mProgram.export());
        }

        return ret;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        this.mDistance = distance;
    }

    public long getWalkingTime() {
        return mWalkingTime;
    }

    public void setWalkingTime(long walkingTime) {
        this.mWalkingTime = walkingTime;
    }

    public float getCurrentSpeed() {
        return mCurrentSpeed;
    }

    public void setCurrentSpeed(float currentSpeed) {
        this.mCurrentSpeed = currentSpeed;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public String getBurnedCalories() {
        return mBurnedCalories;
    }

    public void setBurnedCalories(String burnedCalories) {
        this.mBurnedCalories = burnedCalories;
    }

    public long getGhostDifferenceTime() {
        return mGhostDifferenceTime;
    }

    public void setGhostDifferenceTime(long ghostDifferenceTime) {
        this.mGhostDifferenceTime = ghostDifferenceTime;
    }

    public int getTrainingType() {
        return mTrainingType;
    }

    public void setTrainingType(int trainingType) {
        this.mTrainingType = trainingType;
    }

    public long getGhostDuration() {
        return mGhostDuration;
    }

    public void setGhostDuration(long ghostDuration) {
        this.mGhostDuration = ghostDuration;
    }

    public float getGhostAverageSpeed() {
        return mGhostAverageSpeed;
    }

    public void setGhostAverageSpeed(float ghostAverageSpeed) {
        this.mGhostAverageSpeed = ghostAverageSpeed;
    }

    public float getGhostTotalDistance() {
        return mGhostTotalDistance;
    }

    public void setGhostTotalDistance(float ghostTotalDistance) {
        this.mGhostTotalDistance = ghostTotalDistance;
    }

    public Program getProgram() {
        return mProgram;
    }

    public void setProgram(Program program) {
        this.mProgram = program;
    }

    public boolean isOutdoorTraining() {
        return mIsOutdoorTraining;
    }

    public void setIsOutdoorTraining(boolean isOutdoorTraining) {
        this.mIsOutdoorTraining = isOutdoorTraining;
    }

    public int getSectionQuantity() {
        return mSectionQuantity;
    }

    public void setSectionQuantity(int quantity) {
        mSectionQuantity = quantity;
    }

    /**
     * These are fixed int codes, since a DataMap has no enum type; for example, GHOST.getValue()
     * returns 2 and FREE.getValue() returns 0.
     */
    public enum TrainingType {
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
}
