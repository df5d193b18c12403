/*
 * Shows and edits the on/off state and reminder schedule of the Mova feature, keeping a switch, a
 * radio group and two time rows in step with values kept in ApplicationData preferences.
 * onCreateView binds the widgets and attaches listeners, then onViewCreated fills them from stored
 * preferences; that order matters because both fill steps read fields that initializeViews
 * assigns. Turning the switch on starts MovaService when neither it nor the standard
 * PedometerService is running and sets alarms through a shared MovaAlarmCreator; turning it off
 * stops the service and cancels the alarms. The time pickers store a new start or stop time only
 * when it differs from the opposite bound. onBackPressed picks the next fragment from the screen
 * name stored at creation.
 */
package com.velnenor.androidapp.walkmate.view.mova;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.MovaService;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.TimePickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Serves as the switch's own check listener, and as a back-press handler that returns the fragment
 * to show next rather than acting on the back stack itself.
 */
public class MovaSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, OnBackPressedListener {

    /**
     * Fragment-manager tag under which the start picker is shown; the canAddDialog check in both
     * show methods is given mDialogs before a picker opens.
     */
    private static final String DIALOG_MOVA_START_SETTING = "dialog_mova_start_setting";

    private static final String DIALOG_MOVA_STOP_SETTING = "dialog_mova_start_setting";

    private static MovaService mService;

    /**
     * Static, so every instance of this fragment shares one creator; it is always called with the
     * application context, never with the activity.
     */
    private static MovaAlarmCreator mAlarmCreator = new MovaAlarmCreator();

    /**
     * Holds whatever UIUtils.showToast returned for the last invalid-time error, and is passed
     * back in on the next error.
     */
    private static Toast sMessageErrorToast;

    private SwitchCompat mMovaSwitch = null;

    private TextView mOnOffText, mTimeStart, mTimeStop, mStartAt, mStopAt;

    private View mStartHolder, mStopHolder;

    private RadioGroup mRadioSettings;

    private RadioButton mRadioAllDay, mRadioBetween;

    private ImageView mSettingImage;

    private boolean mAlarmUp = false;

    /**
     * Class name of the screen that opened this one; onBackPressed compares it against
     * SettingsFragment's class name.
     */
    private String mSettingsScreen;

    /**
     * Toolbar owned by the activity, looked up once and cached by getToolbarContainer.
     */
    private Toolbar mToolbarContainer;

    private String[] mDialogs = new String[] {
            DIALOG_MOVA_START_SETTING, DIALOG_MOVA_START_SETTING
    };

    private static void setsMessageErrorToast(Toast sMessageErrorToast) {
        MovaSettingsFragment.sMessageErrorToast = sMessageErrorToast;
    }

