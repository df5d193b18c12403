/*
 * Lets the user build a new training program or edit an existing one as an ordered list of
 * sections, with running totals of distance, time and section count. A program passed in the
 * arguments is loaded into the name field and the section list. Sections are added, edited and
 * deleted through tagged dialogs whose callbacks change both mSections and the list adapter and
 * then refresh the totals. A support action mode with a save item stays open while the editor is
 * shown; saving checks the input, writes the program on a background thread and then replaces this
 * screen with the program list. Closing the action mode, pressing back or answering the
 * save-changes dialog all lead back to that list, and the two volatile flags decide whether
 * closing the action mode should also navigate away.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
 * Fragment that handles the Program Editor screen.
 * <p/>
 * This fragment allows the user to create or edit a training Program.
 */
public class EditorFragment extends TrainingFlowListFragments implements OnBackPressedListener {

    /**
     * Fragment-manager tags for the four dialogs this screen can show; they are used to avoid
     * showing a duplicate, to dismiss the dialogs and to find them again after recreation.
     */
    private static final String DIALOG_DELETE_SECTION = "delete_section";
    private static final String DIALOG_INTERVAL_EDITOR = "interval_editor";
    private static final String DIALOG_SAVE_CHANGES = "save_changes";
    private static final String DIALOG_OPTIONS_MENU = "dialog_options_menu";

    /**
     * Every dialog tag, walked in onDestroyView so that no dialog of this screen stays open once
     * its view is gone.
     */
    private static final String[] DIALOGS = {
        DIALOG_DELETE_SECTION,
        DIALOG_INTERVAL_EDITOR,
        DIALOG_OPTIONS_MENU,
        DIALOG_SAVE_CHANGES
    };

    /**
     * Argument key for the Program to edit; when the fragment has no arguments it creates a new
     * program instead.
     */
    public static final String EXTRA_PROGRAM = "program";

    /**
     * Keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_PROGRAM_NAME = "name";
    private static final String EXTRA_SECTIONS = "ghostCount";
    private static final String EXTRA_EDITING_SECTION = "editing_section";
    private static final String EXTRA_CLICK_POS = "long_lick_pos";

    private SectionListAdapter mListAdapter = null;
    private TextView mTotalGoals;
    private TextView mTotalDistance;
    private TextView mTotalTime;
    private FixedScrollListView mListView;
    /**
     * Working copy of the program's sections. It is kept in step with mListAdapter and is the list
     * that gets saved and summed for the totals.
     */
    private ArrayList<ProgramSection> mSections = new ArrayList<>();
    /**
     * Section picked from the options menu; the edit and delete callbacks act on it.
     */
    private ProgramSection mEditingInterval = null;
    private Program mEditingProgram = null;
    private EditText mProgramNameField;
    /**
     * Last name read from the field. It is updated when the field loses focus, in canSave and in
     * onSaveInstanceState.
     */
    private String mProgramName = "";
    private FloatingActionButton mAddButton;
    /**
     * True when an existing program is being edited; saving then replaces that program instead of
     * inserting a new one.
     */
    private boolean mIsEditing = false;
    private ActionMode mActionMode;
    private int mItemClickPos;
    private Toast mToast;
    /**
     * Set while a save is running, so a second tap on save does not start another background
     * write.
     */
    private boolean mIsSaving = false;
    /**
     * Set when the user takes an explicit action (back, save, dialog answer); onDestroyActionMode
     * then navigates to the program list.
     */
    private volatile boolean wasActionPerformed;
    /**
     * Set in onDestroy before the action mode is finished, so that closing the mode during
     * teardown alone does not navigate.
     */
    private volatile boolean wasDestroyed;

