/*
 * Displays the step count on a widget. updateView inflates daa_classic and formats the count from
 * WidgetHelper as a whole number in the default locale. It renders the view into a bitmap the size
 * of the widget and passes that bitmap to showBitmap. The getters supply fixed resource IDs and
 * KEY, and touch events do nothing.
 */
package com.velnenor.androidapp.walkmate.liveware.widget.daa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.widget.BaseWidget;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.widget.DaaWidget;
import com.velnenor.androidapp.walkmate.liveware.widget.WidgetHelper;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.NumberFormat;

public class StepsDaaWidget extends DaaWidget {

    /**
     * This is evaluated when the class is first initialized. The application context from
     * ApplicationData must be available by then, or class initialization fails.
     */
    public static final String NAME = ApplicationData.getAppContext().getString(R.string.WM_WIDGET_STEPS_DESCRIPTION);
    public static final String KEY = "STEPS_DAA_KEY";

    public StepsDaaWidget(BaseWidget.WidgetBundle widgetBundle) {
        super(widgetBundle);
    }

    @Override
    public void onTouch(int type, int x, int y) {
    }

    @Override
    public int getPreviewUri() {
        return R.drawable.constanza_steps_widget_preview;
    }

    @Override
    public int getName() {
        return R.string.WM_PANEL_WIDGETS_STEPS;
    }

    @Override
    protected String getKey() {
        return KEY;
    }

    @Override
    protected void updateView() {

        int width = getWidth();
        int height = getHeight();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        View view = View.inflate(mContext, R.layout.daa_classic, null);

        TextView stepsCount = (TextView) view.findViewById(R.id.steps_count);
        // getIntegerInstance follows the default locale, so 12345 becomes 12,345 in a US locale.
        // Counts under 1000 are formatted with grouping turned off, so 999 prints as 999.
        NumberFormat n = NumberFormat.getIntegerInstance();

        if (WidgetHelper.getInstance().getStepsCount() < 1000) {
            n.setGroupingUsed(false);
        }
        stepsCount.setText(n.format(WidgetHelper.getInstance().getStepsCount()));

        // EXACTLY specs pin the root to the bitmap size. Measure and layout must precede draw for
        // the view to render at all.
        view.measure(wSpec, hSpec);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        showBitmap(bmp);
    }
}
