package com.velnenor.androidapp.walkmate.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.StepCounterBaseActivity;
import com.velnenor.androidapp.walkmate.view.StepCounterNotificationActivity;
import com.velnenor.androidapp.walkmate.view.TrainingActivity;
import com.velnenor.androidapp.walkmate.view.TrainingNotificationActivity;

/**
 * Class for Post or Update Notification
 */
public final class WalkmateNotificationManager {

    /**
     * Notification id
     */
    public static final int STEPS_GOAL_REACHED_NOTIFICATION_ID = 647024532;
    /**
     * The next four ids follow from this one: 647024528, 647024529, 647024530 and 647024531. One
     * more step would reach 647024532, which is STEPS_GOAL_REACHED_NOTIFICATION_ID. Posting two
     * notifications with the same id replaces the first.
     */
    public static final int DRINK_WATER_NOTIFICATION_ID = 647024527;
    public static final int DRINK_WATER_CONGRATULATIONS_NOTIFICATION_ID =
            DRINK_WATER_NOTIFICATION_ID + 1;
    public static final int GPS_SIGNAL_LOST_NOTIFICATION_ID =
            DRINK_WATER_CONGRATULATIONS_NOTIFICATION_ID + 1;
    public static final int MEMORY_FULL_NOTIFICATION_ID =
            GPS_SIGNAL_LOST_NOTIFICATION_ID + 1;
    public static final int DISCONNECTION_NOTIFICATION_ID =
            MEMORY_FULL_NOTIFICATION_ID + 1;
    public static final int UPDATE_REQUIRED_NOTIFICATION_ID = 647024533;

    /**
     * Notifications id
     */
    public static final int NOTIFICATION_CLASSIC = 2581;
    /**
     * Ids for the ongoing step counter and training notifications. Posting again with the same id
     * replaces the one shown.
     */
    public static final int NOTIFICATION_TRAINING = 2578;

    /**
     * Context Instance
     */
    private final Context mContext = ApplicationData.getAppContext();
    /**
     * To reference to the notifications
     */
    private final NotificationManagerCompat mNotificationManager;
    /**
     * Notification values
     */
    private static final int NOTIFICATION_HEIGHT = 64;
    /**
     * Request code for the Drink Water Intent
     */
    public static final int DRINK_WATER_NOTIFICATION_REQUEST_CODE = 654321331;

    /**
     * Class instantiation, has direct relationship with ApplicationData to that the context could be
     * retrieved properly.
     */
    public WalkmateNotificationManager() {
        // The mContext field initializer runs before this line, so ApplicationData must already
        // hold a context when this object is created.
        mNotificationManager = NotificationManagerCompat.from(mContext);
    }

    /**
     * Post a notification in to the system
     * @param context target context
     * @param notificationID notification type
     * @param title text to be shown into the notification title
     * @param message text to be shown into the notification
     * @param sDeleteIntent Intent to be done when user delete the notification
     * @param backgroundImage image to be shown in to the notification
     * @param actions list of {@link android.support.v4.app.NotificationCompat.Action} which wants
     *        to be added
     * @return {@link android.app.Notification}
     */
      public Notification buildAndSendNotification(final Context context, final int notificationID,
                                                   final String title, final String message,
                                                   Intent sDeleteIntent, Bitmap backgroundImage,
                                                   NotificationCompat.Action... actions) {


        // Removes any notification already shown with notificationID before the new one is
        // posted.
        mNotificationManager.cancel(notificationID);
        NotificationCompat.BigTextStyle bigStyle =
                new NotificationCompat.BigTextStyle().bigText(message);
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender();

        // Actions are added only to the wearable extender, so they show on the wearable and not on
        // the phone.
        if (null != actions) {
            if (actions.length > 0) {
                for (final NotificationCompat.Action action : actions) {
                    wearableExtender.addAction(action);
                }
            }
        }

          NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.launcher)
                        .setContentTitle(title)
                        .setStyle(bigStyle)
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

          // All delete intents use request code 0 with FLAG_UPDATE_CURRENT. Two intents for the
          // same service that differ only in extras share one PendingIntent, and the latest extras
          // replace the earlier ones.
          if(null != sDeleteIntent) {
              PendingIntent deletePendingIntent = PendingIntent.getService(context,
                      0, sDeleteIntent,PendingIntent.FLAG_UPDATE_CURRENT);

              notificationBuilder.setDeleteIntent(deletePendingIntent);
          }

        if (null != backgroundImage) {
            wearableExtender.setBackground(backgroundImage);
        }

        notificationBuilder.extend(wearableExtender);

        Notification notification = notificationBuilder.build();

        // The notification is posted before it is returned, so the caller does not need to post it
        // again.
        mNotificationManager.notify(notificationID, notification);

