package com.velnenor.androidapp.walkmate.heartbeat;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements a blocking thread fetching heart rate values from a paired Polar iWL sensor. Needs to
 * be stopped manually by shutdownConnection().
 */
public class SensorCommThread extends Thread {
    /**
     * Message parser to decode package received from sensor.
     */
    private PolarMessageParser mParser = new PolarMessageParser();

    /**
     * Listener notified of heart rate and battery changes.
     */
    private HRSensorListener mListener = null;

    /**
     * Flag defining if receiver thread should be alive or not.
     */
    private volatile boolean mListenToHeartbeat = false;

    /**
     * Bluetooth socket to sensor.
     */
    private BluetoothSocket mSocket;

    /**
     * Input stream received from bluetooth socket.
     */
    private InputStream mInStream;

    /**
     * Constructor of a SensorCommThread.
     * @param socket of the sensor connection
     */
    public SensorCommThread(BluetoothSocket socket) {
        // Left null when the socket cannot supply a stream; both run() and closeConnection() read
        // from this field.
        mSocket = socket;
        InputStream tmpIn = null;

        try {
            tmpIn = socket.getInputStream();
        } catch (IOException e) {
            // Failed to set input stream for socket
        }
        mInStream = tmpIn;
    }

    @Override
    public void run() {
        // Set here and not in the constructor, so the loop runs until shutdownConnection() clears
        // it or the parser asks to disconnect.
        mListenToHeartbeat = true;
        byte[] tmpInByte = new byte[16];

        // The flag is only checked after a blocking read and the sleep return, so a shutdown takes
        // effect after the next read completes or the stream fails.
        while (mListenToHeartbeat && !mParser.shouldDisconnect()) {
            try {
                // Read from the InputStream
                int numOfBytes = mInStream.read(tmpInByte);

                // Decode the received package
                if (numOfBytes > 0) {
                    // The whole 16-byte buffer is passed, including bytes left over from earlier
                    // reads when fewer than 16 arrive.
                    mParser.parsePackage(tmpInByte);
                }

                // Listeners are notified on every pass, even when nothing new was parsed, so they
                // can receive repeated values.
                if (mListener != null) {
                    mListener.onHeartRateChanged(mParser.getLastHeartRate());
                    mListener.onBatteryStatusChanged(mParser.getBatteryStatus());
                }

                // Limit thread update rate.
                try {
                    // This caps updates at about one every 1.2 s. An interrupt only cuts the sleep
                    // short and does not end the loop.
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    // Failure to sleep the thread
                }
            } catch (IOException e) {
                // Connection was removed.
                break;
            }
        }
        // Reached on every loop exit, including a read IOException.
        closeConnection();
    }

    /**
     * Shutdowns the thread and its connection to the sensor.
     */
    public void shutdownConnection() {
        mListenToHeartbeat = false;
    }

    /**
     * Function to close sensor connection.
     */
    private void closeConnection() {
        // The socket is closed only while still connected. Both fields are set to null whatever
        // the outcome.
        try {
            if (mSocket.isConnected()) {
                mSocket.close();
            }
        } catch (IOException e) {
            // Failed to close sensor connection
        } finally {
            mSocket = null;
        }

        try {
            mInStream.close();
        } catch (IOException e) {
            // Failed to close input stream
        } finally {
            mInStream = null;
        }
    }

    /**
     * Setter for callback on heart rate changes.
     * @param listener to a HeartBeatListener
     */
    public void setOnHeartRateChangedListener(HRSensorListener listener) {
        mListener = listener;
    }
}
