/*
 * Handles widget intents by reading the action string from EXTRA_ACTION. For a refresh, a running
 * pedometer is only asked to refresh the widgets by broadcast; otherwise a background task reads
 * today's step count from storage and pushes it to every widget. A power-switch action starts the
 * pedometer if it is not running and stops it if it is.
 */
package com.velnenor.androidapp.walkmate.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;

/**
 * Service to handle widget actions.
 * <p/>
 * The {@link #EXTRA_ACTION} value can be either the widget refresh action or
 * the widget power switch action.
 */
public class WidgetService extends IntentService {

    /**
     * Key of the string extra naming the action; an intent whose value matches neither action is
     * ignored.
     */
    public static final String EXTRA_ACTION = "action";

    public WidgetService() {
        super("WidgetService");
    }

    public WidgetService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        // Refresh the widgets with the current step count.
        if ("com.velnenor.androidapp.walkmate.action.ACTION_WIDGET_REFRESH".equals(action)) {
            // A running pedometer answers the broadcast itself, so no stored count is read here.
            if (PedometerService.isStandardRunning()) {
                ApplicationData.getAppContext().sendBroadcast(
                        new Intent("com.velnenor.androidapp.walkmate.action.ACTION_WIDGET_REFRESH"));
                stopSelf();
            } else {
                // The task calls stopSelf() itself once the widgets are updated, so this branch
                // does not stop the service.
                AsyncTask<Void, Void, Integer> loadStepsTask = getLoadStepsTask();
                loadStepsTask.execute();
            }
        } else if ("com.velnenor.androidapp.walkmate.action.ACTION_WIDGET_SWITCH_POWER".equals(action)) {
            if (PedometerService.isStandardRunning()) {
                PedometerService.stopService(this.getApplicationContext());
            } else {
                PedometerService.startService(this.getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means this service does not support binding.
        return null;
    }

    private AsyncTask<Void, Void, Integer> getLoadStepsTask() {
        AsyncTask<Void, Void, Integer> loadStepsTask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // The pedometer is restarted only when the stored "step_counter_status" preference
                // is true; it counts as false if missing.
                if (PedometerService.isStandardRunning() == false) {
                    if (ApplicationData.getPreferences().getBoolean("step_counter_status",
                            false)) {
                        PedometerService.startService(getApplicationContext());
                    }
                }
                // This is the count the widgets display, taken for today's date.
                return DailyData.getStepsForToday(DateTimeUtils.getDateToday());
            }

            @Override
            protected void onPostExecute(Integer result) {
                final RemoteViews remoteViews = WidgetUtils.getRemoveViews(getApplicationContext(),
                        result);
                WidgetUtils.updateAllWidgets(getApplicationContext(), remoteViews);
                // Stops the service only after every widget has received the new views.
                stopSelf();
            }
        };
        return loadStepsTask;
    }
}
