package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.view.widget.WidgetListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists several trainings, those of one day, so the user picks the one to open. The choice goes to
 * the SelectTrainingListener; the dialog stays until its owner dismisses it or Cancel is pressed.
 */
public class SelectTrainingDialogFragment extends BasicDialogFragment {

    private static final String EXTRA_TRAININGS = "trainings";

    /**
     * Informs about the training chosen in the list.
     */
    public interface SelectTrainingListener {

        /**
         * @param training the chosen training
         */
        void onTrainingSelected(Training training);
    }

    private ArrayList<Training> mTrainings;

    private SelectTrainingListener mSelectTrainingListener;

    /**
     * Used by the framework when it recreates the dialog; the trainings come from the saved state.
     */
    public SelectTrainingDialogFragment() {
        mTrainings = new ArrayList<Training>();
    }

    /**
     * @param trainings the trainings to choose from
     */
    public SelectTrainingDialogFragment(List<Training> trainings) {
        mTrainings = new ArrayList<Training>(trainings);
    }

    public void setSelectTrainingListener(SelectTrainingListener listener) {
        mSelectTrainingListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_TRAININGS, mTrainings);
        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null
                && savedInstanceState.getSerializable(EXTRA_TRAININGS) != null) {
            mTrainings = (ArrayList<Training>) savedInstanceState.getSerializable(EXTRA_TRAININGS);
        }

        WidgetListAdapter adapter = new WidgetListAdapter(mTrainings, getActivity());
        adapter.setClickListener(new WidgetListAdapter.WidgetInterface() {
            @Override
            public void onTrainingSelected(Training training) {
                if (mSelectTrainingListener != null) {
                    mSelectTrainingListener.onTrainingSelected(training);
                }
            }
        });
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);

        setCustomTitle(R.string.WM_DIALOG_TITLE_SELECT_TRAINING);
        setContent(list);
        setNegativeButton(R.string.WM_BUTTON_CANCEL, null);
        return super.onCreateDialog(savedInstanceState);
    }
}
