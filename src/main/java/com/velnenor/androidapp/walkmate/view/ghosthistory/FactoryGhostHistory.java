/*
 * Shows the trainings with a ghost for one month and year, loaded in the background from
 * TrainingData and sorted by date. From the list the user opens a training's details or deletes it
 * after confirming. The month and year are parsed from a tab title in the constructor and stored
 * in the arguments, which onCreate reads back when the fragment is rebuilt through the empty
 * constructor. onActivityCreated then starts the load and rewires any dialogs that survived
 * recreation. Deletion runs from the adapter listener through a tagged yes/no dialog to a
 * background delete, whose completion removes the item from both the list and the adapter.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.MultipleActionDialog;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToAnimationFragment;
import com.velnenor.androidapp.walkmate.view.listener.ScrollChangedListener;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Fragment that contains a list with the trainings with ghost of a given month and year.
 */
public class FactoryGhostHistory extends Fragment implements ViewTreeObserver.OnScrollChangedListener {
    /**
     * Holds the tab title; onCreate treats null as the sign that the constructor did not run, so
     * the title and date must come from the arguments.
     */
    public String mParameter;
    private static final String DIALOG_DELETE_SHADOW = "confirm_delete_dialog_shadow";
    private static final String DIALOG_LONG_PRESS_ACTION_LIST = "long_press_action_list_dialog";
    /**
     * Every dialog tag this fragment shows; onDestroyView dismisses each one by tag.
     */
    private static final String[] DIALOGS = {DIALOG_DELETE_SHADOW, DIALOG_LONG_PRESS_ACTION_LIST};
    /**
     * Static, so it is shared by every instance; each non-null load result replaces it, and a null
     * result leaves the previous list in place for the new adapter.
     */
    private static ArrayList<Training> mTrainingsList = new ArrayList<>();
    private GhostTrainingListAdapter mShadowListAdapter;
    private LinearLayout mContainerShadowHistory;
    /**
     * Its YEAR and MONTH name the month being shown; they are passed to the load task and to the
     * details fragment.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();
    /**
     * Static fields written by the constructor and read back straight away to fill the calendar
     * and the arguments.
     */
    private static int mYear, mMonth;
    private ListView mTrainingListView;
    private Toolbar mToolbarContainer;
    /**
     * The running load, kept so that a new load or onDetach can cancel it.
     */
    private AsyncTask<LoadTrainingParams, Void, List<Training>> mLoadTrainingsTask;
    private Button mLearnMore;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ScrollView mScrollView;
    private ScrollChangedListener mScrollListener;
    private Training mTraining;
    private ProgressBar mProgressBar;
    /**
     * Toolbar height in dp, converted to pixels with UIUtils.dpToPx wherever it is used.
     */
    private static int HEIGHT_TOOLBAR = 57;

    /**
     * empty constructor
     */
    public FactoryGhostHistory() {
    }

    /**
     * Creates a history with a pagerSlidingtabStrip, a title and a view pager
     *
     * @param pagerSlidingTabStrip
     * @param title
     * @param viewPager
     */
    public FactoryGhostHistory(PagerSlidingTabStrip pagerSlidingTabStrip, String title, ViewPager viewPager) {
        // The strip is stored here; if it is not supplied, getPagerSlidingTabStrip looks it up in
        // the activity later.
        setPagerSlidingTabStrip(pagerSlidingTabStrip);

        if (title != null) {
            mParameter = title;
            // The title is split at its last space: the month name of the current locale before
            // it (it may hold spaces, as the Catalan "de gener"), the year after it. A title with
            // no space throws here.
            String[] time = title.split(" (?=\\S+$)");
            setMonth(UIUtils.getIntMonthShortName(time[0], ApplicationData.getAppContext().getResources().getConfiguration().locale));
            setYear(UIUtils.getNumberHinduArabic(time[1]));

            // Day 1 is set before the month so a lenient calendar cannot roll over: built on the
            // 31st with MONTH set to February, it would resolve to March, while from day 1 it
            // stays February.
            mCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
            mCalendar.set(GregorianCalendar.YEAR, getYear());
            mCalendar.set(GregorianCalendar.MONTH, getMonth());

            // The title and parsed numbers go into the arguments so a fragment rebuilt by the
            // system through the empty constructor can restore them in onCreate.
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("year", getYear());
            args.putInt("month", getMonth());
            setArguments(args);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Runs only for an instance that lacks a title, and only when the arguments hold one; year
        // and month are stored together with the title, so reading them here is consistent.
        if (mParameter == null && args != null && args.containsKey("title")) {
            mParameter = args.getString("title");
            mCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
            mCalendar.set(GregorianCalendar.YEAR, args.getInt("year"));
            mCalendar.set(GregorianCalendar.MONTH, args.getInt("month"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the root of the layout file are not
        // applied from a container.
        View v = inflater.inflate(R.layout.layout_ghost_history, null);
        mContainerShadowHistory = (LinearLayout) v.findViewById(R.id.emptyShadow);
        mLearnMore = ((Button) v.findViewById(R.id.btnLearnMore));

        mLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation goes through MainActivity; under any other activity the button does
                // nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(), new HowToAnimationFragment(), false);
                }
            }
        });

        mScrollView = (ScrollView) v.findViewById(R.id.scrollView);
        // The view is rebuilt at the top of its scroll range.
        mScrollView.setScrollY(0);

        mTrainingListView = (ListView) v.findViewById(R.id.listTrainingHistory);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_GHOST_HISTORY);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();

