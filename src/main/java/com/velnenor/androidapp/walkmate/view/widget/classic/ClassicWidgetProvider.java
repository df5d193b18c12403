/*
 * Widget provider for the classic widget, which reuses all of BaseWidgetProvider's behaviour. When
 * the widget's options change, it first calls the inherited sendIntentRefresh and then runs the
 * base class handling.
 */
package com.velnenor.androidapp.walkmate.view.widget.classic;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import com.velnenor.androidapp.walkmate.view.widget.BaseWidgetProvider;

/**
 * The ClassicWidgetProvider extends BaseWidgetProvider for Classic Widget case.
 */
public class ClassicWidgetProvider extends BaseWidgetProvider {
    public ClassicWidgetProvider() {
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
