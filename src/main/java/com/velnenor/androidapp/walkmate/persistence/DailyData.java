package com.velnenor.androidapp.walkmate.persistence;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.androidapp.walkmate.model.Standard;
import com.velnenor.androidapp.walkmate.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.model.calendar.StdDay;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the main helper class for handling the {@link Standard} db table.
 */
@SuppressLint("UseSparseArrays")
public final class DailyData extends Data {

    /**
     * @return the list of days.
     */
    public static ArrayList<Standard> selectAll() {
        // One Standard is built per row, in the order the query returns them. The water columns
        // are not read.
        ArrayList<Standard> standardData = new ArrayList<Standard>();
        try {
            Cursor cursor = getConnection().getReadableDatabase()
                    .query(
                            "walkmate_daily_data",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);

            // moveToFirst returning false means the table is empty, and the list stays empty.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Standard standard =
                            new Standard(cursor.getLong(cursor
                                    .getColumnIndex("date")), cursor
                                    .getInt(cursor
                                            .getColumnIndex("steps")),
                                    cursor.getFloat(cursor
                                            .getColumnIndex("activity_time")),
                                    cursor.getFloat(cursor
                                            .getColumnIndex("training_distance")),
                                    cursor.getInt(cursor
                                            .getColumnIndex("goal")));
                    standardData.add(standard);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return standardData;
    }

    /**
     * Inserts a new {@link Standard} in the DB.
     * 
     * @param std - The object to be inserted.
     */
    public static synchronized void insert(Standard std) {
        ContentValues newRow = new ContentValues();
        newRow.put("date", std.getDate());
        newRow.put("steps", std.getSteps());
        newRow.put("activity_time", std.getActivityTime());
        newRow.put("training_distance",
                std.getDistance());
        newRow.put("goal", std.getGoal());
        // Deleting before inserting makes this a replace keyed on date. The new row carries only
        // these five columns, so any water values stored earlier for that date are not kept.
        getConnection().getWritableDatabase().delete("walkmate_daily_data",
                "date=" + std.getDate(), null);
        getConnection().getWritableDatabase().insertOrThrow(
                "walkmate_daily_data",
                null, newRow);
    }

    /**
     * @return the number of steps from today
     */
    public static synchronized int getStepsForToday() {
        int stepsWalking;
        long today = DateTimeUtils.getMillisToday();
        stepsWalking = getSteps(today);
        // -1 is getSteps' marker for "no row for this date". It is not a step count.
        if (stepsWalking == -1) {
            // There's no entry for today so we will add a new one in the db
            setStepsForDate(0, 0.0f, 0.0f, today);
            stepsWalking = 0;
        }
        return stepsWalking;
    }

    /**
     * @return the goal of today
     */
    public static synchronized int getDailyGoalForToday() {
        long today = DateTimeUtils.getMillisToday();

        // A day without a row reports a goal of 0. No row is created here.
        int res = findDailyGoalByDate(today);
        if (res == -1) {
            res = 0;
        }
        return res;
    }

    /**
     * @param date Date in long format
     * @return the number of steps from day
     */
    private static synchronized int getSteps(long date) {
        Cursor cursor = null;
        // Stays -1 when no row matches. Callers use -1 to decide whether a row must be created.
        int stepsNumber = -1;
        String[] projection = new String[] {
                "_id",
                "steps",
                "date"
        };

        String selectionQ = "(date= ? )";
        String[] selectionArgs = new String[] {
                Long.toString(date)
        };

        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection, selectionQ,
                selectionArgs,
                null, null, null);
        if ((cursor != null) && (!cursor.isClosed())) {
            try {
                if ((cursor == null) || cursor.getCount() == 0) {
                    // cursor is null or no items in cursor
                    // => no entry in the db for today
                    stepsNumber = -1;
                } else {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    stepsNumber = cursor
                            .getInt(cursor
                                    .getColumnIndex("steps"));
                }
            } finally {
                cursor.close();
            }
        }
        return stepsNumber;
    }

    /**
     * this method stores the steps, distance and walked time in DB
     * 
     * @param stepsWalking - steps that will be inserted in db
     * @param walkedTime a float with the activity time from a day
     * @param distance a float with the walked distance from a day
     * @param date Date in long format.
     */
    public static synchronized void setStepsForDate(int stepsWalking, float walkedTime, float distance,
            long date) {
        // Every lookup is an exact match on date. A row is found only when the stored millis equal
        // date exactly, not merely when they fall on the same day.
        int id = findByDate(date);
        if (id == -1) {
            insert(stepsWalking, date, walkedTime, distance);
        } else {
            update(id, stepsWalking, date, walkedTime, distance);
        }
    }

