/*
 * Shows a non-cancelable restore-progress dialog whose bar starts indeterminate and switches to a
 * percentage once setProgress is called. The last reported count is kept in mProgress and carried
 * through saved state.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.components.CustomProgressBarBackup;

public class RestoreBackupDialogFragment extends BasicDialogFragment {

    private static final String EXTRA_PROGRESS = "progress";
    private CustomProgressBarBackup mProgressBar;

    private int mProgress = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mProgress = savedInstanceState.getInt(EXTRA_PROGRESS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_PROGRESS, mProgress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = View.inflate(getActivity(), R.layout.layout_dialog_restore_backup, null);

        setCustomTitle(R.string.WM_DIALOG_TITLE_RESTORING_BACKUP);
        setContent(content);
        // Back presses do not dismiss it, so the dialog stays until the restore code closes it.
        setCancelable(false);

        mProgressBar = (CustomProgressBarBackup) content.findViewById(R.id.progress_bar);
        mProgressBar.setIndeterminate(true);

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Converts a count to a percentage with float math; 30 of 120 gives 25.0. Before
     * onCreateDialog has created the bar, only the count is recorded.
     */
    public void setProgress(int current, int max) {
        mProgress = current;
        if (mProgressBar != null) {
            // Locks on the bar so that switches between indeterminate and percentage made from
            // different threads do not interleave.
            synchronized (mProgressBar) {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(current * 100.0f / max);
            }
        }
    }

    public void setIndeterminate() {
        if (mProgressBar != null) {
            synchronized (mProgressBar) {
                mProgressBar.setIndeterminate(true);
            }
        }
    }
}
