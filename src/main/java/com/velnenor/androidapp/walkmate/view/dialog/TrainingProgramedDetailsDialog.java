/*
 * Builds an alert dialog that compares one training program section's target distance, time and
 * speed with what was achieved. It reads a parcelable section and a zero-based goal number from
 * the fragment arguments. It tints the three metric circles and texts with one colour per metric.
 * It derives both speeds as distance over time in seconds and switches the completion icon to the
 * fail drawable when the result is missing or below 100. All values are then formatted through
 * CalculateData and DateTimeUtils, and the positive button only dismisses.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

import java.text.MessageFormat;

public class TrainingProgramedDetailsDialog extends BasicDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Context context = activity.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.layout_dialog_training_program_history, null);

        // The arguments bundle must be supplied by whoever shows the dialog; a null bundle would
        // throw on the next line.
        Bundle bundle = getArguments();

        TrainingProgram.TrainingProgramSection trainingProgramSection = bundle.getParcelable("training_program_section");
        // Bundle.getInt returns 0 when the key is absent, so a missing number is shown as goal 1.
        int goalNumber = bundle.getInt("goal_number");

        Button positiveBtn = (Button) layout.findViewById(R.id.button_positive);

        TextView sectionNumberTextView = (TextView) layout.findViewById(R.id.goal_number);
        TextView desiredSpeed = (TextView) layout.findViewById(R.id.goal_speed_info_program);
        TextView desiredTime = (TextView) layout.findViewById(R.id.goal_time_info_program);
        TextView desiredDistance = (TextView) layout.findViewById(R.id.goal_distance_info_program);
        TextView gotSpeed = (TextView) layout.findViewById(R.id.goal_speed_info);
        TextView gotTime = (TextView) layout.findViewById(R.id.goal_time_info);
        TextView gotDistance = (TextView) layout.findViewById(R.id.goal_distance_info);
        ImageView completed = (ImageView) layout.findViewById(R.id.goal_completed);

        ImageView distanceCircle = (ImageView)layout.findViewById(R.id.goal_distance_circle_program);
        ImageView speedCircle = (ImageView)layout.findViewById(R.id.goal_speed_circle_program);
        ImageView timeCircle = (ImageView)layout.findViewById(R.id.goal_time_circle_program);
        distanceCircle.setColorFilter(ContextCompat.getColor(activity, R.color.color_circle_distance));
        speedCircle.setColorFilter(ContextCompat.getColor(activity, R.color.color_circle_speed));
        timeCircle.setColorFilter(ContextCompat.getColor(activity, R.color.color_circle_time));
        desiredDistance.setTextColor(ContextCompat.getColor(activity, R.color.color_circle_distance));
        desiredSpeed.setTextColor(ContextCompat.getColor(activity, R.color.color_circle_speed));
        desiredTime.setTextColor(ContextCompat.getColor(activity, R.color.color_circle_time));
        gotDistance.setTextColor(ContextCompat.getColor(activity, R.color.color_circle_distance));
        gotSpeed.setTextColor(ContextCompat.getColor(activity, R.color.color_circle_speed));
        gotTime.setTextColor(ContextCompat.getColor(activity, R.color.color_circle_time));

        // All six values start at zero, so any part of the section that is absent is displayed as
        // zero by the formatters below.
        long goalTime = 0;
        long achievedTime = 0 ;
        float goalDistance = 0;
        float achievedDistance = 0;
        float goalSpeed = 0;
        float achievedSpeed = 0;
        if(trainingProgramSection!=null) {
            if (trainingProgramSection.getProgramSection() != null) {
                goalDistance = trainingProgramSection.getProgramSection().getTargetDistance();
                goalTime = trainingProgramSection.getProgramSection().getTargetTime();
                // Guards the division: a zero target time leaves goalSpeed at 0. Times are divided
                // by 1000, so they are treated as milliseconds, e.g. 1000 distance units in 600000
                // ms gives 1000 / 600 ≈ 1.67 units per second.
                if (goalTime > 0) {
                    goalSpeed = goalDistance / ((float) goalTime / 1000f);
                }
            }
            if (trainingProgramSection.getSection() != null) {
                // Only a completion below 100 swaps in the fail icon; at 100 or more the icon
                // stays as inflated from the layout.
                if (trainingProgramSection.getSection().getSectionComplete() < 100f) {
                    completed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_goal_fail));
                }
                achievedDistance = trainingProgramSection.getSection().getDistance();
                achievedTime = trainingProgramSection.getSection().getTime();
                // Same zero guard as for the goal speed, so a section with no recorded time shows
                // speed 0 rather than an infinite value.
                if (achievedTime > 0) {
                    achievedSpeed = achievedDistance / (achievedTime / 1000f);
                }
            } else {
                // With no recorded section the attempt counts as failed. The achieved texts are
                // greyed out over their metric colours and keep their zero values.
                completed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_goal_fail));
                gotDistance.setTextColor(ContextCompat.getColor(activity, R.color.disabled_accent_color));
                gotTime.setTextColor(ContextCompat.getColor(activity, R.color.disabled_accent_color));
                gotSpeed.setTextColor(ContextCompat.getColor(activity, R.color.disabled_accent_color));
            }
        }
        String desiredSpeedStr = CalculateData.getFormattedSpeed((goalSpeed));
        desiredSpeed.setText(desiredSpeedStr);

        String gotSpeedStr = CalculateData.getFormattedSpeed(achievedSpeed);
        gotSpeed.setText(gotSpeedStr);

        // goalNumber is zero-based, so index 0 is passed to the label's format pattern as 1.
        String goalNumberStr = MessageFormat.format(context.getResources().getString(R.string.WM_GOAL_COUNTER_LABEL), goalNumber+1);
        sectionNumberTextView.setText(goalNumberStr);

        String desiredTimeStr = DateTimeUtils.getWalkingTimeStamp(goalTime);
        desiredTime.setText(desiredTimeStr);

        String gotTimeStr = DateTimeUtils.getWalkingTimeStamp(achievedTime);
        gotTime.setText(gotTimeStr);

        String desiredDistantStr =CalculateData.getFormattedDistance(goalDistance , false, false);
        desiredDistance.setText(desiredDistantStr);

        String gotDistanceStr = CalculateData.getFormattedDistance(achievedDistance, false, false);
        gotDistance.setText(gotDistanceStr);
        
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isAdded() keeps dismiss() from running on a fragment that is no longer attached
                // to its activity.
                if (isAdded()) {
                    dismiss();
                }
            }
        });

        builder.setView(layout);
        return builder.create();
    }
}
