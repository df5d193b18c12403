package com.velnenor.androidapp.walkmate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.androidapp.walkmate.drinkwater.NotifyDrinkWater;

/**
 * Receives the watch's drink water reminder alarm, set by {@link NotifyDrinkWater}, and posts the
 * reminder, which also schedules the next one.
 */
public class DrinkWaterReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new NotifyDrinkWater().sendNotification(intent.getLongExtra("reminder_time", 0));
    }
}
