/*
 * Accepts or refuses a newly placed water widget and always finishes without UI of its own. The
 * check runs only when one of two gating conditions holds; otherwise the activity finishes with no
 * result set. Acceptance allows a single WaterWidgetProvider instance, with no category check. A
 * refused id is deleted through a host built with the water host id.
 */
package com.velnenor.androidapp.walkmate.view.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.view.widget.classic.WaterWidgetProvider;

public class WaterWidgetConfiguration extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // When both checks fail, the whole block is skipped and only finish() runs, so no result
        // is set and the Activity default of RESULT_CANCELED applies.
        if (NetworkUtils.isVivoSimCard() || WidgetUtils
                .isWidgetEnabled(ApplicationData.getAppContext(), WaterWidgetProvider.class)) {
            Intent resultValue;
            int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // Returns early so that the finish() at the end is not reached a second time.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            ComponentName thisAppWidget = new ComponentName(this, WaterWidgetProvider.class);

            // create the return Intent
            resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

            // Only one host id is used here because this widget gets no home screen or keyguard
            // split.
            AppWidgetHost widgetHost = new AppWidgetHost(this,
                    BaseWidgetProvider.WATER_HOMESCREEN_HOST_ID);

            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            boolean enableWidget = true;
            // The new widget is included in the count, so 2 ids give 1 > 0 and refusal, while a
            // single id is accepted.
            if ((appWidgetIds.length - 1) > 0)
                enableWidget = false;

            if (enableWidget) {
                setResult(RESULT_OK, resultValue);
            } else {
                setResult(RESULT_CANCELED);
                Toast.makeText(WaterWidgetConfiguration.this,
                        getResources().getString(R.string.WM_TOAST_WIDGET), Toast.LENGTH_SHORT)
                        .show();
                widgetHost.deleteAppWidgetId(mAppWidgetId);
            }

        }
        finish();
    }
}
