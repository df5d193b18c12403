/*
 * Stand-in for android.support.wearable.view.GridViewPager of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * A pager of fragment pages given by a FragmentGridPagerAdapter. Built on the support
 * ViewPager, it pages horizontally through the adapter's rows laid end to end (the code only
 * ever uses a single row), with the usual swipe, fling and snap behaviour.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GridViewPager extends ViewPager {

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How many pages on each side of the current one are kept created. */
    public void setOffscreenPageCount(int count) {
        setOffscreenPageLimit(count);
    }
}
