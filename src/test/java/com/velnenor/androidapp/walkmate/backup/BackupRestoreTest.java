/*
 * Drives the phone app's Backup settings screen under Robolectric. Each test seeds the database
 * and preferences, opens the screen through MainActivity's pending-fragment extra, taps list rows
 * and dialog buttons, and then checks the file on emulated external storage, the last
 * notification, stored rows, preferences, alarms and broadcasts. setUp gives every test mounted
 * storage, granted backup permissions, inline AsyncTask work, a fresh database and cleared
 * BackupHelper task fields. openBackupSettings must run before tapOption, dialog or tapYes,
 * because they read the activity and fragment it stores. The three tests cover a full
 * save-and-restore round trip, the older XML format, and a missing or truncated file.
 */
package com.velnenor.androidapp.walkmate.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Standard;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.Constants;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.settings.backup.BackupSettingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings' Backup screen in the phone app: save the data to walkmate_data.dat and restore it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * 86,400,000 ms; MONDAY + DAY is the row for the following day.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long MONDAY = 1400457600000L; // 2014-05-19

    /**
     * Set in setUp; the activity and fragment stay null until openBackupSettings runs.
     */
    private Context mApp;
    private MainActivity mActivity;
    private BackupSettingsFragment mFragment;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted, which is where backupFile places walkmate_data.dat.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the storage permission the screen asks for (BackupPermissionTest) is granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                com.velnenor.androidapp.walkmate.utils.PermissionUtils.getBackupPermissions());
        // the tasks' background work runs on the test thread, their results when the looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Written before any activity is built, so MainActivity starts with this preference
        // already off.
        ApplicationData.getPreferences().setShowSetupGuide(false);
        // each test has its own app folder: the shared database helper and the tasks the backup
        // helper keeps must not come from an earlier test
        FreshDatabase.open();
        // The names must match BackupHelper's static fields exactly; a renamed field makes
        // setStaticField throw and every test fail here.
        for (String task : new String[] {"sGenerateBackupTask", "sSaveBackupTask",
                "sSearchForBackupTask", "sRestoreBackupTask"}) {
            ReflectionHelpers.setStaticField(BackupHelper.class, task, null);
        }
    }

    /**
     * Undoes the executor override so it does not leak into later test classes.
     */
    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /** Opens Settings > Backup the way a notification does: MainActivity with a pending fragment. */
    private void openBackupSettings() {
        // The extra carries the fragment's class name, which MainActivity reads to show Backup
        // settings directly.
        Intent intent = new Intent(mApp, MainActivity.class)
                .putExtra("pending_fragment", BackupSettingsFragment.class.getName());
        // Runs the lifecycle up to resume, then idles so the pending fragment transaction is
        // committed before the fragment is looked up.
        mActivity = Robolectric.buildActivity(MainActivity.class, intent)
                .create().start().postCreate(null).resume().get();
        idle();
        // The cast fails if any other fragment occupies R.id.content.
        mFragment = (BackupSettingsFragment) mActivity.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Runs posted main-looper work; because background work already ran inline, this is where task
     * results, dialogs and notifications appear.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passes a null view and uses the position as the id; in these tests 0 is Save backup and 1 is
     * Load backup.
     */
    private void tapOption(int position) {
        ListView list = mFragment.getListView();
        list.performItemClick(null, position, position);
        idle();
    }

    /**
     * Returns null when no dialog with that tag is currently added.
     */
    private BasicDialogFragment dialog(String tag) {
        return (BasicDialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Fails with the tag in the message when the dialog is absent; otherwise it clicks the
     * positive button and idles so the follow-up work completes.
     */
    private void tapYes(String tag) {
        BasicDialogFragment dialog = dialog(tag);
        assertNotNull("no dialog " + tag, dialog);
        dialog.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        idle();
    }

    /**
     * Takes the most recently posted notification; String.valueOf turns a null ticker into "null",
     * so a mismatch fails the comparison instead of throwing.
     */
    private String lastNotification() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertFalse("no notification", all.isEmpty());
        return String.valueOf(all.get(all.size() - 1).tickerText);
    }

    private static File backupFile() {
        return new File(Environment.getExternalStorageDirectory(), "WalkMate/" + BackupHelper.BACKUP_FILE_NAME);
    }

    /**
     * One "date:steps" string per row, in selectAll order, so whole lists can be compared before
     * and after.
     */
    private static List<String> storedDays() {
        List<String> days = new ArrayList<>();
        for (Standard s : DailyData.selectAll()) {
            days.add(s.getDate() + ":" + s.getSteps());
        }
        return days;
    }

    /**
     * One "label:distance:sections" string per training, e.g. "Park loop:2500.0:1" for the one
     * stored below.
     */
    private static List<String> storedTrainings() {
        List<String> trainings = new ArrayList<>();
        for (Training t : TrainingData.select(false)) {
            trainings.add(t.getTrainingLabel() + ":" + t.getTotalDistance() + ":"
                    + t.getTrainingSections().size());
        }
        return trainings;
    }

    /**
     * Stores two consecutive days (8500 and 4300 steps) and one training with a single 1000 m lap.
     */
    private static void storeWalkAndTraining() {
        DailyData.insert(new Standard(MONDAY, 8500, 3600000f, 6200f, 10000));
        DailyData.insert(new Standard(MONDAY + DAY, 4300, 1800000f, 3100f, 10000));
        Training training = new Training();
        training.setTrainingLabel("Park loop");
        training.setTrainingDate(MONDAY + 3600000L);
        training.setTrainingDuration(1200000L);
        training.setTotalDistance(2500f);
        Training.Section lap = new Training.Section();
        lap.setDistance(1000f);
        lap.setTime(480000L);
        training.addSection(lap);
        // saveSections needs the id that saveTraining returns, so the two calls must stay in this
        // order.
        long id = TrainingData.saveTraining(training);
        TrainingData.saveSections(training.getTrainingSections(), id);
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void aBackupSavedAndRestoredBringsBackTheStepsTrainingsAndSettings() throws Exception {
        storeWalkAndTraining();
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        prefs.setDailyGoalValue(7000);
        prefs.setStartScheduleStatus(true);
        prefs.setStartScheduleValue("07:30");
        // Captured before the backup so the restored state can be compared with it.
        List<String> days = storedDays();
        List<String> trainings = storedTrainings();
        assertEquals(days.toString(), 2, days.size());
        assertEquals(1, trainings.size());

        openBackupSettings();
        // The gathering task runs inline, so the confirmation dialog already exists when tapOption
        // returns.
        tapOption(0); // Save backup: the data is gathered, then the user confirms how much it takes
        String ask = ((android.widget.TextView) dialog("dialog_backup_save").getDialog()
                .findViewById(R.id.basic_dialog_message)).getText().toString();
        // A message such as "Backup needs 3.2 KB. Continue?" matches; the size must be followed by
        // " KB." and a space.
        assertTrue(ask, ask.matches(".* needs [\\d.,]+ KB\\. .*"));
        tapYes("dialog_backup_save");
        assertTrue(backupFile().isFile());
        assertEquals(mApp.getString(R.string.WM_NOTIFICATION_BACKUP_DONE), lastNotification());

        // the data changes after the backup
        DailyData.insert(new Standard(MONDAY + 2 * DAY, 999, 0f, 0f, 10000));
        // Removes the only training, so a matching list later proves the restore brought it back.
        TrainingData.deleteTraining(TrainingData.select(false).get(0).getTrainingId());
        prefs.setDailyGoalValue(12000);
        prefs.setStartScheduleStatus(false);
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Emptying the alarm list first means a non-empty list afterwards shows that the restore
        // scheduled something.
        shadowOf(alarms).getScheduledAlarms().clear();

        tapOption(1); // Load backup: found, the user confirms, it is restored
        tapYes("dialog_backup_found");
        assertEquals(mApp.getString(R.string.WM_NOTIFICATION_BACKUP_RESTORE_COMPLETE), lastNotification());
        // the restored goal is also written to today's row, which the restore adds
        assertEquals(days, storedDays().subList(0, 2));
        // Three rows in total: the two saved days plus today's row; the 999-step row added after
        // the backup is therefore not among them.
        assertEquals(3, storedDays().size());
        assertEquals(trainings, storedTrainings());
        assertEquals(7000, prefs.getDailyGoalValue());
        assertTrue(prefs.getStartScheduleStatus());
        // the step counter schedule is armed again, and running trainings and screens were told
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        boolean told = false;
        // Scans every broadcast sent so far; any single match sets told.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= Constants.NOTIFY_RESTORING_BACKUP.equals(i.getAction());
        }
        assertTrue("NOTIFY_RESTORING_BACKUP not sent", told);
    }

    @Test
    public void aBackupOfTheOldXmlFormatIsRestored() throws Exception {
        // The month attribute is taken as zero-based: month="10" with day_number 4 is expected as
        // GregorianCalendar(2013, 10, 4), which is 4 November 2013.
        String xml = "<?xml version=\"1.0\"?><BACKUP>"
                + "<STANDARD><YEAR year=\"2013\"><MONTH month=\"10\" monthly_goal=\"300000\">"
                + "<WEEK week_number=\"45\" weekly_goal=\"70000\">"
                + "<DAY day_number=\"4\"><STEPS>6100</STEPS><DAILY_GOAL>9000</DAILY_GOAL>"
                + "<DISTANCE>4.4</DISTANCE><TIME>50.0</TIME></DAY>"
                + "</WEEK></MONTH></YEAR></STANDARD>"
                + "<TRAINING><SESSION name=\"Old run\" id=\"3\"><DISTANCE>1500</DISTANCE>"
                + "<PROGRAM_ID>-1</PROGRAM_ID><DATE>1383552000000</DATE><TIME>900000</TIME>"
                + "<CALORIES>80</CALORIES><LAP time=\"450000\" distance=\"750\"/>"
                + "<LAP time=\"450000\" distance=\"750\"/></SESSION>"
                // its program is not in the backup: the training still keeps its laps
                + "<SESSION name=\"Hill\" id=\"4\"><DISTANCE>800</DISTANCE><PROGRAM_ID>7</PROGRAM_ID>"
                + "<DATE>1383638400000</DATE><TIME>600000</TIME><CALORIES>40</CALORIES>"
                + "<LAP time=\"300000\" distance=\"400\"/><LAP time=\"300000\" distance=\"400\"/></SESSION></TRAINING>"
                + "<TRAINING_PROGRAM></TRAINING_PROGRAM>"
                + "<DEFINITIONS><DISTANCE_UNIT>0</DISTANCE_UNIT><MASS_UNIT>4</MASS_UNIT>"
                + "<WEIGHT>68.0</WEIGHT><GOAL_TYPE value=\"9000\">0</GOAL_TYPE>"
                + "<VOICE_FEEDBACK_STATUS>0</VOICE_FEEDBACK_STATUS><LANGUAGE>1</LANGUAGE><INFORMATION>1,1,0,0</INFORMATION>"
                + "<CSCHEDULE_START schedule_time=\"08:00\">0</CSCHEDULE_START>"
                + "<CSCHEDULE_STOP schedule_time=\"20:00\">0</CSCHEDULE_STOP>"
                + "</DEFINITIONS></BACKUP>";
        // Creates the WalkMate folder, because FileOutputStream does not create missing
        // directories.
        backupFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(backupFile())) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }

        openBackupSettings();
        tapOption(1);
        tapYes("dialog_backup_found");

        assertEquals(mApp.getString(R.string.WM_NOTIFICATION_BACKUP_RESTORE_COMPLETE), lastNotification());
        List<Standard> days = DailyData.selectAll();
        assertEquals(storedDays().toString(), 1, days.size());
        assertEquals(6100, days.get(0).getSteps());
        assertEquals(new java.util.GregorianCalendar(2013, 10, 4).getTimeInMillis(), days.get(0).getDate());
        // The string is compared exactly, order included; "Hill" keeps both of its 400 m laps even
        // though its program 7 is not in the backup.
        assertEquals("[Hill:800.0:2, Old run:1500.0:2]", storedTrainings().toString());
        // The goal comes from the value attribute of GOAL_TYPE, 9000.
        assertEquals(9000, ApplicationData.getPreferences().getDailyGoalValue());
        assertEquals(68.0f, ApplicationData.getPreferences().getWeight(), 0.001f);
    }

    @Test
    public void aBrokenOrMissingBackupIsReportedAndNothingIsLost() throws Exception {
        // No backup file has been written in this test yet, so Load backup shows the not-found
        // dialog.
        openBackupSettings();
        tapOption(1);
        assertNotNull("not-found dialog", dialog("dialog_backup_not_found"));
        dialog("dialog_backup_not_found").dismiss();
        idle();

        storeWalkAndTraining();
        tapOption(0);
        tapYes("dialog_backup_save");
        // Added after the save, so the database now holds a row the file lacks, and a partial
        // restore would show up in the comparison.
        DailyData.insert(new Standard(MONDAY + 2 * DAY, 999, 0f, 0f, 10000));
        List<String> days = storedDays();
        List<String> trainings = storedTrainings();
        // the file is cut short, as by a full card or an interrupted copy
        try (RandomAccessFile file = new RandomAccessFile(backupFile(), "rw")) {
            // Keeps the first half of the bytes; for example, a 4,000-byte file becomes 2,000
            // bytes.
            file.setLength(file.length() / 2);
        }

        tapOption(1);
        tapYes("dialog_backup_found");
        // A failed restore leaves both lists exactly as they were before the load.
        assertEquals(mApp.getString(R.string.WM_NOTIFICATION_BACKUP_RESTORE_FAILED), lastNotification());
        assertEquals(days, storedDays());
        assertEquals(trainings, storedTrainings());
    }
}
