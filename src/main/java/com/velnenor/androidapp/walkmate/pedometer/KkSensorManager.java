/*
 * Reads steps from the hardware step counter, which reports a running total, and turns each event
 * into the number of steps since the previous event. Here only startSensor and stopSensor change
 * mStepCounterWorking. The step and power saving hooks do nothing, except that leaving power
 * saving flushes pending events.
 */
package com.velnenor.androidapp.walkmate.pedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;

public class KkSensorManager extends GenericSensorManager {
    private static final int NO_STEPS = -1;
    /**
     * Holds the last total seen, with NO_STEPS meaning no event yet. It is kept across stop and
     * start, so the next event is measured from the old total.
     */
    private int mTotalDetectedSteps = -1;

    public KkSensorManager(final Context context,
            final SensorEventListener listener) {
        super(context, listener);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        mIsLowPowerSensor = true;
    }

    @Override
    public void startSensor() {
        mStepCounterWorking = true;
        super.startSensor();
    }

    @Override
    public void stopSensor() {
        mStepCounterWorking = false;
        super.stopSensor();
    }

    @Override
    public void enablePowerSaving() {
        // silently ignore
    }

    @Override
    public void disablePowerSaving() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // flush exists only from API 19, so older devices skip it.
            mSensorManager.flush(mEventListener);
        }
    }

    @Override
    public void setStepCounterWorking(boolean status) {
        // silently ignore
    }

    @Override
    public void setStepIdentified(boolean stepIdentified) {
        // silently ignore
    }

    @Override
    public int getNewSteps(SensorEvent event) {
        int steps = 0;

        // The first event only sets the baseline and yields 0. Totals of 500 then 507 return 0,
        // then 7.
        if (mTotalDetectedSteps == NO_STEPS) {
            mTotalDetectedSteps = (int) event.values[0];
        } else {
            steps = ((int) event.values[0]) - mTotalDetectedSteps;
            mTotalDetectedSteps += steps;
        }
        return steps;
    }

    @Override
    public boolean isNoisySensor() {
        return false;
    }

    @Override
    public void notifyAction(String action) {
        // silently ignore
    }

}
