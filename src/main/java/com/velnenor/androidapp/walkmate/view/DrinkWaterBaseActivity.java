package com.velnenor.androidapp.walkmate.view;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.util.Log;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.SingleLineGridAdapter;
import com.velnenor.androidapp.walkmate.listener.DrinkWaterInteractionListener;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.WalkmateNotificationManager;
import com.velnenor.androidapp.walkmate.view.fragment.DrinkWaterActionsFragment;
import com.velnenor.androidapp.walkmate.view.fragment.DrinkWaterInformationFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.List;

/**
 * The watch's Drink Water screen, opened from the main list and from the "add 250 ml" action of
 * the drink water reminder. It shows one row of pages: today's water with the action pages to add
 * a glass, remove a glass and turn the feature off while the feature is on, or the page to turn
 * it on while it is off. While the phone is connected the action page only opens the feature on
 * the phone.
 */
public class DrinkWaterBaseActivity extends WalkmateBaseActivity implements DrinkWaterInteractionListener {

    /**
     * One glass of water, in milliliters.
     */
    private static final float WATER_GLASS = 250.0F;

    private GridViewPager mGridPager;
    private DotsPageIndicator mPageIndicator;
    private SingleLineGridAdapter mSingleLineGridAdapter;
    private List<Fragment> mFragments;

    /**
     * The page set depends on the phone connection, so the pages are rebuilt when it changes.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("on.peer.connected".equals(action) || "on.peer.disconnected".equals(action)) {
                if (!isFinishing() && !isActivityStopped()) {
                    updateFragmentsList();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drink_water_activity);

        mGridPager = (GridViewPager) findViewById(R.id.drink_water_pager);
        mPageIndicator = (DotsPageIndicator) findViewById(R.id.drink_water_page_indicator);

        // A glass added from the reminder is recorded before the pages are built, so they show it.
        handleNotificationAction(getIntent());

        updateFragmentsList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNotificationAction(intent);
        updateFragmentsList();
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
        // Pages of DrinkWaterActionsFragment: 0 turns the feature on (or opens it on the phone
        // while connected), 1 adds a glass, 2 removes a glass and 3 turns the feature off.
        boolean isNearbyConnected = ApplicationData.hasPeerConnected();
        if (isDrinkWaterOn()) {
            if (isNearbyConnected) {
                return createList(DrinkWaterInformationFragment.getNewInstance(),
                        DrinkWaterActionsFragment.getNewInstance(0));
            }
            return createList(DrinkWaterInformationFragment.getNewInstance(),
                    DrinkWaterActionsFragment.getNewInstance(1),
                    DrinkWaterActionsFragment.getNewInstance(2),
                    DrinkWaterActionsFragment.getNewInstance(3));
        }
        return createList(DrinkWaterActionsFragment.getNewInstance(0));
    }

    /**
     * Records a glass added or removed today. A positive amount after the daily goal was reached
     * counts as an extra cup; a removal takes back an extra cup first. Nothing is removed when
     * nothing was drunk today.
     *
     * @param amount milliliters to add (positive) or remove (negative).
     * @param dailyGoal today's goal in milliliters, stored with the day.
     */
    @Override
    public void updateWaterDrank(float amount, long dailyGoal) {
        long today = DateTimeUtils.getMillisToday();
        float drankToday = DailyData.getWaterDrankToday();
        float extraToday = DailyData.getWaterDrankExtraToday();

        if (amount > 0) {
            // Same rule as the phone: once the goal is reached, more water is also an extra cup.
            if (extraToday == 0.0F && drankToday != dailyGoal) {
                DailyData.updateMillilitersDrank(today, amount, dailyGoal, 0);
            } else {
                DailyData.updateMillilitersDrank(today, amount, dailyGoal, (long) amount);
            }
        } else if (amount < 0) {
            if (extraToday > 0) {
                DailyData.updateMillilitersDrank(today, amount, dailyGoal, (long) amount);
            } else if (drankToday + amount >= 0) {
                DailyData.updateMillilitersDrank(today, amount, dailyGoal, 0);
            }
        }

        updateInformationFragments();
    }

