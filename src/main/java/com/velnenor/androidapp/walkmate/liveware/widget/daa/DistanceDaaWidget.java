/*
 * Shows the walked distance on a widget. updateView reads the distance float from WidgetHelper and
 * turns it into text through CalculateData.getFormattedDistance. It writes that text into the
 * daa_dist layout and draws the layout into a widget-sized bitmap handed to showBitmap. The
 * constructor only forwards the bundle, and the other overrides give fixed resource IDs and KEY
 * and ignore touches.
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
import com.velnenor.androidapp.walkmate.utils.CalculateData;

public class DistanceDaaWidget extends DaaWidget {
	
    public static final String KEY = "DISTANCE_DAA_KEY";

	public DistanceDaaWidget(BaseWidget.WidgetBundle widgetBundle) {
		super(widgetBundle);
	}

	@Override
    public void onTouch(int type, int x, int y) {
    }

	@Override
	public int getPreviewUri() {
		return R.drawable.constanza_distance_widget_preview;
	}

	@Override
	public int getName() {
		return R.string.WM_PANEL_WIDGETS_DISTANCE;
	}

    @Override
    protected String getKey() {
        return KEY;
    }
    
    @Override
    protected void updateView() {
        int width = getWidth();
        int height = getHeight();

        // A new bitmap is built on each update from getWidth and getHeight, so it matches the
        // widget size at the time of that call.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        View view = View.inflate(mContext, R.layout.daa_dist, null);

        TextView distcount = (TextView) view.findViewById(R.id.distance_count);
        float distance = WidgetHelper.getInstance().getWalkedDistance();
        // Both flags are passed as false, and the returned string is shown unchanged.
        String formatteDistance = CalculateData.getFormattedDistance(distance,
                false, false);
        distcount.setText(formatteDistance);

        // EXACTLY specs pin the root view to the bitmap size. Measure and layout must come before
        // draw, or the view has no bounds to render into.
        view.measure(wSpec, hSpec);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        showBitmap(bmp);
    }
}
