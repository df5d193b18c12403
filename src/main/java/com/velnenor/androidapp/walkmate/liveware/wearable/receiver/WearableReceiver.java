/*
 * Turns batches of records sent by the watch into phone model objects and hands each batch to a
 * sync task. onReceive ignores every action except the wearable service's message action. It then
 * picks a branch by the data item's URI path, and any other path is dropped. Each branch decodes
 * the raw item bytes into a DataMap and reads the nested maps stored under a fixed key. It builds
 * one model object per map with load, then executes the matching task with the whole array.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.velnenor.androidapp.walkmate.liveware.wearable.service.WalkmateWearableService;
import com.velnenor.androidapp.walkmate.liveware.wearable.task.SyncDrinkWaterWithPhoneTask;
import com.velnenor.androidapp.walkmate.liveware.wearable.task.SyncStepsWithPhoneTask;
import com.velnenor.androidapp.walkmate.model.StepsPerMinute;
import com.velnenor.androidapp.walkmate.model.WaterDrank;

import java.util.ArrayList;

/**
 * Broadcast receiver to be notified when the watch sends some information.
 */
public class WearableReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Calling equalsIgnoreCase on the constant means a null action simply fails the test
        // instead of throwing.
        if (WalkmateWearableService.ACTION_MESSAGE_FROM_WEAR.equalsIgnoreCase(action)) {
            final String uriPath = intent.getStringExtra(WalkmateWearableService.URI_PATH);

            if ("/request/sync/steps/per/minute".equalsIgnoreCase(uriPath)) {
                final byte[] data = intent.getByteArrayExtra(WalkmateWearableService.DATAITEM_DATA_BYTEARRAY);
                ArrayList<DataMap> dataMapArray =
                        DataMap.fromByteArray(data).getDataMapArrayList("/steps/per/minute/arraylist");
                // The array is sized to the list, so index i of the array always mirrors map i of
                // the list.
                StepsPerMinute[] stepsPerMinutesArray = new StepsPerMinute[dataMapArray.size()];
                for (int i = 0; i < stepsPerMinutesArray.length; i++) {
                    // it is necessary, otherwise it will duplicate this steps per minute
                    stepsPerMinutesArray[i] = new StepsPerMinute(StepsPerMinute.Source.WEARABLE);
                    stepsPerMinutesArray[i].load(dataMapArray.get(i));
                }
                // The whole batch goes to the task in a single execute call as its varargs
                // argument.
                new SyncStepsWithPhoneTask().execute(stepsPerMinutesArray);
            }else if("/request/sync/drink/water".equalsIgnoreCase(uriPath)){
                final byte[] data = intent.getByteArrayExtra(WalkmateWearableService.DATAITEM_DATA_BYTEARRAY);
                ArrayList<DataMap> dataMapArray =
                        DataMap.fromByteArray(data).getDataMapArrayList("/drink/water/arraylist");
                // Water records follow the same pattern as steps, but use the no-argument
                // constructor before load fills them.
                WaterDrank[] waterDrank = new WaterDrank[dataMapArray.size()];
                for (int i = 0; i < waterDrank.length; i++) {
                    waterDrank[i] = new WaterDrank();
                    waterDrank[i].load(dataMapArray.get(i));
                }

                new SyncDrinkWaterWithPhoneTask().execute(waterDrank);
            }
        }
    }
}
