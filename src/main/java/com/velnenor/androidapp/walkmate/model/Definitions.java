/*
 * Holds the user's settings as a plain serializable bean. These cover body data such as weight,
 * height, gender and stride length, and the daily goal value and type. They also cover VUI
 * options, start and stop schedules, drink-water reminders, the measure system, a training start
 * count and default watch program and shadow IDs. Each instance field has one getter and one
 * setter, and setters store values as given with no range checks. The VUI information array is
 * copied on the way in and out, while the schedule day set is held by reference. Fields never set
 * keep Java defaults, apart from the VUI language.
 */
package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

public class Definitions implements Serializable {

    /**
     * Java serialization compares this value with the one recorded in a stream. A mismatch makes
     * reading fail with InvalidClassException, while a match lets fields absent from the stream
     * keep their defaults.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Weight.
     */
    private float mWeight;
    /**
     * User gender type.
     */
    private int mGender;
    /**
     * Daily goal.
     */
    private int mDailyGoalValue;
    /**
     * Turn On/Off VUI
     */
    private boolean mVUIStatus;

    /**
     * VUI pop time trigger
     */
    private int mVUITimeTrigger;

    /**
     * VUI pop distance trigger
     */
    private float mVUIDistanceTrigger;

    /**
     * User height.
     */
    private float mHeight;
    /**
     * Auto pause.
     */
    private int mAutoPause;
    /**
     * VUI information flags
     */
    private boolean[] mVUIInformation;

    /**
     * VUI Language
     */
    private String mVUILanguage = Locale.US.getLanguage();
    /**
     * Start Schedule
     */
    private String mStartSchedule;
    /**
     * Stop Schedule
     */
    private String mStopSchedule;

    /**
     * User Average Stride Length
     */
    private float mUserAverageStrideLength;

    /**
     * VUI ghost trigger
     */
    private int mVUIGhostTrigger;

    /**
     * VUI shadow status
     */
    private boolean mVUIShadowStatus;

    /**
     * Preferred VUI Package
     */
    private String mVUIPreferredPackage;

    /**
     * Measure System
     */
    private int mMeasureSystem;

    /**
     * Training start counter
     */
    private int mTrainingStartCount;

    /**
     * Start Schedule Status
     */
    private boolean mStartScheduleStatus;
    /**
     * Stop Schedule Status
     */
    private boolean mStopScheduleStatus;

    /**
     * Start drink water value
     */
    private String mStartDrinkWaterValue;

    /**
     * Stop drink water value
     */
    private String mStopDrinkWaterValue;

    /**
     * Quantity of notification
     */
    private int mQuantityNotification;

    /**
     * Drink water notification sound status
     */
    private boolean mDrinkWaterSound;

    /**
     * Defines the daily goal type.
     */
    private int mDailyGoalType;

    /**
     * Defines if the drink water feature is enable to be showed in the
     * application.
     */
    private boolean mIsDrankWaterFeatureEnabled;

    /**
     * Defines the default Program ID used for the watch.
     */
    private long mDefaultProgramIDForWatch;

    /**
     * Defines the default Shadow ID used for the watch.
     */
    private long mDefaultShadowIDForWatch;

    /**
     * Defines the quantit of water the user will drink
     */
    private int mQuantityDrinkWater;

    /**
     * Defines the days the drink water schedules
     */
    private Set<String> mDaysScheduleValue;

    /**
     * The set is stored by reference, so later changes made by the caller show through here.
     * Serializing this object also requires the set implementation to be Serializable.
     */
    public void setDaysScheduleValue(Set<String> days) {
        this.mDaysScheduleValue = days;
    }

    /**
     * Returns the stored set itself, or null when it was never set, so callers that modify it
     * change this object's state.
     */
    public Set<String> getDaysScheduleValue() {
        return mDaysScheduleValue;
    }

