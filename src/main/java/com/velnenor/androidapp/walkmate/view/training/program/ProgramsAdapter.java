/*
 * Shows training programs as cards in a list and turns taps on a card into callbacks that carry
 * the card's row. The adapter keeps its own program list. The base ArrayAdapter gets no list, so
 * getCount, getItem and getView all read mDataSet. getView inflates a card or reuses one, then
 * fills in the section count, distance, time and name, the watch marker and the expandable
 * choose-workout panel. Each card's ViewHolder sends clicks to the OnClickInterface set by
 * setOnClick. A plain card tap also calls back into the adapter to toggle the one selected row and
 * redraw.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.training.ProgramCardInterface;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProgramsAdapter extends ArrayAdapter<Program> implements ProgramCardInterface {

    /**
     * Source for every count, item and row; ArrayAdapter's own storage gets no list in the
     * constructor and is bypassed by the overrides below.
     */
    private ArrayList<Program> mDataSet = new ArrayList<>();

    private OnClickInterface mClickListener;

    /**
     * Row whose choose-workout panel is shown, or -1 when none; only setLastSelectedItem changes
     * it.
     */
    private int mLastSelected = -1;

    /**
     * Program id that gets the watch icon; read again from preferences on every getView call, and
     * -1 until the first call.
     */
    private long mDefaultProgramForWatch = -1;

    /**
     * Each callback receives the adapter position of the tapped card, which indexes getItem.
     */
    public interface OnClickInterface {
        void onProgramCardClick(int position);

        void onIndoorOptionClick(int position);

        void onTrackedOptionClick(int position);

        void onOptionsCardClick(int position);

        void onLongCardClick(int position);
    }

    public ProgramsAdapter(Context context) {
        // Resource id 0, since getView inflates its own card layout.
        super(context, 0);
    }

    public void setOnClick(OnClickInterface listener) {
        mClickListener = listener;
    }

    @Override
    public void addAll(Collection<? extends Program> collection) {
        mDataSet.clear();
        mDataSet.addAll(collection);
    }

    public void setDataSet(List<Program> program) {
        mDataSet.clear();
        mDataSet.addAll(program);
        notifyDataSetChanged();
    }

    @Override
    public void remove(Program object) {
        mDataSet.remove(object);
    }

    /**
     * Holds one card's views and forwards its clicks. One holder is made per inflated card and
     * kept as the card's tag, so getView overwrites its listener, control and position each time
     * the card is reused for another row.
     */
    static class ViewHolder implements View.OnClickListener {

        private OnClickInterface listener;

        private TextView programName;

        private TextView goalNumber;

        private TextView programTimeGoal;

        private TextView programDistanceGoal;

        private ImageView goalNumberIcon;

        private ImageView programTimeGoalIcon;

        private ImageView programDistanceGoalIcon;

        private TextView indoor;

        private TextView tracked;

        private ImageButton optionsMenu;

        /**
         * Row the card currently shows; getView rewrites it on every bind, so a recycled card
         * reports its new row and not the one it was created for.
         */
        private int position = 0;

        private ImageView watchIcon;

        private ProgramCardInterface viewControl;

        private View mChooseWorkoutView;

        public ViewHolder(View root, int pos) {
            programName = ((TextView) root.findViewById(R.id.program_name));
            goalNumber = ((TextView) root.findViewById(R.id.goal_number_value));
            programTimeGoal = ((TextView) root.findViewById(R.id.time_value));
            programDistanceGoal = ((TextView) root.findViewById(R.id.distance_value));
            goalNumberIcon = (ImageView) root.findViewById(R.id.goal_icon);
            programTimeGoalIcon = (ImageView) root.findViewById(R.id.time_icon);
            programDistanceGoalIcon = (ImageView) root.findViewById(R.id.distance_icon);
            watchIcon = (ImageView) root.findViewById(R.id.watch_icon);
            indoor = (TextView) root.findViewById(R.id.indoor_button);
            tracked = (TextView) root.findViewById(R.id.tracked_button);
            optionsMenu = (ImageButton) root.findViewById(R.id.training_options_menu);
            mChooseWorkoutView = root.findViewById(R.id.choose_workout);

            position = pos;

            root.setOnClickListener(this);
            // The long press is consumed (returns true) even when no listener is set, so no plain
            // click follows it.
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (ViewHolder.this.listener != null) {
                        ViewHolder.this.listener.onLongCardClick(position);
                    }
                    return true;
                }
            });
            // Taps on the card root and on the choose-workout view both fall to the default branch
            // of onClick.
            mChooseWorkoutView.setOnClickListener(this);
            indoor.setOnClickListener(this);
            tracked.setOnClickListener(this);
            optionsMenu.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, every tap is ignored, including the selection toggle in the
            // default branch.
            if (listener != null) {
                switch (v.getId()) {
                    case R.id.training_options_menu:
                        listener.onOptionsCardClick(position);
                        break;
                    case R.id.indoor_button:
                        listener.onIndoorOptionClick(position);
                        break;
                    case R.id.tracked_button:
                        listener.onTrackedOptionClick(position);
                        break;
                    default:
                        // The selection toggles before the listener runs, so the listener already
                        // sees the new selected row.
                        viewControl.setLastSelectedItem(position);
                        listener.onProgramCardClick(position);
                }
            }
        }

        public void setOnClick(OnClickInterface listener) {
            this.listener = listener;
        }

        public void setViewControl(ProgramCardInterface control) {
            viewControl = control;
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Resources res = ApplicationData.getAppContext().getResources();
        final SharedPreferencesHelper prefs = ApplicationData
                .getPreferences();
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(
                    getContext(), R.layout.layout_program_card, null);
            // The position given here is replaced at every bind below.
            holder = new ViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Program program = mDataSet.get(position);
        mDefaultProgramForWatch = prefs.getDefaultProgramIDForWatch();
        holder.position = position;
        holder.goalNumber.setText(NumberFormat.getInstance().format(
                program.getSections().size()));
        holder.programDistanceGoal.setText(CalculateData.getFormattedDistance(
                program.getTotalDistanceInMeters(), false, false));
        holder.programTimeGoal.setText(DateTimeUtils.getWalkingTimeStamp(program
                .getTotalTimeInMilliseconds()));
        holder.programName.setText(program.getName());

        // Only the program chosen for the watch shows the icon, dimmed to 40% opacity while no
        // watch is connected; INVISIBLE keeps its space so the card layout does not shift.
        if (program.getId() == mDefaultProgramForWatch) {
            holder.watchIcon.setVisibility(View.VISIBLE);
            if (!prefs.isSmartWatchConnected()) {
                holder.watchIcon.setAlpha(0.4f);
            } else {
                holder.watchIcon.setAlpha(1f);
            }
        } else {
            holder.watchIcon.setVisibility(View.INVISIBLE);
        }
        // Only the selected row shows the panel; GONE also removes its space from the other cards.
        if (position == mLastSelected) {
            holder.mChooseWorkoutView.setVisibility(View.VISIBLE);
        } else {
            holder.mChooseWorkoutView.setVisibility(View.GONE);
        }

        holder.setOnClick(mClickListener);

        // Lets the holder call setLastSelectedItem on this adapter from a card tap.
        holder.setViewControl(this);
        UIUtils.applyColorToBackground(holder.programDistanceGoalIcon,
                res.getColor(R.color.color_circle_distance));
        UIUtils.applyColorToBackground(holder.programTimeGoalIcon,
                res.getColor(R.color.color_circle_time));
        UIUtils.applyColorToBackground(holder.goalNumberIcon,
                res.getColor(R.color.color_circle_daily_goal));
        return convertView;
    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public Program getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public void setLastSelectedItem(int position) {
        // Tapping the selected row again clears the selection. With mLastSelected at 3, tapping
        // row 3 sets -1 and tapping row 5 sets 5. The redraw then runs getView again to show or
        // hide each row's panel.
        mLastSelected = position == mLastSelected ? -1 : position;
        notifyDataSetChanged();
    }
}
