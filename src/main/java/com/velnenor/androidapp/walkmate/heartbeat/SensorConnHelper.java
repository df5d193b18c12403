package com.velnenor.androidapp.walkmate.heartbeat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.settings.CancelListener;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class for handling connection to a heart rate sensor and providing heart rate data.
 */
public class SensorConnHelper {
    /**
     * Service UUID used for the sensor connection.
     */
    public static final String SSD_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Name to heart rate sensor.
     */
    public static final String POLAR_iWL = "Polar iWL";

    /**
     * Device for actual sensor.
     */
    private BluetoothDevice mPolarSensorDevice;

    /**
     * Bluetooth adapter.
     */
    private BluetoothAdapter mBtAdapter;

    /**
     * Task used to connect to a sensor.
     */
    private AsyncTask<BluetoothDevice, Void, Boolean> mConnectToDeviceTask;

    /**
     * Heart rate listener thread.
     */
    private SensorCommThread tReaderThread;

    /**
     * Flag defining if an actual connection exist to device.
     */
    private boolean mConnectedToDevice = false;

    /**
     * Flag defining if connection is made without show dialog each time.
     */
    private boolean mAutoConnect = false;

    /**
     * List with all heart rate sensor listeners.
     */
    private List<HRSensorListener> mHeartRateListeners = new CopyOnWriteArrayList<HRSensorListener>();

    /**
     * Broadcast listener, listening for actual discovered devices and the bluetooth adapter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        /**
         * Receives discovered bluetooth devices and filter out if it matches the Polar sensor.
         * @param context is not used.
         * @param intent to get action and device data from.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                try {
                    // A device without a name throws here, and the catch skips it.
                    if (device.getName().equals(POLAR_iWL)) {
                        // Discovery is stopped on the first name match, so no further ACTION_FOUND
                        // arrives for this search.
                        mBtAdapter.cancelDiscovery();
                        mPolarSensorDevice = device;

                        // Notify that the sensor has been found
                        mContext.sendBroadcast(new Intent(
                                "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_FOUND"));

                        // Connect as soon as we find it
                        connectToDevice(mPolarSensorDevice);
                    }
                } catch (NullPointerException ex) {
                    //Failed to get name from device
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to STATE_OFF and is handled as Bluetooth being switched
                // off.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    // Only searches when auto connect was set from preferences, by a successful
                    // connect, or by accepting the enable dialog.
                    if (mAutoConnect) {
                        // Search for the sensor when auto connect is set
                        searchForDevices();
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    cancelConnection();
                    mContext.sendBroadcast(new Intent(
                            "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED"));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // No broadcast is sent when discovery found and stored the sensor. After
                // cancelConnection() the device is null, so NOT_FOUND is sent.
                if (mPolarSensorDevice == null) {
                    mContext.sendBroadcast(new Intent(
                            "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_NOT_FOUND"));
                }
            }
        }
    };

    /**
     * Listener for listening to heart rate changes from a paired HR sensor.
     */
    private HRSensorListener mHRSensorChangedListener = new HRSensorListener() {
        @Override
        public void onHeartRateChanged(int heartbeatVal) {
            // This runs on the SensorCommThread, not the main thread, so listeners receive values
            // off the UI thread.
            for (HRSensorListener listener : mHeartRateListeners) {
                listener.onHeartRateChanged(heartbeatVal);
            }
        }

        @Override
        public void onBatteryStatusChanged(int batteryStatus) {
            for (HRSensorListener listener : mHeartRateListeners) {
                listener.onBatteryStatusChanged(batteryStatus);
            }
        }
    };

    /**
     * Running context.
     */
    private Context mContext;

    /**
     * Instantiates a new SensorConnHelper.
     * @param context to use for dialog etc.
     */
    public SensorConnHelper(Context context) {
        mContext = context;
        SharedPreferencesHelper sharedPreferencesHelper = ApplicationData.getPreferences();
        // Must be read before getBluetoothAdapter(), which uses it to decide whether to search
        // right away.
        mAutoConnect = sharedPreferencesHelper.getHeartbeatStatus();
        // Registered before the adapter check so that a later STATE_ON can still start a search.
        registerForBroadcasts();
        getBluetoothAdapter();
    }

    /**
     * Register to receive notifications for new discovered bluetooth devices and changes in
     * bluetooth state.
     */
    private void registerForBroadcasts() {
        // Register to receive discovered devices
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        // When discovery is finished
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // When bluetooth changes state
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Get bluetooth adapter and check status. If it is enabled and auto connect is set, search
     * for the sensor.
     */
    public void getBluetoothAdapter() {
        // Null on hardware without Bluetooth. In that case no search is started from here.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBtAdapter != null) {
            if (mBtAdapter.isEnabled()) {
                if (mAutoConnect) {
                    searchForDevices();
                }
            }
        }
    }

