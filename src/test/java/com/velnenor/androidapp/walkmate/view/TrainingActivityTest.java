/*
 * Exercises the training chooser and an indoor training from start to save. The tap helper lays a
 * WearableListView out at a fixed size, clicks the item at a position and drains the main looper;
 * the other training tests reuse it. The first test checks that choosing a free training starts
 * IndoorTrainingService with type FREE and fills the page grid. The second builds that service
 * from the started intent, registers it for binding, and runs it through the countdown, injected
 * steps, a lap, pause and stop, then checks the saved distance, section and broadcast. mService
 * links the running service to the before/after hook that destroys it.
 */
package com.velnenor.androidapp.walkmate.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;

import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A free training on the watch, chosen from its lists. */
@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {

    /**
     * Set when a test builds its service so the hook can destroy it; null otherwise.
     */
    private ServiceController<IndoorTrainingService> mService;

    @Before
    @After
    public void closeDatabase() throws Exception {
        if (mService != null) {
            // a training service left running would be bound by the next test's screen
            mService.destroy();
            // Cleared so the next run of the hook does not destroy the same controller again.
            mService = null;
        }
        FreshDatabase.close();
    }

    /**
     * Under Robolectric the list lays out no item views by itself, so it is measured and laid out
     * at an exact 320 by 960 first; without that, findViewHolderForAdapterPosition has no holder
     * to return.
     */
    static void tap(WearableListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 960);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Drains main-thread work posted by the click, such as a list swap or a service start,
        // before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFreeTrainingStartsTheIndoorServiceAndShowsItsPages() {
        Application app = (Application) ApplicationData.getAppContext();
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().visible().get();
        // the screen checks for a running training first, then lists free, programmed and ghost
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        WearableListView list = (WearableListView) activity.findViewById(R.id.wearable_list);
        assertEquals(3, list.getAdapter().getItemCount());

        tap(list, 0);
        // hasGPS decides whether a second list appears; without GPS the first tap alone starts the
        // indoor service.
        if (ApplicationData.hasGPS()) {
            // indoor
            tap((WearableListView) activity.findViewById(R.id.wearable_list), 0);
        }
        // getNextStartedService returns and removes the start the list requested.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IndoorTrainingService.class.getName(), service.getComponent().getClassName());
        assertEquals(BaseTrainingService.TrainingType.FREE, service.getSerializableExtra("training_type_define"));
        ShadowLooper.idleMainLooper();
        GridViewPager pages = (GridViewPager) activity.findViewById(R.id.activity_pager);
        // A set adapter shows the training pages have replaced the list.
        assertNotNull(pages.getAdapter());
    }

    @Test
    public void anIndoorTrainingCountsStepsPausesLapsStopsAndIsSaved() throws Exception {
        Application app = (Application) ApplicationData.getAppContext();
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        // The step counter is registered before the screen is built, so it is present for the
        // service created below.
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tap((WearableListView) activity.findViewById(R.id.wearable_list), 0);
        if (ApplicationData.hasGPS()) {
            tap((WearableListView) activity.findViewById(R.id.wearable_list), 0);
        }
        // the system starts the service the list asked for; the screen binds once it says it started
        ServiceController<IndoorTrainingService> controller = mService = Robolectric.buildService(IndoorTrainingService.class,
                shadowOf(app).getNextStartedService());
        // The service is built from the intent the screen tried to start, so it receives the same
        // extras.
        IndoorTrainingService service = controller.get();
        // Registering the binder makes the screen's bind connect to this instance; create and
        // startCommand follow so the service is running when the screen binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IndoorTrainingService.class), service.onBind(null));
        controller.create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Exactly one bound connection shows the screen bound to the registered service, and only
        // once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // play: the countdown runs, then the training starts
        activity.findViewById(R.id.play_pause_button).performClick();
        Intent countdown = shadowOf(activity).getNextStartedActivity();
        assertEquals(CountdownActivity.class.getName(), countdown.getComponent().getClassName());
        // Building the countdown and advancing five seconds lets it run out so the training
        // begins.
        Robolectric.buildActivity(CountdownActivity.class, countdown).setup();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After the countdown the chronometer status must be 1; after the pause click below it
        // must be 2.
        assertEquals(1, service.getChronometerStatus());
        // 500 is the base, then 520 and 540 add 20 each: 40 steps, the figure the distance check
        // below multiplies by the stride length.
        for (float total : new float[] {500, 520, 540}) {
            service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                    .setValues(new float[] {total}).build());
        }
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // One checkpoint click closes one section, so exactly one exists before stopping.
        activity.findViewById(R.id.checkpoint_button).performClick();
        assertEquals(1, service.getTraining().getTrainingSections().size());
        activity.findViewById(R.id.play_pause_button).performClick();
        assertEquals(2, service.getChronometerStatus());
        assertTrue(service.isPausedByUser());

        // stop: the confirmation asks to save a training that covered distance
        activity.findViewById(R.id.stop_button).performClick();
        // Stop opens the dialog for a result; the save variant is expected because the steps gave
        // a distance.
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmationTrainingDialog.class.getName(), confirm.getComponent().getClassName());
        assertEquals("save.training", confirm.getStringExtra("confirmation.training.dialog"));
        // The test answers with result code 1000 itself, then waits for a stored training, which
        // is the path this code must lead to.
        shadowOf(activity).receiveResult(confirm, 1000, new Intent());
        StepCounterBaseActivityTest.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // selectLastTen reaching one row shows the background save has finished.
                return TrainingData.selectLastTen().size() == 1;
            }
        });
        Training saved = TrainingData.getTrainingById(TrainingData.selectLastTen().get(0).getTrainingId(), true);
        // Saved distance must be 40 steps times the user's average stride length, within 0.01.
        assertEquals(40 * ApplicationData.getPreferences().getUserAverageStrideLength(), saved.getTotalDistance(), 0.01f);
        // The one checkpoint section must be stored with the training.
        assertEquals(1, TrainingData.loadSections(saved.getTrainingId()).size());
        // the save reports to the screen on the main thread
        ShadowLooper.idleMainLooper();
        assertEquals(TrainingSavedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The saved training is handed to the phone
        boolean handedOn = false;
        // Scans every broadcast sent so far; |= keeps a match once found, and both the action and
        // the saved training's id must agree.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            handedOn |= "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_DATA_INSERTION".equals(broadcast.getAction())
                    && broadcast.getLongExtra("saved.training.id", -1) == saved.getTrainingId();
        }
        assertTrue(handedOn);
    }
}
