/*
 * Shows the voice-feedback settings screen as a list of nine fixed rows, where each row click
 * opens a choice or number-picker dialog whose OK listener writes the pick to the shared
 * preferences and redraws the list. Two header switches turn training and ghost voice feedback on
 * or off, and they refuse to turn on while no feedback language is stored. Engine and language
 * rows stay disabled until a background task has loaded the languages the TTS engine supports.
 * That task starts on every resume and on every ready signal from the TTS state listener, which is
 * registered in onResume and removed in onPause.
 */
package com.velnenor.androidapp.walkmate.view.settings.feedback;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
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
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.NumberPickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionsListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FeedbackSettingsActivity extends AppCompatActivity {

    /**
     * Static, so the latest error toast outlives any one activity instance; every showToast call
     * gets the previous toast passed in, and the returned toast is stored back through
     * setsMessageErrorToast.
     */
    private static Toast sMessageErrorToast;

    /**
     * Dialog name used to identify an instance of {@link ChoiceDialogFragment} which allows the user to choose the
     * preferred VUI options.
     */
    private static final String DIALOG_VUI_OPTIONS_CHOOSER = "dialog_vui_options_chooser";

    /**
     * Dialog name used to identify an instance of {@link ChoiceDialogFragment} which allows the user to choose the
     * preferred VUI language among the supported languages reported by the {@link SpeakFeedback}.
     */
    private static final String DIALOG_VUI_LANGUAGE_CHOOSER = "dialog_vui_language_chooser";

    /**
     * Dialog name used to identify an instance of {@link ChoiceDialogFragment} which allows the user to choose the
     * preferred VUI engine package among the available TTS engines reported by {@link TtsUtils}.
     */
    private static final String DIALOG_VUI_PREFERRED_ENGINE = "dialog_vui_preferred_engine";

    /**
     * Dialog name used to identify an instance of {@link ChoiceDialogFragment} which allows to choose the time trigger
     * for the vui.
     */
    private static final String DIALOG_VUI_TIME_TRIGGER = "dialog_vui_time_trigger";

    /**
     * Dialog name used to identify an instance of {@link NumberPickerDialogFragment} to choose the distance trigger
     * for the vui.
     */
    private static final String DIALOG_VUI_DISTANCE_TRIGGER = "dialog_vui_distance_trigger";

    /**
     * Dialog name used to identify an instance of {@link ChoiceDialogFragment} to choose the ghost feedback trigger
     * for the vui.
     */
    private static final String DIALOG_VUI_GHOST_TRIGGER_CHOOSER = "dialog_vui_ghost_trigger_chooser";

    private ListView mListView;

    /**
     * Holds the nine rows built in onCreate. Other methods use hard-coded row indices (1 and 2, 4
     * to 6, and 8) that must match the OPTION order. It is set to null in onDetachedFromWindow,
     * which is why most dialog callbacks test it first.
     */
    private OptionsListAdapter mAdapter;

    /**
     * Only the latest language-loading task is kept here, so cancellations from the TTS listener,
     * from onDetachedFromWindow and from the next run all reach the same task.
     */
    private AsyncTask<Void, Void, Void> mLoadLanguagesTask;

    /**
     * Every dialog tag this screen uses. Each show method passes it to canAddDialog before
     * creating a dialog, and onDetachedFromWindow dismisses each tag in turn.
     */
    private String[] mDialogs = new String[]{
            DIALOG_VUI_DISTANCE_TRIGGER,
            DIALOG_VUI_GHOST_TRIGGER_CHOOSER,
            DIALOG_VUI_LANGUAGE_CHOOSER,
            DIALOG_VUI_OPTIONS_CHOOSER,
            DIALOG_VUI_PREFERRED_ENGINE,
            DIALOG_VUI_TIME_TRIGGER};

    /**
     * The supported languages reported by the {@link SpeakFeedback}.
     */
    private List<Locale> mSupportedLanguages;

    /**
     * The language display names associated with supported languages reported by the {@link SpeakFeedback}.
     */
    private List<String> mSupportedLanguagesDisplayNames;

    /**
     * The {@link TtsStateListener} used to pick state changes of the TTS engine.
     */
    private TtsStateListener mTtsStateListener = new TtsStateListener() {
        @Override
        public void onTtsStatusChanged(boolean ready) {
            // A ready engine may report a different language set, so the list is reloaded. A lost
            // engine cancels any load in progress and greys out the engine and language rows until
            // the next ready signal.
            if (ready) {
                runLoadSupportedLanguagesTask();
            } else {
                if (mLoadLanguagesTask != null) {
                    mLoadLanguagesTask.cancel(true);
                }
                enableEngineAndLanguageItems(false);
            }
        }
    };

    private Toolbar mToolbarContainer;

    /**
     * Row positions in list order. onItemClick turns a clicked position into a constant by
     * ordinal, so this order must match the items added in onCreate. For example, position 6 is
     * the seventh item, the distance row, and maps to DISTANCE.
     */
    private enum OPTION {
        HEADER_LANGUAGE,
        ENGINE,
        LANGUAGE,
        HEADER_TRAINING,
        OPTION,
        TIME,
        DISTANCE,
        HEADER_SHADOW,
        GHOST
    }

    /**
     * Stores the toast returned by UIUtils.showToast so that the next error message is given that
     * toast as its previous one.
     */
    private static void setsMessageErrorToast(Toast sMessageErrorToast) {
        FeedbackSettingsActivity.sMessageErrorToast = sMessageErrorToast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_feedback_settings);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);
        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        // Right-to-left languages use a second toolbar view from the same layout, and that toolbar
        // also gets a back icon before the action bar is set up on it.
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
            mToolbarContainer.setNavigationIcon(R.drawable.ic_back);
        }
        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_VOICE_FEEDBACK);

        // Adapter indices follow this order: 0 language header, 1 engine, 2 language, 3 training
        // header with the voice switch, 4 info options, 5 time trigger, 6 distance trigger, 7
        // ghost header with the ghost switch, 8 ghost trigger. Field initializers have already run
        // by the time onCreate is called, so both switch listeners are set.
        List<OptionItem> items = new LinkedList<>();
        items.add(new OptionItem(R.string.WM_SETTINGS_LANGUAGE, OptionItem.ViewType.HEADER_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_FEEDBACK_ENGINE, OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_VOICE_FEEDBACK_LANGUAGE, OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_HISTORY_DIALOG_TRAINING, OptionItem.ViewType.HEADER_ITEM,
                mVoiceSettingsListener));
        items.add(new OptionItem(R.string.WM_SETTINGS_VOICE_FEEDBACK_OPTIONS, OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_PERIOD, OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_VOICE_FEEDBACK_BY_DISTANCE_00, OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_HISTORY_DIALOG_GHOST, OptionItem.ViewType.HEADER_ITEM,
                mShadowSettingsListener));
        items.add(new OptionItem(R.string.WM_SETTINGS_GHOST_FEEDBACK, OptionItem.ViewType.LIST_ITEM));

        mAdapter = new OptionsListAdapter(this, items);
        // Must run after mAdapter is assigned, because it enables rows 4 to 6 and 8 from the
        // stored voice and ghost statuses.
        updateActiveItemList();

        mListView = (ListView) findViewById(R.id.feedback_settings_list);
        mListView.setAdapter(mAdapter);
        mListView.setItemsCanFocus(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Header positions 0, 3 and 7 map to header constants and fall through to default,
                // so clicking a header opens nothing.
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
                    default:
                        break;
                }
            }
        });

        // The language header is built without a switch listener, and it is kept disabled here.
        mAdapter.getItem(0).setEnabled(false);
        // Dialog fragments that the FragmentManager shows again after a recreation are found by
        // tag here, so their buttons call listeners that belong to this instance.
        restoreListeners();
        UIUtils.sendGoogleAnalyticsScreenData("Voice Feedback Seettings");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes row values from preferences, which may have changed while the screen was in
        // the background.
        mAdapter.updateOtherFields();
        mAdapter.notifyDataSetChanged();
        // Paired with the removal in onPause, so the listener only reacts while the screen is in
        // the foreground.
        ApplicationData.getSpeakFeedback().addListener(mTtsStateListener);
        // Rows 1 and 2 stay disabled until the loading task finishes and finds at least one real
        // language.
        enableEngineAndLanguageItems(false);
        runLoadSupportedLanguagesTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        ApplicationData.getSpeakFeedback().removeListener(mTtsStateListener);
        enableEngineAndLanguageItems(false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FragmentManager fragMan = getFragmentManager();
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }

        if (mLoadLanguagesTask != null) {
            mLoadLanguagesTask.cancel(true);
        }
        mSupportedLanguages = null;
        mSupportedLanguagesDisplayNames = null;
        mAdapter = null;
    }

    /**
     * Rows 1 and 2 are the engine and language rows; the list is redrawn so the new enabled state
     * shows at once.
     */
    private void enableEngineAndLanguageItems(boolean enable) {
        mAdapter.getItem(1).setEnabled(enable);
        mAdapter.getItem(2).setEnabled(enable);
        mAdapter.notifyDataSetChanged();
    }

    private CompoundButton.OnCheckedChangeListener mShadowSettingsListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                    if (prefs.getVUILanguage() == null) {
                        prefs.setVUIShadowStatus(false);
                        setsMessageErrorToast(UIUtils.showToast(
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_SETTINGS_PROBLEM_FEEDBACK),
                                sMessageErrorToast, true, Toast.LENGTH_LONG));
                    } else {
                        // Speech in progress is cut off when ghost feedback is switched off during a
                        // running training, and when it is switched on from off.
                        if ((!isChecked && (prefs.getVUIShadowStatus() && BaseTrainingService.isTrainingRunning()))
                                || (isChecked && !prefs.getVUIShadowStatus())) {
                            ApplicationData.getSpeakFeedback().cancelSpeaking();
                        }
                        prefs.setVUIShadowStatus(isChecked);
                        // Enables or disables the ghost trigger row (index 8) to match the status
                        // just saved.
                        updateActiveItemList();
                    }
                    mAdapter.updateVuiFields();
                    mAdapter.notifyDataSetChanged();
                }
            };

    private CompoundButton.OnCheckedChangeListener mVoiceSettingsListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                    if (prefs.getVUILanguage() == null) {
                        prefs.setVUIStatus(false);
                        setsMessageErrorToast(UIUtils.showToast(
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_SETTINGS_PROBLEM_FEEDBACK),
                                sMessageErrorToast, true, Toast.LENGTH_LONG));
                    } else {
                        // Speech in progress is cut off when voice feedback is switched off during
                        // a running training, and when it is switched on from off.
                        if ((!isChecked && (prefs.getVUIStatus() && BaseTrainingService.isTrainingRunning()))
                                || (isChecked && !prefs.getVUIStatus())) {
                            ApplicationData.getSpeakFeedback().cancelSpeaking();
                            // Zero in both triggers would leave feedback with nothing to fire it,
                            // so time index 1 is set. For example, with time 0 and distance 0,
                            // turning the switch on stores time 1 and distance 0.
                            if (prefs.getVUIDistanceTrigger() == 0 && prefs.getVUITimeTrigger() == 0) {
                                prefs.setVUITimeTrigger(1);
                                prefs.setVUIDistanceTrigger(0);
                            }
                        }
                        prefs.setVUIStatus(isChecked);
                        updateActiveItemList();
                    }
                    mAdapter.updateVuiFields();
                    mAdapter.notifyDataSetChanged();
                }
            };

    private void showVuiInfoChooserDialog() {
        // A multi-selection dialog preset with the stored boolean array, one flag per entry of
        // options_voice_feedback_array.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setOptionsArrayResId(R.array.options_voice_feedback_array);
            dialog.setCustomTitle(R.string.WM_SETTINGS_VOICE_FEEDBACK_OPTIONS);
            dialog.setSingleSelection(false);
            dialog.setSelectedOptions(ApplicationData.getPreferences().getVUIInformation());
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUIInfoChooserListener(dialog));
            dialog.show(getFragmentManager(), DIALOG_VUI_OPTIONS_CHOOSER);
        }
    }

    private DialogInterface.OnClickListener getVUIInfoChooserListener(final ChoiceDialogFragment dialog) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // At least one option must stay checked. For example, {false, false, false} only
                // shows the error toast and leaves the stored selection unchanged, while {true,
                // false, true} is saved as is.
                boolean[] choices = dialog.getSelectedOptions();
                boolean msg = false;
                for (Boolean optionChoice : choices) {
                    if (optionChoice) {
                        msg = true;
                    }
                }
                if (!msg) {
                    setsMessageErrorToast(UIUtils.showToast(
                            ApplicationData.getAppContext().getString(R.string.WM_TOAST_FEEDBACK_ENABLE_ERROR),
                            sMessageErrorToast, true, Toast.LENGTH_LONG));
                } else {
                    ApplicationData.getPreferences().setVUIInformation(choices);
                    if (mAdapter != null) {
                        mAdapter.updateVuiFields();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    private void showVuiLanguageDialog() {
        SpeakFeedback speakFeedback = ApplicationData.getSpeakFeedback();
        // Opens only when the TTS engine is ready or no SpeakFeedback exists, no other dialog of
        // this screen is showing, and the loading task has published both lists.
        if ((speakFeedback == null || speakFeedback.isTtsReady())
                && BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)
                && mSupportedLanguages != null
                && mSupportedLanguagesDisplayNames != null) {
            final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            // Entry i labels the locale at index i, so the position the user picks indexes
            // straight into mSupportedLanguages. Entry 0 is the "more languages" placeholder.
            String[] languageOptions = mSupportedLanguagesDisplayNames.toArray(
                    new String[mSupportedLanguages.size()]);
            dialog.setCustomTitle(R.string.WM_SETTINGS_VOICE_FEEDBACK_LANGUAGE);
            dialog.setOptionsArray(languageOptions);
            String language = ApplicationData.getPreferences().getVUILanguage();
            // Preselects the stored language and falls back to US English. If neither is in the
            // list, -1 is passed on and no entry is preselected.
            int selection = mSupportedLanguages.indexOf(SpeakFeedback.getLocaleFromString(language));
            if (selection == -1) {
                selection = mSupportedLanguages.indexOf(SpeakFeedback.getLocaleFromString(Locale.US.toString()));
            }
            dialog.setSelectedOption(selection);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, VUILanguageListener());
            dialog.show(getFragmentManager(), DIALOG_VUI_LANGUAGE_CHOOSER);
        }
    }

    private DialogInterface.OnClickListener VUILanguageListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 is the "more languages" placeholder. It opens the engine's TTS data
                // installer when an activity handles that intent, and otherwise a TTS engine's
                // store listing.
                if (which == 0) {
                    PackageManager pm = getPackageManager();
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    List<ResolveInfo> list = pm.queryIntentActivities(installIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    // queryIntentActivities with MATCH_DEFAULT_ONLY returns the activities that
                    // can take the install intent; a non-empty list means startActivity has a
                    // target.
                    if (list.size() > 0) {
                        startActivity(installIntent);
                    } else {
                        // The store app scheme is tried first. ActivityNotFoundException means no
                        // app handles it, so the same listing is opened as a web page instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.android.tts")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
                        }
                    }
                } else if (mSupportedLanguages == null || which == 0
                        || which >= mSupportedLanguages.size()
                        || mSupportedLanguages.get(which) == null
                        || !mSupportedLanguages.get(which)
                        .toString().equals(ApplicationData.getPreferences().getVUILanguage())) {
                    // Repeats the bounds and null checks so that only a real locale at a valid
                    // index is stored; the refresh and the reload below still run either way.
                    if (mSupportedLanguages != null && which != 0
                            && which < mSupportedLanguages.size()
                            && mSupportedLanguages.get(which) != null) {
                        ApplicationData.getPreferences().setVUILanguage(mSupportedLanguages.get(which)
                                .toString());
                    }
                    if (mAdapter != null) {
                        mAdapter.updateVuiFields();
                        mAdapter.notifyDataSetChanged();
                    }
                    // Makes SpeakFeedback re-read its settings so the new language takes effect.
                    ApplicationData.getSpeakFeedback().reloadPreferences();
                }
            }
        };
    }

    /**
     * Builds two parallel lists from the installed TTS packages: display labels for the dialog and
     * package names for the listener, both with the same index per engine.
     */
    private void showTtsEnginePackageChooser() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            PackageManager pkgMan = ApplicationData.getAppContext().getPackageManager();
            List<ResolveInfo> resInfo = TtsUtils.getTtsPackages();
            List<String> appNames = new ArrayList<>();
            final List<String> pkgNames = new ArrayList<>();

            for (ResolveInfo info : resInfo) {
                pkgNames.add(info.activityInfo.packageName);
                try {
                    // The label comes from the PackageManager. If the package cannot be found, its
                    // package name is shown instead, so both lists stay the same length.
                    ApplicationInfo appInfo = pkgMan.getApplicationInfo(info.activityInfo.packageName, 0);
                    appNames.add(pkgMan.getApplicationLabel(appInfo).toString());
                } catch (final PackageManager.NameNotFoundException e) {
                    appNames.add(info.activityInfo.packageName);
                }
            }
            dialog.setCustomTitle(R.string.WM_SETTINGS_FEEDBACK_ENGINE);
            dialog.setOptionsArray(appNames.toArray(new String[appNames.size()]));

            String preferredPkg = ApplicationData.getPreferences().getVuiPreferredPackage();
            // Preselects the stored engine package, or nothing (-1) when it is not among the
            // installed engines.
            if (pkgNames.contains(preferredPkg)) {
                dialog.setSelectedOption(pkgNames.indexOf(preferredPkg));
            } else {
                dialog.setSelectedOption(-1);
            }
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getTTSEngPositiveListener(pkgNames));
            // Cancelling only redraws the list; no preference changes.
            dialog.setCancelListener(getTTSEngNegativeListener());

            if (dialog.isAdded()) {
                getFragmentManager().beginTransaction().remove(dialog).commit();
            }
            dialog.show(getFragmentManager(), DIALOG_VUI_PREFERRED_ENGINE);
        }
    }

    private DialogInterface.OnClickListener getTTSEngPositiveListener(final List<String> pkgNames) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A pick equal to the stored package does nothing. A new pick is saved, and the
                // language lists are emptied so the old engine's languages are not offered. They
                // are filled again when runLoadSupportedLanguagesTask runs, from onResume or a
                // ready TTS signal.
                if (!pkgNames.get(which).equals(ApplicationData.getPreferences().getVuiPreferredPackage())) {
                    ApplicationData.getPreferences().setVuiPreferredPackage(pkgNames.get(which));
                    mSupportedLanguages.clear();
                    mSupportedLanguagesDisplayNames.clear();
                    // Makes SpeakFeedback re-read its settings so it switches to the newly chosen
                    // engine package.
                    ApplicationData.getSpeakFeedback().reloadPreferences();
                    mAdapter.updateVuiFields();
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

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

    private void showVuiTimeTriggerDialog() {
        // The stored time trigger is used directly as the index into voice_time_array, both here
        // and in the listener.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setOptionsArrayResId(R.array.voice_time_array);
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_PERIOD);
            int selection = ApplicationData.getPreferences().getVUITimeTrigger();
            dialog.setSelectedOption(selection);

            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUITimeTriggerListener());
            dialog.show(getFragmentManager(), DIALOG_VUI_TIME_TRIGGER);
        }
    }

    private DialogInterface.OnClickListener getVUITimeTriggerListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the picked index. If both triggers are now 0, voice feedback is switched
                // off. For example, picking index 0 while the distance trigger is 0 sets the
                // status to false, and the redraw greys rows 4 to 6.
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                ApplicationData.getPreferences().setVUITimeTrigger(which);
                if (which == 0 && prefs.getVUIDistanceTrigger() == 0) {
                    prefs.setVUIStatus(false);
                }
                if (mAdapter != null) {
                    mAdapter.updateVuiFields();
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    private void showVuiDistanceTriggerDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            // Distance values and the unit come from SettingsUtils. The preselected index is
            // mapped back from the stored distance.
            String[] values = SettingsUtils.getDistanceTriggerValues(this);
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

    private NumberPickerDialogFragment.NumberPickedListener getVUIDistanceListener() {
        return new NumberPickerDialogFragment.NumberPickedListener() {
            @Override
            public void onNumberPicked(int which) {
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                // The picker reports an index, which is turned into a distance before it is saved.
                // The off check below tests index 0, not the saved value.
                float value = SettingsUtils.getDistanceValueFromIndex(which);
                ApplicationData.getPreferences().setVUIDistanceTrigger(value);
                // As with the time trigger, zero time and the first distance entry leave no
                // trigger, so voice feedback is turned off.
                if (prefs.getVUITimeTrigger() == 0 && which == 0) {
                    prefs.setVUIStatus(false);
                }
                mAdapter.updateVuiFields();
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    private void showVuiGhostFeedbackDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            // The stored ghost trigger doubles as the index into these options; the listener saves
            // the picked position the same way.
            String[] options = SettingsUtils.getVuiGhostValues();
            final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setCustomTitle(R.string.WM_SETTINGS_GHOST_FEEDBACK);
            dialog.setOptionsArray(options);
            int selection = ApplicationData.getPreferences().getVUIGhostTrigger();
            dialog.setSelectedOption(selection);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUIGhostListener());
            dialog.show(getFragmentManager(), DIALOG_VUI_GHOST_TRIGGER_CHOOSER);
        }
    }

    private DialogInterface.OnClickListener getVUIGhostListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationData.getPreferences().setVUIGhostTrigger(which);
                if (mAdapter != null) {
                    mAdapter.updateVuiFields();
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    private void runLoadSupportedLanguagesTask() {
        // Clean up from previous task.
        if (mLoadLanguagesTask != null && mLoadLanguagesTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadLanguagesTask.cancel(true);
            mLoadLanguagesTask = null;
        }
        // Initialize a new task.
        mLoadLanguagesTask = new AsyncTask<Void, Void, Void>() {
            // Results are kept inside the task while it runs in the background. They reach the
            // activity fields only in onPostExecute, on the main thread.
            private List<Locale> mLoadedLanguages;
            private List<String> mLoadedDisplayNames;

            @Override
            protected Void doInBackground(Void... voids) {
                SpeakFeedback ttsHelper = ApplicationData.getSpeakFeedback();

                List<Locale> supportedLanguages = new ArrayList<>();

                // Starts from every locale the runtime knows and keeps those the engine reports as
                // supported.
                List<Locale> availableLocales = ttsHelper.getSupportedLanguages(Locale.getAvailableLocales());

                for (Locale locale : availableLocales) {
                    Set<String> features = ttsHelper.getFeatureForLanguage(locale);
                    // A locale is kept if the engine lists embedded synthesis among its features,
                    // or if the engine returns an empty (non-null) feature set. A null feature set
                    // drops the locale.
                    if ((locale != null && features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS))
                    || (features != null && features.isEmpty())) {
                        supportedLanguages.add(locale);
                    }
                }

                // With no usable language, voice and ghost feedback are both switched off in
                // preferences, before any switch can be turned back on.
                if (supportedLanguages.isEmpty()) {
                    ApplicationData.getPreferences().setVUIStatus(false);
                    ApplicationData.getPreferences().setVUIShadowStatus(false);
                }

                mLoadedDisplayNames = ttsHelper.getLanguagesDisplayName(supportedLanguages);
                mLoadedLanguages = supportedLanguages;

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                mSupportedLanguages = mLoadedLanguages;
                mSupportedLanguagesDisplayNames = mLoadedDisplayNames;

                // Runs before the placeholder is inserted, so only real locales are checked.
                validateSelectedLocale();

                if (mSupportedLanguages != null && mSupportedLanguagesDisplayNames != null) {
                    // Index 0 of both lists is a placeholder: a null locale paired with the "more
                    // languages" entry. The language dialog treats choice 0 as a request to
                    // install TTS data, and the check below needs size() > 1 to know that at least
                    // one real language exists.
                    mSupportedLanguages.add(0, null);
                    mSupportedLanguagesDisplayNames.add(0,
                            getString(R.string.WM_SETTINGS_FEEDBACK_MORE_LANGUAGES));
                }
                if (mSupportedLanguages != null && mSupportedLanguages.size() > 1) {
                    enableEngineAndLanguageItems(true);
                }
                if (mAdapter != null) {
                    mAdapter.updateVuiFields();
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        mLoadLanguagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * If the stored language is not supported, it is replaced by US English, or by null when US
     * English is missing too. For example, a stored locale that is absent from a list that holds
     * en_US becomes "en_US". A null language makes both switch listeners reject turning feedback
     * on.
     */
    private void validateSelectedLocale() {
        Locale selectedLocale = SpeakFeedback.getLocaleFromString(
                ApplicationData.getPreferences().getVUILanguage());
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

    /**
     * Restores the listeners of dialogs that are already shown.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getFragmentManager();
        // Tags are checked in a fixed order, and the search stops at the first dialog it finds.
        final ChoiceDialogFragment dialog =
                (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_VUI_OPTIONS_CHOOSER);
        if (dialog != null) {
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUIInfoChooserListener(dialog));
        } else {
            ChoiceDialogFragment languageDialog =
                    (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_VUI_LANGUAGE_CHOOSER);
            if (languageDialog != null) {
                languageDialog.setPositiveButton(R.string.WM_BUTTON_OK, VUILanguageListener());
            } else {
                // Package names are rebuilt from the TTS packages installed now, so a restored
                // engine dialog maps its positions to packages in this same order.
                List<ResolveInfo> resInfo = TtsUtils.getTtsPackages();
                final List<String> pkgNames = new ArrayList<>();
                for (ResolveInfo info : resInfo) {
                    pkgNames.add(info.activityInfo.packageName);
                }
                final ChoiceDialogFragment TTSEngDialog =
                        (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_VUI_PREFERRED_ENGINE);
                if (TTSEngDialog != null) {
                    TTSEngDialog.setPositiveButton(R.string.WM_BUTTON_OK, getTTSEngPositiveListener(pkgNames));
                    TTSEngDialog.setCancelListener(getTTSEngNegativeListener());
                } else {
                    ChoiceDialogFragment timeTriggerDialog =
                            (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_VUI_TIME_TRIGGER);
                    if (timeTriggerDialog != null) {
                        timeTriggerDialog.setPositiveButton(R.string.WM_BUTTON_OK, getVUITimeTriggerListener());
                    } else {
                        NumberPickerDialogFragment distancePickerDialog =
                                (NumberPickerDialogFragment) fragMan.findFragmentByTag(DIALOG_VUI_DISTANCE_TRIGGER);
                        if (distancePickerDialog != null) {
                            distancePickerDialog.setNumberPickedListener(getVUIDistanceListener());
                        } else {
                            ChoiceDialogFragment ghostDialog =
                                    (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_VUI_GHOST_TRIGGER_CHOOSER);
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
     * Rows 4 to 6 (options, time, distance) follow the voice status and row 8 (ghost trigger)
     * follows the ghost status. The headers and rows 1 and 2 are not touched, and callers redraw
     * the list themselves.
     */
    private void updateActiveItemList() {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        mAdapter.getItem(4).setEnabled(prefs.getVUIStatus());
        mAdapter.getItem(5).setEnabled(prefs.getVUIStatus());
        mAdapter.getItem(6).setEnabled(prefs.getVUIStatus());
        mAdapter.getItem(8).setEnabled(prefs.getVUIShadowStatus());
    }
}
