/*
 * Feeds the phone's wearable listener service with the data items and messages a watch sends, then
 * checks what the phone stored or broadcast. Each test builds a new, created service instance and
 * calls onDataChanged, onMessageReceived or onPeerDisconnected on it directly. Some of the phone's
 * work finishes later on other threads or through broadcasts, so the tests poll with await or
 * collect broadcasts with listen. The database is closed before and after each test, so no test
 * sees rows left by another.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataMap;
import com.velnenor.androidapp.walkmate.WearableEvents;
import com.velnenor.androidapp.walkmate.model.GhostTraining;
import com.velnenor.androidapp.walkmate.model.StepsPerMinute;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.GhostRelationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The phone end of the link: what the watch sends, handed to its listener. */
@RunWith(RobolectricTestRunner.class)
public class WalkmateWearableServiceTest {

    @Before
    @After
    public void closeDatabase() throws Exception {
        FreshDatabase.close();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 10 ms apart (about five seconds), and runs the main looper each
        // time so work posted there can finish. The final assertion fails if the condition still
        // does not hold.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private static WalkmateWearableService phone() {
        // Only onCreate runs, with no start command; the tests then call its listener methods
        // directly.
        return Robolectric.buildService(WalkmateWearableService.class).create().get();
    }

    /**
     * Returns a list that fills as matching broadcasts arrive. A local receiver hears only
     * LocalBroadcastManager sends, and a global one only context broadcasts.
     */
    private static List<Intent> listen(Context context, boolean local, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        if (local) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } else {
            // The receiver is never unregistered, so it keeps collecting until the application is
            // torn down after the test.
            context.registerReceiver(receiver, filter);
        }
        return received;
    }

    @Test
    public void theWatchMinuteStepsBecomeTheDaysStepsAndTheSyncIsConfirmed() throws Exception {
        Context app = ApplicationData.getAppContext();
        final List<Intent> done = listen(app, false, "com.velnenor.androidapp.walkmate.action.NOTIFY_STEPS_SYNC_COMPLETE");
        // the watch's SyncStepsWithPhoneTask: its minutes under /steps/per/minute/arraylist; a
        // first sync of a single minute, which alone starts the day, then three more minutes
        long now = System.currentTimeMillis();
        int[][] syncs = {{30}, {40, 50, 60}};
        int[] daySteps = {30, 180};
        for (int s = 0; s < syncs.length; s++) {
            ArrayList<DataMap> minutes = new ArrayList<>();
            for (int i = 0; i < syncs[s].length; i++) {
                StepsPerMinute minute = new StepsPerMinute(StepsPerMinute.Source.WEARABLE);
                // Each minute is stamped a whole number of minutes before now. The first sync is 4
                // minutes ago. The second sync is 3, 2 and 1 minutes ago, so no two minutes share
                // a time.
                minute.set(syncs[s][i], now - (4 - s - i) * 60000L);
                minutes.add(minute.export());
            }
            DataMap item = new DataMap();
            item.putDataMapArrayList("/steps/per/minute/arraylist", minutes);
            // Clearing the list makes the wait below see only this sync's confirmation, not the
            // one from the previous round.
            done.clear();
            phone().onDataChanged(WearableEvents.dataChanged("/request/sync/steps/per/minute", item));
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !done.isEmpty();
                }
            });
            // The day's total counts both syncs: 30 after the first, then 30 + 40 + 50 + 60 = 180.
            assertEquals(daySteps[s], DailyData.getStepsForToday());
        }
    }

    @Test
    public void theWatchTrainingsAndTheirGhostRelationAreMerged() throws Exception {
        // the watch's WearableSender.sendAllTrainingsData: two trainings under its own ids, one the other's ghost
        ArrayList<DataMap> trainings = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Training training = new Training();
            // The watch's ids 501 and 502 are its own; the phone may store the trainings under
            // other ids, so the relation must be followed through the merge.
            training.setTrainingId(501 + i);
            training.setTrainingLabel("watch walk " + i);
            training.setTrainingDate(1500000000000L + i * 3600000L);
            training.setStartTime(1500000000000L + i * 3600000L);
            training.setTotalDistance(1000 + i);
            trainings.add(training.export());
        }
        GhostTraining relation = new GhostTraining();
        // The training with watch id 502 has the training with watch id 501 as its ghost.
        relation.setTrainingID(502);
        relation.setGhostTrainingFk(501);
        ArrayList<DataMap> relations = new ArrayList<>();
        relations.add(relation.export());
        DataMap item = new DataMap();
        item.putDataMapArrayList("/all/trainings/info/data/map", trainings);
        item.putDataMapArrayList("/all/ghost/relations/info/data/map", relations);
        phone().onDataChanged(WearableEvents.dataChanged("/result/all/trainings/uri", item));

        List<Training> stored = TrainingData.selectAll();
        assertEquals(2, stored.size());
        long first = -1;
        long second = -1;
        // The stored ids are found by label, since the phone's ids need not equal the watch's.
        for (Training training : stored) {
            if ("watch walk 0".equals(training.getTrainingLabel())) {
                first = training.getTrainingId();
            } else {
                second = training.getTrainingId();
            }
        }
        assertEquals(1, GhostRelationData.getTrainingsByGhostId(first).size());
        // The ghost relation now points from the phone id of "watch walk 0" to the phone id of
        // "watch walk 1", translated from the watch's 501 and 502.
        assertEquals(second, (long) GhostRelationData.getTrainingsByGhostId(first).get(0));

        // the same trainings again are not stored twice
        phone().onDataChanged(WearableEvents.dataChanged("/result/all/trainings/uri", item));
        assertEquals(2, TrainingData.selectAll().size());
    }

    @Test
    public void theWatchWaterIsAddedToTheDay() throws Exception {
        // 250 are already recorded for today, so adding the watch's 500 must give 750.
        DailyData.updateWaterDrank(DateTimeUtils.getMillisToday(), 250);
        // the watch's SyncDrinkWaterWithPhoneTask: what it drank while unpaired
        WaterDrank watch = new WaterDrank(DateTimeUtils.getMillisToday(), 500, 2000, 0);
        watch.setWaterDrankUnpaired(500);
        ArrayList<DataMap> water = new ArrayList<>();
        water.add(watch.export());
        DataMap item = new DataMap();
        item.putDataMapArrayList("/drink/water/arraylist", water);
        phone().onDataChanged(WearableEvents.dataChanged("/request/sync/drink/water", item));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The exact float comparison holds because 250, 500 and 750 are all exactly
                // representable.
                return DailyData.getWaterDrankToday() == 750f;
            }
        });
    }

    @Test
    public void theWatchAsksForGpsAndThePhoneOpensItsTraining() {
        Application app = (Application) ApplicationData.getAppContext();
        phone().onMessageReceived(WearableEvents.message("/enable/location", null));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The started MainActivity carries the flag as an extra, so the activity knows the request
        // came from the watch.
        assertTrue(open.getBooleanExtra("location_requested_by_wear", false));
    }

    @Test
    public void aLostWatchIsAnnounced() throws Exception {
        List<Intent> announced = listen(ApplicationData.getAppContext(), true, "on.peer.disconnected");
        final WalkmateWearableService phone = phone();
        // the Data Layer calls its listeners on a background thread: the capability query blocks
        Thread binder = new Thread(new Runnable() {
            @Override
            public void run() {
                phone.onPeerDisconnected(null);
            }
        });
        binder.start();
        // Waits up to 500 rounds of 10 ms while the thread runs, and runs the main looper each
        // time so the connection results posted there are delivered.
        for (int i = 0; i < 500 && binder.isAlive(); i++) {
            // the connection attempt reports through the main thread
            binder.join(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        // Exactly one announcement is expected on the local broadcast for a single lost peer.
        assertEquals(1, announced.size());
    }
}
