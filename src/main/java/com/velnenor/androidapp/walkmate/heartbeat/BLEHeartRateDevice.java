/*
 * Drives a Bluetooth LE heart rate sensor over GATT. The constructor connects right away. When the
 * connection is up, it broadcasts a connected action and starts service discovery. Discovery looks
 * for the heart rate measurement characteristic and enables notifications for it. Each
 * notification is parsed into a heart rate and pushed to the listener together with the battery
 * level. A failed connectGatt, a missing characteristic or a disconnect all call cancelConnection
 * on the heart sensor helper. The first two also broadcast a device-not-supported action.
 * stopListening and shutdownConnection undo the notification setup.
 */
package com.velnenor.androidapp.walkmate.heartbeat;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.util.UUID;

/**
 * A Heart Rate sensor device using Bluetooth LE (GATT) for communication.
 */
@SuppressLint("NewApi")
public class BLEHeartRateDevice extends HeartRateDevice {
    public static final String BASIC_ECG_SERVICE = "00001006-0000-1000-8000-00805f9b34fb";
    /**
     * Heart Rate Measurement characteristic from the Bluetooth SIG GATT specification.
     */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * Client Characteristic Configuration descriptor; writing it tells the peripheral whether to
     * send notifications.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(HEART_RATE_MEASUREMENT);
    public static final UUID UUID_CLIENT_CHARA_CONFIG = UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG);

    private BluetoothGatt mGatt;
    /**
     * Stays null until discovery finds the measurement characteristic; stopListening treats null
     * as nothing to disable.
     */
    private BluetoothGattCharacteristic mHeartbeatsCharacteristic;
    private BluetoothDevice mBluetoothDevice;

    private BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.LOGD("Services discovered: " + gatt.getServices().size());
            // Cleared first so that a later discovery cannot leave a characteristic from an
            // earlier one.
            mHeartbeatsCharacteristic = null;

            mGatt = gatt;
            for (BluetoothGattService serv : gatt.getServices()) {
                for (BluetoothGattCharacteristic aChar : serv.getCharacteristics()) {
                    // Matching is by characteristic UUID inside any service, not by service UUID.
                    if (aChar.getUuid().equals(UUID_HEART_RATE_MEASUREMENT)) {
                        Logger.LOGD("Found HR service!");
                        mHeartbeatsCharacteristic = aChar;
                        // Both steps are needed: this one enables local delivery of notifications,
                        // and the descriptor write below asks the sensor to send them.
                        gatt.setCharacteristicNotification(mHeartbeatsCharacteristic,
                                true);
                        BluetoothGattDescriptor descr =
                            mHeartbeatsCharacteristic.getDescriptor(
                                    UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descr);
                        Logger.LOGD("Enabled notification");
                        // This break leaves only the inner loop, so later services are still
                        // scanned, and a later match would replace this one.
                        break;
                    }
                }
            }

            // Without the characteristic no readings can arrive, so the connection is dropped and
            // the device is reported as unsupported.
            if (mHeartbeatsCharacteristic == null) {
                ApplicationData.getHeartSensorHelper().cancelConnection();
                ApplicationData.getAppContext().sendBroadcast(new Intent(
                        "com.velnenor.androidapp.walkmate.action.NOTIFY_DEVICE_NOT_SUPPORTED"));
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            extractHeartRate(characteristic);
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Logger.LOGD("Connected to Device" + gatt.getDevice().getName());
                    ApplicationData
                        .getAppContext()
                        .sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED"));
                    // mGatt here is the client returned by connectGatt in the constructor.
                    mGatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Logger.LOGD("Getting Connected to Device" + gatt.getDevice().getName());
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Logger.LOGD("Disconnected from Device" + gatt.getDevice().getName());
                    break;
                // A disconnect is handed to the helper, which cancels the connection.
                case BluetoothProfile.STATE_DISCONNECTED:
                    Logger.LOGD("Disconnecting from Device" + gatt.getDevice().getName());
                    ApplicationData.getHeartSensorHelper().cancelConnection();
                    break;
                default:
                    Logger.LOGW(getClass().getName(), "Invalid Connection State");
            }
        }
    };

    public BLEHeartRateDevice(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
        // autoConnect false attempts a direct connection now rather than waiting for the device to
        // appear.
        this.mGatt = mBluetoothDevice.connectGatt(ApplicationData.getAppContext(), false, mCallback);
        // A null client means no connection attempt is possible.
        if (mGatt == null) {
            ApplicationData.getAppContext().sendBroadcast(new Intent(
                    "com.velnenor.androidapp.walkmate.action.NOTIFY_DEVICE_NOT_SUPPORTED"));
            ApplicationData.getHeartSensorHelper().cancelConnection();
        }
    }

    private void extractHeartRate(BluetoothGattCharacteristic characteristic) {
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Bit 0 of the measurement's flags byte selects an 8 or 16 bit value
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            // Multi-byte values are read little-endian starting after the flags byte. With bytes
            // 0x00 0x48, the flag is 0 and the reading is a UINT8, giving 72. With bytes 0x01 0x2C
            // 0x01, the flag is 1 and the reading is a UINT16, giving 0x012C = 300.
            final int heartRate = characteristic.getIntValue(format, 1);
            // Stored in the base class field that getCurrentHeartRate returns.
            mCurrentHeartRate = heartRate;
            if (mHrSensorListener != null) {
                mHrSensorListener.onHeartRateChanged(mCurrentHeartRate);
                // The battery level is sent again with every heart rate reading.
                mHrSensorListener.onBatteryStatusChanged(mBatteryLevel);
            }
            Logger.LOGD("Received heart rate: " + heartRate);
        }
    }

    @Override
    public void startListening() {
        // Adds nothing beyond the base flag, because notifications are already enabled during
        // service discovery.
        super.startListening();
    }

    @Override
    public void stopListening() {
        super.stopListening();
        // This reverses both discovery steps, stopping local delivery and writing the disable
        // value to the sensor's descriptor.
        if (mHeartbeatsCharacteristic != null) {
            mGatt.setCharacteristicNotification(mHeartbeatsCharacteristic, false);
            BluetoothGattDescriptor descr = mHeartbeatsCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            descr.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descr);
            Logger.LOGD("Disabled notification");
        }
    }

    @Override
    public void shutdownConnection() {
        // Notifications are turned off before close releases the GATT client. After that, this
        // instance cannot talk to the device again.
        stopListening();
        mGatt.close();
    }
}
