/*
 * Asks for the name under which to save a training, shows an error line when a name conflict was
 * flagged, and hands the Save, Discard and cancel actions to listeners the caller sets. The caller
 * sets the name, the conflict flag, the error text id and the listeners before the dialog is
 * built, and onCreateDialog copies them into the layout. The Save button stores the typed text in
 * mTrainingName before calling the caller's listener, which can then read it with getTrainingName.
 * The name, the flag and the message id survive recreation through the instance state bundle.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;

/**
 * The SaveTrainingDialog class inherits from BasicDialogFragment
 * It provide all options to save training and control possible errors
 */
public class SaveTrainingDialog extends BasicDialogFragment {

    private static final String EXTRA_TRAINING_NAME = "training_name";

    private static final String EXTRA_HAS_CONFLICT = "name_conflict";

    private static final String EXTRA_ERROR_MSG_ID = "error_msg";

    private String mTrainingName = "";

    private boolean mHasConflict = false;

    /**
     * Default error text, shown when a conflict is flagged without a call to setErrorMsgId.
     */
    private int mErrorMsgId = R.string.WM_TOAST_TRAINING_ALREADY_EXISTS_00;

    /**
     * Called by the Save button after the typed name is stored, with no null check, so it must be
     * set before Save can be pressed.
     */
    private DialogInterface.OnClickListener mPositiveClickListener;

    /**
     * Read only while onCreateDialog runs, so a listener set after the dialog is built never
     * reaches the Discard button.
     */
    private DialogInterface.OnClickListener mNegativeClickListener;

    private DialogInterface.OnCancelListener mCancelDialog;

    private ImageView mClearName;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved name is the last one set or stored by Save, not text still being typed in the
        // field.
        outState.putString(EXTRA_TRAINING_NAME, mTrainingName);
        outState.putBoolean(EXTRA_HAS_CONFLICT, mHasConflict);
        outState.putInt(EXTRA_ERROR_MSG_ID, mErrorMsgId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the same three values that onCreateDialog has already read from this
            // bundle.
            mTrainingName = savedInstanceState.getString(EXTRA_TRAINING_NAME);
            mHasConflict = savedInstanceState.getBoolean(EXTRA_HAS_CONFLICT);
            mErrorMsgId = savedInstanceState.getInt(EXTRA_ERROR_MSG_ID);
        }
    }

    public void setHasConflict(boolean hasConflict) {
        mHasConflict = hasConflict;
    }

    public void setErrorMsgId(int msgId) {
        mErrorMsgId = msgId;
    }

    /**
     * Holds the field's text from the moment Save was pressed, so the positive listener can read
     * the new name here.
     */
    public String getTrainingName() {
        return mTrainingName;
    }

    public void setTrainingName(String trainingName) {
        mTrainingName = trainingName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved state is read here too, since the dialog is built before onActivityCreated.
        if (savedInstanceState != null) {
            mTrainingName = savedInstanceState.getString(EXTRA_TRAINING_NAME);
            mHasConflict = savedInstanceState.getBoolean(EXTRA_HAS_CONFLICT);
            mErrorMsgId = savedInstanceState.getInt(EXTRA_ERROR_MSG_ID);
        }
        View nameTrainingLayout = View.inflate(getActivity(), R.layout.layout_dialog_name_training,
                null);
        final EditText name = (EditText) nameTrainingLayout.findViewById(R.id.training_name);
        // Pre-fills the field with the current name, which after recreation is the restored one.
        name.setText(mTrainingName);
        final TextView errorMsg = (TextView) nameTrainingLayout.findViewById(R.id.error_message);
        errorMsg.setSelectAllOnFocus(true);
        errorMsg.setSelected(true);
        mClearName = (ImageView) nameTrainingLayout.findViewById(R.id.clear_name);

        mClearName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name.setText("");
            }
        });

        // The error line is GONE unless a conflict was flagged, so it takes no space in the
        // layout.
        if (mHasConflict) {
            errorMsg.setText(mErrorMsgId);
            errorMsg.setVisibility(View.VISIBLE);
        } else {
            errorMsg.setVisibility(View.GONE);
        }

        setCustomTitle(R.string.WM_DIALOG_TITLE_SAVE_TRAINING);
        setContent(nameTrainingLayout);

        // This is the inherited two-argument setPositiveButton, not the one-argument setter below,
        // which only stores the caller's listener for this wrapper to call.
        setPositiveButton(R.string.WM_BUTTON_SAVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTrainingName = name.getText().toString();
                mPositiveClickListener.onClick(dialog, which);
            }
        });

        // Passes whatever Discard listener was stored by then, which is null if none was set.
        setNegativeButton(R.string.WM_DIALOG_OPTION_DISCARD, mNegativeClickListener);
        // The title, content and buttons set above must be in place before the base class builds
        // the Dialog here.
        return super.onCreateDialog(savedInstanceState);
    }

    public void setPositiveButton(DialogInterface.OnClickListener mListener) {
        this.mPositiveClickListener = mListener;
    }

    public void setNegativeButton(DialogInterface.OnClickListener mListener) {
        this.mNegativeClickListener = mListener;
    }

    public void setOnCancelDialog(DialogInterface.OnCancelListener mCancelDialog) {
        this.mCancelDialog = mCancelDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The caller's optional cancel listener runs before the base class handles the cancel.
        if (mCancelDialog != null) {
            mCancelDialog.onCancel(dialog);
        }
        super.onCancel(dialog);
    }
}
