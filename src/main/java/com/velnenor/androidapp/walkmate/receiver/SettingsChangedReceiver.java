/*
 * On any broadcast, marks in ApplicationData that settings changed and that cancel dialogs must be
 * dismissed. Only when the device's display language differs from the stored one does it re-post
 * each notification that NotificationVault records as still showing, so the text is rebuilt, and
 * then store the new language. Each refresh helper follows the same steps. It checks the vault's
 * state for one notification type, cancels the old notification by id, then asks
 * NotificationHelper to show it again with the data the vault kept.
 */
package com.velnenor.androidapp.walkmate.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.service.NotificationVault;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receiver that allows to update the notifications when the language changes.
 */
public class SettingsChangedReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Register that the settings are changed
        ApplicationData.setSettingsChanged(true);

        // Register that the cancel dialogs must be closed
        ApplicationData.setCancelDialogDismiss(true);

        // Refresh notifications
        String language = Locale.getDefault().getDisplayLanguage();
        // getDisplayLanguage gives the language name in the current locale, such as "English" or
        // "Deutsch", so a name, not a code, is stored and compared.
        if (!ApplicationData.getPreferences().getDeviceLanguage().equals(language)) {
            Context appContext = ApplicationData.getAppContext();
            NotificationManager notificationManager =
                    (NotificationManager)appContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);

            // All five refreshers read the same NotificationVault instance and share one
            // NotificationManager.
            NotificationVault notificationVault = NotificationVault.getInstance();
            refreshDrinkWaterNotification(notificationManager, notificationVault);
            refreshClassicNotification(notificationManager, notificationVault);
            refreshTrainingNotification(notificationManager, notificationVault);
            refreshVivoSMSNotification(notificationManager, notificationVault);
            refreshOtherNotifications(notificationManager, notificationVault);

            // Saved only after refreshing, so a later broadcast with an unchanged language skips
            // all of this.
            ApplicationData.getPreferences().setDeviceLanguage(language);
        }
    }

    private void refreshOtherNotifications(NotificationManager notificationManager,
            NotificationVault notificationVault) {
        if (!notificationVault.isGPSLostNotificationDismissed()) {
            notificationManager
                    .cancel(Constants.GPS_LOST_NOTIFICATION);
            NotificationHelper.showGpsLost();
        }

        // A backup message id of -1 means no message, so the backup notification is re-posted only
        // with a real id.
        if ((!notificationVault.isBackupFinishedNotificationDismissed())
                && notificationVault.getBackupMessageIdNotification() != -1) {
            notificationManager
                    .cancel(Constants.BACKUP_ENDED_NOTIFICATION);
            NotificationHelper
                    .showBackupFinishedNotification(notificationVault
                            .getBackupMessageIdNotification());
        }

        if (!notificationVault.isWaterCycleNotificationDismissed()) {
            notificationManager
                    .cancel(Constants.WATER_CYCLE_COMPLETED_NOTIFICATION);
            NotificationHelper.showWaterCycleCompletedNotification();
        }
    }

    private void refreshClassicNotification(NotificationManager notificationManager,
            NotificationVault notificationVault) {
        // A value of -1 means no classic notification is recorded. A finished one is rebuilt here
        // with its original time; a running one is left to whatever handles UPDATE_NOTIFICATION to
        // post again.
        long notificationWhen = notificationVault.getClassicNotificationWhen();
        if(notificationWhen != -1){
            notificationManager
                    .cancel(Constants.NOTIFICATION_CLASSIC);
            if(notificationVault.isClassicNotificationFinished()){
                NotificationHelper
                        .showClassicStopped(notificationWhen);
            }else{
                Intent intent = new Intent("com.velnenor.androidapp.walkmate.action.UPDATE_NOTIFICATION");
                ApplicationData.getAppContext().sendBroadcast(intent);
            }
        }
    }

    private void refreshTrainingNotification(NotificationManager notificationManager,
            NotificationVault notificationVault) {
        // Re-posted in one of three forms: the live training notification with its status and
        // start time, the countdown, or the finished notice with its end time.
        if (notificationVault.wasTrainingNotificationDismissed() == false) {
            notificationManager
                    .cancel(Constants.NOTIFICATION_TRAINING);
            Context appContext = ApplicationData.getAppContext();
            if (notificationVault.isTrainingRunning()) {
                NotificationHelper.updateTrainingNotification(appContext,
                        notificationVault.getTrainingStatus(),
                        notificationVault.getWhenTrainingStarted());
            } else {
                if (notificationVault.isCountdownActive()) {
                    NotificationHelper.showCountdownNotification();
                } else {
                    NotificationHelper.notifyTrainingFinished(appContext,
                            notificationVault.getWhenTrainingFinished());
                }
            }
        }
    }

    private void refreshDrinkWaterNotification(NotificationManager notificationManager,
            NotificationVault notificationVault) {
        // An index of -1 means no drink-water reminder is showing; otherwise the same reminder
        // index and last-reminder flag are re-posted.
        int notificationIndex = notificationVault.getWaterNotificationIndex();
        boolean lastReminder = notificationVault.isWaterLastReminder();
        if (notificationIndex != -1) {
            notificationManager
                    .cancel(Constants.WATER_DRINK_WARNING_NOTIFICATION);
            NotificationHelper.showDrinkWaterReminderNotification(notificationIndex,
                    lastReminder);
        }
    }

    private void refreshVivoSMSNotification(NotificationManager notificationManager,
            NotificationVault notificationVault) {
        // Iterates over a copy, so the loop is unaffected if the vault's list changes while each
        // SMS notification is cancelled and posted again under the same id.
        List<NotificationVault.VivoSMSNotificationData> arraySMS =
                new ArrayList<>(notificationVault.getVivoSMSNotificationData());

        for (NotificationVault.VivoSMSNotificationData d : arraySMS) {
            notificationManager.cancel(d.getNotificationId());
            NotificationHelper.notifyVivoSms(d.getNotificationId(), d.getNotificationMsg());
        }
    }
}
