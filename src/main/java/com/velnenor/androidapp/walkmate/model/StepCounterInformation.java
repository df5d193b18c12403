/*
 * Holds one step counter session and moves it three ways: as an ActiveAndroid row, as a Parcel,
 * and as a Wear DataMap. Only steps, daily goal, distance, date and walking time are mapped to
 * columns. The CO2 and burned calories strings and the on/off flag travel only in the Parcel and
 * the DataMap, so an instance read from the database keeps them at null or false. The Parcel
 * constructor and writeToParcel must keep the same field order, and load and export must use the
 * same keys.
 */
package com.velnenor.androidapp.walkmate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.android.gms.wearable.DataMap;

/**
 * Model that contains all the information of every step counter session
 */
@Table(name = "StepCounterInformation")
public class StepCounterInformation extends Model implements WearableEntity, Parcelable {

    /**
     * Public column names, so queries can name these columns without repeating the strings.
     */
    public final static String COLUMN_DATE = "DATE";
    public final static String COLUMN_STEPS = "STEPS";
    public final static String COLUMN_DISTANCE = "DISTANCE";
    public final static String COLUMN_DAILY_GOAL = "DAILY_GOAL";
    public final static String COLUMN_WALKING_TIME = "WALKING_TIME";

    /**
     * Needed because WearableEntity extends Serializable; changing it makes instances serialized
     * with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These keys are used only by export and load; renaming one means a map built with the old key
     * reads that field as 0, null or false.
     */
    private static final String CURRENT_STEP_VALUE = "current.step.value";
    private static final String CURRENT_STEP_DAILY_GOAL_VALUE = "current.step.daily.goal.value";
    private static final String CURRENT_STEP_CO2_VALUE = "current.step.co2";
    private static final String CURRENT_STEP_DISTANCE_VALUE = "current.step.distance.value";
    private static final String CURRENT_STEP_BURNED_CALORIES_VALUE = "current.step.burned.calories.value";
    private static final String CURRENT_STEP_ON_OFF_VALUE = "current.step.onoff.value";
    private static final String CURRENT_STEP_DATE_VALUE = "current.step.date.value";
    private static final String CURRENT_STEP_WALKED_TIME_VALUE = "current.step.walked.time.value";

    public static final Parcelable.Creator<StepCounterInformation> CREATOR = new Parcelable.Creator<StepCounterInformation>() {
        @Override
        public StepCounterInformation createFromParcel(Parcel source) {
            return new StepCounterInformation(source);
        }

        @Override
        public StepCounterInformation[] newArray(int size) {
            return new StepCounterInformation[size];
        }
    };

    @Column(name = COLUMN_STEPS)
    private int mSteps;
    @Column(name = COLUMN_DAILY_GOAL)
    private int mDailyGoal;
    private String mCO2Saved;
    @Column(name = COLUMN_DISTANCE)
    private float mDistance;
    private String mBurnedCalories;
    private boolean mIsStepCounterOn;
    @Column(name = COLUMN_DATE)
    private long mDate;
    @Column(name = COLUMN_WALKING_TIME)
    private float mWalkingTime;

    /**
     * Constructor
     */
    public StepCounterInformation() {
        super();
    }

    /**
     * Constructor with parcelable parameter
     */
    public StepCounterInformation(Parcel source) {
        // A null Parcel yields an instance with every field at its Java default.
        if (source != null) {
            // Reads must follow the exact order of writeToParcel: two strings, two ints, a long,
            // two floats, then the flag as an int; swapping any two reads shifts every later
            // value.
            mBurnedCalories = source.readString();
            mCO2Saved = source.readString();
            mSteps = source.readInt();
            mDailyGoal = source.readInt();
            mDate = source.readLong();
            mDistance = source.readFloat();
            mWalkingTime = source.readFloat();
            // The boolean travels as an int, 1 for true and 0 for false, because writeToParcel
            // writes it that way.
            mIsStepCounterOn = source.readInt() == 1;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBurnedCalories);
        dest.writeString(mCO2Saved);
        dest.writeInt(mSteps);
        dest.writeInt(mDailyGoal);
        dest.writeLong(mDate);
        dest.writeFloat(mDistance);
        dest.writeFloat(mWalkingTime);
        dest.writeInt(mIsStepCounterOn ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void load(DataMap dataMap) {
        // Every field is overwritten from the map; a key that is absent reads as 0, false or null.
        mSteps = dataMap.getInt(CURRENT_STEP_VALUE);
        mDailyGoal = dataMap.getInt(CURRENT_STEP_DAILY_GOAL_VALUE);
        mCO2Saved = dataMap.getString(CURRENT_STEP_CO2_VALUE);
        mDistance = dataMap.getFloat(CURRENT_STEP_DISTANCE_VALUE);
        mBurnedCalories = dataMap.getString(CURRENT_STEP_BURNED_CALORIES_VALUE);
        mIsStepCounterOn = dataMap.getBoolean(CURRENT_STEP_ON_OFF_VALUE);
        mDate = dataMap.getLong(CURRENT_STEP_DATE_VALUE);
        mWalkingTime = dataMap.getFloat(CURRENT_STEP_WALKED_TIME_VALUE);
    }

    @Override
    public DataMap export() {
        // All eight fields are written, including the three that have no column, so the receiver
        // gets the full session state.
        DataMap stepCounterDataMap = new DataMap();
        stepCounterDataMap.putInt(CURRENT_STEP_VALUE, mSteps);
        stepCounterDataMap.putInt(CURRENT_STEP_DAILY_GOAL_VALUE, mDailyGoal);
        stepCounterDataMap.putString(CURRENT_STEP_CO2_VALUE, mCO2Saved);
        stepCounterDataMap.putFloat(CURRENT_STEP_DISTANCE_VALUE, mDistance);
        stepCounterDataMap.putString(CURRENT_STEP_BURNED_CALORIES_VALUE, mBurnedCalories);
        stepCounterDataMap.putBoolean(CURRENT_STEP_ON_OFF_VALUE, mIsStepCounterOn);
        stepCounterDataMap.putLong(CURRENT_STEP_DATE_VALUE, mDate);
        stepCounterDataMap.putFloat(CURRENT_STEP_WALKED_TIME_VALUE, mWalkingTime);

        return stepCounterDataMap;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(int steps) {
        mSteps = steps;
    }

    public int getDailyGoal() {
        return mDailyGoal;
    }

    public void setDailyGoal(int dailyGoal) {
        mDailyGoal = dailyGoal;
    }

    public String getCO2Saved() {
        return mCO2Saved;
    }

    public void setCO2Saved(String cO2Saved) {
        mCO2Saved = cO2Saved;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    public String getBurnedCalories() {
        return mBurnedCalories;
    }

    public void setBurnedCalories(String burnedCalories) {
        mBurnedCalories = burnedCalories;
    }

    public void setWalkingTime(float walkingTime) {
        mWalkingTime = walkingTime;
    }

    public float getWalkingTime() {
        return mWalkingTime;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public boolean isStepCounterOn() {
        return mIsStepCounterOn;
    }

    public void setStepCounterOn(boolean isStepCounterOn) {
        mIsStepCounterOn = isStepCounterOn;
    }

}
