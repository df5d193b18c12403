/*
 * Robolectric tests drive the movement reminder from sensor input to the screens it opens. Fake
 * accelerometer readings go to the running MovaService, and the alarm shadow shows whether a
 * reminder is armed. Firing that alarm posts notification 1, whose tap intent opens MainActivity
 * on the exercise screen, where the stop choice leads back to the settings. A third test sends the
 * reminder broadcast directly to check the start and stop hours. Each test shares the app context,
 * preferences, alarm shadow and notification manager set up in setUp, and uses a database opened
 * before it and closed after it.
 */
package com.velnenor.androidapp.walkmate.view.mova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.app.DialogFragment;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.MovaService;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Mova reminds a user who has not moved for two hours to move, and shows the exercise. */
@RunWith(RobolectricTestRunner.class)
public class MovaTest {

    private Context context;
    private SharedPreferencesHelper prefs;
    /**
     * Shadow of the system alarm service; peekNextScheduledAlarm returning null is how the tests
     * tell that no reminder is armed.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = ApplicationData.getAppContext();
        prefs = ApplicationData.getPreferences();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opened here and closed again in closeDatabase, so each test gets its own database for
        // its run.
        FreshDatabase.open();
        // Set before any activity is built, since MainActivity reads it when it starts.
        prefs.setShowSetupGuide(false);
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    /** Feeds accelerometer readings of the given squared g, 210 ms apart (MovaCalcs keeps one each 200 ms). */
    private void feed(Sensor accelerometer, float... gSquared) throws InterruptedException {
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        for (float g2 : gSquared) {
            // z is chosen so that z squared divided by 96.17039 equals the given value: 1.0 gives
            // z of about 9.807 and 1.4 about 11.6; x and y stay 0, so z alone carries the reading.
            float z = (float) Math.sqrt(g2 * 96.17039F);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(System.nanoTime()).setValues(new float[] {0, 0, z}).build());
            // The real-time sleep, just over the sampling interval, keeps every reading; the
            // timestamps come from System.nanoTime, so they advance with the sleep.
            Thread.sleep(210);
        }
        // MovaCalcs judges each five minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    @Test
    public void movingPostponesTheReminderWhichThenPostsTheExercise() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        prefs.setMovaSwitchStatus(true);
        ServiceController<MovaService> service = Robolectric.buildService(MovaService.class).create();
        assertTrue(MovaService.isMovaRunning());

        // Readings close to 1.0 count as no movement, so no alarm is armed and
        // peekNextScheduledAlarm stays null.
        feed(accelerometer, 1.0f, 1.01f, 0.99f, 1.0f); // lying still
        assertNull(alarms.peekNextScheduledAlarm());

        // Taken before the walking readings, so the armed alarm can be checked to fall at least
        // two hours after this moment.
        long before = System.currentTimeMillis();
        feed(accelerometer, 1.4f, 1.3f, 1.5f, 1.35f); // walking
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("moving re-arms the reminder", alarm);
        assertTrue(alarm.triggerAtTime >= before + AlarmManager.INTERVAL_HOUR * 2);
        assertTrue(prefs.isMovaUp());

        // Reminding all day is set before firing, so the hours window cannot hold the notification
        // back, as the last test shows it can.
        prefs.setStatusRemindAllDay(true);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Id 1 is the reminder notification's id, the same one the hours test reads.
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertNotNull(reminder);
        // The saved intent of the content PendingIntent is what a tap would start; the test builds
        // MainActivity from it below.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(MovaExerciseFragment.class.getName(), tap.getStringExtra("pending_fragment"));
        assertNotNull("the next reminder is armed", alarms.peekNextScheduledAlarm());

