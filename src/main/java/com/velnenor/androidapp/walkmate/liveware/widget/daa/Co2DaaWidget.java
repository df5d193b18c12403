/*
 * Renders the CO2-saved figure for a widget in the same way as the other DAA widgets. updateView
 * inflates daa_co2 and sets its count text from the WidgetHelper singleton. It then measures, lays
 * out and draws the view into a fresh ARGB_8888 bitmap the size of the widget, and passes that
 * bitmap to showBitmap. Touch input is ignored, and the remaining overrides return fixed resource
 * IDs and KEY.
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
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.text.NumberFormat;

public class Co2DaaWidget extends DaaWidget {

    public static final String KEY = "CO2_DAA_KEY";


    @Override
    protected void updateView() {
        int width = getWidth();
        int height = getHeight();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        View view = View.inflate(mContext, R.layout.daa_co2, null);

        TextView distcount = (TextView) view.findViewById(R.id.co2_count);
        NumberFormat n = NumberFormat.getIntegerInstance();

        if (WidgetHelper.getInstance().getWalkedDistance() < 1000) {
            n.setGroupingUsed(false);
        }

        Logger.LOGD("CO2 -> " + WidgetHelper.getInstance().getCaloriesBurnt());

        // The text comes straight from getCo2Saved, so the displayed form is whatever that helper
        // returns.
        distcount.setText(WidgetHelper.getInstance().getCo2Saved());

        // Without this measure and layout pass, the inflated view would have no size and would
        // draw nothing into the canvas.
        view.measure(wSpec, hSpec);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        showBitmap(bmp);
    }

    @Override
    public void onTouch(int type, int x, int y) {
    }

    public Co2DaaWidget(BaseWidget.WidgetBundle widgetBundle) {
        super(widgetBundle);
    }

    @Override
    public int getPreviewUri() {
        return R.drawable.constanza_co2_widget_preview;
    }

    @Override
    public int getName() {
        return R.string.WM_PANEL_WIDGETS_CO2;
    }

    @Override
    protected String getKey() {
        return KEY;
    }
}
