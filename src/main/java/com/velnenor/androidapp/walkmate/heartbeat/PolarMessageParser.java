package com.velnenor.androidapp.walkmate.heartbeat;

/**
 * Reads WearLink packets of at least 8 bytes. Contact-check failures have no effect here, unlike
 * in PolarWearlinkMessageParser.
 */
public class PolarMessageParser {
    public static final int BATTERY_STATUS_DEAD = 0;
    public static final int BATTERY_STATUS_WEAK = 32;
    public static final int BATTERY_STATUS_FULL = 96;
    public static final int BATTERY_STATUS_NORMAL = 64;

    /**
     * Battery and contact bits come from the same byte, index 3.
     */
    private static final int PAYLOAD_BATTERY_STATUS = 3;
    private static final int PAYLOAD_CONTACT_CHECK = 3;
    private static final int PAYLOAD_HEADER = 0;
    private static final int PAYLOAD_HEART_RATE_AVG = 5;

    private int mLastHeartRate = 0;
    private int mBatteryStatus = BATTERY_STATUS_DEAD;

    /**
     * Parses a WearLink message from a Polar sensor and saves the data.
     * @param data The byte array of data to parse.
     */
    public synchronized void parsePackage(byte[] data) {
        if (data.length < 8) {
            return;
        } else if (isValidPackage(data[PAYLOAD_HEADER])) {
            mLastHeartRate = getHRAverage(data[PAYLOAD_HEART_RATE_AVG]);
            mBatteryStatus = getBatteryStatus(data[PAYLOAD_BATTERY_STATUS]);

            if (!isValidCQ(data[PAYLOAD_CONTACT_CHECK])) {
                //Data from sensor is invalid!
            }
        }
    }

    private boolean isValidPackage(byte header) {
        // Valid when bits 1 to 7 are all set, so the header byte is 0xFE or 0xFF.
        return (((header & (byte) 0xFE) ^ (byte) 0xFE) == 0);
    }

    private boolean isValidCQ(byte contactCheck) {
        // Valid when bit 4 (0x10) is set.
        return ((((contactCheck & (byte) 0x10) >> 4) ^ (byte) 0x01) == 0);
    }

    private int getBatteryStatus(byte batteryStatus) {
        // Keeps bits 5 and 6, giving 0, 32, 64 or 96, which are the BATTERY_STATUS values.
        return (batteryStatus & 0x60);
    }

    private int getHRAverage(byte hrAverage) {
        int average = hrAverage & 0xFF;
        // Values below 50 are treated as invalid; fall back to 80% of the last heart rate.
        if (average < 50) {
            // Example: last rate 100 and reading 40 gives 80. Repeated low readings decay it to
            // 64, then 51.
            average = (int)(mLastHeartRate * 0.8f);
        }
        return average;
    }

    /**
     * Contact-check failures have no effect with this parser, so it never asks for the connection
     * to be shut down.
     *
     * @return Always false.
     */
    public boolean shouldDisconnect() {
        return false;
    }

    /**
     * Method for getting the last received heart rate.
     * @return Average heart rate.
     */
    public synchronized int getLastHeartRate() {
        return mLastHeartRate;
    }

    /**
     * Method for getting the current battery status of the heart rate sensor.
     * @return The battery status represented by a constant.
     */
    public synchronized int getBatteryStatus() {
        return mBatteryStatus;
    }
}
