/*
 * Shows the voice-feedback settings as a fixed list of nine rows and turns each row tap into a
 * chooser dialog. Each dialog's OK listener writes the choice to the shared preferences and
 * refreshes the adapter. A background task asks the shared SpeakFeedback instance which locales
 * the current text-to-speech engine can synthesise. The engine and language rows stay disabled
 * until that task finishes with at least one language, and the TTS state listener re-runs or
 * cancels the task as the engine becomes ready or not. Two header switches turn training and ghost
 * feedback on or off and decide which rows are enabled.
 */
package com.velnenor.androidapp.walkmate.view.settings.feedback;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.tts.SpeakFeedback;
import com.velnenor.androidapp.walkmate.tts.TtsStateListener;
import com.velnenor.androidapp.walkmate.tts.TtsUtils;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.NumberPickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.NumberPickerDialogFragment.NumberPickedListener;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem.ViewType;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionsListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The Voice feedback settings
 */
public class FeedbackSettingsFragment extends ListFragment implements OnBackPressedListener {

    /**
     * Fragment tags for the chooser dialogs. restoreListeners finds a showing dialog by its tag
     * and onDestroyView dismisses each tag, so every tag must be distinct and listed in mDialogs.
     */
    private static final String DIALOG_VUI_INFO_CHOOSER = "dialog_vui_options_chooser";

    private static final String DIALOG_VUI_LANGUAGE_CHOOSER = "dialog_vui_language_chooser";

    private static final String DIALOG_VUI_PREFERRED_ENGINE = "dialog_vui_preferred_engine";

    private static final String DIALOG_VUI_TIME_TRIGGER = "dialog_vui_time_trigger";

    private static final String DIALOG_VUI_DISTANCE_TRIGGER = "dialog_vui_distance_trigger";

    private static final String DIALOG_VUI_GHOST_TRIGGER_CHOOSER = "dialog_vui_ghost_trigger_chooser";

    /**
     * Static so the last error toast is kept across fragment instances. It is handed back to
     * UIUtils.showToast on the next error and replaced with whatever that call returns.
     */
    private static Toast sMessageErrorToast;

    private OptionsListAdapter mAdapter;

    /**
     * Parallel to mSupportedLanguages, so entry i is the label of locale i. Both lists are
     * replaced together in onPostExecute, which puts a "more languages" label at index 0 paired
     * with a null locale.
     */
    private List<String> mSupportedLanguagesDisplayNames;

    /**
     * Null until the first load task reaches onPostExecute. The engine listener clears it when the
     * engine changes.
     */
    private List<Locale> mSupportedLanguages;

    /**
     * Kept so the task can be cancelled on detach, when TTS stops being ready, or when a new run
     * replaces a running one.
     */
    private AsyncTask<Void, Void, Void> mLoadLanguagesTask;

    /**
     * Each constant's ordinal is the position of its row in the list built in onCreate.
     * onListItemClick maps a tapped position through OPTION.values()[position], so reordering
     * either side without the other sends taps to the wrong dialog.
     */
    private enum OPTION {
        HEADER_LANGUAGE, ENGINE, LANGUAGE, HEADER_TRAINING, OPTION, TIME, DISTANCE, HEADER_SHADOW, GHOST;
    }

    /**
     * Every dialog tag. The whole set is passed to BasicDialogFragment.canAddDialog before any
     * dialog is shown, and each tag is dismissed in onDestroyView.
     */
    private String[] mDialogs = {
            DIALOG_VUI_DISTANCE_TRIGGER, DIALOG_VUI_GHOST_TRIGGER_CHOOSER,
            DIALOG_VUI_LANGUAGE_CHOOSER, DIALOG_VUI_INFO_CHOOSER,
            DIALOG_VUI_PREFERRED_ENGINE, DIALOG_VUI_TIME_TRIGGER
    };

