/*
 * Shows a two-row list of training options, the countdown before start and autopause, and opens a
 * single-choice dialog when a row is tapped. onCreate builds the rows and adapter.
 * onActivityCreated sets the toolbar title and reattaches handlers to a dialog still present under
 * its tag. onListItemClick turns the tapped position into a dialog, and each dialog's OK handler
 * saves the chosen index to the preferences and refreshes the adapter. The autopause handler also
 * broadcasts the new value in milliseconds.
 */
package com.velnenor.androidapp.walkmate.view.settings.training;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionsListAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * The Class TrainingSettingsFragment.
 * <p/>
 * Lists the training options: wait time and autopause.
 */

public class TrainingSettingsFragment extends ListFragment implements OnBackPressedListener {
    /**
     * These tags are used both to show the dialogs and to find them again in restoreListeners;
     * mDialogs passes both tags to every canAddDialog check.
     */
    private final static String DIALOG_START_TRAINING_COUNTDOWN = "dialog_start_training_countdown";
    private final static String DIALOG_TRAINING_AUTOPAUSE = "dialog_training_autopause";
    private String[] mDialogs = new String[] {DIALOG_START_TRAINING_COUNTDOWN, DIALOG_TRAINING_AUTOPAUSE};

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row order must follow the OPTION enum, since onListItemClick indexes OPTION.values() by
        // list position: row 0 is the countdown and row 1 is autopause.
        List<OptionItem> items = new LinkedList<>();
        items.add(new OptionItem(R.string.WM_DIALOG_TRAINING_WAIT_TIME, R.drawable.ic_settings,
                OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_TRAINING_AUTOPAUSE, R.drawable.ic_settings_tile_time,
                OptionItem.ViewType.LIST_ITEM));

        mAdapter = new OptionsListAdapter(getActivity(), items);
        setListAdapter(mAdapter);
        UIUtils.sendGoogleAnalyticsScreenData("Training Settings");
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_TRAINING_SETTTINGS);
        getListView().setItemsCanFocus(true);
        // This runs here rather than in onCreate because it uses the activity's FragmentManager to
        // find dialogs that outlived an earlier instance of this fragment.
        restoreListeners();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    private OptionsListAdapter mAdapter;

    /**
     * Declaration order is the row mapping: COUNTDOWN has ordinal 0 and AUTOPAUSE has ordinal 1,
     * matching the rows added in onCreate.
     */
    private enum OPTION {
        COUNTDOWN, AUTOPAUSE
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A position outside 0..1 would throw ArrayIndexOutOfBoundsException, so any new row added
        // in onCreate needs a matching constant and case.
        switch (OPTION.values()[position]) {
            case COUNTDOWN:
                showCountDownDialog();
                break;
            case AUTOPAUSE:
                showAutoPauseDialog();
                break;
            default:
                break;
        }
    }

    private void showCountDownDialog() {
        // Nothing is shown when canAddDialog refuses for the tags in mDialogs, or when the helper
        // returns null.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            ChoiceDialogFragment dialog = SettingsUtils.getCountDownDialog(getFragmentManager(),
                    getCountDownListener());
            if (dialog != null) {
                dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_COUNTDOWN);
                dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_COUNTDOWN);
                dialog.show(getFragmentManager(), DIALOG_START_TRAINING_COUNTDOWN);
            }
        }
    }
    
    /**
     * Builds one label per entry of the integer countdown array, in the same order, because the
     * stored choice is an index into it. A 0 becomes the disabled text, and a value such as 10
     * becomes "10", a space, then the seconds unit string.
     */
    private String[] valuesWithUnit(){
        int[] values = getResources().getIntArray(R.array.training_countdown_values);
        String[] valuesWithUnit = new String[values.length];
        for(int i = 0; i < valuesWithUnit.length; i++){
           if(values[i] == 0){
                 valuesWithUnit[i] = getResources().getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED);
            }else{
               valuesWithUnit[i] = values[i] + " " + getResources().getString(R.string.WM_SETTINGS_TRAINING_UNIT_SECONDS);
            }
        }
        return valuesWithUnit;
    }

    private DialogInterface.OnClickListener getCountDownListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the chosen entry and is stored as is, not as a number of
                // seconds; the adapter is then updated and told to redraw.
                ApplicationData.getPreferences().setTrainingStartCount(which);
                mAdapter.updateTrainingFields();
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    private void showAutoPauseDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            ChoiceDialogFragment dialogAutoPause = SettingsUtils.getAutoPauseDialog(getFragmentManager(),
                    getAutoPauseListener());
            if (dialogAutoPause != null) {
                dialogAutoPause.setCustomTitle(R.string.WM_DIALOG_TITLE_AUTO_PAUSE);
                dialogAutoPause.setCustomMessage(R.string.WM_DIALOG_MESSAGE_AUTO_PAUSE);
                dialogAutoPause.show(getFragmentManager(), DIALOG_TRAINING_AUTOPAUSE);
            }
        }
    }

    private DialogInterface.OnClickListener getAutoPauseListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                prefs.setAutoPause(which);

                // The preference is written first so that getAutoPauseInMillis reads the new
                // choice, which is then sent as the "auto_pause" extra of a broadcast through the
                // application context.
                Intent notifyOptionsChanged = new Intent("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
                notifyOptionsChanged.putExtra("auto_pause", prefs.getAutoPauseInMillis());
                ApplicationData.getAppContext().sendBroadcast(notifyOptionsChanged);
                mAdapter.updateTrainingFields();
                mAdapter.notifyDataSetChanged();
            }
        };
    }
    
    /**
     * Gives a dialog that already exists its labels and an OK handler from this instance, so a
     * click updates this fragment's mAdapter. The autopause tag is checked only when no countdown
     * dialog is found, so at most one dialog is restored per call.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getActivity().getFragmentManager();
        ChoiceDialogFragment dialog = (ChoiceDialogFragment) fragMan
                .findFragmentByTag(DIALOG_START_TRAINING_COUNTDOWN);
        if (dialog != null){
            dialog.setArrayValues(valuesWithUnit());
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getCountDownListener());
        } else {
            ChoiceDialogFragment autoPauseDialog = (ChoiceDialogFragment) fragMan
                    .findFragmentByTag(DIALOG_TRAINING_AUTOPAUSE);
            if (autoPauseDialog != null){
                autoPauseDialog.setArrayValues(SettingsUtils.loadArrayAutoPause());
                autoPauseDialog.setPositiveButton(R.string.WM_BUTTON_OK, getAutoPauseListener());
            }
        }
    }

    @Override
    public Fragment onBackPressed() {
        return new SettingsFragment();
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
