/*
 * Builds Android notifications for the app and posts most of them itself, using the application
 * context from ApplicationData. generalNotificationWithService and showPublishFacebookNotification
 * only return a Notification, which the caller posts, for example through generalNotification with
 * an identifier of its choice. The drink water reminder, water cycle completed and start moving
 * methods build and post their own notification under a fixed identifier, so each new post
 * replaces the one still shown. Every builder is extended with a wearable extender that carries a
 * shared background bitmap, and the water methods read goals and sound settings from the stored
 * preferences.
 */
package com.velnenor.androidapp.walkmate.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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

/**
 * Helper that is used wherever notification is needed.
 */
public class NewNotificationHelper {

    /**
     * Notification type.
     */
    public static enum NotificationType {
        /**
         * Each constant picks, in generalNotificationWithService, the PendingIntent request code,
         * whether the notification is ongoing or auto-cancelled, and which fragment name goes into
         * the pending_fragment extra.
         */
        CLASSIC_START,
        CLASSIC_STOP,
        BACKUP,
        COUNTDOWN,
        GPS,
        VIVO_SMS,
        TRAINING_RUNNING, //created on free running, programmed running and ghost running
        TRAINING_STOPPED, //created on finished free running, finished programmed running and finished ghost
        TRAINING_PAUSED //created on paused free running, paused programmed running and paused ghost
    }
    //Sound and vibration pattern constants
    private static final long[] VIBRATE_WATER_NOTIFICATION = new long[] { 0, 300, 300, 300 };
    /**
     * Vibration arrays alternate off and on durations in milliseconds, starting with a delay, so
     * this gives no delay, 300 on, 300 off, 300 on: two short pulses. It is also used by VIVO_SMS.
     */
    private static final long[] VIBRATE_START_MOVE_NOTIFICATION = new long[] { 0, 300, 300, 300 };
    /**
     * Points to a raw resource inside the app package and is played on the music stream only when
     * the water sound preference is on.
     */
    private static final String SOUND_WATER_NOTIFICATION =
            "android.resource://com.velnenor.androidapp.walkmate/raw/water_notification";

    //Request codes for Navigation taken when you click on the notification
    private static final int REQUEST_CODE_CLASSIC = 100;
    /**
     * Codes can be shared: CLASSIC_START and CLASSIC_STOP both use 100, and TRAINING_RUNNING and
     * TRAINING_PAUSED both use 102. With FLAG_UPDATE_CURRENT, a later notification of the same
     * group replaces the extras of the earlier PendingIntent.
     */
    private static final int REQUEST_CODE_BACKUP = 101;
    private static final int REQUEST_CODE_TRAINING = 102;
    private static final int REQUEST_CODE_COUNTDOWN = 103;
    private static final int REQUEST_CODE_GPS = 104;
    private static final int REQUEST_CODE_VIVO = 105;
    /**
     * Both activity PendingIntents of the reminder use this code. They stay distinct because the
     * body intent carries ACTION_MAIN and the launcher category and the button intent does not,
     * and PendingIntent matching ignores extras.
     */
    private static final int REQUEST_CODE_DRINK_WATER_REMINDER = 200;

    /**
     * Broadcast actions used as delete intents, so a broadcast is sent when the user swipes a
     * water notification away.
     */
    private static final String WATER_CYCLE_NOTIFICATION_DISMISSED = "WATER_CYCLE_NOTIFICATION_DISMISSED";
    private static final String DRINK_WATER_NOTIFICATION_DISMISSED = "DRINK_WATER_NOTIFICATION_DISMISSED";

