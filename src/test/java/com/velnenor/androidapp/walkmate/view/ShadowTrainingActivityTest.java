/*
 * Drives a ghost race end to end. It stores an indoor training that has no program, dismisses the
 * initial screen's guide and taps the only listed past training. It then checks that a GHOST-type
 * service start carries that training's id and a program equal to the one now recorded on it. The
 * started intent is fed to a Robolectric-built IndoorTrainingService whose binder is registered
 * before the race screen opens, so the screen binds to that instance. Step readings are injected
 * straight into the service, stop is pressed, and the surrender dialog's result is delivered by
 * hand before the final dialog is checked.
 */
package com.velnenor.androidapp.walkmate.view;

import static com.velnenor.androidapp.walkmate.view.StepCounterBaseActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.wearable.view.WearableListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** A race against a past training on the watch. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ShadowTrainingActivityTest {

    /**
     * Set as soon as a test builds its service so the before/after hook can destroy it; null when
     * the current test has started none.
     */
    private ServiceController<IndoorTrainingService> mService;

    @Before
    @After
    public void closeDatabase() throws Exception {
        if (mService != null) {
            // a training service left running would be bound by the next test's screen
            mService.destroy();
            // Cleared so the next run of this hook, after this test or before the next one, does
            // not destroy the same controller a second time.
            mService = null;
        }
        FreshDatabase.close();
    }

    @Test
    public void aPastTrainingBecomesAProgramAndItsGhostIsRacedAndLost() throws Exception {
        final Application app = (Application) ApplicationData.getAppContext();
        // The step counter is added to the shadow SensorManager before any screen or service is
        // built, so it is present when they look for sensors; its readings are fed by hand later.
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        // a past indoor training without a program: 800 m in 10 minutes
        Training past = new Training();
        past.setTrainingLabel("last week");
        // Date and start time share one epoch-millisecond value.
        past.setTrainingDate(1500000000000L);
        past.setStartTime(1500000000000L);
        // 600000 ms is the 10 minutes; the two 300000 ms sections below add up to it, each
        // covering 400 m of the 800 m total.
        past.setTrainingDuration(600000L);
        past.setTotalDistance(800f);
        // -1 leaves the training without a program; after the ghost start the stored training is
        // expected to carry the new program's id.
        past.setTrainingProgramId(-1);
        past.addSection(new Training.Section(300000L, 400f, 0, 0, 1));
        past.addSection(new Training.Section(300000L, 400f, 0, 0, 2));
        // saveTraining returns the new row's id, and the sections are saved under that id only
        // after it exists.
        final long pastId = TrainingData.saveTraining(past);
        TrainingData.saveSections(past.getTrainingSections(), pastId);

        // setup() runs create, start and resume; visible() attaches the window so clicks and
        // layout act as on a real screen.
        final ShadowInitialActivity start = Robolectric.buildActivity(ShadowInitialActivity.class).setup().visible().get();
        // first use: the guide's second page ends it, and the list of past trainings follows
        ShadowLooper.idleMainLooper();
        InitialActivityTest.screenshot(start, "watch-ghost-guide.png");
        start.findViewById(R.id.pager_action_button).performClick();
        // Default true means a missing key also fails this check, so the click must have written
        // false.
        assertTrue(!SharedPreferencesHelper.getBoolean("show_setup_guide", true));
        // The list fills from background work, so await polls until it exists and holds exactly
        // the one saved training.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WearableListView list = (WearableListView) start.findViewById(R.id.wearable_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
            }
        });
        TrainingActivityTest.tap((WearableListView) start.findViewById(R.id.wearable_list), 0);
        // it is first turned into a program, then the ghost training starts
        final Intent[] started = new Intent[1];
        // A one-element array lets the anonymous Callable keep the first hit:
        // getNextStartedService removes the intent it returns, so asking again after a hit would
        // miss it, and await calls the condition once more after the loop.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (started[0] == null) {
                    started[0] = shadowOf(app).getNextStartedService();
                }
                return started[0] != null;
            }
        });
        // The type must be GHOST and the ghost id the saved training's; the -1 default makes a
        // missing extra fail.
        assertEquals(BaseTrainingService.TrainingType.GHOST, started[0].getSerializableExtra("training_type_define"));
        assertEquals(pastId, started[0].getLongExtra("ghost_training", -1));
        Program program = (Program) started[0].getSerializableExtra("training_program");
        // The program sent with the start must equal the one now stored on the past training,
        // showing the conversion happened before the start.
        assertEquals(TrainingData.select(pastId).getProgramId(), program.getId());
        Intent open = shadowOf(start).getNextStartedActivity();
        assertEquals(ShadowTrainingActivity.class.getName(), open.getComponent().getClassName());

        // Stored in mService at once so the hook destroys the service even if an assertion below
        // fails.
        ServiceController<IndoorTrainingService> controller = mService = Robolectric.buildService(IndoorTrainingService.class, started[0]);
        final IndoorTrainingService service = controller.get();
        // Registering the binder before the race screen is built makes its bindService for
        // IndoorTrainingService connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IndoorTrainingService.class), service.onBind(null));
        // startCommand(0, 1) passes flags 0 and start id 1, delivering the started intent to the
        // service after create.
        controller.create().startCommand(0, 1);
        final ShadowTrainingActivity race = Robolectric.buildActivity(ShadowTrainingActivity.class, open).setup().visible().get();
        // Polled through await, which sleeps and drains the main looper between tries, until the
        // service reports its ghost.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.hasGhostTraining();
            }
        });

        // play, through the countdown; 40 steps in five seconds, then stop: the ghost was further
        race.findViewById(R.id.shadow_play_pause).performClick();
        // The play click opens the countdown; building it from that intent and advancing five
        // seconds lets it run out, after which the chronometer status must be 1.
        Robolectric.buildActivity(CountdownActivity.class, shadowOf(race).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, service.getChronometerStatus());
        // The first reading is the base and each later one adds 20: 100, 120, 140 gives the 40
        // steps.
        for (float total : new float[] {100, 120, 140}) {
            service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                    .setValues(new float[] {total}).build());
        }
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        race.findViewById(R.id.shadow_stop).performClick();
        ShadowLooper.idleMainLooper();
        // the watch asks whether to give up against the ghost; yes, and the result is shown
        org.robolectric.shadows.ShadowActivity.IntentForResult surrender = shadowOf(race).getNextStartedActivityForResult();
        assertEquals(ConfirmationTrainingDialog.class.getName(), surrender.intent.getComponent().getClassName());
        assertEquals(999, surrender.requestCode);
        shadowOf(race).receiveResult(surrender.intent, 1003, new Intent());
        Intent result = shadowOf(race).getNextStartedActivity();
        assertEquals(ConfirmationTrainingScrollDialog.class.getName(), result.getComponent().getClassName());
        // The scroll dialog's extra carries save.training.lose, the outcome expected when the
        // ghost was further.
        assertEquals("save.training.lose", result.getStringExtra("confirmation.training.dialog"));
    }
}
