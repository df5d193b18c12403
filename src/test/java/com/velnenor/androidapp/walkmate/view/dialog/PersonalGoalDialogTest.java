/*
 * Drives the step screen's daily goal dialog through its buttons and checks where the chosen goal
 * lands: the preferences, the goal label and the daily row for today. Each test gets a fresh
 * database, and the setup guide is off so that the launch shows the step screen. The second test
 * shows that the goal label opens the dialog only while the counter runs, which is why both dialog
 * tests go through stepScreenWithCounterOn first. The last test calls MathUtils.getPercentage
 * directly.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MathUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalGoalDialogTest {

    @Before
    public void setUp() {
        // Opened before every test and closed in closeDatabase, so no test sees rows written by
        // another.
        FreshDatabase.open();
        // With the guide flag false, a launch goes straight to the step counter screen rather than
        // the first-run guide.
        ApplicationData.getPreferences().setShowSetupGuide(false);
    }

    /**
     * The switch click is followed by PhoneHost.startRequestedPedometer and a settle, so the
     * counter is running before any test taps the goal label.
     */
    private static MainActivity stepScreenWithCounterOn() throws Exception {
        MainActivity activity = PhoneHost.launch().get();
        activity.findViewById(R.id.pedometer_switch).performClick();
        PhoneHost.startRequestedPedometer();
        PhoneHost.settle();
        return activity;
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void theGoalSetOnTheStepScreenIsStoredForTodayAndShown() throws Exception {
        MainActivity activity = stepScreenWithCounterOn();
        activity.findViewById(R.id.value_daily_goal).performClick();
        PhoneHost.settle();
        PersonalGoalDialog dialog = (PersonalGoalDialog) activity.getFragmentManager().findFragmentByTag("personal_dialog");
        // the healthy goal at first: the user picks a personal goal two steps of 500 below it
        dialog.getDialog().findViewById(R.id.personal_goal_btn).performClick();
        // Traced from the healthy goal of 10000: two removals give 10000 - 500 - 500 = 9000, which
        // the positive button then saves.
        dialog.getDialog().findViewById(R.id.btnRemove).performClick();
        dialog.getDialog().findViewById(R.id.btnRemove).performClick();
        dialog.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        PhoneHost.settle();

        // Type 0 goes with the personal goal here, and type 1 goes with the healthy goal in the
        // next test; the label shows the value with a thousands separator.
        assertEquals(9000, ApplicationData.getPreferences().getDailyGoalValue());
        assertEquals(0, ApplicationData.getPreferences().getDailyGoalType());
        assertEquals("9,000", ((TextView) activity.findViewById(R.id.value_daily_goal)).getText().toString());
        // The row keyed by today's start millis is polled through PhoneHost.waitFor rather than
        // read once, so the check still passes if the write lands after settle returns.
        assertTrue(PhoneHost.waitFor(() -> DailyData.findDailyGoalByDate(DateTimeUtils.getMillisToday()) == 9000));
    }

    @Test
    public void theHealthyGoalIsTenThousandAndTheGoalCannotBeChangedWhileTheCounterIsOff() throws Exception {
        MainActivity activity = stepScreenWithCounterOn();
        activity.findViewById(R.id.value_daily_goal).performClick();
        PhoneHost.settle();
        PersonalGoalDialog dialog = (PersonalGoalDialog) activity.getFragmentManager().findFragmentByTag("personal_dialog");
        dialog.getDialog().findViewById(R.id.personal_goal_btn).performClick();
        dialog.getDialog().findViewById(R.id.btnRemove).performClick();
        // The personal button and one removal first bring the value to 9500, then the healthy
        // button switches back, so the saved result is 10000 with type 1 whatever was removed
        // before.
        dialog.getDialog().findViewById(R.id.health_goal_btn).performClick();
        dialog.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        PhoneHost.settle();
        assertEquals(10000, ApplicationData.getPreferences().getDailyGoalValue());
        assertEquals(1, ApplicationData.getPreferences().getDailyGoalType());

        // counter off: the goal button does nothing
        activity.findViewById(R.id.pedometer_switch).performClick();
        PhoneHost.settle();
        activity.findViewById(R.id.value_daily_goal).performClick();
        PhoneHost.settle();
        // A null fragment for the tag means the tap on the label opened no dialog, and the
        // standard pedometer service is reported as stopped.
        assertNull(activity.getFragmentManager().findFragmentByTag("personal_dialog"));
        assertTrue(!PedometerService.isStandardRunning());
    }

    @Test
    public void theProgressIsTheShareOfTheGoalWalked() {
        // The first argument is the goal and the second the steps walked: 2000 * 100 / 8000 = 25.
        // Going past the goal is not capped (15000 of 10000 gives 150), and zero walked gives 0.
        assertEquals(25, MathUtils.getPercentage(8000, 2000));
        assertEquals(150, MathUtils.getPercentage(10000, 15000));
        assertEquals(0, MathUtils.getPercentage(10000, 0));
    }
}
