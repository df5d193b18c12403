/*
 * Drives WalkmateWearableService, the watch side of the phone link, by calling its Data Layer
 * callbacks (onDataChanged, onMessageReceived, onPeerDisconnected) with events built by
 * WearableEvents. Each test then checks what the service leaves behind: preferences,
 * notifications, database rows and started activities. Each test builds a new service, static
 * receiver fields are cleared by reflection before it, and the database is closed before and after
 * it, so no state carries over. Some of the service's work finishes later, so the tests idle the
 * main looper or poll with await before they check.
 */
package com.velnenor.androidapp.walkmate.communicator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataMap;
import com.velnenor.androidapp.walkmate.WearableEvents;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.TrainingInformation;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.StepsPerMinute;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.StepsPerMinuteData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.PhoneActionActivity;
import com.velnenor.androidapp.walkmate.view.SectionCompletedActivity;
import com.velnenor.androidapp.walkmate.view.TrainingActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The watch end of the link: what the phone sends, handed to its listener. */
@RunWith(RobolectricTestRunner.class)
public class WalkmateWearableServiceTest {

    /**
     * Runs both before and after each test, so each test opens the database anew and none is left
     * open for the next test class.
     */
    @Before
    @After
    public void closeDatabase() throws Exception {
        FreshDatabase.close();
    }

