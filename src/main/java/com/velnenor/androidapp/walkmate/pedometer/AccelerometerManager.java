package com.velnenor.androidapp.walkmate.pedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Handles all communication with the Android OS step counter sensor.
 */
public class AccelerometerManager {

    /**
     * Marks that no baseline has been taken yet; a real step total is never negative.
     */
    private static final int NO_STEPS = -1;
    private SensorManager mSensorManager;
    private SensorEventListener mEventListener;
    private Sensor mSensor;

    // Total number of steps detected from the moment user has started the sensor
    private int mTotalDetectedSteps = NO_STEPS;

    private boolean mStepCounterWorking;

    public AccelerometerManager(Context context, SensorEventListener listener) {
        mStepCounterWorking = false;

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mEventListener = listener;
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * Start listening for step events.
     */
    public void startSensor() {
        // The flag is set before registering, whether or not registration succeeds.
        mStepCounterWorking = true;
        if (mSensorManager != null) {
            mSensorManager
                    .registerListener(mEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Stop listening for step events.
     */
    public void stopSensor() {
        mStepCounterWorking = false;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mEventListener);
        }
    }

    /**
     * Gives back the number of steps since the last call to {@code getNewSteps}.
     */
    public int getNewSteps(SensorEvent event) {
        int newSteps = 0;

        // TYPE_STEP_COUNTER reports a running total, so the first event only sets the baseline and
        // returns 0. Later events return the difference, e.g. baseline 1000 and event 1012 give
        // 12, and the baseline becomes 1012.
        if (mTotalDetectedSteps == NO_STEPS) { // first sensor event being registered
            mTotalDetectedSteps = (int) event.values[0];
        } else {
            newSteps = ((int) event.values[0]) - mTotalDetectedSteps;
            mTotalDetectedSteps += newSteps;
        }

        return newSteps;
    }

    public boolean isStepCounterWorking() {
        return mStepCounterWorking;
    }

    /**
     * flush asks the sensor to deliver any batched events to the listener now instead of waiting.
     */
    public void disablePowerSaving() {
        if (mSensorManager != null && mEventListener != null) {
            mSensorManager.flush(mEventListener);
        }
    }
}
