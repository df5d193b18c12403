/*
 * Lets the user switch the drink-water reminder on or off and edit its daily goal, start and stop
 * times, sound switch and sound volume, writing each change straight to the preferences held by
 * ApplicationData. onCreateView builds the view through initViews. onActivityCreated then fills it
 * from stored values with updateScheduleFields and gives fresh listeners to a time-picker or
 * low-volume dialog that the fragment manager still holds. disableComponent and
 * disableComponentSound recolor and re-wire the controls whenever the reminder or sound state
 * changes. A picked start or stop time is checked against the other stored time and against a
 * minimum span derived from the goal before it is saved; after saving, pending reminders are
 * cancelled and rescheduled.
 */
package com.velnenor.androidapp.walkmate.view.settings.water;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.LowMediaVolumeDialog;
import com.velnenor.androidapp.walkmate.view.dialog.TimePickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterDialogs;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterInfoFragment;
import com.velnenor.androidapp.walkmate.view.drinkwater.NotifyDrinkWater;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *
 * Settings screen for the drink water reminder
 */
public class WaterSettingsFragment extends Fragment implements OnBackPressedListener, View.OnClickListener {

    /**
     * Tags for the dialogs this screen can open. mDialogs passes all four together to canAddDialog
     * before a time picker opens, to DrinkWaterDialogs through getDialogs, and to the dismiss loop
     * in onDestroyView.
     */
    private static final String DIALOG_START_SCHEDULE = "dialog_start_water_schedule";
    private static final String DIALOG_STOP_SCHEDULE = "dialog_stop_water_schedule";
    private static final String DIALOG_WATER_QUANTITY = "dialog_water_quantity";
    private static final String DIALOG_LOW_VOLUME = "dialog_low_volume";
    /**
     * 15 × 60 × 1000 = 900,000 ms per glass; getMinimumInterval multiplies it by the number of
     * whole glasses in the goal.
     */
    private static final long MINIMUM_INTERVAL_PER_GLASS = 15 * 60 * 1000; // 15 minutes
    /**
     * Static, so every instance of this screen shares it; it is passed unchanged to each
     * UIUtils.showToast call in the time listeners.
     */
    private static Toast sMessageErrorToast;
    private SwitchCompat mDrinkWater;
    private TextView mTxtStatuSwitch;
    private TextView mTxtVivoRecommends;
    private TextView mTxtGoal;
    private TextView mTxtSchedule;
    private TextView mTxtStart;
    private TextView mTxtEnd;
    private TextView mTxtWaterNotification;
    private TextView mTxtSound;
    private TextView mWaterQuantity;
    private TextView mStartTimeWater;
    private TextView mEndTimeWater;
    private SwitchCompat mEnableSound;
    private ImageView mIcoBottle;
    private ImageButton mIcoPen;
    private ImageView mIcoTime;
    private ImageView mIcoNotification;
    private ImageView mIcoSound;
    private SeekBar mControlVolumeBar;
    /**
     * The same tag list also goes to the quantity dialog helper, so every dialog opened from this
     * screen is checked against the others.
     */
    private String[] mDialogs = new String[]{DIALOG_START_SCHEDULE, DIALOG_STOP_SCHEDULE, DIALOG_WATER_QUANTITY,
            DIALOG_LOW_VOLUME};
    /**
     * The daily water goal.
     */
    private int mWaterGoal = ApplicationData.getPreferences().getQuantityDrinkWater();

    /**
     * Set only in onCreate, and only when the arguments carry "Drink Water Alert" as true;
     * onBackPressed reads it to choose the screen to return to.
     */
    private boolean mBackToDrinkWaterScreen = false;

    /**
     * Created in onCreateView; onClick uses it to open the goal-quantity dialog, and its listener
     * supplies the text view to update.
     */
    private DrinkWaterDialogs mDrinkWaterDialogs;

    /**
     * Fetched in initViews and read only for the maximum volume of STREAM_MUSIC, which becomes the
     * seek bar's range.
     */
    private AudioManager mAudioManager = null;

