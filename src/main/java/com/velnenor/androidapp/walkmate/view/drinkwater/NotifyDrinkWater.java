package com.velnenor.androidapp.walkmate.view.drinkwater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.velnenor.androidapp.walkmate.model.WaterHour;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Single point to configure/push notifications and reminders on/from drink water feature.
 */
public class NotifyDrinkWater {

    /**
     * Preferences are fetched once, when this object is created.
     */
    private SharedPreferencesHelper mSharedPrefs = ApplicationData.getPreferences();

    /**
     * Database reads must not block the UI thread, so calling this from the main thread fails at
     * once instead of risking a stall.
     */
    private float getWaterDrankToday() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new RuntimeException("This method should be called off the main thread");
        }
        return DailyData.getWaterDrankToday() - DailyData.getWaterDrankExtraToday();
    }

    public void initialize() {
        // Runs on its own thread because it writes DailyData and preferences.
        new Thread() {
            public void run() {
                /* cancel any pending notification */
                cancel();
                // Pending alarms are cancelled first, so a stale alarm never fires next to the
                // rescheduled one.
                if (mSharedPrefs.isDrinkWaterEnabled()) {
                    /* make sure to have an entry for today */
                    DailyData.updateMillilitersDrank(DateTimeUtils.getMillisToday(), 0,
                            mSharedPrefs.getQuantityDrinkWater(), 0);
                    // The hour list is rebuilt when it is missing, empty, or its first entry is
                    // dated another day. In each case the notified count is reset to 0, so no hour
                    // starts out marked.
                    List<WaterHour> notificationList = mSharedPrefs.getNotificationList();
                    if (notificationList == null || notificationList.size() == 0) {
                        /* no notification hours stored yet */
                        mSharedPrefs.setQuantityNotification(0);
                        setupNotificationTimes(false);
                    } else {
                        Calendar todayCalendar = Calendar.getInstance();
                        Calendar notificationCal = Calendar.getInstance();
                        notificationCal.setTimeInMillis(notificationList.get(0).getTime());
                        if (!DateTimeUtils.isSameDayCalendars(todayCalendar, notificationCal)) {
                            /* notification hours set for previous date, reset */
                            mSharedPrefs.setQuantityNotification(0);
                            setupNotificationTimes(false);
                        }
                    }
                    // When the feature is enabled, an alarm is scheduled on every path, whether or
                    // not the list was rebuilt.
                    scheduleNextNotification();
                }
            }
        }.start();
    }

    /**
     * Same effect as initialize, but the list is always rebuilt and the work runs on the caller's
     * thread.
     */
    public void cancelPendingAndReschedule() {
        /* cancel any pending notification */
        cancel();
        setupNotificationTimes(false);
        scheduleNextNotification();
    }

    /*
     * re-calculate when will the amount of water the user must drink between the defined
     * hours.
     */
    public void setupNotificationTimes(boolean scheduleForTomorrow) {
        Calendar timeNow = Calendar.getInstance();
        timeNow.clear(Calendar.SECOND);
        timeNow.clear(Calendar.MILLISECOND);
        /* get the input START/STOP hours from the user */
        int[] notifyStart = DateTimeUtils.parseTime(mSharedPrefs.getStartDrinkWaterValue());
        int[] notifyEnd = DateTimeUtils.parseTime(mSharedPrefs.getStopDrinkWaterValue());

        // Both ends fall on today's date; the tomorrow case shifts them afterwards.
        Calendar startTime = DateTimeUtils.getTimeToday(notifyStart[0], notifyStart[1]);
        Calendar endTime = DateTimeUtils.getTimeToday(notifyEnd[0], notifyEnd[1]);

        /* total interval duration between start and end */
        long timeDiff = endTime.getTimeInMillis() - startTime.getTimeInMillis();
        /* define how many notification times the interval will contain */
        /* user value of amount of water to drink today */
        int goal = mSharedPrefs.getQuantityDrinkWater();
        /* number of cups drank today */
        int cupsDrank = mSharedPrefs.getQuantityNotification();
        /* each notification is a fixed amount of water */
        int cupsToNotify = Math.max(1, goal / Constants.DEFAULT_WATER_GLASS_VOLUME);
        // For tomorrow, the count is reset and both ends move one day. timeDiff was taken before
        // the shift, so the spacing stays the same.
        if (scheduleForTomorrow) {
            /* set everything up for tomorrow */
            mSharedPrefs.setQuantityNotification(0);
            /* cups drank today should evaluate to 0 */
            cupsDrank = 0;
            startTime.add(Calendar.DAY_OF_MONTH, 1);
            endTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        /* split the time interval in equal parts of duration = timeBetweenNotifications */
        long timeBetweenNotifications = timeDiff / cupsToNotify;
        // Worked example: start 08:00, stop 20:00, goal 2000. That gives 8 cups and 12 h / 8 = 90
        // min, so the hours are 09:30, 11:00, ... 20:00. The last hour equals the stop time.
        Calendar notifyTime = Calendar.getInstance();
        notifyTime.setTimeInMillis(startTime.getTimeInMillis());
        List<WaterHour> hoursToNotify = new ArrayList<WaterHour>(cupsToNotify);
        /* calculate notification times */
        for (int i = 0; i < cupsToNotify; i++) {
            /* the first entry will be, by default, start time + timeBetweenNotifications
             * the last entry will be start time + (timeBetweenNotifications * cupsToNotify)
             */
            notifyTime.add(Calendar.MILLISECOND, (int) timeBetweenNotifications);
            // Seconds and millis are truncated on the shared calendar, so each truncation carries
            // into the next step.
            notifyTime.clear(Calendar.SECOND);
            notifyTime.clear(Calendar.MILLISECOND);
            WaterHour waterHour = new WaterHour();
            waterHour.setTime(notifyTime.getTimeInMillis());
            // The first cupsDrank hours are marked notified, so cups already counted are not
            // reminded again.
            if (cupsDrank > 0) {
                waterHour.setNotified(true);
                cupsDrank--;
            }
            hoursToNotify.add(waterHour);
        }
        // Replaces the whole stored list.
        mSharedPrefs.setNotificationList(hoursToNotify);
    }

    /*
     * Cancel a pending notification alarm
     */
    public void cancel() {
        // Alarm matching ignores intent extras, so the intent built with 0 still cancels an alarm
        // set for any reminder time.
        AlarmManager alarmManager = (AlarmManager)
                ApplicationData.getAppContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getDrinkWaterPendingIntent(0));
    }

    /*
     * Shared intent creation for comparison and reuse purposes
     */
    private PendingIntent getDrinkWaterPendingIntent(long notificationTime) {
        Intent intent = new Intent();
        intent.setAction("com.velnenor.androidapp.walkmate.action.START_WATER_NOTIFICATION_ALARM");
        intent.putExtra("reminder_time", notificationTime);
        // The fixed request code and action mean only one drink-water alarm exists at a time.
        // FLAG_UPDATE_CURRENT makes the receiver see the latest reminder_time.
        return PendingIntent.getBroadcast(ApplicationData.getAppContext(),
                Constants.SCHEDULE_DRINK_WATER_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /*
     *  Schedules a notification alarm to raise in the future, exactly when the app should nudge
     *  the user to drink some water
     * */
    public void scheduleNextNotification() {
        if (mSharedPrefs.isDrinkWaterEnabled()) {
            AlarmManager alarmManager = (AlarmManager)
                    ApplicationData.getAppContext()
                            .getSystemService(Context.ALARM_SERVICE);
            Calendar scheduleCalendar = Calendar.getInstance();
            long nextNotificationTime = getNextNotificationTime();
            // 0 means no unnotified hour is left later today. The list is rebuilt for tomorrow,
            // and the second call picks tomorrow's first hour.
            if (nextNotificationTime == 0) {
                cancel();
                setupNotificationTimes(true);
                scheduleNextNotification();
            } else {
                scheduleCalendar.setTimeInMillis(nextNotificationTime);
                PendingIntent pendingIntent = getDrinkWaterPendingIntent(nextNotificationTime);
                // From KitKat on, set() may be deferred and batched, so setExact keeps the
                // reminder on time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            scheduleCalendar.getTimeInMillis(), pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            scheduleCalendar.getTimeInMillis(), pendingIntent);
                }
            }
        }
    }

    /*
     * Finds when a notification should be raised in the future
     * @return the next time a notification should be done
     */
    private long getNextNotificationTime() {
        // Takes the first hour after now that is not yet notified. It relies on the list being in
        // ascending order, as setupNotificationTimes builds it. Returns 0 when there is none or
        // the list is null.
        List<WaterHour> notificationTimeList = mSharedPrefs.getNotificationList();
        long timeNow = System.currentTimeMillis();
        long notificationTime = 0;
        if (notificationTimeList != null) {
            for (WaterHour waterHour : notificationTimeList) {
                if (waterHour.getTime() > timeNow && !waterHour.isNotified()) {
                    notificationTime = waterHour.getTime();
                    break;
                }
            }
        }
        return notificationTime;
    }

    /*
     * Get the index for the next notification to be raised
     * @return the index for the next notification
     */
    private int getNotificationIndex() {
        // Index of the first unnotified hour at or after now. It equals the list size when no such
        // hour exists.
        ArrayList<WaterHour> notificationList = mSharedPrefs.getNotificationList();
        long currentTime = System.currentTimeMillis();
        int index = 0;
        if (notificationList != null) {
            for (WaterHour hour : notificationList) {
                if (!hour.isNotified() && hour.getTime() >= currentTime) {
                    break;
                }
                index++;
            }
        }
        return index;
    }

    /*
     * Effectively sends the notification to the user's phone
     * @param notificationTime the time when the notification was scheduled to be sent
     */
    public void sendNotification(long notificationTime) {
        Calendar todayCalendar = Calendar.getInstance();
        Calendar notificationCal = Calendar.getInstance();
        notificationCal.setTimeInMillis(notificationTime);
        // An alarm dated another day does not show a reminder; it rebuilds the schedule instead.
        if (!DateTimeUtils.isSameDayCalendars(todayCalendar, notificationCal)) {
            initialize();
        } else {
            final long firedTime = notificationTime;
            new Thread() {
                public void run() {
                    AudioManager audioManager = (AudioManager)
                            ApplicationData.getAppContext()
                                    .getSystemService(Context.AUDIO_SERVICE);
                    // Captures the music stream volume before the notification and broadcasts it
                    // once the work is done.
                    int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    /* find the position for the siren */
                    int currentNotificationIndex = getNotificationIndex();
                    /* amount of notified hours for today */
                    int totalNotification = mSharedPrefs.getQuantityNotification();
                    /* find which notification times has been already emitted */
                    List<WaterHour> notificationList = mSharedPrefs.getNotificationList();
                    /* mark the hour that fired as notified */
                    int firedIndex = -1;
                    for (int i = 0; i < notificationList.size(); i++) {
                        if (notificationList.get(i).getTime() == firedTime) {
                            firedIndex = i;
                            break;
                        }
                    }
                    if (firedIndex < 0) {
                        firedIndex = totalNotification < notificationList.size() ?
                                totalNotification : notificationList.size() - 1;
                    }
                    notificationList.get(firedIndex).setNotified(true);
                    mSharedPrefs.setNotificationList(notificationList);
                    mSharedPrefs.setQuantityNotification(totalNotification + 1);
                    // The second argument is true only when no unnotified hour remains at or after
                    // now.
                    NotificationHelper.showDrinkWaterReminderNotification(currentNotificationIndex,
                            notificationList.size() == currentNotificationIndex);
                    // Scheduling runs after the hour is marked notified, so the next alarm skips
                    // it.
                    scheduleNextNotification();
                    Intent intent = new Intent("com.velnenor.androidapp.walkmate.action.UPDATE_VOLUME_DRINK_WATER");
                    intent.putExtra("DRINK_WATER_VOLUME", originalVolume);
                    ApplicationData.getAppContext().sendBroadcast(intent);
                }
            }.start();
        }
    }

    /**
     * redefine water that should be drank during the day, taking into account the goal, the hours already
     * drank and the hours when should drink water.
     * @param drinkWaterDialogsListener listener told to refresh its list once rescheduling is done
     */
    public void rescheduleAndUpdateUI (final DrinkWaterDialogs.DrinkWaterDialogsListener drinkWaterDialogsListener){

        // Preference writes and alarm setup run off the UI thread; the listener is called on the
        // main thread afterwards.
        AsyncTask<Void, Void, Void> redefineWater = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                setupNotificationTimes(false);
                scheduleNextNotification();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                drinkWaterDialogsListener.expandableList();
            }
        };

        redefineWater.execute();
    }
}
