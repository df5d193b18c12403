/*
 * Polls an already connected Bluetooth socket for Polar WearLink packets and pushes the parsed
 * heart rate and battery values to the listener in mHrSensorListener. startListening schedules a
 * timer task that reads into the parser, copies its values and reports them. A read error, a
 * disconnect request from the parser or a cleared listening flag makes the task close the socket
 * and stream, cancel the timer and call onDisconnected. shutdownConnection does the same cleanup
 * from outside.
 */
package com.velnenor.androidapp.walkmate.heartbeat;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controlller class for handling this specific type of heart rate sensor.
 */
public class PolarWearlinkDevice extends HeartRateDevice {
    /**
     * The helper compares this with BluetoothClass.getDeviceClass() to pick which discovered
     * devices to offer.
     */
    public static final long ID = 7936;
    public static final String SSD_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private static final long POLLING_FREQUENCY = 1200;

    private BluetoothSocket mSocket;
    private InputStream mInStream;
    private Timer mTimer;
    private PolarWearlinkMessageParser mParser = new PolarWearlinkMessageParser();

    /**
     * Constructor.
     * @param socket Socket to read incoming data.
     */
    public PolarWearlinkDevice(BluetoothSocket socket) {
        mSocket = socket;
        mTimer = new Timer();
        InputStream tempIn = null;

        try {
            tempIn = socket.getInputStream();
        } catch (IOException e) {

        }
        mInStream = tempIn;

    }

    @Override
    public void startListening() {
        super.startListening();
        // A delay of 0 makes the first read happen at once, then repeat every 1200 ms.
        mTimer.schedule(getDataTask(), 0, POLLING_FREQUENCY);
    }

    private TimerTask getDataTask() {
        return new TimerTask() {
            // The buffer is reused across runs, and the parser is always handed the whole 16-byte
            // array.
            byte[] buffer = new byte[16];
            boolean shouldDisconnect = false;

            @Override
            public void run() {
                try {
                    int bytesRead = mInStream.read(buffer);
                    if (bytesRead > 0) {
                        mParser.parsePackage(buffer);
                    }

                    // The parser asks for a disconnect after more than 3 failed contact checks in
                    // a row.
                    shouldDisconnect = mParser.shouldDisconnect() || !mListenToHeartbeat;
                    // These are copied even when nothing new was read, so the listener gets the
                    // last values again.
                    mCurrentHeartRate = mParser.getLastHeartRate();
                    mBatteryLevel = mParser.getBatteryStatus();

                    if (mHrSensorListener != null) {
                        mHrSensorListener.onHeartRateChanged(mCurrentHeartRate);
                        mHrSensorListener.onBatteryStatusChanged(mBatteryLevel);
                    }
                } catch (IOException e) {
                    shouldDisconnect = true;
                } catch (NullPointerException e) {

                }
                if (shouldDisconnect) {
                    closeConnection();
                    mTimer.cancel();
                    // Tells the helper, which then drops the device and its connected flag.
                    if (mHrSensorListener != null) {
                        mHrSensorListener.onDisconnected();
                    }
                }
            }
        };
    }

    @Override
    public void shutdownConnection() {
        mTimer.cancel();
        mTimer.purge();
        mListenToHeartbeat = false;
        closeConnection();
    }

    private void closeConnection() {
        try {
            if (mSocket.isConnected()) {
                mSocket.close();
            }
        } catch (Exception e) {

        } finally {
            // Nulling in finally makes a second close throw inside the try, where it is swallowed.
            mSocket = null;
        }

        try {
            mInStream.close();
        } catch (Exception e) {

        } finally {
            mInStream = null;
        }
    }
}
