package com.velnenor.androidapp.walkmate.view.training;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: what the training tests look at and wait for on MainActivity's training screens. */
public final class TrainingScreens {

    private TrainingScreens() {
    }

    public static Fragment content(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The receiver starts the service from a background task: waits for it as startService records
     * it (Robolectric records the fragment's bindService there too).
     */
    public static Intent nextStartedService(Class<?> service) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }
}
