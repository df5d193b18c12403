/*
 * Shows and edits the counter's schedule: a start time, a stop time, their on/off switches and the
 * set of week days, all stored through ApplicationData's preferences. onCreate wires the views,
 * draws the saved values and reattaches the callbacks of dialogs that are still shown. Taps open a
 * time picker or a multi-choice day dialog, each shown under a tag listed in mDialogs. A picked
 * time is checked against the other saved time before it is stored and passed to CounterSchedule,
 * and a day change may cancel pending alarms and reload the schedule. Error messages share one
 * static Toast slot.
 */
package com.velnenor.androidapp.walkmate.view.settings.alarm;

import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.receiver.CounterSchedule;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.TimePickerDialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Settings Activity for the counter's scheduled start and stop times and week days.
 */
public class AlarmSettingsActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Tag for the day chooser dialog. Together with the two time-picker tags it is listed in
     * mDialogs, which canAddDialog and onDetachedFromWindow both walk.
     */
    private static final String DIALOG_DUI_OPTIONS_CHOOSER = "dialog_days_schedule";

    private static final String DIALOG_START_SCHEDULE = "dialog_start_schedule";

    private static final String DIALOG_STOP_SCHEDULE = "dialog_stop_schedule";

    /**
     * Holds the "control_back_press" extra, or the copy kept in preferences when the activity is
     * started without extras.
     */
    private String mControlScreenBackPress;

    /**
     * Holds every tag a dialog of this screen is shown under. showing a new dialog is gated on all
     * of them, and all of them are dismissed on detach.
     */
    private String[] mDialogs = {
            DIALOG_DUI_OPTIONS_CHOOSER, DIALOG_START_SCHEDULE, DIALOG_STOP_SCHEDULE
    };

    /**
     * Static, so one Toast slot is shared across instances. Several branches store the Toast
     * returned by UIUtils.showToast back here and pass it in on the next call.
     */
    private static Toast sMessageErrorToast;

    private TextView mStartTime;

    private TextView mStopTime;

    private TextView mScheduledDays;

    private SwitchCompat mStartToggle;

    private SwitchCompat mStopToggle;

    private Toolbar mToolbarContainer;

    private static void setsMessageErrorToast(Toast sMessageErrorToast) {
        AlarmSettingsActivity.sMessageErrorToast = sMessageErrorToast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);
        this.setContentView(R.layout.layout_settings_alarm);

        Bundle args = getIntent().getExtras();

        // When the extra is present it is written to preferences, so a later launch where
        // getExtras returns null reads the same value back.
        if (null != args) {
            mControlScreenBackPress = args.getString("control_back_press");
            ApplicationData.getPreferences().setBackPressControlScreen(mControlScreenBackPress);
        } else {
            mControlScreenBackPress = ApplicationData.getPreferences().getBackPressControlScreen();
        }

        mToolbarContainer = (Toolbar) this.findViewById(R.id.toolbar_content);

        // In right-to-left languages a separate toolbar view replaces the default one, and it gets
        // the back icon set explicitly.
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) this.findViewById(R.id.rtl_toolbar_content);
            mToolbarContainer.setNavigationIcon(R.drawable.ic_back);
        }

        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_ALARM_00);

        // initViews must run first because updateDays and updateScheduleFields write into the
        // fields it fills.
        initViews();
        updateDays();
        updateScheduleFields();
        mStartTime.setOnClickListener(this);
        mStopTime.setOnClickListener(this);
        mScheduledDays.setOnClickListener(this);
        // The saved switch states are applied before the listeners are attached, so restoring them
        // does not run onCheckedChanged and its rescheduling or toasts. This also overrides any
        // unchecking updateDays did for an empty day set.
        mStartToggle.setChecked(ApplicationData.getPreferences().getStartScheduleStatus());
        mStopToggle.setChecked(ApplicationData.getPreferences().getStopScheduleStatus());
        mStartToggle.setOnCheckedChangeListener(this);
        mStopToggle.setOnCheckedChangeListener(this);
        // Dialog fragments that survived a configuration change still hold listeners from the old
        // instance; this points them at this one.
        restoreListeners();
        UIUtils.sendGoogleAnalyticsScreenData("Alarm Settings");

    }

    /**
     * Init all views from this screen.
     */
    public void initViews() {
        mStartTime = (TextView)findViewById(R.id.alarm_start_time);
        mStopTime = (TextView)findViewById(R.id.alarm_stop_time);
        mScheduledDays = (TextView)findViewById(R.id.alarm_scheduled_days);
        mStartToggle = (SwitchCompat) findViewById(R.id.alarm_start_toggle_button);
        mStopToggle = (SwitchCompat) findViewById(R.id.alarm_stop_toggle_button);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Listener for the start picker. The new time is built as "hour:minute" without padding, so 7
     * and 5 give "7:5", and it is compared with the saved stop value. Only a result of -1 is
     * accepted: the value is saved, the label is set directly and the start alarm is reloaded. A
     * result of 1 shows the start-after-stop message, and 0 falls into the default branch with the
     * same-time message; neither changes preferences.
     */
    private TimePickerDialog.OnTimeSetListener getStartListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                String newHourStart = hourOfDay + ":" + minute;
                int compareDateResult = SettingsUtils.compareDates(newHourStart,
                        prefs.getStopScheduleValue());
                switch (compareDateResult) {
                    case -1:
                        ApplicationData.getPreferences().setStartScheduleValue(newHourStart);

                        // The null check is needed because onDetachedFromWindow clears the view
                        // fields while a picker callback may still arrive.
                        if (null != mStartTime) {
                            mStartTime.setText(DateTimeUtils.getTimeFormat(hourOfDay, minute));
                        }
                        CounterSchedule.loadStartCounterSchedule();
                        break;
                    case 1:
                        UIUtils.showToast(ApplicationData.getAppContext().getString(
                                R.string.WM_TOAST_INVALID_START_TIME_AFTER_STOP_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                        break;
                    case 0:

                    default:
                        UIUtils.showToast(
                                ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast
                                , true, Toast.LENGTH_LONG);
                        break;
                }
            }
        };
    }

    /**
     * Each of the three tappable labels opens its own dialog; taps on any other view are ignored.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.alarm_start_time:
                showStartScheduleDialog();
                break;

            case R.id.alarm_stop_time:
                showStopScheduleDialog();
                break;

            case R.id.alarm_scheduled_days:
                showDUIInfoChooserDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses every dialog listed in mDialogs and drops the view references. Callbacks that run
     * later see null fields, which is why some of them check before use.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FragmentManager fragMan = getFragmentManager();
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
        mStartTime = null;
        mStopTime = null;
        mScheduledDays = null;
        mStartToggle = null;
        mStopToggle = null;
        mControlScreenBackPress = null;
    }

    /**
     * Builds the day line: seven short names joined by ", ", each coloured enabled or disabled by
     * whether its key is in the saved day set. The name array follows the locale's first day of
     * week, the same rule the day chooser uses, so position i means the same day in both.
     */
    @SuppressWarnings("deprecation")
    private void updateDays() {
        Resources res = this.getResources();
        Set<String> selectedDays = ApplicationData.getPreferences().getDaysScheduleValue();
        String[] daysShortNames;
        if (Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY) {
            daysShortNames = res.getStringArray(R.array.mon_sun_week_names_short_array);
        } else {
            daysShortNames = res.getStringArray(R.array.su_sat_week_names_short_array);
        }
        // The loop reads seven entries, so the chosen array must hold at least seven names.
        SpannableString[] day = new SpannableString[7];
        SpannedString spannable = new SpannedString("");
        for (int i = 0; i < 7; i++) {
            day[i] = new SpannableString(daysShortNames[i]);
            SpannableString comma = new SpannableString(", ");
            // returnDayIndex turns loop position i into the key form the saved set is checked
            // with.
            if (selectedDays.contains(SettingsUtils.returnDayIndex(i))) {
                day[i].setSpan(new ForegroundColorSpan(
                        res.getColor(R.color.color_alarm_week_schedule_enabled)), 0,
                        day[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                day[i].setSpan(new ForegroundColorSpan(
                        res.getColor(R.color.color_alarm_disabled)), 0,
                        day[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The separator is always drawn in the disabled colour, even between two selected
            // days.
            comma.setSpan(new ForegroundColorSpan(
                    res.getColor(R.color.color_alarm_disabled)), 0,
                    comma.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable = (SpannedString) TextUtils.concat(spannable, day[i], comma);
        }
        // The loop appends ", " after all seven names, including the last. Dropping the final two
        // characters turns "A, B, ..., G, " into "A, B, ..., G".
        mScheduledDays.setText(spannable.subSequence(0, spannable.length() - 2));

        // With no days chosen the switches are unchecked on screen only; this method writes no
        // status preference.
        if (selectedDays.isEmpty()) {
            mStartToggle.setChecked(false);
            mStopToggle.setChecked(false);
        }
    }

    /**
     * Redraws both time labels from preferences, passing the inverse of the device's 24-hour
     * setting to SettingsUtils. Each label is coloured by its saved status, not by the switch
     * widget's current state.
     */
    @SuppressWarnings("deprecation")
    private void updateScheduleFields() {

        if (null == this || this.isFinishing()) {
            return;
        }
        boolean is24Hour = DateFormat.is24HourFormat(this);

        int textColor;
        boolean isStartScheduleChecked = ApplicationData.getPreferences().getStartScheduleStatus();
        boolean isStopScheduleChecked = ApplicationData.getPreferences().getStopScheduleStatus();
        Resources res = getResources();
        mStartTime.setText(SettingsUtils.getStartScheduleTime(!is24Hour));
        if (isStartScheduleChecked) {
            textColor = res.getColor(R.color.color_alarm_enabled);
        } else {
            textColor = res.getColor(R.color.color_alarm_disabled);
        }
        mStartTime.setTextColor(textColor);

        mStopTime.setText(SettingsUtils.getStopScheduleTime(!is24Hour));
        if (isStopScheduleChecked) {
            textColor = res.getColor(R.color.color_alarm_enabled);
        } else {
            textColor = res.getColor(R.color.color_alarm_disabled);
        }
        mStopTime.setTextColor(textColor);
    }

    /**
     * Decides whether a new day selection needs the schedule rebuilt. It finds the next scheduled
     * weekday from the saved days and today's DAY_OF_WEEK. If the new choices still contain both
     * today and that next day, nothing is cancelled and false is returned. Otherwise the active
     * stop and start alarms are cancelled and true tells the caller to reload. It reads the saved
     * days, so it must run before the new choices are stored. Example: with today 3 and next day
     * 5, choices holding "3" and "5" return false, and dropping either returns true.
     */
    private boolean cancelAlarms(boolean[] choices) {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        Set<String> currentSelectedDays = prefs
                .getDaysScheduleValue();
        int currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int nextWeekDay = SettingsUtils.nextWeekDay(currentSelectedDays, currentWeekDay);
        boolean reloadCounterSchedule;
        Set<String> currentSelectDays = SettingsUtils.convertBoolToDaysSet(choices);
        if (currentSelectDays.contains(String.valueOf(nextWeekDay))
                && currentSelectDays.contains(String.valueOf(currentWeekDay))) {
            reloadCounterSchedule = false;
        } else {
            if (prefs.getStopScheduleStatus()) {
                CounterSchedule.cancelAlarm("stop_counter");
            }
            if (prefs.getStartScheduleStatus()) {
                CounterSchedule.cancelAlarm("start_counter");
            }
            reloadCounterSchedule = true;
        }
        return reloadCounterSchedule;
    }

    /**
     * Both switches follow one rule. A switch may change only while at least one day is saved and
     * the saved start and stop strings differ. In that case the label colour follows the new
     * state, a confirmation toast appears when turning on, the status is saved and the matching
     * alarm is reloaded. Otherwise a message names the reason, and the switch and label go back to
     * off without a status being saved.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        switch (buttonView.getId()) {
            case R.id.alarm_start_toggle_button:
                // The equality test compares the stored strings as they are, not parsed times.
                if (!prefs
                        .getDaysScheduleValue().isEmpty()
                        && !ApplicationData.getPreferences()
                                .getStartScheduleValue()
                                .equals(
                                        ApplicationData.getPreferences()
                                                .getStopScheduleValue())) {
                    if (isChecked) {
                        mStartTime.setTextColor(getResources().getColor(
                                R.color.color_alarm_enabled));
                        SettingsUtils.showStartCounterToast();
                    } else {
                        mStartTime.setTextColor(getResources().getColor(
                                R.color.color_alarm_disabled));
                    }
                    prefs.setStartScheduleStatus(isChecked);
                    CounterSchedule.loadStartCounterSchedule();
                } else {
                    if (prefs
                            .getDaysScheduleValue().isEmpty()) {
                        sMessageErrorToast = UIUtils.showToast(
                                ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_INVALID_ALARM), sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                    } else if (ApplicationData.getPreferences()
                            .getStartScheduleValue()
                            .equals(
                                    ApplicationData.getPreferences()
                                            .getStopScheduleValue())) {
                        sMessageErrorToast = UIUtils.showToast(
                                ApplicationData
                                        .getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                    }
                    // Puts the switch back to off; this branch does not write the saved status.
                    mStartToggle.setChecked(false);
                    mStartTime.setTextColor(getResources().getColor(
                            R.color.color_alarm_disabled));
                }
                break;

            case R.id.alarm_stop_toggle_button:
                if (!prefs
                        .getDaysScheduleValue().isEmpty()
                        && !ApplicationData.getPreferences()
                                .getStartScheduleValue()
                                .equals(
                                        ApplicationData.getPreferences()
                                                .getStopScheduleValue())) {
                    if (isChecked) {
                        mStopTime.setTextColor(getResources().getColor(
                                R.color.color_alarm_enabled));
                        SettingsUtils.showStopCounterToast();
                    } else {
                        mStopTime.setTextColor(getResources().getColor(
                                R.color.color_alarm_disabled));
                    }
                    prefs.setStopScheduleStatus(isChecked);
                    CounterSchedule.loadStopCounterSchedule();
                } else {
                    if (prefs
                            .getDaysScheduleValue().isEmpty()) {
                        sMessageErrorToast = UIUtils.showToast(
                                ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_INVALID_ALARM), sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                    } else if (ApplicationData.getPreferences()
                            .getStartScheduleValue()
                            .equals(
                                    ApplicationData.getPreferences()
                                            .getStopScheduleValue())) {
                        sMessageErrorToast = UIUtils.showToast(
                                ApplicationData
                                        .getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                    }

                    mStopToggle.setChecked(false);
                    mStopTime.setTextColor(getResources().getColor(
                            R.color.color_alarm_disabled));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the start picker only when canAddDialog allows it for all tracked tags. The picker
     * starts at the hour and minute of the saved start time. "dialog_type_start_stop" is 0 for
     * start, while the stop dialog passes 1.
     */
    private void showStartScheduleDialog() {
        if (!BasicDialogFragment.canAddDialog(getFragmentManager(),
                mDialogs)) {
            return;
        }
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        Calendar cal = new GregorianCalendar();
        cal.setTime(SettingsUtils.getStartScheduleValue());
        dialog.addArgument("hour_of_day", cal.get(Calendar.HOUR_OF_DAY));
        dialog.addArgument("minute", cal.get(Calendar.MINUTE));
        dialog.addArgument("dialog_type_start_stop", 0);
        dialog.addArgument("type", 0);
        dialog.setOnTimeSetListener(getStartListener());
        dialog.setOnCancelListener(cancelTimePicker());
        dialog.show(getFragmentManager(), DIALOG_START_SCHEDULE);
        // The analytics event carries the start value saved before the user picks a new one.
        UIUtils.sendGoogleAnalyticsEventData("Settings Usage", "Setup",
                "Drink Water Alert - "
                        + ApplicationData.getPreferences()
                                .getStartScheduleValue());
    }

    private TimePickerDialog.OnTimeSetListener getStartScheduleListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {


                String newHourStart = hourOfDay + ":" + minute;
                if (SettingsUtils.compareDates(newHourStart,
                        ApplicationData.getPreferences().getStopScheduleValue()) == 0) {
                    sMessageErrorToast = UIUtils.showToast(
                            ApplicationData
                                    .getAppContext()
                                    .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                            sMessageErrorToast, true,
                            Toast.LENGTH_LONG);
                } else {
                    ApplicationData.getPreferences().setStartScheduleValue(
                            hourOfDay + ":"
                                    + minute);
                    AlarmSettingsActivity.this.updateScheduleFields();
                    CounterSchedule.loadStartCounterSchedule();
                }
            }
        };
    }

    /**
     * Same setup as the start dialog, but seeded from the saved stop time and answered by
     * getStopListener.
     */
    private void showStopScheduleDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
            Calendar cal = new GregorianCalendar();
            cal.setTime(SettingsUtils.getStopScheduleValue());
            dialog.addArgument("hour_of_day", cal.get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            dialog.addArgument("dialog_type_start_stop", 1);
            dialog.addArgument("type", 0);
            dialog.setOnTimeSetListener(getStopListener());
            dialog.setOnCancelListener(cancelTimePicker());
            dialog.show(getFragmentManager(), DIALOG_STOP_SCHEDULE);
        }
    }

    /**
     * Cancelling only dismisses the picker; no preference or alarm is touched.
     */
    private DialogInterface.OnCancelListener cancelTimePicker() {
        return new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };
    }

    /**
     * Mirrors the start listener: only a result of 1 against the saved start value is accepted.
     * Acceptance saves "hour:minute", refreshes both labels through updateScheduleFields and
     * reloads the stop alarm. A result of -1 shows the stop-before-start message, and 0 or any
     * other result shows the same-time message.
     */
    private TimePickerDialog.OnTimeSetListener getStopListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                String newHourStop = hourOfDay + ":" + minute;
                int compareDateResult = SettingsUtils.compareDates(newHourStop, prefs.getStartScheduleValue());
                switch (compareDateResult) {
                    case 1:
                        ApplicationData.getPreferences().setStopScheduleValue(newHourStop);
                        AlarmSettingsActivity.this.updateScheduleFields();
                        CounterSchedule.loadStopCounterSchedule();
                        break;
                    case -1:
                        UIUtils.showToast(
                                ApplicationData
                                        .getAppContext()
                                        .getString(
                                                R.string.WM_TOAST_INVALID_STOP_TIME_BEFORE_START_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                        break;

                    case 0:

                    default:
                        UIUtils.showToast(
                                ApplicationData
                                        .getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                        break;
                }
            }
        };
    }

    /**
     * Opens a multi-choice list of full day names, ordered by the locale's first day of week and
     * preselected from the saved days. Its OK button is wired to getChooserListener.
     */
    private void showDUIInfoChooserDialog() {
        if (!BasicDialogFragment.canAddDialog(getFragmentManager(),
                mDialogs)) {
            return;
        }
        ChoiceDialogFragment dialog;
        Calendar presentCalendar = Calendar.getInstance();
        if (presentCalendar.getFirstDayOfWeek() == Calendar.MONDAY) {
            dialog = new ChoiceDialogFragment();
            dialog.setCapTitle(R.string.WM_SETTINGS_ALARM_DAYS);
            dialog.setOptionsArrayResId(R.array.mo_su_week_names_full_array);
        } else {
            dialog = new ChoiceDialogFragment();
            dialog.setCapTitle(R.string.WM_SETTINGS_ALARM_DAYS);
            dialog.setOptionsArrayResId(R.array.su_sat_week_names_full_array);
        }
        boolean[] daysSelected = SettingsUtils.convertDaysSetToBool(ApplicationData
                .getPreferences()
                .getDaysScheduleValue());
        dialog.setSingleSelection(false);
        dialog.setSelectedOptions(daysSelected);
        dialog.setPositiveButton(R.string.WM_BUTTON_OK, getChooserListener(dialog));
        dialog.show(getFragmentManager(), DIALOG_DUI_OPTIONS_CHOOSER);
    }

    /**
     * Applies the chooser's result in order. cancelAlarms first compares against the old saved
     * days, then the new choices are saved, and the whole schedule is reloaded only when
     * cancelAlarms asked for it.
     */
    private DialogInterface.OnClickListener getChooserListener(final ChoiceDialogFragment dialog) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                boolean[] choices = dialog.getSelectedOptions();
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                boolean reloadCounterSchedule = cancelAlarms(choices);
                prefs.setDUIInformation(choices);
                if (reloadCounterSchedule) {
                    CounterSchedule
                            .loadCounterSchedules(AlarmSettingsActivity.this
                                    .getApplicationContext());
                }
                // Stays false for an empty or all-false array, meaning no day is chosen.
                boolean isWeekSelected = false;
                for (boolean choice : choices) {
                    if (choice) {
                        isWeekSelected = true;
                    }
                }
                // With no day chosen, a checked switch leads to both switches being unchecked,
                // both statuses saved as off and both alarms reloaded.
                if ((null != mStartToggle && null != mStopToggle)
                        && (mStartToggle.isChecked() && !isWeekSelected)
                        || (mStopToggle.isChecked() && !isWeekSelected)) {
                    mStartToggle.setChecked(false);
                    mStopToggle.setChecked(false);
                    prefs.setStartScheduleStatus(false);
                    prefs.setStopScheduleStatus(false);
                    CounterSchedule.loadStartCounterSchedule();
                    CounterSchedule.loadStopCounterSchedule();
                }
                // Redraws the day line from the newly saved set.
                AlarmSettingsActivity.this.updateDays();
            }
        };
    }

    /**
     * When changing configurations the listeners get lost, therefore they have to be restored on
     * the dialogs that are still shown.
     */
    private void restoreListeners() {
        // Looks up the start, stop and day dialogs in that order, and restores the listener of
        // only the first one found.
        FragmentManager fragMan = getFragmentManager();
        TimePickerDialogFragment startDialog = (TimePickerDialogFragment) fragMan
                .findFragmentByTag(DIALOG_START_SCHEDULE);
        if (null != startDialog) {
            startDialog.setOnTimeSetListener(getStartListener());
        } else {
            TimePickerDialogFragment stopDialog = (TimePickerDialogFragment) fragMan
                    .findFragmentByTag(DIALOG_STOP_SCHEDULE);
            if (null != stopDialog) {
                stopDialog.setOnTimeSetListener(getStopListener());
            } else {
                ChoiceDialogFragment choiseDialog = (ChoiceDialogFragment) fragMan
                        .findFragmentByTag(DIALOG_DUI_OPTIONS_CHOOSER);
                if (null != choiseDialog) {
                    choiseDialog.setPositiveButton(R.string.WM_BUTTON_OK,
                            getChooserListener(choiseDialog));
                }
            }
        }
    }
}
