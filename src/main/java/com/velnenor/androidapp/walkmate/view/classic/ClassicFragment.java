/*
 * Shows the classic step-counter screen: today's steps against a daily goal, a circular progress
 * ring, tiles for time, distance, CO2 and calories, and a switch that starts or stops
 * PedometerService. loadDayData reads today's goal and totals on a background thread, then
 * refreshes the views, the home-screen widgets and the share menu item. It runs again when the day
 * key changes (checked on every time-tick broadcast and on resume) or when preferences have
 * changed. While the counter runs, the fragment binds to the service and gets live step updates
 * through a PedometerListener that feeds updateSteps; switching off, pausing or detaching unbinds.
 * The fields mStepsToday, mDailyGoal, mDistance and mWalkingTime are shared by the loader, the
 * listener and the goal dialog, and the view-updating methods need initializeViews to have run
 * first.
 */
package com.velnenor.androidapp.walkmate.view.classic;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.PedometerListener;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.MathUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.components.CircularProgress;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.PersonalGoalDialog;
import com.velnenor.androidapp.walkmate.view.help.setupguide.SetupGuideBasicFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.settings.alarm.AlarmSettingsFragment;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;
import com.velnenor.androidapp.walkmate.view.walkhistory.BaseWalkHistoryFragment;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This Fragment implement view for classic mode
 * The user is notified when the goal is complete and he can change it tapping
 * in the edit button.
 *
 */
