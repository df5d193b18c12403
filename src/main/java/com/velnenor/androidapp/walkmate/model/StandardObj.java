package com.velnenor.androidapp.walkmate.model;

import java.util.ArrayList;

/**
 * Class used to retrieve standard data from the xml structure.
 */
public class StandardObj {

    /**
     * Element and attribute names for the stored XML. The nested classes below form a Year, Month,
     * Week, Day hierarchy, and each goal sits on the level it applies to.
     */
    public static final String TAG_YEAR = "YEAR";
    public static final String TAG_MONTH = "MONTH";
    public static final String TAG_WEEK = "WEEK";
    public static final String TAG_DAY = "DAY";
    public static final String TAG_STEPS = "STEPS";
    public static final String TAG_DISTANCE = "DISTANCE";
    public static final String TAG_TIME = "TIME";
    public static final String TAG_DAILY_GOAL = "DAILY_GOAL";
    public static final String TAG_WEEKLY_GOAL = "WEEKLY_GOAL";
    public static final String TAG_MONTHLY_GOAL = "MONTHLY_GOAL";
    public static final String ATTR_YEAR = "year";
    public static final String ATTR_MONTH = "month";
    public static final String ATTR_WEEK_NUMBER = "week_number";
    public static final String ATTR_DAY_NUMBER = "day_number";
    public static final String ATTR_MONTHLY_GOAL = "monthly_goal";
    public static final String ATTR_WEEKLY_GOAL = "weekly_goal";
    /**
     * Kept in insertion order. Nothing here sorts years or rejects duplicates.
     */
    private ArrayList<Year> mYears;

    /**
     * Each time a Standard object is created, a list named years is also created.
     */
    public StandardObj() {
        mYears = new ArrayList<Year>();
    }

    /**
     * Retrieve the year list.
     *
     * @return the list of years
     */
    public ArrayList<Year> getYears() {
        // Returns the live list, so callers can change this object through it.
        return mYears;
    }

    /**
     * Add a year object to the list.
     *
     * @param year the Year object to be added
     */
    public void addYear(Year year) {
        mYears.add(year);
    }

    /**
     * Counts every Day under every Week of every Month. No dates are compared, so a day added to
     * two weeks counts twice, and an object with no years gives 0. Example: one year, one month,
     * and weeks holding 3 and 7 days gives 10.
     */
    public int getTotalDays() {
        int totalDays = 0;

        for (StandardObj.Year y : getYears()) {
            for (StandardObj.Month m : y.getMonths()) {
                for (StandardObj.Week w : m.getWeeks()) {
                    totalDays += w.getDays().size();
                }
            }
        }

        return totalDays;
    }

    /**
     * Part of the standard object, used to retrieve the month objects.
     */
    public static class Year {
        private int mYear;
        /**
         * Months keep the order they were added in. addMonth does not check for a repeated month
         * number.
         */
        private ArrayList<Month> mMonths;

        /**
         * Each time a Year object is created, a month list is also created.
         */
        public Year() {
            mMonths = new ArrayList<Month>();
        }

        /**
         * Assign a year value to the temporary Year object.
         */
        public void setYear(int year) {
            mYear = year;
        }

        /**
         * Retrieve current year value.
         *
         * @return year as an int value
         */
        public int getYear() {
            return mYear;
        }

        /**
         * Add a Month object to the list of months.
         *
         * @param month the temporary Month object to be added.
         */
        public void addMonth(Month month) {
            mMonths.add(month);
        }

        /**
         * Retrieve the list of months.
         *
         * @return the month list
         */
        public ArrayList<Month> getMonths() {
            // Live list, not a copy.
            return mMonths;
        }
    }

    /**
     * Part of a Year object, holds the weeks of one month.
     */
    public static class Month {
        private int mMonth;
        private int mMonthlyGoal;
        /**
         * Each week carries its own weekly goal, separate from this monthly goal.
         */
        private ArrayList<Week> mWeeks;

        /**
         * Each time a Month object is created, a Week object list is created.
         */
        public Month() {
            mWeeks = new ArrayList<Week>();
        }

