package com.velnenor.androidapp.walkmate.view.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.heartbeat.HRSensorListener;
import com.velnenor.androidapp.walkmate.heartbeat.SensorConnHelper;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * Create a button that allows the user to search for, connect to and disconnect
 * the heart rate sensor in the settings page.
 *
 */
public class HeartBeatItemView extends SettingsItemView {

    /** Last known battery status of the heart rate sensor. */
    private int mBatteryStatus = -1;
    /** A reference to SensorConnHelper, the bluetooth helper class. */
    private SensorConnHelper mBtHelper;

    /** Receives intent to update the status of the heart rate sensor. */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Not found and disconnected both lead back to the tap-to-search text.
            String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SEARCHING".equals(action)) {
                setItemDescription(getHeartbeatSearchingString());
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED".equals(action)) {
                setItemDescription(getHeartbeatConnectedString());
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_NOT_FOUND".equals(action) ||
                    "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED".equals(action)) {
                setItemDescription(getHeartbeatDisconnectedString());
            }
        }
    };

    /** For battery status updates of the heart rate sensor. */
    private HRSensorListener mHeartSensorListener = new HRSensorListener() {
        @Override
        public void onHeartRateChanged(int hitRate) {
            // Do nothing.
        }
        @Override
        public void onBatteryStatusChanged(int batteryStatus) {
            // A battery value is recorded only when it changes and only while a sensor is
            // connected.
            if (mBatteryStatus != batteryStatus && mBtHelper.isConnectedToDevice()) {
                mBatteryStatus = batteryStatus;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is shown in the UI for the battery status yet.
                    }
                });
            }
        }
    };

    public HeartBeatItemView(Context context) {
        super(context, R.layout.settings_heartrate_row_layout);
        initialize();
    }

    public HeartBeatItemView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.settings_heartrate_row_layout);
        initialize();
    }

    /**
     * Each call registers the receiver and the sensor listener. removeListeners must be called
     * once for each registration before the context goes away.
     */
    public void initialize() {
        // add user interaction
        this.setOnClickListener(this);

        // registers a receiver for the heart rate sensor status broadcasts
        IntentFilter intentFilter = new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_NOT_FOUND");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_NOT_FOUND");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SEARCHING");
        getContext().registerReceiver(mReceiver, intentFilter);

        // The application context must be ApplicationData, or this cast throws.
        mBtHelper = ((ApplicationData) getContext().getApplicationContext()).getBTHelper();
        setItemTitle(getResources().getString(R.string.WM_SETTINGS_ITEM_STATUS_HEARTBEAT));

        mBtHelper.addHRSensorListener(mHeartSensorListener);

        // Broadcasts report only changes, so the starting description is read from the helper's
        // current state.
        if (mBtHelper.isConnectedToDevice()) {
            setItemDescription(getHeartbeatConnectedString());
        } else {
            if (mBtHelper.isDiscovering()) {
                setItemDescription(getHeartbeatSearchingString());
            } else {
                // update description
                setItemDescription(getHeartbeatDisconnectedString());
            }
        }
    }

    // remove all listeners
    public void removeListeners () {
        // unregisterReceiver throws if the receiver is not registered, so this must run only once
        // after each initialize.
        getContext().unregisterReceiver(mReceiver);
        mBtHelper.removeHRSensorListener(mHeartSensorListener);
    }

    /**
     * Starts searching for the heart rate sensor, or loads a dialog that allows the user to
     * disconnect it or to enable bluetooth.
     * @return Dialog for use in settings page, or null if none is needed.
     */
    public Dialog getDialog() {
        // The method returns null when a search is started or one is already running. A dialog is
        // returned only to disconnect or to enable bluetooth.
        Dialog dialog = null;
        // check if bluetooth is enabled
        if (mBtHelper.isBluetoothEnabled()) {
            if (!mBtHelper.isConnectedToDevice()) {
                // A search already in progress is not restarted.
                if (!mBtHelper.isDiscovering()) {
                    // set to searching
                    setItemDescription(getHeartbeatSearchingString());
                    // search for devices
                    mBtHelper.searchForDevices();
                }

            } else {
                dialog = mBtHelper.getDisconnectDialog(getContext());
            }

        } else {
            // if is disabled, launch a dialog to allow the user to enable it
            dialog = mBtHelper.getBluetoothUsageDialog(getContext());
        }
        return dialog;
    }

    private String getHeartbeatConnectedString() {
        String value = getResources().getString(R.string.WM_SETTINGS_DETAILS_HEARTBEAT_CONNECTED);
        SensorConnHelper btHelper =
                ((ApplicationData) getContext().getApplicationContext()).getBTHelper();

        // The connected device name fills the first format argument of the localized string.
        return String.format(value, btHelper.getConnectedDeviceName());
    }

    private String getHeartbeatSearchingString() {
        return getResources().getString(R.string.WM_SETTINGS_DETAILS_HEARTBEAT_SEARCHING);
    }

    private String getHeartbeatDisconnectedString() {
        return getResources().getString(R.string.WM_SETTINGS_DETAILS_HEARTBEAT_TAP_TO_SEARCH);
    }
}
