/*
 * Widget provider for the training widget, built on BaseWidgetProvider. When the widget's options
 * change, it first calls the inherited sendIntentRefresh and then runs the base class handling.
 */
package com.velnenor.androidapp.walkmate.view.widget.training;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import com.velnenor.androidapp.walkmate.view.widget.BaseWidgetProvider;

/**
 * The TrainingWidgetProvider extends the BaseWidgetProvider class.
 */

public class TrainingWidgetProvider extends BaseWidgetProvider {

    public TrainingWidgetProvider() {
        super();
    }
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int appWidgetId,
            Bundle newOptions) {
        sendIntentRefresh(context);
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions);
    }

}
