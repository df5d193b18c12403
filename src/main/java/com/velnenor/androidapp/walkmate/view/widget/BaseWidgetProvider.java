package com.velnenor.androidapp.walkmate.view.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Shared base for the app's widget providers. Each provider asks for fresh data whenever the
 * platform enables or updates it.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Host ids that the configuration activities pass to AppWidgetHost when they delete a rejected
     * widget id. Each provider and host category has its own value.
     */
    public static final int WATER_HOMESCREEN_HOST_ID = 9999774;

    public static final int CLASSIC_HOMESCREEN_HOST_ID = 9999770;

    public static final int CLASSIC_KEYGUARD_HOST_ID = 9999771;

    public static final int TRAINING_HOMESCREEN_HOST_ID = 9999772;

    public static final int TRAINING_KEYGUARD_HOST_ID = 9999773;

    /**
     * Called when the first widget of the specific widget provider is created in the Home screen or Keyguard.
     */
    @Override
    public void onEnabled(Context context) {
        // The broadcast goes out before the superclass call, so the first widget placed gets data
        // without waiting for the next update.
        sendIntentRefresh(context);
        super.onEnabled(context);
    }

    /**
     * Called when the last widget of the specific widget provider is deleted from the Home screen or Keyguard.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Called when the widgets of this provider need to be updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every update round triggers a data refresh for all widgets of this provider.
        sendIntentRefresh(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Sends an intent to refresh the user's widget data.
     */
    protected void sendIntentRefresh(Context context) {
        context.sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.ACTION_WIDGET_REFRESH"));
    }

}
