/*
 * Shows a watch screen that starts a training when tapped. A tap on the upper half starts without
 * GPS and a tap on the lower half starts with GPS. In programmed mode with no default watch
 * program set, a notice is shown instead, and a tap opens the phone's program list. If a training
 * is already running, the constructor and handleResume push the matching running screen onto the
 * callback stack. Between handleStart and handleStop, a receiver listens for the training-started
 * broadcast and pushes that screen too.
 */
package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtensionCallback;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.training.ProgramsListFragment;

public class TrainingCategoryView extends ExtensionViewBase {

    /**
     * Returned by getViewId; other screens are opened by passing their ids like this to
     * addToStack.
     */
    public static final int VIEW_ID = 12;

    /**
     * Bundle key read by the constructor; getBoolean yields false when the key is absent, so a
     * missing or null bundle means free training.
     */
    public static final String BUNDLE_PROGRAMMED_TRAINING = "bundle_programmed_training";

    private TextView mNoText;

    private RelativeLayout mNoProgramLayout;

    private boolean mIsProgrammed = false;

    public TrainingCategoryView(Context ctx, boolean isSmartWatch2, BaseExtensionCallback baseExtensionCallback, Bundle bundle) {
        super(ctx, isSmartWatch2, baseExtensionCallback, bundle);
        if (bundle != null) {
            mIsProgrammed = bundle.getBoolean(BUNDLE_PROGRAMMED_TRAINING);
        }
        // A training already in progress skips this menu: FREE and PROGRAMMED share TrainingView,
        // GHOST gets GhostView, and initialize still runs afterwards.
        if (BaseTrainingService.isTrainingRunning()) {
            switch (BaseTrainingService.getTrainingType()) {
                case FREE:
                case PROGRAMMED:
                    mBaseExtensionCallback.addToStack(TrainingView.VIEW_ID, null);
                    break;
                case GHOST:
                    mBaseExtensionCallback.addToStack(GhostView.VIEW_ID, null);
                    break;
                default:
                    break;
            }
        }
        initialize();
    }

