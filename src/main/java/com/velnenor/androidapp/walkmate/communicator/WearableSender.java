package com.velnenor.androidapp.walkmate.communicator;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.androidapp.walkmate.model.GhostTraining;
import com.velnenor.androidapp.walkmate.model.StepsPerMinute;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is in charge of sending information and requests to the service in the phone app.
 */
public final class WearableSender {

    private static String CURRENT_TIME_IN_MILLIS = "current_time_millis";

    private WearableSender() {
    }

    /**
     * Sends a request to the service in the phone app.
     * The methods sends a request message to all connected clients, but in this case, there is only
     * one, the phone.
     *
     * @param uri The URI representing a path.
     */
    public static void sendRequestMessageToPhone(final String uri) {
        new FastMessage(ApplicationData.getAppContext()) {

            @Override
            public void onNodeAcquired(GoogleApiClient googleApiClient, List<Node> nodes) {
                if (googleApiClient != null && nodes != null && nodes.size() > 0) {
                    for (Node node : nodes) {
                        Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), uri, null);
                    }
                }
            }

        };
    }

    /**
     * This method retrieves from the database, information of all training that was done and all
     * training programs relation with ghost mate then sends it to the phone.
     */
    public static void sendAllTrainingsData() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                List<Training> trainings = TrainingData.selectAll();
                List<GhostTraining> ghostTrainingRelation = TrainingData.selectAllGhostTrainingRelation();

                createFastDataTraining(trainings, ghostTrainingRelation);

                return null;
            }
        }.execute();
    }

    /**
     * This method retrieve from the database, the information of a specific training and then send
     * it to the phone.
     *
     * @param idTrainingSaved The ID of the just saved training.
     */
    public static void sendTrainingJustSavedData(final long idTrainingSaved) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                Training training = TrainingData.select(idTrainingSaved);
                if (training != null) {
                    List<Training> trainings = new ArrayList<>();
                    trainings.add(training);
                    List<GhostTraining> ghostTrainingRelation = TrainingData.selectAllGhostTrainingRelation();
                    createFastDataTraining(trainings, ghostTrainingRelation);
                }
                return null;
            }
        }.execute();
    }

    /**
     * This is the main method that send all trainings information and training program relation
     * information to the phone.
     *
     * @param trainings             The trainings to sync with the phone.
     * @param ghostTrainingRelation The trainings program relation to sync with the phone.
     */
    private static void createFastDataTraining(final List<Training> trainings, final List<GhostTraining> ghostTrainingRelation) {
        new FastData(ApplicationData.getAppContext()) {

            @Override
            public void onGoogleConnected(GoogleApiClient googleApiClient) {

                if (trainings != null) {
                    ArrayList<DataMap> dataTrainingArray = new ArrayList<DataMap>();
                    for (Training training : trainings) {
                        DataMap data = training.export();
                        dataTrainingArray.add(data);
                    }

                    ArrayList<DataMap> dataGhostRelationArray = new ArrayList<DataMap>();
                    for (GhostTraining ghostTraining : ghostTrainingRelation) {
                        DataMap data = ghostTraining.export();
                        dataGhostRelationArray.add(data);
                    }


                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/result/all/trainings/uri");
                    dataMapRequest.getDataMap().putDataMapArrayList("/all/trainings/info/data/map", dataTrainingArray);
                    dataMapRequest.getDataMap().putDataMapArrayList("/all/ghost/relations/info/data/map", dataGhostRelationArray);
                    dataMapRequest.getDataMap().putLong(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());
                    PutDataRequest request = dataMapRequest.asPutDataRequest();
                    Wearable.DataApi.putDataItem(googleApiClient, request);
                }
            }
        };
    }

    /**
     * This method send information about steps per minutes to the phone.
     *
     * @param stepsPerMinuteList A list with steps per minutes to sync with the phone.
     */
    public static void syncStepsWithPhone(final List<StepsPerMinute> stepsPerMinuteList) {
        final ArrayList<DataMap> dataMapArray = new ArrayList<DataMap>(stepsPerMinuteList.size());
        for (int i = 0; i < stepsPerMinuteList.size(); i++) {
            dataMapArray.add(stepsPerMinuteList.get(i).export());
        }

        final PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/request/sync/steps/per/minute");

        new FastData(ApplicationData.getAppContext()) {

            @Override
            public void onGoogleConnected(GoogleApiClient googleApiClient) {
                dataMapRequest.getDataMap().putDataMapArrayList("/steps/per/minute/arraylist", dataMapArray);
                dataMapRequest.getDataMap().putLong(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());
                PutDataRequest request = dataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(googleApiClient, request);
            }
        };
    }

    /**
     * This method sends information about water drank to the phone.
     *
     * @param waterDrankList A list of information about water the user had drank in the day.
     */
    public static void syncDrinkWaterWithPhone(final List<WaterDrank> waterDrankList) {
        final ArrayList<DataMap> dataMapArray = new ArrayList<DataMap>(waterDrankList.size());
        for (int i = 0; i < waterDrankList.size(); i++) {
            dataMapArray.add(waterDrankList.get(i).export());
        }

        final PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/request/sync/drink/water");

        new FastData(ApplicationData.getAppContext()) {

            @Override
            public void onGoogleConnected(GoogleApiClient googleApiClient) {
                dataMapRequest.getDataMap().putDataMapArrayList("/drink/water/arraylist", dataMapArray);
                dataMapRequest.getDataMap().putLong(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());
                PutDataRequest request = dataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(googleApiClient, request);
            }
        };
    }

}
