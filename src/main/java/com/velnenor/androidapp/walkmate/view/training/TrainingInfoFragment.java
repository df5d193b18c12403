/*
 * Shows the live numbers of a walking training (time, distance, speed, calories and, for a
 * programmed training, a goal panel with a progress bar) and turns taps on the activity's bottom
 * bar buttons into local broadcasts. The arguments read in onCreate decide whether the goal panel
 * exists at all. onCreateView then builds and wires the views. onViewCreated finds the
 * TrainingFragment by tag, gives it the measured content height and registers this fragment as its
 * TrainingInterface delegate. That delegate then pushes values through updateDataTiles,
 * updateTimeTile and updateControlButtonsAccordingToState, which keep the latest values in fields
 * and post the view changes. mTime is shared: updateTimeTile writes it, and both update methods
 * redraw the time tile from it.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.components.CustomProgressBar;
import com.velnenor.androidapp.walkmate.view.components.TrainingBar;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.util.Locale;

/**
 * Contains the {@link com.velnenor.androidapp.walkmate.view.components.BigDataTile} views and other
 * information about the training.
 */
public class TrainingInfoFragment extends Fragment implements TrainingInterface, OnBackPressedListener {

    private BigDataTile mTimeTile;

    private BigDataTile mGoalTile;

    private BigDataTile mDistanceTile;

    private BigDataTile mSpeedTile;

    private BigDataTile mCaloriesTile;

    /**
     * Last distance passed to updateDataTiles; the calories string is derived from it.
     */
    private float mDistance;

    private float mSpeed;

    /**
     * Calories text computed from mDistance in updateDataTiles and read later inside the posted
     * runnable.
     */
    private String mCalories;

    /**
     * Elapsed training time in milliseconds, written only by updateTimeTile; the posted runnables
     * read it when they run, so they always show the newest value rather than the one current at
     * posting time.
     */
    private long mTime;

    private RelativeLayout mContentInfoTraining;

    private CustomProgressBar mGoalProgressbar;

    private RelativeLayout mGoalPanel;

    private View mDivider;

    /**
     * Parent training screen looked up in the activity's framework fragment manager; it stays null
     * when no fragment with that tag exists, and onResume then skips the refresh.
     */
    private TrainingFragment trainingFragment;

    /**
     * Handler for the thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Must be set before initializeViews runs, because mGoalTile and mGoalText are only looked up
     * when it is true; otherwise both stay null.
     */
    private boolean mShowGoalPanel = false;

    // Constants
    private static final String DIALOG_QUERY_TO_SAVE = "query_to_save_dialog";

    /**
     * Tags of dialogs in the activity's framework fragment manager; all four are dismissed when
     * the control state becomes 1.
     */
    private static final String DIALOG_SET_NAME = "set_name_dialog";

    public static final String DIALOG_DISCARD_TRAINING = "discard_training_dialog";

    private static final String DIALOG_TAG_SAVING_TRAINING = "save_training_dialog";

    private Button mButtonViewMore;

    private TrainingBar mTrainingBar;

    private TextView mGoalText;

    public static final String EXTRA_INDEX_TRAINING_PROGRAM = "index_training_program";

    /**
     * One argument key fills both mShowGoalPanel and mIsProgrammed, so a programmed training
     * always gets the goal panel.
     */
    public static final String EXTRA_HAS_PROGRAM = "has_program";

    private ImageButton mTrainingStartButton;

    private ImageButton mTrainingPauseButton;

    private ImageButton mTrainingLapButton;

    private ImageButton mTrainingStopButton;

    /**
     * Last whole percentage pushed to the progress bar by updateTimeTile, used to redraw the bar
     * only once progress has risen by at least one point.
     */
    private int mCurrentProgress;

    /**
     * elapsedRealtime of the last accepted stop click; it starts at 0, so the first stop click
     * passes the one second check.
     */
    private long mClickTime = 0;

    /**
     * A programmed training gets the reduced bottom bar: setupTrainingBar passes its negation to
     * setCompleteBar.
     */
    private boolean mIsProgrammed = false;

