/*
 * The setup guide page where the user sets gender, measurement system, height and weight, all
 * stored in ApplicationData preferences. Tapping one of two gender layouts recolours both and
 * stores 0 for female or 1 for male. The other three values open dialogs tagged with the names in
 * mDialogs, whose listeners mark preferences as changed, store the value and refresh the shown
 * text through SettingsUtils. Dialogs are found again by tag after the activity is recreated, so
 * restoreListeners reattaches their listeners; onDestroyView dismisses any dialog still open.
 */
package com.velnenor.androidapp.walkmate.view.help.setupguide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.HeightPickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.NumberPickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.WeightPickerDialog;

public class SetupGuidePersonalInfoFragment extends Fragment {

    private static final String DIALOG_MEASURE_SYSTEM = "dialog_measurement_value";

    private static final String DIALOG_HEIGHT_PICKER = "dialog_height_picker";

    private static final String DIALOG_WEIGHT_PICKER = "dialog_weight_picker";

    /**
     * Shared tag list: it is passed to canAddDialog before each dialog is shown, and walked in
     * onDestroyView to dismiss whichever dialog is open.
     */
    private String[] mDialogs = new String[]{DIALOG_MEASURE_SYSTEM, DIALOG_WEIGHT_PICKER, DIALOG_HEIGHT_PICKER};

    private LinearLayout mLinearLayoutGenderFemale;

    private LinearLayout mLinearLayoutGenderMale;

    private TextView mTextViewMeasurementValue;

    private TextView mTextViewWeightValue;

    private TextView mTextViewHeightValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout =
            (RelativeLayout)inflater.inflate(R.layout.layout_setup_guide_personal_info, container, false);
        initializeViews(layout);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dialogs the FragmentManager recreates are new instances without the listeners set in the
        // show methods, so the listeners are reattached here once the activity exists.
        restoreListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fragMan = getActivity().getFragmentManager();
        // Every tag is tried, so any of the three dialogs still showing is dismissed along with
        // this page's views.
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    private void initializeViews(View rootView) {
        if (rootView != null) {
            mLinearLayoutGenderFemale = (LinearLayout)rootView.findViewById(R.id.gender_female);
            mLinearLayoutGenderMale = (LinearLayout)rootView.findViewById(R.id.gender_male);
            mTextViewMeasurementValue = (TextView)rootView.findViewById(R.id.measurement_system_value);
            mTextViewHeightValue = (TextView)rootView.findViewById(R.id.height_value);
            mTextViewWeightValue = (TextView)rootView.findViewById(R.id.weight_value);
        }
        // 0 is female, 1 is male
        switch (ApplicationData.getPreferences().getGender()) {
            case 0:
                setComponentFemale();
                break;
            case 1:
                setComponentMale();
                break;
            default:
                break;
        }
        mTextViewMeasurementValue.setText(SettingsUtils.getMeasureSystem(getActivity()));
        mTextViewHeightValue.setText(SettingsUtils.getHeight(getActivity()));
        mTextViewWeightValue.setText(SettingsUtils.getWeight(getActivity()));

        // A separate listener instance is created for each view, but each one dispatches on which
        // view was clicked, so all of them behave alike.
        mTextViewMeasurementValue.setOnClickListener(onClickListener());
        mTextViewWeightValue.setOnClickListener(onClickListener());
        mTextViewHeightValue.setOnClickListener(onClickListener());
        mLinearLayoutGenderMale.setOnClickListener(onClickListener());
        mLinearLayoutGenderFemale.setOnClickListener(onClickListener());
    }

