/*
 * Binds a list of past Training records to card views for a list widget, and marks the card whose
 * id matches the default shadow id for the watch stored in preferences. The constructor copies the
 * given trainings into the adapter's own list. That list backs getCount, isEmpty, getItem and
 * getView instead of the ArrayAdapter's storage. getView inflates or reuses a card, caches its
 * child views in a ViewHolder, and fills them from the training at that position. Each ViewHolder
 * passes taps on the card or its options icon, with its current position, to the listener the
 * adapter last gave it.
 */
package com.velnenor.androidapp.walkmate.view.training.ghost;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * List adapter for the list of previous training sessions.
 */
public class GhostListAdapter extends ArrayAdapter {
    /**
     * The adapter's own copy of the trainings, so later changes to the caller's list do not reach
     * it.
     */
    private List<Training> mTrainings = new LinkedList<>();
    /**
     * Id of the training chosen as the default shadow for the watch; it stays -1 until the first
     * getView reads it from preferences.
     */
    private long mDefaultShadowForWatch = -1;
    /**
     * Listener given to every ViewHolder on each bind; it may be null, and then taps do nothing.
     */
    private OnGhostCardClickInterface mClickListener;

    /**
     * Interface definition for callbacks to be invoked when a card is clicked.
     *
     */
    public interface OnGhostCardClickInterface{
        /**
         * Called when the card is clicked.
         * @param position the card position.
         *
         */
        void onCardClick(int position);
        /**
         * Called when the cards options menu is clicked.
         * @param position the card position.
         *
         */
        void onOptionsCardClick(int position);
    }

    /**
     * Constructor for GhostListAdapter.
     * 
     * @param programsList the list of Training sessions
     * @param context the context from where the list is generated.
     * @param listener the listener for the list items, Training Cards in this case
     *
     */
    public GhostListAdapter(List<Training> programsList, Context context, OnGhostCardClickInterface listener) {
        super(context, R.layout.layout_training_goals_row);
        if (programsList != null) {
            mTrainings.addAll(programsList);
        }
        mClickListener = listener;
    }

    /**
     * Counts come from mTrainings, because the superclass was given no items and would report
     * zero.
     */
    @Override
    public int getCount() {
        return mTrainings.size();
    }

    @Override
    public boolean isEmpty() {
        return mTrainings.size() == 0;
    }

    @Override
    public Object getItem(int position) {
        return mTrainings.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        Resources res = ApplicationData.getAppContext().getResources();
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();

        // A null convertView means no recycled card is available, so a new one is inflated and its
        // ViewHolder is stored as the tag; otherwise the tag from the earlier inflation is reused.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.layout_shadow_training_card, null);
            viewHolder = new ViewHolder(convertView, position);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Fill the items with data.
        Training cardData = mTrainings.get(position);
        // Read on every bind, so a change of the default shadow in preferences appears the next
        // time rows are drawn.
        mDefaultShadowForWatch = ApplicationData.getPreferences().getDefaultShadowIDForWatch();
        if (cardData.isTrackedWorkout()) {
            viewHolder.trainingType.setText(res.getString(R.string.WM_TRACKED_WORKOUT_LABEL));
            viewHolder.iconType.setImageDrawable(res
                    .getDrawable(R.drawable.ic_tracked_workout));
        } else {
            viewHolder.trainingType.setText(res.getString(R.string.WM_INDOOR_WORKOUT_LABEL));
            viewHolder.iconType.setImageDrawable(res
                    .getDrawable(R.drawable.ic_indoor_workout));
        }
        // Only the card whose training id equals the stored default gets the watch icon; for
        // example, with a stored id of 7, only the training with id 7 shows it.
        if(cardData.getTrainingId() == mDefaultShadowForWatch){
            viewHolder.iconWatch.setVisibility(View.VISIBLE);
            // The icon is dimmed to 40% opacity when no smart watch is connected. The other branch
            // sets alpha back to full because a recycled card may still carry the dimmed value.
            if(!prefs.isSmartWatchConnected()){
                viewHolder.iconWatch.setAlpha(0.4f);
            } else {
                viewHolder.iconWatch.setAlpha(1.0f);
            }
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the card layout does not shift
            // between rows.
            viewHolder.iconWatch.setVisibility(View.INVISIBLE);
        }
        // A reused holder was built for another row, so its position must be updated or clicks
        // would report the old row.
        viewHolder.position = position;
        viewHolder.trainingName.setText(cardData.getTrainingLabel());
        viewHolder.distance.setText(CalculateData.getFormattedDistance(
                cardData.getTotalDistance(), false, false));
        viewHolder.time.setText(DateTimeUtils.getWalkingTimeStamp(cardData.getTrainingDuration()));
        viewHolder.avgSpeed.setText(CalculateData.getFormattedSpeed(cardData.getAverageSpeed()));

        UIUtils.applyColorToBackground(viewHolder.iconDistance,
                res.getColor(R.color.color_circle_distance));
        UIUtils.applyColorToBackground(viewHolder.iconAvgSpeed,
                res.getColor(R.color.color_circle_speed));
        UIUtils.applyColorToBackground(viewHolder.iconTime,
                res.getColor(R.color.color_circle_time));

        // Set on each bind, so recycled cards pick up a listener replaced through
        // setGhostCardListener.
        viewHolder.setOnClick(mClickListener);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Holds a card's child views so findViewById runs only when the card is first inflated, and
     * handles clicks for both the whole card and its options icon.
     */
    static class ViewHolder implements View.OnClickListener {
        ImageView iconAvgSpeed, iconTime, iconDistance, iconType, iconWatch, optionsMenu;
        TextView avgSpeed, time, distance, trainingType, trainingName;
        private int position;
        private OnGhostCardClickInterface listener;

        public ViewHolder(View convertView, int pos) {
            // Get the views
            iconAvgSpeed = (ImageView) convertView.findViewById(R.id.avg_speed_icon);
            avgSpeed = (TextView) convertView.findViewById(R.id.avg_speed_number_value);
            iconTime = (ImageView) convertView.findViewById(R.id.time_icon);
            time = (TextView) convertView.findViewById(R.id.time_value);
            iconDistance = (ImageView) convertView.findViewById(R.id.distance_icon);
            distance = (TextView) convertView.findViewById(R.id.distance_value);
            trainingType = (TextView) convertView.findViewById(R.id.training_type);
            trainingName = (TextView) convertView.findViewById(R.id.training_name);
            iconWatch = (ImageView) convertView.findViewById(R.id.watch_icon);
            optionsMenu = (ImageView) convertView.findViewById(R.id.options_menu);
            iconType = (ImageView) convertView.findViewById(R.id.training_type_drawable);
            position = pos;
            convertView.setOnClickListener(this);
            optionsMenu.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tapped view's id decides the callback: the options icon reports
            // onOptionsCardClick, and any other view, which is the card itself, reports
            // onCardClick.
            if(listener != null){
                switch (view.getId()){
                    case R.id.options_menu:
                        listener.onOptionsCardClick(position);
                        break;

                    default:
                        listener.onCardClick(position);
                        break;
                }

            }
        }

        public void setOnClick(OnGhostCardClickInterface listener){
            this.listener = listener;
        }
    }

    /**
     * Set the ghost card listener when created.
     * @param listener the ghost card clicklistener
     */
    public void setGhostCardListener(final OnGhostCardClickInterface listener) {
        // Takes effect for each card at its next getView call, not for cards already bound.
        mClickListener = listener;
    }
}
