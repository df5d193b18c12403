package com.velnenor.androidapp.walkmate.communicator.service;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.androidapp.walkmate.liveware.wearable.utils.ConnectionApi;
import com.velnenor.androidapp.walkmate.communicator.SyncDrinkWaterWithPhoneTask;
import com.velnenor.androidapp.walkmate.communicator.SyncPreferencesTask;
import com.velnenor.androidapp.walkmate.communicator.SyncStepsWithPhoneTask;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;
import com.velnenor.androidapp.walkmate.receiver.NotificationControllerReceiver;
import com.velnenor.androidapp.walkmate.receiver.StepCounterInfoReceiver;
import com.velnenor.androidapp.walkmate.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.model.TrainingInformation;
import com.velnenor.androidapp.walkmate.model.UserPreferenceInformation;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.StepsPerMinuteData;
import com.velnenor.androidapp.walkmate.persistence.TransactionsData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains methods which handle events and status that are being sent from the phone app.
 */
public class WalkmateWearableService extends WearableListenerService {

    /**
     * The watch's notifications of the phone's steps and training, and the store of the phone's
     * steps: they follow the local broadcasts this service sends.
     */
    private static NotificationControllerReceiver sNotificationController;
    private static StepCounterInfoReceiver sStepCounterInfoReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        if (sNotificationController == null) {
            sNotificationController = new NotificationControllerReceiver();
            sStepCounterInfoReceiver = new StepCounterInfoReceiver(getApplicationContext());
        }
    }

    /**
     * Receives notifications from the DataApi when data items are changed on the communicator
     * between the watch and the phone.
     * In this method, the step counter and training status, the last trainings and programs data,
     * the drank water and the user preferences sent by the phone are handled.
     *
     * @param dataEvents A list with events occurred (using the Google service).
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        final ArrayList<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        for (DataEvent event : events) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = event.getDataItem();
                if (dataItem == null || dataItem.getUri() == null) {
                    continue;
                }
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                String path = dataItem.getUri().getPath();
                switch (path) {
                    case "/result/steps/status":
                        sendStepInformationToClients(dataMapItem, "/step/info/data/map",
                                "on.data.changed.step.counter", "step.counter.info");
                        continue;
                    case "/result/training/status":
                        sendTrainingInformationToClients(dataMapItem, "/step/info/data/map",
                                "on.data.changed.training", "training.info");
                        continue;
                    case "/result/last/data/status/uri":
                        ArrayList<DataMap> trainingsDataArray = dataMapItem.getDataMap().getDataMapArrayList(
                                "/last/trainings/info/data/map");
                        ArrayList<DataMap> programsDataArray = dataMapItem.getDataMap().getDataMapArrayList(
                                "/last/programs/info/data/map");
                        TransactionsData.saveDataReceived(trainingsDataArray, programsDataArray);
                        continue;
                    case "/result/water/sync/complete":
                        WaterDrank waterDrank = new WaterDrank();
                        DataMap drinkWaterDataMap = dataMapItem.getDataMap().getDataMap("/drink/water/info");
                        waterDrank.load(drinkWaterDataMap);
                        DailyData.updateWaterDrank(waterDrank);
                        DailyData.deleteOlder();
                        continue;
                    case "/result/user/preference/sync":
                        UserPreferenceInformation userPreferenceInfo = new UserPreferenceInformation();
                        DataMap userPreferenceDataMap = dataMapItem.getDataMap().getDataMap("/user/preference/info");
                        userPreferenceInfo.load(userPreferenceDataMap);
                        new SyncPreferencesTask().execute(userPreferenceInfo);
                        continue;
                }
            }
        }

        dataEvents.release();
    }

    /**
     * Receives messages from DataApi when a node (phone) sends any message to the node where the
     * service is running (watch).
     * In this method, the watch receives the requests/events from the phone.
     *
     * @param messageEvent The message event wrapped in this DataEvent.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        switch (messageEvent.getPath()) {
            case "/vivo/chip/information/":
                boolean chipExist = (boolean) readDataFromMessage(messageEvent.getData());
                Intent receivedIntent = new Intent("chip.information");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(receivedIntent);

                ApplicationData.setHasVivoChipInserted(chipExist);
                if (!chipExist) {
                    SharedPreferencesHelper.savePreferences("drink_water_feature", false);
                    DailyData.deleteAllDrinkWaterInfo();
                }
                break;
            case "/request/delete/training/":
                ArrayList<Long> trainingsId = (ArrayList<Long>) readDataFromMessage(messageEvent.getData());
                for (Long id : trainingsId) {
                    if (id > 0) {
                        TransactionsData.deleteTrainingAndItsDependencies(id);
                    }
                }
                break;
            case "/result/steps/sync/complete":
                StepsPerMinuteData.deleteOlder(0);
                break;
            case "/program/goal/completion/status":
                float goalStatus = (float) readDataFromMessage(messageEvent.getData());
                Intent receivedGoalStatusIntent = new
                        Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_PROGRAM_GOAL_STATUS");
                receivedGoalStatusIntent.putExtra("program.goal.status", goalStatus);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(receivedGoalStatusIntent);
                break;
            case "/phone/gps/disabled":
            case "/phone/gps/waiting/location":
            case "/phone/gps/signal/found":
            case "/phone/gps/permission/not/granted":
            case "/result/training/end/":
                Intent locationStatusIntent = new Intent(messageEvent.getPath());
                LocalBroadcastManager.getInstance(this).sendBroadcast(locationStatusIntent);
                break;
        }
    }

    /**
     * Called when a device (phone) has been connected to the device (watch).
     * In this method,
     * a local broadcast announcing the connection is sent using {@link ApplicationData#getAppContext()}.
     *
     * @param node A node representing the peer (phone) that was connected.
     */
    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        if (node.isNearby()) {
            ConnectionApi connection = ApplicationData.getConnectionApi();
            if (connection.exist(ConnectionApi.Target.PHONE)) {
                Intent intent = new Intent("on.peer.connected");
                LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).sendBroadcast(intent);
                // The phone is back: it gets what the watch kept meanwhile and sends its preferences.
                sStepCounterInfoReceiver = new StepCounterInfoReceiver(getApplicationContext());
                new SyncStepsWithPhoneTask().execute();
                new SyncDrinkWaterWithPhoneTask().execute();
                WearableSender.sendAllTrainingsData();
                WearableSender.sendRequestMessageToPhone("/request/user/preference/sync");
            }
        }
    }

    /**
     * Called when a device (phone) has been disconnected from the device (watch).
     * In this method,
     * a local broadcast announcing the disconnection is sent using {@link ApplicationData#getAppContext()}.
     *
     * @param node A node representing the peer (phone) that was disconnected.
     */
    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);

        ConnectionApi connection = ApplicationData.getConnectionApi();
        if (!connection.exist(ConnectionApi.Target.PHONE)) {
            Intent mIntent = new Intent("on.peer.disconnected");
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).sendBroadcast(mIntent);

            boolean isTrainingOn =
                    SharedPreferencesHelper.getBoolean("extension_training_status", false);
            if (isTrainingOn) {
                Intent intent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_DISCONNECTION");
                LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Method to read data received by receiver.
     *
     * @param data Data received from google API.
     * @return The object read from byte array.
     */

    private Object readDataFromMessage(byte[] data) {
        Object object = null;
        if (data != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(byteArrayInputStream);
                object = ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
                Log.d(WalkmateWearableService.class.getSimpleName(), "Exception when trying to read bytes[] received from phone: ", e);
            }
        }
        return object;
    }

    /**
     * Send all updated step information to the local clients through a broadcast.
     *
     * @param dataMapItem   data map item that contains the data.
     * @param dataMapKey    key for data map.
     * @param onDataUpdated intent action of the broadcast.
     * @param messageExtra  message extra to be attached to intentAction.
     */
    private void sendStepInformationToClients(DataMapItem dataMapItem, String dataMapKey, String onDataUpdated, final String messageExtra) {
        if (dataMapItem != null && !TextUtils.isEmpty(dataMapKey) && !TextUtils.isEmpty(onDataUpdated) && !TextUtils.isEmpty(messageExtra)) {
            DataMap dataInfo = dataMapItem.getDataMap().getDataMap(dataMapKey);
            if (dataInfo != null) {
                StepCounterInformation stepCounterInformation = new StepCounterInformation();
                stepCounterInformation.load(dataInfo);
                Intent intent = new Intent(onDataUpdated);
                SharedPreferencesHelper.savePreferences("extension_step_counter_status", stepCounterInformation.isStepCounterOn());
                intent.putExtra(messageExtra, (Parcelable) stepCounterInformation);
                LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Send all updated training information to the local clients through a broadcast.
     *
     * @param dataMapItem   data map item that contains the data.
     * @param dataMapKey    key for data map.
     * @param onDataUpdated intent action of the broadcast.
     * @param messageExtra  message extra to be attached to intentAction.
     */
    private void sendTrainingInformationToClients(DataMapItem dataMapItem, String dataMapKey, String onDataUpdated, final String messageExtra) {
        if (dataMapItem != null && !TextUtils.isEmpty(dataMapKey) && !TextUtils.isEmpty(onDataUpdated) && !TextUtils.isEmpty(messageExtra)) {
            DataMap dataInfo = dataMapItem.getDataMap().getDataMap(dataMapKey);
            if (dataInfo != null) {
                TrainingInformation trainingInformation = new TrainingInformation();
                trainingInformation.load(dataInfo);
                if (trainingInformation.getStatus() != 0 && trainingInformation.getStatus() != 3) {
                    SharedPreferencesHelper.savePreferences("extension_training_status", true);
                } else {
                    SharedPreferencesHelper.savePreferences("extension_training_status", false);
                }
                Intent intent = new Intent(onDataUpdated);
                intent.putExtra(messageExtra, trainingInformation);
                LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).sendBroadcast(intent);
            }
        }
    }

}
