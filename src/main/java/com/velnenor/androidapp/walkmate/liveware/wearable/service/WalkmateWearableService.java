/*
 * Links the phone app to the watch through the Wearable Data Layer: data item changes and messages
 * arrive here, and replies leave through WearableSender. Every changed data item is rebroadcast
 * inside the app with its path and raw bytes, so a receiver can sync steps and water. The training
 * results path is also handled in place: trainings are saved to the phone database, ghost
 * relations are remapped to phone ids, the watch is asked to delete what it sent, and fresh
 * trainings and programs are pushed back. Messages map fixed paths to actions such as opening
 * screens, toggling the pedometer or sending today's step summary. mIsSyncing stops a training
 * data request from triggering a send while a results batch is being processed.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.GhostRelation;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.liveware.wearable.task.SyncPreferencesWithWearTask;
import com.velnenor.androidapp.walkmate.liveware.wearable.utils.ConnectionApi;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.GhostRelationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.LocationHelper;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterInfoFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Class responsible to receive the watch data and send to some place to treat this information.
 */
public class WalkmateWearableService extends WearableListenerService {

    /**
     * Indicate that some information from watch has been received on listener.
     */
    public static final String ACTION_MESSAGE_FROM_WEAR = "com.velnenor.androidapp.walkmate.action.ACTION_MESSAGE_FROM_WEAR";

    /**
     * Key to the field that put the uri path information.
     */
    public static final String URI_PATH = "uri_path";
    /**
     * Key to the field that put the dataitem information.
     */
    public static final String DATAITEM_DATA_BYTEARRAY = "data_item_data";

