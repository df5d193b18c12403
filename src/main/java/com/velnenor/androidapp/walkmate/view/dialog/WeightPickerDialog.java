/*
 * Specialises the number picker for body weight. It loads the weight strings, the mass unit and
 * the current index from settings before the parent builds the dialog, then forwards the picked
 * index to its own listener. On recreation, the parent reads the saved index after
 * setSelectedIndex runs here, so a restored selection wins over the stored weight.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;

public class WeightPickerDialog extends NumberPickerDialogFragment {

    /**
     * Kept apart from the parent's listener, which the forwarding listener set below occupies.
     */
    private NumberPickedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = SettingsUtils.getWeightPickerValues();
        String unit = SettingsUtils.getMassUnit(getActivity(), true);

        setCustomTitle(R.string.WM_SETTINGS_WEIGHT);
        setValues(items);
        setUnit(unit);
        // Must follow setValues, since the index is clamped to that array.
        setSelectedIndex(SettingsUtils.getIndexFromWeightValue());
        setNumberPickedListener(new NumberPickedListener() {

            public void onNumberPicked(int numberIndex) {
                if (mListener != null) {
                    mListener.onNumberPicked(numberIndex);
                }
            }
        });

        return super.onCreateDialog(savedInstanceState);
    }

    public void setListener(NumberPickedListener listener) {
        mListener = listener;
    }
}
