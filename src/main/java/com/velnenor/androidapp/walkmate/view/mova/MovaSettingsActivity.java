/*
 * Runs a settings screen that turns a reminder service on or off and chooses between reminding all
 * day or only between a start and a stop time. The switch state and the all-day choice are saved
 * in ApplicationData preferences and read back when the screen is built. Turning the switch on
 * starts MovaService and schedules alarms through MovaAlarmCreator. The other branch stops the
 * service and cancels the alarms. Tapping the start or stop row opens a time picker that begins at
 * the stored value. The picked time is saved as an "hour:minute" string unless it equals the other
 * end of the window.
 */
package com.velnenor.androidapp.walkmate.view.mova;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.TimePickerDialogFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Provides settings for the Mova
 */
public class MovaSettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private static MovaService mService;

    /**
     * One alarm creator shared by every instance of this activity. onCheckedChanged uses it both
     * to set and to cancel alarms with the application context.
     */
    private static MovaAlarmCreator mAlarmCreator = new MovaAlarmCreator();

    private SwitchCompat mMovaSwitch = null;
    private TextView mMovaTextSwitch = null;
    private ImageView mSettingImage;
    private TextView mOnOffText;
    private RadioGroup mRadioSettings;
    private RadioButton mRadioAllDay, mRadioBetween;
    private TextView mStartAt, mStopAt, mTimeStart, mTimeStop;
    private View mStartHolder, mStopHolder;
    private Toolbar mToolbarContainer;
    private boolean mAlarmUp = false;

    private static final String DIALOG_MOVA_START_SETTING = "dialog_mova_start_setting";
    private static final String DIALOG_MOVA_STOP_SETTING = "dialog_mova_start_setting";

    /**
     * Holds the toast from the last same-time error. Each new error passes it into
     * UIUtils.showToast and stores the toast that call returns.
     */
    private static Toast sMessageErrorToast;

    private String mSettingsScreen;
    /**
     * Tags passed to BasicDialogFragment.canAddDialog. A time picker is shown only when that call
     * returns true.
     */
    private String[] mDialogs = new String[] {
            DIALOG_MOVA_START_SETTING, DIALOG_MOVA_START_SETTING
    };

    /**
     * Lets the anonymous time-set listeners store the toast returned by UIUtils.showToast in the
     * static field.
     */
    private static void setsMessageErrorToast(final Toast sMessageErrorToast) {
        MovaSettingsActivity.sMessageErrorToast = sMessageErrorToast;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_mova_settings_fragment);
        initializeViews();

        ThemeUtils.changeStatusBarColor(R.color.mova_ready_statusbar, this);
        // Tints the toolbar for this screen. onDestroy sets it back to the default toolbar colour.
        mToolbarContainer.setBackgroundColor(getResources().getColor(R.color.mova_ready_background));

        updateViews();
        updateScheduleFields();
        UIUtils.setToolbarTitle(this, R.string.WM_MOVA_NAME);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mToolbarContainer.setBackgroundColor(getResources().getColor(R.color.color_toolbar));
    }

    private void initializeViews() {
        mMovaSwitch = (SwitchCompat)findViewById(R.id.mova_switch);
        mSettingImage = (ImageView)findViewById(R.id.setting_img);
        mOnOffText = (TextView)findViewById(R.id.mova_status_switch);
        mRadioSettings = (RadioGroup)findViewById(R.id.mova_radio_settings);
        mRadioAllDay = (RadioButton)findViewById(R.id.radio_allday);
        mRadioBetween = (RadioButton)findViewById(R.id.radio_between);
        mStartAt = (TextView)findViewById(R.id.text_start_at);
        mStopAt = (TextView)findViewById(R.id.text_stop_at);
        mTimeStart = (TextView)findViewById(R.id.mova_start_time);
        mTimeStop = (TextView)findViewById(R.id.mova_stop_time);
        mStartHolder = findViewById(R.id.start_holder);
        mStopHolder = findViewById(R.id.stop_holder);
        mToolbarContainer = (Toolbar)findViewById(R.id.toolbar);

        // The radio listener is attached before updateViews checks a button. Restoring the saved
        // choice therefore also runs the listener, which writes the same all-day value back.
        mRadioSettings.setOnCheckedChangeListener(setRadioChangeListener);

        mStartHolder.setOnClickListener(startClickListener);
        mStopHolder.setOnClickListener(stopClickListener);

        // The listener is detached while the stored state is applied. This keeps setChecked from
        // reaching onCheckedChanged, which would start the service, touch alarms and show a toast.
        // The listener is attached again right after.
        mMovaSwitch.setOnCheckedChangeListener(null);
        mMovaSwitch.setChecked(ApplicationData.getPreferences().isMovaSwitchStatus());
        mMovaSwitch.setOnCheckedChangeListener(MovaSettingsActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single how-to item to the MOVA menu group. Returning true lets the menu be
        // displayed.
        menu.add(Constants.MENU_GROUP_MOVA, Constants.MENU_ITEM_MOVA_HOW_TO, 0, getString(R.string.WM_MENU_ITEM_HOW_TO));
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getFragmentManager();
        boolean handled = false;

        // The how-to item is reported as handled. Every other item id returns false.
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_MOVA_HOW_TO:
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.LOGI("MOVA", "SWITCH: " + isChecked);
        if (isChecked && !MovaService.isMovaRunning()) {

            setEnableDisableViews(true);

            // MovaService is started only when PedometerService says its standard mode is not
            // running.
            if (!PedometerService.isStandardRunning()) {
                Intent intent = new Intent(ApplicationData.getAppContext(), MovaService.class);
                getApplicationContext().startService(intent);
            }

            // Alarms are set only while the isMovaUp preference is false.
            if (!ApplicationData.getPreferences().isMovaUp()) {
                mAlarmCreator.setAlarms(ApplicationData.getAppContext());
            }

            mOnOffText.setText(getString(R.string.WM_CLASSIC_STEPS_ON));

            // The image and the start/stop rows follow the radio that is currently checked. If
            // neither radio is checked, both stay as they were.
            if (mRadioSettings.getCheckedRadioButtonId() == (R.id.radio_allday)) {
                mSettingImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.mova_remind_on_all_day));
                enableRemindBetween(false);
            } else if (mRadioSettings.getCheckedRadioButtonId() == (R.id.radio_between)) {
                mSettingImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.mova_remind_on_schedule));
                enableRemindBetween(true);
            }
            // Saved so that initializeViews shows the switch in this state the next time the
            // screen is created.
            ApplicationData.getPreferences().setMovaSwitchStatus(true);
            Toast.makeText(ApplicationData.getAppContext(), getResources().getString(
                    R.string.WM_MOVA_TOAST_READY_TEXT), Toast.LENGTH_LONG).show();

        } else {

            // Else branch: shows the off image and text, greys out all controls, stops
            // MovaService, cancels alarms and saves the switch as off.
            mSettingImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.mova_remind_off));
            mOnOffText.setText(getString(R.string.WM_CLASSIC_STEPS_OFF));
            setEnableDisableViews(false);
            getApplicationContext().stopService(new Intent(ApplicationData.getAppContext(),
                    MovaService.class));
            mAlarmCreator.cancelAlarms(ApplicationData.getAppContext());

            ApplicationData.getPreferences().setMovaSwitchStatus(false);
        }

    }

    /**
     * true enables both radio buttons and turns the four time labels black with clickable rows.
     * false disables the radios, greys the labels and makes both rows unclickable, so no picker
     * can be opened.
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

    /**
     * Saves the all-day flag whenever the selected radio changes. Choosing all day greys out and
     * locks the start/stop rows, while choosing between unlocks them. Any other id is ignored.
     */
    private RadioGroup.OnCheckedChangeListener setRadioChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            switch (id) {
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
     * Builds the start picker from the stored start Date. For example, a stored 9:30 becomes the
     * arguments hour_of_day 9 and minute 30. dialog_type_start_stop is 0 here and 1 in
     * showStopMovaDialog. A picked time goes to getStartScheduleListener.
     */
    private void showStartMovaDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
            Calendar cal = new GregorianCalendar();
            cal.setTime(SettingsUtils.getStartMovaValue());
            dialog.addArgument("hour_of_day",
                    cal.get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            dialog.addArgument("dialog_type_start_stop", 0);
            dialog.addArgument("type", 0);
            dialog.setOnTimeSetListener(getStartScheduleListener());
            dialog.setOnCancelListener(cancelTimePicker());

            dialog.show(getFragmentManager(), DIALOG_MOVA_START_SETTING);
        }
    }

    /**
     * Same as showStartMovaDialog, but it seeds the picker from the stored stop value, sets
     * dialog_type_start_stop to 1 and uses getStopScheduleListener.
     */
    private void showStopMovaDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
            Calendar cal = new GregorianCalendar();
            cal.setTime(SettingsUtils.getStopMovaValue());
            dialog.addArgument("hour_of_day",
                    cal.get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            dialog.addArgument("dialog_type_start_stop", 1);
            dialog.addArgument("type", 0);
            dialog.setOnTimeSetListener(getStopScheduleListener());
            dialog.setOnCancelListener(cancelTimePicker());

            dialog.show(getFragmentManager(), DIALOG_MOVA_START_SETTING);
        }
    }

    /**
     * Returns a listener that only dismisses the picker when it is cancelled, so no setting
     * changes.
     */
    private DialogInterface.OnCancelListener cancelTimePicker() {
        return new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };
    }

    private TimePickerDialog.OnTimeSetListener getStartScheduleListener() {

        return new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // The string is built without zero padding, so 8:05 becomes "8:5". That same form
                // is what gets stored.
                String newHourStart = hourOfDay + ":" + minute;

                // Checks the new start against the stored stop. When compareDates returns 0, the
                // same-time toast is shown and nothing is saved or displayed.
                if (SettingsUtils.compareDates(newHourStart, ApplicationData.getPreferences()
                        .getStopMovaValue()) == 0) {
                    setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext().getString(
                            R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast, true,
                            Toast.LENGTH_LONG));
                } else {
                    ApplicationData.getPreferences()
                            .setStartMovaValue(hourOfDay + ":" + minute);
                    // Only a saved time updates the label, formatted by
                    // DateTimeUtils.getTimeFormat.
                    mTimeStart.setText(DateTimeUtils.getTimeFormat(hourOfDay, minute));
                }
            }
        };
    }

    /**
     * Mirror of getStartScheduleListener: it compares the new stop with the stored start, and
     * either shows the same-time toast or saves and displays the stop.
     */
    private TimePickerDialog.OnTimeSetListener getStopScheduleListener() {

        return new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                String newHourStop = hourOfDay + ":" + minute;

                if (SettingsUtils.compareDates(newHourStop, ApplicationData.getPreferences()
                        .getStartMovaValue()) == 0) {
                    setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext().getString(
                            R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast, true,
                            Toast.LENGTH_LONG));
                } else {
                    // Stored in the same unpadded "hour:minute" form as the start, for example
                    // 17:0 for five o'clock.
                    ApplicationData.getPreferences().setStopMovaValue(hourOfDay + ":" + minute);
                    mTimeStop.setText(DateTimeUtils.getTimeFormat(hourOfDay, minute));
                }
            }
        };
    }

    /**
     * Applies the same colours and clickability to the start/stop rows as setEnableDisableViews.
     * It leaves the radio buttons alone, so the all-day/between choice can still be changed while
     * the rows are locked.
     */
    private void enableRemindBetween(boolean bool) {

        if (bool) {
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
     * Opens the start picker. Clicks reach it only while mStartHolder is clickable, which requires
     * the switch on and the between option chosen.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.LOGI("MOVA", "Start Alarm Dialog");
            showStartMovaDialog();
        }
    };

    /**
     * Opens the stop picker under the same clickability rule as startClickListener.
     */
    private View.OnClickListener stopClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.LOGI("MOVA", "Stop Alarm Dialog");
            showStopMovaDialog();
        }
    };

    private void updateScheduleFields() {
        // Passes the negation of the device's 24-hour clock setting to the SettingsUtils
        // formatters. A device on a 12-hour clock therefore passes true.
        boolean is24Hour = DateFormat.is24HourFormat(this);

        mTimeStart.setText(SettingsUtils.getStartMovaTime(!is24Hour));
        mTimeStop.setText(SettingsUtils.getStopMovaTime(!is24Hour));
    }

    private void updateViews() {

        // The radio is restored from preferences first, so the switch branch below reads the
        // restored choice through getCheckedRadioButtonId.
        if (ApplicationData.getPreferences().isStatusRemindAllDay()) {
            mRadioAllDay.setChecked(true);
        } else {
            mRadioBetween.setChecked(true);
        }

        // With the switch on, shows the on text and picks the image and row state from the radio.
        // With it off, shows the off image and disables the radios and both rows.
        if (mMovaSwitch.isChecked()) {

            mOnOffText.setText(getString(R.string.WM_CLASSIC_STEPS_ON));

            if (mRadioSettings.getCheckedRadioButtonId() == (R.id.radio_allday)) {
                mSettingImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.mova_remind_on_all_day));
                enableRemindBetween(false);
            } else if (mRadioSettings.getCheckedRadioButtonId() == (R.id.radio_between)) {
                mSettingImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.mova_remind_on_schedule));
                enableRemindBetween(true);
            }

        } else {
            mSettingImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.mova_remind_off));

            setEnableDisableViews(false);
        }
    }
}
