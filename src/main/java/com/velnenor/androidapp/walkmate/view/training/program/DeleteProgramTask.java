/*
 * Deletes or hides each given program on AsyncTask's background thread. Once all are processed, it
 * shows a short confirmation toast on the main thread.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import android.os.AsyncTask;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;

/**
 * An asynchronous task that deletes the programs to remove without
 * blocking the caller thread.
 */
public class DeleteProgramTask extends AsyncTask<Program, Void, Void> {

    @Override
    protected Void doInBackground(final Program... programs) {
        // Programs are handled one at a time in argument order; the toast is the same whatever the
        // count, including none.
        for(Program program : programs){
            ProgramData.deleteOrHideProgram(program.getId());
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void dummy) {
        super.onPostExecute(dummy);
        Toast.makeText(ApplicationData.getAppContext(),
                R.string.WM_TOAST_PROGRAM_DELETED_00, Toast.LENGTH_SHORT).show();
    }

}
