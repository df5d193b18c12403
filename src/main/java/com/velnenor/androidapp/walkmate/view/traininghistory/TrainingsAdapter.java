/*
 * Backs a plain list of training entries, each a TrainingPerProgram whose type decides how its row
 * looks and which id it reports. getView binds one entry per row and reuses a ParentViewHolder
 * kept in the view's tag. On each bind it points the holder at the current entry and listener.
 * Taps on a row or on its options button reach the holder, which forwards them to the
 * TrainingsAdapterListener as a selection or a delete request. The remove methods change only the
 * backing list, so the list view shows the change only after the adapter is refreshed.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.TrainingPerProgram;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.util.List;

public class TrainingsAdapter extends BaseAdapter {

    /**
     * Item id reported for any entry that is not a programmed training.
     */
    private static final long NO_ID = -1;

    private final Context mContext;
    /**
     * Holds the entry of the most recent getView call; it is overwritten for each row and read
     * only inside getView.
     */
    private TrainingPerProgram listItem;
    /**
     * Backing list passed in by the caller; the remove methods change it in place.
     */
    private List<TrainingPerProgram> mTrainingsPerProgram;
    private TrainingsAdapterListener mListener;

    public TrainingsAdapter(Context context,
            List<TrainingPerProgram> trainingPerProgramList) {

        mContext = context;
        mTrainingsPerProgram = trainingPerProgramList;
    }

    /**
     * The listener reaches rows only when they are bound, so a row already on screen gets it at
     * its next getView.
     */
    public void setTrainingsAdapterListener(TrainingsAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        listItem = mTrainingsPerProgram.get(position);

        ParentViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext,
                    R.layout.layout_training_history_program_row, null);

            holder = new ParentViewHolder(convertView, listItem);
            convertView.setTag(holder);
        } else {
            holder = (ParentViewHolder) convertView.getTag();
            // A recycled holder is pointed at the new entry, or its clicks would report the entry
            // it showed before.
            holder.trainingPerProgram = listItem;
        }

        // The tinted circle backgrounds are built again on every bind from the application's
        // resources.
        Resources res = ApplicationData.getAppContext().getResources();

        Drawable genericBackCircleSpeed = UIUtils
                .getBackgroundTint(res, R.drawable.ic_generic_circle, R.color.color_circle_speed);
        holder.iconAverageSpeed.setBackgroundDrawable(genericBackCircleSpeed);

        Drawable genericBackCircleTime = UIUtils
                .getBackgroundTint(res, R.drawable.ic_generic_circle, R.color.color_circle_time);
        holder.iconTime.setBackgroundDrawable(genericBackCircleTime);

        Drawable genericBackCircleDistance = UIUtils
                .getBackgroundTint(res, R.drawable.ic_generic_circle,
                        R.color.color_circle_distance);
        holder.iconDistance.setBackgroundDrawable(genericBackCircleDistance);

        // The options button is made non-focusable so that it does not take focus away from the
        // row it sits in.
        holder.trainingOptionMenu.setFocusable(false);
        holder.title.setText(listItem.getTitle());
        holder.averageSpeed
                .setText(CalculateData.getFormattedSpeed(listItem.getAverageSpeed()));
        holder.time.setText(DateTimeUtils.getWalkingTimeStamp(listItem.getTotalTime()));
        holder.distance.setText(
                CalculateData.getFormattedDistance(listItem.getTotalDistance(), false, false));

        // Programmed trainings show the programmed icon and the divider. Other types hide the icon
        // with GONE, which frees its space, and hide the divider with INVISIBLE, which keeps its
        // space.
        if (listItem.getTrainingType() == TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING) {
            holder.programmedTraining.setVisibility(View.VISIBLE);
            holder.verticalDivider.setVisibility(View.VISIBLE);
        } else {
            holder.programmedTraining.setVisibility(View.GONE);
            holder.verticalDivider.setVisibility(View.INVISIBLE);
        }

        // Set on every bind so that a listener set after the row was created is still used.
        holder.trainingsAdapterListener = mListener;

        return convertView;
    }

    @Override
    public int getCount() {
        return mTrainingsPerProgram.size();
    }

    @Override
    public Object getItem(int position) {
        // An empty list gives null instead of an out-of-range get; with entries present, an
        // out-of-range position still throws.
        return mTrainingsPerProgram.size() > 0 ? mTrainingsPerProgram.get(position) : null;

    }

    @Override
    public long getItemId(int position) {
        // Programmed trainings report their program's id and every other entry reports NO_ID, so
        // all non-program entries share the same id.
        return ((TrainingPerProgram) getItem(position)).getTrainingType() ==
                TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING
                ? mTrainingsPerProgram.get(position).getProgram().getId()
                : NO_ID;

    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void remove(TrainingPerProgram item) {
        mTrainingsPerProgram.remove(item);
    }

    public TrainingPerProgram getGroup(int groupPosition) {
        return mTrainingsPerProgram.get(groupPosition);
    }

    /**
     * @return the ordinal of the group's {@link TrainingPerProgram.ITEM_TYPE}.
     */
    public int getGroupType(int groupPosition) {
        return getGroup(groupPosition).getTrainingType().ordinal();
    }

    public boolean isHeader(int groupPosition) {
        // An entry counts as a header only when its type is HEADER.
        return getGroup(groupPosition).getTrainingType() == TrainingPerProgram.ITEM_TYPE.HEADER;
    }

    /**
     * Like remove, changes only the backing list.
     */
    public void removeProgramAt(int groupPosition) {
        mTrainingsPerProgram.remove(groupPosition);
    }

    /**
     * Removes one training of a group; like remove, changes only the backing list.
     */
    public void removeTrainingAt(int groupPosition, int childPosition) {
        // Removes by index from the group's own training list, so childPosition must be valid for
        // that list.
        getGroup(groupPosition).getTrainings().remove(childPosition);
    }

    /**
     * Holds one row's views plus the entry and listener from its latest bind, and handles clicks
     * on both the whole row and its options button.
     */
    private static class ParentViewHolder implements View.OnClickListener {

        TextView title;
        TextView averageSpeed;
        TextView time;
        TextView distance;

        ImageView programmedTraining;

        ImageView iconAverageSpeed;
        ImageView iconDistance;
        ImageView iconTime;
        ImageButton trainingOptionMenu;
        View verticalDivider;

        TrainingsAdapterListener trainingsAdapterListener;

        TrainingPerProgram trainingPerProgram;

        public ParentViewHolder(View rootView, TrainingPerProgram trainingPerProgram) {

            title = (TextView) rootView.findViewById(R.id.title);
            averageSpeed = (TextView) rootView.findViewById(R.id.averageSpeed);
            time = (TextView) rootView.findViewById(R.id.time);
            distance = (TextView) rootView.findViewById(R.id.distance);
            programmedTraining = (ImageView) rootView.findViewById(R.id.programmedTraining);

            iconAverageSpeed = (ImageView) rootView.findViewById(R.id.icon_averageSpeed);
            iconDistance = (ImageView) rootView.findViewById(R.id.icon_distance);
            iconTime = (ImageView) rootView.findViewById(R.id.icon_time);
            trainingOptionMenu = (ImageButton) rootView.findViewById(R.id.training_options_menu);
            verticalDivider = rootView.findViewById(R.id.divider_vertical);

            this.trainingPerProgram = trainingPerProgram;
            rootView.setOnClickListener(this);
            trainingOptionMenu.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored while no listener is set. The options button asks to delete the
            // bound entry, and any other click on the row selects it.
            if (trainingsAdapterListener != null) {
                if (view.getId() == R.id.training_options_menu) {
                    trainingsAdapterListener.onDeleteItem(trainingPerProgram);
                } else {
                    trainingsAdapterListener.onTrainingSelected(trainingPerProgram);
                }
            }
        }
    }

    /**
     * Receives the entry that was tapped, either as a selection or as a delete request.
     */
    public interface TrainingsAdapterListener {

        void onTrainingSelected(TrainingPerProgram training);

        void onDeleteItem(TrainingPerProgram training);
    }

}