    /**
     * Takes the back-press target from the arguments and also writes it to preferences, so a later
     * creation without arguments still finds it. If arguments exist but lack the key, null is
     * stored and back leads to ClassicFragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The status bar is recoloured here, before any view exists; onDestroyView resets only the
        // toolbar colour, not this one.
        ThemeUtils.changeStatusBarColor(R.color.mova_ready_statusbar, getActivity());

        Bundle args = getArguments();
        if (args != null) {
            mSettingsScreen = args.getString("control_back_press");
            ApplicationData.getPreferences().setBackPressControlScreen(mSettingsScreen);
        } else {
            mSettingsScreen = ApplicationData.getPreferences().getBackPressControlScreen();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.LOGI("MOVA", "OnDestroy settings");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container nothing is inflated and every view field stays null.
        if (container == null) {
            return null;
        }

        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.layout_mova_settings_fragment, container, false);
        initializeViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_MOVA_NAME);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Change color of toolbar
        getToolbarContainer().setBackgroundColor(getResources().getColor(R.color.mova_ready_background));

        // updateViews must run after initializeViews has attached the radio listener. Checking a
        // radio button there fires that listener, which writes the same remind-all-day value back
        // and sets the image; updateViews then overrides the image when the switch is off.
        updateViews();
        updateScheduleFields();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The toolbar belongs to the activity and outlives this view, so its default colour is
        // restored here; the cached reference lets this work after the view is gone.
        getToolbarContainer().setBackgroundColor(getResources().getColor(R.color.color_toolbar));
    }

    private void initializeViews(View view) {
        mMovaSwitch = (SwitchCompat)view.findViewById(R.id.mova_switch);
        mSettingImage = (ImageView)view.findViewById(R.id.setting_img);
        mOnOffText = (TextView)view.findViewById(R.id.mova_status_switch);
        mRadioSettings = (RadioGroup)view.findViewById(R.id.mova_radio_settings);
        mRadioAllDay = (RadioButton)view.findViewById(R.id.radio_allday);
        mRadioBetween = (RadioButton)view.findViewById(R.id.radio_between);
        mStartAt = (TextView)view.findViewById(R.id.text_start_at);
        mStopAt = (TextView)view.findViewById(R.id.text_stop_at);
        mTimeStart = (TextView)view.findViewById(R.id.mova_start_time);
        mTimeStop = (TextView)view.findViewById(R.id.mova_stop_time);
        mStartHolder = view.findViewById(R.id.start_holder);
        mStopHolder = view.findViewById(R.id.stop_holder);

        mRadioSettings.setOnCheckedChangeListener(setRadioChangeListener);
        mStartHolder.setOnClickListener(startClickListener);
        mStopHolder.setOnClickListener(stopClickListener);

        // Detaching the listener keeps the stored state from running onCheckedChanged, which would
        // start the service, set alarms and show a toast every time the view is built.
        mMovaSwitch.setOnCheckedChangeListener(null); // Disable listener.
        mMovaSwitch.setChecked(ApplicationData.getPreferences().isMovaSwitchStatus());
        mMovaSwitch.setOnCheckedChangeListener(this);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is added in code rather than from a menu resource; its group and id constants
        // are the ones matched in onOptionsItemSelected.
        menu.add(Constants.MENU_GROUP_MOVA, Constants.MENU_ITEM_MOVA_HOW_TO, 0, getString(R.string.WM_MENU_ITEM_HOW_TO));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true for the how-to item even when the activity is not a MainActivity and no
     * fragment is shown; any other item returns false so the activity can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        FragmentManager fragMan = getActivity().getFragmentManager();
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_MOVA_HOW_TO:
                Fragment fragment = new MovaHowToFragment();
                if ((getActivity() instanceof MainActivity)) {
                    ((MainActivity)getActivity()).replaceFragment(fragMan, fragment, true);
                }
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        Logger.LOGI("MOVA", "SWITCH: " + isChecked);

        // The on path runs whenever the switch is checked. An unchecked switch takes the off path
        // below.
        if (isChecked) {

            setEnableDisableViews(true);

            // Starts the service only when no step counter is already running, so at most one of
            // the two services is started from here.
            if (!PedometerService.isStandardRunning() && !MovaService.isMovaRunning()) {
                Intent intent = new Intent(ApplicationData.getAppContext(), MovaService.class);
                getActivity().getApplicationContext().startService(intent);
            }

            // isMovaUp guards against setting the alarms again when preferences already mark them
            // as up.
            if (!ApplicationData.getPreferences().isMovaUp()) {
                mAlarmCreator.setAlarms(ApplicationData.getAppContext());
            }

            mOnOffText.setText(getString(R.string.WM_CLASSIC_STEPS_ON));

            // Image and time-row state follow the checked radio button. If neither is checked,
            // neither branch runs and the rows stay enabled from setEnableDisableViews(true).
            if (mRadioSettings.getCheckedRadioButtonId() == R.id.radio_allday) {
                mSettingImage.setImageDrawable(getResources().getDrawable(R.drawable.mova_remind_on_all_day));
                enableRemindBetween(false);
            } else if (mRadioSettings.getCheckedRadioButtonId() == R.id.radio_between) {
                mSettingImage.setImageDrawable(getResources().getDrawable(R.drawable.mova_remind_on_schedule));
                enableRemindBetween(true);
            }

            ApplicationData.getPreferences().setMovaSwitchStatus(true);

            Toast.makeText(ApplicationData.getAppContext(),
                    getResources().getString(R.string.WM_MOVA_TOAST_READY_TEXT), Toast.LENGTH_LONG)
                    .show();

        } else {
            // The off path disables the radios and time rows before stopping the service and
            // cancelling alarms, and only then stores the off state.
            mSettingImage.setImageDrawable(getResources().getDrawable(R.drawable.mova_remind_off));
            mOnOffText.setText(getString(R.string.WM_CLASSIC_STEPS_OFF));

            setEnableDisableViews(false);

            getActivity().getApplicationContext().stopService(new Intent(ApplicationData.getAppContext(),
                    MovaService.class));

            /*
             * set alarm OFF
             */
            mAlarmCreator.cancelAlarms(ApplicationData.getAppContext());
            ApplicationData.getPreferences().setMovaSwitchStatus(false);
        }
    }

    /**
     * Lazy lookup; requires an attached activity on the first call, which onViewCreated satisfies.
     */
    protected Toolbar getToolbarContainer() {
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar)getActivity().findViewById(R.id.toolbar);
        }
        return mToolbarContainer;
    }

    /**
     * Same colour and clickability changes as enableRemindBetween, plus enabling or disabling both
     * radio buttons; enableRemindBetween never touches the radios.
     */
    private void setEnableDisableViews(boolean bool) {
        if (bool) {
            mRadioAllDay.setEnabled(true);
            mRadioBetween.setEnabled(true);
            mStartAt.setTextColor(getResources().getColor(R.color.black));
            mStopAt.setTextColor(getResources().getColor(R.color.black));
            mTimeStart.setTextColor(getResources().getColor(R.color.black));
            mTimeStop.setTextColor(getResources().getColor(R.color.black));
            mStartHolder.setClickable(true);
            mStopHolder.setClickable(true);
        } else {
            mRadioAllDay.setEnabled(false);
            mRadioBetween.setEnabled(false);
            mStartAt.setTextColor(getResources().getColor(R.color.disabled_tile_text));
            mStopAt.setTextColor(getResources().getColor(R.color.disabled_tile_text));
            mTimeStart.setTextColor(getResources().getColor(R.color.disabled_tile_text));
            mTimeStop.setTextColor(getResources().getColor(R.color.disabled_tile_text));
            mStartHolder.setClickable(false);
            mStopHolder.setClickable(false);
        }
    }

    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.LOGI("MOVA", "Start Alarm Dialog");
            showStartMovaDialog();
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.LOGI("MOVA", "Stop Alarm Dialog");
            showStopMovaDialog();
        }
    };

    /**
     * Persists the choice at once on every change, including changes made in code by updateViews.
     * The switch itself is not checked here; while it is off the radios are disabled, so only code
     * changes reach this.
     */
    private RadioGroup.OnCheckedChangeListener setRadioChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Example: choosing between stores remind-all-day as false and makes the start and
            // stop rows black and clickable; choosing all day greys them and blocks taps.
            switch (checkedId) {
                case R.id.radio_allday:
                    mSettingImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.mova_remind_on_all_day));
                    ApplicationData.getPreferences().setStatusRemindAllDay(true);
                    enableRemindBetween(false);
                    Logger.LOGI("MOVA", " REMIND ALL DAY");
                    break;
                case R.id.radio_between:
                    mSettingImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.mova_remind_on_schedule));
                    ApplicationData.getPreferences().setStatusRemindAllDay(false);
                    enableRemindBetween(true);
                    Logger.LOGI("MOVA", " REMIND BETWEEN");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Seeds the picker from the stored start time. dialog_type_start_stop is 0 here and 1 in the
     * stop dialog, and "type" is 0 in both.
     */
    private void showStartMovaDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
            Calendar cal = new GregorianCalendar();

            // HOUR_OF_DAY is 0 to 23, so a stored 9:30 PM reaches the picker as hour 21, minute
            // 30.
            cal.setTime(SettingsUtils.getStartMovaValue());

            dialog.addArgument("hour_of_day", cal.get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            dialog.addArgument("dialog_type_start_stop", 0);
            dialog.addArgument("type", 0);

            dialog.setOnTimeSetListener(getStartScheduleListener());
            dialog.setOnCancelListener(cancelTimePicker());
            dialog.show(getFragmentManager(), DIALOG_MOVA_START_SETTING);
        }
    }

    private void showStopMovaDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
            Calendar cal = new GregorianCalendar();

            cal.setTime(SettingsUtils.getStopMovaValue());

            dialog.addArgument("hour_of_day", cal.get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            dialog.addArgument("dialog_type_start_stop", 1);
            dialog.addArgument("type", 0);

            dialog.setOnTimeSetListener(getStopScheduleListener());
            dialog.setOnCancelListener(cancelTimePicker());
            dialog.show(getFragmentManager(), DIALOG_MOVA_STOP_SETTING);
        }
    }

    /**
     * Each call builds a new listener that just dismisses the dialog on cancel, leaving the stored
     * times unchanged.
     */
    private DialogInterface.OnCancelListener cancelTimePicker() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
            }
        };
    }

    private TimePickerDialog.OnTimeSetListener getStartScheduleListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The string has no zero padding, so 9:05 becomes "9:5"; this same form is what
                // gets stored below. Only an exact match with the stop time, as judged by
                // compareDates, is rejected: a start after the stop is accepted.
                String newHourStart = hourOfDay + ":" + minute;
                if (SettingsUtils.compareDates(newHourStart, ApplicationData.getPreferences()
                        .getStopMovaValue()) == 0) {
                    // On a match nothing is stored and the row keeps its old text; the returned
                    // toast replaces the static one for the next error.
                    setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext().getString(
                            R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast, true, Toast.LENGTH_LONG));
                } else {
                    ApplicationData.getPreferences().setStartMovaValue(hourOfDay + ":" + minute);
                    // The row is updated straight from the picked hour and minute, without going
                    // back through preferences.
                    mTimeStart.setText(DateTimeUtils.getTimeFormat(hourOfDay, minute));
                }
            }
        };
    }

    private TimePickerDialog.OnTimeSetListener getStopScheduleListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Mirror of the start listener: "h:m" without padding, compared against the stored
                // start time, rejected only when compareDates reports them equal.
                String newHourStop = hourOfDay + ":" + minute;
                if (SettingsUtils.compareDates(newHourStop, ApplicationData.getPreferences().getStartMovaValue()) == 0) {
                    setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext().getString(
                            R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast, true, Toast.LENGTH_LONG));
                } else {
                    ApplicationData.getPreferences().setStopMovaValue(hourOfDay + ":" + minute);
                    mTimeStop.setText(DateTimeUtils.getTimeFormat(hourOfDay, minute));
                }
            }
        };
    }

    /**
     * Only the start and stop rows change; the radio buttons keep their enabled state.
     */
    private void enableRemindBetween(boolean val) {
        if (val) {
            mStartAt.setTextColor(getResources().getColor(R.color.black));
            mStopAt.setTextColor(getResources().getColor(R.color.black));
            mTimeStart.setTextColor(getResources().getColor(R.color.black));
            mTimeStop.setTextColor(getResources().getColor(R.color.black));
            mStartHolder.setClickable(true);
            mStopHolder.setClickable(true);
        } else {
            mStartAt.setTextColor(getResources().getColor(R.color.disabled_tile_text));
            mStopAt.setTextColor(getResources().getColor(R.color.disabled_tile_text));
            mTimeStart.setTextColor(getResources().getColor(R.color.disabled_tile_text));
            mTimeStop.setTextColor(getResources().getColor(R.color.disabled_tile_text));
            mStartHolder.setClickable(false);
            mStopHolder.setClickable(false);
        }
    }

    /**
     * Goes to SettingsFragment only when that class opened this screen; in every other case, a
     * null stored name included, ClassicFragment is returned.
     */
    @Override
    public Fragment onBackPressed() {

        Fragment fragment;
        if (new SettingsFragment().getClass().getName().equals(mSettingsScreen)) {
            // Clearing the stored name means a later opening without arguments reads null and goes
            // back to ClassicFragment instead.
            ApplicationData.getPreferences().setBackPressControlScreen(null);
            fragment = new SettingsFragment();
        } else {
            fragment = new ClassicFragment();
        }
        return fragment;
    }

    private void updateScheduleFields() {

        // Follows the device's 12/24-hour setting each time the view is created; the value passed
        // on is its inverse.
        boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        mTimeStart.setText(SettingsUtils.getStartMovaTime(!is24Hour));
        mTimeStop.setText(SettingsUtils.getStopMovaTime(!is24Hour));
    }

    private void updateViews() {

        // Restores the radio choice from preferences; as the two buttons share a group, checking
        // one unchecks the other.
        if (ApplicationData.getPreferences().isStatusRemindAllDay()) {
            mRadioAllDay.setChecked(true);
        } else {
            mRadioBetween.setChecked(true);
        }

        // The switch was already set from preferences in initializeViews, so this branch mirrors
        // the stored on/off state. It repeats the drawing from onCheckedChanged without starting
        // services or setting alarms.
        if (mMovaSwitch.isChecked()) {
            mOnOffText.setText(getString(R.string.WM_CLASSIC_STEPS_ON));
            if (mRadioSettings.getCheckedRadioButtonId() == R.id.radio_allday) {
                mSettingImage.setImageDrawable(getResources().getDrawable(R.drawable.mova_remind_on_all_day));
                enableRemindBetween(false);
            } else if (mRadioSettings.getCheckedRadioButtonId() == R.id.radio_between) {
                mSettingImage.setImageDrawable(getResources().getDrawable(R.drawable.mova_remind_on_schedule));
                enableRemindBetween(true);
            }
        } else {
            // The off state greys and disables every schedule control regardless of which radio
            // button was restored.
            mSettingImage.setImageDrawable(getResources().getDrawable(R.drawable.mova_remind_off));
            setEnableDisableViews(false);
        }
    }
}