        /**
         * Assign a month value to the temporary Month object.
         *
         * @param month the month value
         */
        public void setMonth(int month) {
            mMonth = month;
        }

        /**
         * Retrieve the current month value.
         */
        public int getMonth() {
            return mMonth;
        }

        /**
         * Assign a monthly goal value for current month.
         *
         * @param value as an int
         */
        public void setMonthlyGoal(int value) {
            mMonthlyGoal = value;
        }

        /**
         * Retrieve the goal value for the current month.
         */
        public int getMonthlyGoal() {
            return mMonthlyGoal;
        }

        /**
         * Retrieve the week objects list from current temporary month object.
         *
         * @return Week list
         */
        public ArrayList<Week> getWeeks() {
            // Live list, not a copy.
            return mWeeks;
        }

        /**
         * Add a week details to the tempory month object
         *
         * @param week to add to the list
         */
        public void addWeek(Week week) {
            // Appended as given, with no check for a repeated week number.
            mWeeks.add(week);
        }
    }

    /**
     * Part of a Month object, holds the days of one week.
     */
    public static class Week {
        private int mWeekNumber;
        private int mWeeklyGoal;
        private ArrayList<Day> mDays;

        /**
         * Each time a Week object is added, its day list is also created.
         */
        public Week() {
            mDays = new ArrayList<Day>();
        }

        /**
         * Assign a week number to the temporary Week object.
         *
         * @param number the week number
         */
        public void setWeekNumber(int number) {
            mWeekNumber = number;
        }

        /**
         * Retrieve the week number from current week.
         */
        public int getWeekNumber() {
            return mWeekNumber;
        }

        /**
         * Retrieve current weekly goal value for current week.
         *
         * @return weekly goal
         */
        public int getWeeklyGoal() {
            return mWeeklyGoal;
        }

        /**
         * Assign a weekly goal to current temporary week object.
         *
         * @param value the goal value
         */
        public void setWeeklyGoal(int value) {
            mWeeklyGoal = value;
        }

        /**
         * Add a Day object to the list.
         *
         * @param day object to be added
         */
        public void addDay(Day day) {
            mDays.add(day);
        }

        /**
         * Retrieve the list with whole day objects.
         *
         * @return list of the Days of the week
         */
        public ArrayList<Day> getDays() {
            // Live list, not a copy. getTotalDays counts its size.
            return mDays;
        }
    }

    /**
     * Object used to store data for one day.
     */
    public static class Day {
        /**
         * Plain value holder. All fields stay zero until set.
         */
        private int mDay;
        private int mDailyGoal;
        private int mStepsCount;
        private float mDistance;
        private float mWalkingTime;

        /**
         * Retrieve current day value
         *
         * @return day
         */
        public int getDay() {
            return mDay;
        }

        /**
         * Assign day value to current day object.
         *
         * @param value the day value as an integer
         */
        public void setDay(int value) {
            mDay = value;
        }

        /**
         * Retrieve current daily goal for current day/week.
         *
         * @return daily goal as an int value
         */
        public int getDailyGoal() {
            return mDailyGoal;
        }

        /**
         * Assign a goal for current day.
         *
         * @param value the goal as an int value
         */
        public void setDailyGoal(int value) {
            mDailyGoal = value;
        }

        /**
         * Retrieve steps number from temporary Day object.
         *
         * @return steps number
         */
        public int getStepsCount() {
            return mStepsCount;
        }

        /**
         * Assign a value to the steps count for current Day temporary object.
         *
         * @param value the steps count as an int
         */
        public void setStepsCount(int value) {
            mStepsCount = value;
        }

        /**
         * Retrieve a distance value saved into the day object.
         *
         * @return value as float distance
         */
        public float getDistance() {
            return mDistance;
        }

        /**
         * Assign a value to the distance for current day.
         *
         * @param distance the distance
         */
        public void setDistance(float distance) {
            mDistance = distance;
        }

        /**
         * Retrieve current day walking time.
         *
         * @return walking time
         */
        public float getWalkingTime() {
            return mWalkingTime;
        }

        /**
         * Assign a value to the walking time.
         *
         * @param time the walking time
         */
        public void setWalkingTime(float time) {
            mWalkingTime = time;
        }
    }
}
