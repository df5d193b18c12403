/*
 * Gathers the user's preferences into one UserPreferenceInformation under thirteen string keys and
 * sends it to the watch on a background thread. Because the task is held in a field, one instance
 * of this class sends at most once.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.task;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.UserPreferenceInformation;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;

public class SyncPreferencesWithWearTask {

    /**
     * The guard in execute() is needed because an AsyncTask can be executed only once; a second
     * call on the same instance is ignored instead of reaching the task a second time.
     */
    private AsyncTask<Void, Integer, Boolean> mTask = new AsyncTask<Void, Integer, Boolean>(){
        @Override
        protected Boolean doInBackground(Void[] params) {
            SharedPreferencesHelper preferences = ApplicationData.getPreferences();
            UserPreferenceInformation userPrefInfo = new UserPreferenceInformation();
            userPrefInfo.put("user_average_stride_length",
                    preferences.getUserAverageStrideLength());
            userPrefInfo.put("measure_system",
                    preferences.getMeasureSystem());
            userPrefInfo.put("auto_pause",
                    preferences.getAutoPause());
            userPrefInfo.put("drink_water_feature",
                    preferences.isDrinkWaterEnabled());
            userPrefInfo.put("quantity_drink_water",
                    preferences.getQuantityDrinkWater());
            userPrefInfo.put("daily_goal_value",
                    preferences.getDailyGoalValue());
            // The avatar_type key carries the gender value, not a separate avatar setting.
            userPrefInfo.put("avatar_type",
                    preferences.getGender());
            userPrefInfo.put("user_height",
                    preferences.getHeight());
            userPrefInfo.put("water_start_counter_time",
                    preferences.getStartDrinkWaterValue());
            userPrefInfo.put("step_counter_status",
                    preferences.getStepCounterStatus());
            userPrefInfo.put("water_stop_counter_time",
                    preferences.getStopDrinkWaterValue());
            userPrefInfo.put("user_weight",
                    preferences.getWeight());
            userPrefInfo.put("show_setup_guide",
                    preferences.isShowSetupGuide());

            // The values travel under these exact key strings, so renaming a key changes what the
            // message contains, not just a label.
            WearableSender.sendUserPreferenceInfoToWatch(userPrefInfo);
            return true;
        }
    };

    public void execute() {
        if (mTask.getStatus() == AsyncTask.Status.PENDING) {
            mTask.execute();
        }
    }
}
