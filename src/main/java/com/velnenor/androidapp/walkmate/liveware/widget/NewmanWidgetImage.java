/*
 * Builds one frame of the watch widget. It takes a view id and a bundle from NewmanWidget, picks
 * the icon that matches the view, and keeps the preformatted value. When applyInnerLayout runs, it
 * fills the inflated layout with that icon and text.
 */
package com.velnenor.androidapp.walkmate.liveware.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.widget.SmartWatchWidgetImage;
import com.velnenor.androidapp.walkmate.R;

/**
 * This class is used to generate an image for the AppWidget.
 * 
 */
public class NewmanWidgetImage extends SmartWatchWidgetImage {

    /**
     * The WIDTH and HEIGHT constants are not read inside this class.
     */
    public static final int WIDTH = 128;

    public static final int HEIGHT = 110;

    /**
     * The layout must contain views with the ids img_holder and value, which applyInnerLayout
     * looks up.
     */
    private static final int mInnerLayout = R.layout.sw_widget_view;

    private String mValueToDisplay;
    
    private int mIcon;
    
    /**
     * view is expected to be one of NewmanWidget's VIEW_* ids; data must be non-null, since it is
     * read at once.
     */
    public NewmanWidgetImage(Context context, int view, Bundle data) {
        super(context);
        setInnerLayoutResourceId(mInnerLayout);
        setIconByResourceId(R.drawable.launcher);
        // Null if the bundle lacks the key; the text view then receives null.
        mValueToDisplay = data.getString(NewmanWidget.EXTRA_VALUE);
        
        switch (view) {
        case NewmanWidget.VIEW_STEPS:
            mIcon = R.drawable.ic_stepcounter_light_gray;
            break;
        case NewmanWidget.VIEW_DISTANCE:
            mIcon = R.drawable.ic_distance_light_gray;
            break;
        case NewmanWidget.VIEW_SPEED:
            mIcon = R.drawable.ic_speed_light_gray;
            break;
        case NewmanWidget.VIEW_TIME:
            mIcon = R.drawable.ic_time_light_gray;
            break;
        case NewmanWidget.VIEW_BPM:
            mIcon = R.drawable.ic_heartbeat_gray;
            break;
        // An unknown view leaves mIcon at its default of 0.
        default:
            break;
        }
    }

    /**
     * Copies the icon and value chosen in the constructor into the inflated inner layout.
     */
    @Override
    protected void applyInnerLayout(LinearLayout innerLayout) {

        ImageView img = (ImageView)innerLayout.findViewById(R.id.img_holder);
        img.setImageResource(mIcon);
        
        TextView value = (TextView)innerLayout.findViewById(R.id.value);
        value.setText(mValueToDisplay);
    }

}
