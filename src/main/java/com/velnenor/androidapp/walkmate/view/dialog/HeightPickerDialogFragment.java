package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.view.picker.DualNumberPickerCustom;
import com.velnenor.androidapp.walkmate.view.picker.OnPickerChangedListener;
import com.velnenor.androidapp.walkmate.view.picker.PickerView;

/**
 * Dialog for the height UI picker.
 */
public class HeightPickerDialogFragment extends BasicDialogFragment {

    /**
     * Bundle keys. Only the indexes and the title flag survive recreation, while the picker mode
     * is re-read from preferences in the constructor.
     */
    private static final String EXTRA_SELECTED_INDEX = "selected_index";
    private static final String EXTRA_VISIBILTY_TITLE = "visibility_title";

    /**
     * Indicates whether the title is hidden or not.
     */
    private boolean mDeactiveTitle = false;

    /** Indicates if the dialog is single picker. FALSE two pickers are used. */
    private boolean mSinglePickerMode = true;

    /** The height picker. */
    private DualNumberPickerCustom mPickerHeight;

    /** The units for picker height. */
    private String[] mUnits;

    /** The first options to be selected in the picker. */
    private String[] mFirstPickerValues = SettingsUtils.getHeightFirstPickerValues();

    /** The second options to be selected in the picker. */
    private String[][] mSecondPickerValues;

    /**
     * <p>Height selection from picker is split.</p>
     * <p>mSelectedIndex[0] has the first units.</p>
     * <p>mSelectedIndex[1] has the second units.</p>
     */
    private int[] mSelectedIndexes;
    private HeightPickedListener mListener;

    /**
     * Default constructor.
     */
    public HeightPickerDialogFragment() {
        // Measure system 0 uses the single (metric) picker
        mSinglePickerMode = ApplicationData.getPreferences().getMeasureSystem() == 0;

        // Translate the values to two int used for the pickers
        int selectedValues[] = SettingsUtils.getIndexFromHeightValue(mSinglePickerMode);

        // Get the second option picker
        mSecondPickerValues = SettingsUtils.
                getHeightSecondPickerValues(mFirstPickerValues, mSinglePickerMode);

        // Create the integer array for the pickers
        mSelectedIndexes = new int[2];
        setCustomTitle(R.string.WM_SETTINGS_HEIGHT);
        // mSelectedIndexes must be allocated before this call, because setSelectedIndex writes
        // into it.
        setSelectedIndex(selectedValues[0], selectedValues[1]);
    }

    /**
     * Sets up the dialog mode. True for Metric UI, False for Imperial.
     * @param isMetric True if the single modus should be displayed, False for double picker
     */
    public void setSinglePickerMode(boolean isMetric) {
        // Changes only the layout and the value conversion. The picker values and indexes built in
        // the constructor are kept.
        this.mSinglePickerMode = isMetric;
    }

    /**
     * Returns whether the title is hidden.
     * @return True if the title is hidden, False if it is displayed.
     */
    public boolean ismDeactiveTitle() {
        return mDeactiveTitle;
    }

    /**
     * Sets the visibility of the title.
     * @param mDeactiveTitle True if title should be hidden, false if not
     */
    public void setmDeactiveTitle(boolean mDeactiveTitle) {
        this.mDeactiveTitle = mDeactiveTitle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putIntArray(EXTRA_SELECTED_INDEX, mSelectedIndexes);
        outState.putBoolean(EXTRA_VISIBILTY_TITLE, mDeactiveTitle);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A restored array replaces the one computed in the constructor, keeping the user's last
        // wheel positions.
        if (savedInstanceState != null) {
            mSelectedIndexes = savedInstanceState.getIntArray(EXTRA_SELECTED_INDEX);
            mDeactiveTitle = savedInstanceState.getBoolean(EXTRA_VISIBILTY_TITLE);
        }

        // Content setup
        mPickerHeight = new DualNumberPickerCustom(getActivity());
        // Wheels wrap around only in single (metric) mode.
        mPickerHeight.setCyclic(mSinglePickerMode);

        mUnits = SettingsUtils.getHeightUnits();

        // Set values for the first height picker.
        mPickerHeight.setDisplayedBigUnitPickerValues(mFirstPickerValues);
        mPickerHeight.setBigUnitPickerValue(mSelectedIndexes[0]);
        mPickerHeight.setBigUnit(mUnits[0]);

        // Set values for the second height picker value.
        mPickerHeight.setDisplayedSmallUnitPickerValues(mSecondPickerValues[mSelectedIndexes[0]]);
        mPickerHeight.setSmallUnitPickerValue(mSelectedIndexes[1]);
        mPickerHeight.setSmallUnit(mUnits[1]);

        // Show the unit labels
        mPickerHeight.setUnitlVisibility(true);

        // Sets the listeners for the picker change events.
        mPickerHeight.setOnSmallUnitPickerChangedListener(new OnPickerChangedListener() {

            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                mSelectedIndexes[1] = newValue;
            }
        });
        mPickerHeight.setOnBigUnitPickerChangedListener(new OnPickerChangedListener() {

            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {

                mSelectedIndexes[0] = newValue;

                // Clamps the second index when the new row is shorter. Example: index 11 with a
                // row of 8 options becomes 7.
                if (mSelectedIndexes[1] >= mSecondPickerValues[mSelectedIndexes[0]].length) {
                    mSelectedIndexes[1] = mSecondPickerValues[mSelectedIndexes[0]].length - 1;
                } else {
                    mSelectedIndexes[1] = mSelectedIndexes[1];
                }
                // The row must be replaced before the index is applied, or the index could point
                // past the old options.
                mPickerHeight.setDisplayedSmallUnitPickerValues(
                        mSecondPickerValues[mSelectedIndexes[0]]);
                mPickerHeight.setSmallUnitPickerValue(mSelectedIndexes[1]);
            }
        });

