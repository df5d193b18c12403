/*
 * Loads training programs off the UI thread through TrainingProgramsData.select, keeps them in
 * mItems and shows them in a single-choice AlertDialog. The dialog's adapter puts a synthetic
 * "None" row at position 0, so mSelection holds a dialog position rather than an mItems index, and
 * the add and remove methods keep it in step with the list. A chosen program reaches the listener
 * in one of two ways: a click in the dialog, or setSelectedProgram. setSelectedProgram reports at
 * once if loading has finished and otherwise leaves it to onPostExecute. releaseResources cancels
 * the load and nulls the fields, so the selector cannot be used after it.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;
import com.velnenor.androidapp.walkmate.persistence.TrainingProgramsData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A class to load training programs from database and give the user the chance
 * to pick one via the showProgramsList API.
 */
public class TrainingProgramsSelector {

    
    /**
     * Used to inflate rows, read strings and build the dialog; the constructor assigns it only
     * after starting the load task.
     */
    private Context mContext = null;

    public interface TrainingProgramSelectedListener {
        public void onTrainingProgramSelected(TrainingProgram tprogram);
    }
    private TrainingProgramSelectedListener mListener;

    /**
     * Dialog position of the current choice: 0 is None and n means mItems index n-1, so picking
     * the third program stores 3.
     */
    private int mSelection = 0;
    
    /**
     * Id passed to setSelectedProgram; -1 means none was requested, and onPostExecute then skips
     * the callback.
     */
    private long mSelectedProgramId = -1;

    private ArrayList<TrainingProgram> mItems = new ArrayList<TrainingProgram>();

    @SuppressWarnings("unchecked")
    private AsyncTask<Context, Void, Collection<TrainingProgram>> mLoadProgramsTask 
            = new AsyncTask<Context, Void, Collection<TrainingProgram>>() {
        @Override
        protected Collection<TrainingProgram> doInBackground(Context... params) {
            // Runs on a worker thread; the Context argument is not read.
            return TrainingProgramsData.select();
        }
        @Override
        protected void onPostExecute(Collection<TrainingProgram> result) {
            // Runs on the UI thread and replaces the whole list with the loaded programs.
            addItems(result);
            // Delivers a selection requested before loading finished; an id that is not in the
            // list gives getItem(-1), which is null.
            if (mSelectedProgramId!=-1 && mListener!=null) {
                mListener.onTrainingProgramSelected(getItem(getItemIndexInList(mSelectedProgramId)));
            }
        }
    };

    /**
     * Observer registration does nothing here, so an open dialog is not told about later changes
     * to mItems.
     */
    private ListAdapter mListAdapter = new ListAdapter() {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            // For example, 3 programs give 4 rows, and row 0 is None.
            return mItems.size() + 1; // +1 to add the 'None' option
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? new TrainingProgram() : mItems.get(position - 1); // 'None',item0,item1,...
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : mItems.get(position - 1).getId(); // 'None',item0,item1,...
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View v = convertView;
            if (v == null) {
                // A new view is inflated from the platform single-line layout only when no
                // recycled view is passed in.
                v = LinearLayout.inflate(mContext, android.R.layout.simple_list_item_1, null);
            }
            if (position == 0) { // Add the None option first and simulate it as an item on the list.
                ((TextView) v.findViewById(android.R.id.text1)).setText(
                        mContext.getString(R.string.WM_SLIDER_ITEM_NONE));
            } else {
                ((TextView) v.findViewById(android.R.id.text1)).setText(mItems.get(position - 1).getName());
            }
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            // getCount is never below 1, so this always returns false.
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    };

    public TrainingProgramsSelector(Context context) {
        // Trigger an async task to load the training programs from the database.
        mLoadProgramsTask.execute(context);
        mContext = context;
    }

    public void setSelectedProgram(long id) {
        mSelectedProgramId = id;
        // The database load has completed. We now have the real objects to listen to.
        if (mLoadProgramsTask.getStatus()==AsyncTask.Status.FINISHED 
                && mListener!=null) {
            // Looks up the id in the loaded list; an unknown id makes the listener receive null.
            mListener.onTrainingProgramSelected(getItem(getItemIndexInList(mSelectedProgramId)));
        }
    }

    /**
     * Inserting at the front shifts every program down one row, so a program selection moves with
     * it and None stays at 0; for example, 2 becomes 3.
     */
    public void addItemList(TrainingProgram tp) {
        mItems.add(0, tp);
        if (mSelection > 0) {
            mSelection++;
        }
    }

    public void updateItemList(int indexInList, TrainingProgram tp) {
        if (indexInList != -1) {
            mItems.set(indexInList, tp);
        }
    }

    /**
     * Removing the selected program falls back to None, and removing one above it shifts the
     * selection up; for example, with mSelection 3, removing index 0 gives 2.
     */
    public void removeItemList(int index) {
        if (mItems.get(index) != null) {
            mItems.remove(index);
            if ((mSelection - 1) == index) // Select none as selected
            {
                mSelection = 0;
            } else if ((mSelection - 1) > index) {
                mSelection--;
            }
        }
    }

    /**
     * Returns an mItems index, not a dialog position, or -1 when no program has that id.
     */
    public int getItemIndexInList(long id) {
        for (TrainingProgram tp : mItems) {
            if (tp.getId() == id) {
                return mItems.indexOf(tp);
            }
        }
        return -1;
    }

    public TrainingProgram getItem(int index) {
        return ((index != -1) && (index < mItems.size())) ? mItems.get(index) : null;
    }

    public void showProgramsList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.WM_DIALOG_TITLE_CHOOSE_PROGRAM));
        // Pre-checks the row at mSelection, with the None row counted as 0.
        builder.setSingleChoiceItems(mListAdapter,
                mSelection, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelection = which;
                        dialog.dismiss();
                        if( null != mListener ) {
                            // Row 0 reports null rather than the empty TrainingProgram that the
                            // adapter returns for that row.
                            if( 0 == which ) {
                                mListener.onTrainingProgramSelected(null);
                            } else {
                                mListener.onTrainingProgramSelected(mItems.get(which - 1));
                            }
                        }
                    }
                });
        try {
            // show throws BadTokenException when the context's window is no longer valid; in that
            // case the dialog is simply not shown.
            builder.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    synchronized public void addItems(Collection<TrainingProgram> items) {
        // The whole list is replaced, and mSelection is left unchanged.
        mItems.clear();
        mItems.addAll(items);
    }

    public void setSelectionListener(TrainingProgramSelectedListener listener) {
        mListener = listener;
    }

    public void releaseResources() {
        if (mLoadProgramsTask != null) {
            mLoadProgramsTask.cancel(true);
        }
        mLoadProgramsTask = null;
        mItems.clear();
        mItems = null;
        mContext = null;
        mListAdapter = null;
    }
}