    /**
     * The action is chosen by identity comparison against the cached views, and a view that is
     * none of the five is ignored.
     */
    private View.OnClickListener onClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == mTextViewMeasurementValue) {
                    showMeasurementSystemDialog();
                } else if (view == mTextViewWeightValue) {
                    showWeightPickerDialog();
                } else if (view == mTextViewHeightValue) {
                    showHeightPickerDialog();
                } else if (view == mLinearLayoutGenderMale) {
                    setComponentMale();
                } else if (view == mLinearLayoutGenderFemale) {
                    setComponentFemale();
                }
            }
        };
    }

    /**
     * Checks tags in the order measurement, height, weight and reattaches a listener only to the
     * first dialog found. The show methods gate every new dialog on canAddDialog with the same tag
     * list.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getActivity().getFragmentManager();
        ChoiceDialogFragment showMeasurementSystemDialog =
            (ChoiceDialogFragment)fragMan.findFragmentByTag(DIALOG_MEASURE_SYSTEM);
        if (showMeasurementSystemDialog != null) {
            showMeasurementSystemDialog.setPositiveButton(R.string.WM_BUTTON_OK, getMeasurementListener());
        } else {
            HeightPickerDialogFragment heightPickerDialog =
                (HeightPickerDialogFragment)fragMan.findFragmentByTag(DIALOG_HEIGHT_PICKER);
            if (heightPickerDialog != null) {
                heightPickerDialog.setNumberPickedListener(getHeightListener());
            } else {
                WeightPickerDialog weightPickerDialog =
                    (WeightPickerDialog)fragMan.findFragmentByTag(DIALOG_WEIGHT_PICKER);
                if (weightPickerDialog != null) {
                    weightPickerDialog.setListener(getWeightListener());
                }
            }
        }
    }

    /**
     * The selected layout gets purple_vivo10 and the other gets dark_purple_vivo10, and invalidate
     * redraws each with its new background. Gender 0 is stored at once, with no dialog or
     * confirmation.
     */
    private void setComponentFemale() {
        mLinearLayoutGenderMale.setBackgroundColor(getResources().getColor(R.color.dark_purple_vivo10));
        mLinearLayoutGenderMale.invalidate();
        mLinearLayoutGenderFemale.setBackgroundColor(getResources().getColor(R.color.purple_vivo10));
        mLinearLayoutGenderFemale.invalidate();
        ApplicationData.getPreferences().setGender(0);
    }

    /**
     * Mirror of setComponentFemale: it highlights the male layout and stores gender 1.
     */
    private void setComponentMale() {
        mLinearLayoutGenderMale.setBackgroundColor(getResources().getColor(R.color.purple_vivo10));
        mLinearLayoutGenderMale.invalidate();
        mLinearLayoutGenderFemale.setBackgroundColor(getResources().getColor(R.color.dark_purple_vivo10));
        mLinearLayoutGenderFemale.invalidate();
        ApplicationData.getPreferences().setGender(1);
    }

    private void showMeasurementSystemDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setOptionsArrayResId(R.array.measuremente_system_types_array);
            dialog.setDeactiveChoiceButtons(true);
            // Any distance unit other than 0 preselects option 1; for example, a stored unit of 2
            // shows option 1 checked.
            int selection = ApplicationData.getPreferences().getDistanceUnit();
            dialog.setSelectedOption(selection == 0 ? 0 : 1);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getMeasurementListener());
            dialog.show(getFragmentManager(), DIALOG_MEASURE_SYSTEM);
        }
    }

    private DialogInterface.OnClickListener getMeasurementListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which == 0 stores measure system 0 and any other index stores 1. The height and
                // weight labels are re-read as well, so all three values are redrawn after the
                // system changes.
                ApplicationData.setPreferencesChanged(true);
                ApplicationData.getPreferences().setMeasureSystem(which == 0 ? 0 : 1);
                mTextViewMeasurementValue.setText(SettingsUtils.getMeasureSystem(getActivity()));
                mTextViewHeightValue.setText(SettingsUtils.getHeight(getActivity()));
                mTextViewWeightValue.setText(SettingsUtils.getWeight(getActivity()));
            }
        };
    }

    private void showHeightPickerDialog() {
        // Shown only when canAddDialog allows it, and under DIALOG_HEIGHT_PICKER so that
        // restoreListeners and onDestroyView can find it.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            HeightPickerDialogFragment dialog = new HeightPickerDialogFragment();
            dialog.setNumberPickedListener(getHeightListener());
            dialog.show(getFragmentManager(), DIALOG_HEIGHT_PICKER);
        }
    }

    private HeightPickerDialogFragment.HeightPickedListener getHeightListener() {
        return new HeightPickerDialogFragment.HeightPickedListener() {
            @Override
            public void onHeightSet(float heightInMeters) {
                // Height arrives in metres and is stored as given; the value read back from
                // preferences is cast to long for the analytics event.
                ApplicationData.setPreferencesChanged(true);
                ApplicationData.getPreferences().setHeight(heightInMeters);
                mTextViewHeightValue.setText(SettingsUtils.getHeight(getActivity()));
                UIUtils.sendGoogleAnalyticsEventData("Settings Usage", "Setup", "Height",
                    (long)ApplicationData.getPreferences().getHeight());
            }
        };
    }

    private void showWeightPickerDialog() {
        // Same gating and tagging as the height dialog, under DIALOG_WEIGHT_PICKER.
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
                // The picker reports an index, not a weight; SettingsUtils.getWeightValueFromIndex
                // converts it before it is stored.
                ApplicationData.getPreferences().setWeight(SettingsUtils.getWeightValueFromIndex(which));
                mTextViewWeightValue.setText(SettingsUtils.getWeight(getActivity()));
                UIUtils.sendGoogleAnalyticsEventData("Settings Usage", "Setup", "Weight",
                    (long)ApplicationData.getPreferences().getWeight());
            }
        };
    }

    @Override
    public void onDetach() {
        // Cleanup through UIUtils.removeFragmentChild runs before the superclass detach, as on the
        // other guide pages.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

}
