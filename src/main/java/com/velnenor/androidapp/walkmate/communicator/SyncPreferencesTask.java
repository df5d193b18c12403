/*
 * Applies preferences received as UserPreferenceInformation on a background thread. It saves the
 * whole map, updates today's daily goal when one is present, and broadcasts that the setup guide
 * is done when the saved flag is false. Each instance wraps a single AsyncTask, which Android runs
 * at most once.
 */
package com.velnenor.androidapp.walkmate.communicator;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.androidapp.walkmate.model.UserPreferenceInformation;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;

import java.util.Map;

/**
 * Saves the user preferences received from the phone.
 */
public class SyncPreferencesTask {

    private AsyncTask<UserPreferenceInformation, Integer, Boolean> mTask = new AsyncTask<UserPreferenceInformation, Integer, Boolean>() {

        @Override
        protected Boolean doInBackground(UserPreferenceInformation... preferences) {
            Boolean isResultOk = true;
            // A null or empty argument array skips all the work but still reports success.
            if (preferences != null && preferences.length != 0) {
                UserPreferenceInformation userInfo = preferences[0];
                Map<String, Object> prefMap = userInfo.getPreferences();

                // Saving comes first, so the show_setup_guide value read below is the one just
                // received.
                SharedPreferencesHelper.savePreferences(prefMap);
                //changing dailyGoal in tracker
                if (prefMap.containsKey("daily_goal_value")) {
                    // The value must be an Integer; any other type throws ClassCastException
                    // inside the task.
                    DailyData.setDailyGoalForToday((Integer) prefMap.get("daily_goal_value"));
                }
                if (prefMap.containsKey("show_setup_guide")) {
                    // The value is read back from storage, defaulting to false if it is absent.
                    boolean showSetupGuide = SharedPreferencesHelper.getBoolean("show_setup_guide", false);
                    if (!showSetupGuide) {
                        // A local broadcast only reaches receivers registered in this app's
                        // process.
                        LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_GUIDE_COMPLETED_ON_PHONE"));
                    }
                }
            }

            // The result is true on every path that returns normally.
            return isResultOk;
        }
    };

    public void execute(UserPreferenceInformation userPreferenceInfo) {
        // Later calls are ignored, because executing an AsyncTask a second time would throw
        // IllegalStateException.
        if (mTask.getStatus() == AsyncTask.Status.PENDING) {
            mTask.execute(userPreferenceInfo);
        }
    }
}
