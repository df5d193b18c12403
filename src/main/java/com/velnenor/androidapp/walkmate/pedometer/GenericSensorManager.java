/*
 * Base for step sources. The constructor fetches the system SensorManager and keeps the listener,
 * and a subclass chooses mSensor. startSensor and stopSensor then register and unregister that
 * listener at normal delay. Subclasses turn sensor events into step counts and decide how power
 * saving, step flags and action strings affect them, reading and writing the shared protected
 * flags.
 */
package com.velnenor.androidapp.walkmate.pedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class GenericSensorManager {
    protected SensorManager mSensorManager;
    protected Sensor mSensor;
    protected SensorEventListener mEventListener;
    protected boolean mIsLowPowerSensor = false;
    protected boolean mStepIdentified = false;
    protected boolean mStepCounterWorking = false;

    public GenericSensorManager(final Context context,
            final SensorEventListener listener) {
        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        mEventListener = listener;
    }

    public boolean isLowPowerSensor() {
        return mIsLowPowerSensor;
    }

    public void startSensor() {
        // mSensor must be set by the subclass constructor before this runs; isSensorAvailable
        // reports whether the device supplied one.
        mSensorManager.registerListener(mEventListener, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopSensor() {
        // Unregisters the listener from every sensor it was registered with, not only from
        // mSensor.
        mSensorManager.unregisterListener(mEventListener);
    }

    public boolean isSensorAvailable() {
        return mSensor != null;
    }

    public abstract void enablePowerSaving();

    public abstract void disablePowerSaving();

    public abstract void setStepCounterWorking(boolean status);

    public abstract void setStepIdentified(boolean stepIdentified);

    public abstract int getNewSteps(final SensorEvent event);

    public abstract boolean isNoisySensor();

    public abstract void notifyAction(final String action);
}