        //we need de current activity to find the progressBar and show it while loading programs
        mProgressBar = (ProgressBar) getActivity().findViewById(R.id.progressbar_history_ghost);

        // Uses the calendar filled by the constructor or onCreate; if neither set a title, it is
        // still the current month.
        loadTrainings(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH));

        // restores all the listeners
        restoreListeners();
    }

    /**
     * Loads the trainings with ghost of the given month and year
     *
     * @param year
     * @param month
     */
    private void loadTrainings(int year, int month) {
        // The calendar is updated before the task starts so clicks made during loading already
        // pass this month to the details fragment.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);

        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a late result
        // from an earlier month cannot overwrite this one.
        if (mLoadTrainingsTask != null) {
            mLoadTrainingsTask.cancel(true);
        }

        mLoadTrainingsTask = new AsyncTask<LoadTrainingParams, Void, List<Training>>() {

            @Override
            protected void onPreExecute() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Training> doInBackground(LoadTrainingParams... params) {
                // Only the first parameter is read; a null one yields a null result, which keeps
                // the old list.
                LoadTrainingParams arg = params[0];

                if (arg == null) {
                    return null;
                }

                // Runs off the main thread; the views are only touched again in onPostExecute.
                return TrainingData.getTrainingsWithGhostByMonth(arg.year, arg.month);
            }

            @Override
            protected void onPostExecute(List<Training> trainings) {
                if (trainings != null) {
                    // The cast requires TrainingData to return an ArrayList; any other List type
                    // throws ClassCastException here.
                    mTrainingsList = (ArrayList<Training>) trainings;
                    Collections.sort(mTrainingsList, Training.getDateComparator(true));
                }

                // The activity is null once the fragment is detached; then no view is touched and
                // the progress bar stays as it was.
                if(getActivity() != null){
                    mShadowListAdapter = new GhostTrainingListAdapter(getActivity(), mTrainingsList);

                    if (isAdded()) {
                        mShadowListAdapter.setGhostTrainingAdapterListener(getGhostTrainingAdapterListener());
                        mTrainingListView.setAdapter(mShadowListAdapter);
                        // With no trainings, the list shows the emptyShadow container and its
                        // learn-more button instead.
                        mTrainingListView.setEmptyView(mContainerShadowHistory);
                        mTrainingListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        };

        // execute uses AsyncTask's serial executor, so loads queue behind one another, unlike the
        // delete task, which runs on the thread pool.
        mLoadTrainingsTask.execute(new LoadTrainingParams(year, month));
    }

    /**
     * On click listener for training objects clicked in this section, shows a detail for selected training
     *
     * @return AdapterView.OnItemClickListener
     */
    private AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Training trainingItemSelected;

                trainingItemSelected = mShadowListAdapter.getItem(position);
                Bundle bundle = new Bundle();
                bundle.putParcelable("training", trainingItemSelected);
                // The details fragment receives the training plus the shown year and month under
                // the same keys as in onGhostTrainingSelected.
                bundle.putInt("year", mCalendar.get(Calendar.YEAR));
                bundle.putInt("month", mCalendar.get(Calendar.MONTH));
                GhostHistoryDetailsFragment fragment = new GhostHistoryDetailsFragment();
                fragment.setArguments(bundle);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).replaceFragment(((MainActivity) getActivity()).getFragmentManager(), fragment, false);
                }
            }
        };
    }

    @Override
    public void onDetach() {
        // Cancelled here so onPostExecute cannot touch views or the activity after detaching.
        if (mLoadTrainingsTask != null) {
            mLoadTrainingsTask.cancel(true);
        }

        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dialogs are shown in the activity's framework FragmentManager, so they are looked up
        // there, and they are dismissed with the view so they do not outlive it.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        for (String dialogTag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(dialogTag, fragmentManager);
        }
    }

    /**
     * Set scrollView position
     *
     * @param scrollPosition (pixels)
     */
    public void setScrollPosition(int scrollPosition) {
        // Null before onCreateView, when the call is ignored.
        if (mScrollView != null) {
            mScrollView.setScrollY(scrollPosition);
        }
    }

    @Override
    public void onScrollChanged() {
        if (mScrollListener != null) {
            // Only vertical scrolling is reported; the x offset is always 0.
            mScrollListener.onScrollChanged(0, mScrollView.getScrollY());
        }
    }

    /**
     * Sets a change listener for this scroll
     *
     * @param listener
     */
    public void setScrollObserver(ScrollChangedListener listener) {
        mScrollListener = listener;
        // Needs mScrollView, so call it after onCreateView; onPause unregisters the observer and
        // clears the listener, so it must be set again after each pause.
        if (listener != null) {
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    /**
     * Gets the view pager tabStrip (view)
     *
     * @return {@link #mPagerSlidingTabStrip}
     */
    private PagerSlidingTabStrip getPagerSlidingTabStrip() {
        // Lazily found in the activity when the constructor did not supply a strip.
        if (mPagerSlidingTabStrip == null) {
            mPagerSlidingTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
        }
        return mPagerSlidingTabStrip;
    }

    /**
     * Gets the year on filter
     *
     * @return mYear (current value)
     */
    private int getYear() {
        return mYear;
    }

    /**
     * Gets the month on filter
     *
     * @return mMonth (currentValue)
     */
    private int getMonth() {
        return mMonth;
    }

    /**
     * Sets the pagerSlidingTabStrip
     *
     * @param pagerSlidingTabStrip
     */
    private void setPagerSlidingTabStrip(PagerSlidingTabStrip pagerSlidingTabStrip) {
        this.mPagerSlidingTabStrip = pagerSlidingTabStrip;
    }

    /**
     * Sets year throgh a given year
     *
     * @param year
     */
    private static void setYear(int year) {
        mYear = year;
    }

    /**
     * Sets the month throuth a given month
     *
     * @param month
     */
    private static void setMonth(int month) {
        mMonth = month;
    }

    /**
     * Holds the month and year passed to the trainings loading task
     */
    private class LoadTrainingParams {
        public int year, month;

        public LoadTrainingParams(int year, int month) {
            this.year = year;
            this.month = month;
        }
    }

    /**
     * Gets the {@link Toolbar} element from main activity
     *
     * @return the Toolbar item called with id :R.id.toolbar
     */
    private Toolbar getToolbarContainer() {
        // Looked up only while the fragment is attached, so the result may be null.
        if (isAdded() && mToolbarContainer == null) {
            mToolbarContainer = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        return mToolbarContainer;
    }

    /**
     * Rule that moves pagerSlidingTabStrip and toolbar when it is necesary
     */
    private void scrollRuleHideMenu() {
        // The toolbar and tab strip follow the scroll up to the toolbar height, then stay clamped:
        // at density 2 the limit is 114 px, so scrollY 50 gives -50 and scrollY 200 gives -114.
        if (mScrollView.getScrollY() <= UIUtils.dpToPx(HEIGHT_TOOLBAR)) {
            if (getToolbarContainer() != null && getPagerSlidingTabStrip() != null) {
                getToolbarContainer().setTranslationY(-mScrollView.getScrollY());
                getPagerSlidingTabStrip().setTranslationY(-mScrollView.getScrollY());
            }
        } else {
            if (getToolbarContainer() != null && getPagerSlidingTabStrip() != null) {
                getToolbarContainer().setTranslationY(-UIUtils.dpToPx(HEIGHT_TOOLBAR));
                getPagerSlidingTabStrip().setTranslationY(-UIUtils.dpToPx(HEIGHT_TOOLBAR));
            }
        }
    }

    /**
     * Creates the listener for the ghost training list adapter
     *
     * @return GhostTrainingAdapterListener
     */
    private GhostTrainingListAdapter.GhostTrainingAdapterListener getGhostTrainingAdapterListener() {
        return new GhostTrainingListAdapter.GhostTrainingAdapterListener() {
            @Override
            public void onDeleteItem(Training training) {
                // One field holds the training to delete; a later request replaces it before the
                // confirmation runs.
                mTraining = training;
                showConfirmDeleteDialog();
            }

            @Override
            public void onGhostTrainingSelected(Training training) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("training", training);
                bundle.putInt("year", mCalendar.get(Calendar.YEAR));
                bundle.putInt("month", mCalendar.get(Calendar.MONTH));
                GhostHistoryDetailsFragment fragment = new GhostHistoryDetailsFragment();
                fragment.setArguments(bundle);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).replaceFragment(((MainActivity) getActivity()).getFragmentManager(), fragment, false);
                }
            }

        };
    }


    /**
     * Shows a dialog with the actions available for a training
     *
     * @param training
     */
    private void showDeleteDialog(Training training) {
        // canAddDialog decides whether a dialog with this tag may be added, which guards against
        // stacking the same dialog twice.
        if (BasicDialogFragment.canAddDialog(((MainActivity) getActivity()).getFragmentManager(), DIALOG_LONG_PRESS_ACTION_LIST)) {
            mTraining = training;

            MultipleActionDialog multipleActionDialog = new MultipleActionDialog();
            multipleActionDialog.setArrayResId(R.array.list_action_delete);
            multipleActionDialog.setListener(getActionListDialogListener());
            multipleActionDialog.show(((MainActivity) getActivity()).getFragmentManager(), DIALOG_LONG_PRESS_ACTION_LIST);
        }
    }

    /**
     * OnClick listener for each action item inside {@link #showDeleteDialog(Training)}
     *
     * @return OnClickListener
     */
    private DialogInterface.OnClickListener getActionListDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The chosen item index is ignored; any action in the list leads to the delete
                // confirmation.
                showConfirmDeleteDialog();
            }
        };
    }

    /**
     * Show a confirmation dialog to delete passed training
     */
    private void showConfirmDeleteDialog() {
        // Gated by the same tag check, so repeated delete taps open one confirmation at most.
        if (BasicDialogFragment.canAddDialog(((MainActivity) getActivity()).getFragmentManager(), DIALOG_DELETE_SHADOW)) {
            BasicDialogFragment yesNoDialog = new BasicDialogFragment();
            yesNoDialog.setCustomTitle(R.string.WM_DIALOG_TITLE_DELETE_TRAINING);
            yesNoDialog.setCustomMessage(R.string.WM_DIALOG_DELETE_TRAINING);
            yesNoDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            // A null listener lets "No" just close the dialog, leaving mTraining unchanged.
            yesNoDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            yesNoDialog.show(((MainActivity) getActivity()).getFragmentManager(), DIALOG_DELETE_SHADOW);
        }
    }

    /**
     * Positive OnClickListener for confirmation dialog
     *
     * @return OnClickListener
     */
    private DialogInterface.OnClickListener getPositiveConfirmDelete() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // mTraining is read on the worker thread when the task runs, so it deletes
                        // whichever training was stored last.
                        TrainingData.deleteTraining(Long.toString(mTraining.getTrainingId()), false);
                        // The result is always true, and onPostExecute does not read it.
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        Toast.makeText(ApplicationData.getAppContext(), R.string.WM_TOAST_REMOVED_TRAINING_00, Toast.LENGTH_SHORT).show();
                        // The list is updated only after the delete finishes, on the main thread.
                        removeProgramAt();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /**
     * Restores all the listeners for dialogs
     */
    private void restoreListeners() {
        // Surviving dialogs still hold listeners from the old fragment instance; they are rewired
        // to this one. The delete dialog is checked only when no action-list dialog is found.
        FragmentManager fragmentManager = ((MainActivity) getActivity()).getFragmentManager();

        MultipleActionDialog multipleActionDialog = (MultipleActionDialog) fragmentManager.findFragmentByTag(DIALOG_LONG_PRESS_ACTION_LIST);
        if (multipleActionDialog != null) {
            multipleActionDialog.setListener(getActionListDialogListener());
        } else {
            BasicDialogFragment dialog = (BasicDialogFragment) fragmentManager.findFragmentByTag(DIALOG_DELETE_SHADOW);
            if (dialog != null) {
                dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
                dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            }
        }
    }

    /**
     * Removes the selected training from the training list data
     */
    private void removeProgramAt() {
        // The training is removed by equality from the static list and from the adapter, then the
        // adapter is told to redraw.
        mTrainingsList.remove(mTraining);
        mShadowListAdapter.remove(mTraining);
        mShadowListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The action-list dialog is dismissed on pause, while the delete confirmation is kept and
        // later rewired by restoreListeners.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        MultipleActionDialog multipleActionDialog = (MultipleActionDialog) fragmentManager.findFragmentByTag(DIALOG_LONG_PRESS_ACTION_LIST);

        if (mScrollListener != null) {
            // Removed so the view tree stops calling back into a paused fragment; mScrollListener
            // is cleared to match.
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
            mScrollListener = null;
        }

        if (multipleActionDialog != null) {
            multipleActionDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
    }
}
