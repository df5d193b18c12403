/*
 * Lets the user build a new training program, or edit one passed in as an argument, as a named
 * list of sections, with running totals of distance, time and section count. Sections live in
 * mSections and are mirrored into the list adapter; the section editor and options dialogs change
 * them through listeners held by this fragment. Saving is started from an action-mode menu item or
 * from the back-press confirmation dialog, and a background task then inserts or replaces the
 * program. The list of programs is shown afterwards. onCreate must read the arguments and restored
 * state before onActivityCreated fills the adapter and reattaches listeners to dialogs that
 * survived recreation. The action-mode flags make the editor return to the program list only when
 * the user, not teardown, ended editing.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.FixedScrollListView;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.MultipleActionDialog;
import com.velnenor.androidapp.walkmate.view.dialog.SupportProgressDialog;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.training.ProgramsListFragment;
import com.velnenor.androidapp.walkmate.view.training.SectionListAdapter;
import com.velnenor.androidapp.walkmate.view.training.TrainingFlowListFragments;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Fragment responsible for editing the intervals.
 */

public class EditorFrament extends TrainingFlowListFragments implements OnBackPressedListener {
    /**
     * Tags under which each dialog is shown, so canAddDialog can block a second copy and
     * restoreListeners and onDestroyView can find them.
     */
    private static final String DIALOG_DELETE_SECTION = "delete_section";
    private static final String DIALOG_INTERVAL_EDITOR = "interval_editor";
    private static final String DIALOG_OPTIONS_MENU = "dialog_options_menu";
    private static final String DIALOG_SAVE_CHANGES = "save_changes";
    private static final String EXTRA_CLICK_POS = "long_lick_pos";
    private static final String EXTRA_EDITING_SECTION = "editing_section";
    /**
     * Key under which a caller passes the Program to edit as a Serializable argument; its presence
     * puts the fragment in editing mode.
     */
    public static final String EXTRA_PROGRAM = "program";

    private static final String EXTRA_PROGRAM_NAME = "name";
    private static final String EXTRA_SECTIONS = "ghostCount";
    /**
     * Compared against the index that the options dialog reports for the chosen entry of
     * R.array.interval_actions.
     */
    private static final int OPTION_DELETE = 1;

    private static final int OPTION_EDIT = 0;

    /**
     * Every dialog tag, so onDestroyView can dismiss all of them.
     */
    private static final String[] DIALOGS = { DIALOG_DELETE_SECTION, DIALOG_INTERVAL_EDITOR,
            DIALOG_OPTIONS_MENU, DIALOG_SAVE_CHANGES };

    private SectionListAdapter mListAdapter = null;

    /**
     * Working copy of the program's sections, kept in the same order as mListAdapter by the add,
     * set and remove paths; it is saved to instance state and handed to the Program on save.
     */
    private ArrayList<ProgramSection> mSections = new ArrayList<ProgramSection>();
    private ActionMode mActionMode;
    /**
     * Adapter position of the card whose options were opened; kept in saved state so an options
     * dialog that outlives rotation still resolves the same item.
     */
    private int mItemClickPos;
    private EditText mProgramNameField;
    private TextView mTotalGoals, mTotalTime, mTotalDistance;
    /**
     * Section picked through the options menu; the edit and delete paths both act on it, and
     * onSectionChanged finds its index through it.
     */
    private ProgramSection mEditingInterval = null;
    private Program mEditingProgram = null;
    private String mProgramName = "";
    private boolean mIsEditing = false;
    /**
     * Stops a second save task from starting while one is still running; cleared at the end of
     * onPostExecute.
     */
    private boolean mIsSaving = false;
    private FloatingActionButton mAddButton;
    /**
     * Flags that tell onDestroyActionMode whether to redirect. wasActionPerformed marks a user
     * action and wasDestroyed marks fragment teardown; they are set from several callbacks, hence
     * volatile.
     */
    private volatile boolean wasActionPerformed, wasDestroyed;
    private FixedScrollListView mListView;

    private Toast mToast;

