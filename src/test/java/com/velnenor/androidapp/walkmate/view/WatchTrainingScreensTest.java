/*
 * Reaches the screens a watch training shows outside its pages. Before and after each test, the
 * static sInstance fields of both LocationHelper classes are cleared by reflection, so a
 * LocationManager from an earlier test is not reused. After each test, the service held in
 * mService is destroyed and the database closed. The programmed case inserts a two-section program
 * and feeds steps into IndoorTrainingService until a section completes. The storage case fakes
 * free space with ShadowStatFs, the no-fix case enables GPS, starts OutdoorTrainingService and
 * lets the wait run out, and the last case builds the not-found screen directly with the
 * programmed flag.
 */
package com.velnenor.androidapp.walkmate.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.support.wearable.view.WearableListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.view.fragment.MemoryAlertFragment;
import com.velnenor.androidapp.walkmate.view.fragment.WaitingLocationFragment;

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
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The watch's screens a training reaches besides its pages: section done, memory full, no fix. */
@RunWith(RobolectricTestRunner.class)
public class WatchTrainingScreensTest {

    /**
     * Wildcard type because a test stores either an indoor or an outdoor controller; the after
     * hook destroys whichever was set.
     */
    private ServiceController<?> mService;
    private Application mApp;

    @Before
    public void watch() throws Exception {
        // Cleared before the app context is read, so helpers created during this test are made
        // against this test's LocationManager.
        forgetLocationHelpers();
        mApp = (Application) ApplicationData.getAppContext();
    }

    @After
    public void destroyServices() throws Exception {
        if (mService != null) {
            // Guarded because the storage and not-found-screen tests start no service.
            mService.destroy();
        }
        FreshDatabase.close();
        forgetLocationHelpers();
    }

    /** Both location helpers keep the first test's LocationManager in a static singleton. */
    private static void forgetLocationHelpers() throws Exception {
        // getDeclaredField throws if either class lacks a field named sInstance, failing the hook;
        // setAccessible lets a private field be written, and set with a null target writes the
        // static field.
        for (Class<?> helper : new Class<?>[] {com.velnenor.androidapp.walkmate.location.LocationHelper.class,
                com.velnenor.androidapp.walkmate.service.LocationHelper.class}) {
            java.lang.reflect.Field instance = helper.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void aProgrammedTrainingReachingItsSectionGoalShowsSectionCompleted() throws Exception {
        // GPS reported absent, so, as in the hasGPS branch of TrainingActivityTest, no
        // indoor/outdoor list follows the program choice.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        Program program = new Program();
        program.setName("Two tens");
        // Two sections with a goal of 10 each; the test reads them as metres.
        program.addSection(new ProgramSection(10f));
        program.addSection(new ProgramSection(10f));
        ProgramData.insert(program);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);

        final TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Position 1 is the programmed entry, which replaces the list with the program list.
        TrainingActivityTest.tap((WearableListView) activity.findViewById(R.id.wearable_list), 1);
        // the programs load in the background
        StepCounterBaseActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WearableListView list = (WearableListView) activity.findViewById(R.id.wearable_list);
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
            }
        });
        // The single program at position 0 starts the training service.
        TrainingActivityTest.tap((WearableListView) activity.findViewById(R.id.wearable_list), 0);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(IndoorTrainingService.class.getName(), started.getComponent().getClassName());
        ServiceController<IndoorTrainingService> controller = Robolectric.buildService(IndoorTrainingService.class, started);
        // Kept in mService so the after hook destroys it even if a check below fails.
        mService = controller;
        IndoorTrainingService service = controller.get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, IndoorTrainingService.class), service.onBind(null));
        controller.create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.play_pause_button).performClick();
        Robolectric.buildActivity(CountdownActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Two tens", service.getTrainingProgram().getName());
        // 100 steps cover the first section's 10 m
        for (float total : new float[] {500, 600}) {
            service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                    .setValues(new float[] {total}).build());
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        }
        // One recorded section shows the first goal closed a section while the second has not.
        assertEquals(1, service.getTraining().getTrainingSections().size());
        Intent section = shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionCompletedActivity.class.getName(), section.getComponent().getClassName());
        // The false default makes a missing section_status extra fail the check.
        assertTrue(section.getBooleanExtra("section_status", false));
        SectionCompletedActivity shown = Robolectric.buildActivity(SectionCompletedActivity.class, section)
                .setup().visible().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // After three seconds the section screen must be finishing on its own.
        assertTrue(shown.isFinishing());
    }

    @Test
    public void fullStorageShowsTheMemoryAlertOverTheList() {
        // 4 MB free in the files folder, as StatFs tells it
        ShadowStatFs.registerStats(mApp.getFilesDir(), 1024, 1024, 1024);
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The alert fragment must occupy the container, in place over the choice list.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MemoryAlertFragment);
    }

    @Test
    public void noFixBeforeTheWaitEndsShowsLocationNotFound() {
        // GPS feature, enabled provider and fine-location permission are all set so the outdoor
        // path and the location wait are reached.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // With GPS present the first tap opens the indoor/outdoor list, where position 1 is
        // outdoor.
        TrainingActivityTest.tap((WearableListView) activity.findViewById(R.id.wearable_list), 0);
        TrainingActivityTest.tap((WearableListView) activity.findViewById(R.id.wearable_list), 1);
        Intent started = shadowOf(mApp).getNextStartedService();
        ServiceController<OutdoorTrainingService> controller = Robolectric.buildService(OutdoorTrainingService.class, started);
        mService = controller;
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, OutdoorTrainingService.class), controller.get().onBind(null));
        // Registered and started before the looper runs, so the screen binds to this instance and
        // shows the wait.
        controller.create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Until a fix arrives, the waiting fragment fills the container.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof WaitingLocationFragment);

        // the wait runs out with no fix
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        // Twelve seconds of looper time with no location delivered lead the screen to open the
        // not-found activity for a result.
        Intent notFound = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocationNotFoundActivity.class.getName(), notFound.getComponent().getClassName());
        // Building it checks the screen sets up from the exact intent the training screen sent.
        Robolectric.buildActivity(LocationNotFoundActivity.class, notFound).setup().visible();
    }

    @Test
    public void aProgrammedTrainingsLocationNotFoundPagesTellItsVariant() {
        // The intent carries programmed_training true, and each page must receive
        // is.programmed.training true in its arguments.
        LocationNotFoundActivity activity = Robolectric.buildActivity(LocationNotFoundActivity.class,
                new Intent(mApp, LocationNotFoundActivity.class).putExtra("programmed_training", true))
                .setup().visible().get();
        ShadowLooper.idleMainLooper();
        List<Fragment> pages = activity.getFragmentManager().getFragments();
        // The non-empty check keeps the loop below from passing with no pages.
        assertFalse(pages.isEmpty());
        for (Fragment page : pages) {
            assertTrue(page.getArguments().getBoolean("is.programmed.training"));
        }
    }
}
