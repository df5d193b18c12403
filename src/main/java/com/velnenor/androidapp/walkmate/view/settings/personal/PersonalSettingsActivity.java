/*
 * Shows a three-row list of personal settings (gender, weight, height), where tapping a row opens
 * the matching picker dialog. Each dialog's listener writes the chosen value into the preferences
 * from ApplicationData, refreshes the adapter's fields and sends an analytics event. Dialogs are
 * shown through the fragment manager under string tags. restoreListeners looks those tags up in
 * onCreate so that a dialog the fragment manager still holds, for example after recreation, gets a
 * fresh listener bound to this activity instance.
 */
package com.velnenor.androidapp.walkmate.view.settings.personal;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.MapLocationHandler;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.AvatarChooserDialog;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.HeightPickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.NumberPickerDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.WeightPickerDialog;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionsListAdapter;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.LinkedList;
import java.util.List;

public class PersonalSettingsActivity extends AppCompatActivity {
    private static final String DIALOG_AVATAR_PICKER = "dialog_avatar_picker";
    private static final String DIALOG_STEP_LENGTH_PICKER = "dialog_stride_picker";
    private static final String DIALOG_HEIGHT_PICKER = "dialog_height_picker";
    private static final String DIALOG_WEIGHT_PICKER = "dialog_weight_picker";
    /**
     * Tags passed to BasicDialogFragment.canAddDialog before any picker is shown, so opening one
     * picker is checked against all of these tags, not only its own.
     */
    private String[] mDialogs = {
        DIALOG_AVATAR_PICKER, DIALOG_WEIGHT_PICKER, DIALOG_STEP_LENGTH_PICKER, DIALOG_HEIGHT_PICKER
    };

    /**
     * Constant order must match the order rows are added in onCreate, because the click handler
     * maps a list position straight to OPTION.values()[position].
     */
    private enum OPTION {
        GENDER, WEIGHT, HEIGHT
    }

    /**
     * Set in onCreate and cleared in onDetachedFromWindow; dialog callbacks check it for null
     * before refreshing.
     */
    private OptionsListAdapter mAdapter;

    private Toolbar mToolbarContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils
            .changeStatusBarColor(R.color.status_bar_default_color, PersonalSettingsActivity.this);
        setContentView(R.layout.layout_personal_settings);

        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);

        // Right-to-left languages use a separate toolbar view, replacing the one found above, and
        // need the back icon set explicitly.
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
            mToolbarContainer.setNavigationIcon(R.drawable.ic_back);
        }
        UIUtils.setUpActionBar(mToolbarContainer, PersonalSettingsActivity.this,
            R.string.WM_SETTINGS_PERSONAL_INFO);

        // Row order here defines positions 0, 1 and 2, which the click handler reads as GENDER,
        // WEIGHT and HEIGHT.
        List<OptionItem> items = new LinkedList<>();

        items.add(new OptionItem(R.string.WM_SETTINGS_GENDER, OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_WEIGHT, OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_HEIGHT, OptionItem.ViewType.LIST_ITEM));

        ListView lv = (ListView) findViewById(R.id.personal_settings_list);
        mAdapter = new OptionsListAdapter(PersonalSettingsActivity.this, items);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 gives OPTION.values()[1], which is WEIGHT and opens the weight
                // picker. A row added without a matching constant would index past the end of
                // values() and throw.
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
        });
        // Lets focusable views inside the rows take focus instead of the whole row.
        lv.setItemsCanFocus(true);

        // Runs after mAdapter is assigned, so a reattached listener can refresh the list as soon
        // as it fires.
        restoreListeners();

        UIUtils.sendGoogleAnalyticsScreenData("Personal Settings");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads fields so values changed elsewhere while paused show on return.
        mAdapter.updateOtherFields();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showAvatarChooserDialog() {
        // When canAddDialog returns false the tap is ignored and no dialog is created.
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
                // The clicked index is stored as the gender value as is; the analytics event then
                // reads it back from preferences.
                ApplicationData.getPreferences().setGender(which);
                // mAdapter is null once the activity is detached, so a late callback skips the
                // refresh but still saves the value.
                if (mAdapter != null) {
                    mAdapter.updateOtherFields();
                    mAdapter.notifyDataSetChanged();
                }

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
            public void onHeightSet(float heightInMeters) {
                // Marks preferences changed before storing the height; the gender listener does
                // not set this flag.
                ApplicationData.setPreferencesChanged(true);
                ApplicationData.getPreferences().setHeight(heightInMeters);
                if (mAdapter != null) {
                    // Height and weight refresh the measure fields, while gender refreshes the
                    // other fields.
                    mAdapter.updateMeasureFields();
                    mAdapter.notifyDataSetChanged();
                }

                // The cast drops the fraction, so a height of 1.78 m is reported as 1.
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
                // The picker reports an index, which SettingsUtils turns into the weight actually
                // stored.
                ApplicationData.getPreferences()
                    .setWeight(SettingsUtils.getWeightValueFromIndex(which));
                if (mAdapter != null) {
                    mAdapter.updateMeasureFields();
                    mAdapter.notifyDataSetChanged();
                }

                // As with height, the cast truncates, so a stored weight of 72.5 is sent as 72.
                UIUtils.sendGoogleAnalyticsEventData("Settings Usage", "Setup", "Weight",
                    (long) ApplicationData.getPreferences().getWeight());
            }
        };
    }

    /**
     * Checks the avatar, then the height, then the weight tag and stops at the first dialog found,
     * so at most one listener is reattached per call.
     */
    public void restoreListeners() {
        FragmentManager fragMan = getFragmentManager();
        // Null if removed and that is ok
        AvatarChooserDialog dialog =
            (AvatarChooserDialog) fragMan.findFragmentByTag(DIALOG_AVATAR_PICKER);
        if (dialog != null) {
            dialog.setListener(getAvatarDialogListener());
        } else {
            // Null if removed and that is ok
            HeightPickerDialogFragment heightPickerDialog =
                (HeightPickerDialogFragment) fragMan.findFragmentByTag(DIALOG_HEIGHT_PICKER);
            if (heightPickerDialog != null) {
                heightPickerDialog.setNumberPickedListener(getHeightListener());
            } else {
                // Null if removed and that is ok
                WeightPickerDialog weightPickerDialog =
                    (WeightPickerDialog) fragMan.findFragmentByTag(DIALOG_WEIGHT_PICKER);
                if (weightPickerDialog != null) {
                    weightPickerDialog.setListener(getWeightListener());
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only in debug mode, and only once the menu has items, is the mock-location title
        // refreshed.
        if (Logger.isDebugOn() && menu.size() > 0) {
            MenuItem item = menu.findItem(Constants.MENU_ITEM_DEBUG_ALLOW_MOCK);
            if (item != null) {
                // Title is recomputed each time the menu is prepared, so it tracks the current
                // mock-location state.
                menu.findItem(Constants.MENU_ITEM_DEBUG_ALLOW_MOCK).setTitle(MapLocationHandler.isMockLocationOn()
                    ? "Disable mock location" : "Enable mock location");
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Logger.isDebugOn()) {
            // The debug item is added only when Logger.isDebugOn() is true, which is why
            // onPrepareOptionsMenu must allow for it being absent.
            menu.add(Constants.MENU_GROUP_DEBUG, Constants.MENU_ITEM_DEBUG_ALLOW_MOCK, 0, MapLocationHandler.isMockLocationOn()
                ? "Disable mock location" : "Enable mock location");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the adapter here is what makes the null checks in the dialog listeners
        // necessary.
        mAdapter = null;
    }
}
