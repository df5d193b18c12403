package com.velnenor.androidapp.walkmate.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.WatchViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

import java.util.List;

/**
 * Shows for a moment that a glass of water was added to, or removed from, today's water.
 */
public class DrinkWaterAlertActivity extends WalkmateBaseActivity {

    /**
     * Milliseconds the alert stays on screen.
     */
    private static final int ALERT_DURATION = 2000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_user_stub);

        Intent intent = getIntent();
        // True when a glass was added, false when one was removed.
        final boolean isGlassAdded = intent.getBooleanExtra("add_water_glass", true);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                // Looked up on the whole screen once the stub's layout is in place.
                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.alert_user_layout);
                final ImageView screenColor = (ImageView) findViewById(R.id.overlay_color);
                final ImageView screenIcon = (ImageView) findViewById(R.id.goal_information_image);
                final TextView screenText = (TextView) findViewById(R.id.goal_information_text);

                layout.setBackgroundResource(R.drawable.bg_dw_action_button);
                screenColor.setBackgroundColor(getResources().getColor(R.color.drink_water_default_overlay));

                if (isGlassAdded) {
                    screenIcon.setImageResource(R.drawable.ic_add_250ml);
                    screenText.setText(getString(R.string.watchui_drink_water_glass_added));
                } else {
                    screenIcon.setImageResource(R.drawable.ic_remove_250ml);
                    screenText.setText(getString(R.string.watchui_drink_water_glass_removed));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler.postDelayed(mRunnable, ALERT_DURATION);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public List<Fragment> createFragmentList() {
        // This screen has no pager, so it builds no fragment list.
        return null;
    }
}