    /**
     * Closes the current program editor screen and sets the program list as the new visible fragment.
     */
    private synchronized void redirectList() {
        // Navigates only while this fragment is still shown and attached to a MainActivity. This
        // keeps a late call from replacing fragments on a screen that is already leaving.
        final Activity activity = getActivity();
        if (isVisible() && !isDetached() && !isRemoving() && activity instanceof MainActivity) {
            ((MainActivity) activity)
                .replaceFragment(activity.getFragmentManager(), ProgramsListFragment.class, null,
                    false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the name, the sections, the selected section and the tapped position. The
        // program itself is not saved; it comes back from the arguments a few lines below.
        if (savedInstanceState != null) {
            mProgramName = savedInstanceState.getString(EXTRA_PROGRAM_NAME);
            mSections = savedInstanceState.getParcelableArrayList(EXTRA_SECTIONS);
            mEditingInterval = (ProgramSection) savedInstanceState
                .getSerializable(EXTRA_EDITING_SECTION);
            mIsEditing = mEditingProgram != null;
            mItemClickPos = savedInstanceState.getInt(EXTRA_CLICK_POS);
        }

        // Enable action bar items.
        setHasOptionsMenu(true);
        // With a program in the arguments and no saved state, onActivityCreated loads the
        // program's own name and sections.
        if (getArguments() != null) {
            // The program comes from the arguments each time the fragment is created, including
            // after recreation.
            mEditingProgram = (Program) getArguments().getSerializable(EXTRA_PROGRAM);
            mIsEditing = true;
        }
        UIUtils.sendGoogleAnalyticsScreenData("Training Setup");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard tied to the old view's window before the view goes away.
        if (getView() != null) {
            UIUtils.hideSoftKeyboard(getActivity(), getView().getWindowToken());
        }
        ((MainActivity) getActivity()).setDrawerUnlockMoode();

        // Dismisses every dialog of this screen by tag; the dialog callbacks point at this
        // fragment's views and lists.
        final FragmentManager fragMan = getFragmentManager();
        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UIUtils.removeFragmentChild(this);
        // Must be set before mActionMode.finish(), because onDestroyActionMode reads this flag to
        // decide whether to navigate.
        wasDestroyed = true;
        if (null != mActionMode) {
            mActionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceSate) {
        // Inflates without a parent. The header icons, the total fields and the name field are
        // bound only while the fragment is attached.
        final View rootView = inflater.inflate(R.layout.layout_program_editor_fragment, null);

        if (isAdded()) {

            Resources res = getResources();
            ImageView imageGoal = (ImageView) rootView.findViewById(R.id.goal_icon);
            ImageView imageDistance = (ImageView) rootView.findViewById(R.id.distance_icon);
            ImageView imageTime = (ImageView) rootView.findViewById(R.id.time_icon);
            // Add button on circle shape created programmaticly.
            mAddButton = (FloatingActionButton) rootView.findViewById(R.id.add_button);

            mTotalGoals = (TextView) rootView.findViewById(R.id.goal_number_value);
            mTotalDistance = (TextView) rootView.findViewById(R.id.distance_value);
            mTotalTime = (TextView) rootView.findViewById(R.id.time_value);
            mProgramNameField = (EditText) rootView.findViewById(R.id.program_name_editor);
            // The second argument is whether the view has focus. So the trimmed name is copied
            // into mProgramName only when the field loses focus.
            mProgramNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean saveOnFocusLoss) {
                    if (!saveOnFocusLoss) {
                        mProgramName = mProgramNameField.getText().toString().trim();
                    }
                }
            });

            // The add button opens the section editor with no section, which the dialog treats as
            // creating a new one.
            View.OnClickListener typeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v == mAddButton) {
                        showIntervalEditorDialog(null);
                    }
                }
            };

            // Set listeners.
            mAddButton.setOnClickListener(typeClickListener);

            // Add color to the header's icons.
            UIUtils.applyColorToBackground(imageDistance,
                res.getColor(R.color.color_circle_distance));
            // Tints each header icon's circle background with the color of its metric.
            UIUtils.applyColorToBackground(imageGoal,
                res.getColor(R.color.color_circle_daily_goal));
            UIUtils.applyColorToBackground(imageTime, res.getColor(R.color.color_circle_time));
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The drawer is locked here and unlocked again in onDestroyView.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setDrawerLockMoode();

        if (isAdded()) {
            // Starts the save action mode as soon as the editor is shown.
            setActionMode();
            mListView = (FixedScrollListView) this.getListView();
            // The adapter is created only once for this fragment instance and reused when the view
            // is recreated; it is refilled from mSections below.
            if (mListAdapter == null) {
                mListAdapter = new SectionListAdapter(getActivity());
            }
            // Tapping a card's options control records its position, so the options-menu listener
            // can later fetch that section from the adapter.
            mListAdapter.setOnOptionsMenuClickListener(new SectionListAdapter.OnOptionsClickInterface() {

                @Override
                public void onOptionsCardClick(int position) {
                    mItemClickPos = position;
                    showListOptionsMenu();
                }
            });
            mListView.setAdapter(mListAdapter);
            // Puts back the name from saved state, or an empty name for a new program.
            mProgramNameField.setText(mProgramName);

            // Editing mode overrides the name set just above, unless state was restored from a
            // saved instance.
            if (mIsEditing && savedInstanceState == null) {
                // When editing, load the program's name and sections.
                mProgramNameField.setText(mEditingProgram.getName());
                // Copies the program's sections into the working list, so edits do not change the
                // loaded program's own list.
                mSections.clear();
                mSections.addAll(mEditingProgram.getSections());
            }

            // Rebuilds the adapter from mSections, so the list and the backing data start out
            // identical.
            mListAdapter.clear();
            mListAdapter.addAll(mSections);
            updateList();
            // Runs after the adapter and the views exist, because the restored listeners change
            // mSections, mListAdapter and the name field.
            restoreListeners();
        }
    }

    /**
     * Syncronizes the list of phases as well as the parameters of the workout on display.
     */
    private void updateList() {
        // Refreshes the list rows and then recomputes the header totals from mSections.
        mListAdapter.notifyDataSetChanged();
        updateTotalField();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the field directly, because mProgramName changes only when focus leaves the field.
        mProgramName = mProgramNameField.getText().toString().trim();
        outState.putString(EXTRA_PROGRAM_NAME, mProgramName);
        outState.putParcelableArrayList(EXTRA_SECTIONS, mSections);
        outState.putSerializable(EXTRA_EDITING_SECTION, mEditingInterval);
        outState.putInt(EXTRA_CLICK_POS, mItemClickPos);
        super.onSaveInstanceState(outState);
    }

    /**
     * Saves the changes made in a current Program and closes the editor fragment.
     */
    private void saveProgram() {
        // canSave shows its own error toast when it returns false, so here the method just stops.
        if (mIsSaving || !canSave()) {
            return;
        }
        mIsSaving = true;
        // Runs on the thread pool executor so the write does not wait behind other AsyncTasks on
        // the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            final Program program = new Program();
            private SupportProgressDialog mSavingDialog;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread. The progress dialog is shown and the name
                // is copied before the background write starts.
                mSavingDialog = new SupportProgressDialog();
                mSavingDialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_SAVING_PROGRAM_00);
                mSavingDialog.show(getFragmentManager(), SupportProgressDialog.class.getSimpleName());
                program.setName(mProgramName);
                program.setSelectable(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // When editing, the new Program takes the existing id and replaces the stored
                // program with that id. Otherwise the sections are added to a new program and it
                // is inserted.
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

            @SuppressLint("ShowToast")
            @Override
            protected void onPostExecute(Void result) {
                // The activity may have finished during the write. In that case the dialog, the
                // toast and the navigation are all skipped.
                final Activity activity = EditorFragment.this.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    mSavingDialog.dismiss();
                    // Finishing the action mode calls onDestroyActionMode. wasActionPerformed is
                    // already set by the save action or the dialog, so that callback also calls
                    // redirectList.
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                    if (mIsEditing) {
                        // The toast uses the application context, so it is not tied to the
                        // activity that is being left.
                        showToast(Toast.makeText(activity.getApplicationContext(),
                            R.string.WM_TOAST_PROGRAM_UPDATED_00, Toast.LENGTH_SHORT));
                    } else {
                        showToast(Toast.makeText(activity.getApplicationContext(),
                            R.string.WM_TOAST_PROGRAM_CREATED_00, Toast.LENGTH_SHORT));
                    }
                    if (isAdded() && !isDetached() && !isRemoving()) {
                        ((MainActivity) activity)
                            .replaceFragment(getFragmentManager(), ProgramsListFragment.class, null,
                                false);
                    }
                }
                // Cleared in every case, including when the activity has gone, so a later save is
                // not blocked.
                mIsSaving = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Showing a toast message on the user's screen.
     *
     * @param toast The toast to be displayed
     */
    private void showToast(Toast toast) {
        // Cancels the previous toast first, so rapid messages replace each other instead of
        // queuing up.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = toast;
        mToast.show();
    }

    /**
     * Checks whether the user has properly inserted all the required parameters for the current
     * Program.
     *
     * @return true if the requirements are fulfilled, false otherwise.
     */
    private boolean canSave() {
        // Stays false when there is no application context. No toast is shown then, because the
        // toasts need that context.
        boolean allFilled = false;
        final Context appCtx = ApplicationData.getAppContext();
        if (appCtx != null) {
            mProgramName = mProgramNameField.getText().toString().trim();
            // Checked in order: an empty trimmed name is reported first and focuses the field; a
            // missing section is reported only once a name is present.
            if (mProgramName.equals("")) {
                showToast(
                    Toast
                        .makeText(
                            appCtx,
                            appCtx.getResources().getString(R.string.WM_TOAST_ERROR_INSERT_TRAINING_00),
                            Toast.LENGTH_LONG));
                mProgramNameField.requestFocus();
            } else if (mSections.size() == 0) {
                showToast(Toast.makeText(appCtx,
                    appCtx.getString(R.string.WM_TOAST_ERROR_INSERT_SECTION_00),
                    Toast.LENGTH_LONG));
            } else {
                allFilled = true;
            }
        }
        return allFilled;
    }

    @Override
    public Fragment onBackPressed() {
        Fragment fragment = null;
        // Marks an explicit action, so that finishing the action mode on this path takes the user
        // to the program list.
        wasActionPerformed = true;
        // With unsaved changes, the confirm dialog is shown and null is returned; its buttons
        // decide later whether to save or discard. Otherwise a fresh list fragment is returned.
        if (this.checkChanges()) {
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
     * Convenience method to check if there are any changes between the current list of sections and
     * those saved in the original program.
     *
     * @return true if the name or the sections differ from the original program, false otherwise.
     */
    private boolean checkChanges() {
        // Despite its name, this holds the name currently in the field, not the stored program
        // name.
        final String originalName = mProgramNameField.getText().toString().trim();

        // For an existing program, a change is a different name, a different section count, or any
        // position holding a different ProgramSection object. The sections are compared by
        // reference, so a section that was edited, and so replaced by another object, counts as a
        // change.
        if (mIsEditing) {
            if (originalName.equals(mEditingProgram.getName())
                && mSections.size() == mEditingProgram.getSections().size()) {
                for (int i = 0; i < mSections.size(); i++) {
                    if (mSections.get(i) != mEditingProgram.getSections().get(i)) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } else if (originalName.length() != 0 || mSections.size() != 0) {
            return true;
        }

        return false;
    }

    /**
     * Displays a confirmation dialog to delete the selected section from the current Program's list.
     */
    private void showConfirmDeleteDialog() {
        // canAddDialog is consulted so that a repeated tap does not stack a second dialog under
        // the same tag.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_DELETE_SECTION)) {
            final BasicDialogFragment dialog = new BasicDialogFragment();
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
            public void onClick(DialogInterface dialogInterface, int which) {
                // Removes the section chosen in the options menu from both the list and the
                // adapter. Only the totals are refreshed after this.
                mSections.remove(mEditingInterval);
                mListAdapter.remove(mEditingInterval);
                updateTotalField();
            }
        };
    }

    private DialogInterface.OnClickListener getCancelDeleteListener() {
        // Only dismisses the dialog when negative button is pressed
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        };
    }

    /**
     * Displays a dialog to either edit an existing section or add a new one.
     *
     * @param section The section to be edited, or null if a new one is to be created.
     */
    private void showIntervalEditorDialog(ProgramSection section) {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_INTERVAL_EDITOR)) {
            final SectionEditorDialog dialog = new SectionEditorDialog();
            // A null section means the editor creates new sections, reported through
            // onSectionCreated; a section means it edits, reported through onSectionChanged.
            dialog.addArgument("section", section);
            dialog.setOnSectionChangedListener(mOnIntervalChangedListener);
            dialog.show(getFragmentManager(), DIALOG_INTERVAL_EDITOR);
        }
    }

    /**
     * Shows a dialog asking to save the changes before going back to the list of programs fragment.
     */
    private void showConfirmChangesDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_SAVE_CHANGES)) {
            final BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_SAVE_CHANGES);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_ADVISE_BACK_PRESSED);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES,
                getPositiveConfirmChangesListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO,
                getNegativeConfirmChangesListener());
            // The neutral button has no listener, so Cancel only closes the dialog and the user
            // stays in the editor.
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
                // Discard: clears the sections and the name, marks an explicit action, closes the
                // action mode and then shows the program list without saving.
                mSections.clear();
                mProgramNameField.setText(null);

                wasActionPerformed = true;
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                if (isAdded() && !isDetached() && !isRemoving()) {
                    ((MainActivity) getActivity())
                        .replaceFragment(getFragmentManager(), ProgramsListFragment.class, null,
                            false);
                }
            }
        };
    }

    /**
     * Shows a dialog asking for the option menu interactions to delete or edit a section.
     */
    private void showListOptionsMenu() {
        // The options dialog lists the entries of the interval_actions array; the index the user
        // taps comes back as which.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_OPTIONS_MENU)) {
            final MultipleActionDialog dialog = new MultipleActionDialog();
            dialog.setArrayResId(R.array.interval_actions);
            dialog.setListener(getOptionsMenuClickListener());
            dialog.show(getFragmentManager(), DIALOG_OPTIONS_MENU);
        }
    }

    /**
     * Values compared with which in the options listener: index 0 edits the section, index 1
     * deletes it.
     */
    private static final int OPTION_EDIT = 0;
    private static final int OPTION_DELETE = 1;

    private DialogInterface.OnClickListener getOptionsMenuClickListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Getting the selected section to edit or delete.
                mEditingInterval = mListAdapter.getItem(mItemClickPos);

                // Depending on the option indicated by the user, show their dialog.
                switch (which) {
                    case OPTION_EDIT:
                        showIntervalEditorDialog(mEditingInterval);
                        break;
                    case OPTION_DELETE:
                        showConfirmDeleteDialog();
                        break;
                    default:
                        Logger.LOGW(getClass().getName(), "Invalid Switch Option");
                }
            }
        };

    }

    /**
     * Re-assigns previously removed listeners to opened dialogs.
     */
    private void restoreListeners() {
        // After recreation the fragment manager can bring back open dialogs whose listeners
        // belonged to the previous fragment instance, so fresh listeners bound to this instance
        // are set on them.
        FragmentManager fragMan = getActivity().getFragmentManager();
        BasicDialogFragment basicDialog = (BasicDialogFragment) fragMan
            .findFragmentByTag(DIALOG_DELETE_SECTION);

        // If the delete dialog is found, only it is rewired. The other three tags are looked up
        // only when it is absent.
        if (basicDialog != null) {
            basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getConfirmDeleteListener());
            basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, getCancelDeleteListener());
        } else {
            SectionEditorDialog sectionDialog = (SectionEditorDialog) fragMan
                .findFragmentByTag(DIALOG_INTERVAL_EDITOR);
            if (sectionDialog != null) {
                sectionDialog.setOnSectionChangedListener(mOnIntervalChangedListener);
            }

            basicDialog = (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_SAVE_CHANGES);
            if (basicDialog != null) {
                basicDialog.setPositiveButton(R.string.WM_BUTTON_YES,
                    getPositiveConfirmChangesListener());
                basicDialog.setNegativeButton(R.string.WM_BUTTON_NO,
                    getNegativeConfirmChangesListener());
                basicDialog.setNeutralButton(R.string.WM_BUTTON_CANCEL, null);
            }

            MultipleActionDialog multipleDialog = (MultipleActionDialog) fragMan
                .findFragmentByTag(DIALOG_OPTIONS_MENU);

            if (multipleDialog != null) {
                multipleDialog.setListener(getOptionsMenuClickListener());
                Logger.LOGD("restoring dialog");
            }
        }
    }

    private ActionMode.Callback mCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Sets wasActionPerformed for any item, and returns true only for the save item.
            boolean result = true;
            wasActionPerformed = true;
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
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.layout_menu_program_training, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first, so later code does not try to finish a mode that is already closed.
            mActionMode = null;

            // Navigates unless the mode closed because the fragment was destroyed with no explicit
            // action. Both flags are then reset, so one close does not affect the next one.
            if (wasActionPerformed || !wasDestroyed) {
                wasActionPerformed = false;
                wasDestroyed = false;
                redirectList();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Mirror the action mode bar for RTL languages.
            if (MarketHelper.isRightToLeftLanguage()) {
                // setScaleX(-1) flips the action mode bar horizontally when the language is
                // right-to-left.
                ViewGroup actionBar = (ViewGroup) getActivity()
                    .findViewById(R.id.action_mode_bar);
                if (actionBar != null) {
                    actionBar.setScaleX(-1);
                }
            }
            return true;
        }
    };

    /**
     * Listens for creation or update of a Program section. Will validate the section before
     * performing the requested action.
     */
    private SectionEditorDialog.OnSectionChangedListener mOnIntervalChangedListener =
        new SectionEditorDialog.OnSectionChangedListener() {

        @Override
        public void onSectionCreated(ProgramSection interval, int quantity) {
            // Creates quantity copies of the section. The first entry is the dialog's own object
            // and each later one is a fresh clone: for quantity 3 the list gets the original and
            // then two clones, and one more clone is made but never added. With quantity 0 nothing
            // is added, but the list is still refreshed.
            if (checkSection(interval)) {
                for (int i = 0; i < quantity; i++) {
                    mSections.add(interval);
                    mListAdapter.add(interval);
                    interval = interval.clone();
                }
                updateList();
            }
        }

        @Override
        public void onSectionChanged(ProgramSection interval) {
            if (checkSection(interval)) {
                // Finds where the section picked from the options menu sits in mSections, and puts
                // the edited section at the same position in both the list and the adapter.
                final int index = mSections.indexOf(mEditingInterval);
                mSections.set(index, interval);
                mListAdapter.set(index, interval);
                updateList();
            }
        }

        public boolean checkSection(ProgramSection interval) {
            boolean ok = true;
            final Context ctx = ApplicationData.getAppContext();
            // A section is rejected only when both its target time and its target distance are
            // zero; one nonzero target is enough to accept it.
            if (interval.getTargetTime() == 0
                && interval.getTargetDistance() == 0) {
                Toast.makeText(ctx, ctx.getResources()
                    .getString(R.string.WM_TOAST_ERROR_INSERT_INTERVAL_00),
                    Toast.LENGTH_LONG).show();
                ok = false;
            }
            return ok;
        }
    };

    private void setActionMode() {
        final Activity parentActivity = getActivity();
        // Requires the host to be an AppCompatActivity, because it uses the support action mode.
        mActionMode = ((AppCompatActivity) parentActivity)
            .startSupportActionMode(mCallback);
        // Finds the save item's view in the window decor after the mode has started, and sets its
        // text color to white.
        final TextView text = (TextView) parentActivity.getWindow()
            .getDecorView().findViewById(
                R.id.save);
        text.setTextColor(ContextCompat.getColor(parentActivity, R.color.white));
    }

    /**
     * Displays the approximate target distance and estimated time the current program will take to
     * cover the desired distance.
     */
    private void updateTotalField() {
        // Adds up the targets of every section. For example, sections with distances 1000 and 500
        // and times 600 and 300 give totals of 1500 and 900, which are then formatted for display.
        float totalDistance = 0;
        long totalTime = 0;
        for (ProgramSection section : mSections) {

            totalDistance += section.getTargetDistance();
            totalTime += section.getTargetTime();
        }
        String distanceInCurrentUnit = CalculateData.getFormattedDistance(totalDistance
            , false, false);
        String formatTimeStamp = DateTimeUtils.getWalkingTimeStamp(totalTime);
        mTotalTime.setText(formatTimeStamp);
        mTotalDistance.setText(distanceInCurrentUnit);
        // The count shown is the adapter's row count, formatted with the default locale's number
        // format.
        mTotalGoals.setText(NumberFormat.getInstance().format(mListAdapter.getCount()));
    }
}
