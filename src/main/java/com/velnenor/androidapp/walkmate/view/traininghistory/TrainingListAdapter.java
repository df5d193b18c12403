/*
 * Backs an expandable list with two fixed groups: free trainings at position 0 and programmed
 * trainings at position 1. Each group reads from its own copy of the list passed to the
 * constructor. Every per-group method switches on the group position to choose a list. Group and
 * child views reuse convertView through a holder kept in the view's tag, and a child row shows the
 * training label plus its date and time in short formats.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TrainingListAdapter extends BaseExpandableListAdapter {

    /**
     * Group positions used by every switch. getGroupCount returns 2, so only these two positions
     * are requested by the list.
     */
    private final static int GROUP_FREE_TRAINING = 0;

    private final static int GROUP_PROGRAMMED_TRAINING = 1;

    private List<Training> mFreeTrainingList = new LinkedList<Training>();

    private List<Training> mProgrammedTrainingList;

    /**
     * Both formatters take the default locale when the adapter is built and are shared by every
     * child row.
     */
    final DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

    final DateFormat mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Constructor for TrainingListAdapter
     * 
     * @param freeTrainingList List of free trainings
     * @param programmedTrainingList List of programmed trainings
     */
    public TrainingListAdapter(List<Training> freeTrainingList,
            List<Training> programmedTrainingList) {
        // Copies both lists, so later changes the caller makes do not reach the adapter. A null
        // argument makes addAll throw NullPointerException.
        mFreeTrainingList.addAll(freeTrainingList);
        mProgrammedTrainingList = new LinkedList<Training>();
        mProgrammedTrainingList.addAll(programmedTrainingList);
    }

    @Override
    public Training getChild(int groupPosition, int childPosition) {
        // Any group position other than the two constants returns null.
        Training training = null;
        switch (groupPosition) {
            case GROUP_FREE_TRAINING:
                training = mFreeTrainingList.get(childPosition);
                break;
            case GROUP_PROGRAMMED_TRAINING:
                training = mProgrammedTrainingList.get(childPosition);
                break;
        }

        return training;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id comes from the training itself, and an unknown group gives 0.
        long id = 0l;
        switch (groupPosition) {
            case GROUP_FREE_TRAINING:
                id = mFreeTrainingList.get(childPosition).getTrainingId();
                break;
            case GROUP_PROGRAMMED_TRAINING:
                id = mProgrammedTrainingList.get(childPosition).getTrainingId();
                break;
        }
        return id;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        // A new row is inflated only when no view is offered for reuse. Its holder is stored in
        // the tag so that later reuse skips the findViewById calls.
        if (convertView == null) {
            convertView = View.inflate(ApplicationData.getAppContext(),
                    R.layout.layout_history_drawer_list_item, null);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        Training training;
        switch (groupPosition) {
            case GROUP_FREE_TRAINING:
                training = mFreeTrainingList.get(childPosition);
                break;
            case GROUP_PROGRAMMED_TRAINING:
                training = mProgrammedTrainingList.get(childPosition);
                break;
            // For an unknown group the row is returned unfilled, so a reused view keeps its
            // previous texts.
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch groupPosition");
                return convertView;
        }

        holder.title.setText(training.getTrainingLabel());
        // The same timestamp is formatted twice, once as a short date and once as a short time,
        // into separate fields.
        holder.date.setText(mDateFormatter.format(new Date(training.getTrainingDate())));
        holder.time.setText(mTimeFormatter.format(new Date(training.getTrainingDate())));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An unknown group reports zero children.
        int nChildren = 0;
        switch (groupPosition) {
            case GROUP_FREE_TRAINING:
                nChildren = mFreeTrainingList.size();
                break;
            case GROUP_PROGRAMMED_TRAINING:
                nChildren = mProgrammedTrainingList.size();
                break;
        }
        return nChildren;
    }

    @Override
    public int getGroupCount() {
        // Fixed at two, even when a list is empty, so each group header is still shown.
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position doubles as the group id, matching the two group constants.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        ParentViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(ApplicationData.getAppContext(),
                    R.layout.layout_history_drawer_list_section, null);
            holder = new ParentViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ParentViewHolder) convertView.getTag();
        }
        // An unknown position leaves title null, which gives the header empty text.
        String title = null;
        switch (groupPosition) {
            case GROUP_FREE_TRAINING:
                title = ApplicationData.getAppContext()
                        .getString(R.string.WM_LIST_HEADER_FREE_TRAINING_00);
                break;
            case GROUP_PROGRAMMED_TRAINING:
                title = ApplicationData.getAppContext()
                        .getString(R.string.WM_LIST_HEADER_PROGRAMMED_TRAINING_00);
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch groupPosition");
                break;
        }
        holder.title.setText(title);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns the adapter's own list rather than a copy, so the caller's changes show up in the
     * adapter. An unknown position returns null.
     */
    @Override
    public List<Training> getGroup(int groupPosition) {
        List<Training> trainingList = null;
        switch (groupPosition) {
            case GROUP_FREE_TRAINING:
                trainingList = mFreeTrainingList;
                break;
            case GROUP_PROGRAMMED_TRAINING:
                trainingList = mProgrammedTrainingList;
                break;
        }
        return trainingList;
    }

    /**
     * Caches the three text views of a child row, looked up once when the row is inflated.
     */
    static class ChildViewHolder {
        TextView title;

        TextView date;

        TextView time;

        public ChildViewHolder(View root) {
            title = (TextView) root.findViewById(R.id.title);
            date = (TextView) root.findViewById(R.id.date);
            time = (TextView) root.findViewById(R.id.time);
        }
    }

    /**
     * Caches the title view of a group header row.
     */
    static class ParentViewHolder {
        TextView title;

        public ParentViewHolder(View root) {
            title = (TextView) root.findViewById(R.id.text);
        }
    }
}