    public void setVUIGhostTrigger(int vuiGhostTrigger) {
        this.mVUIGhostTrigger = vuiGhostTrigger;
    }

    public int getVUIGhostTrigger() {
        return mVUIGhostTrigger;
    }

    public void setVUIShadowStatus(boolean vuiTrainingShadowStatus) {
        this.mVUIShadowStatus = vuiTrainingShadowStatus;
    }

    public boolean getVUIShadowStatus() {
        return mVUIShadowStatus;
    }

    public void setVUIPreferredPackage(String pPackage) {
        this.mVUIPreferredPackage = pPackage;
    }

    public String getVUIPreferredPackage() {
        return this.mVUIPreferredPackage;
    }

    public void setMeasureSystem(int measureSystem) {
        this.mMeasureSystem = measureSystem;
    }

    public int getMeasureSystem() {
        return this.mMeasureSystem;
    }

    /**
     * The value is stored unchanged, with no conversion or range check, and it reads 0 until set.
     */
    public void setUserAverageStrideLength(float autoStrideMeters) {
        this.mUserAverageStrideLength = autoStrideMeters;
    }

    public float getUserAverageStrideLength() {
        return this.mUserAverageStrideLength;
    }

    public void setHeight(float height) {
        this.mHeight = height;
    }

    public float getHeight() {
        return this.mHeight;
    }

    /**
     * The type is stored independently of the daily goal value, and nothing here ties one to the
     * other.
     */
    public void setDailyGoalType(int dailyGoalType) {
        this.mDailyGoalType = dailyGoalType;
    }

    public int getDailyGoalType() {
        return this.mDailyGoalType;
    }

    /**
     * Get Weight.
     *
     * @return Weight.
     */
    public float getWeight() {
        return mWeight;
    }

    /**
     * Get gender type.
     *
     * @return int gender type.
     */
    public int getGender() {
        return mGender;
    }

    /**
     * Get Daily goal value.
     *
     * @return Daily goal value.
     */
    public int getDailyGoalValue() {
        return mDailyGoalValue;
    }

    public boolean getVUIStatus() {
        return mVUIStatus;
    }

    public int getVUITimeTrigger() {
        return mVUITimeTrigger;
    }

    public float getVUIDistanceTrigger() {
        return mVUIDistanceTrigger;
    }

    public boolean[] getVUIInformation() {
        // Returns a copy, so editing the result leaves the stored flags unchanged. Calling this
        // before setVUIInformation throws NullPointerException, because the field starts as null.
        return mVUIInformation.clone();
    }

    public String getVUILanguage() {
        return mVUILanguage;
    }

    /**
     * Schedule strings are returned as stored. No format, and no ordering between start and stop,
     * is enforced.
     */
    public String getStartSchedule() {
        return mStartSchedule;
    }

    public String getStopSchedule() {
        return mStopSchedule;
    }

    /**
     * Set of Weight.
     *
     * @param mWeight Weight.
     */
    public void setWeight(float mWeight) {
        this.mWeight = mWeight;
    }

    /**
     * Set of gender.
     *
     * @param mAvatarType gender value.
     */
    public void setGender(int mAvatarType) {

        // Stores the argument unchanged into mGender, and no check limits which values are
        // accepted.
        this.mGender = mAvatarType;

    }

    /**
     * Set daily goal.
     *
     * @param mWalkGoal Daily goal value.
     */
    public void setDailyGoalValue(int mWalkGoal) {
        this.mDailyGoalValue = mWalkGoal;
    }

    public void setVUIStatus(boolean mVUIStatus) {
        this.mVUIStatus = mVUIStatus;
    }

    public void setVUITimeTrigger(int mVUITimeTrigger) {
        this.mVUITimeTrigger = mVUITimeTrigger;
    }

    public void setVUIDistanceTrigger(float mVUIDistanceTrigger) {
        this.mVUIDistanceTrigger = mVUIDistanceTrigger;
    }

