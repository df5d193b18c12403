/*
 * Shows a watch main menu as a 2x2 grid of tiles: step counter, free, programmed and shadow
 * training. The layout is inflated off-screen, picked by text direction, and measured to the watch
 * size. Touches highlight a tile on press and push a view onto the extension's stack on release.
 * The training icons are refreshed on resume and whenever a TRAINING_STARTED broadcast arrives.
 * That receiver is registered in handleStart and unregistered in handleStop.
 */
package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtensionCallback;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

/**
 * Main menu view for sony smartwatch
 */
public class DashboardView extends ExtensionViewBase {

    /**
     * Unique identifier of this view.
     */
    public static final int VIEW_ID = 1;

    /**
     * These four tiles are the touch targets; checkViewClicked returns one of them and handleTouch
     * tells them apart by reference equality.
     */
    private LinearLayout mStepCounterItem;
    private LinearLayout mFreeTrainingItem;
    private LinearLayout mProgrammedTrainingItem;
    private LinearLayout mShadowTrainingItem;

    /**
     * Only the three training icons are swapped between enabled and disabled drawables; the step
     * counter tile has no icon field and is never greyed out.
     */
    private ImageView mFreeImg;
    private ImageView mProgrammedImg;
    private ImageView mShadowImg;

    /**
     * Constructor for the control widget for the main menu view.
     */
    public DashboardView(Context context, boolean isSmartWatch2,
            BaseExtensionCallback baseExtensionCallback, Bundle savedInstanceState) {
        super(context, isSmartWatch2, baseExtensionCallback, savedInstanceState);
        // initialize relies on state set by the base constructor: mContext, mCurrentLocale and the
        // sizes from getWidth and getHeight.
        initialize();
    }

    /**
     * Registers to receive training started updates.
     */
    private void registerBroadcast() {
        mContext.registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED"));
    }

    /**
     * Unregisters from training started updates.
     */
    private void unregisterBroadcast() {
        try {
            // Android throws IllegalArgumentException when the receiver is not registered, so
            // calling handleStop without a prior handleStart, or twice, is swallowed here.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
           //Ignore
        }
    }

    /**
     * Initializes the layout elements of this view.
     */
    private void initialize() {

        int width = getWidth();
        int height = getHeight();

        // checkViewClicked makes the same direction test, so the touch regions follow the mirrored
        // tile order of the RTL layout.
        if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
            mMainLayout = LinearLayout.inflate(mContext,
                    R.layout.sw_dashboard_view_rtl, null);
        } else {
            mMainLayout = LinearLayout.inflate(mContext,
                    R.layout.sw_dashboard_view, null);
        }

        // OR-ing MeasureSpec.EXACTLY with a size builds an exact spec. For example, a width of 220
        // gives EXACTLY mode with size 220. The inflated tree has no parent, so it is measured and
        // laid out by hand before it can be rendered.
        int measuredWidth = View.MeasureSpec.EXACTLY | width;
        int measuredHeight = View.MeasureSpec.EXACTLY | height;

        mMainLayout.measure(measuredWidth, measuredHeight);
        mMainLayout.layout(0, 0, width, height);