        if (mSinglePickerMode) {
            mPickerHeight.setSingleMode(true);
        }

        setContent(mPickerHeight);
        setPositiveButton(R.string.WM_BUTTON_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (mListener != null) {

                    float heightValue;
                    // In single mode the second index is read as hundredths. Example: index 175
                    // gives 1.75.
                    if (!mSinglePickerMode) {
                        heightValue = SettingsUtils.getHeightFromPicker(mSelectedIndexes[0],
                                mSelectedIndexes[1]);
                    } else {
                        heightValue = (float) mSelectedIndexes[1] / 100;
                    }
                    Logger.LOGD("Value selected = " + heightValue);
                    mListener.onHeightSet(heightValue);
                }
            }
        });
        setNegativeButton(R.string.WM_BUTTON_CANCEL, null);

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Applied after super.onCreateDialog, so the restored flag takes effect on the built
        // dialog.
        if (mDeactiveTitle) {
            mTitleCustom.setVisibility(View.GONE);
        } else {
            mTitleCustom.setVisibility(View.VISIBLE);
        }
        return dialog;
    }

    /**
     * Defines the listener for getting the height.
     * @param listener The listener
     */
    public void setNumberPickedListener(HeightPickedListener listener) {
        this.mListener = listener;
    }

    /**
     * Defines the value for the pickers.
     * @param indexFirstUnit The index from the bigger unit
     * @param indexSecondUnit The index from the smallest unit.
     */
    public void setSelectedIndex(int indexFirstUnit, int indexSecondUnit) {
        // In two-picker mode both indexes are clamped. Example: a first index of 9 with 8 options
        // becomes 7, and negatives become 0. Single mode ignores both arguments, re-reads the
        // stored height, and leaves index 0 unchanged.
        if (!mSinglePickerMode) {
            if (indexFirstUnit >= mFirstPickerValues.length) {
                indexFirstUnit = mFirstPickerValues.length - 1;
            } else if (indexFirstUnit < 0) {
                indexFirstUnit = 0;
            }

            // Set the value to the object for SaveInstance.
            mSelectedIndexes[0] = indexFirstUnit;


            if (indexSecondUnit >= mSecondPickerValues[mSelectedIndexes[0]].length) {
                indexSecondUnit = mSecondPickerValues[mSelectedIndexes[0]].length - 1;
            } else if (indexSecondUnit < 0) {
                indexSecondUnit = 0;
            }
        } else {
            indexSecondUnit = SettingsUtils.getIndexFromHeightValue(mSinglePickerMode)[1];
        }
        mSelectedIndexes[1] = indexSecondUnit;


    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }

    /**
     * Returns the value selected.
     * @param index The index for the list. index 0 is the first picker, index 1 is the second
     * picker.
     * @return The index selected for the given picker.
     */
    public int getSelectedIndex(int index) {
        // index must be 0 or 1. Any other value throws ArrayIndexOutOfBoundsException.
        return mSelectedIndexes[index];
    }

    /**
     * Defines a listener to be invoked when set height value.
     */
    public interface HeightPickedListener {

        /**
         * Delegate function to be invoked when OK button be pressed.
         * @param heightValue the heightValue in meters.
         */
        void onHeightSet(float heightValue);
    }
}
