package com.velnenor.androidapp.walkmate.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers which notifications are on screen and what they show, so SettingsChangedReceiver can
 * post them again in the new language. NotificationHelper keeps it up to date when it posts a
 * notification and when the user swipes one away.
 */
public final class NotificationVault {

    private static NotificationVault sInstance;

    /** Drink-water reminder shown, -1 for none. */
    private int mWaterNotificationIndex = -1;
    private boolean mWaterLastReminder;

    /** Time of the step counter notification, -1 for none. */
    private long mClassicNotificationWhen = -1;
    private boolean mClassicNotificationFinished;

    private boolean mTrainingRunning;
    private int mTrainingStatus;
    private long mWhenTrainingStarted;
    private long mWhenTrainingFinished;
    private boolean mTrainingNotificationDismissed = true;
    private boolean mCountdownActive;

    private boolean mGPSLostNotificationDismissed = true;

    /** String resource of the backup message shown, -1 for none. */
    private int mBackupMessageIdNotification = -1;
    private boolean mBackupFinishedNotificationDismissed = true;

    private boolean mWaterCycleNotificationDismissed = true;

    private final List<VivoSMSNotificationData> mVivoSMSNotificationData = new ArrayList<>();

    /**
     * A Vivo SMS notification: its id and the service message it shows.
     */
    public static class VivoSMSNotificationData {
        private final int mNotificationId;
        private final String mNotificationMsg;

        VivoSMSNotificationData(int notificationId, String notificationMsg) {
            mNotificationId = notificationId;
            mNotificationMsg = notificationMsg;
        }

        public int getNotificationId() {
            return mNotificationId;
        }

        public String getNotificationMsg() {
            return mNotificationMsg;
        }
    }

    private NotificationVault() {
    }

    public static synchronized NotificationVault getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationVault();
        }
        return sInstance;
    }

    public synchronized int getWaterNotificationIndex() {
        return mWaterNotificationIndex;
    }

    public synchronized void setWaterNotificationIndex(int index) {
        mWaterNotificationIndex = index;
    }

    public synchronized boolean isWaterLastReminder() {
        return mWaterLastReminder;
    }

    /**
     * Records the drink-water reminder on screen.
     *
     * @param index the reminder shown.
     * @param isLastReminder whether it is the last reminder of the day.
     */
    public synchronized void setActiveDrinkWaterNotification(int index, boolean isLastReminder) {
        mWaterNotificationIndex = index;
        mWaterLastReminder = isLastReminder;
    }

    public synchronized long getClassicNotificationWhen() {
        return mClassicNotificationWhen;
    }

    public synchronized void setClassicNotificationWhen(long when) {
        mClassicNotificationWhen = when;
    }

    public synchronized boolean isClassicNotificationFinished() {
        return mClassicNotificationFinished;
    }

    public synchronized void setClassicNotificationFinished(boolean finished) {
        mClassicNotificationFinished = finished;
    }

    public synchronized boolean isTrainingRunning() {
        return mTrainingRunning;
    }

    public synchronized void setIsTrainingRunning(boolean running) {
        mTrainingRunning = running;
    }

    public synchronized int getTrainingStatus() {
        return mTrainingStatus;
    }

    public synchronized void setTrainingStatus(int status) {
        mTrainingStatus = status;
    }

    public synchronized long getWhenTrainingStarted() {
        return mWhenTrainingStarted;
    }

    public synchronized void setWhenTrainingStarted(long when) {
        mWhenTrainingStarted = when;
    }

    public synchronized long getWhenTrainingFinished() {
        return mWhenTrainingFinished;
    }

    public synchronized void setWhenTrainingFinished(long when) {
        mWhenTrainingFinished = when;
    }

    public synchronized boolean wasTrainingNotificationDismissed() {
        return mTrainingNotificationDismissed;
    }

    public synchronized void setTrainingNotificationDismissed(boolean dismissed) {
        mTrainingNotificationDismissed = dismissed;
    }

    public synchronized boolean isCountdownActive() {
        return mCountdownActive;
    }

    public synchronized void setCountdownActive(boolean active) {
        mCountdownActive = active;
    }

    public synchronized boolean isGPSLostNotificationDismissed() {
        return mGPSLostNotificationDismissed;
    }

    public synchronized void setIsGPSLostNotificationDismissed(boolean dismissed) {
        mGPSLostNotificationDismissed = dismissed;
    }

    public synchronized int getBackupMessageIdNotification() {
        return mBackupMessageIdNotification;
    }

    public synchronized void setBackupMessageIdNotification(int messageId) {
        mBackupMessageIdNotification = messageId;
    }

    public synchronized boolean isBackupFinishedNotificationDismissed() {
        return mBackupFinishedNotificationDismissed;
    }

    public synchronized void setIsBackupFinishedNotificationDismissed(boolean dismissed) {
        mBackupFinishedNotificationDismissed = dismissed;
    }

    public synchronized boolean isWaterCycleNotificationDismissed() {
        return mWaterCycleNotificationDismissed;
    }

    public synchronized void setIsWaterCycleNotificationDismissed(boolean dismissed) {
        mWaterCycleNotificationDismissed = dismissed;
    }

    /**
     * @return the Vivo SMS notifications on screen, oldest first. The list is the vault's own.
     */
    public synchronized List<VivoSMSNotificationData> getVivoSMSNotificationData() {
        return mVivoSMSNotificationData;
    }

    /**
     * Records a Vivo SMS notification. Posting again under the same id replaces the earlier
     * entry, as it replaces the notification.
     */
    public synchronized void addVivoSMSNotification(int notificationId, String notificationMsg) {
        for (int i = 0; i < mVivoSMSNotificationData.size(); i++) {
            if (mVivoSMSNotificationData.get(i).getNotificationId() == notificationId) {
                mVivoSMSNotificationData.remove(i);
                break;
            }
        }
        mVivoSMSNotificationData.add(new VivoSMSNotificationData(notificationId, notificationMsg));
    }

    /**
     * Drops the oldest Vivo SMS notification, after one was swiped away.
     */
    public synchronized void removeVivoSMSNotification() {
        if (!mVivoSMSNotificationData.isEmpty()) {
            mVivoSMSNotificationData.remove(0);
        }
    }
}
