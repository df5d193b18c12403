/*
 * Shown when a training ends, asking whether to save it, with a summary of time, pace, calories
 * and distance. onCreateDialog reads the distance, the duration in milliseconds and the share flag
 * from saved state, or else from the arguments. onActivityCreated then formats the summary and
 * binds the share checkbox to mShareChecked. onSaveInstanceState writes the same three values back
 * so they survive recreation. All three buttons share one listener, which can read isShareChecked.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

import java.text.MessageFormat;

/**
 * This class represents a Dialog which is shown when a training is finished in order to ask the
 * user if he wants to save it.
 *
 */
public class EndOfTrainingDialog extends BasicDialogFragment {
    /**
     * These keys are used both for the fragment arguments and for the saved instance state.
     */
    public static final String EXTRA_DISTANCE = "distance";

    public static final String EXTRA_TIME = "time";

    public static final String EXTRA_SHARE = "share";

    protected DialogInterface.OnClickListener mOnClickListener;

    private float mDistance;

    /**
     * Duration in milliseconds. It is divided by 1000 for pace and passed as-is to the chronometer
     * formatter.
     */
    private long mTime;

    /**
     * Tracks the checkbox live, so it always holds the user's latest choice.
     */
    private boolean mShareChecked = false;

    /**
     * @param onClickListener
     *            listener for the dialog buttons
     */
    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCustomTitle(R.string.WM_DIALOG_TITLE_SAVE_TRAINING);

        // Saved state takes priority over the arguments. This means a share toggle made before
        // recreation is kept instead of being reset to the argument value.
        if (savedInstanceState != null) {
            mDistance = savedInstanceState.getFloat(EXTRA_DISTANCE);
            mTime = savedInstanceState.getLong(EXTRA_TIME);
            mShareChecked = savedInstanceState.getBoolean(EXTRA_SHARE);
        } else {
            if (getArguments() != null) {
                Bundle bundle = getArguments();
                mDistance = bundle.getFloat(EXTRA_DISTANCE);
                mTime = bundle.getLong(EXTRA_TIME);
                mShareChecked = bundle.getBoolean(EXTRA_SHARE);
            }
        }
        setContent(View.inflate(getActivity(), R.layout.layout_ghost_finish_dialog, null));

        setCancelable(false);
        setOnCancelListener(mCancelListener);

        setPositiveButton(R.string.WM_BUTTON_YES, mOnClickListener);
        setNegativeButton(R.string.WM_BUTTON_NO, mOnClickListener);
        setNeutralButton(R.string.WM_BUTTON_CANCEL, mOnClickListener);

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * @return true if the user wants to share the training.
     */
    public boolean isShareChecked() {
        return mShareChecked;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        String calories = CalculateData.getCaloriesBurnedString(mDistance, null, false, false);

        String distance = CalculateData.getFormattedDistance(mDistance, false, false);
        // Speed is distance per second. For example, 1000 over 300000 ms gives 1000 / 300 ≈ 3.33.
        // A zero mTime produces an infinite or NaN float instead of an exception.
        String pace = CalculateData.getFormattedSpeed(mDistance / (mTime / 1000f));
        String time = DateTimeUtils.getChronometerTimeStamp(mTime, false, false);

        String message = getResources().getString(R.string.WM_DIALOG_MESSAGE_SAVE_TRAINING_00);
        // The resource's placeholders are filled in order: {0} time, {1} pace, {2} calories, {3}
        // distance.
        message = MessageFormat.format(message, time, pace, calories, distance);

        ((TextView) getContent().findViewById(R.id.message)).setText(message);
        CheckBox shareOption = (CheckBox) getContent().findViewById(R.id.shareOption);
        // The restored value is applied before the listener is attached. From then on, every
        // toggle updates mShareChecked.
        shareOption.setChecked(mShareChecked);
        shareOption
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mShareChecked = isChecked;
                    }
                });
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putFloat(EXTRA_DISTANCE, mDistance);
        outState.putLong(EXTRA_TIME, mTime);
        outState.putBoolean(EXTRA_SHARE, mShareChecked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // After the base handling, the cancellation is forwarded to mCancelListener if one is set.
        // A null listener is skipped.
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }
}
