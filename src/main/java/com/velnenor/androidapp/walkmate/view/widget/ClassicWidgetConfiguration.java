/*
 * Runs as the configuration step when a classic widget is placed, decides at once whether to
 * accept it, and finishes without showing any UI of its own. It reads the new widget id from the
 * launch intent, reads its host category on Jelly Bean and later, and compares it with the other
 * instances of ClassicWidgetProvider. Accepting returns RESULT_OK with the id. Refusing returns
 * RESULT_CANCELED, shows a toast and releases the id through an AppWidgetHost whose host id
 * matches the category.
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
import com.velnenor.androidapp.walkmate.view.widget.classic.ClassicWidgetProvider;

public class ClassicWidgetConfiguration extends Activity {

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

        // Without a valid id there is nothing to accept or delete, so the activity ends before any
        // result is set, which leaves the Activity default of RESULT_CANCELED.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisAppWidget = new ComponentName(this, ClassicWidgetProvider.class);

        // create the return Intent
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        // Holds the host category value, not a boolean; below Jelly Bean it stays 0, and any
        // category other than the home screen picks the keyguard host id below.
        int isKeyguard = 0;
        if (isAndroid4) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
            isKeyguard = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);
        }

        AppWidgetHost widgetHost;
        if (!isAndroid4)
            widgetHost = new AppWidgetHost(this,
                    BaseWidgetProvider.CLASSIC_HOMESCREEN_HOST_ID);
        else if (isKeyguard == android.appwidget.AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN)
            widgetHost = new AppWidgetHost(this,
                    BaseWidgetProvider.CLASSIC_HOMESCREEN_HOST_ID);
        else
            widgetHost = new AppWidgetHost(this,
                    BaseWidgetProvider.CLASSIC_KEYGUARD_HOST_ID);

        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        boolean enableWidget = true;
        // The new widget is already counted, so two or more ids means another one exists: a length
        // of 2 gives 1 > 0 and refusal. On Jelly Bean and later, the loop below overrides this
        // result whenever the array is non-empty.
        if ((appWidgetIds.length - 1) > 0)
            enableWidget = false;

        if (isAndroid4) {
            for (int i = 0; i < appWidgetIds.length; i++) {
                Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
                int widgetCategory = appWidgetOptions
                        .getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);
                // Refuses only when a different widget shares the new one's category. An existing
                // home widget plus a new keyguard widget passes, while a second home widget stops
                // the loop at the first match.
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
            Toast.makeText(ClassicWidgetConfiguration.this,
                    getResources().getString(R.string.WM_TOAST_WIDGET), Toast.LENGTH_SHORT).show();
            widgetHost.deleteAppWidgetId(mAppWidgetId);
        }
        finish();
    }
}
