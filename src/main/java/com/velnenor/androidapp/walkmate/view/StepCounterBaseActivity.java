/*
 * Shows two step-counter pages in a ViewPager with a page indicator and feeds them step data from
 * one of two sources: a locally bound PedometerService that calls onStepsChanged, or broadcasts
 * relayed from a connected peer. onStart binds to the service unless extension mode is active, and
 * onStop releases the binding and the receiver. mIsBound and mBindRequested record whether a
 * connection exists or was only requested, so doUnbind knows whether to detach the listener and
 * force a save. Every update goes through mFragments, the same list the pager adapter shows.
 */
package com.velnenor.androidapp.walkmate.view;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;
import com.velnenor.androidapp.walkmate.listener.PedometerListener;
import com.velnenor.androidapp.walkmate.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.components.ViewPagerIndicator;
import com.velnenor.androidapp.walkmate.view.fragment.StepCounterFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StepCounterBaseActivity extends FragmentActivity implements PedometerListener,
        ServiceConnection, StepCounterFragment.StepCounterInteractionListener {

    /**
     * This is the same list instance handed to the pager adapter. It is null when createList
     * receives no fragments, so every loop over it checks for null first and only touches
     * StepCounterFragment entries.
     */
    private List<Fragment> mFragments;

    private PedometerService mPedometerService;

    /**
     * Set only in onServiceConnected. Cleared by doUnbind or onServiceDisconnected.
     */
    private volatile boolean mIsBound = false;

    /**
     * Holds bindService's return value so doUnbind can release a binding that was requested but
     * whose connection has not arrived yet.
     */
    private volatile boolean mBindRequested = false;

    /**
     * Broadcastreceiver that, in different ways, will show information according to the
     * action received.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION":
                    // A missing extra counts as stopped (false), which leads to an unbind.
                    boolean stepCounterStatus = intent.getBooleanExtra(
                            "step_counter_status", false);
                    // doBind binds only while the standard service runs and no connection exists,
                    // so a true status may leave binding unchanged.
                    if (stepCounterStatus) {
                        doBind();
                    } else {
                        doUnbind();
                    }

                    // The screen state is pushed to the pages whatever the outcome of the bind or
                    // unbind above.
                    if (mFragments != null) {
                        for (Fragment fragment : mFragments) {
                            if (fragment instanceof StepCounterFragment) {
                                StepCounterFragment stepCounterFragment =
                                        (StepCounterFragment) fragment;
                                stepCounterFragment
                                        .updateStepCounterScreenState(stepCounterStatus);
                            }
                        }
                    }

                    break;

                // On connection, asks the peer for the current step status, the same request
                // onCreate sends when a peer is already connected.
                case "on.peer.connected":
                    WearableSender
                            .sendRequestMessageToPhone("/request/steps/status");
                    break;

                case "on.data.changed.step.counter":
                    // Peer data is ignored while the local standard service runs, so the bound
                    // service's listener stays the only writer to the pages.
                    if (mFragments == null || PedometerService.isStandardRunning()) {
                        break;
                    }

                    for (Fragment fragment : mFragments) {
                        if (fragment instanceof StepCounterFragment) {
                            // The extra is read again for each fragment and is passed on even when
                            // absent (null).
                            StepCounterInformation info = intent
                                    .getParcelableExtra("step.counter.info");
                            StepCounterFragment stepCounterFragment =
                                    (StepCounterFragment) fragment;
                            stepCounterFragment.updateStepCounterData(info);
                        }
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

        setContentView(R.layout.step_counter_activity);

        // onStart calls this again. Because registerLocalReceiver unregisters first, the second
        // call replaces the registration instead of adding another.
        registerLocalReceiver();

        // Asks for the status now only if a peer is already connected. Otherwise the
        // on.peer.connected broadcast triggers the same request later.
        if (ApplicationData.hasPeerConnected()) {
            WearableSender
                    .sendRequestMessageToPhone("/request/steps/status");
        }

        mFragments = createFragmentList();

        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_pager);
        viewPager.setAdapter(new StepCounterPagerAdapter(getSupportFragmentManager(), mFragments));

        ViewPagerIndicator pageIndicator = (ViewPagerIndicator)
                findViewById(R.id.step_counter_page_indicator);
        pageIndicator.setPager(viewPager);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In extension mode (peer connected and the stored flag set), data arrives by broadcast,
        // so no local binding is made.
        if (!isStepCounterExtension()) {
            doBind();
        }
        registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases the binding (calling forceSave if connected) and the receiver, so a stopped
        // activity gets no further updates.
        doUnbind();
        unregisterLocalReceiver();
    }

    /**
     * Two pages built with 0 and 1; their order here is their order in the pager.
     */
    public List<Fragment> createFragmentList() {
        StepCounterFragment fragment1 = StepCounterFragment.getNewInstance(0);
        StepCounterFragment fragment2 = StepCounterFragment.getNewInstance(1);

        return createList(fragment1, fragment2);
    }

    /**
     * Returns null, not an empty list, for null or empty arguments. Copying into an ArrayList
     * gives a resizable list instead of the fixed-size Arrays.asList view.
     */
    public List<Fragment> createList(Fragment... fragments) {
        List<Fragment> fragmentList = null;

        if (fragments != null && fragments.length > 0) {
            fragmentList = new ArrayList<Fragment>(Arrays.asList(fragments));
        }

        return fragmentList;
    }

    /**
     * Register a local receiver for different actions.
     */
    private void registerLocalReceiver() {

        // Unregistering first keeps at most one registration of mBroadcastReceiver.
        unregisterLocalReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("on.data.changed.step.counter");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        intentFilter.addAction("on.peer.connected");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mBroadcastReceiver, intentFilter);

    }

    /**
     * Unregister receiver.
     */
    private void unregisterLocalReceiver() {
        // An IllegalArgumentException here is only logged, so a receiver that was never registered
        // cannot break onStop or registration.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                    mBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(StepCounterBaseActivity.class.getSimpleName(),
                    "Exception when trying to unregister the receiver:", exception);
        }
    }

    @Override
    public void onStepsChanged(StepCounterInformation stepInfo) {

        if (mFragments == null) {
            return;
        }

        for (Fragment fragment : mFragments) {
            if (fragment instanceof StepCounterFragment) {
                StepCounterFragment stepCounterFragment = (StepCounterFragment) fragment;
                stepCounterFragment.updateStepCounterData(stepInfo);
            }
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        mIsBound = false;
        mPedometerService = null;

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // The cast expects the binder returned by PedometerService in this process.
        PedometerService.LocalBinder binder = (PedometerService.LocalBinder) service;

        mPedometerService = binder.getService();
        // The listener is added before the refresh request, so data the refresh delivers to
        // listeners can reach onStepsChanged.
        mPedometerService.addPedometerListener(this);
        mPedometerService.requestDataRefresh();
        mIsBound = true;

        // Each successful local connection stores false under step_counter_mode.
        SharedPreferencesHelper
                .savePreferences("step_counter_mode", Boolean.valueOf(false));

    }

    @Override
    public void doBind() {

        // Binding goes through the application context, so doUnbind must unbind through that same
        // context, which it does.
        if (PedometerService.isStandardRunning() && !mIsBound) {
            mBindRequested = ApplicationData.getAppContext().bindService(
                    new Intent(this, PedometerService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void doUnbind() {

        // Connected case: the listener is removed and forceSave called while the service reference
        // is still set, then both fields are cleared.
        if (mIsBound) {
            ApplicationData.getAppContext().unbindService(this);
            mPedometerService.removePedometerListener(this);
            mPedometerService.forceSave();
            mPedometerService = null;
            mIsBound = false;
        } else if (mBindRequested) {
            ApplicationData.getAppContext().unbindService(this);
        }
        // Reset in both branches, so a second doUnbind call does nothing.
        mBindRequested = false;
    }

    /**
     * Serves the shared fragment list. getItem returns the existing instances and never creates
     * new ones.
     */
    private static class StepCounterPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragments;

        public StepCounterPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Both conditions are required, and the stored flag defaults to false.
     */
    private boolean isStepCounterExtension() {
        return ApplicationData.hasPeerConnected()
                && SharedPreferencesHelper.getBoolean(
                "extension_step_counter_status", false);
    }
}