    /**
     * This method is used to create a general notification
     * with a pending intent that opens the main activity on click.
     *
     * @param notificationType Notification type
     * @param subtitleMessage Subtitle message to show
     * @param titleMessage Message to show
     * @return The generated notification
     */
    public static Notification generalNotificationWithService(NotificationType notificationType,
                                                              int subtitleMessage,
                                                              String titleMessage) {
        // The application context lets these static methods run from services without an Activity.
        Context context = ApplicationData.getAppContext();
        Resources resources = context.getResources();
        // Stays 0 for TRAINING_STOPPED and any type not handled in the switch.
        int requestCode = 0;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A tap relaunches MainActivity as a launcher start, and the pending_fragment extra, when
        // a case adds it, names the fragment class to show.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setPackage(context.getPackageName());
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Read once and used only by the COUNTDOWN and TRAINING_* cases to pick the fragment and
        // subtitle.
        BaseTrainingService.TrainingType trainingType = BaseTrainingService.getTrainingType();

        // Several training cases overwrite subtitleMessage, so the caller's value is shown only
        // where no override happens; for example, TRAINING_RUNNING during a GHOST run always shows
        // the ghost running subtitle.
        switch (notificationType) {
            case VIVO_SMS:
                requestCode = REQUEST_CODE_VIVO;

                // No pending_fragment extra is added, so a tap opens MainActivity without naming a
                // fragment.
                builder.setVibrate(VIBRATE_START_MOVE_NOTIFICATION)
                        .setAutoCancel(true);
                break;

            case CLASSIC_START:
                requestCode = REQUEST_CODE_CLASSIC;
                // A timestamp of 0 replaces the build time as the notification's when value.
                builder.setWhen(0);
                resultIntent.putExtra("pending_fragment",
                        ClassicFragment.class.getName());
                break;

            case CLASSIC_STOP:
                requestCode = REQUEST_CODE_CLASSIC;
                // Differs from CLASSIC_START only in being auto-cancelled when tapped.
                builder.setAutoCancel(true)
                .setWhen(0);
                resultIntent.putExtra("pending_fragment",
                        ClassicFragment.class.getName());
                break;

            case COUNTDOWN:
                requestCode = REQUEST_CODE_COUNTDOWN;
                builder.setWhen(0);

                // Only FREE, PROGRAMMED and GHOST add a fragment; any other training type leaves
                // the intent without one.
                switch (trainingType) {
                    case FREE:
                    case PROGRAMMED:
                        resultIntent.putExtra("pending_fragment",
                                TrainingFragment.class.getName());
                        break;

                    case GHOST:
                        resultIntent.putExtra("pending_fragment",
                                GhostTrainingFragment.class.getName());
                        break;

                    default:
                        break;
                }

                break;

            case BACKUP:
                requestCode = REQUEST_CODE_BACKUP;
                builder.setAutoCancel(true);
                break;

            case GPS:
                requestCode = REQUEST_CODE_GPS;
                builder.setAutoCancel(true);
                break;

            case TRAINING_RUNNING:
                requestCode = REQUEST_CODE_TRAINING;
                // An ongoing notification cannot be swiped away while the training runs.
                builder.setOngoing(true)
                        .setWhen(0);

                switch (trainingType) {
                    case FREE:
                        resultIntent.putExtra("pending_fragment",
                                TrainingFragment.class.getName());

                        subtitleMessage = R.string.WM_MSG_NOTIFICATION_TRAINING_SUBTITLE_RUNNING;
                        break;

                    case PROGRAMMED:
                        resultIntent.putExtra("pending_fragment",
                                TrainingFragment.class.getName());
                        // The program is looked up by the last used id at each call and passed as
                        // a serializable extra; the caller's subtitle is kept in this case.
                        Program program = ProgramData.select(
                                ApplicationData.getPreferences().getLastUsedProgramId());
                        resultIntent.putExtra("training_program", (java.io.Serializable) program);
                        break;

                    case GHOST:
                        resultIntent.putExtra("pending_fragment",
                                GhostTrainingFragment.class.getName());

                        subtitleMessage = R.string.WM_MSG_NOTIFICATION_GHOST_SUBTITLE_RUNNING;
                        break;

                    default:
                        break;
                }
                break;

            case TRAINING_PAUSED:
                requestCode = REQUEST_CODE_TRAINING;
                // Unlike the running state it is not ongoing, so the user can dismiss it.
                builder.setWhen(0);

                switch (trainingType) {
                    case FREE:
                        resultIntent.putExtra("pending_fragment",
                                TrainingFragment.class.getName());

                        subtitleMessage = R.string.WM_MSG_NOTIFICATION_TRAINING_SUBTITLE_PAUSED;
                        break;

                    case PROGRAMMED:
                        resultIntent.putExtra("pending_fragment",
                                TrainingFragment.class.getName());
                        Program program = ProgramData.select(
                                ApplicationData.getPreferences().getLastUsedProgramId());
                        resultIntent.putExtra("training_program", (java.io.Serializable) program);
                        break;

                    case GHOST:
                        resultIntent.putExtra("pending_fragment",
                                GhostTrainingFragment.class.getName());

                        subtitleMessage = R.string.WM_MSG_NOTIFICATION_GHOST_SUBTITLE_PAUSED;
                        break;

                    default:
                        break;
                }

                break;

            case TRAINING_STOPPED:
                // Only the subtitle is set here: no request code, fragment extra, auto-cancel or
                // ongoing flag.
                switch (trainingType) {
                    case GHOST:
                        subtitleMessage = R.string.WM_MSG_NOTIFICATION_GHOST_SUBTITLE_FINISHED;
                        break;

                    default:
                        subtitleMessage = R.string.WM_MSG_NOTIFICATION_TRAINING_FINISHED;
                        break;
                }

                break;

            default:
                //The default value can be ignored
                break;
        }

        // Common fields are applied after the switch so they combine with the per-case settings,
        // and the subtitle is resolved only now, after any override, for both the text and the
        // ticker.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(resources.getColor(R.color.icon_notification))
                .setContentTitle(titleMessage)
                .setContentText(resources.getString(subtitleMessage))
                .setTicker(resources.getString(subtitleMessage))
                .extend(getWearableExtender());

        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent for an equal intent and request
        // code but swaps in the new extras, so the click target follows the latest state, such as
        // a new training_program.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // Returned without being posted; the caller decides the identifier.
        return builder.getNotification();
    }

