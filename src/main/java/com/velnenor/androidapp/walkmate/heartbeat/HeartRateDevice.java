package com.velnenor.androidapp.walkmate.heartbeat;

/**
 * An abstract class for representing the heart rate connected devices.
 * Subclasses implementations depends on how the communication with the physical
 * device was done, for example, Bluetooth LE.
 */
public abstract class HeartRateDevice {
    /**
     * Used to notify the heart rate changes.
     */
    public interface HeartSensorListener {

        /**
         * Called when the HR sensor read a different value.
         *
         * @param newHr The new HR sensor value.
         */
        public void onHeartRateChanged(int newHr);

        /**
         * Called when the battery status has changed.
         *
         * @param newLevelBattery The new battery level.
         */
        public void onBatteryStatusChanged(int newLevelBattery);

        /**
         * Called when the Heart Rate has been disconnected from the sensor.
         */
        public void onDisconnected();
    }

    /**
     * Guards writes to mListenToHeartbeat.
     */
    protected Object mLockListening = new Object();
    protected Boolean mListenToHeartbeat = false;
    private Boolean mIsConnected = false;
    protected HeartSensorListener mHrSensorListener;
    /**
     * Latest reading as set by a subclass. It is 0 until the first reading arrives.
     */
    protected int mCurrentHeartRate;
    /**
     * 0 unless a subclass sets it.
     */
    protected int mBatteryLevel;

    /**
     * Subclasses should call super implementation on <code>startListening</code>
     */
    public void startListening() {
        if (mListenToHeartbeat != null) {
            synchronized (mLockListening) {
                mListenToHeartbeat = true;
            }
        }
    }

    /**
     * Subclasses should call super implementation on <code>stopListening</code>
     */
    public void stopListening() {
        if (mListenToHeartbeat != null) {
            synchronized (mLockListening) {
                mListenToHeartbeat = false;
            }
        }
    }

    /**
     * Shutdown all that is related to the connection with the device, for
     * instance, threads and other services related.
     */
    public abstract void shutdownConnection();

    /**
     * Sets the {@link HeartSensorListener}.
     *
     * @param hrListener The listener instance.
     */
    public final void setOnHeartRateChangedListener(
            HeartSensorListener hrListener) {
        // A null listener stops callbacks. BLEHeartRateDevice checks for null before calling it.
        this.mHrSensorListener = hrListener;
    }

    /**
     * Retrieves the current heart rate.
     *
     * @return The heart rate.
     */
    public final int getCurrentHeartRate() {
        return mCurrentHeartRate;
    }

    /**
     * Retrieves the battery level.
     *
     * @return The battery level.
     */
    public final int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * The connection flag uses the instance monitor, separate from mLockListening.
     */
    public synchronized void setConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    public synchronized boolean isConnected() {
        return mIsConnected;
    }
}
