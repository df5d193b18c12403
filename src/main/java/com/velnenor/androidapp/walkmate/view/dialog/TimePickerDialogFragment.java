/*
 * Presents an hour-and-minute picker for a start or stop time and hands the chosen time to a
 * TimePickerDialog.OnTimeSetListener when the define button is pressed. The initial hour, minute,
 * type and title kind come from fragment arguments in onCreate. On recreation, the saved hour,
 * minute and type replace them. onDismiss clears both the picker and the listener.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.picker.ScheduleTimePicker;

public class TimePickerDialogFragment extends BasicDialogFragment {

    public static final String EXTRA_HOUR_OF_DAY = "hour_of_day";
    public static final String EXTRA_MINUTE = "minute";
    public static final String EXTRA_TYPE = "type";
    /**
     * Chooses the title: TYPE_START gives the start title and TYPE_END the stop one; any other
     * value leaves the title unset.
     */
    public static final String EXTRA_TYPE_DIALOG = "dialog_type_start_stop";

    public static final int TYPE_START = 0;
    public static final int TYPE_END = 1;

    private ScheduleTimePicker mTimePicker;
    private int mHour;
    private int mMinute;
    /**
     * Not used for display; callers read it back through getSetupTimeType.
     */
    private int mType;
    private int mTypeDialog;

    private TimePickerDialog.OnTimeSetListener mListener;
    private DialogInterface.OnCancelListener mCancelListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mHour = args.getInt(EXTRA_HOUR_OF_DAY);
            mMinute = args.getInt(EXTRA_MINUTE);
            mType = args.getInt(EXTRA_TYPE);
            mTypeDialog = args.getInt(EXTRA_TYPE_DIALOG);
        }
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(EXTRA_TYPE);
            mTypeDialog = args.getInt(EXTRA_TYPE_DIALOG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what the picker shows, so a time the user changed survives recreation.
        outState.putInt(EXTRA_HOUR_OF_DAY, mTimePicker.getHours());
        outState.putInt(EXTRA_MINUTE, mTimePicker.getMinutes());
        outState.putInt(EXTRA_TYPE, mType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Refreshes the hour entries each time the fragment resumes.
            mTimePicker.resetHoursPickerValues();
        } catch (NullPointerException ex) {}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mHour = savedInstanceState.getInt(EXTRA_HOUR_OF_DAY);
            mMinute = savedInstanceState.getInt(EXTRA_MINUTE);
        }

        // Built with the application context rather than the activity.
        mTimePicker = new ScheduleTimePicker(ApplicationData.getAppContext());
        mTimePicker.setSelectedTime(mHour, mMinute);

        if (mTypeDialog ==  TYPE_START)
            setCustomTitle(R.string.WM_ALARM_SCHEDULE_START);
        else if (mTypeDialog == TYPE_END)
            setCustomTitle(R.string.WM_ALARM_SCHEDULE_STOP);

        setContent(mTimePicker);
        // Reads the values back as the picker holds them after setSelectedTime.
        mHour = mTimePicker.getHours();
        mMinute = mTimePicker.getMinutes();

        setPositiveButton(R.string.WM_ALARM_SCHEDULE_DEFINE, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mHour = mTimePicker.getHours();
                mMinute = mTimePicker.getMinutes();
                // No TimePicker view exists here, so null is passed as the view; the listener must
                // be set before OK is pressed.
                mListener.onTimeSet(null, mHour, mMinute);
                dialog.dismiss();
            }
        });

        setNegativeButton(R.string.WM_BUTTON_CANCEL, null);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Releases the caller's listener and the picker view when the dialog closes.
        mListener = null;
        mTimePicker = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    public int getSetupTimeType() {
        return mType;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener l) {
        this.mListener = l;
    }

    /**
     * Keeps the listener here instead of passing it on; onCancel forwards the cancel to it after
     * the base handling.
     */
    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener l) {
        this.mCancelListener = l;
    }

}
