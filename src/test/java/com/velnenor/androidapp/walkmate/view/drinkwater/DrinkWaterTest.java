/*
 * Covers the drink water screen, its history, its reminder settings and the alarm-driven reminders
 * under Robolectric. setUp sets the SIM operator to the code that isVivoSimCard accepts, turns the
 * reminders on, opens a fresh database and runs AsyncTask work inline, so database work started by
 * a tap is finished when the tap returns. The helpers reach the screen through the drawer, find
 * dialogs by tag and search a dialog's view tree for its time picker. The reminder tests schedule
 * through NotifyDrinkWater, fire the alarm with ShadowAlarmManager, and poll for the notification
 * that a background thread posts.
 */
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
import android.media.AudioManager;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.telephony.TelephonyManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.view.main.DrawerTap;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.picker.ScheduleTimePicker;
import com.velnenor.androidapp.walkmate.view.settings.water.WaterSettingsFragment;
import com.velnenor.androidapp.walkmate.view.main.adapter.DrawerListAdapter;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drink water and its reminders (Vivo SIM only). */
@RunWith(RobolectricTestRunner.class)
public class DrinkWaterTest {

    /**
     * These fields are assigned anew in setUp for every test.
     */
    private Context context;
    private SharedPreferencesHelper prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = ApplicationData.getAppContext();
        prefs = ApplicationData.getPreferences();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs every AsyncTask on the calling thread, so DailyData reads right after a tap see
        // what the tap stored.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FreshDatabase.open();
        prefs.setShowSetupGuide(false);
        // The operator code set here is the one isVivoSimCard accepts;
        // onlyAVivoSimShowsTheWaterFeatures swaps it to show the other cases.
        setSim("72406");
        prefs.setDrinkWaterStatus(true);
    }

    /**
     * The screen the drawer or menu put into the R.id.content container.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** The user starts the program and picks Drink water in the drawer. */
    private MainActivity openDrinkWater() throws Exception {
        MainActivity activity = PhoneHost.launch().get();
        // The drawer position is taken from the enum's ordinal, so this holds only while the
        // drawer rows follow the order of DrawerListAdapter.LIST_ITEM.
        DrawerTap.tap(activity, DrawerListAdapter.LIST_ITEM.VIVO_DRINK_WATER.ordinal());
        assertTrue(shown(activity) instanceof DrinkWaterInfoFragment);
        return activity;
    }

    /**
     * Fails with the tag as message when no dialog has that tag, and returns the decor view so
     * that buttons and the picker can be found by id.
     */
    private static View dialogView(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * Depth-first search that returns the first ScheduleTimePicker in pre-order, or null when the
     * tree has none.
     */
    private static ScheduleTimePicker findPicker(View view) {
        if (view instanceof ScheduleTimePicker) {
            return (ScheduleTimePicker) view;
        }
        // The instanceof test in the condition ends the loop at once for leaf views, before any
        // cast is tried.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ScheduleTimePicker found = findPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the time in the time dialog and confirms it. */
    private void pickTime(MainActivity activity, String tag, int hour, int minute) throws Exception {
        View dialog = dialogView(activity, tag);
        findPicker(dialog).setSelectedTime(hour, minute);
        dialog.findViewById(R.id.basic_dialog_button_positive).performClick();
        PhoneHost.settle();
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
        // 60 rounds of 50 ms make up the wait. Idling the main looper on each round lets tasks
        // that the reminder thread posts back to the main thread run. null means the time ran out.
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
        // Turning the water features on adds three rows: 8 drawer rows with the accepted operator
        // against 5 without it. An empty operator is rejected too.
        assertEquals(8, DrawerListAdapter.getDrawerListItems().size());
        setSim("72405"); // another Brazilian operator
        assertFalse(NetworkUtils.isVivoSimCard());
        assertEquals(5, DrawerListAdapter.getDrawerListItems().size());
        setSim("");
        assertFalse(NetworkUtils.isVivoSimCard());
    }

    @Test
    public void glassesAreStoredUntilTheGoalThenCountAsExtra() throws Exception {
        // With a goal of 500 and a glass of 250: the first add stores 250 and posts no completion
        // notice; the second reaches 500 and posts it; the third stores 750 with 250 counted as
        // extra; one removal takes the extra away first, leaving 500 and 0 extra.
        prefs.setQuantityDrinkWater(500);
        MainActivity activity = openDrinkWater();
        Fragment screen = shown(activity);
        idle();
        // what the screen shows and listens to lies within the window, at a usable size
        for (int id : new int[] {R.id.txtCurrentWaterAmount, R.id.cup0, R.id.icoPen, R.id.btnAddDrinkWater, R.id.btnRemoveDrinkWater}) {
            View view = screen.getView().findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(view.isShown() && view.getHeight() > 0 && at[1] + view.getHeight() <= view.getRootView().getHeight());
        }
        screen.getView().findViewById(R.id.icoPen).performClick();
        PhoneHost.settle();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_water_quantity")).dismiss();
        screen.getView().findViewById(R.id.btnAddDrinkWater).performClick();
        idle();
        assertEquals(250f, DailyData.getWaterDrankToday(), 0.1f);
        assertNull(shadowOf(notifications).getNotification(Constants.WATER_CYCLE_COMPLETED_NOTIFICATION));

        screen.getView().findViewById(R.id.btnAddDrinkWater).performClick();
        idle();
        assertEquals(500f, DailyData.getWaterDrankToday(), 0.1f);
        assertNotNull("goal reached", shadowOf(notifications).getNotification(Constants.WATER_CYCLE_COMPLETED_NOTIFICATION));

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
    public void withTheRemindersOffItsNoticeLeadsToTheirSettings() throws Exception {
        // With the reminders off the screen shows the notice, and tapping the notice replaces the
        // content with the reminder settings.
        prefs.setDrinkWaterStatus(false);
        MainActivity activity = openDrinkWater();
        View notice = shown(activity).getView().findViewById(R.id.drinWaterOff);
        assertTrue(notice.isShown() && notice.getHeight() > 0);
        notice.performClick();
        PhoneHost.settle();
        assertTrue(shown(activity) instanceof WaterSettingsFragment);
    }

    @Test
    public void itsMenuShowsTheHistoryAndTheReminderSettings() throws Exception {
        // The goal of 2000 means eight glasses of 250, which the stop time check further down
        // works with.
        prefs.setQuantityDrinkWater(2000);
        prefs.setStartDrinkWaterValue("8:0");
        prefs.setStopDrinkWaterValue("22:0");
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        MainActivity activity = openDrinkWater();
        idle();
        shown(activity).getView().findViewById(R.id.btnAddDrinkWater).performClick();
        idle();
        assertEquals(250f, DailyData.getWaterDrankToday(), 0.1f);

        // History: this month's glasses
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 81);
        PhoneHost.settle();
        Fragment history = shown(activity);
        assertTrue(history instanceof DrinkWaterHistoryFragment);
        // The single glass gives one history row, and 250 ml appear as a month total of 0.25 in
        // liters.
        assertEquals(1, ((ListView) history.getView().findViewById(R.id.listViewWaterHistory)).getAdapter().getCount());
        assertEquals("0.25 " + activity.getString(R.string.WM_WATER_UNIT_LITERS),
                ((TextView) history.getView().findViewById(R.id.txtMonthTotal)).getText().toString());
        // Back returns from the history to the info screen, so the settings are then opened from
        // the same place.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof DrinkWaterInfoFragment);

        // Settings: hours, goal, then off
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 82);
        PhoneHost.settle();
        Fragment settings = shown(activity);
        assertTrue(settings instanceof WaterSettingsFragment);
        settings.getView().findViewById(R.id.txtHourStart).performClick();
        PhoneHost.settle();
        pickTime(activity, "dialog_start_water_schedule", 9, 30);
        // Times are stored as hour and minute joined by a colon without padding, as "22:0" shows.
        assertEquals("9:30", prefs.getStartDrinkWaterValue());
        settings.getView().findViewById(R.id.txtHourEnd).performClick();
        PhoneHost.settle();
        pickTime(activity, "dialog_stop_water_schedule", 10, 0); // too short for eight glasses
        // A stop at 10:00 leaves 30 minutes after the 9:30 start for the eight glasses, so the
        // choice is refused and the stop stays "22:0". A stop at 20:00 is accepted next.
        assertEquals("22:0", prefs.getStopDrinkWaterValue());
        settings.getView().findViewById(R.id.txtHourEnd).performClick();
        PhoneHost.settle();
        pickTime(activity, "dialog_stop_water_schedule", 20, 0);
        assertEquals("20:0", prefs.getStopDrinkWaterValue());

        settings.getView().findViewById(R.id.setWaterQuantity).performClick();
        PhoneHost.settle();
        View goal = dialogView(activity, "dialog_water_quantity");
        ((SeekBar) goal.findViewById(R.id.water_picker)).setProgress(4);
        goal.findViewById(R.id.basic_dialog_button_positive).performClick();
        PhoneHost.settle();
        assertEquals(3000, prefs.getQuantityDrinkWater());

        // setUp turned the reminders on, so this one tap turns them off.
        settings.getView().findViewById(R.id.drinkWaterswitch).performClick();
        PhoneHost.settle();
        assertFalse(prefs.isDrinkWaterEnabled());
    }

    @Test
    public void aReminderAlarmPostsTheReminderWhoseActionAddsAGlass() throws Exception {
        // The reminder hours are of the local day: run at noon of a zone, so that one is left
        // today at any hour on this machine (after the last one the app rightly waits for tomorrow).
        TimeZone zone = TimeZone.getDefault();
        // The offset is 12 minus the current UTC hour. At 15:00 UTC the zone is GMT-03:00, so the
        // local time is noon. "%+03d" always gives a sign and two digits, for example -3 becomes
        // "-03" and 9 becomes "+09".
        TimeZone.setDefault(TimeZone.getTimeZone(
                String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            remindAndAddAGlass();
        } finally {
            // The default zone is put back even when the steps fail, so later tests run in the
            // machine's own zone.
            TimeZone.setDefault(zone);
        }
    }

    private void remindAndAddAGlass() throws Exception {
        prefs.setQuantityDrinkWater(2000);
        // The hours span the whole day and the goal gives eight glasses, so at local noon a
        // reminder is still due today.
        prefs.setStartDrinkWaterValue("0:00");
        prefs.setStopDrinkWaterValue("23:59");
        // as the settings screen does when the hours change
        new NotifyDrinkWater().cancelPendingAndReschedule();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The earliest scheduled alarm is the one cancelPendingAndReschedule just set; firing it
        // runs the reminder as if the time had come.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);

        Notification reminder = awaitNotification(Constants.WATER_DRINK_WARNING_NOTIFICATION);
        assertNotNull("reminder posted", reminder);
        // The count of reminders posted goes to 1 with this first reminder.
        assertEquals(1, prefs.getQuantityNotification());
        // the reminder's thread schedules the next one after posting this one
        for (int i = 0; i < 60 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("next reminder scheduled", alarms.peekNextScheduledAlarm());

        // its "add a glass" action opens the drink water screen, which adds the glass
        Intent add = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, add).setup().get();
        idle();
        assertTrue(shown(activity) instanceof DrinkWaterInfoFragment);
        assertEquals(250f, DailyData.getWaterDrankToday(), 0.1f);
    }

    @Test
    public void aReminderAlarmOutsideTheHoursPostsNothing() throws Exception {
        prefs.setStartDrinkWaterValue("0:00");
        // A one-minute window at midnight is already over at any later hour, so the alarm set is
        // in the future and firing it early falls outside the hours.
        prefs.setStopDrinkWaterValue("0:01");
        // today's hours are over: the reminder is set for tomorrow
        new NotifyDrinkWater().cancelPendingAndReschedule();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        alarms.fireAlarm(alarm);

        // Here the poll runs its full length before returning null, and the reminder count stays
        // at 0.
        assertNull(awaitNotification(Constants.WATER_DRINK_WARNING_NOTIFICATION));
        assertEquals(0, prefs.getQuantityNotification());
    }
}
