/*
 * Tests the scheduled start and stop of the step counter under Robolectric: alarms set from the
 * alarm settings screen, what firing them does, re-arming after boot and clock broadcasts, and the
 * day arithmetic in SettingsUtils. setUp gives each test a new database through FreshDatabase, and
 * closeDatabase drops it. Alarms are found in the shadow AlarmManager by the hour and minute they
 * fire at. PhoneHost.settle follows each click, send or broadcast so queued work has run before
 * the checks.
 */
package com.velnenor.androidapp.walkmate.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.settings.alarm.AlarmSettingsFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CounterScheduleTest {

    /**
     * Shadow of the system AlarmManager, recording what is set and cancelled; clearAlarms and
     * alarmAt read it.
     */
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() {
        FreshDatabase.open();
        ApplicationData.getPreferences().setShowSetupGuide(false);
        mAlarms = shadowOf((AlarmManager) PhoneHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Cancels each recorded alarm through the real manager by its PendingIntent, so later lookups
     * see only alarms set after this call.
     */
    private void clearAlarms() {
        AlarmManager alarmManager = (AlarmManager) PhoneHost.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
    }

    /**
     * Returns the first alarm whose local trigger time has this hour and minute, or null; the date
     * is ignored, so a test need not know which day 07:00 falls on.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmAt(int hour, int minute) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            if (at.get(Calendar.HOUR_OF_DAY) == hour && at.get(Calendar.MINUTE) == minute) {
                return alarm;
            }
        }
        return null;
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void theScheduleSetOnTheAlarmScreenStartsAndStopsTheCounter() throws Exception {
        MainActivity activity = PhoneHost.launch().get();
        shadowOf(activity).clickMenuItem(Constants.MENU_ITEM_ALARM);
        PhoneHost.settle();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof AlarmSettingsFragment);

        // every day (the default), start at 07:00, stop at 22:00
        activity.findViewById(R.id.alarm_start_toggle_button).performClick();
        activity.findViewById(R.id.alarm_stop_toggle_button).performClick();
        PhoneHost.settle();
        ShadowAlarmManager.ScheduledAlarm start = alarmAt(7, 0);
        ShadowAlarmManager.ScheduledAlarm stop = alarmAt(22, 0);
        assertNotNull(start);
        assertNotNull(stop);
        long now = System.currentTimeMillis();
        // With every day selected, the next start must be later than now and at most one day
        // ahead.
        assertTrue(start.getTriggerAtMs() > now && start.getTriggerAtMs() <= now + 24 * 3600 * 1000L);

        // 07:00: the counter starts and the next start is armed
        clearAlarms();
        // The alarms were cleared just before, so the 07:00 alarm found below can only have been
        // set by this firing.
        start.operation.send();
        PhoneHost.settle();
        // The pedometer start requested by the alarm is run here, and settled again, before
        // isStandardRunning is checked.
        PhoneHost.startRequestedPedometer();
        PhoneHost.settle();
        assertTrue(PedometerService.isStandardRunning());
        assertNotNull(alarmAt(7, 0));

        // 22:00: the counter stops
        stop.operation.send();
        PhoneHost.settle();
        assertTrue(!PedometerService.isStandardRunning());
        Intent stopped = shadowOf(PhoneHost.app()).getNextStoppedService();
        assertEquals(PedometerService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(!ApplicationData.getPreferences().getStepCounterStatus());
    }

    @Test
    public void droppingTodayFromTheScheduledDaysMovesTheStartToAnotherDay() throws Exception {
        // every day (the default), the counter starting at 23:59: armed for today
        ApplicationData.getPreferences().setStartScheduleValue("23:59");
        ApplicationData.getPreferences().setStartScheduleStatus(true);
        CounterSchedule.loadCounterSchedules(PhoneHost.app());
        MainActivity activity = PhoneHost.launch().get();
        shadowOf(activity).clickMenuItem(Constants.MENU_ITEM_ALARM);
        PhoneHost.settle();
        activity.findViewById(R.id.alarm_scheduled_days).performClick();
        PhoneHost.settle();
        ChoiceDialogFragment days = (ChoiceDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_days_schedule");
        // Calendar.DAY_OF_WEEK counts Sunday as 1; the comparison needs returnDayIndex to give
        // each choice position in that numbering, so only today's option is cleared.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean[] choices = days.getSelectedOptions();
        for (int i = 0; i < choices.length; i++) {
            choices[i] &= !SettingsUtils.returnDayIndex(i).equals(String.valueOf(today));
        }
        // The edited choices are written back and confirmed with the positive button, which
        // re-arms the start on a day other than today.
        days.setSelectedOptions(choices);
        days.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        PhoneHost.settle();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarmAt(23, 59).getTriggerAtMs());
        assertNotEquals(today, start.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void afterABootOrAClockChangeTheScheduleIsArmedAgainAndTheCounterRestarted() throws Exception {
        // Start, stop and counter status all on, with the 07:00 and 22:00 times: each broadcast
        // must arm exactly these two alarms and start PedometerService.
        ApplicationData.getPreferences().setStartScheduleStatus(true);
        ApplicationData.getPreferences().setStopScheduleStatus(true);
        ApplicationData.getPreferences().setStepCounterStatus(true);
        for (String action : Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED)) {
            // Cleared each pass so the count of 2 comes from that broadcast alone.
            clearAlarms();
            PhoneHost.app().sendBroadcast(new Intent(action));
            PhoneHost.settle();
            assertEquals(action, 2, mAlarms.getScheduledAlarms().size());
            assertNotNull(action, alarmAt(7, 0));
            assertNotNull(action, alarmAt(22, 0));
            assertEquals(action, PedometerService.class.getName(),
                    shadowOf(PhoneHost.app()).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void theNextRunFallsOnTheNextSelectedDay() {
        // Day strings use the Calendar.DAY_OF_WEEK numbers: "2" is Monday, "5" Thursday.
        HashSet<String> mondayAndThursday = new HashSet<>(Arrays.asList("2", "5"));
        // from Tuesday the next is Thursday, from Friday the week wraps to Monday
        assertEquals(Calendar.THURSDAY, SettingsUtils.nextWeekDay(mondayAndThursday, Calendar.TUESDAY));
        assertEquals(Calendar.MONDAY, SettingsUtils.nextWeekDay(mondayAndThursday, Calendar.FRIDAY));
        // With no selected day the result is 0, not a Calendar constant.
        assertEquals(0, SettingsUtils.nextWeekDay(new HashSet<String>(), Calendar.FRIDAY));

        Calendar wednesday = Calendar.getInstance();
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        // Counting forward from Wednesday (4): to Monday (2) wraps round as 7 - 4 + 2 = 5 days,
        // and to Thursday (5) it is 1.
        assertEquals(5, SettingsUtils.daysDifference(wednesday, new HashSet<>(List.of("2"))));
        assertEquals(1, SettingsUtils.daysDifference(wednesday, new HashSet<>(List.of("5"))));
        // only today: a week later
        assertEquals(7, SettingsUtils.daysDifference(wednesday, new HashSet<>(List.of("4"))));
        // Times need no zero padding and minutes compare as numbers: 7:00 before 22:00 gives -1,
        // and 22:30 after 22:05 gives 1, where text order of "30" and "5" would say the opposite.
        assertEquals(-1, SettingsUtils.compareDates("7:0", "22:0"));
        assertEquals(1, SettingsUtils.compareDates("22:30", "22:5"));
    }
}
