/*
 * Shows and edits the drink-water reminder settings: the on/off switch, the daily quantity, the
 * start and stop times of the reminder window, and the notification sound with its volume. Every
 * control writes straight to the preferences returned by ApplicationData.getPreferences(). A new
 * start or stop time is checked against the stored other end of the window and against a minimum
 * window length derived from the daily goal; only then is it saved and the reminders rescheduled.
 * onCreate binds the views and listeners, then paints the screen from the stored values, while
 * disableComponent and disableComponentSound switch colours, icons and click listeners between the
 * enabled and disabled look. Dialogs are fragments looked up by tag, so their listeners are
 * re-attached after the activity is re-created.
 */
package com.velnenor.androidapp.walkmate.view.settings.water;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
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
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.LowMediaVolumeDialog;
import com.velnenor.androidapp.walkmate.view.dialog.TimePickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterDialogs;
import com.velnenor.androidapp.walkmate.view.drinkwater.NotifyDrinkWater;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Handles clicks on the quantity text, the pen icon and the two time fields. Each is routed
 * through the switch in onClick by view id.
 */
public class WaterSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String DIALOG_START_SCHEDULE = "dialog_start_water_schedule";
    private static final String DIALOG_STOP_SCHEDULE = "dialog_stop_water_schedule";
    private static final String DIALOG_WATER_QUANTITY = "dialog_water_quantity";
    private static final String DIALOG_LOW_VOLUME = "dialog_low_volume";
    /**
     * Tags of every dialog this screen can open. The array is passed to
     * BasicDialogFragment.canAddDialog before a time picker is shown and handed to
     * DrinkWaterDialogs through getDialogs(). It is also walked in onDetachedFromWindow to dismiss
     * each dialog by its tag.
     */
    private String[] mDialogs = new String[]{DIALOG_START_SCHEDULE, DIALOG_STOP_SCHEDULE,
            DIALOG_WATER_QUANTITY, DIALOG_LOW_VOLUME};
    /**
     * Views bound once in initViews and set to null in onDetachedFromWindow. mStartTimeWater,
     * mEndTimeWater and mWaterQuantity are the clickable values; the rest are labels recoloured by
     * disableComponent.
     */
    private TextView mStartTimeWater, mEndTimeWater, mTxtGoal, mTxtSchedule, mTxtStart,
            mTxtEnd, mTxtWaterNotification, mWaterQuantity, mTxtSound, mTxtStatuSwitch,
            mTxtVivoRecommends;
    private SwitchCompat mEnableSound, mDrinkWater;
    private ImageButton mIcoPen;
    private ImageView mIcoTime, mIcoNotification, mIcoBottle, mIcoSound;
    private Toolbar mToolbarContainer;
    /**
     * Owns the quantity dialog opened from the pen icon or the quantity text. It is null after
     * onDetachedFromWindow, which is why onClick checks it.
     */
    private DrinkWaterDialogs mDrinkWaterDialogs;
    private SeekBar mControlVolumeBar;
    /**
     * This is read when the activity object is built and read again whenever a new start or stop
     * time is picked, so both interval checks use the current goal.
     */
    private int mWaterGoal = ApplicationData.getPreferences().getQuantityDrinkWater();
    /**
     * Used only in initViews, to size the volume bar to the media stream's maximum volume.
     */
    private AudioManager mAudioManager = null;
    /**
     * Window length needed for each glass: 1000 * 60 * 15 = 900,000 ms, which is 15 minutes. The
     * product fits in an int before it is widened to long.
     */
    private static final long MINIMUM_INTERVAL_PER_GLASS = 1000 * 60 * 15;
    /**
     * Passed to every UIUtils.showToast call for the invalid-time messages.
     */
    private static Toast sMessageErrorToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews must run right after setContentView, because every later step here reads the
        // view fields it fills in.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_water);
        initViews();
        ThemeUtils.changeStatusBarColor(R.color.dark_purple_vivo10,this);
        mDrinkWaterDialogs = new DrinkWaterDialogs();
        mDrinkWaterDialogs.setListener(getDrinkWaterDialogsListener());
        // This colour goes on the toolbar found in initViews. With a right-to-left language the
        // next block swaps the field to the RTL toolbar, and only that toolbar is handed to
        // setUpActionBar.
        mToolbarContainer.setBackgroundColor(getResources().getColor(R.color.color_toolbar_vivo));

        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
            mToolbarContainer.setNavigationIcon(R.drawable.ic_back);
        }
        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_DRINK_WATER);
        // initViews has already attached the switch listeners. So the setChecked calls inside
        // updateScheduleFields can fire checkDrinkWater or checkNotificationSound when the stored
        // value differs from the layout's state, and each of them writes the same stored value
        // back.
        updateScheduleFields();
        // After a configuration change the fragment manager re-creates open dialogs without their
        // anonymous listeners, so they are re-attached here by tag.
        restoreListeners();
        UIUtils.sendGoogleAnalyticsScreenData("Drink Water Settings");
    }

    /**
     * Applies the enabled (true) or disabled (false) look of the whole reminder section and
     * attaches or removes click listeners. A disabled section therefore ignores taps, as well as
     * looking grey.
     */
    private void disableComponent(boolean isStateClicked) {
        int disable = getResources().getColor(R.color.disabled);
        int colorLightBlue = getResources().getColor(R.color.blue_vivo30);
        int colorPurple = getResources().getColor(R.color.purple_vivo10);
        int colorTxtList = getResources().getColor(R.color.color_text_tile);
        // The sound toggle is re-synced from preferences and only made clickable while the
        // reminder is on.
        mEnableSound.setChecked(ApplicationData.getPreferences().getEnableSoundWater());
        mEnableSound.setEnabled(isStateClicked);

        // The volume row is touched here only when sound is stored as on. When sound is off, the
        // row keeps whatever state disableComponentSound last gave it.
        if (ApplicationData.getPreferences().getEnableSoundWater()) {
            disableComponentSound(isStateClicked);
        }
        mTxtStatuSwitch.setText((isStateClicked) ? getResources()
                .getString(R.string.WM_CLASSIC_STEPS_ON) : getResources()
                .getString(R.string.WM_CLASSIC_STEPS_OFF));
        mTxtVivoRecommends.setTextColor((isStateClicked) ? colorLightBlue : disable);
        mWaterQuantity.setTextColor((isStateClicked) ? colorLightBlue : disable);
        mTxtStart.setTextColor((isStateClicked) ? colorLightBlue : disable);
        mTxtEnd.setTextColor((isStateClicked) ? colorLightBlue : disable);
        mEndTimeWater.setTextColor((isStateClicked) ? colorTxtList : disable);
        mStartTimeWater.setTextColor((isStateClicked) ? colorTxtList : disable);
        mTxtGoal.setTextColor((isStateClicked) ? colorPurple : disable);
        mTxtSchedule.setTextColor((isStateClicked) ? colorPurple : disable);
        mTxtWaterNotification.setTextColor((isStateClicked) ? colorPurple : disable);
        Drawable drawIcoPen;
        if (isStateClicked) {
            drawIcoPen = getResources().getDrawable(R.drawable.ic_drink_water_edit_normal);
        } else {
            drawIcoPen = getResources().getDrawable(R.drawable.ic_drink_water_edit_disabled);
        }
        mIcoPen.setImageDrawable(drawIcoPen);
        Drawable drawIcoTime;
        if (isStateClicked) {
            drawIcoTime = getResources().getDrawable(R.drawable.ic_drink_water_clock_normal);
        } else {
            drawIcoTime = getResources().getDrawable(R.drawable.ic_drink_water_clock_disabled);
        }
        mIcoTime.setImageDrawable(drawIcoTime);
        Drawable drawIcoNotification;
        if (isStateClicked) {
            drawIcoNotification = getResources()
                    .getDrawable(R.drawable.ic_drink_water_notification_sound_normal);
        } else {
            drawIcoNotification = getResources()
                    .getDrawable(R.drawable.ic_drink_water_notification_sound_disabled);
        }
        mIcoNotification.setImageDrawable(drawIcoNotification);
        Drawable drawIcoBottle;
        if (isStateClicked) {
            drawIcoBottle = getResources().getDrawable(R.drawable.image_drink_water_settings_on);
        } else {
            drawIcoBottle = getResources().getDrawable(R.drawable.image_drink_water_settings_off);
        }
        mIcoBottle.setImageDrawable(drawIcoBottle);
        // On the enabled path the same listeners are attached as in initViews. On the disabled
        // path they are cleared, so the time pickers, the quantity dialog and the sound toggle
        // cannot be opened or changed.
        if (isStateClicked) {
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
     * Greys or restores the volume label, the volume icon and the seek bar. The null check lets it
     * run safely after onDetachedFromWindow has cleared these fields.
     */
    private void disableComponentSound(boolean isStateClicked) {
        int disable = getResources().getColor(R.color.disabled);
        int colorPurple = getResources().getColor(R.color.purple_vivo10);
        if (mControlVolumeBar != null && mTxtSound != null && mIcoSound != null) {
            mControlVolumeBar.setEnabled(isStateClicked);
            mTxtSound.setTextColor((isStateClicked) ? colorPurple : disable);
            Drawable icoNotificationVolume = (isStateClicked) ? getResources()
                    .getDrawable(R.drawable.ic_notification_volume_vivo) : getResources()
                    .getDrawable(R.drawable.ic_notification_volume_vivo_disabled);
            mIcoSound.setImageDrawable(icoNotificationVolume);
        }
    }

    private void initViews() {
        ApplicationData.getAppContext();
        // The media stream's maximum volume becomes the seek bar's upper bound. The stored
        // drink-water volume is therefore read on the 0..max scale of STREAM_MUSIC.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mTxtStatuSwitch = (TextView) findViewById(R.id.txtStatusSwitch);
        mDrinkWater = (SwitchCompat) findViewById(R.id.drinkWaterswitch);
        mIcoBottle = (ImageView) findViewById(R.id.icoBottle);
        mTxtVivoRecommends = (TextView) findViewById(R.id.txtVivoRecommends);
        mTxtGoal = (TextView) findViewById(R.id.txtGoal);
        mWaterQuantity = (TextView) findViewById(R.id.setWaterQuantity);
        mIcoTime = (ImageView) findViewById(R.id.icoTime);
        mTxtSchedule = (TextView) findViewById(R.id.txtSchedule);
        mTxtStart = (TextView) findViewById(R.id.txtStart);
        mTxtEnd = (TextView) findViewById(R.id.txtEnd);
        mIcoNotification = (ImageView) findViewById(R.id.icoNotification);
        mTxtWaterNotification = (TextView) findViewById(R.id.txtWaterNotification);
        mStartTimeWater = (TextView) findViewById(R.id.txtHourStart);
        mEndTimeWater = (TextView) findViewById(R.id.txtHourEnd);
        mWaterQuantity = (TextView) findViewById(R.id.setWaterQuantity);
        mEnableSound = (SwitchCompat) findViewById(R.id.controlStateSoundDrinkWater);
        mIcoPen = (ImageButton) findViewById(R.id.icoPen);
        mIcoSound = (ImageView) findViewById(R.id.icoSound);
        mTxtSound = (TextView) findViewById(R.id.txtSound);
        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        mControlVolumeBar = (SeekBar) findViewById(R.id.controlVolume);
        mControlVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The stored volume is applied before the change listener is attached, so setting the
        // starting position does not write it back to preferences.
        mControlVolumeBar.setProgress(ApplicationData.getPreferences().getVolumeDrinkWater());
        mControlVolumeBar.setOnSeekBarChangeListener(getDrinkWaterControlVolume());
        mStartTimeWater.setOnClickListener(this);
        mEndTimeWater.setOnClickListener(this);
        mWaterQuantity.setOnClickListener(this);
        mIcoPen.setOnClickListener(this);
        mEnableSound.setOnCheckedChangeListener(checkNotificationSound);
        mDrinkWater.setOnCheckedChangeListener(checkDrinkWater);
        // A tap on the reminder switch fires both listeners. CompoundButton toggles, and so runs
        // checkDrinkWater, before it calls the click listener, so the new status is already saved
        // when clickDrinkWater initializes the notifications.
        mDrinkWater.setOnClickListener(clickDrinkWater);
    }

    /**
     * Repaints every value on the screen from preferences and then applies the enabled or disabled
     * look. It is called from onCreate and again after each saved time change.
     */
    private void updateScheduleFields() {
        final boolean is24Hour = DateFormat.is24HourFormat(this);
        final boolean isWaterScheduleChecked = ApplicationData.getPreferences()
                .isDrinkWaterEnabled();
        // The getters receive the negation of the device's 24-hour setting, so the shown times
        // follow the system clock format.
        mStartTimeWater.setText(SettingsUtils.getStartDrinkWaterTime(!is24Hour));
        mEndTimeWater.setText(SettingsUtils.getStopDrinkWaterTime(!is24Hour));
        mWaterQuantity.setText(SettingsUtils.getQuantityWater());
        final boolean enabled = ApplicationData.getPreferences().getEnableSoundWater();
        mEnableSound.setChecked(enabled);
        mDrinkWater.setChecked(isWaterScheduleChecked);
        disableComponent(isWaterScheduleChecked);
        // disableComponent leaves the volume row alone when sound is off, so the row is set
        // explicitly here. If the reminder is off, the row is greyed. If it is on, the row follows
        // the sound preference. Example: reminder on and sound off gives a disabled volume row.
        if (!isWaterScheduleChecked) {
            disableComponentSound(isWaterScheduleChecked);
        } else {
            disableComponentSound(ApplicationData.getPreferences().getEnableSoundWater());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The pen icon and the quantity text both open the same quantity dialog.
            case R.id.icoPen:
                if (mDrinkWaterDialogs != null)
                    mDrinkWaterDialogs.setQuantityWater();
                break;
            case R.id.setWaterQuantity:
                if (mDrinkWaterDialogs != null)
                    mDrinkWaterDialogs.setQuantityWater();
                break;
            case R.id.txtHourStart:
                showStartWaterScheduleDialog();
                break;
            case R.id.txtHourEnd:
                showStopWaterScheduleDialog();
                break;
            default:
                break;
        }
    }

    private void showStartWaterScheduleDialog() {
        // The dialog opens only when canAddDialog, given all of this screen's tags, allows it.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
            Calendar cal = new GregorianCalendar();
            // The picker opens at the stored start hour and minute. A dialog_type_start_stop value
            // of 0 marks it as the start picker, and 1 is used for the stop picker.
            cal.setTime(SettingsUtils.getStartDrinkWaterValue());
            dialog.addArgument("hour_of_day", cal
                    .get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            dialog.addArgument("dialog_type_start_stop", 0);
            dialog.addArgument("type", 0);
            dialog.setOnTimeSetListener(getStartWaterListener());
            dialog.setOnCancelListener(cancelTimePicker());
            dialog.show(getFragmentManager(), DIALOG_START_SCHEDULE);
            // The analytics event is sent only when the dialog is actually shown, and it carries
            // the start value stored before the user picks a new one.
            UIUtils.sendGoogleAnalyticsEventData("Settings Usage",
                    "Setup", "Drink Water Alert - "
                            + ApplicationData.getPreferences().getStartDrinkWaterValue());
        }
    }

    private DialogInterface.OnCancelListener cancelTimePicker() {
        return new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };
    }

    /**
     * Validates and saves a new start time. The picked time is built as an unpadded "hour:minute"
     * string, so 07:05 becomes "7:5", and it is compared with the stored stop value.
     */
    private TimePickerDialog.OnTimeSetListener getStartWaterListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                String startHour = hourOfDay + ":" + minute;
                mWaterGoal = prefs.getQuantityDrinkWater();
                int compareDateResult;
                compareDateResult = SettingsUtils.compareDates(startHour, prefs
                        .getStopDrinkWaterValue());

                // A result of -1 means the start comes before the stop. Only then is the gap
                // checked. A result of 0 means the two times are equal, and 1 means the start
                // comes after the stop. Both are rejected with a toast, as is any other result.
                switch (compareDateResult) {
                    case -1:
                        // The gap from the stored stop back to the new start must be at least
                        // getMinimumInterval of the current goal. The failure toast quotes that
                        // minimum, formatted by DateTimeUtils.
                        if (SettingsUtils.getDateTimeDifference(prefs.getStopDrinkWaterValue(),
                                startHour) >= getMinimumInterval(mWaterGoal)) {
                            // The new start is saved before rescheduling and before
                            // updateScheduleFields, because both read the stored value rather than
                            // the picked one.
                            prefs.setStartDrinkWaterValue(startHour);
                            new NotifyDrinkWater().cancelPendingAndReschedule();
                            updateScheduleFields();
                        } else {
                            UIUtils.showToast(
                                    MessageFormat.format(ApplicationData.getAppContext().getString(
                                            R.string.WM_TOAST_INVALID_WATER_TIME_INTERVAL),
                                            DateTimeUtils.getFormatedTime(getMinimumInterval
                                                    (mWaterGoal))),
                                    sMessageErrorToast, true, Toast.LENGTH_LONG);
                        }
                        break;
                    case 0:
                        UIUtils.showToast(ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast,
                                true, Toast.LENGTH_LONG);
                        break;
                    case 1:
                        UIUtils.showToast(ApplicationData.getAppContext().getString(
                                     R.string.WM_TOAST_INVALID_START_TIME_AFTER_STOP_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                        break;
                    default:
                        UIUtils.showToast(ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast,
                                true, Toast.LENGTH_LONG);
                        break;
                }
            }
        };
    }

    private void showStopWaterScheduleDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
            Calendar cal = new GregorianCalendar();
            cal.setTime(SettingsUtils.getStopDrinkWaterValue());
            dialog.addArgument("hour_of_day", cal
                    .get(Calendar.HOUR_OF_DAY));
            dialog.addArgument("minute", cal.get(Calendar.MINUTE));
            dialog.addArgument("dialog_type_start_stop", 1);
            dialog.addArgument("type", 0);
            dialog.setOnTimeSetListener(getStopWaterListener());
            dialog.setOnCancelListener(cancelTimePicker());
            dialog.show(getFragmentManager(), DIALOG_STOP_SCHEDULE);
        }
    }

    /**
     * Mirror of the start listener. Here the stop time is compared with the stored start, so a
     * result of 1, meaning the stop is later, is the only case that can save.
     */
    private TimePickerDialog.OnTimeSetListener getStopWaterListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                String stopHour = hourOfDay + ":" + minute;
                mWaterGoal = prefs.getQuantityDrinkWater();
                int compareDateResult;
                compareDateResult = SettingsUtils.compareDates(stopHour,
                        prefs.getStartDrinkWaterValue());

                switch (compareDateResult) {
                    case -1:
                        UIUtils.showToast(ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_INVALID_STOP_TIME_BEFORE_START_TIME),
                                sMessageErrorToast, true, Toast.LENGTH_LONG);
                        break;
                    case 0:
                        UIUtils.showToast(ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast,
                                true, Toast.LENGTH_LONG);
                        break;
                    case 1:
                        // The gap is taken from the new stop to the stored start and must reach
                        // the goal-based minimum. If the minimum works out to two hours, a 09:00
                        // start allows a stop at 11:00 but not at 10:30.
                        if (SettingsUtils.getDateTimeDifference(stopHour,
                                prefs.getStartDrinkWaterValue()) >=
                                getMinimumInterval(mWaterGoal)) {
                            ApplicationData.getPreferences().setStopDrinkWaterValue(stopHour);
                            new NotifyDrinkWater().cancelPendingAndReschedule();
                            updateScheduleFields();
                        } else {
                            UIUtils.showToast(
                                    MessageFormat.format(ApplicationData.getAppContext().getString(
                                            R.string.WM_TOAST_INVALID_WATER_TIME_INTERVAL),
                                            DateTimeUtils.getFormatedTime(getMinimumInterval
                                                    (mWaterGoal))),
                                    sMessageErrorToast, true, Toast.LENGTH_LONG);
                        }
                        break;
                    default:
                        UIUtils.showToast(ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_INVALID_SAME_TIME), sMessageErrorToast,
                                true, Toast.LENGTH_LONG);
                        break;
                }

            }
        };
    }

    /**
     * Only the first dialog found is handled, checked in this order: start picker, stop picker,
     * low-volume dialog.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getFragmentManager();
        TimePickerDialogFragment startDialog = (TimePickerDialogFragment) fragMan
                .findFragmentByTag(DIALOG_START_SCHEDULE);
        if (startDialog != null) {
            startDialog.setOnTimeSetListener(getStartWaterListener());
        } else {
            TimePickerDialogFragment stopDialog = (TimePickerDialogFragment) fragMan
                    .findFragmentByTag(DIALOG_STOP_SCHEDULE);
            if (stopDialog != null) {
                stopDialog.setOnTimeSetListener(getStopWaterListener());
            } else {
                LowMediaVolumeDialog lowMediaVolumeDialog = (LowMediaVolumeDialog) fragMan
                        .findFragmentByTag(DIALOG_LOW_VOLUME);

                if (lowMediaVolumeDialog != null) {
                    lowMediaVolumeDialog.setOnClickListener(getLowVolumeDialogListener());
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through a button. The button click then
     * runs getLowVolumeDialogListener and stores the "do not show again" choice.
     */
    private void showLowVolumeDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_LOW_VOLUME)) {
            LowMediaVolumeDialog dialog = new LowMediaVolumeDialog();
            dialog.setCancelable(false);
            dialog.setOnClickListener(getLowVolumeDialogListener());
            dialog.setMessageId(
                    R.string.WM_DIALOG_MESSAGE_LOW_MEDIA_VOLUME_WATER_SOUND_NOTIFICATION);
            dialog.show(getFragmentManager(), DIALOG_LOW_VOLUME);
        }
    }

    /**
     * Looks the dialog up again by tag at click time and stores its "do not show again" state.
     * That stored flag is what checkNotificationSound reads to suppress the dialog later.
     */
    private DialogInterface.OnClickListener getLowVolumeDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                LowMediaVolumeDialog dialog = (LowMediaVolumeDialog) getFragmentManager()
                        .findFragmentByTag(DIALOG_LOW_VOLUME);
                ApplicationData.getPreferences().setLowVolumeDialog(dialog.isDoNotShowAgain());
            }
        };
    }

    /**
     * Saves the sound setting and greys or restores the volume row to match. The low-volume
     * warning appears only when sound is switched on, the user has not opted out, and
     * SettingsUtils reports the media volume as low.
     */
    private CompoundButton.OnCheckedChangeListener checkNotificationSound =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ApplicationData.getPreferences().setEnableSoundWater(isChecked);
                    disableComponentSound(isChecked);
                    if (isChecked && !ApplicationData.getPreferences().isLowVolumeDialog() &&
                            SettingsUtils.checkLowMediaVolume(WaterSettingsActivity.this)) {
                        showLowVolumeDialog();
                    }
                }
            };
    /**
     * Saves the new reminder status and updates the whole section's look. It then refreshes every
     * water widget, since they show the same status.
     */
    private CompoundButton.OnCheckedChangeListener checkDrinkWater = new CompoundButton
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateAndSaveWaterFeature(isChecked);
            WidgetUtils.updateAllWaterWidgets(ApplicationData.getAppContext());
        }
    };
    private View.OnClickListener clickDrinkWater = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotifyDrinkWater notifyDrinkWater = new NotifyDrinkWater();
            notifyDrinkWater.initialize();
        }
    };

    /**
     * The status is written first, so anything that reads preferences while the section is being
     * restyled sees the new value.
     */
    private void updateAndSaveWaterFeature(boolean isChecked) {
        ApplicationData.getPreferences().setDrinkWaterStatus(isChecked);
        disableComponent(isChecked);
    }

    /**
     * Get minimum interval between start and stop time based on daily water goal.
     *
     * The daily goal is split into glasses of 250 ml, and each glass requires
     * 15 minutes. For example, if water goal is 2000 ml, then there are 8 glasses
     * of water per day, giving a minimum interval of 2 hours.
     *
     * @param dailyWaterGoal the daily water goal in mL.
     * @return the minimum interval (in ms).
     */
    private long getMinimumInterval(int dailyWaterGoal) {
        //calculate number of glasses from water goal
        int glasses = dailyWaterGoal / Constants.DEFAULT_WATER_GLASS_VOLUME;
        // Integer division drops any part glass. A goal that is not a whole multiple of the glass
        // volume rounds down, and a goal smaller than one glass gives 0 ms, so any gap passes the
        // >= check. The product is computed as a long.
        return glasses * MINIMUM_INTERVAL_PER_GLASS;
    }

    /**
     * Releases the view references and dismisses every dialog whose tag is in mDialogs. The null
     * checks in onClick and disableComponentSound exist because these fields are cleared here.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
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
        FragmentManager fragMan = getFragmentManager();
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
        mDrinkWaterDialogs = null;
        mControlVolumeBar = null;
        mAudioManager = null;
        mIcoSound = null;
        mTxtSound = null;
    }

    /**
     * Gives DrinkWaterDialogs this activity as host, the shared dialog tags, and mWaterQuantity as
     * the text view to update once a new quantity is chosen.
     */
    private DrinkWaterDialogs.DrinkWaterDialogsListener getDrinkWaterDialogsListener() {
        return new DrinkWaterDialogs.DrinkWaterDialogsListener() {
            @Override
            public Activity getScreenActivity() {
                return WaterSettingsActivity.this;
            }

            @Override
            public String[] getDialogs() {
                return mDialogs;
            }

            @Override
            public TextView getUpdateText() {
                return mWaterQuantity;
            }

            @Override
            public void expandableList() {

            }

            @Override
            public void loadCup() {

            }
        };
    }

    /**
     * Stores each progress change at once, on the 0..max scale of the media stream set in
     * initViews. fromUser is not checked, so any progress change made while the listener is
     * attached is saved too.
     */
    private SeekBar.OnSeekBarChangeListener getDrinkWaterControlVolume() {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                ApplicationData.getPreferences().setVolumeDrinkWater(progress);
            }
        };
    }
}
