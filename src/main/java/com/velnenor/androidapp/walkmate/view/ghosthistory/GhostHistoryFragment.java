/*
 * Lists the trainings with a ghost for one month and lets the user switch months through a month
 * navigator. Tapping an entry opens a details fragment, which gets the training plus the current
 * year and zero-based month. The month comes from the arguments when they are present, otherwise
 * from the current date. mCalendar tracks the month being shown. Loading checks a map keyed by
 * year and month before starting a background query, and a new query cancels any earlier one that
 * is still running. The back press returns a new ClassicFragment.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.Fragment;
import android.app.ListFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.components.MonthNavigatorView;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The GhostHistoryFragment of the Walkmate app will be shown. The {@link ListFragment} of the
 * application will be loaded into the current fragment. It is possible to navigate to
 * the GhostHistoryDetailsFragment, by clicking on an element on the list.
 * This class overrides onListItemClick of the
 * {@link ListFragment} in order to call the GhostHistoryDetailsFragment.
 */
public class GhostHistoryFragment extends ListFragment implements MonthNavigatorView.MonthNavigatorListener,
        OnBackPressedListener {

    private Calendar mCalendar;

    private MonthNavigatorView mMonthNavigator;

    /**
     * Holds the running query, so a later month change can cancel it.
     */
    private AsyncTask<Integer, Void, List<Training>> mLoadTrainingsTask;

    /**
     * Keys are the year's digits followed by the zero-based month's digits, so March of a given
     * year gets the year with "2" appended.
     */
    private Map<String, List<Training>> mLoadedTrainingsList;

    /**
     * Constructor.
     */
    public GhostHistoryFragment() {
        super();
        // Starts at the current date and time until arguments override it.
        mCalendar = GregorianCalendar.getInstance();
    }

    /**
     * Creates the fragment showing the given month.
     * 
     * @param year
     *            The year
     * @param month
     *            The month
     */
    public GhostHistoryFragment(int year, int month) {
        super();
        // Day 1 with a zero-based month. The values are also stored as arguments so that onCreate
        // can rebuild the calendar when the framework recreates the fragment through the
        // no-argument constructor.
        mCalendar = new GregorianCalendar(year, month, 1);
        Bundle arguments = new Bundle();
        arguments.putInt("year", year);
        arguments.putInt("month", month);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("year") && arguments.containsKey("month")) {
            // Arguments take precedence over whatever calendar the constructor set.
            mCalendar = new GregorianCalendar(arguments.getInt("year"), arguments.getInt("month"), 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.ghost_history, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set action bar title
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setTitle(R.string.WM_ACTIONBAR_SUBTITLE_GHOST_HISTORY);

        // Looked up through the activity, whose view tree already contains this fragment's view at
        // this stage.
        mMonthNavigator = (MonthNavigatorView) getActivity().findViewById(R.id.monthNavigator);
        mMonthNavigator.setMonthNavigatorListener(this);
        mMonthNavigator.setDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH));
        // Created before loadTrainings, which reads it straight away.
        mLoadedTrainingsList = new HashMap<String, List<Training>>();

        loadTrainings(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH));
        // The empty view is shown while the adapter has no items, for example in a month with no
        // ghost trainings.
        getListView().setEmptyView(getActivity().findViewById(android.R.id.empty));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // The position indexes the adapter, which holds the list for the month currently shown.
        Training training = ((GhostTrainingListAdapter)getListAdapter()).getItem(position);

        Bundle arguments = new Bundle();
        arguments.putParcelable("training", training);
        arguments.putInt("year", mCalendar.get(Calendar.YEAR));
        arguments.putInt("month", mCalendar.get(Calendar.MONTH));

        GhostHistoryDetailsFragment ghostHistoryDetailsFragment = new GhostHistoryDetailsFragment();
        ghostHistoryDetailsFragment.setArguments(arguments);

        // Remove current fragment and add GhostHistoryDetailsFragment
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(getFragmentManager(),
                    ghostHistoryDetailsFragment, false);
        }
    }

    private void loadTrainings(final int year, final int month) {
        String key = String.valueOf(year) + month;
        // A stored list is shown without querying, and in that case mCalendar is not moved to the
        // requested month.
        if (mLoadedTrainingsList.containsKey(key)) {
            setItems(mLoadedTrainingsList.get(key));
        } else {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);

            if (mLoadTrainingsTask != null) {
                // A cancelled AsyncTask does not run onPostExecute, so a slow result for an
                // earlier month cannot overwrite the newer one.
                mLoadTrainingsTask.cancel(true);
            }

            mLoadTrainingsTask = new AsyncTask<Integer, Void, List<Training>>() {

                @Override
                protected List<Training> doInBackground(Integer... params) {
                    // params[0] is the year and params[1] the zero-based month, in the same order
                    // as the execute call.
                    return TrainingData.getTrainingsWithGhostByMonth(params[0],
                            params[1]);
                }

                @Override
                protected void onPostExecute(List<Training> result) {
                    setItems(result);
                }

            };
            mLoadTrainingsTask.execute(year, month);
        }
    }

    private void setItems(List<Training> trainings) {
        // The first result creates the adapter. Later results reuse it by clearing it and
        // refilling it, so the list keeps its adapter across month changes.
        if (getListAdapter() == null) {
            setListAdapter(new GhostTrainingListAdapter(getActivity(), trainings));
        } else {
            GhostTrainingListAdapter adapter = (GhostTrainingListAdapter) getListAdapter();
            adapter.clear();
            adapter.addAll(trainings);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
        loadTrainings(year, month);
    }

    @Override
    public Fragment onBackPressed() {
        // Navigation is left to the caller, which receives a fresh ClassicFragment to show
        // instead.
        return new ClassicFragment();
    }
}
