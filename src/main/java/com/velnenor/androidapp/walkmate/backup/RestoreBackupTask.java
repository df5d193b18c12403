/*
 * Restores saved app data on a pool thread: doInBackground loads the backup object, then either
 * writes a current WMBackup into the cleared database and preferences, or parses an older XML
 * string backup section by section. Progress goes through publishProgress, with mProgressMax as
 * the total, to the BackupRestoreListener on the UI thread, and onPostExecute reports success or
 * failure. A start method must run first, because doInBackground and the callbacks call mListener
 * without a null check. For a current backup, a running pedometer service is stopped before the
 * tables are cleared and started again at the end.
 */
package com.velnenor.androidapp.walkmate.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.backup.compat.DefinitionsObj;
import com.velnenor.androidapp.walkmate.backup.compat.ProgramObj;
import com.velnenor.androidapp.walkmate.backup.compat.StandardObj;
import com.velnenor.androidapp.walkmate.backup.compat.TrainingObj;
import com.velnenor.androidapp.walkmate.backup.compat.parser.DefinitionsDataParser;
import com.velnenor.androidapp.walkmate.backup.compat.parser.ProgramsDataParser;
import com.velnenor.androidapp.walkmate.backup.compat.parser.StandardDataParser;
import com.velnenor.androidapp.walkmate.backup.compat.parser.TrainingDataParser;
import com.velnenor.androidapp.walkmate.model.Definitions;
import com.velnenor.androidapp.walkmate.model.Ghost;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Standard;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.WMBackup;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.DataBaseHelper;
import com.velnenor.androidapp.walkmate.persistence.GhostRelationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.receiver.CounterSchedule;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.Constants;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.IOUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.view.drinkwater.NotifyDrinkWater;
import com.velnenor.androidapp.walkmate.view.settings.RestoreBackupItemView;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This task restores a backup file into the app database and preferences, supporting both
 * current backups and backups from an older version of walkmate.
 */
