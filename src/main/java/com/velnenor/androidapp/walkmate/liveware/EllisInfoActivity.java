/*
 * Shows an empty FrameLayout as the whole screen when created; the activity does nothing else.
 */
package com.velnenor.androidapp.walkmate.liveware;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public class EllisInfoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(this);
        setContentView(content);

        super.onCreate(savedInstanceState);
    }

}
