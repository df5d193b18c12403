/*
 * Shows a running training's title, time and distance goal in a notification-style layout. Values
 * come from a bound outdoor or indoor training service when one is active, or otherwise from
 * training broadcasts stored in mTrainingInformation. A local receiver handles finish, pause,
 * resume and data events. A context-registered receiver turns pause, resume and lap actions into
 * calls on the bound service, refreshing the notification for pause and resume. showTime and
 * updateTextsInformation read the service first and fall back to the stored broadcast data.
 * Binding and both receivers are set up in onStart and removed in onStop.
 */
package com.velnenor.androidapp.walkmate.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.TrainingInformation;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.SimpleTrainingListener;
import com.velnenor.androidapp.walkmate.utils.WalkmateNotificationManager;

import java.util.Locale;

public class TrainingNotificationActivity extends Activity implements ServiceConnection {

    /**
     * Last training data received by broadcast. It is the fallback source when no service is
     * connected, and may be replaced with null by a broadcast.
     */
    private TrainingInformation mTrainingInformation;

    private BaseTrainingService mTrainingService;

    /**
     * Set true right after the bindService call, whatever its result. mTrainingService stays null
     * until onServiceConnected runs.
     */
    private boolean mIsServiceBound;

    private WalkmateNotificationManager mNotificationManager;

    private TextView mNotificationTitle;

    private TextView mTrainingTime;

    private TextView mGoal;

    //----------- receiver
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Finishing only unbinds. Both receivers stay registered until onStop.
                case "com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED":
                    doUnbind();

                    break;
                // Pause and resume events only refresh the notification, and do nothing while no
                // service is connected.
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED":
                    requestToUpdateNotification(true);
                    break;
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED":
                    requestToUpdateNotification(false);
                    break;
                case "on.data.changed.training":

