package com.velnenor.androidapp.walkmate.utils;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class which retrieves the Monthly history data
 * asynchronously for the given statistics type (history or workout)
 * with the required parameters.
 */
public final class MonthDataLoader {

    private static final int NOT_LOADED = -1;
    private static final int LOADED = 1;
    private static final int LOADING = -2;
    /** Data type of the walk history, as getMonthData takes it. */
    private static final int HISTORY_DATA = 1;
    private HashMap<String,Integer> mAvailableDataMonths = new HashMap<String, Integer>();
    private ArrayList<MonthData> mMonthDataArray = new ArrayList<MonthData>();
    private OnMonthDataLoadedListener mListener;
    private OnMonthHistoryLoadedListener mHistoryListener;
    /** {year, month} of the oldest and of the newest month of the walk history. */
    private int[] mOldestAvailableMonth;
    private int[] mNewestAvailableMonth;

    public MonthDataLoader(final OnMonthDataLoadedListener listener) {
        mListener = listener;
    }

    /**
     * Loader of the walk history for the screen that reads it day by day. The months that have
     * data are looked up at once, and the listener is told when they are known.
     */
    public MonthDataLoader(final OnMonthHistoryLoadedListener listener) {
        mHistoryListener = listener;
        mListener = new OnMonthDataLoadedListener() {
            @Override
            public void onMonthDataLoaded(MonthData data) {
                if (mHistoryListener != null) {
                    mHistoryListener.onMonthDataLoaded(toDayList(data));
                }
            }
        };
        new AvailableMonthsTask().execute();
    }

    /**
     * Walk history of a month, day by day. Returns null while the month is not loaded yet; its
     * load is then started and the listener gets the month when it is done.
     */
    public synchronized com.velnenor.androidapp.walkmate.model.MonthData getMonthData(
            final int year, final int month) {
        int index = mMonthDataArray.indexOf(createMonthKey(year, month));
        if (index == -1) {
            getMonthData(year, month, HISTORY_DATA);
            return null;
        }
        return toDayList(mMonthDataArray.get(index));
    }

    /**
     * Drops the walk history held for the month and loads it again, for instance after a change of
     * the settings it depends on.
     */
    public synchronized void setMonthData(final int year, final int month) {
        mMonthDataArray.remove(createMonthKey(year, month));
        invalidateMonthData(year, month, HISTORY_DATA);
    }

    /**
     * @return {year, month} of the oldest month with walk history, or of the current month when
     * there is none; null until the listener was told that the months are known.
     */
    public int[] getOldestAvailableMonth() {
        return mOldestAvailableMonth;
    }

    /**
     * @return {year, month} of the current month, or of a later month with walk history; null
     * until the listener was told that the months are known.
     */
    public int[] getNewestAvailableMonth() {
        return mNewestAvailableMonth;
    }

    private static MonthData createMonthKey(final int year, final int month) {
        MonthData key = new MonthData();
        key.setYear(year);
        key.setMonth(month);
        return key;
    }

    /**
     * Turns a month of the walk history into the day-by-day form: one entry for every day of the
     * month, with the walking time in seconds, the running step totals of the month and of the
     * week, and as weekly goal the sum of the daily goals of that week's days in the month.
     */
    private static com.velnenor.androidapp.walkmate.model.MonthData toDayList(final MonthData data) {
        if (data == null) {
            return null;
        }
        com.velnenor.androidapp.walkmate.model.MonthData dayList =
                new com.velnenor.androidapp.walkmate.model.MonthData();
        dayList.setYear(data.getYear());
        dayList.setMonth(data.getMonth());
        dayList.setMonthlyGoal(data.getMonthlyGoalSteps());

        Map<Integer, MonthData.DayData> storedDays = data.getDayData();
        ArrayList<com.velnenor.androidapp.walkmate.model.MonthData.DayData> days =
                new ArrayList<com.velnenor.androidapp.walkmate.model.MonthData.DayData>();
        Map<Integer, Integer> weeklyGoals = new HashMap<Integer, Integer>();
        Calendar calendar = new GregorianCalendar(data.getYear(), data.getMonth(), 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int monthSteps = 0;
        int weekSteps = 0;
        int week = -1;
        for (int day = 1; day <= lastDay; day++) {
            calendar.set(Calendar.DAY_OF_MONTH, day);
            com.velnenor.androidapp.walkmate.model.MonthData.DayData dayData =
                    new com.velnenor.androidapp.walkmate.model.MonthData.DayData();
            dayData.day = day;
            MonthData.DayData storedDay = (storedDays != null) ? storedDays.get(day) : null;
            if (storedDay != null) {
                dayData.stepsWalking = storedDay.stepsWalking;
                // Stored in milliseconds.
                dayData.walkingTime = storedDay.walkingTime / 1000f;
                dayData.dailyGoal = storedDay.dailyGoal;
                dayData.walkedDistance = storedDay.walkedDistance;
            }
            dayData.weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
            if (dayData.weekNumber != week) {
                week = dayData.weekNumber;
                weekSteps = 0;
            }
            weekSteps += dayData.stepsWalking;
            monthSteps += dayData.stepsWalking;
            dayData.weekCompletion = weekSteps;
            dayData.monthCompletion = monthSteps;
            Integer weeklyGoal = weeklyGoals.get(week);
            weeklyGoals.put(week, ((weeklyGoal != null) ? weeklyGoal : 0) + dayData.dailyGoal);
            days.add(dayData);
        }
        for (com.velnenor.androidapp.walkmate.model.MonthData.DayData dayData : days) {
            dayData.weeklyGoal = weeklyGoals.get(dayData.weekNumber);
        }
        dayList.setDayData(days);
        return dayList;
    }

    /**
     * Status is keyed by year and month only. The first request for a month starts a background
     * load. Later requests either wait for that load or get the cached result right away.
     */
    public synchronized void getMonthData(final int year, final int month, final int dataType) {
        Integer status = mAvailableDataMonths.get(String.valueOf(year) + String.valueOf(month));
        if(status == null) {
            status = NOT_LOADED;
        }
        switch(status) {
            case NOT_LOADED:
                //Worker Thread
                mAvailableDataMonths.put(String.valueOf(year) + String.valueOf(month), LOADING);
                // The thread pool executor lets several months load in parallel instead of queuing
                // behind other AsyncTasks.
                new MonthLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, year, month, dataType);
                break;
            case LOADING:
                // No callback here; the running task notifies the listener in onPostExecute.
                break;
            case LOADED:
                MonthData season = new MonthData();
                season.setYear(year);
                season.setMonth(month);
                // indexOf finds the cached entry by MonthData equality, using a probe that carries
                // only year and month.
                MonthData loadedData = mMonthDataArray.get(mMonthDataArray.indexOf(season));
                try{
                    // The listener may be null after releaseResources.
                    mListener.onMonthDataLoaded(loadedData);
                }
                catch (final NullPointerException e) {}
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Data Status");
                break;
        }
    }

