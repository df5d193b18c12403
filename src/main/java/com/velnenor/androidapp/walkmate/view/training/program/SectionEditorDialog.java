/*
 * Dialog that creates a new program section or edits an existing one. It is in edit mode when its
 * arguments carry a section. Two seekbars pick distance and time in fixed steps, and the pace
 * shown is distance divided by seconds. OK writes distance, time, pace and a type into the
 * section. It then calls onSectionChanged when editing, or onSectionCreated with a repeat count
 * from the checkbox and repeat bar for a new section. The section, the edit flag and the repeat
 * value are saved and restored when the dialog is recreated.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.components.InteractiveProgressBar;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;

public class SectionEditorDialog extends BasicDialogFragment {

    public static final String EXTRA_SECTION = "section";

    public static final float WM_INITIAL_VALUE_PACE = 0;

    public static final int WM_INITIAL_VALUE_TIME = 0;

    public static final int WM_INITIAL_VALUE_DISTANCE = 0;

    /**
     * The distance bar steps by 100 in the same units getFormattedDistance is given; with the 7000
     * maximum the bar has 70 steps.
     */
    public static final int WM_DISTANCE_INCREMENT = 100;

    public static final int WM_MAX_DISTANCE = 7000;

    /**
     * The time bar steps by 300000 ms (5 minutes); the 7200000 ms maximum gives 24 steps, so up to
     * 2 hours.
     */
    public static final int WM_TIME_INCREMENT = 300000;

    public static final int WM_MAX_TIME = 7200000;

    private static final String EXTRA_EDITING = "is_editing";

    private static final String EXTRA_REPEAT = "repeat";

    private ProgramSection mProgramSection;

    /**
     * True when the arguments carried an existing section; it hides the repeat controls and sends
     * OK to onSectionChanged.
     */
    private boolean mIsEdit;

    private InteractiveProgressBar mRepeatGoal;

    /**
     * mDistance, mTime and mPace hold the current choices; the seekbar listener and the edit-mode
     * setup write them, and the OK handler reads them.
     */
    private int mDistance;

    private int mTime;

    private float mPace;

    /**
     * Repeat count the bar starts at: 2 unless restored from saved state, and unchecking the
     * repeat box resets the bar to it.
     */
    private int mDefaultRepeat;

    private OnSectionChangedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mProgramSection = (ProgramSection) args
                    .getSerializable(SectionEditorDialog.EXTRA_SECTION);
            // No section in the arguments means a new, empty section is created to fill in.
            mIsEdit = mProgramSection != null ? true : false;
            if (!mIsEdit) {
                mProgramSection = new ProgramSection();
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        // The OK handler reads mProgramSection only when clicked, so the object restored here is
        // the one it updates.
        if (savedState != null && savedState.containsKey(SectionEditorDialog.EXTRA_SECTION)) {
            mProgramSection = (ProgramSection) savedState
                    .getSerializable(SectionEditorDialog.EXTRA_SECTION);
            mIsEdit = savedState.getBoolean(SectionEditorDialog.EXTRA_EDITING);
        }
        super.onActivityCreated(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the repeat bar's current value so it survives recreation; mRepeatGoal is set in
        // prepareDialog, so this relies on the dialog having been built.
        mDefaultRepeat = mRepeatGoal.getCurrentGoal();
        outState.putSerializable(SectionEditorDialog.EXTRA_SECTION, mProgramSection);
        outState.putBoolean(SectionEditorDialog.EXTRA_EDITING, mIsEdit);
        outState.putInt(SectionEditorDialog.EXTRA_REPEAT, mDefaultRepeat);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return prepareDialog(savedInstanceState);
    }

    private Dialog prepareDialog(Bundle savedInstanceState) {
        LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_section_editor_dialog, null);

        final SeekBar distanceSeekBar = (SeekBar) dialogLayout
                .findViewById(R.id.distance_value_seekbar);
        final TextView distanceValue = (TextView) dialogLayout.findViewById(R.id.distance_value);
        final SeekBar timeSeekBar = (SeekBar) dialogLayout.findViewById(R.id.time_value_seekbar);
        final TextView timeValue = (TextView) dialogLayout.findViewById(R.id.time_value);
        final TextView paceValue = (TextView) dialogLayout.findViewById(R.id.pace_value);
        final CheckBox repeatTimes = (CheckBox) dialogLayout.findViewById(R.id.repeat_checkbox);
        final TextView repeatText = (TextView) dialogLayout.findViewById(R.id.repeat_checkbox_text);

        distanceValue.setText(CalculateData.getFormattedDistance(WM_INITIAL_VALUE_DISTANCE, false,
                false));
        timeValue.setText(DateTimeUtils.getWalkingTimeStamp(WM_INITIAL_VALUE_TIME));
        paceValue.setText(CalculateData.getFormattedSpeed(WM_INITIAL_VALUE_PACE));

        mRepeatGoal = (InteractiveProgressBar) dialogLayout
                .findViewById(R.id.interactiveProgressBar);

        mRepeatGoal.setPrefix(getString(R.string.WM_DIALOG_TEXT_TIMES_PREFIX));
        // A saved repeat value wins over the default of 2 after recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_REPEAT)) {
            mDefaultRepeat = savedInstanceState.getInt(EXTRA_REPEAT);
        } else {
            mDefaultRepeat = 2;
        }
        mRepeatGoal.setInitialValue(mDefaultRepeat);

        SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == distanceSeekBar) {
                    // Progress 15 gives 0 + 15 × 100 = 1500.
                    mDistance = WM_INITIAL_VALUE_DISTANCE + (progress * WM_DISTANCE_INCREMENT);
                    distanceValue.setText(CalculateData.getFormattedDistance(mDistance, false,
                            false));
                } else if (seekBar == timeSeekBar) {
                    mTime = progress * WM_TIME_INCREMENT;
                    timeValue.setText(DateTimeUtils.getWalkingTimeStamp(mTime));
                }
                // Pace is distance per second: distance 1500 with time progress 3 (900000 ms, so
                // 900 s) gives 1500 / 900 ≈ 1.67. If either value is 0, pace falls back to 0 and
                // the division is skipped.
                if (mDistance > 0 && mTime > 0) {
                    mPace = (mDistance / (mTime / 1000f));
                    paceValue.setText(CalculateData.getFormattedSpeed(mPace));
                } else {
                    mPace = WM_INITIAL_VALUE_PACE;
                    paceValue.setText(CalculateData.getFormattedSpeed(mPace));
                }
            }
        };

        distanceSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // The bar maximum is the number of steps, not the value: 7000 / 100 = 70, and below
        // 7200000 / 300000 = 24.
        distanceSeekBar.setMax(WM_MAX_DISTANCE / WM_DISTANCE_INCREMENT);
        timeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        timeSeekBar.setMax(WM_MAX_TIME / WM_TIME_INCREMENT);

        CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == repeatTimes) {
                    repeatText.setEnabled(isChecked);
                    // The repeat bar is usable only while the box is checked; it starts disabled
                    // below.
                    mRepeatGoal.setEnable(isChecked);
                    if (!isChecked) {
                        mRepeatGoal.setInitialValue(mDefaultRepeat);
                    }
                }
            }
        };
        mRepeatGoal.setEnable(false);
        repeatTimes.setOnCheckedChangeListener(onCheckChangeListener);

        // The seekbar listener also fires on these setProgress calls. The values and texts set
        // afterwards replace whatever it computed.
        if (mIsEdit) {
            mTime = (int) mProgramSection.getTargetTime();
            timeSeekBar.setProgress(mTime / WM_TIME_INCREMENT);

            mDistance = (int) mProgramSection.getTargetDistance();
            distanceSeekBar.setProgress((mDistance - WM_INITIAL_VALUE_DISTANCE)
                    / WM_DISTANCE_INCREMENT);
            // The setProgress callbacks above snap the values to whole steps. For a target time of
            // 1000000 ms, progress is 3 and the callback sets mTime to 900000, so the exact time,
            // distance and pace are read again here.
            mTime = (int) mProgramSection.getTargetTime();
            mDistance = (int) mProgramSection.getTargetDistance();
            mPace = mProgramSection.getPace();
            timeValue.setText(DateTimeUtils.getWalkingTimeStamp(mTime));
            distanceValue.setText(CalculateData.getFormattedDistance(mDistance, false, false));

            paceValue.setText(CalculateData.getFormattedSpeed(mProgramSection.getPace()));

            // Repeating applies only to new sections, so editing hides the checkbox, its text and
            // the bar.
            mRepeatGoal.setVisibility(View.GONE);
            repeatTimes.setVisibility(View.GONE);
            repeatText.setVisibility(View.GONE);

            setCustomTitle(R.string.WM_DIALOG_TITLE_EDIT_SECTION_00);
        } else {
            setCustomTitle(R.string.WM_DIALOG_TITLE_ADD_GOAL);
        }
        setContent(dialogLayout);
        setPositiveButton(R.string.WM_DIALOG_BUTTON_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mListener is called without a null check, so the caller must set it with
                // setOnSectionChangedListener before OK is pressed.
                mProgramSection.setTargetDistance(mDistance);
                mProgramSection.setTargetTime(mTime);
                mProgramSection.setPace(mPace);
                // A distance of 0 gives type 1, and any other distance gives type 0.
                if (mDistance == 0) {
                    mProgramSection.setType(1);
                } else {
                    mProgramSection.setType(0);
                }
                if (mIsEdit) {
                    mListener.onSectionChanged(mProgramSection);
                } else {
                    // When the repeat box is unchecked, the section is created once.
                    int repeat = 1;
                    if (repeatTimes.isChecked()) {
                        repeat = mRepeatGoal.getCurrentGoal();
                    }
                    mListener.onSectionCreated(mProgramSection, repeat);
                }
            }

        });
        setNegativeButton(R.string.WM_DIALOG_BUTTON_CANCEL, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        });
        // The base class builds the dialog from the title, content and buttons set above.
        return super.onCreateDialog(savedInstanceState);
    }

    public int getSelectedTime() {
        return 0;
    }

    public float getSelectedDistance() {
        return 0;
    }

    public void setOnSectionChangedListener(OnSectionChangedListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks fired by the OK button; the repeat count is at least 1 and is the bar's value only
     * when the repeat box was checked.
     */
    public interface OnSectionChangedListener {

        void onSectionCreated(ProgramSection section, int repeat);

        void onSectionChanged(ProgramSection section);
    }
}
