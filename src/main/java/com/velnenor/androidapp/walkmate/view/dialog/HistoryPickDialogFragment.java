package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.velnenor.androidapp.walkmate.R;

/**
 * Dialog for pick history entry, this has 3 options:
 * Classic, training or ghost.
 */
public class HistoryPickDialogFragment extends BasicDialogFragment {

    /**
     * The Classic option value.
     */
    public static final int OPTION_CLASSIC = 1;

    /**
     * The Training option value.
     */
    public static final int OPTION_TRAINING = 2;

    /**
     * The Ghost option value.
     */
    public static final int OPTION_GHOST = 3;

    /**
     * The Challenge option value.
     */
    public static final int OPTION_CHALLENGE = 4;

    /**
     * The Pick history listener.
     */
    private PickHistoryViewListener mPickHistoryListener;

    /**
     * Defines the pick history listener.
     * @param pickListener The pick listener
     */
    public void setWhoListen(PickHistoryViewListener pickListener) {
        // Must be set before any option is tapped, because the click handler calls it without a
        // null check.
        this.mPickHistoryListener = pickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds its own AlertDialog with no title or buttons, so only an option tap or a cancel
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layoutPickerHistory = inflater.inflate(R.layout.layout_dialog_pick_history, null);

        final LinearLayout classicButton =
                (LinearLayout) layoutPickerHistory.findViewById(R.id.classic_btn);
        final LinearLayout trainingButton =
                (LinearLayout) layoutPickerHistory.findViewById(R.id.training_btn);
        final LinearLayout ghostButton =
                (LinearLayout) layoutPickerHistory.findViewById(R.id.ghost_btn);

        // One handler serves all three options, told apart by view identity. This dialog never
        // sends OPTION_CHALLENGE.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == classicButton) {
                    // The listener is notified before the dialog is dismissed.
                    mPickHistoryListener.onPick(OPTION_CLASSIC);
                    dismiss();
                } else if (v == trainingButton) {
                    mPickHistoryListener.onPick(OPTION_TRAINING);
                    dismiss();
                } else if (v == ghostButton) {
                    mPickHistoryListener.onPick(OPTION_GHOST);
                    dismiss();
                }
            }
        };
        classicButton.setOnClickListener(onClickListener);
        trainingButton.setOnClickListener(onClickListener);
        ghostButton.setOnClickListener(onClickListener);

        builder.setView(layoutPickerHistory);
        return builder.create();

    }

    /**
     * Interface for the listening the click on the buttons.
     */
    public interface PickHistoryViewListener {

        /**
         * The pick option/event.
         * @param option The option selected
         */
        void onPick(int option);
    }
}
