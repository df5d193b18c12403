/*
 * Lists the sections of a training program, one row each, showing the section number, target time,
 * target distance, completion percentage and a complete or fail icon. The adapter keeps its own
 * copy of the sections, and count, item, insert, clear and addAll all work on that copy rather
 * than on ArrayAdapter's storage, which the constructor leaves empty. insert replaces the section
 * at an index instead of inserting one. None of these overrides, nor setCurrentSectionIndex, calls
 * notifyDataSetChanged, so the caller has to. Rows after the current section are drawn in the
 * disabled color.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Used to control the training sections adapter on the simplest way possible.
 */
public class TrainingSectionsAdapter extends ArrayAdapter<ProgramSection> {

    /**
     * Copied at construction, so later changes to the caller's list do not show here.
     */
    private ArrayList<ProgramSection> mListSections = null;

    private int mCurrentSection = 0;

    public TrainingSectionsAdapter(Context context, List<ProgramSection> listSections) {
        super(context, R.layout.layout_training_goals_row);
        mListSections = new ArrayList<ProgramSection>(listSections);
    }

    @Override
    public int getCount() {
        return mListSections.size();
    }

    @Override
    public void insert(ProgramSection object, int index) {
        // An out of range index is ignored, and the list size never changes through insert.
        if (index >= 0 && index < mListSections.size()) {
            Logger.LOGD("Updating section " + index + " in adapter! Section Goal Completion:" + object.getGoalCompletion());
            mListSections.set(index, object);
        }
    }

    @Override
    public void clear() {
        if (mListSections != null) {
            mListSections.clear();
        }
    }

    @Override
    public void addAll(Collection<? extends ProgramSection> collection) {
        if (mListSections != null)
            mListSections.addAll(collection);
    }

    @Override
    public ProgramSection getItem(int position) {
        return mListSections.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final View rowView;
        // Recycled rows reuse the ViewHolder stored in their tag, so the findViewById lookups
        // happen once per inflated row.
        if (convertView == null) {
            rowView = View.inflate(getContext(), R.layout.layout_training_goals_row, null);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        ProgramSection section = mListSections.get(position);
        holder.iconGoalComplete.setVisibility(View.GONE);
        // Completion is truncated to an int for the icon checks: 99.9 becomes 99 and gets no
        // complete icon.
        int completionGoal = (int) section.getGoalCompletion();
        float lastCompletionTime = section.getLastCompletionTime();
        if (completionGoal >= 100) {
            holder.iconGoalComplete.setVisibility(View.VISIBLE);
            holder.iconGoalComplete.setImageDrawable(getContext().getResources().getDrawable(
                    R.drawable.ic_goal_complete));
        } else if (completionGoal < 0 || (completionGoal == 0 && lastCompletionTime >= 100.0f)) {
            	holder.iconGoalComplete.setVisibility(View.VISIBLE);
                holder.iconGoalComplete.setImageDrawable(getContext().getResources().getDrawable(
                        R.drawable.ic_goal_fail));
            } else {
            holder.iconGoalComplete.setImageDrawable(null);
            holder.iconGoalComplete.setVisibility(View.GONE);
        }

        // Shows no fraction digits, rounding half-even: 12.5 prints "12" and 13.5 prints "14".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        nf.setRoundingMode(RoundingMode.HALF_EVEN);
        // The one-based section number is formatted for the locale, so position 0 shows "1".
        holder.sectionNumber.setText(nf.format(position + 1));
        holder.sectionGoalTime.setText(DateTimeUtils.getChronometerTimeStamp(section
                .getTargetTime()));
        holder.sectionGoalDistance.setText(CalculateData.getFormattedDistance(
                section.getTargetDistance(), false, false));
        String message = getContext().getResources().getString(
                R.string.WM_SMARTBANDTALK_PERCENTUAL);
        Logger.LOGD ("Calling getGoalCompletion() from getView()");
        // The percentage resource is formatted with the rounded absolute completion as its
        // argument, so -20 appears as 20.
        message = MessageFormat.format(message, nf.format(java.lang.Math.abs(section.getGoalCompletion())));
        holder.sectionCompletion.setText(message);
        Logger.LOGD("Goal Completion: " + message);

        // This is the same as position > mCurrentSection: with current section 2, rows 0 to 2 use
        // the enabled color and rows from 3 on use the disabled color.
        if ((position != mCurrentSection) && position >= mCurrentSection) {
            int color = getContext().getResources().getColor(R.color.color_text_disable);
            holder.sectionNumber.setTextColor(color);
            holder.sectionGoalTime.setTextColor(color);
            holder.sectionGoalDistance.setTextColor(color);
            holder.sectionCompletion.setTextColor(color);
            holder.sectionLabel.setTextColor(color);
        } else {
            int color = getContext().getResources().getColor(R.color.color_text_enable);
            holder.sectionNumber.setTextColor(color);
            holder.sectionGoalTime.setTextColor(color);
            holder.sectionGoalDistance.setTextColor(color);
            holder.sectionCompletion.setTextColor(color);
            holder.sectionLabel.setTextColor(color);
        }

        return rowView;
    }

    /**
     * To hold information in row layout for the training sections.
     */
    static class ViewHolder {
        TextView sectionNumber;

        TextView sectionGoalTime;

        TextView sectionGoalDistance;

        TextView sectionCompletion;

        TextView sectionLabel;

        ImageButton iconGoalComplete;

        public ViewHolder(View root) {
            sectionNumber = (TextView) root.findViewById(R.id.section_number);
            // setTextSize with a float uses scaled pixels, so every text in the row is 16sp.
            sectionNumber.setTextSize(16.0f);

            sectionGoalTime = (TextView) root.findViewById(R.id.section_goal_time);
            sectionGoalTime.setTextSize(16.0f);

            sectionGoalDistance = (TextView) root.findViewById(R.id.section_goal_distance);
            sectionGoalDistance.setTextSize(16.0f);

            sectionCompletion = (TextView) root.findViewById(R.id.section_goal_percent);
            sectionCompletion.setTextSize(16.0f);

            sectionLabel = (TextView) root.findViewById(R.id.section_label);
            sectionLabel.setTextSize(16.0f);

            iconGoalComplete = (ImageButton) root.findViewById(R.id.icon_goal_complete);
        }
    }

    /**
     * Setter for current section.
     *
     * @param currentSectionIndex New current section index.
     */
    public void setCurrentSectionIndex(int currentSectionIndex) {
        // Only stores the index; rows are recolored the next time getView runs.
        mCurrentSection = currentSectionIndex ;
    }
}
