/*
 * Binds a list of trainings to rows showing an indoor or tracked icon, the label and the date, and
 * reports a tapped row through a WidgetInterface callback. Data comes from its own copied list,
 * not the ArrayAdapter's storage, so getCount and getItem are overridden to read that list. Rows
 * are recycled through a ViewHolder kept in the view tag; each bind refreshes the holder's
 * position and listener, so a reused view reports the training now shown. One calendar and one
 * date format are shared by all rows.
 */
package com.velnenor.androidapp.walkmate.view.widget;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter class for List on Widget.
 */
public class WidgetListAdapter extends ArrayAdapter {

    /**
     * Copy of the list given to the constructor; later changes to the caller's list do not reach
     * the adapter.
     */
    private List<Training> mTrainings = new LinkedList<Training>();

    private ArrayList<Program> mPrograms;

    private Context mContext;

    /**
     * Interface definition for a callback to be invoked when a Training is
     * selected.
     */
    public interface WidgetInterface {
        /**
         * Called when Training is selected.
         */
        void onTrainingSelected(Training training);
    }

    private WidgetInterface mTrainingClickListener;

    GregorianCalendar mCalendar = new GregorianCalendar();

    /**
     * The format is long date plus medium time, in the default locale.
     */
    DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);

    /**
     * Create WidgetListAdapter setting up ListAdapter with list of trainings
     */
    public WidgetListAdapter(List<Training> programsList, Context context) {
        // The layout id passed here is not used for rows, because getView inflates its own view.
        super(context, R.layout.layout_widget_dialog_list);
        mTrainings.addAll(programsList);
        mPrograms = ProgramData.select(false);
        mContext = context;
    }

    @Override
    public int getCount() {
        // Overridden together with getItem and isEmpty so the list reads mTrainings; the
        // superclass storage stays empty.
        return mTrainings.size();
    }

    @Override
    public boolean isEmpty() {
        return mTrainings.size() == 0;
    }

    @Override
    public Object getItem(int index) {
        return mTrainings.get(index);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new row; otherwise the recycled row's holder is taken from
        // its tag instead of calling findViewById again.
        if (null == convertView) {
            convertView = View.inflate(getContext(), R.layout.layout_widget_dialog_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set the content of the list view.
        Training training = mTrainings.get(position);

        // set indoor or outdoor picture
        if (training.isTrackedWorkout())
            holder.trainingType.setImageDrawable(ApplicationData.getAppContext().getResources()
                    .getDrawable(R.drawable.ic_tracked_workout));
        else
            holder.trainingType.setImageDrawable(ApplicationData.getAppContext().getResources()
                    .getDrawable(R.drawable.ic_indoor_workout));

        // The shared calendar is reset for each row, so a row's text depends only on its own
        // training date at bind time.
        mCalendar.setTimeInMillis(training.getTrainingDate());

        holder.trainingTitle.setText(training.getTrainingLabel());
        holder.trainingSubtitle.setText(mDateFormat.format(mCalendar.getTime()));

        // keep items position
        holder.position = position;
        // Copied at bind time, so a listener set after a row was bound reaches that row only when
        // it is bound again.
        holder.trainingClickListener = mTrainingClickListener;

        return convertView;
    }

    /**
     * Holds references to the views displaying a training
     */
    class ViewHolder implements OnClickListener {

        /**
         * Text of the item.
         */
        private TextView trainingTitle;

        private TextView trainingSubtitle;

        private ImageView trainingType;

        /**
         * The position of the current item.
         */
        private int position;

        /**
         * Invoked when the current item is selected.
         */
        WidgetInterface trainingClickListener;

        /**
         * The whole row is clickable, not only its text or icon.
         */
        public ViewHolder(View root) {
            trainingTitle = (TextView) root.findViewById(R.id.training_title);
            trainingSubtitle = (TextView) root.findViewById(R.id.training_subtitle);
            trainingType = (ImageView) root.findViewById(R.id.training_type);

            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != trainingClickListener) {
                // Resolves the training from the stored position at click time; with no listener
                // set, taps do nothing.
                trainingClickListener.onTrainingSelected((Training) getItem(position));
            }
        }
    }

    /**
     * Call this before the list binds rows, since holders take the listener only in getView.
     */
    public void setClickListener(WidgetInterface mClickListener) {
        mTrainingClickListener = mClickListener;
    }

}
