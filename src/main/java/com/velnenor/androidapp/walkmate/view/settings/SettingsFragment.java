/*
 * Drives the settings screen: up to three option lists (general, training and, under one
 * condition, other) where each tapped row either opens a sub-settings fragment through the host
 * MainActivity or shows a dialog. Dialog callbacks write the choice to ApplicationData
 * preferences, sometimes broadcast an OPTIONS_CHANGED intent carrying the new value, and then have
 * the matching adapter recompute and redraw its rows. The heart-sensor row runs a small flow over
 * HeartSensorHelper: it starts a search, cancels one, offers to disconnect, or asks to turn
 * Bluetooth on and sets mWaitingForBluetooth. The receiver registered in onResume and removed in
 * onPause then resumes that flow when Bluetooth reports it is on, and refreshes the sensor row on
 * other sensor broadcasts. Every dialog is shown under a tag from mDialogs, so restoreListeners
 * can reattach callbacks to a surviving dialog after recreation, and onDestroyView can dismiss
 * them all.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.facebook.FacebookUtils;
import com.velnenor.androidapp.walkmate.facebook.LoginHelperActivity;
import com.velnenor.androidapp.walkmate.heartbeat.HeartSensorHelper;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.tts.TtsUtils;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.components.FixedScrollListView;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionsListAdapter;
import com.velnenor.androidapp.walkmate.view.settings.alarm.AlarmSettingsFragment;
import com.velnenor.androidapp.walkmate.view.settings.backup.BackupSettingsFragment;
import com.velnenor.androidapp.walkmate.view.settings.feedback.FeedbackSettingsFragment;
import com.velnenor.androidapp.walkmate.view.settings.personal.PersonalSettingsFragment;
import com.velnenor.androidapp.walkmate.view.settings.water.WaterSettingsFragment;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements OnBackPressedListener by answering every back press with a new ClassicFragment.
 */
public class SettingsFragment extends Fragment implements OnBackPressedListener {

    /**
     * Fragment-manager tags for the dialogs of this screen; the same strings find a surviving
     * dialog in restoreListeners and dismiss it in onDestroyView.
     */
    private static final String DIALOG_CONNECT_HB = "heartbeat_connect_dialog";
    private static final String DIALOG_DISCONNECT_HB = "heartbeat_disconnect_dialog";
    private static final String DIALOG_FACEBOOK = "dialog_facebook";
    private static final String DIALOG_MEASURE_SYSTEM = "dialog_measure_system";

    /**
     * Tags for the two training dialogs built by SettingsUtils.
     */
    private static final String DIALOG_START_TRAINING_COUNTDOWN = "dialog_start_training_countdown";
    private static final String DIALOG_TRAINING_AUTOPAUSE = "dialog_training_autopause";

    /**
     * Request code passed with the LoginHelperActivity launch in requestFacebookAccount.
     */
    public static final int LOGIN_REQUEST = 100;

    /**
     * All six dialog tags; passed to BasicDialogFragment.canAddDialog before the measurement,
     * Facebook and heart-sensor dialogs are shown, and walked in onDestroyView.
     */
    private String[] mDialogs = {
            DIALOG_CONNECT_HB,
            DIALOG_DISCONNECT_HB,
            DIALOG_FACEBOOK,
            DIALOG_MEASURE_SYSTEM,
            DIALOG_START_TRAINING_COUNTDOWN,
            DIALOG_TRAINING_AUTOPAUSE
    };

    /**
     * Built in onActivityCreated; mAdapterOther stays null unless the other container is shown.
     */
    private OptionsListAdapter mAdapterGeneral;
    private OptionsListAdapter mAdapterTraining;
    private OptionsListAdapter mAdapterOther;

    /**
     * mListOther likewise stays null unless the other container is shown.
     */
    private FixedScrollListView mListGeneral;
    private FixedScrollListView mListTraining;
    private FixedScrollListView mListOther;

