package com.velnenor.androidapp.walkmate.heartbeat;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.view.dialog.BluetoothDeviceChooserDialog;

import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helper class for managing the Heart Sensor.
 */
@SuppressLint("NewApi")
public class HeartSensorHelper implements BluetoothDeviceChooserDialog.HeartSensorChooserListener {

    /**
     * BLE scanning and device-type checks run only when this is true, which means API level 18 or
     * higher.
     */
    public static final boolean sSupportsBluetoothLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Milliseconds an LE scan runs before mStopLeScanRunnable ends it. 10000 ms is 10 s.
     */
    private static final int SCAN_PERIOD = 10000;

    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothDeviceChooserDialog mBluetoothDeviceChooserDialog;
    private AsyncTask<BluetoothDevice, Void, Boolean> mConnectToDeviceTask;
    private HeartRateDevice mHeartRateDevice;
    private boolean mConnectedToDevice = false;
    private boolean mAutoConnect = false;
    private List<HeartRateDevice.HeartSensorListener> mHeartRateListeners = new CopyOnWriteArrayList<HeartRateDevice.HeartSensorListener>();
    private FragmentManager mFragmentManager;
    private Handler mHandler = new Handler();
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Posted by searchForDevices to end the LE scan after SCAN_PERIOD. It sends the same
     * search-finished broadcast that the end of classic discovery sends.
     */
    private Runnable mStopLeScanRunnable = new Runnable() {

        @Override
        public void run() {
            mBtAdapter.stopLeScan(mLeScanCallback);
            ApplicationData.getAppContext()
                    .sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_SEARCH_FINISHED"));
        }
    };

    /**
     * This one receiver serves two registrations: discovery and state actions from
     * registerForBroadcasts, and bond and pairing actions from onDeviceChosen. Unregistering it
     * stops both.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only devices whose class equals PolarWearlinkDevice.ID are offered. The chooser
            // dialog exists here because searchForDevices creates it before registering.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    if (bluetoothClass != null && bluetoothClass.getDeviceClass() == PolarWearlinkDevice.ID) {
                        mBluetoothDeviceChooserDialog.addBluetoothDevice(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    if (mAutoConnect) {
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // When Bluetooth goes off, the connection is dropped and the stored heartbeat
                    // status is cleared.
                    cancelConnection();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery is over, so stop receiving ACTION_FOUND and show the chooser with the
                // devices collected so far.
                unregisterForBroadcasts();
                ApplicationData.getAppContext()
                        .sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_SEARCH_FINISHED"));
                mBluetoothDeviceChooserDialog.show(mFragmentManager, "bluetooth_device_dialog");
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the device picked in onDeviceChosen gets the PIN. Pairing requests for
                // other devices are left alone.
                if (device.equals(mBluetoothDevice)) {
                    device.setPin("0000".getBytes(Charset.forName("UTF-8")));
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Once the chosen device is bonded, connect over RFCOMM and stop listening for
                // bond events.
                if(device.equals(mBluetoothDevice) && bondstate == BluetoothDevice.BOND_BONDED) {
                    connectToDevice(mBluetoothDevice);
                    ApplicationData.getAppContext().unregisterReceiver(mReceiver);
                }
            }
        }
    };

    /**
     * Attached to the active HeartRateDevice. It forwards each reading to every registered
     * listener, and on disconnect it drops the device.
     */
    private HeartRateDevice.HeartSensorListener mHRSensorChangedListener = new HeartRateDevice.HeartSensorListener() {

        @Override
        public void onDisconnected() {
            mConnectedToDevice = false;
            mBluetoothDevice = null;
            mHeartRateDevice.shutdownConnection();
            mHeartRateDevice = null;
        }

        @Override
        public void onBatteryStatusChanged(int batteryStatus) {
            for (HeartRateDevice.HeartSensorListener listener : mHeartRateListeners) {
                listener.onBatteryStatusChanged(batteryStatus);
            }
        }

        @Override
        public void onHeartRateChanged(int heartRate) {
            for (HeartRateDevice.HeartSensorListener listener : mHeartRateListeners) {
                listener.onHeartRateChanged(heartRate);
            }
        }
    };

