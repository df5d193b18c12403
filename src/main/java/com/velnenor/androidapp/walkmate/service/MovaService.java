/*
 * Runs MOVA calculations from accelerometer data in a bound background service. onCreate registers
 * the service itself as the accelerometer listener, tells PedometerService it is not using its
 * sensor, starts MovaCalcs and raises a static running flag. Each sensor event is then handed
 * straight to MovaCalcs. Unbinding or destruction unregisters the listener and lowers the flag,
 * and destruction also stops MovaCalcs' handler. Clients reach the instance through LocalBinder.
 */
package com.velnenor.androidapp.walkmate.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.view.mova.MovaCalcs;

/**
 * Service containing calculations for MOVA in background
 */
public class MovaService extends Service implements SensorEventListener {

    private Sensor mSensorAccelerometer;

    private SensorManager mSensorManager;

    /**
     * The service registers and unregisters itself through this alias, so onUnbind and onDestroy
     * remove the same listener instance that onCreate added.
     */
    private final SensorEventListener mSensorListener = this;

    private boolean mAlarmUp = false;

    private MovaCalcs mMovaCalcs = new MovaCalcs();

    private final IBinder mBinder = new LocalBinder();

    /**
     * Static so that isMovaRunning can be queried without a service reference; every write and
     * read goes through the synchronized accessors below.
     */
    private static volatile boolean sMovaIsRunning = false;

    public MovaService() {
        Logger.LOGI("New Instance");
    }

    @Override
    public void onCreate() {
        // Register sensors
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_NORMAL sets how often onSensorChanged receives accelerometer events, and so
        // how often MovaCalcs gets data.
        mSensorManager.registerListener(mSensorListener, mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        setMovaIsRunning(true);
        PedometerService.setIsUsingKKSenor(false);
        mMovaCalcs.startMovaCalcs();
        Logger.LOGI("MOVA Service", "Create MovaService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.LOGI("MOVA Service", "Destroy MovaService");
        // The null check covers a destroy that happens before onCreate assigned the manager, in
        // which case the running flag is left unchanged.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            setMovaIsRunning(false);
        }

        mMovaCalcs.stopHandler();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used, but required to implement to be able to get sensor data
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mMovaCalcs.movaDataReceived(event);
    }

    public final class LocalBinder extends Binder {
        public MovaService getService() {
            return MovaService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.LOGI("MOVA", "Unbind from MovaService");
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            setMovaIsRunning(false);
        }
        return super.onUnbind(intent);
    }

    private static synchronized void setMovaIsRunning(boolean running) {
        sMovaIsRunning = running;
    }

    public static synchronized boolean isMovaRunning() {
        return sMovaIsRunning;
    }
}
