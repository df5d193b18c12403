/*
 * Shows a settings row with a time of day and an on/off switch icon. The time is held as mHours
 * and mMinutes. It is set from an "HH:mm" string or picked in a TimePickerDialog, and drawn in 12-
 * or 24-hour form according to the class-wide sIs24Hours flag, which checkForConfigurationChanges
 * refreshes from the system setting. Tapping the switch flips the status and reports it to both
 * listeners. Tapping the row body goes through the pressed-row tracking shared with
 * SettingsItemView, then sends the dialog id to the click listener.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.view.dialog.DialogHelper;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Item with a schedule that has an on/off state
 */
public class ScheduleItemView extends LinearLayout implements
        View.OnClickListener {

    /**
     * Changed only by setStatus; it decides which switch drawable is shown.
     */
    private boolean mScheduleIsOn = false;

    /**
     * Kept in 24-hour form; the 12-hour display is computed in getFormattedSelectedTime.
     */
    private int mHours = 0;

    private int mMinutes = 0;

    /**
     * Static, so one value serves every instance; it starts false, and only
     * checkForConfigurationChanges changes it.
     */
    private static boolean sIs24Hours = false;

    private ImageButton mSwitch;

    private RelativeLayout mLayoutClickableBody;

    private String mTitle;

    /**
     * Stays -1 until setDialogId is called; it is passed to the click listener when the body is
     * tapped.
     */
    private int mDialogId = -1;

    public SettingsItemClickListener mOnItemClickListener;

    private Drawable mIcon;

    private TimeChangedListener mOnTimeChangedListener;

    private CounterScheduleChangedListener mListener;

    public interface CounterScheduleChangedListener {
        /**
         * Called when the schedule is switched on or off.
         */
        public void onStatusChanged(View v, boolean status);
    }

    public interface TimeChangedListener {
        /**
         * Called when the time is set in the dialog or the schedule status
         * changes.
         */
        public void onTimeChanged(int hours, int minutes);

        /**
         * Called when the dialog is cancelled or dismissed.
         * 
         * @param dialog - the dialog the user interacted with.
         */
        public void onCancel(Dialog dialog);
    }

    public ScheduleItemView(Context context) {
        super(context);
        initialize();
    }

    public ScheduleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void setCounterScheduleChangedListener(
            CounterScheduleChangedListener listener) {
        mListener = listener;
    }

    private void initialize() {
        inflate(getContext(), R.layout.settings_schedule_row_layout, this);
        mSwitch = (ImageButton) findViewById(R.id.schedulerow_switch_icon);
        mLayoutClickableBody = (RelativeLayout) findViewById(R.id.schedulerow_layout);
        mSwitch.setOnClickListener(this);
        // The body uses a touch listener rather than a click listener, so its pressed state can be
        // shared with SettingsItemView rows. onClick runs only when handleTouch reports a
        // completed press, and returning false leaves the event to the layout's own handling.
        mLayoutClickableBody.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouch(mLayoutClickableBody, event)) {
                    onClick(mLayoutClickableBody);
                }
                return false;
            }
        });
    }

    /**
     * The picker starts at the stored time in the current 12/24-hour mode. Choosing a time stores
     * it and reports it to the time listener, and one CancelListener is registered for both
     * cancellation and dismissal.
     */
    public Dialog createDialog() {

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHours = hourOfDay;
                        mMinutes = minute;
                        if (mOnTimeChangedListener != null) {
                            mOnTimeChangedListener.onTimeChanged(mHours, mMinutes);
                        }
                        MarketHelper.setAutoDirectionality(view);
                    }
                }, mHours, mMinutes, sIs24Hours);
        CancelListener onCancelListener = new CancelListener() {
            @Override
            public void onCancel(Dialog dialog) {
                if (mOnTimeChangedListener != null) {
                    mOnTimeChangedListener.onCancel(dialog);
                }
            }
        };
        timePickerDialog.setOnCancelListener(onCancelListener);
        timePickerDialog.setOnDismissListener(onCancelListener);
        // The icon is loaded once and reused for later dialogs.
        if (mIcon == null) {
            mIcon = getResources().getDrawable(R.drawable.dialog_icon_schedule);
        }
        timePickerDialog.setCustomTitle(DialogHelper.getCustomTitleLayout(getContext(), getItemTitle(),
                mIcon));
        return timePickerDialog;
    }

    public void setItemTitle(String title) {
        mTitle = title;
        TextView tv = (TextView) findViewById(R.id.schedulerow_function);
        tv.setText(title);
    }

    public String getItemTitle() {
        return mTitle;
    }

    /**
     * Expects "HH:mm": characters 0–1 are the hours and everything from index 3 on is the minutes,
     * so "07:05" gives 7 and 5. A string shorter than three characters throws
     * IndexOutOfBoundsException and falls back to 00:00.
     */
    public void setTime(String time) {
        TextView tv = (TextView) findViewById(R.id.schedulerow_time);

        // Verify time formatting is valid.
        try {
            mHours = Integer.parseInt(time.substring(0, 2).toString());
            mMinutes = Integer.parseInt(time.substring(3, time.length()).toString());

            tv.setText(getFormattedSelectedTime());

            String[] ampmString = DateFormatSymbols.getInstance().getAmPmStrings();
            
            if (!sIs24Hours) {
                TextView tvAmPm = (TextView) findViewById(R.id.schedulerow_time_ampm);
                // AM/PM symbols are ordered AM then PM, so hours 0–11 take index 0 and 12–23 take
                // index 1; 15 shows the PM string.
                tvAmPm.setText(ampmString[mHours < 12 ? 0 : 1]);
                tvAmPm.setVisibility(TextView.VISIBLE);
            } else {
                TextView tvAmPm = (TextView) findViewById(R.id.schedulerow_time_ampm);
                tvAmPm.setVisibility(TextView.GONE);
            }

            // Time string too short: assign default value.
        } catch (IndexOutOfBoundsException e) {
            mHours = 0;
            mMinutes = 0;
            tv.setText("00:00");
        }

    }

    /**
     * @return Formatted HH:mm string based on the hour of day and minute
     *         values
     */
    public String getFormattedSelectedTime() {

        // Locale.US keeps ASCII digits, and the two-digit minimum pads single digits, so 7 becomes
        // "07".
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(2);

        int hours = mHours;
        // In 12-hour mode, 0 becomes 12 and hours above 12 lose 12, while 1–12 are kept: 0 gives
        // 12, 12 gives 12, and 15 gives 3.
        if (!sIs24Hours) {
            if (hours == 0) {
                hours = 12;
            } else if (hours > 12) {
                hours -= 12;
            }
        }
        return nf.format(hours) + ":" + nf.format(mMinutes);
    }

    public int getHours() {
        return mHours;
    }

    public int getMinutes() {
        return mMinutes;
    }

    /**
     * Goes through the string form, so parsing, display and the AM/PM label follow one path: (9,
     * 5) becomes "09:05".
     */
    public void setTime(int hours, int minutes) {
        String time = makeTimeStamp(hours, minutes);
        setTime(time);
    }

    public String getTime() {
        return makeTimeStamp(mHours, mMinutes);
    }

    /**
     * The status listener is told before the state and icon change. The time listener then
     * receives the unchanged time, so a status change is also reported as a time change.
     */
    public void setStatus(boolean schedule) {
        if (mListener != null) {
            mListener.onStatusChanged(this, schedule);
        }
        mScheduleIsOn = schedule;
        if (schedule) {
            mSwitch.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_schedule_active));
        } else {
            mSwitch.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_schedule_inactive));
        }
        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(mHours, mMinutes);
        }
    }

    /**
     * Pads values below 10 with a leading zero: (7, 30) gives "07:30".
     */
    private String makeTimeStamp(int hours, int minutes) {
        return "" + (hours < 10 ? "0" + hours : hours) + ":"
                + (minutes < 10 ? "0" + minutes : minutes);
    }

    public boolean scheduleIsOn() {
        return mScheduleIsOn;
    }

    @Override
    public void onClick(View v) {
        // Clicks arrive from the switch's click listener and from the body's touch handling; any
        // view other than the switch counts as a body tap.
        if (v == mSwitch) {
            setStatus(!mScheduleIsOn);
        } else {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getDialogId());
            }
        }

    }

    /**
     * Returns true only when the system 12/24-hour setting differs from the cached flag, and
     * updates the flag at the same time.
     */
    public static boolean checkForConfigurationChanges(Context context) {
        boolean changed = false;
        boolean is24Hours = DateFormat.is24HourFormat(context);
        if (is24Hours != sIs24Hours) {
            sIs24Hours = is24Hours;
            changed = true;
        }
        return changed;
    }

    /**
     * Updates all the UI elements we need to update. Called within onResume to
     * make sure properties are up to date.
     */
    public void updateFields() {
        if (sIs24Hours) {
            TextView tvAmPm = (TextView) findViewById(R.id.schedulerow_time_ampm);
            tvAmPm.setVisibility(TextView.INVISIBLE);
        } else {
            TextView tvAmPm = (TextView) findViewById(R.id.schedulerow_time_ampm);
            tvAmPm.setVisibility(TextView.VISIBLE);
        }
        // Re-runs setTime with the stored time so the digits and the AM/PM label follow the
        // current mode.
        setTime(makeTimeStamp(mHours, mMinutes));
    }

    public int getDialogId() {
        return mDialogId;
    }

    public void setDialogId(int id) {
        mDialogId = id;
    }

    public void setOnItemClickListener(SettingsItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnTimeChangedListener(TimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    private static void setChildDownId(int id) {
        SettingsItemView.setChildDownId(id);
    }

    /**
     * Static and synchronized because the pressed-row state lives in static fields of
     * SettingsItemView and is shared by all rows. DOWN claims the state only if no row holds it,
     * and shows the selector background. UP from the same view id releases it and returns true,
     * the only case counted as a click. CANCEL releases it without a click.
     */
    private synchronized static boolean handleTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (!SettingsItemView.isChildDown()) {
                    setChildDownId(v.getId());
                    SettingsItemView.setChildDown(true);
                    // Add blue background to row
                    v.setBackgroundResource(android.R.drawable.list_selector_background);
                    v.setPressed(true);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (SettingsItemView.isChildDown()
                        && SettingsItemView.getChildDownId() == v.getId()) {
                    // Remove background
                    v
                            .setBackgroundResource(0);
                    v.setPressed(false);
                    SettingsItemView.setChildDown(false);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (SettingsItemView.isChildDown()
                        && SettingsItemView.getChildDownId() == v.getId()) {
                    // Remove background
                    v.setBackgroundResource(0);
                    v.setPressed(false);
                    SettingsItemView.setChildDown(false);
                }
                break;
            }
        }
        return false;
    }
}
