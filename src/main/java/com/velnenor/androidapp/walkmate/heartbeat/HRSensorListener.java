package com.velnenor.androidapp.walkmate.heartbeat;

/**
 * Interface for receiving heart rate sensor events.
 */
public interface HRSensorListener {

    /**
     * Called when new heart rate value is received.
     * @param heartbeatVal the heart rate value.
     */
    void onHeartRateChanged(int heartbeatVal);

    /**
     * Called when new battery value is received.
     * @param batteryStatus battery status
     */
    void onBatteryStatusChanged(int batteryStatus);
}
