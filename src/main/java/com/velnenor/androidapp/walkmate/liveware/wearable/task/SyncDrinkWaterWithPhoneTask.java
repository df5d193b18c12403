/*
 * Writes water amounts received for given dates into the daily store, then sends today's stored
 * amount back to the wear device, all on a background thread.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.task;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

public class SyncDrinkWaterWithPhoneTask {

    /**
     * An AsyncTask can run only once, so each instance of this class syncs at most once, and later
     * execute calls on it do nothing.
     */
    private AsyncTask<WaterDrank, Integer, Boolean> mTask = new AsyncTask<WaterDrank, Integer, Boolean>(){
        @Override
        protected Boolean doInBackground(WaterDrank[] aWaterDrank) {
            if (aWaterDrank != null && aWaterDrank.length != 0) {
                for (WaterDrank waterDrank: aWaterDrank) {
                    DailyData.updateWaterDrank(waterDrank.getDate(), waterDrank.getWaterDrankUnpaired());
                }
            }
            // This runs even when no amounts arrived, so an empty call still pushes today's value
            // to the wear device.
            WaterDrank wd = DailyData.getWaterDrankByDate(DateTimeUtils.getMillisToday());
            WearableSender.syncDrinkWaterWithWear(wd);
            return true;
        }
    };

    public void execute(WaterDrank... aWaterDrank) {
        if (mTask.getStatus() == AsyncTask.Status.PENDING) {
            mTask.execute(aWaterDrank);
        }
    }
}
