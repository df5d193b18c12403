/*
 * Shows the details of one training in a tab host with summary and chart tabs, plus a route map
 * tab for tracked workouts. Every tab fragment gets the same argument bundle, holding the training
 * and its year and month. onCreate takes the training from the arguments, or else from the
 * last-used training id in preferences, and rebuilds that bundle; onCreateView then builds the
 * tabs from it, in reverse order for right-to-left languages. The options menu opens a share
 * screen with duration and distance, or confirms and deletes the training on a background thread
 * before returning to the history list.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.ComponentVivoUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrainingDetailsBaseFragment extends Fragment implements OnBackPressedListener {
    private static final String TAB_SUMMARY = "tab_summary";
    private static final String TAB_CHARTS = "tab_charts";
    private static final String TAB_MAP = "tab_map";
    private static final String DIALOG_VIVO_SERVICE = "dialog_vivo_service";
    private static final String DIALOG_DELETE_TRAINING = "confirm_delete_dialog_training";
    private static final String EXTRA_DIALOG_CONFIGURATION = "isOnConfigurationChange";
    private static final String EXTRA_DIALOG_VIVO_SERVICE = "mIsDialogVivoServiceShow_";

    /**
     * Only its year and month are read back, to pass on to the tabs; it starts at the current
     * date.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();
    /**
     * Holds the incoming arguments at first, then onCreate replaces it with the bundle shared by
     * all tabs; onDestroyView nulls it.
     */
    private Bundle mBundle;
    private FragmentTabHost mTabHost;
    private Training mTraining;
    /**
     * Becomes true only when state was restored, because onSaveInstanceState always writes true
     * under its key.
     */
    private boolean mIsConfigurationChange;
    private boolean mIsDialogVivoServiceShow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mBundle = getArguments();
        if (savedInstanceState != null) {
            mIsDialogVivoServiceShow = savedInstanceState
                    .getBoolean(EXTRA_DIALOG_VIVO_SERVICE, false);
            mIsConfigurationChange = savedInstanceState.getBoolean(EXTRA_DIALOG_CONFIGURATION);
        }
        // If the Vivo dialog was showing before recreation, its old copy is dismissed by tag;
        // showDialogVivoService below may show it again.
        if (mIsDialogVivoServiceShow) {
            BasicDialogFragment
                    .dismissDialogByTag(DIALOG_VIVO_SERVICE, getFragmentManager());
        }
        if (mBundle != null) {
            mTraining = (Training) mBundle.getParcelable("training");
            // "training_finish" set in the arguments marks the Vivo dialog visible. After a
            // configuration change where the dialog was not showing, the flag is set back to
            // false.
            boolean isRedirect = mBundle.getBoolean("training_finish", false);
            if (isRedirect) {
                ComponentVivoUtils.setDialogVisibility(true);
                if (mIsConfigurationChange && !mIsDialogVivoServiceShow) {
                    ComponentVivoUtils.setDialogVisibility(false);
                }
            }
        }
        if (mTraining != null) {
            // Stored so that a later creation without arguments can reload this training through
            // getLastUsedTrainingId.
            ApplicationData.getPreferences().setLastUsedTrainingId(mTraining.getTrainingId());
            // The day is set to 1 before year and month. For example, on a calendar at the 31st,
            // setting month February would otherwise roll the date into March.
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, mBundle.getInt("year"));
            mCalendar.set(Calendar.MONTH, mBundle.getInt("month"));
        } else {
            mTraining = TrainingData.getTrainingById(
                    ApplicationData.getPreferences().getLastUsedTrainingId(), true);
            // With no arguments and no stored training, the history list replaces this fragment.
            // The rest of onCreate still runs, with a null training and the current year and
            // month.
            if (mTraining == null) {
                ((MainActivity) getActivity())
                        .replaceFragment(((MainActivity) getActivity()).getFragmentManager(),
                                new BaseTrainingHistory(), false);
            } else {
                mCalendar.setTimeInMillis(mTraining.getTrainingDate());
            }
        }
        // A fresh bundle, so the tabs see the resolved training even when it came from
        // preferences, with year and month taken from mCalendar.
        mBundle = new Bundle();
        mBundle.putParcelable("training", mTraining);
        mBundle.putInt("year", mCalendar.get(Calendar.YEAR));
        mBundle.putInt("month", mCalendar.get(Calendar.MONTH));

        //Display dialog info of Vivo device

        if (NetworkUtils.isVivoSimCard()) {
            ComponentVivoUtils.showDialogVivoService(getActivity());
        }
        ((MainActivity) getActivity()).setDrawerUnlockMoode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the current dialog state from the utility rather than reusing the value set in
        // onCreate.
        mIsDialogVivoServiceShow = ComponentVivoUtils.isDialogVisibility();
        outState.putBoolean(EXTRA_DIALOG_VIVO_SERVICE, mIsDialogVivoServiceShow);
        // Always true, so the next onCreate knows it is running after a state save.
        outState.putBoolean(EXTRA_DIALOG_CONFIGURATION, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.layout_training_history_details_base, container, false);
        // Position of the summary tab in right-to-left order (map, charts, summary). Without a map
        // tab the summary sits at index 1, e.g. 2 - 1 = 1.
        int indexTab = 2;
        if (isAdded()) {
            // Right-to-left adds the tabs in reverse so the summary is rightmost, and then selects
            // it explicitly. Left-to-right adds the summary first.
            if (MarketHelper.isRightToLeftLanguage()) {
                mTabHost = (FragmentTabHost) rootLayout.findViewById(R.id.tabhosttraining);
                // Tab contents go into the activity's support fragment manager, not a child
                // manager, which is why onDetach removes them by tag.
                mTabHost.setup(ApplicationData.getAppContext(),
                        ((MainActivity) getActivity()).getSupportFragmentManager(),
                        R.id.tabcontenttraining);
                if (mTraining != null && mTraining.isTrackedWorkout()) {
                    mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP).setIndicator(buildtToLayout(
                            getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_ROUTE))),
                            TrainingDetailsMapFragment.class, mBundle);
                } else {
                    indexTab--;
                }
                mTabHost.addTab(mTabHost.newTabSpec(TAB_CHARTS)
                                .setIndicator(buildtToLayout(
                                        getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GRAPH))),
                        TrainingDetailsChartFragment.class, mBundle);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_SUMMARY).setIndicator(buildtToLayout(
                        getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GENERAL))),
                        TrainingDetailsFragment.class, mBundle);
                mTabHost.setCurrentTab(indexTab);
            } else {
                mTabHost = (FragmentTabHost) rootLayout.findViewById(R.id.tabhosttraining);
                mTabHost.setup(ApplicationData.getAppContext(),
                        ((MainActivity) getActivity()).getSupportFragmentManager(),
                        R.id.tabcontenttraining);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_SUMMARY).setIndicator(buildtToLayout(
                        getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GENERAL))),
                        TrainingDetailsFragment.class, mBundle);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_CHARTS)
                                .setIndicator(buildtToLayout(
                                        getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_GRAPH))),
                        TrainingDetailsChartFragment.class, mBundle);
                if (mTraining != null && mTraining.isTrackedWorkout()) {
                    mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP).setIndicator(buildtToLayout(
                            getResources().getString(R.string.WM_TABHOST_TRAINING_HISTORY_ROUTE))),
                            TrainingDetailsMapFragment.class, mBundle);
                }
            }
        }
        // Removes the divider drawn between tab indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_TRAINING_HISTORY_DETAILS);

        restoreListeners();
    }

    /**
     * Inflates the shared tab_layout and sets its title text; used as the indicator for each tab.
     */
    private View buildtToLayout(String tabTitle) {
        View tab = getActivity().getLayoutInflater().inflate(R.layout.tab_layout, null);
        TextView icon = (TextView) tab.findViewById(R.id.tab_title);
        icon.setText(tabTitle);
        return tab;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
    }

    @Override
    public void onDestroyView() {
        // Drops references held by the view phase; mCalendar and the dialog flags are kept.
        mBundle = null;
        mTraining = null;
        mTabHost = null;
        super.onDestroyView();
        ((MainActivity) getActivity()).setIconDrawerNormal();

    }

    @Override
    public android.app.Fragment onBackPressed() {

        // Back navigation hands the activity a new history list to show in place of this screen.
        return new BaseTrainingHistory();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        MainActivity activity = (MainActivity) getActivity();
        // Only when leaving this screen for good, not on rotation or finish, are the tab fragments
        // removed from the activity's manager. commitAllowingStateLoss lets the removal go through
        // even after state has been saved.
        if (!activity.isChangingConfigurations() && !activity.isFinishing()) {
            // These match the tab spec tags, which FragmentTabHost uses as the fragment tags of
            // its tabs.
            String[] tags = {TAB_SUMMARY, TAB_CHARTS, TAB_MAP};
            FragmentManager fragMan = ((MainActivity) getActivity()).getSupportFragmentManager();
            for (int i = 0; i < tags.length; i++) {
                android.support.v4.app.Fragment frag = fragMan.findFragmentByTag(tags[i]);
                if (frag != null) {
                    fragMan.beginTransaction().remove(frag).commitAllowingStateLoss();
                }
            }
            UIUtils.removeFragmentChild(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The constant is used as both group and item id; onOptionsItemSelected matches on the
        // item id.
        menu.add(Constants.MENU_ITEM_SHARE, Constants.MENU_ITEM_SHARE, 0, getString(R.string.WM_TOAST_SHARE_TRAINING))
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Constants.MENU_ITEM_DELETE_TRAINING, Constants.MENU_ITEM_DELETE_TRAINING, 0, getString(R.string.WM_ITEM_HISTORY_DELETE_TRAINING));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // The superclass result is returned even for the two handled items.
        return super.onOptionsItemSelected(item);
    }

    private void showConfirmDeleteDialog() {
        // Checked by tag, so a second tap does not stack another confirmation dialog.
        if (BasicDialogFragment.canAddDialog(((MainActivity) getActivity()).getFragmentManager(),
                DIALOG_DELETE_TRAINING)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_DELETE_TRAINING);
            dialog.setCustomMessage(R.string.WM_DIALOG_DELETE_TRAINING);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialog.show(((MainActivity) getActivity()).getFragmentManager(),
                    DIALOG_DELETE_TRAINING);
        }
    }

    @SuppressLint("NewApi")
    private DialogInterface.OnClickListener getPositiveConfirmDelete() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The id is read on the UI thread before the task starts, so the background work
                // does not depend on mTraining, which onDestroyView nulls.
                final String trainingId = Long.toString(mTraining.getTrainingId());
                // Runs on the thread pool executor instead of the default serial executor, so
                // other queued tasks do not delay the delete.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        TrainingData.deleteTraining(trainingId,
                                false);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // The fragment may be detached by the time the delete finishes; in that
                        // case navigation is skipped.
                        if (getActivity() == null) {
                            return;
                        }
                        ((MainActivity) getActivity())
                                .replaceFragment(getActivity().getFragmentManager(),
                                        new BaseTrainingHistory(), false);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        };
    }

    private void showShareDialog() {
        ShareFragment trainingShareFragment = new ShareFragment();
        Bundle bundle = new Bundle();
        // The share type depends on whether the workout was tracked. It is stored under the key
        // "count_steps".
        if (mTraining.isTrackedWorkout()) {
            bundle.putSerializable("count_steps", ShareFragment.ShareType.TYPE_TRAINING_OUTDOOR_SHARE);
        } else {
            bundle.putSerializable("count_steps", ShareFragment.ShareType.TYPE_TRAINING_INDOOR_SHARE);
        }

        // The duration is cast to float to fit the bundle's float entry.
        bundle.putFloat("time_training",
                (float) mTraining.getTrainingDuration());
        bundle.putFloat("distance",
                mTraining.getTotalDistance());

        trainingShareFragment.setArguments(bundle);

        // Navigation happens only when hosted by MainActivity; otherwise the prepared fragment is
        // dropped.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                    trainingShareFragment, false);
        }
    }

    @SuppressLint("NewApi")
    private void restoreListeners() {
        // A delete dialog still attached after recreation gets a fresh positive listener bound to
        // this fragment instance, so a confirmation deletes this instance's training.
        BasicDialogFragment basicDialog = (BasicDialogFragment) ((MainActivity) getActivity())
                .getFragmentManager()
                .findFragmentByTag(DIALOG_DELETE_TRAINING);
        if (basicDialog != null) {
            basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
        }
    }
}
