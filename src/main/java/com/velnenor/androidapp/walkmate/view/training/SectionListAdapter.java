/*
 * Shows a list of ProgramSection goals, one row each with a position label, target distance, pace
 * and target time, and reports taps on a row's options icon through OnOptionsClickInterface. Each
 * row view keeps a ViewHolder in its tag. getView creates the holder for a new view or reuses the
 * one on a recycled view, updating its position and listener, so a tap reports the row currently
 * shown. set either overwrites the fields of an existing section in place or appends a new one.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.text.MessageFormat;

/**
 * The SectionListAdapter extends to ArrayAdapter of objects of type ProgramSection.
 * This is the adapter that renders the programs sections in dynamic list.
 */
public class SectionListAdapter extends ArrayAdapter<ProgramSection> {

    /**
     * Copied into the ViewHolder on every getView, so a newly set listener takes effect on rows as
     * they are next bound.
     */
    private OnOptionsClickInterface mClickListener;

    /**
     * This interface is passed to the list items
     * to alert when the options menu has been clicked
     */
    public interface OnOptionsClickInterface {
        /**
         * Alert that the options menu of a card has been clicked
         * @param position
         */
        void onOptionsCardClick(int position);

    }

    /**
     * This is the holder class to reuse the section list item views
     */
    static class ViewHolder implements View.OnClickListener {

        TextView order;

        TextView distanceValue;

        TextView speedValue;

        TextView timeValue;

        ImageView distanceIcon;

        ImageView speedIcon;

        ImageView timeIcon;

        /**
         * Row index reported on an options tap; getView rewrites it when the view is recycled for
         * another row.
         */
        int position;

        ImageView optionsMenu;

        OnOptionsClickInterface listener;

        /**
         * Constructor that getts references to the instance layout
         * @param root
         * @param position
         */
        public ViewHolder(View root, int position) {
            this.position = position;
            order = (TextView) root.findViewById(R.id.order);
            timeValue = (TextView) root.findViewById(R.id.time_value);
            distanceValue = (TextView) root.findViewById(R.id.distance_value);
            speedValue = (TextView) root.findViewById(R.id.speed);
            distanceIcon = (ImageView) root.findViewById(R.id.icon_distance);
            speedIcon = (ImageView) root.findViewById(R.id.icon_speed);
            timeIcon = (ImageView) root.findViewById(R.id.icon_time);
            optionsMenu = (ImageView) root.findViewById(R.id.options_menu);
            // The holder handles the click itself, because it knows the position to report.
            optionsMenu.setOnClickListener(this);
        }

        /**
         * Method to set the listener that will receive the click event
         * @param mClickListener
         */
        public void setOnOptionsMenuClickListener(OnOptionsClickInterface mClickListener) {
            listener = mClickListener;
        }

        @Override
        public void onClick(View v) {
            // Only the options icon is registered on this holder, and a tap is ignored while no
            // listener has been set.
            if (v.getId() == R.id.options_menu && (listener != null)) {
                listener.onOptionsCardClick(position);
            }
        }
    }

    public SectionListAdapter(Context context) {
        // getView inflates its own row layout, so the resource id given to ArrayAdapter is not
        // used to build these rows.
        super(context, android.R.id.text1);
    }

    /**
     * Custom implementation for method {@link java.util.ArrayList#set(int, Object)}
     *
     * @param index
     * @param interval
     */

    public void set(int index, ProgramSection interval) {
        // Valid indices are 0 to getCount() - 1: with 3 items, index 2 overwrites the third
        // section, while index 3 or -1 appends a new one.
        if (index >= 0 && index <= getCount() - 1) {
            // Copies field by field into the stored object rather than swapping it, so every
            // reference to that ProgramSection sees the new values; unlike add, this branch makes
            // no notify call.
            ProgramSection current = getItem(index);
            current.setDistanceAtStart(interval.getDistanceAtStart());
            current.setDistance(interval.getDistance());
            current.setPace(interval.getPace());
            current.setTargetDistance(interval.getTargetDistance());
            current.setTargetTime(interval.getTargetTime());
            current.setTime(interval.getTime());
            current.setTimeAtStart(interval.getTimeAtStart());
            current.setType(interval.getType());
        } else {
            add(interval);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {

        Resources resources = ApplicationData.getAppContext().getResources();
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.layout_section_list_item, null);
            // A new holder takes the position from its first bind.
            holder = new ViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled view may have shown another row, so the holder gets the current position.
            holder.position = position;
        }

        ProgramSection section = getItem(position);
        // The label's first placeholder receives position + 1, so row 0 shows 1 and row 4 shows 5.
        holder.order.setText(MessageFormat.format(ApplicationData.getAppContext().getString(R.string.WM_GOAL_COUNTER_LABEL), position + 1));
        holder.distanceValue.setText(CalculateData.getFormattedDistance(section.getTargetDistance(), false, false));
        holder.speedValue.setText(CalculateData.getFormattedSpeed(section.getPace()));
        holder.timeValue.setText(DateTimeUtils.getWalkingTimeStamp(section.getTargetTime()));
        holder.setOnOptionsMenuClickListener(mClickListener);

        // The icon background colours are the same for every row and are applied again on each
        // bind.
        UIUtils.applyColorToBackground(holder.distanceIcon,
                resources.getColor(R.color.color_circle_distance));
        UIUtils.applyColorToBackground(holder.timeIcon,
                resources.getColor(R.color.color_circle_time));
        UIUtils.applyColorToBackground(holder.speedIcon,
                resources.getColor(R.color.color_circle_speed));
        return convertView;
    }

    public void setOnOptionsMenuClickListener(OnOptionsClickInterface clickListener) {
        this.mClickListener = clickListener;
    }

}
