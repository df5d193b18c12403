/*
 * Drives an outdoor training on a watch through the location screens. Before each test the GPS
 * feature is declared and the static LocationHelper singletons are cleared so they pick up this
 * test's LocationManager; afterwards services are destroyed, the database closed and the
 * singletons cleared again. chooseOutdoor opens TrainingActivity, taps the free option then
 * outdoor, builds the OutdoorTrainingService the activity started and makes bindService return its
 * binder. The three tests cover the GPS provider off, a denied location permission, and the full
 * path from waiting for a fix through CheckGPSService to a running training that keeps only fixes
 * with enough satellites.
 */
package com.velnenor.androidapp.walkmate.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.wearable.view.WearableListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.view.fragment.GPSDisabledFragment;
import com.velnenor.androidapp.walkmate.view.fragment.PermissionNotGrantedActivity;
import com.velnenor.androidapp.walkmate.view.fragment.WaitingLocationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** An outdoor training on a watch with GPS, through the location screens. */
@RunWith(RobolectricTestRunner.class)
public class OutdoorWatchTrainingTest {

    private ServiceController<OutdoorTrainingService> mTraining;
    private ServiceController<CheckGPSService> mCheck;
    private Application mApp;
    private LocationManager mLocationManager;

    @Before
    public void watchWithGps() throws Exception {
        // Cleared before the test too, in case an earlier test left a singleton holding its own
        // LocationManager.
        forgetLocationHelpers();
        mApp = (Application) ApplicationData.getAppContext();
        // The package manager now reports GPS hardware, as a watch with GPS would.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void destroyServices() throws Exception {
        // The check service exists only in the test that reaches the waiting screen, so both
        // fields may still be null.
        if (mCheck != null) {
            mCheck.destroy();
        }
        if (mTraining != null) {
            mTraining.destroy();
        }
        FreshDatabase.close();
        forgetLocationHelpers();
    }

    /** Both location helpers keep the first test's LocationManager in a static singleton. */
    private static void forgetLocationHelpers() throws Exception {
        // Sets the private static sInstance of each helper to null by reflection; getDeclaredField
        // throws if either class lacks that field.
        for (Class<?> helper : new Class<?>[] {com.velnenor.androidapp.walkmate.location.LocationHelper.class,
                com.velnenor.androidapp.walkmate.service.LocationHelper.class}) {
            java.lang.reflect.Field instance = helper.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Free, then outdoor; the system creates the training service the list asks for. */
    private TrainingActivity chooseOutdoor() {
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().visible().get();
        // Advancing the looper 3 s lets the start screen's delayed work run before the list is
        // tapped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TrainingActivityTest.tap((WearableListView) activity.findViewById(R.id.wearable_list), 0);
        WearableListView types = (WearableListView) activity.findViewById(R.id.wearable_list);
        // After the free option the list offers two training types; position 1 is outdoor.
        assertEquals(2, types.getAdapter().getItemCount());
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Robolectric records startService without creating anything, so the service is built here
        // from the same intent.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(OutdoorTrainingService.class.getName(), started.getComponent().getClassName());
        mTraining = Robolectric.buildService(OutdoorTrainingService.class, started);
        // Any bindService to this component now hands the activity the real service's binder;
        // onBind is called before create().
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, OutdoorTrainingService.class), mTraining.get().onBind(null));
        // create() then a start command with flags 0 and start id 1.
        mTraining.create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A GPS fix with the given accuracy and latitude, a fixed longitude, and its satellite count
     * in the "satellites" extra; both time fields come from the current clocks so the fix is
     * current.
     */
    private Location fix(float accuracy, int satellites, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-46.6);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        location.setExtras(extras);
        return location;
    }

    @Test
    public void gpsOffShowsTheGpsDisabledScreen() {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TrainingActivity activity = chooseOutdoor();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof GPSDisabledFragment);
        // no: back to the training types, the training service stopped
        activity.findViewById(R.id.negative_button).performClick();
        ShadowLooper.idleMainLooper();
        // The stop is read from Robolectric's record of stopped services.
        assertEquals(OutdoorTrainingService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionOpensItsExplanation() {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied, the activity asks for it, which Robolectric records as an
        // activity started for a result.
        TrainingActivity activity = chooseOutdoor();
        // the system's answer to the permission request comes back to the list
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The system's reply is faked as RESULT_OK with the fine-location permission marked
        // DENIED.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_DENIED}));
        Intent explanation = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionNotGrantedActivity.class.getName(), explanation.getComponent().getClassName());
        // Building the explanation screen checks that it starts from the intent it was given.
        Robolectric.buildActivity(PermissionNotGrantedActivity.class, explanation).setup().visible();
    }

    @Test
    public void aGoodFixEndsTheWaitAndTheOutdoorTrainingRuns() {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrainingActivity activity = chooseOutdoor();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof WaitingLocationFragment);
        Intent check = shadowOf(mApp).getNextStartedService();
        assertEquals(CheckGPSService.class.getName(), check.getComponent().getClassName());
        // CheckGPSService is built from the intent the activity recorded, then created and
        // started.
        mCheck = Robolectric.buildService(CheckGPSService.class, check).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        // a poor fix keeps the check waiting; a good fix ends it, shows the training pages bound
        // to the service and starts it
        shadowOf(mLocationManager).simulateLocation(fix(80, 7, -23.5));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(CheckGPSService.isCheckGPSRunning());
        // The same spot at accuracy 10 ends the check.
        shadowOf(mLocationManager).simulateLocation(fix(10, 7, -23.5));
        ShadowLooper.idleMainLooper();
        assertTrue(!CheckGPSService.isCheckGPSRunning());
        // One bound connection: the activity bound to the training service.
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
        OutdoorTrainingService service = mTraining.get();
        // 1 is the chronometer status expected once the good fix has started the training.
        assertEquals(1, service.getChronometerStatus());

        // the training follows the fixes with enough satellites
        for (int i = 1; i <= 3; i++) {
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            shadowOf(mLocationManager).simulateLocation(fix(10, i == 2 ? 3 : 7, -23.5 + i * 0.0001));
        }
        ShadowLooper.idleMainLooper();
        // Only the first and third fixes are kept, two points.
        assertEquals(2, service.getTraining().getTrainingGeoPoints().size());
        // The kept points are 0.0002° of latitude apart, about 22.2 m at roughly 111 km per
        // degree; the tolerance is 1 m.
        assertEquals(22.2, service.getDistance(), 1.0);
    }
}
