package com.velnenor.androidapp.walkmate.view.training.editor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.view.components.NumericPicker;
import com.velnenor.androidapp.walkmate.view.settings.CancelListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsItemView;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class TrainingDataItemView extends SettingsItemView {

    private String mTrainingName;
    private String mTrainingTempName ="";

    private float mDistance;
    private int mIntegerPickerValue;
    private int mDecimalPickerValue;

    private int mDistanceUnit;
    private TrainingDataChangedListener mOnTrainingDataChangedListener;
    public static final String EXTRA_TRAINING_TEMP_NAME="training_temp_name";
    public static final String EXTRA_INTEGER_VALUE="integer_value";
    public static final String EXTRA_DECIMAL_VALUE="decimal_value";
    
    private boolean isDestroyingActivity = false;

    public interface TrainingDataChangedListener{
        public void onTextChanged(String text, TrainingDataItemView itemView);
        public void onDateChanged(int year, int monthOfYear,
                int dayOfMonth, TrainingDataItemView itemView);
        public void onDistanceChanged(float distance, TrainingDataItemView itemView);
        public void onDistanceCancelled(int savedIntegerValue, int savedDecimalValue);
    }

    private int[] mDate = DateTimeUtils.getDateToday();

    public TrainingDataItemView(Context context) {
        super(context);
        mTrainingName = "";
        // Picker values are 1-based: value 1 shows "0" on the integer wheel and "00" on the
        // decimal wheel.
        mIntegerPickerValue=1;
        mDecimalPickerValue=1;
        mDistance=0;
        initialize();
    }

    public TrainingDataItemView(Context context, String title) {
        super(context);
        mTrainingName = "";
        mIntegerPickerValue=1;
        mDecimalPickerValue=1;
        mDistance=0;
        initialize();
    }

    public TrainingDataItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrainingName = "";
        mIntegerPickerValue=1;
        mDecimalPickerValue=1;
        mDistance=0;
        initialize();
    }

    private void initialize() {
        setSaveEnabled(true);
        setOnClickListener(this);
    }

    public void setTrainingName(String value) {
        mTrainingName = value;
        mTrainingTempName=mTrainingName;
    }
    
    public void setTrainingTempName( String value ) {
        mTrainingTempName = value;
    }
    
    public String getTrainingTempName() {
        return mTrainingTempName;
    }

    public void setDate(int[] date) {
        // Copied because the date dialog writes into mDate, which would otherwise change the
        // caller's array.
        mDate = date.clone();
    }
    
    public void setDistance(float distance) {
        // 1.setting distance
        mDistance = distance;
        // 2.computing the 'distance picker' values from the distance (unit 0 is kilometers)
        DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.ENGLISH);        
        df.applyPattern("0.00");
        // The unit is read here, so setDistanceUnit must be called before setDistance. Example in
        // kilometers: 2350 m gives "2.35", so integer value 3 (shows 2) and decimal value 35/10 +
        // 1 = 4 (shows "30").
        if (mDistanceUnit == 0) {
            String[] value = df.format(mDistance/1000).split("[.]");
            mIntegerPickerValue = Integer.parseInt(value[0]) + 1;
            mDecimalPickerValue = (Integer.parseInt(value[1]) / 10) + 1;
        } else {
            // Meters to miles. Example: 5000 m is about 3.106856 miles, formatted "3.11", giving
            // integer value 4 and decimal value 2, shown as 3.10.
            float valueInMiles = mDistance*Constants.MILES_PER_METER;
            String[] value = df.format(valueInMiles).split("[.]");
            mIntegerPickerValue = Integer.parseInt(value[0]) + 1;
            mDecimalPickerValue = (Integer.parseInt(value[1]) / 10) + 1;
        }
    }

    public void setDistanceUnit(int distanceUnitShortName) {
        // Does not recompute the picker values; a later setDistance call does.
        mDistanceUnit = distanceUnitShortName;
    }

    public Dialog getSetTrainingNameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.WM_DIALOG_TITLE_TRAINING_NAME));

        /* Create the edit box */
        final LinearLayout content = new LinearLayout(getContext());
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        /* set the padding of the item's content */
        int padding = (int) LayoutUtils.getSizeInPixels(getContext(), 5);
        content.setPadding(padding, padding, padding, padding);
        final EditText text = new EditText(getContext());
        text.setHint(R.string.WM_INSERT_TITLE_TXT);
        // Caps the typed name at 255 characters.
        text.setFilters(
                new InputFilter[] { 
                        new InputFilter.LengthFilter(255) });
        text.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setText(mTrainingTempName);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        text.addTextChangedListener(new TextWatcher() {
            /*
             * Storing the training temporary name in the variable 'mTrainingTempName'
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Unconfirmed typing lives only in mTrainingTempName until OK copies it into
                // mTrainingName.
                mTrainingTempName = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        content.addView(text);

        builder.setView(content);
        
        CancelListener onCancelListener = new CancelListener() {
            @Override
            public void onCancel(Dialog dialog) {
                mTrainingTempName = mTrainingName;
            }
        };        

        /* get the result string and set it the item value when 'OK' button is pressed */
        builder.setPositiveButton(getContext().getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so an all-blank entry becomes an empty name.
                        mTrainingName = text.getText().toString().trim();
                        mTrainingTempName=mTrainingName;
                        if (mOnTrainingDataChangedListener != null) {
                            mOnTrainingDataChangedListener.onTextChanged(mTrainingName, TrainingDataItemView.this);
                        }
                    }
                });

        /* Don't set the result string to the item value when 'CANCEL' button is pressed */
        builder.setNegativeButton(getContext().getString(R.string.WM_BUTTON_CANCEL),
                null);
        
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(onCancelListener);
        // The same listener also runs on dismiss, after OK as well. OK sets mTrainingName before
        // the dialog dismisses, so this reset keeps the new name.
        dialog.setOnDismissListener(onCancelListener);
        return dialog;
    }

    public DatePickerDialog getSetTrainingDateDialog() {
        // Display a DatePickerDialog in order to set a new training date
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                if (mOnTrainingDataChangedListener != null) {
                    mOnTrainingDataChangedListener.onDateChanged(year, monthOfYear, dayOfMonth, TrainingDataItemView.this);
                    // If inner value changed, update array
                    mDate[0] = year;
                    mDate[1] = monthOfYear;
                    mDate[2] = dayOfMonth;
                }
            }
        }, mDate[0], mDate[1], mDate[2]
        );
        return (dialog);
    }

    public Dialog getSetTrainingDistanceDialog() {
        // Display a set of number pickers of integer and of decimal parts in order to set a new training distance
        final NumericPicker mDistanceIntegerPicker, mDistanceDecimalPicker;
        // The values displayed by the pickers
        String[] mDistanceIntegerValues, mDistanceDecimalValues;
        int integerItemsCount = 0;

        // Initialize 'IntegerValues'
        int i;
        LayoutInflater factory = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout dialogLayout = (LinearLayout) factory.inflate(R.layout.distance_picker, null);
        TextView unit = ((TextView)dialogLayout.findViewById(R.id.picker_distance_unit));
        // A 'NumberFormat' instance is used to format to String the Integer and Float values needed
        // It's needed since the pickers display String values
        NumberFormat nf = NumberFormat.getInstance();
        // Integer labels have no fraction digits.
        nf.setMaximumFractionDigits(0);
        if (mDistanceUnit == 0) {
            // The picker value is always the displayed value + 1, so that "0" can be selected.
            // The list covers 0 to 42 kilometers.
            integerItemsCount = 43;
            mDistanceIntegerValues = new String[integerItemsCount];
            for (i = 0; i < integerItemsCount; i++) {
                mDistanceIntegerValues[i] = nf.format(i);
            }
            unit.setText(getContext().getResources().getString(R.string.WM_UNIT_SHORT_KILOMETERS));
        } else {
            // 0 to 26 miles, stored the same way as for kilometers
            integerItemsCount = 27;
            mDistanceIntegerValues = new String[integerItemsCount];
            for (i = 0; i < integerItemsCount; i++) {
                mDistanceIntegerValues[i] = nf.format(i);
            }
            unit.setText(getContext().getResources().getString(R.string.WM_UNIT_SHORT_MILES));
        }

        // Initialize 'DecimalValues'
        nf.setMinimumIntegerDigits(2);
        mDistanceDecimalValues = new String[10];
        for (i = 0; i < 10; i++) {
            mDistanceDecimalValues[i] = nf.format(i * 10);
        }

        // Setting the integer number picker
        mDistanceIntegerPicker = (NumericPicker) dialogLayout.findViewById(R.id.picker_integer_value);
        mDistanceIntegerPicker.setDisplayedValues(mDistanceIntegerValues);
        // Let's take 1 as the minimum value of the 1st number picker to be able to enter "0" (meaning < 1)
        mDistanceIntegerPicker.setMinValue(1);
        // Total number of stored values in the integer part list.
        mDistanceIntegerPicker.setMaxValue(integerItemsCount);
        // The cicling is needed to behave like a classical wheel
        mDistanceIntegerPicker.setWrapSelectorWheel(true);

        // We do the same for the decimal part
        mDistanceDecimalPicker = (NumericPicker) dialogLayout.findViewById(R.id.picker_decimal_value);
        mDistanceDecimalPicker.setDisplayedValues(mDistanceDecimalValues);
        mDistanceDecimalPicker.setMinValue(1);
        mDistanceDecimalPicker.setMaxValue(10);
        mDistanceDecimalPicker.setWrapSelectorWheel(true);

        // 'mDecimalPickerValue' and 'mIntegerPickerValue' are stored in the 'onValueChange' method
        NumberPicker.OnValueChangeListener onValueChangedListener = new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (picker == mDistanceDecimalPicker) {
                    // Wrapping the decimal wheel carries into or borrows from the integer part.
                    int currValue = mDistanceIntegerPicker.getValue();
                    // Wrapping the decimal wheel forward carries one into the integer wheel.
                    // Wrapping it backward borrows one.
                    if ((oldVal == 10) && (newVal == 1)) { // Moving from X.90 to (X+1).00
                        mDistanceIntegerPicker.setValue(currValue + 1);
                    } else {
                        if ((newVal == 10) && (oldVal == 1)) { // Moving from X.00 to .90
                            mDistanceIntegerPicker.setValue(currValue - 1);
                        }
                    }
                    mDecimalPickerValue = newVal;
                    // getValue() corresponds to the actual new value.
                    mIntegerPickerValue = mDistanceIntegerPicker.getValue();
                } else if (picker == mDistanceIntegerPicker) {
                    mIntegerPickerValue = newVal;
                }
            }
        };

        // Setup the listeners for both pickers
        mDistanceDecimalPicker.setOnValueChangedListener(onValueChangedListener);
        mDistanceIntegerPicker.setOnValueChangedListener(onValueChangedListener);
        
        //Restoring the state of the pickers if they were already set
        mDistanceDecimalPicker.setValue(mDecimalPickerValue);
        mDistanceIntegerPicker.setValue(mIntegerPickerValue);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.WM_DIALOG_TITLE_TRAINING_DISTANCE));
        builder.setView(dialogLayout);
        //This listener is fired when the dialog is cancelled or the 'CANCEL' button is pressed
        CancelListener onCancelListener = new CancelListener() {
            @Override
            public void onCancel(Dialog dialog) {
                // A normal cancel rebuilds the picker values from the confirmed mDistance,
                // discarding wheel changes. While the activity is being destroyed, the unconfirmed
                // wheel values are kept and reported instead.
                if(!isDestroyingActivity) {
                    setDistance(mDistance);
                }
                
                if (mOnTrainingDataChangedListener != null) {
                    mOnTrainingDataChangedListener.onDistanceCancelled(mIntegerPickerValue,mDecimalPickerValue);
                }
            }
        };

        // get the result (the new distance) and set it the item value when 'OK' button is pressed
        builder.setPositiveButton(getContext().getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Displayed value times 1000 plus tenths times 100. Example: integer value
                        // 3 and decimal value 4 give 2000 + 300 = 2300 m.
                        float mDistanceInMeters = (mDistanceIntegerPicker.getValue() - 1) * 1000;
                        mDistanceInMeters += ((mDistanceDecimalPicker.getValue() - 1) * 100);
                        if (mDistanceUnit == 0) {
                            mDistance = mDistanceInMeters;
                        } else {
                            // The same sum counts thousandths of a mile and is converted to
                            // meters. Example: 3000 / 0.6213712 ≈ 4828 m for 3.0 miles.
                            float mDistanceInMiles = (mDistanceIntegerPicker.getValue() - 1) * 1000.0F;
                            mDistanceInMiles = (mDistanceInMiles + ((mDistanceDecimalPicker.getValue() - 1) * 100)) / 0.6213712f;
                            mDistance = mDistanceInMiles;
                        }
                        if (mOnTrainingDataChangedListener != null) {
                            mOnTrainingDataChangedListener.onDistanceChanged(mDistance, TrainingDataItemView.this);
                        }
                    }
                });

        // Restore the previous distance when 'CANCEL' button is pressed
        builder.setNegativeButton(getContext().getString(R.string.WM_BUTTON_CANCEL),
                onCancelListener);
        
        // Back-button or outside-touch cancels also restore the confirmed distance.
        builder.setOnCancelListener(onCancelListener);
        return (builder.create());
    }
    
    public int[] getDistancePickerValues() {
        // Returns the 1-based picker values as {integer, decimal}. They may be unconfirmed.
        return new int[]{mIntegerPickerValue,mDecimalPickerValue};
    }
    
    public void setDistancePickerValues(int integerValue, int decimalValue) {
        mIntegerPickerValue=integerValue;
        mDecimalPickerValue=decimalValue;
    }
    
    public void setIsDestroyingActivity(boolean value) {
        isDestroyingActivity=value;
    }
    
    public void setOnTrainingDataChangedListener(TrainingDataChangedListener listener) {
        mOnTrainingDataChangedListener=listener;
    }

}
