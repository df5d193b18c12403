/*
 * Exercises the step service through Robolectric's shadow sensor manager, feeding sensor events to
 * whatever listeners the service registers. One test adds a step-counter sensor, turns counting on
 * with MainActivity's switch, checks the switch label, the foreground notification, the count on
 * screen and the stored daily total after switching off. The other test adds only an
 * accelerometer, starts the service directly, and feeds a synthetic walk to check that early
 * samples are ignored and later steps are counted. PhoneHost helpers start the requested service
 * and wait for results; setUp opens a fresh database and hides the setup guide before each test.
 */
package com.velnenor.androidapp.walkmate.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;
import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PedometerServiceTest {

    private ShadowSensorManager mSensors;

    @Before
    public void setUp() {
        FreshDatabase.open();
        // The shadow of the app's SensorManager: tests add sensors to it and push events to every
        // listener registered for a sensor.
        mSensors = shadowOf((SensorManager) PhoneHost.app().getSystemService(Context.SENSOR_SERVICE));
        // With the guide off, launching MainActivity lands on the main screen with the pedometer
        // switch.
        ApplicationData.getPreferences().setShowSetupGuide(false);
    }

    private void send(Sensor sensor, float... values) {
        // Events from this helper carry the current System.nanoTime as their timestamp.
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(System.nanoTime()).setValues(values).build());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String tile(MainActivity activity, int id) {
        return ((BigDataTile) activity.findViewById(id)).getStringValue();
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void theSwitchCountsStepsFromTheStepCounterOnScreenInTheDayAndInTheNotification() throws Exception {
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        mSensors.addSensor(stepCounter);
        MainActivity activity = PhoneHost.launch().get();
        SwitchCompat onOff = (SwitchCompat) activity.findViewById(R.id.pedometer_switch);
        assertFalse(onOff.isChecked());
        String distanceBefore = tile(activity, R.id.distance_tile);

        onOff.performClick();
        // The click only asks for the service; the waitFor ends once the started service has
        // registered as a sensor listener, so events sent later reach it.
        ServiceController<PedometerService> service = PhoneHost.startRequestedPedometer();
        PhoneHost.waitFor(() -> mSensors.hasListener(service.get()));
        PhoneHost.settle();
        // True because a TYPE_STEP_COUNTER sensor was added, so the service picks it over the
        // accelerometer.
        assertTrue(PedometerService.isIsUsingKKSenor());
        assertEquals(activity.getString(R.string.WM_CLASSIC_STEPS_ON), text(activity, R.id.status_switch));
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // contentView is a RemoteViews; applying it inflates a real view tree from which the
        // subtitle text can be read.
        TextView running = ongoing.contentView.apply(PhoneHost.app(), null).findViewById(R.id.notification_subtitle);
        assertEquals(activity.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_SUBTITLE_RUNNING), running.getText().toString());

        // the step counter reports a running total since boot: the first value is only the base
        send(stepCounter, 1200f);
        // The first value, 1200, is the base, so this second value gives 1250 − 1200 = 50 steps.
        send(stepCounter, 1250f);
        assertTrue(PhoneHost.waitFor(() -> "50".equals(text(activity, R.id.value_steps_count))));
        assertEquals(50, service.get().getCurrentStepsCount());
        // The distance tile is compared only for change: 50 counted steps must alter it.
        assertFalse(distanceBefore.equals(tile(activity, R.id.distance_tile)));

        // off again: the service stops itself and keeps the day's steps
        onOff.performClick();
        PhoneHost.settle();
        // isStoppedBySelf is true once the service called stopSelf; destroy() then finishes it as
        // the system would, after which today's 50 steps must be stored.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(PhoneHost.waitFor(() -> DailyData.getStepsForToday() == 50));
        assertFalse(ApplicationData.getPreferences().getStepCounterStatus());
        assertEquals(activity.getString(R.string.WM_CLASSIC_STEPS_OFF), text(activity, R.id.status_switch));
    }

    @Test
    public void withoutAStepCounterTheAccelerometerCountsButNotInItsFirstTwoSeconds() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        mSensors.addSensor(accelerometer);
        // No step counter is registered in this test, so the service falls back to the
        // accelerometer.
        PedometerService.startService(PhoneHost.app());
        ServiceController<PedometerService> service = PhoneHost.startRequestedPedometer();
        PhoneHost.settle();
        assertFalse(PedometerService.isIsUsingKKSenor());

        walk(accelerometer, 1);
        // One second is 50 samples, all inside the warm-up period, so none count.
        assertEquals(0, service.get().getCurrentStepsCount());
        // Advancing the main looper by 3 s also moves the Robolectric clock past the two-second
        // warm-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        walk(accelerometer, 10);
        int steps = service.get().getCurrentStepsCount();
        // Ten seconds at two steps a second is 20 swings; accepting 15 to 20 leaves room for
        // swings the detector does not count.
        assertTrue("steps: " + steps, steps >= 15 && steps <= 20);
    }

    /** Two steps a second, 50 samples a second: the magnitude swings around gravity. */
    private void walk(Sensor accelerometer, int seconds) {
        for (int i = 0; i < seconds * 50; i++) {
            // Magnitude 9.81 ± 4 with a period of 25 samples (0.5 s): i = 0 gives 9.81, i = 6
            // gives about 13.8, i = 19 about 5.8.
            double g = 9.81 + 4 * Math.sin(2 * Math.PI * 2 * i / 50.0);
            // Samples are 20 ms apart from the current uptime, converted to nanoseconds: i = 1
            // adds 20 000 000 ns.
            mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp((android.os.SystemClock.uptimeMillis() + i * 20L) * 1000000L)
                    .setValues(new float[] {0, 0, (float) g}).build());
        }
    }
}
