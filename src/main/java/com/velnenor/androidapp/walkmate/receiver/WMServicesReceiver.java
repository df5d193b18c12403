package com.velnenor.androidapp.walkmate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;

/**
 * Broadcast receiver used to start the needed service (check gps / countdown / start training).
 */
public class WMServicesReceiver extends BroadcastReceiver {

    public static final String ACTION_START_TRAINING =
            "com.velnenor.androidapp.walkmate.action.START_TRAINING";

    public static final String ACTION_START_COUNTDOWN =
            "com.velnenor.androidapp.walkmate.action.START_COUNTDOWN";

    public static final String ACTION_START_CHECK_GPS =
            "com.velnenor.androidapp.walkmate.action.START_CHECK_GPS";

    public static final String ACTION_STOP_CHECK_GPS =
            "com.velnenor.androidapp.walkmate.action.STOP_CHECK_GPS";

    /**
     * Extra to notify the service that training will use gps service or not.
     */
    public static final String EXTRA_USING_GPS =
            "START_TRAINING_USING_GPS_EXTRA";

    /**
     * Extra with the id of the ghost training to follow.
     */
    public static final String EXTRA_SHADOW_ID =
            "START_TRAINING_SHADOW_ID_EXTRA";

    /**
     * Extra to notify the service that the training will use training program.
     */
    public static final String EXTRA_PROGRAM =
            "START_TRAINING_PROGRAM_EXTRA";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action must not be null, since a switch on a null String throws
        // NullPointerException. Unknown actions are ignored.
        switch (action) {
            // A training start is refused while a countdown or GPS check is running.
            case ACTION_START_TRAINING:
                // start the training only if countdown or check gps process are not active
                if (!CountDownTimeService.isCountDownServiceActive()
                        && !CheckGPSService.isCheckGPSRunning()) {
                    boolean isGpsRequired =
                            intent.getBooleanExtra(WMServicesReceiver.EXTRA_USING_GPS, false);
                    // A shadow id of 0 means no ghost training was requested.
                    long shadowId =
                            intent.getLongExtra(WMServicesReceiver.EXTRA_SHADOW_ID, 0l);
                    // A null program means a free training.
                    Program progTraining =
                            (Program) intent.getSerializableExtra(WMServicesReceiver.EXTRA_PROGRAM);
                    //in case service of type outdoor/indoor is currently running stop the service
                    if (BaseTrainingService.isTrainingServiceActive()) {
                        // service is a classic with map
                        if (BaseTrainingService.isTrackedWorkout()) {
                            // request stop of the outdoor service only if we need indoor
                            if (!isGpsRequired) {
                                // A running outdoor service is stopped only when indoor is
                                // requested. Otherwise it stays, and the start below sends it a
                                // new start command.
                                ApplicationData.getAppContext().stopService(
                                        new Intent(ApplicationData.getAppContext(),
                                                OutdoorTrainingService.class));
                            }
                        } else {
                            // request an outdoor workout so stop the indoor
                            if (isGpsRequired) {
                                // An indoor service is replaced when an outdoor training is
                                // requested.
                                ApplicationData.getAppContext().stopService(
                                        new Intent(ApplicationData.getAppContext(),
                                                IndoorTrainingService.class));
                            } else {
                                if (shadowId != 0
                                        && BaseTrainingService.getTrainingType() !=
                                        BaseTrainingService.TrainingType.GHOST) {
                                    //request a ghost workout so stop the current service
                                    if (!isGpsRequired) {
                                        ApplicationData.getAppContext().stopService(
                                                new Intent(ApplicationData.getAppContext(),
                                                        IndoorTrainingService.class));
                                    } else {
                                        ApplicationData.getAppContext().stopService(
                                                new Intent(ApplicationData.getAppContext(),
                                                        IndoorTrainingService.class));
                                    }
                                }
                            }
                        }
                    }
                    // The start is always issued, whether or not a running service was stopped
                    // above.
                    startTrainingService(isGpsRequired, progTraining, shadowId);
                }
                break;
            case ACTION_START_COUNTDOWN:
                // start countdown only if countdown or check gps process are not active
                if (!CountDownTimeService.isCountDownServiceActive()
                        && !CheckGPSService.isCheckGPSRunning()) {
                    // The counter is reset and the service started only if no countdown or GPS
                    // check is active.
                    startCountDownService();
                }
                break;
            case ACTION_START_CHECK_GPS:
                // start the check gps task only if countdown or check gps process are not active
                if (!CheckGPSService.isCheckGPSRunning()
                        && !CountDownTimeService.isCountDownServiceActive()) {
                    // The GPS check, the countdown and a training start exclude one another
                    // through these guards.
                    startCheckGPSService();
                }
                break;
            // the watch cancels its wait for the phone's location (phone WalkmateWearableService)
            case "com.velnenor.androidapp.walkmate.action.CANCEL_REQUEST_LOCATION_BY_WATCH":
            case ACTION_STOP_CHECK_GPS:
                // stop check gps task only if it is running
                if (CheckGPSService.isCheckGPSRunning()) {
                    stopCheckGPSService();
                }
                break;
        }
    }

    /**
     * Start CheckGPS service.
     */
    private void startCheckGPSService() {
        Intent intent = new Intent(ApplicationData.getAppContext(), CheckGPSService.class);
        ApplicationData.getAppContext().startService(intent);
    }

    /**
     * Stop CheckGPS service.
     */
    private void stopCheckGPSService() {
        // The stop broadcast goes out before stopService is called.
        ApplicationData.getAppContext().sendBroadcast(new Intent("CheckGPSService_stop"));
        Intent intent = new Intent(ApplicationData.getAppContext(), CheckGPSService.class);
        ApplicationData.getAppContext().stopService(intent);
    }

    private void startCountDownService() {
        // The countdown counter is reset to the configured start count before the service starts,
        // so each countdown begins from the full value.
        ApplicationData.getPreferences().setCounterCountdown(
                ApplicationData.getPreferences().getTrainingStartCount());

        Intent intent = new Intent(ApplicationData.getAppContext(), CountDownTimeService.class);
        ApplicationData.getAppContext().startService(intent);
    }

    /**
     * Starts the outdoor or indoor training service in the background.
     */
    private void startTrainingService(final boolean isUsingGPS, final Program progTraining,
            final long ghostId) {
        // The preference write and startService run off the receiver's thread.
        // THREAD_POOL_EXECUTOR avoids waiting behind tasks on the default serial executor.
        AsyncTask<Void, Void, Void> startTrainingTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg) {
                Intent intent = new Intent(ApplicationData.getAppContext(),
                        isUsingGPS ? OutdoorTrainingService.class : IndoorTrainingService.class);
                // Without a program, a FREE training starts and the last used program id is set to
                // -1.
                if (progTraining == null) {
                    intent.putExtra("training_type_define",
                            BaseTrainingService.TrainingType.FREE);
                    ApplicationData.getPreferences().setLastUsedProgramId(-1);
                } else {
                    intent.putExtra("training_type_define",
                            BaseTrainingService.TrainingType.PROGRAMMED);
                    intent.putExtra("training_program", (java.io.Serializable) progTraining);
                    ApplicationData.getPreferences().setLastUsedProgramId(progTraining.getId());
                    // GHOST overwrites PROGRAMMED only when a program is given and the ghost id is
                    // positive.
                    if (ghostId > 0) {
                        intent.putExtra("training_type_define",
                                BaseTrainingService.TrainingType.GHOST);
                        intent.putExtra("ghost_training", ghostId);
                    }
                }
                ApplicationData.getAppContext().startService(intent);
                return null;
            }
        };
        startTrainingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
