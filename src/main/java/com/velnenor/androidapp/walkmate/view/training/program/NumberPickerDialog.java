/*
 * Builds an alert dialog for setting one training interval, either as a distance (an integer
 * picker plus a tenths picker) or as a time (hour and minute pickers), with a spinner that
 * switches which layout is visible. Every picker starts at value 1, so value v shows entry v-1 of
 * its label array, and each computed quantity subtracts 1 first. While the user scrolls, live
 * distance and time values go to the optional listener. OK writes the chosen type and target into
 * the given TrainingInterval and hands it back with its index and editing flag. The chosen type is
 * also kept in a static field shared by every instance, and picker positions and labels go through
 * the instance-state bundle.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.TrainingInterval;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.components.NumericPicker;
import com.velnenor.androidapp.walkmate.view.settings.CancelListener;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number picker dialog
 */
public class NumberPickerDialog extends AlertDialog {

    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; the plural keys hold label
     * arrays and the singular keys hold picker positions.
     */
    private static final String INTEGER_VALUES = "integer_values";

    private static final String DECIMAL_VALUES = "decimal_values";

    private static final String HOUR_VALUES = "hour_values";

    private static final String MINUTE_VALUES = "minute_values";

    private static final String INTEGER_VALUE = "integer_value";

    private static final String DECIMAL_VALUE = "decimal_value";

    private static final String HOUR = "hour";

    private static final String MINUTE = "minute";

    private NumericPicker mDistanceIntegerPicker;

    private NumericPicker mDistanceDecimalPicker;

    private NumericPicker mHours;

    private NumericPicker mMinutes;

    private LinearLayout mTimePickerLayout;

    /**
     * Labels for the integer distance picker: 0..42 when the unit is 0, otherwise 0..26.
     */
    private String[] mDistanceIntegerValues;

    /**
     * Ten labels 00, 10 ... 90; decimal position v stands for (v-1) tenths of a unit.
     */
    private String[] mDistanceDecimalValues;

    private LinearLayout mDistancePickerLayout;

    /**
     * Labels 00..59, indexed by minute positions 1..60.
     */
    private final String[] mMinutesArray;

    /**
     * Read once in the constructor; 0 selects the kilometre branch in every conversion, any other
     * value selects the mile branch.
     */
    private final int distanceUnit;

    /**
     * 25 labels 00..24, but the hour picker's maximum of 24 means only 00..23 can be shown.
     */
    private final String[] mHoursArray;

    /**
     * Static, so it is shared by all dialog instances and survives between openings: 0 is
     * distance, 1 is time. OK uses it to decide which target to store.
     */
    private static int mLastTypeSelected = 0;

    private boolean mIsReload;

    /**
     * Optional; every callback below checks for null at call time, so without a listener the
     * dialog still works but reports nothing.
     */
    private OnIntervalChangedListener mListener;