    /**
     * True while the pause button shows the play icon, as set by setStartIcon and cleared by
     * setPauseIcon.
     */
    private boolean mChangeIcon = false;

    private Program mTrainingProgram;

    /**
     * Comes from the arguments in onCreate and is overwritten by setInformationTrainingProgram; it
     * is passed on to the goals fragment.
     */
    private int mIndexTrainingProgram;

    /**
     * Control Button Click Listener. Sends a local broadcast with an action in order to process the
     * Click event
     */
    private View.OnClickListener mControlButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each button maps to an action string that a local receiver handles; the start and
            // pause buttons send the same action.
            Intent buttonIntent = new Intent();
            if (v == mTrainingStartButton) {
                buttonIntent.setAction("start_button_click");
            } else if (v == mTrainingStopButton) {
                // Ignore repeated clicks within one second
                if (SystemClock.elapsedRealtime() - mClickTime < 1000) {
                    // Example: an accepted click at 5000 ms followed by one at 5600 ms gives 600 <
                    // 1000, so the second is dropped and mClickTime stays 5000; a click at 6100 ms
                    // is accepted.
                    return;
                }
                mClickTime = SystemClock.elapsedRealtime();
                buttonIntent.setAction("stop_button_click");
            } else if (v == mTrainingPauseButton) {
                buttonIntent.setAction("start_button_click");
            } else if (v == mTrainingLapButton) {
                buttonIntent.setAction("goal_button_click");
            } else if (v == mButtonViewMore) {
                addTrainingGoalsFragment();
            }
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(buttonIntent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both flags keep false and the index keeps 0; Bundle.getInt also
        // returns 0 when the key is absent.
        if (getArguments() != null) {
            mShowGoalPanel = getArguments().getBoolean(EXTRA_HAS_PROGRAM);
            mIsProgrammed = getArguments().getBoolean(EXTRA_HAS_PROGRAM);
            mIndexTrainingProgram = getArguments().getInt(EXTRA_INDEX_TRAINING_PROGRAM);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // initializeViews runs here rather than later because the tiles must exist before the
        // delegate can call the update methods.
        View root = inflater.inflate(R.layout.layout_training_content, null);
        initializeViews(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        trainingFragment = (TrainingFragment) getActivity().getFragmentManager().findFragmentByTag(
                TrainingFragment.class.getSimpleName());
        try {
            int heightDeviceScreen;
            if (trainingFragment != null && view != null) {
                // Measuring with 0, 0 (MeasureSpec UNSPECIFIED in both directions) gives the
                // content's natural height, which the parent uses to size its container.
                view.measure(0, 0);
                heightDeviceScreen = view.getMeasuredHeight();
                trainingFragment.setContentHeight(heightDeviceScreen);
                // From here on, the parent drives this fragment through the TrainingInterface
                // methods.
                trainingFragment.setTrainingDelegate(this);
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mShowGoalPanel) {
            // Posting to the goal text defers the work until the view is attached, and
            // mTrainingProgram is read only then. A program set through
            // setInformationTrainingProgram before the runnable runs is therefore still shown.
            mGoalText.post(new Runnable() {
                @Override
                public void run() {
                    // With no program or no sections, the empty string clears the goal text.
                    String userGoal = "";
                    if (mTrainingProgram != null
                            && mTrainingProgram.hasSections()) {
                        String formattedStringGoal;
                        if (MarketHelper.isRightToLeftLanguage()) {
                            // The shown section number is one-based: current section index 2
                            // appears as "3".
                            formattedStringGoal = String.valueOf(String
                            .valueOf(mTrainingProgram.getCurrentSectionIndex() + 1));
                        } else {
                            formattedStringGoal = String.valueOf(mTrainingProgram
                                    .getCurrentSectionIndex() + 1);
                        }
                        String formattedStringGoalValue;
                        int type = mTrainingProgram.getCurrentSectionType();
                        ProgramSection section = mTrainingProgram.getCurrentSection();
                        // Type 0 is a distance goal, otherwise a time goal
                        if (type == 0) {
                            formattedStringGoalValue = CalculateData.getFormattedDistance(section
                                    .getTargetDistance(), false, false);
                        } else {
                            formattedStringGoalValue = DateTimeUtils.getWalkingTimeStamp(section
                                    .getTargetTime());
                        }
                        // Builds e.g. the goal label, a space, "3", the concatenation string and
                        // the formatted distance or time.
                        userGoal = (getResources().getString(R.string.WM_LABEL_GOAL) + " "
                                + formattedStringGoal
                                + getResources().getString(R.string.WM_GOAL_CONCATENATION)
                                + formattedStringGoalValue);
                    }

                    mGoalText.setText(userGoal);

                }
            });
        }
    }

    private void initializeViews(View root) {
        if (root != null) {
            // Colors are read from the application context's resources, not this fragment's.
            Resources res = ApplicationData.getAppContext().getResources();
            mContentInfoTraining = (RelativeLayout) root.findViewById(R.id.training_content);
            mGoalProgressbar = (CustomProgressBar)root.findViewById(R.id.progressBar);
            mGoalProgressbar.setTypeColorCustomProgress(1);

            // Setting up tiles
            mDistanceTile = (BigDataTile) root.findViewById(R.id.distance_tile);
            mDistanceTile.setTitle(R.string.WM_TILE_BIG_DISTANCE);
            mDistanceTile.setBackgroundColor(res.getColor(R.color.color_circle_distance));
            mSpeedTile = (BigDataTile) root.findViewById(R.id.speed_tile);
            mSpeedTile.setTitle(R.string.WM_TILE_BIG_SPEED);
            mSpeedTile.setBackgroundColor(res.getColor(R.color.color_circle_speed));
            mCaloriesTile = (BigDataTile) root.findViewById(R.id.calories_tile);
            mCaloriesTile.setTitle(R.string.WM_TILE_HISTORY_CALORIES);
            mCaloriesTile.setBackgroundColor(res.getColor(R.color.color_circle_calories));
            mTimeTile = (BigDataTile) root.findViewById(R.id.time_tile);
            mTimeTile.setBackgroundColor(res.getColor(R.color.color_circle_time));

            // Setting up bottom training bar
            mTrainingBar = (TrainingBar) getActivity().findViewById(R.id.training_bar);
            mTrainingStartButton = (ImageButton) getActivity().findViewById(R.id.training_start);
            mTrainingStopButton = (ImageButton) getActivity().findViewById(R.id.training_stop);
            mTrainingLapButton = (ImageButton) getActivity().findViewById(R.id.training_lap);
            mTrainingPauseButton = (ImageButton) getActivity().findViewById(R.id.training_pause);

            mButtonViewMore = (Button) root.findViewById(R.id.btn_viewmore);
            mTimeTile.setTitle(R.string.WM_TILE_BIG_TIME);

            // Setting up the goal panel
            mGoalPanel = (RelativeLayout) root.findViewById(R.id.goals);
            mDivider = root.findViewById(R.id.divider);
            // When the panel is hidden, mGoalTile and mGoalText are not looked up, so later code
            // must null-check mGoalText.
            if (mShowGoalPanel) {
                mGoalPanel.setVisibility(View.VISIBLE);
                mDivider.setVisibility(View.VISIBLE);
                mGoalTile = (BigDataTile) root.findViewById(R.id.goal_tile);
                mGoalText = (TextView) root.findViewById(R.id.goalText);
                mGoalTile.setTitle(R.string.WM_LABEL_GOAL);
                mGoalTile.setBackgroundColor(res.getColor(R.color.color_circle_daily_goal));
                mGoalTile.setValue("");
            } else {
                mGoalPanel.setVisibility(View.GONE);
                mDivider.setVisibility(View.GONE);
            }

            // Only the time tile shows a stored value; distance, speed and calories start at
            // formatted zero.
            mTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(mTime));
            mSpeedTile.setValue(CalculateData.getFormattedSpeed(0.0f));
            mCaloriesTile.setValue(CalculateData.getFormattedCalories(0.0f, false));
            mDistanceTile.setValue(CalculateData.getFormattedDistance(0, false, false));

            // Listeners are attached only when the activity has a training bar; the button
            // references themselves are not null-checked.
            if (mTrainingBar != null) {
                mTrainingStartButton.setOnClickListener(mControlButtonClickListener);
                mTrainingStopButton.setOnClickListener(mControlButtonClickListener);
                mTrainingLapButton.setOnClickListener(mControlButtonClickListener);
                mTrainingPauseButton.setOnClickListener(mControlButtonClickListener);
                mButtonViewMore.setOnClickListener(mControlButtonClickListener);
            }

            setupTrainingBar();
        }
    }

    /**
     * <p>
     * Adds a training goal information fragment to the main view of the application.
     * </p>
     */
    private void addTrainingGoalsFragment() {

        // The program goes in as a Serializable, and its index goes in under the same key string
        // as EXTRA_INDEX_TRAINING_PROGRAM.
        TrainingGoalsFragment mFragToAttach = new TrainingGoalsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("training_program", mTrainingProgram);
        bundle.putInt("index_training_program", mIndexTrainingProgram);
        mFragToAttach.setArguments(bundle);

        // The preference flag is set before the transaction is committed.
        ApplicationData.getPreferences().setControlGoalsFragment(true);
        // commitAllowingStateLoss does not throw when the activity state has already been saved,
        // but then the added fragment may not be restored.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.content, mFragToAttach, TrainingGoalsFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Set Pause Icon in Bottom Bar Buttons
     */
    private void setPauseIcon() {
        mChangeIcon = false;
        // State 1 look: a pause icon and an enabled lap button.
        mTrainingPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
        mTrainingLapButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkpoint));
        mTrainingLapButton.setEnabled(true);
    }

    /**
     * Set Start Icon in Bottom Bar Buttons
     */
    private void setStartIcon() {
        mChangeIcon = true;
        // State 2 look: a play icon and a disabled lap button.
        mTrainingPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_small));
        mTrainingLapButton.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_checkpoint_disabled));
        mTrainingLapButton.setEnabled(false);
    }

    @Override
    public void updateDataTiles(float distance, float speed, float progress, final String currentGoal) {
        // When the fragment is not visible, the call is dropped entirely, including the field
        // updates, so the tiles catch up only on the next call.
        if (isVisible()) {
            mDistance = distance;
            mSpeed = speed;

            // Calories are derived from distance alone, not from speed or time.
            mCalories = CalculateData.getCaloriesBurnedString(mDistance, Locale.getDefault(), false, false);
            final String distanceString = CalculateData.getFormattedDistance(mDistance, false, false);
            final String speedString = CalculateData.getFormattedSpeed(mSpeed);

            // Set the progressbar at the speciffied percentage
            if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.PROGRAMMED) {
                // Only programmed trainings move the bar here, and it is set on the calling thread
                // rather than posted. The absolute value turns e.g. -40 into 40.
                if (mGoalProgressbar != null) {
                    //To avoid negative values
                    mGoalProgressbar.setProgress(Math.abs(progress));
                }
            }
            // The strings are formatted before posting, while mCalories and mTime are read when
            // the runnable runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDistanceTile.setValue(distanceString);
                    mSpeedTile.setValue(speedString);
                    mCaloriesTile.setValue(mCalories);
                    mTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(mTime));
                    // currentGoal must not be null; an empty string leaves the goal text
                    // unchanged.
                    if (mGoalText != null && !currentGoal.equals(""))
                    mGoalText.setText(currentGoal);
                }
            });
        }
    }

    @Override
    public void updateTimeTile(long milleseconds, float progress) {

        // Stored before posting so the runnable below shows the newest time.
        mTime = milleseconds;

        //To avoid update the progress bar for every second. Only when incrementing 1%
        if (progress != 0) {
            final int result = (int) progress;
            // Example: with mCurrentProgress 12, progress 12.7 gives 0.7 and is skipped; 13.2
            // gives 1.2, so 13 is posted and stored.
            if ((progress - mCurrentProgress) >= 1) {
                mGoalProgressbar.post(new Runnable() {
                    @Override
                    public void run() {
                        mGoalProgressbar.setProgress(Math.abs(result));
                    }
                });
                mCurrentProgress = result;
            }
        }

        mTimeTile.post(new Runnable() {

            @Override
            public void run() {
                // Converting mTime to hh:mm:ss format
                String time = DateTimeUtils.getWalkingTimeStamp(mTime);
                mTimeTile.setValue(time);
            }
        });

    }

    @Override
    public void updateControlButtonsAccordingToState(int status) {
        // Calls arriving before the fragment is added are ignored.
        if (isAdded()) {
            if (status == 1) {
                // Prevent showing of two dialogs.
                UIUtils.dismissIfAdded(DIALOG_QUERY_TO_SAVE, getActivity().getFragmentManager());
                UIUtils.dismissIfAdded(DIALOG_SET_NAME, getActivity().getFragmentManager());
                UIUtils.dismissIfAdded(DIALOG_TAG_SAVING_TRAINING, getActivity()
                        .getFragmentManager());
                UIUtils.dismissIfAdded(DIALOG_DISCARD_TRAINING, getActivity().getFragmentManager());
            }

            switch (status) {

                // Status 0 resets the tiles to zero; this goes through updateDataTiles, which only
                // acts while the fragment is visible.
                case 0:
                    // The value used for the distance tile.
                    updateDataTiles(0.0f, 0.0f, 0.0f, "");
                    // The value used for the time tile.
                    updateTimeTile(0, 0);
                    break;

                case 1:
                    setPauseIcon();
                    break;

                case 2:
                    setStartIcon();
                    break;

                default:
                    Logger.LOGW(getClass().getName(), "Invalid Switch Status");
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the data tiles.
        if (trainingFragment != null)
            trainingFragment.updateDataTiles();
    }

    @Override
    public void showSectionButton(boolean value) {

        if (isAdded()) {
            // This only stores the flag; views already built are not changed, so it affects only
            // code that reads the flag later.
            mShowGoalPanel = value;
        }
    }

    @Override
    public void obscureContentInfo(boolean obscure, boolean animate) {
        // An obscured screen is drawn at 60% opacity; the animated change takes 200 ms.
        float alpha = obscure ? 0.6f : 1.0f;

        if (animate) {
            mContentInfoTraining.animate().alpha(alpha).setDuration(200);
        } else {
            mContentInfoTraining.setAlpha(alpha);
        }

        if (mTrainingBar != null) {
            mTrainingBar.obscureBottomBackground(obscure, animate);
        }
    }

    @Override
    public void setInformationTrainingProgram(Program program, int indexTraining) {
        // The goal text runnable and addTrainingGoalsFragment read these fields when they run, not
        // when they are set.
        mTrainingProgram = program;
        mIndexTrainingProgram = indexTraining;
    }

    /**
     * Sets up the bottom bar according to type of training.
     */
    private void setupTrainingBar() {
        if (mTrainingBar != null) {
            // When the training service is already running, the bar is put straight into state 1
            // so it matches the ongoing training.
            mTrainingBar.setCompleteBar(!mIsProgrammed);
            if (BaseTrainingService.isTrainingRunning()) {
                mTrainingBar.setTrainingBarState(1);
            }
        }
    }

    @Override
    public android.app.Fragment onBackPressed()
    {
        //Empty Callback
        return null;
    }

    /**
     * <p>
     * If this fragment is attached to a parent, removes itself and cleans the reference from the
     * parent.
     * </p>
     */
    @Override
    public void onDetach() {
        // removes the fragment of the screen and clean up the
        // parent fragment.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