    /**
     * Made visible only when NetworkUtils.isVivoSimCard() returns true; otherwise left as the
     * layout declares it.
     */
    private RelativeLayout mContainerOther;
    /**
     * Set after the user agrees to enable Bluetooth; the receiver checks it on STATE_ON to resume
     * the sensor search once, and the disconnect listener clears it.
     */
    private boolean mWaitingForBluetooth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reported once per fragment instance in onCreate, not on every resume.
        UIUtils.sendGoogleAnalyticsScreenData("General Settings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container argument is not used.
        return View.inflate(getActivity(), R.layout.layout_settings_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_SETTINGS);
        View root = getView();
        // All list wiring below depends on the inflated root view.
        if (root != null) {

            mListGeneral = (FixedScrollListView) root.findViewById(R.id.list_general);
            // The adapter is built before the null check on the list, so mAdapterGeneral exists
            // for onResume even if the list view is not found.
            mAdapterGeneral = new OptionsListAdapter(getActivity(), getListGeneral());

            if (mListGeneral != null) {
                mListGeneral.setAdapter(mAdapterGeneral);
                mListGeneral.setOnItemClickListener(onClickListenerGeneralList);
            }

            // Training rows are routed by onClickListenerTrainingList.
            mListTraining = (FixedScrollListView) root.findViewById(R.id.list_training);
            mAdapterTraining = new OptionsListAdapter(getActivity(), getListTraining());
            mListTraining.setAdapter(mAdapterTraining);
            mListTraining.setOnItemClickListener(onClickListenerTrainingList);

            mContainerOther = (RelativeLayout) root.findViewById(R.id.container_other);
            // The other section, holding only the water item, is wired only in this case.
            if (NetworkUtils.isVivoSimCard()) {
                mContainerOther.setVisibility(View.VISIBLE);
                mListOther = (FixedScrollListView) root.findViewById(R.id.list_other);
                mAdapterOther = new OptionsListAdapter(getActivity(), getListOther());
                mListOther.setAdapter(mAdapterOther);
                mListOther.setOnItemClickListener(onClickListenerOtherList);
            }

            // Lets focusable child views inside the general rows take focus.
            mListGeneral.setItemsCanFocus(true);

            // Runs last, after the adapters exist, because the reattached listeners update
            // mAdapterGeneral or mAdapterTraining when clicked.
            restoreListeners();
        }
    }