    //Invalidates the current possible data content which resides for the given parameters and retrieves it again
    public synchronized void invalidateMonthData(final int year, final int month, final int type) {
        // Resetting to NOT_LOADED makes the next call reload even if the month is LOADED or still
        // LOADING.
        mAvailableDataMonths.put(String.valueOf(year) + String.valueOf(month), NOT_LOADED);
        getMonthData(year, month, type);
    }

    public void setListener(final OnMonthDataLoadedListener listener) {
        mListener = listener;
    }

    /**
     * Releases all the resources of this object
     */
    public void releaseResources() {
        mAvailableDataMonths.clear();
        // After this the loader cannot be reused; later calls fail on the null fields.
        mAvailableDataMonths = null;
        mMonthDataArray.clear();
        mMonthDataArray = null;
        mListener = null;
        mHistoryListener = null;
    }

    public ArrayList<MonthData> getMonthDataArray() {
        return mMonthDataArray;
    }

    public void setMonthDataArray(final ArrayList<MonthData> monthDataArray) {
        mMonthDataArray = monthDataArray;
    }

    /**
     * Interface definition for callbacks to be invoked when a {@link com.velnenor.androidapp.walkmate.model.calendar.MonthData} is loaded.
     */
    public interface OnMonthDataLoadedListener{
        /**
         * Called when a {@link com.velnenor.androidapp.walkmate.model.calendar.MonthData} is loaded.
         * @param data The loaded data
         */
        void onMonthDataLoaded(MonthData data);
    }

    /**
     * Callbacks of the walk history screen that reads the months day by day.
     */
    public interface OnMonthHistoryLoadedListener {
        /**
         * Called when the walk history of a month is loaded.
         * @param data The loaded data, day by day
         */
        void onMonthDataLoaded(com.velnenor.androidapp.walkmate.model.MonthData data);

        /**
         * Called when the oldest and newest months with walk history are known.
         */
        void onAvailableDataPrepared();
    }

    /**
     * Finds the oldest and the newest month of the walk history, the current month included.
     */
    private class AvailableMonthsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            int[] today = DateTimeUtils.getDateToday();
            int[] oldest = new int[] {today[0], today[1]};
            int[] newest = new int[] {today[0], today[1]};
            for (Map.Entry<Integer, List<Integer>> year : DailyData.getDataAvailableMonths()
                    .entrySet()) {
                for (int month : year.getValue()) {
                    if (year.getKey() < oldest[0]
                            || (year.getKey() == oldest[0] && month < oldest[1])) {
                        oldest = new int[] {year.getKey(), month};
                    }
                    if (year.getKey() > newest[0]
                            || (year.getKey() == newest[0] && month > newest[1])) {
                        newest = new int[] {year.getKey(), month};
                    }
                }
            }
            mOldestAvailableMonth = oldest;
            mNewestAvailableMonth = newest;
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (mHistoryListener != null) {
                mHistoryListener.onAvailableDataPrepared();
            }
        }
    }

    private class MonthLoaderTask extends AsyncTask<Integer, Void, MonthData> {

        @Override
        protected MonthData doInBackground(final Integer... params) {
            // An exception thrown here happens on the worker thread, not in the caller of
            // getMonthData.
            if(params.length < 3) {
                throw new IllegalArgumentException("Provide a year and month to retrieve the data!");
            }
            MonthData data;
            int year = params[0];
            int month = params[1];

            // Type 1 selects the history statistics
            if(params[2] == 1) {
                //Retrieve history month data
                data = DailyData.getHistoryDataByMonth(year, month);
            }
            else {
                //Retrieve workout history month data
                data = TrainingData.getTrainingHistoryByMonth(year, month);
            }
            // The fields are null once releaseResources has run, so caching then fails with a
            // NullPointerException that is only logged.
            try{
                synchronized (MonthDataLoader.this) {
                    mMonthDataArray.remove(data);
                    mMonthDataArray.add(data);
                    mAvailableDataMonths.put(String.valueOf(year) + String.valueOf(month), LOADED);
                }

            }
            catch (final NullPointerException e) {
                Logger.LOGW("MonthLoaderTask failed: " + e.toString());
            }
            // The data is returned even when caching failed, so the listener is still notified.
            return data;
        }

        @Override
        protected void onPostExecute(final MonthData result) {
            super.onPostExecute(result);
            if(mListener != null) {
                mListener.onMonthDataLoaded(result);
            }
        }
    }
}
