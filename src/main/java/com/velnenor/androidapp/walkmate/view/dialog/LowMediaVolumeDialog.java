package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

/**
 * Dialog indicating that MediaVolume is too low.
 */
public class LowMediaVolumeDialog extends BasicDialogFragment {

    private static final String EXTRA_MESSAGE_ID = "extra_message_id";

    /**
     * Must hold a string resource id before the dialog is created, because setText(int) resolves
     * it as a resource.
     */
    private int mMessageId;

    private TextView mMessage;

    /**
     * Not saved in the instance state, so after recreation it resets to false even if the box was
     * checked.
     */
    private boolean mDoNotShowAgainChecked = false;

    /**
     * Set up the listener for Positive button, the positive button is OK.
     */
    protected DialogInterface.OnClickListener mOnClickListener;

    /**
     * Sets the listener for the OK button.
     * @param clickListener The DialogInterface.OnClickListener.
     */
    public void setOnClickListener(DialogInterface.OnClickListener clickListener) {
        mOnClickListener = clickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mMessageId = savedInstanceState.getInt(EXTRA_MESSAGE_ID);
        }

        setCustomTitle(R.string.WM_DIALOG_TITLE_LOW_VOLUME);

        final View mediaDialogView = View.inflate(getActivity(),
                R.layout.layout_low_media_volume_dialog, null);

        CheckBox showOption = (CheckBox) mediaDialogView.findViewById(R.id.showOption);

        showOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDoNotShowAgainChecked = isChecked;
            }
        });
        mMessage = (TextView) mediaDialogView.findViewById(R.id.message);

        mMessage.setText(mMessageId);

        setContent(mediaDialogView);

        // Back and outside touches do not close the dialog, leaving OK as the way out.
        setCancelable(false);

        setOnCancelListener(mCancelListener);

        setPositiveButton(R.string.WM_BUTTON_OK, mOnClickListener);

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Returns the "do not show again" setting.
     * @return True if checked, False if not.
     */
    public boolean isDoNotShowAgain() {
        // Reflects the checkbox's current state and is meant to be read after OK is pressed.
        return mDoNotShowAgainChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    /**
     * Defines the message for the dialog.
     * @param txtId The id corresponding the message.
     */
    public void setMessageId(int txtId) {
        this.mMessageId = txtId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_MESSAGE_ID, mMessageId);
        super.onSaveInstanceState(outState);
    }
}
