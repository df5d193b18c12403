package com.velnenor.androidapp.walkmate.view.drinkwater;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;

import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * Dialog for choosing the daily water goal in 250 ml steps starting at 2000 ml. A goal is saved
 * only if the start–stop drinking window allows one glass per 15 minutes.
 */
public class DrinkWaterDialogs {

    /**
     * Listener to communicate with classes.
     */
    public interface DrinkWaterDialogsListener {
        String[] getDialogs();

        Activity getScreenActivity();

        void loadCup();

        TextView getUpdateText();

        void expandableList();

    }

    public DrinkWaterDialogs() {

        // Starts from the stored goal; showDialog reads it again each time it opens.
        mWaterGoal = ApplicationData.getPreferences().getQuantityDrinkWater();
    }

    // The tag used to identify this dialog.
    private final String DIALOG_WATER_QUANTITY = "dialog_water_quantity";

    private DrinkWaterDialogsListener mDialogListener;

    private SeekBar mGoalWaterSeekbar;

    private TextView mGoalWaterValue;

    private int mWaterGoal;

    // 15min time interval per glass of water.
    private final long MINIMUM_INTERVAL_PER_GLASS = 900000;

    // Quantity milliliters per glass.
    private final long GLASS_OF_WATER = 250;

    /**
     * Degrees of rotation; turning the seek bar by 180 makes progress grow right to left.
     */
    private final long ROTATE_TO_RTL = 180;

    private Toast sMessageErrorToast;

    /**
     * setListener must be called before this.
     */
    public void setQuantityWater() {
        showDialog(mDialogListener.getScreenActivity(), mDialogListener.getDialogs(),
                mDialogListener.getUpdateText());
    }

    public void setListener(DrinkWaterDialogsListener listener) {
        this.mDialogListener = listener;
    }

    /**
     * This method shows the alert dialog and add an event listener to track position on seek bar and set the
     * value on the goal value text view.
     * 
     * @param activity Activity instance.
     * @param mDialogs The dialogs list.
     * @param updateText <code>TextView</code> instance.
     */
    private void showDialog(final Activity activity, String[] mDialogs, final TextView updateText) {
        // Nothing is shown when canAddDialog refuses for the listener's dialog tags.
        if (!BasicDialogFragment.canAddDialog(activity.getFragmentManager(), mDialogs)) {
            return;
        }
        // Creates the dialog.
        final BasicDialogFragment dialog = new BasicDialogFragment();

        // Creates the content and get reference to our widgets.
        final View content = View.inflate(activity, R.layout.layout_dialog_quantity_water_per_day, null);

        // Sets the dialog content.
        dialog.setContent(content);

        // Sets the title.
        dialog.setCustomTitle(R.string.WM_WATER_SETTTING_QUANTITY);

        mGoalWaterSeekbar = (SeekBar) content.findViewById(R.id.water_picker);
        mGoalWaterSeekbar.setEnabled(true);

        boolean isRTL = MarketHelper.isRightToLeftLanguage();

        if (isRTL) {

            mGoalWaterSeekbar.setRotation(ROTATE_TO_RTL);
        }

        // Re-read so the dialog reflects the stored goal, not a value left from an earlier dialog.
        mWaterGoal = ApplicationData.getPreferences().getQuantityDrinkWater();
        mGoalWaterValue = (TextView) content.findViewById(R.id.water_value);
        mGoalWaterValue.setText(NumberFormat.getInstance().format(mWaterGoal));

        // Attached before setProgress, so a non-zero starting progress immediately rewrites the
        // label from the progress.
        mGoalWaterSeekbar.setOnSeekBarChangeListener(seekBarListener);

        // Progress 0 stands for 8 glasses (2000 ml).
        int c = (mWaterGoal / (int) GLASS_OF_WATER) - 8;

        // E.g. 3000 ml gives 3000 / 250 - 8 = 4. A goal that is not a multiple of 250 truncates,
        // e.g. 2100 maps to 0.
        mGoalWaterSeekbar.setProgress(c);

        // Sets dialog buttons and listener.
        dialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_DONE,
                getOnClickListener(activity, updateText));

        // Shows the dialog.
        dialog.show(activity.getFragmentManager(), DIALOG_WATER_QUANTITY);

    }

    private DialogInterface.OnClickListener getOnClickListener(final Activity activity,
            final TextView updateText) {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferencesHelper preferences = ApplicationData.getPreferences();

                // Inverse of the mapping in showDialog, e.g. progress 4 gives 4 * 250 + 2000 =
                // 3000 ml.
                int goalIntake = mGoalWaterSeekbar.getProgress() * (int) GLASS_OF_WATER + 2000;

                long interval = SettingsUtils.getDateTimeDifference(preferences.getStopDrinkWaterValue(),
                        preferences.getStartDrinkWaterValue());

                // E.g. 3000 ml is 12 glasses, so 12 * 900000 = 10,800,000 ms; the drinking window
                // must be at least 3 hours.
                if (interval >= getMinimumInterval(goalIntake)) {

                    mWaterGoal = goalIntake;

                    mGoalWaterValue.setText(Integer.toString(mWaterGoal));

                    mGoalWaterSeekbar.setProgress(mGoalWaterSeekbar.getProgress());

                    // Stored before the background update and the refresh calls below run.
                    ApplicationData.getPreferences().setQuantityDrinkWater(mWaterGoal);

                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            // Runs off the UI thread and writes today's record with the goal as
                            // read when the task runs.
                            DailyData.updateMillilitersDrank(DateTimeUtils.getMillisToday(),
                                    0.0F, mWaterGoal,
                                    0L);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                            super.onPostExecute(result);
                            // Runs on the UI thread after the database write.
                            updateText.setText(SettingsUtils.getQuantityWater());
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // These run right away and do not wait for the background task to finish.
                    new NotifyDrinkWater().rescheduleAndUpdateUI(mDialogListener);

                    mDialogListener.loadCup();

                    WidgetUtils.updateAllWaterWidgets(ApplicationData.getAppContext());

                } else {

                    // A rejected goal stores nothing; the toast states the minimum window the goal
                    // needs.
                    String mMessageToast = MessageFormat.format(ApplicationData.getAppContext()
                            .getString(R.string.WM_TOAST_INVALID_WATER_TIME_INTERVAL),
                            DateTimeUtils.getFormatedTime(getMinimumInterval(goalIntake)));

                    UIUtils.showToast(mMessageToast, sMessageErrorToast, true, 0);

                }

            }
        };
    }

    // Event listener to track changes on seek bar progress.

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            seekBar.setEnabled(true);

            seekBar.setProgress(progress);

            // The label follows the slider live, but nothing is saved until Done is pressed.
            int goalIntake = progress * (int) GLASS_OF_WATER + 2000;

            mGoalWaterValue.setText(NumberFormat.getInstance().format(goalIntake));

        }
    };

    /**
     * Gets the interval value in milliseconds by a given goal that i need to configure as next glass of
     * water.
     * 
     * @param goal Quantity in milliliters that need to drink.
     * @return The minimum interval in milliseconds between each glass of water by through a given goal.
     */
    private long getMinimumInterval(int goal) {

        // Integer division truncates partial glasses, e.g. 2100 / 250 = 8 glasses, giving
        // 7,200,000 ms (2 h).
        return ((goal / GLASS_OF_WATER) * MINIMUM_INTERVAL_PER_GLASS);
    }

}
