/*
 * Runs as the configuration screen for a ClassicWidgetProvider widget and finishes at once, so the
 * user only sees a transparent view. The result starts as canceled, so any early exit rejects the
 * widget. Once it has a valid widget id, it asks the AppWidgetManager for every placed id of that
 * provider. If another one exists, it shows a toast and deletes the new id; otherwise it returns
 * RESULT_OK with the id.
 */
package com.velnenor.androidapp.walkmate.view.main;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.widget.classic.ClassicWidgetProvider;

/**
 * Widget configuration activity. The widget is accepted only when no other ClassicWidgetProvider
 * instance is placed; otherwise a toast is shown and the extra widget id is deleted.
 */
public class AppWidgetActivity extends Activity {

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle icicle) {

        // The theme is set before super.onCreate so that the translucent, fullscreen window style
        // is in place when the window is created.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.onCreate(icicle);

        View v = new View(this);
        v.setBackgroundColor(Color.TRANSPARENT);
        setContentView(v);

        // Preset as canceled so that finishing early, including the invalid-id path below, rejects
        // the new widget.
        setResult(RESULT_CANCELED);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras
                    .getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;

        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, ClassicWidgetProvider.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);

        // A host with id 0 is built only so that the new widget id can be released.
        AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 0);

        // Only one widget instance is allowed; remove the newly added one
        if (thisWidget != null && appWidgetIds.length > 1) {
            Toast.makeText(this, getResources().getString(R.string.WM_TOAST_WIDGET),
                    Toast.LENGTH_SHORT).show();
            mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);
        } else {
            setResult(RESULT_OK, resultValue);
        }
        finish();
    }
}
