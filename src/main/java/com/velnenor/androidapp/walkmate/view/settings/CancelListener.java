package com.velnenor.androidapp.walkmate.view.settings;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * This abstract class is used to listen to different dialog interface events
 */
public abstract class CancelListener
        implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, DialogInterface.OnClickListener {
    /**
     * Cancel, dismiss and button clicks all land in onCancel(Dialog). The cast requires the
     * interface to be a Dialog, otherwise ClassCastException is thrown.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        onCancel((Dialog) dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onCancel((Dialog) dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onCancel((Dialog) dialog);
    }

    //Methods.
    /**
     * Will be called when the listener receives the cancel event.
     * @param dialog the interface which was involved with the event.
     */
    public abstract void onCancel(Dialog dialog);
}
