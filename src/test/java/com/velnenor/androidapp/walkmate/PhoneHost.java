package com.velnenor.androidapp.walkmate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The host's part in the phone tests: the home screen, the system starting services, time passing. */
public final class PhoneHost {

    private PhoneHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent the home screen starts the package with. */
    public static Intent launchIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the phone program as the home screen does and lets its first work run. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws Exception {
        Intent launch = launchIntent();
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(launcher, launch).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and waits for background tasks (AsyncTasks, save threads) to finish. */
    public static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main looper) until the condition holds, at most 5 s. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * The system's part when the program asked to start the step counter: creates the service it
     * asked for and lets the screen bind to it.
     */
    public static ServiceController<PedometerService> startRequestedPedometer() {
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null || !PedometerService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("PedometerService was not started: " + started);
        }
        ServiceController<PedometerService> service = Robolectric.buildService(PedometerService.class, started);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PedometerService.class), service.get().onBind(started));
        return service.create().startCommand(0, 1);
    }
}
