/*
 * Counts the day's steps, distance and walking time as a foreground service, keeps the totals in
 * memory, saves them in the background and publishes them to bound listeners, broadcasts and
 * home-screen widgets. onCreate chooses a sensor manager, starts a paused chronometer and loads
 * today's stored totals on a worker thread. Each sensor event then goes through dataReceived,
 * which adds to the totals, and on through updateSteps, which saves or rolls over to a new day
 * before notifyStepsChanged runs. The chronometer's tolerance expiry marks the user as stopped,
 * and a broadcast receiver reacts to screen, clock, user-switch and app actions. Static flags
 * share the counter's running state with other components.
 */
package com.velnenor.androidapp.walkmate.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.velnenor.androidapp.walkmate.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.model.StepsPerMinute;
import com.velnenor.androidapp.walkmate.pedometer.GenericSensorManager;
import com.velnenor.androidapp.walkmate.pedometer.KkSensorManager;
import com.velnenor.androidapp.walkmate.pedometer.WalkmateSensorManager;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.StepsPerMinuteData;
import com.velnenor.androidapp.walkmate.utils.Chronometer;
import com.velnenor.androidapp.walkmate.utils.ChronometerListener;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PedometerService extends Service implements SensorEventListener {

    // Steps per second baseline, used to convert extra steps reported at once into
    // walking time.
    private static final float STEPS_PER_SEC = 1.855f;

    private static final int WIDGET_UPDATE_FREQUENCY = 2000; // Update every 2 sec
    private static final long SAVE_INTERVAL = 30 * 1000L; // Save every thirty seconds.
    /**
     * Sentinel for the last-save markers; because -1 never equals a real step count and lies far
     * in the past, it makes the next save check pass.
     */
    private static final int NOT_SET = -1;

    /**
     * Volatile because the sensor path writes it and requestDataRefresh reads it back to republish
     * the current movement state.
     */
    private volatile boolean mIsMoving = false;
    private int mTotalStepsToday = 0;
    private float mDistance = 0;
    /**
     * mMillisToday is the start of the day the totals belong to, as given by
     * DateTimeUtils.getMillisToday(), and a change in it marks a day rollover; mPedometerStartTime
     * is the elapsedRealtime at creation, used for the notification and for the start-up noise
     * window.
     */
    private long mMillisToday = 0, mMillisLastSave = 0, mPedometerStartTime = 0;
    /**
     * Set on the calling thread and cleared by the save thread, so it is volatile; while true,
     * further saves are skipped.
     */
    private volatile boolean mIsSaving = false;
    private int mStepsLastSave = 0;
    private Chronometer mChronometer;
    /**
     * Gates both saving and notifying, so the in-memory totals, which start at zero, are never
     * written or published before today's stored totals have been merged in.
     */
    private boolean mDayDataLoaded = false;
    /**
     * While true, sensor events are ignored; it follows the background and foreground broadcasts
     * that the system sends when the user changes.
     */
    private boolean mSwitchUser = false;
    /**
     * Stays null until the first load completes; it is replaced on screen on and on clock changes.
     */
    private TimerTask mWidgetUpdateTask;

    private static volatile boolean sStandardIsRunning = false;
    private static volatile boolean sTrainingIsRunning = false;
    private static boolean mIsUtilityPedometerRunning = false;

    private Timer mTimer;
    private Handler mHandler;
    private GenericSensorManager mSensorManager;

    /**
     * Guarded by synchronizing on the set itself, both here and in the add and remove methods.
     */
    private Set<PedometerListener> mListeners = new HashSet<>();
    /**
     * Listeners of the watch screens, which take the totals as one StepCounterInformation.
     */
    private final Set<com.velnenor.androidapp.walkmate.listener.PedometerListener> mInfoListeners =
            new HashSet<>();

    private static boolean sIsUsingKKSenor = false;

    /**
     * Kept so that a reload can cancel a load that is still pending before it starts a new one.
     */
    private AsyncTask<Void, Void, Void> mInitializeStepsTask;

    // Binder given to clients.
    private final IBinder mBinder = new LocalBinder();

    public static synchronized boolean isIsUsingKKSenor() {
        return sIsUsingKKSenor;
    }

    public static synchronized void setIsUsingKKSenor(boolean sensorOk) {
        sIsUsingKKSenor = sensorOk;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Restores the persisted on/off state of the counter before any sensor data arrives.
        sStandardIsRunning = ApplicationData.getPreferences().getStepCounterStatus();

        mPedometerStartTime = SystemClock.elapsedRealtime();
        Notification notification = NotificationHelper.getClassicNotification(mPedometerStartTime);
        // Goes to the foreground at once, using the creation time captured just above for the
        // notification.
        startForeground(Constants.NOTIFICATION_CLASSIC, notification);

        mHandler = new Handler();
        mTimer = new Timer();
        mChronometer = new Chronometer(1000);
        mChronometer.setListener(new ChronometerListener() {

            @Override
            public void onTimeChanged() {
                if (mChronometer != null) {
                    updateTime(mChronometer.getTime());
                }
            }

            @Override
            public void onToleranceTimeExpired() {
                if (mChronometer != null) {
                    mChronometer.pause();
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMovement(false);
                    }
                });
            }

            @Override
            public void onResume() {
                // Ignore resume event
            }

            @Override
            public void onPause() {
                // Ignore pause event
            }

        });
        // Started and then paused at once, so the first counted step only has to call resume.
        mChronometer.start();
        mChronometer.pause();

        // Set before the sensor manager reads it through setStepCounterWorking below.
        setUtilityPedometerStatus(true);

        KkSensorManager kkSensorManager = new KkSensorManager(getApplicationContext(), this);
        // Falls back to WalkmateSensorManager when KkSensorManager reports that its sensor is
        // unavailable, and records which of the two is in use in the static flag.
        if (!kkSensorManager.isSensorAvailable()) {
            mSensorManager = new WalkmateSensorManager(getApplicationContext(), this);
            sIsUsingKKSenor = false;
        } else {
            mSensorManager = kkSensorManager;
            sIsUsingKKSenor = true;
        }

        mSensorManager.setStepCounterWorking(mIsUtilityPedometerRunning);
        mSensorManager.startSensor();

        // Loads today's totals only after the sensor has started; steps counted during the load
        // are kept by the merge in onPostExecute.
        initializeSteps();

        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH");
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_WAKE_UP_ACTION");
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);
        filter.addAction("com.velnenor.androidapp.walkmate.action.UPDATE_NOTIFICATION");
        // On API 33 and later the receiver is registered as not exported, so only this app and the
        // system can deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    private void updateWidget() {
        WidgetUtils.updateAllClassicWidgets(getApplicationContext(), mTotalStepsToday,
                ApplicationData.getPreferences().getDailyGoalValue(), mDistance);
    }

    /**
     * The order matters: the flags are cleared and final values are published and saved while the
     * listeners are still registered, and the sets are cleared only afterwards.
     */
    @Override
    public void onDestroy() {
        SharedPreferencesHelper preferences = ApplicationData.getPreferences();
        if (preferences.isMovaSwitchStatus()) {
            Intent intent = new Intent(ApplicationData.getAppContext(), MovaService.class);
            getApplicationContext().startService(intent);
        }
        unregisterReceiver(mReceiver);
        stopForeground(true);

        setStandardIsRunning(false);
        preferences.setStepCounterStatus(false);

        updateWidget();
        requestDataRefresh();
        updateMovement(false);
        forceSave();
        NotificationHelper.showClassicStopped(mPedometerStartTime);
        // The utility flag is still true here, because it is reset only further down.
        mSensorManager.setStepCounterWorking(mIsUtilityPedometerRunning);
        mSensorManager.stopSensor();
        mSensorManager.disablePowerSaving();

        synchronized (mListeners) {
            mListeners.clear();
        }
        synchronized (mInfoListeners) {
            mInfoListeners.clear();
        }

        setUtilityPedometerStatus(false);

        // Broadcasts the last count so that widgets can show it after the service is gone.
        Intent lastCount = new Intent("com.velnenor.androidapp.walkmate.action.WIDGET_TIMED_REFRESH");
        lastCount.putExtra("steps", mTotalStepsToday);
        sendBroadcast(lastCount);

        mInitializeStepsTask.cancel(true);
        mChronometer.stop();
        // After cancel the timer cannot schedule again; nulling it makes the load completion skip
        // scheduling the widget task.
        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
        mWidgetUpdateTask = null;
    }

    /**
     * Snapshots the current totals so that steps counted while loading are added to the loaded
     * values. For example, with a base of 0, 5000 loaded steps and 12 steps counted meanwhile, the
     * total becomes 5012.
     */
    public void initializeSteps() {
        mDayDataLoaded = false;
        if (mInitializeStepsTask != null) {
            mInitializeStepsTask.cancel(true);
        }
        // Updated at once, not after loading, so the next date check does not see the same
        // rollover again.
        mMillisToday = DateTimeUtils.getMillisToday();
        // On a day rollover the base is the old day's total; for example, a base of 8000 and a
        // current 8003 with 0 loaded for the new day gives 0 + 3 = 3.
        final int baseSteps = mTotalStepsToday;
        final float baseDistance = mDistance;
        mInitializeStepsTask = new AsyncTask<Void, Void, Void>() {
            private int mLoadedTime, mLoadedSteps;
            private float mLoadedDistance;

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a pool thread; only the stored values are read here, and the service
                // fields are changed in onPostExecute on the main thread.
                mLoadedTime = DailyData.getWalkingTimeForToday();
                mLoadedSteps = DailyData.getStepsForToday();
                mLoadedDistance = DailyData.getWalkedDistanceForToday();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Steps counted while loading are kept on top of the loaded values.
                mTotalStepsToday = mLoadedSteps + (mTotalStepsToday - baseSteps);
                mDistance = mLoadedDistance + (mDistance - baseDistance);
                mChronometer.setTime(mLoadedTime);

                Intent msgIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFYSTEPS");
                msgIntent.putExtra("steps", mTotalStepsToday);
                msgIntent.putExtra("training_distance", mDistance);
                // The walking time is sent as a float extra.
                msgIntent.putExtra("activity_time", (float) mLoadedTime);
                sendBroadcast(msgIntent);

                // Set before notifying, because notifyStepsChanged does nothing while this flag is
                // false.
                mDayDataLoaded = true;
                long time = mChronometer.getTime();
                notifyStepsChanged(mTotalStepsToday, 0, mDistance, time,  DateTimeUtils.getDateToday());
                updateWidget();
                // Water widgets are refreshed only when this SIM check returns true.
                if (NetworkUtils.isVivoSimCard()) {
                    WidgetUtils.updateAllWaterWidgets(getApplicationContext());
                }
                // The widget task is scheduled only once across reloads, and never after onDestroy
                // has nulled the timer.
                if (mWidgetUpdateTask == null && mTimer != null) {
                    mWidgetUpdateTask = getWidgetUpdateTimerTask();
                    mTimer.scheduleAtFixedRate(mWidgetUpdateTask, 0, WIDGET_UPDATE_FREQUENCY);
                }
            }
        };
        mInitializeStepsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the save and day-rollover check before publishing, so listeners see totals from after
     * any rollover; stepsDiff is passed on as the change.
     */
    private void updateSteps(int stepsDiff) {
        checkTimeAndDateToUpdateDataBase();
        int[] date = DateTimeUtils.getDateToday();
        long walkingTime = 0;
        if (mChronometer != null) {
            walkingTime = mChronometer.getTime();
        }
        notifyStepsChanged(mTotalStepsToday, stepsDiff, mDistance, walkingTime, date);
    }

    /**
     * Called on each chronometer tick, so it republishes the totals with a change of zero and the
     * new walking time.
     */
    private void updateTime(long time) {
        int[] date = DateTimeUtils.getDateToday();
        notifyStepsChanged(mTotalStepsToday, 0, mDistance, time, date);
    }

    public int getCurrentStepsCount() {
        return mTotalStepsToday;
    }

    public float getCurrentDistance() {
        return mDistance;
    }

    public long getWalkingTime() {
        return mChronometer.getTime();
    }

    /**
     * Builds on the fields above to decide between a day rollover and a periodic save.
     */
    private void checkTimeAndDateToUpdateDataBase() {
        boolean dateChanged = (DateTimeUtils.getMillisToday() != mMillisToday);
        long walkingTime = mChronometer.getTime();

        if (dateChanged) {
            // The day has finished: save its last values, reload for the new day and
            // notify other receivers.
            saveSteps(mTotalStepsToday, walkingTime, mDistance, mMillisToday);
            initializeSteps();
            final Intent msgIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_DATE_CHANGED");
            sendBroadcast(msgIntent);
        } else {
            boolean stepsNbrChanged = (mStepsLastSave != mTotalStepsToday);
            boolean elapsedLongerThanInterval =
                    Math.abs((DateTimeUtils.getMillisNow() - mMillisLastSave)) > SAVE_INTERVAL;
            if (stepsNbrChanged && elapsedLongerThanInterval && !mIsSaving) {
                saveSteps(mTotalStepsToday, walkingTime, mDistance, mMillisToday);
            }
        }
    }

    /**
     * Saves in the background, only once the day data has been loaded and no other save is
     * in progress.
     */
    private final void saveSteps(final int steps, final long walkingTime, final float distance,
            final long millisToday) {
        // The last-save markers are recorded before the thread starts, so checks made while the
        // write is running do not queue another save; the arguments are final copies, so the
        // thread writes that snapshot.
        if (!mIsSaving && mDayDataLoaded) {
            mIsSaving = true;
            mMillisLastSave = DateTimeUtils.getMillisNow();
            mStepsLastSave = steps;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DailyData.setStepsForDate(steps, walkingTime, distance, millisToday);
                    mIsSaving = false;
                }
            }).start();
        }
    }

    /**
     * saveSteps has no interval check; if the save is skipped because one is running or data is
     * not loaded, the -1 marker left here lets the next periodic check save as soon as steps
     * differ.
     */
    public void forceSave() {
        mMillisLastSave = NOT_SET;
        saveSteps(mTotalStepsToday, mChronometer.getTime(), mDistance, mMillisToday);
    }

    /**
     * Synchronized on the service because it is reached both from the sensor path and from the
     * handler post.
     */
    private synchronized void updateMovement(final boolean isMoving) {
        mIsMoving = isMoving;
        if (!isMoving) {
            if (mChronometer != null) {
                mChronometer.pause();
            }

            // Resetting both markers forces a save in the check below: a total of 4200 differs
            // from -1, and now minus -1 exceeds 30000 ms.
            mMillisLastSave = NOT_SET;
            mStepsLastSave = NOT_SET;
            // Passes the whole day total as the change.
            updateSteps(mTotalStepsToday);
            checkTimeAndDateToUpdateDataBase();
        }
        // Listeners hear both starts and stops, while the pause and save run only on a stop.
        notifyMovementChanged(isMoving);
    }

    /**
     * Publishes nothing until the day data is loaded; listeners whose callback throws
     * NullPointerException are collected and removed after the loop, because the set cannot be
     * changed while it is being iterated.
     */
    private void notifyStepsChanged(int total, int difference, float distance, long walkingTime,
            int[] date) {
        if (mDayDataLoaded) {
            List<PedometerListener> toRemoveList = new ArrayList<>();
            synchronized (mListeners) {
                for (PedometerListener listener : mListeners) {
                    try {
                        listener.onStepsChanged(total, difference, distance, walkingTime, date);
                    } catch (NullPointerException e) {
                        toRemoveList.add(listener);
                    }
                }
                mListeners.removeAll(toRemoveList);
            }
            // One StepCounterInformation is built per call and shared by all info listeners, with
            // the goal, the day start and the counter's on/off state added; these listeners are
            // not removed on errors.
            StepCounterInformation info = new StepCounterInformation();
            info.setSteps(total);
            info.setDistance(distance);
            info.setWalkingTime(walkingTime);
            info.setDailyGoal(ApplicationData.getPreferences().getDailyGoalValue());
            info.setDate(mMillisToday);
            info.setStepCounterOn(sStandardIsRunning);
            synchronized (mInfoListeners) {
                for (com.velnenor.androidapp.walkmate.listener.PedometerListener listener : mInfoListeners) {
                    listener.onStepsChanged(info);
                }
            }
        }
    }

    /**
     * Uses the same remove-after-loop handling for listeners that throw NullPointerException.
     */
    private void notifyMovementChanged(boolean movement) {
        List<PedometerListener> toRemoveList = new ArrayList<>();
        synchronized (mListeners) {
            for (PedometerListener listener : mListeners) {
                try {
                    listener.onMovementChanged(movement);
                } catch (NullPointerException e) {
                    toRemoveList.add(listener);
                }
            }
            mListeners.removeAll(toRemoveList);
        }
    }

    /**
     * Republishes the current totals and movement state without counting anything new.
     */
    public void requestDataRefresh() {
        updateSteps(mTotalStepsToday);
        updateMovement(mIsMoving);
    }

    public void dataReceived(SensorEvent event) {
        if (!mSwitchUser) {
            boolean isUsingGenericSensor = mSensorManager.isNoisySensor();
            // A noisy sensor's events in the first 2000 ms after creation are discarded; the
            // condition below lets all other events through.
            boolean invalidatedNoisyEvents = (SystemClock.elapsedRealtime() - mPedometerStartTime) < 2000;

            if ((isUsingGenericSensor && !invalidatedNoisyEvents) || !isUsingGenericSensor) {

                int newSteps = mSensorManager.getNewSteps(event);

                if (newSteps > 0) {
                    // With the counter switched off, the totals stay unchanged, but listeners are
                    // still called with the new steps as the change.
                    if (sStandardIsRunning) {
                        long addTime;
                        // The first step of a batch is covered by resuming the clock, and the rest
                        // are turned into time; for example, 5 steps give (4 / 1.855) × 1000 =
                        // 2156 ms.
                        if (newSteps > 1) {
                            // Calculate virtual time based on steps per second baseline.
                            addTime = (long) (((newSteps - 1) / STEPS_PER_SEC) * 1000);
                            mChronometer.addTime(addTime);
                        }
                        SharedPreferencesHelper iSharedPref = ApplicationData.getPreferences();
                        // Distance is the stored average stride times the steps, in whatever unit
                        // that preference holds.
                        float newDistance = iSharedPref.getUserAverageStrideLength() * newSteps;
                        mSensorManager.setStepIdentified(true);
                        mChronometer.resume();

                        mTotalStepsToday += newSteps;
                        mDistance += newDistance;
                        // The minute's row keeps the steps counted in it until the phone confirms a sync.
                        StepsPerMinute minute = StepsPerMinuteData
                                .selectStepsPerMinute(DateTimeUtils.getMillisNow() / 60000 * 60000);
                        minute.addSteps(newSteps);
                        minute.save();

                        // Movement is marked before the totals are published, so listeners see the
                        // user as moving when the new count arrives.
                        updateMovement(true);
                        updateSteps(newSteps);
                    } else {
                        updateSteps(newSteps);
                    }
                }
            }
        }
    }

    private TimerTask getWidgetUpdateTimerTask() {
        // Runs on the Timer's own thread every WIDGET_UPDATE_FREQUENCY ms and reads the total once
        // into a local.
        TimerTask mWidgetUpdateTimerTask = new TimerTask() {
            private int mLastStepsUpdated = NOT_SET;

            @Override
            public void run() {
                // If mTotalStepsToday is different from last value check update widgets
                int stepsToday = mTotalStepsToday;
                if (mLastStepsUpdated != stepsToday) {
                    updateWidget();
                }
            }
        };
        return mWidgetUpdateTimerTask;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Runs on the main thread for each registered action; unknown actions fall to the
            // empty default.
            switch (action) {
                case "com.velnenor.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH":
                    updateSteps(mTotalStepsToday);
                    mSensorManager.disablePowerSaving();
                    break;
                case Intent.ACTION_DATE_CHANGED:
                case Intent.ACTION_TIME_CHANGED:
                    // After a clock change the widget task is cancelled and scheduled anew, so
                    // that its fixed-rate timing starts from the new time.
                    checkTimeAndDateToUpdateDataBase();
                    if (mWidgetUpdateTask != null) {
                        mWidgetUpdateTask.cancel();
                        mWidgetUpdateTask = getWidgetUpdateTimerTask();
                        mTimer.scheduleAtFixedRate(mWidgetUpdateTask, 0, WIDGET_UPDATE_FREQUENCY);
                    }
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    if (mWidgetUpdateTask != null) {
                        mWidgetUpdateTask.cancel();
                    }
                    // Purging drops the cancelled task from the timer queue while the screen is
                    // off, when the sensor also goes to power saving.
                    mTimer.purge();

                    mSensorManager.enablePowerSaving();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    // A new task is made because a cancelled TimerTask cannot be scheduled again.
                    mWidgetUpdateTask = getWidgetUpdateTimerTask();
                    mTimer.scheduleAtFixedRate(mWidgetUpdateTask, 0, WIDGET_UPDATE_FREQUENCY);

                    mSensorManager.disablePowerSaving();
                    break;
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_WAKE_UP_ACTION":
                    mSensorManager.notifyAction(intent.getStringExtra("intent_type"));
                    break;
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION":
                    // A missing extra counts as false, which stops the service.
                    boolean counterStatus = intent.getBooleanExtra("step_counter_status", false);
                    setStandardIsRunning(counterStatus);
                    ApplicationData.getPreferences().setStepCounterStatus(counterStatus);
                    if (!counterStatus) {
                        stopSelf();
                    }
                    break;
                case Intent.ACTION_USER_BACKGROUND:
                    mSwitchUser = true;
                    break;
                case Intent.ACTION_USER_FOREGROUND:
                    mSwitchUser = false;
                    break;
                case "com.velnenor.androidapp.walkmate.action.UPDATE_NOTIFICATION":
                    // Rebuilds the foreground notification with the original start time.
                    stopForeground(true);
                    Notification build = NotificationHelper
                            .getClassicNotification(mPedometerStartTime);
                    startForeground(Constants.NOTIFICATION_CLASSIC, build);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore accuracy changes from sensor
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        dataReceived(event);
    }

    /**
     * Class used for the client Binder. Because we know this service always runs in the same
     * process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * The binder gives in-process clients direct access to this instance for adding listeners
         * and reading totals.
         */
        public PedometerService getService() {
            // Return this instance so clients can call public methods
            return PedometerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder.
        return mBinder;
    }

    private static void setUtilityPedometerStatus(boolean running) {
        mIsUtilityPedometerRunning = running;
    }

    public static boolean isUtilityPedometerRunning() {
        return mIsUtilityPedometerRunning;
    }

    private static synchronized void setStandardIsRunning(boolean running) {
        sStandardIsRunning = running;
    }

    public static synchronized boolean isStandardRunning() {
        return sStandardIsRunning;
    }

    /**
     * Sets the flag and persists it, then broadcasts a true status, which a running instance's
     * receiver applies to itself.
     */
    public static synchronized void startService(Context context) {
        setStandardIsRunning(true);
        context.startService(new Intent(context, PedometerService.class));
        ApplicationData.getPreferences().setStepCounterStatus(true);
        Intent i = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        i.putExtra("step_counter_status", true);
        ApplicationData.getAppContext().sendBroadcast(i);
    }

    public static synchronized boolean isTrainingRunning() {
        return sTrainingIsRunning;
    }

    public static synchronized void setTrainingIsRunning(boolean running) {
        sTrainingIsRunning = running;
    }

    /**
     * The context is not used; this overload delegates to the no-argument form.
     */
    public static void stopService(Context context) {
        stopService();
    }

    /**
     * Does not stop the service directly: the false status broadcast makes a running instance's
     * receiver call stopSelf, and a second broadcast tells the widgets.
     */
    public static synchronized void stopService() {
        setStandardIsRunning(false);
        Intent i = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        i.putExtra("step_counter_status", false);
        ApplicationData.getAppContext().sendBroadcast(i);
        ApplicationData.getAppContext().sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION")
                .putExtra("step_counter_status", false));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command marks the counter as running again.
        setStandardIsRunning(true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean stopService(Intent name) {
        setStandardIsRunning(false);
        return super.stopService(name);
    }

    /**
     * Adding a listener that is already in the set has no effect.
     */
    public void addPedometerListener(PedometerListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removePedometerListener(PedometerListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void addPedometerListener(com.velnenor.androidapp.walkmate.listener.PedometerListener listener) {
        synchronized (mInfoListeners) {
            mInfoListeners.add(listener);
        }
    }

    public void removePedometerListener(com.velnenor.androidapp.walkmate.listener.PedometerListener listener) {
        synchronized (mInfoListeners) {
            mInfoListeners.remove(listener);
        }
    }

}
