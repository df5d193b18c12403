package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;

/**
 * Auxiliary task class to load a Training object asynchronously
 */
public class TrainingLoaderTask extends AsyncTask<Void, Void, Training> {

    /**
     * Cleared after delivery, so the finished task no longer holds the listener.
     */
    private TrainingLoadedListener mListener;

    private long mTrainingId;

    /**
     * Position of the training in the caller's list, handed back with the result.
     */
    private int mPosition;

    /**
     * Constructor for TrainingLoaderTask
     * 
     * @param trainingId Training to load
     * @param listener TrainingLoadedListener instance
     */
    public TrainingLoaderTask(long trainingId, TrainingLoadedListener listener) {
        mListener = listener;
        mTrainingId = trainingId;
    }

    /**
     * Constructor for TrainingLoaderTask
     *
     * @param position Position of the training in the caller's list, handed back to the listener
     * @param trainingId Training to load
     * @param listener TrainingLoadedListener instance
     */
    public TrainingLoaderTask(int position, long trainingId, TrainingLoadedListener listener) {
        this(trainingId, listener);
        mPosition = position;
    }

    @Override
    protected Training doInBackground(Void... params) {
        // A NullPointerException during the lookup is reported as a null result.
        Training t = null;
        try {
            t = TrainingData.getTrainingById(mTrainingId, true);
        } catch (NullPointerException e) {
            t = null;
        }
        return t;
    }

    /**
     * The listener gets null when nothing was loaded. If it throws a NullPointerException, it is
     * called again with an empty Training.
     */
    @Override
    protected void onPostExecute(Training result) {
        try {
            mListener.onTrainingLoaded(result, mPosition);
        } catch (NullPointerException e) {
            mListener.onTrainingLoaded(new Training(), mPosition);
        } finally {
            mListener = null;
        }
    }

    public static interface TrainingLoadedListener {
        /**
         * Called when Training object is fully loaded
         * 
         * @param t the loaded Training object
         * @param position the position the task was given
         */
        public void onTrainingLoaded(Training t, int position);
    }

}
