package com.velnenor.androidapp.walkmate.drinkwater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.model.WaterHour;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.receiver.DrinkWaterReminderReceiver;
import com.velnenor.androidapp.walkmate.utils.WalkmateNotificationManager;
import com.velnenor.androidapp.walkmate.view.DrinkWaterBaseActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Drives the Drink Water reminders. The day's reminder times are kept in preferences as a
 * serialized WaterHour list, and at most one alarm is pending at a time.
 */
public class NotifyDrinkWater {

    private static final String TAG = "NotifyDrinkWater";

    private static final String EXCEPTION_MESSAGE_CLOSING_IO = "Closing IO";

    private float getWaterDrankToday() {
        // DailyData is read from storage here, so calling this on the UI thread throws at once
        // rather than blocking it.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new RuntimeException("This method should be called off the main thread");
        }
        WaterDrank totalDrankToday = DailyData.getWaterDrankByDate(DateTimeUtils.getMillisToday());
        // The extra cup is left out, so only regular cups count toward today's total.
        return totalDrankToday.getAmount() - totalDrankToday.getExtraCup();
    }

    /**
     * Initialize the logic related to Drink Water feature. If the new day has started, it will restart the data.
     * It is important to notice that the method does all the verification in a separate thread, since this is
     * a possibly SLOW process
     */
    public void initialize() {
        new Thread() {
            @Override
            public void run() {
                // Any pending alarm is dropped first, so no alarm from an earlier list fires after
                // the list is rebuilt below.
                cancel();
                if (SharedPreferencesHelper.getBoolean("drink_water_feature", false)) {

                    // Records 0 ml against today, together with the current daily target.
                    DailyData.updateMillilitersDrank(
                        DateTimeUtils.getMillisToday(),
                        0f,
                        SharedPreferencesHelper.getInt("quantity_drink_water", Constants.SUGGESTED_HYDRATION_VOLUME_PER_DAY)
                    );

                    List<WaterHour> notificationList = getNotificationList();
                    // The list is also null when the stored string cannot be deserialized, so
                    // corrupt data is rebuilt from scratch too.
                    if (notificationList == null || notificationList.size() == 0) {
                        /*
                        No notification list stored yet, so start
                        from a clean state
                        */
                        SharedPreferencesHelper.savePreferences("quantity_notification", 0);
                        setupNotificationTimes(false);
                    } else {
                        Calendar today = Calendar.getInstance();
                        Calendar notificationCal = Calendar.getInstance();
                        // Only the first entry's day is checked, because every list built by
                        // setupNotificationTimes holds the times of a single day.
                        notificationCal.setTimeInMillis(notificationList.get(0).getTime());
                        // Get the first element of the notification list and check if it is from the same day
                        if (!DateTimeUtils.isSameDayCalendars(today, notificationCal)) {
                            /*
                            This is a new day, reset all the notification data for Drink Water feature.
                            It will be set up for today
                            */
                            SharedPreferencesHelper.savePreferences("quantity_notification", 0);
                            setupNotificationTimes(false);
                        }
                    }
                    // Runs on both paths, so an alarm is set even when today's list is kept.
                    scheduleNextNotification();
                }
            }
        }.start();
    }

    /**
     * Sets the Notification list with all the WaterHour that needs to be notified on that day. It will serialize
     * the list as a Base64 string in order to store on its preferences.
     *
     * Note: if you set to NULL or with no elements, it will consider the DrinkWater Feature EMPTY.
     */
    public void setNotificationList(List<WaterHour> hour) {
        // This flag is saved before serializing, so it is updated even if the write below fails.
        SharedPreferencesHelper.savePreferences("drink_water_list_notification_empty", hour == null || hour.size() <= 0);
        ByteArrayOutputStream serialStream = null;
        ObjectOutputStream objectOut = null;
        try {
            serialStream = new ByteArrayOutputStream();
            objectOut = new ObjectOutputStream(serialStream);
            objectOut.writeObject(hour);
            // Must be decoded with the same Base64 flag, as getNotificationList does.
            SharedPreferencesHelper.savePreferences("drink_water_list_notification", Base64.encodeToString(serialStream.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            Log.d(TAG, "Serializable object");
        } finally {
            try {
                if (objectOut != null) {
                    objectOut.close();
                }
            } catch (IOException ex) {
                Log.d(TAG, EXCEPTION_MESSAGE_CLOSING_IO);
            }
            try {
                if (serialStream != null) {
                    serialStream.close();
                }
            } catch (IOException ex) {
                Log.d(TAG, EXCEPTION_MESSAGE_CLOSING_IO);
            }
        }
    }

    /**
     * Returns the Notification List where is it found the Serializable WaterHour list containing the
     * data of all the times that will need to notify the user
     *
     * @return The deserialized Notification List with all the times that the user will be notified
     */
    public ArrayList<WaterHour> getNotificationList() {
        ArrayList<WaterHour> notification = null;
        ByteArrayInputStream serialStream = null;
        ObjectInputStream objectIn= null;
        String bytes = SharedPreferencesHelper.getString("drink_water_list_notification", null);
        if (bytes != null) {
            try {
                serialStream = new ByteArrayInputStream(Base64.decode(bytes, Base64.DEFAULT));
                objectIn = new ObjectInputStream(serialStream);
                // Any failure, such as bad Base64 or an incompatible WaterHour class, leaves the
                // result null instead of throwing.
                notification = (ArrayList<WaterHour>) objectIn.readObject();
            } catch (Exception e) {
                Log.d(TAG, "Deserializable object");
            } finally {
                try {
                    if (objectIn != null) {
                        objectIn.close();
                    }
                } catch (IOException ex) {
                    Log.d(TAG, EXCEPTION_MESSAGE_CLOSING_IO);
                }
                try {
                    if (serialStream != null) {
                        serialStream.close();
                    }
                } catch (IOException ex) {
                    Log.d(TAG, EXCEPTION_MESSAGE_CLOSING_IO);
                }
            }
        }
        return notification;
    }

    /**
     * Cancels the currently scheduled task if there's any, and reschedule the notifications.
     */
    public void cancelPendingAndReschedule() {
        cancel();
        setupNotificationTimes(false);
        scheduleNextNotification();
    }

    /**
     * Set up all the notification times from a given start time to stop time in a day, and also converts
     * it to a serializable format compatible with Preferences
     */
    public void setupNotificationTimes(boolean isForTomorrow) {
        Calendar timeNow = Calendar.getInstance();
        // Clear seconds and mills
        timeNow.clear(Calendar.SECOND);
        timeNow.clear(Calendar.MILLISECOND);

        // Get start work time
        int[] startNotifyTime = DateTimeUtils.parseTime(SharedPreferencesHelper.getString("water_start_counter_time", "07:00"));

        // Get stop work time
        int[] stopNotifyTime = DateTimeUtils.parseTime(SharedPreferencesHelper.getString("water_stop_counter_time", "22:00"));

        // Get start time and stop time objects for today
        Calendar startTime = DateTimeUtils.getTimeToday(startNotifyTime[0], startNotifyTime[1]);
        Calendar stopTime = DateTimeUtils.getTimeToday(stopNotifyTime[0], stopNotifyTime[1]);
        // Taken before any shift to tomorrow. Both ends move by one day, so the span stays the
        // same.
        long timeDiff = stopTime.getTimeInMillis() - startTime.getTimeInMillis();

        // Get total amount of water to drink on that day
        int dailyWaterGoal = SharedPreferencesHelper.getInt("quantity_drink_water", Constants.SUGGESTED_HYDRATION_VOLUME_PER_DAY);

        // Get how many notifications were already sent on this day
        int quantityOfCupsInThisDay = SharedPreferencesHelper.getInt("quantity_notification", 0);

        // One notification per 250ml cup
        final int totalNotificationTimes = Math.max(1, dailyWaterGoal / Constants.DEFAULT_WATER_GLASS_VOLUME);

        // Building tomorrow's list discards today's sent count, so no entry starts out as
        // notified.
        if (isForTomorrow) {
            // Reset to 0 the notifications
            SharedPreferencesHelper.savePreferences("quantity_notification", 0);
            quantityOfCupsInThisDay = 0;

            // Increase 1 day times
            startTime.add(Calendar.DAY_OF_MONTH, 1);
            stopTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Get how many milliseconds will be between 250ml cups
        long millisBetweenNotifications = timeDiff / totalNotificationTimes;

        Calendar timeToNotify = Calendar.getInstance();
        timeToNotify.setTimeInMillis(startTime.getTimeInMillis());
        List<WaterHour> notificationList = new ArrayList<>(totalNotificationTimes);
        // Populate notification times and is_time_notified flags
        for (int i = 0; i < totalNotificationTimes; ++i) {
            // The first reminder falls one step after the start time, not at it. Seconds are
            // cleared after each step, so every step is really 1h52m. With the defaults the times
            // are 08:52, 10:44 and so on up to 21:56.
            timeToNotify.add(Calendar.MILLISECOND, (int)millisBetweenNotifications);
            // Clear seconds and mills
            timeToNotify.clear(Calendar.SECOND);
            timeToNotify.clear(Calendar.MILLISECOND);
            WaterHour waterHour = new WaterHour();
            waterHour.setTime(timeToNotify.getTimeInMillis());
            // The first quantity_notification entries are marked as already notified, so a rebuild
            // during the day keeps them from firing again.
            if (quantityOfCupsInThisDay > 0) {
                waterHour.setNotified(true);
                --quantityOfCupsInThisDay;
            }
            notificationList.add(waterHour);
        }

        setNotificationList(notificationList);
    }

    /**
     * Cancels the next scheduled notification
     */
    public void cancel() {
        AlarmManager alarmManager = (AlarmManager) ApplicationData.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so a dummy time of 0 still matches the alarm set
        // with the real time.
        alarmManager.cancel(getDrinkWaterPendingIntent(0));
    }

    /**
     * Returns the PendingIntent that will be used on the AlarmManager schedule/cancel operations
     */
    private PendingIntent getDrinkWaterPendingIntent(long notificationTime) {
        Intent intent = new Intent(ApplicationData.getAppContext(), DrinkWaterReminderReceiver.class);
        intent.setAction("com.velnenor.androidapp.walkmate.action.START_WATER_NOTIFICATION_ALARM");
        intent.putExtra("reminder_time", notificationTime);
        // There is one fixed request code, and FLAG_UPDATE_CURRENT replaces the extras. Each
        // schedule therefore overwrites the previous alarm rather than adding another.
        return PendingIntent.getBroadcast(
                ApplicationData.getAppContext(),
                Constants.SCHEDULE_DRINK_WATER_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Schedules the next notification, can only be used after initialize or setupNotificationTimes
     * is done and its result committed.
     */
    public void scheduleNextNotification() {
        if (SharedPreferencesHelper.getBoolean("drink_water_feature", false)) {
            // Create Alarm for Drink Water notification
            AlarmManager alarmManager = (AlarmManager) ApplicationData.getAppContext().getSystemService(Context.ALARM_SERVICE);
            Calendar scheduleCalendar = Calendar.getInstance();
            long nextNotificationDate = getNextNotificationTime();
            // 0 means no unnotified time is left today. Tomorrow's list is built and scheduled
            // instead. The recursion ends after one step because tomorrow's times are all in the
            // future.
            if (nextNotificationDate == 0) {
                cancel();
                setupNotificationTimes(true);
                scheduleNextNotification();
            }else {
                scheduleCalendar.setTimeInMillis(nextNotificationDate);
                PendingIntent pendingIntent = getDrinkWaterPendingIntent(nextNotificationDate);
                // An exact wall-clock alarm that wakes the device, so each reminder fires on its
                // minute.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleCalendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Gets the next notification time
     */
    private long getNextNotificationTime() {
        List<WaterHour> notificationTimeList = getNotificationList();
        long nextNotificationTime = 0;
        long now = System.currentTimeMillis();
        if (notificationTimeList != null) {
            for (WaterHour waterHour : notificationTimeList) {
                // Past entries never marked as notified count as missed and are skipped, never
                // sent late.
                if (waterHour.getTime() > now && !waterHour.isNotified()) {
                    nextNotificationTime = waterHour.getTime();
                    break;
                }
            }
        }
        return nextNotificationTime;
    }


    /**
     * This method go through notification list of the day and returns the index of the next
     * notification that needs to be notified. If it does not find, returns the size of that list.
     */
    private int getNotificationIndex() {
        ArrayList<WaterHour> notificationList = getNotificationList();
        long now = System.currentTimeMillis();
        int index = 0;
        if (notificationList != null) {
            for (WaterHour waterHour : notificationList) {
                if (!waterHour.isNotified() && waterHour.getTime() >= now) {
                    break;
                }
                ++index;
            }
        }
        return index;
    }

    /**
     * Sends the drink water notification, marks it as notified and schedules the next notification.
     * If the given time is not from today, the feature is initialized again instead.
     */
    public void sendNotification(long notificationTime) {
        Calendar today = Calendar.getInstance();
        Calendar notificationCal = Calendar.getInstance();
        notificationCal.setTimeInMillis(notificationTime);
        // Check if the notification time is from today
        if (!DateTimeUtils.isSameDayCalendars(today, notificationCal)) {
            /*
            This is a new day, reset all the notification data for Drink Water feature.
            */
            initialize();
        }else {
            int totalNotification = SharedPreferencesHelper.getInt("quantity_notification", 0);
            List<WaterHour> notificationList = getNotificationList();
            if (notificationList != null && !notificationList.isEmpty()) {
                // Marks the entry whose time fired; the sent count, kept in range, is used only
                // when no entry has that time.
                int firedIndex = Math.min(totalNotification, notificationList.size() - 1);
                for (int i = 0; i < notificationList.size(); i++) {
                    if (notificationList.get(i).getTime() == notificationTime) {
                        firedIndex = i;
                        break;
                    }
                }
                notificationList.get(firedIndex).setNotified(true);
                setNotificationList(notificationList);
            }
            // The count is stored even when no list exists.
            SharedPreferencesHelper.savePreferences("quantity_notification", ++totalNotification);

            Intent intentForAction = new Intent(ApplicationData.getAppContext(), DrinkWaterBaseActivity.class);
            intentForAction.putExtra("is_from_notification", true);
            // A fixed request code with FLAG_UPDATE_CURRENT, so every reminder shares one action
            // intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationData.getAppContext(),
                    WalkmateNotificationManager.DRINK_WATER_NOTIFICATION_REQUEST_CODE,
                    intentForAction,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            final Resources resources = ApplicationData.getAppContext().getResources();

            NotificationCompat.Action action = new NotificationCompat.Action(
                R.drawable.ic_add_250ml,
                resources.getString(R.string.WM_ACTION_ADD_WATER),
                pendingIntent
            );

            Bitmap bgDrawable = BitmapFactory.decodeResource(ApplicationData.getAppContext().getResources(), R.drawable.bg_dw_notification);

            WalkmateNotificationManager notificationManager = new WalkmateNotificationManager();

            notificationManager.buildAndSendNotification(
                ApplicationData.getAppContext(),
                WalkmateNotificationManager.DRINK_WATER_NOTIFICATION_ID,
                resources.getString(R.string.WM_DRINK_WATER_NOTIFICATION_TITLE),
                resources.getString(R.string.WM_DRINK_WATER_NOTIFICATION_DESCRIPTION),
                null,
                bgDrawable,
                action
            );

            // Chains the next reminder. Each alarm that fires schedules the one after it.
            scheduleNextNotification();
        }
    }


}
