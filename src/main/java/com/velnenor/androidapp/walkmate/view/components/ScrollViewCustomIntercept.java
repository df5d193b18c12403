package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Extends ScrollView and overrides onInterceptTouchEvent() to let
 * touch events pass on to descending views if interception is disabled
 */
public class ScrollViewCustomIntercept extends ScrollView {

    /**
     * False by default, so the view intercepts and scrolls normally until setIntercepting(false)
     * is called.
     */
    private boolean mDisableIntercepting;

    /**
     * Sets up a new ScrollViewCustomIntercept object
     * @param context A relevant context
     * @param attributeSet Attribute set passed on to parent constructor
     */
    public ScrollViewCustomIntercept(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Sets up a new ScrollViewCustomIntercept object
     * @param context A relevant context
     */
    public ScrollViewCustomIntercept(Context context) {
        super(context);
    }

    /**
     * Sets up a new ScrollViewCustomIntercept object
     * @param context A relevant context
     * @param attributeSet Attribute set passed on to parent constructor
     * @param defStyle Default style passed on to parent constructor
     */
    public ScrollViewCustomIntercept(Context context, AttributeSet attributeSet, int defStyle) {
        super (context, attributeSet, defStyle);
    }

    /**
     * Sets the layout to be scrollable, i.e. enable event interception
     * @param isIntercepting Whether event interception (scroll capabilities) should be enabled
     */
    public void setIntercepting(boolean isIntercepting) {
        // Stored inverted so that the default field value of false means interception is on.
        mDisableIntercepting = !isIntercepting;
    }

    /**
     * {@inheritDoc}
     * In addition, checks if event interceptions should be overridden
     * and always return false, if so
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, this always returns false, so a gesture is never taken over from a child.
        // The ScrollView only sees touches that no child consumes.
        return mDisableIntercepting ? false : super.onInterceptTouchEvent(event);
    }
}
