/*
 * Runs as the configuration step when a training widget is placed, accepting or refusing it
 * immediately and then finishing. It takes the widget id from the launch intent, reads its host
 * category on Jelly Bean and later, and checks the other TrainingWidgetProvider instances for one
 * in the same category. On acceptance the id goes back with RESULT_OK. On refusal it returns
 * RESULT_CANCELED, shows a toast and deletes the id through an AppWidgetHost built with the home
 * screen or keyguard host id.
 */
package com.velnenor.androidapp.walkmate.view.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.widget.training.TrainingWidgetProvider;

public class TrainingWidgetConfiguration extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        boolean isAndroid4 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

        Intent resultValue;
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // An invalid id ends the activity before any result is set, so the launcher receives the
        // Activity default of RESULT_CANCELED.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisAppWidget = new ComponentName(this, TrainingWidgetProvider.class);

        // create the return Intent
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        // Stores a category value despite its name; it stays 0 below Jelly Bean, and anything
        // other than the home screen category leads to the keyguard host id.
        int isKeyguard = 0;
        if (isAndroid4) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
            isKeyguard = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);
        }

        AppWidgetHost widgetHost;
        if (!isAndroid4)
            widgetHost = new AppWidgetHost(this,
                    BaseWidgetProvider.TRAINING_HOMESCREEN_HOST_ID);
        else if (isKeyguard == android.appwidget.AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN)
            widgetHost = new AppWidgetHost(this,
                    BaseWidgetProvider.TRAINING_HOMESCREEN_HOST_ID);
        else
            widgetHost = new AppWidgetHost(this,
                    BaseWidgetProvider.TRAINING_KEYGUARD_HOST_ID);

        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        boolean enableWidget = true;
        // Counts the new widget itself, so 2 ids give 2 - 1 = 1 > 0 and refusal. On Jelly Bean and
        // later the category loop replaces this result whenever any ids exist.
        if ((appWidgetIds.length - 1) > 0)
            enableWidget = false;

        if (isAndroid4) {
            for (int i = 0; i < appWidgetIds.length; i++) {
                Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
                int widgetCategory = appWidgetOptions
                        .getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);
                // A clash needs the same category and a different id. A home widget plus a new
                // keyguard widget is accepted; two home widgets stop at the first other home id.
                if (isKeyguard == widgetCategory && mAppWidgetId != appWidgetIds[i]) {
                    enableWidget = false;
                    break;
                } else
                    enableWidget = true;
            }
        }

        if (enableWidget) {
            setResult(RESULT_OK, resultValue);
        } else {
            setResult(RESULT_CANCELED);
            Toast.makeText(TrainingWidgetConfiguration.this,
                    getResources().getString(R.string.WM_TOAST_WIDGET), Toast.LENGTH_SHORT).show();
            widgetHost.deleteAppWidgetId(mAppWidgetId);
        }
        finish();
    }
}
