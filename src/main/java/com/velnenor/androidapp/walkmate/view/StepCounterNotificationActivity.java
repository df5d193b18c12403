/*
 * Shows a single step count in a notification-style layout, starting from "0" until data arrives.
 * Counts come from a bound PedometerService when no peer is connected and the standard service
 * runs, or from peer broadcasts when the standard service is not running. Both paths end in
 * onStepsChanged, which formats the count with the default locale. onStart binds and registers the
 * receiver. onStop, or a stop broadcast, undoes both.
 */
package com.velnenor.androidapp.walkmate.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;
import com.velnenor.androidapp.walkmate.listener.PedometerListener;
import com.velnenor.androidapp.walkmate.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.NumberFormat;

public class StepCounterNotificationActivity extends Activity implements ServiceConnection,
        PedometerListener {

    /**
     * Text shown before the first step data arrives.
     */
    private static final String INITIAL_STEPS_VALUE = "0";

    private PedometerService mPedometerService;

    private TextView mStepsValue;

    /**
     * Set from bindService's return value, so it turns true once a bind request succeeds, before
     * onServiceConnected runs. That is why doUnbind checks mPedometerService for null.
     */
    private volatile boolean mIsBound = false;

    /**
     * Broadcastreceiver that, in different ways, will show information according to the
     * action received.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION":
                    boolean stepCounterStatus = intent.getBooleanExtra(
                            "step_counter_status", false);

                    // Only a stop status acts here, unbinding and unregistering at once. Binding
                    // is attempted again only in the next onStart.
                    if (!stepCounterStatus) {
                        doUnbind();
                        unregisterLocalReceiver();
                    }

                    break;

                case "on.data.changed.step.counter":
                    // Broadcast data is used only when the standard service is not running and the
                    // extra is present, so the bound listener and broadcasts never both write the
                    // count.
                    if (!PedometerService.isStandardRunning() && intent
                            .hasExtra("step.counter.info")) {
                        StepCounterInformation info = intent
                                .getParcelableExtra("step.counter.info");
                        onStepsChanged(info);
                    }
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_step_activity);

        TextView mNotificationTitle = (TextView) findViewById(R.id.notification_title);
        mNotificationTitle.setText(R.string.WM_STEP_COUNTER_NOTIFICATION_TITLE);

        mStepsValue = (TextView) findViewById(R.id.notification_steps_value);
        mStepsValue.setText(INITIAL_STEPS_VALUE);

        // Asks the peer for its step status once, at creation, if one is connected.
        if (ApplicationData.hasPeerConnected()) {
            WearableSender
                    .sendRequestMessageToPhone("/request/steps/status");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        doBind();
        registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        doUnbind();
        unregisterLocalReceiver();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        PedometerService.LocalBinder binder = (PedometerService.LocalBinder) service;

        mPedometerService = binder.getService();
        mPedometerService.addPedometerListener(this);
        // The listener is added before the refresh, so refreshed data can arrive through
        // onStepsChanged.
        mPedometerService.requestDataRefresh();
        mIsBound = true;

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mIsBound = false;
        mPedometerService = null;
    }

    @Override
    public void onStepsChanged(StepCounterInformation stepInfo) {
        // Ignores null data and calls made before the view is looked up.
        if (stepInfo == null || mStepsValue == null) {
            return;
        }

        // Uses the default locale's grouping, for example 12345 steps shows as "12,345" under US
        // English.
        NumberFormat numberFormat = NumberFormat.getInstance();
        mStepsValue.setText(numberFormat.format(stepInfo.getSteps()));
    }

    /**
     * Will bind into the service if it was started.
     */
    public void doBind() {

        // Binds only with no peer connected, the standard service running, and no existing
        // binding.
        if ( !ApplicationData.hasPeerConnected() && PedometerService.isStandardRunning() && !mIsBound) {
            mIsBound = ApplicationData.getAppContext().bindService(
                    new Intent(this, PedometerService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Will unbind if the service is binded.
     */
    public void doUnbind() {

        if (mIsBound) {
            ApplicationData.getAppContext().unbindService(this);
            // The service can still be null when the bind was requested but the connection has not
            // arrived.
            if (mPedometerService != null) {
                mPedometerService.removePedometerListener(this);
            }
            mPedometerService = null;
            mIsBound = false;
        }
    }

    /**
     * Register a local receiver for different actions.
     */
    private void registerLocalReceiver() {

        // Registered in onStart and removed in onStop, or earlier on a stop broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        intentFilter.addAction("on.data.changed.step.counter");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mBroadcastReceiver, intentFilter);

    }

    /**
     * Unregister receiver.
     */
    private void unregisterLocalReceiver() {
        // onStop may run after a stop broadcast already unregistered the receiver. Any
        // IllegalArgumentException is only logged.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                    mBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(StepCounterBaseActivity.class.getSimpleName(),
                    "Exception when trying to unregister the receiver:", exception);
        }
    }
}
