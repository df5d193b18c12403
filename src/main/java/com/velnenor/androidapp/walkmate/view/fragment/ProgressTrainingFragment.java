/*
 * Inflates the progress_training_stub layout and nothing more; getNewInstance builds one with no
 * arguments. The view is inflated with a null parent, so the container's layout parameters are not
 * applied.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;

/**
 * Fragment showing the training progress stub.
 */
public class ProgressTrainingFragment extends Fragment {

    public static ProgressTrainingFragment getNewInstance() {
        return new ProgressTrainingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progress_training_stub, null);
    }

}
