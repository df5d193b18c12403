package com.velnenor.androidapp.walkmate.view.training.ghost;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;

import java.text.MessageFormat;

/**
 * The ResultDialog class.
 */
public class ResultDialog extends BasicDialogFragment {

    private String mTimeStr;
    private String mDistanceStr;
    private int mImgResID;
    private int mMessageResID;
    private String mAvgSpeedStr;
    private String mTimeDiffStr;

    /**
     * Identifier for the distance string extra.
     */
    private static final String EXTRA_DISTANCE = "distance";

    /**
     * Identifier for the average speed string extra.
     */
    private static final String EXTRA_AVG_SPEED = "avg_speed";

    /**
     * Identifier for the time string extra.
     */
    private static final String EXTRA_TIME = "time";

    /**
     * Identifier for the time difference string extra.
     */
    private static final String EXTRA_TIME_DIFF = "time_diff";

    /**
     * Identifier for the image res id extra.
     */
    private static final String EXTRA_IMG_RES_ID = "img_res_id";

    /**
     * Identifier for the message res id extra.
     */
    private static final String EXTRA_MSG_RES_ID = "msg_res_id";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the values saved in onSaveInstanceState, using the same keys. Missing strings
        // become null, and missing ids fall back to the win image and the lose message.
        if (savedInstanceState != null) {
            mDistanceStr = savedInstanceState.getString(EXTRA_DISTANCE);
            mAvgSpeedStr = savedInstanceState.getString(EXTRA_AVG_SPEED);
            mTimeStr = savedInstanceState.getString(EXTRA_TIME);
            mTimeDiffStr = savedInstanceState.getString(EXTRA_TIME_DIFF);
            mImgResID = savedInstanceState.getInt(EXTRA_IMG_RES_ID,
                    R.drawable.header_image_dialog_shadow_win);
            mMessageResID = savedInstanceState.getInt(EXTRA_MSG_RES_ID,
                    R.string.WM_DIALOG_SHADOW_MESSAGE_LOSE);
        }

        // Setters must be called before the dialog is shown; after a recreation the fields come
        // from the saved bundle instead.
        View dialogView = View.inflate(getActivity(), R.layout.layout_shadow_result_dialog, null);

        final TextView resultMessage = (TextView) dialogView.findViewById(R.id.result_message);
        final TextView trainingValues = (TextView) dialogView
                .findViewById(R.id.training_info);
        final ImageView resultImage = (ImageView) dialogView.findViewById(R.id.result_image);
        resultImage.setImageResource(mImgResID);
        resultMessage.setText(mMessageResID);
        
        // Adds a line break after every closing brace that is followed by a space. For example,
        // "Distance: {0} Time: {1}" becomes "Distance: {0}\nTime: {1}".
        String insertLines = getString(R.string.WM_DIALOG_MESSAGE_TRAINING_INFO)
                .replace("} ", "}\n");
        // Argument order sets the placeholders: {0} distance, {1} time, {2} average speed, {3}
        // time difference. MessageFormat also treats single quotes in the pattern as quoting.
        trainingValues.setText(MessageFormat.format(
                insertLines,
                mDistanceStr,
                mTimeStr,
                mAvgSpeedStr,
                mTimeDiffStr));

        setContent(dialogView);
        removePadding();

        // The dialog cannot be dismissed with back or an outside tap, so it can only be closed
        // through its buttons.
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Set the right (positive) button click listener for this dialog.
     * 
     * @param listener The listener
     */
    public void setPositiveButton(final DialogInterface.OnClickListener listener) {
        mPositiveClickListener = listener;
    }

    /**
     * Set the left (negative) button click listener for this dialog.
     * 
     * @param listener The listener
     */
    public void setNegativeButton(final DialogInterface.OnClickListener listener) {
        mNegativeClickListener = listener;
    }
    
    /**
     * Sets the string that will be displayed for the distance.
     * 
     * @param mDistance The distance string
     */
    public void setDistance(final String mDistance) {
        this.mDistanceStr = mDistance;
    }

    /**
     * Sets the string that will be displayed for the average speed.
     * 
     * @param mAvgSpeed The average speed string
     */
    public void setAvgSpeedStr(final String mAvgSpeed) {
        this.mAvgSpeedStr = mAvgSpeed;
    }

    /**
     * Sets the string that will be displayed for the time.
     * 
     * @param mTimeStr The time string
     */
    public void setTimeStr(final String mTimeStr) {
        this.mTimeStr = mTimeStr;
    }

    /**
     * Sets the string that will be displayed for the time difference.
     * 
     * @param mTime The time difference string
     */
    public void setTimeDiffStr(final String mTime) {
        this.mTimeDiffStr = mTime;
    }

    /**
     * Sets the resource id for the image that will be displayed.
     * 
     * @param mImgResID The image resource id
     */
    public void setImgResID(final int mImgResID) {
        this.mImgResID = mImgResID;
    }

    /**
     * Sets the resource id for the message that will be displayed.
     * 
     * @param mMsgResID The message resource id
     */
    public void setMessageResID(final int mMsgResID) {
        this.mMessageResID = mMsgResID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys must match those read in onCreateDialog. Click listeners are not saved here.
        outState.putString(EXTRA_DISTANCE, this.mDistanceStr);
        outState.putString(EXTRA_AVG_SPEED, this.mAvgSpeedStr);
        outState.putString(EXTRA_TIME, this.mTimeStr);
        outState.putString(EXTRA_TIME_DIFF, this.mTimeDiffStr);
        outState.putInt(EXTRA_IMG_RES_ID, this.mImgResID);
        outState.putInt(EXTRA_MSG_RES_ID, this.mMessageResID);
        super.onSaveInstanceState(outState);
    }
}
