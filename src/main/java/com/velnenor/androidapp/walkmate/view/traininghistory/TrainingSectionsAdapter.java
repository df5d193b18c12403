/*
 * Feeds an expandable list with a single group whose children are the sections of one training,
 * one row per section. The group row shows a fixed title and flips its expand or hide icon. Each
 * child row shows the section's time, average speed and distance in fixed colours, plus a 1-based
 * counter label and a bottom divider that the last row hides. Rows are recycled through a view
 * holder kept in the view's tag, so every bind must set each changing property again.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;

public class TrainingSectionsAdapter extends BaseExpandableListAdapter {

    public final LayoutInflater mInflater;
    public final Activity mActivity;
    /**
     * The list returned by getTrainingSections(); its size drives the child count and the last-row
     * check in getChildView.
     */
    private final ArrayList<Training.Section> mTraining;

    public TrainingSectionsAdapter(Activity act,Training training) {

        mTraining = training.getTrainingSections();
        mActivity = act;
        mInflater = act.getLayoutInflater();

    }
    @Override
    public int getGroupCount() {
        //1 because I just have one group item
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only group 0 exists, so the count ignores groupPosition; an empty list gives a group
        // that expands to no children.
        return mTraining.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // getGroup and getChild return null and the ids are 0; the rows are built by position in
        // getGroupView and getChildView, which do not call these.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The title is set only when a new row is inflated; a recycled row keeps the title it
        // already shows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_training_goal_group_row,null);
            TextView goalTitle = (TextView) convertView.findViewById(R.id.goal_group_title);
            goalTitle.setText(R.string.WM_TILE_GOAL);
        }
        // The icon is set on every call because a recycled view may still show the opposite state.
        if (isExpanded) {
            ImageView collapseExpand = (ImageView) convertView.findViewById(R.id.goal_group_expand_ico);
            collapseExpand.setImageResource(R.drawable.ic_hide);
        } else {
            ImageView collapseExpand = (ImageView) convertView.findViewById(R.id.goal_group_expand_ico);
            collapseExpand.setImageResource(R.drawable.ic_expand);
        }

        return convertView;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A new row gets a ViewHolder stored in its tag, so later binds reuse the looked-up
            // views instead of calling findViewById again.
            convertView = mInflater.inflate(R.layout.layout_training_session_row,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Training.Section section = mTraining.get(childPosition);
        final float distance = section.getDistance();
        final long time = section.getTime();
        float averageSpeed = 0;
        // The time is divided by 1000f before dividing, so a distance of 1500 over a time of
        // 300000 gives 1500 / 300 = 5; a zero or negative time leaves the speed at 0 and avoids
        // dividing by zero.
        if (time > 0) {
            averageSpeed = distance / (time / 1000f);
        }

        holder.goalTime.setText(DateTimeUtils.getWalkingTimeStamp(time));
        holder.goalTime.setTextColor(mActivity.getResources().getColor(R.color.color_circle_time));
        holder.circleTime.setColorFilter(mActivity.getResources().getColor(R.color.color_circle_time));

        holder.goalSpeed.setText(CalculateData.getFormattedSpeed(averageSpeed));
        holder.goalSpeed.setTextColor(mActivity.getResources().getColor(R.color.color_circle_speed));
        holder.circleSpeed.setColorFilter(mActivity.getResources().getColor(R.color.color_circle_speed));

        holder.goalDistance.setText(CalculateData.getFormattedDistance(distance, false, false));
        holder.goalDistance.setTextColor(mActivity.getResources().getColor(R.color.color_circle_distance));
        holder.circleDistance.setColorFilter(mActivity.getResources().getColor(R.color.color_circle_distance));

        // The counter is 1-based: childPosition 0 is formatted into the label's MessageFormat
        // pattern as 1.
        holder.goalOrder.setText(MessageFormat
                .format(mActivity.getResources().getString(
                        R.string.WM_GOAL_COUNTER_LABEL), childPosition + 1));

        // Only the last section hides its divider, and INVISIBLE keeps its space. Every other row
        // sets VISIBLE again because a recycled row may have been the last one before.
        if (mTraining.size() - 1 == childPosition) {
            holder.bottomDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable, so taps on them do not select them.
        return false;
    }

    /**
     * Caches the views of one child row so that each bind in getChildView reuses them.
     */
    static class ViewHolder {
        TextView goalTime;
        TextView goalSpeed;
        TextView goalDistance;

        ImageView circleTime;
        ImageView circleSpeed;
        ImageView circleDistance;

        ImageView completedGoal;
        TextView goalOrder;

        View bottomDivider;

        public ViewHolder(View rootView) {
            goalTime = (TextView) rootView.findViewById(R.id.goal_time_info);
            circleTime = (ImageView) rootView.findViewById(R.id.goal_time_circle);

            goalSpeed = (TextView) rootView.findViewById(R.id.goal_speed_info);
            circleSpeed = (ImageView) rootView.findViewById(R.id.goal_speed_circle);

            goalDistance = (TextView) rootView.findViewById(R.id.goal_distance_info);
            circleDistance = (ImageView) rootView.findViewById(R.id.goal_distance_circle);

            goalOrder = (TextView) rootView.findViewById(R.id.goal_number);
            completedGoal = (ImageView) rootView.findViewById(R.id.goal_completed);
            bottomDivider = rootView.findViewById(R.id.bottom_divider);
        }
    }
}
