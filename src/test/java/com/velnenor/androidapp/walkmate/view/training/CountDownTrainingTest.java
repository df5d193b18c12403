/*
 * Checks that, with a start count set, pressing start on an indoor training first runs
 * CountDownTimeService and its overlay, and starts the training only when the count ends.
 * MainActivity opens on the training selection, and the indoor card starts the training service. A
 * START_BUTTON_CLICK broadcast then makes the app start the countdown service. Robolectric records
 * started services without running them, so each one is picked up through nextStartedService,
 * built, registered as the binder for its component and given a start command by hand. The counter
 * runs on its own thread, so the waits mix real sleeps with idling the main looper.
 */
package com.velnenor.androidapp.walkmate.view.training;

import static com.velnenor.androidapp.walkmate.view.training.TrainingScreens.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The optional countdown before a training (training start count setting). */
@RunWith(RobolectricTestRunner.class)
public class CountDownTrainingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Fragment overlay(MainActivity activity) {
        // The countdown is a fragment in the GPS countdown container, not in the main content
        // area; it is null here once the overlay has been removed.
        return activity.getFragmentManager().findFragmentById(R.id.gps_countdown_container);
    }

    @Test
    public void theCountdownRunsBeforeTheTrainingStarts() throws Exception {
        // index 1 of training_countdown_values: 3 s
        ApplicationData.getPreferences().setTrainingStartCount(1);
        // Without this the setup guide would open first instead of the pending fragment.
        ApplicationData.getPreferences().setShowSetupGuide(false);
        // The pending_fragment extra names the screen MainActivity shows after setup, here the
        // training selection.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("pending_fragment", SelectTrainingFragment.class.getName())).setup().get();
        // Runs the fragment transaction posted during setup, so the training cards exist before
        // the click.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.card_img_indoor).performClick();
        Intent started = nextStartedService(IndoorTrainingService.class);
        ServiceController<IndoorTrainingService> training = Robolectric.buildService(IndoorTrainingService.class, started).create();
        // Makes the training fragment's bindService connect to this very service instance and its
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndoorTrainingService.class),
                training.get().onBind(started));
        // Runs onStartCommand, which the system would do after startService.
        training.startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        // start: WMServicesReceiver starts the countdown, the screen shows it, the training waits
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TrainingFragment.START_BUTTON_CLICK));
        ShadowLooper.idleMainLooper();
        Intent count = nextStartedService(CountDownTimeService.class);
        ServiceController<CountDownTimeService> countdown = Robolectric.buildService(CountDownTimeService.class, count).create();
        // Same binding step for the countdown service, so the screen can reach the instance built
        // here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CountDownTimeService.class),
                countdown.get().onBind(count));
        countdown.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // During the count the countdown service reports itself active, while isTrainingRunning
        // stays false.
        assertTrue(CountDownTimeService.isCountDownServiceActive());
        assertTrue(overlay(activity) instanceof CountDownTimeFragment);
        assertFalse(BaseTrainingService.isTrainingRunning());
        // The counter thread writes the first number asynchronously: up to 100 rounds of 20 ms,
        // about 2 s of real time, are allowed for "3" to reach the timer view.
        for (int i = 0; i < 100 && !"3".equals(((TextView) activity.findViewById(R.id.timer)).getText().toString()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("3", ((TextView) activity.findViewById(R.id.timer)).getText().toString());

        // the counter thread counts 3, 2, 1 (one second each): then the training starts
        for (int i = 0; i < 300 && !BaseTrainingService.isTrainingRunning(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(BaseTrainingService.isTrainingRunning());
        assertNull(overlay(activity));
        // Status 1 is what the training service's chronometer reports once the training runs after
        // the count.
        assertEquals(1, training.get().getChronometerStatus());
        // the countdown screen, removed, does not come back to start a second countdown
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(CountDownTimeFragment.isRecallCountDownTime());
        assertFalse(CountDownTimeService.isCountDownServiceActive());
        // The running flag is read through a static method, so the training service is destroyed
        // before the next test.
        training.destroy();
    }
}
