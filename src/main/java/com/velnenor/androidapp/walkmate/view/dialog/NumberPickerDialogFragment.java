/*
 * Shows a single wheel picker over a caller-supplied array of display strings and reports the
 * chosen position, not the string, to a NumberPickedListener when OK is pressed. Callers set the
 * values, unit and title flag before the dialog is built. onCreateDialog fills any still-missing
 * values and unit from saved state, builds the picker and wires the buttons. The selected index
 * lives in mSelectedIndex, which the wheel listener updates on each change and onSaveInstanceState
 * persists across recreation.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.picker.NumberPickerCustom;
import com.velnenor.androidapp.walkmate.view.picker.OnPickerChangedListener;
import com.velnenor.androidapp.walkmate.view.picker.PickerView;

public class NumberPickerDialogFragment extends BasicDialogFragment {
    private NumberPickerCustom mPickerNumber;
    private String[] mValues;
    private String mUnit;
    /**
     * Position in mValues, not a numeric value; starts at the first entry.
     */
    private int mSelectedIndex = 0;
    private static final String EXTRA_VALUES = "values";
    private static final String EXTRA_SELECTED_INDEX = "selected_index";
    private static final String EXTRA_UNIT = "unit";
    private static final String EXTRA_VISIBILTY_TITLE = "visibility_title";
    /**
     * When true, the custom title view is hidden after the dialog is built.
     */
    private boolean mDeactiveTitle = false;

    public interface NumberPickedListener {
        void onNumberPicked(int numberIndex);
    }

    private NumberPickedListener mListener;

    public void setValues(String[] values) {
        // Cloned so that later changes to the caller's array do not alter the wheel entries.
        mValues = values.clone();
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setDeactiveTitle(boolean deactiveTitle) {
        mDeactiveTitle = deactiveTitle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(EXTRA_VALUES, mValues);
        outState.putInt(EXTRA_SELECTED_INDEX, mSelectedIndex);
        outState.putString(EXTRA_UNIT, mUnit);
        outState.putBoolean(EXTRA_VISIBILTY_TITLE, mDeactiveTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values and unit given through setters win over saved ones, because the bundle fills them
        // only while they are still null. The index and title flag are always taken from the
        // bundle on recreation, so a restored selection replaces one set beforehand.
        if (savedInstanceState != null) {
            if (mUnit == null) {
                mUnit = savedInstanceState.getString(EXTRA_UNIT);
            }
            if (mValues == null) {
                mValues = savedInstanceState.getStringArray(EXTRA_VALUES);
            }
            mSelectedIndex = savedInstanceState.getInt(EXTRA_SELECTED_INDEX);
            mDeactiveTitle = savedInstanceState.getBoolean(EXTRA_VISIBILTY_TITLE);
        }

        // Without an attached activity, no picker or buttons are set up and only the base dialog
        // is built.
        if (isAdded()) {
            mPickerNumber = new NumberPickerCustom(getActivity());
            mPickerNumber.setDisplayedValues(mValues);
            mPickerNumber.setValue(mSelectedIndex);

            if (mUnit != null) {
                mPickerNumber.setUnit(mUnit);
            }

            mPickerNumber.setOnPickerChangedListener(new OnPickerChangedListener() {

                public void onChanged(PickerView wheel, int oldIndex, int newIndex) {
                    // Keeps the index current, so OK and onSaveInstanceState see the last wheel
                    // position without querying the picker.
                    mSelectedIndex = newIndex;
                }
            });

            setContent(mPickerNumber);
            setPositiveButton(R.string.WM_BUTTON_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onNumberPicked(mSelectedIndex);
                    }

                }
            });

            setNegativeButton(R.string.WM_BUTTON_CANCEL, null);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Set on every creation, so a flag restored from the bundle also takes effect.
        if (mDeactiveTitle) {
            mTitleCustom.setVisibility(View.GONE);
        }
        else {
            mTitleCustom.setVisibility(View.VISIBLE);
        }
        return dialog;

    }

    public void setNumberPickedListener(final NumberPickedListener listener) {
        mListener = listener;
    }

    /**
     * Clamps into the array's range, so mValues must be set first; with five values, 7 becomes 4
     * and -2 becomes 0.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex >= mValues.length) {
            selectedIndex = mValues.length - 1;
        }
        else if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        mSelectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }
}