    /**
     * This method is used to post the given notification.
     *
     * @param notification The generated notification
     * @param identifier Identifier of the notification
     */
    public static void generalNotification(Notification notification, int identifier) {
        Context context = ApplicationData.getAppContext();
        NotificationManager nManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Posting with an identifier already in use replaces that notification.
        nManager.notify(identifier, notification);
    }

    /**
     * This method is used to create the drink water reminder notification.
     *
     * @param notificationIndex Index of the current reminder
     * @param lastReminder The reminder is the last or not
     */
    public static void showDrinkWaterReminderNotification(int notificationIndex,
                                                          boolean lastReminder) {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        boolean drinkWaterEnable = prefs.isDrinkWaterEnabled();

        // Two guards apply: the feature must be enabled and the goal must be above zero, otherwise
        // nothing is posted.
        if (drinkWaterEnable) {
            float goalToDrink = prefs.getQuantityDrinkWater();
            // Extra water is subtracted, so 1500 drunk today with 300 of it extra is shown as 1200
            // against the goal.
            float totalDrink = DailyData.getWaterDrankToday() - DailyData.getWaterDrankExtraToday();

            if (goalToDrink > 0) {
                Context context = ApplicationData.getAppContext();

                // Used only to set the music stream volume when the water sound is enabled.
                AudioManager manager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // A tap on the notification body opens the drink water info fragment with
                // add_drink_water false.
                Intent drinkWaterInfoIntent = new Intent(context, MainActivity.class);
                drinkWaterInfoIntent.setAction(Intent.ACTION_MAIN);
                drinkWaterInfoIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                drinkWaterInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                drinkWaterInfoIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                drinkWaterInfoIntent.setPackage(context.getPackageName());
                drinkWaterInfoIntent.putExtra("pending_fragment",
                        DrinkWaterInfoFragment.class.getName());
                drinkWaterInfoIntent.putExtra("add_drink_water", false);
                PendingIntent changeScreen = PendingIntent.getActivity(context,
                        REQUEST_CODE_DRINK_WATER_REMINDER,
                        drinkWaterInfoIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The button intent opens the same fragment with add_drink_water true; CLEAR_TASK
                // together with NEW_TASK clears the existing task before MainActivity starts.
                Intent addDrinkWaterIntent = new Intent(context, MainActivity.class);
                addDrinkWaterIntent.setPackage(context.getPackageName());
                addDrinkWaterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addDrinkWaterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                addDrinkWaterIntent.putExtra("pending_fragment",
                        DrinkWaterInfoFragment.class.getName());
                addDrinkWaterIntent.putExtra("add_drink_water", true);
                PendingIntent addDrinkWater = PendingIntent.getActivity(context,
                        REQUEST_CODE_DRINK_WATER_REMINDER,
                        addDrinkWaterIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Resources res = context.getResources();

                // The resource pattern is filled with the drunk amount as argument 0 and the goal
                // as argument 1, both formatted by CalculateData.
                String txtReceive = MessageFormat.format(
                        res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_PARTOFTOTAL),
                        CalculateData.getFormattedWaterDrank(totalDrink, false),
                        CalculateData.getFormattedWaterDrank(goalToDrink, false));

                Calendar calendarToday = Calendar.getInstance();
                // Posting time in 24-hour form, shown in the custom layout.
                String txtHour = new SimpleDateFormat("HH:mm:ss").format(calendarToday.getTime());

                String txtSubtitle = res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_REMIND);

                // Number of 250 ml glasses in the daily goal
                int goalToNotification = prefs.getQuantityDrinkWater() / Constants.DEFAULT_WATER_GLASS_VOLUME;

                // goalToNotification comes from integer division, so a goal that is not a whole
                // number of glasses is rounded down in the counter text; the last reminder uses a
                // fixed text instead of the index and glass count.
                String txtReminder;
                if (lastReminder) {
                    txtReminder = res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_LAST_REMIND);
                } else {
                    txtReminder = MessageFormat.format(
                            res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_COUNTER),
                            notificationIndex,
                            goalToNotification);
                }

                // The button label always formats a fixed 250 amount, whatever the daily goal.
                String btnDescription = MessageFormat.format(
                        res.getString(R.string.WM_NOTIFICATION_ADD_DRINK),
                        CalculateData.getFormattedWaterDrank(250.0F,
                                false));

                // Both views inflate the same layout with the same texts; the collapsed one hides
                // the add button and the expanded one shows it and wires it to addDrinkWater.
                RemoteViews normalView = new RemoteViews(context.getPackageName(),
                        R.layout.layout_drink_water_notification);
                normalView.setTextViewText(R.id.txtReceiveWarning, txtReceive);
                normalView.setTextViewText(R.id.txtHour, txtHour);
                normalView.setTextViewText(R.id.txtReminder, txtReminder);
                normalView.setTextViewText(R.id.btnAddDrink, btnDescription.toUpperCase());
                normalView.setViewVisibility(R.id.btnDrinkWater, View.GONE);

                RemoteViews expandableView = new RemoteViews(context.getPackageName(),
                        R.layout.layout_drink_water_notification);
                expandableView.setTextViewText(R.id.txtReceiveWarning, txtReceive);
                expandableView.setTextViewText(R.id.txtHour, txtHour);
                expandableView.setTextViewText(R.id.txtReminder, txtReminder);
                expandableView.setTextViewText(R.id.btnAddDrink, btnDescription.toUpperCase());
                expandableView.setViewVisibility(R.id.btnDrinkWater, View.VISIBLE);
                expandableView.setOnClickPendingIntent(R.id.btnDrinkWater, addDrinkWater);

                Intent dismissNotificationIntent = new Intent(DRINK_WATER_NOTIFICATION_DISMISSED);
                // The delete intent broadcasts DRINK_WATER_NOTIFICATION_DISMISSED with request
                // code 0 and no flags.
                PendingIntent dismissIntent = PendingIntent.getBroadcast(
                        context, 0, dismissNotificationIntent, 0);

                // The v4 builder (v7's is gone from support 28) accepts the v4 WearableExtender
                // below.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.ic_water_glass_statusbar);
                builder.setContent(normalView);
                builder.setContentIntent(changeScreen);
                builder.setContentTitle(res.getString(R.string.WM_NOTIFICATION_DRINK_WATER));
                builder.setContentText(txtSubtitle);
                builder.setDeleteIntent(dismissIntent);
                builder.setTicker(res.getString(R.string.WM_NOTIFICATION_DRINK_WATER));
                builder.setSubText(txtReceive);
                // The subtext and content info repeat the progress and reminder texts for layouts
                // that do not show the custom view.
                builder.setContentInfo(txtReminder);

                // The wearable action sends a broadcast rather than opening an activity, unlike
                // the phone button, which opens MainActivity.
                PendingIntent addWaterPendingIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent(
                                "com.velnenor.androidapp.walkmate.action.ACTION_ADD_GLASS_OF_WATER"),
                        0);

