package com.velnenor.androidapp.walkmate.liveware.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velnenor.androidapp.walkmate.utils.Logger;

import java.util.Set;

/**
 *
 * Custom Util class for Live Ware
 *
 */
public class LiveWareUtils {

    /**
     * True when any bonded device has the watch class. An empty bond set, or no adapter at all,
     * gives false.
     */
    public static boolean isSmartWatchPaired() {
        boolean isSmartWatchPaired=false;

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // devices without Bluetooth have no adapter
        if (bluetoothAdapter == null) {
            return false;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // The loop does not stop at the first watch, so every bonded device is logged.
        if (pairedDevices.size() > 0) {

            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // a Bluetooth class of 1796 identifies a wrist watch
                 Logger.LOGD("WALKMATE", device.getBluetoothClass().hashCode() == 1796
                        ? device.getName()+" IS WATCH"
                        : device.getName()+"NOT WATCH");
                 if (device.getBluetoothClass().hashCode() == 1796) {
                     isSmartWatchPaired = true;
                 }
            }
        }
        // Stays false unless some bonded device matched.
        return isSmartWatchPaired;
    }
}