    /**
     * Constructor.
     * @param context The application context.
     */
    public HeartSensorHelper(Context context) {
        // mAutoConnect starts from the stored heartbeat status, which connectToDevice sets and
        // cancelConnection clears.
        SharedPreferencesHelper sharedHelper = ApplicationData.getPreferences();
        mAutoConnect = sharedHelper.getHeartbeatStatus();

        // This is null on hardware without Bluetooth. isBluetoothEnabled and isDiscovering check
        // for that.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Start listening messages from Bluetooth.
     */
    public void registerForBroadcasts() {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ApplicationData.getAppContext().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Stop listening messages from Bluetooth.
     */
    public void unregisterForBroadcasts() {
        // This can be called whether or not the receiver is registered.
        try {
            ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // Thrown when the receiver is not registered.
        }
    }

    /**
     * Start looking for available Heart Sensor devices.
     * @param context Activity context, used for showing a dialog with the found devices.
     */
    public void searchForDevices(FragmentActivity context) {
        // The chooser dialog needs an Activity's FragmentManager, so the application context is
        // rejected.
        if (context == ApplicationData.getAppContext()) {
            throw new IllegalArgumentException("Application context is not supported. "
                    + "You must provide an Activity context.");
        }

        // Nothing happens, and no search-finished broadcast is sent, when Bluetooth is off or a
        // discovery is already running.
        if (mBtAdapter.isEnabled() && !mBtAdapter.isDiscovering()) {
            mBluetoothDeviceChooserDialog = new BluetoothDeviceChooserDialog();
            mFragmentManager = context.getFragmentManager();
            ApplicationData.getAppContext()
                    .sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SEARCHING"));
            mBtAdapter.cancelDiscovery();
            // The receiver is registered before discovery starts so that no ACTION_FOUND is
            // missed.
            registerForBroadcasts();
            mBtAdapter.startDiscovery();
            if (sSupportsBluetoothLE) {

                mLeScanCallback = getLeScanCallBack();
                mBtAdapter.stopLeScan(mLeScanCallback);
                mBtAdapter.startLeScan(mLeScanCallback);
                // Classic discovery ends on its own with ACTION_DISCOVERY_FINISHED. The LE scan
                // does not, so it is stopped after SCAN_PERIOD.
                mHandler.postDelayed(mStopLeScanRunnable, SCAN_PERIOD);

            }
        }
    }
    /**
     * Helper method for checking if Bluetooth is enabled.
     * @return true if it is.
     */
    public boolean isBluetoothEnabled() {
        return (mBtAdapter != null) ? mBtAdapter.isEnabled() : false;
    }

    /**
     * Check if the Bluetooth adapter is looking for new Bluetooth devices.
     * @return true if it does.
     */
    public boolean isDiscovering() {
        return (mBtAdapter != null) ? mBtAdapter.isDiscovering() : false;
    }

    /**
     * Shut down the connection to heart rate device.
     */
    public void cancelConnection() {
        // Clears the stored status, so the next constructor starts with auto-connect off.
        ApplicationData.getPreferences().setHeartBeatStatus(false);
        unregisterForBroadcasts();
        mBtAdapter.cancelDiscovery();
        mConnectedToDevice = false;

        if (mConnectToDeviceTask != null) {
            // cancel(true) interrupts the connect loop. A cancelled AsyncTask skips onPostExecute,
            // so mConnectedToDevice stays false.
            mConnectToDeviceTask.cancel(true);
        }
        if (mHeartRateDevice != null) {
            mHeartRateDevice.shutdownConnection();
        }
        mBluetoothDevice = null;

        ApplicationData.getAppContext()
                .sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED"));
    }

    /**
     * Check if we are connected to a heart rate device.
     * @return true if we are.
     */
    public boolean isConnectedToDevice() {
        return mConnectedToDevice;
    }

    /**
     * Method for getting the name of the connected device.
     * @return name as a String or "" if no device is connectected.
     */
    public String getConnectedDeviceName() {
        // Returns an empty string, never null, while disconnected.
        return (mConnectedToDevice && mBluetoothDevice != null) ? mBluetoothDevice.getName() : "";
    }

    /**
     * Method for connecting to a heart rate device.
     * @param device The device that should be connected to.
     */
    private void connectToDevice(BluetoothDevice device) {
        // At most one connect task runs at a time. A call made while one is running is ignored,
        // even for a different device.
        if (mConnectToDeviceTask == null
                || mConnectToDeviceTask.getStatus() != AsyncTask.Status.RUNNING) {

            mConnectToDeviceTask = new AsyncTask<BluetoothDevice, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(BluetoothDevice... params) {
                    if (params.length == 0) {
                        return false;
                    }

                    BluetoothDevice device = params[0];
                    // At most 10 attempts are made, each with a new socket, until the task is
                    // cancelled. Any exception from creating the socket, connecting or starting
                    // the device counts as one failed try.
                    int tries = 0;
                    boolean connected = false;

                    //Try to connect a number of times since the first try might fail
                    while (tries < 10 && !isCancelled()) {
                        try {
                            Logger.LOGD("Trying to connect: "+ tries);
                            BluetoothSocket btSocket = device
                                    .createInsecureRfcommSocketToServiceRecord(UUID
                                            .fromString(PolarWearlinkDevice.SSD_UUID));

                            btSocket.connect();
                            // A cancel during the attempt closes the new link again.
                            if (isCancelled()) {
                                btSocket.close();
                                break;
                            }
                            mHeartRateDevice = new PolarWearlinkDevice(btSocket);
                            mHeartRateDevice.setOnHeartRateChangedListener(mHRSensorChangedListener);
                            mHeartRateDevice.startListening();

                            connected = true;
                            // This runs on the background thread. The stored true value is what
                            // sets mAutoConnect in a later constructor.
                            ApplicationData.getPreferences().setHeartBeatStatus(true);

                            mAutoConnect = true;
                            break;
                        } catch (Exception e) {
                            ++tries;
                        }
                    }
                    return connected;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // This runs on the UI thread, and for classic devices it is the only place the
                    // connected flag becomes true.
                    mConnectedToDevice = result;

                    if (mConnectedToDevice) {
                        Logger.LOGD("connected!");
                        ApplicationData.getAppContext()
                                .sendBroadcast(
                                        new Intent(
                                                "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED"));
                    } else {
                        ApplicationData.getAppContext()
                        .sendBroadcast(
                                new Intent(
                                        "com.velnenor.androidapp.walkmate.action.NOTIFY_HEART_UNABLE_TO_CONNECT"));
                    }
                }
            };

            mConnectToDeviceTask.execute(device);
        }
    }

    /**
     * Method for connecting to a Bluetooth LE device.
     * @param device The device to connect to.
     */
    public void connectToLeDevice(BluetoothDevice device) {
        // The LE path marks the device connected at once and sends no connected broadcast, unlike
        // connectToDevice.
        mHeartRateDevice = new BLEHeartRateDevice(device);
        mHeartRateDevice.setOnHeartRateChangedListener(mHRSensorChangedListener);
        mHeartRateDevice.startListening();
        mConnectedToDevice = true;
    }

    /**
     * Add a new HRSensorListener to the list of listeners.
     * @param listener HRSensorListener to be added.
     */
    public void addHRSensorListener(HeartRateDevice.HeartSensorListener listener) {
        // Null and duplicate listeners are ignored, so each listener gets each reading once.
        if (!mHeartRateListeners.contains(listener) && listener != null) {
            mHeartRateListeners.add(listener);
        }
    }

    /**
     * Remove a given HRSensorListener.
     * @param listener The HRSensorListener to remove.
     */
    public void removeHRSensorListener(HeartRateDevice.HeartSensorListener listener) {
        mHeartRateListeners.remove(listener);
    }

    /**
     * Clear all added HRSensorListeners.
     */
    public void clearHRSensorListener() {
        mHeartRateListeners.clear();
    }

    /**
     * This method is used to wrap the creation of a LeScanCallback.
     * @return The LeScanCallback to use when scanning for Bluetooth LE devices.
     */
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback getLeScanCallBack() {
        return new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi,
                    byte[] scanRecord) {
                // Only LE devices with this class are offered in the chooser.
                if (bluetoothDevice.getBluetoothClass() != null && bluetoothDevice.getBluetoothClass()
                        .getDeviceClass() == 2328) {
                    mBluetoothDeviceChooserDialog.addBluetoothDevice(bluetoothDevice);
                }
            }
        };
    }

    /**
     * Check if any Heart Rate device is connected.
     * @return true if device is connected.
     */
    public boolean hasConnectedDevice() {
        return mConnectedToDevice;
    }

    @Override
    public void onCancelled() {
        mBluetoothDeviceChooserDialog.dismiss();
        // A new search sets this again.
        mFragmentManager = null;
    }

    @Override
    public void onDeviceChosen(BluetoothDevice device) {
        mBluetoothDevice = device;

        // LE and dual-mode devices use BLEHeartRateDevice when supported. All others use classic
        // RFCOMM, which needs a bond first.
        if (sSupportsBluetoothLE && (mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE
                || mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
            connectToLeDevice(mBluetoothDevice);
        } else if (mBtAdapter.getBondedDevices().contains(mBluetoothDevice)) {
            connectToDevice(mBluetoothDevice);
        } else {
            // We need to bond first
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            // ACTION_BOND_STATE_CHANGED handling in mReceiver connects once bonding completes.
            ApplicationData.getAppContext().registerReceiver(mReceiver, intentFilter);
            try {
                mBluetoothDevice.setPairingConfirmation(false);
            } catch (SecurityException e) {
                // From Android 4.4 this needs a permission that only system apps hold; the bond
                // below goes on without it.
            }
            mBluetoothDevice.createBond();
        }
    }
}