        return notification;
    }

    /**
     * Dismiss the notification with the specified ID
     *
     * @param notificationID to be dismiss
     */
    public void dismissNotification(final int notificationID) {
        mNotificationManager.cancel(notificationID);
    }

    /**
     * Creates base notification with the given actions, to be used to create other specific notifications.
     *
     * @param notificationID id of the notification to be cancelled before building
     * @param notificationPendingIntent display intent for the wearable notification
     * @param backgroundImage background of the wearable notification
     * @param actions actions to be added, null entries are skipped
     * @return the built {@link Notification}
     */
    private Notification createBaseNotification(final int notificationID,
                                          final PendingIntent notificationPendingIntent,
                                          final Bitmap backgroundImage,
                                          final NotificationCompat.Action... actions) {
        // This only cancels. The caller posts the result. getStepCounterNotification() therefore
        // removes the shown step counter notification even if its result is never posted.
        mNotificationManager.cancel(notificationID);
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender();
        // The wearable shows this activity inside the card, at the custom height of
        // NOTIFICATION_HEIGHT.
        wearableExtender.setDisplayIntent(notificationPendingIntent);
        wearableExtender.setCustomContentHeight(NOTIFICATION_HEIGHT);
        wearableExtender.setBackground(backgroundImage);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.launcher)
                        .setContentTitle(mContext.getString(R.string.WM_APP_NAME))
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX);
        // Null entries are expected. In extension mode getTrainingNotification() passes null for
        // lap, play/pause and stop, so only the view action remains.
        if (null != actions) {
            for (NotificationCompat.Action action : actions) {
                if (null != action) {
                    notificationBuilder.addAction(action);
                }
            }
        }
        notificationBuilder.extend(wearableExtender);
        return notificationBuilder.build();
    }

    public Notification getStepCounterNotification() {

        Bitmap backgroundImage = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.bg_sc_notifications_action_buttons);

        NotificationCompat.Action openStepCounterAction = createAction(
                R.drawable.ic_show_training,
                R.string.WM_STEP_COUNTER_NOTIFICATION_SHOW_STEPS_BUTTON_ACTION,
                getOpenActivityPendingIntent(StepCounterBaseActivity.class));
        return createBaseNotification(NOTIFICATION_CLASSIC,
                getOpenActivityPendingIntent(StepCounterNotificationActivity.class),
                backgroundImage, openStepCounterAction);
    }

    /**
     * Return a new {@link android.app.Notification} with the training status
     */
    public Notification getTrainingNotification(final boolean isOutdoor,
                                                final boolean isShadow, final boolean isProgrammed,
                                                boolean isServicePaused, boolean isExtensionMode) {

        // The bitmap is decoded again on every call, including each status update.
        Bitmap backgroundImage = getBackground(isOutdoor,isShadow,isProgrammed);
        NotificationCompat.Action stopAction = null;
        NotificationCompat.Action lapAction = null;
        NotificationCompat.Action playPauseAction = null;
        // In extension mode there are no controls, only the view-training action.
        if (!isExtensionMode) {
            if (isServicePaused) {
                playPauseAction = createAction(R.drawable.ic_play,
                        R.string.WM_TRAINING_NOTIFICATION_PLAY_BUTTON_ACTION,
                        getPendingIntent(
                                "com.velnenor.androidapp.walkmate.action.NOTIFY_RESUME_SERVICE"));
            } else {
                playPauseAction = createAction(R.drawable.ic_pause,
                        R.string.WM_TRAINING_NOTIFICATION_PAUSE_BUTTON_ACTION,
                        getPendingIntent("com.velnenor.androidapp.walkmate.action.NOTIFY_PAUSE_SERVICE"));
            }
            // Stop opens TrainingActivity instead of sending a broadcast. SINGLE_TOP sends the
            // intent to the existing instance when it is already on top.
            Intent stopTrainingIntent = new Intent(mContext, TrainingActivity.class);
            stopTrainingIntent.setAction("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_SERVICE");
            stopTrainingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            stopTrainingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This intent uses request code 0, as the view-training intent does, but it carries an
            // action. That keeps the two as separate PendingIntents.
            PendingIntent mStopTrainingPendingActivity =
                    PendingIntent.getActivity(mContext,
                            0, stopTrainingIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            stopAction = createAction(R.drawable.ic_stop,
                    R.string.WM_TRAINING_NOTIFICATION_STOP_BUTTON_ACTION,
                    mStopTrainingPendingActivity);
            lapAction = createAction(R.drawable.ic_lap,
                    R.string.WM_TRAINING_NOTIFICATION_LAP_BUTTON_ACTION,
                    getPendingIntent("com.velnenor.androidapp.walkmate.action.NOTIFY_LAP_SERVICE"));
        }

        NotificationCompat.Action viewTrainingAction = createAction(R.drawable.ic_show_training,
                R.string.WM_TRAINING_NOTIFICATION_SHOW_TRAINING_BUTTON_ACTION,
                getOpenActivityPendingIntent(TrainingActivity.class));

        Notification notification = null;

        // Only free training gets the lap action. Programmed and shadow trainings leave it out.
        if((!isProgrammed) && (!isShadow)) {
            notification = createBaseNotification(NOTIFICATION_TRAINING,
                    getOpenActivityPendingIntent(TrainingNotificationActivity.class),
                    backgroundImage, lapAction, playPauseAction,
                    stopAction, viewTrainingAction);
        } else {
            notification = createBaseNotification(NOTIFICATION_TRAINING,
                    getOpenActivityPendingIntent(TrainingNotificationActivity.class),
                    backgroundImage, playPauseAction,
                    stopAction, viewTrainingAction);
        }
        return notification;
    }

    /**
     * Create a {@link PendingIntent} to open an specific activity
     *
     * @param activity Activity to be opened with the {@link PendingIntent}
     * @return instance of the {@link PendingIntent}
     */
    private PendingIntent getOpenActivityPendingIntent(final Class activity) {
        final Intent viewIntent = new Intent(mContext, activity);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is shared by every call. The target activity class is what keeps these
        // PendingIntents apart.
        return PendingIntent.getActivity(mContext, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Create a {@link PendingIntent} sending a broadcast instead of open an Activity
     *
     * @param intentAction Action of the intent to be send
     * @return instance of the {@link PendingIntent}
     */
    private PendingIntent getPendingIntent(final String intentAction) {
        // The intent has no component. Each action string yields its own PendingIntent, and play,
        // pause and lap are told apart only by their action.
        return PendingIntent.getBroadcast(mContext,/*request code*/ 0,
                new Intent(intentAction), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Create a {@link NotificationCompat.Action}
     *
     * @param drawable      for the {@link NotificationCompat.Action}
     * @param intentAction  string resource of the action title
     * @param pendingIntent the intent to be fired when user clicks the Action
     * @return instance of the {@link NotificationCompat.Action}
     */
    private NotificationCompat.Action createAction(final @DrawableRes int drawable,
                                                   final @StringRes int intentAction, PendingIntent
                                                           pendingIntent) {
        return new NotificationCompat.Action(drawable,
                mContext.getString(intentAction), pendingIntent);
    }

    public Bitmap getBackground(boolean isOutdoor, boolean isShadow, boolean isProgrammed) {

        //Background to be used for the notification
        int resourceIdBackground;

        // Shadow wins over programmed when both are true. Programmed wins over free.
        if (isOutdoor) {
            if (isShadow) {
                resourceIdBackground = R.drawable.bg_sh_outdoor;
            } else if (isProgrammed) {
                resourceIdBackground = R.drawable.bg_tr_goals_out_notification;
            } else {
                resourceIdBackground = R.drawable.bg_tr_free_out_notification;
            }
        } else {
            if (isShadow) {
                resourceIdBackground = R.drawable.bg_sh_indoor;
            } else if (isProgrammed) {
                resourceIdBackground = R.drawable.bg_tr_goals_in_notification;
            } else {
                resourceIdBackground = R.drawable.bg_tr_free_in_notification;
            }
        }

        return BitmapFactory.decodeResource(mContext.getResources(), resourceIdBackground);
    }

    /**
     * Update the training {@link Notification}
     */
    public void notifyTrainingChanges(final boolean isOutdoor, final boolean isShadow,
                                      final boolean isProgrammed,
                                      boolean isServicePaused, boolean isExtensionMode) {
        Notification n = getTrainingNotification(isOutdoor, isShadow, isProgrammed,
                isServicePaused, isExtensionMode);
        // This assignment replaces every flag the builder set and keeps only FLAG_ONGOING_EVENT,
        // so the user cannot swipe the notification away.
        n.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFICATION_TRAINING, n);
    }

    public void postStepCounterNotification() {
        Notification n = getStepCounterNotification();
        // As with the training notification, the builder's flags are replaced by
        // FLAG_ONGOING_EVENT only.
        n.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFICATION_CLASSIC, n);
    }


    /**
     * Create a no-cancelable Wearable notification
     */
    private Notification createUpdateRequiredNotification() {

        Bitmap backgroundImage = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.bg_sc_notifications_action_buttons);
        // Removes any notification already shown with this id before the new one is built and
        // posted.
        mNotificationManager.cancel(UPDATE_REQUIRED_NOTIFICATION_ID);
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender();
        wearableExtender.setCustomContentHeight(NOTIFICATION_HEIGHT);
        wearableExtender.setBackground(backgroundImage);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.launcher)
                .setContentTitle(mContext.getString(R.string.WM_APP_NAME))
                .setContentText(mContext.getString(R.string.WM_ERROR_UPDATE_NEEDED))
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        notificationBuilder.extend(wearableExtender);

        return notificationBuilder.build();
    }

    /**
     * Prepare and post to the notification panel an infinite Wear notification
     */
    public void postUpdateRequiredNotification() {
        Notification n = createUpdateRequiredNotification();
        mNotificationManager.notify(UPDATE_REQUIRED_NOTIFICATION_ID, n);
    }

}
