/*
 * Carries one snapshot of step-counter figures between devices as a DataMap: steps, daily goal,
 * distance, walking time, date, CO2 saved and burned calories as text, and an on/off flag. Callers
 * fill it with the setters and call export to get a new map. The receiving side calls load, which
 * copies the eight values back from the same fixed keys.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.model;

import com.google.android.gms.wearable.DataMap;

public class StepCounterInformation implements WearableEntity {

    /**
     * Each key belongs to one field and one DataMap type, and load and export must use the same
     * type for a key (for example, int both ways for CURRENT_STEP_VALUE), or the read will not
     * return the stored value.
     */
    private static final String CURRENT_STEP_VALUE = "current.step.value";
    private static final String CURRENT_STEP_DISTANCE_VALUE = "current.step.distance.value";
    private static final String CURRENT_STEP_BURNED_CALORIES_VALUE = "current.step.burned.calories.value";
    private static final String CURRENT_STEP_DATE_VALUE = "current.step.date.value";
    private static final String CURRENT_STEP_DAILY_GOAL_VALUE = "current.step.daily.goal.value";
    private static final String CURRENT_STEP_CO2_VALUE = "current.step.co2";
    private static final String CURRENT_STEP_WALKED_TIME_VALUE = "current.step.walked.time.value";
    private static final String CURRENT_STEP_ON_OFF_VALUE = "current.step.onoff.value";

    /**
     * WearableEntity extends Serializable, so this is the Java serialization version tag; a
     * serialized form with a different tag is rejected when read back.
     */
    private static final long serialVersionUID = 1l;

    private int mSteps;
    private int mDailyGoal;
    /**
     * CO2 saved and burned calories are held as text, so they travel through putString and
     * getString and arrive exactly as the sender formatted them.
     */
    private String mCO2Saved;
    private float mDistance;
    private long mDate;
    private String mBurnedCalories;
    private boolean mIsStepCounterOn;
    /**
     * Walking time is a float here, while TrainingInformation keeps its walking time as a long
     * under a different key.
     */
    private float mWalkingTime;

    /**
     * Loads the steps counter information into this entity. {@inheritDoc}
     */
    @Override
    public void load(DataMap source) {
        // With a null source nothing is read and every field keeps its earlier value; otherwise
        // all eight fields are overwritten, and a key missing from the map reads as DataMap's
        // default.
        if (source != null) {
            this.mSteps = source.getInt(CURRENT_STEP_VALUE);
            this.mDailyGoal = source.getInt(CURRENT_STEP_DAILY_GOAL_VALUE);
            this.mCO2Saved = source.getString(CURRENT_STEP_CO2_VALUE);
            this.mDistance = source.getFloat(CURRENT_STEP_DISTANCE_VALUE);
            this.mBurnedCalories = source.getString(CURRENT_STEP_BURNED_CALORIES_VALUE);
            this.mIsStepCounterOn = source.getBoolean(CURRENT_STEP_ON_OFF_VALUE);
            this.mDate = source.getLong(CURRENT_STEP_DATE_VALUE);
            this.mWalkingTime = source.getFloat(CURRENT_STEP_WALKED_TIME_VALUE);
        }
    }

    /**
     * Exports the entity to a data map so as to be transmitted via the data API of Wearable. {@inheritDoc}
     */
    @Override
    public DataMap export() {
        // A new map is built on each call, so later setter calls do not change a map that was
        // already exported.
        DataMap ret = new DataMap();
        ret.putInt(CURRENT_STEP_VALUE, mSteps);
        ret.putInt(CURRENT_STEP_DAILY_GOAL_VALUE, mDailyGoal);
        ret.putString(CURRENT_STEP_CO2_VALUE, mCO2Saved);
        ret.putFloat(CURRENT_STEP_DISTANCE_VALUE, mDistance);
        ret.putString(CURRENT_STEP_BURNED_CALORIES_VALUE, mBurnedCalories);
        ret.putBoolean(CURRENT_STEP_ON_OFF_VALUE, mIsStepCounterOn);
        ret.putLong(CURRENT_STEP_DATE_VALUE, mDate);
        ret.putFloat(CURRENT_STEP_WALKED_TIME_VALUE, mWalkingTime);
        return ret;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(int value) {
        this.mSteps = value;
    }

    public int getDailyGoal() {
        return mDailyGoal;
    }

    public void setDailyGoal(int dailyGoal) {
        this.mDailyGoal = dailyGoal;
    }

    public String getCO2Saved() {
        return mCO2Saved;
    }

    public void setCO2Saved(String value) {
        this.mCO2Saved = value;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float value) {
        this.mDistance = value;
    }

    public String getBurnedCalories() {
        return mBurnedCalories;
    }

    public void setBurnedCalories(String value) {
        this.mBurnedCalories = value;
    }

    public void setWalkingTime(float walkingTime) {
        this.mWalkingTime = walkingTime;
    }

    public float getWalkingTime() {
        return mWalkingTime;
    }

    public long getDate() {
        return this.mDate;
    }

    public void setDate(long date) {
        this.mDate = date;
    }

    public boolean isStepCounterOn() {
        return mIsStepCounterOn;
    }

    public void setStepCounterOn(boolean isStepCounterOn) {
        this.mIsStepCounterOn = isStepCounterOn;
    }

}
