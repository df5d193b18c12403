/*
 * Applies multi-step database changes as single ActiveAndroid transactions. One method replaces
 * all trainings and programs with received DataMap lists; the other deletes a training together
 * with its sections and shadow relation. Each method calls setTransactionSuccessful only after
 * every step has run, and calls endTransaction in finally. An exception in any step therefore
 * leaves none of that method's changes committed.
 */
package com.velnenor.androidapp.walkmate.persistence;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.wearable.DataMap;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Perform a set of changes in the Database using transactions.
 */
public class TransactionsData {

    private TransactionsData() {
        //Prevent instantiating
    }

    public static void saveDataReceived(ArrayList<DataMap> trainingsDataArray,
            ArrayList<DataMap> programsDataArray) {

        ActiveAndroid.beginTransaction();
        try {
            TrainingData.deleteAllTrainings();

            if (trainingsDataArray != null) {
                // Reverses the caller's list in place before inserting, so trainings are saved in
                // the opposite of the received order.
                Collections.reverse(trainingsDataArray);
                for (DataMap trainingData : trainingsDataArray) {
                    Training newTraining = new Training();
                    newTraining.load(trainingData);

                    TrainingData.saveTraining(newTraining);
                }
            }

            // Sections are removed for exactly the programs just deleted, using the list that
            // deleteAllPrograms returns.
            List<Program> deletedPrograms = ProgramData
                    .deleteAllPrograms();
            ProgramData.deleteSectionsByPrograms(deletedPrograms);

            if (programsDataArray != null) {
                for (DataMap programData : programsDataArray) {
                    Program program = new Program();
                    program.load(programData);
                    // Trainings must already be saved at this point. Each training that pointed at
                    // this program's phone ID is repointed to the ID this insert just produced.
                    long newId = ProgramData.insert(program);

                    TrainingData
                            .updateTrainingProgramsReferences(program.getPhoneId(), newId);
                }
            }

            // The change broadcast is sent only if every step above completed without an
            // exception.
            ActiveAndroid.setTransactionSuccessful();

            //Send a broadcast when data change to update UI.
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                    .sendBroadcast(new Intent(
                            "com.velnenor.androidapp.walkmate.action.NOTIFY_PROGRAM_TABLE_CHANGED"));
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void deleteTrainingAndItsDependencies(long trainingIdDeleted) {

        ActiveAndroid.beginTransaction();
        try {
            TrainingData.deleteTraining(trainingIdDeleted);

            TrainingData.deleteSections(trainingIdDeleted);

            TrainingData.deleteShadowRelation(trainingIdDeleted);

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
