/*
 * Shows a training next to its ghost training in a tab host with summary and chart tabs, plus a
 * map tab for tracked workouts. onCreate takes the two trainings either from the intent extras,
 * saving their ids as last used, or by loading those saved ids from preferences. It then packs
 * both trainings with a year and month into one bundle that every tab fragment receives. Tab order
 * is reversed for right-to-left languages. A new intent makes onResume reload both trainings and
 * refresh the tabs, the Vivo dialog state is kept across configuration changes, and the share menu
 * item opens a share screen with both trainings.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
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
import com.velnenor.androidapp.walkmate.view.share.ShareActivityShadow;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsChartFragment;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsMapFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class implements the base activity that will build the different
 * tabs of the ghost history details.
 */
public class GhostHistoryBaseActivity extends AppCompatActivity {
    /**
     * Tags for the three tab specs; each tag stays the same whichever order the language direction
     * gives the tabs.
     */
    private static final String TAB_CHARTS = "tab_charts";

    private static final String TAB_MAP = "tab_map";

    private static final String TAB_SUMMARY = "tab_summary";

    /**
     * Set up in initializeViews, switched in onResume to refresh the visible tab, and cleared in
     * onDetachedFromWindow.
     */
    private FragmentTabHost mTabHost;

    /**
     * First holds the launching intent's extras, then onCreate replaces it with a new bundle that
     * every tab fragment gets as its arguments.
     */
    private Bundle mBundle;

    /**
     * Created with the current date; only its year and month are read, and they are overwritten
     * from the extras when a training was passed in.
     */
    private Calendar mCalendar;

    /**
     * Whether the Vivo dialog was visible when the state was last saved; false on a first launch.
     */
    private boolean mIsDialogVivoServiceShow;

    /**
     * True only when onCreate restores a bundle written by onSaveInstanceState, because that
     * method always stores true.
     */
    private boolean mIsConfigurationChange;

    private Toolbar mToolbarContainer;

    private static final String DIALOG_VIVO_SERVICE = "dialog_vivo_service";

    /**
     * Keys under which the dialog flags are stored in the saved instance state.
     */
    private static final String EXTRA_DIALOG_VIVO_SERVICE = "mIsDialogVivoServiceShow_";
    private static final String EXTRA_DIALOG_CONFIGURATION = "isOnConfigurationChange";
    private Training mGhostTraining;

    private Training mTraining;