        // Because handleLocaleChange calls initialize again, the fields are repointed to the new
        // layout's views. The icons then show whatever the new layout declares until updateOptions
        // runs again.
        getUIElements();
    }

    /**
     * Get all view elements from the xml layout.
     */
    private void getUIElements() {
        mStepCounterItem = (LinearLayout) mMainLayout.findViewById(R.id.sw_step_counter_tile);
        mFreeTrainingItem = (LinearLayout) mMainLayout.findViewById(R.id.sw_free_tile);
        mProgrammedTrainingItem = (LinearLayout) mMainLayout.findViewById(R.id.sw_programmed_tile);
        mShadowTrainingItem = (LinearLayout) mMainLayout.findViewById(R.id.sw_shadow_tile);

        mFreeImg = (ImageView) mMainLayout.findViewById(R.id.sw_free_img);
        mProgrammedImg = (ImageView) mMainLayout.findViewById(R.id.sw_programmed_img);
        mShadowImg = (ImageView) mMainLayout.findViewById(R.id.sw_shadow_img);
    }

    /**
     * While a training is running, only its menu icon is shown enabled;
     * otherwise all training icons are enabled.
     */
    private void updateOptions() {
        // If the training type matches no case, the switch leaves all three icons as they were.
        if (BaseTrainingService.isTrainingRunning()) {
            switch (BaseTrainingService.getTrainingType()) {
                case FREE:
                    mFreeImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_free_training));
                    mProgrammedImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_programmed_disabled));
                    mShadowImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_shadow_disabled));
                    break;
                case PROGRAMMED:
                    mFreeImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_free_training_disabled));
                    mProgrammedImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_programmed));
                    mShadowImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_shadow_disabled));
                    break;
                case GHOST:
                    mFreeImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_free_training_disabled));
                    mProgrammedImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_programmed_disabled));
                    mShadowImg.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.ic_watch_menu_shadow));
                    break;
            }
        } else {
            mFreeImg.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.ic_watch_menu_free_training));
            mProgrammedImg.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.ic_watch_menu_programmed));
            mShadowImg.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.ic_watch_menu_shadow));
        }

        // The drawables change only the off-screen layout; the watch shows the new state only
        // after a render is requested.
        mBaseExtensionCallback.requestRender();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The filter admits only this action, so this check only guards against other intents
            // reaching the receiver.
            if (action.equals("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED")) {
                updateOptions();
            }
        }
    };

    /**
     * Handling the application start for the menu view.
     */
    @Override
    public void handleStart() {
        registerBroadcast();
    }

    /**
     * Handling the application stop for the menu view.
     */
    @Override
    public void handleStop() {
        unregisterBroadcast();
    }

    @Override
    public void handleResume() {
        // The receiver is live only between start and stop, so a refresh on each resume also
        // catches training changes made while the view was not listening.
        updateOptions();
    }

    @Override
    public void handlePause() {
    }

    /**
     * Highlights the touched tile on press and opens the matching view on
     * release.
     */
    @Override
    public void handleTouch(ControlTouchEvent event) {

        // Action 0 is treated as a press and 2 as a release. Any other value skips both branches
        // and only reaches requestRender.
        int action = event.getAction();
        // The tile is computed for every event, so press and release can hit different tiles;
        // navigation follows the tile under the release.
        LinearLayout clickedBG = checkViewClicked(event.getX(), event.getY());

        if (action == 0) {
            // The highlight stays on until a release event calls clearPressedColor.
            clickedBG.setBackgroundColor(mContext.getResources()
                    .getColor(R.color.sw_menu_tiles_pressed));
        } else if (action == 2) {
            clearPressedColor();

            // The step counter tile opens ClassicView whether or not a training is running.
            if (clickedBG == mStepCounterItem) {
                mBaseExtensionCallback.addToStack(ClassicView.VIEW_ID, null);
            } else {
                // While a training runs, only the tile of the running type navigates. For example,
                // tapping the free tile during a PROGRAMMED training adds no view; it only clears
                // the highlight.
                if (BaseTrainingService.isTrainingRunning()) {
                    switch (BaseTrainingService.getTrainingType()) {
                        case FREE:
                            if (clickedBG == mFreeTrainingItem) {
                                mBaseExtensionCallback.addToStack(TrainingView.VIEW_ID, null);
                            }
                            break;
                        case PROGRAMMED:
                            if (clickedBG == mProgrammedTrainingItem) {
                                mBaseExtensionCallback.addToStack(TrainingView.VIEW_ID, null);
                            }
                            break;
                        case GHOST:
                            if (clickedBG == mShadowTrainingItem) {
                                Logger.LOGD("Click to go GhostView");
                                mBaseExtensionCallback.addToStack(GhostView.VIEW_ID, null);
                            }
                            break;
                    }
                } else {
                    if (clickedBG == mFreeTrainingItem) {
                        Bundle b = new Bundle();
                        // The free and programmed tiles open the same TrainingCategoryView, told
                        // apart only by this flag: false here and true below.
                        b.putBoolean("bundle_programmed_training", false);
                        mBaseExtensionCallback.addToStack(TrainingCategoryView.VIEW_ID, b);
                    } else if (clickedBG == mProgrammedTrainingItem) {
                        Bundle b = new Bundle();
                        b.putBoolean("bundle_programmed_training", true);
                        mBaseExtensionCallback.addToStack(TrainingCategoryView.VIEW_ID, b);
                    } else if (clickedBG == mShadowTrainingItem) {
                        // The shadow tile opens GhostView with no bundle, whether a training is
                        // running or not.
                        mBaseExtensionCallback.addToStack(GhostView.VIEW_ID, null);
                    }
                }
            }
        }
        // A render is requested for every touch event, so the pressed highlight appears on the
        // watch straight away.
        mBaseExtensionCallback.requestRender();
    }

    /**
     * Clears the clicked background color.
     */
    private void clearPressedColor() {
        // All four tiles are reset, because which tile was pressed is not stored.
        mStepCounterItem.setBackgroundColor(mContext.getResources().getColor(
                R.color.sw_menu_tiles_normal));
        mFreeTrainingItem.setBackgroundColor(mContext.getResources().getColor(
                R.color.sw_menu_tiles_normal));
        mProgrammedTrainingItem.setBackgroundColor(mContext.getResources().getColor(
                R.color.sw_menu_tiles_normal));
        mShadowTrainingItem.setBackgroundColor(mContext.getResources().getColor(
                R.color.sw_menu_tiles_normal));
    }

    /**
     * Check which 'tile' was touched
     *
     * @param x X position from the click.
     * @param y Y position from the click.
     *
     * @return View that is being touched.
     */
    private LinearLayout checkViewClicked(int x, int y) {

        LinearLayout clickedView;

        // The screen is a 2x2 grid. The x axis is split at getWidth() / 2 and the y axis at
        // getHeight() / 2, and a point exactly on the split goes to the left or top tile. LTR
        // order is steps and free on top, programmed and shadow below. RTL swaps the columns.
        if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
            if (x <= getWidth() / 2) {
                if (y <= getHeight() / 2) {
                    clickedView = mFreeTrainingItem;
                } else {
                    clickedView = mShadowTrainingItem;
                }
            } else {
                if (y <= getHeight() / 2) {
                    clickedView = mStepCounterItem;
                } else {
                    clickedView = mProgrammedTrainingItem;
                }
            }
        } else {
            // For example, with a width of 220 and a height of 176, the point (110, 88) lies on
            // both splits and maps to the step counter tile. The point (111, 89) maps to the
            // shadow tile.
            if (x <= getWidth() / 2) {
                if (y <= getHeight() / 2) {
                    clickedView = mStepCounterItem;
                } else {
                    clickedView = mProgrammedTrainingItem;
                }
            } else {
                if (y <= getHeight() / 2) {
                    clickedView = mFreeTrainingItem;
                } else {
                    clickedView = mShadowTrainingItem;
                }
            }
        }

        // Every coordinate falls into one of the branches, so the result is never null, even for
        // points outside the screen.
        return clickedView;
    }

    @Override
    public int getViewId() {
        return VIEW_ID;
    }

    @Override
    public int getViewsCount() {
        // The menu has no swipeable sub-pages, unlike ClassicView's five.
        return 0;
    }

    @Override
    public void handleLocaleChange() {
        // Re-inflating lets initialize choose the RTL or LTR layout again for the current locale.
        initialize();
    }

    /**
     * With no sub-pages, there is no view index to correct.
     */
    @Override
    protected void checkForUnwantedViews(int newView) {
        // empty body on purpose
    }

    /**
     * The menu has no holder page to update.
     */
    @Override
    protected void updateHolder() {
        // empty body on purpose
    }
}
