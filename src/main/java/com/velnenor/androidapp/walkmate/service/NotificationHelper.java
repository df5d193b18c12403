/*
 * Builds and posts the app's status-bar notifications (water reminders, water goal reached, GPS
 * lost, training countdown, running, paused and finished, the classic step counter, backup
 * results, a move reminder and Vivo SMS messages) and mirrors each one's state into the
 * NotificationVault singleton. A typical show method reads preferences, DailyData and resources,
 * fills a RemoteViews layout or a builder, posts through NotificationManager under an id from
 * Constants, then updates the vault. Most notifications carry a delete intent that broadcasts one
 * of the action strings below; registerDismissReceiver registers the shared receiver for that
 * action once, and the receiver writes the matching vault field back when the user swipes the
 * notification away. Countdown, running or paused, and finished training notifications share one
 * id, so each state replaces the one before it in that order.
 */
package com.velnenor.androidapp.walkmate.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterInfoFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.mova.MovaExerciseFragment;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper to show different types of notification to the user.
 */
public final class NotificationHelper {

    /**
     * Request codes keep the activity PendingIntents apart: the classic, training and water tap
     * intents all target MainActivity with ACTION_MAIN and CATEGORY_LAUNCHER, so with equal codes
     * Android would treat them as one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite one's
     * pending_fragment extra with another's.
     */
    private static final int REQUEST_CODE_CLASSIC = 100;

    /**
     * Used only for the stop-button broadcast in getClassicNotification.
     */
    private static final int REQUEST_CODE_CLASSIC_ACTION = 101;

    /**
     * Shared by getCountdownNotification and getTrainingNotification. Their intents match in
     * component, action and category, so they resolve to the same PendingIntent, and each call
     * replaces its extras with its own; the most recent call wins.
     */
    private static final int REQUEST_CODE_TRAINING = 102;

    /**
     * Shared by the water reminder's tap and add-drink intents. These stay separate PendingIntents
     * only because the tap intent has an action and a category and the add-drink intent has
     * neither.
     */
    private static final int REQUEST_CODE_DRINK_WATER_REMINDER = 200;

    /**
     * Each of these strings is the action of a delete-intent broadcast, the action of the
     * IntentFilter registered for it and a case label in the receiver's switch. All three uses
     * read the same constant.
     */
    private static final String COUNTDOWN_NOTIFICATION_DISMISSED = "COUNTDOWN_NOTIFICATION_DISMISSED";

    /**
     * Chosen by getFinishNotification when the training type is null, which is what
     * showClassicStopped passes.
     */
    private static final String CLASSIC_NOTIFICATION_DISMISSED = "CLASSIC_NOTIFICATION_DISMISSED";

    private static final String DRINK_WATER_NOTIFICATION_DISMISSED = "DRINK_WATER_NOTIFICATION_DISMISSED";

    /**
     * Set as the delete intent both of the running or paused training notification and of the
     * finish notification for any non-null training type.
     */
    private static final String TRAINING_FINISHED_NOTIFICATION_DISMISSED = "TRAINING_FINISHED_NOTIFICATION_DISMISSED";

    private static final String BACKUP_NOTIFICATION_DISMISSED = "BACKUP_NOTIFICATION_DISMISSED";

    private static final String VIVO_SMS_NOTIFICATION_DISMISSED = "VIVO_SMS_NOTIFICATION_DISMISSED";

    private static final String GPS_LOST_NOTIFICATION_DISMISSED = "GPS_LOST_NOTIFICATION_DISMISSED";

    private static final String WATER_CYCLE_NOTIFICATION_DISMISSED = "WATER_CYCLE_NOTIFICATION_DISMISSED";

    /**
     * A raw resource URI inside the app package. It is played on the music stream, and only when
     * water sounds are enabled in preferences.
     */
    private static final String SOUND_WATER_NOTIFICATION =
            "android.resource://com.velnenor.androidapp.walkmate/raw/water_notification";

    /**
     * Vibration pattern: wait 0 ms, vibrate 300 ms, pause 300 ms, vibrate 300 ms, which gives two
     * short buzzes.
     */
    private static final long[] VIBRATE_WATER_NOTIFICATION = {0, 300, 300, 300};

    /**
     * The same two-buzz pattern, used by the move reminder and by the Vivo SMS notification.
     */
    private static final long[] VIBRATE_START_MOVE_NOTIFICATION = {0, 300, 300, 300};

    /**
     * Dismiss actions notificationActionReceiver is already registered for, so each is registered
     * once.
     */
    private static final Set<String> registeredDismissActions =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Registers notificationActionReceiver for a dismiss action on the application context, once
     * for the life of the process.
     */
    private static void registerDismissReceiver(String action) {
        // Set.add returns false when the action is already present, so a repeat call skips
        // registration. The synchronized set makes this check-and-add a single atomic step when
        // several threads post notifications.
        if (registeredDismissActions.add(action)) {
            // Because one receiver object is shared, a single registration per action lets one
            // onReceive serve every notification type that uses that action.
            ApplicationData.getAppContext().registerReceiver(notificationActionReceiver,
                    new IntentFilter(action));
        }
    }

    /**
     * Reacts to an action only after registerDismissReceiver has added a filter for it. Each
     * method below that sets a delete intent makes that call before it posts.
     */
    private static final BroadcastReceiver notificationActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every branch only writes to the vault. Nothing is cancelled here, because by the
            // time a delete intent fires the system has already removed the notification.
            NotificationVault notificationVault = NotificationVault.getInstance();

