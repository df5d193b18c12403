package com.velnenor.androidapp.walkmate.view.training.program;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.TrainingInterval;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

/**
 * A custom row to add intervals to training programs. Each row represents a
 * training interval with its level, its time or distance target and an
 * interval order bullet.
 */
public class ProgramSectionRow extends LinearLayout {

    private TrainingInterval mTrainingInterval;

    private TextView mTvOrder;

    private TextView mTvValue;

    private TextView mTvIntervalType;

    /**
     * Default constructor.
     *
     * @param context
     * @param goalType The type of target goal
     */
    public ProgramSectionRow(Context context, int goalType) {
        super(context);
        setBackgroundResource(android.R.drawable.list_selector_background);
        initialize(goalType);
    }

    /**
     * Default constructor, with attribute set.
     *
     * @param context
     * @param goalType The type of target goal
     * @param attrs
     */
    public ProgramSectionRow(Context context, int goalType, AttributeSet attrs) {
        super(context, attrs);
        initialize(goalType);
    }

    /**
     * Initializes the row components.
     *
     * @param goalType
     */
    private void initialize(int goalType) {
        setLongClickable(true);
        inflate(getContext(), R.layout.training_section_row_layout, this);
        mTvOrder = (TextView) findViewById(R.id.interval_order);
        mTvValue = (TextView) findViewById(R.id.interval_duration);
        mTvIntervalType = (TextView) findViewById(R.id.interval_type);
    }

    /**
     * Updates this row to show the actual training interval values.
     */
    public void update() {
        if (mTrainingInterval.getType() == 0) {
            SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
            int mDistanceUnit = prefsHelper.getDistanceUnit();
            mTvValue.setText(CalculateData.getDistancePerUnit(mTrainingInterval.getTargetDistance(),
                    mDistanceUnit, true));
        }
        else { // Time type
            long timeInMinutes = mTrainingInterval.getTargetTime() / 1000 / 60;
            int minutes = (int) (timeInMinutes % 60);
            int hours = (int) (timeInMinutes / 60);
            mTvValue.setText(DateTimeUtils.getTimeStamp(hours, minutes));
        }
    }

    /**
     * Provides the training interval to this view.
     *
     * @param trainingInterval
     */
    public void setTrainingInterval(TrainingInterval trainingInterval) {
        mTrainingInterval = trainingInterval;
        if (trainingInterval.getType() == 1) {
            mTvValue.setText(DateTimeUtils.formatChronometerTime(mTrainingInterval.getTargetTime()));
        }
        else { // Distance type
            mTvValue.setText(String.valueOf(mTrainingInterval.getTargetDistance()));
        }

        String[] intervalsArray = getResources().getStringArray(R.array.interval_levels);

        mTvIntervalType.setText(intervalsArray[mTrainingInterval.getLevel()]);
    }

    /**
     * @return the training interval attached to this row.
     */
    public TrainingInterval getTrainingInterval() {
        return mTrainingInterval;
    }

    /**
     * Sets order of this row.
     *
     * @param order
     */
    public void setOrder(int order) {
        mTvOrder.setText(String.valueOf(order));
    }

    /**
     * Interface to be implemented when listening to row property changes.
     */
    public interface OnItemPropertyChangedListener {
        void onDistanceChanged(int distanceInKm, int tenthsOfMetres);

        void onItemRemoved(TrainingInterval interval);

        void onTimeChanged(int hours, int minutes, int seconds);
    }
}