                    // Used only when the static flag reports no running training and the extra is
                    // present. The value is stored even when null, which turns off the fallback in
                    // showTime and updateTextsInformation.
                    if (!BaseTrainingService.isTrainingRunning() && intent
                            .hasExtra("training.info")) {
                        TrainingInformation information = intent
                                .getParcelableExtra("training.info");

                        mTrainingInformation = information;
                        if (information != null) {
                            showTime(information.getWalkingTime());
                            updateTextsInformation();
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    //------------- receiver
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once into a local, so the null check and the calls below use the same
            // reference. All three actions are ignored while no service is connected.
            BaseTrainingService service = mTrainingService;

            if (service == null) {
                return;
            }

            switch (intent.getAction()) {
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_PAUSE_SERVICE":

                    // The notification is updated with the paused state before the service is told
                    // to pause.
                    requestToUpdateNotification(true);
                    service.pauseTraining();
                    break;
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_RESUME_SERVICE":

                    requestToUpdateNotification(false);
                    service.resumeTraining();
                    break;

                case "com.velnenor.androidapp.walkmate.action.NOTIFY_LAP_SERVICE":
                    service.addSection();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Receives time ticks from the service while connected. It is added in onServiceConnected and
     * removed in doUnbind.
     */
    private final SimpleTrainingListener mSimpleTrainingListener
            = new SimpleTrainingListener() {

        @Override
        public void onTrainingTimeChanged(long milliseconds) {
            showTime(milliseconds);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_training_activity);

        // Created before any receiver is registered, so requestToUpdateNotification only depends
        // on whether a service is connected.
        mNotificationManager = new WalkmateNotificationManager();

        initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();

        doBind();
        registerReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();

        doUnbind();
        unregisterReceivers();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        BaseTrainingService.LocalBinder binder = (BaseTrainingService.LocalBinder) service;

        mTrainingService = binder.getService();
        mTrainingService.addListener(mSimpleTrainingListener);

        // Shows the current chronometer time right away instead of waiting for the next tick.
        showTime(mTrainingService.getChronometerTime());
        updateTextsInformation();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mTrainingService = null;
    }

    private void updateTextsInformation() {
        boolean isShadowTraining;
        Program program;

        // Outdoor title when a connected service reports a tracked workout, or stored broadcast
        // data says outdoor. Every other case, including no data at all, gets the indoor title.
        if ((mTrainingService != null
                && BaseTrainingService.isTrackedWorkout())
                || (mTrainingInformation != null
                && mTrainingInformation.isOutdoorTraining())) {

            mNotificationTitle.setText(R.string.WM_TRAINING_NOTIFICATION_OUTDOOR_TITLE);
        } else {
            mNotificationTitle.setText(R.string.WM_TRAINING_NOTIFICATION_INDOOR_TITLE);
        }

        isShadowTraining = false;
        program = null;

        // The service is preferred over broadcast data even when both are set.
        if (mTrainingService != null) {
            isShadowTraining = mTrainingService.hasGhostTraining();
            program = mTrainingService.getTrainingProgram();
        } else if (mTrainingInformation != null) {
            isShadowTraining = mTrainingInformation.isShadowTraining();
            program = mTrainingInformation.getProgram();
        }

        // The goal appears only for a program without ghost training. Nothing here hides it again,
        // so once shown it stays visible.
        if (!isShadowTraining && program != null) {
            mGoal.setVisibility(View.VISIBLE);

            mGoal.setText(CalculateData.getFormattedDistance(
                    program.getCurrentSection().getTargetDistance(), false, Locale.getDefault()));
        }
    }

    private void initialize() {
        mNotificationTitle = (TextView) findViewById(R.id.notification_title);
        mTrainingTime = (TextView) findViewById(R.id.notification_time_value);
        mGoal = (TextView) findViewById(R.id.notification_goal_value);
    }

    private void showTime(long millisecond) {
        // An empty string means "fall back to plain walking time" below.
        String time = "";

        if (mTrainingService != null) {
            if (mTrainingService.hasGhostTraining()) {
                // Only the distance comes from the service. The other fields are zero or empty,
                // and the point is passed to getLastGhostPosition.
                GeoPoint point = new GeoPoint(mTrainingService.getDistance(), 0.0f, 0L,
                        new double[0], 0.0);
                GeoPoint lastGhostPoint = mTrainingService.getLastGhostPosition(point);
                if (lastGhostPoint != null) {
                    // For example, 600000 ms elapsed with a ghost point time of 580000 gives 20000
                    // ms. The result is negative when the ghost point's time is later.
                    long difference = millisecond - lastGhostPoint.getTime();
                    time = DateTimeUtils.getChronometerTimeStamp(difference, true);
                }
            }
        } else if (mTrainingInformation != null && mTrainingInformation.isShadowTraining()) {
            time = DateTimeUtils.getChronometerTimeStamp(
                    mTrainingInformation.getGhostDifferenceTime(), true);
        }
        // Falls back to walking time when there is no ghost training, no ghost point, or no stored
        // difference.
        if (TextUtils.isEmpty(time)) {
            time = DateTimeUtils.getWalkingTimeStamp(millisecond);
        }

        if (mTrainingTime != null) {
            mTrainingTime.setText(time);
        }
    }

    private void requestToUpdateNotification(boolean isTrainingPaused) {
        BaseTrainingService trainingService = mTrainingService;

        if (mNotificationManager != null && trainingService != null) {

            // The final argument is always false from this activity.
            mNotificationManager.notifyTrainingChanges(BaseTrainingService.isTrackedWorkout(),
                    trainingService.hasGhostTraining(), trainingService.hasTrainingProgram(),
                    isTrainingPaused, false);
        }
    }

    private void registerReceivers() {

        // Local broadcasts for training lifecycle and data events.
        IntentFilter intentFilterLocal = new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED");
        intentFilterLocal.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED");
        intentFilterLocal.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED");
        intentFilterLocal.addAction("on.data.changed.training");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mLocalBroadcastReceiver, intentFilterLocal);

        IntentFilter intentFilter = new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_PAUSE_SERVICE");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_RESUME_SERVICE");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_LAP_SERVICE");
        // Registered on the activity context, so it also receives pause, resume and lap actions
        // sent as ordinary broadcasts.
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        // Each unregister has its own try, so a failure on one still lets the other run.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(TrainingActivity.class.getSimpleName(),
                    "Exception when trying to unregister the receiver:", exception);
        }

        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                    mLocalBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(TrainingActivity.class.getSimpleName(),
                    "Exception when trying to unregister the local receiver:", exception);
        }
    }

    private void doBind() {
        // Binds only while the static flag reports an active service. Flags of 0 mean binding does
        // not create a service that is not running. A tracked workout selects the outdoor service,
        // anything else the indoor one.
        if (!mIsServiceBound && BaseTrainingService.isTrainingServiceActive()) {

            if (BaseTrainingService.isTrackedWorkout()) {
                bindService(
                        new Intent(this, OutdoorTrainingService.class), this, 0);

            } else {
                bindService(
                        new Intent(this, IndoorTrainingService.class), this, 0);

            }
            mIsServiceBound = true;
        }
    }

    private void doUnbind() {

        if (mIsServiceBound) {
            // Unbinds, then removes the listener only if a connection had arrived.
            unbindService(this);
            if (mTrainingService != null) {
                mTrainingService.removeListener(mSimpleTrainingListener);
            }
            mTrainingService = null;
            mIsServiceBound = false;
        }
    }
}
