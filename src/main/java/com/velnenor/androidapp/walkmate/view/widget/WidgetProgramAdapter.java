/*
 * Lists programs in a home screen widget dialog and starts a training session from the row the
 * user picks. The adapter keeps its own list of programs, and getView, getCount and getItem all
 * read from it. Tapping a row's info area marks that position as selected and refreshes the list,
 * so only that row shows its workout choice panel. The indoor and tracked buttons in that panel
 * open MainActivity in a new task and pass the program, a GPS flag and the fragment to show.
 */
package com.velnenor.androidapp.walkmate.view.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;

import java.util.ArrayList;
import java.util.Collection;

public class WidgetProgramAdapter extends ArrayAdapter<Program> implements WidgetListInterface {

    /**
     * Holds the rows shown. The constructor gives the base ArrayAdapter no items, so its own
     * storage stays empty and the count and item methods are overridden to read this list instead.
     */
    private ArrayList<Program> mDataSet = new ArrayList<Program>();

    /**
     * -1 matches no position, so no row shows its choice panel until one is selected.
     */
    private int mLastSelected = -1;

    /**
     * Creates a new WidgetProgramAdapter
     * @param context current context
     */
    public WidgetProgramAdapter(Context context) {
        // The resource id 0 is passed because getView inflates its own layout.
        super(context, 0);
    }

    @Override
    public void addAll(Collection<? extends Program> collection) {
        // Clearing first makes this a replace, not an append, so calling it twice with the same
        // programs does not duplicate rows.
        mDataSet.clear();
        mDataSet.addAll(collection);
    }

    @Override
    public void remove(Program object) {
        mDataSet.remove(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(getContext(),R.layout.layout_widget_dialog_shadow_list, null);
            holder = new ViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Program program = mDataSet.get(position);

        // A recycled view's holder still holds the position it was built for. The click listeners
        // read this field when clicked, so a view built for row 0 and reused for row 5 launches
        // program 5.
        holder.position = position;
        if (position == mLastSelected) {
            holder.mChooseWorkoutView.setVisibility(View.VISIBLE);
        } else {
            holder.mChooseWorkoutView.setVisibility(View.GONE);
        }
        holder.mTitle.setText(program.getName());
        // Each bind sets the target that the info click listener calls, and that listener reads it
        // when clicked.
        holder.setViewControl(this);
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
        mLastSelected = position;
        // Rebinding the visible rows hides the panel on the previously selected row and shows it
        // on the new one.
        notifyDataSetChanged();
    }

    private void starTrainingFragment(final Program program, final boolean usingGps) {
        // This uses the application context, not an activity, so FLAG_ACTIVITY_NEW_TASK is needed
        // to start an activity from it.
        Intent startApp = new Intent(ApplicationData.getAppContext(), MainActivity.class);
        startApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startApp.putExtra("pending_fragment", SelectTrainingFragment.class.getName());
        startApp.putExtra("START_TRAINING_USING_GPS_EXTRA", usingGps);
        // The cast throws ClassCastException unless Program implements Serializable.
        startApp.putExtra("START_TRAINING_PROGRAM_EXTRA", (java.io.Serializable) program);
        startApp.putExtra("com.velnenor.androidapp.walkmate.action.START_TRAINING",
                "com.velnenor.androidapp.walkmate.action.START_TRAINING");
        ApplicationData.getAppContext().startActivity(startApp);
    }


    /**
     * Caches a row's child views and wires the click listeners once, when the view is first
     * inflated.
     */
    class ViewHolder implements View.OnClickListener {
        private TextView mTitle;
        private View mHolderInfo;
        private TextView mIndoor;
        private TextView mOutdoor;
        private Program mSelectedProgram;
        private WidgetListInterface mViewControl;
        private View mChooseWorkoutView;
        private int position = 0;

        public ViewHolder(View parent, int pos) {
            mTitle = (TextView) parent.findViewById(R.id.training_title);
            mIndoor = (TextView) parent.findViewById(R.id.indoor_button);
            mOutdoor = (TextView) parent.findViewById(R.id.tracked_button);
            mChooseWorkoutView = parent.findViewById(R.id.choose_workout);
            mHolderInfo =  parent.findViewById(R.id.holder_info);
            position = pos;
            parent.setOnClickListener(this);
            mHolderInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewControl.setLastSelectedItem(position);
                }
            });

            mIndoor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedProgram = getItem(position);
                    starTrainingFragment(mSelectedProgram, false);
                }
            });

            mOutdoor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedProgram = getItem(position);
                    starTrainingFragment(mSelectedProgram, true);
                }
            });
        }

        public void setViewControl(WidgetListInterface control) {
            mViewControl = control;
        }

        /**
         * The row root is given this listener, which does nothing, so only the info area and the
         * two buttons respond.
         */
        @Override
        public void onClick(View v) {

        }
    }

}
