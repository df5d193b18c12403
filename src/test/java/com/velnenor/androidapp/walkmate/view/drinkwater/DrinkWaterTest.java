package com.velnenor.androidapp.walkmate.view.drinkwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.view.main.MainLikeHostActivity;
import com.velnenor.androidapp.walkmate.view.main.adapter.DrawerListAdapter;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J19 drink water and J20 its reminders (Vivo SIM only). */
@RunWith(RobolectricTestRunner.class)
public class DrinkWaterTest {

    private Context context;
    private SharedPreferencesHelper prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = ApplicationData.getAppContext();
        prefs = ApplicationData.getPreferences();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FreshDatabase.open();
        setSim("72406");
        prefs.setDrinkWaterStatus(true);
    }

    private void setSim(String operator) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    private void idle() {
        // a second apart, as the screen ignores faster taps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The reminder runs on its own thread: waits up to 3 s for notification id. */
    private Notification awaitNotification(int id) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(notifications).getNotification(id);
            if (n != null) {
                return n;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void onlyAVivoSimShowsTheWaterFeatures() {
        assertTrue(NetworkUtils.isVivoSimCard());
        assertEquals(8, DrawerListAdapter.getDrawerListItems().size());
        setSim("72405"); // another Brazilian operator
        assertFalse(NetworkUtils.isVivoSimCard());
        assertEquals(5, DrawerListAdapter.getDrawerListItems().size());
        setSim("");
        assertFalse(NetworkUtils.isVivoSimCard());
    }

    @Test
    public void glassesAreStoredUntilTheGoalThenCountAsExtra() {
        prefs.setQuantityDrinkWater(500);
        MainLikeHostActivity host = Robolectric.buildActivity(MainLikeHostActivity.class).setup().get();
        Fragment screen = host.show(new DrinkWaterInfoFragment());
        idle();
        screen.getView().findViewById(R.id.btnAddDrinkWater).performClick();
        idle();
        assertEquals(250f, DailyData.getWaterDrankToday(), 0.1f);
        assertNull(shadowOf(notifications).getNotification(2582));

        screen.getView().findViewById(R.id.btnAddDrinkWater).performClick();
        idle();
        assertEquals(500f, DailyData.getWaterDrankToday(), 0.1f);
        assertNotNull("goal reached", shadowOf(notifications).getNotification(2582));

        screen.getView().findViewById(R.id.btnAddDrinkWater).performClick();
        idle();
        assertEquals(750f, DailyData.getWaterDrankToday(), 0.1f);
        assertEquals(250f, DailyData.getWaterDrankExtraToday(), 0.1f);

        screen.getView().findViewById(R.id.btnRemoveDrinkWater).performClick();
        idle();
        assertEquals(500f, DailyData.getWaterDrankToday(), 0.1f);
        assertEquals(0f, DailyData.getWaterDrankExtraToday(), 0.1f);
    }

    @Test
    public void aReminderAlarmPostsTheReminderWhoseActionAddsAGlass() throws Exception {
        prefs.setQuantityDrinkWater(2000);
        prefs.setStartDrinkWaterValue("0:00");
        prefs.setStopDrinkWaterValue("23:59");
        // as the settings screen does when the hours change
        new NotifyDrinkWater().cancelPendingAndReschedule();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);

        Notification reminder = awaitNotification(2583);
        assertNotNull("reminder posted", reminder);
        assertEquals(1, prefs.getQuantityNotification());
        // the reminder's thread schedules the next one after posting this one
        for (int i = 0; i < 60 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("next reminder scheduled", alarms.peekNextScheduledAlarm());

        // its "add a glass" action opens the drink water screen, which adds the glass
        Intent add = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        MainLikeHostActivity host = Robolectric.buildActivity(MainLikeHostActivity.class, add).setup().get();
        host.show(Fragment.instantiate(host, add.getStringExtra("pending_fragment"), add.getExtras()));
        idle();
        assertEquals(250f, DailyData.getWaterDrankToday(), 0.1f);
    }

    @Test
    public void aReminderAlarmOutsideTheHoursPostsNothing() throws Exception {
        prefs.setStartDrinkWaterValue("0:00");
        prefs.setStopDrinkWaterValue("0:01");
        // today's hours are over: the reminder is set for tomorrow
        new NotifyDrinkWater().cancelPendingAndReschedule();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        alarms.fireAlarm(alarm);

        assertNull(awaitNotification(2583));
        assertEquals(0, prefs.getQuantityNotification());
    }
}
