/*
 * Pushes app data to the connected wearable through the Wearable Data and Message APIs. Each
 * public method prepares its payload at call time, then creates an anonymous FastData or
 * FastMessage whose constructor posts a connect to the main looper. Once connected, the callback
 * fills the request and sends it, and the client is disconnected about a second after that
 * callback returns. Data items go to fixed paths, or to a caller path, and carry a send-time
 * stamp. Messages carry a Java-serialized object sent to every connected node. If Google Play
 * services is unavailable nothing is sent, and no method reports a result or error to its caller.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.TrainingInformation;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.UserPreferenceInformation;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sending information to the connected wearable device, as data items and as messages.
 */
public final class WearableSender {

    /**
     * Key for the send-time stamp put into every data map sent here. Repeated sends with equal
     * content still yield a different payload, so each put is a real change.
     */
    private static final String CURRENT_TIME_IN_MILLIS = "current_time_millis";

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private WearableSender() {

    }

    /**
     * Sending messages to connected smartwatch.
     *
     * @param uri       data reference which is the information for sending specific messages to
     *                  smartwatch.
     * @param syncData  current object for syncing.
     */
    public static void sendMessageWithData(final String uri, final Object syncData) {
        // Serialization happens before any connection is made, and the final byte array is
        // captured by the anonymous class. syncData must be Serializable; otherwise writeObject
        // throws an IOException subclass, which is caught below.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream;
        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(syncData);
            final byte[] bytes = byteArrayOutputStream.toByteArray();

            // Creating the object starts the connect by itself, so no reference is kept.
            // onNodeAcquired runs on the main looper once nodes are known.
            new FastMessage(ApplicationData.getAppContext()) {
                @Override
                public void onNodeAcquired(GoogleApiClient googleApiClient, List<Node> nodes) {
                    // Null client and nodes arrive when the connection is suspended, and an empty
                    // list means no node is connected. In both cases nothing is sent.
                    if (googleApiClient != null && nodes != null && nodes.size() > 0) {
                        for (Node node : nodes) {
                            // Sends one message per node with the same path and bytes. The pending
                            // results are not checked, so delivery failures go unnoticed.
                            Wearable.MessageApi.sendMessage(googleApiClient, node.getId(),
                                    uri, bytes);
                        }
                    }
                }
            };
        } catch (IOException e) {
            // The failure is only logged at debug level, and no message is sent.
            Log.d(WearableSender.class.getSimpleName(),
                    "Exception when trying to create an ObjectOutputStream: ", e);
        }
    }

    /**
     * Update the information of steps daily, versus daily target and the progress.
     *
     * @param stepCounterInformation current steps status which is represented by
     *                               {@link StepCounterInformation}.
     */
    public static void sendStepsDataToWatch(final StepCounterInformation stepCounterInformation) {
        // Fixed path for the steps item, so each send replaces the same item rather than adding a
        // new one.
        final PutDataMapRequest dataMapRequest = PutDataMapRequest.create(
                "/result/steps/status");
        new FastData(ApplicationData.getAppContext()) {
            @Override
            public void onGoogleConnected(GoogleApiClient googleApiClient) {
                dataMapRequest.getDataMap().putDataMap(
                        "/step/info/data/map",
                        stepCounterInformation.export());
                dataMapRequest.getDataMap().putLong(CURRENT_TIME_IN_MILLIS,
                        System.currentTimeMillis());
                // Removes any earlier item at this path before the new put. Neither call's pending
                // result is awaited.
                Wearable.DataApi.deleteDataItems(googleApiClient, dataMapRequest.getUri());
                final PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();

                Wearable.DataApi.putDataItem(googleApiClient, dataRequest);
            }
        };
    }

    /**
     * Sending training information to wearable device.
     * @param URI {@link String}  data path which is the information for sending specific training
     *            data  to smartwatch.
     * @param trainingInformation  training information, which is
     *                             {@link TrainingInformation}.
     */
    public static void sendTrainingDataWatch(final String URI,
            final TrainingInformation trainingInformation) {
        // The caller picks the path. The map key is the same one the steps item uses, and no
        // earlier item is deleted first.
        final PutDataMapRequest dataMapRequest = PutDataMapRequest.create(URI);
        new FastData(ApplicationData.getAppContext()) {
            @Override
            public void onGoogleConnected(GoogleApiClient googleApiClient) {
                dataMapRequest.getDataMap().putDataMap("/step/info/data/map",
                        trainingInformation.export());
                dataMapRequest.getDataMap().putLong(CURRENT_TIME_IN_MILLIS,
                        System.currentTimeMillis());
                final PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(googleApiClient, dataRequest);
            }
        };
    }

    /**
     * Sending last available trainings and programs to wearable for sync.
     * @param trainingList {@link Training} last training list in walkmate.
     * @param programList {@link Program} last program list in walkmate.
     */
    public static void sendLastAvailableData(ArrayList<Training> trainingList,
            ArrayList<Program> programList) {


        // Lists are exported when the method is called, not when the connection comes up, so
        // changes made to them afterwards are not sent. A null or empty list gives an empty array,
        // so both keys are always present in the item.
        final ArrayList<DataMap> trainingDataMapArray = new ArrayList<>();
        if (trainingList != null && trainingList.size() > 0) {
            for (Training trainingItem : trainingList) {
                DataMap currentValue = trainingItem.export();
                trainingDataMapArray.add(currentValue);
            }
        }

        final ArrayList<DataMap> programDataMapArray = new ArrayList<>();
        if (programList != null && !programList.isEmpty()) {
            for (Program programItem : programList) {
                DataMap currentValue = programItem.export();
                programDataMapArray.add(currentValue);
            }
        }

        // One item holds both arrays under separate keys, and each call replaces it.
        final PutDataMapRequest dataMapRequest = PutDataMapRequest.create(
                "/result/last/data/status/uri");
        new FastData(ApplicationData.getAppContext()) {
            @Override
            public void onGoogleConnected(GoogleApiClient googleApiClient) {
                dataMapRequest.getDataMap().putDataMapArrayList(
                        "/last/trainings/info/data/map", trainingDataMapArray);
                dataMapRequest.getDataMap().putDataMapArrayList(
                        "/last/programs/info/data/map", programDataMapArray);
                dataMapRequest.getDataMap().putLong(CURRENT_TIME_IN_MILLIS,
                        System.currentTimeMillis());
                final PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(googleApiClient, dataRequest);
            }
        };

    }

    /**
     * Sync totally the info of daily drank of water and total average water drank daily.
     *
     * @param waterDrank which contains all information about water.
     */
    public static void syncDrinkWaterWithWear(final WaterDrank waterDrank) {
        // Exported immediately, so the watch gets the state as it was at call time.
        final DataMap dataMap = waterDrank.export();
        final PutDataMapRequest dataMapRequest = PutDataMapRequest.create(
                "/result/water/sync/complete");
        new FastData(ApplicationData.getAppContext()) {
            @Override
            public void onGoogleConnected(GoogleApiClient googleApiClient) {
                dataMapRequest.getDataMap().putDataMap("/drink/water/info", dataMap);
                dataMapRequest.getDataMap().putLong(CURRENT_TIME_IN_MILLIS,
                        System.currentTimeMillis());
                final PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(googleApiClient, dataRequest);
            }
        };
    }

    /**@param preference information about user settings.
     */
    public static void sendUserPreferenceInfoToWatch(
            UserPreferenceInformation preference) {
        // The preferences are exported at call time, before connecting.
        final DataMap dataMap =  preference.export();
        final PutDataMapRequest dataMapRequest = PutDataMapRequest.create(
                "/result/user/preference/sync");
        // The result of NetworkUtils.isVivoSimCard() goes out as a separate message on its own
        // connection. Its arrival order relative to the preference item below is not fixed.
        sendMessageWithData("/vivo/chip/information/", NetworkUtils.isVivoSimCard());
        new FastData(ApplicationData.getAppContext()) {
            @Override
            public void onGoogleConnected(GoogleApiClient googleApiClient) {
                dataMapRequest.getDataMap().putDataMap("/user/preference/info", dataMap);
                dataMapRequest.getDataMap().putLong(CURRENT_TIME_IN_MILLIS,
                        System.currentTimeMillis());
                final PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(googleApiClient, dataRequest);
            }
        };
    }
}
