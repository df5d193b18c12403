/*
 * Lets a watch accessory control a training session already running on the phone. onStart binds to
 * the indoor or outdoor training service only when a training is running. The connection callback
 * stores the service, then loads the last used program in the background and hands it to the
 * service. Taps reach the service only after its binder has arrived, and onStop or a lost
 * connection unbinds and resets the binding fields so the next onStart can bind again.
 */
package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;

/**
 * Control extension for Ellis
 * 
 */
public class EllisControlExtension extends ControlExtension {

    /** indicates if training is currently running */
    private boolean mTrainingStarted = false;

    /** indicates if the Training Service has been bound */
    private boolean mIsBound = false;

    /** async task to load training from DB */
    private AsyncTask<Void, Void, Program> mLoadTrainingTask;

    /** TrainingService */
    private BaseTrainingService mTrainingService;
    
    public EllisControlExtension(final String hostAppPackageName, final Context context) {
        // The context and host package are passed to the superclass in the opposite order to this
        // constructor's parameters.
        super(context, hostAppPackageName);
    }

    @Override
    public void onStart() {
        // The running flag is re-read on every start, so a training begun while the extension was
        // stopped is picked up here.
        mTrainingStarted = BaseTrainingService.isTrainingRunning();
        if (mTrainingStarted)
            doBindService();
        super.onStart();
    }

    @Override
    public void onTap(final int action, final long timeStamp) {
        // Taps are ignored until onServiceConnected has stored the service, so the status checks
        // below never run against a null reference.
        if (mTrainingService != null) {
            final int status = mTrainingService.getChronometerStatus();
            switch (action) {
                // Action 0 toggles the chronometer: status 1 pauses it and status 2 resumes it,
                // and any other status leaves it unchanged.
                case 0:
                    // pause/resume
                    if (status == 1) {
                        mTrainingService.pauseTraining();
                    } else if (status == 2) {
                        mTrainingService.resumeTraining();
                    }
                    break;
                // Action 2 adds a section only under status 1 in a FREE training; every other
                // action falls to the default and does nothing.
                case 2:
                    // add section
                    if (status == 1
                            && BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.FREE) {
                        mTrainingService.addSection();
                    }
                    break;
                default:
                    break;
            }
        }

    }
    
    /**
     * Establish a connection so that the extension has an IPC session with the service.
     * 
     * @see {@link #mServiceConnection}
     * @see Context#bindService(Intent, ServiceConnection, int)
     */
    private void doBindService() {
        // isBound is false until the binder has arrived, so this check passes whenever
        // mTrainingService is still null, even if mIsBound is already true.
        if (!isBound()) {
            final Class<?> serviceClass = (BaseTrainingService.isTrackedWorkout() ? OutdoorTrainingService.class
                    : IndoorTrainingService.class);
            // Flags 0 omit BIND_AUTO_CREATE, so the binding does not start the service itself;
            // mIsBound records only whether the bind request was accepted.
            mIsBound = mContext.bindService(new Intent(mContext.getApplicationContext(), serviceClass),
                    mServiceConnection, 0);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        doUnbindService();
    }
    
    /**
     * Unbind the training service.
     */
    private void doUnbindService() {
        // This acts whenever bindService succeeded, even before the binder has arrived. It resets
        // all three fields so a later onStart can bind again.
        if (mIsBound && mServiceConnection != null) {
            // Detach the existing connection to the service.
            mContext.unbindService(mServiceConnection);
            mTrainingService = null;
            mIsBound = false;
            mTrainingStarted = false;
        }
    }

    /**
     * True only once the bind request succeeded and onServiceConnected has stored the service.
     */
    private boolean isBound() {
        return (mIsBound && mTrainingService != null);
    }
    
    /** connection to the TrainingService */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            if (BaseTrainingService.isTrackedWorkout()) {
                final OutdoorTrainingService.LocalBinder binder = (OutdoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            } else {
                final IndoorTrainingService.LocalBinder binder = (IndoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            }

            // Load training (if selected)
            if (mLoadTrainingTask != null) {
                // A load still pending from an earlier connection is cancelled, so only the newest
                // task hands a program to the service.
                mLoadTrainingTask.cancel(true);
                mLoadTrainingTask = null;
            }
            mLoadTrainingTask = new AsyncTask<Void, Void, Program>() {
                @Override
                protected Program doInBackground(Void... voids) {
                    // The program id comes from preferences, with -1 when none was saved.
                    final long programId = ApplicationData.getPreferences().getLong(
                            "last_used_program", -1L);
                    return ProgramData.select(programId);
                }

                @Override
                protected void onPostExecute(Program program) {
                    super.onPostExecute(program);
                    if (program != null) {
                        try {
                            // onPostExecute runs on the main thread, but doUnbindService may
                            // already have cleared mTrainingService by then, hence the caught
                            // NullPointerException.
                            mTrainingService.setTrainingProgram(program);
                        } catch (NullPointerException npe) {
                            // the service may already be gone
                        }
                    }
                }
            };
            // Runs on the shared thread pool instead of the default serial executor.
            mLoadTrainingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

            mTrainingStarted = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost connection is handled like an explicit unbind: the connection is released and
            // all three fields are cleared.
            doUnbindService();
        }
    };
}
