/*
 * Runs free trainings end to end on MainActivity: an indoor one fed by a simulated step counter,
 * an outdoor one fed by simulated GPS fixes after a GPS check, and the stop paths that discard an
 * empty walk or refuse a name in use. Each test opens the selection screen with openTraining and
 * starts a training service through startFromCard or startedService. It then drives the training
 * with view taps and local broadcasts, stops it, names it in the save dialog and reads the stored
 * Training back from TrainingData. Time moves by idling the main looper for set periods, so step
 * timing, fix timing, laps and the auto-pause follow the simulated clock. A fresh database is
 * opened before each test and closed after it.
 */
package com.velnenor.androidapp.walkmate.view.training;

import static com.velnenor.androidapp.walkmate.view.training.TrainingScreens.content;
import static com.velnenor.androidapp.walkmate.view.training.TrainingScreens.waitFor;
import static com.velnenor.androidapp.walkmate.view.training.TrainingScreens.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.MapLocationHandler;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.utils.PermissionUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FreeTrainingTest {

    /**
     * The Robolectric application that the shadows, intents and the broadcast manager all use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity openTraining() {
        // Skipping the setup guide lets the pending_fragment extra open the training selection
        // directly.
        ApplicationData.getPreferences().setShowSetupGuide(false);
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("pending_fragment", SelectTrainingFragment.class.getName());
        // setup brings the activity to resumed, and the idle then runs the fragment work it
        // posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The user taps a view of the screen, which must be shown at a usable size. */
    private static void tap(MainActivity activity, int id) {
        android.view.View view = activity.findViewById(id);
        // The failure message is the view's resource name, so a failed check names the control; a
        // hidden or zero-height view fails instead of taking a click a user could not make.
        assertTrue(activity.getResources().getResourceEntryName(id), view.isShown() && view.getHeight() > 0);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(String action) {
        // Sends the same local broadcast the training screen's buttons send, without touching the
        // views, then lets the receivers run on the main looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    /** Taps a training card and runs the training service the receiver starts, bound as the screen asks. */
    private <T extends BaseTrainingService> ServiceController<T> startFromCard(MainActivity activity, int card,
            Class<T> type) throws InterruptedException {
        tap(activity, card);
        // The card only hands an intent to startService, so the service itself is built and run by
        // startedService.
        return startedService(activity, type);
    }

    private <T extends BaseTrainingService> ServiceController<T> startedService(MainActivity activity,
            Class<T> type) throws InterruptedException {
        // Waits for the intent the receiver hands to startService from its background task.
        Intent started = nextStartedService(type);
        ServiceController<T> controller = Robolectric.buildService(type, started).create();
        // Registers this instance's binder for its component, so the training fragment's
        // bindService reaches this very service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(started));
        // onStartCommand, which Robolectric does not call by itself.
        controller.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Once the service runs, the main content must have switched to the training screen.
        assertTrue(content(activity) instanceof TrainingFragment);
        return controller;
    }

    private void save(MainActivity activity, String name) {
        // The save dialog is found by its "set_name_dialog" tag; a null here means stopping
        // offered no save dialog.
        SaveTrainingDialog dialog = (SaveTrainingDialog) activity.getFragmentManager().findFragmentByTag("set_name_dialog");
        assertNotNull(dialog);
        ((android.widget.EditText) dialog.getDialog().findViewById(R.id.training_name)).setText(name);
        // The positive button confirms the typed name and goes on to store the training.
        dialog.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void openDatabase() {
        // Each test starts from the database FreshDatabase opens and ends by closing it.
        FreshDatabase.open();
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void indoorTrainingCountsStepsAndIsSavedWithItsLaps() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        // The saved distance below is checked against this stride: 40 steps of 0.5 m make 20 m.
        float stride = 0.5f;
        // after the first load, which stores a stride estimate when none is stored
        waitFor(() -> ApplicationData.getPreferences().isPreferencesLoaded());
        ApplicationData.getPreferences().setUserAverageStrideLength(stride);
        MainActivity activity = openTraining();
        assertTrue(content(activity) instanceof SelectTrainingFragment);

        ServiceController<IndoorTrainingService> controller = startFromCard(activity, R.id.card_img_indoor, IndoorTrainingService.class);
        IndoorTrainingService service = controller.get();
        // The pager that holds the training figures must have been laid out with a height.
        assertTrue("the figures", activity.findViewById(R.id.viewPager).getHeight() > 0);

        tap(activity, R.id.training_start);
        assertTrue(BaseTrainingService.isTrainingRunning());
        // The step counter is cumulative: values go 100, 102, ... 140 over 21 events one simulated
        // second apart, 40 steps from the first value to the last.
        for (int s = 0; s <= 20; s++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setTimestamp(s).setValues(new float[] {100 + 2 * s}).build());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The lap is taken mid-walk; the saved training is expected to hold exactly one lap of
            // about 10 s.
            if (s == 10) {
                tap(activity, R.id.training_lap);
            }
        }
        // auto-pause (30 s by default) when the steps stop, auto-resume on the next step
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(service.isAutoPaused());
        // 141 is one step past the last count of 140; the shadow calls the listener directly, so
        // the resume shows at once without idling.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setTimestamp(21).setValues(new float[] {141}).build());
        assertFalse(service.isPaused());
        tap(activity, R.id.training_stop);
        save(activity, "Morning walk");
        // Saving finishes asynchronously, so the test waits for the running flag to drop.
        waitFor(() -> !BaseTrainingService.isTrainingRunning());

        // the walk until the auto-pause, the lap taken after 10 s, its points (one each 3 s), and the
        // details open
        Training saved = TrainingData.getTrainingById(TrainingData.getTrainingIdByName("Morning walk"), true);
        // 20 s of steps plus the 30 s the auto-pause waits make 50 000 ms, within one second.
        assertEquals(20000 + 30000, saved.getTrainingDuration(), 1000);
        // 40 steps of 0.5 m make 20 m; the tolerance is two strides, 1 m.
        assertEquals(40 * stride, saved.getTotalDistance(), 2 * stride);
        assertEquals(1, saved.getTrainingSections().size());
        assertEquals(10000, saved.getTrainingSections().get(0).getTime(), 1000);
        // Over 50 s a point each 3 s gives well over 7, so the check is only a lower bound.
        assertTrue(saved.getTrainingGeoPoints().size() >= 7);
        // After saving, the main content switches to the saved training's details.
        assertTrue(content(activity) instanceof com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsBaseFragment);
        controller.destroy();
    }

    /**
     * Builds a GPS fix with 10 m accuracy and a satellites extra of 7; its time and elapsed
     * realtime come from the simulated clock, so a fix built after an idle carries the later time.
     */
    private static android.location.Location fix(double lat, double lng) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        location.setExtras(extras);
        return location;
    }

    @Test
    public void outdoorTrainingChecksTheGpsThenFollowsTheLocations() throws Exception {
        MapLocationHandler.enableMockLocation(false);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled, simulateLocation hands the fixes to the listeners
        // registered for it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = openTraining();
        // the tracked card asks for the location permissions first, and goes on once they are granted
        activity.findViewById(R.id.card_img_tracked).performClick();
        // Robolectric records requestPermissions as an activity started for result with this
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).grantPermissions(PermissionUtils.getOutdoorTrainingPermissions());
        // Robolectric does not answer the request, so the grant is made on the shadow and the
        // result is delivered to the selection fragment by hand.
        content(activity).onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_OUTDOOR_TRAINING,
                PermissionUtils.getOutdoorTrainingPermissions(), new int[] {PackageManager.PERMISSION_GRANTED});
        ServiceController<OutdoorTrainingService> controller = startedService(activity, OutdoorTrainingService.class);
        OutdoorTrainingService service = controller.get();

        // start: the GPS is checked first, and the training runs once a good fix comes
        click(TrainingFragment.START_BUTTON_CLICK);
        Intent check = nextStartedService(CheckGPSService.class);
        // The GPS check is only started, not bound.
        Robolectric.buildService(CheckGPSService.class, check).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(CheckGPSService.isCheckGPSRunning());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(GpsSignalCheckFragment.class.getSimpleName()));
        assertFalse(BaseTrainingService.isTrainingRunning());
        // One fix with 10 m accuracy and 7 satellites ends the check and the training starts.
        shadowOf(locations).simulateLocation(fix(41.15, -8.61));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(CheckGPSService.isCheckGPSRunning());
        assertTrue(BaseTrainingService.isTrainingRunning());

        // fixes 3 s apart, 0.0001 degrees of latitude (about 11.1 m) each; what is walked while
        // paused (fixes 6 and 7) does not count: 7 steps of 11.1 m
        for (int i = 1; i <= 10; i++) {
            if (i == 6 || i == 8) {
                tap(activity, R.id.training_pause);
                // The first tap pauses (status 2); the second resumes (back to 1, the running
                // status).
                assertEquals(i == 6 ? 2 : 1, service.getChronometerStatus());
            }
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            shadowOf(locations).simulateLocation(fix(41.15 + i * 0.0001, -8.61));
        }
        ShadowLooper.idleMainLooper();
        // Fixes still moving 11.1 m each 3 s keep the auto-pause off.
        assertFalse(service.isAutoPaused());
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue("auto-pause: the fixes have satellites but stopped moving", service.isAutoPaused());
        click(TrainingFragment.STOP_BUTTON_CLICK);
        save(activity, "River run");
        waitFor(() -> !BaseTrainingService.isTrainingRunning());
        Training saved = TrainingData.getTrainingById(TrainingData.getTrainingIdByName("River run"), true);
        // 7 × 11.12 m is about 77.8 m, within one metre.
        assertEquals(7 * 11.12, saved.getTotalDistance(), 1);
        // About 25 s of moving time plus the 30 s the auto-pause waits, within a second; the 6 s
        // between the pause taps are stored apart as paused time.
        assertEquals(25000 + 30000, saved.getTrainingDuration(), 1000);
        assertEquals(6000, saved.getTotalPausedTime(), 1000);
        assertEquals(Training.TRACKED, saved.getTrackedWorkout());
        // Eleven fixes were sent in all, the start fix and ten more; 9 points stored matches
        // leaving out the two sent while paused.
        assertEquals(9, saved.getTrainingGeoPoints().size());
        controller.destroy();
    }

    @Test
    public void aTrainingWithoutDistanceIsDiscardedAndANameInUseIsRefused() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        MainActivity activity = openTraining();
        ServiceController<IndoorTrainingService> controller =
                startFromCard(activity, R.id.card_img_indoor, IndoorTrainingService.class);

        // no step: stopping offers the discard dialog only, and nothing is stored
        click(TrainingFragment.START_BUTTON_CLICK);
        // Five simulated seconds pass with no step event, so the training has no distance when
        // stopped.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        click(TrainingFragment.STOP_BUTTON_CLICK);
        assertNull(activity.getFragmentManager().findFragmentByTag("set_name_dialog"));
        // The discard dialog is found under the tag TrainingFragment exposes for it.
        android.app.DialogFragment discard = (android.app.DialogFragment)
                activity.getFragmentManager().findFragmentByTag(TrainingFragment.DIALOG_DISCARD_TRAINING);
        // Confirming the discard ends the training without storing anything.
        discard.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(BaseTrainingService.isTrainingRunning());
        // The database is fresh for this test, so an empty table means the discarded walk was not
        // stored.
        assertTrue(TrainingData.selectAll().isEmpty());

        // a walk saved under a name in use is refused; saved under another name
        Training older = new Training();
        older.setTrainingLabel("Taken");
        // A training stored directly under the name the walk will try to use.
        long olderId = TrainingData.saveTraining(older);
        // The same service instance runs a second training after the discard.
        click(TrainingFragment.START_BUTTON_CLICK);
        // Counts 0, 10, 20, 30, 40 at 3 s intervals give the walk steps, so stopping now offers
        // the save dialog.
        for (int s = 0; s <= 4; s++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setTimestamp(s).setValues(new float[] {10 * s}).build());
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        click(TrainingFragment.STOP_BUTTON_CLICK);
        save(activity, "Taken");
        // The refusal shows as the error message made visible in the dialog under the same tag.
        waitFor(() -> {
            SaveTrainingDialog again = (SaveTrainingDialog) activity.getFragmentManager().findFragmentByTag("set_name_dialog");
            return again != null && again.getDialog() != null
                    && again.getDialog().findViewById(R.id.error_message).getVisibility() == android.view.View.VISIBLE;
        });
        // A refused name leaves the training running and the earlier row still owning the name.
        assertTrue(BaseTrainingService.isTrainingRunning());
        assertEquals(olderId, TrainingData.getTrainingIdByName("Taken"));
        save(activity, "Evening walk");
        waitFor(() -> !BaseTrainingService.isTrainingRunning());
        assertEquals(2, TrainingData.selectAll().size());
        // The new row's id is expected to be greater than the earlier one's.
        assertTrue(TrainingData.getTrainingIdByName("Evening walk") > olderId);
        controller.destroy();
    }
}
