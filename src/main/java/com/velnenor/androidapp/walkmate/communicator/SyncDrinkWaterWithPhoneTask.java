package com.velnenor.androidapp.walkmate.communicator;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.DailyData;

import java.util.List;

/**
 * Simple task that sends drink water modifications to the phone.
 * Control if really necessary by the calling code.
 */
public class SyncDrinkWaterWithPhoneTask {

    /**
     * An AsyncTask runs at most once, so each instance of this class can sync only once.
     */
    private AsyncTask<Void, Integer, Boolean> mTask = new AsyncTask<Void, Integer, Boolean>() {

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean isResultOk;
            List<WaterDrank> waterDrank = DailyData.selectAllWaterInfo(true);
            WearableSender.syncDrinkWaterWithPhone(waterDrank);
            // Always reports success. No outcome of the send is checked here.
            isResultOk = true;
            return isResultOk;
        }
    };

    public void execute() {
        // Later calls on the same instance are ignored, so create a new instance for each sync.
        if (mTask.getStatus() == AsyncTask.Status.PENDING) {
            mTask.execute();
        }
    }

}
