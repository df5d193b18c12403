/*
 * Shows a three-row list for gender, weight and height, opening a picker dialog for each row and
 * writing the picked value into ApplicationData's preferences. Each picker listener stores the
 * value, refreshes the adapter's fields and logs an analytics event. Pickers are shown under tags
 * in the fragment manager. After the view is rebuilt, restoreListeners finds the restored picker
 * and gives it a fresh listener, and onDestroyView dismisses every tagged dialog.
 */
package com.velnenor.androidapp.walkmate.view.settings.personal;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.AvatarChooserDialog;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.HeightPickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.NumberPickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.WeightPickerDialog;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionsListAdapter;

import java.util.LinkedList;
import java.util.List;

public class PersonalSettingsFragment extends ListFragment implements OnBackPressedListener {

    private static final String DIALOG_STEP_LENGTH_PICKER = "dialog_stride_picker";

    private static final String DIALOG_HEIGHT_PICKER = "dialog_height_picker";

    private static final String DIALOG_WEIGHT_PICKER = "dialog_weight_picker";

    private static final String DIALOG_AVATAR_PICKER = "dialog_avatar_picker";

    private OptionsListAdapter mAdapter;

    /**
     * These tags are passed to canAddDialog before any picker opens, and are dismissed together in
     * onDestroyView.
     */
    private String mDialogs[] = { DIALOG_AVATAR_PICKER, DIALOG_WEIGHT_PICKER, DIALOG_STEP_LENGTH_PICKER,
            DIALOG_HEIGHT_PICKER };

    /**
     * The order must match the rows added in onCreate, because onListItemClick indexes values() by
     * row position: 0 is gender, 1 is weight and 2 is height.
     */
    private static enum OPTION {
        GENDER,
        WEIGHT,
        HEIGHT,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<OptionItem> options = new LinkedList<OptionItem>();

        options.add(new OptionItem(R.string.WM_SETTINGS_GENDER, OptionItem.ViewType.LIST_ITEM));
        options.add(new OptionItem(R.string.WM_SETTINGS_WEIGHT, OptionItem.ViewType.LIST_ITEM));
        options.add(new OptionItem(R.string.WM_SETTINGS_HEIGHT, OptionItem.ViewType.LIST_ITEM));

        mAdapter = new OptionsListAdapter(getActivity(), options);
        setListAdapter(mAdapter);

        UIUtils.sendGoogleAnalyticsScreenData("Personal Settings");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_PERSONAL_INFORMATIONS);
        ((MainActivity) (getActivity())).changeIconDrawerToArrow();
        getListView().setItemsCanFocus(true);
        restoreListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).toolbarIconToArrow();
        // The fields are reread on every resume, so the rows show the current stored values after
        // any pause.
        mAdapter.updateOtherFields();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) (getActivity())).setIconDrawerNormal();
        FragmentManager fragMan = getFragmentManager();
        for (String dialog : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(dialog, fragMan);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        switch (OPTION.values()[position]) {
            case GENDER:
                showAvatarChooserDialog();
                break;
            case WEIGHT:
                showWeightPickerDialog();
                break;
            case HEIGHT:
                showHeightPickerDialog();
                break;
        }
    }

    private void showAvatarChooserDialog() {
        // If canAddDialog refuses, the tap opens nothing.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            AvatarChooserDialog dialog = new AvatarChooserDialog();
            dialog.setListener(getAvatarDialogListener());
            dialog.show(getFragmentManager(), DIALOG_AVATAR_PICKER);
        }
    }

    private DialogInterface.OnClickListener getAvatarDialogListener() {
        return new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The which argument is stored as the gender without change, and the event
                        // then reads it back from preferences.
                        ApplicationData.getPreferences().setGender(which);
                        mAdapter.updateOtherFields();
                        mAdapter.notifyDataSetChanged();
                        UIUtils.sendGoogleAnalyticsEventData("Settings Usage", "Setup", "Gender",
                                        ApplicationData.getPreferences().getGender());
                    }

                };
    }

    private void showHeightPickerDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            HeightPickerDialogFragment dialog = new HeightPickerDialogFragment();
            dialog.setNumberPickedListener(getHeightListener());
            dialog.show(getFragmentManager(), DIALOG_HEIGHT_PICKER);

        }
    }

    private HeightPickerDialogFragment.HeightPickedListener getHeightListener() {
        return new HeightPickerDialogFragment.HeightPickedListener() {

                    @Override
                    public void onHeightSet(float newHeight) {
                        // The changed flag is raised before the height is stored, and only the
                        // measure fields are refreshed. The event value is cast to long, so a
                        // height of 175.8 is logged as 175.
                        ApplicationData.setPreferencesChanged(true);
                        ApplicationData.getPreferences().setHeight(newHeight);
                        mAdapter.updateMeasureFields();
                        mAdapter.notifyDataSetChanged();
                        UIUtils.sendGoogleAnalyticsEventData("Settings Usage", "Setup", "Height",
                                        (long) ApplicationData.getPreferences().getHeight());

                    }
                };
    }

    private void showWeightPickerDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            WeightPickerDialog dialog = new WeightPickerDialog();
            dialog.setListener(getWeightListener());
            dialog.show(getFragmentManager(), DIALOG_WEIGHT_PICKER);
        }

    }

    private NumberPickerDialogFragment.NumberPickedListener getWeightListener() {
        return new NumberPickerDialogFragment.NumberPickedListener() {

            @Override
            public void onNumberPicked(int which) {
                ApplicationData.setPreferencesChanged(true);
                // The picker reports an index, not a weight. getWeightValueFromIndex turns that
                // index into the stored value, and the event logs the value truncated to long.
                ApplicationData.getPreferences().setWeight(SettingsUtils.getWeightValueFromIndex(which));
                mAdapter.updateMeasureFields();
                mAdapter.notifyDataSetChanged();
                UIUtils.sendGoogleAnalyticsEventData("Settings Usage", "Setup", "Weight",
                                (long) ApplicationData.getPreferences().getWeight());
            }};
    }

    /**
     * At most one picker is rewired: height is looked up only when no avatar dialog exists, and
     * weight only when neither exists. Each picker gets the same listener factory that was used
     * when it was first shown.
     */
    public void restoreListeners() {
        FragmentManager fragMan = getActivity().getFragmentManager();

        AvatarChooserDialog dialog = (AvatarChooserDialog) fragMan.findFragmentByTag(DIALOG_AVATAR_PICKER);
        if (dialog != null) {
            dialog.setListener(getAvatarDialogListener());
        } else {
            HeightPickerDialogFragment heightDialog = (HeightPickerDialogFragment) fragMan
                    .findFragmentByTag(DIALOG_HEIGHT_PICKER);
            if (heightDialog != null) {
                heightDialog.setNumberPickedListener(getHeightListener());
            } else {
                WeightPickerDialog weightDialog = (WeightPickerDialog) fragMan.findFragmentByTag(DIALOG_WEIGHT_PICKER);
                if (weightDialog != null) {
                    weightDialog.setListener(getWeightListener());
                }
            }
        }
    }

    @Override
    public Fragment onBackPressed() {

        // A fresh SettingsFragment is returned on every call, and nothing from this screen carries
        // over.
        return new SettingsFragment();
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
