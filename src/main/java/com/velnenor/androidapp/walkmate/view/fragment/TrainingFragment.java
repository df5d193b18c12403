/*
 * Shows one live metric of a walking training on a watch page (time, speed, distance or calories,
 * chosen by the page argument), along with the host activity's play/pause, stop and checkpoint
 * buttons and header image. TrainingActivity pushes data in through updateTrainingData,
 * updateTrainingTimeView and updateCurrentSectionTarget. The formatted strings, mServiceStatus and
 * mIsInAmbient are shared state that those calls and the ambient callbacks rewrite, and
 * setFragmentInformation renders them. In ambient mode, unforced redraws are throttled to one per
 * TIME_BETWEEN_UPDATES_ON_AMBIENT_MODE. Views exist only after the WatchViewStub inflates, so the
 * methods null-check them, and a local receiver registered in onStart toggles the disconnected
 * icon.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.event.OnUpdateButtonEvent;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.TrainingInformation;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.TrainingActivity;
import com.velnenor.androidapp.walkmate.view.interactor.OnAmbientChangeListener;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class TrainingFragment extends Fragment implements OnAmbientChangeListener {

    /**
     * Milliseconds used by showButton and hideButton for the alpha fade.
     */
    private static final int BUTTON_FADE_DURATION = 500;
    /**
     * Milliseconds after a tap, or after leaving ambient mode, before mAnimatorRunnable fades the
     * buttons out.
     */
    private static final int HANDLER_DURATION = 3000;
    private static final float INITIAL_UNITS_VALUE = 0.0f;
    private static final String EMPTY_SPACE = " ";
    // The time between the updates requested during ambient mode.
    public static final long TIME_BETWEEN_UPDATES_ON_AMBIENT_MODE = TimeUnit.SECONDS.toMillis(10);

    private TextView mProgramInformationData;
    private TextView mInformationData;
    private ImageView mInfoIcon;
    private ImageView mConnectionIcon;
    private CircularButton mPlayPauseButton;
    private CircularButton mStopButton;
    private CircularButton mCheckPointButton;
    private ImageView mHeaderImage;
    private View mTrainingInfoHolder;
    private boolean mIsProgrammedTraining;
    private boolean mIsTrainingExtension;
    private boolean mIsOutdoorTraining;
    private String mSpeed;
    private String mTime;
    private String mDistance;
    private String mCalories;
    /**
     * Last status read from TrainingInformation. The code treats 1 as the state that shows the
     * pause icon and enables checkpoint, and treats 0 or 3 as states with stop disabled.
     */
    private int mServiceStatus = 0;
    /**
     * Index of the metric shown: 0 time, 1 speed, 2 distance, 3 calories. Any other value leaves
     * the text untouched.
     */
    private int mPage;
    private boolean mIsInAmbient = false;
    private Handler mHandler;
    /**
     * elapsedRealtime of the last drawn update. Starting at 0 lets the first ambient check pass
     * once the device has been up for ten seconds.
     */
    private long mLastUpdateTimeDuringAmbient = 0L;

    /**
     * Reacts to the two local peer broadcasts by showing the unpaired icon on disconnect and
     * hiding it on connect. The null check covers broadcasts that arrive before the stub has
     * inflated.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case "on.peer.disconnected":
                        if (mConnectionIcon != null) {
                            mConnectionIcon.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "on.peer.connected":
                        if (mConnectionIcon != null) {
                            mConnectionIcon.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Fades out all three buttons and makes them unclickable, then posts
     * OnUpdateButtonEvent(false) so subscribers learn that the controls are hidden.
     */
    private Runnable mAnimatorRunnable = new Runnable() {
        @Override
        public void run() {
            hideButton(mPlayPauseButton);
            hideButton(mStopButton);
            hideButton(mCheckPointButton);
            EventBus.getDefault().post(new OnUpdateButtonEvent(false));
        }
    };

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Evaluated once per attach, so the extension mode stays fixed while the fragment is
        // attached, even if the service starts a training later.
        mIsTrainingExtension = isTrainingExtension();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be TrainingActivity. The ambient state is captured here
        // and applied to the views in onStart.
        final TrainingActivity activity = (TrainingActivity) getActivity();
        mIsInAmbient = activity.isAmbient();
        mHandler = new Handler();
        Bundle arguments = getArguments();

        // Without arguments, mPage stays 0 (the time page) and the training counts as indoor.
        if (arguments != null) {
            mPage = arguments.getInt("indoor.training.page");
            mIsOutdoorTraining = arguments.getBoolean("is.outdoor.training");
        }
        final Program program = activity.getSelectedProgram();
        mIsProgrammedTraining = (program != null);
        final WatchViewStub view = (WatchViewStub) inflater.inflate(R.layout.training_fragment_stub, null);
        // Lookups wait until the stub has picked its layout. The buttons and header belong to the
        // activity layout, so they are found through the activity rather than this view.
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {

                mConnectionIcon = (ImageView) view.findViewById(R.id.unpaired_training_icon);
                if (ApplicationData.hasPeerConnected()) {
                    mConnectionIcon.setVisibility(View.GONE);
                } else {
                    mConnectionIcon.setVisibility(View.VISIBLE);
                }
                mTrainingInfoHolder = view.findViewById(R.id.training_info_holder);
                mHeaderImage = (ImageView) activity.findViewById(R.id.workout_header);
                mInformationData = (TextView) view.findViewById(R.id.training_information_data);
                mProgramInformationData = (TextView) view.findViewById(R.id.program_info_text);
                mPlayPauseButton = (CircularButton) activity.findViewById(R.id.play_pause_button);
                mPlayPauseButton.setVisibility(View.VISIBLE);
                mStopButton = (CircularButton) activity.findViewById(R.id.stop_button);
                mStopButton.setVisibility(View.VISIBLE);

                mCheckPointButton = (CircularButton) activity.findViewById(R.id.checkpoint_button);
                mInfoIcon = (ImageView) view.findViewById(R.id.training_info_icon);

                // In extension mode this overrides the VISIBLE set just above and hides play/pause
                // and stop.
                if (!mIsTrainingExtension) {
                    mPlayPauseButton.setVisibility(View.VISIBLE);
                    mStopButton.setVisibility(View.VISIBLE);
                } else {
                    mPlayPauseButton.setVisibility(View.GONE);
                    mStopButton.setVisibility(View.GONE);
                }

                // Free training shows checkpoint unless it is an extension. Programmed training
                // instead shows the current section's target distance.
                if (!mIsProgrammedTraining) {
                    if (!mIsTrainingExtension) {
                        mCheckPointButton.setVisibility(View.VISIBLE);
                    } else {
                        mCheckPointButton.setVisibility(View.GONE);
                    }
                } else if (program != null) {
                    updateCurrentSectionTarget(program.getCurrentSection());
                }

                TrainingInformation data = activity.getCurrentTrainingInformation();

                // With no data yet, the null strings get zero values and a forced draw, so the
                // page never starts blank.
                if (data != null) {
                    updateTrainingData(data);
                } else {
                    initializeTrainingInfo();
                    setFragmentInformation(true);
                }

                // mServiceStatus is still the default 0 here unless updateTrainingData ran; 0
                // shows play and disables stop and checkpoint.
                updateButtonsState(mServiceStatus);
                updateHeaderImage();
                // The returned section is not used here.
                activity.getCurrentTrainingSection();
            }
        });

        // A tap reveals the controls and announces this with OnUpdateButtonEvent(true). In ambient
        // mode no hide is scheduled, so the buttons stay.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showButton(mPlayPauseButton);
                showButton(mStopButton);
                if (!mIsProgrammedTraining) {
                    showButton(mCheckPointButton);
                }
                EventBus.getDefault().post(new OnUpdateButtonEvent(true));

                // Cancelling the pending hide first makes repeated taps restart the three-second
                // window instead of stacking runnables.
                mHandler.removeCallbacks(mAnimatorRunnable);
                if (!mIsInAmbient) {
                    mHandler.postDelayed(mAnimatorRunnable, HANDLER_DURATION);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerLocalReceiver();
        // Reapplies the ambient or interactive look on every start, because the flag may have been
        // captured in onCreateView before the views existed.
        if (mIsInAmbient) {
            onEnterAmbient();
        } else {
            onExitAmbient();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onStart; a failure is only logged.
        unregisterLocalReceiver();
    }

    /**
     * Black in ambient mode. Otherwise one of four drawables chosen by programmed versus free and
     * outdoor versus indoor, for example programmed outdoor gives bg_tr_outdoor_goal.
     */
    private void updateHeaderImage() {
        if (mHeaderImage != null && isAdded()) {
            if (mIsInAmbient) {
                mHeaderImage.setBackgroundColor(Color.BLACK);
            } else if (mIsProgrammedTraining) {
                if (mIsOutdoorTraining) {
                    mHeaderImage.setBackgroundResource(R.drawable.bg_tr_outdoor_goal);
                } else {
                    mHeaderImage.setBackgroundResource(R.drawable.bg_tr_indoor_goal);
                }
            } else {
                if (mIsOutdoorTraining) {
                    mHeaderImage.setBackgroundResource(R.drawable.bg_tr_outdoor);
                } else {
                    mHeaderImage.setBackgroundResource(R.drawable.bg_tr_indoor);
                }
            }
        }
    }

    /**
     * Fills only strings that are still null, so values already received survive a view
     * recreation.
     */
    private void initializeTrainingInfo() {
        if (mSpeed == null) {
            mSpeed = NumberFormat.getNumberInstance().format(0.0) + EMPTY_SPACE + getString(R.string.WM_UNIT_SHORT_KILOMETERS_PER_HOUR);
        }
        if (mTime == null) {
            mTime = DateTimeUtils.getWalkingTimeStamp(0l);
        }
        if (mDistance == null) {
            mDistance = CalculateData.getFormattedDistance(INITIAL_UNITS_VALUE, false, Locale.getDefault());
        }
        if (mCalories == null) {
            mCalories = CalculateData.getCaloriesBurnedString(INITIAL_UNITS_VALUE, Locale.getDefault(), false);
        }
    }

    /**
     * forceUpdate bypasses the ambient throttle in updateUI. Nothing is drawn while the fragment
     * is detached.
     */
    private void setFragmentInformation(boolean forceUpdate) {
        if (isAdded()) {
            switch (mPage) {
                case 0:
                    updateUI(R.drawable.ic_training_time, R.color.training_time_color, mTime, forceUpdate);
                    break;
                case 1:
                    updateUI(R.drawable.ic_training_speed, R.color.training_speed_color, mSpeed, forceUpdate);
                    break;
                case 2:
                    updateUI(R.drawable.ic_training_distance, R.color.training_distance_color, mDistance, forceUpdate);
                    break;
                case 3:
                    updateUI(R.drawable.ic_training_calories, R.color.training_calories_color, mCalories, forceUpdate);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty information is shown as a formatted 0. Ambient mode uses white text without
     * anti-aliasing. Every draw restamps mLastUpdateTimeDuringAmbient: after a draw at 100000 ms
     * in ambient, an update at 105000 is skipped (5000 < 10000) and one at 110000 is drawn.
     */
    private void updateUI(@DrawableRes int iconRes, @ColorRes int colorRes, String information, boolean forceUpdate) {
        if (mInformationData != null && isAdded()) {
            if (canUpdateDuringAmbientMode() || forceUpdate) {
                if (!TextUtils.isEmpty(information)) {
                    mInformationData.setText(information);
                } else {
                    mInformationData.setText(NumberFormat.getNumberInstance().format(0.0));
                }
                mInformationData.getPaint().setAntiAlias(!mIsInAmbient);
                mInformationData.setTextColor(mIsInAmbient ? Color.WHITE : getResources().getColor(colorRes));

                mLastUpdateTimeDuringAmbient = SystemClock.elapsedRealtime();
                mInfoIcon.setImageResource(iconRes);
            }
        }
    }

    private void showButton(CircularButton button) {
        if (button != null && isAdded()) {
            button.animate().alpha(1.0f).setDuration(BUTTON_FADE_DURATION);
            button.setClickable(true);
        }
    }

    private void hideButton(CircularButton button) {
        if (button != null && isAdded()) {
            button.animate().alpha(0.0f).setDuration(BUTTON_FADE_DURATION);
            button.setClickable(false);
        }
    }

    /**
     * true fades the info icon in to alpha 1, and false fades it out to 0.
     */
    public void toggleInfoIcon(boolean visibility) {

        if (mInfoIcon != null) {
            float value = 0.0f;
            if (visibility) {
                value = 1.0f;
            }
            mInfoIcon.animate().alpha(value);
        }
    }

    /**
     * Page and outdoor flag travel in the arguments bundle so that onCreateView can read them back
     * after the fragment is recreated.
     */
    public static TrainingFragment getNewInstance(final int page, final boolean isOutdoorTraining) {
        final TrainingFragment fragment = new TrainingFragment();
        final Bundle args = new Bundle();
        args.putInt("indoor.training.page", page);
        args.putBoolean("is.outdoor.training", isOutdoorTraining);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null trainingInfo keeps the cached strings but still attempts a throttled redraw and a
     * button refresh. The calories text is used as given, without formatting.
     */
    public void updateTrainingData(TrainingInformation trainingInfo) {
        if (trainingInfo != null) {
            mSpeed = CalculateData.getFormattedSpeed(trainingInfo.getCurrentSpeed(), Locale.getDefault(), false);
            mTime = DateTimeUtils.getWalkingTimeStamp(trainingInfo.getWalkingTime());
            mDistance = CalculateData.getFormattedDistance(trainingInfo.getDistance(), false, Locale.getDefault());
            mCalories = trainingInfo.getBurnedCalories();
            mServiceStatus = trainingInfo.getStatus();
            mIsOutdoorTraining = trainingInfo.isOutdoorTraining();
        }

        // The header is refreshed here because the update can change mIsOutdoorTraining.
        if (canUpdateDuringAmbientMode()) {
            setFragmentInformation(false);
            updateHeaderImage();
        }
        // In extension mode the buttons are hidden, so their state is left alone.
        if (!mIsTrainingExtension) {
            updateButtonsState(mServiceStatus);
        }
    }

    /**
     * Play/pause shows pause only for status 1. In ambient mode every button goes transparent and
     * disabled, whatever the status.
     */
    public void updateButtonsState(int status) {
        if (isAdded()) {
            final int buttonsDefaultColor = getResources().getColor(R.color.training_buttons_color);
            if (mPlayPauseButton != null) {
                if (status != 1) {
                    mPlayPauseButton.setImageResource(R.drawable.bt_play);
                } else {
                    mPlayPauseButton.setImageResource(R.drawable.bt_pause);
                }
                mPlayPauseButton.setColor(mIsInAmbient ? Color.TRANSPARENT : buttonsDefaultColor);
                mPlayPauseButton.setEnabled(!mIsInAmbient);
            }
            if (mStopButton != null) {
                if (mIsInAmbient) {
                    mStopButton.setColor(Color.TRANSPARENT);
                    mStopButton.setEnabled(false);
                } else if (status == 0 || status == 3) {
                    mStopButton.setColor(Color.GRAY);
                    mStopButton.setEnabled(false);
                } else {
                    mStopButton.setColor(buttonsDefaultColor);
                    mStopButton.setEnabled(true);
                }
            }
            if (mCheckPointButton != null) {
                if (mIsInAmbient) {
                    mCheckPointButton.setColor(Color.TRANSPARENT);
                    mCheckPointButton.setEnabled(false);
                } else if (status != 1) {
                    mCheckPointButton.setColor(Color.GRAY);
                    mCheckPointButton.setEnabled(false);
                } else {
                    mCheckPointButton.setColor(buttonsDefaultColor);
                    mCheckPointButton.setEnabled(true);
                }
                mCheckPointButton.invalidate();
            }
        }
    }

    /**
     * Shows the section's target distance. It does nothing before inflation or for a null section.
     */
    public void updateCurrentSectionTarget(ProgramSection section) {
        if (mProgramInformationData != null && section != null) {
            mProgramInformationData.setText(CalculateData.getFormattedDistance(section.getTargetDistance(), false, Locale.getDefault()));
            mProgramInformationData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * mTime is rewritten only once it has been set. The redraw goes through the ambient throttle,
     * so in ambient mode most ticks are not drawn.
     */
    public void updateTrainingTimeView(long time) {
        if (mTime != null) {
            mTime = DateTimeUtils.getWalkingTimeStamp(time);
        }
        setFragmentInformation(false);
    }

    private void updateTrainingInfoHolder() {
        if (mTrainingInfoHolder != null) {
            if (mIsInAmbient) {
                mTrainingInfoHolder.setBackgroundColor(Color.BLACK);
            } else {
                mTrainingInfoHolder.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Does nothing unless the fragment is visible. Otherwise it restores the zero values, shows
     * the status-0 buttons and forces a draw; mServiceStatus itself is not changed.
     */
    public void resetUI() {
        if (isVisible()) {
            mSpeed = NumberFormat.getNumberInstance().format(0.0) + EMPTY_SPACE + getString(R.string.WM_UNIT_SHORT_KILOMETERS_PER_HOUR);
            mTime = DateTimeUtils.getWalkingTimeStamp(0l);
            mDistance = CalculateData.getFormattedDistance(INITIAL_UNITS_VALUE, false, Locale.getDefault());
            mCalories = CalculateData.getCaloriesBurnedString(INITIAL_UNITS_VALUE, Locale.getDefault(), false);
            updateButtonsState(0);
            setFragmentInformation(true);
        }
    }

    /**
     * An extension is a session where a peer is connected, the stored extension flag is true and
     * the service has no training running.
     */
    private boolean isTrainingExtension() {
        return ApplicationData.hasPeerConnected()
                && SharedPreferencesHelper.getBoolean("extension_training_status", false)
                && !BaseTrainingService.isTrainingRunning();
    }

    /**
     * Cancels the auto-hide, rereads the status from the activity and forces a redraw in ambient
     * colours. Stop and the info icon become invisible, while play/pause and checkpoint stay
     * opaque but disabled.
     */
    @Override
    public void onEnterAmbient() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimatorRunnable);
        }
        // Set before the redraw calls so they pick ambient colours and the disabled button state.
        mIsInAmbient = true;
        final TrainingActivity activity = (TrainingActivity) getActivity();
        if (activity != null) {
            TrainingInformation trInfo = activity.getCurrentTrainingInformation();
            if (trInfo != null) {
                mServiceStatus = trInfo.getStatus();
            }
        }
        updateButtonsState(mServiceStatus);
        updateHeaderImage();
        setFragmentInformation(true);

        if (mCheckPointButton != null) {
            mCheckPointButton.setAlpha(1.0f);
        }
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setAlpha(1.0f);
        }
        if (mStopButton != null) {
            mStopButton.setAlpha(0.0f);
        }
        if (mInfoIcon != null) {
            mInfoIcon.setAlpha(0.0f);
        }

        updateTrainingInfoHolder();
    }

    /**
     * Restores the interactive look and shows the info icon only in extension mode. It then
     * schedules the hide, so the buttons fade three seconds after waking.
     */
    @Override
    public void onExitAmbient() {
        mIsInAmbient = false;
        final TrainingActivity activity = (TrainingActivity) getActivity();
        if (activity != null) {
            TrainingInformation trInfo = activity.getCurrentTrainingInformation();
            if (trInfo != null) {
                mServiceStatus = trInfo.getStatus();
            }
        }
        updateButtonsState(mServiceStatus);
        updateHeaderImage();
        setFragmentInformation(true);

        if (mCheckPointButton != null) {
            mCheckPointButton.setAlpha(1.0f);
        }
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setAlpha(1.0f);
        }
        if (mStopButton != null) {
            mStopButton.setAlpha(1.0f);
        }
        if (mInfoIcon != null) {
            if (mIsTrainingExtension) {
                mInfoIcon.setAlpha(1.0f);
            } else {
                mInfoIcon.setAlpha(0.0f);
            }
        }

        updateTrainingInfoHolder();
        if (mHandler != null) {
            mHandler.postDelayed(mAnimatorRunnable, HANDLER_DURATION);
        }
    }

    /**
     * Periodic ambient tick. It forces the metric redraw regardless of the throttle, then
     * refreshes the status and buttons from the activity.
     */
    @Override
    public void onUpdateAmbient() {
        setFragmentInformation(true);
        updateHeaderImage();
        final TrainingActivity activity = (TrainingActivity) getActivity();
        if (activity != null) {
            TrainingInformation trInfo = activity.getCurrentTrainingInformation();
            if (trInfo != null) {
                mServiceStatus = trInfo.getStatus();
            }
        }
        updateButtonsState(mServiceStatus);
    }

    /**
     * Always true when interactive. In ambient mode it is true only once ten seconds have passed
     * since the last draw.
     */
    private boolean canUpdateDuringAmbientMode() {
        return !mIsInAmbient || (SystemClock.elapsedRealtime()
                - mLastUpdateTimeDuringAmbient >= TIME_BETWEEN_UPDATES_ON_AMBIENT_MODE);
    }

    /**
     * Registered with the application context, so it does not depend on the activity. A
     * registration failure is logged instead of crashing.
     */
    private void registerLocalReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("on.peer.disconnected");
            filter.addAction("on.peer.connected");
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).registerReceiver(mBroadcastReceiver, filter);
        } catch (IllegalArgumentException exception) {
            Log.d(TrainingFragment.class.getSimpleName(), "Exception when trying to register receiver:", exception);
        }
    }

    private void unregisterLocalReceiver() {
        try {
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(TrainingFragment.class.getSimpleName(), "Exception when trying to unregister the receiver:", exception);
        }
    }
}
