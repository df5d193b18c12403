/*
 * Holds one month of walking statistics, including steps, time, distance, a monthly step goal and
 * training totals. Per-day DayData rows are kept in a TreeMap sorted by key. Callers fill it
 * through setters: setDayData copies entries in, getDayData hands back a new sorted map, and
 * getMonthCompletion reads the completion value from one day entry. Two instances are equal
 * whenever year and month match, whatever their totals or days.
 */
package com.velnenor.androidapp.walkmate.model.calendar;

import java.util.Map;
import java.util.TreeMap;

public class MonthData {

    /**
     * Mutable per-day row with public fields. A new row starts at day 1 with every count zero.
     */
    public static class DayData {
        public int day = 1;
        public int stepsWalking = 0;
        public long walkingTime = 0;
        public int dailyGoal = 0;
        public int monthCompletion = 0;
        public float walkedDistance = 0;
    }

    private int mYear;
    private int mMonth;
    private int mTotalSteps = 0;
    private long mTotalTime = 0;
    private float mTotalDistance = 0;
    private int mMonthlyGoalSteps = 0;
    private long mTotalTrainingTime = 0;
    private long mTotalTrainingPausedTime = 0;
	private float mTrainingAverageSpeed = 0;
	private float mTrainingCaloriesBurned = 0;
    private float mTotalTrainingDistance = 0;
    private float mTotalTrainingCo2 = 0;
    /**
     * Null until setDayData is first called, and getDayData returns null in that state.
     */
    private Map<Integer, DayData> mDayData;

    public int getYear() {
        return mYear;
    }

    public void setYear(int mYear) {
        this.mYear = mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int mMonth) {
        this.mMonth = mMonth;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }

    public void setTotalSteps(int mTotalSteps) {
        this.mTotalSteps = mTotalSteps;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(long totalTime) {
        this.mTotalTime = totalTime;
    }

    public float getTotalDistance() {
        return mTotalDistance;
    }

    public void setTotalDistance(float totalDistance) {
        this.mTotalDistance = totalDistance;
    }

    public int getMonthlyGoalSteps() {
        return mMonthlyGoalSteps;
    }

    public void setMonthlyGoalSteps(int monthlyGoalSteps) {
        this.mMonthlyGoalSteps = monthlyGoalSteps;
    }

    /**
     * Returns a new TreeMap with the same keys in ascending order, but the DayData objects are
     * shared. Editing a returned row changes this month's row, while adding or removing keys in
     * the returned map does not.
     */
    public Map<Integer, DayData> getDayData() {
        Map<Integer, DayData> ret = mDayData != null ? new TreeMap<Integer, MonthData.DayData>() :
            null;
        if (ret != null) {
            for (Integer k : mDayData.keySet()) {
                ret.put(k, mDayData.get(k));
            }
        }
        return ret;
    }

    /**
     * Reuses the existing map after clearing it, then copies each entry from dayData, which must
     * not be null. Later changes to the caller's map are not seen here.
     */
    public void setDayData(Map<Integer, DayData> dayData) {
        if (mDayData == null) {
            mDayData = new TreeMap<Integer, MonthData.DayData>();
        } else {
            mDayData.clear();
        }
        for (Map.Entry<Integer, DayData> e : dayData.entrySet()) {
            mDayData.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Looks up the entry whose key equals the entry count minus one, not the last key by position:
     * with 31 entries it reads key 30. mDayData must be set first. The result stays 0 when an
     * IndexOutOfBoundsException is caught.
     */
    public int getMonthCompletion() {
        int ret = 0;
        try {
            ret = mDayData.get(mDayData.size() - 1).monthCompletion;
        } catch (IndexOutOfBoundsException e) {
        }
        return ret;
    }

    /**
     * Compares only year and month, so two months with different totals or day rows still count as
     * equal.
     */
    @Override
    public boolean equals(Object compare) {
        boolean ret = false;
        if (compare instanceof MonthData) {
            MonthData other = (MonthData) compare;
            if (other.mYear == this.mYear && other.mMonth == this.mMonth) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Joins year and month as decimal text and parses the result, so year 12 and month 3 give 123,
     * and month 10 gives 1210. Equal objects share year and month and so the same hash, while
     * different pairs may still collide.
     */
    @Override
    public int hashCode() {
        return Integer.parseInt(String.valueOf(mYear) + String.valueOf(mMonth));
    }

	public long getTotalTrainingTime() {
		return mTotalTrainingTime;
	}

	public void setTotalTrainingTime(long mTotalTrainingTime) {
		this.mTotalTrainingTime = mTotalTrainingTime;
	}

	public long getTotalTrainingPausedTime() {
		return mTotalTrainingPausedTime;
	}

	public void setTotalTrainingPausedTime(long mTotalTrainingPausedTime) {
		this.mTotalTrainingPausedTime = mTotalTrainingPausedTime;
	}

	public float getTrainingAverageSpeed() {
		return mTrainingAverageSpeed;
	}

	public void setTrainingAverageSpeed(float mAvgSpeed) {
		this.mTrainingAverageSpeed = mAvgSpeed;
	}

	public float getTrainingCaloriesBurned() {
		return mTrainingCaloriesBurned;
	}

	public void setTrainingCaloriesBurned(float mTrainingCaloriesBurned) {
		this.mTrainingCaloriesBurned = mTrainingCaloriesBurned;
	}

    public float getTotalTrainingDistance() {
        return mTotalTrainingDistance;
    }

    public void setTotalTrainingDistance(float mTotalTrainingDistance) {
        this.mTotalTrainingDistance = mTotalTrainingDistance;
    }

    public float getTotalTrainingCo2() {
        return mTotalTrainingCo2;
    }

    public void setTotalTrainingCo2(float mTotalTrainingCo2) {
        this.mTotalTrainingCo2 = mTotalTrainingCo2;
    }
}
