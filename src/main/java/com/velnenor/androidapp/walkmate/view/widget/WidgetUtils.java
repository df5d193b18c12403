/*
 * Builds the RemoteViews for the app's home-screen widgets and pushes them to every placed
 * instance through AppWidgetManager. The widgets are a Classic step counter, a water tracker, and
 * Training layouts (chooser, free, programmed, ghost and a greyed-out disabled state). Each public
 * updater looks up the widget ids of one provider component and calls a private builder for each
 * id. Builders fill text, colours and icons. They attach PendingIntents: body taps open
 * MainActivity with a fragment class name, training shortcuts go through WidgetFadedActivity with
 * a number, and play and section buttons send broadcast actions. The Classic and water builders
 * write the static mRemoteViews, mCurrentAmountOfWater and isComplete fields, which the
 * drink-water bottle listener reads back, and most entry points are synchronized on the class.
 */
package com.velnenor.androidapp.walkmate.view.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterBottleAnimate;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterInfoFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.settings.water.WaterSettingsFragment;
import com.velnenor.androidapp.walkmate.view.training.ProgramsListFragment;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;
import com.velnenor.androidapp.walkmate.view.widget.classic.ClassicWidgetProvider;
import com.velnenor.androidapp.walkmate.view.widget.classic.WaterWidgetProvider;
import com.velnenor.androidapp.walkmate.view.widget.training.TrainingWidgetProvider;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Contains utils related to the functionality and display of the Widget.
 */
public class WidgetUtils {

    private static final int REQUEST_PLAY_CLASSIC = 110;

    /**
     * Request code of the play/pause broadcast shared by the free, programmed and ghost layouts.
     * They wrap the same action with this code, so every build yields the same PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes it rather than creating a new one.
     */
    private static final int REQUEST_PLAY_TRAINING = 120;

    /**
     * Request code of the section broadcast on the free-training lap button. The two broadcasts
     * also differ by action string, so they never resolve to the same PendingIntent.
     */
    private static final int REQUEST_SECTION_TRAINING = 121;

    /**
     * Water amount used by the widget being built: a whole number of glasses times
     * Constants.DEFAULT_WATER_GLASS_VOLUME, capped at the daily quantity. It is written by
     * getWaterWidgetRemoteView and read back through the bottle listener's getUserDrank().
     */
    private static int mCurrentAmountOfWater = 0;

    /*
     * the remote views of the last built widget, shared with the water bottle listener
     */
    private static RemoteViews mRemoteViews;

    /**
     * True when the last water build found the capped amount equal to the daily quantity. The
     * bottle listener's isComplete() returns it, so it must be set before calculateSummary() runs.
     */
    private static boolean isComplete;

    /**
     * Selects which screen a widget tap opens. Its ordinal is also the PendingIntent request code
     * in both launch helpers, so reordering or inserting constants changes those codes.
     */
    private enum WidgetType {
        CLASSIC,
        TRAINING_NOT_STARTED,
        TRAINING_FREE,
        TRAINING_PROG,
        TRAINING_GHOST,
        DRINK_WATER,
        DRINK_WATER_HISTORY
    }

    /**
     * Checks if the widget is placed in the home screen in the given context.
     *
     * @param context The Context of the widget.
     * @param widgetProvider The class of WidgetProvider.
     */
    public static boolean isWidgetEnabled(Context context, Class<?> widgetProvider) {
        // One placed instance is enough. An empty id array means no widget of that provider class
        // is on the home screen.
        ComponentName thisWidget = new ComponentName(context, widgetProvider);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        return appWidgetIds.length > 0;
    }

    /**
     * Checks if a Classic widget is placed in the home screen.
     */
    public static boolean isWidgetEnabled(Context context) {
        // Only ClassicWidgetProvider instances count here; Water or Training widgets on the home
        // screen do not make this true.
        return isWidgetEnabled(context, ClassicWidgetProvider.class);
    }

    /**
     * Builds the Classic widget views for the given step count, with today's goal and the
     * distance of those steps at the user's stride length.
     */
    public static synchronized RemoteViews getRemoveViews(Context context, Integer stepsToday) {
        // Distance is the stored stride length times stepsToday, e.g. a stride of 0.7 and 1000
        // steps give 700 in the stride's own unit. A null stepsToday throws NullPointerException
        // when unboxed. Widget id 0 is passed, so it becomes the request code of the services
        // button intent when that button is wired.
        SharedPreferencesHelper preferences = ApplicationData.getPreferences();
        return getClassicWidgetRemoteView(context, 0, stepsToday, preferences.getDailyGoalValue(),
                preferences.getUserAverageStrideLength() * stepsToday);
    }