    @Override
    public void updateFragmentsList() {
        List<Fragment> fragments = createFragmentList();
        if (mFragments == null || mSingleLineGridAdapter == null) {
            mFragments = fragments;
            mSingleLineGridAdapter = new SingleLineGridAdapter(getFragmentManager(), mFragments);
            setGridAdapter(mGridPager, mSingleLineGridAdapter);
            mPageIndicator.setPager(mGridPager);
        } else {
            // The adapter keeps this list, so it is refilled in place and the adapter told.
            mFragments.clear();
            mFragments.addAll(fragments);
            mSingleLineGridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public WaterDrank getWaterDrank() {
        return new WaterDrank(DateTimeUtils.getMillisToday(), DailyData.getWaterDrankToday(),
                getDailyGoal(), (long) DailyData.getWaterDrankExtraToday());
    }

    @Override
    public boolean isDrinkWaterOn() {
        return SharedPreferencesHelper.getBoolean("drink_water_feature", false);
    }

    @Override
    public SingleLineGridAdapter getSingleLineGridAdapter() {
        return mSingleLineGridAdapter;
    }

    private int getDailyGoal() {
        return SharedPreferencesHelper.getInt("quantity_drink_water", Constants.SUGGESTED_HYDRATION_VOLUME_PER_DAY);
    }

    /**
     * The reminder's "add 250 ml" action opens this screen with is_from_notification: a glass is
     * added as on the add page, the reminder is dismissed and the confirmation is shown.
     */
    private void handleNotificationAction(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("is_from_notification", false)) {
            return;
        }
        // Handled once: a recreated activity gets the same intent back.
        intent.removeExtra("is_from_notification");

        new WalkmateNotificationManager().dismissNotification(
                WalkmateNotificationManager.DRINK_WATER_NOTIFICATION_ID);

        if (isDrinkWaterOn()) {
            int dailyGoal = getDailyGoal();
            updateWaterDrank(WATER_GLASS, dailyGoal);
            if (DailyData.getWaterDrankToday() == dailyGoal) {
                sendCongratulationNotification(dailyGoal);
            }
            Intent alertIntent = new Intent(ApplicationData.getAppContext(), DrinkWaterAlertActivity.class);
            alertIntent.putExtra("add_water_glass", true);
            startActivity(alertIntent);
        }
    }

    private void sendCongratulationNotification(int dailyGoal) {
        Context context = ApplicationData.getAppContext();
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_dw_notification_congratulation);
        String description = String.format(getString(R.string.WM_DRINK_WATER_CONGRATULATION_NOTIFICATION_DESCRIPTION),
                dailyGoal);
        new WalkmateNotificationManager().buildAndSendNotification(context,
                WalkmateNotificationManager.DRINK_WATER_CONGRATULATIONS_NOTIFICATION_ID,
                getString(R.string.WM_DRINK_WATER_CONGRATULATION_NOTIFICATION_TITLE), description, null, background);
    }

    /**
     * Refreshes the information pages whose views are in place; the others read the new amount
     * when their views are created.
     */
    private void updateInformationFragments() {
        if (mFragments != null) {
            for (Fragment fragment : mFragments) {
                if (fragment instanceof DrinkWaterInformationFragment && fragment.isAdded()
                        && fragment.getView() != null) {
                    ((DrinkWaterInformationFragment) fragment).updateCurrentDrankWater();
                }
            }
        }
    }

    private void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("on.peer.connected");
        intentFilter.addAction("on.peer.disconnected");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver,
                intentFilter);
    }

    private void unregisterLocalReceiver() {
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(DrinkWaterBaseActivity.class.getSimpleName(),
                    "Exception when trying to unregister the receiver:", exception);
        }
    }
}
