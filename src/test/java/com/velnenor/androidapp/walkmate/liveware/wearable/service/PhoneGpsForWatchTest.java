/*
 * Plays the watch's two location messages against the phone's wearable listener service. The first
 * message starts MainActivity, which in turn opens the system location settings. The second
 * message stops a GPS check that is already running. Each message goes to a freshly created
 * service instance, and the assertions read the activities started through Robolectric's shadows
 * and the static running flag of CheckGPSService.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.velnenor.androidapp.walkmate.WearableEvents;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.MapLocationHandler;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The phone end: the watch asks the phone to enable its location, or cancels its wait. */
@RunWith(RobolectricTestRunner.class)
public class PhoneGpsForWatchTest {

    @Test
    public void theWatchRequestOpensTheLocationSettingsAndItsCancelStopsTheGpsCheck() {
        Application app = (Application) ApplicationData.getAppContext();
        // The setup guide is turned off before MainActivity is built from the started intent.
        ApplicationData.getPreferences().setShowSetupGuide(false);
        Robolectric.buildService(WalkmateWearableService.class).create().get()
                .onMessageReceived(WearableEvents.message("/enable/location", null));
        Intent open = shadowOf(app).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        // The settings activity is started by MainActivity, not by the application, so it is read
        // from the activity's shadow after its posted work has run.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // the watch gives up waiting (TrainingActivity.onWaitingLocationTimerSelected): the phone's check stops
        MapLocationHandler.enableMockLocation(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<CheckGPSService> check = Robolectric.buildService(CheckGPSService.class).create().startCommand(0, 1);
        assertTrue(CheckGPSService.isCheckGPSRunning());
        Robolectric.buildService(WalkmateWearableService.class).create().get()
                .onMessageReceived(WearableEvents.message("/cancel/search/location", null));
        ShadowLooper.idleMainLooper();
        assertFalse(CheckGPSService.isCheckGPSRunning());
        // Destroys the service controller that the check was started from.
        check.destroy();
    }
}
