/*
 * Checks the heart-rate sensor support under Robolectric's Bluetooth shadows. The first test goes
 * from the heart-rate row in settings through discovery, the device chooser dialog and the
 * connection. It then feeds a GATT heart-rate notification to the callback the app registered and
 * sees the rate reach a listener added to the shared HeartSensorHelper. The second test checks
 * that a nameless paired device does not stop the search, and the third feeds byte packets
 * straight to PolarWearlinkMessageParser to check its framing, battery, glitch and skin-contact
 * rules.
 */
package com.velnenor.androidapp.walkmate.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeartSensorTest {

    /**
     * Builds a BluetoothClass by reading it back from a parcel that holds the given int. The data
     * position is reset to 0 so that CREATOR reads from the start.
     */
    private static BluetoothClass deviceClass(int value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(value);
        parcel.setDataPosition(0);
        return BluetoothClass.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void aSensorFoundFromSettingsReportsItsHeartRate() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Turns the setup guide off before MainActivity starts, and the intent asks it to open the
        // settings fragment.
        ApplicationData.getPreferences().setShowSetupGuide(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("pending_fragment", SettingsFragment.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView general = (ListView) activity.getFragmentManager().findFragmentById(R.id.content)
                .getView().findViewById(R.id.list_general);
        // The click below uses position 3, so the row there must be laid out and shown.
        assertTrue("the heart-rate row is laid out", general.getChildAt(3).isShown());
        general.performItemClick(null, 3, 0); // heart-rate sensor: starts the search
        ShadowLooper.idleMainLooper();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // the adapter finds a Bluetooth LE heart-rate belt, then ends its discovery
        BluetoothDevice belt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(belt).setName("HR belt");
        shadowOf(belt).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Name, LE type and class are set before the ACTION_FOUND broadcast, so they are in place
        // when the app's receiver handles it.
        shadowOf(belt).setBluetoothClass(deviceClass((int) PolarWearlinkDevice.ID));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, belt));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();

        // After the found and finished broadcasts, the chooser dialog lists the one device under
        // its tag.
        DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag("bluetooth_device_dialog");
        ListView devices = (ListView) chooser.getDialog().findViewById(R.id.mainListView);
        assertEquals(1, devices.getAdapter().getCount());
        // Choosing the only entry connects to the device, and the helper reports it connected once
        // the looper is idled.
        devices.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        // The helper comes from ApplicationData, so the listener added here is the one the
        // connection reports to.
        HeartSensorHelper helper = ApplicationData.getHeartSensorHelper();
        assertTrue(helper.isConnectedToDevice());
        final List<Integer> rates = new ArrayList<>();
        helper.addHRSensorListener(new HeartRateDevice.HeartSensorListener() {
            public void onHeartRateChanged(int heartRate) { rates.add(heartRate); }
            public void onBatteryStatusChanged(int batteryStatus) { }
            public void onDisconnected() { }
        });

        // the belt notifies a heart-rate measurement (flags 0: one byte, 72 bpm)
        BluetoothGatt gatt = shadowOf(belt).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                BLEHeartRateDevice.UUID_HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.setValue(new byte[] {0, 72});
        // The callback is called directly and synchronously, so the rate is in the list as soon as
        // the call returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        assertEquals("[72]", rates.toString());
    }

    @Test
    public void aPairedDeviceWithoutANameIsPassedOverAndTheSearchGoesOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // The only paired device has no name, so the search is expected to pass over it and start
        // a discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(nameless));
        ((ApplicationData) RuntimeEnvironment.getApplication()).getBTHelper().searchForDevices();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    private static byte[] packet(int header, int status, int contact, int heartRate) {
        // An 8-byte packet made of a header, the length 8, a fixed byte, then status, skin contact
        // and heart rate, followed by two zero bytes. The tests vary only the header, status,
        // contact and rate.
        return new byte[] {(byte) header, 8, (byte) 0xF7, (byte) status, (byte) contact, (byte) heartRate, 0, 0};
    }

    @Test
    public void wearlinkPacketsAreReadOnlyWhenWholeAndValid() {
        PolarWearlinkMessageParser parser = new PolarWearlinkMessageParser();
        // Header 0xFE, status 0x60, contact 0x10 and rate 120 are read in full, and status 0x60 is
        // taken as a full battery.
        parser.parsePackage(packet(0xFE, 0x60, 0x10, 120));
        assertEquals(120, parser.getLastHeartRate());
        assertEquals(PolarWearlinkMessageParser.BATTERY_STATUS_FULL, parser.getBatteryStatus());

        // A 6-byte packet and a packet with header 0x7E are both dropped, so the last rate stays
        // 120.
        parser.parsePackage(new byte[] {(byte) 0xFE, 8, (byte) 0xF7, 0x40, 0x10, 90}); // short
        parser.parsePackage(packet(0x7E, 0x40, 0x10, 90)); // bad header
        assertEquals(120, parser.getLastHeartRate());

        // a reading below 50 is a glitch: 80 % of the last rate stands in for it
        parser.parsePackage(packet(0xFE, 0x40, 0x10, 20));
        // The reading of 20 gives 120 × 0.8 = 96, and status 0x40 reads as a normal battery.
        assertEquals(96, parser.getLastHeartRate());
        assertEquals(PolarWearlinkMessageParser.BATTERY_STATUS_NORMAL, parser.getBatteryStatus());

        // more than three packets in a row without skin contact end the connection
        for (int i = 0; i < 3; i++) {
            parser.parsePackage(packet(0xFE, 0x40, 0x00, 100));
        }
        assertFalse(parser.shouldDisconnect());
        parser.parsePackage(packet(0xFE, 0x40, 0x00, 100));
        assertTrue(parser.shouldDisconnect());
        parser.parsePackage(packet(0xFE, 0x40, 0x10, 100));
        assertFalse(parser.shouldDisconnect());
    }
}
