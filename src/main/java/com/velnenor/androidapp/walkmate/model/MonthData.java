/*
 * Holds one month's day records with its year, month and monthly goal. The month's completion is
 * read from the last day record, and the day list is copied on both set and get.
 */
package com.velnenor.androidapp.walkmate.model;

import java.util.ArrayList;

/**
 * Holds the per-day data of one month.
 */
public class MonthData {

    public static class DayData {

        public int day = 1;

        public int stepsWalking = 0;
        public int stepsRunning = 0;

        public float walkingTime = 0;

        public int dailyGoal = 0;

        public int weeklyGoal = 0;
        public int weekNumber = 0;

        public int weekCompletion = 0;

        public int monthCompletion = 0;

        public float walkedDistance = 0;
    }

    private int mYear;
    private int mMonth;
    private ArrayList<DayData> mDayData;
    private int mMonthlyGoal;

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public ArrayList<DayData> getDayData() {
        // ArrayList.clone is shallow: the list is new but the DayData objects are shared, so
        // changing a returned day's fields changes the stored day.
        return (ArrayList<DayData>) mDayData.clone();
    }

    public void setDayData(ArrayList<DayData> dayData) {
        mDayData = (ArrayList<DayData>) dayData.clone();
    }

    public int getMonthlyGoal() {
        return mMonthlyGoal;
    }

    public void setMonthlyGoal(int monthlyGoal) {
        mMonthlyGoal = monthlyGoal;
    }

    public int getMonthCompletion() {
        int monthCompletion = 0;
        try {
            // The last entry's monthCompletion stands for the whole month. On an empty list,
            // get(-1) throws IndexOutOfBoundsException, and the method returns 0.
            monthCompletion = mDayData.get(mDayData.size() - 1).monthCompletion;
        } catch (IndexOutOfBoundsException e) {
            // No day data, completion stays 0.
        }
        return monthCompletion;
    }
}
