/*
 * Shows a seconds countdown before training, then returns to the main screen. The remaining count
 * is kept in a static field, so a recreated instance resumes it and other code can read it. It is
 * reloaded from the training start preference only when it is at or below zero. A Timer ticks each
 * second and posts a text update that shows the count and decrements it. finishCountDown stops the
 * timer, broadcasts the finished action, opens MainActivity and closes this screen.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class CountDownTimerActivity extends Activity {

    public TextView mText;

    private TextView mStopButton;

    private Timer mTimer;

    private static long sCountDownSecondsLeft = 0;

    /**
     * This runs on the Timer's background thread, but the decrement happens later in the posted UI
     * runnable, so the finished check sees only the updates that have already run.
     */
    private TimerTask mCountDownRunnable = new TimerTask() {
        public void run() {
            updateCountdownText();
            if (isCountDownFinished()) {
                finishCountDown();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NotificationManager mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNm.notify(Constants.NOTIFICATION_TRAINING, NotificationHelper.getCountdownNotification());
        setContentView(R.layout.layout_training_countdown);
        mText = (TextView) findViewById(R.id.timer);
        mStopButton = (TextView) findViewById(R.id.stopButton);
        mTimer = new Timer();

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroing the count makes isCountDownFinished true, so the next onCreate reloads
                // the start count instead of resuming.
                sCountDownSecondsLeft = 0;
                finishCountDown();
            }
        });
        if (isCountDownFinished()) {
            sCountDownSecondsLeft = ApplicationData.getPreferences().getTrainingStartCount();
        }
        updateCountdownText();
        // The timer runs off the UI thread, so text updates are posted to mText. The first tick
        // comes after one second, then one runs every second.
        mTimer.scheduleAtFixedRate(mCountDownRunnable, 1000, 1000);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // If the count already reached zero while the screen was away, the screen closes instead
        // of showing the countdown again.
        if (isCountDownFinished()) {
            finishCountDown();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        super.onDestroy();
    }

    /**
     * The back key does not close this screen; it is left through the stop button or the end of
     * the countdown.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    private void updateCountdownText() {
        mText.post(new Runnable() {
            @Override
            public void run() {
                // Post-decrement shows the count before lowering it. With a count of 3 the label
                // reads 3 and the field becomes 2, so the first update in onCreate shows the full
                // start count.
                mText.setText(NumberFormat.getInstance().format((sCountDownSecondsLeft--)));
            }
        });

    }

    /**
     * This is reached from the timer thread, the stop button or onResume. The null check skips
     * cancelling when an earlier call has already cleared the timer.
     */
    private void finishCountDown() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        Intent notifyCountDownFinish = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_COUNTDOWN_FINISHED");
        sendBroadcast(notifyCountDownFinish);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public static boolean isCountDownFinished() {
        return sCountDownSecondsLeft <= 0;
    }

    public static long getCountDownSecondsLeft() {
        return sCountDownSecondsLeft;
    }
}
