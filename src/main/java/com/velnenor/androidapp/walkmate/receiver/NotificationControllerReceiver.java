/*
 * Turns local broadcasts about training state, step counter state and peer connection into posted
 * or dismissed notifications through one WalkmateNotificationManager. The anonymous receiver is
 * registered in the constructor and dispatches by action. Training and step updates are ignored
 * while the matching service runs on this device. Two flags and the last seen training status
 * decide whether a notification is posted again. An unchanged status does not post again, while a
 * connection change or a dismissal arms the next post.
 */
package com.velnenor.androidapp.walkmate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.model.TrainingInformation;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.WalkmateNotificationManager;
import com.velnenor.androidapp.walkmate.view.TrainingNotificationActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

/**
 * Controls which notifications should be displayed if any.
 */
public class NotificationControllerReceiver {

    // Training status: 0 = never available, 1 = in progress, 2 = finished
    private int mLastTrainingStatusAvailable = 0;
    /**
     * Latest training info received. postDisconnectionNotification depends on it, so no
     * disconnection notification appears before the first training update.
     */
    private TrainingInformation mTrainingInformation;
    /**
     * Starts false. It is set when the training notification is dismissed, so the next status
     * change posts it again, and it is cleared after a post.
     */
    private boolean mShouldPostTrainingNotification;
    /**
     * Starts false. It is set when the step notification is dismissed or the peer connects, and
     * cleared once the step notification is posted.
     */
    private boolean mShouldPostStepsNotification;
    private WalkmateNotificationManager mWalkmateNotificationManager;
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "on.data.changed.training":
                    // Updates are skipped while BaseTrainingService reports a training running,
                    // and also when the extra is absent.
                    if (!BaseTrainingService.isTrainingRunning() && intent
                            .hasExtra("training.info")) {
                        mTrainingInformation = intent.getParcelableExtra(
                                "training.info");

                        postTrainingNotification();
                    }
                    break;
                case "on.data.changed.step.counter":
                    if (!PedometerService.isStandardRunning() && intent
                            .hasExtra("step.counter.info")) {
                        StepCounterInformation mCurrentStepsInformation =
                                intent.getParcelableExtra("step.counter.info");

                        postStepCounterNotification(mCurrentStepsInformation);
                    }
                    break;
                // A disconnection dismisses both notifications and arms both flags, so each is
                // posted again on its next update.
                case "on.peer.disconnected":
                    //Need to post again the notification if connection changes.
                    mShouldPostTrainingNotification = true;
                    mWalkmateNotificationManager
                            .dismissNotification(Constants.NOTIFICATION_TRAINING);