    /**
     * Polls the condition up to 500 times, 10 ms apart, idling the main looper between polls,
     * which gives about 5 s at most. It then asserts the condition once more, which fails the test
     * if it never became true.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    @Before
    public void freshProcess() throws Exception {
        // the service keeps its notification and steps receivers for the process: each test is a new one
        for (String name : new String[] {"sNotificationController", "sStepCounterInfoReceiver"}) {
            // The two fields are looked up by name, so renaming either one makes every test here
            // fail with NoSuchFieldException.
            java.lang.reflect.Field field = WalkmateWearableService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static WalkmateWearableService watch() {
        // create() runs the service's onCreate before the test calls any of its callbacks.
        return Robolectric.buildService(WalkmateWearableService.class).create().get();
    }

    /** The Data Layer calls its listeners on a background thread: the capability query blocks there. */
    private static void onBinderThread(Runnable call) throws Exception {
        Thread binder = new Thread(call);
        binder.start();
        // Joins in 10 ms slices while idling the main looper, so main-thread work that the
        // background call waits on can run. It gives up after about 5 s even if the thread is
        // still alive.
        for (int i = 0; i < 500 && binder.isAlive(); i++) {
            binder.join(10);
            ShadowLooper.idleMainLooper();
        }
        // One last idle delivers whatever the background thread posted just before it ended.
        ShadowLooper.idleMainLooper();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) ApplicationData.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void thePhoneStepsAreShownAndStoredAndItsConfirmationClearsTheWatchMinutes() throws Exception {
        WalkmateWearableService watch = watch();
        // the phone's answer to /request/steps/status, as its WalkmateWearableService builds it
        StepCounterInformation steps = new StepCounterInformation();
        steps.setSteps(4321);
        steps.setDistance(3000f);
        steps.setWalkingTime(2400f);
        steps.setDailyGoal(8000);
        steps.setStepCounterOn(true);
        // The information is dated today, so the stored value counts as today's steps for
        // DailyData.getStepsForToday.
        steps.setDate(DateTimeUtils.getMillisToday());
        DataMap item = new DataMap();
        item.putDataMap("/step/info/data/map", steps.export());
        // the store keeps at most one save each 15 s
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // The update is sent after 20 s of looper time, longer than the 15 s window, so this save
        // is not held back.
        watch.onDataChanged(WearableEvents.dataChanged("/result/steps/status", item));
        ShadowLooper.idleMainLooper();
        // The phone's counter state is mirrored into a preference, and the classic steps
        // notification is posted.
        assertTrue(SharedPreferencesHelper.getBoolean("extension_step_counter_status", false));
        assertNotNull(shadowOf(notifications()).getNotification(Constants.NOTIFICATION_CLASSIC));
        // The daily store is written later, so the test polls until it reaches 4321 steps instead
        // of reading it once.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DailyData.getStepsForToday() == 4321;
            }
        });

        // the watch's own minutes, sent to the phone, are dropped when it confirms
        StepsPerMinute minute = new StepsPerMinute(StepsPerMinute.Source.WEARABLE);
        // This is a minute of 55 steps from two minutes ago, saved as coming from the wearable.
        minute.set(55, System.currentTimeMillis() - 120000L);
        minute.save();
        // The sync-complete message carries no payload, and its arrival alone removes every stored
        // minute.
        watch.onMessageReceived(WearableEvents.message("/result/steps/sync/complete", null));
        assertEquals(0, StepsPerMinuteData.selectAll().size());
    }

    @Test
    public void thePhoneTrainingsAndProgramsReplaceTheWatchOnes() {
        // A training saved on the watch alone before the phone's data arrives; it has to be gone
        // afterwards.
        Training old = new Training();
        old.setTrainingLabel("watch only");
        old.setTrainingDate(1400000000000L);
        TrainingData.saveTraining(old);
        // the phone's answer to the watch's trainings (WearableSender.sendLastAvailableData)
        Program program = new Program();
        program.setId(77);
        program.setName("phone program");
        // The program has one section, so the stored program is expected to have exactly one
        // section row.
        program.addSection(new ProgramSection(500f));
        Training training = new Training();
        training.setTrainingId(12);
        training.setTrainingLabel("phone walk");
        training.setTrainingDate(1500000000000L);
        // Links the training to program 77, the id the program is exported with.
        training.setTrainingProgramId(77);
        DataMap item = new DataMap();
        item.putDataMapArrayList("/last/trainings/info/data/map", new ArrayList<>(Arrays.asList(training.export())));
        item.putDataMapArrayList("/last/programs/info/data/map", new ArrayList<>(Arrays.asList(program.export())));
        WalkmateWearableService watch = watch();
        watch.onDataChanged(WearableEvents.dataChanged("/result/last/data/status/uri", item));

        ArrayList<Training> trainings = TrainingData.selectAll();
        // Only the phone's training remains, because the watch-only one was replaced rather than
        // kept beside it.
        assertEquals(1, trainings.size());
        assertEquals("phone walk", trainings.get(0).getTrainingLabel());
        // The program is found through the training's stored program id, which checks that the
        // link survived the import.
        Program stored = ProgramData.select(trainings.get(0).getProgramId());
        assertEquals("phone program", stored.getName());
        assertEquals(1, ProgramData.selectSectionByProgramId(stored.getId()).size());

        // the phone merged them: it asks the watch to delete its copies
        watch.onMessageReceived(WearableEvents.message("/request/delete/training/",
                new ArrayList<>(Arrays.asList(trainings.get(0).getTrainingId()))));
        // The delete message carries a list of training ids, and deleting the only one leaves the
        // table empty.
        assertEquals(0, TrainingData.selectAll().size());
    }

    @Test
    public void aPhoneTrainingIsMirroredWithItsSectionsGpsRequestsEndAndDisconnection() throws Exception {
        Application app = (Application) ApplicationData.getAppContext();
        WalkmateWearableService watch = watch();
        // Announces the phone as connected before any training data arrives.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("on.peer.connected"));
        // the phone's training, as its WearableSender.sendTrainingDataWatch sends it
        TrainingInformation running = new TrainingInformation();
        running.setStatus(1);
        running.setDistance(420f);
        running.setWalkingTime(300000L);
        running.setBurnedCalories("21");
        running.setSectionQuantity(1);
        DataMap item = new DataMap();
        item.putDataMap("/step/info/data/map", running.export());
        watch.onDataChanged(WearableEvents.dataChanged("/result/training/status", item));
        ShadowLooper.idleMainLooper();
        // The running training from the phone turns the extension_training_status preference on.
        assertTrue(SharedPreferencesHelper.getBoolean("extension_training_status", false));
        // the phone's training is only shown on the watch: no pause/resume/lap, just the view action
        android.app.Notification.Action[] actions = shadowOf(notifications()).getNotification(Constants.NOTIFICATION_TRAINING).actions;
        assertEquals(1, actions.length);
        assertEquals(TrainingActivity.class.getName(),
                shadowOf(actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

        // Opens the training screen so the later messages have a screen to update and start
        // activities from.
        TrainingActivity screen = Robolectric.buildActivity(TrainingActivity.class).setup().visible().get();
        // Sends the same status again, now with the screen open. The 3 s of looper time lets the
        // screen give its pager an adapter.
        watch.onDataChanged(WearableEvents.dataChanged("/result/training/status", item));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(((android.support.wearable.view.GridViewPager) screen.findViewById(
                com.velnenor.androidapp.walkmate.R.id.activity_pager)).getAdapter());

        // A goal completion of 100 makes the screen start SectionCompletedActivity with
        // section_status set to true.
        watch.onMessageReceived(WearableEvents.message("/program/goal/completion/status", 100f));
        ShadowLooper.idleMainLooper();
        Intent section = shadowOf(screen).getNextStartedActivity();
        assertEquals(SectionCompletedActivity.class.getName(), section.getComponent().getClassName());
        assertTrue(section.getBooleanExtra("section_status", false));

        // The phone reporting no GPS permission makes the screen start PhoneActionActivity with
        // the phone.gps.disabled action.
        watch.onMessageReceived(WearableEvents.message("/phone/gps/permission/not/granted", null));
        ShadowLooper.idleMainLooper();
        Intent gps = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhoneActionActivity.class.getName(), gps.getComponent().getClassName());
        assertEquals("phone.gps.disabled", gps.getStringExtra("phone.action.activity"));

        // The phone goes away while its training runs
        final WalkmateWearableService service = watch;
        // Called off the main thread, as the Data Layer would call it. Afterwards a notification
        // with id 647024531 is expected to be posted.
        onBinderThread(new Runnable() {
            @Override
            public void run() {
                service.onPeerDisconnected(null);
            }
        });
        assertNotNull(shadowOf(notifications()).getNotification(647024531));

        // The end message makes the open training screen finish.
        watch.onMessageReceived(WearableEvents.message("/result/training/end/", null));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePhoneWaterReplacesTheDay() {
        // the phone's answer to the watch's water (SyncDrinkWaterWithPhoneTask on the phone)
        WaterDrank today = new WaterDrank(DateTimeUtils.getMillisToday(), 1250f, 2000, 0);
        DataMap item = new DataMap();
        item.putDataMap("/drink/water/info", today.export());
        // No looper idle follows this call, so today's water amount is replaced during the call
        // itself.
        watch().onDataChanged(WearableEvents.dataChanged("/result/water/sync/complete", item));
        assertEquals(1250f, DailyData.getWaterDrankToday(), 0f);
    }
}