    /**
     * @param date the date in milliseconds
     * @param milliliters - the droplet to be added to the daily water drunk
     * @param dailyGoal - goal for the current date
     * @param extraCupMl - the extra cup ml to be added to the daily extra cup
     *            water
     * @return the new droplet value
     */
    public static synchronized float updateMillilitersDrank(long date, float milliliters, long dailyGoal,
            long extraCupMl) {
        // The running totals come from the row for date, and the result is written back to that
        // row. Example: that day holds 500 ml and milliliters is 250, so 750 is stored and
        // returned. The extra cup total builds up the same way.
        WaterDrank current = getWaterDrankByDate(date);
        float totalWaterDrankToday = current.getAmount();
        totalWaterDrankToday += milliliters;
        float totalWaterDrankExtra = current.getExtraCup();
        totalWaterDrankExtra += extraCupMl;

        int id = findByDate(date);

        ContentValues values = new ContentValues();

        if (id != -1) {
            values.put("_id", id);
        }
        values.put("date", date);
        values.put("water_ml", totalWaterDrankToday);
        // The water goal is overwritten with dailyGoal on every call, not accumulated.
        values.put("water_daily_goal_ml", dailyGoal);
        values.put("water_extra_cup_ml", totalWaterDrankExtra);

        String[] whereArgs = new String[] {
                Integer.toString(id)
        };

        // A row created here has only the date and water columns. steps, goal and the other
        // columns are left to the table's defaults.
        if (id == -1) {
            getConnection().getWritableDatabase().insertOrThrow(
                    "walkmate_daily_data",
                    null, values);
        } else {
            getConnection().getWritableDatabase().update(
                    "walkmate_daily_data",
                    values, "(_id= ? )", whereArgs);
        }

        return totalWaterDrankToday;
    }

    private static synchronized void update(int id, int stepsWalking, long date, float activityTime, float distance) {
        ContentValues values = new ContentValues();

        values.put("_id", id);
        values.put("date", date);
        values.put("steps", stepsWalking);
        values.put("activity_time", activityTime);
        values.put("training_distance", distance);

        String[] whereArgs = new String[] {
                Integer.toString(id)
        };

        getConnection().getWritableDatabase().update(
                "walkmate_daily_data",
                values, "(_id= ? )", whereArgs);

    }

    /**
     * Finds the database entry id from the date column.
     * 
     * @param date The date to query for.
     * @return the database row id
     */
    private static synchronized int findByDate(long date) {
        Cursor cursor = null;
        // -1 means no row has this date. If several rows match, only the first one's id is
        // returned.
        int result = -1;
        String[] projectionId = new String[] {
                "_id"
        };
        String selectionIdQ = "(date= ? )";
        String[] selectionIdArgs = new String[] {
                Long.toString(date)
        };

        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projectionId, selectionIdQ,
                selectionIdArgs,
                null, null, null);

