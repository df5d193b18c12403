/*
 * Holds one record of a date, a step count, an activity time, a distance and a goal. All five are
 * set at once, either by the five-argument constructor or by fill. The class exposes getters only.
 */
package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;

public class Standard implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mDate;
    private int mSteps;
    private float mActivityTime;
    private float mDistance;
    private int mGoal;

    public Standard() {
    }

    public Standard(long date, int steps, float at, float td, int goal) {
        this.mDate = date;
        this.mSteps = steps;
        this.mActivityTime = at;
        this.mDistance = td;
        this.mGoal = goal;

    }

    /**
     * Takes the same arguments in the same order as the constructor and overwrites every field, so
     * one instance can be reused for another record.
     */
    public void fill(long date, int steps, float at, float td, int goal) {
        this.mDate = date;
        this.mSteps = steps;
        this.mActivityTime = at;
        this.mDistance = td;
        this.mGoal = goal;
    }

    public long getDate() {
        return mDate;
    }

    public int getSteps() {
        return mSteps;
    }

    public float getActivityTime() {
        return mActivityTime;
    }

    public float getDistance() {
        return mDistance;
    }

    public int getGoal() {
        return mGoal;
    }

}
