/*
 * Shows the details of one training in a tab host with summary, chart and, for tracked workouts,
 * map tabs, and lets the user share or delete it. onCreate finds the training from the intent
 * extras or, failing that, from the last used id in preferences, then builds one bundle (training,
 * year, month) that every tab fragment receives. onNewIntent only marks the current intent, and
 * onResume then reloads the training into that shared bundle. Saved state carries whether the Vivo
 * service dialog was visible and a marker that the activity is being recreated. Confirming
 * deletion removes the training on a background thread, opens BaseTrainingActivity and finishes.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.MapLocationHandler;
import com.velnenor.androidapp.walkmate.utils.ComponentVivoUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.PermissionUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import android.support.v4.app.FragmentTabHost;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.share.ShareActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class that shows the base for traininghistory details.
 */

public class TrainingDetailsBaseActivity extends AppCompatActivity {

    /**
     * Training on screen; the share and delete actions read it, so it must be set before the
     * options menu can be used.
     */
    private Training mTraining;
    private FragmentTabHost mTabHost;
    /**
     * Created with the current time in the constructor; only its year and month are passed on to
     * the tabs.
     */
    private Calendar mCalendar;
    /**
     * Holds the intent extras at first, then is replaced by the bundle handed to every tab;
     * onResume changes it in place.
     */
    private Bundle mBundle;
    private Toolbar mToolbarContainer;
    /**
     * Whether the Vivo service dialog was visible when state was saved.
     */
    private boolean mIsDialogVivoServiceShow;
    /**
     * True only after the activity has been recreated from saved state, because
     * onSaveInstanceState always writes true for it.
     */
    private boolean mIsConfigurationChange;


    private static final String TAB_SUMMARY = "tab_summary";
    private static final String TAB_CHARTS = "tab_charts";
    private static final String TAB_MAP = "tab_map";

    private static final String DIALOG_DELETE_TRAINING = "confirm_delete_dialog_training";

    /**
     * Keys for the two saved-state flags read back in onCreate.
     */
    private static final String EXTRA_DIALOG_VIVO_SERVICE = "mIsDialogVivoServiceShow_";
    private static final String EXTRA_DIALOG_CONFIGURATION = "isOnConfigurationChange";
    private static final String DIALOG_VIVO_SERVICE = "dialog_vivo_service";

