package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * This class represents a Choice Dialog where user can set is/her avatar
 * preference. It is recreated from ChoiceDialogFragment structure
 *
 */
public class AvatarChooserDialog extends ChoiceDialogFragment {

    /**
     * Optional; when null, confirming only closes the dialog.
     */
    private DialogInterface.OnClickListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCustomTitle(R.string.WM_DIALOG_TITLE_GENDER);
        setOptionsArrayResId(R.array.avatar_types_array);
        setDeactiveChoiceButtons(true);
        // The stored gender value is used directly as the preselected row, so the order of
        // avatar_types_array must match the gender values.
        int selection = ApplicationData.getPreferences().getGender();
        setSelectedOption(selection);
        // The parent's OK button passes the chosen row index as which, not a button id.
        setPositiveButton(R.string.WM_BUTTON_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onClick(dialog, which);
                }
            }
        });
        // These setters must run before the parent builds the dialog, because it reads them there.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Sets a listener for dialog events
     * @param listener to set
     */
    public void setListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }
}