    /**
     * Cached by getToolbarContainer and cleared in onDestroyView, so a new view looks the toolbar
     * up again.
     */
    private Toolbar mToolbarContainer;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_settings_water, null);
        initViews(root);
        ThemeUtils.changeStatusBarColor(R.color.dark_purple_vivo10, getActivity());
        // The toolbar belongs to the activity, not to this layout, so it is reached through
        // getToolbarContainer.
        getToolbarContainer().setBackgroundColor(getResources().getColor(R.color.color_toolbar_vivo));
        UIUtils.sendGoogleAnalyticsScreenData("Drink Water Settings");
        mDrinkWaterDialogs = new DrinkWaterDialogs();
        // loadCup and expandableList do nothing on this screen; the helper only needs
        // mWaterQuantity, the dialog tags and the activity.
        mDrinkWaterDialogs.setListener(getDrinkWaterDialogsListener());
        return root;
    }

    /**
     * Looks the toolbar up in the activity's views on first use and returns the cached object
     * afterwards.
     */
    private Toolbar getToolbarContainer() {
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        return mToolbarContainer;
    }

    @Override
    public void onCreate(final Bundle args) {
        super.onCreate(args);
        // getBoolean returns false when the key is absent, so the flag is set only by an explicit
        // true.
        if (getArguments() != null && getArguments().getBoolean("Drink Water Alert")) {
            mBackToDrinkWaterScreen = true;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_DRINK_WATER);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
        // Runs after the view exists and the fragment is attached, which updateScheduleFields
        // needs through isAdded and getActivity.
        updateScheduleFields();
        // A dialog fragment that outlived an earlier instance of this screen is found by its tag
        // and given listeners bound to this instance.
        restoreListeners();
    }

    /*
     * Disable and enable the components depending of the user input
     */
    private void disableComponent(boolean active) {
        int disableColor = getResources().getColor(R.color.disabled);
        int blueColor = getResources().getColor(R.color.blue_vivo30);
        int purpleColor = getResources().getColor(R.color.purple_vivo10);
        int blackColor = getResources().getColor(R.color.color_text_tile);
        // The sound switch is reset from the stored value on every call. Whether the switch can be
        // used follows the reminder state.
        mEnableSound.setChecked(ApplicationData.getPreferences().getEnableSoundWater());
        mEnableSound.setEnabled(active);
        // The volume bar, label and icon are restyled here only while sound is on. When sound is
        // off they keep whatever state the last disableComponentSound call gave them.
        if (ApplicationData.getPreferences().getEnableSoundWater()) {
            disableComponentSound(active);
        }

        mTxtStatuSwitch
        .setText(active ? getResources().getString(R.string.WM_CLASSIC_STEPS_ON)
                : getResources().getString(R.string.WM_CLASSIC_STEPS_OFF));
        mTxtVivoRecommends.setTextColor(active ? blueColor : disableColor);
        mWaterQuantity.setTextColor(active ? blueColor : disableColor);
        mTxtStart.setTextColor(active ? blueColor : disableColor);
        mTxtEnd.setTextColor(active ? blueColor : disableColor);
        mEndTimeWater.setTextColor(active ? blackColor : disableColor);
        mStartTimeWater.setTextColor(active ? blackColor : disableColor);
        mTxtGoal.setTextColor(active ? purpleColor : disableColor);
        mTxtSchedule.setTextColor(active ? purpleColor : disableColor);
        mTxtWaterNotification.setTextColor(active ? purpleColor : disableColor);

        Drawable drawIcoPen = active ? getResources().getDrawable(R.drawable.ic_drink_water_edit_normal)
                : getResources().getDrawable(R.drawable.ic_drink_water_edit_disabled);
        mIcoPen.setImageDrawable(drawIcoPen);

        Drawable drawIcoTime = active ? getResources().getDrawable(R.drawable.ic_drink_water_clock_normal)
                : getResources().getDrawable(R.drawable.ic_drink_water_clock_disabled);
        mIcoTime.setImageDrawable(drawIcoTime);

        Drawable drawIcoNotification = active ? getResources().getDrawable(R.drawable.ic_drink_water_notification_sound_normal)
                : getResources().getDrawable(R.drawable.ic_drink_water_notification_sound_disabled);
        mIcoNotification.setImageDrawable(drawIcoNotification);

        Drawable drawIcoBottle = active ? getResources().getDrawable(R.drawable.image_drink_water_settings_on)
                : getResources().getDrawable(R.drawable.image_drink_water_settings_off);
        mIcoBottle.setImageDrawable(drawIcoBottle);

        // While the reminder is off, the listeners are removed, so taps on the times or the goal
        // and toggles of the sound switch do nothing. Turning it back on re-attaches the same
        // listener objects.
        if (active) {
            mStartTimeWater.setOnClickListener(this);
            mEndTimeWater.setOnClickListener(this);
            mWaterQuantity.setOnClickListener(this);
            mIcoPen.setOnClickListener(this);
            mEnableSound.setOnCheckedChangeListener(checkNotificationSound);
        } else {
            mStartTimeWater.setOnClickListener(null);
            mEndTimeWater.setOnClickListener(null);
            mWaterQuantity.setOnClickListener(null);
            mIcoPen.setOnClickListener(null);
            mEnableSound.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Restyles only the volume bar, the sound label and the icon; the sound switch itself is left
     * to disableComponent and the caller.
     */
    private void disableComponentSound(boolean active) {
        int disableColor = getResources().getColor(R.color.disabled);
        int color = getResources().getColor(R.color.purple_vivo10);
        mControlVolumeBar.setEnabled(active);
        mTxtSound.setTextColor(!active ? disableColor : color);

        Drawable drawable = active ? getResources().getDrawable(R.drawable.ic_notification_volume_vivo) :
            getResources().getDrawable(R.drawable.ic_notification_volume_vivo_disabled);

        mIcoSound.setImageDrawable(drawable);
    }

    private void initViews(View root) {
        // The cast requires the host activity to be MainActivity, as it also is in
        // onActivityCreated and onDestroyView.
        MainActivity activity = (MainActivity) getActivity();
        Context context = ApplicationData.getAppContext();
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mTxtStatuSwitch = (TextView) root.findViewById(R.id.txtStatusSwitch);
        mDrinkWater = (SwitchCompat) root.findViewById(R.id.drinkWaterswitch);
        mIcoBottle = (ImageView) root.findViewById(R.id.icoBottle);
        mTxtVivoRecommends = (TextView) root.findViewById(R.id.txtVivoRecommends);
        mTxtGoal = (TextView) root.findViewById(R.id.txtGoal);
        mWaterQuantity = (TextView) root.findViewById(R.id.setWaterQuantity);
        mIcoTime = (ImageView) root.findViewById(R.id.icoTime);
        mTxtSchedule = (TextView) root.findViewById(R.id.txtSchedule);
        mTxtStart = (TextView) root.findViewById(R.id.txtStart);
        mTxtEnd = (TextView) root.findViewById(R.id.txtEnd);
        mIcoNotification = (ImageView) root.findViewById(R.id.icoNotification);
        mTxtWaterNotification = (TextView) root.findViewById(R.id.txtWaterNotification);
        mStartTimeWater = (TextView) root.findViewById(R.id.txtHourStart);
        mEndTimeWater = (TextView) root.findViewById(R.id.txtHourEnd);
        mWaterQuantity = (TextView) root.findViewById(R.id.setWaterQuantity);
        mEnableSound = (SwitchCompat) root.findViewById(R.id.controlStateSoundDrinkWater);
        mIcoPen = (ImageButton) root.findViewById(R.id.icoPen);
        mIcoSound = (ImageView) root.findViewById(R.id.icoSound);
        mTxtSound = (TextView) root.findViewById(R.id.txtSound);
        mControlVolumeBar = (SeekBar) root.findViewById(R.id.controlVolume);

        // The bar's range runs from 0 to the music stream's maximum, so the stored volume is a
        // step on that stream's scale.
        mControlVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The progress is set before the change listener is attached, so restoring the stored
        // value is not written back to preferences.
        mControlVolumeBar.setProgress(ApplicationData.getPreferences().getVolumeDrinkWater());
        mControlVolumeBar.setOnSeekBarChangeListener(getDrinkWaterControlVolume());

        // These listeners are attached whatever the stored state; updateScheduleFields then calls
        // disableComponent, which removes them if the reminder is off.
        mStartTimeWater.setOnClickListener(this);
        mEndTimeWater.setOnClickListener(this);
        mWaterQuantity.setOnClickListener(this);
        mIcoPen.setOnClickListener(this);
        mEnableSound.setOnCheckedChangeListener(checkNotificationSound);
        // A user tap on the switch toggles it first, which runs checkDrinkWater, and only then
        // runs clickDrinkWater. A programmatic setChecked runs only checkDrinkWater.
        mDrinkWater.setOnCheckedChangeListener(checkDrinkWater);
        mDrinkWater.setOnClickListener(clickDrinkWater);

    }

    private void updateScheduleFields() {
        // Returns without doing anything when the fragment is not attached, because the resources
        // and activity used below would be unavailable.
        if (isAdded()) {
            boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
            boolean isWaterScheduleChecked = ApplicationData.getPreferences().isDrinkWaterEnabled();
            // Both calls get the same flag, which is true only when the device is not set to
            // 24-hour time.
            mStartTimeWater.setText(SettingsUtils.getStartDrinkWaterTime(!is24HourFormat));
            mEndTimeWater.setText(SettingsUtils.getStopDrinkWaterTime(is24HourFormat ? false : true));
            mWaterQuantity.setText(SettingsUtils.getQuantityWater());
            boolean enabled = ApplicationData.getPreferences().getEnableSoundWater();
            mEnableSound.setChecked(enabled);
            // If the stored status differs from the switch's current state, setChecked fires
            // checkDrinkWater. That saves the same status again and refreshes the widgets.
            mDrinkWater.setChecked(isWaterScheduleChecked);
            disableComponent(isWaterScheduleChecked);
            // Runs after disableComponent and sets the sound controls' final state: disabled while
            // the reminder is off, otherwise following the stored sound setting.
            if (!isWaterScheduleChecked) {
                disableComponentSound(isWaterScheduleChecked);
            } else {
                disableComponentSound(ApplicationData.getPreferences().getEnableSoundWater());

            }
        }
    }

    @Override
    public void onClick(View v) {
        // The pen icon and the quantity text both open the goal dialog. These cases are reached
        // only while the reminder is on, because the listeners are removed otherwise.
        switch (v.getId()) {
            case R.id.icoPen:
                mDrinkWaterDialogs.setQuantityWater();
                break;
            case R.id.setWaterQuantity:
                mDrinkWaterDialogs.setQuantityWater();
                break;
            case R.id.txtHourStart:
                showStartWaterScheduleDialog();
                break;
            case R.id.txtHourEnd:
                showStopWaterScheduleDialog();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
    }

    @Override
    public Fragment onBackPressed() {
        // Builds a new instance of the target screen on each call: the drink-water info screen
        // when opened from the alert, otherwise the general settings.
        return mBackToDrinkWaterScreen ? new DrinkWaterInfoFragment() : new SettingsFragment();
    }

    private void showStartWaterScheduleDialog() {
        // The picker opens only when canAddDialog allows it for the whole tag list.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();

            Calendar cal = new GregorianCalendar();
            // The stored start time is split into hour and minute so the picker opens on the
            // current value.
            cal.setTime(SettingsUtils.getStartDrinkWaterValue());
            dialog.addArgument("hour_of_day", cal.get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            // The stop dialog differs from this one only in this value (0 here, 1 there), its
            // listener, its tag and the missing analytics call.
            dialog.addArgument("dialog_type_start_stop", 0);
            dialog.addArgument("type", 0);
            dialog.setOnTimeSetListener(getStartWaterListener());
            dialog.setOnCancelListener(cancelTimePicker());
            dialog.show(getFragmentManager(), DIALOG_START_SCHEDULE);
            // Logged when the picker opens, so the event carries the stored start time from before
            // any new choice.
            UIUtils.sendGoogleAnalyticsEventData("Settings Usage", "Setup",
                    "Drink Water Alert - " + ApplicationData.getPreferences().getStartDrinkWaterValue());
        }
    }

    private DialogInterface.OnCancelListener cancelTimePicker() {
        return new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling only dismisses the picker; nothing is saved.
                dialog.dismiss();
            }
        };
    }

    private TimePickerDialog.OnTimeSetListener getStartWaterListener() {
        return new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                // The goal is read again here so that a goal changed in the quantity dialog sets
                // the minimum span.
                mWaterGoal = prefs.getQuantityDrinkWater();
                // No zero padding is added: 7:05 becomes "7:5". This string is what compareDates
                // receives and what gets stored.
                String startHour = hourOfDay + ":" + minute;
                int compareDateResult = SettingsUtils.compareDates(startHour, prefs.getStopDrinkWaterValue());
                // Only -1 can save the start time. 1 gives the start-after-stop message, while 0
                // and any other value give the same-time message.
                switch (compareDateResult) {
                    case -1:
                        // getDateTimeDifference gets the stop time first and the new start second,
                        // and its result is compared with getMinimumInterval. With a goal of 2000
                        // the result must be at least 7,200,000.
                        if (SettingsUtils.getDateTimeDifference(prefs.getStopDrinkWaterValue(), startHour) >= getMinimumInterval(mWaterGoal)) {
                            prefs.setStartDrinkWaterValue(startHour);
                            // Reminders are rescheduled only after the new start is stored, and
                            // the fields are then refreshed from preferences.
                            new NotifyDrinkWater().cancelPendingAndReschedule();
                            updateScheduleFields();
                        } else {
                            // The message is filled with the required minimum span, formatted by
                            // DateTimeUtils.getFormatedTime.
                            UIUtils.showToast(
                                    MessageFormat.format(
                                            ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_WATER_TIME_INTERVAL),
                                            DateTimeUtils.getFormatedTime(getMinimumInterval(mWaterGoal))),
                                    sMessageErrorToast, true, Toast.LENGTH_LONG);
                        }
                        break;
                    case 0:
                        UIUtils.showToast(
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                        break;
                    case 1:
                        UIUtils.showToast(
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_START_TIME_AFTER_STOP_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                        break;
                    default:
                        UIUtils.showToast(
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                }
            }
        };
    }

    private void showStopWaterScheduleDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();

            Calendar cal = new GregorianCalendar();
            cal.setTime(SettingsUtils.getStopDrinkWaterValue());
            dialog.addArgument("hour_of_day", cal.get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            dialog.addArgument("dialog_type_start_stop", 1);
            dialog.addArgument("type", 0);
            dialog.setOnTimeSetListener(getStopWaterListener());
            dialog.setOnCancelListener(cancelTimePicker());
            dialog.show(getFragmentManager(), DIALOG_STOP_SCHEDULE);
        }
    }

    private TimePickerDialog.OnTimeSetListener getStopWaterListener() {
        return new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                mWaterGoal = prefs.getQuantityDrinkWater();
                String stopHour = hourOfDay + ":" + minute;
                // The new stop time is compared against the stored start, so here 1 is the only
                // result that can save and -1 is rejected.
                int compareDateResult = SettingsUtils.compareDates(stopHour, prefs.getStartDrinkWaterValue());
                switch (compareDateResult) {
                    case -1:
                        UIUtils.showToast(
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_STOP_TIME_BEFORE_START_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                        break;
                    case 0:
                        UIUtils.showToast(
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                        break;
                    case 1:
                        // Uses the same argument order as the start listener (stop first, start
                        // second) and the same minimum span derived from the goal.
                        if (SettingsUtils.getDateTimeDifference(stopHour, prefs.getStartDrinkWaterValue()) >= getMinimumInterval(mWaterGoal)) {
                            ApplicationData.getPreferences().setStopDrinkWaterValue(stopHour);
                            new NotifyDrinkWater().cancelPendingAndReschedule();
                            updateScheduleFields();
                        } else {
                            UIUtils.showToast(
                                    MessageFormat.format(
                                            ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_WATER_TIME_INTERVAL),
                                            DateTimeUtils.getFormatedTime(getMinimumInterval(mWaterGoal))),
                                    sMessageErrorToast, true, Toast.LENGTH_LONG);
                        }
                        break;
                    default:
                        UIUtils.showToast(
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_INVALID_SAME_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                }
            }
        };
    }

    private void restoreListeners() {
        // At most one dialog gets new listeners: the start picker is checked first, then the stop
        // picker, then the low-volume dialog.
        FragmentManager fragMan = getActivity().getFragmentManager();
        TimePickerDialogFragment startDialog = (TimePickerDialogFragment) fragMan.findFragmentByTag(DIALOG_START_SCHEDULE);
        if (startDialog != null) {
            startDialog.setOnTimeSetListener(getStartWaterListener());
        } else {
            TimePickerDialogFragment stopDialog = (TimePickerDialogFragment) fragMan.findFragmentByTag(DIALOG_STOP_SCHEDULE);
            if (stopDialog != null) {
                stopDialog.setOnTimeSetListener(getStopWaterListener());
            } else {
                LowMediaVolumeDialog lowMediaVolumeDialog = (LowMediaVolumeDialog) fragMan.findFragmentByTag(DIALOG_LOW_VOLUME);
                if (lowMediaVolumeDialog != null) {
                    lowMediaVolumeDialog.setOnClickListener(getLowVolumeDialogListener());
                }
            }
        }
    }

    private void showLowVolumeDialog() {
        // Checks only its own tag, unlike the time pickers, which check the whole list.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_LOW_VOLUME)) {
            LowMediaVolumeDialog dialog = new LowMediaVolumeDialog();
            // The dialog cannot be cancelled, so it closes only through a button, which runs the
            // click listener.
            dialog.setCancelable(false);
            dialog.setOnClickListener(getLowVolumeDialogListener());
            dialog.setMessageId(R.string.WM_DIALOG_MESSAGE_LOW_MEDIA_VOLUME_WATER_SOUND_NOTIFICATION);
            dialog.show(getFragmentManager(), DIALOG_LOW_VOLUME);
        }
    }

    private DialogInterface.OnClickListener getLowVolumeDialogListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The dialog is looked up by tag when the button is pressed, so a dialog restored
                // by restoreListeners is read as well. Its do-not-show-again choice is stored, and
                // checkNotificationSound reads it back through isLowVolumeDialog.
                LowMediaVolumeDialog dialog = (LowMediaVolumeDialog) getFragmentManager().findFragmentByTag(DIALOG_LOW_VOLUME);
                ApplicationData.getPreferences().setLowVolumeDialog(dialog.isDoNotShowAgain());
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener checkNotificationSound = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The choice is stored before the controls are restyled. This listener runs only while
            // the reminder is on, because disableComponent removes it otherwise.
            ApplicationData.getPreferences().setEnableSoundWater(isChecked);
            disableComponentSound(isChecked);

            // The warning appears only when sound is turned on, the fragment still has an
            // activity, the user has not opted out, and checkLowMediaVolume reports a low volume.
            if (isChecked && getActivity() != null && !ApplicationData.getPreferences().isLowVolumeDialog()) {
                if (SettingsUtils.checkLowMediaVolume(getActivity())) {
                    showLowVolumeDialog();
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener checkDrinkWater = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The status is saved before the widgets are refreshed, so the widgets can pick up the
            // new value.
            updateAndSaveWaterFeature(isChecked);

            Context context = ApplicationData.getAppContext();
            WidgetUtils.updateAllWaterWidgets(context);
        }

    };

    private void updateAndSaveWaterFeature(boolean isChecked) {
        // Stores the reminder state and then enables or disables the rest of the screen to match.
        ApplicationData.getPreferences().setDrinkWaterStatus(isChecked);
        disableComponent(isChecked);
    }

    /**
     * Minimum length of the daily schedule: one 15-minute slot for each full 250 units of the
     * goal, using integer division. A goal of 2000 gives 8 × 900,000 = 7,200,000 ms (2 h), 1900
     * gives 7 slots (105 min), and anything under 250 gives 0, so any later stop time passes.
     * mWaterGoal is read again from the stored goal each time a start or stop time is picked.
     */
    private long getMinimumInterval(int goal) {
        return (goal / Constants.DEFAULT_WATER_GLASS_VOLUME) * MINIMUM_INTERVAL_PER_GLASS;
    }

    private View.OnClickListener clickDrinkWater = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Because a tap toggles the switch before running this listener, the new status is
            // already stored when initialize is called.
            new NotifyDrinkWater().initialize();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the fragment keeps none of the old view hierarchy;
        // initViews sets them again for the next view.
        mTxtStatuSwitch = null;
        mDrinkWater = null;
        mIcoBottle = null;
        mTxtVivoRecommends = null;
        mTxtGoal = null;
        mWaterQuantity = null;
        mIcoPen = null;
        mIcoTime = null;
        mTxtSchedule = null;
        mTxtStart = null;
        mStartTimeWater = null;
        mTxtEnd = null;
        mEndTimeWater = null;
        mIcoNotification = null;
        mTxtWaterNotification = null;
        mEnableSound = null;
        mToolbarContainer = null;
        ((MainActivity) getActivity()).setIconDrawerNormal();
        FragmentManager fragMan = getFragmentManager();
        // Dismisses every dialog tag this screen uses, so no dialog is left holding listeners
        // bound to this view.
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    private DrinkWaterDialogs.DrinkWaterDialogsListener getDrinkWaterDialogsListener() {
        return new DrinkWaterDialogs.DrinkWaterDialogsListener() {

            @Override
            public void loadCup() {
                // Do nothing
            }

            @Override
            public void expandableList() {
                // Do nothing
            }

            @Override
            public TextView getUpdateText() {
                // Returns the field's value at the moment of the call, which is null after
                // onDestroyView.
                return mWaterQuantity;
            }

            @Override
            public String[] getDialogs() {
                return mDialogs;
            }

            @Override
            public Activity getScreenActivity() {
                return getActivity();
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener getDrinkWaterControlVolume() {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, including each step of a drag, is saved at once; the value is
                // always within the range set in initViews.
                ApplicationData.getPreferences().setVolumeDrinkWater(progress);
            }
        };
    }

    @Override
    public void onDetach() {
        // Called before super.onDetach, while the fragment is still attached.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
