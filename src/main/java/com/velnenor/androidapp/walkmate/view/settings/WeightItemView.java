/*
 * Shows a body-weight settings row and builds a number-picker dialog for changing it in kilograms
 * or pounds. setMassUnitType chooses the unit label, the step size and the list length, and the
 * row description shows mWeight times the step. createDialog lists the weights, places a
 * NumericPicker with a live custom title in an AlertDialog and restores it to the saved weight.
 * Set stores the new weight and reports it to the WeightChangedListener, while cancelling puts the
 * picker back. mWeight holds a count of steps, equal to picker position + 1, not a mass.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.components.NumericPicker;
import com.velnenor.androidapp.walkmate.view.dialog.DialogHelper;

import java.text.NumberFormat;

public class WeightItemView extends SettingsItemView {

    /**
     * Mass per picker position: 1 for kilograms and 2 for pounds.
     */
    private float mGapSize = 1;
    private String mMassUnit;
    /**
     * Weight in steps of mGapSize, equal to picker position + 1; the mass shown is mWeight ×
     * mGapSize.
     */
    private float mWeight = 1;

    /**
     * Number of picker entries, which is 180 for either unit.
     */
    private int mArraySize = 1;
    /**
     * Unit code: 4 selects kilograms, and any other value, including the starting −1, selects
     * pounds.
     */
    private int mMassUnitType = -1;

    private NumericPicker mNumberPicker;
    private WeightChangedListener mWeightChangedListener;

    public WeightItemView(Context context) {
        super(context);
        initialize();
    }

    public WeightItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // The setMeasureProportions call that follows replaces this label, so a new view uses
        // pound settings until setMassUnitType is called.
        mMassUnit = getResources().getString(R.string.WM_UNIT_SHORT_KILOGRAMS);
        setMeasureProportions(mMassUnitType);
        setOnClickListener(this);
    }

    /**
     * Overrides only the label; step size and range stay as they are, and the next setMassUnitType
     * resets the label.
     */
    public void setMeasureUnit(String massUnit) {
        mMassUnit = massUnit;
    }

    /**
     * Takes a step count, not a mass, and does not refresh the description; in pounds, 75 means
     * 150 lb.
     */
    public void setWeight(float weight) {
        mWeight = weight;
    }

    public void setMassUnitType(int massUnitType) {
        mMassUnitType = massUnitType;
        setMeasureProportions(massUnitType);
        setItemDescription();
    }

    /*
     * Set item description
     */
    public void setItemDescription() {
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        // Rounds to whole numbers: an mWeight of 75 in pounds shows 150 followed by the unit
        // label.
        super.setItemDescription(nf.format((mWeight * mGapSize)) + " " + mMassUnit);
    }

    public int getMassUnitType() {
        return mMassUnitType;
    }

    private void setMeasureProportions(int massUnit) {
        // 4 selects kilograms, anything else pounds
        if (massUnit == 4) {
            mMassUnit = getResources().getString(R.string.WM_UNIT_SHORT_KILOGRAMS);
            mGapSize = 1f;
            // Gives 180 entries of 1 kg (1 to 180), or in the branch below 180 entries of 2 lb (2
            // to 360).
            mArraySize = (int) (180 / mGapSize);
        } else {
            mMassUnit = getResources().getString(R.string.WM_UNIT_SHORT_POUNDS);
            mGapSize = 2f;
            mArraySize = (int) (360 / mGapSize);
        }
    }

    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String[] itemsArray = new String[mArraySize];
        final NumberFormat nf = NumberFormat.getInstance();
        // Labels are formatted from floats, so position 0 in pounds reads 1 × 2 = 2.
        nf.setMinimumIntegerDigits(0);
        for (int i = 1; i <= itemsArray.length; i++) {
            String value = nf.format(i * mGapSize);
            itemsArray[i - 1] = value;
        }

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);
        mNumberPicker = new NumericPicker(getContext());
        mNumberPicker.setDisplayedValues(itemsArray);
        mNumberPicker.setMaxValue(itemsArray.length - 1);
        mNumberPicker.setWrapSelectorWheel(false);
        // This runs after the range is set, so that the saved weight fits; an mWeight of 75
        // selects position 74.
        restoreLastSavedState();
        layout.addView(mNumberPicker);
        builder.setView(layout); // Set the view

        // The title mass is truncated to an int and uses the same position + 1 rule as the Set
        // button.
        int weight = (int) ((mNumberPicker.getValue() + 1) * mGapSize);
        String title = nf.format(weight) + " " + mMassUnit;
        Drawable icon = getResources().getDrawable(R.drawable.dialog_icon_mass);
        LinearLayout customTitleLayout = DialogHelper.getCustomTitleLayout(getContext(), title, icon);
        // Relies on the title TextView being the second child of the helper's layout.
        final TextView titleTv = (TextView) customTitleLayout.getChildAt(1);
        builder.setCustomTitle(customTitleLayout);

        builder.setPositiveButton(getResources().getString(R.string.WM_BUTTON_SET),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The weight is stored only when a listener is set: position 74 gives an
                        // mWeight of 75, which is reported as a step count rather than as the 150
                        // lb shown in pounds.
                        if (mWeightChangedListener != null) {
                            int index = mNumberPicker.getValue();
                            mWeight = index + 1;
                            setItemDescription();
                            mWeightChangedListener.onWeightChanged(mWeight);
                        }
                    }
                });

        CancelListener cancelListener = new CancelListener() {

            @Override
            public void onCancel(Dialog dialog) {
                // Returns the picker and title to the saved weight, so the abandoned position is
                // not kept.
                dialog.dismiss();
                restoreLastSavedState();
                int weight = (int) ((mNumberPicker.getValue() + 1) * mGapSize);
                titleTv.setText(nf.format(weight) + " " + mMassUnit);

                if (mWeightChangedListener != null) {
                    mWeightChangedListener.onCancel(dialog);
                }
            }
        };

        builder.setNegativeButton(getResources().getString(R.string.WM_BUTTON_CANCEL),
                cancelListener);
        Dialog dialog = builder.create(); // Created once all buttons are set
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(cancelListener);

        // Keeps the title showing the mass at the picker's current position.
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int weight = (int) ((mNumberPicker.getValue() + 1) * mGapSize);
                titleTv.setText(nf.format(weight) + " " + mMassUnit);
            }
        });

        return dialog;
    }

    private void restoreLastSavedState() {
        if (mNumberPicker != null) {
            // Reverses position + 1 and does nothing until createDialog has built a picker.
            mNumberPicker.setValue((int) (mWeight - 1));
        }
    }

    /**
     * Set the interface to communicate the change of a weight and also a cancel event.
     *
     * @param listener the {@link WeightChangedListener} to set as listener
     */
    public void setOnWeightChangedListener(WeightChangedListener listener) {
        mWeightChangedListener = listener;
    }

    /**
     * onWeightChanged passes mWeight as a step count, and onCancel reports a dialog left without
     * pressing Set.
     */
    public interface WeightChangedListener {

        public void onWeightChanged(float weight);

        public void onCancel(Dialog dialog);
    }
}
