package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Busy dialog: a spinning progress indicator beside the message set with setCustomMessage. It
 * cannot be cancelled; its owner dismisses it when the work is done.
 */
public class SupportProgressDialog extends BasicDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);

        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        content.addView(progressBar);

        if (getCustomMessage() != 0) {
            TextView message = new TextView(getActivity());
            message.setText(getCustomMessage());
            message.setPadding(mBackground.getPaddingLeft(), 0, 0, 0);
            content.addView(message);
        }

        setContent(content);
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }
}
