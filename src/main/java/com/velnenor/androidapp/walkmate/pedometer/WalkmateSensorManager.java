/*
 * Counts steps from the accelerometer through a StepDetector and, in power saving mode, runs the
 * sensor in bursts driven by alarms. enablePowerSaving acts only after
 * setStepCounterWorking(true): it starts the sensor under a partial wake lock and schedules a
 * check_steps broadcast 3 s ahead. notifyAction takes the broadcast's type. A check that finds
 * mStepIdentified set keeps sampling and checks again in 3 s; otherwise the sensor stops and a
 * sleep_time alarm restarts it after a growing delay. mLock guards the wake lock state and alarm
 * scheduling.
 */
package com.velnenor.androidapp.walkmate.pedometer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.PowerManager;

public class WalkmateSensorManager extends GenericSensorManager {
    private final StepDetector mStepDetector;
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    private Object mLock = new Object();
    private boolean mWakeLockIsReleased = true;
    private boolean mIsPowerSavingEnable = false;
    private long mSleepTime = 0;
    private boolean mIsSensorStarted = false;
    private Context context;

    public WalkmateSensorManager(final Context context,
            final SensorEventListener listener) {
        super(context, listener);

        this.context = context;

        mStepDetector = new StepDetector();
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mPowerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Walkmate-UtilityPedometer");

    }

    @Override
    public void startSensor() {
        if (isPowerSavingEnable()) {
            acquireWakeLock();
        }
        mIsSensorStarted = true;
        super.startSensor();
    }

    @Override
    public void stopSensor() {
        super.stopSensor();
        mIsSensorStarted = false;
        // Releases only in power saving mode, the only mode in which startSensor acquires.
        if (isPowerSavingEnable()) {
            releaseWakeLock();
        }
    }

    private void setPowerSavingState(boolean state) {
        mIsPowerSavingEnable = state;
    }

    private boolean isPowerSavingEnable() {
        return mIsPowerSavingEnable;
    }

    @Override
    public void enablePowerSaving() {
        if (!isPowerSavingEnable() && mStepCounterWorking) {
            setPowerSavingState(true);
            startSensor();
            scheduleNextIntent();
        }
    }

    @Override
    public void disablePowerSaving() {
        if (isPowerSavingEnable()) {
            setPowerSavingState(false);
            // The flag is cleared first, so a later stopSensor skips the release; the lock is
            // released here instead.
            releaseWakeLock();
            if (mStepCounterWorking) {
                if (!mIsSensorStarted) {
                    startSensor();
                }
            } else {
                stopSensor();
            }
        }
    }

    private void acquireWakeLock() {
        synchronized (mLock) {
            // mWakeLockIsReleased stops repeated starts from acquiring more than once, so a single
            // release frees the lock.
            if (mWakeLockIsReleased) {
                mWakeLockIsReleased = false;
                mWakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        synchronized (mLock) {
            if (!mWakeLockIsReleased && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLockIsReleased = true;
            }
        }
    }

    /**
     * Backoff for sleep_time alarms. The delay grows in 2000 ms steps up to 16000, then in 5000 ms
     * steps to 26000, then jumps to 45000 and stays there. For example, 14000 becomes 16000 and
     * 26000 becomes 45000.
     */
    private long getSleepTime() {
        if (mSleepTime < 15000) {
            mSleepTime += 2000;
        } else if (mSleepTime < 25000) {
            mSleepTime += 5000;
        } else if (mSleepTime <= 45000) {
            mSleepTime = 45000;
        } else {
            mSleepTime = 0;
        }
        return mSleepTime;
    }

    public void resetSleepTime() {
        mSleepTime = 0;
    }

    @Override
    public void notifyAction(String intentType) {
        if (isPowerSavingEnable()) {
            if (intentType.equalsIgnoreCase("check_steps")) {
                // A step seen since the last check resets the backoff, so the next sleep after
                // inactivity starts again at 2000 ms.
                if (mStepIdentified) {
                    setStepIdentified(false);
                    resetSleepTime();
                    scheduleNextIntent("check_steps");
                } else {
                    // No step in the window, so sampling stops and the device sleeps; stopSensor
                    // also drops the wake lock because power saving is on.
                    stopSensor();
                    scheduleNextIntent("sleep_time");
                }
            } else if (intentType
                    .equalsIgnoreCase("sleep_time")) {
                startSensor();
                scheduleNextIntent("check_steps");
            }
        }
    }

    private void scheduleNextIntent() {
        scheduleNextIntent("check_steps");
    }

    private void scheduleNextIntent(final String action) {
        synchronized (mLock) {
        Intent intent = new Intent(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_WAKE_UP_ACTION");

        long time;
        if (action.equalsIgnoreCase("check_steps")) {
            intent.putExtra("intent_type",
                    "check_steps");
            time = System.currentTimeMillis() + 3000;
        } else {
            intent.putExtra("intent_type",
                    "sleep_time");
            time = System.currentTimeMillis() + getSleepTime();
        }
        // FLAG_ONE_SHOT makes this PendingIntent usable for a single delivery.
        PendingIntent mAlarmIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        // From API 19, set may deliver late, so setExact keeps the 3 s checks and sleep delays on
        // time; RTC_WAKEUP wakes the device for them.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ((AlarmManager) context
                    .getSystemService(context.ALARM_SERVICE)).set(
                    AlarmManager.RTC_WAKEUP, time, mAlarmIntent);
        } else {
            ((AlarmManager) context
                    .getSystemService(context.ALARM_SERVICE)).setExact(
                    AlarmManager.RTC_WAKEUP, time, mAlarmIntent);
        }
        }
    }

    public void setStepCounterWorking(boolean status) {
        mStepCounterWorking = status;
    }

    @Override
    public void setStepIdentified(boolean stepIdentified) {
        if (stepIdentified) {
            // Setting a step resets the backoff; clearing the flag leaves the delay as it is.
            resetSleepTime();
        }
        mStepIdentified = stepIdentified;
    }

    @Override
    public int getNewSteps(final SensorEvent event) {
        // Each axis is scaled by 100, offset by 9.81 and negated before detection, so 0.1 becomes
        // -(10 + 9.81) = -19.81.
        float x = -1 * ((100 * event.values[0]) + 9.81F);
        float y = -1 * ((100 * event.values[1]) + 9.81F);
        float z = -1 * ((100 * event.values[2]) + 9.81F);

        double[] temp = { x };
        double[] temp1 = { y };
        double[] temp2 = { z };
        // Each event goes in as one-sample arrays, and the detector's filters carry history
        // between calls. Its getNewSteps returns and clears the count built up since the last
        // read.
        mStepDetector.stepDetection(temp, temp1, temp2, event);
        return mStepDetector.getNewSteps();
    }

    @Override
    public boolean isNoisySensor() {
        // Marks the accelerometer path as noisy, unlike the step counter path.
        return true;
    }

}