    /**
     * Shows the given views on all instances of the Classic widget.
     */
    public static synchronized void updateAllWidgets(Context context, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Updates by component rather than by id, so every Classic instance receives this one
        // RemoteViews object. This suits the views from getRemoveViews, which are built without a
        // real widget id.
        appWidgetManager.updateAppWidget(new ComponentName(context, ClassicWidgetProvider.class),
                remoteViews);
    }

    /**
     * Updates all instances of the Classic widget.
     *
     * @param context The Context of the widget.
     */
    public static synchronized void updateAllClassicWidgets(Context context, int stepsToday, int dailyGoal, float distance) {
        // Unlike updateAllWidgets, this builds separate views per id, so each instance's id
        // becomes the request code of its own services intent. With no widgets placed the loop
        // simply does nothing.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName homescreenWidgetComponent = new ComponentName(context, ClassicWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(homescreenWidgetComponent);
        for (int widgetId : allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, getClassicWidgetRemoteView(context, widgetId, stepsToday, dailyGoal, distance));
        }
    }

    /**
     * Updates all instances of the Water widget.
     *
     * @param context The Context of the widget.
     */
    public static synchronized void updateAllWaterWidgets(Context context) {
        // Whole glasses only: the amount drunk is divided by 250 and the cast truncates. For
        // example, 740 gives 2.96 and then 2, so the remaining 240 never reaches the widget.
        final int glassDrunk = (int) (DailyData.getWaterDrankToday()/250.0F);

        //Cal today
        Calendar calToday = Calendar.getInstance();
        // The formatted date is used only for the log line below and has no effect on the views.
        calToday.setTimeInMillis(DateTimeUtils.getMillisToday());
        SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
        Logger.LOGD("WalkMate", " UpdateAllWaterWidgets  "+sd.format(calToday.getTime()));
        Logger.LOGD("WalkMate", "Water Drank: "+DailyData.getWaterDrankToday()+" | Glasses of water: "+glassDrunk);

        final ComponentName homescreenWidgetComponent = new ComponentName(context, WaterWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Each instance is rebuilt in turn, and each rebuild overwrites the shared mRemoteViews
        // and mCurrentAmountOfWater. The class-level lock of this method keeps other synchronized
        // builders from interleaving with it.
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(homescreenWidgetComponent);
        for (int widgetId : allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, getWaterWidgetRemoteView(context, widgetId, glassDrunk));
        }
    }

    /**
     * Updates all instances of the NO Training widget.
     * @param context the Context of the widret
     */
    public static synchronized void updateAllNoTrainingWidgets(Context context) {
        // The chooser layout takes no training data, so every Training widget instance shows the
        // same three shortcuts.
        final ComponentName homescreenWidgetComponent = new ComponentName(context, TrainingWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(homescreenWidgetComponent);
        for (int widgetId : allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, getNoTrainingWidgetRemoteView(context, widgetId));
        }
    }

    /**
     * Updates all instances of the Free Training widget
     *
     * @param context the Context of the widret
     * @param time the current time of the training
     * @param distance the current distance of the training
     * @param laps the number of the laps/sections
     * @param state the current state of the training activity
     */
    public static synchronized void updateAllFreeTrainingWidgets(Context context, long time, float distance, int laps, int state) {
        // Free, programmed, ghost, chooser and disabled updates all target TrainingWidgetProvider,
        // so whichever of them ran last decides the layout every Training widget shows.
        final ComponentName homescreenWidgetComponent = new ComponentName(context, TrainingWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(homescreenWidgetComponent);
        for (int widgetId : allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId,
                    getFreeTrainingWidgetRemoteView(context, widgetId, time, distance, laps, state));
        }
    }

    /**
     * Shows the disabled state of the given training type on all instances of the Training widget
     *
     * @param context the Context of the widget
     * @param trainingType the type of training whose layout is shown disabled
     */
    public static void setWidgetsDisable(Context context, BaseTrainingService.TrainingType trainingType) {
        final ComponentName homescreenWidgetComponent = new ComponentName(context, TrainingWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(homescreenWidgetComponent);
        for (int widgetId : allWidgetIds) {
            // The disabled views do not depend on the widget id, so every instance gets an
            // identical zeroed layout.
            appWidgetManager.updateAppWidget(widgetId, getTrainingsWidgetDisableRemoteView(context, trainingType));
        }
    }

    /**
     * Each branch inflates that training type's layout, greys its text and indicators with
     * disable_text_color, shows zero values and the disabled start icon, and wires only the body
     * tap, so no play or section broadcast is attached. Any type other than GHOST or PROGRAMMED
     * falls to the free layout, and a null tType throws NullPointerException at the switch.
     */
    private static RemoteViews getTrainingsWidgetDisableRemoteView(Context context, BaseTrainingService.TrainingType tType) {
        RemoteViews remoteView;
        switch (tType) {
            case GHOST:
                remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_view_ghost_training);
                remoteView.setInt(R.id.title_shadow, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.value_difference, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.total_value, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setImageViewResource(R.id.btn_start_shadow, R.drawable.widget_ic_start_disabled);
                // Zero distance and a zero chronometer difference are written so the layout shows
                // values, not whatever defaults it declares.
                remoteView.setTextViewText(R.id.total_value, CalculateData.getFormattedDistance(0, false, false));
                remoteView.setTextViewText(R.id.value_difference, DateTimeUtils.getChronometerTimeStamp(0, true, false));
                remoteView.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context, WidgetType.TRAINING_GHOST));
                break;
            case PROGRAMMED:
                remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_view_programmed_training);
                remoteView.setInt(R.id.widget_goal_circle, "setColorFilter", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_goal_info, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_distance_circle, "setColorFilter", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_distance_info, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_time_circle, "setColorFilter", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_time_info, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                // Blanked because this builder receives no Program. The goal text is greyed but
                // keeps the layout's own text.
                remoteView.setTextViewText(R.id.widget_prog_name, "");
                remoteView.setTextViewText(R.id.widget_distance_info, CalculateData.getFormattedDistance(0, false, false));
                remoteView.setTextViewText(R.id.widget_time_info, DateTimeUtils.getWalkingTimeStamp(0));
                remoteView.setImageViewResource(R.id.widget_play_btn, R.drawable.widget_ic_start_disabled);
                remoteView.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context, WidgetType.TRAINING_PROG));
                break;
            default:
                remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_view_free_training);
                remoteView.setInt(R.id.widget_laps_circle, "setColorFilter", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_laps_info, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_distance_circle, "setColorFilter", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_distance_info, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_time_circle, "setColorFilter", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setInt(R.id.widget_time_info, "setTextColor", context.getResources().getColor(R.color.disable_text_color));
                remoteView.setTextViewText(R.id.widget_laps_info, CalculateData.getFormattedLaps(0.0F));
                remoteView.setTextViewText(R.id.widget_distance_info, CalculateData.getFormattedDistance(0, false, false));
                remoteView.setTextViewText(R.id.widget_time_info, DateTimeUtils.getWalkingTimeStamp(0));
                // The lap button is hidden as well, the same way the active free layout hides it
                // for any state other than 1.
                remoteView.setViewVisibility(R.id.widget_lap_btn, View.GONE);
                remoteView.setImageViewResource(R.id.widget_play_btn, R.drawable.widget_ic_start_disabled);
                remoteView.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context, WidgetType.TRAINING_FREE));
                break;
        }
        return remoteView;
    }

    /**
     * Updates all instances of the Programmed Training widget
     *
     * @param context the Context of the widget
     * @param time the current time of the training
     * @param distance the current distance of the training
     * @param trainingProgram the current training program of the training activity
     * @param state the current state of the training activity
     */
    public static synchronized void updateAllProgrammedTrainingWidgets(Context context, long time, float distance, Program trainingProgram, int state) {
        final ComponentName homescreenWidgetComponent = new ComponentName(context, TrainingWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(homescreenWidgetComponent);
        for (int widgetId : allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId,
                    getProgrammedTrainingWidgetRemoteView(context, widgetId, time, distance, trainingProgram, state));
        }
    }

    /**
     * Updates all instances of the Ghost Training widget
     *
     * @param context the Context of the widret
     * @param diffDuration the current difference with the ghost of the training
     * @param totalDistance the current distance of the training
     * @param isGhostFinished a flag that indicates when ghost is completed
     * @param state the current state of the training activity
     */
    public static synchronized void updateAllGhostTrainingWidgets(Context context, long diffDuration,
            float totalDistance, boolean isGhostFinished, int state, boolean isCountDown) {
        final ComponentName homescreenWidgetComponent = new ComponentName(context, TrainingWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(homescreenWidgetComponent);

        for (int widgetId : allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId,
                    getGhostTrainingWidgetRemoteView(context, widgetId, diffDuration, totalDistance, isGhostFinished, state, isCountDown));
        }
    }

    /* returns the layout for Classic Widget */
    @SuppressLint({"NewApi", "InlinedApi"})
    private static RemoteViews getClassicWidgetRemoteView(Context context, int appWidgetId, int steps, int goal, float distance) {
        // Default-locale formatting with no fraction digits, so 12345 steps appear as "12,345" in
        // an English locale and with that locale's grouping elsewhere.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        // This builder only chooses between the two four-column layouts, based on
        // NetworkUtils.isVivoSimCard().
        int layoutId = NetworkUtils.isVivoSimCard() ? R.layout.layout_widget_view_classic_4_vivo : R.layout.layout_widget_view_classic_4;
        // Stored in the shared field rather than a local, so until a water build replaces it, this
        // is what the bottle listener's getRemoteView() returns.
        mRemoteViews = new RemoteViews(context.getPackageName(), layoutId);

        mRemoteViews.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context, WidgetType.CLASSIC));

        CharSequence stepsString = nf.format(steps);
        mRemoteViews.setTextViewText(R.id.steps_count, stepsString);

        // Calories are derived from the distance argument, not from the step count.
        CharSequence caloriesDistance = CalculateData.getCaloriesBurnedString(distance, Locale.getDefault(), false, false);
        mRemoteViews.setTextViewText(R.id.calories_value, caloriesDistance);

        CharSequence distanceString = CalculateData.getFormattedDistance(distance, false, false);
        mRemoteViews.setTextViewText(R.id.distance_value, distanceString);

        // Only when isVivoSimCard() is true is the services button wired. It opens a fixed web
        // address with ACTION_VIEW and uses the widget id as request code, so each instance gets
        // its own PendingIntent.
        if (NetworkUtils.isVivoSimCard()) {
            Uri webpage = Uri.parse("http://carrier-services.example/apwms");
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
            mRemoteViews.setOnClickPendingIntent(R.id.btn_services, pIntent);
        }

        return mRemoteViews;
    }

    /* returns the layout for Water Widget For Vivo */
    @SuppressLint({"NewApi", "InlinedApi"})
    private static RemoteViews getWaterWidgetRemoteView(Context context, int appWidgetId, int glassDrunk) {

        // The bottle animator gets its data from getDrinkWaterBottleListener(), which reads the
        // static fields at call time. So mCurrentAmountOfWater, mRemoteViews and isComplete must
        // all be assigned before calculateSummary() is called below.
        final SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        final DrinkWaterBottleAnimate drinkWaterBottleAnimate = new DrinkWaterBottleAnimate();
        drinkWaterBottleAnimate.setDrinkWaterListener(getDrinkWaterBottleListener(), true);

        // Glasses are converted back to an amount, e.g. 2 glasses become 2 ×
        // DEFAULT_WATER_GLASS_VOLUME; any remainder lost in updateAllWaterWidgets stays lost.
        mCurrentAmountOfWater = glassDrunk * Constants.DEFAULT_WATER_GLASS_VOLUME;

        // Capped at the daily quantity. For example, an amount of 2250 against a quantity of 2000
        // becomes 2000, which then equals the quantity and selects the congratulation views below.
        if (mCurrentAmountOfWater > sharedPrefs.getQuantityDrinkWater()) {
            mCurrentAmountOfWater = sharedPrefs.getQuantityDrinkWater();
        }

        // A fresh RemoteViews starts from the layout defaults. That is why each branch sets the
        // visibility of every part it relies on, not only the parts that change.
        mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_water_vivo);
        // After the cap the amount never exceeds the quantity, so in practice
        // isDrinkWaterEnabled() decides between the bottle view and the water-off view.
        if (ApplicationData.getPreferences().isDrinkWaterEnabled() && (mCurrentAmountOfWater <= sharedPrefs.getQuantityDrinkWater())) {
            mRemoteViews.setViewVisibility(R.id.contentNormal, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.txtVivoRecommends, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.bottle, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.bottleLayout, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.drinkWaterOff, View.GONE);
            mRemoteViews.setViewVisibility(R.id.contentCongratulation, View.GONE);
            mRemoteViews.setViewVisibility(R.id.txtDrinkWaterOff, View.GONE);
            mRemoteViews.setViewVisibility(R.id.drinkWaterOff, View.GONE);
            mRemoteViews.setViewVisibility(R.id.drinkWaterOffBack, View.GONE);
            mRemoteViews.setViewVisibility(R.id.bottleCompleteLayout, View.GONE);

            // While drink water is on, a tap opens DrinkWaterInfoFragment; the other branch opens
            // WaterSettingsFragment instead.
            mRemoteViews.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context,
                    WidgetType.DRINK_WATER_HISTORY));

            //Check if user drank all the water
            if (mCurrentAmountOfWater == sharedPrefs.getQuantityDrinkWater()) {
                // On a completed day the normal content and bottle give way to the congratulation
                // content and the full-bottle layout, and isComplete records this for the
                // listener.
                isComplete = true;
                mRemoteViews.setViewVisibility(R.id.contentNormal, View.GONE);
                mRemoteViews.setViewVisibility(R.id.bottleLayout, View.GONE);
                mRemoteViews.setViewVisibility(R.id.contentCongratulation, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.bottleCompleteLayout, View.VISIBLE);
            } else {
                isComplete = false;
            }

            // Runs only on the enabled branch, after views and flags are set, so the animator sees
            // this build's amount, views and completion state through the listener.
            drinkWaterBottleAnimate.calculateSummary();

        } else {
            // With drink water off, every bottle and congratulation part is hidden and the
            // water-off parts are shown.
            mRemoteViews.setViewVisibility(R.id.contentNormal, View.GONE);
            mRemoteViews.setViewVisibility(R.id.contentCongratulation, View.GONE);
            mRemoteViews.setViewVisibility(R.id.txtVivoRecommends, View.GONE);
            mRemoteViews.setViewVisibility(R.id.divider, View.GONE);
            mRemoteViews.setViewVisibility(R.id.bottle, View.GONE);
            mRemoteViews.setViewVisibility(R.id.bottleLayout, View.GONE);
            mRemoteViews.setViewVisibility(R.id.bottleCompleteLayout, View.GONE);
            mRemoteViews.setViewVisibility(R.id.drinkWaterOff, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.txtDrinkWaterOff, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.drinkWaterOff, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.drinkWaterOffBack, View.VISIBLE);

            mRemoteViews.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context,
                    WidgetType.DRINK_WATER));
        }

        return mRemoteViews;
    }



    /* Returns the layout for No Training */
    private static RemoteViews getNoTrainingWidgetRemoteView(Context context, int appWidgetId) {
        // Each of the three shortcut buttons gets its own PendingIntent to WidgetFadedActivity.
        // Their request codes are distinct WidgetType ordinals, so the system keeps all three
        // instead of merging them.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_view_no_training);

        remoteViews.setOnClickPendingIntent(R.id.widget_goto_free,
                getlaunchPendingIntentTrainings(context, WidgetType.TRAINING_FREE));
        remoteViews.setOnClickPendingIntent(R.id.widget_goto_shadow,
                getlaunchPendingIntentTrainings(context, WidgetType.TRAINING_GHOST));
        remoteViews.setOnClickPendingIntent(R.id.widget_goto_programmed,
                getlaunchPendingIntentTrainings(context, WidgetType.TRAINING_PROG));

        return remoteViews;
    }

    /* Returns the layout for Free Training */
    private static RemoteViews getFreeTrainingWidgetRemoteView(Context context, int appWidgetId, long time, float distance, int laps, int state) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_view_free_training);

        //Set the name of training
        remoteViews.setInt(R.id.widget_training_name, "setTextColor", context.getResources().getColor(R.color.widget_default_text_color));
        String trainingName;
        // The label comes from BaseTrainingService.isTrackedWorkout() at build time, not from an
        // argument.
        if (BaseTrainingService.isTrackedWorkout()) {
            trainingName = context.getResources().getString(R.string.WM_TRACKED_WORKOUT_LABEL);
        } else {
            trainingName = context.getResources().getString(R.string.WM_INDOOR_WORKOUT_LABEL);
        }
        remoteViews.setTextViewText(R.id.widget_training_name, trainingName);

        //Set data to TextViews
        remoteViews.setInt(R.id.widget_laps_circle, "setColorFilter", context.getResources().getColor(R.color.widget_laps_color));
        remoteViews.setInt(R.id.widget_laps_info, "setTextColor", context.getResources().getColor(R.color.widget_laps_color));
        remoteViews.setInt(R.id.widget_distance_circle, "setColorFilter", context.getResources().getColor(R.color.widget_distance_color));
        remoteViews.setInt(R.id.widget_distance_info, "setTextColor", context.getResources().getColor(R.color.widget_distance_color));
        remoteViews.setInt(R.id.widget_time_circle, "setColorFilter", context.getResources().getColor(R.color.widget_time_color));
        remoteViews.setInt(R.id.widget_time_info, "setTextColor", context.getResources().getColor(R.color.widget_time_color));

        remoteViews.setTextViewText(R.id.widget_laps_info, CalculateData.getFormattedLaps(laps));
        remoteViews.setTextViewText(R.id.widget_distance_info, CalculateData.getFormattedDistance(distance, false, false));
        remoteViews.setTextViewText(R.id.widget_time_info, DateTimeUtils.getWalkingTimeStamp(time));

        //Bring up the activity from the background
        remoteViews.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context, WidgetType.TRAINING_FREE));

        // Register an onClickListener to start or pause the activity
        Intent startTrainingIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH");
        // Tapping play/pause sends the NOTIFY_TRAINING_SWITCH broadcast instead of opening an
        // activity. The widget only changes when one of the updaters is called again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_PLAY_TRAINING, startTrainingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_play_btn, pendingIntent);

        // Register an onClickListener to mark a new section
        Intent sectionTrainingIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SECTION");
        // The section button sends NOTIFY_TRAINING_SECTION. It is reachable only when state is 1,
        // since otherwise the button is hidden below.
        PendingIntent secPendingIntent = PendingIntent.getBroadcast(context, REQUEST_SECTION_TRAINING, sectionTrainingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_lap_btn, secPendingIntent);

        int pauseBtnRes, playBtnRes, lapBtnRes;
        // Icons come from selector drawables, with an alternative set when
        // NetworkUtils.isVivoSimCard() is true.
        if (NetworkUtils.isVivoSimCard()) {
            pauseBtnRes = R.drawable.widget_pause_selector_vivo;
            playBtnRes = R.drawable.widget_play_selector_vivo;
            lapBtnRes = R.drawable.widget_lap_selector_vivo;
        } else {
            pauseBtnRes = R.drawable.widget_pause_selector;
            playBtnRes = R.drawable.widget_play_selector;
            lapBtnRes = R.drawable.widget_lap_selector;
        }

        //Depends on the state changes visibility of section button and play/pause button
        if (state == 1) {
            // Only state 1 shows the pause icon and the lap button. Every other value, such as 0
            // or 2, shows play and removes the lap button.
            remoteViews.setImageViewResource(R.id.widget_play_btn, pauseBtnRes);
            remoteViews.setViewVisibility(R.id.widget_lap_btn, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.widget_lap_btn, lapBtnRes);
        } else {
            remoteViews.setImageViewResource(R.id.widget_play_btn, playBtnRes);
            remoteViews.setViewVisibility(R.id.widget_lap_btn, View.GONE);
        }

        return remoteViews;
    }

    /* Returns the layout for Programmed Training */
    private static RemoteViews getProgrammedTrainingWidgetRemoteView(Context context, int appWidgetId, long time, float distance,
                                                                     Program trainingProgram, int state) {
        // trainingProgram must not be null, since getName() and getCurrentSectionIndex() are
        // called on it without a check.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_view_programmed_training);

        //Set the name and the color of program
        remoteViews.setInt(R.id.widget_prog_name, "setTextColor", context.getResources().getColor(R.color.widget_default_text_color));
        remoteViews.setInt(R.id.widget_goal_circle, "setColorFilter", context.getResources().getColor(R.color.widget_goal_color));
        remoteViews.setInt(R.id.widget_goal_info, "setTextColor", context.getResources().getColor(R.color.widget_goal_color));
        remoteViews.setInt(R.id.widget_distance_circle, "setColorFilter", context.getResources().getColor(R.color.widget_distance_color));
        remoteViews.setInt(R.id.widget_distance_info, "setTextColor", context.getResources().getColor(R.color.widget_distance_color));
        remoteViews.setInt(R.id.widget_time_circle, "setColorFilter", context.getResources().getColor(R.color.widget_time_color));
        remoteViews.setInt(R.id.widget_time_info, "setTextColor", context.getResources().getColor(R.color.widget_time_color));
        remoteViews.setTextViewText(R.id.widget_prog_name, trainingProgram.getName());

        //Set data to TextView
        remoteViews.setTextViewText(R.id.widget_distance_info, CalculateData.getFormattedDistance(distance, false, false));
        remoteViews.setTextViewText(R.id.widget_time_info, DateTimeUtils.getWalkingTimeStamp(time));

        int pauseBtnRes, playBtnRes;
        if (NetworkUtils.isVivoSimCard()) {
            pauseBtnRes = R.drawable.widget_pause_selector_vivo;
            playBtnRes = R.drawable.widget_play_selector_vivo;
        } else {
            pauseBtnRes = R.drawable.widget_pause_selector;
            playBtnRes = R.drawable.widget_play_selector;
        }

        //Depends on the state changes state of button
        if (state == 1) {
            remoteViews.setImageViewResource(R.id.widget_play_btn, pauseBtnRes);
        } else {
            remoteViews.setImageViewResource(R.id.widget_play_btn, playBtnRes);
        }

        // A current index of -1 falls back to the last section for the completion check, e.g.
        // index 4 with 5 sections. If sections is null or the program reports completed, the goal
        // text keeps the layout's default.
        int runningSectionIndex = trainingProgram.getCurrentSectionIndex();
        if (trainingProgram.getSections() != null) {
            //no section is running
            if (runningSectionIndex == -1) {
                //use the last section
                runningSectionIndex = trainingProgram.getSections().size() - 1;
            }

            //check if the training sections are completed
            boolean isCompleted = trainingProgram.isTrainingProgramCompleted(trainingProgram.getSections().get(runningSectionIndex));
            if (!isCompleted) {
                String baseStr = context.getResources().getString(R.string.WM_TILE_SECTION_SECTION_COUNT);
                // The placeholders of the resource string are filled with the current index plus
                // one and the section count, e.g. index 1 of 5 sections passes 2 and 5.
                remoteViews.setTextViewText(R.id.widget_goal_info, MessageFormat.format(baseStr, trainingProgram.getCurrentSectionIndex() + 1,
                        trainingProgram.getSections().size()));
            }
        }

        //Bring up the activity from the background
        remoteViews.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context, WidgetType.TRAINING_PROG));

        // Register an onClickListener to start or pause the activity
        Intent startTrainingIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH");
        // Same action and request code as the free layout, so both resolve to the same
        // PendingIntent; this layout has no section button.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_PLAY_TRAINING, startTrainingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_play_btn, pendingIntent);

        return remoteViews;
    }

    /* Returns the layout for Ghost Training */
    private static RemoteViews getGhostTrainingWidgetRemoteView(Context context, int appWidgetId, long diffDuration, float totalDistance,
            boolean isGhostFinished, int state, boolean isCountDown) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_view_ghost_training);

        int pauseBtnRes, playBtnRes;
        // During a countdown, the disabled images replace the icon choice whatever isVivoSimCard()
        // returns; only the icons change.
        if (isCountDown) {
            /*
             * We don't want the user to be able to start or pause an activity when countdown is in progress.
             * So, we use disable button's images
             */
            pauseBtnRes = R.drawable.widget_ic_pause_disabled;
            playBtnRes = R.drawable.widget_ic_start_disabled;
        } else if (NetworkUtils.isVivoSimCard()) {
            pauseBtnRes = R.drawable.widget_pause_selector_vivo;
            playBtnRes = R.drawable.widget_play_selector_vivo;
        } else {
            pauseBtnRes = R.drawable.widget_pause_selector;
            playBtnRes = R.drawable.widget_play_selector;
        }

        //Bring up the activity from the background
        remoteView.setOnClickPendingIntent(R.id.widget_body, getlaunchPendingIntent(context, WidgetType.TRAINING_GHOST));

        // Register an onClickListener to start or pause the activity
        Intent startTrainingIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_PLAY_TRAINING, startTrainingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.btn_start_shadow, pendingIntent);

        //Depends on the state changes state of button
        if (state == 1) {
            // As in the other training layouts, state 1 shows the pause icon and any other value
            // shows play.
            remoteView.setImageViewResource(R.id.btn_start_shadow, pauseBtnRes);
        } else {
            remoteView.setImageViewResource(R.id.btn_start_shadow, playBtnRes);
        }

        // While the ghost is unfinished, the total distance and the time difference are shown.
        // Once finished, those values are not set and the completion view replaces the header,
        // info area and button.
        if (!isGhostFinished) {
            remoteView.setTextViewText(R.id.total_value, CalculateData.getFormattedDistance(totalDistance, false, false));
            remoteView.setTextViewText(R.id.value_difference, DateTimeUtils.getChronometerTimeStamp(diffDuration, true, false));
        } else {
            /*
             * Ghost training is finished, so we hide some unnecessary's views and we set
             * the view to be visible.
             */
            remoteView.setViewVisibility(R.id.ghost_training_completed, View.VISIBLE);
            remoteView.setViewVisibility(R.id.divider, View.GONE);
            remoteView.setViewVisibility(R.id.divider_vertical, View.GONE);
            remoteView.setViewVisibility(R.id.header_holder, View.GONE);
            remoteView.setViewVisibility(R.id.info_holder, View.GONE);
            remoteView.setViewVisibility(R.id.btn_start_shadow, View.GONE);
        }

        return remoteView;
    }

    /*
     * Returns the PendingIntent that starts directly the chosen view without navigation
     *
     * @param context the Context of the application
     * @param type the WidgetType that indicates the fragment of Trainings
     *
     */
    private static PendingIntent getlaunchPendingIntentTrainings(Context context, WidgetType type) {
        /*
         * we call the Fade activity that will reopen the activity
         */
        Intent launcherIntent = new Intent(context, WidgetFadedActivity.class);
        // NEW_TASK lets the PendingIntent start an activity from outside any activity. CLEAR_TOP
        // with SINGLE_TOP reuses an existing WidgetFadedActivity in the task instead of stacking
        // another, and EXCLUDE_FROM_RECENTS keeps that task out of the recent-apps list.
        launcherIntent.setAction(Intent.ACTION_MAIN);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Extra values are 1 for free, 2 for programmed and 3 for ghost; every other WidgetType
        // falls back to 1.
        switch (type) {
            case TRAINING_FREE:
                launcherIntent.putExtra("pending_widget_fragment", 1);
                break;
            case TRAINING_PROG:
                launcherIntent.putExtra("pending_widget_fragment", 2);
                break;
            case TRAINING_GHOST:
                launcherIntent.putExtra("pending_widget_fragment", 3);
                break;
            default:
                // fall back to the free training
                launcherIntent.putExtra("pending_widget_fragment", 1);
                break;
        }

        // The request code is the ordinal: TRAINING_FREE 2, TRAINING_PROG 3, TRAINING_GHOST 4. The
        // three intents differ only in extras, which PendingIntent matching ignores, so distinct
        // codes keep three PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // one.
        return PendingIntent.getActivity(context, type.ordinal(), launcherIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /*
     * Returns the PendingIntent that open the appropriate Activity
     *
     * @param context the Context of the application
     * @param type the WidgetType that indicates the fragment that need to open
     *
     */
    private static PendingIntent getlaunchPendingIntent(Context context, WidgetType type) {

        // Uses the same ACTION_MAIN and CATEGORY_LAUNCHER as the launcher icon, with SINGLE_TOP,
        // so an existing MainActivity on top receives the intent instead of a new instance.
        // setPackage keeps the intent within this app.
        Intent launcherIntent = new Intent(context, MainActivity.class);
        launcherIntent.setAction(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launcherIntent.setPackage(context.getPackageName());

        // Each type puts a fragment class name under "pending_fragment". TRAINING_FREE and
        // TRAINING_PROG share TrainingFragment.
        switch (type) {
            /*
             * Set the proper extra that will create the appropriate
             * status of the application to start
             */
            case TRAINING_FREE:
            case TRAINING_PROG:
                launcherIntent.putExtra("pending_fragment", TrainingFragment.class.getName());
                break;
            case TRAINING_GHOST:
                launcherIntent.putExtra("pending_fragment", GhostTrainingFragment.class.getName());
                break;
            case CLASSIC:
                launcherIntent.putExtra("pending_fragment", ClassicFragment.class.getName());
                break;
            case TRAINING_NOT_STARTED:
                launcherIntent.putExtra("pending_fragment", ProgramsListFragment.class.getName());
                break;
            case DRINK_WATER:
                launcherIntent.putExtra("pending_fragment", WaterSettingsFragment.class.getName());
                break;
            case DRINK_WATER_HISTORY:
                launcherIntent.putExtra("pending_fragment", DrinkWaterInfoFragment.class.getName());
                break;
            default:
                break;
        }
        // Ordinal request codes again, e.g. CLASSIC 0, DRINK_WATER 5, DRINK_WATER_HISTORY 6.
        // TRAINING_FREE and TRAINING_PROG carry equal extras but get separate PendingIntents (2
        // and 3). They never clash with the faded-activity intents above because the target
        // component is part of the match.
        return PendingIntent.getActivity(context, type.ordinal(), launcherIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Counts columns of 86 past a base of 30 until they reach width. Width 300 gives 116, 202, 288
     * (all below 300) and stops at 4, so the four-column layout is used. Width 250 stops at 3 for
     * the three-column layout. Width 200 stops at 2, and any width up to 116 stays at 1; both
     * return -1.
     */
    private static int getClassicLayoutId(int width) {
        int stepFragments = 1;
        while (((30 + stepFragments * 86) < width)){
            ++stepFragments;
        }
        if (stepFragments >= 4) {
            return NetworkUtils.isVivoSimCard() ? R.layout.layout_widget_view_classic_4_vivo : R.layout.layout_widget_view_classic_4;
        }
        if (stepFragments == 3) {
            return R.layout.layout_widget_view_classic_3;
        }
        return -1;
    }


    private static DrinkWaterBottleAnimate.DrinkWaterBottleListener getDrinkWaterBottleListener() {
        // The anonymous listener reads the static fields each time it is called rather than
        // capturing values, so it always reflects the most recent Classic or water build.
        return new DrinkWaterBottleAnimate.DrinkWaterBottleListener() {
            @Override
            public int getUserDrank() {
                return mCurrentAmountOfWater;
            }

            @Override
            public TextView getTxtPercentageUserDrank() {
                // The widget has no TextView, ImageView or MenuItem to hand over, so these getters
                // return null and the RemoteViews is the only view supplied.
                return null;
            }

            @Override
            public TextView getTxtHowMuchDrank() {
                return null;
            }

            @Override
            public RemoteViews getRemoteView() {
                // Returns whichever RemoteViews the Classic or water builder created last; during
                // getWaterWidgetRemoteView that is the one just built.
                return mRemoteViews;
            }

            @Override
            public ImageView getBottle() {
                return null;
            }

            @Override
            public boolean isComplete() {
                return isComplete;
            }

            @Override
            public MenuItem getMenuItem() {
                return null;
            }
        };
    }


}
