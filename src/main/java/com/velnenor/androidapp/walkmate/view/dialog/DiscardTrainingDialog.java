/*
 * Asks the user to confirm discarding a training. onCreateDialog sets the title and makes the
 * dialog non-cancelable, onActivityCreated inflates the content, and onResume adds buttons.
 * Buttons appear only for listeners set through the setters before the dialog resumes.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;

/**
 * Dialog asking the user to confirm discarding a training.
 *
 */
public class DiscardTrainingDialog extends BasicDialogFragment {

    protected DialogInterface.OnClickListener mOnPositiveClickListener = null;

    protected DialogInterface.OnClickListener mOnNegativeClickListener = null;

    private View viewContent;

    public void setPostiveOnClickListener(
            DialogInterface.OnClickListener onPositiveClickListener) {
        this.mOnPositiveClickListener = onPositiveClickListener;
    }

    public void setNegativeOnClickListener(
            DialogInterface.OnClickListener onNegativeClickListener) {
        this.mOnNegativeClickListener = onNegativeClickListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The content is inflated after the base call. onResume depends on viewContent already
        // existing, because it looks up discardMessage inside it, and onActivityCreated runs
        // before onResume.
        viewContent = View.inflate(getActivity(), R.layout.layout_discard_training, null);
        setContent(viewContent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no positive listener, no OK button is configured here.
        if (mOnPositiveClickListener != null) {
            setPostiveOnClickListener(mOnPositiveClickListener);
            setPositiveButton(R.string.WM_BUTTON_OK, mOnPositiveClickListener);
        }

        // The discard message is made visible only when a cancel listener exists. Without one, the
        // message keeps the visibility set in the layout, and no cancel button is added.
        if (mOnNegativeClickListener != null) {
            setNegativeOnClickListener(mOnNegativeClickListener);
            View message = viewContent.findViewById(R.id.discardMessage);
            message.setVisibility(View.VISIBLE);
            setNegativeButton(R.string.WM_BUTTON_CANCEL, mOnNegativeClickListener);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCustomTitle(R.string.WM_DIALOG_TITLE_DISCARD_TRAINING);
        // Back presses and outside touches do not dismiss the dialog, so the user has to choose a
        // button.
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

}
