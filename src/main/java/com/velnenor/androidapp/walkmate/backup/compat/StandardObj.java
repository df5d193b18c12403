/*
 * Holds daily walking records as a nested hierarchy: years contain months, months contain weeks,
 * and weeks contain days. Each level keeps its children in a list in the order they were added,
 * and each getter returns that live list. Goals sit on the month, week and day levels, while only
 * days carry steps, distance and time. getTotalDays walks the whole tree to count day entries, and
 * the string constants name the tags and attributes for each level.
 */
package com.velnenor.androidapp.walkmate.backup.compat;

import java.util.ArrayList;

public class StandardObj {

    public final static String ATTR_YEAR = "year";
    public final static String ATTR_MONTH = "month";
    public final static String ATTR_MONTHLY_GOAL = "monthly_goal";
    public final static String ATTR_WEEK_NUMBER = "week_number";
    public final static String ATTR_WEEKLY_GOAL = "weekly_goal";
    public final static String ATTR_DAY_NUMBER = "day_number";

    public final static String TAG_YEAR = "YEAR";
    public final static String TAG_MONTH = "MONTH";
    public final static String TAG_MONTHLY_GOAL = "MONTHLY_GOAL";
    public final static String TAG_WEEK = "WEEK";
    public final static String TAG_WEEKLY_GOAL = "WEEKLY_GOAL";
    public final static String TAG_DAY = "DAY";
    public final static String TAG_DAILY_GOAL = "DAILY_GOAL";
    public final static String TAG_STEPS = "STEPS";
    public final static String TAG_DISTANCE = "DISTANCE";
    public final static String TAG_TIME = "TIME";

    /**
     * Created empty in the constructor, so getYears and getTotalDays never meet a null list.
     */
    private ArrayList<Year> mYears;

    public StandardObj() {
        mYears = new ArrayList<Year>();
    }

    public ArrayList<Year> getYears() {
        return mYears;
    }

    public void addYear(Year year) {
        mYears.add(year);
    }

    /**
     * Counts Day entries, not distinct dates, so duplicates are counted again and empty months or
     * weeks add 0. For example, one year with a month holding weeks of 7 and 3 days, plus a month
     * holding a week of 5, gives 15.
     */
    public int getTotalDays() {
        int totalDays = 0;
        for(Year y : this.getYears()) {
            for(Month m : y.getMonths()) {
                for(Week w : m.getWeeks()) {
                    totalDays += w.getDays().size();
                }
            }
        }
        return totalDays;
    }

    /**
     * A static nested class, so it has no link back to its StandardObj; the year number is stored
     * as given, with no check.
     */
    public static class Year {
        private int mYear;
        private ArrayList<Month> mMonths;

        public Year() {
            mMonths = new ArrayList<Month>();
        }

        public void setYear(int year) {
            mYear = year;
        }

        public int getYear() {
            return mYear;
        }

        public void addMonth(Month month) {
            mMonths.add(month);
        }

        public ArrayList<Month> getMonths() {
            return mMonths;
        }
    }

    /**
     * The month number and the monthly goal are set separately and stored without any range check.
     */
    public static class Month {
        private int mMonthlyGoal;
        private int mMonth;
        private ArrayList<Week> mWeeks;

        public Month() {
            mWeeks = new ArrayList<Week>();
        }

        public int getMonth() {
            return mMonth;
        }

        public void setMonth(int month) {
            mMonth = month;
        }

        public int getMonthlyGoal() {
            return mMonthlyGoal;
        }

        public void setMonthlyGoal(int goal) {
            mMonthlyGoal = goal;
        }

        public ArrayList<Week> getWeeks() {
            return mWeeks;
        }

        public void addWeek(Week week) {
            mWeeks.add(week);
        }
    }


    /**
     * The week number and the weekly goal are stored as given; the list of days starts empty.
     */
    public static class Week {
        private int mWeekNumber;
        private int mWeeklyGoal;
        private ArrayList<Day> mDays;

        public Week() {
            mDays = new ArrayList<Day>();
        }

        public int getWeekNumber() {
            return mWeekNumber;
        }

        public void setWeekNumber(int number) {
            mWeekNumber = number;
        }

        public int getWeeklyGoal() {
            return mWeeklyGoal;
        }

        public void setWeeklyGoal(int goal) {
            mWeeklyGoal = goal;
        }

        public void addDay(Day day) {
            mDays.add(day);
        }

        public ArrayList<Day> getDays() {
            return mDays;
        }
    }

    /**
     * Has no constructor logic, so every value is 0 until its setter is called.
     */
    public static class Day {

        private int mDay;
        private int mDailyGoal;
        private int mStepsCount;
        private float mDistance;
        private float mWalkingTime;

        public int getDay() {

            return mDay;
        }

        public void setDay(int day) {
            mDay = day;
        }

        public int getDailyGoal() {
            return mDailyGoal;
        }

        public void setDailyGoal(int goal) {
            mDailyGoal = goal;
        }

        public int getStepsCount() {
            return mStepsCount;
        }

        public void setStepsCount(int count) {
            mStepsCount = count;
        }

        public float getDistance() {
            return mDistance;
        }

        public void setDistance(float distance) {
            mDistance = distance;
        }

        public float getWalkingTime() {
            return mWalkingTime;
        }

        public void setWalkingTime(float time) {
            mWalkingTime = time;
        }
    }
}
