package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * List view for lists placed inside a scrolling screen: there, where its parent leaves its height
 * open, it is as tall as all its rows (a plain ListView would show one row) and the screen around
 * it scrolls. Given a height or a limit, it is a plain ListView.
 */
public class FixedScrollListView extends ListView {

    public FixedScrollListView(Context context) {
        super(context);
    }

    public FixedScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST height makes ListView measure and add up every row.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