    public TrainingDetailsBaseActivity() {
        mCalendar = GregorianCalendar.getInstance();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_training_history_details_base);
        mToolbarContainer = (Toolbar)findViewById(R.id.toolbar_content);
        // Right-to-left languages use a separate toolbar view from the same layout.
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar)findViewById(R.id.rtl_toolbar_content);
        }
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);
        UIUtils.setUpActionBar(mToolbarContainer, TrainingDetailsBaseActivity.this,
                R.string.WM_ACTIONBAR_TRAINING_HISTORY_DETAILS);
        mBundle = getIntent().getExtras();
        // On a first launch there is no saved state, so both flags stay false.
        if (savedInstanceState != null) {
            mIsDialogVivoServiceShow = savedInstanceState.getBoolean(EXTRA_DIALOG_VIVO_SERVICE, false);
            mIsConfigurationChange = savedInstanceState.getBoolean(EXTRA_DIALOG_CONFIGURATION);
        }
        // A Vivo dialog restored by the framework is dismissed here; the code further down can
        // show it again.
        if (mIsDialogVivoServiceShow) {
            BasicDialogFragment.dismissDialogByTag(DIALOG_VIVO_SERVICE, getFragmentManager());
        }
        boolean isRedirect;
        if (mBundle != null) {
            mTraining = mBundle.getParcelable("training");
            // When the screen opens straight after a finished training, the Vivo dialog is made
            // visible. After recreation it is hidden again unless it was showing when state was
            // saved.
            isRedirect = mBundle.getBoolean("training_finish", false);
            if (isRedirect) {
                ComponentVivoUtils.setDialogVisibility(true);
                if (mIsConfigurationChange && !mIsDialogVivoServiceShow) {
                    ComponentVivoUtils.setDialogVisibility(false);
                }
            }
        }
        // A non-null training here can only have come from the extras, so mBundle is non-null when
        // year and month are read.
        if (mTraining != null) {
            ApplicationData.getPreferences().setLastUsedTrainingId(mTraining.getTrainingId());
            // The day is set to 1 before the month so a lenient Calendar cannot roll over. For
            // example, a current date of January 31 with month set to February would otherwise
            // normalise to early March.
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, mBundle.getInt("year"));
            mCalendar.set(Calendar.MONTH, mBundle.getInt("month"));
        } else {
            // Fallback for launches without a training extra: the training is reloaded by its
            // stored id and its date fills the calendar.
            mTraining = TrainingData
                    .getTrainingById(ApplicationData.getPreferences().getLastUsedTrainingId(), true);
            mCalendar.setTimeInMillis(mTraining.getTrainingDate());
        }
        // The extras are dropped, so the tabs see only these three keys.
        mBundle = new Bundle();
        mBundle.putParcelable("training", mTraining);
        mBundle.putInt("year", mCalendar.get(Calendar.YEAR));
        mBundle.putInt("month", mCalendar.get(Calendar.MONTH));
        if (NetworkUtils.isVivoSimCard()) {
            ComponentVivoUtils.showDialogVivoService(this);
        }
        // The tabs are built before restoreListeners, which reattaches the click handler to a
        // delete dialog the framework recreated without one.
        loadingTabHost();
        restoreListeners();

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        // Only results for request code 30 with at least one entry are handled. A grant of the
        // first permission sends the SMS, and a denial shows the continue dialog for the same
        // request.
        if (requestCode == 30 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ComponentVivoUtils.sendVivoSms(requestCode, this);
            } else {
                PermissionUtils.showContinueDialog(this,
                        PermissionUtils.getDefaultInteractionListener(this, requestCode), permissions);
            }
        }
    }


    /**
     * Builds the tabs. Right-to-left order is reversed so the summary tab sits at the far end and
     * is selected. That is index 2 with a map tab, or index 1 without one. The left-to-right
     * branch adds the summary first and sets no current tab itself.
     */
    private void loadingTabHost() {
        int indexTab = 2;
        if (!isFinishing()) {
            if (MarketHelper.isRightToLeftLanguage()) {
                mTabHost = (FragmentTabHost)findViewById(R.id.tabhosttraining);
                mTabHost.setup(ApplicationData.getAppContext(), getSupportFragmentManager(),
                        R.id.tabcontenttraining);
                if (mTraining.isTrackedWorkout()) {
                    mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP)
                            .setIndicator(buildtToLayout(getResources()
                                    .getString(R.string.WM_TABHOST_TRAINING_HISTORY_ROUTE))), TrainingDetailsMapFragment.class,
                            mBundle);
                } else {
                    // Without a map tab the summary tab moves one position to the left
                    indexTab--;
                }
                mTabHost.addTab(mTabHost.newTabSpec(TAB_CHARTS)
                        .setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GRAPH))), TrainingDetailsChartFragment.class,
                        mBundle);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_SUMMARY)
                        .setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GENERAL))), TrainingDetailsFragment.class,
                        mBundle);
                mTabHost.setCurrentTab(indexTab);
            } else {
                mTabHost = (FragmentTabHost)findViewById(R.id.tabhosttraining);
                mTabHost.setup(ApplicationData.getAppContext(), getSupportFragmentManager(),
                        R.id.tabcontenttraining);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_SUMMARY)
                        .setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GENERAL))), TrainingDetailsFragment.class,
                        mBundle);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_CHARTS)
                        .setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GRAPH))), TrainingDetailsChartFragment.class,
                        mBundle);
                // The map tab is added only for tracked workouts.
                if (mTraining != null && mTraining.isTrackedWorkout()) {
                    mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP)
                            .setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_ROUTE))), TrainingDetailsMapFragment.class,
                            mBundle);
                }
            }
        }

        // Runs after either branch and removes the divider between tab indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);
    }

    /**
     * Handles the flag set by onNewIntent. It is removed after being read, so each new intent
     * triggers one reload.
     */
    @Override
    protected void onResume() {
        Intent intent = getIntent();
        if (intent != null) {
            boolean updateScreen = intent.getBooleanExtra("update_screen", false);
            if (updateScreen) {
                intent.removeExtra("update_screen");
                mTraining = TrainingData
                        .getTrainingById(ApplicationData.getPreferences().getLastUsedTrainingId(), true);
                mBundle.putParcelable("training", mTraining);
                // Switches to tab 1 and back to tab 0 so the first tab is shown again once the
                // bundle holds the reloaded training.
                mTabHost.setCurrentTab(1);
                mTabHost.setCurrentTab(0);
            }
        }

        super.onResume();
    }

    /**
     * Ignores the new intent's contents and marks the current intent instead; onResume, which
     * follows, does the reload.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        intent = getIntent();
        intent.putExtra("update_screen", true);
        setIntent(intent);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The Vivo dialog's current visibility is read here so onCreate can dismiss or hide it
        // after recreation.
        mIsDialogVivoServiceShow = ComponentVivoUtils.isDialogVisibility();
        outState.putBoolean(EXTRA_DIALOG_VIVO_SERVICE, mIsDialogVivoServiceShow);
        outState.putBoolean(EXTRA_DIALOG_CONFIGURATION, true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the indicator view for one tab without a parent and sets its title text.
     */
    private View buildtToLayout(final String tabTitle) {
        final View tab = getLayoutInflater().inflate(R.layout.tab_layout, null);
        final TextView title = (TextView)tab.findViewById(R.id.tab_title);
        title.setText(tabTitle);
        return tab;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the references to the bundle, training and tab host when the window is detached.
        mBundle = null;
        mTraining = null;
        mTabHost = null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Each id is used as both group and item id; onOptionsItemSelected matches the share and
        // delete ids. The debug id reaches the default branch and only logs a warning.
        final int shareMenuId = Constants.MENU_ITEM_SHARE;
        final int showDebugMenuId = Constants.MENU_ITEM_DEBUG_ALLOW_MOCK;
        final int deleteMenuId = Constants.MENU_ITEM_DELETE_TRAINING;
        // The mock location toggle appears only when debug logging is on, and its label follows
        // the current mock state.
        if (Logger.isDebugOn()) {
            final int groupId = Constants.MENU_GROUP_DEBUG;
            menu.add(groupId, showDebugMenuId, 0,
                    MapLocationHandler.isMockLocationOn() ? "Disable mock location" : "Enable mock location");
        }

        menu.add(shareMenuId, shareMenuId, 0, getString(R.string.WM_TOAST_SHARE_TRAINING))
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(deleteMenuId, deleteMenuId, 0, getString(R.string.WM_ITEM_HISTORY_DELETE_TRAINING));

        // Both return the base class result after the menu is filled or the item is handled.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_SHARE:
                showShareDialog();
                break;
            case Constants.MENU_ITEM_DELETE_TRAINING:
                showConfirmDeleteDialog();
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch Item");
        }
        return super.onOptionsItemSelected(item);
    }

    private void showConfirmDeleteDialog() {
        // The tag check keeps a second confirmation dialog from being added while one already
        // exists.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_DELETE_TRAINING)) {
            final BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_DELETE_TRAINING);
            dialog.setCustomMessage(R.string.WM_DIALOG_DELETE_TRAINING);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialog.show(getFragmentManager(), DIALOG_DELETE_TRAINING);
        }
    }

    /**
     * Builds a new listener each time, both for a new dialog and for one recreated by the
     * framework.
     */
    private DialogInterface.OnClickListener getPositiveConfirmDelete() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The deletion runs on the thread pool executor. onPostExecute runs on the main
                // thread, where it opens BaseTrainingActivity in a new task and closes this
                // screen.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        // The training id is passed as a decimal string.
                        TrainingData.deleteTraining(Long.toString(mTraining.getTrainingId()), false);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void aVoid) {
                        super.onPostExecute(aVoid);
                        final Intent intent = new Intent(getApplicationContext(),
                                BaseTrainingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }


    private void showShareDialog() {
        final Bundle bundle = new Bundle();
        // The share type is stored under the "count_steps" key: tracked workouts use the outdoor
        // type, others the indoor one.
        if (mTraining.isTrackedWorkout()) {
            bundle.putSerializable("count_steps", ShareActivity.ShareType.TYPE_TRAINING_OUTDOOR_SHARE);
        } else {
            bundle.putSerializable("count_steps", ShareActivity.ShareType.TYPE_TRAINING_INDOOR_SHARE);
        }

        // Duration and distance are passed as floats for ShareActivity to display.
        bundle.putFloat("time_training", mTraining.getTrainingDuration());
        bundle.putFloat("distance", mTraining.getTotalDistance());
        final Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtras(bundle);
        startActivity(shareIntent);
    }

    /**
     * After recreation, the delete dialog fragment comes back without its buttons' listeners. This
     * puts back the same yes and no buttons that showConfirmDeleteDialog sets.
     */
    private void restoreListeners() {
        final BasicDialogFragment basicDialog = (BasicDialogFragment)getFragmentManager().findFragmentByTag(DIALOG_DELETE_TRAINING);
        if (basicDialog != null) {
            basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
        }
    }
}
