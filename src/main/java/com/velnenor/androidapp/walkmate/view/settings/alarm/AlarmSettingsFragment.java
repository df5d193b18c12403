/*
 * Shows and edits a weekly alarm schedule: a start time, a stop time, an on/off switch for each,
 * and a set of selected weekdays, all read from and written to the preferences object from
 * ApplicationData. onActivityCreated binds the views, fills them from preferences and attaches the
 * click and switch listeners. Clicks open time picker or multi-choice day dialogs whose callbacks
 * check the input, save it, redraw the labels and ask CounterSchedule to reload or cancel the
 * matching alarms. restoreListeners finds a dialog still held by the fragment manager by its tag
 * and gives it callbacks bound to this instance's views.
 */
package com.velnenor.androidapp.walkmate.view.settings.alarm;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.receiver.CounterSchedule;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.TimePickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

public class AlarmSettingsFragment extends Fragment implements OnBackPressedListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Fragment-manager tags for the three dialogs; they also fill mDialogs, so a new dialog tag
     * must be added there as well.
     */
    private static final String DIALOG_DUI_OPTIONS_CHOOSER = "dialog_days_schedule";
    private static final String DIALOG_START_SCHEDULE = "dialog_start_schedule";
    private static final String DIALOG_STOP_SCHEDULE = "dialog_stop_schedule";
    private TextView mScheduledDays;
    private TextView mStartTime;
    private TextView mStopTime;
    private SwitchCompat mStartToggle;
    private SwitchCompat mStopToggle;
    /**
     * Class name of the screen this one was opened from, taken from the arguments or from
     * preferences; onBackPressed compares it with ClassicFragment's class name to choose the next
     * screen.
     */
    private String mControlScreenBackPress;
    /**
     * Every dialog tag this fragment can show; passed to canAddDialog before a dialog is opened
     * and walked in onDestroyView to dismiss any dialog still showing.
     */
    private String[] mDialogs = new String[] {
         DIALOG_DUI_OPTIONS_CHOOSER, DIALOG_START_SCHEDULE, DIALOG_STOP_SCHEDULE
    };
    /**
     * Static, so it is shared by every instance of this fragment; it is set only through
     * setsMessageErrorToast with the Toast that UIUtils.showToast returns, and is passed back into
     * later showToast calls.
     */
    private static Toast sMessageErrorToast;

    private static void setsMessageErrorToast(Toast sMessageErrorToast) {
        AlarmSettingsFragment.sMessageErrorToast = sMessageErrorToast;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        UIUtils.sendGoogleAnalyticsScreenData("Alarm Settings");
        // When arguments are present the caller's screen name is also saved to preferences, so a
        // later creation of this fragment without arguments reads it back through the else branch.
        Bundle args = getArguments();
        if (args != null) {
            mControlScreenBackPress = args.getString("control_back_press");
            ApplicationData.getPreferences().setBackPressControlScreen(mControlScreenBackPress);
        } else {
            mControlScreenBackPress = ApplicationData.getPreferences().getBackPressControlScreen();
        }
        // Inflated with no parent; the views are looked up later through the activity in initViews
        // rather than through the returned view.
        return inflater.inflate(R.layout.layout_settings_alarm, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_ALARM_00);
        ((MainActivity)getActivity()).changeIconDrawerToArrow();
        // initViews has to run first, since updateDays and updateScheduleFields write into the
        // fields it assigns.
        initViews();
        updateDays();
        updateScheduleFields();
        mStartTime.setOnClickListener(this);
        mStopTime.setOnClickListener(this);
        mScheduledDays.setOnClickListener(this);
        // The switches get their saved states before their listeners are attached, so restoring
        // them does not run onCheckedChanged or reschedule any alarm.
        mStartToggle.setChecked(ApplicationData.getPreferences().getStartScheduleStatus());
        mStopToggle.setChecked(ApplicationData.getPreferences().getStopScheduleStatus());
        mStartToggle.setOnCheckedChangeListener(this);
        mStopToggle.setOnCheckedChangeListener(this);
        // Runs last, once the view fields exist, because the listeners it hands to open dialogs
        // write into those views.
        restoreListeners();
    }

    /**
     * Looks the views up through the activity, not through this fragment's own view, so it only
     * finds them once the inflated layout is attached, which is why onActivityCreated calls it.
     */
    public void initViews() {
        mStartTime = (TextView)getActivity().findViewById(R.id.alarm_start_time);
        mStopTime = (TextView)getActivity().findViewById(R.id.alarm_stop_time);
        mScheduledDays = (TextView) getActivity().findViewById(R.id.alarm_scheduled_days);
        mStartToggle = (SwitchCompat) getActivity().findViewById(R.id.alarm_start_toggle_button);
        mStopToggle = (SwitchCompat) getActivity().findViewById(R.id.alarm_stop_toggle_button);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).toolbarIconToArrow();
    }

    @Override
    public Fragment onBackPressed() {
        Fragment fragment;
        // Compares class names by creating a ClassicFragment just for its class. On a match the
        // stored screen is cleared, so a later visit without arguments returns to
        // SettingsFragment; any other value, null included, also leads to SettingsFragment.
        if (((new ClassicFragment().getClass().getName()).equals(mControlScreenBackPress))) {
            ApplicationData.getPreferences().setBackPressControlScreen(null);
            fragment = new ClassicFragment();
        } else {
            fragment = new SettingsFragment();
        }
        return fragment;
    }

    /**
     * Returns the TimePickerDialog.OnTimeSetListener for the Start Dialog Picker.
     *
     * @return The OnTimeSetListener for the Start Dialog Picker.
     */
    private TimePickerDialog.OnTimeSetListener getStartListener() {
        // Builds the new start as "H:M" with no zero padding, e.g. 7:05 becomes "7:5", and
        // compares it with the stored stop value. Only a result of -1 is accepted: the value is
        // saved, the label is set and the start alarm reloaded. A result of 0, of 1 or anything
        // else shows an error toast and keeps the old start value.
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String newHourStart = hourOfDay + ":" + minute;
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                int compareDateResult = SettingsUtils.compareDates(newHourStart,
                        prefs.getStopScheduleValue());
                switch (compareDateResult) {
                    case -1:
                        ApplicationData.getPreferences()
                                .setStartScheduleValue(newHourStart);
                        mStartTime.setText(DateTimeUtils.getTimeFormat(hourOfDay, minute));
                        CounterSchedule.loadStartCounterSchedule();
                        break;
                    case 0:
                        UIUtils.showToast(ApplicationData.getAppContext()
                                .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                        break;
                    case 1:
                        UIUtils.showToast(ApplicationData.getAppContext()
                                .getString(R.string.WM_TOAST_INVALID_START_TIME_AFTER_STOP_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                        break;
                    default:
                        UIUtils.showToast(ApplicationData.getAppContext()
                                .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                        break;
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Each time label and the days label open their own dialog; any other view id is ignored.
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
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity)getActivity()).setIconDrawerNormal();
        FragmentManager fragMan = getFragmentManager();
        // Any of this fragment's dialogs still shown is dismissed along with the view, since their
        // callbacks write into this view's widgets.
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    private void updateDays() {
        // The guard lets the chooser callback call this only while the fragment is attached, since
        // getResources needs an attached fragment.
        if (isAdded()) {
            Resources res = getResources();
            Set<String> selectedDays = ApplicationData.getPreferences().getDaysScheduleValue();
            String[] daysShortNames;
            Calendar presentCalendar = Calendar.getInstance();
            // The short-name array follows the locale's first day of week, so position i is
            // Monday-first or Sunday-first; returnDayIndex(i) maps that position to the key looked
            // up in the saved day set.
            if (presentCalendar.getFirstDayOfWeek() == Calendar.MONDAY) {
                daysShortNames = res.getStringArray(R.array.mon_sun_week_names_short_array);
            } else {
                daysShortNames = res.getStringArray(R.array.su_sat_week_names_short_array);
            }
            // Exactly seven names are read, so both short-name arrays must hold at least seven
            // entries.
            SpannableString[] day = new SpannableString[7];
            SpannableString comma;
            // Each pass appends one coloured name and a grey ", ". After seven passes the text
            // ends in that separator, and the subSequence below trims those two characters, e.g.
            // seven names A to G give "A, B, C, D, E, F, G".
            SpannedString spannable = new SpannedString("");
            for (int i = 0; i < 7; i++) {
                day[i] = new SpannableString(daysShortNames[i]);
                comma = new SpannableString(", ");
                if (selectedDays.contains(SettingsUtils.returnDayIndex(i))) {
                    day[i].setSpan(new ForegroundColorSpan(res.getColor(
                            R.color.color_alarm_week_schedule_enabled)), 0, day[i].length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    day[i].setSpan(new ForegroundColorSpan(res.getColor(
                            R.color.color_alarm_disabled)), 0, day[i].length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                comma.setSpan(new ForegroundColorSpan(res.getColor(R.color.color_alarm_disabled)),
                        0, comma.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // With spanned inputs TextUtils.concat returns a SpannedString that keeps every
                // span, which the cast relies on.
                spannable = (SpannedString) TextUtils.concat(spannable, day[i], comma);
            }
            mScheduledDays.setText(spannable.subSequence(0, spannable.length() - 2));
            // From onActivityCreated this runs before the switches are set from preferences, which
            // then override it; from the chooser callback the listeners are attached, so
            // onCheckedChanged runs for any switch that was on.
            if (selectedDays.isEmpty()){
                mStartToggle.setChecked(false);
                mStopToggle.setChecked(false);
            }
        }
    }

    /**
     * Rewrites both labels in 12- or 24-hour form following the device setting (SettingsUtils gets
     * true for 12-hour), and colours each label from the saved switch status, not from the switch
     * widget.
     */
    private void updateScheduleFields() {
        boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        boolean isStartScheduleChecked = ApplicationData.getPreferences().getStartScheduleStatus();
        boolean isStopScheduleChecked = ApplicationData.getPreferences().getStopScheduleStatus();
        Resources res = getResources();
        mStartTime.setText(SettingsUtils.getStartScheduleTime(!is24Hour));
        int textColor;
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
     * Cancel both alarms if possible.
     *
     * @param choices
     * @return true if the alarms change from its schedule.
     */
    private boolean cancelAlarms(boolean[] choices) {
        // Finds the next scheduled weekday from the still-saved days and today's
        // Calendar.DAY_OF_WEEK (1 for Sunday to 7 for Saturday), then turns the new choices into a
        // day set. If that set lacks today or that next day, each alarm whose saved status is on
        // is cancelled and true is returned. E.g. today is 4 and the new set has no "4": the test
        // passes whatever nextWeekDay returned. Set entries are compared as decimal strings.
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        Set<String> currentSelectedDays = prefs.getDaysScheduleValue();
        int currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int nextWeekDay = SettingsUtils.nextWeekDay(currentSelectedDays, currentWeekDay);
        Set<String> currentSelectDays = SettingsUtils.convertBoolToDaysSet(choices);
        boolean shouldReload = false;
        if (!currentSelectDays.contains(String.valueOf(nextWeekDay))
                || !currentSelectDays.contains(String.valueOf(currentWeekDay))) {
            shouldReload = true;
            if (prefs.getStopScheduleStatus()) {
                CounterSchedule.cancelAlarm("stop_counter");
            }
            if (prefs.getStartScheduleStatus()) {
                CounterSchedule.cancelAlarm("start_counter");
            }
        }
        return shouldReload;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        // A switch may only be on when at least one day is saved and the saved start and stop
        // strings differ. Otherwise an error toast is shown, a missing day taking priority over
        // equal times, the switch is forced off and its label greyed, and the saved status is left
        // unchanged.
        switch (buttonView.getId()) {
            case R.id.alarm_start_toggle_button:
                if (prefs.getDaysScheduleValue().isEmpty() ||
                        ApplicationData.getPreferences().getStartScheduleValue()
                        .equals(ApplicationData.getPreferences().getStopScheduleValue())) {
                    if (prefs.getDaysScheduleValue().isEmpty()) {
                        setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_ALARM),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG));
                    } else if (ApplicationData.getPreferences().getStartScheduleValue()
                            .equals(ApplicationData.getPreferences().getStopScheduleValue())) {
                        setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG));
                    }
                    mStartToggle.setChecked(false);
                    mStartTime.setTextColor(getResources().
                            getColor(R.color.color_alarm_disabled));
                } else {
                    // Valid case: the label colour follows the new state, the status is saved, and
                    // the start alarm is reloaded whether the switch went on or off.
                    if (isChecked) {
                        mStartTime.setTextColor(getResources().
                                getColor(R.color.color_alarm_enabled));
                        SettingsUtils.showStartCounterToast();
                    } else {
                        mStartTime.setTextColor(getResources().
                                getColor(R.color.color_alarm_disabled));
                    }
                    prefs.setStartScheduleStatus(isChecked);
                    CounterSchedule.loadStartCounterSchedule();
                }
                break;
            // Same rules as the start switch, applied to the stop label, the stop status and the
            // stop alarm.
            case R.id.alarm_stop_toggle_button:
                if (prefs.getDaysScheduleValue().isEmpty() ||
                        ApplicationData.getPreferences().getStartScheduleValue()
                        .equals(ApplicationData.getPreferences().getStopScheduleValue())) {
                    if (prefs.getDaysScheduleValue().isEmpty()) {
                        setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_ALARM),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG));
                    } else if (ApplicationData.getPreferences().getStartScheduleValue()
                            .equals(ApplicationData.getPreferences().getStopScheduleValue())) {
                        setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext()
                                .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG));
                    }
                    mStopToggle.setChecked(false);
                    mStopTime.setTextColor(getResources().getColor(R.color.color_alarm_disabled));
                } else {
                    if (isChecked) {
                        mStopTime.setTextColor(getResources().
                                getColor(R.color.color_alarm_enabled));
                        SettingsUtils.showStopCounterToast();
                    } else {
                        mStopTime.setTextColor(getResources().
                                getColor(R.color.color_alarm_disabled));
                    }
                    prefs.setStopScheduleStatus(isChecked);
                    CounterSchedule.loadStopCounterSchedule();
                }
                break;
        }
    }

    private void showStartScheduleDialog() {
        // Opens only when canAddDialog accepts the list of this fragment's dialog tags. The picker
        // starts at the saved start hour and minute read through a GregorianCalendar;
        // "dialog_type_start_stop" is 0 here and 1 in the stop dialog.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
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
            // Sent as the picker opens, so it carries the start value saved before the user picks
            // a new one.
            UIUtils.sendGoogleAnalyticsEventData("Settings Usage",
                    "Setup",
                    "Drink Water Alert - " +
                            ApplicationData.getPreferences().getStartScheduleValue());
        }
    }

    private TimePickerDialog.OnTimeSetListener getStartScheduleListener() {
        return new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Looser check than getStartListener: only a result of 0 is rejected, so a start
                // after the stop is saved, and on success both labels are redrawn through
                // updateScheduleFields.
                String newHourStart = hourOfDay + ":" + minute;
                if (SettingsUtils.compareDates(newHourStart,
                        ApplicationData.getPreferences().getStopScheduleValue())
                        == 0) {
                    setsMessageErrorToast(UIUtils.showToast(
                            ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                            sMessageErrorToast, true,
                            Toast.LENGTH_LONG));

                    return;
                }
                ApplicationData.getPreferences().setStartScheduleValue(
                        hourOfDay + ":" + minute);
                updateScheduleFields();
                CounterSchedule.loadStartCounterSchedule();
            }

        };
    }

    private void showStopScheduleDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
            Calendar cal = new GregorianCalendar();
            // Same setup as the start dialog, seeded from the saved stop time and tagged with the
            // stop tag.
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
     * Used by both time pickers; on cancel it only dismisses the dialog, so nothing is saved and
     * no alarm is touched.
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
     * Returns the TimePickerDialog.OnTimeSetListener for the Stop Dialog Picker.
     *
     * @return The OnTimeSetListener for the Stop Dialog Picker.
     */
    private TimePickerDialog.OnTimeSetListener getStopListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Mirror of the start check with the roles swapped: the new stop must compare as 1
                // against the stored start. A result of -1, 0 or anything else shows an error and
                // keeps the old value. On success both labels are redrawn and recoloured through
                // updateScheduleFields, and only the stop alarm is reloaded.
                String newHourStop = hourOfDay + ":" + minute;
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                int compareDateResult = SettingsUtils.compareDates(newHourStop,
                        prefs.getStartScheduleValue());
                switch (compareDateResult) {
                    case -1:
                        UIUtils.showToast(ApplicationData.getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_STOP_TIME_BEFORE_START_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                        break;
                    case 0:
                        UIUtils.showToast(ApplicationData.getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                        break;
                    case 1:
                        ApplicationData.getPreferences()
                                .setStopScheduleValue(newHourStop);
                        updateScheduleFields();
                        CounterSchedule.loadStopCounterSchedule();
                        break;
                    default:
                        UIUtils.showToast(ApplicationData.getAppContext()
                                        .getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true,
                                Toast.LENGTH_LONG);
                        break;
                }
            }
        };
    }

    private void showDUIInfoChooserDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            // The full-name array is chosen by the same first-day-of-week test as updateDays, so
            // the option order matches the short names in the label; the saved set is turned into
            // the flag array that preselects the options.
            Calendar presentCalendar = Calendar.getInstance();
            ChoiceDialogFragment dialog;
            if (presentCalendar.getFirstDayOfWeek() == Calendar.MONDAY) {
                dialog = new ChoiceDialogFragment();
                dialog.setCapTitle(R.string.WM_SETTINGS_ALARM_DAYS);
                dialog.setOptionsArrayResId(R.array.mo_su_week_names_full_array);
            } else {
                dialog = new ChoiceDialogFragment();
                dialog.setCapTitle(R.string.WM_SETTINGS_ALARM_DAYS);
                dialog.setOptionsArrayResId(R.array.su_sat_week_names_full_array);
            }
            boolean[] daysSelected = SettingsUtils
                    .convertDaysSetToBool(ApplicationData.getPreferences().getDaysScheduleValue());
            dialog.setSingleSelection(false);
            dialog.setSelectedOptions(daysSelected);
            // The listener keeps a reference to this dialog so that it can read the selected flags
            // when OK is pressed.
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getChooserListener(dialog));
            dialog.show(getFragmentManager(), DIALOG_DUI_OPTIONS_CHOOSER);
        }
    }

    private DialogInterface.OnClickListener getChooserListener(final ChoiceDialogFragment dialog) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                boolean[] choices = dialog.getSelectedOptions();
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                // check if really we should reload the alarms
                boolean reloadCounterSchedule = cancelAlarms(choices);
                prefs.setDUIInformation(choices);
                if (reloadCounterSchedule) {
                    CounterSchedule.loadCounterSchedules(getActivity());
                }
                //check if at least one day is selected or not
                boolean isWeekSelected = false;
                for (boolean choice : choices) {
                    if (choice) {
                        isWeekSelected = true;
                    }
                }
                //check if both or one of the toggle buttons are checked and if there is any day
                if ((mStartToggle.isChecked() && !isWeekSelected)
                        || (mStopToggle.isChecked() && !isWeekSelected)) {
                    mStartToggle.setChecked(false);
                    mStopToggle.setChecked(false);
                    prefs.setStartScheduleStatus(false);
                    prefs.setStopScheduleStatus(false);
                    CounterSchedule.loadStartCounterSchedule();
                    CounterSchedule.loadStopCounterSchedule();
                }
                // Runs last so the label shows the days just saved, and its own empty-set check
                // sees the new value.
                updateDays();
            }
        };
    }

    /**
     * Checks the start dialog, then the stop dialog, then the day chooser, and rebinds only the
     * first one found; the cancel listener is not set again here.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getActivity().getFragmentManager();
        TimePickerDialogFragment startDialog = (TimePickerDialogFragment) fragMan
                .findFragmentByTag(DIALOG_START_SCHEDULE);
        if (startDialog != null) {
            startDialog.setOnTimeSetListener(getStartListener());
        } else {
            TimePickerDialogFragment stopDialog = (TimePickerDialogFragment) fragMan
                    .findFragmentByTag(DIALOG_STOP_SCHEDULE);
            if (stopDialog != null) {
                stopDialog.setOnTimeSetListener(getStopListener());
            } else {
                ChoiceDialogFragment choiseDialog = (ChoiceDialogFragment) fragMan
                        .findFragmentByTag(DIALOG_DUI_OPTIONS_CHOOSER);
                if (choiseDialog != null) {
                    choiseDialog.setPositiveButton(R.string.WM_BUTTON_OK,
                            getChooserListener(choiseDialog));
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Called before super.onDetach, while this fragment is still attached.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

}
