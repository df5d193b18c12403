/*
 * Stand-in for android.support.wearable.activity.WearableActivity of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * An activity that may stay visible in ambient mode. Without a watch system to drive ambient
 * mode, this stand-in takes the screen going off (ACTION_SCREEN_OFF) as entering ambient mode and
 * the screen coming on (ACTION_SCREEN_ON) as leaving it, once setAmbientEnabled() was called.
 * While ambient, onUpdateAmbient() is called once a minute.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class WearableActivity extends Activity {

    /** Time between two onUpdateAmbient calls while ambient. */
    private static final long AMBIENT_UPDATE_INTERVAL_MS = 60 * 1000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAmbientEnabled;
    private boolean mAmbient;
    private boolean mReceiverRegistered;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                enterAmbient();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                exitAmbient();
            }
        }
    };

    private final Runnable mAmbientUpdate = new Runnable() {
        @Override
        public void run() {
            if (mAmbient && !isFinishing()) {
                onUpdateAmbient();
                mHandler.postDelayed(this, AMBIENT_UPDATE_INTERVAL_MS);
            }
        }
    };

    public WearableActivity() {
        super();
    }

    /** Lets this activity stay visible in ambient mode instead of being left. */
    public final void setAmbientEnabled() {
        mAmbientEnabled = true;
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(mScreenReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    /** True while the activity is shown in ambient mode. */
    public final boolean isAmbient() {
        return mAmbient;
    }

    /** Called when the activity enters ambient mode. */
    public void onEnterAmbient(Bundle ambientDetails) {
    }

    /** Called while ambient, once a minute, so the screen can be refreshed. */
    public void onUpdateAmbient() {
    }

    /** Called when the activity leaves ambient mode. */
    public void onExitAmbient() {
    }

    private void enterAmbient() {
        if (mAmbientEnabled && !mAmbient && !isFinishing()) {
            mAmbient = true;
            onEnterAmbient(new Bundle());
            mHandler.postDelayed(mAmbientUpdate, AMBIENT_UPDATE_INTERVAL_MS);
        }
    }

    private void exitAmbient() {
        if (mAmbient) {
            mAmbient = false;
            mHandler.removeCallbacks(mAmbientUpdate);
            onExitAmbient();
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mAmbientUpdate);
        mAmbient = false;
        if (mReceiverRegistered) {
            unregisterReceiver(mScreenReceiver);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }
}
