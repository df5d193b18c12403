package com.velnenor.androidapp.walkmate.listener;

import android.app.Fragment;

import com.velnenor.androidapp.walkmate.model.Program;

/**
 * Interface to connect interaction with the Execution Started Fragments.
 *
 */
public interface ScreenInteractionListener {

    /**
     * Called when a screen execution finished (Free Training, Start Program, Ended Program)
     *
     * @param fragment        the extended base screen fragment
     * @param fragmentName    the name of the fragment to close
     * @param outdoorTraining the user selected training mode
     */
    void onScreenExecutionFinished(Fragment fragment, String fragmentName, boolean outdoorTraining);

    /**
     * Called when Program is selected in Program List Screen
     *
     * @param selectedProgram program selected by user
     */
    void onProgramSelected(Program selectedProgram);

    /**
     * Called when Free Training is selected in View Pager.
     *
     * @param fragment Type of training selected
     */
    void onWaitingLocationTimerSelected(Fragment fragment);

    /**
     * Called when the Find GPS Signal screen is closed.
     *
     * @param fragment      Fragment to be closed
     * @param isOutdoorTraining       User selected training mode
     */
    void onWaitingLocationTimerFinished(Fragment fragment, Object isOutdoorTraining);

    /**
     * Called when user selects Outdoor Training and GPS is not enabled on the device.
     *
     * @param fragment Fragment that wants to start GPS Settings Activity.
     */
    void onGpsNotEnabled(Fragment fragment);

    /**
     * Called when the GPS signal is found.
     *
     * @param fragment        Fragment that was waiting for the GPS signal.
     * @param shouldSendEvent whether an event should be sent.
     */
    void onGpsSignalFound(Fragment fragment, boolean shouldSendEvent);
}