    /**
     * Routes a training row by its text resource id rather than its position, so reordering
     * getListTraining keeps the routing intact; unmatched ids do nothing.
     */
    private AdapterView.OnItemClickListener onClickListenerTrainingList = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each adapter item is an OptionItem whose getTextId names the row.
            switch (((OptionItem) mListTraining.getAdapter().getItem(position)).getTextId()) {
            case R.string.WM_SETTINGS_ALARM_00:
                openAlarmSettings();
                break;

            case R.string.WM_SETTINGS_ITEM_TRAINING_COUNTDOWN:
                showCountDownDialog();
                break;

            case R.string.WM_SETTINGS_TRAINING_AUTOPAUSE:
                showAutoPauseDialog();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Routes the other list, which holds only the water item.
     */
    private AdapterView.OnItemClickListener onClickListenerOtherList = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (((OptionItem) mListOther.getAdapter().getItem(position)).getTextId()) {
            case R.string.WM_SETTINGS_ITEM_DRINK_WATER_OPTIONS:
                openDrinkWaterSettings();
                break;

            default:
                break;
            }
        }
    };

    /**
     * SettingsUtils may return null, in which case nothing is shown; the tag lets restoreListeners
     * find the dialog after recreation.
     */
    private void showAutoPauseDialog() {
        ChoiceDialogFragment dialogAutoPause = SettingsUtils.getAutoPauseDialog(getFragmentManager(), getAutoPauseListener());
        if (dialogAutoPause != null) {
            dialogAutoPause.setCustomTitle(R.string.WM_DIALOG_TITLE_AUTO_PAUSE);
            dialogAutoPause.setCustomMessage(R.string.WM_DIALOG_MESSAGE_AUTO_PAUSE);
            dialogAutoPause.show(getFragmentManager(), DIALOG_TRAINING_AUTOPAUSE);
        }
    }

    /**
     * Stores the selection, broadcasts the derived milliseconds rather than the raw selection,
     * then refreshes the training rows.
     */
    private DialogInterface.OnClickListener getAutoPauseListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferencesHelper prefs = ApplicationData
                        .getPreferences();
                // The which value is stored as is; the preferences helper turns it into
                // milliseconds below.
                prefs.setAutoPause(which);
                Intent notifyOptionsChanged = new Intent(
                        "com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
                notifyOptionsChanged.putExtra(
                        "auto_pause",
                        prefs.getAutoPauseInMillis());
                // Sent through the application context with the new auto-pause time in the
                // auto_pause extra.
                ApplicationData.getAppContext().sendBroadcast(
                        notifyOptionsChanged);

                // Recompute the row data first, then redraw; the reverse order would draw stale
                // values.
                mAdapterTraining.updateTrainingFields();
                mAdapterTraining.notifyDataSetChanged();
            }
        };
    }

    /**
     * Same pattern as showAutoPauseDialog, under the countdown tag.
     */
    private void showCountDownDialog() {
        ChoiceDialogFragment dialog = SettingsUtils.getCountDownDialog(getFragmentManager(), getCountDownListener());

        if (dialog != null) {
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_COUNTDOWN);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_COUNTDOWN);
            dialog.show(getFragmentManager(), DIALOG_START_TRAINING_COUNTDOWN);
        }
    }

    private DialogInterface.OnClickListener getCountDownListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike auto-pause, the countdown choice is stored with no broadcast.
                ApplicationData.getPreferences().setTrainingStartCount(which);
                mAdapterTraining.updateTrainingFields();
                mAdapterTraining.notifyDataSetChanged();
            }
        };
    }

    /**
     * Builds display labels from the countdown value array: zero becomes the disabled text, any
     * other value becomes the number, a space and the seconds unit; an array of 0 and 5 gives the
     * disabled text and 5 followed by the seconds unit.
     */
    private String[] valuesWithUnit() {
        int[] values = getResources().getIntArray(R.array.training_countdown_values);
        String[] valuesWithUnit = new String[values.length];
        for (int i = 0; i < valuesWithUnit.length; i++) {
            if (values[i] == 0) {
                valuesWithUnit[i] = getResources().getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED);
            } else {
                // String concatenation turns the int into its decimal text.
                valuesWithUnit[i] = values[i] + " " +
                        getResources().getString(R.string.WM_SETTINGS_TRAINING_UNIT_SECONDS);
            }
        }
        return valuesWithUnit;
    }

    /**
     * Routes a general row by its text resource id; ids without a case do nothing.
     */
    private AdapterView.OnItemClickListener onClickListenerGeneralList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (((OptionItem) mListGeneral.getAdapter().getItem(position)).getTextId()) {
            case R.string.WM_SETTINGS_PERSONAL_INFO:
                openPersonalSettings();
                break;

            case R.string.WM_SETTINGS_MEASUREMENT:
                showMeasurementSystemDialog();
                break;

            case R.string.WM_SETTINGS_VOICE_FEEDBACK:
                openFeedbackSettings();
                break;

            case R.string.WM_SETTINGS_ALARM_00:
                openAlarmSettings();
                break;

            case R.string.WM_SETTINGS_ITEM_HEARTBEAT:
                handleSensorStatus();
                break;

            case R.string.WM_SETTINGS_BACKUP:
                openBackupSettings();
                break;

            case R.string.WM_SETTINGS_FACEBOOK:
                requestFacebookAccount();
                break;

            default:
                break;
            }
        }
    };

    /**
     * List order here is display order: six image rows.
     */
    private List<OptionItem> getListGeneral() {
        List<OptionItem> itemsGeneral = new LinkedList<OptionItem>();
        itemsGeneral.add(new OptionItem(R.string.WM_SETTINGS_PERSONAL_INFO, R.drawable.ic_settings_personal_info, OptionItem.ViewType.LIST_ITEM_IMAGE));
        itemsGeneral.add(new OptionItem(R.string.WM_SETTINGS_MEASUREMENT, R.drawable.ic_settings_measurement_system, OptionItem.ViewType.LIST_ITEM_IMAGE));
        itemsGeneral.add(new OptionItem(R.string.WM_SETTINGS_VOICE_FEEDBACK, R.drawable.ic_settings_voice_feedback, OptionItem.ViewType.LIST_ITEM_IMAGE));
        itemsGeneral.add(new OptionItem(R.string.WM_SETTINGS_ITEM_HEARTBEAT, R.drawable.ic_settings_heartbeat, OptionItem.ViewType.LIST_ITEM_IMAGE));
        itemsGeneral.add(new OptionItem(R.string.WM_SETTINGS_BACKUP, R.drawable.ic_settings_backup, OptionItem.ViewType.LIST_ITEM_IMAGE));
        itemsGeneral.add(new OptionItem(R.string.WM_SETTINGS_FACEBOOK, R.drawable.ic_settings_facebook, OptionItem.ViewType.LIST_ITEM_IMAGE));

        return itemsGeneral;
    }

    /**
     * Three training rows, shown in this order.
     */
    private List<OptionItem> getListTraining() {
        List<OptionItem> itemsTraining = new LinkedList<OptionItem>();
        itemsTraining.add(new OptionItem(R.string.WM_SETTINGS_ITEM_TRAINING_COUNTDOWN, R.drawable.ic_settings_training_countdown, OptionItem.ViewType.LIST_ITEM_IMAGE));
        itemsTraining.add(new OptionItem(R.string.WM_SETTINGS_TRAINING_AUTOPAUSE, R.drawable.ic_settings_auto_pause, OptionItem.ViewType.LIST_ITEM_IMAGE));
        itemsTraining.add(new OptionItem(R.string.WM_SETTINGS_ALARM_00, R.drawable.ic_settings_schedule_step_counter, OptionItem.ViewType.LIST_ITEM_IMAGE));

        return itemsTraining;
    }

    /**
     * A single row, shown only when the other container is made visible.
     */
    private List<OptionItem> getListOther() {
        List<OptionItem> itemsTraining = new LinkedList<OptionItem>();
        itemsTraining.add(new OptionItem(R.string.WM_SETTINGS_ITEM_DRINK_WATER_OPTIONS, R.drawable.ic_drawer_water_drink, OptionItem.ViewType.LIST_ITEM_IMAGE));

        return itemsTraining;
    }

    /**
     * Resume sets up the receiver and refreshes rows whose values may have changed while another
     * screen was in front, including the return from LoginHelperActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered on every pause, so broadcasts arrive only
        // while the screen is in the foreground.
        registerReceiver();

        // Refresh calls come before notifyDataSetChanged so the redraw uses the new values.
        mAdapterGeneral.updateOtherFields();
        mAdapterGeneral.updateFacebookStatus();
        mAdapterGeneral.notifyDataSetChanged();

        // Checked on every resume.
        TtsUtils.checkTTSInstallation();
    }

    /**
     * Stops any running sensor search before leaving, then removes the receiver registered in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        HeartSensorHelper sensorHelper = ApplicationData.getHeartSensorHelper();
        // Only an ongoing discovery is cancelled; an established connection is left alone.
        if (sensorHelper.isDiscovering()) {
            sensorHelper.cancelConnection();
        }
        // Matches the registration in onResume; the lifecycle pairs every pause with a prior
        // resume.
        getActivity().unregisterReceiver(mReceiver);

    }

    /**
     * Handles two kinds of broadcast: Bluetooth state changes, which resume a pending sensor
     * search, and the app's sensor actions, which refresh the sensor row.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields -1, which never equals STATE_ON.
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        -1);
                // Acts only when the connect dialog set the flag; other STATE_ON changes are
                // ignored.
                if (state == BluetoothAdapter.STATE_ON && mWaitingForBluetooth) {
                    // Cleared before handleSensorStatus so a repeated STATE_ON broadcast cannot
                    // start a second search.
                    mWaitingForBluetooth = false;
                    handleSensorStatus();
                }
            } else {
                // Only the not-supported action shows a toast; every app sensor action falls
                // through to the row refresh.
                if ("com.velnenor.androidapp.walkmate.action.NOTIFY_DEVICE_NOT_SUPPORTED".equals(intent.getAction())) {
                    Toast.makeText(getActivity(),
                            R.string.WM_TOAST_SELECTED_NOT_SUPPORTED,
                            Toast.LENGTH_LONG).show();
                }
                mAdapterGeneral.updateSensorField();
                mAdapterGeneral.notifyDataSetChanged();
            }
        }
    };

    /**
     * Listens for six app sensor actions plus the platform Bluetooth state change.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_HEART_UNABLE_TO_CONNECT");
        intentFilter
                .addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED");
        intentFilter
                .addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED");
        intentFilter
                .addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_DEVICE_NOT_SUPPORTED");
        intentFilter
                .addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SEARCHING");
        intentFilter
                .addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_SEARCH_FINISHED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the activity, which is also where onPause unregisters it.
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Each open method builds a new sub-settings fragment and hands it on only while the fragment
     * is attached.
     */
    private void openPersonalSettings() {
        PersonalSettingsFragment frag = new PersonalSettingsFragment();
        if (getActivity() != null) {
            replaceFragment(getActivity().getFragmentManager(), frag);
        }
    }

    /**
     * Same guard as openPersonalSettings.
     */
    private void openBackupSettings() {
        BackupSettingsFragment frag = new BackupSettingsFragment();
        if (getActivity() != null) {
            replaceFragment(getActivity().getFragmentManager(), frag);
        }
    }

    /**
     * Same guard as openPersonalSettings.
     */
    private void openFeedbackSettings() {
        FeedbackSettingsFragment frag = new FeedbackSettingsFragment();
        if (getActivity() != null) {
            replaceFragment(getActivity().getFragmentManager(), frag);
        }
    }

    /**
     * Reached from both the training and the general listener.
     */
    private void openAlarmSettings() {
        AlarmSettingsFragment frag = new AlarmSettingsFragment();
        if (getActivity() != null) {
            replaceFragment(getActivity().getFragmentManager(), frag);
        }
    }

    /**
     * Reached only from the other list.
     */
    private void openDrinkWaterSettings() {
        WaterSettingsFragment frag = new WaterSettingsFragment();
        if (getActivity() != null) {
            replaceFragment(getActivity().getFragmentManager(), frag);
        }
    }

    /**
     * Bluetooth on and idle starts a search; connected asks to disconnect; already searching
     * cancels the search; Bluetooth off asks to enable it.
     */
    private void handleSensorStatus() {
        HeartSensorHelper sensorHelper = ApplicationData.getHeartSensorHelper();
        if (sensorHelper.isBluetoothEnabled()) {
            // This branch requires both idle checks; if the helper were connected and discovering
            // at once, the disconnect dialog would win.
            if (!sensorHelper.isConnectedToDevice() && !sensorHelper.isDiscovering()) {
                // Requires the host activity to be a support FragmentActivity, or the cast fails.
                sensorHelper.searchForDevices((FragmentActivity) getActivity());
                // Refreshes the row so it reflects the search just started.
                mAdapterGeneral.updateSensorField();
                mAdapterGeneral.notifyDataSetChanged();
            } else if (sensorHelper.isConnectedToDevice()) {
                showHBDisconnectDialog();
            } else if (sensorHelper.isDiscovering()) {
                sensorHelper.cancelConnection();
            }
        } else {
            // The receiver picks up from here once Bluetooth reports STATE_ON.
            showHBConnectDialog();
        }
    }

    /**
     * Shows a yes/no dialog that logs in or out depending on the session state.
     */
    private void requestFacebookAccount() {
        // No dialog is shown if canAddDialog refuses for the tags in mDialogs.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            final BasicDialogFragment dialog = new BasicDialogFragment();
            // The text is chosen by the session state when the dialog is shown.
            if (FacebookUtils.hasActiveSession()) {
                dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_FACEBOOK_LOGOUT);
                dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_LOGOUT_FACEBOOK_00);
            } else {
                dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_FACEBOOK_LOGIN);
                dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_LOGIN_FACEBOOK_00);
            }

            // Declining still refreshes the Facebook row.
            dialog.setNegativeButton(
                    R.string.WM_BUTTON_NO,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAdapterGeneral.updateFacebookStatus();
                            mAdapterGeneral.notifyDataSetChanged();
                        }
                    });

            dialog.setPositiveButton(
                    R.string.WM_BUTTON_YES,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-read at click time, since the session may have changed while the
                            // dialog was open.
                            final boolean hasActiveSession = FacebookUtils.hasActiveSession();

                            if (!hasActiveSession) {
                                // startActivityForResult needs an attached fragment, so the launch
                                // is skipped while detached or being removed.
                                if (getActivity() != null && !isRemoving()) {
                                    Intent intent = new Intent(getActivity()
                                            .getApplicationContext(),
                                            LoginHelperActivity.class);
                                    // If LoginHelperActivity is already in the task, activities
                                    // above it are cleared and it is brought forward.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivityForResult(intent, LOGIN_REQUEST);
                                }
                            } else {
                                // Logout is immediate, so the row is refreshed right here.
                                FacebookUtils.doLogout();
                                mAdapterGeneral.updateFacebookStatus();
                                mAdapterGeneral.notifyDataSetChanged();
                            }
                        }
                    });

            dialog.show(getFragmentManager(), DIALOG_FACEBOOK);
        }
    }

    /**
     * Delegates to MainActivity.replaceFragment with false; under any other host activity nothing
     * happens.
     */
    private void replaceFragment(FragmentManager fragMan, Fragment frag) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(fragMan, frag, false);
        }
    }

    /**
     * Shows the distance-unit choice with the stored unit preselected.
     */
    private void showMeasurementSystemDialog() {
        // No dialog is shown if canAddDialog refuses for the tags in mDialogs.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setOptionsArrayResId(R.array.measuremente_system_types_array);
            dialog.setDeactiveChoiceButtons(true);

            int selection = ApplicationData.getPreferences().getDistanceUnit();

            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_MEASURE_SYSTEM);

            // Stored unit 0 preselects the first option; any other value, for example 2,
            // preselects the second.
            dialog.setSelectedOption(selection == 0 ? 0 : 1);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getMeasurementListener());
            dialog.show(getFragmentManager(), DIALOG_MEASURE_SYSTEM);
        }
    }

    /**
     * Saves the unit, broadcasts it, then refreshes the measurement rows.
     */
    private DialogInterface.OnClickListener getMeasurementListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationData.setPreferencesChanged(true);
                // Any selection other than 0 is stored as 1.
                ApplicationData.getPreferences().setMeasureSystem(which == 0 ? 0 : 1);
                // A running training refreshes its distance unit from this broadcast.
                Intent notifyOptionsChanged = new Intent("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
                // Read back after setMeasureSystem, so the extra carries the unit as stored.
                notifyOptionsChanged.putExtra("distance_unit", ApplicationData.getPreferences().getDistanceUnit());
                ApplicationData.getAppContext().sendBroadcast(notifyOptionsChanged);
                // Recompute before redraw, as in the other listeners.
                mAdapterGeneral.updateMeasureFields();
                mAdapterGeneral.notifyDataSetChanged();
            }
        };
    }

    /**
     * Asks before dropping the sensor connection; shown only if Bluetooth is on or a device is
     * connected.
     */
    private void showHBDisconnectDialog() {
        // No dialog is shown if canAddDialog refuses for the tags in mDialogs.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            HeartSensorHelper btHelper = ApplicationData.getHeartSensorHelper();
            if (btHelper.isBluetoothEnabled() || btHelper.isConnectedToDevice()) {
                BasicDialogFragment dialog = new BasicDialogFragment();
                dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_HEARTBEAT_SENSOR);
                dialog.setCustomMessage(R.string.WM_MSG_DISCONNECT_FROM_SENSOR);
                dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveDisconnectListener());
                // The no button gets no listener.
                dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
                dialog.show(getFragmentManager(), DIALOG_DISCONNECT_HB);
            }
        }
    }

    /**
     * A fresh listener each call, so restoreListeners can reattach one bound to this instance.
     */
    private DialogInterface.OnClickListener getPositiveDisconnectListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the sensor connection when the user confirms the disconnect.
                ApplicationData.getHeartSensorHelper().cancelConnection();
                // Clears the flag so a later STATE_ON broadcast does not start a search.
                mWaitingForBluetooth = false;
            }
        };
    }

    /**
     * Offers to turn Bluetooth on; reads the platform adapter directly instead of
     * HeartSensorHelper.
     */
    private void showHBConnectDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // Shown only when the adapter is neither on nor discovering.
            if (!btAdapter.isEnabled() && !btAdapter.isDiscovering()) {
                BasicDialogFragment dialog = new BasicDialogFragment();
                dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_HEARTBEAT_SENSOR);
                dialog.setCustomMessage(R.string.WM_MSG_ENABLE_BLUETOOTH_REQUEST);
                dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConnectListener());
                dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
                dialog.show(getFragmentManager(), DIALOG_CONNECT_HB);
            }
        }
    }

    private DialogInterface.OnClickListener getPositiveConnectListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Records that the heart-rate sensor is wanted before Bluetooth comes up.
                ApplicationData.getPreferences().setHeartBeatStatus(true);
                // enable() returns before the adapter is on; the later ACTION_STATE_CHANGED
                // broadcast reports STATE_ON.
                BluetoothAdapter.getDefaultAdapter().enable();
                // Tells the receiver to resume handleSensorStatus when that broadcast arrives.
                mWaitingForBluetooth = true;
            }
        };
    }

    /**
     * Reattaches listeners bound to this fragment instance to a dialog that survived recreation,
     * checking the measurement, connect, disconnect, countdown and auto-pause tags in that order.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getActivity().getFragmentManager();

        // The checks stop at the first tag found.
        ChoiceDialogFragment choiceDialog = (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_MEASURE_SYSTEM);
        if (choiceDialog != null) {
            choiceDialog.setPositiveButton(R.string.WM_BUTTON_OK, getMeasurementListener());
        } else {
            // Reached only when no measurement dialog is present.
            BasicDialogFragment basicDialog = (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_CONNECT_HB);
            if (basicDialog != null) {
                basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConnectListener());
                basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            } else {
                // Reached only when neither of the dialogs above is present.
                basicDialog = (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_DISCONNECT_HB);
                if (basicDialog != null) {
                    basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveDisconnectListener());
                    basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
                } else {
                    // Reached only when no heart-sensor dialog is present.
                    ChoiceDialogFragment dialog = (ChoiceDialogFragment) fragMan
                            .findFragmentByTag(DIALOG_START_TRAINING_COUNTDOWN);
                    if (dialog != null) {
                        // The countdown dialog also gets its labels back through
                        // SettingsUtils.valuesWithUnit.
                        dialog.setArrayValues(SettingsUtils.valuesWithUnit());
                        dialog.setPositiveButton(R.string.WM_BUTTON_OK, getCountDownListener());
                    } else {
                        // Last check in the chain.
                        dialog = (ChoiceDialogFragment) fragMan
                                .findFragmentByTag(DIALOG_TRAINING_AUTOPAUSE);
                        if (dialog != null) {
                            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getAutoPauseListener());
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on a back press.
     */
    @Override
    public Fragment onBackPressed() {
        // A new instance on every back press.
        return new ClassicFragment();
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The parent's teardown runs before the dialogs are dismissed.
        super.onDestroyView();
        // Dismiss any dialogs of this screen that may still be showing.
        FragmentManager fragMan = getFragmentManager();

        // Walks the same tag list that canAddDialog checks, so a new dialog tag must also go into
        // mDialogs to be dismissed here.
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }
}
