/*
 * Builds the app's modal dialogs (an info notice, a GPS prompt, a power or battery disclaimer, and
 * two dialogs for saving a finished training) as a single DialogFragment whose argument picks
 * which one to build. A caller gets an instance from newInstance, which first removes any fragment
 * already under the tag, and then shows it. When the framework asks for the dialog, onCreateDialog
 * reads the stored id, loads title, message and button strings from resources, and hands them to
 * one private builder method. The training dialogs act on the fragment tagged "TrainingFragment"
 * and open one another, so a user can go back and forth between the save question and the name
 * entry. Two static helpers, a busy dialog and a custom title row, need no fragment and can be
 * used from any Context.
 */
package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.pedometer.KkSensorManager;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.BiDiActivity;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;

/**
 * The dialog kind lives only in the argument Bundle, so when the framework rebuilds this fragment
 * it builds the same dialog again from those arguments.
 */
public class DialogHelper extends DialogFragment {

    /**
     * Each tag is used twice: to find and remove a stale copy in newInstance and to register the
     * new copy in show, so both calls must pass the same constant.
     */
    private static final String TAG_DIALOG_SET_NAME = "set_name_training_dialog";
    private static final String TAG_DIALOG_SAVE_TRAINING = "save_training_dialog";

    /**
     * Dialog kinds, stored under ARGS_ID by newInstance and matched by the switch in
     * onCreateDialog.
     */
    public static final int DIALOG_INFORMATION = 1;
    public static final int DIALOG_GPS_USAGE = 2;
    public static final int DIALOG_DISCLAIMER = 3;
    public static final int DIALOG_SAVE_TRAINING = 4;
    public static final int DIALOG_SET_NAME_TRAINING = 5;
    public static final int DIALOG_NO_DATA_TRAINING = 6;
    public static final int DIALOG_BUSY_INDETERMINATE = 7;

    /**
     * Bundle key whose int value tells onCreateDialog which dialog to build.
     */
    public static final String ARGS_ID = "args_id";

    /**
     * Removes any fragment already registered under tag, then returns a fresh DialogHelper whose
     * arguments hold number; the caller still has to call show, normally with the same manager and
     * tag. A null manager skips the removal.
     */
    public static DialogHelper newInstance(int number,
            FragmentManager manager, String tag) {

        if (manager != null) {
            Fragment previous = manager.findFragmentByTag(tag);
            if (previous != null) {
                // The removal runs in its own transaction, and commit only schedules it, so it
                // completes later on the main thread, ahead of the transaction that show starts
                // next.
                FragmentTransaction ft = manager.beginTransaction();
                ft.remove(previous);
                ft.commit();
            }
        }

        DialogHelper frag = new DialogHelper();
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, number);
        frag.setArguments(args);

        return frag;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the instance came from newInstance; a fragment created without arguments would
        // make getArguments return null here.
        int id = getArguments().getInt(ARGS_ID);
        String title;
        String message;
        String buttonTextYes = "";
        String buttonTextNo = "";

        Dialog informationDialog = null;