        // the user taps the reminder: the exercise screen, without toolbar
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        PhoneHost.settle();
        assertTrue(shown(activity) instanceof MovaExerciseFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        TextView title = activity.findViewById(R.id.move_title);
        String first = title.getText().toString();
        // A height of 0 would mean the arrow is not laid out, so the click below would not show
        // what a user can reach.
        assertTrue("the arrow is on screen", activity.findViewById(R.id.right_button).getHeight() > 0);
        activity.findViewById(R.id.right_button).performClick();
        // Tapping the right arrow swaps the exercise, so it is enough that the title differs from
        // the first one.
        assertTrue("the other exercise", !first.equals(title.getText().toString()));

        // OK, then "stop reminding": the reminders end and the settings show it
        activity.findViewById(R.id.btn_ok).performClick();
        PhoneHost.settle();
        // The OK button opens the dialog tagged dialog_mova_reminder; its negative button is the
        // stop-reminding choice.
        DialogFragment remind = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_mova_reminder");
        remind.getDialog().findViewById(R.id.basic_dialog_button_negative).performClick();
        PhoneHost.settle();
        assertTrue(shown(activity) instanceof MovaSettingsFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        // Stopping must turn the switch off, cancel the armed alarm and request a stop of
        // MovaService, which the application shadow records.
        assertTrue(!prefs.isMovaSwitchStatus());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(MovaService.class.getName(), shadowOf(PhoneHost.app()).getNextStoppedService().getComponent().getClassName());

        // The service built at the start is destroyed by hand; only then does isMovaRunning report
        // false.
        service.destroy();
        assertTrue(!MovaService.isMovaRunning());
    }

    /**
     * The fragment in the content container is the screen currently shown.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theHowToFromTheSettingsMenuTurnsTheReminderOn() throws Exception {
        // With MovaSettingsFragment as the pending fragment, the activity starts on the reminder
        // settings.
        Intent open = new Intent(context, MainActivity.class).putExtra("pending_fragment", MovaSettingsFragment.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        PhoneHost.settle();
        assertTrue(shown(activity) instanceof MovaSettingsFragment);

        shadowOf(activity).clickMenuItem(Constants.MENU_ITEM_MOVA_HOW_TO);
        PhoneHost.settle();
        assertTrue(shown(activity) instanceof MovaHowToFragment);
        ViewPager pages = activity.findViewById(R.id.viewpager);
        // The how-to has three pages: continue moves to page 1 and yes to page 2, and the yes is
        // what switches reminders on, arms an alarm and starts the service.
        assertEquals(3, pages.getAdapter().getCount());
        activity.findViewById(R.id.btn_continue).performClick();
        PhoneHost.settle();
        assertEquals(1, pages.getCurrentItem());
        activity.findViewById(R.id.btn_yes).performClick();
        PhoneHost.settle();
        assertEquals(2, pages.getCurrentItem());
        assertTrue(prefs.isMovaSwitchStatus());
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertEquals(MovaService.class.getName(), shadowOf(PhoneHost.app()).getNextStartedService().getComponent().getClassName());

        // OK on the last page goes back to the settings, with the toolbar visible again.
        activity.findViewById(R.id.btn_ok).performClick();
        PhoneHost.settle();
        assertTrue(shown(activity) instanceof MovaSettingsFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        // reminding between hours is chosen and stored
        activity.findViewById(R.id.radio_between).performClick();
        // The radio click stores the choice at once, with no separate save step.
        assertTrue(!prefs.isStatusRemindAllDay());
    }

    @Test
    public void remindingBetweenHoursKeepsQuietOutsideThem() {
        prefs.setStatusRemindAllDay(false);
        // With start and stop both at 00:00, the broadcast must post nothing but must still arm
        // the next alarm.
        prefs.setStartMovaValue("00:00");
        prefs.setStopMovaValue("00:00");
        // Sending the action directly runs the reminder check without firing an alarm.
        context.sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.START_MOVA_ALARM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(alarms.peekNextScheduledAlarm());

        // With the stop at 23:59, the window covers nearly the whole day, so the same broadcast
        // now posts the reminder.
        prefs.setStopMovaValue("23:59");
        context.sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.START_MOVA_ALARM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(1));
    }
}
