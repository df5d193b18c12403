package com.velnenor.androidapp.walkmate.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.velnenor.androidapp.walkmate.model.WaterWarning;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.view.drinkwater.NotifyDrinkWater;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Receiver used to handle the water notifications, their reset and the widget refresh
 */
public class WaterReceiver extends BroadcastReceiver {

    /**
     * Action strings must match the receiver's intent filter and the intents built below, or the
     * alarms fire into nothing.
     */
    private static final String ACTION_REQUEST_WATER_WIDGET_REFRESH =
            "com.velnenor.androidapp.walkmate.action.REQUEST_WATER_WIDGET_REFRESH";

    private static final String ACTION_RESET_WATER_NOTIFICATION_ALARM =
            "com.velnenor.androidapp.walkmate.action.RESET_WATER_NOTIFICATION_ALARM";

    private static final String ACTION_START_WATER_NOTIFICATION_ALARM =
            "com.velnenor.androidapp.walkmate.action.START_WATER_NOTIFICATION_ALARM";

    /**
     * Static state lives only as long as the process. The boot and reload paths rebuild it from
     * the preferences and DailyData.
     */
    private static float mDrankWater = 0;
    private static int mNotification = 0;
    /**
     * Number of time ranges. Keys 0 to WATER_PROPORTION - 1 in alertWater must exist before
     * getMinuteToAlert reads them, or get() returns null.
     */
    private static int WATER_PROPORTION = 3;

    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, WaterWarning> alertWater = new HashMap<Integer, WaterWarning>();

