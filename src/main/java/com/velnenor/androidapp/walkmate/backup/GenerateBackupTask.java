package com.velnenor.androidapp.walkmate.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.velnenor.androidapp.walkmate.model.Definitions;
import com.velnenor.androidapp.walkmate.model.Ghost;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Standard;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.WMBackup;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.GhostRelationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task used to generate data for the backup so it can be saved later.
 */
class GenerateBackupTask extends AsyncTask<Void, Void, Void> {
    /**
     * One minute in milliseconds (1000 * 60 = 60000). Results older than this are reported as
     * outdated.
     */
    private static final int BACKUP_EXPIRATION_TIME = 1000 * 60;

    private BackupGenerateListener mListener;
    /**
     * Stays 0 until generation starts, so before then isBackupOutdated measures the time since
     * boot.
     */
    private long mBackupGenerationTime = 0;
    private WMBackup mBackupObj = null;

    /**
     * A task instance executes only once. It is cleared at the start of the background work and
     * set after it, so once true it stays true.
     */
    private boolean mBackupGenerated = false;
    /**
     * Constructor.
     * @param listener to be notified when backup generation has finished.
     */
    public GenerateBackupTask(BackupGenerateListener listener) {
        mListener = listener;
    }

    /**
     * Populates the backup object with user preferences and WalkMate data.
     *
     * @param context the application context.
     */
    private void generateBinBackup(Context context) {
        // uptimeMillis does not advance during deep sleep, so the expiry counts only awake time.
        // It is taken before collecting, so collection time counts toward the age.
        mBackupGenerationTime = SystemClock.uptimeMillis();
        // AsyncTask allows a single execution per instance, so this always creates a fresh backup
        // object.
        if (mBackupObj == null) {
            mBackupObj = new WMBackup();
        }
        //The daily data
        mBackupObj.setStandard(backupStandardData());
        //The trainings data
        mBackupObj.setTrainings(backupTrainingData());
        //The programs data
        mBackupObj.setPrograms(backupProgramsData());
        //The ghosts data
        mBackupObj.setGhosts(backupGhostData());
        //The definitions data
        mBackupObj.setDefinitions(backupUserDefinitions());
        mBackupObj.setWaterDrank(backupWaterDrank());
    }

    /**
     * @return the standard data from database.
     */
    private ArrayList<Standard> backupStandardData() {
        return DailyData.selectAll();
    }

    private List<WaterDrank> backupWaterDrank() {
        return DailyData.getAllWaterDrank();
    }

    /**
     * @return the ghost data from database.
     */
    private List<Ghost> backupGhostData() {
        return GhostRelationData.selectAll();
    }

    private List<Training> backupTrainingData() {
        return TrainingData.select(false);
    }

    /**
     * @return all the programs from database.
     */
    private List<Program> backupProgramsData() {
        return ProgramData.select(false);
    }

    /**
     * @return the user definitions.
     */
    private Definitions backupUserDefinitions() {
        // Preferences are read at generation time. Later changes are not in the backup until it is
        // generated again.
        SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();

        Definitions userDefs = new Definitions();
        userDefs.setDailyGoalType(prefsHelper.getDailyGoalType());
        userDefs.setDailyGoalValue(prefsHelper.getDailyGoalValue());
        userDefs.setGender(prefsHelper.getGender());
        userDefs.setWeight(prefsHelper.getWeight());
        userDefs.setHeight(prefsHelper.getHeight());
        userDefs.setUserAverageStrideLength(prefsHelper.getUserAverageStrideLength());
        userDefs.setMeasureSystem(prefsHelper.getMeasureSystem());
        userDefs.setVUIStatus(prefsHelper.getVUIStatus());
        userDefs.setVUIInformation(prefsHelper.getVUIInformation());
        userDefs.setVUILanguage(prefsHelper.getVUILanguage());
        userDefs.setVUIPreferredPackage(prefsHelper.getVuiPreferredPackage());
        userDefs.setVUIDistanceTrigger(prefsHelper.getVUIDistanceTrigger());
        userDefs.setVUITimeTrigger(prefsHelper.getVUITimeTrigger());
        userDefs.setVUIGhostTrigger(prefsHelper.getVUIGhostTrigger());
        userDefs.setVUIShadowStatus(prefsHelper.getVUIShadowStatus());
        userDefs.setAutoPause(prefsHelper.getAutoPause());
        userDefs.setTrainingStartCount(prefsHelper.getTrainingStartCountIndex());
        userDefs.setStartScheduleStatus(prefsHelper.getStartScheduleStatus());
        userDefs.setStartSchedule(prefsHelper.getStartScheduleValue());
        userDefs.setStopScheduleStatus(prefsHelper.getStopScheduleStatus());
        userDefs.setStopSchedule(prefsHelper.getStopScheduleValue());
        userDefs.setDaysScheduleValue(prefsHelper.getDaysScheduleValue());
        userDefs.setIsDrankWaterFeatureEnabled(prefsHelper.isDrinkWaterEnabled());
        userDefs.setStartDrinkWaterValue(prefsHelper.getStartDrinkWaterValue());
        userDefs.setStopDrinkWaterValue(prefsHelper.getStopDrinkWaterValue());
        userDefs.setQuantityNotification(prefsHelper.getQuantityNotification());
        userDefs.setQuantityDrinkWater(prefsHelper.getQuantityDrinkWater());
        userDefs.setDrinkWaterSound(prefsHelper.getEnableSoundWater());
        userDefs.setDefaultProgramIDForWatch(prefsHelper.getDefaultProgramIDForWatch());
        userDefs.setDefaultShadowIDForWatch(prefsHelper.getDefaultShadowIDForWatch());

        return userDefs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Keeps isFinished false while data is being collected.
        mBackupGenerated = false;
        generateBinBackup(ApplicationData.getAppContext());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Set before the listener fires, so a saveBackup call from the listener sees the task as
        // finished and is accepted.
        mBackupGenerated = true;
        if (mListener != null) {
            mListener.onBackupGenerated();
        }
    }

    /**
     * @return the current backup object generated by this task.
     */
    public WMBackup getBackupObject() {
        // Null until doInBackground starts, and only partly filled while it runs.
        return mBackupObj;
    }

    /**
     * @return {@code true} if this task is running, {@code false} otherwise.
     */
    public boolean isRunning() {
        // AsyncTask reports RUNNING until onPostExecute returns. During the listener callback this
        // task therefore still counts as running, and generateBackup calls are ignored.
        return getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * @return {@code true} if this task has finished, {@code false} otherwise.
     */
    public boolean isFinished() {
        return mBackupGenerated;
    }

    /**
     * @return {@code true} if this task result is outdated, {@code false} otherwise.
     */
    public boolean isBackupOutdated() {
        // Example: generated at uptime 100000 ms, the result is outdated once uptime passes 160000
        // ms.
        return SystemClock.uptimeMillis() - mBackupGenerationTime > BACKUP_EXPIRATION_TIME;
    }
}