public class ClassicFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "ClassicFragment";

    // Option menu groups and item ids
    private static final int MENU_GROUP_SHARE = 150;
    private static final int MENU_GROUP_OPTIONS = 90;
    /**
     * These item ids are what onOptionsItemSelected and onPrepareOptionsMenu match on. MENU_SHARE
     * equalling MENU_GROUP_SHARE does not clash, because Menu.add takes the group id and the item
     * id as separate arguments.
     */
    private static final int MENU_SHARE = 150;
    private static final int MENU_ALARM = 350;
    private static final int MENU_HISTORY = 450;
    private static final int MENU_SETUP_GUIDE = 850;

    /**
     * View references stay null until onCreateView calls initializeViews, so no method that
     * touches them may run before that.
     */
    private SwitchCompat mStartStopSwitch = null;
    private TextView mTextStepsCount = null;
    private TextView mTextTileStepsCount = null;
    private TextView mTextTileDailyGoal = null;
    private Button mButtonDailyGoal;
    private BigDataTile mTimeTile;
    private BigDataTile mDistanceTile;
    private BigDataTile mCo2Tile;
    private BigDataTile mCaloriesTile;
    private ImageButton mGoalComplete = null;
    private CircularProgress mCircularProgress;
    private TextView mOnOffSwitch = null;
    /**
     * Today's totals. loadDayData's background step fills them first, and the pedometer listener
     * replaces them later; the goal test, the share toggle and the share arguments all read them.
     */
    private int mStepsToday = 0;
    private long mWalkingTime = 0;
    private float mDistance = 0;
    /**
     * Day key of the last load. checkTimeChange compares it with DateTimeUtils.getMillisToday() to
     * tell when a new day has started.
     */
    private long mMillisToday = 0L;
    /**
     * With the starting goal of 0, isGoalComplete is true for any step count, because 0 >= 0,
     * until loadDayData sets the real goal.
     */
    private int mDailyGoal = 0;
    /**
     * Share visibility last pushed to the menu; enableShare rebuilds the menu only when this value
     * flips.
     */
    private boolean mCanShare = false;

    /**
     * Only the most recent load task is kept, since each loadDayData call overwrites it, so
     * onDestroy and onDetach can cancel only that one.
     */
    private AsyncTask<Void,Void,Void> mLoadDayDataTask;
    /**
     * Built once on the first resume and reused by every later registerReceiver call.
     */
    private IntentFilter mIntentFilter;
    private SharedPreferencesHelper mPreferencesHelper;

    private PedometerService mPedometerService;
    /**
     * Written by doBind, doUnbind and both ServiceConnection callbacks; doUnbind unbinds only
     * while it is true.
     */
    private volatile boolean mIsBound = false;
    private static final String DIALOG_PERSONAL_GOAL = "personal_dialog";
    /**
     * Supplied by the host through setNegativeClickListener and passed to the dialog as it is,
     * which may be null if never set.
     */
    protected DialogInterface.OnClickListener mNegativeClickListener;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The retained instance keeps these fields across activity recreation, which is why
        // restoreListeners only reattaches listeners to a dialog that already exists.
        this.setRetainInstance(true);
        mPreferencesHelper = ApplicationData.getPreferences();

        setHasOptionsMenu(true);

        UIUtils.sendGoogleAnalyticsScreenData("Classic Mode");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu){
        super.onPrepareOptionsMenu(menu);
        // The share item exists only if onCreateOptionsMenu added it while the fragment was
        // attached, so the lookup is guarded.
        if (menu != null && menu.findItem(MENU_SHARE) != null) {
            // Visibility follows mStepsToday directly, so one step or more shows the share action.
            if (mStepsToday > 0) {
                menu.findItem(MENU_SHARE).setVisible(true);
            } else {
                menu.findItem(MENU_SHARE).setVisible(false);
            }
        }
    }

    /**
     * Calls invalidateOptionsMenu only when "has steps" differs from mCanShare. For example, the
     * first step after 0 turns it from false to true and triggers a single onPrepareOptionsMenu;
     * later steps leave it true and rebuild nothing. The else branch reassigns the same value.
     */
    private void enableShare(){
            if ((mStepsToday > 0) != mCanShare) {
                mCanShare = mStepsToday > 0;
                getActivity().invalidateOptionsMenu();
            } else {
                mCanShare = mStepsToday > 0;
            }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not resolved
        // against the container; views are bound immediately afterwards.
        View root = inflater.inflate(R.layout.layout_classic, null);

        initializeViews(root);
        return root;
    }

    /**
     * Show the dialog where the user can set his goal
     */
    private void showPersonalGoalDialog(){
        // The dialog is shown only when BasicDialogFragment.canAddDialog allows it for this tag,
        // the same tag restoreListeners later looks up.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_PERSONAL_GOAL)) {
            PersonalGoalDialog dialog = new PersonalGoalDialog();
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getPersonalGoalListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_CANCEL, mNegativeClickListener);
            dialog.show(getFragmentManager(), DIALOG_PERSONAL_GOAL);
        }
    }

    /**
     * Affects dialogs shown or restored after this call; a dialog that is already showing keeps
     * the listener it was given.
     */
    public void setNegativeClickListener(
            DialogInterface.OnClickListener negativeClickListener) {
        mNegativeClickListener = negativeClickListener;
    }

    /**
     * The dialog reports the chosen goal through the which argument, not a button index. The
     * listener stores the goal in the field and the preferences, then refreshes the label, ring,
     * step colour, badge and widgets. For example, a goal of 5000 with 3200 steps gives the ring
     * MathUtils.getPercentage(5000, 3200) and hides the badge, because 3200 < 5000.
     */
    private  DialogInterface.OnClickListener getPersonalGoalListener(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NumberFormat nf = NumberFormat.getIntegerInstance();
                mDailyGoal = which;
                mButtonDailyGoal.setText(nf.format(mDailyGoal));
                mPreferencesHelper.setDailyGoalValue(mDailyGoal);
                mCircularProgress.setValue(MathUtils.getPercentage(mDailyGoal, mStepsToday));
                // postInvalidate makes the ring redraw with the new value.
                mCircularProgress.postInvalidate();
                setColorFieldStepsCount();

                if (isGoalComplete()){
                    mGoalComplete.setVisibility(View.VISIBLE);
                }else{
                    mGoalComplete.setVisibility(View.GONE);
                }

                //Updating the Classic Widget that is show the information about the steps and the daily goal
                WidgetUtils.updateAllClassicWidgets(ApplicationData.getAppContext(), mStepsToday, mDailyGoal, mDistance);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only add the items while the fragment is attached to an activity
        if (isAdded()) {
            // The share item starts with the cached mCanShare visibility; onPrepareOptionsMenu
            // then sets it from the current step count.
            menu.add(MENU_GROUP_SHARE, MENU_SHARE, Menu.NONE, getString(R.string.WM_TOAST_SHARE_WALKING)).setVisible(mCanShare).setIcon(R.drawable.ic_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(MENU_GROUP_OPTIONS, MENU_ALARM, Menu.NONE, getString(R.string.WM_MENU_ALARM));
            menu.add(MENU_GROUP_OPTIONS, MENU_HISTORY, Menu.NONE, getString(R.string.WM_MENU_CLASSIC_HISTORY));
            menu.add(MENU_GROUP_OPTIONS, MENU_SETUP_GUIDE, Menu.NONE,getString(R.string.WM_MENU_SETUP_GUIDE));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The activity's fragment manager is used for every screen replacement below.
        FragmentManager fragMan = getActivity().getFragmentManager();
        switch (item.getItemId()) {
            case MENU_SHARE:
                SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
                // The smart-watch flag is reset to false before the are_you_there broadcast is
                // sent and the share screen opens.
                sharedPrefs.setSmartWatchConnected(false);
                getActivity().sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.are_you_there"));
                showShareDialog();
                ret = true;
                break;
            case MENU_HISTORY:
                BaseWalkHistoryFragment historyFragment = new BaseWalkHistoryFragment();
                // Navigation happens only when hosted by MainActivity; otherwise nothing changes,
                // but the item still counts as handled.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).replaceFragment(fragMan, historyFragment, true);
                }
                ret = true;
                break;
            case MENU_ALARM:
                AlarmSettingsFragment alarmFragment = new AlarmSettingsFragment();

                Bundle args = new Bundle();
                if (getActivity() instanceof MainActivity) {
                    // The alarm screen receives this fragment's class name under
                    // control_back_press; the throwaway instance exists only to read that name.
                    args.putString("control_back_press", new ClassicFragment().getClass().getName());
                    alarmFragment.setArguments(args);
                    ((MainActivity) getActivity()).replaceFragment(fragMan, alarmFragment, true);
                }
                ret = true;
                break;
            case MENU_SETUP_GUIDE:
                SetupGuideBasicFragment setupGuideFragment = new SetupGuideBasicFragment();
                Bundle bundle = new Bundle();
                // Lets the setup guide know it was opened from this menu.
                bundle.putBoolean("setup_guide_open_by_menu", true);
                setupGuideFragment.setArguments(bundle);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).replaceFragment(fragMan, setupGuideFragment, true);
                }
                ret = true;
                break;
            // Unknown ids return false, so other handlers may still process them.
            default:
                break;
        }
        return ret;
    }

    /**
     * Passes the share screen a snapshot of today's steps and distance, tagged with the
     * count-steps share type. Unlike the menu targets, it calls replaceFragment with false as the
     * third argument.
     */
    private void showShareDialog() {
        ShareFragment countStepsShareFragment = new ShareFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("count_steps", ShareFragment.ShareType.TYPE_COUNT_STEP_SHARE);
        bundle.putInt("steps", mStepsToday);
        bundle.putFloat("distance", mDistance);
        countStepsShareFragment.setArguments(bundle);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(), countStepsShareFragment, false);
        }
    }


    /**
     * Inclusive comparison: 5000 steps against a 5000 goal counts as complete.
     */
    private boolean isGoalComplete(){
        return mStepsToday >= mDailyGoal;
    }

    /**
     * true gives enabled colours, an enabled goal button and a bind attempt; false greys
     * everything out and unbinds. setChecked notifies onCheckedChanged only when the switch value
     * actually changes, so a differing status here re-enters this method through that listener and
     * may also start or stop the service.
     */
    private void updateUiAccordingToState(boolean status){
        mStartStopSwitch.setChecked(status);
        // The step colour depends on the service's real running state, not on the status argument.
        setColorFieldStepsCount();
        if (status) {
            mOnOffSwitch.setText(R.string.WM_CLASSIC_STEPS_ON);

            mButtonDailyGoal.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_enable));
            mTextTileStepsCount.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_enable));
            mTextTileDailyGoal.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_enable));


            mTimeTile.setTileEnable(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_enable));
            mDistanceTile.setTileEnable(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_enable));
            mCaloriesTile.setTileEnable(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_enable));
            mCo2Tile.setTileEnable(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_enable));


            Drawable imageEditGoal = getResources().getDrawable(R.drawable.ic_edit_goal_black);

            // In right-to-left layouts the edit icon moves to the right side and is drawn through
            // setMirrorDrawable.
            if (MarketHelper.isRightToLeftLanguage()) {
                mButtonDailyGoal.setCompoundDrawablesWithIntrinsicBounds(null, null, setMirrorDrawable(imageEditGoal), null);
            }else {
                mButtonDailyGoal.setCompoundDrawablesWithIntrinsicBounds(imageEditGoal, null, null, null);
            }
            mButtonDailyGoal.setEnabled(true);
            // doBind does nothing unless the service is already running and not yet bound.
            doBind();
        } else {
            mOnOffSwitch.setText(R.string.WM_CLASSIC_STEPS_OFF);

            mButtonDailyGoal.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_disable));
            mTextTileStepsCount.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_disable));
            mTextTileDailyGoal.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_disable));

            mTimeTile.setTileDisable(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_disable));
            mDistanceTile.setTileDisable(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_disable));
            mCaloriesTile.setTileDisable(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_disable));
            mCo2Tile.setTileDisable(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_disable));


            Drawable imageEditGoalDisable = getResources().getDrawable(R.drawable.ic_edit_goal_gray);

            if (MarketHelper.isRightToLeftLanguage()) {
                mButtonDailyGoal.setCompoundDrawablesWithIntrinsicBounds(null, null, setMirrorDrawable(imageEditGoalDisable), null);
            }else {
                mButtonDailyGoal.setCompoundDrawablesWithIntrinsicBounds(imageEditGoalDisable, null, null, null);
            }

            // The disabled button and the switch check in mViewClickListener both block goal
            // editing while the counter is off.
            mButtonDailyGoal.setEnabled(false);
            doUnbind();
        }
    }

    /**
     * Picks one of four colours, combining service running or stopped with goal complete or not.
     */
    private void setColorFieldStepsCount(){
        if (PedometerService.isStandardRunning()){
            if (isGoalComplete()) {
                mTextStepsCount.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_steps_count_complete));
            }else {
                mTextStepsCount.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_steps_count));
            }
        }else {
            if (isGoalComplete()) {
                mTextStepsCount.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_steps_count_complete_disable));
            }else {
                mTextStepsCount.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_steps_count_disable));
            }
        }
    }

    /***
     * Set the mirror drawable when a right-to-left language is used
     */
    private Drawable setMirrorDrawable(Drawable drawable){
        Drawable[] layerDrawable = { drawable };
        return new LayerDrawable(layerDrawable) {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                canvas.rotate(270, drawable.getBounds().width() / 2, drawable.getBounds().height() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    /**
     * Reloads only when the day key has changed, so minute ticks within the same day cost one
     * comparison.
     */
    private void checkTimeChange() {
        if (mMillisToday != DateTimeUtils.getMillisToday()) {
            loadDayData();
        }
    }

    private void initializeViews(View root) {
        mTextStepsCount =  (TextView) root.findViewById(R.id.value_steps_count);
        mTextTileStepsCount =   (TextView) root.findViewById(R.id.title_steps_count);
        mStartStopSwitch = (SwitchCompat) root.findViewById(R.id.pedometer_switch);
        // The switch gets its stored state before the listener is attached, so this setChecked
        // does not fire onCheckedChanged.
        mStartStopSwitch.setChecked(mPreferencesHelper.getStepCounterStatus());
        mStartStopSwitch.setOnCheckedChangeListener(this);
        mOnOffSwitch = (TextView) root.findViewById(R.id.status_switch);

        mButtonDailyGoal = (Button) root.findViewById(R.id.value_daily_goal);
        mTextTileDailyGoal = (TextView) root.findViewById(R.id.tile_daily_goal);

        mGoalComplete = (ImageButton) root.findViewById(R.id.goal_complete);

        mTimeTile = (BigDataTile) root.findViewById(R.id.time_tile);
        mDistanceTile = (BigDataTile) root.findViewById(R.id.distance_tile);
        mCo2Tile = (BigDataTile) root.findViewById(R.id.co2_tile);
        mCaloriesTile = (BigDataTile) root.findViewById(R.id.calories_tile);

        mCircularProgress = (CircularProgress) root.findViewById(R.id.circular_progress);

        mCircularProgress.setForegroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_foreground_circle_progress));
        mCircularProgress.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_background_circle_progress));
        mCircularProgress.setBackgroundComplete(ApplicationData.getAppContext().getResources().getColor(R.color.color_fill_circle_progress));
        mCircularProgress.setTextColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_text_circle_progress), ApplicationData.getAppContext().getResources().getColor(R.color.color_text_circle_progress_complete));

        mButtonDailyGoal.setOnClickListener(mViewClickListener);

        mTimeTile.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_circle_time));
        mDistanceTile.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_circle_distance));
        mCo2Tile.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_circle_co2));
        mCaloriesTile.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_circle_calories));
    }

    /**
     * Goal editing opens only while the counter switch is on.
     */
    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mButtonDailyGoal && mStartStopSwitch.isChecked()) {
                showPersonalGoalDialog();
            }
        }
    };

    /**
     * The background step finds today's goal, reads today's totals and starts the service if the
     * stored status says it should run but it is not running. onPostExecute then refreshes the
     * views, the widgets and the share state.
     */
    private void loadDayData() {
        mLoadDayDataTask = new AsyncTask<Void, Void,Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                mMillisToday = DateTimeUtils.getMillisToday();
                mDailyGoal = DailyData.findDailyGoalByDate(mMillisToday);
                    // -1 means no goal is stored for today; the preference goal is used and saved
                    // for today, so later loads find it by date.
                    if (mDailyGoal == -1) {
                        mDailyGoal = ApplicationData.getPreferences().getDailyGoalValue();
                        DailyData.setDailyGoal(mMillisToday, mDailyGoal);
                    }
                mStepsToday = DailyData.getStepsForToday();
                mWalkingTime = DailyData.getWalkingTimeForToday();
                mDistance = DailyData.getWalkedDistanceForToday();
                if (mPreferencesHelper.getStepCounterStatus() && !PedometerService.isStandardRunning()) {
                    PedometerService.startService(ApplicationData.getAppContext());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The views are skipped if the fragment has lost its activity or the activity is
                // finishing by the time loading ends.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    updateSteps(mStepsToday);
                    setColorFieldStepsCount();

                    if (isGoalComplete()) {
                        mGoalComplete.setVisibility(View.VISIBLE);
                    }else{
                        mGoalComplete.setVisibility(View.GONE);
                    }

                    // The switch and tiles follow the service's actual state rather than the
                    // stored preference.
                    updateUiAccordingToState(PedometerService.isStandardRunning());

                    //Updating the Classic Widget that is show the information about the steps and the daily goal
                    WidgetUtils.updateAllClassicWidgets(getActivity(), mStepsToday, mDailyGoal, mDistance);

                    enableShare();


                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        // Runs on the thread-pool executor, so it does not queue behind other AsyncTasks on the
        // default serial executor.
        mLoadDayDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_CLASSIC_00);
        // Loading starts here, after the views exist, because onPostExecute writes to them.
        loadDayData();
        restoreListeners();
    }

    /**
     * After activity recreation, a goal dialog found by tag gets fresh listeners bound to this
     * fragment. The cast assumes the tag is only used for PersonalGoalDialog.
     */
    private void restoreListeners() {
        PersonalGoalDialog dialog = (PersonalGoalDialog) getActivity().getFragmentManager().
                findFragmentByTag(DIALOG_PERSONAL_GOAL);
        if (dialog != null) {
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getPersonalGoalListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_CANCEL, mNegativeClickListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background work, and a cancelled AsyncTask skips
        // onPostExecute, so no views are touched afterwards.
        if (mLoadDayDataTask != null) {
            mLoadDayDataTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (mLoadDayDataTask != null) {
            mLoadDayDataTask.cancel(true);
        }
        // onPause has usually unbound already; this call then does nothing because mIsBound is
        // false.
        doUnbind();
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Unbinding and unregistering mirror onResume's binding and registerForBroadcasts. The
        // widget broadcast then carries the service's current running state.
        doUnbind();
        getActivity().unregisterReceiver(mReceiver);
        Intent updateWidgetIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION");
        updateWidgetIntent.putExtra("step_counter_status", PedometerService.isStandardRunning());
        getActivity().sendBroadcast(updateWidgetIntent);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerForBroadcasts();
        // The order is: register the receiver, reload on a day change, reload on changed
        // preferences, then make the service match the stored status. Only when the stored and
        // actual states already agree is the UI refreshed directly here.
        checkTimeChange();
        if (ApplicationData.isPreferencesChanged()) {
            loadDayData();
        }

        boolean shouldPedometerBeRunning = mPreferencesHelper.getStepCounterStatus();
        boolean isRunning = PedometerService.isStandardRunning();
        if (shouldPedometerBeRunning && !isRunning) {
            PedometerService.startService(ApplicationData.getAppContext());
        } else if (!shouldPedometerBeRunning && isRunning) {
            PedometerService.stopService();
        } else {
            updateUiAccordingToState(isRunning);
        }
    }

    private void registerForBroadcasts() {

        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
            // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in
            // code, which is why checkTimeChange runs from here.
            mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
            mIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        }
        getActivity().registerReceiver(mReceiver, mIntentFilter);
    }

    /**
     * Broadcast Receiver to listen periodic changes in time and the start/stop receiver for the
     * pedometerService
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                checkTimeChange();
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION")) {
                boolean pedometerStatus = intent.getBooleanExtra(
                        "step_counter_status", false);
                updateUiAccordingToState(pedometerStatus);
            }
        }
    };

    /**
     * Formatting happens on the calling thread, while the view changes are posted through
     * mTextStepsCount so they run on the UI thread. Callers are loadDayData's onPostExecute and
     * the pedometer listener.
     */
    private void updateSteps(final int steps) {
        mStepsToday = steps;

        // Calories come from distance and CO2 from the step count, both using the fields as they
        // stand when this runs.
        final CharSequence calories = CalculateData.getCaloriesBurnedString(mDistance, Locale.getDefault(), false, false);
        final CharSequence co2Saved = CalculateData.getCO2(mStepsToday, true);
        final CharSequence walkingTime = DateTimeUtils.getWalkingTimeStamp(mWalkingTime);
        final CharSequence walkedDistance = CalculateData.getFormattedDistance(mDistance, false, false);

        mTextStepsCount.post(new Runnable() {
            @Override
            public void run() {
                NumberFormat nf = NumberFormat.getIntegerInstance();
                mTextStepsCount.setText(nf.format(steps));
                mTimeTile.setValue(walkingTime);
                mDistanceTile.setValue(walkedDistance);
                mCo2Tile.setValue(co2Saved);
                mCaloriesTile.setValue(calories);
                mButtonDailyGoal.setText(nf.format(mDailyGoal));
                // The ring uses MathUtils.getPercentage with the goal first and the steps second,
                // the same argument order as the goal dialog.
                mCircularProgress.setValue(MathUtils.getPercentage(mDailyGoal, mStepsToday));

                setColorFieldStepsCount();

                if (isGoalComplete()){
                    mGoalComplete.setVisibility(View.VISIBLE);
                }else{
                    mGoalComplete.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Binds through the application context, so the binding is not tied to the activity. mIsBound
     * takes bindService's return value, which is true as soon as the request is accepted and
     * before onServiceConnected.
     */
    private void doBind() {
        if (PedometerService.isStandardRunning() && !mIsBound) {
            mIsBound = ApplicationData.getAppContext().bindService(new Intent(getActivity(),PedometerService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbind() {
        // mIsBound becomes true as soon as bindService succeeds, so a bind still waiting for its
        // connection is unbound too.
        if (mIsBound) {
            // The service reference is still held after unbinding, so the listener is removed and
            // forceSave is called on it before the reference is cleared.
            ApplicationData.getAppContext().unbindService(mServiceConnection);
            if (mPedometerService != null) {
                mPedometerService.removePedometerListener(mPedometerListener);
                mPedometerService.forceSave();
            }
            mPedometerService = null;
            mIsBound = false;
        }
    }



private ServiceConnection mServiceConnection = new ServiceConnection() {
    public void onServiceDisconnected(ComponentName name) {
        mIsBound = false;
        mPedometerService = null;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the service returns its LocalBinder, so it must run in this process.
        PedometerService.LocalBinder binder = (PedometerService.LocalBinder) service;
        mPedometerService = binder.getService();
        mPedometerService.addPedometerListener(mPedometerListener);
        // Called after the listener is registered, so any data the refresh delivers reaches this
        // fragment.
        mPedometerService.requestDataRefresh();
        // Set again here, because onServiceDisconnected clears it while the binding stays.
        mIsBound = true;
    }
};

private PedometerListener mPedometerListener = new PedometerListener() {

    @Override
    public void onStepsChanged(int totalSteps, int newSteps, float distance, long walkingTime, int[] days) {

        // Updates only when the step count or walking time changed; a change in distance alone is
        // ignored until one of those moves.
        if (mStepsToday != totalSteps || mWalkingTime != walkingTime) {
            mWalkingTime = walkingTime;
            mDistance = distance;
            updateSteps(totalSteps);

            // Once sharing is enabled, further step updates skip enableShare.
            if (!mCanShare) {
                enableShare();
            }
        }


    }

    @Override
    public void onMovementChanged(boolean isWalking) {
    }
};



@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The UI is updated first, then the service is started or stopped only if its running state
    // differs from the switch. A programmatic setChecked with a new value also takes this path.
    updateUiAccordingToState(isChecked);

    boolean pedometerActivated = PedometerService.isStandardRunning();
    if (isChecked && !pedometerActivated) {
        PedometerService.startService(getActivity().getApplicationContext());
    } else if (!isChecked && pedometerActivated){

        PedometerService.stopService();
    }
}

}
