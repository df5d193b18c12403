/*
 * Serializable value for one calendar day: its day number, daily step goal, step count, distance
 * and walking time, each with a plain getter and setter. StdWeek collects these in order. A whole
 * year, month, week and day tree can be serialized together because every level implements
 * Serializable.
 */
package com.velnenor.androidapp.walkmate.model.calendar;

import java.io.Serializable;

public class StdDay implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mDay;
    private int mDailyGoal;
    private int mStepsCount;
    private float mDistance;
    /**
     * A float here, unlike the long time totals used in MonthData.
     */
    private float mWalkingTime;

    public int getDay() {
        return mDay;
    }

    public void setDay(int mDay) {
        this.mDay = mDay;
    }

    public int getDailyGoal() {
        return mDailyGoal;
    }

    public void setDailyGoal(int mDailyGoal) {
        this.mDailyGoal = mDailyGoal;
    }

    public int getStepsCount() {
        return mStepsCount;
    }

    public void setStepsCount(int mStepsCount) {
        this.mStepsCount = mStepsCount;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float mDistance) {
        this.mDistance = mDistance;
    }

    public float getWalkingTime() {
        return mWalkingTime;
    }

    public void setWalkingTime(float mWalkingTime) {
        this.mWalkingTime = mWalkingTime;
    }
}
