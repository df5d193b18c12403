package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's tab host for support fragments, under the name the layouts of the
 * training and ghost history details use. It adds nothing of its own.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
