/*
 * Renders the calories-burnt figure as a bitmap for a widget. updateView inflates the daa_calories
 * layout and fills its count text from the shared WidgetHelper instance. It then sizes the view
 * and draws it into a bitmap the size of the widget, which goes to showBitmap. The other overrides
 * return fixed resources and the KEY string, and touches are ignored.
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

public class CaloriesDaaWidget extends DaaWidget {

    public static final String KEY = "CALORIES_DAA_KEY";

    @Override
    protected void updateView() {
        int width = getWidth();
        int height = getHeight();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        View view = View.inflate(mContext, R.layout.daa_calories, null);

        TextView distcount = (TextView) view.findViewById(R.id.calories_count);
        // The helper's value is set as given, with no number formatting here, unlike the steps
        // widget.
        distcount.setText(WidgetHelper.getInstance().getCaloriesBurnt());

        // Measure and layout must run before draw. EXACTLY specs force the root to the bitmap
        // size, so the view fills the whole bitmap whatever its own layout sizes say.
        view.measure(wSpec, hSpec);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        showBitmap(bmp);
    }

    @Override
    public void onTouch(int type, int x, int y) {
    }

    public CaloriesDaaWidget(BaseWidget.WidgetBundle widgetBundle) {
        super(widgetBundle);
    }

    @Override
    public int getPreviewUri() {
        return R.drawable.constanza_cal_widget_preview;
    }

    @Override
    public int getName() {
        return R.string.WM_PANEL_WIDGETS_CALORIES;
    }

    @Override
    protected String getKey() {
        return KEY;
    }
}