    /**
     * The method which will be called when something will be received
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String intentAction = intent.getAction();
        // A null action is mapped to an empty string so the equals checks below cannot throw.
        intentAction = intentAction == null ? "" : intentAction;
        Logger.LOGD("WalkMate", intentAction);
        if (intentAction.equals(ACTION_REQUEST_WATER_WIDGET_REFRESH)) {
            // The amount is only logged; the widgets read their own data.
            final float waterDrank = intent.getFloatExtra("milliliters", 0);
            WidgetUtils.updateAllWaterWidgets(context);
            Logger.LOGD("WalkMate",ACTION_REQUEST_WATER_WIDGET_REFRESH + "  WaterDrank > "+waterDrank);
        } else if (intentAction.equals(ACTION_RESET_WATER_NOTIFICATION_ALARM)) {
            resetDailyWaterGlasses();
            Logger.LOGD("WalkMate","Reseting...");
        } else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Set up widget
            ApplicationData.enableDisableWaterWidget();
            emitAlertReboot();
            Logger.LOGD("WalkMate","Boot completed > "+ Intent.ACTION_BOOT_COMPLETED);
        } else if (intentAction.equals(ACTION_START_WATER_NOTIFICATION_ALARM)){
            // NotifyDrinkWater sets this alarm with the reminder's time; it posts the reminder
            // and schedules the next one (an alarm without the time only reschedules).
            new NotifyDrinkWater().sendNotification(intent.getLongExtra("reminder_time", 0L));
            Logger.LOGD("WalkMate","Begin > "+ACTION_START_WATER_NOTIFICATION_ALARM);
        }
    }

    /**
     * Load the notification settings
     * 
     * @param context
     *            - Context
     * @param process
     *            {@code true} if the notification is already scheduled
     *            {@code false} otherwise
     */
    public static void loadWaterNotification(final Context context, final boolean process) {
        // -------- Start asynchronous task -----
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... arg0) {
                final SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
                mDrankWater = getWaterDrankToday();
                mNotification = sharedPrefs.getQuantityNotification();
                
                /**
                 * Updating the data to ensure any parameters which had been previous
                 * values are cleaned. By doing so, the notification that will be restarted can not
                 * continue with any parameters of the old instance.
                 */
                DailyData.updateMillilitersDrank(
                        DateTimeUtils.getMillisToday(), 0F, sharedPrefs
                                .getQuantityDrinkWater(), 0L);
                // Nothing notified and nothing drunk is treated as a fresh day. Old ranges and the
                // pending alarm are dropped before recalculating.
                if(mNotification == 0 && mDrankWater == 0){
                    alertWater.clear();
                    cancelAlarm(ACTION_START_WATER_NOTIFICATION_ALARM);
                    calculateNotificationWater(false);
                    scheduleNotification();
                } else {
                    Logger.LOGD("WalkMate", "loadWaterNotification() process " + process );
                    calculateNotificationWater(false);
                    // With process true the alarm is assumed to be pending already, so only the
                    // ranges are rebuilt.
                    if (!process) {
                        if (emitNotification()) {
                            Logger.LOGD("WalkMate", "loadWaterNotification() should I emitNotification() ");
                            startWaterNotification(false, true);
                        } else {
                            Logger.LOGD("WalkMate", "loadWaterNotification() should I not emitNotification() ");
                            scheduleNotification();
                        }
                    }
                }
                return null;
            }
        };
        // AsyncTask.execute runs tasks one at a time on API 11 and later, so tasks started here
        // queue behind each other.
        task.execute();
    }
    
    /**
     * Re-set the parameters and do the recalculation of the notification
     * 
     * @param context
     *            - Context
     * @param reset
     *            - Reset the drinkWater values
     */
    public static void redefineWaterNotification(final Context context,
            final boolean reset) {
        // -------- Start asynchronous task -----
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... arg0) {
                final SharedPreferencesHelper sharedPrefs = ApplicationData
                        .getPreferences();

                // Get the actual water drank
                mDrankWater = getWaterDrankToday();
                if (reset) {
                    sharedPrefs.setQuantityNotification(0);
                    mNotification = sharedPrefs.getQuantityNotification();
                } else {
                    // The cast binds to mDrankWater before the division, so this is whole glasses
                    // of 250 ml, e.g. 600 ml gives 2.
                    mNotification = (int) mDrankWater / Constants.DEFAULT_WATER_GLASS_VOLUME;
                    sharedPrefs.setQuantityNotification(mNotification);
                }

                // Clear the Hashmap to avoid populate with the old data
                alertWater.clear();

                /**
                 * Updating the data to ensure any parameters which had been previous
                 * values are cleaned. By doing so, the notification that will be restarted can not
                 * continue with any parameters of the old instance.
                 */
                DailyData.updateMillilitersDrank(
                        DateTimeUtils.getMillisToday(), 0F, sharedPrefs
                                .getQuantityDrinkWater(), 0L);
                // A zero cached window makes calculateDiff measure start to stop again instead of
                // reusing the old length.
                sharedPrefs.setLastDiffHour(0L);
                
                // Disabled the alarm to avoid the conflict with the another
                // alarms
                cancelAlarm(ACTION_START_WATER_NOTIFICATION_ALARM);

                // Calculate the notification
                calculateNotificationWater(false);

                // Schedule next notification
                scheduleNotification();
                
                // Only logs whether the alarm PendingIntent exists.
                checkAlarm();
                return null;
            }
        };
        task.execute();
    }

    /**
     * Schedules the next alert for today while emitting is allowed. Otherwise it rebuilds the
     * ranges for tomorrow and schedules from tomorrow's start time. With an empty map nothing is
     * scheduled.
     */
    public static void scheduleNotification() {
        Logger.LOGD("WalkMate","Emit notification > "+emitNotification()+" ");
        if (emitNotification() && !alertWater.isEmpty()) {
            Logger.LOGD("WalkMate","Sending notification and alertWater is empty > "+"emitNotification() && !alertWater.isEmpty()");
            startWaterNotification(false, true);

        } else if(!alertWater.isEmpty()){
            Logger.LOGD("WalkMate","Lost array value > "+"second IF (!alertWater.isEmpty())");
            cancelAlarm(ACTION_START_WATER_NOTIFICATION_ALARM);
            // Overwrites keys 0 to 2 with next-day values. recalculateWater(true) then counts no
            // water as drunk.
            calculateNotificationWater(true);
            startWaterNotification(true, true);
        } 
    }
    
    /**
     * Procedure to start notification water alerts
     * 
     * @param nextDay
     *            {@code true} in case is start a new time line {@code false}
     *            otherwise
     * @param extra
     *            {@code true} increases the count of the current range time
     *            {@code false} otherwise
     */
    @SuppressLint({ "NewApi", "SimpleDateFormat" })
    public static void startWaterNotification(final boolean nextDay, final boolean extra) {
        // Runs from the main thread or from AsyncTask workers, depending on the caller, and shares
        // the static map with both.
        Context context = ApplicationData.getAppContext();
        final SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        // Initialize the alarm service
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Logger.LOGD("Before WalkMate","startWaterNotification() && sharedPrefs.isDrinkWaterEnabled()" + sharedPrefs.isDrinkWaterEnabled());
        
        // Check if the drink water setting is enabled
        if (sharedPrefs.isDrinkWaterEnabled()) {
            Logger.LOGD("WalkMate","startWaterNotification() && sharedPrefs.isDrinkWaterEnabled()" + sharedPrefs.isDrinkWaterEnabled());
            final Calendar scheduleCalendar = Calendar.getInstance();

            // Get starting hour
            String time = sharedPrefs.getStartDrinkWaterValue();
            // Times are stored as "H:mm" or "HH:mm". Without a colon, indexOf returns -1 and
            // substring throws.
            int hours = Integer.parseInt(time.substring(0, time.indexOf(":")));
            final Calendar start = Calendar.getInstance();
            start.setTimeInMillis(System.currentTimeMillis());
            if (nextDay) {
                start.add(Calendar.DAY_OF_MONTH, 1);
            }
            start.set(Calendar.HOUR_OF_DAY, hours);
            start.set(Calendar.MINUTE, Integer.parseInt(time.substring(time.indexOf(":") + 1)));
            start.clear(Calendar.SECOND);
            start.clear(Calendar.MILLISECOND);

            // Test if is a next day
            long current = 0;
            if (!nextDay) {
                current = System.currentTimeMillis();
                // Before the start time, the interval is counted from the start time rather than
                // from now.
                if (current <= start.getTimeInMillis()) {
                    current = start.getTimeInMillis();
                }
            } else  {
                current = start.getTimeInMillis();
            }

            final SimpleDateFormat sd2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
            Logger.LOGD("WalkMate", "Before > startWaterNotification() > Current time " + sd2.format(scheduleCalendar.getTimeInMillis()));

            scheduleCalendar.setTimeInMillis(current);

            // With extra true this also advances the count of the first unfinished range, so each
            // call here consumes one glass.
            int minuteToAlert = getMinuteToAlert(extra);

            // Example: start 08:00, now 07:30, interval 75 minutes, so the alarm is set for 09:15.
            scheduleCalendar.add(Calendar.MINUTE, minuteToAlert);
            scheduleCalendar.clear(Calendar.SECOND);
            scheduleCalendar.clear(Calendar.MILLISECOND);

            Logger.LOGD("WalkMate", "After > startWaterNotification() > Current time " + sd2.format(scheduleCalendar.getTimeInMillis()));
            

            // Get stop time
            String timeStop = sharedPrefs.getStopDrinkWaterValue();
            int hoursStop = Integer.parseInt(timeStop.substring(0, timeStop.indexOf(":")));
            final Calendar stop = Calendar.getInstance();
            stop.setTimeInMillis(System.currentTimeMillis());
            if (nextDay) {
                stop.add(Calendar.DAY_OF_MONTH, 1);
            }
            stop.set(Calendar.HOUR_OF_DAY, hoursStop);
            stop.set(Calendar.MINUTE, Integer.parseInt(timeStop.substring(timeStop.indexOf(":") + 1)));
            stop.clear(Calendar.SECOND);
            stop.clear(Calendar.MILLISECOND);

            // The alert is never scheduled after the stop time of the current day
            if (!nextDay) {
                if (scheduleCalendar.getTimeInMillis() > stop.getTimeInMillis()) {
                    scheduleCalendar.setTimeInMillis(stop.getTimeInMillis());
                }
            }

            // Intent to start the alarm
            final Intent intent = new Intent(ACTION_START_WATER_NOTIFICATION_ALARM);

            // Set the alarm at defined time
            PendingIntent started = PendingIntent.getBroadcast(context, 80010, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // From API 19, set() may be deferred by the system, so setExact keeps the reminder on
            // time.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleCalendar.getTimeInMillis(), started);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleCalendar.getTimeInMillis(), started);
            }
            
            if(nextDay) {
                // A new time line also schedules the daily reset one day ahead.
                alarmToReset(1);
            }
            logArrayAlert(scheduleCalendar, current);
        } else {
            cancelAlarm(ACTION_START_WATER_NOTIFICATION_ALARM);
        }
    }

    /**
     * Procedure to cancel the scheduled water alarm. It should be used
     * only in case of reset or the disabling of the notifications
     * 
     * @param alarmToCancel
     *            action of the alarm to be cancelled
     */
    public static void cancelAlarm(String alarmToCancel) {
        final Context context = ApplicationData.getAppContext();
        if(alarmToCancel.equals(ACTION_START_WATER_NOTIFICATION_ALARM)) {
            // Intent to start the alarm
            Logger.LOGD("WalkMate", "CLEAR ALERT WATER");
            Intent intent = new Intent(alarmToCancel);
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent started = PendingIntent.getBroadcast(context, 80010, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(started);
            // Cancelling the PendingIntent itself makes checkAlarm's FLAG_NO_CREATE lookup return
            // null afterwards. Cancelling only the alarm would not do that.
            started.cancel();
            Logger.LOGD("WalkMate", "CANCELLING ALARM WATER NOTIFICATION!");
        } else if(alarmToCancel.equals(ACTION_RESET_WATER_NOTIFICATION_ALARM)){
            Intent intent =new Intent(ACTION_RESET_WATER_NOTIFICATION_ALARM);
            final AlarmManager alarmManager = (AlarmManager) ApplicationData.getAppContext().getSystemService(Context.ALARM_SERVICE);
            // Request code 80014 pairs with alarmToReset.
            PendingIntent started = PendingIntent.getBroadcast(context, 80014, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(started);
            started.cancel();
            Logger.LOGD("WalkMate", "CANCELLING ALARM WATER RESET PARAMETER!");
        }

    }

    /**
     * Calculate the schedule hours. It uses a percentage of the time
     * specified by start the stop time. Considering it, the values
     * are used to calculate the schedule of minutes to a new alert.
     * 
     * @param nextDay
     *            { @code true } in case should use a new time line
     */
    public static void calculateNotificationWater(boolean nextDay){
        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        if(sharedPrefs.isDrinkWaterEnabled()) {
            // Example: 600-minute window, goal 2000 ml gives 8 glasses. Minutes are 300, 180 and
            // 120, glasses 4, 2 and 2, intervals 75, 90 and 60.
            double[] percentual = {0.5D,0.3D,0.2D}; 
            Calendar start = getStartTime(nextDay);
            Calendar stop = getStopTime(nextDay);
            
            //It could be a calculation are taking place for a new day
            long diff = calculateDiff(nextDay, false, start, stop);
            
            //Convert the difference of the hours to minutes
            long minutesDiff = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

            // Convert the quantity water to glasses
            int waterQuantity = (sharedPrefs.getQuantityDrinkWater() / Constants.DEFAULT_WATER_GLASS_VOLUME);
            int restGlasses = 0;
            
            for(int i = 0; i < percentual.length; i++){
                //Process to calculate the minutes, glasses and water quantity for each percentage
                int minutes = (int) Math.round(minutesDiff * percentual[i]);
                int glasses = (int) Math.round(waterQuantity * percentual[i]);
                int quantity = (int) Math.round(sharedPrefs.getQuantityDrinkWater() * percentual[i]);
                int eachMinute = 0;
                if (glasses > 0) {
                    // A range with no glasses keeps an interval of 0.
                    eachMinute = minutes / glasses;
                }
                
                restGlasses = restGlasses + glasses;
                //Populate the model WaterWarning and fill the Map
                WaterWarning warning = new WaterWarning();
                warning.setMinutes(minutes);
                warning.setGlasses(glasses);
                warning.setQuantityWater(quantity);
                warning.setEachMinute(eachMinute);
                alertWater.put(i, warning);
            }
            
            //Redefinition of propierties for the last glass of the each cycle
            if(restGlasses < waterQuantity) {
                restGlasses = waterQuantity - restGlasses;
                WaterWarning ww = alertWater.get(WATER_PROPORTION - 1);
                ww.setGlasses(ww.getGlasses() + restGlasses);
                // The shortfall added is positive, so glasses is at least 1 here.
                int eachMinute = ww.getMinutes() / ww.getGlasses();
                ww.setEachMinute(eachMinute);
            } else if(restGlasses > waterQuantity){
                restGlasses = waterQuantity - restGlasses;
                WaterWarning ww = alertWater.get(WATER_PROPORTION - 1);
                ww.setGlasses(ww.getGlasses() + restGlasses);
                int eachMinute = 0;
                // The last range can reach 0 glasses after the surplus is removed, hence the
                // guard.
                if(ww.getGlasses() != 0) eachMinute = ww.getMinutes() / ww.getGlasses();
                ww.setEachMinute(eachMinute);
            }
            
            //Recalculate the already drank water
            recalculateWater(nextDay);
        }
    }
    
    /**
     * Process to count the elapsed minutes to alert the user
     * 
     * @param add
     *          {@code true} increases for a next range time
     *          {@code false} otherwise
     * @return {@code integer} represent next alarm in minutes
     */
    public static int getMinuteToAlert(boolean add){
        // Returns the interval of the first range whose count is below its glasses, or 0 when
        // every range is full.
        int minuteToAlert = 0;
        for(int i = 0; i < WATER_PROPORTION; i++){
            WaterWarning ww = alertWater.get(i);
            if(ww.getCount() >= ww.getGlasses()) continue;
            minuteToAlert = ww.getEachMinute();
            if(add){
             // If it exists the field the warning > increase the count
                if(alertWater.containsValue(ww)){
                    alertWater.remove(i);
                    ww.setCount(ww.getCount()+1);
                    alertWater.put(i, ww);
                }
            }
            break;
        }
        Logger.LOGD("WalkMate", "Increase minutes in the hour > "+minuteToAlert);
        return minuteToAlert;
    }
    
    /**
     * It recalculates the water drink water amount, mainly during a new
     * initialization process.
     * @param nextDay
     *          {@code true} in case a new time line is used
     */
    private static void recalculateWater(boolean nextDay){
        // Marks glasses already drunk today as counted, filling ranges in key order.
        float glassDrank = 0;
        // Only count the water already drank when the current day is used
        if (!nextDay) {
            float waterDrank = mDrankWater;
            glassDrank = (waterDrank / Constants.DEFAULT_WATER_GLASS_VOLUME);

        }
        
        boolean subGlass = true;
        for(int i = 0; i < alertWater.size(); i++){
            WaterWarning ww = alertWater.get(i);
            subGlass = true;
            // glassDrank is fractional and the loop runs while it is above zero, so a partial
            // glass counts as a whole one. For example, 600 ml is 2.4 glasses and adds 3 counts.
            while(subGlass && glassDrank > 0) {
                if (ww.getCount() < ww.getGlasses()) {
                    ww.setCount(ww.getCount() + 1);
                    glassDrank--;
                } else {
                    subGlass = false;
                }
            }
            if(glassDrank <= 0) {
                // Setting i past the end stops the loop once nothing is left to assign.
                i = alertWater.size();
            }
        }
    }
    
    /**
     * It indicates if the water notification
     * should be emitted or not.
     * @return {@code true} if the notification should be emitted
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean emitNotification() {
        // Starts as true, so with the setting disabled this returns true. startWaterNotification
        // checks the setting itself and cancels the alarm in that case.
        boolean emit = true;
        SharedPreferencesHelper sharedPrefs = ApplicationData
                .getPreferences();
        if (sharedPrefs.isDrinkWaterEnabled()) {
            Logger.LOGD("WalkMate","Water drank > in the emitNotification() " + mDrankWater);
            // Verification of the Stop time
            String time = sharedPrefs.getStopDrinkWaterValue();
            int hours = Integer.parseInt(time.substring(0, time.indexOf(":")));
            Calendar stop = Calendar.getInstance();
            stop.setTimeInMillis(System.currentTimeMillis());
            stop.set(Calendar.HOUR_OF_DAY, hours);
            stop.set(Calendar.MINUTE, Integer.parseInt(time.substring(time.indexOf(":") + 1)));
            stop.clear(Calendar.SECOND);
            stop.clear(Calendar.MILLISECOND);

            SimpleDateFormat sd2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
            Logger.LOGD("WalkMate", "Current time " + sd2.format(System.currentTimeMillis()));

            // No alert is emitted at or after today's stop time.
            if (System.currentTimeMillis() >= stop.getTimeInMillis()) {
                Logger.LOGD("WalkMate", "emitNotification() > Current Time from " + System.currentTimeMillis());
                emit = false;
            } else if (sharedPrefs.getQuantityNotification() >= (sharedPrefs.getQuantityDrinkWater() / Constants.DEFAULT_WATER_GLASS_VOLUME)) {
                Logger.LOGD("WalkMate", "sharedPrefs.getQuantityNotification() >=....if ( " + sharedPrefs.getQuantityNotification()
                        + " > (" + (sharedPrefs.getQuantityDrinkWater() / Constants.DEFAULT_WATER_GLASS_VOLUME) + ")" + "))");
                emit = false;

            } else if (mDrankWater >= sharedPrefs.getQuantityDrinkWater()) {
                Logger.LOGD("WalkMate", "emitNotification() > } else if ((NotificationHelper.getGlassW... >  Preference > "
                                + sharedPrefs.getQuantityDrinkWater()
                                + " mDrankWater > " + mDrankWater);
                emit = false;
            } else if( mNotification > sharedPrefs.getQuantityDrinkWater() / Constants.DEFAULT_WATER_GLASS_VOLUME) {
                emit = false;
            } else {
                // Emits only while some range has glasses left. With an empty map the loop does
                // not run and emit stays true.
                for (Map.Entry<Integer, WaterWarning> warning : alertWater.entrySet()) {
                    WaterWarning ww = warning.getValue();
                    Logger.LOGD("WalkMate", "for (Entry<Integer, ..." + ww.getCount() + " < " + ww.getGlasses());
                    if (ww.getCount() < ww.getGlasses()) {
                        emit = true;
                        break;
                    }
                    emit = false;
                }
            }
        }
        return emit;
    }

    
    /**
     * It returns the water drank today
     * @return the water drank today without the extra water
     */
    public static float getWaterDrankToday() {
        // Extra water is excluded from the total that drives the counts.
        return DailyData.getWaterDrankToday() - DailyData.getWaterDrankExtraToday();
    }
    
    /**
     * Reset the notification number and the water quantity drank
     */
    public static void resetDailyWaterGlasses() {
        // -------- Start asynchronous task -----
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... arg0) {
                SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
                // The counter, today's amount and the cached window are zeroed before
                // redefineWaterNotification recomputes from them.
                sharedPrefs.setQuantityNotification(0);
                DailyData.updateMillilitersDrank(
                        DateTimeUtils.getMillisToday(), 0F, sharedPrefs
                                .getQuantityDrinkWater(), 0L);
                sharedPrefs.setLastDiffHour(0L);
                cancelAlarm(WaterReceiver.ACTION_START_WATER_NOTIFICATION_ALARM);
                Context context = ApplicationData.getAppContext();
                // This starts another task, which runs after this one finishes.
                redefineWaterNotification(context,true );
                NotificationManager notifMan = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notifMan.cancelAll();
                return null;
            }
            
            @Override
            protected void onPostExecute(final Void result) {
                super.onPostExecute(result);
                Logger.LOGD("WalkMate","resetDailyWaterGlasses > Execute the updateAllWaterWidgets()");
                // onPostExecute runs on the main thread, after the notifications are cleared.
                WidgetUtils.updateAllWaterWidgets(ApplicationData.getAppContext());
            }
        };

        // -------- Execute async task -----
        task.execute();
    }
    
    /**
     * It just log an Array that contains the warning notifications
     */
    @SuppressLint("SimpleDateFormat")
    public static void logArrayAlert(Calendar scheduleCalendar, long current) {
        for (Map.Entry<Integer, WaterWarning> entry : alertWater.entrySet()) {
            Logger.LOGD("WalkMate", "Key > " + String.valueOf(entry.getKey()));
            WaterWarning warning = entry.getValue();
            Logger.LOGD("WalkMate", "Quantity of water > " + warning.getQuantityWater());
            Logger.LOGD("WalkMate", "Counted > " + warning.getCount());
            Logger.LOGD("WalkMate", "Each minute > " + warning.getEachMinute());
            Logger.LOGD("WalkMate", "Minutes > " + warning.getMinutes());
            Logger.LOGD("WalkMate", "Glasses > " + warning.getGlasses());
        }
        Logger.LOGD("WalkMate", "Drank > " + getWaterDrankToday() / 250F + " Notification > " + mNotification);
        final SimpleDateFormat sd2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
        Logger.LOGD("WalkMate", sd2.format(current) + " START notification : " + sd2.format(scheduleCalendar.getTimeInMillis()));
        checkAlarm();
    }
    
    /**
     * This alarm has the purpose of clear and reset the parameters
     */
    @SuppressLint({ "SimpleDateFormat", "NewApi" })
    public static void alarmToReset(int addTime) {
        // Any earlier reset alarm is dropped first, so at most one stays pending.
        cancelAlarm(ACTION_RESET_WATER_NOTIFICATION_ALARM);
        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        if(sharedPrefs.isDrinkWaterEnabled()) {
            Intent intent =new Intent(ACTION_RESET_WATER_NOTIFICATION_ALARM);
            final AlarmManager alarmManager = (AlarmManager) ApplicationData.getAppContext().getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // addTime counts days from today; startWaterNotification passes 1.
            calendar.add(Calendar.DAY_OF_MONTH, addTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.HOUR);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            PendingIntent started = PendingIntent.getBroadcast(ApplicationData.getAppContext(), 80014, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), started);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), started);
            }
            final SimpleDateFormat sd2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
            Logger.LOGD("WalkMate", " ALARM to reset the notifications at " + " " + sd2.format(calendar.getTime()));
        }
    }
    
    /**
     * It checks if the alarm PendingIntent is active in the system
     */
    public static boolean checkAlarm() {
        // Checking if the alarm is active
        final Intent intent = new Intent(ACTION_START_WATER_NOTIFICATION_ALARM);
        // FLAG_NO_CREATE only looks up an existing PendingIntent. The result shows whether one
        // exists, not when it fires.
        boolean alarmUp = (PendingIntent.getBroadcast(ApplicationData.getAppContext(), 80010, intent, PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp) {
            Logger.LOGD("WalkMate", "Alarm is already active!");
        } else {
            Logger.LOGD("WalkMate", "Alarm is not active!");
        }
        return alarmUp;
    }
    
    /**
     * It emits the water alert just if the drunk water is quantity is
     * different than zero. This method should be used while rebooting
     * the system
     */
    public static void emitAlertReboot() {
        final SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        if(sharedPrefs.isDrinkWaterEnabled()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Check if there is something drank
                    final float drinkToday = DailyData.getWaterDrankToday();
                    final Calendar start = getStartTime(false);
                    final Calendar stop = getStopTime(false);

                    // Compare the current time
                    Calendar currently = Calendar.getInstance();
                    currently.setTimeInMillis(System.currentTimeMillis());

                    // Initialize the notification
                    int notification = (int) drinkToday / Constants.DEFAULT_WATER_GLASS_VOLUME;
                    sharedPrefs.setQuantityNotification(notification);

                    // Check if the reboot happened between the start and the stop time
                    if (   currently.getTimeInMillis() >= start.getTimeInMillis()
                            && currently.getTimeInMillis() <= stop.getTimeInMillis()
                            && DailyData.getWaterDrankExtraToday() == 0) {
                        if (drinkToday != sharedPrefs.getQuantityDrinkWater() && drinkToday != 0) {
                            NotificationHelper.showDrinkWaterReminderNotification();
                        }
                    }
                    
                    /*
                     * Although the alert is shown, it is need to re-initialize the notifications
                     * calculation - Count, etc
                     */
                    loadWaterNotification(ApplicationData.getAppContext(),false);
                }
            }).start();
        }
    }
    
    /**
     * It calculates the diff between the start and stop time for a glass of water.
     * It is particularly useful to count the difference between the start and the
     * stop time of the drink water feature.
     * 
     * @param nextDay
     *          { @code true } Determine if the it is a new days { @code false }
     *        any another possibility
     * @param recalculate 
     *          Determine if it has to be recalculated { @code true } or not
     *          { @code false }
     * @param start
     *          start time
     * @param stop
     *          stop time
     * @return the difference in milliseconds
     */
    public static long calculateDiff(boolean nextDay, boolean recalculate, Calendar start, Calendar stop){
        long diff = 0;
        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        if(recalculate){
            diff = stop.getTimeInMillis() - start.getTimeInMillis();
            sharedPrefs.setLastDiffHour(diff);
            Logger.LOGD("WalkMate","Diff between days > "+"calculateDiff() > recalculate > "+recalculate+" - "+diff);
        } else if(sharedPrefs.getLastDiffHour() != 0 && !nextDay) {
            diff = sharedPrefs.getLastDiffHour();
            Logger.LOGD("WalkMate","Diff between days > "+"calculateDiff() > if (sharedPrefs.getLastDiffHour() != 0 && !nextDay) { > "+diff);
        } else {
            diff = stop.getTimeInMillis() - start.getTimeInMillis();
            sharedPrefs.setLastDiffHour(diff);
            Logger.LOGD("WalkMate","Diff between days > "+"calculateDiff() > diff = stop.getTimeInMillis() - start.getTimeInMillis(); > "+diff);
        }
        
        return diff;
    }
    
    /**
     * Returns the start time of the drink water feature, not earlier than now
     * for the current day.
     * 
     * @param nextDay
     *          {@code true} to use the next day
     * @return the start time
     */
    public static Calendar getStartTime(boolean nextDay){
        Calendar start = null;
        final SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        // Get starting hour
        String time = sharedPrefs.getStartDrinkWaterValue();
        int hours = Integer.parseInt(time.substring(0, time.indexOf(":")));
        start = Calendar.getInstance();
        start.setTimeInMillis(System.currentTimeMillis());
        if (nextDay) {
            start.add(Calendar.DAY_OF_MONTH, 1);
        }
        start.set(Calendar.HOUR_OF_DAY, hours);
        start.set(Calendar.MINUTE, Integer.parseInt(time.substring(time.indexOf(":") + 1)));
        start.clear(Calendar.SECOND);
        start.clear(Calendar.MILLISECOND);
        
        if(!nextDay) {
            long systemTime = System.currentTimeMillis();
            if(systemTime > start.getTimeInMillis()) {
                start.setTimeInMillis(systemTime);
            }
        }
        return start;
    }
    
    /**
     * Returns the stop time of the drink water feature.
     * 
     * @param nextDay
     *          {@code true} to use the next day
     * @return the stop time
     */
    public static Calendar getStopTime(boolean nextDay) {
        Calendar stop = null;
        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        String time = sharedPrefs.getStopDrinkWaterValue();
        int hours = Integer.parseInt(time.substring(0, time.indexOf(":")));
        stop = Calendar.getInstance();
        stop.setTimeInMillis(System.currentTimeMillis());
        if (nextDay) {
            stop.add(Calendar.DAY_OF_MONTH, 1);
        }
        stop.set(Calendar.HOUR_OF_DAY, hours);
        stop.set(Calendar.MINUTE, Integer.parseInt(time.substring(time.indexOf(":") + 1)));
        stop.clear(Calendar.SECOND);
        stop.clear(Calendar.MILLISECOND);
        return stop;
    }
    
    /**
     * Send the water alert and schedule the next one
     */
    public static void sendWarningWater(boolean emitNotification) {
        final SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        
        // Increase the counter
        sharedPrefs.setQuantityNotification(sharedPrefs.getQuantityNotification() + 1);
        
        Logger.LOGD("WalkMate", " >> "+"emitWarningWater() >> " + sharedPrefs.getQuantityNotification());
        
        // Get the actual water drank
        mDrankWater = getWaterDrankToday();
                       
        if(emitNotification) NotificationHelper.showDrinkWaterReminderNotification();
        
        mNotification = sharedPrefs.getQuantityNotification();
        Logger.LOGD("WalkMate01", "Notification value > "+mNotification);
        // Calculate the new alert
        if(alertWater.isEmpty()){
            calculateNotificationWater(false);
        }
            
        scheduleNotification();
    }
    
    /**
     * Send notification when the full daily water quantity is reached.
     * 
     * @param waterDrank
     *          the water drank
     */
    public static void sendWarningCongratulation(float waterDrank) {
        final SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        // Check if the configured daily water is reached
        if (waterDrank == sharedPrefs.getQuantityDrinkWater()) {
            NotificationHelper.showWaterCycleCompletedNotification();
        }
    }
    
}
