/*
 * Shows a user's laps beside a ghost's laps as an expandable list, where each lap is one group
 * with exactly one child row. The group row shows a localized lap title and switches its expand
 * icon and divider with the expanded state. The child row fills six tiles with time, speed and
 * distance for both runs. getChildView stores the tiles it looks up in fields and then calls
 * updateUI, which writes into them. Those two steps must stay in that order, or the values land in
 * whichever row was bound last.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ghost training laps
 */
public class GhostListAdapterCompareLaps extends BaseExpandableListAdapter {
    /** The list of the laps in the training */
    private List<GhostLap> mLapsList;
    /** The parent expandable list view */
    private ExpandableListView mList;
    /** The information shown in shadow  */
    private BigDataTile mShadowDistanceTile, mShadowSpeedTile, mShadowTimeTile;
    /** The information of the user  */
    private BigDataTile mUserDistanceTile, mUserSpeedTile, mUserTimeTile;
    
    /**
     * Constructor for the adapter of the given ExpandableListView
     */
    public GhostListAdapterCompareLaps(ExpandableListView list, List<GhostLap> lapList)  {
        mList = list;
        // Copying into a new list means later additions to or removals from the caller's list do
        // not change the group count.
        mLapsList = new ArrayList<>();
        mLapsList.addAll(lapList);
    }

    @Override
    public int getGroupCount() {
        return mLapsList.size();
    }

    @Override
    public int getChildrenCount(final int groupPosition)  {
        // Each lap has a single detail row, so getChild and getChildId ignore childPosition and
        // return data of the lap itself.
        return 1;
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return mLapsList.get(groupPosition);
    }

    @Override
    public GhostLap getChild(final int groupPosition, final int childPosition) {
        return mLapsList.get(groupPosition);
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // The lap number serves as the id; since hasStableIds returns false, the list does not
        // rely on these ids staying stable across data changes.
        return mLapsList.get(groupPosition).getmLap();
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return mLapsList.get(groupPosition).getmLap();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
                             View convertView, final ViewGroup parent) {
        if (null == convertView) {
            convertView = View.inflate(mList.getContext(), R.layout.layout_ghost_training_row_compare_laps, null);
        }
        // Views are looked up on every bind, recycled rows included, because all rows share the
        // tile fields and they must point at this row before updateUI writes to them.
        mShadowTimeTile = (BigDataTile) convertView.findViewById(R.id.shadow_time_tile_lap);
        mShadowSpeedTile = (BigDataTile) convertView.findViewById(R.id.shadow_speed_tile_lap);
        mShadowDistanceTile = (BigDataTile) convertView.findViewById(R.id.shadow_distance_tile_lap);

        mUserTimeTile = (BigDataTile) convertView.findViewById(R.id.user_time_tile_lap);
        mUserSpeedTile = (BigDataTile) convertView.findViewById(R.id.user_speed_tile_lap);
        mUserDistanceTile = (BigDataTile) convertView.findViewById(R.id.user_distance_tile_lap);

        final GhostLap child = mLapsList.get(groupPosition);
        updateUI(child);

        return convertView;
    }

    /**
     * Updates the Ui with time, speed and distance shown in the tiles
     * @param child Ghost Child representing shadow and user's data
     */
    private void updateUI(final GhostLap child) {
        mShadowTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(child.getmLapShadow().getmTime()));
        mUserTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(child.getmLapUser().getmTime()));
        // Times under 1000 are raised to 1000 before the division by 1000f, so the divisor is at
        // least 1 and a zero time cannot give an infinite speed. For example, a distance of 400
        // over a time of 200000 gives 400 / 200 = 2.0, while over a time of 0 it gives 400 / 1 =
        // 400. The time tiles above still show the unclamped values.
        long shadowTime = child.getmLapShadow().getmTime();
        if (shadowTime<1000) {
            shadowTime = 1000;
        }
        final float speedShadow = child.getmLapShadow().getDistance() / (shadowTime / 1000f);
        long userTime = child.getmLapUser().getmTime();
        if (userTime<1000) {
            userTime = 1000;
        }
        final float speedUser = child.getmLapUser().getDistance() / (userTime / 1000f);
        mShadowSpeedTile.setValue(CalculateData.getFormattedSpeed(speedShadow));
        mUserSpeedTile.setValue(CalculateData.getFormattedSpeed(speedUser));

        mShadowDistanceTile.setValue(CalculateData.getFormattedDistance(child.getmLapShadow().getDistance(), false, false));
        mUserDistanceTile.setValue(CalculateData.getFormattedDistance(child.getmLapUser().getDistance(), false, false));
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             final ViewGroup parent) {
        if (null == convertView) {
            convertView = View.inflate(mList.getContext(), R.layout.layout_ghost_training_child_row_compare_laps, null);
        }
        // Both branches set both the icon and the divider, because a recycled convertView may
        // still carry the other state.
        if (isExpanded) {
            ((ImageView) convertView.findViewById(R.id.goal_group_expand_ico)).setImageResource(
                    R.drawable.ic_hide_button);
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            ((ImageView) convertView.findViewById(R.id.goal_group_expand_ico)).setImageResource(
                    R.drawable.ic_expand_button);
            convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }
        TextView groupLap = (TextView) convertView.findViewById(R.id.groupLap);
        final GhostLap nameLap = mLapsList.get(groupPosition);
        String lap = ApplicationData.getAppContext().getString(R.string.WM_LAP_TILE);
        // Only the first character of the lap label is upper-cased; the rest keeps the casing of
        // the resource.
        lap = Character.toUpperCase(lap.charAt(0)) + lap.substring(1);
        // The lap number is formatted for the default locale and then passed, after the label, as
        // the two arguments of the concatenation pattern.
        final String lapNumber = NumberFormat.getInstance().format(nameLap.getmLap());
        final String messageLap = MessageFormat.format(ApplicationData.getAppContext()
                .getString(R.string.WM_LAP_CONCATENATION), lap, lapNumber);
        groupLap.setText(messageLap);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }
}
