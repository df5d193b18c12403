package com.velnenor.androidapp.walkmate.utils;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class which retrieves the Monthly history data
 * asynchronously for the given statistics type (history or workout)
 * with the required parameters.
 */
public final class MonthDataLoader {

    private static final int NOT_LOADED = -1;
    private static final int LOADED = 1;
    private static final int LOADING = -2;
    private HashMap<String,Integer> mAvailableDataMonths = new HashMap<String, Integer>();
    private ArrayList<MonthData> mMonthDataArray = new ArrayList<MonthData>();
    private OnMonthDataLoadedListener mListener;

    public MonthDataLoader(final OnMonthDataLoadedListener listener) {
        mListener = listener;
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
                mMonthDataArray.add(data);
                mAvailableDataMonths.put(String.valueOf(year) + String.valueOf(month), LOADED);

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
