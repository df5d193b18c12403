/*
 * Checks under Robolectric that a configuration-change broadcast sent after the default locale is
 * switched posts the app's notifications again, except the one the user swiped away, and that a
 * second broadcast in the same language leaves them alone. setUp opens a fresh database and stores
 * the current display language as the device language, which is the value the switch to Brazilian
 * Portuguese differs from. Two @After methods restore the JVM-wide default locale, clear the
 * static settings-changed flag and close the database. The assertions compare Notification objects
 * by identity: a reposted notification is a new object, so assertNotSame means posted again and
 * assertSame means untouched.
 */
package com.velnenor.androidapp.walkmate.receiver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Notifications are posted again in the new language, unless the user dismissed them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsRepostTest {

    private Context context;
    private NotificationManager notifications;
    private Locale locale;

    @Before
    public void setUp() {
        context = ApplicationData.getAppContext();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        FreshDatabase.open();
        locale = Locale.getDefault();
        ApplicationData.getPreferences().setDeviceLanguage(locale.getDisplayLanguage());
    }

    @After
    public void tearDown() {
        // Locale.setDefault is global to the JVM, so without this restore every later test would
        // run in pt-BR.
        Locale.setDefault(locale);
        // the change is over: a later MainActivity starts afresh (the flag is static)
        ApplicationData.setSettingsChanged(false);
    }

    private void changeLanguage() {
        // The locale changes first and the broadcast follows, because the receivers that handle
        // the broadcast read the new default.
        Locale.setDefault(new Locale("pt", "BR"));
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // sendBroadcast only queues the intent; idling the main looper runs the receivers before
        // the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void aDismissedNotificationStaysAwayAfterALanguageChange() throws Exception {
        // Only create() runs, with no start command; idling afterwards lets the service post its
        // ongoing step notification.
        ServiceController<PedometerService> counter = Robolectric.buildService(PedometerService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        Notification steps = shadowOf(notifications).getNotification(Constants.NOTIFICATION_CLASSIC);
        assertNotNull("steps counted under an ongoing notification", steps);

        NotificationHelper.showGpsLost();
        NotificationHelper.showBackupFinishedNotification(context);
        Notification backup = shadowOf(notifications).getNotification(Constants.BACKUP_ENDED_NOTIFICATION);
        // the user swipes the GPS one away
        Notification gps = shadowOf(notifications).getNotification(Constants.GPS_LOST_NOTIFICATION);
        // cancel() alone would never reach the app; sending the notification's deleteIntent, which
        // a swipe fires, is how the app learns of the dismissal.
        notifications.cancel(Constants.GPS_LOST_NOTIFICATION);
        gps.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        changeLanguage();
        assertNull("dismissed: not posted again", shadowOf(notifications).getNotification(Constants.GPS_LOST_NOTIFICATION));
        // A different object under the same id shows the backup notification was built and posted
        // again in the new language.
        assertNotSame("posted again", backup, shadowOf(notifications).getNotification(Constants.BACKUP_ENDED_NOTIFICATION));
        assertNotSame("the step counter's posted again", steps, shadowOf(notifications).getNotification(Constants.NOTIFICATION_CLASSIC));

        // a broadcast in the same language changes nothing
        Notification again = shadowOf(notifications).getNotification(Constants.BACKUP_ENDED_NOTIFICATION);
        // The default locale is still pt-BR here, so this broadcast carries no language change.
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(again, shadowOf(notifications).getNotification(Constants.BACKUP_ENDED_NOTIFICATION));
        // Destroyed so the service does not outlive this test.
        counter.destroy();
    }
}