public class RestoreBackupTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * The backup restore listener
     */
    private BackupRestoreListener mListener;

    /**
     * The maximum progress value reported to the listener
     */
    private int mProgressMax;

    /**
     * The screen that started the restore, used to show the notice message. Null when the task
     * is started by BackupHelper.
     */
    private Context mContext;

    /**
     * Shown to the user when the restore starts; null shows nothing.
     */
    private String mNoticeMessage;

    /**
     * Kept for the settings item; the restore itself cannot be cancelled (see start).
     */
    private boolean mRestartOnCancel = true;

    /**
     * The listener of a settings item, told when the restore starts.
     */
    private RestoreBackupItemView.BackupRestoreListener mItemListener;

    /**
     * Leaves mContext null, so onPreExecute shows no notice message even if one is set.
     */
    RestoreBackupTask() {
    }

    /**
     * @param context    the screen that starts the restore
     * @param backupFile the file found by BackupHelper.searchForBackupFile(), which is the backup
     *                   file this task reads
     */
    public RestoreBackupTask(Context context, File backupFile) {
        // Only the context is kept; the notice toast needs both this context and a message from
        // setNoticeMessage.
        mContext = context;
    }

    /**
     * Must be called before start, because onPreExecute reads the message when execution begins.
     */
    public void setNoticeMessage(String noticeMessage) {
        mNoticeMessage = noticeMessage;
    }

    public void setRestartOnCancel(boolean restartOnCancel) {
        mRestartOnCancel = restartOnCancel;
    }

    /**
     * Starts the task for a settings item, whose listener (may be null) is told when the restore
     * starts.
     */
    public synchronized void start(boolean cancelable,
            RestoreBackupItemView.BackupRestoreListener listener) {
        // The item listener is only told about the start in onPreExecute; the no-op listener below
        // fills mListener, so the background and progress callbacks still have a non-null target.
        mItemListener = listener;
        start(cancelable, new BackupRestoreListener() {
            @Override
            public void onBackupRestored() {
            }

            @Override
            public void onBackupRestoreFailed() {
            }

            @Override
            public void onBackupRestoreStarted() {
            }

            @Override
            public void onBackupProgressChanged(int currentProgress, int maxProgress) {
            }

            @Override
            public void onPreparingBackup() {
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the toast and the item callback come
        // before any data is touched.
        if (mContext != null && mNoticeMessage != null) {
            Toast.makeText(mContext, mNoticeMessage, Toast.LENGTH_LONG).show();
        }
        if (mItemListener != null) {
            mItemListener.onBackupRestoreStarted();
        }
    }

    /**
     * Start the task asynchronously.
     *
     * @param cancelable Not used.
     * @param listener   An listener of {@link com.velnenor.androidapp.walkmate.backup.BackupRestoreListener}
     */
    public synchronized void start(boolean cancelable, BackupRestoreListener listener) {
        mListener = listener;
        // Uses the thread pool executor, so this restore can run alongside other tasks; an
        // AsyncTask runs only once, so a second start on the same instance throws
        // IllegalStateException.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ok = false;

        // Called from the background thread, unlike the other listener callbacks, which AsyncTask
        // delivers on the UI thread.
        mListener.onPreparingBackup();

        try {
            // An interrupt only shortens the pause; it is ignored and the restore goes on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // The loaded object picks the path: a WMBackup goes to restoreBackup and a String goes to
        // the XML restore. Null or any other type leaves ok false, so onPostExecute reports
        // failure.
        Object obj = IOUtils.loadWalkmateBackup("walkmate_data.dat");
        if (obj != null) {
            if (obj instanceof WMBackup) {
                ok = restoreBackup((WMBackup) obj);
            } else if (obj instanceof String) {
                ok = compatRestoreBackup((String) obj);
            }
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        return ok;
    }

    /**
     * Restore a backup saved by the current version of the app.
     *
     * @param obj The loaded backup
     * @return True when the backup was restored successfully
     */
    private boolean restoreBackup(WMBackup obj) {
        // The progress total counts one unit per day, training, lap, program, ghost relation and
        // drink, plus one for definitions. The insert loops below add to count in the same units.
        int total = obj.getStandard().size();
        int count = 0;

        boolean shouldRestart = false;

        // Example: 10 days, 2 trainings with 3 laps each (8), 1 program, 4 drinks, no ghosts and
        // definitions give a total of 10 + 8 + 1 + 4 + 0 + 1 = 24.
        total += obj.getTotalTrainingsAndLaps();
        total += obj.getPrograms().size();
        total += obj.getWaterDrank().size(); // consumed drinks water
        total += obj.getGhosts() != null ? obj.getGhosts().size() : 0; // ghost relations
        total += 1; // definitions

        // The service is stopped only if the step counter is on, and shouldRestart remembers to
        // start it again once the restore is done.
        if (ApplicationData.getPreferences().getStepCounterStatus()) {
            PedometerService.stopService();
            shouldRestart = true;
        }

        ApplicationData.getSpeakFeedback().cancelSpeaking();

        Context context = ApplicationData.getAppContext();
        // A running training ends and the old settings screens close before their data goes.
        context.sendBroadcast(new Intent(Constants.NOTIFY_RESTORING_BACKUP));

        // clear the current database
        DataBaseHelper dbHelper = DataBaseHelper.prepare(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All tables are cleared before anything is inserted, so the restored rows replace the
        // current data instead of joining it.
        dbHelper.clearTables(db);

        mProgressMax = total;
        // mProgressMax is set before the first publish, so the listener gets the right maximum
        // from the first update.
        publishProgress(0);

        if (obj.getStandard() != null) {
            for (Standard standard : obj.getStandard()) {
                DailyData.insert(standard);
                count += 1;
                // One update is published for each row, so the listener can receive as many calls
                // as there are items.
                publishProgress(count);
            }
        }

        if (obj.getPrograms() != null) {
            for (Program program : obj.getPrograms()) {
                ProgramData.insert(program);
                count += 1;
                publishProgress(count);
            }
        }

        // Trainings are saved after programs, and each training's laps are stored under the id
        // that saveTraining returns.
        if (obj.getTrainings() != null) {
            for (Training training : obj.getTrainings()) {
                long id = TrainingData.saveTraining(training);
                TrainingData.saveSections(training.getTrainingSections(), id);
                // A training with 3 laps adds 4 to count, matching what getTotalTrainingsAndLaps
                // added to the total.
                count += training.getTrainingSections().size() + 1; //laps + training
                publishProgress(count);
            }
        }

        if (obj.getGhosts() != null) {
            for (Ghost g : obj.getGhosts()) {
                // Each relation pairs two training ids stored in the Ghost, and it runs after all
                // trainings are written.
                GhostRelationData.insert(g.getTrainingID(), g.getGhostTrainingID());
                count += 1;
                publishProgress(count);
            }
        }

        if (obj.getWaterDrank() != null) {
            for (WaterDrank w : obj.getWaterDrank()) {
                // Runs after the daily rows are inserted, so each drink record is applied to a day
                // already present.
                DailyData.updateMillilitersDrank(w.getDate(), w.getAmount(), w.getDailyGoal(), w.getExtraCup());
                count += 1;
                publishProgress(count);
            }
        }

        if (obj.getDefinitions() != null) {
            Definitions definitions = obj.getDefinitions();
            SharedPreferencesHelper pref = ApplicationData.getPreferences();
            // Each load call writes one group of preferences from the backup definitions,
            // replacing the current settings.
            pref.loadStandardInfo(definitions.getDailyGoalType(), definitions.getDailyGoalValue());
            pref.loadPersonalInfo(definitions.getGender(), obj.getDefinitions().getWeight(), definitions.getHeight(), obj.getDefinitions().getUserAverageStrideLength());
            pref.loadMeasurementeSystem(definitions.getMeasureSystem());
            pref.loadFeedBack(definitions.getVUIStatus(),
                    obj.getDefinitions().getVUIInformation(),
                    definitions.getVUILanguage(),
                    definitions.getVUIPreferredPackage(),
                    obj.getDefinitions().getVUITimeTrigger(),
                    definitions.getVUIDistanceTrigger(),
                    definitions.getVUIGhostTrigger(),
                    definitions.getVUIShadowStatus());
            pref.loadTrainingOptions(definitions.getAutoPause(), obj.getDefinitions().getTrainingStartCount());
            pref.loadAlarm(definitions.getStartScheduleStatus(), obj.getDefinitions().getStartSchedule(), definitions.getStopScheduleStatus(), definitions.getStopSchedule(), obj.getDefinitions().getDaysScheduleValue());
            pref.loadDrinkWaterStatus(definitions.getDrankWaterFeatureStatus());
            pref.loadDrinkWaterStart(definitions.getStartDrinkWaterValue());
            pref.loadDrinkWaterStop(definitions.getStopDrinkWaterValue());
            pref.loadDrinkWaterNotification(definitions.getQuantityNotification());
            pref.loadDrinkWaterGoal(definitions.getQuantityDrinkWater());
            pref.loadDrinkWaterSound(definitions.getDrinkWaterSound());
            pref.loadWatchValues(definitions.getDefaultProgramIDForWatch(), definitions.getDefaultShadowIDForWatch());
            pref.loadBackup();

            // update DailyGoal in the DB
            int amountDailyGoal = definitions.getDailyGoalValue();
            // Today's date is turned into millis so the daily row for today gets the restored goal
            // value.
            int[] today = DateTimeUtils.getDateToday();
            long date = DateTimeUtils.convertDateToMillis(today[0], today[1], today[2]);
            DailyData.setDailyGoal(date, amountDailyGoal);

            publishProgress(count);

            // The drink reminders and counter schedules are set up again from the preferences just
            // loaded.
            new NotifyDrinkWater().initialize();
            CounterSchedule.loadCounterSchedules(context.getApplicationContext());
        }

        // Runs whether or not definitions were present, so a service stopped above is always
        // started again.
        if (shouldRestart) {
            PedometerService.startService(context);
        }

        return true;
    }

    /**
     * Restore a backup from an older version of the walkmate app.
     *
     * @param xmlContents Backup as xml string
     * @return True when the backup was restored successfully
     */
    @SuppressLint("UseSparseArrays")
    private boolean compatRestoreBackup(String xmlContents) {
        boolean ok = false;
        int count = 0;

        StandardObj standards;
        TrainingObj trainings;
        ProgramObj programs;
        DefinitionsObj definitions;
        try {
            standards = StandardDataParser.parse(xmlContents);
            // mProgressMax is added to here, not set, so a count left in this field from before is
            // added to. Each parser reads the whole XML string, and a parse or null error returns
            // false before anything is written.
            mProgressMax += standards.getTotalDays();

            trainings = TrainingDataParser.parse(xmlContents);
            mProgressMax += trainings.getTotalTrainingsAndLaps();

            programs = ProgramsDataParser.parse(xmlContents);
            mProgressMax += programs.getPrograms().size();

            definitions = DefinitionsDataParser.parse(xmlContents);
        } catch (XmlPullParserException | IOException | NullPointerException e) {
            return ok;
        }
        // The broadcast goes out only after all four sections parsed.
        ApplicationData.getAppContext().sendBroadcast(new Intent(Constants.NOTIFY_RESTORING_BACKUP));

        //daily (Standard)
        if (standards != null) {
            publishProgress(0);
            // One Standard object is refilled with each day's values before it is inserted.
            Standard standard = new Standard();
            Calendar calendar = GregorianCalendar.getInstance();

            for (StandardObj.Year y : standards.getYears()) {
                int year = y.getYear();

                for (StandardObj.Month m : y.getMonths()) {
                    int month = m.getMonth();

                    for (StandardObj.Week w : m.getWeeks()) {
                        for (StandardObj.Day d : w.getDays()) {
                            // clear() resets every field, including the time of day, so each day's
                            // millis is midnight in the default time zone. The month is passed to
                            // Calendar.MONTH as stored.
                            calendar.clear();
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, d.getDay());

                            standard.fill(
                                    calendar.getTimeInMillis(),
                                    d.getStepsCount(),
                                    d.getWalkingTime(),
                                    d.getDistance(),
                                    d.getDailyGoal()
                            );

                            DailyData.insert(standard);
                            count += 1;
                            publishProgress(count);
                        }
                    }
                }
            }
        }

        //programs
        Map<Long, Program> map = new HashMap<>();
        if (programs != null) {
            for (Program program : programs.getPrograms()) {
                map.put(program.getId(), program);
                ProgramData.insert(program);
                count += 1;
                publishProgress(count);
            }
        }

        //trainings
        if (trainings != null) {
            for (Training t : trainings.getTrainings()) {
                long id = TrainingData.saveTraining(t);

                // Sections already stored under the new id are removed before they are rebuilt
                // below.
                TrainingData.deleteSections(id);

                //training without program?
                if (t.getProgramId() == -1 || !map.containsKey(t.getProgramId())) {
                    TrainingData.saveSections(t.getTrainingSections(), id);
                } else {
                    t.getTrainingSections().clear();

                    // time and distance are what is left to hand out over the program sections, in
                    // order, and each section lowers them by its full target.
                    long time = t.getTrainingDuration();
                    float distance = t.getTotalDistance();

                    Program program = map.get(t.getProgramId());

                    if (program != null) {
                        for (ProgramSection ps : program.getSections()) {
                            Training.Section section = new Training.Section();
                            float percentage;

                            switch (ps.getType()) {
                                case 1: // time
                                    if (time <= 0) {
                                        section.setTime(0);
                                    } else {
                                        // A section gets its full target time if that much time is
                                        // left, else the remainder, and 0 once the time is used
                                        // up. Example: duration 600, targets 400 and 400: the
                                        // first gets 400, the second gets 200.
                                        if (time - ps.getTargetTime() >= 0) {
                                            section.setTime(ps.getTargetTime());
                                        } else {
                                            section.setTime(time);
                                        }
                                    }

                                    // The section's share of the duration sets its share of the
                                    // distance: 400 of 600 gives 0.6667, so a 1000 total distance
                                    // gives 666 for this section.
                                    percentage = section.getTime() * 100f / t.getTrainingDuration() / 100f;
                                    section.setDistance((long) (t.getTotalDistance() * percentage));

                                    time -= ps.getTargetTime();
                                    break;

                                case 0: // distance
                                    if (distance <= 0) {
                                        section.setDistance(0);
                                    } else {
                                        // Works like the time case, with the roles reversed: the
                                        // distance is handed out in order, and the section's share
                                        // of the total distance sets its time.
                                        if (distance - ps.getTargetDistance() >= 0) {
                                            section.setDistance(ps.getTargetDistance());
                                        } else {
                                            section.setDistance(distance);
                                        }
                                    }

                                    percentage = section.getDistance() * 100 / t.getTotalDistance() / 100f;
                                    section.setTime((long) (t.getTrainingDuration() * percentage));

                                    distance -= ps.getTargetDistance();
                                    break;

                                default:
                                    //should never occurs this case!
                                    Logger.LOGW(getClass().getName(), "Invalid Switch Type ");
                            }

                            // Sections of any other type are still added, with only the fields a
                            // new Section starts with.
                            t.addSection(section);
                        }

                        TrainingData.saveSections(t.getTrainingSections(), id);
                    }
                }

                // Counts the rebuilt or original sections plus one for the training, as in
                // restoreBackup.
                count += t.getTrainingSections().size() + 1; //laps + training
                publishProgress(count);
            }
        }

        //definitions
        if (definitions != null) {
            String language;
            SharedPreferencesHelper pref = ApplicationData.getPreferences();

            // The old auto-pause value goes through BackupHelper.getAutoPauseIndex before it is
            // stored.
            pref.setAutoPause(BackupHelper.getAutoPauseIndex(definitions.getAutoPause()));

            //measure system
            int distanceUnit = definitions.getDistanceUnit();
            int massUnit = definitions.getMassUnit();

            // Only the pair distance unit 1 and mass unit 5 gives measure system 1; every other
            // pair gives 0.
            if (distanceUnit == 1 && massUnit == 5) {
                pref.setMeasureSystem(1);
            } else {
                pref.setMeasureSystem(0);
            }

            pref.setStartScheduleStatus(definitions.isStartScheduleStatus());
            pref.setStartScheduleValue(definitions.getStartSchedule());

            pref.setStopScheduleStatus(definitions.isStopScheduleStatus());
            pref.setStopScheduleValue(definitions.getStopSchedule());

            pref.setWeight(definitions.getWeight());

            pref.setVUIStatus(definitions.isVUIStatus());
            language = convertLanguageV1toV2(definitions.getVUILanguage());
            pref.setVUILanguage(language);
            pref.setVUITimeTrigger(definitions.getVUITimeTrigger());
            // The old trigger is multiplied by 1000 before storing; for example, 0.5 becomes 500.
            float d = definitions.getVUIDistanceTrigger() * 1000.0f;
            pref.setVUIDistanceTrigger(d);
            pref.setVUIInformation(definitions.getVUIInformation());

            pref.setDailyGoalValue(definitions.getWalkGoal());

            // Reads back the value just set: a goal equal to Constants.DEFAULT_DAILY_GOAL sets
            // goal type 1, and any other goal sets type 0.
            if (pref.getDailyGoalValue() == Constants.DEFAULT_DAILY_GOAL) {
                pref.setDailyGoalType(1);
            } else {
                pref.setDailyGoalType(0);
            }

            publishProgress(count);

            CounterSchedule.loadCounterSchedules(ApplicationData.getAppContext());
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread; the water widgets are refreshed only after a successful restore.
        if (result) {
            mListener.onBackupRestored();
            WidgetUtils.updateAllWaterWidgets(ApplicationData.getAppContext());
        } else {
            mListener.onBackupRestoreFailed();
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // The listener always receives the current count together with the total computed for this
        // restore.
        mListener.onBackupProgressChanged(values[0], mProgressMax);
    }

    public synchronized boolean isRunning() {
        // True from the start of execution until the task is finished.
        return getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Converts the language integer to combination of language and country.
     * e.g. 0 -> de_DE.
     */
    private String convertLanguageV1toV2(int language) {
        String[] languages = {"de_DE", "en_GB", "en_US", "es_ES", "fr_FR", "it_IT"};
        // The old value is an index into this array, so 2 gives en_US; an index outside 0 to 5
        // throws ArrayIndexOutOfBoundsException.
        return languages[language];
    }
}
