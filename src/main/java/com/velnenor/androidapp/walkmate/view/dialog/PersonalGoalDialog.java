/*
 * Lets the user choose between a freely adjustable daily step goal and a fixed healthy goal, then
 * stores the choice. onCreateDialog takes the goal from saved state or from preferences, inflates
 * the layout, and links two radio buttons: checking one unchecks the other and enables or locks
 * the progress bar. The overridden setPositiveButton installs a click handler that writes the goal
 * type and value to preferences, records today's goal on a background thread that then broadcasts
 * an options-changed action, calls any given listener and dismisses. Goal type 1 means healthy and
 * 0 means personal, both when reading and when writing preferences.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.components.InteractiveProgressBar;
import com.velnenor.androidapp.walkmate.utils.Constants;

public class PersonalGoalDialog extends BasicDialogFragment {
    private InteractiveProgressBar mInteractiveProgressBar;
    /**
     * True while the healthy option is checked; it decides the stored goal type and the value
     * saved on OK.
     */
    private boolean mHealthyGoalChecked = false;
    public static final String EXTRA_GOAL = "goal";
    public static final String EXTRA_HEALTHY_CHECKED = "healthy_checked";

    /**
     * Goal the bar starts at: from preferences on first creation, or from the saved bundle, where
     * a missing key yields -1.
     */
    private int mDailyGoal;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferencesHelper preferencesHelper = ApplicationData.getPreferences();
        if (savedInstanceState != null) {
            mDailyGoal = savedInstanceState.getInt(EXTRA_GOAL, -1);
            mHealthyGoalChecked = savedInstanceState.getBoolean(EXTRA_HEALTHY_CHECKED, false);
        }
        else {
            mDailyGoal = preferencesHelper.getDailyGoalValue();
        }

        setCustomTitle(R.string.WM_TILE_HISTORY_DAILY_GOAL_STEPS);

        // Content
        View content = View.inflate(getActivity(), R.layout.layout_personal_goal_dialog, null);
        setContent(content);

        final RadioButton personalGoalOption = (RadioButton)content
                .findViewById(R.id.personal_goal_btn);
        final RadioButton healthyGoalOption = (RadioButton)content
                .findViewById(R.id.health_goal_btn);

        mInteractiveProgressBar = (InteractiveProgressBar)content
                .findViewById(R.id.interactiveProgressBar);
        mInteractiveProgressBar.setInitialValue(mDailyGoal);

        CompoundButton.OnCheckedChangeListener goalTypeChangedListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both buttons share this handler, and only check events act. The uncheck
                // callbacks fired by setChecked(false) on the other button therefore fall through
                // with no effect.
                if (buttonView == personalGoalOption && isChecked) {
                    buttonView.setChecked(isChecked);
                    healthyGoalOption.setChecked(false);
                    mHealthyGoalChecked = false;
                    mInteractiveProgressBar.setEnable(true);
                }
                else if (buttonView == healthyGoalOption && isChecked) {
                    buttonView.setChecked(isChecked);
                    personalGoalOption.setChecked(false);
                    mHealthyGoalChecked = true;
                    // Choosing healthy locks the bar and resets it to the default goal, so the bar
                    // shows the value that OK will store.
                    mInteractiveProgressBar.setEnable(false);
                    mInteractiveProgressBar
                            .setInitialValue(Constants.DEFAULT_DAILY_GOAL);
                }
            }
        };

        // Listeners are attached before the initial check below, so that check runs the handler
        // and applies the matching bar state.
        personalGoalOption.setOnCheckedChangeListener(goalTypeChangedListener);
        healthyGoalOption.setOnCheckedChangeListener(goalTypeChangedListener);

        if (savedInstanceState == null) {
            int storedDailyGoalType = preferencesHelper.getDailyGoalType();

            // A stored type of 1 selects the healthy goal; any other value selects the personal
            // one.
            if (storedDailyGoalType == 1) {
                healthyGoalOption.setChecked(true);

            }
            else {
                personalGoalOption.setChecked(true);
            }
        }
        else {
            // On recreation, the saved flag decides; restoring healthy also resets the bar to the
            // default through the handler.
            if (mHealthyGoalChecked) {
                healthyGoalOption.setChecked(true);
            }
            else {
                personalGoalOption.setChecked(true);
            }
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_HEALTHY_CHECKED, mHealthyGoalChecked);
        // The bar's current value is saved when the bar exists; otherwise the goal loaded in
        // onCreateDialog is kept.
        outState.putInt(EXTRA_GOAL, mInteractiveProgressBar != null
                ? mInteractiveProgressBar.getCurrentGoal()
                : mDailyGoal);
        super.onSaveInstanceState(outState);
    }

    /**
     * Besides showing the button with the given text, the click handler saves the goal itself, so
     * the given listener is only informed afterwards and may be null.
     */
    @Override
    public void setPositiveButton(int textId, final DialogInterface.OnClickListener positiveClickListener) {
        mButtonPositive.setText(textId);
        mPositiveButtonTextId = textId;
        mButtonPositive.setVisibility(View.VISIBLE);
        mPositiveClickListener = positiveClickListener;
        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferencesHelper preferencesHelper = ApplicationData.getPreferences();
                int dailyGoalToSet;

                // Healthy always stores the default goal, whatever the bar shows.
                if (mHealthyGoalChecked) {
                    dailyGoalToSet = Constants.DEFAULT_DAILY_GOAL;
                }
                else {
                    dailyGoalToSet = mInteractiveProgressBar.getCurrentGoal();
                }

                preferencesHelper.setDailyGoalType(mHealthyGoalChecked
                        ? 1
                        : 0);
                preferencesHelper.setDailyGoalValue(dailyGoalToSet);

                saveDailyGoal(dailyGoalToSet);

                if (mPositiveClickListener != null) {
                    // The chosen goal is passed in the which argument; with a personal goal of
                    // 8000, the listener receives which = 8000.
                    mPositiveClickListener.onClick(getDialog(), dailyGoalToSet);
                }

                dismiss();
            }
        });
    }

    /**
     * Runs on a new thread so the storage write stays off the calling thread; the broadcast is
     * sent only after the write returns.
     */
    private void saveDailyGoal(final int goal) {
        Thread storeDailyGoalThread = new Thread(new Runnable() {
            public void run() {
                // Today's date in millis keys the daily record that receives the goal.
                long todayTime = DateTimeUtils.getMillisToday();
                DailyData.setDailyGoal(todayTime, goal);

                //Notify the app the settings were updated
                Intent it = new Intent();
                it.setAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
                ApplicationData.getAppContext().sendBroadcast(it);
            }
        });

        storeDailyGoalThread.start();
    }
}