    /**
     * Registered in onResume and removed in onPause. When the engine becomes ready the language
     * list is reloaded. When it stops being ready, a pending load is cancelled and the engine and
     * language rows are greyed out until a later load succeeds.
     */
    private TtsStateListener mTtsStateListener = new TtsStateListener() {
        @Override
        public void onTtsStatusChanged(boolean isReady) {
            if (isReady) {
                runLoadSupportedLanguagesTask();
            } else {
                if (mLoadLanguagesTask != null) {
                    mLoadLanguagesTask.cancel(true);
                }
                enableEngineAndLanguageItems(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Row order must match OPTION: language header 0, engine 1, language 2, training header 3,
        // options 4, time 5, distance 6, ghost header 7, ghost 8. The two switch listeners are
        // instance fields initialised at construction, so they are non-null here even though they
        // are declared further down.
        List<OptionItem> items = new LinkedList<OptionItem>();
        items.add(new OptionItem(R.string.WM_SETTINGS_LANGUAGE, ViewType.HEADER_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_FEEDBACK_ENGINE, ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_VOICE_FEEDBACK_LANGUAGE, ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_HISTORY_DIALOG_TRAINING, ViewType.HEADER_ITEM, mVoiceSettingsListener));
        items.add(new OptionItem(R.string.WM_SETTINGS_VOICE_FEEDBACK_OPTIONS, ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_PERIOD, ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_VOICE_FEEDBACK_BY_DISTANCE_00, ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_HISTORY_DIALOG_GHOST, ViewType.HEADER_ITEM, mShadowSettingsListener));
        items.add(new OptionItem(R.string.WM_SETTINGS_GHOST_FEEDBACK, ViewType.LIST_ITEM));

        mAdapter = new OptionsListAdapter(getActivity(), items);
        // Applies the stored on/off states to the trigger and ghost rows before the adapter is
        // attached, so the first draw already shows them enabled or disabled.
        updateActiveItemList();
        setListAdapter(mAdapter);

        // Sends the screen name to analytics once per onCreate, not on every resume.
        UIUtils.sendGoogleAnalyticsScreenData("Voice Feedback Seettings");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_VOICE_FEEDBACK);
        ((MainActivity)getActivity()).changeIconDrawerToArrow();
        // Lets focusable views inside rows, such as the header switches, take focus and clicks
        // instead of the whole row swallowing them.
        getListView().setItemsCanFocus(true);
        //disable the language header item
        mAdapter.getItem(OPTION.HEADER_LANGUAGE.ordinal()).setEnabled(false);

        // restore listeners
        restoreListeners();
    }

    /**
     * Runs each time the screen returns to the foreground. The adapter's other fields are
     * refreshed, the TTS listener is registered, and a fresh language load is started. The engine
     * and language rows are disabled first and only re-enabled by onPostExecute once languages are
     * known.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAdapter.updateOtherFields();
        mAdapter.notifyDataSetChanged();
        ((MainActivity)getActivity()).toolbarIconToArrow();
        ApplicationData.getSpeakFeedback().addListener(mTtsStateListener);
        enableEngineAndLanguageItems(false);
        runLoadSupportedLanguagesTask();
    }

    /**
     * Stops listening to TTS state and greys out the engine and language rows while the screen is
     * not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        ApplicationData.getSpeakFeedback().removeListener(mTtsStateListener);
        enableEngineAndLanguageItems(false);
    }

    /**
     * Dismisses any of the chooser dialogs still showing, so none outlives the list it edits.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity)getActivity()).setIconDrawerNormal();
        FragmentManager fragMan = getFragmentManager();
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    /**
     * Enables both Engine and Language items
     * @param enable True if enable, false if disable
     */
    private void enableEngineAndLanguageItems(boolean enable) {
        // The TTS listener and the load task can call this after the fragment has left its
        // activity. The guard skips adapter changes in that case.
        if (isAdded()) {
            mAdapter.getItem(OPTION.ENGINE.ordinal()).setEnabled(enable);
            mAdapter.getItem(OPTION.LANGUAGE.ordinal()).setEnabled(enable);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * cancel(true) makes AsyncTask skip onPostExecute, so a load that finishes after detach does
     * not write into this fragment's lists or adapter.
     */
    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        if (mLoadLanguagesTask != null) {
            mLoadLanguagesTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Header rows (HEADER_LANGUAGE, HEADER_TRAINING, HEADER_SHADOW) match no case, so tapping
        // them opens nothing.
        switch (OPTION.values()[position]) {
            case OPTION:
                showVuiInfoChooserDialog();
                break;
            case LANGUAGE:
                showVuiLanguageDialog();
                break;
            case ENGINE:
                showTtsEnginePackageChooser();
                break;
            case TIME:
                showVuiTimeTriggerDialog();
                break;
            case DISTANCE:
                showVuiDistanceTriggerDialog();
                break;
            case GHOST:
                showVuiGhostFeedbackDialog();
                break;
        }
    }

    /**
     * Shows Voice Activation Option Chooser listener
     */
    private void showVuiInfoChooserDialog() {
        // The dialog opens only if canAddDialog allows it for this set of tags.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setOptionsArrayResId(R.array.options_voice_feedback_array);
            dialog.setCustomTitle(R.string.WM_SETTINGS_VOICE_FEEDBACK_OPTIONS);
            // Multi-select: the stored boolean array preselects the options, and the same array
            // shape is written back on OK.
            dialog.setSingleSelection(false);
            dialog.setSelectedOptions(ApplicationData.getPreferences().getVUIInformation());
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUIInfoChooserListener(dialog));
            dialog.show(getFragmentManager(), DIALOG_VUI_INFO_CHOOSER);
        }
    }

    /**
     * Mechanism for the Voice Activation OptionChooser listener
     * @param dialog - Corresponding choice dialog
     * @return OnClickListener - Voice Activation OptionChooser
     */
    private DialogInterface.OnClickListener getVUIInfoChooserListener(final ChoiceDialogFragment dialog) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The choice is rejected if every option is unchecked. For example, [false, false,
                // false] shows the enable-error toast and leaves the stored options unchanged,
                // while [false, true, false] is saved and the row summary refreshed.
                boolean[] choices = dialog.getSelectedOptions();
                boolean msg = false;
                for (Boolean optionChoice : choices) {
                    if (optionChoice) {
                        msg = true;
                    }
                }
                if (!msg) {
                    // The returned toast becomes the static one, so the next error call can hand
                    // it back to showToast.
                    setsMessageErrorToast(UIUtils.showToast(
                        ApplicationData.getAppContext()
                            .getString(R.string.WM_TOAST_FEEDBACK_ENABLE_ERROR),
                        sMessageErrorToast, true, Toast.LENGTH_LONG));
                } else {
                    ApplicationData.getPreferences().setVUIInformation(choices);
                    mAdapter.updateVuiFields();
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Shows Voice Activation Language Chooser listener
     */
    private void showVuiLanguageDialog() {
        SpeakFeedback speakFeedback = ApplicationData.getSpeakFeedback();
        // Requires a ready TTS engine, since the option list comes from the languages that engine
        // reported.
        if (speakFeedback.isTtsReady() && BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            // Index 0 of this array is the "more languages" label inserted by onPostExecute.
            // Dialog index i therefore matches mSupportedLanguages index i, and the click listener
            // relies on that.
            String[] languageOptions =
                    mSupportedLanguagesDisplayNames.toArray(new String[mSupportedLanguages.size()]);
            dialog.setCustomTitle(R.string.WM_SETTINGS_VOICE_FEEDBACK_LANGUAGE);
            dialog.setOptionsArray(languageOptions);
            String language = ApplicationData.getPreferences().getVUILanguage();
            // Preselects the stored locale. If it is not in the list, en_US is preselected
            // instead. If neither is present, the selection stays -1.
            int selection = mSupportedLanguages.indexOf(SpeakFeedback.getLocaleFromString(language));
            if (selection == -1) {
                selection = mSupportedLanguages.indexOf(SpeakFeedback.getLocaleFromString(Locale.US.toString()));
            }
            dialog.setSelectedOption(selection);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, VUILanguageListener());
            dialog.show(getFragmentManager(), DIALOG_VUI_LANGUAGE_CHOOSER);
        }
    }

    /**
     * Mechanism for the Language OptionChooser listener
     * @return OnClickListener - Language OptionChooser
     */
    private DialogInterface.OnClickListener VUILanguageListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the "more languages" entry rather than a locale. If some activity
                // resolves ACTION_INSTALL_TTS_DATA, that activity opens. Otherwise the store
                // listing for the TTS package in the URI opens, falling back to the web listing
                // when nothing handles the market scheme.
                if (which == 0) {
                    if (getActivity() != null) {
                        // getActivity is checked because the dialog can be clicked while this
                        // fragment is no longer attached.
                        PackageManager pm = getActivity().getPackageManager();
                        Intent installIntent = new Intent();
                        installIntent.setAction(
                                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        List<ResolveInfo> list = pm.queryIntentActivities(
                                installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0) {
                            startActivity(installIntent);
                        } else {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(
                                                "market://details?id=com.google.android.tts")));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(
                                                "https://play.google.com/store/apps/details?id=com.google.android.tts")));
                            }
                        }
                    }
                } else {
                    // Picking the language that is already stored does nothing. Otherwise a valid
                    // index stores that locale's string. An index outside the list, or a null
                    // list, saves nothing but still refreshes the rows and reloads SpeakFeedback.
                    if (mSupportedLanguages != null && which != 0
                            && which < mSupportedLanguages.size()
                            && mSupportedLanguages.get(which) != null
                            && mSupportedLanguages.get(which).toString()
                            .equals(ApplicationData.getPreferences().getVUILanguage())) {
                    } else {
                        if (mSupportedLanguages != null && which != 0
                                && which < mSupportedLanguages.size()
                                && mSupportedLanguages.get(which) != null) {
                            // Example: with the list [null, en_US, de_DE] and "en_US" stored,
                            // picking index 2 saves "de_DE". SpeakFeedback.reloadPreferences then
                            // applies it to speech.
                            ApplicationData.getPreferences()
                                    .setVUILanguage(mSupportedLanguages.get(which).toString());
                        }
                        mAdapter.updateVuiFields();
                        mAdapter.notifyDataSetChanged();
                        //-apply changes
                        ApplicationData.getSpeakFeedback().reloadPreferences();
                    }
                }
            }
        };
    }

    /**
     * This method will display a dialog to let the user choose the TTS engine which he wants to use to start text to
     * speech in the device.
     */

    private void showTtsEnginePackageChooser() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            // Engine labels and package names are built as parallel lists from the installed TTS
            // engines. When a label cannot be resolved, the package name is shown instead, so both
            // lists stay the same length and dialog index i names pkgNames[i].
            PackageManager pkgMan = ApplicationData.getAppContext().getPackageManager();
            List<ResolveInfo> resInfo = TtsUtils.getTtsPackages();
            List<String> appNames = new ArrayList<String>();
            List<String> pkgNames = new ArrayList<String>();
            for (ResolveInfo info : resInfo) {
                pkgNames.add(info.activityInfo.packageName);
                try {
                    ApplicationInfo appInfo = pkgMan.getApplicationInfo(info.activityInfo.packageName, 0);
                    appNames.add(pkgMan.getApplicationLabel(appInfo).toString());
                } catch (NameNotFoundException e) {
                    appNames.add(info.activityInfo.packageName);
                }
            }

            dialog.setCustomTitle(R.string.WM_SETTINGS_FEEDBACK_ENGINE);
            dialog.setOptionsArray(appNames.toArray(new String[appNames.size()]));
            String preferredPkg = ApplicationData.getPreferences().getVuiPreferredPackage();
            // The stored preferred engine is preselected if it is still installed. Otherwise -1
            // leaves nothing selected.
            if (pkgNames.contains(preferredPkg)) {
                dialog.setSelectedOption(pkgNames.indexOf(preferredPkg));
            } else {
                dialog.setSelectedOption(-1);
            }
            // The positive listener captures pkgNames, so it resolves the index against the same
            // engine order the dialog displays.
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getTTSEngPositiveListener(pkgNames));
            dialog.setCancelListener(getTTSEngNegativeListener());
            if (dialog.isAdded()) {
                getFragmentManager().beginTransaction().remove(dialog).commit();
            }
            dialog.show(getFragmentManager(), DIALOG_VUI_PREFERRED_ENGINE);
        }
    }

    /**
     * Mechanism for the TTS Engine Option Chooser listener
     * @param pkgNames TTS engine packages list
     * @return OnClickListener - TTS Engine Option Chooser
     */
    private DialogInterface.OnClickListener getTTSEngPositiveListener(final List<String> pkgNames) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only acts when a different engine is chosen. It stores the new package and
                // empties both language lists, since those belonged to the old engine. It then
                // reloads SpeakFeedback so the new engine is used.
                if (!pkgNames.get(which).equals(ApplicationData.getPreferences().getVuiPreferredPackage())) {
                    ApplicationData.getPreferences().setVuiPreferredPackage(pkgNames.get(which));

                    // clear languages
                    mSupportedLanguages.clear();
                    mSupportedLanguagesDisplayNames.clear();

                    ApplicationData.getSpeakFeedback().reloadPreferences();
                    mAdapter.updateVuiFields();
                    mAdapter.notifyDataSetChanged();
                }
            }

        };
    }

    /**
     * Cancel listener for the engine dialog: it only redraws the list and changes no preference.
     */
    private DialogInterface.OnClickListener getTTSEngNegativeListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != 0 || which != 1) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Shows Voice Time Trigger Chooser listener
     */
    private void showVuiTimeTriggerDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setOptionsArrayResId(R.array.voice_time_array);
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_PERIOD);
            // The stored time trigger is an index into voice_time_array, used directly as the
            // selected option.
            int selection = ApplicationData.getPreferences().getVUITimeTrigger();
            dialog.setSelectedOption(selection);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUITimeTriggerListener());
            dialog.show(getFragmentManager(), DIALOG_VUI_TIME_TRIGGER);
        }
    }

    /**
     * Mechanism for the Time Trigger OptionChooser listener
     * @return OnClickListener - Voice Activation OptionChooser
     */
    private DialogInterface.OnClickListener getVUITimeTriggerListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                // The chosen index is stored as the time trigger. If it is index 0 and the
                // distance trigger is 0.0, voice feedback is switched off. For example, time 0
                // with distance 0.0 sets the status false, while time 0 with a nonzero distance
                // leaves it as it was.
                ApplicationData.getPreferences().setVUITimeTrigger(which);
                if (which == 0
                    && prefs.getVUIDistanceTrigger() == 0.0f) {
                    prefs.setVUIStatus(false);
                }
                mAdapter.updateVuiFields();
                mAdapter.notifyDataSetChanged();
            }

        };
    }

    /**
     * Shows Voice Distance Trigger Chooser listener
     */
    private void showVuiDistanceTriggerDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            // The picker shows distance strings for the current unit. The preselected index is
            // derived from the stored distance by SettingsUtils.
            String[] values = SettingsUtils.getDistanceTriggerValues(getActivity());
            String unit = SettingsUtils.getDistanceUnit(true);

            NumberPickerDialogFragment dialog = new NumberPickerDialogFragment();
            dialog.setCustomTitle(R.string.WM_SETTINGS_VOICE_FEEDBACK_BY_DISTANCE_00);
            dialog.setValues(values);
            dialog.setUnit(unit);
            dialog.setSelectedIndex(SettingsUtils.getIndexFromDistanceValue());
            dialog.setNumberPickedListener(getVUIDistanceListener());

            dialog.show(getFragmentManager(), DIALOG_VUI_DISTANCE_TRIGGER);
        }
    }

    /**
     * Mechanism for the Distance Trigger OptionChooser listener
     * @return NumberPickedListener - Distance Trigger OptionChooser
     */
    private NumberPickedListener getVUIDistanceListener() {
        return new NumberPickedListener() {

            @Override
            public void onNumberPicked(int index) {
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                // The picked index is turned back into a float distance and stored. The switch-off
                // test uses index 0 rather than the float, alongside a time trigger of 0.
                float value = SettingsUtils.getDistanceValueFromIndex(index);
                ApplicationData.getPreferences().setVUIDistanceTrigger(value);
                if (prefs.getVUITimeTrigger() == 0
                        && index == 0) {
                    prefs.setVUIStatus(false);
                }
                mAdapter.updateVuiFields();
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Shows Ghost feedback Chooser listener
     */
    private void showVuiGhostFeedbackDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            // The stored ghost trigger is an index into the option strings from SettingsUtils and
            // is saved back the same way.
            String[] options = SettingsUtils.getVuiGhostValues();
            ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setCustomTitle(R.string.WM_SETTINGS_GHOST_FEEDBACK);
            dialog.setOptionsArray(options);
            int selection = ApplicationData.getPreferences().getVUIGhostTrigger();
            dialog.setSelectedOption(selection);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUIGhostListener());
            dialog.show(getFragmentManager(), DIALOG_VUI_GHOST_TRIGGER_CHOOSER);
        }
    }

    /**
     * Mechanism for the Ghost OptionChooser listener
     * @return OnClickListener - Voice Activation OptionChooser
     */
    private DialogInterface.OnClickListener getVUIGhostListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationData.getPreferences().setVUIGhostTrigger(which);
                mAdapter.updateVuiFields();
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Runs the task that loads the supported languages
     */
    private void runLoadSupportedLanguagesTask() {
        // Only a task in RUNNING state is cancelled. A PENDING or FINISHED one is simply replaced
        // by the new task below.
        if (mLoadLanguagesTask != null && mLoadLanguagesTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadLanguagesTask.cancel(true);
            mLoadLanguagesTask = null;
        }
        // mLanguages and mDisplayNames hold the results between doInBackground and onPostExecute.
        mLoadLanguagesTask = new AsyncTask<Void, Void, Void>() {
            private List<Locale> mLanguages;
            private List<String> mDisplayNames;

            @Override
            protected Void doInBackground(Void... params) {
                SpeakFeedback ttsHelper = ApplicationData.getSpeakFeedback();
                // The lists are built here on the background thread and handed to the fields only
                // in onPostExecute, so the UI thread never shares a list with this thread.
                List<Locale> languages = new ArrayList<Locale>();
                // Keeps locales whose feature set contains embedded synthesis or is empty, and
                // drops those with a null set. For example, {} is kept, {embedded, network} is
                // kept, and {network} alone is dropped.
                List<Locale> availableLocales = ttsHelper.getSupportedLanguages(Locale.getAvailableLocales());
                for (Locale locale : availableLocales) {
                    Set<String> features = ttsHelper.getFeatureForLanguage(locale);
                    if (features != null && (features.contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)
                            || features.isEmpty())) {
                        languages.add(locale);
                    }
                }
                // With no usable language on this engine, both training and ghost voice feedback
                // are switched off in preferences.
                if (languages.isEmpty()) {
                    ApplicationData.getPreferences().setVUIStatus(false);
                    ApplicationData.getPreferences().setVUIShadowStatus(false);
                }

                mLanguages = languages;
                // Display names are computed from the filtered list, so names and locales line up
                // index by index.
                mDisplayNames = ttsHelper.getLanguagesDisplayName(languages);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the UI thread, and only when the task was not cancelled.
                mSupportedLanguages = mLanguages;
                mSupportedLanguagesDisplayNames = mDisplayNames;

                // Checks the stored language against the engine's locales before the null
                // placeholder is added at index 0.
                validateSelectedLocale();

                mSupportedLanguages.add(0, null);
                mSupportedLanguagesDisplayNames.add(0, ApplicationData.getAppContext()
                        .getString(R.string.WM_SETTINGS_FEEDBACK_MORE_LANGUAGES));
                // A size above 1 means at least one real locale besides the placeholder. With
                // none, the engine and language rows stay disabled.
                if (mSupportedLanguages.size() > 1) {
                    enableEngineAndLanguageItems(true);
                }
                mAdapter.updateVuiFields();
                mAdapter.notifyDataSetChanged();
            }
        };
        // Runs on the thread pool so the load is not queued behind other AsyncTasks on the default
        // serial executor.
        mLoadLanguagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Check if the currently selected locale is still present in the list of the supported languages from this TTS
     * engine. If not, sets the default language (English US).
     */
    private void validateSelectedLocale() {
        // A stored locale missing from the engine's list is replaced with en_US if that is
        // supported, and with null otherwise. A null language makes both header switches refuse to
        // enable feedback and show the settings-problem toast instead.
        if (isAdded()) {
            Locale selectedLocale = SpeakFeedback.getLocaleFromString(ApplicationData.getPreferences().getVUILanguage());
            int selectedLocaleIndex = mSupportedLanguages.indexOf(selectedLocale);
            if (selectedLocaleIndex == -1) {
                selectedLocale = Locale.US;
                if (mSupportedLanguages.indexOf(selectedLocale) == -1) {
                    ApplicationData.getPreferences().setVUILanguage(null);
                } else {
                    ApplicationData.getPreferences().setVUILanguage(selectedLocale.toString());
                }
            }
        }
    }

    /**
     * After recreation, a dialog that is still showing needs listeners bound to this fragment
     * instance. The else chain stops at the first tag it finds, so at most one dialog gets
     * listeners re-attached.
     */
    private void restoreListeners() {
        if (!isAdded()) {
            return;
        }

        FragmentManager fragMan = getActivity().getFragmentManager();

        // info dialog
        ChoiceDialogFragment dialog = (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_VUI_INFO_CHOOSER);
        if (dialog != null) {
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUIInfoChooserListener(dialog));
        } else {
            // language dialog
            ChoiceDialogFragment languageDialog = (ChoiceDialogFragment) fragMan
                    .findFragmentByTag(DIALOG_VUI_LANGUAGE_CHOOSER);
            if (languageDialog != null) {
                languageDialog.setPositiveButton(R.string.WM_BUTTON_OK, VUILanguageListener());
            } else {
                // The engine package list is rebuilt from the currently installed engines, so the
                // re-attached engine listener maps dialog indexes against a fresh list.
                List<ResolveInfo> resInfo = TtsUtils.getTtsPackages();
                List<String> pkgNames = new ArrayList<String>();

                for (ResolveInfo info : resInfo) {
                    pkgNames.add(info.activityInfo.packageName);
                }

                // tts engine dialog
                ChoiceDialogFragment TTSEngDialog = (ChoiceDialogFragment) fragMan
                        .findFragmentByTag(DIALOG_VUI_PREFERRED_ENGINE);
                if (TTSEngDialog != null) {
                    TTSEngDialog.setPositiveButton(R.string.WM_BUTTON_OK, getTTSEngPositiveListener(pkgNames));
                    TTSEngDialog.setCancelListener(getTTSEngNegativeListener());
                } else {
                    // time trigger dialog
                    ChoiceDialogFragment timeTriggerDialog = (ChoiceDialogFragment) fragMan
                            .findFragmentByTag(DIALOG_VUI_TIME_TRIGGER);
                    if (timeTriggerDialog != null) {
                        timeTriggerDialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUITimeTriggerListener());
                    } else {
                        // distance trigger dialog
                        NumberPickerDialogFragment distancePickerDialog = (NumberPickerDialogFragment) fragMan
                                .findFragmentByTag(DIALOG_VUI_DISTANCE_TRIGGER);
                        if (distancePickerDialog != null) {
                            distancePickerDialog.setNumberPickedListener(getVUIDistanceListener());
                        } else {
                            // ghost trigger dialog
                            ChoiceDialogFragment ghostDialog = (ChoiceDialogFragment) fragMan
                                    .findFragmentByTag(DIALOG_VUI_GHOST_TRIGGER_CHOOSER);
                            if (ghostDialog != null) {
                                ghostDialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUIGhostListener());
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * OnCheckedListener configuration for voice feedback settings
     */
    private CompoundButton.OnCheckedChangeListener mVoiceSettingsListener = new CompoundButton.OnCheckedChangeListener() {

        // Training header switch. With no stored language, it forces the status off and shows a
        // toast. Otherwise, turning on from off, or turning off while on during a running
        // training, stops current speech first. It then stores the status, updates which rows are
        // enabled, and asks MainActivity to set the music stream.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferencesHelper prefs = ApplicationData.getPreferences();
            if (prefs.getVUILanguage() == null) {
                prefs.setVUIStatus(false);
                setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext()
                        .getString(R.string.WM_TOAST_SETTINGS_PROBLEM_FEEDBACK), sMessageErrorToast,true,
                    Toast.LENGTH_LONG));
            } else {
                if (!isChecked && prefs.getVUIStatus() && BaseTrainingService.isTrainingRunning()
                        || (isChecked && !prefs.getVUIStatus())) {
                    ApplicationData.getSpeakFeedback().cancelSpeaking();
                    // Enabling with no trigger would leave nothing to trigger speech. For example,
                    // time 0 and distance 0 become time index 1 and distance 0, so feedback has a
                    // time trigger.
                    if (prefs.getVUIDistanceTrigger() == 0
                            && prefs.getVUITimeTrigger() == 0) {
                        prefs.setVUITimeTrigger(1);
                        prefs.setVUIDistanceTrigger(0);
                    }
                }
                prefs.setVUIStatus(isChecked);
                updateActiveItemList();
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).setMusicStream();
            }
            mAdapter.updateVuiFields();
            mAdapter.notifyDataSetChanged();
        }

    };

    /**
     * OnCheckedListener configuration for ghost voice feedback settings
     */
    private CompoundButton.OnCheckedChangeListener mShadowSettingsListener = new CompoundButton.OnCheckedChangeListener() {

        // Ghost header switch, following the same rules as the training switch except that it sets
        // no default triggers and touches only the shadow status.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferencesHelper prefs = ApplicationData.getPreferences();
            if (prefs.getVUILanguage() == null) {
                prefs.setVUIShadowStatus(false);
                setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext()
                        .getString(R.string.WM_TOAST_SETTINGS_PROBLEM_FEEDBACK), sMessageErrorToast, true,
                        Toast.LENGTH_LONG));
            } else {

                if (!isChecked && prefs.getVUIShadowStatus() && BaseTrainingService.isTrainingRunning()
                        || (isChecked && !prefs.getVUIShadowStatus())) {
                    ApplicationData.getSpeakFeedback().cancelSpeaking();
                }

                prefs.setVUIShadowStatus(isChecked);
                updateActiveItemList();
            }
            mAdapter.updateVuiFields();
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Static setter for the shared error toast, called with the value UIUtils.showToast returns.
     */
    private static void setsMessageErrorToast(Toast sMessageErrorToast) {
        FeedbackSettingsFragment.sMessageErrorToast = sMessageErrorToast;
    }

    /**
     * Back navigation returns a new settings screen for MainActivity to show in place of this one.
     */
    @Override
    public Fragment onBackPressed() {
        return new SettingsFragment();
    }

    /**
     * Trigger and option rows follow the voice status and the ghost row follows the shadow status.
     * The engine and language rows are not touched here, since the load task decides when those
     * are enabled.
     */
    private void updateActiveItemList() {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        mAdapter.getItem(OPTION.OPTION.ordinal()).setEnabled(prefs.getVUIStatus());
        mAdapter.getItem(OPTION.TIME.ordinal()).setEnabled(prefs.getVUIStatus());
        mAdapter.getItem(OPTION.DISTANCE.ordinal()).setEnabled(prefs.getVUIStatus());
        mAdapter.getItem(OPTION.GHOST.ordinal()).setEnabled(prefs.getVUIShadowStatus());
    }
}