            String action = intent.getAction();
            switch (action) {
                case DRINK_WATER_NOTIFICATION_DISMISSED:
                    // -1 is stored as the reminder index once the reminder is swiped away,
                    // replacing the index saved by setActiveDrinkWaterNotification.
                    notificationVault.setWaterNotificationIndex(-1);
                    break;
                case CLASSIC_NOTIFICATION_DISMISSED:
                    // -1 replaces the time stored by getClassicNotification or showClassicStopped.
                    notificationVault.setClassicNotificationWhen(-1);
                    break;
                case TRAINING_FINISHED_NOTIFICATION_DISMISSED:
                    // Reached when a finish notification, or a paused training notification (which
                    // lacks FLAG_NO_CLEAR), is swiped away. After that the vault no longer treats
                    // the training as running.
                    notificationVault.setIsTrainingRunning(false);
                    notificationVault.setTrainingNotificationDismissed(true);
                    break;
                case GPS_LOST_NOTIFICATION_DISMISSED:
                    notificationVault.setIsGPSLostNotificationDismissed(true);
                    break;
                case BACKUP_NOTIFICATION_DISMISSED:
                    notificationVault.setIsBackupFinishedNotificationDismissed(true);
                    notificationVault.setBackupMessageIdNotification(-1);
                    break;
                case WATER_CYCLE_NOTIFICATION_DISMISSED:
                    notificationVault.setIsWaterCycleNotificationDismissed(true);
                    break;
                case VIVO_SMS_NOTIFICATION_DISMISSED:
                    notificationVault.removeVivoSMSNotification();
                    break;
                case COUNTDOWN_NOTIFICATION_DISMISSED:
                    notificationVault.setCountdownActive(false);
                    break;
                // Any other action is ignored; in practice only the registered dismiss actions can
                // reach this receiver.
                default:
                    break;
            }
        }
    };

    /**
     * Shows the notification for lost GPS.
     */
    public static void showGpsLost() {
        Context context = ApplicationData.getAppContext();

        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                R.layout.layout_gps_lost_notification);
        Resources res = context.getResources();

        Notification.Builder builder = new Notification.Builder(context);

        // The subtitle reuses the training-running string. The GPS-lost text appears only as the
        // ticker.
        CharSequence message = context.getResources().getString(
                R.string.WM_MSG_NOTIFICATION_TRAINING_SUBTITLE_RUNNING);

        notificationLayout.setCharSequence(R.id.notification_subtitle, "setText",
                message);
        // On API 21 and later this swaps the layout's icon; older versions keep the icon from the
        // layout.
        changeIconNotification(notificationLayout);

        Intent intent = new Intent(GPS_LOST_NOTIFICATION_DISMISSED);
        // Request code 0 and flags 0 are shared by every dismiss broadcast. They still stay
        // distinct PendingIntents because each one uses a different action.
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        registerDismissReceiver(GPS_LOST_NOTIFICATION_DISMISSED);

        builder.setContent(notificationLayout);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(res.getString(R.string.WM_GPS_LOST_NOTIFICATION));
        builder.setDeleteIntent(dismissIntent);

        // getNotification is the older name for build and returns the same Notification.
        Notification notification = builder.getNotification();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under a fixed id replaces any GPS-lost notification already showing rather than
        // stacking a second one.
        notificationManager.notify(Constants.GPS_LOST_NOTIFICATION,
                                   notification);

        // Set after posting so the vault matches a visible notification; the receiver flips it
        // back to true on a swipe.
        NotificationVault.getInstance().setIsGPSLostNotificationDismissed(false);
    }

    /**
     * Shows the drink water reminder numbered after the reminders counted in the preferences.
     */
    public static void showDrinkWaterReminderNotification() {
        // The reminder counter stored in preferences serves both as the number shown and as the
        // input to the last-reminder test.
        SharedPreferencesHelper shp = ApplicationData.getPreferences();
        int notificationIndex = shp.getQuantityNotification();
        // Both operands are integers, so the division truncates. If the glass volume were 250, a
        // goal of 1900 would give 7, and an index of 7 or more would be treated as the last
        // reminder.
        showDrinkWaterReminderNotification(notificationIndex,
                notificationIndex >= shp.getQuantityDrinkWater() / Constants.DEFAULT_WATER_GLASS_VOLUME);
    }

    /**
     * Shows the drink water reminder when the reminder is enabled and a daily goal is set.
     */
    public static void showDrinkWaterReminderNotification(int notificationIndex,
            boolean isLastReminder) {

        SharedPreferencesHelper shp = ApplicationData.getPreferences();

        // When reminders are disabled nothing is posted and the vault keeps its previous state.
        if (shp.isDrinkWaterEnabled()) {
            float goalToDrink = shp.getQuantityDrinkWater();

            // Water logged as extra is subtracted, so only regular drinks count toward the "part
            // of total" text.
            float totalDrink = DailyData.getWaterDrankToday() - DailyData.getWaterDrankExtraToday();

            // With a goal of zero or below nothing is posted, and the active reminder index in the
            // vault is left unchanged.
            if (goalToDrink > 0f) {
                Context context = ApplicationData.getAppContext();
                // Fetched here because the sound branch below changes the music stream volume.
                AudioManager manager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // Tapping the body opens MainActivity on DrinkWaterInfoFragment without adding
                // water. SINGLE_TOP reuses the activity if it is already on top.
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.setAction(Intent.ACTION_MAIN);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainIntent.setPackage(context.getPackageName());

                mainIntent.putExtra("pending_fragment",
                        DrinkWaterInfoFragment.class.getName());
                mainIntent.putExtra("add_drink_water",
                        false);

                PendingIntent contentIntent = PendingIntent
                        .getActivity(context, REQUEST_CODE_DRINK_WATER_REMINDER, mainIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                // The add-drink intent sets add_drink_water to true. Combining CLEAR_TASK with
                // NEW_TASK discards the existing task before MainActivity starts.
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setPackage(context.getPackageName());
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                notificationIntent.putExtra("pending_fragment",
                        DrinkWaterInfoFragment.class.getName());
                notificationIntent.putExtra("add_drink_water",
                        true);

                // Shares its request code with contentIntent yet is a separate PendingIntent,
                // because intent matching compares action and categories and this intent has
                // neither; extras alone would not keep the two apart.
                PendingIntent addDrinkWaterPendingIntent = PendingIntent
                        .getActivity(context, REQUEST_CODE_DRINK_WATER_REMINDER, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                Resources res = context.getResources();

                // MessageFormat fills the resource pattern's arguments, the amount drunk first and
                // the goal second, each formatted by CalculateData.
                String txtReceive = MessageFormat.format(
                        res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_PARTOFTOTAL),
                        CalculateData.getFormattedWaterDrank(totalDrink, false),
                        CalculateData.getFormattedWaterDrank(goalToDrink, false));

                Calendar mCalendarToday = Calendar.getInstance();
                // The time of posting in 24-hour form with seconds, using the default locale and
                // time zone.
                String txtHour = new SimpleDateFormat("HH:mm:ss")
                        .format(mCalendarToday.getTime());

                final String txtSubtitle;
                final String txtReminder;
                txtSubtitle = res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_REMIND);
                // The number of glasses needed for the daily goal. It is the total in the counter
                // text, for example index 3 shown as 3 of 8.
                int notificationsToDoIn24Hours =
                        shp.getQuantityDrinkWater() / Constants.DEFAULT_WATER_GLASS_VOLUME;
                // The last reminder shows a fixed message instead of the counter.
                if (isLastReminder) {
                    txtReminder =
                            res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_LAST_REMIND);
                } else {
                    txtReminder = MessageFormat
                            .format(res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_COUNTER),
                                    notificationIndex,
                                    notificationsToDoIn24Hours);
                }

                // The button always offers a fixed 250 amount, formatted by CalculateData and
                // upper-cased where it is set on the layouts.
                String btnDescription = MessageFormat.format(
                        res.getString(R.string.WM_NOTIFICATION_ADD_DRINK),
                        CalculateData.getFormattedWaterDrank(250.0f, false));

                // The collapsed view shows the same texts as the expanded one, but its drink
                // button is removed with GONE so it takes no space.
                RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                        R.layout.layout_drink_water_notification);
                notificationLayout.setTextViewText(R.id.txtReceiveWarning, txtReceive);
                notificationLayout.setTextViewText(R.id.txtHour, txtHour);
                notificationLayout.setTextViewText(R.id.txtReminder, txtReminder);

                notificationLayout.setTextViewText(R.id.btnAddDrink,
                        btnDescription.toUpperCase());

                notificationLayout.setViewVisibility(R.id.btnDrinkWater, View.GONE);

                // A second RemoteViews is needed because the expanded view differs: its drink
                // button is visible and wired to the add-drink PendingIntent.
                RemoteViews notificationLayoutExpanded =
                        new RemoteViews(context.getPackageName(),
                                R.layout.layout_drink_water_notification);
                notificationLayoutExpanded.setTextViewText(R.id.txtReceiveWarning, txtReceive);
                notificationLayoutExpanded.setTextViewText(R.id.txtHour, txtHour);
                notificationLayoutExpanded.setTextViewText(R.id.txtReminder, txtReminder);

                notificationLayoutExpanded.setTextViewText(R.id.btnAddDrink,
                        btnDescription.toUpperCase());

                notificationLayoutExpanded.setViewVisibility(R.id.btnDrinkWater, View.VISIBLE);
                notificationLayoutExpanded.setOnClickPendingIntent(R.id.btnDrinkWater,
                        addDrinkWaterPendingIntent);

                Intent intent = new Intent(DRINK_WATER_NOTIFICATION_DISMISSED);
                PendingIntent dismissIntent =
                        PendingIntent.getBroadcast(context, 0, intent, 0);

                // Registered before notify, so a swipe right after posting is already handled.
                registerDismissReceiver(DRINK_WATER_NOTIFICATION_DISMISSED);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // AutoCancel removes the reminder when its body is tapped. The standard title,
                // text, subtext and info are set alongside the custom content view.
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.ic_water_glass_statusbar);
                builder.setContent(notificationLayout);
                builder.setContentIntent(contentIntent);
                builder.setContentTitle(res.getString(R.string.WM_NOTIFICATION_DRINK_WATER));
                builder.setContentText(txtSubtitle);
                builder.setDeleteIntent(dismissIntent);
                builder.setTicker(res.getString(R.string.WM_NOTIFICATION_DRINK_WATER));
                builder.setSubText(txtReceive);
                builder.setContentInfo(txtReminder);

                // On Lollipop and later the builder also gets a large icon and a standard action
                // button. The button fires the same add-drink PendingIntent as the expanded
                // layout's button.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bitmap icon = BitmapFactory.decodeResource(res,
                            R.drawable.water_circle_blue);
                    builder.setLargeIcon(icon);
                    builder.addAction(R.drawable.ic_drink_water_notification_button,
                            btnDescription,
                            addDrinkWaterPendingIntent);
                }

                // When water sounds are on, the notification plays the raw sound on the music
                // stream and vibrates. Before that, the device's music volume is set to the stored
                // water volume; flag 0 changes it without showing the volume panel, and the new
                // volume stays in place afterwards.
                if (ApplicationData.getPreferences().getEnableSoundWater()) {
                    builder.setSound(Uri.parse(SOUND_WATER_NOTIFICATION),
                            AudioManager.STREAM_MUSIC);
                    builder.setVibrate(VIBRATE_WATER_NOTIFICATION);
                    manager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            ApplicationData.getPreferences().getVolumeDrinkWater(), 0
                    );
                }

                // bigContentView is assigned after build because the builder only received the
                // collapsed view. The field exists from API 16, hence the version check.
                Notification notification = builder.build();
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    notification.bigContentView = notificationLayoutExpanded;
                }

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A single id is reused, so each reminder replaces the previous one instead of
                // stacking.
                notificationManager
                        .notify(Constants.WATER_DRINK_WARNING_NOTIFICATION,
                                notification);

                // Records which reminder is visible and whether it is the last one; a later swipe
                // sets the index to -1 through the receiver.
                NotificationVault.getInstance()
                        .setActiveDrinkWaterNotification(notificationIndex, isLastReminder);
            }
        }
    }

    /**
     * Picks the notification icon depending on the SIM card (Vivo) and the Android version.
     */
    public static void changeIconNotification(RemoteViews notification) {
        // Only API 21 and later change the icon: a Vivo SIM gets its own drawable and any other
        // SIM gets the Lollipop one. Older versions keep the icon from the layout.
        if (NetworkUtils.isVivoSimCard() && android.os.Build.VERSION.SDK_INT >= 21) {
            notification.setInt(R.id.notification_icon, "setImageResource",
                               R.drawable.ic_notification_vivo);
        } else if (android.os.Build.VERSION.SDK_INT >= 21) {
            notification.setInt(R.id.notification_icon, "setImageResource",
                               R.drawable.ic_notification_lollipop);
        }
    }

    /**
     * Show the notification that we have reached the value "goal_to_drink"
     */
    public static void showWaterCycleCompletedNotification() {
        Context context = ApplicationData.getAppContext();
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                R.layout.layout_drink_water_notification);
        Resources res = context.getResources();

        SharedPreferencesHelper shp = ApplicationData.getPreferences();

        float goalToDrink = shp.getQuantityDrinkWater();

        // The same total as in the reminder, with extra water excluded.
        float totalDrink = DailyData.getWaterDrankToday() - DailyData.getWaterDrankExtraToday();

        Calendar mCalendarToday = Calendar.getInstance();
        String txtHour = new SimpleDateFormat("HH:mm:ss").format(mCalendarToday.getTime());

        String messageCompleted = ApplicationData.getAppContext().getResources()
                .getString(R.string.WM_NOTIFICATION_DRINK_WATER_PARTOFTOTAL);

        notificationLayout.setTextViewText(R.id.txtReceiveWarning,
                MessageFormat.format(messageCompleted,
                        CalculateData.getFormattedWaterDrank(totalDrink, false),
                        CalculateData.getFormattedWaterDrank(goalToDrink, false)));

        Intent intent = new Intent(WATER_CYCLE_NOTIFICATION_DISMISSED);
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        registerDismissReceiver(WATER_CYCLE_NOTIFICATION_DISMISSED);

        // Right-to-left languages on exactly API 21 get a standard builder notification with
        // title, text and subtext. Every other case fills the custom layout instead.
        boolean isRTL = MarketHelper.isRightToLeftLanguage();
        if (isRTL && android.os.Build.VERSION.SDK_INT == 21) {

            // This branch vibrates and auto-cancels on tap but sets no sound.
            Bitmap icon = BitmapFactory.decodeResource(res,
                    R.drawable.water_circle_blue);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setLargeIcon(icon)
                    .setSmallIcon(R.drawable.ic_water_glass_statusbar)
                    .setAutoCancel(true)
                    .setContentTitle(
                            res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_COMPLETE))
                    .setContentText(
                            res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_REACHED))
                    .setSubText(
                            MessageFormat
                                    .format(messageCompleted,
                                            CalculateData.getFormattedWaterDrank(totalDrink,
                                                    false),
                                            CalculateData.getFormattedWaterDrank(goalToDrink, false)))
                    .setVibrate(VIBRATE_WATER_NOTIFICATION)
                    .setTicker(res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_REACHED))
                    .setDeleteIntent(dismissIntent);
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            nm.notify(Constants.WATER_CYCLE_COMPLETED_NOTIFICATION,
                    builder.getNotification());

        } else {

            notificationLayout
                    .setTextViewText(R.id.txtTile,
                            res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_COMPLETE));

            notificationLayout
                    .setTextViewText(R.id.txtSubtitle,
                            res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_REACHED));

            // INVISIBLE hides the reminder counter but keeps its space, whereas the drink button
            // is removed with GONE.
            notificationLayout.setViewVisibility(R.id.txtReminder, View.INVISIBLE);
            notificationLayout.setTextViewText(R.id.txtHour, txtHour);
            notificationLayout.setViewVisibility(R.id.btnDrinkWater, View.GONE);

            // Unlike the right-to-left branch, this builder sets neither auto-cancel nor
            // vibration.
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContent(notificationLayout)
                    .setTicker(res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_REACHED))
                    .setSmallIcon(R.drawable.ic_water_glass_statusbar)
                    .setDeleteIntent(dismissIntent);

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Both branches post under WATER_CYCLE_COMPLETED_NOTIFICATION, so repeating the call
            // replaces the earlier notification.
            nm.notify(Constants.WATER_CYCLE_COMPLETED_NOTIFICATION,
                    builder.getNotification());
        }

        // Reset after posting in either branch; the receiver sets it to true when the notification
        // is swiped.
        NotificationVault.getInstance().setIsWaterCycleNotificationDismissed(false);
    }

    /**
     * Replaces the ongoing classic notification with a finished one under the same
     * NOTIFICATION_CLASSIC id. The null training type selects the classic finished subtitle and
     * the classic dismiss action. The vault stores the time and the finished flag, and a swipe
     * later resets the time to -1.
     */
    public static void showClassicStopped(long when) {
        Context context = ApplicationData.getAppContext();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Constants.NOTIFICATION_CLASSIC,
                getFinishNotification(context, null, when));
        NotificationVault vault = NotificationVault.getInstance();
        vault.setClassicNotificationWhen(when);
        vault.setClassicNotificationFinished(true);
    }

    /**
     * The notification shows no distance or laps, so only the status and start time are used.
     */
    public static void updateTrainingNotification(Context context, int status, float distance,
            int laps, int distanceUnit, long when) {
        updateTrainingNotification(context, status, when);
    }

    /**
     * Rebuilds the training notification from scratch on every call and only then patches the
     * subtitle for the status. Statuses other than 1 and 2 keep whatever subtitle
     * getTrainingNotification set.
     */
    public static void updateTrainingNotification(Context context, int status, long when) {
        Notification notification = getTrainingNotification(context);
        BaseTrainingService.TrainingType trainingType =
                BaseTrainingService.getTrainingType();
        // status 2 is paused, status 1 is running
        if (status == 2) {
            // Although default is listed first, it still catches only types other than GHOST,
            // because case labels match by value, not by order. FREE and PROGRAMMED therefore get
            // the training text.
            switch (trainingType) {
                default:
                    notification.contentView
                            .setCharSequence(R.id.notification_subtitle, "setText",
                                    context.getResources().getString(
                                            R.string.WM_MSG_NOTIFICATION_TRAINING_SUBTITLE_PAUSED));
                    break;
                case GHOST:
                    notification.contentView
                            .setCharSequence(R.id.notification_subtitle, "setText",
                                    context.getResources().getString(
                                            R.string.WM_MSG_NOTIFICATION_GHOST_SUBTITLE_PAUSED));
                    break;
            }

        } else if (status == 1) {
            switch (trainingType) {
                default:
                    notification.contentView
                            .setCharSequence(R.id.notification_subtitle, "setText",
                                    context.getResources().getString(
                                            R.string.WM_MSG_NOTIFICATION_TRAINING_SUBTITLE_RUNNING));
                    break;
                case GHOST:
                    notification.contentView
                            .setCharSequence(R.id.notification_subtitle, "setText",
                                    context.getResources().getString(
                                            R.string.WM_MSG_NOTIFICATION_GHOST_SUBTITLE_RUNNING));
                    break;
            }
        }
        // Only a running training is made non-clearable. A paused notification can be swiped,
        // which fires the training dismiss broadcast.
        if (status == 1) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        // Overrides the current time set in getTrainingNotification, so the notification shows the
        // start time passed in.
        notification.when = when;
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the countdown's id, so the running notification replaces the countdown; the
        // countdown flag is cleared in the vault below to match.
        notificationManager.notify(Constants.NOTIFICATION_TRAINING,
                notification);
        /* Notifies the vault with the new status and when the training started */
        NotificationVault vault = NotificationVault.getInstance();
        vault.setIsTrainingRunning(true);
        vault.setTrainingStatus(status);
        vault.setWhenTrainingStarted(when);
        vault.setTrainingNotificationDismissed(false);
        vault.setCountdownActive(false);
    }

    /**
     * This method is responsible for creating the notification of countdown in case the training is
     * launched. It will show a countdown in the notification bar just before the training starts.
     */
    public static void showCountdownNotification() {

        // Posted under NOTIFICATION_TRAINING, so the training notification that follows replaces
        // it in place.
        Context context = ApplicationData.getAppContext();

        Notification notification = getCountdownNotification();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(Constants.NOTIFICATION_TRAINING,
                notification);
        NotificationVault vault = NotificationVault.getInstance();
        // The countdown counts as visible and not dismissed until the training notification, a
        // finish, a cancel or a swipe clears the flag.
        vault.setCountdownActive(true);
        vault.setTrainingNotificationDismissed(false);

    }

    /**
     * This method create the countdown notification
     */
    public static Notification getCountdownNotification() {
        // Builds the notification without posting it; showCountdownNotification chooses the id.
        Context context = ApplicationData.getAppContext();
        Resources resources = context.getResources();

        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                R.layout.layout_countdown_notification);
        Intent notificationIntent;
        BaseTrainingService.TrainingType trainingType =
                BaseTrainingService.getTrainingType();

        // setFlags replaces any earlier flags with SINGLE_TOP alone, so a MainActivity already on
        // top receives the intent instead of a new instance.
        notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setPackage(context.getPackageName());
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FREE and PROGRAMMED get the same title and fragment. Any other type leaves the layout's
        // own title and adds no pending_fragment extra.
        switch (trainingType) {
            case FREE:
                notificationLayout.setCharSequence(
                        R.id.notification_title, "setText",
                        resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
                notificationIntent.putExtra("pending_fragment",
                        TrainingFragment.class.getName());

                break;
            case PROGRAMMED:
                notificationLayout.setCharSequence(
                        R.id.notification_title, "setText",
                        resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
                notificationIntent.putExtra("pending_fragment",
                        TrainingFragment.class.getName());
                break;

            case GHOST:
                notificationLayout.setCharSequence(
                        R.id.notification_title, "setText",
                        resources.getString(R.string.WM_MSG_NOTIFICATION_GHOST_TITLE));
                notificationIntent.putExtra("pending_fragment",
                        GhostTrainingFragment.class.getName());
                break;
            default:
                break;
        }

        NotificationHelper.changeIconNotification(notificationLayout);

        // The same request code and matching intent as in getTrainingNotification, so this call
        // replaces the extras of the PendingIntent the training notification also uses.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, REQUEST_CODE_TRAINING, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(COUNTDOWN_NOTIFICATION_DISMISSED);
        PendingIntent dismissIntent =
                PendingIntent.getBroadcast(context, 0, intent, 0);
        registerDismissReceiver(COUNTDOWN_NOTIFICATION_DISMISSED);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(dismissIntent);
        builder.setContent(notificationLayout);
        builder.setSmallIcon(R.drawable.ic_notification);
        // Set to the current time, not the training start; updateTrainingNotification later writes
        // the start time.
        builder.setWhen(System.currentTimeMillis());
        return builder.getNotification();
    }

    /**
     * This method create the notification of training
     */
    public static Notification getTrainingNotification(Context context) {
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                R.layout.layout_training_notification);
        Intent notificationIntent;
        notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setPackage(context.getPackageName());
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        BaseTrainingService.TrainingType trainingType =
                BaseTrainingService.getTrainingType();
        Resources resources = context.getResources();

        // All three types use the classic title; only the subtitle and the target fragment differ.
        // Any other type leaves the inflated texts and adds no fragment extra.
        switch (trainingType) {
            case FREE:
                notificationLayout.setCharSequence(
                        R.id.notification_title, "setText",
                        resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
                notificationLayout.setCharSequence(
                        R.id.notification_subtitle, "setText",
                        resources.getString(
                                R.string.WM_MSG_NOTIFICATION_TRAINING_SUBTITLE_RUNNING));
                notificationIntent.putExtra("pending_fragment",
                        TrainingFragment.class.getName());
                break;
            case PROGRAMMED:
                notificationLayout.setCharSequence(
                        R.id.notification_title, "setText",
                        resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
                notificationLayout.setCharSequence(
                        R.id.notification_subtitle, "setText",
                        resources.getString(
                                R.string.WM_MSG_NOTIFICATION_TRAINING_SUBTITLE_RUNNING));
                notificationIntent.putExtra("pending_fragment",
                        TrainingFragment.class.getName());
                // The program last used, looked up by the id stored in preferences, is attached as
                // training_program next to the fragment name.
                Program lastProgram = ProgramData.select(ApplicationData.getPreferences()
                        .getLastUsedProgramId());
                notificationIntent.putExtra("training_program",
                        (java.io.Serializable) lastProgram);

                break;
            case GHOST:
                notificationLayout.setCharSequence(
                        R.id.notification_title, "setText",
                        resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
                notificationLayout.setCharSequence(
                        R.id.notification_subtitle, "setText",
                        resources
                                .getString(R.string.WM_MSG_NOTIFICATION_GHOST_SUBTITLE_RUNNING));
                notificationIntent.putExtra("pending_fragment",
                        GhostTrainingFragment.class.getName());
                break;
            default:
                break;
        }

        NotificationHelper.changeIconNotification(notificationLayout);

        // FLAG_UPDATE_CURRENT matters because this PendingIntent is shared with the countdown. The
        // extras from this call, including training_program, replace those written earlier.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, REQUEST_CODE_TRAINING, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(TRAINING_FINISHED_NOTIFICATION_DISMISSED);
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Registered once on the application context rather than on the passed context.
        registerDismissReceiver(TRAINING_FINISHED_NOTIFICATION_DISMISSED);

        // No no-clear flag is set here; updateTrainingNotification adds FLAG_NO_CLEAR for the
        // running status.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setContent(notificationLayout);
        builder.setDeleteIntent(dismissIntent);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setWhen(System.currentTimeMillis());

        return builder.getNotification();
    }

    /**
     * Picks texts and the dismiss action from the training type. GHOST gets the ghost finished
     * subtitle, FREE gets the training finished one, and PROGRAMMED or null get the classic
     * finished subtitle. The dismiss key depends only on null: null selects the classic action and
     * any non-null type the training one. For example, PROGRAMMED shows the classic text but, when
     * swiped, clears the training state.
     */
    private static Notification getFinishNotification(Context context,
            BaseTrainingService.TrainingType trainingType, long when) {
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                R.layout.layout_training_notification);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setPackage(context.getPackageName());
        Resources resources = context.getResources();
        if (trainingType != null && trainingType == BaseTrainingService.TrainingType.GHOST) {
            notificationLayout.setCharSequence(
                    R.id.notification_title, "setText",
                    resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
            notificationLayout
                    .setCharSequence(R.id.notification_subtitle, "setText",
                            resources
                                    .getString(R.string.WM_MSG_NOTIFICATION_GHOST_SUBTITLE_FINISHED));
        } else if (trainingType != null && trainingType == BaseTrainingService.TrainingType.FREE) {
            notificationLayout.setCharSequence(
                    R.id.notification_title, "setText",
                    resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
            notificationLayout.setCharSequence(R.id.notification_subtitle, "setText",
                    resources.getString(R.string.WM_MSG_NOTIFICATION_TRAINING_FINISHED));
        } else {
            notificationLayout.setCharSequence(
                    R.id.notification_title, "setText",
                    resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
            notificationLayout.setCharSequence(R.id.notification_subtitle, "setText",
                    resources.getString(
                            R.string.WM_MSG_NOTIFICATION_CLASSIC_SUBTITLE_FINISHED));
        }

        NotificationHelper.changeIconNotification(notificationLayout);
        String key;
        if (trainingType == null) {
            key = CLASSIC_NOTIFICATION_DISMISSED;
        } else {
            key = TRAINING_FINISHED_NOTIFICATION_DISMISSED;
        }
        Intent intent = new Intent(key);
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        registerDismissReceiver(key);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContent(notificationLayout);
        builder.setSmallIcon(R.drawable.ic_notification);
        // Uses the given time, not the current one, and AutoCancel removes the notification on
        // tap.
        builder.setWhen(when);
        builder.setAutoCancel(true);
        builder.setDeleteIntent(dismissIntent);

        return builder.getNotification();
    }

    /**
     * Posts the finished state over the running training notification under the same id, then
     * records the stop and the finish time in the vault.
     */
    public static void notifyTrainingFinished(Context context, long when) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Both branches hand getFinishNotification the current training type; for GHOST it is
        // passed as the enum constant.
        if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.GHOST) {
            nm.notify(Constants.NOTIFICATION_TRAINING,
                    getFinishNotification(context, BaseTrainingService.TrainingType.GHOST, when));
        } else {
            nm.notify(Constants.NOTIFICATION_TRAINING,
                    getFinishNotification(context, BaseTrainingService.getTrainingType(), when));
        }

        /* Notifies the vault that the training has finished */
        NotificationVault notificationsVault = NotificationVault.getInstance();
        notificationsVault.setIsTrainingRunning(false);
        notificationsVault.setWhenTrainingFinished(when);
        notificationsVault.setCountdownActive(false);
    }

    /**
     * Removes the training notification (id 2578) of a training that was cancelled.
     */
    public static void notifyTrainingCanceled(Context context) {
        // Cancelling the shared id removes whichever countdown, running or finished training
        // notification currently holds it.
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(Constants.NOTIFICATION_TRAINING);
        NotificationVault notificationsVault = NotificationVault.getInstance();
        // Unlike a finish, no finish time is stored and the dismissed flag is left as it is.
        notificationsVault.setIsTrainingRunning(false);
        notificationsVault.setCountdownActive(false);
    }

    /**
     * Posts the "backup done" notification.
     */
    public static void showBackupFinishedNotification(Context context) {
        // The context parameter is not used; the int overload reads the application context.
        showBackupFinishedNotification(R.string.WM_NOTIFICATION_BACKUP_DONE);
    }

    /**
     * Shows any string resource id as both ticker and subtitle, and stores that id in the vault
     * after posting.
     */
    public static void showBackupFinishedNotification(int messageId) {
        Context context = ApplicationData.getAppContext();
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                R.layout.layout_backup_notification);
        Notification.Builder builder = new Notification.Builder(context);

        CharSequence message = context.getString(messageId);
        Resources resources = context.getResources();
        notificationLayout.setCharSequence(
                R.id.notification_title, "setText",
                resources.getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE));
        notificationLayout.setCharSequence(R.id.notification_subtitle, "setText",
                resources.getString(messageId));
        NotificationHelper.changeIconNotification(notificationLayout);

        Intent intent = new Intent(BACKUP_NOTIFICATION_DISMISSED);
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        registerDismissReceiver(BACKUP_NOTIFICATION_DISMISSED);

        builder.setContent(notificationLayout);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(message);
        builder.setWhen(System.currentTimeMillis());

        builder.setDeleteIntent(dismissIntent);
        Notification notification = builder.getNotification();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One id serves every backup result, so a newer message replaces an older one.
        notificationManager.notify(Constants.BACKUP_ENDED_NOTIFICATION,
                notification);
        NotificationVault.getInstance().setIsBackupFinishedNotificationDismissed(false);
        // Stores the message id that is shown; the receiver resets it to -1 on a swipe.
        NotificationVault.getInstance().setBackupMessageIdNotification(messageId);
    }

    /**
     * Posts the move reminder with the default notification sound, the two-buzz vibration and a
     * colored icon; tapping opens MainActivity on MovaExerciseFragment. No delete intent or vault
     * state is set, so dismissing it is not tracked.
     */
    public static void showStartMovingNotification() {

        Context context = ApplicationData.getAppContext();

        Uri soundMova = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Resources resources = context.getResources();

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_mova_notification)
                        .setTicker(resources.getString(R.string.WM_MOVA_NOTIFICATION_TITLE))
                        .setVibrate(VIBRATE_START_MOVE_NOTIFICATION)
                        .setSound(soundMova)
                        .setAutoCancel(true)
                        .setContentTitle(resources.getString(R.string.WM_MOVA_INITIAL_TITLE))
                        .setContentText(resources.getString(R.string.WM_MOVA_NOTIFICATION_SUBTITLE))
                        .setColor(context.getResources().getColor(R.color.mova_notification_icon));

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("pending_fragment",
                MovaExerciseFragment.class.getName());
        // addParentStack puts MainActivity's declared parent activities before the result intent,
        // so back navigation from the opened screen follows that hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT: posting again refreshes the extras of the same
        // PendingIntent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // A literal id of 1 rather than a Constants value; a second move reminder replaces the
        // first.
        mNotifyMgr.notify(1,
                builder.getNotification());
    }

    /**
     * Shows the given text as title and as ticker over a fixed SMS subtitle. idNotification serves
     * both as the notification id and as the vault key.
     */
    public static void notifyVivoSms(int idNotification, String serviceMsg) {
        Context context = ApplicationData.getAppContext();

        Resources resources = context.getResources();

        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                R.layout.layout_training_notification);

        Uri soundMova = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Resources res = context.getResources();

        notificationLayout.setCharSequence(
                R.id.notification_title, "setText",
                serviceMsg);
        notificationLayout.setCharSequence(
                R.id.notification_subtitle, "setText",
                resources.getString(R.string.WM_VIVO_MESSAGE_SMS));

        NotificationHelper.changeIconNotification(notificationLayout);

        Intent intent = new Intent(VIVO_SMS_NOTIFICATION_DISMISSED);
        intent.putExtra("vivo_sms_id", idNotification);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        registerDismissReceiver(VIVO_SMS_NOTIFICATION_DISMISSED);

        Notification.Builder builder =
                new Notification.Builder(context)
                        .setVibrate(VIBRATE_START_MOVE_NOTIFICATION);

        builder.setContent(notificationLayout);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(serviceMsg);
        builder.setWhen(System.currentTimeMillis());
        builder.setDeleteIntent(dismissIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // Distinct ids stack as separate notifications, while reusing an id replaces that message.
        mNotifyMgr.notify(idNotification,
                builder.getNotification());
        // Recorded in the vault after posting; the receiver removes a Vivo SMS entry from the
        // vault when one is swiped.
        NotificationVault.getInstance().addVivoSMSNotification(idNotification, serviceMsg);
    }

    /**
     * Posts the ongoing classic step-counter notification under the id PedometerService uses.
     */
    public static void showStandardNotification(Context context) {
        // Builds with the current time, which getClassicNotification also stores in the vault as
        // the classic notification time.
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(Constants.NOTIFICATION_CLASSIC, getClassicNotification(System.currentTimeMillis()));
    }

    /**
     * Builds the ongoing step-counter notification without posting it, but already records it in
     * the vault as shown at queryTime and not finished. The vault therefore reflects it as soon as
     * the caller posts the result.
     */
    public static Notification getClassicNotification(long queryTime) {
        Context context = ApplicationData.getAppContext();
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(),
                R.layout.layout_classic_notification);
        // NEW_TASK plus SINGLE_TOP opens or reuses MainActivity, which is asked for
        // ClassicFragment through pending_fragment.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setPackage(context.getPackageName());

        notificationIntent.putExtra("pending_fragment",
                ClassicFragment.class.getName());

        PendingIntent contentIntent =
                PendingIntent.getActivity(context, REQUEST_CODE_CLASSIC, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence message = context.getResources().getString(
                R.string.WM_MSG_NOTIFICATION_CLASSIC_SUBTITLE_RUNNING);

        // The stop button sends a broadcast with step_counter_status set to false, and setPackage
        // limits delivery to this app's receivers.
        Intent counterSwitchIntent = new Intent(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        counterSwitchIntent.setPackage(context.getPackageName());
        counterSwitchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        counterSwitchIntent.putExtra("step_counter_status", false);
        // Its own request code keeps this PendingIntent separate, and FLAG_UPDATE_CURRENT
        // refreshes its extras on each rebuild.
        PendingIntent switchIntent = PendingIntent.getBroadcast(context,
                REQUEST_CODE_CLASSIC_ACTION,
                counterSwitchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationLayout.setOnClickPendingIntent(R.id.stopButton, switchIntent);

        NotificationHelper.changeIconNotification(notificationLayout);

        Notification.Builder builder = new Notification.Builder(context);
        // setOngoing keeps the notification from being swiped away until code replaces or cancels
        // it; showClassicStopped later posts a clearable finished one under the same id.
        builder.setContentIntent(contentIntent)
                .setContent(notificationLayout)
                .setTicker(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(queryTime).setOngoing(true);

        NotificationVault notificationVault = NotificationVault.getInstance();
        notificationVault.setClassicNotificationWhen(queryTime);
        notificationVault.setClassicNotificationFinished(false);
        return builder.getNotification();
    }
}
