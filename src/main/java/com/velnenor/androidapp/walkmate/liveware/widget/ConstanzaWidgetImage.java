/*
 * Renders a fixed 204x60 bitmap for one widget view of the Constanza device. The view id picks a
 * background drawable, a layout and how the value is read from the bundle. The layout is then
 * inflated, measured and laid out off-screen at that exact size. Its text views get the accent
 * color and the liquid-crystal font, and it is drawn into the bitmap with a grey border stroked on
 * top. Callers must store EXTRA_VALUE with the type the view expects: int for steps and bpm, float
 * for distance and speed, long for time.
 */
package com.velnenor.androidapp.walkmate.liveware.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.FontFactory;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.text.NumberFormat;

/**
 * This class is used to get a bitmap that represents a generated image of the smart wear widget
 */
public class ConstanzaWidgetImage {

    public static final int BORDER_COLOR = Color.parseColor("#cecdcd");

    /**
     * Bitmap size, also used as the exact measure specs and layout bounds, so the inflated layout
     * fills the bitmap precisely.
     */
    public static final int WIDTH = 204;
    public static final int HEIGHT = 60;

    /**
     * This method is used to generate a bitmap of the normal views for the Smart wear
     */
    public static Bitmap getBitmap(Context context, int currentView, Bundle bundle) {
        int value = 0;
        String title = null;
        int background = 0;
        int layoutId;
        int[] hoursminsec = new int[2];

        // Integer formatter with grouping off, so large counts never get separators; the minimum
        // digit count pads with zeros, e.g. 1234 steps gives "01234".
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumIntegerDigits(5);
        //no text-formatting in view, label in view/title
        switch (currentView) {
            case WalkMateWidget.VIEW_STEPS:
                background = R.drawable.constanza_widget_bg_steps;
                layoutId = R.layout.constanza_widget_standard;
                value = bundle.getInt(WalkMateWidget.EXTRA_VALUE);
                break;
            case WalkMateWidget.VIEW_DISTANCE:
                background = R.drawable.constanza_widget_bg_distance;
                layoutId = R.layout.constanza_widget_training_distance;
                title = "Meters";
                // The float distance is truncated by the cast, not rounded, so 123.9 meters shows
                // as "00123".
                value = (int) bundle.getFloat(WalkMateWidget.EXTRA_VALUE);
                break;
            case WalkMateWidget.VIEW_SPEED:
                background = R.drawable.constanza_widget_bg_speed;
                layoutId = R.layout.constanza_widget_training_speed;
                title = "m/s";
                // Speed is truncated to whole meters per second and padded to four digits, so 1.8
                // m/s shows as "0001".
                nf.setMinimumIntegerDigits(4);
                value = (int) bundle.getFloat(WalkMateWidget.EXTRA_VALUE);
                break;
            case WalkMateWidget.VIEW_TIME:
                background = R.drawable.constanza_widget_bg_time;
                layoutId = R.layout.constanza_widget_training_time;
                long time = bundle.getLong(WalkMateWidget.EXTRA_VALUE);
                // Replaces the two-element array with the result of getHoursMinSec, which the time
                // branch below reads at indexes 0, 1 and 2.
                hoursminsec = DateTimeUtils.getHoursMinSec(time);
                break;
            case WalkMateWidget.VIEW_BPM:
                background = R.drawable.constanza_widget_bg_heartbeat;
                // Heart rate reuses the speed layout and its four-digit padding; only the
                // background and the title label differ.
                layoutId = R.layout.constanza_widget_training_speed;
                title = "bpm";
                nf.setMinimumIntegerDigits(4);
                value = bundle.getInt(WalkMateWidget.EXTRA_VALUE);
                break;
            // Unknown view ids fall back to the steps appearance and read an int value.
            default:
                background = R.drawable.constanza_widget_bg_steps;
                layoutId = R.layout.constanza_widget_standard;
                value = bundle.getInt(WalkMateWidget.EXTRA_VALUE);
                nf.setMinimumIntegerDigits(5);
                break;
        }
        String valueToDisplay = nf.format(value);

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // The layout is never attached to a window, so it must be measured and laid out by hand
        // before draw; without this it would have zero size and draw nothing.
        RelativeLayout layout = (RelativeLayout) View.inflate(context, layoutId, null);
        layout.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, WIDTH, HEIGHT);
        int accentColor = ThemeUtils.getAccentColor(context);
        layout.setBackgroundResource(background);
        Typeface typeFace = FontFactory.getInstance().getLiquidCrystalBold(context);

        // The time layout splits the display into an hours:minutes view and a separate seconds
        // view instead of the single value view.
        if (currentView == WalkMateWidget.VIEW_TIME) {
            TextView hm = (TextView) layout.findViewById(R.id.hours_minutes);
            TextView s = (TextView) layout.findViewById(R.id.seconds);
            hm.setTypeface(typeFace);
            s.setTypeface(typeFace);
            hm.setTextColor(accentColor);
            s.setTextColor(accentColor);
            hm.setText(DateTimeUtils.formatClockTime(hoursminsec[0], hoursminsec[1]));
            // Pads seconds to two digits, e.g. 7 becomes "07" and 42 stays "42".
            s.setText(hoursminsec[2] < 10 ? "0" + hoursminsec[2] % 60 : String.valueOf(hoursminsec[2] % 60));
        } else {
            TextView tx_value = (TextView) layout.findViewById(R.id.value);
            tx_value.setTextColor(accentColor);
            tx_value.setTypeface(typeFace);
            tx_value.setText(valueToDisplay);
            tx_value.setTextColor(accentColor);
            // Only the non-steps layouts carry a title view holding the unit label ("Meters",
            // "m/s", "bpm").
            if (currentView != WalkMateWidget.VIEW_STEPS) {
                TextView txTitle = (TextView) layout.findViewById(R.id.title);
                txTitle.setText(title);
            }
        }

        Paint paint = new Paint();
        paint.setColor(BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);

        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        // The border is drawn after the layout so it sits on top; the 2px stroke is centered on
        // the bitmap edges, so half of it is clipped.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        return bitmap;
    }

    /**
     * Private constructor, since the class exposes only static members.
     */
    private ConstanzaWidgetImage() {

    }

}