    private void registerBroadcast() {
      mContext.registerReceiver(mReceiver,
              new IntentFilter("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED"));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * a handleStop without an earlier handleStart does not fail.
     */
    private void unregisterBroadcast() {
      try {
        mContext.unregisterReceiver(mReceiver);
      } catch (IllegalArgumentException ex) {
        // Receiver was not registered.
      }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED")) {
          // For ghost training the top stack entry is popped before GhostView is pushed; every
          // other type pushes TrainingView on top of this view.
          if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.GHOST) {
            mBaseExtensionCallback.popStack();
            mBaseExtensionCallback.addToStack(GhostView.VIEW_ID, null);
          } else {
            mBaseExtensionCallback.addToStack(TrainingView.VIEW_ID, null);
          }
        }
      }
    };

    private void initialize() {
        initializeViews();
    }

    private void initializeViews() {
        int width = getWidth();
        int height = getHeight();


        // Four layout variants, chosen by device model (SmartWatch 2 or not) and by whether the
        // current locale reads right to left.
        if (mIsSmartWatch2) {
            if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
                mMainLayout = RelativeLayout.inflate(mContext,
                        R.layout.rtl_sw2_training_options_view, null);
            } else {
                mMainLayout = RelativeLayout.inflate(mContext,
                        R.layout.sw2_training_options_view, null);
            }
        } else {
            if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
                mMainLayout = RelativeLayout.inflate(mContext,
                        R.layout.rtl_sw_training_options_view, null);
            } else {
                mMainLayout = RelativeLayout.inflate(mContext,
                        R.layout.sw_training_options_view, null);
            }
        }
        // OR-ing EXACTLY into the size builds an exact MeasureSpec (mode in the top bits, size in
        // the low bits), so the layout is forced to the full screen size before being laid out at
        // the origin.
        mMainLayout.measure(View.MeasureSpec.EXACTLY | width, View.MeasureSpec.EXACTLY | height);
        mMainLayout.layout(0, 0, width, height);
        getUIElements();
    }

    private void getUIElements() {
        mNoProgramLayout = (RelativeLayout) mMainLayout.findViewById(R.id.sw_no_program_training_layout);
        mNoText = (TextView) mMainLayout.findViewById(R.id.sw_no_training_txt);

        if (mIsProgrammed) {
            // -1L marks that no default program is chosen for the watch; only then is the notice
            // layout made visible, otherwise it keeps its inflated visibility.
            if (ApplicationData.getPreferences().getDefaultProgramIDForWatch() == -1L) {
                mNoProgramLayout.setVisibility(View.VISIBLE);
            }
        }

        if (mIsSmartWatch2) {
            // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            mNoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(
                    R.dimen.smart_watch_2_text_size_normal));
        }

    }

    @Override
    protected void updateHolder() {
    }

    @Override
    protected void checkForUnwantedViews(int viewcount) {
    }

    @Override
    public void handleStart() {
        registerBroadcast();
    }

    @Override
    public void handleStop() {
        unregisterBroadcast();
    }

    @Override
    public void handlePause() {
    }

    @Override
    public void handleResume() {
        // The redirect also happens while a GPS check or countdown is active, not only during a
        // running training; the target still follows getTrainingType. A render is requested in
        // every case.
        if (BaseTrainingService.isTrainingRunning() || CheckGPSService.isCheckGPSRunning()
                || CountDownTimeService.isCountDownServiceActive()) {
            switch (BaseTrainingService.getTrainingType()) {
                case FREE:
                case PROGRAMMED:
                    mBaseExtensionCallback.addToStack(TrainingView.VIEW_ID, null);
                    break;
                case GHOST:
                    mBaseExtensionCallback.addToStack(GhostView.VIEW_ID, null);
                    break;
                default:
                    break;
            }
        }
        mBaseExtensionCallback.requestRender();
    }

    @Override
    public void handleLocaleChange() {
    }

    @Override
    public int getViewsCount() {
        return 0;
    }

    @Override
    public void handleTouch(ControlTouchEvent event) {
        // 2 is the touch release action
        if (event.getAction() == 2) {
            if (mIsProgrammed) {
                // Without a default program, the release opens the program list on the phone and
                // pops this view instead of starting anything.
                if (ApplicationData.getPreferences().getDefaultProgramIDForWatch() == -1L) {
                    callMobileFragment();
                    mBaseExtensionCallback.popStack();
                } else {
                    // Upper half, including the exact midpoint, starts without GPS. With a height
                    // of 176, y = 88 gives no GPS and y = 89 gives GPS.
                    if (event.getY() <= getHeight() / 2) {
                        startTraining(false);
                    } else {
                        startTraining(true);
                    }
                }
            } else {
              if (event.getY() <= getHeight() / 2) {
                startTraining(false);
              } else {
                startTraining(true);
              }
            }
        }
    }

    /**
     * Opens MainActivity with an extra naming ProgramsListFragment as the screen to show. NEW_TASK
     * lets it start from a context that is not an Activity, and SINGLE_TOP reuses an instance
     * already on top.
     */
    private void callMobileFragment() {
        Intent mobileIntent = new Intent(mContext, MainActivity.class);
        mobileIntent.setAction(Intent.ACTION_MAIN);
        mobileIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mobileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mobileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mobileIntent.setPackage(mContext.getPackageName());
        mobileIntent.putExtra("pending_fragment", ProgramsListFragment.class.getName());
        mContext.startActivity(mobileIntent);
    }

    /**
     * Requests the start by broadcast. The program, looked up by the default watch program id, is
     * attached only in programmed mode; the GPS flag is always attached.
     */
    private void startTraining(boolean isUsingGps) {
        Intent mobileIntent = new Intent("com.velnenor.androidapp.walkmate.action.START_TRAINING");
        if (mIsProgrammed) {
            Program program = ProgramData.select(ApplicationData.getPreferences()
                    .getDefaultProgramIDForWatch());
            mobileIntent.putExtra("START_TRAINING_PROGRAM_EXTRA", (java.io.Serializable) program);
        }
        mobileIntent.putExtra("START_TRAINING_USING_GPS_EXTRA", isUsingGps);
        ApplicationData.getAppContext().sendBroadcast(mobileIntent);
    }

    @Override
    public int getViewId() {
        return VIEW_ID;
    }
}
