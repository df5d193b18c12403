/*
 * Hands the ID of a just-saved training to WearableSender.sendTrainingJustSavedData when the
 * training-insertion broadcast arrives; any other action is ignored.
 */
package com.velnenor.androidapp.walkmate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.androidapp.walkmate.communicator.WearableSender;

/**
 * Receiver to manage training data.
 */
public class TrainingDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_DATA_INSERTION":
                // Without the extra, the ID is -1, which is passed on unchanged.
                long idTrainingSaved = intent.getLongExtra("saved.training.id", -1);
                WearableSender.sendTrainingJustSavedData(idTrainingSaved);
                break;
            default:
                /* Intentionally left empty */
        }
    }
}
