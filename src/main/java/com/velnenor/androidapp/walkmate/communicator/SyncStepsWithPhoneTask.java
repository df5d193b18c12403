package com.velnenor.androidapp.walkmate.communicator;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.model.StepsPerMinute;
import com.velnenor.androidapp.walkmate.persistence.StepsPerMinuteData;

import java.util.List;

/**
 * This class creates a task to retrieve information about steps per minutes from database and then
 * send this information to the phone.
 */
public class SyncStepsWithPhoneTask {

    private AsyncTask<Void, Integer, Boolean> mTask = new AsyncTask<Void, Integer, Boolean>() {
        @Override
        protected Boolean doInBackground(Void... arg0) {

            List<StepsPerMinute> stepsPerMinuteList = StepsPerMinuteData.selectAll();

            if (!stepsPerMinuteList.isEmpty()) {
                WearableSender.syncStepsWithPhone(stepsPerMinuteList);
            }
            return true;
        }
    };

    public void execute() {
        if (mTask.getStatus() == AsyncTask.Status.PENDING) {
            mTask.execute();
        }
    }
}