    public GhostHistoryBaseActivity() {
        super();
        mCalendar = GregorianCalendar.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ghost_history_details_base);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color,this);

        SharedPreferencesHelper prefs = ApplicationData.getPreferences();

        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);

        // Right-to-left languages use a separate toolbar view, so the reference is swapped before
        // the action bar is set up.
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
        }
        UIUtils.setUpActionBar(mToolbarContainer, this,
                R.string.WM_ACTIONBAR_SUBTITLE_GHOST_HISTORY_DETAILS_00);

        mBundle = getIntent().getExtras();

        if (savedInstanceState != null) {
            // Restoring whether the Vivo dialog was visible.
            mIsDialogVivoServiceShow = savedInstanceState
                    .getBoolean(EXTRA_DIALOG_VIVO_SERVICE, false);
            mIsConfigurationChange = savedInstanceState.getBoolean(EXTRA_DIALOG_CONFIGURATION);
        }

        // Dismisses the Vivo dialog fragment that was restored under its tag; the Vivo SIM check
        // further down can show it again.
        if (mIsDialogVivoServiceShow) {
            BasicDialogFragment
                    .dismissDialogByTag(DIALOG_VIVO_SERVICE, getFragmentManager());
        }

        // Read the training passed in the extras, if any
        if (null != mBundle) {
            boolean isRedirect = mBundle.getBoolean("training_finish", false);
            mTraining = mBundle.getParcelable("training");
            if (isRedirect) {
                // Coming from the training finish screen: the Vivo dialog is shown,
                // unless it was already dismissed before a configuration change.
                ComponentVivoUtils.setDialogVisibility(true);
                // On a first launch the configuration flag is false, so visibility stays true.
                // After a rotation with the dialog closed, the saved values are configuration true
                // and shown false, so visibility is reset to false.
                if (mIsConfigurationChange && !mIsDialogVivoServiceShow) {
                    ComponentVivoUtils.setDialogVisibility(false);
                }
            }
        }

        // mTraining can only be non-null here if it came from mBundle, so mBundle is non-null; the
        // extras are expected to carry training_ghost along with training.
        if (mTraining != null) {
            mGhostTraining = mBundle.getParcelable("training_ghost");
            // Setting mCalendar.
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, mBundle.getInt("year"));
            mCalendar.set(Calendar.MONTH, mBundle.getInt("month"));
            // Saving both ids lets a later launch without extras, or a refresh in onResume, load
            // the same pair.
            prefs.setLastUsedTrainingId(mTraining.getTrainingId());
            prefs.setLastUsedGhostId(mGhostTraining.getTrainingId());
        } else {
            // No training in the extras: both trainings are loaded by the last-used ids in
            // preferences, and mCalendar keeps today's year and month.
            mTraining = TrainingData.getTrainingById(
                    ApplicationData.getPreferences().getLastUsedTrainingId(), true);
            mGhostTraining = TrainingData.getTrainingById(
                    ApplicationData.getPreferences().getLastUsedGhostId(), true);
        }

        // The bundle is rebuilt so the fragments always get both trainings and a year and month,
        // whichever way the trainings were found.
        mBundle = new Bundle();
        mBundle.putParcelable("training", mTraining);
        mBundle.putParcelable("training_ghost", mGhostTraining);
        mBundle.putInt("year", mCalendar.get(Calendar.YEAR));
        mBundle.putInt("month", mCalendar.get(Calendar.MONTH));


        if (NetworkUtils.isVivoSimCard()) {
            ComponentVivoUtils.showDialogVivoService(this);
        }

        // Initializing the views
        initializeViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Results for other request codes are ignored, and an empty result array does nothing;
        // only the first grant result is checked.
        if (requestCode == 30) {
            if (grantResults.length > 0) {
                if (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    ComponentVivoUtils.sendVivoSms(requestCode, this);
                } else {
                    PermissionUtils.showContinueDialog(
                            this,
                            PermissionUtils.getDefaultInteractionListener(this, requestCode),
                            permissions);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Intent intent = getIntent();
        if (null != intent) {
            // The extra is removed first, so the reload happens once for each new intent and not
            // on every resume.
            boolean updateScreen = intent.getBooleanExtra("update_screen", false);
            if (updateScreen) {
                intent.removeExtra("update_screen");
                mTraining = TrainingData.getTrainingById(
                        ApplicationData.getPreferences().getLastUsedTrainingId(), true);
                mGhostTraining = TrainingData.getTrainingById(
                        ApplicationData.getPreferences().getLastUsedGhostId(), true);
                // Moving to tab 1 and back to tab 0 makes the tab host attach tab 0's fragment
                // again.
                mTabHost.setCurrentTab(1);
                mTabHost.setCurrentTab(0);
            }
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The extras of the delivered intent are not used; the current intent is only marked so
        // that the following onResume refreshes the screen.
        Intent newIntent = getIntent();
        newIntent.putExtra("update_screen", true);
        setIntent(newIntent);
    }

    private View buildtToLayout(String tabTitle) {
        // Inflated with no parent; the tab host attaches the view when it is used as a tab
        // indicator.
        View tab = this.getLayoutInflater().inflate(R.layout.tab_layout, null);
        TextView title = (TextView) tab.findViewById(R.id.tab_title);
        title.setText(tabTitle);
        return tab;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current visibility is read from ComponentVivoUtils, not from the field, because the
        // dialog may have been shown or closed since onCreate.
        mIsDialogVivoServiceShow = ComponentVivoUtils.isDialogVisibility();
        outState.putBoolean(EXTRA_DIALOG_VIVO_SERVICE, mIsDialogVivoServiceShow);

        // Mark that the state is being restored after a configuration change.
        outState.putBoolean(EXTRA_DIALOG_CONFIGURATION, true);

        super.onSaveInstanceState(outState);
    }

    private void initializeViews() {
        if (!isFinishing()) {

            // In right-to-left order the tabs are map, charts, summary, so the summary is the last
            // tab. Its index is 2 with the map tab, or 1 when a workout that is not tracked drops
            // the map tab.
            int indexTab = 2;

            if (MarketHelper.isRightToLeftLanguage()) {
                mTabHost = (FragmentTabHost) this.findViewById(R.id.tabhostghost);
                mTabHost.setup(ApplicationData.getAppContext(), getSupportFragmentManager(),
                        R.id.tabcontent);

                // The map tab is only available for tracked workouts.
                if (mTraining.isTrackedWorkout()) {
                    mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP)
                                    .setIndicator(
                                            buildtToLayout(getResources().getString(
                                                    R.string.WM_TABHOST_TRAINING_HISTORY_ROUTE))),
                            TrainingDetailsMapFragment.class, mBundle);
                } else {
                    indexTab--;
                }

                mTabHost.addTab(mTabHost.newTabSpec(TAB_CHARTS)
                                .setIndicator(
                                        buildtToLayout(getResources().getString(
                                                R.string.WM_TABHOST_TRAINING_HISTORY_GRAPH))),
                        TrainingDetailsChartFragment.class, mBundle);

                mTabHost.addTab(mTabHost.newTabSpec(TAB_SUMMARY)
                                .setIndicator(
                                        buildtToLayout(getResources().getString(
                                                R.string.WM_TABHOST_TRAINING_HISTORY_GENERAL))),
                        GhostHistorySummaryFragment.class, mBundle);

                // Opens the summary tab. In left-to-right order it is added first at index 0, and
                // the tab host shows that first tab by default.
                mTabHost.setCurrentTab(indexTab);

            } else {
                mTabHost = (FragmentTabHost) this.findViewById(R.id.tabhostghost);
                mTabHost.setup(ApplicationData.getAppContext(), getSupportFragmentManager(),
                        R.id.tabcontent);

                mTabHost.addTab(mTabHost.newTabSpec(TAB_SUMMARY)
                                .setIndicator(
                                        buildtToLayout(getResources().getString(
                                                R.string.WM_TABHOST_TRAINING_HISTORY_GENERAL))),
                        GhostHistorySummaryFragment.class, mBundle);

                mTabHost.addTab(mTabHost.newTabSpec(TAB_CHARTS)
                                .setIndicator(
                                        buildtToLayout(getResources().getString(
                                                R.string.WM_TABHOST_TRAINING_HISTORY_GRAPH))),
                        TrainingDetailsChartFragment.class, mBundle);

                // The map tab is only available for tracked workouts.
                if (mTraining.isTrackedWorkout()) {
                    mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP)
                                    .setIndicator(
                                            buildtToLayout(getResources().getString(
                                                    R.string.WM_TABHOST_TRAINING_HISTORY_ROUTE))),
                            TrainingDetailsMapFragment.class, mBundle);
                }
            }
        }

        // Removes the dividers between the tab indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Logger.isDebugOn()) {
            // The debug item's label depends on the current mock location state, read each time
            // the menu is built.
            menu.add(Constants.MENU_GROUP_DEBUG, Constants.MENU_ITEM_DEBUG_ALLOW_MOCK, 0, MapLocationHandler.isMockLocationOn() ?
                    "Disable mock location" : "Enable mock location");
        }
        menu.add(Constants.MENU_GROUP_GHOST, Constants.MENU_ITEM_SHARE, Menu.NONE,
                getString(R.string.WM_TOAST_SHARE_TRAINING))
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the share item is handled here; any other item, including the debug item, logs
            // a warning before the superclass handles it.
            case Constants.MENU_ITEM_SHARE:
                showShareDialog();
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch Item");
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Drops the references to the tab host, the bundle and both trainings once the window is
        // detached.
        mTabHost = null;
        mBundle = null;
        mTraining = null;
        mGhostTraining = null;
    }

    private void showShareDialog() {
        // Both trainings are passed under the keys used for sharing, not the keys used by the tab
        // fragments.
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_training_share", mTraining);
        bundle.putParcelable("extra_training_ghost_share", mGhostTraining);
        Intent shadowHistoryShare = new Intent(getApplicationContext(),
                ShareActivityShadow.class);
        // The intent is built from the application context and started with the new-task flag.
        shadowHistoryShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shadowHistoryShare.putExtras(bundle);
        startActivity(shadowHistoryShare);
    }

}
