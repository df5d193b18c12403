/*
 * Schedules and cancels a one-shot wake-up broadcast with the START_MOVA_ALARM action, and records
 * in the movaUp preference whether one is pending. Both methods build an equal PendingIntent with
 * the same action and request code, so a later setAlarms replaces the pending alarm and
 * cancelAlarms matches it.
 */
package com.velnenor.androidapp.walkmate.view.mova;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MovaUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

public class MovaAlarmCreator {


    public void setAlarms(Context context) {


        // Two hours ahead; this value only feeds the log line, and the set call below computes the
        // same offset again.
        long timestamp = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 2;
        AlarmManager movaAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent =  new Intent("com.velnenor.androidapp.walkmate.action.START_MOVA_ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constants.SCHEDULE_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP wakes the device at that wall-clock time, and each new call pushes the
        // reminder another two hours out from now.
        movaAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 2, pendingIntent);
        ApplicationData.getPreferences().setMovaUp(true);

        Logger.LOGI("Setting Alarm: " + MovaUtils.currentMillisToDate(timestamp, "HH:mm:ss"));
    }

    public void cancelAlarms(Context context) {
        AlarmManager movaAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent =  new Intent("com.velnenor.androidapp.walkmate.action.START_MOVA_ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constants.SCHEDULE_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        movaAlarm.cancel(pendingIntent);
        ApplicationData.getPreferences().setMovaUp(false);
        Logger.LOGI("MOVA", "RemovingAlarm");
    }

}