                    //Need to post again the step counter notification if connection status changes.
                    mShouldPostStepsNotification = true;
                    mWalkmateNotificationManager
                            .dismissNotification(Constants.NOTIFICATION_CLASSIC);
                    break;
                case "on.peer.connected":
                    // Removes the disconnection notification, which postDisconnectionNotification
                    // posts under this same ID. Only the step flag is armed; the training
                    // notification is left as it is.
                    mWalkmateNotificationManager.dismissNotification(647024531);
                    //Need to post again the step counter notification if connection status changes.
                    mShouldPostStepsNotification = true;
                    break;
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_DISCONNECTION":
                    postDisconnectionNotification();
                    break;
                default:
                    /* Intentionally left empty */
            }
        }
    };

    /**
     * Registration happens at construction, so events are handled from then on.
     */
    public NotificationControllerReceiver() {
        mWalkmateNotificationManager = new WalkmateNotificationManager();
        registerLocalReceiver();
    }

    /**
     * Shows or changes a notification for current training. If training was never available the
     * notification is removed.
     */
    private void postTrainingNotification() {
        if (mTrainingInformation != null) {
            int trainingStatus = mTrainingInformation.getStatus();
            // Status 0 dismisses the notification and arms the flag, so the next status of 1 or 2
            // posts again.
            if (trainingStatus == 0) {
                mShouldPostTrainingNotification = true;
                mWalkmateNotificationManager
                        .dismissNotification(Constants.NOTIFICATION_TRAINING);
            } else if (trainingStatus != mLastTrainingStatusAvailable && (
                    mShouldPostTrainingNotification || shouldForceUpdate(
                            trainingStatus))) {
                // Posting needs a status that differs from the last one, plus either the flag or
                // shouldForceUpdate. Example: last status 1, flag false, new status 2 forces a
                // post with finished = true. Last status 2, new status 2 posts nothing.
                boolean finished = trainingStatus == 2;
                mWalkmateNotificationManager.notifyTrainingChanges(
                        mTrainingInformation.isOutdoorTraining(),
                        mTrainingInformation.isShadowTraining(),
                        mTrainingInformation.hasTrainingProgram(), finished, true);
                mShouldPostTrainingNotification = false;
            }
            // The status is recorded even when nothing was posted, so a repeated status never
            // posts again.
            mLastTrainingStatusAvailable = trainingStatus;
        }
    }

    /**
     * Shows or changes a notification for step counter status. If step counter was disabled, the
     * notification is removed.
     */
    private void postStepCounterNotification(StepCounterInformation mCurrentStepsInformation) {
        // A null info is not treated as off. It falls to the second branch, which posts only when
        // the flag is armed.
        if (mCurrentStepsInformation != null && !mCurrentStepsInformation.isStepCounterOn()) {
            mShouldPostStepsNotification = true;
            mWalkmateNotificationManager.dismissNotification(Constants.NOTIFICATION_CLASSIC);
        } else if (mShouldPostStepsNotification) {
            mWalkmateNotificationManager.postStepCounterNotification();
            mShouldPostStepsNotification = false;
        }
    }

    /**
     * Checks if previous status notification was discarded for a training. If it was, the status
     * notification should be reshowed.
     *
     * @param newTrainingStatus The status required to be forced.
     * @return True if the status notification should be forced to show otherwise False.
     */
    private boolean shouldForceUpdate(int newTrainingStatus) {
        // Because && binds tighter than ||, this is true for 0 to 1, 2 to 1 and 1 to 2, and false
        // for every other pair.
        return (mLastTrainingStatusAvailable == 2
                || mLastTrainingStatusAvailable == 0)
                && newTrainingStatus == 1
                || mLastTrainingStatusAvailable == 1
                && newTrainingStatus == 2;
    }

    /**
     * Shows a disconnection notification for the current training.
     */
    private void postDisconnectionNotification() {
        // Nothing is posted until a training update has supplied mTrainingInformation.
        if (mTrainingInformation != null) {
            Context context = ApplicationData.getAppContext();
            Bitmap backgroundBitmap = mWalkmateNotificationManager
                    .getBackground(mTrainingInformation.isOutdoorTraining(),
                            mTrainingInformation.isShadowTraining(),
                            mTrainingInformation.hasTrainingProgram());
            // Posted under the same ID that on.peer.connected dismisses, with the app name as
            // title and the unpaired subtitle as text.
            mWalkmateNotificationManager.buildAndSendNotification(ApplicationData.getAppContext(),
                    647024531, context.getString(R.string.WM_APP_NAME),
                    context.getString(R.string.WM_TRAINING_UNPAIRED_NOTIFICATION_SUBTITLE), null,
                    backgroundBitmap);
        }
    }

    private void registerLocalReceiver() {
        // An IllegalArgumentException here is only logged at debug level, and the receiver then
        // gets no broadcasts.
        try {

            IntentFilter filter = new IntentFilter();
            filter.addAction("on.data.changed.training");
            filter.addAction("on.data.changed.step.counter");
            filter.addAction("on.peer.disconnected");
            filter.addAction("on.peer.connected");
            filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_DISCONNECTION");
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                    .registerReceiver(mLocalReceiver, filter);

        } catch (IllegalArgumentException exception) {
            Log.d(TrainingNotificationActivity.class.getSimpleName(),
                    "Exception when trying to register the local broadcast receiver:", exception);
        }
    }
}
