package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Shows a dialog built elsewhere, the Google Play services error dialog, as a fragment so that it
 * survives recreation of its activity. After recreation the dialog is built again from the error
 * code.
 */
public class GenericDialogFragment extends DialogFragment {

    private static final String EXTRA_ERROR_CODE = "error_code";

    /**
     * Request code of the resolution the rebuilt dialog may start; the same one the main screen
     * uses for its check.
     */
    private static final int REQUEST_CODE_GPLAY_SERVICES_CHECK = 500;

    private Dialog mDialog;

    private int mErrorCode;

    /**
     * @param dialog the dialog to show
     */
    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    /**
     * @param errorCode the Play services error code the dialog is about
     */
    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_ERROR_CODE, mErrorCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDialog == null && savedInstanceState != null) {
            mErrorCode = savedInstanceState.getInt(EXTRA_ERROR_CODE);
            mDialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                    mErrorCode, REQUEST_CODE_GPLAY_SERVICES_CHECK);
        }
        if (mDialog == null) {
            // Nothing to show for this error code: the fragment goes without a window.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        return mDialog;
    }
}
