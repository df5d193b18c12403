/*
 * Starts and stops the step-counter service on a user-set weekly schedule and refreshes
 * home-screen widgets. The static loaders read the schedule times and selected days from
 * preferences. Each loader sets one exact wake-up alarm, for start or for stop. Each alarm is an
 * explicit broadcast back to this receiver, with no action and an event extra naming it. When an
 * alarm fires, onReceive acts on the event and then schedules that event's next occurrence; a boot
 * or clock change rebuilds both alarms from scratch.
 */
package com.velnenor.androidapp.walkmate.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.Set;

/**
 * Started for schedule detection
 */
@SuppressLint ("NewApi")
public class CounterSchedule extends BroadcastReceiver {

    private static final String STEPS_TODAY_LOADER = "stepsTodayLoader";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicit intents from the schedule alarms carry no action; mapping null to "" routes
        // them to the final branch instead of failing on equals.
        String action = intent.getAction();
        if (action == null) {
            action = "";
        }

        // Only starts the service; it does not check whether the service is already running.
        if (action.equals("com.velnenor.androidapp.walkmate.widget.action.WIDGET_STEP_COUNTER_STATUS_SWITCH_ACTION")) {
            PedometerService.startService(context);
        } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION")) {
            // A missing extra reads as false, so this broadcast stops the service unless it
            // explicitly carries true.
            boolean counterStatus =
                    intent.getBooleanExtra("step_counter_status", false);
            if (counterStatus == false) {
                context.stopService(new Intent(context, PedometerService.class));
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(Intent.ACTION_TIME_CHANGED)
                || action.equals(Intent.ACTION_DATE_CHANGED)) {
            // start pedometer service after a reboot or time/date change
            DailyData.getStepsForToday();
            // Alarms do not survive a reboot, and a clock change can leave their computed times
            // stale, so both are cancelled and recomputed from the current clock.
            loadCounterSchedules(context);
            SharedPreferencesHelper sharedPreferencesHelper = ApplicationData.getPreferences();
            // The service is restarted only if the stored counter status says it was on.
            if (sharedPreferencesHelper.getStepCounterStatus()) {
                PedometerService.startService(context);
            }
        } else if (action.equals("com.velnenor.androidapp.walkmate.action.ACTION_WIDGET_REFRESH")) {
            // While training runs, the training service is asked by broadcast to supply widget
            // data; otherwise the no-training widgets are updated directly.
            if (BaseTrainingService.isTrainingRunning()) {
                // request training service to send data
                Intent sendWidget = new Intent("com.velnenor.androidapp.walkmate.widget.action.WIDGET_REQUEST_REFRESH_TRAINING");
                context.sendBroadcast(sendWidget);
            } else {
                WidgetUtils.updateAllNoTrainingWidgets(context);
            }

            loadWidgetInformation();

        } else if (action.equals("")) {
            // Names which schedule alarm fired; the value is set by loadStartCounterSchedule or
            // loadStopCounterSchedule.
            String event =
                    intent.getStringExtra("com.velnenor.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT");
            Intent widgetNotifyIntent =
                    new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION");

            // An event other than the two known values leaves widgetNotifyIntent without a status
            // extra, but it is still sent at the end.
            if (event.equals("start_counter")) {
                // start counter
                PedometerService.startService(context);

                Intent counterStatusIntent =
                        new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
                // With status true, if this receiver also gets this broadcast, its
                // NOTIFY_STOP_COUNTER_ACTION branch leaves the service running.
                counterStatusIntent.putExtra("step_counter_status", true);
                context.sendBroadcast(counterStatusIntent);

                widgetNotifyIntent.putExtra("step_counter_status", true);

                // schedule for the next start of the counter
                loadStartCounterSchedule();
            } else if (event.equals("stop_counter")) {
                // stop counter
                Intent counterStatusIntent =
                        new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
                // The stop happens indirectly: status false makes the NOTIFY_STOP_COUNTER_ACTION
                // branch above stop PedometerService when the broadcast reaches this receiver.
                counterStatusIntent.putExtra("step_counter_status", false);
                context.sendBroadcast(counterStatusIntent);
                widgetNotifyIntent.putExtra("step_counter_status", false);

                // schedule for the next stop of the counter
                loadStopCounterSchedule();
            }

            context.sendBroadcast(widgetNotifyIntent);
        }
    }

    /**
     * Set schedule to start and stop the pedometer
     */
    public static void loadCounterSchedules(Context context) {
        // Clearing both alarms before recomputing means neither outlives the reload; each loader
        // then sets or cancels its own alarm from the current preferences.
        cancelAlarm("start_counter");
        cancelAlarm("stop_counter");

        loadStartCounterSchedule();
        loadStopCounterSchedule();
    }

    /**
     * Load start schedule to start the counter
     */
    public static void loadStartCounterSchedule() {
        // Takes its context and preferences from ApplicationData rather than from a caller, so it
        // can run from any static call, as it does after each alarm fires.
        Context context = ApplicationData.getAppContext();
        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Seconds and milliseconds are dropped so the comparison below works at minute precision.
        Calendar presentCalendar = Calendar.getInstance();
        presentCalendar.clear(Calendar.SECOND);
        presentCalendar.clear(Calendar.MILLISECOND);

        if (sharedPrefs.getStartScheduleStatus()) {
            Calendar scheduleCalendar = Calendar.getInstance();
            scheduleCalendar.setTimeInMillis(System.currentTimeMillis());
            String time = sharedPrefs.getStartScheduleValue();
            Set<String> days = sharedPrefs.getDaysScheduleValue();
            // The stored time must look like "H:mm" or "HH:mm". For "07:30", pos is 2, hour is 7
            // and minute is 30; a value without a colon makes substring throw.
            int pos = time.indexOf(":");
            int hour = Integer.parseInt(time.substring(0, pos));
            int minute = Integer.parseInt(time.substring(pos + 1));
            scheduleCalendar.set(Calendar.HOUR_OF_DAY, hour);
            scheduleCalendar.set(Calendar.MINUTE, minute);
            scheduleCalendar.clear(Calendar.SECOND);
            scheduleCalendar.clear(Calendar.MILLISECOND);

            // Calendar moves the date within the current week to the weekday that
            // SettingsUtils.nextWeekDay returns for the selected days and today's weekday; the
            // time of day set above is kept.
            scheduleCalendar.set(Calendar.DAY_OF_WEEK,
                    SettingsUtils.nextWeekDay(days, presentCalendar.get(Calendar.DAY_OF_WEEK)));

            Intent intent = new Intent(context, CounterSchedule.class);

            intent.putExtra("com.velnenor.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT",
                    "start_counter");

            // PendingIntent matching ignores extras, so this request code together with the
            // CounterSchedule component identifies the start alarm. The else branch and
            // cancelAlarm rebuild the same pair to cancel it.
            PendingIntent pIntent =
                    PendingIntent.getBroadcast(context, Constants.SCHEDULE_START_COUNTER_REQUEST_CODE, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // A schedule time that is not after now, including the same minute, moves to today's
            // day of year plus SettingsUtils.daysDifference. Example: the alarm fires at 07:30:40
            // for a 07:30 start and the chosen weekday is today. Both calendars read 07:30:00 and
            // compareTo is 0, so the date moves forward instead of firing again at once. The later
            // DAY_OF_YEAR set overrides the DAY_OF_WEEK set above.
            if (presentCalendar.compareTo(scheduleCalendar) >= 0) {
                scheduleCalendar.set(Calendar.DAY_OF_YEAR, presentCalendar.get(Calendar.DAY_OF_YEAR)
                        + SettingsUtils.daysDifference(presentCalendar, days));
            }

            // From KitKat on, set() may be batched and delayed by the system, so setExact keeps
            // the alarm on the configured minute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleCalendar.getTimeInMillis(),
                        pIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleCalendar.getTimeInMillis(),
                        pIntent);
            }

            Logger.LOGD("walkmate", "SCHEDULING STOP ALARM :"
                    + DateTimeUtils.getFormattedDateString(scheduleCalendar.getTimeInMillis())
                    + " time "
                    + DateTimeUtils.getTimeStamp(scheduleCalendar.get(Calendar.HOUR_OF_DAY),
                            scheduleCalendar.get(Calendar.MINUTE)));
        } else {
            // The disabled case cancels through an equivalent PendingIntent. getBroadcast with
            // FLAG_UPDATE_CURRENT creates one if none exists, and cancel removes any alarm that
            // matches it.
            Intent intent = new Intent(context, CounterSchedule.class);

            intent.putExtra("com.velnenor.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT",
                    "start_counter");

            alarmManager.cancel(PendingIntent.getBroadcast(context, Constants.SCHEDULE_START_COUNTER_REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            Logger.LOGD("walkmate", "CANCELLING START ALARM");
        }
    }

    /**
     * Load stop schedule for the counter
     */
    public static void loadStopCounterSchedule() {
        // Mirrors loadStartCounterSchedule, using the stop status, stop time, "stop_counter" event
        // and stop request code. The same minute and roll-forward rules apply, and the selected
        // days are the same set the start schedule uses.
        Context context = ApplicationData.getAppContext();

        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar presentCalendar = Calendar.getInstance();
        presentCalendar.clear(Calendar.SECOND);
        presentCalendar.clear(Calendar.MILLISECOND);

        if (sharedPrefs.getStopScheduleStatus()) {
            Calendar scheduleCalendar = Calendar.getInstance();
            scheduleCalendar.setTimeInMillis(System.currentTimeMillis());
            String time = sharedPrefs.getStopScheduleValue();
            Set<String> days = sharedPrefs.getDaysScheduleValue();
            int pos = time.indexOf(":");
            int hour = Integer.parseInt(time.substring(0, pos));
            int minute = Integer.parseInt(time.substring(pos + 1));
            scheduleCalendar.set(Calendar.HOUR_OF_DAY, hour);
            scheduleCalendar.set(Calendar.MINUTE, minute);
            scheduleCalendar.clear(Calendar.SECOND);
            scheduleCalendar.clear(Calendar.MILLISECOND);

            scheduleCalendar.set(Calendar.DAY_OF_WEEK,
                    SettingsUtils.nextWeekDay(days, presentCalendar.get(Calendar.DAY_OF_WEEK)));

            Intent intent = new Intent(context, CounterSchedule.class);

            intent.putExtra("com.velnenor.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT",
                    "stop_counter");

            PendingIntent pIntent =
                    PendingIntent.getBroadcast(context, Constants.SCHEDULE_STOP_COUNTER_REQUEST_CODE, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // If the stop time is at or before the current minute, the date moves ahead by
            // SettingsUtils.daysDifference, as for the start schedule.
            if (presentCalendar.compareTo(scheduleCalendar) >= 0) {
                scheduleCalendar.set(Calendar.DAY_OF_YEAR, presentCalendar.get(Calendar.DAY_OF_YEAR)
                        + SettingsUtils.daysDifference(presentCalendar, days));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleCalendar.getTimeInMillis(),
                        pIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleCalendar.getTimeInMillis(),
                        pIntent);
            }

            Logger.LOGD("walkmate", "SCHEDULING STOP ALARM :"
                    + DateTimeUtils.getFormattedDateString(scheduleCalendar.getTimeInMillis())
                    + " time " + DateTimeUtils.getTimeStamp(scheduleCalendar.get(Calendar.HOUR_OF_DAY),
                            scheduleCalendar.get(Calendar.MINUTE)));
        } else {
            Intent intent = new Intent(context, CounterSchedule.class);

            intent.putExtra("com.velnenor.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT", "stop_counter");

            alarmManager.cancel(PendingIntent.getBroadcast(context, Constants.SCHEDULE_STOP_COUNTER_REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            Logger.LOGD("walkmate", "CANCELLING STOP ALARM");
        }
    }

    // HandlerThread.run is overridden without calling super, so no Looper is prepared and the
    // thread runs the body once, then ends. It reads the steps, daily goal and distance off the
    // main thread and pushes them to the classic widgets.
    private void loadWidgetInformation() {
        /** thread that will load information for widgets */
        HandlerThread stepsTodayLoader = new HandlerThread(STEPS_TODAY_LOADER) {
            @Override
            public void run() {
                int stepsCount;
                /** get steps for today */
                stepsCount = DailyData.getStepsForToday();
                /** get goal saved by user */
                int goal = ApplicationData.getPreferences().getDailyGoalValue();
                float distance = DailyData.getWalkedDistanceForToday();

                WidgetUtils.updateAllClassicWidgets(ApplicationData.getAppContext(), stepsCount, goal,
                        distance);

                // Water widgets are refreshed only when NetworkUtils.isVivoSimCard returns true.
                if (NetworkUtils.isVivoSimCard()) {
                    WidgetUtils.updateAllWaterWidgets(ApplicationData.getAppContext());
                }

            }
        };
        stepsTodayLoader.start();
    }

    /**
     * Cancel the alarm that define the schedule
     */
    public static void cancelAlarm(String alarmToCancel) {
        // The intent and request code must match those the loaders used; any value other than
        // "start_counter" or "stop_counter" cancels nothing.
        Context context = ApplicationData.getAppContext();
        Intent intent = new Intent(context, CounterSchedule.class);
        intent.putExtra("com.velnenor.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT", alarmToCancel);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmToCancel.equals("start_counter")) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, Constants.SCHEDULE_START_COUNTER_REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            Logger.LOGD("walkmate", "CANCELLING START ALARM");
        } else if (alarmToCancel.equals("stop_counter")) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, Constants.SCHEDULE_STOP_COUNTER_REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            Logger.LOGD("walkmate", "CANCELLING STOP ALARM");
        }
    }

}