    /**
     * Constructor
     * 
     * @param context App context instance
     * @param ti Current training interval
     * @param isEditing Flag that indicates if the dialog is being opened in editing mode
     * @param index Current training interval index
     * @param isReload Flag that indicates if the dialog is being opened in reloading mode
     */
    public NumberPickerDialog(final Context context, final TrainingInterval ti,
            final boolean isEditing, final long index,
            final boolean isReload) {
        // A theme id of 0 lets AlertDialog use its default theme.
        super(context, 0);

        // Initialize timer time strings
        NumberFormat nf = NumberFormat.getInstance();
        // No fraction digits plus a two-digit minimum produce labels such as 00, 07, 23.
        nf.setMaximumFractionDigits(0);
        nf.setMinimumIntegerDigits(2);
        mHoursArray = new String[25];
        for (int i = 0; i < mHoursArray.length; i++) {
            mHoursArray[i] = nf.format(i);
        }
        mMinutesArray = new String[60];
        for (int i = 0; i < mMinutesArray.length; i++) {
            mMinutesArray[i] = nf.format(i);
        }

        /* Create distance values for spinners. Spinners do not accept a float value as input so two
         * different spinner are used for integer part and decimal part of the number.
         * Decimal values are formatted with a leading 0 and are in steps of 10
         * (Example : 1 will be represented as 10, 2 as 20  and so on)
         */
        SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
        // The unit must be known before the integer labels and the unit caption are chosen below.
        distanceUnit = prefsHelper.getDistanceUnit();
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout dialogLayout = (LinearLayout)inflater
                .inflate(R.layout.training_program_dialog,
                        null);

        TextView unit = (TextView) dialogLayout.findViewById(R.id.picker_distance_unit);

        mIsReload = isReload;
        // A fresh formatter without the two-digit minimum, so integer distance labels read 0, 1
        // ... 42.
        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        int integerItemsCount;
        // Unit 0 gets 43 labels (0..42) and the kilometre caption; any other unit gets 27 labels
        // (0..26) and the mile caption.
        if (distanceUnit == 0) {
            integerItemsCount = 43;
            mDistanceIntegerValues = new String[integerItemsCount];
            for (int i = 0; i < integerItemsCount; i++) {
                mDistanceIntegerValues[i] = nf.format(i);
            }
            unit.setText(getContext().getString(R.string.WM_UNIT_SHORT_KILOMETERS));
        } else {
            integerItemsCount = 27;
            mDistanceIntegerValues = new String[integerItemsCount];
            for (int i = 0; i < integerItemsCount; i++) {
                mDistanceIntegerValues[i] = nf.format(i);
            }
            unit.setText(getContext().getString(R.string.WM_UNIT_SHORT_MILES));
        }
        // The two-digit minimum applies only to the decimal labels, so i*10 gives 00, 10 ... 90.
        nf.setMinimumIntegerDigits(2);
        mDistanceDecimalValues = new String[10];
        for (int i = 0; i < 10; i++) {
            mDistanceDecimalValues[i] = nf.format(i * 10);
        }

        mTimePickerLayout = (LinearLayout)dialogLayout.findViewById(R.id.time_picker);
        mHours = (NumericPicker)dialogLayout.findViewById(R.id.picker_hours);
        mHours.setDisplayedValues(mHoursArray);
        // Positions 1..24 index mHoursArray from 0, so the shown hour is value-1; the other three
        // pickers use the same offset.
        mHours.setMinValue(1);
        mHours.setMaxValue(24);

        mMinutes = (NumericPicker)dialogLayout.findViewById(R.id.picker_minutes);
        mMinutes.setDisplayedValues(mMinutesArray);
        mMinutes.setMinValue(1);
        mMinutes.setMaxValue(60);

        mDistancePickerLayout = (LinearLayout)dialogLayout.findViewById(R.id.distance_picker);
        mDistanceIntegerPicker = (NumericPicker)dialogLayout
                .findViewById(R.id.picker_integer_value);
        mDistanceIntegerPicker.setDisplayedValues(mDistanceIntegerValues);
        mDistanceIntegerPicker.setMinValue(1);
        // The maximum equals the label count, so the top position shows the last label (42 or 26).
        mDistanceIntegerPicker.setMaxValue(integerItemsCount);
        // Wrapping lets the wheel roll past its ends; the decimal picker listener uses the
        // resulting 10→1 and 1→10 jumps.
        mDistanceIntegerPicker.setWrapSelectorWheel(true);

        mDistanceDecimalPicker = (NumericPicker)dialogLayout
                .findViewById(R.id.picker_decimal_value);
        mDistanceDecimalPicker.setDisplayedValues(mDistanceDecimalValues);
        mDistanceDecimalPicker.setMinValue(1);
        mDistanceDecimalPicker.setMaxValue(10);
        mDistanceDecimalPicker.setWrapSelectorWheel(true);

        // The initial layout follows the remembered type before any interval data is applied.
        if (mLastTypeSelected == 1) { // Time
            mTimePickerLayout.setVisibility(View.VISIBLE);
            mDistancePickerLayout.setVisibility(View.GONE);

        } else { // Distance
            mTimePickerLayout.setVisibility(View.GONE);
            mDistancePickerLayout.setVisibility(View.VISIBLE);

        }
        final Spinner spinner = (Spinner)dialogLayout.findViewById(R.id.training_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.spinner_training_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(mLastTypeSelected);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int type,
                    final long id) {
                // Storing the type here makes OK and later dialogs use it.
                mLastTypeSelected = type;
                if (type == 0) { // Distance Type
                    mTimePickerLayout.setVisibility(View.GONE);
                    mDistancePickerLayout.setVisibility(View.VISIBLE);
                    if (mListener != null) {
                        mListener.onTypeChange(0);
                    }

                } else { // Time Type
                    mDistancePickerLayout.setVisibility(View.GONE);
                    mTimePickerLayout.setVisibility(View.VISIBLE);
                    if (mListener != null) {
                        mListener.onTypeChange(1);
                    }
                    // A target time of 0 leaves the pickers unchanged. Otherwise element 0 is
                    // taken as hours and element 1 as minutes, minutes above 60 are reduced with
                    // %60, and each gets +1 for the offset. For example, 1 h 30 min sets hours 2
                    // and minutes 31.
                    if (ti.getTargetTime() != 0) {
                        int[] time = DateTimeUtils.getHoursMinSec(ti.getTargetTime());
                        mHours.setValue(time[0] + 1);
                        if (time[1] > 60) {
                            mMinutes.setValue(time[1] % 60 + 1);
                        } else {
                            mMinutes.setValue(time[1] + 1);
                        }
                    }

                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> arg0) {
            }
        });

