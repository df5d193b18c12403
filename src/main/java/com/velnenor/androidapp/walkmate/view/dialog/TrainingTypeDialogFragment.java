/*
 * Offers two tappable rows, one for a tracked workout and one for a treadmill workout, and reports
 * the choice as a boolean before closing itself. One click handler serves both rows. It maps the
 * tapped view to true for the tracked row and to false otherwise.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;

public class TrainingTypeDialogFragment extends BasicDialogFragment {

    public static final int OPTION_TRACKED_WORKOUT = 1;
    public static final int OPTION_THREADMILL_WORKOUT = 2;
    /**
     * Optional; when it is null, a tap only dismisses the dialog.
     */
    private TrainingTypeSelectionListener mListener;

    public void setTrainingTypeSelectionListener(TrainingTypeSelectionListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_training_type_dialog, null);

        final ViewGroup trackedWorkoutItem = (ViewGroup)view.findViewById(R.id.item1);
        final ViewGroup threadmillItem = (ViewGroup)view.findViewById(R.id.item2);

        View.OnClickListener listener = new View.OnClickListener() {

            public void onClick(View v) {
                boolean selectedItem;
                // Compares view identity, so only the row from this inflated layout counts as
                // tracked.
                if (v == trackedWorkoutItem) {
                    selectedItem = true;
                }
                else if (v == threadmillItem) {
                    selectedItem = false;
                }
                else {
                    selectedItem = false;
                }
                if (mListener != null) {
                    mListener.onTrainingTypeSelected(selectedItem);
                }
                // Dismisses after every tap, whether or not a listener is set.
                dismiss();
            }
        };

        trackedWorkoutItem.setOnClickListener(listener);
        threadmillItem.setOnClickListener(listener);

        setCustomTitle(R.string.WM_DIALOG_TITLE_TRAINING_TYPE);
        setNegativeButton(R.string.WM_BUTTON_CANCEL, null);
        setContent(view);
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Receives true for the tracked workout and false for the treadmill one.
     */
    public interface TrainingTypeSelectionListener {
        public void onTrainingTypeSelected(boolean trackWorout);
    }
}
