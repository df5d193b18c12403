/*
 * Shows the goal of one section of a training program: its number, target time, target distance,
 * and completion bar with percentage, above a list of all sections. onCreate reads the program and
 * starting section index from the arguments, and onCreateView builds the views and the list
 * adapter. onCreateView also registers this fragment as section delegate of a TrainingFragment
 * found by tag; onViewCreated then fills in the header. After that, the training screen pushes
 * changes through the SectionInterface methods, which rewrite the header, the adapter contents and
 * mCurrentSectionIndex. Only the program survives recreation, saved under "save_instance_program"
 * and read back in onViewCreated.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.components.CustomProgressBar;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TrainingGoalsFragment extends Fragment implements SectionInterface, OnBackPressedListener {

    public static final String EXTRA_TRAINING_PROGRAM = "training_program";

    /**
     * Read with getInt, so a missing value gives section 0.
     */
    public static final String EXTRA_INDEX_TRAINING_PROGRAM = "index_training_program";

    private BigDataTile mGoalsTile;

    private TextView mSectionNumber, mProgressBarValue, mSectionValueDistance, mSectionValueTime;

    private CustomProgressBar mGoalProgressbar;

    private ListView mListGoalsTraining;

    /**
     * Starts empty so the adapter always gets a list, even without arguments. It is replaced by
     * the program's sections when a program is supplied.
     */
    private List<ProgramSection> mSections = new ArrayList<ProgramSection>();

    private TrainingSectionsAdapter mAdapter = null;

    private Program mProgram = null;

    /**
     * Zero-based position of the highlighted section. It is clamped in onViewCreated and changed
     * by the section callbacks.
     */
    private int mCurrentSectionIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Needed so onPrepareOptionsMenu is called, which clears the menu, so this screen shows no
        // menu items.
        this.setHasOptionsMenu(true);
        if (args != null) {
            mProgram = (Program) args.getSerializable(EXTRA_TRAINING_PROGRAM);

            mCurrentSectionIndex = args.getInt(EXTRA_INDEX_TRAINING_PROGRAM);

            if (mProgram != null) {
                mSections = mProgram.getSections();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no parent passed, the root view's layout attributes are not resolved against the
        // container.
        View root = inflater.inflate(R.layout.layout_training_goals, null);
        initializeViews(root);
        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);
        //Set section title
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_GOALS);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Restore program value  */
        if (savedInstanceState!=null){
            mProgram = (Program)savedInstanceState.getSerializable("save_instance_program");
            mSections = mProgram.getSections();
        }

        if (mSections!=null && mSections.size()>0){
            // Ensure that index is valid.
            mCurrentSectionIndex = mCurrentSectionIndex >= mSections.size() ? mSections.size() -1 : mCurrentSectionIndex;

            // The title shows the one-based number, so index 0 is shown as "1" in the locale's
            // number format.
            String startGoal = MessageFormat.format(
                    ApplicationData.getAppContext().getResources().getString(R.string.WM_GOAL_TITLE),
                    NumberFormat.getInstance().format(mCurrentSectionIndex + 1));
    
            mSectionNumber.setText(startGoal);
    
            mSectionValueTime.setText(DateTimeUtils
                    .getChronometerTimeStamp(mSections.get(mCurrentSectionIndex).getTargetTime()));
    
            mSectionValueDistance.setText(CalculateData.getFormattedDistance(
                    mSections.get(mCurrentSectionIndex).getTargetDistance(), false, false));
    
            // The absolute value is used, so a negative completion shows as its magnitude.
            mGoalProgressbar.setProgress(Math.abs(mSections.get(mCurrentSectionIndex)
                    .getGoalCompletion()));
    
            // No fraction digits with HALF_EVEN rounding. If the completion is fractional, 62.5
            // prints as "62" and 63.5 as "64".
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(0);
            nf.setRoundingMode(RoundingMode.HALF_EVEN);
    
            String message = ApplicationData.getAppContext().getResources()
                    .getString(R.string.WM_TXT_PERCENT_COMPLETE_GOAL);
            message = MessageFormat.format(
                    message, nf.format(Math.abs(mSections.get(mCurrentSectionIndex)
                            .getGoalCompletion())));
    
            mProgressBarValue.setText(message);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        //Store Program values.
        outState.putSerializable("save_instance_program", mProgram);
    }

    private void initializeViews(View root) {
        if (root != null) {
            Resources res = ApplicationData.getAppContext().getResources();
            mGoalsTile = (BigDataTile) root.findViewById(R.id.goals_tile);
            mGoalsTile.setBackgroundColor(res.getColor(R.color.color_circle_daily_goal));
            mSectionNumber = (TextView) root.findViewById(R.id.section_number);
            mSectionValueDistance = (TextView) root.findViewById(R.id.section_value_distance);
            mSectionValueTime = (TextView) root.findViewById(R.id.section_value_time);
            mGoalProgressbar = (CustomProgressBar) root.findViewById(R.id.progressBar);
            mGoalProgressbar.setTypeColorCustomProgress(1);
            mProgressBarValue = (TextView) root.findViewById(R.id.progressbar_value);
            
            mListGoalsTraining = (ListView) root.findViewById(R.id.goals_list);
            
            // The adapter receives the list chosen in onCreate, so onCreate must have run for the
            // program's sections to appear.
            mAdapter = new TrainingSectionsAdapter(getActivity(), mSections);
            mAdapter.setCurrentSectionIndex(mCurrentSectionIndex);
            
            mListGoalsTraining.setAdapter(mAdapter);

            // The training screen is looked up in the activity's platform FragmentManager by its
            // simple class name. If it is absent, no delegate is set and the SectionInterface
            // updates come from nowhere.
            TrainingFragment trainingFragment = (TrainingFragment) getActivity()
                    .getFragmentManager().findFragmentByTag(
                            TrainingFragment.class.getSimpleName());

            if (trainingFragment != null) {
                trainingFragment.setSectionDelegate(this);
            }
        }
    }

    @Override
    public void resetSections() {
        // Refills the list from the program and selects the first section. This relies on mProgram
        // being set.
        if (mAdapter != null) {
            mAdapter.clear();
            mSections = mProgram.getSections();
            mAdapter.addAll(mSections);
            mCurrentSectionIndex = 0;
            mAdapter.notifyDataSetChanged();
            mAdapter.setCurrentSectionIndex(mCurrentSectionIndex);
        }
    }

    @Override
    public void updateCurrentSection(ProgramSection currentSection, int sectionIndex) {
        // A null section leaves the header and list unchanged.
        if (currentSection != null) {

            // Increment by one to adjust for array indexing
            int index = sectionIndex + 1;
            String startGoal = MessageFormat.format(
                    ApplicationData.getAppContext().getResources()
                            .getString(R.string.WM_GOAL_TITLE),
                    NumberFormat.getInstance().format(index));

            mSectionNumber.setText(startGoal);

            mSectionValueTime.setText(DateTimeUtils.getChronometerTimeStamp(currentSection
                    .getTargetTime()));

            mSectionValueDistance.setText(CalculateData.getFormattedDistance(
                    currentSection.getTargetDistance(), false, false));

            mGoalProgressbar.setProgress(Math.abs(currentSection.getGoalCompletion()));

            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(0);
            nf.setRoundingMode(RoundingMode.HALF_EVEN);

            String message = ApplicationData.getAppContext().getResources()
                    .getString(R.string.WM_TXT_PERCENT_COMPLETE_GOAL);
            message = MessageFormat.format(message,
                    nf.format(Math.abs(currentSection.getGoalCompletion())));

            mProgressBarValue.setText(message);

            // The section goes into the list only while the fragment is added and the index is
            // within the current count. For example, with 4 entries an index of 4 is rejected.
            if (this.isAdded() && mAdapter != null && sectionIndex >= 0
                    && sectionIndex < mAdapter.getCount()) {
                mAdapter.insert(currentSection, sectionIndex);
                mAdapter.notifyDataSetChanged();
                // The highlight and scroll change only when the section index moves, so repeated
                // progress updates for the same section do not scroll the list again.
                if (sectionIndex != mCurrentSectionIndex) {
                    mCurrentSectionIndex = sectionIndex;
                    mAdapter.setCurrentSectionIndex(mCurrentSectionIndex);
                    mListGoalsTraining.smoothScrollToPosition(mCurrentSectionIndex);
                }
            }
        }
    }

    @Override
    public void updateSectionList(List<ProgramSection> sections) {
        // Replaces the list contents only. mSections and mCurrentSectionIndex are left as they
        // were.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(sections);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public android.app.Fragment onBackPressed() {
        // Clears the goals-control flag in the preferences and offers no fragment in return.
        ApplicationData.getPreferences().setControlGoalsFragment(false);
        return null;
    }

    @Override
    public void onDetach() {
        // The cleanup runs before super.onDetach, as in the base list fragment.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
