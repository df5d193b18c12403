/*
 * Builds and shows a share chooser dialog that turns walking or training figures into one
 * localized message and hands it to a share target the user picks. Static factory methods first
 * remove any fragment already registered under TAG, then store their figures as arguments together
 * with a TYPE_* value. onCreateDialog reads that type back, formats the matching string resource
 * with MessageFormat, and passes the text to getPublishDialog. getPublishDialog lists the
 * available share apps through ResolveInfoAdapter and, on a tap, launches the chosen app or
 * publishOnFacebook with the message, then dismisses.
 */
package com.velnenor.androidapp.walkmate.publish;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.facebook.FacebookShareActivity;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.share.ApplicationSearchHelper;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ShareDialogFragment extends BasicDialogFragment {

    /**
     * Sent as the EXTRA_ACTION value by publishOnFacebook.
     */
    public static final int ACTION_PUBLISH = 0;
    /**
     * Argument keys written by the factories and read back in onCreateDialog; each branch reads
     * only the keys its factory wrote.
     */
    private static final String ARGS_STEPS = "steps";
    private static final String ARGS_DISTANCE = "distance";
    private static final String ARGS_TIME = "time";
    private static final String ARGS_TRAINING_COUNT = "training_count";
    private static final String ARGS_DATE_IN_MILLIS = "date_in_millis";
    private static final String ARGS_CALORIES = "calories";
    private static final String ARGS_CO2 = "co2";
    private static final String ARGS_TYPE = "type";
    /**
     * A training count equal to this value selects the singular history message; any other count,
     * including 0, selects the plural one.
     */
    private static final int TRAINING_COUNT = 1;
    /**
     * The TYPE_* values are stored under ARGS_TYPE and pick the branch in onCreateDialog.
     */
    public static final int TYPE_STANDARD_SHARE = 0;
    public static final int TYPE_TRAINING_SHARE = 1;
    public static final int TYPE_TRAINING_HISTORY_SHARE = 2;
    public static final int TYPE_WALK_HISTORY_SHARE = 3;
    public static final String EXTRA_ACTION = "publish";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Tag that removeLastInstance looks up to find an earlier instance of this dialog.
     */
    public static final String TAG = "dialog_share";

    /**
     * Creates the share dialog for standard share
     *
     * @param fragMan Parent fragment manager.
     * @param support Not used.
     * @param stepsToday Steps
     * @param totalDistance Distance
     *
     * @return Instance of Share dialog
     */
    public static ShareDialogFragment getStandardShareDialog(FragmentManager fragMan,
            boolean support, int stepsToday, float totalDistance, boolean isSmartWatch) {
        // Only steps and distance are stored; onCreateDialog derives CO2 and calories from them.
        removeLastInstance(fragMan);

        ShareDialogFragment frag = new ShareDialogFragment();
        frag.addArgument(ARGS_STEPS, stepsToday);
        frag.addArgument(ARGS_DISTANCE, totalDistance);
        frag.addArgument(ARGS_TYPE, TYPE_STANDARD_SHARE);
        return frag;
    }

    /**
     * Creates the training share dialog.
     *
     * @param fragMan Parent fragment manager
     * @param totalTimeMillis Total time in milliseconds
     * @param totalDistance Distance
     *
     * @return Instance of the training ShareDialog.
     */
    public static ShareDialogFragment getTrainingShareDialog(
            FragmentManager fragMan,
            float totalTimeMillis,
            float totalDistance) {
        removeLastInstance(fragMan);
        ShareDialogFragment frag = new ShareDialogFragment();
        frag.addArgument(ARGS_TYPE, TYPE_TRAINING_SHARE);
        frag.addArgument(ARGS_TIME, totalTimeMillis);
        frag.addArgument(ARGS_DISTANCE, totalDistance);
        return frag;
    }

    /**
     * Creates Training share dialog with the burned calories.
     */
    public static ShareDialogFragment getTrainingShareDialog(
            FragmentManager fragMan,
            float totalTimeMillis,
            float totalDistance,
            float caloriesBurned) {
        // Unlike the overload above, this one also stores ARGS_CALORIES, which makes
        // onCreateDialog show these calories instead of deriving them from distance.
        removeLastInstance(fragMan);
        ShareDialogFragment frag = new ShareDialogFragment();
        frag.addArgument(ARGS_TYPE, TYPE_TRAINING_SHARE);
        frag.addArgument(ARGS_TIME, totalTimeMillis);
        frag.addArgument(ARGS_DISTANCE, totalDistance);
        frag.addArgument(ARGS_CALORIES, caloriesBurned);
        return frag;
    }

    /**
     * Creates Training history share dialog
     */
    public static ShareDialogFragment getTrainingHistoryShareDialog(FragmentManager fragMan,
            int averageCount, float averageDistance, float averageTimeMillis, long summaryFirstDay) {
        removeLastInstance(fragMan);
        ShareDialogFragment frag = new ShareDialogFragment();
        frag.addArgument(ARGS_TYPE, TYPE_TRAINING_HISTORY_SHARE);
        frag.addArgument(ARGS_TIME, averageTimeMillis);
        frag.addArgument(ARGS_DISTANCE, averageDistance);
        frag.addArgument(ARGS_TRAINING_COUNT, averageCount);
        frag.addArgument(ARGS_DATE_IN_MILLIS, summaryFirstDay);
        return frag;
    }

    /**
     * Creates Walk history share dialog
     */
    public static ShareDialogFragment getWalkHistoryShareDialog(FragmentManager fragMan,
            long summaryFirstDay, String totalDistance, String co2, String totalCaloriesValue) {
        // Every value except the date arrives already formatted as a string, so onCreateDialog
        // reads them with getString and inserts them unchanged.
        removeLastInstance(fragMan);
        ShareDialogFragment frag = new ShareDialogFragment();
        frag.addArgument(ARGS_TYPE, TYPE_WALK_HISTORY_SHARE);
        frag.addArgument(ARGS_CALORIES, totalCaloriesValue);
        frag.addArgument(ARGS_DISTANCE, totalDistance);
        frag.addArgument(ARGS_CO2, co2);
        frag.addArgument(ARGS_DATE_IN_MILLIS, summaryFirstDay);
        return frag;
    }

    /**
     * Looks up the fragment tagged TAG and commits a transaction removing it; nothing happens when
     * no such fragment exists.
     */
    private static synchronized void removeLastInstance(FragmentManager fragMan) {
        Fragment prev = fragMan.findFragmentByTag(TAG);
        if (prev != null) {
            FragmentTransaction ft = fragMan.beginTransaction();
            ft.remove(prev);
            ft.commit();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String sharedText;
        // A missing type reads as 0, which is TYPE_STANDARD_SHARE; a type matching no branch
        // leaves dialog null, and null is returned.
        int type = getArguments().getInt(ARGS_TYPE);
        Dialog dialog = null;

        if (type == TYPE_STANDARD_SHARE) {
            // Setting up the count msg for standard sharing.
            int stepsToday = getArguments().getInt(ARGS_STEPS);
            float totalDistance = getArguments().getFloat(ARGS_DISTANCE);
            // CO2 is derived from the step count, while calories are derived from the distance.
            String co2 = CalculateData.getCO2(stepsToday, false);
            String distance = CalculateData.getFormattedDistance(totalDistance, false, false);
            String calories = CalculateData.getCaloriesBurnedString(totalDistance, Locale.getDefault(),
                    true, false);
            int formatId;
            // The resource variant depends on ThemeUtils.isXperiaDevice().
            if (ThemeUtils.isXperiaDevice()) {
                formatId = R.string.WM_MSG_STANDARD_SHARE;
            } else {
                formatId = R.string.WM_MSG_STANDARD_SHARE_NON_XPERIA;
            }

            // MessageFormat fills positional arguments {0} distance, {1} CO2 and {2} calories in
            // this order.
            sharedText = MessageFormat.format(getResources().getString(formatId), distance,
                    co2, calories);
            dialog = getPublishDialog(savedInstanceState, getActivity(), sharedText, type);

        } else if (type == TYPE_TRAINING_SHARE) {
            // Setting up the text for training share.

            // Formatting time to hours and minutes
            float totalTimeMillis = getArguments().getFloat(ARGS_TIME);
            float totalDistance = getArguments().getFloat(ARGS_DISTANCE);
            // The milliseconds are divided by 1000 before formatting, so 5,400,000 ms is passed as
            // 5400 seconds to both the hour and minute helpers.
            String timeHour = DateTimeUtils.getHoursTimeStampShare(totalTimeMillis / 1000);
            String timeMinute = DateTimeUtils.getMinuteTimeStampShare(totalTimeMillis / 1000);
            String distance = CalculateData.getFormattedDistance(totalDistance, false, false);
            // The measured calories are shown when given; else they come from the distance.
            String calories = getArguments().containsKey(ARGS_CALORIES)
                    ? CalculateData.getFormattedCalories(getArguments().getFloat(ARGS_CALORIES),
                    true)
                    : CalculateData.getCaloriesBurnedString(totalDistance, Locale.getDefault(),
                    true, false);
            int formatId;
            if (ThemeUtils.isXperiaDevice()) {
                formatId = R.string.WM_MSG_TRAINING_SHARE;
            } else {
                formatId = R.string.WM_MSG_TRAINING_SHARE_NON_XPERIA;
            }
            // Arguments map to {0} distance, {1} hours, {2} minutes and {3} calories in the chosen
            // resource.
            sharedText = MessageFormat.format(getResources().getString(formatId), distance,
                    timeHour, timeMinute, calories);
            dialog = getPublishDialog(savedInstanceState, getActivity(), sharedText, type);

        } else if (type == TYPE_TRAINING_HISTORY_SHARE) {
            float totalTimeMillis = getArguments().getFloat(ARGS_TIME);
            float totalDistance = getArguments().getFloat(ARGS_DISTANCE);
            int trainingCount = getArguments().getInt(ARGS_TRAINING_COUNT);
            long datemillis = getArguments().getLong(ARGS_DATE_IN_MILLIS);
            // The first day of the summary is turned into a full month name in the default locale
            // plus a four-digit year string, using the default time zone.
            Calendar calendar =  GregorianCalendar.getInstance();
            calendar.setTime(new Date(datemillis));
            String monthV = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                    Locale.getDefault());
            String yearV = String.valueOf(calendar.get(Calendar.YEAR));
            String distance = CalculateData.getFormattedDistance(totalDistance, false, false);
            String timeHour = DateTimeUtils.getHoursTimeStampShare(totalTimeMillis / 1000);
            String timeMinute = DateTimeUtils.getMinuteTimeStampShare(totalTimeMillis / 1000);
            int formatId;
            // For example, a count of 1 selects the singular resource, while 0 or 3 selects the
            // plural one.
            if (trainingCount == TRAINING_COUNT) {
                formatId = R.string.WM_MSG_TRAINING_HISTORY_SHARE_SINGULAR;
            } else {
                formatId = R.string.WM_MSG_TRAINING_HISTORY_SHARE;
            }
            // trainingCount is passed as an int, so MessageFormat formats it as a number in the
            // default locale; arguments run {0} count, {1} month, {2} year, {3} distance, {4}
            // hours, {5} minutes.
            sharedText = MessageFormat.format(getResources().getString(formatId), trainingCount,
                    monthV, yearV, distance, timeHour, timeMinute);
            dialog = getPublishDialog(savedInstanceState, getActivity(), sharedText, type);
        } else if (type == TYPE_WALK_HISTORY_SHARE) {
            String distance = getArguments().getString(ARGS_DISTANCE);
            String totalCaloriesValue = getArguments().getString(ARGS_CALORIES);
            String co2Value = getArguments().getString(ARGS_CO2);
            long datemillis = getArguments().getLong(ARGS_DATE_IN_MILLIS);
            Calendar calendar =  GregorianCalendar.getInstance();
            calendar.setTime(new Date(datemillis));
            String monthV = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                    Locale.getDefault());
            String yearV = String.valueOf(calendar.get(Calendar.YEAR));
            // Arguments run {0} distance, {1} month, {2} year, {3} CO2 and {4} calories.
            sharedText = MessageFormat.format(getResources().getString(R.string.WM_MSG_WALK_HISTORY_SHARE),
                    distance, monthV, yearV, co2Value, totalCaloriesValue);
            dialog = getPublishDialog(savedInstanceState, getActivity(), sharedText, type);
        }
        return dialog;
    }

    private Dialog getPublishDialog(Bundle savedInstanceState, final Context context,
            final String message, int type) {
        final ApplicationSearchHelper ash = new ApplicationSearchHelper();
        // The adapter below sorts this same list in place, so positions in sharerAppList match the
        // rows shown in the list view.
        final List<ResolveInfo> sharerAppList = ash.getApplications();
        setCustomTitle(getString(R.string.WM_DIALOG_TITLE_SHARE));
        final ResolveInfoAdapter adapter = new ResolveInfoAdapter(context, sharerAppList);
        View mainContent = View.inflate(getActivity(), R.layout.layout_dialog_base_list, null);
        ListView listView = (ListView)mainContent.findViewById(R.id.mainListView);
        // Rows are separated by a one-pixel light gray divider.
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_gray)));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the package name from the shared list; its order matches the adapter's
                // because the adapter sorted this list object.
                String appName = sharerAppList.get(position).activityInfo.packageName;

                // The package matched by this literal bypasses the generic launch and goes through
                // publishOnFacebook.
                if ("com.facebook.katana".equals(appName)) {
                    publishOnFacebook(context, message);
                } else {
                    try {
                        // ApplicationSearchHelper builds the intent for the chosen app with the
                        // message attached.
                        context.startActivity(ash.launchApplication(
                                (ResolveInfo)adapter.getItem(position), message));
                    } catch (ActivityNotFoundException e) {
                        // The selected app could not be launched; inform the user with a toast.
                        Toast.makeText(getActivity(), R.string.WM_TOAST_APP_NOT_FOUND, Toast.LENGTH_SHORT).show();
                    }
                }
                // The optional listener is told the item was picked, using BUTTON_NEUTRAL, before
                // the dialog closes.
                if (mItenClickListener != null) {
                    mItenClickListener.onClick(getDialog(), Dialog.BUTTON_NEUTRAL);
                }
                // The dialog is dismissed after every tap, even when launching the app failed and
                // a toast was shown.
                dismiss();
            }
        });

        // Content and the cancel button are set on this fragment before the base onCreateDialog is
        // called on the last line.
        setContent(mainContent);
        // The listener is read at this moment, so setNegativeClickListener must be called before
        // the dialog is created to take effect.
        setNegativeButton(R.string.WM_BUTTON_CANCEL, mNegativeClickListener);
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Also usable without a dialog instance; starts the share activity with the message and
     * ACTION_PUBLISH as extras.
     */
    public static void publishOnFacebook(Context context, String message) {
        Intent intent = new Intent(context, FacebookShareActivity.class);
        // setFlags replaces any existing flags; with CLEAR_TOP, an existing instance of the
        // activity in the task has the activities above it cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ACTION, ACTION_PUBLISH);
        context.startActivity(intent);
    }

    /**
     * Stored for the Cancel button wired in getPublishDialog.
     */
    public void setNegativeClickListener(DialogInterface.OnClickListener negativeClickListener) {
        mNegativeClickListener = negativeClickListener;
    }

    /**
     * Stores the callback invoked from the list's item click handler after a share target is
     * tapped.
     */
    @Override
    public void setOnItemClickListener(DialogInterface.OnClickListener itenClickListener) {
        mItenClickListener = itenClickListener;
    }
}