    /**
     * Searching for the sensor. If sensor is paired with the system (done outside this
     * application) then we can connect right away, else start a discovery.
     */
    public void searchForDevices() {
        // Does nothing while Bluetooth is off or a discovery is running, so repeated calls never
        // restart an ongoing search.
        if (mBtAdapter.isEnabled() && !mBtAdapter.isDiscovering()) {

            // First check for bonded devices
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            // Bonded devices are checked first. The first exact name match is connected, and no
            // SEARCHING broadcast is sent.
            for (BluetoothDevice device : pairedDevices) {
                if (POLAR_iWL.equals(device.getName())) {
                    mPolarSensorDevice = device;
                    connectToDevice(mPolarSensorDevice);
                    return;
                }
            }

            // If we didn't find it here search for unbonded devices
            mContext.sendBroadcast(new Intent(
                    "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SEARCHING"));
            mBtAdapter.cancelDiscovery();
            mBtAdapter.startDiscovery();
        }
    }

    /**
     * Used to determine if Bluetooth is enabled or not.
     * @return true if enabled
     */
    public boolean isBluetoothEnabled() {
        if (mBtAdapter != null) {
            return mBtAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Used to determine if this application is searching for a device or not.
     * @return true if discovering
     */
    public boolean isDiscovering() {
        if (mBtAdapter != null) {
            return mBtAdapter.isDiscovering();
        }
        return false;
    }

    /**
     * Used to cancel a currently ongoing connection, or cancel the search for device.
     */
    public void cancelConnection() {
        // DISCONNECTED is broadcast even when nothing was connected or being searched.
        mContext.sendBroadcast(new Intent(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED"));
        mBtAdapter.cancelDiscovery();
        mConnectedToDevice = false;
        if (mConnectToDeviceTask != null) {
            // A cancelled task skips onPostExecute, so it neither sends CONNECTED nor sets
            // mConnectedToDevice.
            mConnectToDeviceTask.cancel(true);
        }
        if (tReaderThread != null) {
            // This only clears the thread's flag. The thread closes its socket itself once its
            // loop next checks that flag.
            tReaderThread.shutdownConnection();
        }
        // With the device cleared, getConnectedDeviceName() returns "" and a finishing discovery
        // reports NOT_FOUND.
        mPolarSensorDevice = null;
    }

    /**
     * Check if a connection is established.
     * @return true if connected
     */
    public boolean isConnectedToDevice() {
        return mConnectedToDevice;
    }

    /**
     * Read the name of the connected device.
     * @return name of device, or "" if there is no device.
     */
    public String getConnectedDeviceName() {
        if (mConnectedToDevice && mPolarSensorDevice != null) {
            return mPolarSensorDevice.getName();
        }
        return "";
    }

    /**
     * Connects to a device in a separate task.
     * @param device to connect to.
     */
    private void connectToDevice(BluetoothDevice device) {

        // Only one connect task runs at a time. A request made while one is RUNNING is dropped.
        if (mConnectToDeviceTask == null
                || (mConnectToDeviceTask.getStatus() != AsyncTask.Status.RUNNING)) {

            mConnectToDeviceTask = new AsyncTask<BluetoothDevice, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(BluetoothDevice... params) {
                    if (params.length == 0) {
                        return false;
                    }

                    // Up to 10 attempts are made back to back with no delay, until the task is
                    // cancelled. Any exception, including one from creating the reader thread,
                    // counts as one failed try.
                    final int maxTries = 10;
                    BluetoothDevice device = params[0];
                    boolean fRetVal = false;
                    int tryCount = 0;

                    while (tryCount < maxTries && !isCancelled()) {
                        try {
                            BluetoothSocket btSocket =
                                    device.createInsecureRfcommSocketToServiceRecord(UUID
                                            .fromString(SSD_UUID));
                            btSocket.connect();
                            // A disconnect during the attempt closes the new link again.
                            if (isCancelled()) {
                                btSocket.close();
                                break;
                            }

                            // Spawn an update thread that monitors the heart rate values
                            tReaderThread = new SensorCommThread(btSocket);
                            tReaderThread
                                    .setOnHeartRateChangedListener(mHRSensorChangedListener);
                            tReaderThread.start();

                            //set heartbeat status to true
                            SharedPreferencesHelper sharedPref = ApplicationData.getPreferences();
                            sharedPref.setHeartBeatStatus(true);
                            // A successful connect turns auto connect on and stores it, so later
                            // Bluetooth-on events search again.
                            mAutoConnect = true;
                            fRetVal = true;
                            break;
                        } catch (Exception e) {
                            tryCount++;
                        }
                    }
                    return fRetVal;
                }

                /**
                 * Called after running doInBackground
                 * @param result from the background execution
                 */
                @Override
                protected void onPostExecute(Boolean result) {
                    // Runs on the main thread. A result of false after all 10 tries is reported as
                    // NOT_FOUND, the same as a failed search.
                    mConnectedToDevice = result;
                    if (mConnectedToDevice) {
                        mContext.sendBroadcast(new Intent(
                                "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED"));
                    } else {
                        mContext.sendBroadcast(new Intent(
                                "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_NOT_FOUND"));
                    }
                }
            };
            mConnectToDeviceTask.execute(device);
        }
    }

    /**
     * Create a dialog asking to enable Bluetooth for the heart rate sensor.
     * Bluetooth won't be enabled until positive response from the user.
     * @param context for creating the dialog with.
     * @return the created dialog, or null if Bluetooth is enabled or discovering.
     */
    public Dialog getBluetoothUsageDialog(Context context) {
        Dialog retDialog = null;

        // Returns null when Bluetooth is already on or discovering, so callers must check for
        // null.
        if (!mBtAdapter.isEnabled() && !mBtAdapter.isDiscovering()) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            Resources resources = mContext.getResources();
            String msg = String.format(resources.getString(R.string.WM_MSG_ENABLE_BLUETOOTH_REQUEST));
            alertDialog.setTitle(resources.getString(R.string.WM_DIALOG_TITLE_HEARTBEAT_SENSOR));
            alertDialog.setMessage(msg);

            // Positive response -> enable Bluetooth
            alertDialog.setPositiveButton(resources.getString(R.string.WM_BUTTON_YES), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before enable() so the STATE_ON broadcast that follows starts the
                    // search. This value is not written to preferences here.
                    mAutoConnect = true;
                    mBtAdapter.enable();
                }
            });

            CancelListener cancelListener = new CancelListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            };

            // Negative response
            alertDialog.setNegativeButton(resources.getString(R.string.WM_BUTTON_NO), cancelListener);

            retDialog = alertDialog.create();
            // The same listener handles cancel, dismiss and the negative button, and each of them
            // only dismisses the dialog.
            retDialog.setOnCancelListener(cancelListener);
            retDialog.setOnDismissListener(cancelListener);
        }
        return retDialog;
    }

    /**
     * Create a dialog for removing a heart rate sensor.
     * The connection will be ended depending on the user's response
     * @param context for creating the dialog with.
     * @return the created dialog.
     */
    public Dialog getDisconnectDialog(Context context) {

        Dialog retDialog = null;

        // Offered whenever Bluetooth is on, even with no sensor connected.
        if (mBtAdapter.isEnabled() || mConnectedToDevice) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            Resources resources = mContext.getResources();
            String msg =
                    String.format(resources.getString(R.string.WM_MSG_DISCONNECT_FROM_SENSOR));
            alertDialog.setTitle(resources.getString(R.string.WM_DIALOG_TITLE_HEARTBEAT_SENSOR));
            alertDialog.setMessage(msg);

            // Positive response -> end the sensor connection.
            alertDialog.setPositiveButton(resources.getString(R.string.WM_BUTTON_YES), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //set heartbeat status to false
                    SharedPreferencesHelper sharedPref = ApplicationData.getPreferences();
                    // Auto connect is cleared in preferences and in memory before cancelling, so a
                    // later STATE_ON does not search again.
                    sharedPref.setHeartBeatStatus(false);
                    mAutoConnect = false;
                    cancelConnection();
                }
            });

            CancelListener cancelListener = new CancelListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            };

            // Negative response
            alertDialog.setNegativeButton(resources.getString(R.string.WM_BUTTON_NO), cancelListener);

            retDialog = alertDialog.create();
            retDialog.setOnCancelListener(cancelListener);
            retDialog.setOnDismissListener(cancelListener);
        }
        return retDialog;
    }

    /**
     * Add a listener for heart rate sensor events.
     * @param listener to set.
     */
    public void addHRSensorListener(HRSensorListener listener) {
        // Null and already registered listeners are ignored, so each listener is notified at most
        // once per value.
        if (!mHeartRateListeners.contains(listener) && listener != null) {
            mHeartRateListeners.add(listener);
        }
    }

    /**
     * Remove a heart rate sensor listener.
     * @param listener to remove.
     */
    public void removeHRSensorListener(HRSensorListener listener) {
        // Removing a listener that was never added has no effect.
        mHeartRateListeners.remove(listener);
    }
}
