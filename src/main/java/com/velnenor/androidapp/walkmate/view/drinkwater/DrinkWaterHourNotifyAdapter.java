/*
 * Feeds an ExpandableListView with one header group and one child row per reminder hour in the
 * list given to the constructor. The group shows the upcoming reminder time. When expanded, it
 * also shows whether that reminder falls later than today's configured stop time, and it scrolls
 * the enclosing ScrollView to the bottom. Each child row shows an hour as HH:mm:ss, struck through
 * when it is marked notified and is not the upcoming reminder. Views are recycled through
 * tag-stored holders, and getGroup and getChild return null, so items cannot be read back through
 * the adapter.
 */
package com.velnenor.androidapp.walkmate.view.drinkwater;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.WaterHour;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter to display list of hours, with the upcoming alarm.
 */
public class DrinkWaterHourNotifyAdapter extends BaseExpandableListAdapter {

    /**
     * Epoch millis of the upcoming reminder; compared exactly against each row's time in
     * getChildView.
     */
    private long mNextHour;
    private ArrayList<WaterHour> mEmitNotification;
    /**
     * May be null; getGroupView checks before scrolling it.
     */
    private ScrollView mScrollViewParent;

    public DrinkWaterHourNotifyAdapter(long nextHour,
                                       ArrayList<WaterHour> emitNotification,
                                       ScrollView mContentDrinkWaterInfo) {
        mNextHour = nextHour;
        mEmitNotification = emitNotification;
        mScrollViewParent = mContentDrinkWaterInfo;
    }

    @Override
    public int getGroupCount() {
        // Always a single header group; every reminder hour is a child of group 0.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mEmitNotification.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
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
        // Ids are all 0, so the list cannot track rows by id across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        // Inflates only when no recycled view is offered; otherwise the holder stored in the tag
        // avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = View.inflate(ApplicationData.getAppContext(),
                    R.layout.layout_drinkwater_info_group, null);
            groupViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        if (isExpanded) {
            groupViewHolder.txtNextSchedule.setVisibility(View.VISIBLE);
            SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
            String scheduleStopTime = sharedPrefs.getStopDrinkWaterValue();
            // Index 0 is used as the hour and index 1 as the minute, applied to today's date with
            // seconds and millis cleared, so the stop time is an exact minute today.
            int[] stopTime = DateTimeUtils.parseTime(scheduleStopTime);
            Calendar stopTimeCalendar = Calendar.getInstance();
            stopTimeCalendar.setTimeInMillis(System.currentTimeMillis());
            stopTimeCalendar.set(Calendar.HOUR_OF_DAY, stopTime[0]);
            stopTimeCalendar.set(Calendar.MINUTE, stopTime[1]);
            stopTimeCalendar.clear(Calendar.SECOND);
            stopTimeCalendar.clear(Calendar.MILLISECOND);
            // Scrolls the enclosing ScrollView to its bottom so the newly expanded rows come into
            // view.
            if (mScrollViewParent != null) {
                mScrollViewParent.fullScroll(View.FOCUS_DOWN);
            }
            Calendar nextNotificationCalendar = Calendar.getInstance();
            nextNotificationCalendar.setTimeInMillis(mNextHour);
            // A reminder later than today's stop time gets the tomorrow text, e.g. stop 22:00 with
            // the next reminder at 08:00 the following day. A reminder at or before the stop time
            // gets the plain text.
            if (nextNotificationCalendar.getTimeInMillis()
                    > stopTimeCalendar.getTimeInMillis()) {
                groupViewHolder.txtNextSchedule.setText(ApplicationData.getAppContext()
                        .getResources().getString(R.string.WM_DRINK_WATER_NEXT_REMINDER_TOMORROW));
            } else {
                groupViewHolder.txtNextSchedule.setText(ApplicationData.getAppContext()
                        .getResources().getString(R.string.WM_DRINK_WATER_NEXT_REMINDER));
            }
            groupViewHolder.icoExpandable.setImageDrawable(ApplicationData
                    .getAppContext().getResources()
                    .getDrawable(R.drawable.ic_drink_water_hide_button));
        } else {
            groupViewHolder.txtNextSchedule.setVisibility(View.GONE);
            groupViewHolder.icoExpandable.setImageDrawable(ApplicationData
                    .getAppContext().getResources()
                    .getDrawable(R.drawable.ic_drink_water_expand_button));
        }
        // HH gives a 24-hour clock in the device's default time zone. The formatted time is passed
        // to MessageFormat as argument 0 of the reminder string, which is set whether or not the
        // group is expanded.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Calendar schedule;
        schedule = Calendar.getInstance();
        schedule.setTimeInMillis(mNextHour);
        String txtHour = dateFormat.format(schedule.getTimeInMillis());
        String nextReminder = MessageFormat.format(ApplicationData.getAppContext().getResources()
                .getString(R.string.WM_DRINK_WATER_REMINDER), txtHour);
        groupViewHolder.txtSchedule.setText(nextReminder);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        RowViewHolder rowViewHolder;
        if (convertView == null) {
            convertView = View.inflate(ApplicationData.getAppContext(),
                    R.layout.layout_drinkwater_info_child, null);
            rowViewHolder = new RowViewHolder(convertView);
            convertView.setTag(rowViewHolder);
        } else {
            rowViewHolder = (RowViewHolder) convertView.getTag();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Calendar nextToRemind = Calendar.getInstance();
        nextToRemind.setTimeInMillis(mNextHour);
        Calendar schedule = Calendar.getInstance();
        // childPosition indexes the constructor's list directly, so it must stay within
        // getChildrenCount.
        schedule.setTimeInMillis((mEmitNotification.get(childPosition)).getTime());
        String txtHour = dateFormat.format(schedule.getTimeInMillis());
        // Example: with rows 10:00 (notified) and 12:00, and mNextHour at 12:00, the row for 10:00
        // is struck through and 12:00 is plain. The upcoming hour is never struck, even if marked
        // notified.
        if (nextToRemind.getTimeInMillis() != schedule.getTimeInMillis()
                && mEmitNotification.get(childPosition).isNotified()) {
            SpannableString spannable = new SpannableString(txtHour);
            spannable.setSpan(new StrikethroughSpan(),
                    0, txtHour.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            rowViewHolder.txtHour.setText(spannable);
        } else {
            rowViewHolder.txtHour.setText(txtHour);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are display only and report no selection.
        return false;
    }

    /**
     * Caches a row's views in the recycled view's tag.
     */
    static class RowViewHolder {
        ImageView btnCircle;
        TextView txtHour;

        public RowViewHolder(View root) {
            btnCircle = (ImageView) root.findViewById(R.id.btnCircle);
            txtHour = (TextView) root.findViewById(R.id.txtHour);
        }
    }

    static class GroupViewHolder {
        ImageView icoTime;
        TextView txtSchedule;
        TextView txtNextSchedule;
        ImageView icoExpandable;

        public GroupViewHolder(View root) {
            icoTime = (ImageView) root.findViewById(R.id.icoTime);
            txtSchedule = (TextView) root.findViewById(R.id.txtSchedule);
            txtNextSchedule = (TextView) root.findViewById(R.id.txtNextSchedule);
            icoExpandable = (ImageView) root.findViewById(R.id.icoExpandable);
        }
    }
}