    /**
     * Swaps in the program list only while this fragment is visible, attached and not being
     * removed, and only when hosted by MainActivity.
     */
    private synchronized void redirectList() {
        if (isVisible() && !isDetached() && !isRemoving()) {
            Fragment fragment = new ProgramsListFragment();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(),
                        fragment, false);
            }
        }
    }

    /**
     * The action mode acts as the editor's toolbar; save is the only item it handles.
     */
    private ActionMode.Callback mCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Set before saving so that, when onPostExecute finishes the action mode,
            // onDestroyActionMode does not take the early return.
            wasActionPerformed = true;
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.save:
                    saveProgram();
                    break;

                default:
                    result = false;
            }
            return result;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflating this menu supplies the R.id.save item that setActionMode later looks up in
            // the window to recolor.
            mode.getMenuInflater().inflate(R.menu.layout_menu_program_training, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            mActionMode = null;
            // If this action mode is destroyed because the fragment itself was destroyed
            // without any user action, we should not redirect.
            if (!wasActionPerformed && wasDestroyed) {
                return;
            }
            // Reached when the user ended the mode (both flags set, or the mode closed without
            // teardown), so the flags are cleared for the next mode. Teardown with no user action
            // takes the return above instead.
            wasActionPerformed = false;
            wasDestroyed = false;
            redirectList();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // In right-to-left languages the action-mode bar is mirrored by a horizontal scale of
            // -1; the bar may not be found, hence the null check.
            if (MarketHelper.isRightToLeftLanguage()) {
                ViewGroup actionMode = (ViewGroup)getActivity().findViewById(
                        R.id.action_mode_bar);
                if (actionMode != null) {
                    actionMode.setScaleX(-1);
                }
            }
            return true;
        }
    };

    /**
     * Receives results from SectionEditorDialog: an edited section replaces mEditingInterval, and
     * new sections are appended.
     */
    private SectionEditorDialog.OnSectionChangedListener mOnIntervalChangedListener = new SectionEditorDialog.OnSectionChangedListener() {

        @Override
        public void onSectionChanged(ProgramSection programSection) {
            if (!checkSection(programSection)) {
                return;
            }
            // The edited section is replaced at the same index in both the list and the adapter,
            // so the two stay aligned and the totals recomputed by updateList match.
            int index = mSections.indexOf(mEditingInterval);
            mSections.set(index, programSection);
            mListAdapter.set(index, programSection);
            updateList();

        }

        @Override
        public void onSectionCreated(ProgramSection programSection, int copies) {
            if (!checkSection(programSection)) {
                return;
            }
            // Each pass adds the current object and then clones it for the next pass, so every
            // entry is a distinct object; copies = 3 adds the original plus two clones, and the
            // final clone is dropped. With copies = 0 nothing is added, but the totals still
            // refresh.
            for (int i = 0; i < copies; i++) {
                mSections.add(programSection);
                mListAdapter.add(programSection);
                programSection = programSection.clone();
            }
            updateList();

        }

        // Rejects a section whose time and distance targets are both zero, showing a long toast
        // through the application context, so no activity is needed.
        public boolean checkSection(ProgramSection programSection) {
            boolean result = true;
            Context context = ApplicationData.getAppContext();
            if (programSection.getTargetTime() == 0 && programSection.getTargetDistance() == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.WM_TOAST_ERROR_INSERT_INTERVAL_00),
                        Toast.LENGTH_LONG)
                        .show();
                result = false;
            }
            return result;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the name, the section list, the picked section and the clicked position
        // come back from the bundle, replacing the empty list made at construction.
        if (savedInstanceState != null) {

            mProgramName = savedInstanceState.getString(EXTRA_PROGRAM_NAME);
            mSections = savedInstanceState.getParcelableArrayList(EXTRA_SECTIONS);
            mEditingInterval = (ProgramSection)savedInstanceState
                    .getSerializable(EXTRA_EDITING_SECTION);
            mIsEditing = mEditingProgram != null;
            mItemClickPos = savedInstanceState.getInt(EXTRA_CLICK_POS);
        }
        setHasOptionsMenu(true);
        // Arguments are read on every creation, so editing mode and mEditingProgram are set again
        // after a restore as well.
        if (getArguments() != null) {
            mEditingProgram = (Program)getArguments().getSerializable(EXTRA_PROGRAM);
            mIsEditing = true;
        }
        UIUtils.sendGoogleAnalyticsScreenData("Training Setup");

    }

    /**
     * Hides the keyboard, unlocks the drawer that onActivityCreated locked, and dismisses every
     * tagged dialog along with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getView() != null) {
            UIUtils.hideSoftKeyboard(getActivity(), getView().getWindowToken());
        }
        ((MainActivity)getActivity()).setDrawerUnlockMoode();
        FragmentManager fm = getFragmentManager();
        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fm);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        UIUtils.removeFragmentChild(this);
        // Lets the action mode callback know that the fragment itself was destroyed.
        wasDestroyed = true;

        // wasDestroyed is set before this finish so that the callback it triggers sees teardown
        // and does not redirect.
        if (mActionMode != null) {
            mActionMode.finish();

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView;

        Resources resources;

        int distanceColor;
        int dailyGoalColor;
        int timeColor;

        // Inflated with no parent; the views below are looked up only while the fragment is added,
        // otherwise the fields stay null.
        rootView = inflater.inflate(R.layout.layout_program_editor_fragment, null);

        if (isAdded()) {

            resources = getResources();

            ImageView goalsIcon, distanceIcon, timeIcon;
            goalsIcon = (ImageView)rootView.findViewById(R.id.goal_icon);
            distanceIcon = (ImageView)rootView.findViewById(R.id.distance_icon);
            timeIcon = (ImageView)rootView.findViewById(R.id.time_icon);

            mAddButton = (FloatingActionButton)rootView.findViewById(R.id.add_button);

            mTotalGoals = (TextView)rootView.findViewById(R.id.goal_number_value);
            mTotalDistance = (TextView)rootView.findViewById(R.id.distance_value);
            mTotalTime = (TextView)rootView.findViewById(R.id.time_value);
            mProgramNameField = (EditText)rootView.findViewById(R.id.program_name_editor);
            // Copies the trimmed name into mProgramName when the field loses focus; saving and
            // state saving still re-read the field directly.
            mProgramNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if (!hasFocus) {
                        mProgramName = mProgramNameField.getText().toString().trim();
                    }
                }

            });

            View.OnClickListener typeClickListener = new View
                    .OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A null section opens the editor in create mode, and its result arrives in
                    // onSectionCreated.
                    if (v == mAddButton) {
                        showIntervalEditorDialog(null);
                    }
                }

            };

            mAddButton.setOnClickListener(typeClickListener);

            distanceColor = resources.getColor(R.color.color_circle_distance);
            dailyGoalColor = resources.getColor(R.color.color_circle_daily_goal);
            timeColor = resources.getColor(R.color.color_circle_time);

            UIUtils.applyColorToBackground(distanceIcon, distanceColor);
            UIUtils.applyColorToBackground(goalsIcon, dailyGoalColor);
            UIUtils.applyColorToBackground(timeIcon, timeColor);

        }

        return rootView;
    }  

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).setDrawerLockMoode();

        if (isAdded()) {

            // Starting the action mode here also replaces mActionMode with the new mode.
            setActionMode();

            mListView = (FixedScrollListView)getListView();

            // The adapter is kept when only the view is recreated and the fragment instance
            // survives.
            if (mListAdapter == null) {

                mListAdapter = new SectionListAdapter(getActivity());
            }

            // Stores the position first, because the options dialog's click listener reads
            // mItemClickPos later to pick the section.
            mListAdapter.setOnOptionsMenuClickListener(new SectionListAdapter.OnOptionsClickInterface() {
                @Override
                public void onOptionsCardClick(int position) {
                    mItemClickPos = position;
                    showListOptionsMenu();
                }
            });

            mListView.setAdapter(mListAdapter);
            // Shows the restored name, or an empty one on first creation. In editing mode the
            // program's own name overwrites it below.
            mProgramNameField.setText(mProgramName);
            // In editing mode the name and sections are loaded from the program passed in, unless
            // they were restored from saved state.
            if (mIsEditing && savedInstanceState == null) {

                mProgramNameField.setText(mEditingProgram.getName());
                mSections.clear();
                mSections.addAll(mEditingProgram.getSections());
            }
            
            // The adapter is refilled from mSections, so both hold the same items in the same
            // order before the totals are computed.
            mListAdapter.clear();
            mListAdapter.addAll(mSections);

            updateList();
            // Dialogs recreated along with the activity are pointed back at this instance's
            // listeners.
            restoreListeners();

        }
    }

    /**
     * Refreshes the list rows and then recomputes the totals from mSections.
     */
    private void updateList() {
        mListAdapter.notifyDataSetChanged();
        updateTotalField();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The name is read from the field rather than relying on the focus listener, so text still
        // being typed is kept.
        mProgramName = mProgramNameField.getText().toString().trim();
        outState.putString(EXTRA_PROGRAM_NAME, mProgramName);
        outState.putParcelableArrayList(EXTRA_SECTIONS, mSections);
        outState.putSerializable(EXTRA_EDITING_SECTION, mEditingInterval);
        outState.putInt(EXTRA_CLICK_POS, mItemClickPos);
        super.onSaveInstanceState(outState);
    }

    /**
     * Ignored while a save is running or when canSave rejects the input. Otherwise it shows a
     * progress dialog, writes the program in the background, then returns to the program list with
     * a toast.
     */
    private void saveProgram() {

        if (mIsSaving) {
            return;
        }
        if (!canSave()) {
            return;
        }

        mIsSaving = true;
        new AsyncTask<Void, Void, Void>() {

            // Built on the UI thread with its name and selectable flag in onPreExecute; sections
            // are attached in doInBackground.
            final Program program = new Program();
            private SupportProgressDialog mSavingDialog;

            @Override
            protected void onPreExecute() {

                mSavingDialog = new SupportProgressDialog();
                mSavingDialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_SAVING_PROGRAM_00);
                mSavingDialog.show(getFragmentManager(), SupportProgressDialog.class
                        .getSimpleName());
                program.setName(mProgramName);
                program.setSelectable(true);

            }

            @Override
            protected Void doInBackground(Void... params) {

                // When editing, the new Program takes the edited program's id so
                // copyReplaceProgram targets it; otherwise it is inserted as a new program.
                if (mIsEditing) {

                    program.setId(mEditingProgram.getId());
                    program.setSections(mSections);
                    ProgramData.copyReplaceProgram(program);

                } else {

                    program.addSections(mSections);
                    ProgramData.insert(program);
                }

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {
                // After a recreation the dialog is detached with this fragment; the toasts below
                // need no activity.
                if (mSavingDialog.isAdded()) {
                    mSavingDialog.dismissAllowingStateLoss();
                }
                // Finishing the mode runs onDestroyActionMode. With wasActionPerformed set there,
                // that callback also calls redirectList.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                if (mIsEditing) {
                    showToast(Toast.makeText(ApplicationData.getAppContext(),
                            R.string.WM_TOAST_PROGRAM_UPDATED_00,
                            Toast.LENGTH_SHORT));
                } else {
                    showToast(Toast.makeText(ApplicationData.getAppContext(),
                            R.string.WM_TOAST_PROGRAM_CREATED_00,
                            Toast.LENGTH_SHORT));
                }

                // The list replacement runs only if the fragment is still attached; the toasts
                // above use the application context and show either way.
                if (isAdded() && !isDetached() && !isRemoving()) {
                    ((MainActivity)getActivity()).replaceFragment(getFragmentManager(),
                            new ProgramsListFragment(), false);
                }
                // Cleared last, so another save can start only after this one has fully finished.
                mIsSaving = false;

            };

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Cancels the previous toast before showing the new one, so messages replace each other
     * instead of queueing.
     */
    private void showToast(Toast toast) {
        if (mToast != null) {
            mToast.cancel();

        }
        mToast = toast;
        mToast.show();
    }

    /**
     * True only when the application context exists, the trimmed name is non-empty and at least
     * one section exists. Otherwise a toast gives the first failing reason. For example, a name of
     * "  " trims to "", so the missing-name toast shows and the field takes focus.
     */
    private boolean canSave() {
        boolean result = false;
        Context appContext = ApplicationData.getAppContext();
        if (appContext != null) {
            mProgramName = mProgramNameField.getText().toString().trim();
            if (mProgramName.equals("")) {
                showToast(Toast.makeText(appContext, appContext.getResources().getString(R.string.WM_TOAST_ERROR_INSERT_TRAINING_00),
                        Toast.LENGTH_LONG));
                mProgramNameField.requestFocus();
            } else if (mSections.size() == 0) {
                showToast(Toast.makeText(appContext, appContext.getString(
                        R.string.WM_TOAST_ERROR_INSERT_SECTION_00),
                        Toast.LENGTH_LONG));
            } else {
                result = true;
            }
        }
        return result;

    }

    /**
     * Returns null while the confirm-changes dialog decides, or a ProgramsListFragment when
     * nothing changed. wasActionPerformed is set so that finishing the mode also redirects.
     */
    @Override
    public Fragment onBackPressed() {
        wasActionPerformed = true;
        ProgramsListFragment fragment = null;
        if (checkChanges()) {
            showConfirmChangesDialog();

        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            fragment = new ProgramsListFragment();
        }
        return fragment;
    }

    /**
     * Returns true when anything differs from the starting point. When editing, that means a
     * different name, a different section count, or any position holding a different object
     * (compared by reference with !=). When creating, it means any name text or any section. For
     * example, an edited program whose sections were loaded unchanged holds the same references,
     * so it reports false and back leaves at once.
     */
    private boolean checkChanges() {

        // If no changes were made we should return the user to the programs
        // view directly.
        // Otherwise we Should advice the user what will happen if proceed.

        boolean result = true;
        // The name is read from the field, so text typed while the field still has focus is
        // seen here.
        String programName = mProgramNameField.getText().toString().trim();
        if (mIsEditing) {
            if (!programName.equals(mEditingProgram.getName()) ||
                    mSections.size() != mEditingProgram.getSections().size()) {
                return result;
            }
            for (int i = 0; i < mSections.size(); i++) {
                if (mSections.get(i) != mEditingProgram.getSections().get(i)) {
                    return result;
                }
            }

        } else {
            if (programName.length() != 0 || mSections.size() != 0) {

                return result;
            }
        }

        return false;

    }

    /**
     * Shown only if no delete dialog with this tag is already present.
     */
    private void showConfirmDeleteDialog() {

        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_DELETE_SECTION)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_TITLE_DIALOG_REMOVE_SECTION_00);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_DIALOG_DELETE_TRAINING_INTERVAL);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getConfirmDeleteListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, getCancelDeleteListener());
            dialog.show(getFragmentManager(), DIALOG_DELETE_SECTION);
        }
    }

    private DialogInterface.OnClickListener getConfirmDeleteListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the picked section from both the list and the adapter, then recomputes
                // the totals.
                mSections.remove(mEditingInterval);
                mListAdapter
                        .remove(mEditingInterval);
                updateTotalField();

            }
        };
    }

    private DialogInterface.OnClickListener getCancelDeleteListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }

        };

    }

    /**
     * A null section opens the editor in create mode; otherwise the section is passed under the
     * "section" argument for editing.
     */
    private void showIntervalEditorDialog(ProgramSection section) {

        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_INTERVAL_EDITOR)) {
            SectionEditorDialog dialog = new SectionEditorDialog();
            dialog.addArgument("section", section);
            dialog.setOnSectionChangedListener(mOnIntervalChangedListener);
            dialog.show(getFragmentManager(), DIALOG_INTERVAL_EDITOR);
        }
    }

    /**
     * Yes saves, No discards and leaves, and Cancel has no listener, so it only closes the dialog.
     */
    private void showConfirmChangesDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_SAVE_CHANGES)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_SAVE_CHANGES);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_ADVISE_BACK_PRESSED);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmChangesListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, getNegativeConfirmChangesListener());
            dialog.setNeutralButton(R.string.WM_BUTTON_CANCEL, null);

            dialog.show(getFragmentManager(), DIALOG_SAVE_CHANGES);
        }

    }

    private DialogInterface.OnClickListener getPositiveConfirmChangesListener() {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                wasActionPerformed = true;
                saveProgram();
            }
        };
    }

    private DialogInterface.OnClickListener getNegativeConfirmChangesListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empties the working sections and the name field before leaving without saving.
                mSections.clear();
                mProgramNameField.setText(null);
                wasActionPerformed = true;
                // wasActionPerformed is already set, so finishing the mode here lets
                // onDestroyActionMode call redirectList as well.
                if (mActionMode != null) {
                    mActionMode.finish();
                }

                if (isAdded() && !isDetached() && !isRemoving()) {
                    ((MainActivity)getActivity()).replaceFragment(getFragmentManager(),
                        new ProgramsListFragment(), false);
                }
            }

        };
    }

    /**
     * Offers edit or delete for the card at mItemClickPos.
     */
    private void showListOptionsMenu() {

        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_OPTIONS_MENU)) {
            MultipleActionDialog dialog = new MultipleActionDialog();
            dialog.setArrayResId(R.array.interval_actions);
            dialog.setListener(getOptionsMenuClickListener());
            dialog.show(getFragmentManager(), DIALOG_OPTIONS_MENU);
        }

    }

    private DialogInterface.OnClickListener getOptionsMenuClickListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resolved from the adapter on each click, so a dialog restored after rotation
                // acts on the same position.
                mEditingInterval = mListAdapter.getItem(mItemClickPos);

                switch (which) {

                    case OPTION_EDIT:
                        showIntervalEditorDialog(mEditingInterval);
                        break;
                    case OPTION_DELETE:
                        showConfirmDeleteDialog();
                        break;
                    default:
                        // Any index other than edit or delete is only logged.
                        Logger.LOGW(getClass().getName(), "Invalid Switch Option");
                }

            }

        };
    }

    /**
     * Points dialogs still shown after recreation at this instance's listeners. When a delete
     * confirmation is found, only it is rebound; otherwise the editor, save-changes and options
     * dialogs are each rebound if present.
     */
    private void restoreListeners() {

        FragmentManager dialogManager = getActivity().getFragmentManager();
        BasicDialogFragment notConfirmedDialog =
                (BasicDialogFragment)dialogManager
                        .findFragmentByTag(DIALOG_DELETE_SECTION);
        if (notConfirmedDialog != null) {
            notConfirmedDialog.setPositiveButton(R.string.WM_BUTTON_YES,
                    getConfirmDeleteListener());
            notConfirmedDialog.setNegativeButton(R.string.WM_BUTTON_NO, getCancelDeleteListener());

        } else {

            SectionEditorDialog sectionEditor =
                    (SectionEditorDialog)dialogManager
                            .findFragmentByTag(DIALOG_INTERVAL_EDITOR);
            if (sectionEditor != null) {
                sectionEditor.setOnSectionChangedListener(mOnIntervalChangedListener);
            }
            BasicDialogFragment saveChangesDialog =
                    (BasicDialogFragment)dialogManager
                            .findFragmentByTag(DIALOG_SAVE_CHANGES);
            if (saveChangesDialog != null) {
                saveChangesDialog.setPositiveButton(R.string.WM_BUTTON_YES,
                        getPositiveConfirmChangesListener());
                saveChangesDialog.setNegativeButton(R.string.WM_BUTTON_NO,
                        getNegativeConfirmChangesListener());
                saveChangesDialog.setNeutralButton(R.string.WM_BUTTON_CANCEL, null);
            }
            MultipleActionDialog multipleActionDialog =
                    (MultipleActionDialog)dialogManager
                            .findFragmentByTag(DIALOG_OPTIONS_MENU);
            if (multipleActionDialog != null) {
                multipleActionDialog.setListener(getOptionsMenuClickListener());
                Logger.LOGD("restoring dialog");
            }
        }

    }

    /**
     * Starts the support action mode through the host activity. It then colors the save item's
     * view, found in the window's decor view, white.
     */
    private void setActionMode() {

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        mActionMode = activity.startSupportActionMode(mCallback);

        Window window = ((MainActivity)getActivity()).getWindow();
        TextView saveText = (TextView)window.getDecorView().findViewById(R.id.save);
        saveText.setTextColor(getActivity().getResources().getColor(R.color.white));
    }

    /**
     * Sums every section's distance and time targets. For example, two sections of 1.5 and 2.0
     * distance and 600 and 900 time give 3.5 and 1500, which go to the formatters. The goal count
     * is the adapter's item count, formatted for the default locale.
     */
    private void updateTotalField() {
        float totalDistance = 0;
        long totalTime = 0;

        for (ProgramSection section : mSections) {
            totalDistance += section.getTargetDistance();
            totalTime += section.getTargetTime();

        }
        String distance = CalculateData.getFormattedDistance(totalDistance, false, false);
        String time = DateTimeUtils.getWalkingTimeStamp(totalTime);
        mTotalTime.setText(time);
        mTotalDistance.setText(distance);

        mTotalGoals.setText(NumberFormat.getInstance().format(mListAdapter.getCount()));

    }

}