        if ((cursor != null) && (!cursor.isClosed())) {
            try {
                if ((cursor != null) && cursor.getCount() != 0 && cursor.moveToFirst()) {
                    result = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * @return The last daily goal set in DB.
     */
    public static synchronized int latestDailyGoal() {
        Cursor cursor = null;
        // 10000 is the goal returned when the table has no rows.
        int dailyGoal = Constants.DEFAULT_DAILY_GOAL;
        String[] projection = new String[] {
                "date",
                "goal"
        };

        // Sorting by date DESC makes the row with the greatest date win, even if that date is
        // after today.
        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection,
                null,
                null,
                null, null, "date DESC");

        if ((cursor != null) && (!cursor.isClosed())) {
            if ((cursor == null) || cursor.getCount() == 0) {
                // cursor is null or no items in cursor
                // => no entry in the db
                dailyGoal = Constants.DEFAULT_DAILY_GOAL;
            } else {
                cursor.moveToFirst();
                cursor.getPosition();
                dailyGoal = cursor
                        .getInt(cursor.getColumnIndex("goal"));
            }
            cursor.close();
        }
        return dailyGoal;
    }

    private static synchronized void insert(
            int step, long date, float walkedTime, float walkedDistance) {
        ContentValues newRow = new ContentValues();
        newRow.put("date", date);
        newRow.put("steps", step);
        newRow.put("activity_time", walkedTime);
        newRow.put("training_distance",
                walkedDistance);
        // The goal is read before this row exists, so the new day inherits the goal of the newest
        // stored row, or 10000 if the table is empty.
        newRow.put("goal",
                latestDailyGoal());
        getConnection().getWritableDatabase().insertOrThrow(
                "walkmate_daily_data",
                null, newRow);
    }

    /**
     * @param date the date in milliseconds
     * @param value the daily goal
     */
    public static synchronized void setDailyGoal(long date, int value) {

        String[] whereArgs = new String[] {
                Long.toString(date)
        };
        // The update below matches on date and changes nothing when no row exists, so a row is
        // created first. It briefly holds the inherited goal and is then overwritten with value.
        if (getSteps(date) == -1) {
            insert(0, date, 0.0f, 0.0f);
        }
        ContentValues values = new ContentValues();
        values.put("goal", value);

        getConnection().getWritableDatabase().update(
                "walkmate_daily_data",
                values, "(date = ? )", whereArgs);

    }

    /**
     * @return the walking time for today
     */
    public static synchronized int getWalkingTimeForToday() {

        Cursor cursor = null;
        int walkingTime = 0;
        String[] projection = new String[] {
                "_id",
                "activity_time"
        };
        long today = DateTimeUtils.getMillisToday();
        String selectionQ = "(date = ?)";
        String[] selectionArgs = new String[] {
                Long.toString(today)
        };

        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection, selectionQ,
                selectionArgs,
                null, null, null);
        if ((cursor != null) && (!cursor.isClosed())) {
            try {
                if ((cursor == null) || cursor.getCount() == 0) {
                    walkingTime = 0;
                } else {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    // activity_time is read with getInt here, so a fractional stored value comes
                    // back as a whole number.
                    walkingTime = cursor
                            .getInt(cursor
                                    .getColumnIndex("activity_time"));
                }
            } finally {
                cursor.close();
            }
        }
        return walkingTime;
    }

    /**
     * @return The walked distance from today
     */
    public static synchronized float getWalkedDistanceForToday() {
        Cursor cursor = null;
        float walkedDistance = 0f;
        String[] projection = new String[] {
                "_id",
                "training_distance"
        };
        long today = DateTimeUtils.getMillisToday();

        String selectionQ = "(date= ?)";
        String[] selectionArgs = {
                Long.toString(today)
        };

        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection, selectionQ,
                selectionArgs,
                null, null, null);
        if ((cursor != null) && (!cursor.isClosed())) {
            try {
                if ((cursor == null) || cursor.getCount() == 0) {
                    walkedDistance = 0f;
                } else {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    walkedDistance = cursor
                            .getFloat(cursor
                                    .getColumnIndex("training_distance"));
                }
            } finally {
                cursor.close();
            }
        }
        return walkedDistance;
    }

