/*
 * Checks the watch's step screen against a Robolectric-built PedometerService whose binder is
 * registered before the screen opens, so the screen binds to that instance. The second page's
 * toggle must start the pedometer and show the on text. Injected step-counter readings must then
 * appear on screen, add up in the per-minute records and, once the screen is paused and stopped,
 * reach today's daily total. The static await helper is shared with the other training tests in
 * this package for conditions fed by background work.
 */
package com.velnenor.androidapp.walkmate.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.StepsPerMinute;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.StepsPerMinuteData;
import com.velnenor.androidapp.walkmate.service.PedometerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.Callable;

/** The watch's steps screen, counting on the watch while no phone is connected, kept per minute for the phone. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StepCounterBaseActivityTest {

    /**
     * Polls up to 500 times with a 10 ms sleep and a main-looper drain between tries, at least
     * five seconds in all. A condition already true returns at once without sleeping.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            // background tasks (database loads, saves) hand their results to the main thread
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The condition is called once more and asserted, so a condition that never holds fails
        // the test instead of hanging; it must also give the same answer on a repeat call.
        assertTrue(condition.call());
    }

    @Test
    public void theToggleStartsTheWatchCounterWhoseStepsAreShownAndStored() throws Exception {
        Context app = ApplicationData.getAppContext();
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        // Only create() runs here; starting the service is left to the toggle.
        ServiceController<PedometerService> pedometer = Robolectric.buildService(PedometerService.class).create();
        // Registering the binder before the screen is built makes the screen's bind connect to
        // this service instance.
        shadowOf((android.app.Application) app)
                .setComponentNameAndServiceForBindService(new ComponentName(app, PedometerService.class),
                        pedometer.get().onBind(null));

        ActivityController<StepCounterBaseActivity> controller =
                Robolectric.buildActivity(StepCounterBaseActivity.class).setup().visible();
        final StepCounterBaseActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_pager);
        // Two pages; the on/off toggle is on the second.
        assertEquals(2, pager.getAdapter().getCount());
        // The pedometer must be off beforehand so the change below is the toggle's doing.
        assertTrue(!PedometerService.isStandardRunning());

        // page two: the on/off toggle
        activity.findViewById(R.id.pager_action_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PedometerService.isStandardRunning());
        // getNextStartedService returns and removes the start the toggle requested.
        assertEquals(PedometerService.class.getName(),
                shadowOf((android.app.Application) app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.WM_STEP_COUNTER_IS_ON),
                ((TextView) activity.findViewById(R.id.action_description)).getText().toString());

        // the step sensor counts: a first value is the base, then 30 steps
        final PedometerService service = pedometer.get();
        // A shown 0 means the bound service has reported to the screen before any reading is
        // injected.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.current_steps_value)).getText().toString().equals("0");
            }
        });
        // 1000 is the base; 1010 and 1030 bring the count to 30.
        for (float total : new float[] {1000, 1010, 1030}) {
            service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                    .setValues(new float[] {total}).build());
        }
        ShadowLooper.idleMainLooper();
        assertEquals("30", ((TextView) activity.findViewById(R.id.current_steps_value)).getText().toString());
        // the steps, distance, calories and time are shown whole on the round screen
        InitialActivityTest.screenshot(activity, "watch-steps.png");
        // getGlobalVisibleRect returns false when no part is visible, and a visible height equal
        // to the view's height means it is not cut off vertically.
        for (int id : new int[] {R.id.current_steps_value, R.id.current_distance_value, R.id.current_calories_value, R.id.current_time_value}) {
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(activity.findViewById(id).getGlobalVisibleRect(shown) && shown.height() == activity.findViewById(id).getHeight());
        }
        // and keeps them per minute for the phone
        int perMinute = 0;
        // All per-minute rows are summed, so the check holds whichever minutes the 30 steps fell
        // into.
        for (StepsPerMinute minute : StepsPerMinuteData.selectAll()) {
            perMinute += minute.getSteps();
        }
        assertEquals(30, perMinute);

        // leaving the screen saves the day
        controller.pause().stop();
        // Pausing and stopping the screen triggers the daily save; it completes after those calls
        // return, hence the await.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DailyData.getStepsForToday() == 30;
            }
        });
    }
}
