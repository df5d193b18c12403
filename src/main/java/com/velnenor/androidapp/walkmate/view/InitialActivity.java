/*
 * Shows either a two-page setup guide pager or the main screen, chosen by the stored
 * "show_setup_guide" flag, which defaults to true. While the activity is started it listens for
 * two local broadcasts. One refreshes an attached MainFragment. The other tears down the guide
 * pager and indicator and swaps in the main screen. The receiver is registered in onStart and
 * unregistered in onStop, so broadcasts sent while the activity is stopped are not delivered here.
 */
package com.velnenor.androidapp.walkmate.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.SingleLineGridAdapter;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.fragment.MainFragment;
import com.velnenor.androidapp.walkmate.view.fragment.WalkmateSetupGuideFragment;

import java.util.List;

public class InitialActivity extends WalkmateBaseActivity {

    /**
     * Set only when the guide is shown, and nulled again when the phone reports the guide
     * completed; the receiver uses this to tell whether a teardown is still pending.
     */
    private GridViewPager mGuidePager;
    private DotsPageIndicator mPageIndicator;
    private List<Fragment> mFragments;
    private SingleLineGridAdapter mGuidePagerAdapter;

    /**
     * Handles only the two actions added in registerLocalReceiver, so the default branch is not
     * reached through that filter.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "chip.information":
                    // The tag is the one showMainFragment commits with, so this finds nothing
                    // while the guide is still on screen.
                    Fragment fragment = getFragmentManager()
                            .findFragmentByTag(MainFragment.class.getSimpleName());
                    if (fragment != null && fragment instanceof MainFragment) {
                        ((MainFragment) fragment).updateMainFragment();
                    }
                    break;
                case "com.velnenor.androidapp.walkmate.action.NOTIFY_GUIDE_COMPLETED_ON_PHONE":
                    // Runs only when the guide was built in onCreate and not yet torn down. A
                    // repeated notification, or one arriving when the guide was skipped, does
                    // nothing.
                    if (mFragments != null && mGuidePager != null && mPageIndicator != null) {
                        mFragments.clear();
                        mFragments = null;
                        mGuidePagerAdapter = null;
                        // The adapter is detached from the pager, and the pager from the
                        // indicator, before the references are dropped, so neither view keeps the
                        // guide fragments.
                        mGuidePager.setAdapter(null);
                        mGuidePager = null;
                        mPageIndicator.setPager(null);
                        mPageIndicator = null;

                        showMainFragment();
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
        setContentView(R.layout.container);
        // With the flag stored as false the guide views are left untouched and the main fragment
        // goes straight into the container.
        if (shouldShowWizard()) {
            mGuidePager = (GridViewPager) findViewById(R.id.walkmate_setup_pager);
            mGuidePager.setVisibility(View.VISIBLE);
            mPageIndicator = (DotsPageIndicator) findViewById(R.id.walkmate_setup_page_indicator);
            mPageIndicator.setVisibility(View.VISIBLE);
            // The indicator is bound to the pager before the adapter is set, so it follows the
            // guide's pages.
            mPageIndicator.setPager(mGuidePager);
            mFragments = createFragmentList();
            mGuidePagerAdapter = new SingleLineGridAdapter(getFragmentManager(), mFragments);
            setGridAdapter(mGuidePager, mGuidePagerAdapter);
        } else {
            showMainFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        unregisterLocalReceiver();
        super.onStop();
    }

    @Override
    public List<Fragment> createFragmentList() {
        // Two guide pages, indexes 0 and 1, shown in that order.
        return createList(WalkmateSetupGuideFragment.getNewInstance(0),
                WalkmateSetupGuideFragment.getNewInstance(1));
    }

    /**
     * Helps to attach the main screen after the setup has finished.
     */
    private void showMainFragment() {
        // No transaction is committed once the activity is finishing or stopped, so in that state
        // the main screen is not attached.
        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, new MainFragment(),
                            MainFragment.class.getSimpleName())
                    .commit();
        }
    }

    private void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("chip.information");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_GUIDE_COMPLETED_ON_PHONE");
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterLocalReceiver() {
        // An IllegalArgumentException from the unregister is logged, not thrown, so onStop still
        // reaches super.onStop.
        try {
            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(getApplicationContext());
            localBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(InitialActivity.class.getSimpleName(),
                    "Exception when trying to unregister the receiver:", e);
        }
    }

    /**
     * Helps to know if is necessary to show the setup guide.
     *
     * @return true if is necessary to show the setup guide.
     */
    private boolean shouldShowWizard() {
        // The true default means the guide appears until something stores false under this key.
        return SharedPreferencesHelper
                .getBoolean("show_setup_guide", true);
    }
}