    /**
     * @return The total amount of water drank today.
     */
    public static synchronized float getWaterDrankToday() {
        Cursor cursor = null;
        float waterInMl = 0f;
        String[] projection = new String[] {
                "_id",
                "water_ml"
        };
        long today = DateTimeUtils.getMillisToday();

        String selectionQ = "(date= ?)";
        String[] selectionArgs = {
                Long.toString(today)
        };

        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection, selectionQ,
                selectionArgs,
                null, null, null);
        if ((cursor != null) && (!cursor.isClosed())) {
            try {
                if ((cursor == null) || cursor.getCount() == 0) {
                    waterInMl = 0f;
                } else {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    waterInMl = cursor
                            .getFloat(cursor
                                    .getColumnIndex("water_ml"));
                }
            } finally {
                cursor.close();
            }
        }
        return waterInMl;
    }

    /**
     * @return the water drank from extra cup
     */
    public static synchronized float getWaterDrankExtraToday() {
        Cursor cursor = null;
        float waterInMl = 0f;
        String[] projection = new String[] {
                "_id",
                "water_extra_cup_ml"
        };
        long todayDate = DateTimeUtils.getMillisToday();

        String selectionQ = "(date= ?)";
        String[] selectionArgs = {
                Long.toString(todayDate)
        };
        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection, selectionQ, selectionArgs,
                null, null, null);
        if ((cursor != null) && (!cursor.isClosed())) {
            try {
                if ((cursor == null) || cursor.getCount() == 0) {
                    waterInMl = 0f;
                } else {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    waterInMl = cursor
                            .getFloat(cursor
                                    .getColumnIndex("water_extra_cup_ml"));
                }
            } finally {
                cursor.close();
            }
        }
        return waterInMl;

    }

    /**
     * @return the water drank from all records
     */
    public static synchronized List<WaterDrank> getAllWaterDrank() {
        Cursor cursor = null;
        String[] projection = new String[] {
                "date",
                "water_ml",
                "water_daily_goal_ml",
                "water_extra_cup_ml"
        };
        List<WaterDrank> list = new ArrayList<WaterDrank>();

        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection,
                null,
                null, null, null, "date DESC");
        if ((cursor != null) && (!cursor.isClosed())) {
            try {
                while (cursor.moveToNext()) {
                    WaterDrank waterDrank = new WaterDrank(
                            cursor.getLong(cursor.getColumnIndex("date")),
                            cursor.getFloat(cursor.getColumnIndex("water_ml")),
                            cursor.getLong(cursor.getColumnIndex("water_daily_goal_ml")),
                            cursor.getLong(cursor.getColumnIndex("water_extra_cup_ml")));
                    list.add(waterDrank);
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * @param dayOfWeek - the day of the week
     * @return an array of steps count and daily goal for the last seven days
     */
    public static synchronized int[][] getStepsForLastWeek(int dayOfWeek) {
        // Fills the week backwards from today: i = 0 is today, and each step goes one day earlier.
        // The slot is (7 - i + dayOfWeek) % 7, so with dayOfWeek = 3 today lands in slot 3,
        // yesterday in slot 2 and three days ago in slot 0. Slots after dayOfWeek keep {0, 0}.
        // dayOfWeek is expected to be 0..6. Larger values wrap and overwrite earlier slots, and a
        // negative value leaves the whole array at zero.
        int[][] weekData = new int[7][2];
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(DateTimeUtils.getMillisToday());
        int dailyGoal = 0;
        int latestDailyGoal = -1;
        for (int i = 0; i <= dayOfWeek; i++) {
            long milles = today.getTimeInMillis();
            int steps = getSteps(milles);
            if (steps == -1) {
                steps = 0;
            }
            // A day without its own row takes the goal of the later day handled just before it.
            // Only when no day so far had a goal does it fall back to latestDailyGoal(), and that
            // result is then reused for the rest of the loop.
            dailyGoal = findDailyGoalByDate(milles);
            if (dailyGoal != -1) {
                latestDailyGoal = dailyGoal;
            } else if (latestDailyGoal != -1) {
                dailyGoal = latestDailyGoal;
            } else {
                dailyGoal = latestDailyGoal();
                latestDailyGoal = dailyGoal;
            }
            weekData[(7 - i + dayOfWeek) % 7][0] = steps;
            weekData[(7 - i + dayOfWeek) % 7][1] = dailyGoal;
            today.add(Calendar.DAY_OF_YEAR, -1);
        }
        return weekData;
    }

    /**
     * @param date - the date in milliseconds
     * @return the daily goal set for that date
     */
    public static synchronized int findDailyGoalByDate(long date) {
        Cursor cursor = null;
        int dailyGoal = -1;
        String[] projection = new String[] {
                "_id",
                "goal"
        };

        String selectionQ = "date = ?";
        String[] selectionArgs = {
                Long.toString(date)
        };

        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection, selectionQ, selectionArgs,
                null, null, null);
        if ((cursor != null)) {
            if ((cursor == null) || cursor.getCount() == 0) {
                // cursor is null or no items in cursor
                // => no entry in the db for today
                dailyGoal = -1;
            } else {
                cursor.moveToFirst();
                cursor.getPosition();
                dailyGoal = cursor
                        .getInt(cursor.getColumnIndex("goal"));
            }
            cursor.close();
        }
        return dailyGoal;

    }

    /**
     * @param date in millis
     * @return the water daily goal set for that date
     */
    public static synchronized int findDailyGoalWaterByDate(long date) {
        Cursor cursor = null;
        int dailyGoal = 0;
        String[] projection = new String[] {
                "_id",
                "water_daily_goal_ml"
        };

        String selectionQ = "date = ?";
        String[] selectionArgs = {
                Long.toString(date)
        };

        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection, selectionQ, selectionArgs,
                null, null, null);
        if ((cursor != null)) {
            if ((cursor == null) || cursor.getCount() == 0) {
                // cursor is null or no items in cursor
                // => no entry in the db for today
                dailyGoal = 0;
            } else {
                cursor.moveToFirst();
                cursor.getPosition();
                dailyGoal = cursor
                        .getInt(cursor.getColumnIndex("water_daily_goal_ml"));
            }
            cursor.close();
        }

        // Both a missing row and a stored goal of 0 or less count as "unset" and fall back to the
        // water quantity from preferences.
        if (dailyGoal <= 0) {
            // In case no daily goal is stored on that date, set the latest
            // daily goal value set in settings
            SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
            dailyGoal = prefsHelper.getQuantityDrinkWater();
        }
        return dailyGoal;
    }

    /**
     * @return a map containing the years and the months where steps were recorded.
     */
    public static synchronized Map<Integer, List<Integer>> getDataAvailableMonths() {
        Map<Integer, List<Integer>> monthMap = new HashMap<Integer, List<Integer>>();
        Cursor cursor = null;
        String[] columns = {
                "date"
        };
        cursor = getConnection().getReadableDatabase()
                .query("walkmate_daily_data",
                        columns,
                        null,
                        null,
                        null,
                        null,
                        null);
        if (cursor != null && !cursor.isClosed()) {
            // Each row adds its month to the year's list, so a month appears once per recorded
            // day. The lists follow query order and are not sorted.
            while (cursor.moveToNext()) {
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int year = DateTimeUtils.convertMillisToDate(date)[0];
                if (!monthMap.containsKey(year)) {
                    monthMap.put(year, new ArrayList<Integer>());
                }
                int month = DateTimeUtils.convertMillisToDate(date)[1];
                monthMap.get(year).add(month);

            }
            cursor.close();
        }
        return monthMap;
    }

    /**
     * @param year - specifies the year
     * @param month - specifies the month
     * @return a specific month's history data from DB
     */
    public static synchronized MonthData getHistoryDataByMonth(int year, int month) {
        int totalSteps = 0;
        int totalGoalSteps = 0;
        float totalDistance = 0f;
        long totalTime = 0;
        int stepsWalking = 0;
        float walkedDistance = 0f;
        int walkingTime = 0;
        int dailyGoal = 0;
        // month is zero-based, as Calendar.MONTH is. The range runs from midnight of day 1 to
        // midnight of the last day. BETWEEN is inclusive, so a row keyed to the last day's
        // midnight is included.
        GregorianCalendar firstday = new GregorianCalendar(year, month, GregorianCalendar
                .getInstance()
                .getActualMinimum(GregorianCalendar.DAY_OF_MONTH));
        long firstDayMillis = firstday.getTimeInMillis();
        GregorianCalendar lastday = new GregorianCalendar(year, month, firstday
                .getActualMaximum(
                        GregorianCalendar.DAY_OF_MONTH));
        long lastDayMillis = lastday.getTimeInMillis();
        Cursor cursor = null;
        String[] projection = new String[] {
                "date",
                "steps",
                "activity_time",
                "goal",
                "training_distance"
        };
        int monthCompletion = 0;

        String dateFrom = Long.toString(firstDayMillis);
        String dateTo = Long.toString(lastDayMillis);

        String selectionDateQ = "date BETWEEN ? AND ?";
        String[] selectionDateArgs = {
                dateFrom, dateTo
        };
        cursor = getConnection().getReadableDatabase()
                .query("walkmate_daily_data",
                        projection,
                        selectionDateQ,
                        selectionDateArgs,
                        null,
                        null,
                        null);
        Map<Integer, MonthData.DayData> monthDaysData = new HashMap<Integer, MonthData.DayData>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MonthData.DayData dayData = new MonthData.DayData();
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                // lastDayMillis has already been captured, so lastday can be reused here to turn
                // each row's date into a day of the month.
                lastday.setTimeInMillis(date);
                dayData.day = lastday.get(Calendar.DAY_OF_MONTH);
                stepsWalking = cursor
                        .getInt(cursor
                                .getColumnIndex("steps"));
                dayData.stepsWalking = stepsWalking;
                walkingTime = cursor
                        .getInt(cursor
                                .getColumnIndex("activity_time"));
                dayData.walkingTime = walkingTime;
                dailyGoal = cursor
                        .getInt(cursor
                                .getColumnIndex("goal"));
                dayData.dailyGoal = dailyGoal;
                walkedDistance = cursor
                        .getFloat(cursor
                                .getColumnIndex("training_distance"));
                dayData.walkedDistance = walkedDistance;

                totalGoalSteps = totalGoalSteps + dailyGoal;
                totalSteps += stepsWalking;
                totalTime += walkingTime;
                totalDistance += walkedDistance;
                // This is a running sum of steps in cursor order, and the query has no ORDER BY.
                // Each day's monthCompletion is the total of the rows read up to and including it.
                monthCompletion += stepsWalking;
                dayData.monthCompletion = monthCompletion;
                // If two rows fall on the same day, the later one replaces the earlier in the map.
                // Both are still counted in the totals.
                monthDaysData.put(dayData.day, dayData);
            }
            cursor.close();

        }
        MonthData mData = new MonthData();
        mData.setYear(year);
        mData.setMonth(month);
        mData.setTotalSteps(totalSteps);
        mData.setTotalDistance(totalDistance);
        mData.setTotalTime(totalTime);
        mData.setDayData(monthDaysData);
        mData.setMonthlyGoalSteps(calculateMonthStepsGoal(mData));

        return mData;
    }

    /** Calculate months steps goal, set either by the user, or the default one. **/
    private static int calculateMonthStepsGoal(MonthData month) {
        int monthSteps = 0;
        int firstDay = 1;
        long installDate = DateTimeUtils.getFirstInstallTime();
        int dailyGoal = ApplicationData.getPreferences().getDailyGoalValue();

        Calendar monthCal = GregorianCalendar.getInstance(Locale.getDefault());
        monthCal.set(Calendar.DAY_OF_MONTH, 1);
        monthCal.set(Calendar.MONTH, month.getMonth());
        monthCal.set(Calendar.YEAR, month.getYear());
        Calendar instCal = GregorianCalendar.getInstance();
        instCal.setTimeInMillis(installDate);

        Map<Integer, MonthData.DayData> daydata = month.getDayData();

        int lastDay = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A month with no recorded days gets a monthly goal of 0.
        if (daydata != null && !daydata.isEmpty()) {

            // In the install month, counting starts at the earlier of the install day and the
            // first recorded day. Every other month starts at day 1.
            if (instCal.get(Calendar.MONTH) == monthCal.get(Calendar.MONTH)
                    && instCal.get(Calendar.YEAR) == monthCal.get(Calendar.YEAR)) {
                ArrayList<Integer> keys = new ArrayList<Integer>(daydata.keySet());
                Collections.sort(keys);
                firstDay = Math.min(instCal.get(Calendar.DAY_OF_MONTH), keys.get(0));
            }
            // A recorded day adds its own goal and makes that goal the value for the following
            // unrecorded days. Days before any recorded day use the preferences goal. Example: day
            // 1 has a goal of 8000 and days 2 and 3 have no rows, so the three days add up to
            // 24000.
            for (int i = firstDay; i <= lastDay; i++) {
                if (daydata.containsKey(i)) {
                    monthSteps += daydata.get(i).dailyGoal;
                    dailyGoal = daydata.get(i).dailyGoal;
                } else {
                    monthSteps += dailyGoal;
                }
            }
        }
        return monthSteps;
    }

    /**
     * Transform the standard {@link StdDay} model to the {@link Standard} DB model and inserts it.
     * 
     * @param year The year found in the input data.
     * @param month The month found in the input data.
     * @param day The day object.
     */
    public static synchronized void insertStandardData(int year, int month, StdDay day) {
        // The key must equal exactly the date value the other lookups compare with. Otherwise
        // findByDate misses the row and a second row for the same day is inserted.
        GregorianCalendar date = new GregorianCalendar(year, month, day.getDay());
        // Erase the time related info
        date.clear(Calendar.HOUR);
        date.clear(Calendar.MINUTE);
        date.clear(Calendar.SECOND);
        date.clear(Calendar.MILLISECOND);
        long millis = date.getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put("date", millis);
        values.put("steps", day.getStepsCount());
        values.put("activity_time", day.getWalkingTime());
        values.put("training_distance", day.getDistance());
        values.put("goal", day.getDailyGoal());
        // This is an upsert keyed on date: the existing row is updated in place and keeps its _id.
        int id = findByDate(millis);
        if (id == -1) {
            getConnection().getWritableDatabase()
                    .insertOrThrow("walkmate_daily_data", null, values);
        } else {
            getConnection().getWritableDatabase()
                    .update("walkmate_daily_data", values,
                            "_id=" + id, null);
        }
    }

    /**
     * @param fromDate interval start date in millis
     * @param toDate interval end date in millis
     * @param field which column should be summed up
     * @return a sum of a field in db from fromDate to toDate
     */
    public static synchronized double getFieldSumByDate(long fromDate, long toDate,
            String field) {
        Cursor cursor = null;
        String[] projection = new String[] {
                "sum(" + field + ")"
        };

        // Both bounds go through year, month and day and back, so only the calendar date of
        // fromDate and toDate affects the range.
        int[] millisDateFrom = DateTimeUtils.convertMillisToDate(fromDate);
        int[] millisDateTo = DateTimeUtils.convertMillisToDate(toDate);
        long _fromDate = DateTimeUtils.convertDateToMillis(millisDateFrom[0], millisDateFrom[1],
                millisDateFrom[2]);
        long _toDate = DateTimeUtils.convertDateToMillis(millisDateTo[0], millisDateTo[1],
                millisDateTo[2]);
        String selection = MessageFormat
                .format("({0} BETWEEN {1} AND {2})", "date", String.valueOf(_fromDate),
                        String.valueOf(_toDate));
        cursor = getConnection().getWritableDatabase().query(
                "walkmate_daily_data", projection, selection,
                null,
                null, null, null);
        if (cursor != null) {
            // An aggregate query returns one row. If no dates match, sum() yields NULL rather than
            // no row.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                double walkedDistance = cursor.getDouble(0);
                cursor.close();
                return walkedDistance;
            }
        }
        return -1;
    }

    /**
     * @return a LinkedHashSet containing all recorded months and years -statistics.
     */
    public static synchronized LinkedHashSet<MonthData> getAllMonthHistoryData() {
        LinkedHashSet<MonthData> monthdata = new LinkedHashSet<MonthData>();
        Cursor cursor = null;
        try {
            String[] columns = {
                    "date"
            };
            cursor = getConnection().getReadableDatabase()
                    .query("walkmate_daily_data",
                            columns,
                            null,
                            null,
                            null,
                            null,
                            "date ASC");
            // The set keeps ascending date order. Repeated months collapse into one entry only if
            // MonthData's equality compares month and year.
            monthdata = new LinkedHashSet<MonthData>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date);
                    MonthData monthData = new MonthData();
                    monthData.setMonth(calendar.get(Calendar.MONTH));
                    monthData.setYear(calendar.get(Calendar.YEAR));
                    monthdata.add(monthData);
                }
            }

        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            return monthdata;
        }
        if (cursor != null) {
            cursor.close();
        }

        return monthdata;
    }

    /**
     * Preference keys of the water total the phone last confirmed to the watch, and its day. The
     * water taken on the watch since then is what it has not yet sent (its unpaired water).
     */
    private static final String PAIRED_WATER_DATE = "daily_data_paired_water_date";
    private static final String PAIRED_WATER_ML = "daily_data_paired_water_ml";

    /**
     * Same as {@link #getStepsForToday()}; the date array names today.
     */
    public static synchronized int getStepsForToday(int[] today) {
        return getStepsForToday();
    }

    /**
     * Same as {@link #getWalkedDistanceForToday()}; the date array names today.
     */
    public static synchronized float getWalkedDistanceForToday(int[] today) {
        return getWalkedDistanceForToday();
    }

    /**
     * Same as {@link #getWalkingTimeForToday()}; the date array names today.
     */
    public static synchronized int getWalkingTimeForToday(int[] today) {
        return getWalkingTimeForToday();
    }

    /**
     * @param date {year, month, day}, month zero-based
     */
    public static synchronized int findDailyGoalByDate(int[] date) {
        return findDailyGoalByDate(DateTimeUtils.convertDateToMillis(date[0], date[1], date[2]));
    }

    /**
     * @param date {year, month, day}, month zero-based
     */
    public static synchronized void setDailyGoal(int[] date, int value) {
        setDailyGoal(DateTimeUtils.convertDateToMillis(date[0], date[1], date[2]), value);
    }

    public static synchronized void setDailyGoalForToday(int value) {
        setDailyGoal(DateTimeUtils.getMillisToday(), value);
    }

    /**
     * Same as {@link #setStepsForDate(int, float, float, long)}.
     */
    public static synchronized void saveStepsInformationByDate(int stepsWalking, float walkedTime,
            float distance, long date) {
        setStepsForDate(stepsWalking, walkedTime, distance, date);
    }

    /**
     * Same as {@link #updateMillilitersDrank(long, float, long, long)} without an extra cup.
     */
    public static synchronized float updateMillilitersDrank(long date, float milliliters,
            long dailyGoal) {
        return updateMillilitersDrank(date, milliliters, dailyGoal, 0);
    }

    /**
     * @param date the date in milliseconds
     * @return the steps data stored for that date, or null when there is no row for it
     */
    public static synchronized StepCounterInformation selectStepsInformationByDate(long date) {
        StepCounterInformation info = null;
        Cursor cursor = getConnection().getReadableDatabase().query("walkmate_daily_data",
                new String[] {
                        "steps", "activity_time", "training_distance", "goal"
                }, "date = ?", new String[] {
                        Long.toString(date)
                }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = new StepCounterInformation();
                info.setDate(date);
                info.setSteps(cursor.getInt(cursor.getColumnIndex("steps")));
                info.setWalkingTime(cursor.getFloat(cursor.getColumnIndex("activity_time")));
                info.setDistance(cursor.getFloat(cursor.getColumnIndex("training_distance")));
                info.setDailyGoal(cursor.getInt(cursor.getColumnIndex("goal")));
            }
            cursor.close();
        }
        return info;
    }

    /**
     * @param date the date in milliseconds
     * @return the water taken on that date; all values are 0 when there is no row for it
     */
    public static synchronized WaterDrank getWaterDrankByDate(long date) {
        WaterDrank waterDrank = new WaterDrank(date, 0f, 0, 0);
        Cursor cursor = getConnection().getReadableDatabase().query("walkmate_daily_data",
                new String[] {
                        "water_ml", "water_daily_goal_ml", "water_extra_cup_ml"
                }, "date = ?", new String[] {
                        Long.toString(date)
                }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                waterDrank.setAmount(cursor.getFloat(cursor.getColumnIndex("water_ml")));
                waterDrank.setDailyGoal(cursor.getLong(cursor.getColumnIndex("water_daily_goal_ml")));
                waterDrank.setExtraCup(cursor.getLong(cursor.getColumnIndex("water_extra_cup_ml")));
            }
            cursor.close();
        }
        return waterDrank;
    }

    /**
     * Phone end of the water sync: adds water taken on the watch to the given date.
     *
     * @param date the date in milliseconds
     * @param milliliters water to add; negative when glasses were taken back
     */
    public static synchronized void updateWaterDrank(long date, float milliliters) {
        ContentValues values = new ContentValues();
        values.put("water_ml", getWaterDrankByDate(date).getAmount() + milliliters);
        saveWaterValues(date, values);
    }

    /**
     * Watch end of the water sync: stores the day's water as the phone counts it. That total is
     * then the one confirmed by the phone, so nothing of that day is left unpaired.
     */
    public static synchronized void updateWaterDrank(WaterDrank waterDrank) {
        ContentValues values = new ContentValues();
        values.put("water_ml", waterDrank.getAmount());
        values.put("water_daily_goal_ml", waterDrank.getDailyGoal());
        values.put("water_extra_cup_ml", waterDrank.getExtraCup());
        saveWaterValues(waterDrank.getDate(), values);
        SharedPreferencesHelper.savePreferences(PAIRED_WATER_DATE, waterDrank.getDate());
        SharedPreferencesHelper.savePreferences(PAIRED_WATER_ML, waterDrank.getAmount());
    }

    /**
     * Writes the water columns of a date, creating its row when there is none.
     */
    private static void saveWaterValues(long date, ContentValues values) {
        if (findByDate(date) == -1) {
            values.put("date", date);
            getConnection().getWritableDatabase().insertOrThrow("walkmate_daily_data", null,
                    values);
        } else {
            getConnection().getWritableDatabase().update("walkmate_daily_data", values,
                    "date = ?", new String[] {
                        Long.toString(date)
                    });
        }
    }

    /**
     * Lists the water of every stored day, oldest first, with the water each day has not yet sent
     * to the phone: what was taken since the total the phone last confirmed for that day.
     *
     * @param unpairedOnly leaves out the days with no unsent water
     */
    public static synchronized List<WaterDrank> selectAllWaterInfo(boolean unpairedOnly) {
        long pairedDate = SharedPreferencesHelper.getLong(PAIRED_WATER_DATE, -1L);
        float pairedMl = SharedPreferencesHelper.getFloat(PAIRED_WATER_ML, 0f);
        List<WaterDrank> list = new ArrayList<WaterDrank>();
        List<WaterDrank> allWaterDrank = getAllWaterDrank();
        Collections.reverse(allWaterDrank);
        for (WaterDrank waterDrank : allWaterDrank) {
            float unpaired = waterDrank.getAmount()
                    - (waterDrank.getDate() == pairedDate ? pairedMl : 0f);
            waterDrank.setWaterDrankUnpaired(unpaired);
            if (!unpairedOnly || unpaired != 0f) {
                list.add(waterDrank);
            }
        }
        return list;
    }

    /**
     * Deletes the days before today.
     */
    public static synchronized int deleteOlder() {
        return getConnection().getWritableDatabase().delete("walkmate_daily_data", "date < ?",
                new String[] {
                    Long.toString(DateTimeUtils.getMillisToday())
                });
    }

    /**
     * Clears the water of every day; the steps stay.
     */
    public static synchronized void deleteAllDrinkWaterInfo() {
        ContentValues values = new ContentValues();
        values.put("water_ml", 0);
        values.put("water_daily_goal_ml", 0);
        values.put("water_extra_cup_ml", 0);
        getConnection().getWritableDatabase().update("walkmate_daily_data", values, null, null);
        SharedPreferencesHelper.savePreferences(PAIRED_WATER_DATE, -1L);
        SharedPreferencesHelper.savePreferences(PAIRED_WATER_ML, 0f);
    }
}
