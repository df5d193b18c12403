/*
 * Stores per-minute step records received from the wear device. It then rebuilds each day's step
 * total, active time and distance from all stored per-minute records and writes them to the daily
 * store. The work runs on a background thread. When it ends, the task tells the wear device that
 * the sync is complete and broadcasts an app intent. One instance runs at most once.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender;
import com.velnenor.androidapp.walkmate.liveware.wearable.utils.MessageAndDataKeys;
import com.velnenor.androidapp.walkmate.model.StepsPerMinute;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.StepsPerMinuteData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class SyncStepsWithPhoneTask {

    private AsyncTask<StepsPerMinute, Integer, Boolean> mTask = new AsyncTask<StepsPerMinute, Integer, Boolean>(){
        @Override
        protected Boolean doInBackground(StepsPerMinute[] SPMs) {
            // With no records received, nothing is stored or recomputed, but onPostExecute still
            // reports completion.
            if (SPMs != null && SPMs.length != 0) {
                for (int i = 0; i < SPMs.length; i++) {
                    StepsPerMinuteData.updateStepsIfBigger(SPMs[i]);
                }
                Calendar calendar = Calendar.getInstance();
                long timeStamp = 0;
                long nextDayInMillis = 0;
                int steps = 0;
                boolean nextDay = false;
                // The whole stored list is summed, not just the new records, so every stored day
                // is rewritten on each run.
                List<StepsPerMinute> spmList = StepsPerMinuteData.selectAll();
                float averageStrideLength = ApplicationData.getPreferences().getUserAverageStrideLength();
                // Sum the steps per day and store the totals whenever the day changes or the list ends
                for (Iterator<StepsPerMinute> iteration = spmList.iterator(); iteration.hasNext(); ) {
                    StepsPerMinute spm = iteration.next();
                    // nextDayInMillis starts at 0, so an entry with a positive timestamp first
                    // opens a day. Grouping compares each entry only against the open day's end,
                    // so the totals follow calendar days when the list is in ascending time order.
                    if (spm.getTimeStamp() <= nextDayInMillis) {
                        steps += spm.getSteps();
                    } else {
                        nextDay = true;
                    }
                    // Example: 100 steps at 10:00 on day 1, 50 at 11:00 on day 1, and 30 at 09:00
                    // on day 2. The first entry opens day 1 with 100, and the second raises it to
                    // 150. The third is past day 1's end, so 150 is stored for day 1. Day 2 then
                    // opens with 30 and, as the last entry, is stored as well. Days whose total is
                    // zero are never stored.
                    if ((nextDay && steps != 0) || (!iteration.hasNext() && steps != 0)) {
                        // The calendar still holds the first timestamp of the day being closed.
                        storeDay(calendar, steps, averageStrideLength);
                    }
                    if (nextDay) {
                        steps = spm.getSteps();
                        nextDay = false;
                        timeStamp = spm.getTimeStamp();
                        calendar.setTimeInMillis(timeStamp);
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        nextDayInMillis = DateTimeUtils.getEndOfDayInMillis(year, month, day);
                        // When the last entry starts its own day, that day's total is written here.
                        if (!iteration.hasNext() && steps != 0) {
                            storeDay(calendar, steps, averageStrideLength);
                        }
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Send message sync complete
            WearableSender.sendMessageWithData(MessageAndDataKeys.RESULT_STEPS_SYNC_COMPLETE, null);
            // This broadcast goes out after every run, including a run with no records.
            Intent intent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_STEPS_SYNC_COMPLETE");
            ApplicationData.getAppContext().sendBroadcast(intent);
        }
    };

    /**
     * Stores a day's total under the day the calendar holds. Its time fields are cleared so the
     * total is keyed to that day.
     */
    private static void storeDay(Calendar calendar, int steps, float averageStrideLength) {
        // HOUR, HOUR_OF_DAY and AM_PM are all cleared because Calendar can resolve the hour either
        // from HOUR_OF_DAY or from HOUR with AM_PM. Clearing only one of them could leave the hour
        // in place.
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.AM_PM);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        long activeTimeMillis = CalculateData.getTimeToTakeSteps(steps);
        // Distance is steps times the stored stride length, in that preference's unit; for
        // example, 1000 steps at 0.7 gives 700.
        float distance = steps * averageStrideLength;
        DailyData.setStepsForDate(steps, activeTimeMillis, distance, calendar.getTimeInMillis());
    }

    public void execute(StepsPerMinute... stepsPerMinutes) {
        if (mTask.getStatus() == AsyncTask.Status.PENDING) {
            mTask.execute(stepsPerMinutes);
        }
    }
}
