/*
 * Binds a list of trainings to rows that show the label, average speed, total distance and
 * duration, with each value beside a tinted circle icon. A ViewHolder is created once per inflated
 * row and kept as that row's tag. The holder also acts as the click listener for the row and its
 * options button, and forwards clicks to the GhostTrainingAdapterListener together with the
 * training bound to that row. The listener is pushed into the holder on every getView, so a
 * listener set through setGhostTrainingAdapterListener reaches each row the next time it is bound.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.util.List;

/**
 * List adapter for ghost training
 */
class GhostTrainingListAdapter extends ArrayAdapter<Training> {

    /**
     * Listener to handle delete and selection events of the items
     */
    public interface GhostTrainingAdapterListener {
        /**
         * @param training Training to be deleted
         */
        void onDeleteItem(Training training);

        /**
         * @param training Training to start a ghost
         */
        void onGhostTrainingSelected(Training training);
    }

    /** Listener to notify to the user */
    private GhostTrainingAdapterListener mListener;

    /**
     * GhostTrainingListAdapter constructor.
     *
     * @param context the context where this adapter lives.
     * @param ghostPerTraining trainings
     */
    public GhostTrainingListAdapter(final Context context, final List<Training> ghostPerTraining) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0, ghostPerTraining);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        if (null == convertView) {
            convertView = View.inflate(getContext(), R.layout.layout_ghost_history_row, null);
            holder = new ViewHolder(convertView, getItem(position));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled holder still points at the training it was created for, so it is updated
            // here; otherwise clicks would report the earlier row's training.
            holder.training = getItem(position);
        }
        final Training tr = getItem(position);

        // A tinted circle is built anew on each bind for each of the three values, each with its
        // own colour resource.
        final Resources res = ApplicationData.getAppContext().getResources();
        Drawable genericBackCircleSpeed = UIUtils.getBackgroundTint(res, R.drawable.ic_generic_circle,
                                                               R.color.color_circle_speed);
        holder.iconSpeed.setBackgroundDrawable(genericBackCircleSpeed);

        Drawable genericBackCircleTime = UIUtils.getBackgroundTint(res, R.drawable.ic_generic_circle,
                                                                  R.color.color_circle_time);
        holder.iconTime.setBackgroundDrawable(genericBackCircleTime);

        Drawable genericBackCircleDistance = UIUtils.getBackgroundTint(res, R.drawable.ic_generic_circle,
                                                                     R.color.color_circle_distance);
        holder.iconDistance.setBackgroundDrawable(genericBackCircleDistance);
        holder.title.setText(tr.getTrainingLabel());
        holder.speed.setText(CalculateData.getFormattedSpeed(tr.getAverageSpeed()));
        holder.distance.setText(CalculateData.getFormattedDistance(tr.getTotalDistance(), false, false));
        holder.time.setText(DateTimeUtils.getWalkingTimeStamp(tr.getTrainingDuration()));

        // Keeping the button non-focusable stops it from taking focus away from the row inside the
        // list.
        holder.trainingOptionsMenu.setFocusable(false);
        holder.setListener(mListener);

        return convertView;
    }

    /**
     * @param listener Listener for this adapter
     */
    public void setGhostTrainingAdapterListener(final GhostTrainingAdapterListener listener) {
        mListener = listener;
    }

    /** Holder to instantiate the views in this adapter */
    static class ViewHolder implements View.OnClickListener {
        /** Training */
        Training training;
        /** The title view */
        TextView title;
        /** The time icon view */
        ImageView iconTime;
        /** The time textview */
        TextView time;
        /** The distance icon view */
        ImageView iconDistance;
        /** The distance textview */
        TextView distance;
        /** The speed icon view */
        ImageView iconSpeed;
        /** The speed textview */
        TextView speed;
        /** The more training options */
        ImageButton trainingOptionsMenu;

        /**
         * Training view holder constructor.
         * @param root the root view.
         */
        ViewHolder(final View root, final Training training) {
            this.title = (TextView) root.findViewById(R.id.title);

            this.iconTime = (ImageView) root.findViewById(R.id.icon_time);
            this.time = (TextView) root.findViewById(R.id.time);

            this.iconDistance = (ImageView) root.findViewById(R.id.icon_distance);
            this.distance = (TextView) root.findViewById(R.id.distance);

            this.iconSpeed = (ImageView) root.findViewById(R.id.icon_speed);
            this.speed = (TextView) root.findViewById(R.id.speed);

            this.trainingOptionsMenu = (ImageButton) root.findViewById(R.id.training_options_menu);

            // The hit-area expansion is posted so that it runs after layout, when getHitRect
            // returns the button's real bounds within its parent.
            root.post(new Runnable() {
                @Override
                public void run() {
                    final Rect bounds = new Rect();
                    trainingOptionsMenu.getHitRect(bounds);
                    // Each side grows by 100 pixels, so a 48 by 48 button gets a 248 by 248 touch
                    // area, which the parent forwards to the button through the TouchDelegate.
                    bounds.top -= 100;
                    bounds.left -= 100;
                    bounds.bottom += 100;
                    bounds.right += 100;

                    final TouchDelegate touchDelegate = new TouchDelegate(bounds, trainingOptionsMenu);
                    ((View) trainingOptionsMenu.getParent()).setTouchDelegate(touchDelegate);
                }
            });

            this.trainingOptionsMenu.setOnClickListener(this);

            root.setOnClickListener(this);

            this.training = training;
        }

        /** Listener */
        GhostTrainingAdapterListener ghostTrainingAdapterListener;
        @Override
        public void onClick(final View v) {
            // Without a listener, clicks are ignored. The options button reports a delete request;
            // any other view, which here is the row root, selects the training as the ghost.
            if (null != ghostTrainingAdapterListener) {
                switch (v.getId()) {
                    case R.id.training_options_menu:
                        ghostTrainingAdapterListener.onDeleteItem(training);
                        break;
                    default:
                        ghostTrainingAdapterListener.onGhostTrainingSelected(training);
                }
            }
        }

        /**
         * @param listener Listener
         */
        public void setListener(final GhostTrainingAdapterListener listener) {
            ghostTrainingAdapterListener = listener;
        }
    }
}