    /**
     * Flag to indicate that are getting the trainings from wear yet.
     */
    private boolean mIsSyncing = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        // Freezing copies each event into a list that stays usable after the buffer is released at
        // the end of the method.
        ArrayList<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        for (DataEvent dataEvent : events) {

            // Only changed items are handled; deletion events are ignored.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = dataEvent.getDataItem();
                // Every changed item is broadcast whatever its path, and setPackage limits
                // delivery to receivers in this app. The receiving side decides by path whether to
                // act.
                Intent intent = new Intent(ACTION_MESSAGE_FROM_WEAR);
                intent.setPackage(getPackageName());
                intent.putExtra(URI_PATH, dataItem.getUri().getPath());
                intent.putExtra(DATAITEM_DATA_BYTEARRAY, dataItem.getData());
                getApplicationContext().sendBroadcast(intent);

                if (dataItem.getUri() != null) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    String path = dataItem.getUri().getPath();
                    // The training results path is handled here in addition to the broadcast
                    // above; other paths only get the broadcast.
                    switch (path) {
                        case "/result/all/trainings/uri":
                             // Both lists come from the same DataMap and are null when their key
                             // is absent, which processWearableTrainings accepts for either one.
                             ArrayList<DataMap> dataTrainingArray = dataMapItem
                                    .getDataMap().getDataMapArrayList("/all/trainings/info/data/map");
                            ArrayList<DataMap> dataGhostRelationArray = dataMapItem
                                    .getDataMap().getDataMapArrayList("/all/ghost/relations/info/data/map");
                            processWearableTrainings(dataTrainingArray, dataGhostRelationArray);
                            break;
                    }
                }
            }
        }
        // The buffer is released only after the loop, because the frozen copies are what the loop
        // used.
        dataEvents.release();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        String path = messageEvent.getPath();
        // Paths are matched exactly and case-sensitively; an unknown path falls to default and
        // does nothing.
        switch (path) {
            case "/request/open/walkmate/on/phone":
                this.startActivity(getLaunchApplicationIntent());
                break;
            case "/request/open/drink/water/on/phone":
                openDrinkWaterScreen();
                break;
            case "/request/steps/status":
                updateWearable();
                break;
            // The watch sends one path and the phone flips the pedometer to the opposite state.
            case "/request/steps/onoff/":
                if (PedometerService.isStandardRunning()) {
                    PedometerService.stopService();
                } else {
                    PedometerService.startService(ApplicationData.getAppContext());
                }
                break;
            case "/enable/location":
                openTrainingScreen("location_requested_by_wear");
                break;
            // Cancellation goes out as two global broadcasts, one with a named action and one
            // using the path itself as the action. Location updates are then stopped.
            case "/cancel/search/location":
                Intent it = new Intent("com.velnenor.androidapp.walkmate.action.CANCEL_REQUEST_LOCATION_BY_WATCH");
                sendBroadcast(it);
                sendBroadcast(new Intent("/cancel/search/location"));
                LocationHelper.getInstance().stopLocationHelper();
                break;
            case "/request/training/data":
                // This request is ignored while processWearableTrainings runs, since that method
                // ends by sending the same data itself.
                if(!mIsSyncing) {
                    sendNeededDataToWearable();
                }
                break;
            case "/request/user/preference/sync":
                new SyncPreferencesWithWearTask().execute();
                break;
            default:
                break;
        }
    }

    /**
     * Do this when a wearable in the connection is connected.
     * @param node the node that represent the device connected.
     */
    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        // A node that is not nearby triggers nothing. Otherwise, the connect notice is sent only
        // when ConnectionApi reports a wear target, and the watch then receives the result of
        // NetworkUtils.isVivoSimCard on its path.
        if(node.isNearby()) {
            ConnectionApi api = ApplicationData.getConnectionApi();
            if(api.exist(ConnectionApi.Target.WEAR)) {
                Intent intent = new Intent("on.peer.connected");
                LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).sendBroadcast(intent);
                WearableSender.sendMessageWithData("/vivo/chip/information/", NetworkUtils.isVivoSimCard());
            }
        }
    }

    /**
     * Do this when a wearable in the connection is disconnected.
     * @param node the node that represent the device disconnected.
     */
    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
        ConnectionApi api = ApplicationData.getConnectionApi();
        // The disconnect notice is sent only when ConnectionApi no longer reports a wear target.
        if(!api.exist(ConnectionApi.Target.WEAR)) {
            Intent intent = new Intent("on.peer.disconnected");
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * Update the steps information on the wearable.
     */
    private void updateWearable() {
        // The database reads and the send both run in doInBackground, off the thread that
        // delivered the message.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int walkingTimeMillis = DailyData.getWalkingTimeForToday();
                int totalSteps = DailyData.getStepsForToday();
                float distanceMeters = DailyData.getWalkedDistanceForToday();

                StepCounterInformation stepInfo = new StepCounterInformation();
                stepInfo.setSteps(totalSteps);
                // Calories are derived from today's walked distance, while the CO2 value is
                // derived from today's step count.
                String burnedCaloriesString = CalculateData.getCaloriesBurnedString(distanceMeters, Locale.getDefault(), false, false);
                stepInfo.setBurnedCalories(burnedCaloriesString);
                String co2Value = CalculateData.getCO2(totalSteps, true);
                stepInfo.setCO2Saved(co2Value);
                stepInfo.setDistance(distanceMeters);
                stepInfo.setDailyGoal(ApplicationData.getPreferences().getDailyGoalValue());
                // The pedometer flag lets the watch show the toggle state that the onoff message
                // flips.
                stepInfo.setStepCounterOn(PedometerService.isStandardRunning());
                stepInfo.setDate(DateTimeUtils.getMillisToday());
                stepInfo.setWalkingTime(walkingTimeMillis);

                WearableSender.sendStepsDataToWatch(stepInfo);
                return null;
            }
        }.execute();
    }

    /**
     * Process a list of trainings received and create a training in phone.
     * @param dataTrainingArray the array with training information.
     * @param dataGhostRelationArray the array with ghost relation information.
     */
    private void processWearableTrainings(ArrayList<DataMap> dataTrainingArray, ArrayList<DataMap> dataGhostRelationArray) {
        // The flag stays set for the whole batch so that a training data request arriving
        // meanwhile does not send data. It is cleared at the end of this method.
        mIsSyncing = true;
        List<Long> wearableIdsToRemove = new ArrayList<>();
        List<GhostRelation> wearableRelations = new ArrayList<>();
        // This maps each watch training id to its phone id, and ghost relations are rewritten
        // through it.
        HashMap<Long, Long> relationIds = new HashMap<>();

        if(dataGhostRelationArray != null){
            // Creating the wearable relations
            for(DataMap dataMap: dataGhostRelationArray){
                GhostRelation relation = new GhostRelation();
                relation.load(dataMap);
                wearableRelations.add(relation);
            }
        }

        if (dataTrainingArray != null) {
            for (DataMap dataMap : dataTrainingArray) {
                Training training = new Training();
                training.load(dataMap);

                // A hit means the training id carried in the map already exists on the phone, so
                // it is not saved again.
                Training retrievedTraining = TrainingData.getTrainingById(training.getTrainingId(), false);
                //if the training id sent by watch don't exist means that is a new training
                if (retrievedTraining == null) {
                    // Check if has a training on the same timestamp
                    boolean hasSameTime = TrainingData.hasTrainingOnTheSameTime(training.getTrainingDate());

                    // A new training whose date matches an existing one is not saved and gets no
                    // entry in relationIds, so any ghost relation that refers to it is dropped.
                    // Its watch id is still queued for deletion below.
                    if (!hasSameTime) {
                        String trainingLabel = training.getTrainingLabel();
                        long sameLabelTrainingId = TrainingData.getTrainingIdByName(trainingLabel);
                        // On a label clash the suffix is always the number 1, formatted for the
                        // default locale. For example, "Walk" becomes "Walk (1)". The clash is
                        // checked only once, so the new label is not tested again.
                        if (sameLabelTrainingId != -1) {
                            NumberFormat numberFormat = NumberFormat.getInstance();
                            String formatedNumber = numberFormat.format(1);
                            trainingLabel = trainingLabel + " (" + formatedNumber + ")";
                            training.setTrainingLabel(trainingLabel);
                        }

                        long trainingSavedId = TrainingData.saveTraining(training);
                        // A result of -1 means the save failed: no sections are stored and no
                        // relation entry is made.
                        if (trainingSavedId != -1) {
                            TrainingData.saveSections(training.getTrainingSections(), trainingSavedId);
                            relationIds.put(training.getWearableId(), trainingSavedId);
                        }
                    }
                } else {
                    // put on the list the wearable id (trainingId on watch) and the ids on phone
                    relationIds.put(training.getWearableId(), training.getTrainingId());
                }
                // put on the list the wearable id (trainingId on watch) that will be removed
                wearableIdsToRemove.add(training.getWearableId());
            }
            // One delete request is sent for the whole batch, and only when the watch sent a
            // training list.
            requestToWearableDeleteTraining(wearableIdsToRemove);
        }

        // Relations are still processed when the training list is null, but with an empty id map
        // updateGhostRelation does nothing.
        updateGhostRelation(wearableRelations, relationIds);
        sendNeededDataToWearable();
        mIsSyncing = false;
    }

    /**
     * Send the last available data to the watch.
     */
    private void sendNeededDataToWearable() {
        // LinkedHashSet drops programs that appear more than once, judged by Program's equals and
        // hashCode.
        Set<Program> programSet = new LinkedHashSet<>();
        ArrayList<Training> trainings = TrainingData.selectTrainingsForWearable();
        if(trainings != null){
            for(Training training : trainings){
                Program program = ProgramData.select(training.getProgramId());
                if(program != null){
                    programSet.add(program);
                }
            }
        }

        // The last ten programs are merged in. The sort by Program.ID_COMPARATOR then decides the
        // order the watch receives, not the insertion order.
        programSet.addAll(ProgramData.selectLastTen());
        ArrayList<Program> programs = new ArrayList<>(programSet);
        Collections.sort(programs, Program.ID_COMPARATOR);

        // The trainings list is passed as returned by the query, even when it is null.
        WearableSender.sendLastAvailableData(trainings, programs);
    }

    /**
     * Update the ghost relation on phone database.
     * @param relations the relations list.
     * @param controlIds the control id from the phone.
     */
    private void updateGhostRelation(List<GhostRelation> relations, HashMap<Long, Long> controlIds){
        // Nothing is inserted unless there is at least one relation and at least one mapped
        // training.
        if(relations != null && !relations.isEmpty() && controlIds != null && !controlIds.isEmpty()){
            for(GhostRelation relation : relations){
                // A relation is inserted only when both of its ids were mapped in this batch. For
                // example, a watch relation 5→3 with controlIds {5:120, 3:98} is stored as 120→98,
                // and one whose ids are missing is dropped.
                if(controlIds.containsKey(relation.getTrainingID())
                        && controlIds.containsKey(relation.getGhostTrainingFk())){
                    GhostRelationData.insert(controlIds.get(relation.getTrainingID()), controlIds.get(relation.getGhostTrainingFk()));
                }
            }
        }
    }

    /**
     * Notify the wear to delete its trainings.
     * @param trainingIds the trainings ids.
     */
    private void requestToWearableDeleteTraining(List<Long> trainingIds){
        // An empty or null list sends no message.
        if(trainingIds != null && !trainingIds.isEmpty()){
            WearableSender.sendMessageWithData("/request/delete/training/", trainingIds);
        }
    }

    /**
     * Return an intent to the main activity.
     * @return the intent.
     */
    private Intent getLaunchApplicationIntent(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        // SINGLE_TOP reuses MainActivity if it is already on top of the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Open the start training fragment on the mobile phone
     * @param whoRequested for what start training is being requested.
     */
    private void openTrainingScreen(String whoRequested){
        Intent intent = getLaunchApplicationIntent();
        // The caller's string is used as the key of a boolean extra set to true.
        intent.putExtra(whoRequested, true);

        // The pending fragment follows the current training type: the ghost screen for GHOST, and
        // the standard training screen for anything else.
        if(BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.GHOST){
            intent.putExtra("pending_fragment", GhostTrainingFragment.class.getName());
        }else{
            intent.putExtra("pending_fragment", TrainingFragment.class.getName());
        }

        startActivity(intent);
    }

    /**
     * Open the drink water fragment on the mobile phone
     */
    private void openDrinkWaterScreen(){
        Intent intent = getLaunchApplicationIntent();
        intent.setPackage(getPackageName());
        // MainActivity receives the drink water fragment's class name as the pending fragment,
        // with add_drink_water set to false.
        intent.putExtra("pending_fragment", DrinkWaterInfoFragment.class.getName());
        intent.putExtra("add_drink_water", false);
        startActivity(intent);
    }
}
