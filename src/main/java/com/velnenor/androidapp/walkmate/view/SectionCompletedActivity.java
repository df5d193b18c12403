/*
 * Shows a full-screen alert for three seconds telling whether a training section's goals were
 * reached, with a background chosen by outdoor or indoor training, and then closes itself. Both
 * intent extras default to false, so a missing extra reads as a failed, indoor section. The close
 * timer is posted in onStart and cancelled in onStop. If the screen is stopped early it stays
 * open, and each restart waits a fresh three seconds. createFragmentList returns null because this
 * screen builds no pager.
 */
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
 * Show a message to let the user know if the section training goals were reached or not.
 */
public class SectionCompletedActivity extends WalkmateBaseActivity {

    /**
     * Milliseconds before the alert closes itself.
     */
    private static final int ALERT_DURATION = 3000;

    /**
     * Bound to the main looper so finish() runs on the UI thread.
     */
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
        final boolean isSectionReached =
                intent.getBooleanExtra("section_status", false);
        final boolean isOutdoor =
                intent.getBooleanExtra("section_training_type", false);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.view_stub);
        // The views below exist only once the stub has inflated, so all styling happens in this
        // callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                final ImageView screenColor =
                        (ImageView) stub.findViewById(R.id.overlay_color);
                final ImageView screenIcon = (ImageView) stub.findViewById(R.id.goal_information_image);
                final TextView screenText = (TextView) stub.findViewById(R.id.goal_information_text);

                final RelativeLayout layout = (RelativeLayout) stub.findViewById(R.id.alert_user_layout);

                if (isOutdoor) {
                    layout.setBackgroundResource(R.drawable.bg_tr_goals_out_notification);
                } else {
                    layout.setBackgroundResource(R.drawable.bg_tr_goals_in_notification);
                }

                // Green overlay and goal-reached icon for a reached section, red overlay and
                // failure icon otherwise.
                if (isSectionReached) {
                    screenColor.setBackgroundColor(
                            getResources().getColor(R.color.green_overlay_section_completed));
                    screenIcon.setImageResource(R.drawable.ic_goal_reached);

                    screenText.setText(getString(R.string.WM_SECTION_COMPLETE_REACHED));
                } else {
                    screenColor.setBackgroundColor(
                            getResources().getColor(R.color.red_overlay_section_failed));
                    screenIcon.setImageResource(R.drawable.ic_goal_fail);

                    screenText.setText(getString(R.string.WM_SECTION_COMPLETE_FAILED));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted here, not in onCreate, so that after an onStop cancellation a restarted screen
        // still closes on its own.
        mHandler.postDelayed(mRunnable, ALERT_DURATION);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending close keeps finish() from firing while the screen is stopped.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public List<Fragment> createFragmentList() {
        return null;
    }
}
