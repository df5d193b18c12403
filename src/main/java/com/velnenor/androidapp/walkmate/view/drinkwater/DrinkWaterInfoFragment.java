/*
 * Shows today's water intake as a row of cup and bottle icons, lets the user add or remove one
 * glass, lists the day's reminder hours, and offers share, history and settings menu entries.
 * onCreateView wires the views and creates the dialog helper and bottle animator, onStart builds
 * the reminder list, and onResume reloads the totals. Adding or removing a glass updates DailyData
 * on a background AsyncTask, and its main-thread callback calls updateButton, which broadcasts a
 * widget refresh and redraws the cups through loadContent. loadContent stores the rounded amount
 * in mUserDrank, which the bottle animator and the share entry read.
 */
package com.velnenor.androidapp.walkmate.view.drinkwater;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.WaterHour;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.components.ExpandListView;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.water.WaterSettingsFragment;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DrinkWaterInfoFragment extends Fragment implements OnBackPressedListener {

    /**
     * Milliliters drunk today, rounded down to whole glasses; written only by loadContent's
     * callback and read by the bottle listener and the share menu entry.
     */
    private int mUserDrank;

    private static final String DIALOG_ADD_DRINK_WATER = "dialog_add_drink_water";

    private static final String DIALOG_REMOVE_DRINK_WATER = "dialog_remove_drink_water";

    private static final String DIALOG_WATER_QUANTITY = "dialog_water_quantity";

    private TextView mTxtPercentageUserDrank;

    private TextView mTxtHowMuchDrank;

    private TextView mTxtCurrentAmountWater;

    private TextView mTxtWaterGoal;

    private ImageButton mAddWaterCup;

    private ImageButton mRemoveExtraCup;

    private ImageView mIcoBottle;

    private RelativeLayout mDrinWaterOff;

    private RelativeLayout mContainerBottle;

    private boolean mWaterScheduleEnabled;

    /**
     * Tags of every dialog this screen may show; DrinkWaterDialogs receives them through
     * getDialogs, and onDestroyView dismisses each tag.
     */
    private String[] mDialogs = new String[] {
            DIALOG_ADD_DRINK_WATER, DIALOG_REMOVE_DRINK_WATER, DIALOG_WATER_QUANTITY,
    };

    /**
     * Captured once when the fragment is constructed; addWaterCup, removeWaterCup and
     * createExpandableList read the goal and reminder list from it.
     */
    private SharedPreferencesHelper mSharedPrefs = ApplicationData.getPreferences();

    private DrinkWaterHourNotifyAdapter mDrinkWaterHourNotifyAdapter;

    private ExpandListView mHourNotification;

    private ScrollView mContentDrinkWaterInfo;

    private Toolbar mToolbarContainer;

    /**
     * One-shot request to add a cup, set from the launch extras; it is cleared before the cup is
     * added and again in onDetach.
     */
    private boolean mAddDrinkWater = false;

    private MenuItem mShareMenuItem;

    private DrinkWaterDialogs mDrinkWaterDialogs;

    private DrinkWaterBottleAnimate mDrinkWaterBottleAnimate;

    /**
     * Shared by the add and remove listeners, so the one-second debounce applies across both
     * buttons, not to each one separately.
     */
    private long mClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_drinkwater_info, container, false);

        // Read once per view creation; it decides whether the reminder list is built and whether
        // the "off" panel replaces the bottle.
        mWaterScheduleEnabled = ApplicationData.getPreferences().isDrinkWaterEnabled();

        ThemeUtils.changeStatusBarColor(R.color.drink_water_toolbar_background, getActivity());
        getToolbarContainer().setBackgroundColor(
                getResources().getColor(R.color.color_toolbar_vivo));

        initView(root);

        UIUtils.sendGoogleAnalyticsScreenData("Drink Water Information");

        // Remove Notification After Drink Water
        ((NotificationManager) getActivity().getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE)).cancel(Constants.WATER_DRINK_WARNING_NOTIFICATION);

        // The helper calls back through the listener to read the goal text view and the dialog
        // tags, and to rebuild the list or reload the cups after a change.
        mDrinkWaterDialogs = new DrinkWaterDialogs();
        mDrinkWaterDialogs.setListener(getDrinkWaterDialogsListener());

        mDrinkWaterBottleAnimate = new DrinkWaterBottleAnimate();
        mDrinkWaterBottleAnimate.setDrinkWaterListener(getDrinkWaterBottleListener(), false);
        // mUserDrank is still 0 here, so this first summary shows an empty state until
        // loadContent's callback recomputes it.
        mDrinkWaterBottleAnimate.calculateSummary();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start so reminder hours that passed while the fragment was hidden are
        // marked as notified.
        createExpandableList();
    }

    /**
     * The toolbar belongs to the activity layout, not this fragment's view, so it is looked up
     * once and cached.
     */
    private Toolbar getToolbarContainer() {
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar)getActivity().findViewById(R.id.toolbar);
        }
        return mToolbarContainer;
    }

    // INTERFACE =========================================================

    private void initView(View root) {
        if (root != null) {
            mContainerBottle = (RelativeLayout)root.findViewById(R.id.containerBottle);
            mDrinWaterOff = (RelativeLayout)root.findViewById(R.id.drinWaterOff);

            mHourNotification = (ExpandListView)root.findViewById(R.id.xlHourNotitication);
            mContentDrinkWaterInfo = (ScrollView)root.findViewById(R.id.contentDrinkWaterInfo);

            mIcoBottle = (ImageView)root.findViewById(R.id.icoBottle);
            mTxtPercentageUserDrank = (TextView)root.findViewById(R.id.txtPercentageUserDrank);
            mTxtHowMuchDrank = (TextView)root.findViewById(R.id.txtHowMuchDrank);
            mTxtCurrentAmountWater = (TextView)root.findViewById(R.id.txtCurrentWaterAmount);

            mAddWaterCup = (ImageButton)root.findViewById(R.id.btnAddDrinkWater);
            mRemoveExtraCup = (ImageButton)root.findViewById(R.id.btnRemoveDrinkWater);

            String waterAverage = getResources().getString(
                    R.string.WM_SETTINGS_QUANTITY_WATER);
            // Placeholder text showing one glass volume; loadContent's callback later replaces it
            // with the amount actually drunk.
            mTxtCurrentAmountWater.setText(MessageFormat.format(waterAverage, Constants.DEFAULT_WATER_GLASS_VOLUME));

            mTxtWaterGoal = (TextView)root.findViewById(R.id.txtWaterGoal);
            // The goal is set before the TextWatcher is attached, so this call does not trigger
            // calculateSummary; later edits through the dialog do.
            mTxtWaterGoal.setText(SettingsUtils.getQuantityWater());
            mAddWaterCup.setOnClickListener(addWater);
            mRemoveExtraCup.setOnClickListener(removeWater);

            // cupsImageView must hold the views in mCupsId order, because loadContent fills slots
            // by index from left to right.
            for (int i = 0; i < mCupsId.length; i++) {
                ImageView img = (ImageView)root.findViewById(mCupsId[i]);
                cupsImageView[i] = img;
            }

            SharedPreferencesHelper mSharedPreferences = ApplicationData.getPreferences();

            // Cups are drawn only when reminders are enabled; otherwise the bottle container is
            // hidden below anyway.
            if (mSharedPreferences.isDrinkWaterEnabled()) {
                loadContent(root);
            }

            // The pen icon and the whole target container both open the goal-quantity dialog.
            View.OnClickListener waterGoalClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrinkWaterDialogs.setQuantityWater();
                }
            };

            root.findViewById(R.id.icoPen).setOnClickListener(waterGoalClickListener);
            root.findViewById(R.id.containerTarget).setOnClickListener(waterGoalClickListener);

            // The dialog writes the new goal into mTxtWaterGoal, and this watcher recomputes the
            // percentage and summary from it.
            mTxtWaterGoal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mDrinkWaterBottleAnimate.calculateSummary();
                }
            });

            // to open dialog witch the intent
            Bundle extra = new Bundle();
            // Fragment arguments take priority over the activity intent extras; the empty Bundle
            // assigned above is always replaced.
            if (getArguments() != null) {
                extra = getArguments();
            } else {
                extra = getActivity().getIntent().getExtras();
            }

            if (extra != null && extra.getBoolean("add_drink_water")) {
                mAddDrinkWater = true;
                // The flag is removed from the arguments and the activity intent, so a later view
                // creation does not add another cup.
                extra.remove("add_drink_water");
                getActivity().getIntent().removeExtra("add_drink_water");
            }

            // The flag is cleared before the cup is added, so the request fires only once per
            // launch.
            if (mAddDrinkWater) {
                mAddDrinkWater = false;
                addWaterCup();
            }

            // With reminders off, the bottle is hidden and tapping the panel opens water settings
            // with "Drink Water Alert" set, the same bundle the settings menu entry sends.
            if (!mWaterScheduleEnabled) {
                mDrinWaterOff.setVisibility(View.VISIBLE);
                mContainerBottle.setVisibility(View.GONE);

                mDrinWaterOff.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FragmentManager fragman = getActivity().getFragmentManager();
                        WaterSettingsFragment fragment = new WaterSettingsFragment();

                        Bundle parameter = new Bundle();
                        parameter.putBoolean("Drink Water Alert", true);
                        fragment.setArguments(parameter);

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).replaceFragment(fragman, fragment, true);
                        }
                    }

                });
            } else {
                mDrinWaterOff.setVisibility(View.GONE);
                mContainerBottle.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_DRINK_WATER);
        // Without this, onCreateOptionsMenu is not called and the share, history and settings
        // entries never appear.
        setHasOptionsMenu(true);
    }

    // ===================================================================

    // Adapter Expand ListView ==========================================

    private void createExpandableList() {
        ArrayList<WaterHour> listNotification = mSharedPrefs.getNotificationList();

        // The list is built only when reminders are enabled and a saved list exists; otherwise the
        // old adapter, if any, stays.
        if (listNotification != null && mWaterScheduleEnabled) {

            Calendar ourHour = Calendar.getInstance();
            long nextAlarmTime = 0;

            // disable all notified hours and found the next alarm time.
            for (int i = 0; i < listNotification.size(); i++) {
                WaterHour waterHour = listNotification.get(i);
                if (waterHour.getTime() > ourHour.getTimeInMillis() && !waterHour.isNotified()) {
                    nextAlarmTime = waterHour.getTime();
                    for (int j = i; j < listNotification.size(); j++) {
                        waterHour = listNotification.get(j);
                        waterHour.setNotified(false);
                    }
                    break;
                } else {
                    waterHour.setNotified(true);
                }
            }

            //if there is no next alarm time, use the first alarm time
            if (nextAlarmTime == 0) {
                nextAlarmTime = listNotification.get(0).getTime();
            }

            // The adapter receives the next alarm time to single out that row, and the scroll view
            // it lives in.
            mDrinkWaterHourNotifyAdapter = new DrinkWaterHourNotifyAdapter(
                    nextAlarmTime, listNotification, mContentDrinkWaterInfo);
            mDrinkWaterHourNotifyAdapter.notifyDataSetChanged();
            mHourNotification.setAdapter(mDrinkWaterHourNotifyAdapter);
        }
    }

    // ==================================================================

    // ACTIONS BUTTONS ==================================================

    private final int[] mCupsId = new int[] {
            R.id.cup0, R.id.cup1, R.id.cup2, R.id.cup3, R.id.cup4, R.id.cup5, R.id.cup6, R.id.cup7
    };

    /**
     * Filled by initView and read only in loadContent's callback.
     */
    ImageView[] cupsImageView = new ImageView[mCupsId.length];

    private void loadContent(final View root) {
        // Reads today's total off the main thread, then redraws all eight slots in onPostExecute
        // in three passes: empty goal slots, bottles already drunk, and glasses already drunk.
        new AsyncTask<Void, Void, Float>() {
            @Override
            protected Float doInBackground(Void... params) {
                // Get the floats from the database, then send them back
                return DailyData.getWaterDrankToday();
            }

            @Override
            protected void onPostExecute(Float result) {
                super.onPostExecute(result);

                SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();

                ImageView img;

                int glassVolume = Constants.DEFAULT_WATER_GLASS_VOLUME; //one glass is 250 ml
                int mDrink = 0;
                int mCurrentAmountOfWater = 0;
                int mNecessityOfWater = 0;
                int mBottle = 0;
                int mGlass = 0;
                int mDailyObjective = 0;
                int mResource = 0;

                // Rounds down to whole glasses. With the 250 ml glass noted above, 730 ml gives
                // mDrink 2 and mCurrentAmountOfWater 500.
                mDrink = (int)(result / glassVolume);
                mCurrentAmountOfWater = mDrink * glassVolume;
                mDailyObjective = sharedPrefs.getQuantityDrinkWater();
                // Negative once the user has drunk more than the goal.
                mNecessityOfWater = mDailyObjective - mCurrentAmountOfWater;

                // Every slot starts hidden with the empty icon, so stale icons from a previous
                // load cannot remain.
                for (int i = 0; i < mCupsId.length; i++) {
                    mResource = R.drawable.ic_drink_water_glass_disabled;
                    img = cupsImageView[i];
                    img.setImageResource(mResource);
                    img.setVisibility(View.GONE);
                }

                // Index 0 of the returned list is read as a bottle count and index 1 as the
                // leftover glasses.
                List<Integer> dailyStorageWater = CalculateData.convertToBottle(mDailyObjective / glassVolume);
                int bottleDaily = dailyStorageWater.get(0);
                int glassDaily = dailyStorageWater.get(1);

                List<Integer> drankStorageWater = CalculateData.convertToBottle(mCurrentAmountOfWater / glassVolume);
                int bottleDrank = drankStorageWater.get(0);

                int mGlasses;

                // The slots for the goal are the bottles still left to drink times the glasses per
                // bottle, capped at DEFAULT_MAXIMUM_GLASSES_WATER. The leftover goal glasses are
                // added only when that cap is not reached. The total is then capped again at the
                // eight slots.
                if (bottleDaily > 0) {
                    mGlasses = (bottleDaily - bottleDrank) * Constants.DEFAULT_GLASS_PER_BOTTLE;
                    if (mGlasses >= Constants.DEFAULT_MAXIMUM_GLASSES_WATER) {
                        mGlasses = Constants.DEFAULT_MAXIMUM_GLASSES_WATER;
                    } else {
                        mGlasses += glassDaily;
                    }
                } else {
                    mGlasses = glassDaily;
                }

                if (mGlasses > mCupsId.length) {
                    mGlasses = mCupsId.length;
                }

                // After the cap, mGlasses is at most 8. The else branch runs only for 8, and its x
                // <= 7 guard keeps the inclusive loop inside the array, so all eight slots are
                // shown.
                if (mGlasses <= 7 ) {
                    for (int i = 0; i < mGlasses; i++) {
                        mResource = R.drawable.ic_drink_water_glass_disabled;
                        img = cupsImageView[i];
                        img.setImageResource(mResource);
                        img.setVisibility(View.VISIBLE);
                    }
                } else {
                    for (int x = 0; x <= mGlasses; x++) {
                        if (x <= 7) {
                            mResource = R.drawable.ic_drink_water_glass_disabled;
                            img = cupsImageView[x];
                            img.setImageResource(mResource);
                            img.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Splits the glasses drunk into whole bottles and leftover glasses for the
                // achieved icons.
                List<Integer> storageWater = CalculateData.convertToBottle(mDrink);
                mBottle = storageWater.get(0);
                mGlass = storageWater.get(1);
                int qtdGlassDisabled = 0;

                // Below one full glass nothing is marked as achieved, and the empty goal slots
                // stay as drawn.
                if (mCurrentAmountOfWater > 0) {
                    // More than seven bottles fill every slot with a bottle icon, and leftover
                    // glasses are not drawn.
                    if (mBottle > 7) {
                        for (int i = 0; i < mCupsId.length; i++) {
                            mResource = R.drawable.ic_drink_water_bottle_achieved;
                            img = cupsImageView[i];
                            img.setImageResource(mResource);
                            img.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Bottles occupy slots 0 to mBottle-1, and qtdGlassDisabled ends as
                        // mBottle. For example, with 2 bottles the last index is 1, plus one gives
                        // 2.
                        if (mBottle != 0) {
                            for (int i = 0; i < mBottle; i++) {
                                mResource = R.drawable.ic_drink_water_bottle_achieved;
                                img = cupsImageView[i];
                                img.setImageResource(mResource);
                                img.setVisibility(View.VISIBLE);
                                qtdGlassDisabled = i;
                            }
                            qtdGlassDisabled += 1;

                            List<Integer> necessityStorageWater = CalculateData.convertToBottle(mNecessityOfWater / glassVolume);
                            int bottleNecessity = necessityStorageWater.get(0);
                            int glassNecessity = necessityStorageWater.get(1);
                            int mNecessityBottles;

                            if (bottleNecessity > 0) {
                                mNecessityBottles = bottleNecessity * Constants.DEFAULT_GLASS_PER_BOTTLE;
                                if (mNecessityBottles > Constants.DEFAULT_MAXIMUM_GLASSES_WATER) {
                                    mNecessityBottles = Constants.DEFAULT_MAXIMUM_GLASSES_WATER;
                                }
                            } else {
                                mNecessityBottles = glassNecessity;
                            }

                            // The empty slots for the remaining need begin after the bottles and
                            // are shifted by the leftover glass count. They are capped at index 7,
                            // so this loop fills no further than slot 6.
                            if (mNecessityBottles != 0) {
                                mNecessityBottles += mGlass + qtdGlassDisabled;
                                if (mNecessityBottles > mCupsId.length - 1) {
                                    mNecessityBottles = mCupsId.length - 1;
                                }

                                for (int j = qtdGlassDisabled; j < mNecessityBottles; j++) {
                                    mResource = R.drawable.ic_drink_water_glass_disabled;
                                    img = cupsImageView[j];
                                    img.setImageResource(mResource);
                                    img.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // Achieved glasses are drawn right after the bottles, starting at slot 0
                        // when there are none, and overwrite empty icons placed above. The i < 8
                        // guard stops at the last slot.
                        for (int i = qtdGlassDisabled; i < qtdGlassDisabled + mGlass; i++) {
                            if (i < 8) {
                                mResource = R.drawable.ic_drink_water_glass_achieved;
                                img = cupsImageView[i];
                                img.setImageResource(mResource);
                                img.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // mUserDrank and the summary are updated only when the amount view is found, so
                // the share entry and bottle show the same rounded value as this text.
                TextView txtCurrentWaterAmount = (TextView)root.findViewById(R.id.txtCurrentWaterAmount);
                if (txtCurrentWaterAmount != null) {
                    txtCurrentWaterAmount.setText(CalculateData.getFormattedWaterDrank(mCurrentAmountOfWater, false));
                    setUserDrank(mCurrentAmountOfWater);

                    mDrinkWaterBottleAnimate.calculateSummary();
                }

            }
        }.execute();
    }

    @Override
    public void onResume() {
        // The cups are reloaded here, and the separate task below fetches the total again for
        // updateButton, which calls loadContent once more, so a resume redraws twice.
        if (getView() != null) {
            loadContent(getView());
        }

        super.onResume();

        new AsyncTask<Void, Float, Float>() {

            @Override
            protected Float doInBackground(Void... param) {
                return DailyData.getWaterDrankToday();
            }

            @Override
            protected void onPostExecute(Float result) {
                updateButton(result);
            }
        }.execute();
    }

    /**
     * Adds one glass and returns the new total. While no extra amount is recorded and the total is
     * not exactly the goal, the last argument is 0. Otherwise the glass is also passed as extra,
     * which covers drinking beyond a reached goal.
     */
    private void addWaterCup() {
        new AsyncTask<Void, Float, Float>() {
            @Override
            protected Float doInBackground(Void... param) {
                float todayTotalAmountWater = 0;
                // Verify the user add more Water after Goal is Success
                if (DailyData.getWaterDrankExtraToday() == 0.0f
                        && DailyData.getWaterDrankToday() != mSharedPrefs
                                .getQuantityDrinkWater()) {
                    todayTotalAmountWater = DailyData.updateMillilitersDrank(
                            DateTimeUtils.getMillisToday(), Constants.DEFAULT_WATER_GLASS_VOLUME, mSharedPrefs
                                    .getQuantityDrinkWater(), 0);
                } else {
                    todayTotalAmountWater = DailyData.updateMillilitersDrank(
                            DateTimeUtils.getMillisToday(), Constants.DEFAULT_WATER_GLASS_VOLUME, mSharedPrefs
                                    .getQuantityDrinkWater(), Constants.DEFAULT_WATER_GLASS_VOLUME);
                }

                return todayTotalAmountWater;
            }

            @Override
            protected void onPostExecute(Float result) {
                super.onPostExecute(result);
                updateButton(result);
                createExpandableList();
                WidgetUtils.updateAllWaterWidgets(ApplicationData.getAppContext());

                SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
                // The Float is unboxed and compared numerically, so the completion notification
                // fires only on an exact match, e.g. a goal of 2000 reached by adding a glass to
                // 1750.
                if (result == sharedPrefs.getQuantityDrinkWater()) {
                    NotificationHelper.showWaterCycleCompletedNotification();
                }

            }
        }.execute();
    }

    /**
     * Removes one glass. Extra amounts are removed first, with the extra also reduced by one
     * glass; otherwise a glass is taken from the regular part. With nothing to remove, 0 is
     * returned, and updateButton then disables the remove button.
     */
    private void removeWaterCup() {
        new AsyncTask<Void, Float, Float>() {
            @Override
            protected Float doInBackground(Void... param) {
                float todayTotalAmountWater = 0;
                float removeExtraAmountWater = 0;
                removeExtraAmountWater = DailyData.getWaterDrankToday()
                        - DailyData.getWaterDrankExtraToday();
                if (DailyData.getWaterDrankExtraToday() > 0) {
                    todayTotalAmountWater = DailyData.updateMillilitersDrank(
                            DateTimeUtils.getMillisToday(), -Constants.DEFAULT_WATER_GLASS_VOLUME, mSharedPrefs
                                    .getQuantityDrinkWater(), -Constants.DEFAULT_WATER_GLASS_VOLUME);
                } else if (removeExtraAmountWater > 0) {

                    todayTotalAmountWater = DailyData.updateMillilitersDrank(
                            DateTimeUtils.getMillisToday(), -Constants.DEFAULT_WATER_GLASS_VOLUME, mSharedPrefs
                                    .getQuantityDrinkWater(), 0);
                }
                return todayTotalAmountWater;
            }

            @Override
            protected void onPostExecute(Float result) {
                super.onPostExecute(result);
                updateButton(result);
                createExpandableList();
                WidgetUtils.updateAllWaterWidgets(ApplicationData.getAppContext());
            }
        }.execute();
    }

    /**
     * Broadcasts the new total to the app's own widget receiver, redraws the cups, and enables the
     * remove button only for a non-zero total.
     */
    private void updateButton(Float result) {
        Intent intent = new Intent(
                "com.velnenor.androidapp.walkmate.action.REQUEST_WATER_WIDGET_REFRESH");
        intent.putExtra("milliliters", result);
        intent.setPackage(ApplicationData.getAppContext().getPackageName());
        ApplicationData.getAppContext().sendBroadcast(intent);

        if (getView() != null) {
            loadContent(getView());
        }

        if (result == 0f) {
            // View fields are nulled in onDestroyView, and async callbacks can arrive after that,
            // hence the null checks.
            if (mRemoveExtraCup != null) {
                mRemoveExtraCup.setEnabled(false);
            }
        } else {
            if (mRemoveExtraCup != null) {
                mRemoveExtraCup.setEnabled(true);
            }
        }

    }

    private View.OnClickListener addWater = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Presses within 1000 ms of the last accepted press are ignored. elapsedRealtime is
            // not affected by wall-clock changes.
            if ((SystemClock.elapsedRealtime() - mClickTime) < 1000) {
                return;
            }
            mClickTime = SystemClock.elapsedRealtime();

            addWaterCup();
        }
    };

    private View.OnClickListener removeWater = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((SystemClock.elapsedRealtime() - mClickTime) < 1000) {
                return;
            }
            mClickTime = SystemClock.elapsedRealtime();

            removeWaterCup();
        }
    };

    // ==================================================================

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Async callbacks may still run after the view is gone; nulled fields let updateButton
        // skip the button safely.
        mTxtPercentageUserDrank = null;
        mTxtHowMuchDrank = null;
        mTxtWaterGoal = null;
        mTxtCurrentAmountWater = null;
        mAddWaterCup = null;
        mRemoveExtraCup = null;

        // Dialogs shown through DrinkWaterDialogs are dismissed by the same tags the listener
        // handed out.
        FragmentManager fragMan = getFragmentManager();
        // Remove Dialogs
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    @Override
    public Fragment onBackPressed() {
        // Back navigation always leads to a new ClassicFragment.
        return new ClassicFragment();
    }

    private int getWaterDrank() {
        return mUserDrank;
    }

    private void setUserDrank(int mUserDrank) {
        this.mUserDrank = mUserDrank;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The share entry is added hidden; its reference is stored so the bottle animator can
        // reach it through getMenuItem.
        menu.add(Constants.MENU_ITEM_SHARE, Constants.MENU_ITEM_SHARE, 0, getString(R.string.WM_TOAST_SHARE_WALKING))
                .setVisible(false)
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // History and settings share group FIRST+80, with ids FIRST+81 and FIRST+82 matched in
        // onOptionsItemSelected.
        menu.add(Menu.FIRST + 80, Menu.FIRST + 81, 0, getString(R.string.WM_MENU_DRINKWATER_HISTORY));
        menu.add(Menu.FIRST + 80, Menu.FIRST + 82, 0, getString(R.string.WM_ACTIONBAR_SUBTITLE_SETTINGS));
        mShareMenuItem = menu.findItem(Constants.MENU_ITEM_SHARE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragman = getActivity().getFragmentManager();

        switch (item.getItemId()) {
            case Constants.MENU_ITEM_SHARE:
                ShareFragment drinkWaterShareFragment = new ShareFragment();

                Bundle bundle = new Bundle();
                // The share screen receives the drink-water share type and the rounded amount from
                // mUserDrank, not a fresh database read.
                bundle.putSerializable("count_steps", ShareFragment.ShareType.TYPE_DRINK_WATER_SHARE);
                bundle.putInt("drink_water", getWaterDrank());
                drinkWaterShareFragment.setArguments(bundle);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(),
                            drinkWaterShareFragment, false);
                }
                break;

            case Menu.FIRST + 81:
                DrinkWaterHistoryFragment drinkWaterHistoryFragment = new DrinkWaterHistoryFragment();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).replaceFragment(fragman, drinkWaterHistoryFragment, true);
                }
                break;

            case Menu.FIRST + 82:
                WaterSettingsFragment waterSettingsFragment = new WaterSettingsFragment();
                if (getActivity() instanceof MainActivity) {
                    Bundle parameter = new Bundle();
                    parameter.putBoolean("Drink Water Alert", true);
                    waterSettingsFragment.setArguments(parameter);

                    ((MainActivity)getActivity()).replaceFragment(fragman, waterSettingsFragment, true);
                }
                break;

            default:
                // Unknown ids return false without calling super, so other handlers may still
                // process them.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives the dialog helper access to the activity, the dialog tags and the goal text view, and
     * lets it rebuild the reminder list and reload the cups after a change.
     */
    private DrinkWaterDialogs.DrinkWaterDialogsListener getDrinkWaterDialogsListener() {
        return new DrinkWaterDialogs.DrinkWaterDialogsListener() {

            @Override
            public Activity getScreenActivity() {
                return getActivity();
            }

            @Override
            public String[] getDialogs() {
                return mDialogs;
            }

            @Override
            public TextView getUpdateText() {
                return mTxtWaterGoal;
            }

            @Override
            public void expandableList() {
                createExpandableList();
            }

            @Override
            public void loadCup() {
                loadContent(getView());
            }

        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears a pending add request so a later attach does not add a cup left over from this
        // one.
        mAddDrinkWater = false;
        UIUtils.removeFragmentChild(DrinkWaterInfoFragment.this);
    }

    /**
     * Feeds the bottle animator the in-app views: the rounded amount, the percentage and amount
     * texts, the bottle image and the share entry. It supplies no RemoteViews and always reports
     * not complete.
     */
    private DrinkWaterBottleAnimate.DrinkWaterBottleListener getDrinkWaterBottleListener() {
        return new DrinkWaterBottleAnimate.DrinkWaterBottleListener() {

            @Override
            public int getUserDrank() {
                return DrinkWaterInfoFragment.this.getWaterDrank();
            }

            @Override
            public TextView getTxtPercentageUserDrank() {
                return mTxtPercentageUserDrank;
            }

            @Override
            public TextView getTxtHowMuchDrank() {
                return mTxtHowMuchDrank;
            }

            @Override
            public RemoteViews getRemoteView() {
                return null;
            }

            @Override
            public ImageView getBottle() {
                return mIcoBottle;
            }

            @Override
            public boolean isComplete() {
                return false;
            }

            @Override
            public MenuItem getMenuItem() {
                return mShareMenuItem;
            }
        };
    }

}
