package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.ArrayList;

/**
 * This class represents a bluetooth device selection dialog. Basically it shows
 * a list of available devices and permits the user selecting the desired one.
 *
 */
public class BluetoothDeviceChooserDialog extends BasicDialogFragment {

    /**
     * Bundle key for the device list, so the rows survive recreation.
     */
    private final static String EXTRA_BLUE_LIST = "blue_list";

    public static final String TAG = "bluetooth_device_dialog";

    private HeartSensorChooserListener mHeartSensorChooserListener;

    /**
     * Row positions in the list view match indexes in this list, because the labels are built in
     * this order.
     */
    private ArrayList<BluetoothDevice> mBluetoothDevices = new ArrayList<BluetoothDevice>();

    /**
     * Listener interface for Heart Sensor configurations.
     *
     */
    public interface HeartSensorChooserListener {

        /**
         * Device selected event delegates the device selection to the listener.
         *
         * @param device
         *            the selected device.
         */
        void onDeviceChosen(BluetoothDevice device);

        /**
         * Device canceled event delegates the device selection to the listener.
         *
         */
        void onCancelled();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // BluetoothDevice is Parcelable, so the list can be saved as is. The listener is not
        // saved; onCreateDialog sets it again.
        state.putParcelableArrayList(EXTRA_BLUE_LIST, mBluetoothDevices);
        super.onSaveInstanceState(state);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Replaces any devices added before recreation with the saved list.
            mBluetoothDevices = savedInstanceState.getParcelableArrayList(EXTRA_BLUE_LIST);
        }
        // After recreation the listener field is null, so the app-wide heart sensor helper takes
        // over as receiver.
        if (mHeartSensorChooserListener == null) {
            setHeartSensorChooserListener(ApplicationData.getHeartSensorHelper());
        }

        // Each row shows the device name, or the address when the name is null.
        String[] classNames = new String[mBluetoothDevices.size()];
        for (int i = 0; i < mBluetoothDevices.size(); i++) {
            classNames[i] = mBluetoothDevices.get(i).getName();
            if (classNames[i] == null) {
                classNames[i] = mBluetoothDevices.get(i).getAddress();
            }
        }
        // With no devices, a "not found" title and message are shown with a single OK button that
        // only closes the dialog.
        if (classNames.length != 0) {
            LayoutInflater inflater = (LayoutInflater) ApplicationData.getAppContext()
                    .getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Using a clean structure as of the DialogFragment
            // as the rest of the app.
            View content = inflater.inflate(R.layout.dialog_base_list, null);
            ListView listview = (ListView) content.findViewById(R.id.mainListView);
            // Defining the adapter
            ArrayList<String> list = new ArrayList<String>();
            for (int j = 0; j < classNames.length; j++) {
                list.add(classNames[j]);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, list);
            // Assigning the adapter to the ListView
            listview.setAdapter(adapter);
            // Adding an onclick listener to the ListView.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    try {
                        mHeartSensorChooserListener
                                .onDeviceChosen(mBluetoothDevices.get(position));
                    } catch (NullPointerException e) {
                        // Allow optional null callback on click.
                    }
                    // Dismiss runs whether or not a listener was notified.
                    dismiss();
                }
            });
            setContent(content);
            setCustomTitle(R.string.WM_DIALOG_TITLE_CHOOSE_HEART_SENSOR);
            setNegativeButton(R.string.WM_DIALOG_BUTTON_CANCEL, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        mHeartSensorChooserListener.onCancelled();
                    } catch (NullPointerException e) {
                        // Allow optional null callback on click.
                    }
                }
            });

        } else {
            setCustomTitle(R.string.WM_DIALOG_TITLE_HEART_SENSOR_NOT_FOUND);
            setCustomMessage(R.string.WM_DIALOG_MESSAGE_NO_HEART_SENSORS_FOUND);
            setNegativeButton(R.string.WM_DIALOG_BUTTON_OK, null);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Adds a BluetoothDevice to the Device List.
     *
     * @param device
     *            Bluetooth Device to add.
     */
    public void addBluetoothDevice(BluetoothDevice device) {
        // Duplicate devices are skipped. BluetoothDevice equality compares addresses, so a device
        // found twice gets one row.
        if (!mBluetoothDevices.contains(device)) {
            mBluetoothDevices.add(device);
        }
    }

    /**
     * @param heartSensorDeviceChooserListener
     *            Implementation to be notified
     */
    public void setHeartSensorChooserListener(
            HeartSensorChooserListener heartSensorDeviceChooserListener) {
        // Null is accepted here, but onCreateDialog replaces null with the heart sensor helper.
        mHeartSensorChooserListener = heartSensorDeviceChooserListener;
    }
}