                NotificationCompat.Action addWaterGlassAction = new NotificationCompat.Action(
                        R.drawable.ic_add_250ml,
                        context.getString(R.string.WM_NOTIFICATION_WEARABLE_ACTION_ADD_WATER),
                        addWaterPendingIntent);

                // getWearableExtender returns a new extender on each call, so the action added
                // here stays on this notification only.
                NotificationCompat.WearableExtender wearableExtender = getWearableExtender();
                wearableExtender.addAction(addWaterGlassAction);
                builder.extend(wearableExtender);

                // The large icon and the action button are added only on API 21 and newer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bitmap icon = BitmapFactory.decodeResource(res,
                            R.drawable.water_circle_blue);
                    builder.setLargeIcon(icon);
                    builder.addAction(R.drawable.ic_drink_water_notification_button,
                            btnDescription, addDrinkWater);
                }

                // Besides sound and vibration, this sets the device's music stream volume to the
                // stored value, which affects playback beyond this notification.
                if (ApplicationData.getPreferences().getEnableSoundWater()) {
                    builder.setSound(Uri.parse(SOUND_WATER_NOTIFICATION),
                            AudioManager.STREAM_MUSIC);
                    builder.setVibrate(VIBRATE_WATER_NOTIFICATION);

                    manager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            ApplicationData.getPreferences().getVolumeDrinkWater(),
                            0);
                }

                // Built before the big view is set, because bigContentView is a field of the
                // Notification, not of the builder.
                Notification notification = builder.build();

                // The bigContentView field exists from API 16, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Sets the expand (Big View) of the notification
                    notification.bigContentView = expandableView;
                }

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                // A fixed identifier means each reminder replaces the previous one still on
                // screen.
                notificationManager.notify(Constants.WATER_DRINK_WARNING_NOTIFICATION,
                        notification);
            }
        }
    }

    /**
     * This method is used to generate a notification
     * when you complete the water drink cycle.
     */
    public static void showWaterCycleCompletedNotification() {
        // Unlike the reminder, this posts without checking whether the feature is enabled or the
        // goal is positive.
        final Context context = ApplicationData.getAppContext();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_drink_water_notification);
        Resources res = context.getResources();

        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        float goalToDrink = prefs.getQuantityDrinkWater();
        // Extra water is excluded the same way as in the reminder.
        float totalDrink = DailyData.getWaterDrankToday() - DailyData.getWaterDrankExtraToday();

        Calendar mCalendarToday = Calendar.getInstance();
        String txtHour = new SimpleDateFormat(
                "HH:mm:ss").format(mCalendarToday.getTime());

        String messageCompleted = ApplicationData.getAppContext().getResources()
                .getString(R.string.WM_NOTIFICATION_DRINK_WATER_PARTOFTOTAL);

        // This text is set before the branch but is shown only by the custom view branch; the
        // other branch formats it again as subtext.
        remoteViews.setTextViewText(R.id.txtReceiveWarning, MessageFormat.format(messageCompleted,
                CalculateData.getFormattedWaterDrank(totalDrink, false),
                CalculateData.getFormattedWaterDrank(goalToDrink, false)));

        Intent intent = new Intent(WATER_CYCLE_NOTIFICATION_DISMISSED);
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        boolean isRTL = MarketHelper.isRightToLeftLanguage();

        // Right-to-left languages on API 21 use the standard layout instead of the custom view
        if (!isRTL || Build.VERSION.SDK_INT != 21) {
            remoteViews.setTextViewText(R.id.txtTile,
                    res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_COMPLETE));
            remoteViews.setTextViewText(R.id.txtSubtitle,
                    res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_REACHED));
            // INVISIBLE hides the reminder counter but keeps its space in the layout, unlike GONE
            // used for the button.
            remoteViews.setViewVisibility(R.id.txtReminder, View.INVISIBLE);
            remoteViews.setTextViewText(R.id.txtHour, txtHour);
            remoteViews.setViewVisibility(R.id.btnDrinkWater, View.GONE);

            // This branch sets no content intent, vibration or auto-cancel; only the delete intent
            // reacts to the user.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContent(remoteViews)
                    .setTicker(res.getString(R.string.WM_NOTIFICATION_DRINK_WATER_REACHED))
                    .setSmallIcon(R.drawable.ic_water_glass_statusbar)
                    .setDeleteIntent(dismissIntent)
                    .extend(getWearableExtender());

            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // Both branches post under the same identifier, so the later post replaces the earlier
            // one.
            nm.notify(Constants.WATER_CYCLE_COMPLETED_NOTIFICATION,
                    builder.getNotification());
        } else {

            // The standard layout carries the same information as title, text and subtext, with a
            // large icon.
            Bitmap icon = BitmapFactory.decodeResource(res,
                    R.drawable.water_circle_blue);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setLargeIcon(icon)
                    .setSmallIcon(R.drawable.ic_water_glass_statusbar)
                    .setAutoCancel(true)
                    .setContentTitle(res.getString(
                            R.string.WM_NOTIFICATION_DRINK_WATER_COMPLETE))
                    .setContentText(res.getString(
                            R.string.WM_NOTIFICATION_DRINK_WATER_REACHED))
                    .setSubText(MessageFormat.format(messageCompleted,
                            CalculateData.getFormattedWaterDrank(totalDrink, false),
                            CalculateData.getFormattedWaterDrank(goalToDrink, false)))
                    .setVibrate(VIBRATE_WATER_NOTIFICATION)
                    .setTicker(res.getString(
                            R.string.WM_NOTIFICATION_DRINK_WATER_REACHED))
                    .setDeleteIntent(dismissIntent)
                    .extend(getWearableExtender());



            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            nm.notify(Constants.WATER_CYCLE_COMPLETED_NOTIFICATION,
                    builder.getNotification());
        }
    }

    /**
     * This method is used to generate a notification
     * that asks the user to start moving.
     */
    public static void showStartMovingNotification() {
        Context context = ApplicationData.getAppContext();
        // The system's default notification sound is played together with the vibration pattern.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Resources res = context.getResources();


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_mova_notification)
                .setTicker(res.getString(R.string.WM_MOVA_NOTIFICATION_TITLE))
                .setVibrate(VIBRATE_START_MOVE_NOTIFICATION)
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setContentTitle(res.getString(R.string.WM_MOVA_INITIAL_TITLE))
                .setContentText(res.getString(R.string.WM_MOVA_NOTIFICATION_SUBTITLE))
                .setColor(context.getResources().getColor(R.color.mova_notification_icon))
                .extend(getWearableExtender());

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("pending_fragment",
                MovaExerciseFragment.class.getName());

        // TaskStackBuilder adds the parent activities declared for MainActivity, so Back from the
        // opened screen goes up that stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed identifier of 1 means repeated calls replace the earlier notification.
        nm.notify(1, builder.getNotification());
    }

    /**
     * This method is used to create a notification
     * with a pending intent that opens the main activity on click.
     *
     * @param subtitleMessage Subtitle message to show
     * @param titleMessage Message to show
     * @return The generated notification
     */
    public static Notification showPublishFacebookNotification(int subtitleMessage,
                                                               String titleMessage) {
        Context context = ApplicationData.getAppContext();
        Resources resources = context.getResources();
        // Stays 0, as there is no per-type switch here.
        int requestCode = 0;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setPackage(context.getPackageName());
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The click intent is built like the one in generalNotificationWithService but never
        // carries a pending_fragment extra.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(resources.getColor(R.color.icon_notification))
                .setContentTitle(titleMessage)
                .setContentText(resources.getString(subtitleMessage))
                .setTicker(resources.getString(subtitleMessage))
                .extend(getWearableExtender());

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        return builder.getNotification();
    }

    /**
     * Gets a wearable extender to customise the look of the notification.
     *
     * @return  A wearable extender for the notification
     */
    private static NotificationCompat.WearableExtender getWearableExtender() {
        // A new extender is built on each call, so actions added by one caller do not leak into
        // other notifications.
        return new NotificationCompat.WearableExtender()
                .setBackground(getWearableBackground());
    }

    /**
     * Gets a bitmap containing the content to be used as the background for the wearable notification.
     *
     * @return  A wearable notification background
     */
    private static Bitmap getWearableBackground() {
        // The background bitmap is decoded from resources on every call, with no caching.
        return BitmapFactory.decodeResource(
                ApplicationData.getAppContext().getResources(),
                R.drawable.bg_wear_general_notifications);
    }
}
