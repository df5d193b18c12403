/*
 * Shows a settings row for a set of on/off options and lets the user change them in a
 * multiple-choice dialog. The checked states live in mSelectedValues, matched by index to the
 * names in mOptions. createDialog edits a copy, so toggling changes nothing until OK. OK stores
 * the copy through setSelection, which rewrites the row description as the checked names joined by
 * commas, and then hands the array to the listener.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.velnenor.androidapp.walkmate.R;

public class MultipleSelectionCheckView extends SettingsItemView {

    private MultipleChoiceListener mOnOptionChangedListener;

    /**
     * Index i is the state of mOptions[i]; the default length of four matches the four default
     * option names.
     */
    private boolean[] mSelectedValues = new boolean[4];

    private String[] mOptions = { "voice_feedback_calories",
            "voice_feedback_distance", "voice_feedback_duration",
            "voice_feedback_speed" };

    public MultipleSelectionCheckView(Context context) {
        super(context);
        initialize();
    }

    public MultipleSelectionCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MultipleSelectionCheckView(Context context, String title,
            String[] options) {
        super(context);
        // Cloned so later changes to the caller's array do not alter the shown names.
        mOptions = options.clone();
        initialize();
    }

    /**
     * Stores a clone, so the caller may reuse its array after the call.
     */
    public void setmSelectedValues(boolean[] selectedValues) {
        mSelectedValues = selectedValues.clone();
    }

    private void initialize() {
        setOnClickListener(this);
    }

    /**
     * The dialog opens with a copy of the stored states, and check clicks only write that copy, so
     * Cancel or back leave mSelectedValues unchanged.
     */
    public Dialog createDialog(int titleID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final boolean[] optionsSelected = copyArray(mSelectedValues);
        builder.setTitle(titleID);
        builder.setMultiChoiceItems(mOptions, optionsSelected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton,
                            boolean isChecked) {
                        optionsSelected[whichButton] = isChecked;
                    }

                });
        builder.setPositiveButton(
                getContext().getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new states are stored only when a listener is set, and the listener
                        // receives the stored array itself.
                        if (mOnOptionChangedListener != null) {
                            setSelection(copyArray(optionsSelected));
                            mOnOptionChangedListener
                                    .onOptionChanged(mSelectedValues);
                        }

                        dialog.dismiss();

                    }
                });

        CancelListener cancel = new CancelListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                if (mOnOptionChangedListener != null) {
                    mOnOptionChangedListener.onCancel(dialog);
                }

            }
        };
        // The same CancelListener object is registered as the Cancel-button handler and as both
        // the cancel and the dismiss listener.
        builder.setNegativeButton(getContext().getString(R.string.WM_BUTTON_CANCEL),
                cancel);
        final Dialog dialog = builder.create();
        dialog.setOnCancelListener(cancel);
        dialog.setOnDismissListener(cancel);
        return dialog;
    }

    private boolean[] copyArray(boolean[] toCopy) {
        boolean copy[] = new boolean[toCopy.length];
        for (int index = 0; index < toCopy.length; index++) {
            copy[index] = toCopy[index];
        }
        return copy;
    }

    /**
     * Builds the description by appending each checked name, with ", " before every name after the
     * first. For example, {true, false, true, false} with the default names gives
     * "voice_feedback_calories, voice_feedback_duration", and no checked entry gives an empty
     * description. The loop indexes mOptions by the positions of selected, so both arrays must
     * have the same length.
     */
    public void setSelection(boolean[] selected) {
        setmSelectedValues(selected);
        String strSelected = "";
        int showCount = 0;
        for (int index = 0; index < selected.length; index++) {
            if (selected[index]) {
                strSelected = strSelected
                        .concat((showCount >= 1 ? ", " : "")
                                + mOptions[index]);

                showCount++;
            }
        }
        setItemDescription(strSelected);
    }

    /**
     * Sets only the text; the stored states stay as they are.
     */
    public void setSelection(String selected) {
        setItemDescription(selected);
    }

    /**
     * Builds the same text as setSelection(boolean[]), then sets the row's enabled state and text
     * colours.
     */
    public void setSelection(boolean[] selected, boolean enabled) {
        setmSelectedValues(selected);
        String strSelected = "";
        int showCount = 0;
        for (int index = 0; index < selected.length; index++) {
            if (selected[index]) {
                strSelected = strSelected
                        .concat((showCount >= 1 ? ", " : "")
                                + mOptions[index]);

                showCount++;
            }
        }

        setItemDescription(strSelected);
        setEnabled(enabled);
    }

    public void setOptionsArray(String[] optionsArray){
        mOptions = optionsArray.clone();
    }
    public void setOnMultipleChangedListener(MultipleChoiceListener listener) {
        mOnOptionChangedListener = listener;
    }

    public interface MultipleChoiceListener {
        public void onOptionChanged(boolean[] selected);

        public void onCancel(Dialog dialog);
    }

}
