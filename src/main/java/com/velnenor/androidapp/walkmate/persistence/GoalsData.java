package com.velnenor.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class to store weekly and monthly goals.
 *
 */
public final class GoalsData {

    public static synchronized DataBaseHelper getConnection() {
        return ((ApplicationData) ApplicationData.getAppContext()).getDataBaseHelper();
    }

    /**
     * Returns weekly goal based on combination of year and week number of selected day.
     *
     * @param date
     *            array with year, month and day of a day in the week for which the goal
     *            must be kept.
     * @return weekly goal, value or "-1" if not set.
     */
    public static synchronized int findWeeklyGoalByDate(int[] date) {
        String sWeekNumber = getWeekKey(date);
        String where = "data_type = 1 and value = "
                + sWeekNumber;
        String[] columnsToReturn = new String[]{
                "goal"
        };

        Cursor cursor = getConnection().getWritableDatabase().query(
                "walkmate_goals_data",
                columnsToReturn,
                where,
                null,
                null,
                null,
                null);

        // When no row matches, the method returns -1. A stored goal of -1 therefore reads the same
        // as a goal that is not set.
        if (cursor != null && !cursor.isClosed()) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    return cursor.getInt(cursor
                            .getColumnIndex("goal"));
                }
            } finally {
                // This runs on the early return as well, so the cursor is closed on every path.
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * The key is the week's year followed by the week number with no padding. For example, 2014
     * week 5 gives "20145" and 2014 week 15 gives "201415". The Calendar month field is
     * zero-based, so date[1] must be 0 to 11. The week number depends on the default locale's
     * first day of the week.
     */
    private static String getWeekKey(int[] date) {
        Calendar mCalendar = new GregorianCalendar(date[0], date[1], date[2]);
        int weekNumber = mCalendar.get(Calendar.WEEK_OF_YEAR);
        int weekYear = (date[1] == Calendar.DECEMBER && weekNumber == 1) ? date[0] + 1
                : (date[1] == Calendar.JANUARY && weekNumber >= 52) ? date[0] - 1 : date[0];
        return Integer.toString(weekYear).concat(Integer.toString(weekNumber));
    }

    /**
     * Stores a new or updates a weekly goal.
     *
     * @param newGoal
     *            the new goal set by user.
     * @param date
     *            array with year, month and day of a day in the week for which the goal
     *            must be kept.
     */
    public static synchronized void setWeeklyGoal(int newGoal, int... date) {
        // With fewer than three entries the call does nothing.
        if (date.length >= 3) {
            String sWeekNumber = getWeekKey(date);

            ContentValues row = new ContentValues();
            row.put("data_type", 1);
            row.put("value", sWeekNumber);
            row.put("goal", newGoal);
            // The lookup and the write happen under the same class lock, and the lock is
            // reentrant. Other GoalsData calls cannot run between the existence check and the
            // insert or update.
            if (findWeeklyGoalByDate(date) == -1) {
                getConnection().getWritableDatabase().insert("walkmate_goals_data", null,
                        row);
            } else {
                // An update keeps the row's _id. A later edit to an older week does not make that
                // week the "latest" one.
                getConnection().getWritableDatabase().update("walkmate_goals_data", row,
                        "data_type = 1 and value = "
                                + sWeekNumber,
                        null);
            }
        }
    }

    /**
     * Returns the latest weekly goal.
     *
     * @return the weekly goal value.
     */
    public static synchronized int latestWeeklyGoal() {
        // "Latest" means the weekly row with the highest _id, which is the week inserted last, not
        // the goal edited last.
        String[] columnsToReturn = new String[]{
                "_id",
                "goal"
        };
        String where = "data_type = 1";
        // This default is returned when no weekly row exists yet.
        int weeklyGoal = 70000;

        Cursor cursor = getConnection().getWritableDatabase().query(
                "walkmate_goals_data",
                columnsToReturn,
                where,
                null,
                null,
                null,
                "_id DESC");

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                cursor.getPosition();
                weeklyGoal = cursor.getInt(cursor
                        .getColumnIndex("goal"));
            }
            cursor.close();
        }

        return weeklyGoal;
    }

    /**
     * Returns the latest monthly goal.
     *
     * @return the monthly goal.
     */
    public static synchronized int latestMonthlyGoal() {
        String[] columnsToReturn = new String[]{
                "_id",
                "goal"
        };
        String where = "data_type = 2";
        // This default is returned when no monthly row exists yet.
        int monthlyGoal = 280000;

        Cursor cursor = getConnection().getWritableDatabase().query(
                "walkmate_goals_data",
                columnsToReturn,
                where,
                null,
                null,
                null,
                "_id DESC");

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                cursor.getPosition();
                monthlyGoal = cursor.getInt(cursor
                        .getColumnIndex("goal"));
            }
            cursor.close();
        }

        return monthlyGoal;
    }

    /**
     * Returns the monthly goal set by given month and year.
     *
     * @param date
     *            array whose first two entries identify the month.
     * @return the goal for given month or -1 if no data.
     */
    public static synchronized int findMonthlyGoalByDate(int[] date) {
        // The month key is the month followed by the year, the reverse of the weekly key. For
        // example, month 3 of 2014 gives "32014" and month 11 gives "112014". The month is used
        // exactly as passed.
        String sDate = Integer.toString(date[1]) + Integer.toString(date[0]);
        String where = "data_type = 2 and value = \"" + sDate
                + "\"";
        int monthlyGoal = -1;
        String[] columnsToReturn = new String[]{
                "goal"
        };

        Cursor cursor = getConnection().getWritableDatabase().query(
                "walkmate_goals_data", columnsToReturn, where, null, null, null, null);
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                cursor.getPosition();
                monthlyGoal = cursor.getInt(cursor
                        .getColumnIndex("goal"));
            }
            cursor.close();
        }

        return monthlyGoal;
    }

    /**
     * Stores a new or updates the monthly goal value.
     *
     * @param newGoal
     *            the new goal set by user.
     * @param date
     *            array whose first two entries identify the month.
     */
    public static synchronized void setMonthlyGoal(int newGoal, int... date) {
        // With fewer than two entries the call does nothing.
        if (date.length >= 2) {
            String sDate = Integer.toString(date[1]) + Integer.toString(date[0]);

            ContentValues row = new ContentValues();
            row.put("data_type", 2);
            row.put("value", sDate);
            row.put("goal", newGoal);
            // The check and the write share the class lock, so an existing month is updated rather
            // than inserted a second time.
            if (findMonthlyGoalByDate(date) == -1) {
                getConnection().getWritableDatabase().insert("walkmate_goals_data", null,
                        row);
            } else {
                getConnection().getWritableDatabase().update("walkmate_goals_data", row,
                        "data_type = 2 and value = \"" + sDate + "\"",
                        null);
            }
        }
    }
}
