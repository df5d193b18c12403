/*
 * Shows a step-goal settings row and builds a number-picker dialog for choosing a daily, weekly or
 * monthly goal. setGoalType takes a step size and range from PICKER_VALUES. createDialog turns
 * them into goal labels, places a NumericPicker in an AlertDialog whose custom title follows the
 * picker, and restores the picker to the saved goal. The saved goal is kept in mLastGoalSet as a
 * raw step count, and picker positions map to it as (position + 1) × gap × 1000 and back. Pressing
 * Set stores the goal, tells the WalkGoalChangedListener and refreshes the row, while cancelling
 * puts the picker back on the saved goal.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.components.NumericPicker;
import com.velnenor.androidapp.walkmate.view.dialog.DialogHelper;

import java.text.NumberFormat;

public class WalkingGoalSetItemView extends SettingsItemView {

    /**
     * Goal-type indices, used as the first index into PICKER_VALUES.
     */
    private static final int INDEX_DAILY = 0;

    private static final int INDEX_WEEKLY = 1;

    private static final int INDEX_MONTHLY = 2;

    /**
     * Positions inside each PICKER_VALUES row.
     */
    private static final int INDEX_MAX_VALUE = 0;

    private static final int INDEX_GAP = 1;

    /**
     * Maximum value and gap size for picker as arrays for different time slots.
     * <p/>
     * PICKER_VALUES[DAILY] = {max, gap}<br/>
     * PICKER_VALUES[WEEKLY] = {max, gap}<br/>
     * PICKER_VALUES[MONTHLY] = {max, gap}<br/>
     *
     */
    private static final int[][] PICKER_VALUES = { {30, 1}, {30 * 7, 7}, {30 * 7 * 4, 28}};
    /**
     * Thousands of steps per picker position: 1, 7 or 28 for daily, weekly or monthly goals.
     */
    private int mGapSize = 1;
    /**
     * Saved goal in steps; it stays 0 until setSelectedGoal or the Set button stores one.
     */
    private int mLastGoalSet = 0;
    private int mGoalType = INDEX_DAILY;

    private WalkGoalChangedListener mGoalChangedListener;
    private NumericPicker mNumberPicker;

    /**
     * Top of the range in thousands of steps; divided by mGapSize it gives the picker length,
     * which is 30 for each type (30/1, 210/7, 840/28).
     */
    private int mArraySize = 1;

    public WalkingGoalSetItemView(Context context) {
        super(context);
        initialize();
    }

    public WalkingGoalSetItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setGoalType(INDEX_DAILY);
        setOnClickListener(this);
        setItemDescription();
    }

    private void setItemDescription() {
        // Formats the saved goal with the locale's grouping and appends the steps unit.
        final String steps = getResources().getString(R.string.WM_UNIT_STEPS);
        final NumberFormat nf = NumberFormat.getInstance();
        super.setItemDescription(nf.format(mLastGoalSet) + " " + steps);
    }

    public void setGoalType(int goalType) {
        mGoalType = goalType;

        // A type other than the three indices is still stored, but the previous gap and range stay
        // in place.
        switch (mGoalType) {
            case INDEX_DAILY:
                mGapSize = PICKER_VALUES[INDEX_DAILY][INDEX_GAP];
                mArraySize = PICKER_VALUES[INDEX_DAILY][INDEX_MAX_VALUE];
                break;

            case INDEX_WEEKLY:
                mGapSize = PICKER_VALUES[INDEX_WEEKLY][INDEX_GAP];
                mArraySize = PICKER_VALUES[INDEX_WEEKLY][INDEX_MAX_VALUE];
                break;

            case INDEX_MONTHLY:
                mGapSize = PICKER_VALUES[INDEX_MONTHLY][INDEX_GAP];
                mArraySize = PICKER_VALUES[INDEX_MONTHLY][INDEX_MAX_VALUE];
                break;
        }
    }

    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final String mStringStep = getResources().getString(R.string.WM_UNIT_STEPS);

        // For a weekly goal this gives 210 / 7 = 30 labels, reading 7,000, 14,000 up to 210,000
        // with grouping.
        String[] itemsArray = new String[mArraySize / mGapSize];
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        for (int i = 1; i <= itemsArray.length; i++) {
            String value = nf.format((i) * (mGapSize) * 1000);
            itemsArray[i - 1] = value;
        }

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);
        mNumberPicker = new NumericPicker(getContext());
        mNumberPicker.setDisplayedValues(itemsArray);
        // Positions run from 0 to length − 1, so position p stands for (p + 1) × gap × 1000 steps.
        mNumberPicker.setMaxValue(itemsArray.length - 1);
        mNumberPicker.setWrapSelectorWheel(false);
        // This must come after the range is set, so that the saved goal can be placed; a weekly
        // goal of 21000 gives 21000 / 7 / 1000 − 1 = position 2.
        restoreLastSavedState();
        layout.addView(mNumberPicker);
        builder.setView(layout);

        String title = nf.format((mNumberPicker.getValue() + 1) * mGapSize * 1000) + " "
                + mStringStep;
        Drawable icon = getResources().getDrawable(R.drawable.dialog_icon_goal);
        LinearLayout customTitleLayout = DialogHelper.getCustomTitleLayout(getContext(), title, icon);
        // Relies on the helper's title layout holding the title TextView as its second child; the
        // value listener and the cancel handler rewrite that view.
        final TextView titleTv = (TextView) customTitleLayout.getChildAt(1);
        builder.setCustomTitle(customTitleLayout);

        nf.setMinimumFractionDigits(0);
        builder.setPositiveButton(getResources().getString(R.string.WM_BUTTON_SET),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mGoalChangedListener != null) {
                            // The goal is stored, reported and shown only when a listener is set;
                            // for example, weekly position 2 gives 3 × 7 × 1000 = 21000 steps.
                            mLastGoalSet = (mNumberPicker.getValue() + 1) * mGapSize * 1000;
                            mGoalChangedListener.onGoalChanged(mLastGoalSet);
                            setItemDescription();
                            dialog.dismiss();
                            restoreLastSavedState();
                        }
                    }
                });

        CancelListener cancelListener = new CancelListener() {

            @Override
            public void onCancel(Dialog dialog) {
                // Moves the picker back to the saved goal and resets the title to match, so
                // neither keeps showing the abandoned position.
                dialog.dismiss();
                restoreLastSavedState();
                int goal = (mNumberPicker.getValue() + 1) * mGapSize * 1000;
                titleTv.setText(nf.format(goal) + " " + mStringStep);

                if (mGoalChangedListener != null) {
                    mGoalChangedListener.onCancel(dialog);
                }
            }
        };

        builder.setNegativeButton(getResources().getString(R.string.WM_BUTTON_CANCEL),
                cancelListener);
        final Dialog dialog = builder.create(); // Created once all buttons are set
        // The negative-button listener is also registered for dismissal and cancellation.
        dialog.setOnDismissListener(cancelListener);
        dialog.setOnCancelListener(cancelListener);

        // Keeps the custom title showing the goal for the position the picker is on.
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int goal = (mNumberPicker.getValue() + 1) * mGapSize * 1000;
                titleTv.setText(nf.format(goal) + " " + mStringStep);
            }
        });

        return dialog;
    }

    private void restoreLastSavedState() {
        if (mNumberPicker != null) {
            // Reverses (p + 1) × gap × 1000 and is skipped until createDialog has built a picker;
            // a goal of 0 works out to −1.
            mNumberPicker.setValue(mLastGoalSet / mGapSize / 1000 - 1);
        }
    }

    /**
     * This method retrieves the goal value set.
     */
    public int getGoal() {
        return mLastGoalSet;
    }

    /**
     * Integer division in restoreLastSavedState drops any remainder, so a weekly goal of 22000
     * puts the picker on position 2 (21000), while the row shows 22000.
     */
    public void setSelectedGoal(int value) {
        mLastGoalSet = value;
        restoreLastSavedState();
        setItemDescription();
    }

    /**
     * Set the interface to communicate the change of a walking goal and also a cancel event.
     *
     * @param listener the {@link WalkGoalChangedListener} to set as listener
     */
    public void setWalkGoalChangedListener(WalkGoalChangedListener listener) {
        mGoalChangedListener = listener;
    }

    /**
     * Reports a newly set goal in steps, or a dialog that was cancelled.
     */
    public interface WalkGoalChangedListener {

        public void onGoalChanged(int value);

        public void onCancel(Dialog dialog);
    }
}