    public void setVUIInformation(boolean[] mVUIInformation) {
        // Copies the caller's array, so later edits to it do not reach this object. A null
        // argument throws NullPointerException here.
        this.mVUIInformation = mVUIInformation.clone();
    }

    public void setVUILanguage(String mVUILanguage) {
        // Any string replaces the default language code taken from Locale.US, including null.
        this.mVUILanguage = mVUILanguage;
    }

    public void setStartSchedule(String mStartSchedule) {
        this.mStartSchedule = mStartSchedule;
    }

    public void setStopSchedule(String mStopSchedule) {
        this.mStopSchedule = mStopSchedule;
    }

    public void setStartScheduleStatus(boolean status) {
        // This flag is stored apart from the start schedule string, so either one can be set
        // without the other.
        this.mStartScheduleStatus = status;
    }

    public boolean getStartScheduleStatus() {
        return this.mStartScheduleStatus;
    }

    public void setStopScheduleStatus(boolean status) {
        this.mStopScheduleStatus = status;
    }

    public boolean getStopScheduleStatus() {
        return this.mStopScheduleStatus;
    }

    public int getAutoPause() {
        return mAutoPause;
    }

    public void setAutoPause(int mAutoPause) {
        this.mAutoPause = mAutoPause;
    }

    public int getTrainingStartCount() {
        return this.mTrainingStartCount;
    }

    public void setTrainingStartCount(int trainingStartCount) {
        this.mTrainingStartCount = trainingStartCount;
    }

    public boolean getDrankWaterFeatureStatus() {
        // Reads the same field that setIsDrankWaterFeatureEnabled writes, and it is false until
        // that setter is called.
        return this.mIsDrankWaterFeatureEnabled;
    }

    public void setIsDrankWaterFeatureEnabled(boolean status) {
        this.mIsDrankWaterFeatureEnabled = status;
    }

    /**
     * The start and stop drink-water values are free strings, and nothing here parses or compares
     * them.
     */
    public String getStartDrinkWaterValue() {
        return mStartDrinkWaterValue;
    }

    public void setStartDrinkWaterValue(String mStartDrinkWaterValue) {
        this.mStartDrinkWaterValue = mStartDrinkWaterValue;
    }

    public int getQuantityDrinkWater() {
        // The quantity and the notification count are plain ints with no bounds, so zero or
        // negative values are kept as given.
        return mQuantityDrinkWater;
    }

    public void setQuantityDrinkWater(int mQuantityDrinkWater) {
        this.mQuantityDrinkWater = mQuantityDrinkWater;
    }

    public String getStopDrinkWaterValue() {
        return mStopDrinkWaterValue;
    }

    public void setStopDrinkWaterValue(String mStopDrinkWaterValue) {
        this.mStopDrinkWaterValue = mStopDrinkWaterValue;
    }

    public int getQuantityNotification() {
        return mQuantityNotification;
    }

    public void setQuantityNotification(int mQuantityNotification) {
        this.mQuantityNotification = mQuantityNotification;
    }

    public boolean getDrinkWaterSound() {
        return mDrinkWaterSound;
    }

    public void setDrinkWaterSound(boolean mDrinkWaterSound) {
        this.mDrinkWaterSound = mDrinkWaterSound;
    }

    public long getDefaultProgramIDForWatch() {
        // Both watch IDs stay at 0 until their setters run.
        return mDefaultProgramIDForWatch;
    }

    public void setDefaultProgramIDForWatch(long mDefaultProgramIDForWatch) {
        this.mDefaultProgramIDForWatch = mDefaultProgramIDForWatch;
    }

    public long getDefaultShadowIDForWatch() {
        return mDefaultShadowIDForWatch;
    }

    public void setDefaultShadowIDForWatch(long mDefaultShadowIDForWatch) {
        this.mDefaultShadowIDForWatch = mDefaultShadowIDForWatch;
    }

}