        // When editing or reloading, the interval's own type and target replace the remembered
        // type and the default picker positions.
        if (isEditing || mIsReload) {
            final int type = ti.getType();
            spinner.setSelection(type);
            if (type == 0) { // Distance
                mDistancePickerLayout.setVisibility(View.VISIBLE);
                mDistanceIntegerPicker.setVisibility(View.VISIBLE);
                mDistanceDecimalPicker.setVisibility(View.VISIBLE);
                // The English locale forces '.' as the separator that the split on [.] needs, and
                // the pattern 0.0 always gives exactly one digit after it.
                DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.ENGLISH);
                df.applyPattern("0.0");
                int integerValue = 0;
                int decimalValue = 0;
                // convert meters to kilometers
                if (distanceUnit == 0) {
                    // Example: 5300 m formats as "5.3", giving integer position 6 (label 5) and
                    // decimal position 4 (label 30).
                    String[] value = df.format(ti.getTargetDistance() / 1000)
                            .split("[.]");
                    integerValue = Integer.parseInt(value[0]) + 1;
                    decimalValue = Integer.parseInt(value[1]) + 1;
                } else {
                    // conversion to miles
                    float valueInMiles = ti.getTargetDistance() * Constants.MILES_PER_METER;
                    // The same split is applied after scaling by Constants.MILES_PER_METER.
                    String[] value = df.format(valueInMiles).split("[.]");
                    integerValue = Integer.parseInt(value[0]) + 1;
                    decimalValue = Integer.parseInt(value[1]) + 1;
                }
                mDistanceIntegerPicker.setValue(integerValue);
                mDistanceDecimalPicker.setValue(decimalValue);
                mTimePickerLayout.setVisibility(View.GONE);
            } else { // Time
                // A zero target time leaves both the pickers and the layout visibility as they
                // are. Here minutes are always reduced with %60.
                if (ti.getTargetTime() != 0) {
                    mTimePickerLayout.setVisibility(View.VISIBLE);
                    int[] time = DateTimeUtils.getHoursMinSec(ti.getTargetTime());
                    mHours.setValue(time[0] + 1);
                    mMinutes.setValue(time[1] % 60 + 1);
                    mDistancePickerLayout.setVisibility(View.GONE);
                }
            }

        }

        // Recomputes the distance from both pickers on each integer change. For example, positions
        // 6 and 4 give 5*1000 + 3*100 = 5300.
        mDistanceIntegerPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker picker,
                            final int oldVal, final int newVal) {
                        if (mListener != null) {
                            if (distanceUnit == 0) {
                                float meters = (mDistanceIntegerPicker.getValue() - 1) * 1000
                                        + ((mDistanceDecimalPicker.getValue() - 1) * 100);
                                mListener.onDistanceChange(meters);
                            } else {
                                // In the non-zero-unit branch, the same thousands-plus-hundreds
                                // sum is divided by 0.6213712; for example, 5300 becomes about
                                // 8529.5.
                                float miles = (mDistanceIntegerPicker.getValue() - 1) * 1000f;
                                miles += (mDistanceDecimalPicker.getValue() - 1) * 100;
                                miles = miles / 0.6213712f;
                                mListener.onDistanceChange(miles);
                            }
                        }
                    }
                });

        mDistanceDecimalPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                        // Carries across the wrap: rolling the decimal picker from position 10
                        // (90) to 1 (00) adds one to the integer picker, and the reverse subtracts
                        // one, so 2.9 steps to 3.0 and back. NumberPicker.setValue does not fire
                        // the integer picker's own listener, so only the update below is sent.
                        int currValue = mDistanceIntegerPicker.getValue();
                        if (oldValue == 10 && newValue == 1) {
                            mDistanceIntegerPicker.setValue(currValue + 1);
                        } else if (newValue == 10 && oldValue == 1) {
                            mDistanceIntegerPicker.setValue(currValue - 1);
                        }
                        // This reuses getSelectedDistance, so the value matches what the integer
                        // listener computes.
                        float meters = getSelectedDistance();
                        if (mListener != null) {
                            mListener.onDistanceChange(meters);
                        }
                    }
                });

        mHours.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker picker,
                            final int oldVal, final int newVal) {

                        // Converts positions to milliseconds: hours 2 and minutes 31 give (3600 +
                        // 1800) * 1000 = 5,400,000. The largest result, 86,340,000, still fits the
                        // int arithmetic before it is widened to long.
                        long time = ((mHours.getValue() - 1) * 60 * 60
                                + ((mMinutes.getValue() - 1) * 60)) * 1000;
                        if (mListener != null) {
                            mListener.onTimeChange(time);
                        }
                    }
                });

        mMinutes.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker picker,
                            int oldValue, int newValue) {
                        int currValue = mHours.getValue();
                        // Minute wrap carries into hours the way the decimal picker carries into
                        // the integer one: 59→00 adds an hour and 00→59 removes one.
                        if (oldValue == 60 && newValue == 1) {
                            mHours.setValue(currValue + 1);
                        } else if (newValue == 60 && oldValue == 1) {
                            mHours.setValue(currValue - 1);
                        }
                        long time = ((mHours.getValue() - 1) * 60 * 60
                                + ((mMinutes.getValue() - 1) * 60)) * 1000;
                        if (mListener != null) {
                            mListener.onTimeChange(time);
                        }
                    }
                });

        /* Set the dialog title */
        setTitle(getContext().getString(R.string.WM_TITLE_DIALOG_OTPIONS_TRAINING_PROGRAM));
        // The inflated layout, which holds all the pickers and the spinner, becomes the dialog
        // body.
        setView(dialogLayout);
        /* Set the click listener for the positive button */
        setButton(
                DialogInterface.BUTTON_POSITIVE,
                getContext().getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Send interval value to the listener
                        if (mLastTypeSelected == 1) { // Time
                            // The time is checked in whole minutes. 00:00 shows an error toast and
                            // returns without touching the interval or calling the listener.
                            long timeInMinutes = ((mHours.getValue() - 1) * 60
                                    + (mMinutes.getValue() - 1));
                            if (timeInMinutes == 0) {
                                Toast.makeText(
                                        getContext(),
                                        getContext().getResources().getString(
                                                R.string.WM_MESSAGE_ERROR_INSERT_INTERVAL),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            ti.setType(mLastTypeSelected);
                            // Minutes are converted to milliseconds; the long literal keeps the
                            // multiplication in long.
                            ti.setTargetTime(timeInMinutes * 60 * 1000L);

                        } else { // DISTANCE
                            // The distance is checked the same way, so 0.00 is refused with the
                            // same toast.
                            float distanceInMeters = (mDistanceIntegerPicker.getValue() - 1) * 1000
                                    + ((mDistanceDecimalPicker.getValue() - 1) * 100);
                            if (distanceInMeters == 0) {
                                Toast.makeText(
                                        getContext(),
                                        getContext().getResources().getString(
                                                R.string.WM_MESSAGE_ERROR_INSERT_INTERVAL),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            ti.setType(mLastTypeSelected);
                            // Unit 0 stores the meter sum computed above; any other unit stores
                            // the sum divided by 0.6213712, as in getSelectedDistance.
                            if (distanceUnit == 0) {
                                ti.setTargetDistance(distanceInMeters);
                            } else {
                                float miles = (mDistanceIntegerPicker.getValue() - 1) * 1000f;
                                miles += (mDistanceDecimalPicker.getValue() - 1) * 100;
                                miles = miles / 0.6213712f;
                                ti.setTargetDistance(miles);
                            }
                        }
                        if (mListener != null) {
                            // The listener receives the updated interval together with the index
                            // and editing flag given to the constructor.
                            mListener.onIntervalChanged(ti, index, isEditing);
                        }
                        dialog.dismiss();
                    }
                });
        /* Set the cancel listener so the back-button will work */
        CancelListener cancelListener = new CancelListener() {

            @Override
            public void onCancel(Dialog dialog) {
                // The dialog is dismissed first, and then the listener is told about the cancel
                // along with the editing flag.
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onCancel(isEditing);
                }
            }
        };
        // The same CancelListener object is registered both for the negative button and for dialog
        // cancellation.
        setButton(DialogInterface.BUTTON_NEGATIVE,
                getContext().getString(R.string.WM_BUTTON_CANCEL), cancelListener);
        setOnCancelListener(cancelListener);

    }

    /**
     * Get Selected Time in milliseconds
     * 
     * @return time in milliseconds
     */
    public int getSelectedTime() {
        // Uses the same formula as the time listeners; positions 1 and 1 give 0, and hours 2 with
        // minutes 31 give 5,400,000.
        return ((mHours.getValue() - 1) * 60 * 60 + (mMinutes.getValue() - 1) * 60) * 1000;
    }

    /**
     * Get Selected Distance in meters
     * 
     * @return distance in meters
     */
    public float getSelectedDistance() {
        // Uses the same formula as the integer picker listener: positions 6 and 4 give 5300 for
        // unit 0, and about 8529.5 for any other unit.
        float result = 0;
        if (distanceUnit == 0) {
            result = (mDistanceIntegerPicker.getValue() - 1) * 1000
                    + ((mDistanceDecimalPicker.getValue() - 1) * 100);
        } else {
            float miles = (mDistanceIntegerPicker.getValue() - 1) * 1000f;
            miles += (mDistanceDecimalPicker.getValue() - 1) * 100;
            miles = miles / 0.6213712f;
            result = miles;
        }
        return result;
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Saves each picker's position next to its label array; the hour and minute arrays come
        // from the fixed fields rather than from the pickers.
        Bundle state = super.onSaveInstanceState();
        state.putInt(INTEGER_VALUE, mDistanceIntegerPicker.getValue());
        state.putStringArray(INTEGER_VALUES, mDistanceIntegerPicker.getDisplayedValues());
        state.putInt(DECIMAL_VALUE, mDistanceDecimalPicker.getValue());
        state.putStringArray(DECIMAL_VALUES, mDistanceDecimalPicker.getDisplayedValues());
        state.putInt(HOUR, mHours.getValue());
        state.putStringArray(HOUR_VALUES, mHoursArray);
        state.putInt(MINUTE, mMinutes.getValue());
        state.putStringArray(MINUTE_VALUES, mMinutesArray);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        final int integerValue = savedInstanceState.getInt(INTEGER_VALUE);
        final int decimalValue = savedInstanceState.getInt(DECIMAL_VALUE);

        // Labels are restored before each value so the restored position indexes the restored
        // array.
        mDistanceIntegerPicker
                .setDisplayedValues(savedInstanceState.getStringArray(INTEGER_VALUES));
        mDistanceIntegerPicker.setValue(integerValue);
        mDistanceDecimalPicker.setDisplayedValues(savedInstanceState.getStringArray(DECIMAL_VALUES));
        mDistanceDecimalPicker.setValue(decimalValue);
        mHours.setDisplayedValues(savedInstanceState.getStringArray(HOUR_VALUES));
        mHours.setValue(savedInstanceState.getInt(HOUR));
        mMinutes.setDisplayedValues(savedInstanceState.getStringArray(MINUTE_VALUES));
        mMinutes.setValue(savedInstanceState.getInt(MINUTE));

        // The base dialog state is restored after the pickers are set.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Listener for interval changes made in the dialog
     */
    public interface OnIntervalChangedListener {

        /**
         * call back called on Interval changed
         * 
         * @param ti
         * @param index
         * @param isEditing
         */
        void onIntervalChanged(TrainingInterval ti, long index, boolean isEditing);

        /**
         * Time changed call back
         * 
         * @param selectedTime
         */
        void onTimeChange(final long selectedTime);

        /**
         * Distance Changed call back
         * 
         * @param selectedDistance
         */
        void onDistanceChange(final float selectedDistance);

        /**
         * call back when the interval type changed
         * 
         * @param type
         */
        void onTypeChange(final int type);

        /**
         * call back when pressing on cancel button
         * 
         * @param isEditing
         */
        void onCancel(final boolean isEditing);
    }

    /**
     * Sets the interval changed listener
     * 
     * @param listener The listener.
     */
    public void setOnIntervalChangedListener(final OnIntervalChangedListener listener) {
        // Replaces any earlier listener. It may be set after construction, because each callback
        // reads mListener when it fires.
        mListener = listener;
    }

}