        switch (id) {
            case DIALOG_INFORMATION:
                // Builds a font credit line by line, each piece starting with a newline, so it
                // appears below the info text.
                StringBuilder mCopy = new StringBuilder();
                String copyLCD = "\nLiquidCrystal-Bold OpenType Font";
                String typeLCD = "Liquid Crystal";
                String cLCD = "\nCopyright \u00a9 2012 by Come Unbound Typehouse. All rights reserved.";
                String nameLCD = "\nTypeface name: ";
                mCopy.append(copyLCD).append(nameLCD).append(typeLCD).append(cLCD);
                title = getResources().getString(R.string.WM_MENU_INFO);
                message = getResources().getString(R.string.WM_MSG_INFO);
                String buttonTextOk = getResources().getString(R.string.WM_BUTTON_OK);
                Drawable iconInfo = getResources().getDrawable(R.drawable.dialog_icon_info);
                // The string concatenation calls the StringBuilder's toString, so the dialog
                // receives one plain string: the resource message followed by the credit.
                informationDialog = getInformationDialog(title, message + mCopy, iconInfo,
                        buttonTextOk);
                break;
            case DIALOG_GPS_USAGE:
                title = getResources().getString(R.string.WM_DIALOG_TITLE_GPS);
                message = getResources().getString(R.string.WM_MSG_GPS);
                buttonTextYes = getString(R.string.WM_BUTTON_YES);
                buttonTextNo = getString(R.string.WM_BUTTON_NO);
                informationDialog = getGpsUsageDialog(title, message, buttonTextYes, buttonTextNo);
                break;
            case DIALOG_DISCLAIMER:
                // The sensor manager is built here only to ask whether the sensor exists; the
                // result only decides which title and message pair the disclaimer shows.
                KkSensorManager sensorManager = new KkSensorManager(getActivity(), null);
                if (sensorManager.isSensorAvailable()) {
                    title = getResources().getString(R.string.WM_SLIDER_LOW_POWER_SENSOR);
                    message = getResources().getString(R.string.WM_MSG_LOW_POWER_SENSOR);
                } else {
                    title = getResources().getString(R.string.WM_SLIDER_TITLE_BATTERY);
                    message = getResources().getString(R.string.WM_MSG_BATTERY);
                }
                String buttonTextOk2 = getResources().getString(R.string.WM_BUTTON_OK);
                Drawable iconInfo2 = getResources().getDrawable(R.drawable.dialog_icon_info);
                informationDialog = getDisclaimerDialog(title, message, iconInfo2, buttonTextOk2);
                break;
            case DIALOG_SAVE_TRAINING:
                title = getResources().getString(R.string.WM_DIALOG_TITLE_SAVE_TRAINING);
                message = getResources().getString(R.string.WM_MSG_SAVE_TRAINING);
                buttonTextYes = getString(R.string.WM_BUTTON_YES);
                buttonTextNo = getString(R.string.WM_BUTTON_NO);
                informationDialog = getSaveTrainingDialog(title, message, buttonTextYes,
                        buttonTextNo);
                break;
            // This dialog has no message text; its title, an OK button and a Cancel button are
            // passed to a builder that adds a name field.
            case DIALOG_SET_NAME_TRAINING:
                title = getResources().getString(R.string.WM_TILE_SAVE_TRAINING);
                buttonTextYes = getString(R.string.WM_BUTTON_OK);
                buttonTextNo = getString(R.string.WM_BUTTON_CANCEL);
                informationDialog = getNameTrainingDialog(title, buttonTextYes, buttonTextNo);
                break;
        }
        return informationDialog;
    }

    /**
     * Shows the message in the shared dialog_disclaimer layout under a title row with an icon, and
     * hides the "ask again" row, which is used only by the disclaimer.
     */
    private Dialog getInformationDialog(String title, String message, Drawable icon,
            String positiveText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCustomTitle(getCustomTitleLayout(getActivity(), title, icon));

        // Inflated with a null parent because the builder attaches the view itself when the dialog
        // is created.
        LinearLayout dialIntro = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_disclaimer,
                        null);

        TextView mMessage = (TextView) dialIntro.findViewById(R.id.message_custom);
        mMessage.setText(message);
        LinearLayout lLAskAgain = (LinearLayout) dialIntro
                .findViewById(R.id.disclaimer_l_askagain);
        lLAskAgain.setVisibility(View.GONE);

        // Both the scrolling message box and the whole layout are passed to MarketHelper's
        // directionality call.
        MarketHelper.setAutoDirectionality((ScrollView) dialIntro
                .findViewById(R.id.disclaimer_messagebox));
        MarketHelper.setAutoDirectionality(dialIntro);
        builder.setView(dialIntro);

        // With a null listener the OK button only closes the dialog.
        builder.setPositiveButton(positiveText, null);

        return builder.create();
    }

    /**
     * Asks whether to use GPS: Yes opens the system location settings when GPS is off, and No
     * starts the training at once.
     */
    private Dialog getGpsUsageDialog(String title, String message, String positiveText,
            String negativeText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        LinearLayout dialIntro = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_disclaimer,
                null);

        TextView mMessage = (TextView) dialIntro.findViewById(R.id.message_custom);
        mMessage.setText(message);

        LinearLayout lLAskAgain = (LinearLayout) dialIntro
                .findViewById(R.id.disclaimer_l_askagain);
        lLAskAgain.setVisibility(View.GONE);
        MarketHelper.setAutoDirectionality((ScrollView) dialIntro
                .findViewById(R.id.disclaimer_messagebox));
        MarketHelper.setAutoDirectionality(dialIntro);
        builder.setView(dialIntro);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {

                // Any NullPointerException in this block, such as from a detached fragment with no
                // activity, is caught, and the click then has no further effect.
                try {
                    LocationManager locationManager = (LocationManager) getActivity()
                            .getSystemService(Context.LOCATION_SERVICE);
                    // When the GPS provider is already on, Yes does nothing beyond closing the
                    // dialog.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Fragment frag = getFragmentManager().findFragmentByTag(
                                "TrainingFragment");
                        // The training fragment is flagged before the settings screen opens, so
                        // the flag is already set when that fragment next runs, after the user
                        // returns.
                        if (frag != null) {
                            ((TrainingFragment) frag).setIsSettingLocationSettings(true);
                        }
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The settings screen is started in a new task.
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                    }
                } catch (NullPointerException e) {
                    // avoid null pointer
                }
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {

                try {
                    TrainingFragment frag;
                    frag = (TrainingFragment) getFragmentManager().findFragmentByTag(
                            "TrainingFragment");
                    // When no fragment has the tag, frag is null and this call throws; the catch
                    // below takes it, so the training is not started.
                    frag.startTraining();
                } catch (NullPointerException e) {
                    // avoid null pointer
                }
            }
        });
        return builder.create();
    }

    /**
     * Shows the disclaimer with its "ask again" checkbox; pressing OK saves whether it should
     * appear next time.
     */
    private Dialog getDisclaimerDialog(String title, String message, Drawable icon,
            String positiveText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCustomTitle(getCustomTitleLayout(getActivity(), title, icon));

        LinearLayout dialIntro = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_disclaimer,
                null);
        ((TextView) dialIntro.findViewById(R.id.message_custom)).setText(message);

        // Final so the OK listener can read the box's state when the button is pressed, not when
        // the dialog is built.
        final CheckBox checkBox = (CheckBox) dialIntro
                .findViewById(R.id.disclaimer_checkbox_askagain);

        MarketHelper.setAutoDirectionality((ScrollView) dialIntro
                .findViewById(R.id.disclaimer_messagebox));
        // Unlike the other dialogs that share this layout, the ask-again row stays visible here
        // and gets the directionality call.
        MarketHelper.setAutoDirectionality((LinearLayout) dialIntro
                .findViewById(R.id.disclaimer_l_askagain));
        builder.setView(dialIntro);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                SharedPreferencesHelper sharedPrefs;
                sharedPrefs = ApplicationData.getPreferences();
                // The stored flag is the inverse of the box: a checked box saves false, so the
                // disclaimer is not shown again; an unchecked box saves true. Only the OK button
                // writes, so closing the dialog any other way leaves the stored value as it was.
                sharedPrefs.setShowDisclaimer(!checkBox.isChecked());
            }
        });
        return builder.create();
    }

    /**
     * Asks whether to keep the finished training: Yes moves on to the name dialog, No ends the
     * training without saving it.
     */
    private Dialog getSaveTrainingDialog(String title, String message, String positiveText,
            String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        LinearLayout dialIntro = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_disclaimer,
                null);

        TextView mMessage = (TextView) dialIntro.findViewById(R.id.message_custom);
        mMessage.setText(message);

        LinearLayout lLAskAgain = (LinearLayout) dialIntro
                .findViewById(R.id.disclaimer_l_askagain);
        lLAskAgain.setVisibility(View.GONE);

        MarketHelper.setAutoDirectionality(dialIntro);
        MarketHelper.setAutoDirectionality((ScrollView) dialIntro
                .findViewById(R.id.disclaimer_messagebox));
        builder.setView(dialIntro);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    // Passing the fragment manager and the tag makes newInstance remove any name
                    // dialog still registered before this one is shown.
                    DialogHelper newFragment = DialogHelper.newInstance(
                            DialogHelper.DIALOG_SET_NAME_TRAINING, getFragmentManager(),
                            TAG_DIALOG_SET_NAME);
                    newFragment.show(getFragmentManager(), TAG_DIALOG_SET_NAME);
                } catch (NullPointerException e) {
                    // avoid null pointer
                }
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    TrainingFragment frag;
                    frag = (TrainingFragment) getFragmentManager().findFragmentByTag(
                            "TrainingFragment");
                    // Without this check a missing fragment would throw; with it the dialog just
                    // closes.
                    if (frag != null) {
                        frag.endTraining();
                    }
                } catch (NullPointerException e) {
                    // avoid null pointer
                }
            }
        });
        return builder.create();
    }

    /**
     * Lets the user name the training before it is saved, pre-filled with the training fragment's
     * current label; Cancel returns to the save question.
     */
    private Dialog getNameTrainingDialog(String title, String positiveText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LinearLayout dialLTraining = (LinearLayout) ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.entry_name_training, null);

        final EditText setNameTraining = (EditText) dialLTraining
                .findViewById(R.id.name_training_edit);
        setNameTraining.setSingleLine(true);

        // Unlike the other builders, this lookup is not guarded, so the fragment tagged
        // "TrainingFragment" must exist when the dialog is built.
        final TrainingFragment frag = (TrainingFragment) getFragmentManager().findFragmentByTag(
                "TrainingFragment");
        // Captured once when the dialog is built so the OK handler can fall back to it.
        final String defaultLabel = frag.getTrainingLabel();
        setNameTraining.setText(defaultLabel);

        builder.setTitle(title);
        builder.setView(dialLTraining);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Surrounding spaces are trimmed first, so an input of "   " becomes "" and the
                // label stays defaultLabel, while "  Park  " is saved as "Park".
                String trainingName = setNameTraining.getText().toString().trim();
                if (trainingName.equals("")) {
                    frag.setTrainingLabel(defaultLabel);
                } else {
                    frag.setTrainingLabel(trainingName);
                }
                // The save runs after the label is set, so the stored training carries the chosen
                // or default name.
                frag.saveTraining();
            }
        });

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    // Reopens the save question, removing any copy still under its tag, so backing
                    // out of naming asks again instead of dropping the training.
                    DialogHelper newFragment = DialogHelper.newInstance(
                            DialogHelper.DIALOG_SAVE_TRAINING, getFragmentManager(),
                            TAG_DIALOG_SAVE_TRAINING);
                    newFragment.show(getFragmentManager(),
                            TAG_DIALOG_SAVE_TRAINING);
                } catch (NullPointerException e) {
                    // avoid null pointer
                }
            }
        });
        return builder.create();
    }

    /**
     * Return a custom built busy dialog with a cancel button, a text and an
     * indeterminate progress bar.
     * 
     * @param context
     *            The context
     * @param message
     *            A message to display in the dialog
     * @param cancelButtonListener
     *            Pass here a custom listener to whatever you want to do when
     *            clicking the cancel button.
     * @return A dialog with a cancel button, a text and an indeterminate
     *         progress bar
     */
    public static Dialog getBusyDialog(final Context context, final String message,
            final DialogInterface.OnClickListener cancelButtonListener) {

        // The dialog is built from views made in code, with no layout resource: a progress spinner
        // followed by the message in one horizontal row.
        TextView tv = new TextView(context);
        tv.setText(message);

        ProgressBar pb = new ProgressBar(context);
        pb.setIndeterminate(true);

        LinearLayout layout = new LinearLayout(context);
        // The row fills the dialog's width and is only as tall as its content.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Fifteen units are converted to pixels by LayoutUtils; the same value pads left, top and
        // right, and the bottom gets no padding because the button bar follows.
        int padding = (int) LayoutUtils.getSizeInPixels(context, 15);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(pb);
        layout.addView(tv);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        // Not cancelable, so the back key and taps outside do not close the dialog; the Cancel
        // button is the only way the user can close it.
        builder.setCancelable(false);
        // The caller's listener runs when Cancel is pressed; a null listener makes the button only
        // close the dialog.
        builder.setNegativeButton(context.getString(R.string.WM_BUTTON_CANCEL),
                cancelButtonListener);

        return builder.create();
    }

    /**
     * Builds the title row used by the info and disclaimer dialogs: the icon on the start side,
     * then the title text, centered vertically in a row as wide as the dialog.
     */
    public static LinearLayout getCustomTitleLayout(final Context context, final String title,
            final Drawable icon) {
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);

        // The row gets 10 units of side padding and 5 above and below, each converted to pixels;
        // the icon reuses the 5-unit value on all four sides.
        int paddingLeft = (int) LayoutUtils.getSizeInPixels(context, 10);
        int padding = (int) LayoutUtils.getSizeInPixels(context, 5);
        titleLayout.setPadding(paddingLeft, padding, paddingLeft, padding);

        ImageView titleIcon = new ImageView(context);
        titleIcon.setImageDrawable(icon);
        titleIcon.setPadding(padding, padding, padding, padding);

        TextView titleText = new TextView(context);
        titleText.setId(1);
        titleText.setText(title);
        // A size of 18 is given without a unit, so TextView applies its default scaled-pixel unit.
        titleText.setTextSize(18f);
        titleLayout.addView(titleIcon);
        titleLayout.addView(titleText);
        // Applied to the finished row, after both children are added, so the call sees the icon
        // and the text together.
        BiDiActivity.bidify(titleLayout);
        return titleLayout;
    }
}
