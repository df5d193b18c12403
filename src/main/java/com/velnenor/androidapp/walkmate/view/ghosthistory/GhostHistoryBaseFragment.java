/*
 * Shows one training next to its ghost training in a tab host with summary and chart tabs, plus a
 * map tab for tracked workouts, and every tab gets the same argument bundle. onCreate picks the
 * two trainings, either from the arguments (storing their ids as last used) or from the last used
 * ids in preferences, and then rebuilds mBundle, which onCreateView hands to the tabs. A flag for
 * a service dialog is saved and restored across recreation. Back press returns a ghost details
 * fragment for the same month, and the share item opens a share screen with both trainings.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.ComponentVivoUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.share.ShareFragmentShadow;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsChartFragment;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsMapFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GhostHistoryBaseFragment extends Fragment implements OnBackPressedListener {

    /**
     * These tab tags are also the tags onDetach uses to find and remove the tab fragments, so the
     * two places must stay in step.
     */
    private static final  String TAB_SUMMARY = "tab_summary";

    private static final  String TAB_CHARTS = "tab_charts";

    private static final  String TAB_MAP = "tab_map";

    /**
     * Saved-state key for whether the service dialog was visible when state was saved.
     */
    private static final String EXTRA_DIALOG_VIVO_SERVICE = "mIsDialogVivoServiceShow_";

    /**
     * Saved-state key that marks a recreation from saved state; onSaveInstanceState always stores
     * true under it.
     */
    private static final String EXTRA_DIALOG_CONFIGURATION = "isOnConfigurationChange";

    private static final String DIALOG_VIVO_SERVICE = "dialog_vivo_service";

    /**
     * Only the year and month of this calendar are read; without arguments it keeps the current
     * date.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();

    /**
     * Holds the incoming arguments first, then is replaced in onCreate by a new bundle that every
     * tab receives.
     */
    private Bundle mBundle;

    private Training mTraining;

    private Training mGhostTraining;

    private FragmentTabHost mTabHost;

    private boolean mIsDialogVivoServiceShow;

    private boolean mIsConfigurationChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        setHasOptionsMenu(true);
        mBundle = getArguments();
        if (savedInstanceState != null) {
            // Both flags stay false on a first creation, because they are only read from saved
            // state.
            mIsDialogVivoServiceShow = savedInstanceState.getBoolean(EXTRA_DIALOG_VIVO_SERVICE, false);
            mIsConfigurationChange = savedInstanceState.getBoolean(EXTRA_DIALOG_CONFIGURATION);
        }
        // The dialog restored with the fragment is dismissed by tag; further down, a new one may
        // be shown if the SIM check passes.
        if(mIsDialogVivoServiceShow){
            BasicDialogFragment.dismissDialogByTag(DIALOG_VIVO_SERVICE,getFragmentManager());
        }
        if (mBundle != null) {
            // The "training_finish" flag marks dialog visibility as true, unless this is a
            // recreation in which the dialog was not showing; in that case it is reset to false.
            boolean isRedirect = mBundle.getBoolean("training_finish", false);
            mTraining = mBundle.getParcelable("training");
            if (isRedirect) {
                ComponentVivoUtils.setDialogVisibility(true);
                if (!mIsDialogVivoServiceShow && mIsConfigurationChange) {
                    ComponentVivoUtils.setDialogVisibility(false);
                }

            }
        }
        // Arguments that carry a training must also carry "training_ghost", since the ghost's id
        // is read just below.
        if (mTraining != null) {
            mGhostTraining = mBundle.getParcelable("training_ghost");
            // The day is set to 1 before the month so that the fields resolve without rollover: on
            // the 31st, setting month 1 (February) with day 31 would resolve into March.
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, mBundle.getInt("year"));
            mCalendar.set(Calendar.MONTH, mBundle.getInt("month"));
            prefs.setLastUsedTrainingId(mTraining.getTrainingId());
            prefs.setLastUsedGhostId(mGhostTraining.getTrainingId());
        } else {
            // Without arguments, both trainings are reloaded from the ids stored as last used by
            // an earlier creation.
            mTraining = TrainingData.getTrainingById(ApplicationData.getPreferences()
                    .getLastUsedTrainingId(), true);
            mGhostTraining = TrainingData.getTrainingById(ApplicationData.getPreferences()
                    .getLastUsedGhostId(), true);
        }
        // The rebuilt bundle carries the resolved trainings and the year and month, so the tabs
        // get the same data in both branches.
        mBundle = new Bundle();
        mBundle.putParcelable("training", mTraining);
        mBundle.putParcelable("training_ghost", mGhostTraining);
        mBundle.putInt("year", mCalendar.get(Calendar.YEAR));
        mBundle.putInt("month", mCalendar.get(Calendar.MONTH));
        if (NetworkUtils.isVivoSimCard()) {
            ComponentVivoUtils.showDialogVivoService(getActivity());
        }
        ((MainActivity) getActivity()).setDrawerUnlockMoode();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_GHOST_HISTORY_DETAILS_00);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
    }

    /**
     * Inflates a tab indicator view and sets its title text.
     */
    private View buildtToLayout(String tabTitle) {
        View tab =  getActivity().getLayoutInflater().inflate(R.layout.tab_layout, null);
        TextView title = (TextView) tab.findViewById(R.id.tab_title);
        title.setText(tabTitle);
        return tab;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Visibility is read at save time so that onCreate can dismiss and reshow the dialog after
        // recreation.
        mIsDialogVivoServiceShow = ComponentVivoUtils.isDialogVisibility();
        outState.putBoolean(EXTRA_DIALOG_VIVO_SERVICE, mIsDialogVivoServiceShow);
        outState.putBoolean(EXTRA_DIALOG_CONFIGURATION, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_ghost_history_details_base, container, false);
        // The tab selected for right-to-left layouts is the summary. With order map, chart,
        // summary it sits at index 2; without the map tab it sits at index 1. Left-to-right
        // layouts leave the summary first, at the default index 0.
        int indexTab = 2;
        if (isAdded()) {
            if(MarketHelper.isRightToLeftLanguage()) {
                // Right-to-left languages get the tabs in reverse order
                mTabHost = (FragmentTabHost) root.findViewById(R.id.tabhostghost);
                // The tabs are added to the activity's support fragment manager, which is why
                // onDetach has to remove them there by tag.
                mTabHost.setup(ApplicationData.getAppContext(), ((MainActivity) getActivity()).getSupportFragmentManager(), R.id.tabcontent);
                if (mTraining.isTrackedWorkout()) {
                    mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP).setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_ROUTE))), TrainingDetailsMapFragment.class,mBundle);
                }else {
                    indexTab--;
                }
                mTabHost.addTab(mTabHost.newTabSpec(TAB_CHARTS).setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GRAPH))), TrainingDetailsChartFragment.class, mBundle);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_SUMMARY).setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GENERAL))), GhostHistorySummaryFragment.class, mBundle);
                mTabHost.setCurrentTab(indexTab);

            } else {
                mTabHost = (FragmentTabHost) root.findViewById(R.id.tabhostghost);
                mTabHost.setup(ApplicationData.getAppContext(), ((MainActivity) getActivity()).getSupportFragmentManager(), R.id.tabcontent);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_SUMMARY).setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GENERAL))), GhostHistorySummaryFragment.class, mBundle);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_CHARTS).setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GRAPH))), TrainingDetailsChartFragment.class, mBundle);
                if (mTraining.isTrackedWorkout()) {
                    mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP).setIndicator(buildtToLayout(getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_ROUTE))), TrainingDetailsMapFragment.class, mBundle);
                }
            }
        }
        mTabHost.getTabWidget().setDividerDrawable(null);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A single share action; onOptionsItemSelected handles it by its id.
        menu.add(Constants.MENU_GROUP_GHOST, Constants.MENU_ITEM_SHARE, Menu.NONE, getString(R.string.WM_TOAST_SHARE_TRAINING))
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_SHARE:
                showShareDialog();
                break;
            default:

                // Any other item id is only logged and then passed on to super.
                Logger.LOGW(getClass().getName(), "Invalid Switch Item");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
    }

    @Override
    public void onDestroyView() {
        // The reference is dropped so it does not outlive the view; onCreateView sets it again.
        mTabHost = null;
        super.onDestroyView();
        ((MainActivity) getActivity()).setIconDrawerNormal();
    }

    @Override
    public Fragment onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("training", mGhostTraining);
        bundle.putInt("year", mCalendar.get(Calendar.YEAR));
        bundle.putInt("month", mCalendar.get(Calendar.MONTH));
        GhostHistoryDetailsFragment ghostHistory = new GhostHistoryDetailsFragment();
        ghostHistory.setArguments(bundle);
        return ghostHistory;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        // Tab fragments are removed only when this fragment leaves for good. During rotation or
        // activity finish they are kept, so the recreated tab host can reuse them.
        if (!activity.isChangingConfigurations() && !activity.isFinishing()) {
            String[] tags =  { TAB_SUMMARY, TAB_CHARTS, TAB_MAP } ;
            FragmentManager fragMan = ((MainActivity) getActivity()).getSupportFragmentManager();
            for (int i = 0; i < tags.length; i++) {
                android.support.v4.app.Fragment frag = fragMan.findFragmentByTag(tags[i]);
                if (frag != null) {
                    // commitAllowingStateLoss is used because detaching may happen after the
                    // activity has saved its state.
                    fragMan.beginTransaction().remove(frag).commitAllowingStateLoss();
                }
            }
            UIUtils.removeFragmentChild(this );
        }
    }


    /**
     * Passes both trainings to the share screen under its own keys, then replaces the current
     * fragment, but only when hosted by MainActivity.
     */
    private void showShareDialog() {
        ShareFragmentShadow shadowHistoryShareFragment = new ShareFragmentShadow();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_training_share", mTraining);
        bundle.putParcelable("extra_training_ghost_share", mGhostTraining);
        shadowHistoryShareFragment.setArguments(bundle);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(), shadowHistoryShareFragment,
                    false);
        }
    }
}
