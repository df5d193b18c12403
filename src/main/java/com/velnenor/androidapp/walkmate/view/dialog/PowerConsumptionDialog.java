/*
 * Builds a battery-information dialog that cannot be cancelled and holds a "do not show again"
 * checkbox. The checkbox state is copied into a field, and callers read it through isShowAgain.
 * The positive-button listener is read only once, when onCreateDialog runs, so it has to be set
 * before the dialog is created.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velnenor.androidapp.walkmate.R;

/**
 * Shows an information dialog about battery consumption, with an option to
 * not show it again.
 */
public class PowerConsumptionDialog extends BasicDialogFragment {

    /**
     * Starts false, so isShowAgain reports true unless the user ticks the box.
     */
    private boolean mDoNotShowAgainChecked = false;

    protected DialogInterface.OnClickListener mOnClickListener;

    /**
     * @param listener
     *            listener called when the positive button is clicked.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        // Call this before the dialog is created, because onCreateDialog hands the current
        // reference to setPositiveButton and later assignments do not reach the button.
        this.mOnClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCustomTitle(getString(R.string.WM_SLIDER_TITLE_BATTERY));
        View content = View.inflate(getActivity(), R.layout.layout_power_consumption_dialog, null);
        CheckBox showOption = (CheckBox) content.findViewById(R.id.showOption);
        showOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle overwrites the flag, so only the last state before dismissal counts.
                mDoNotShowAgainChecked = isChecked;
            }
        });
        setContent(content);
        setCancelable(false);
        setOnCancelListener(mCancelListener);
        setPositiveButton(R.string.WM_BUTTON_OK, mOnClickListener);
        return super.onCreateDialog(savedInstanceState);
    }

    public boolean isShowAgain() {
        // Inverts the checkbox flag: a ticked box means the dialog should not be shown again.
        return !mDoNotShowAgainChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }
}
