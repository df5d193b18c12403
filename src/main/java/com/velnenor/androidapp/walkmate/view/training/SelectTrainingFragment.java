/*
 * Shows four cards that start a tracked (GPS) or indoor training, open the programs list, or open
 * the ghost flow, plus a menu for countdown, auto-pause, history and a help screen. The tracked
 * and indoor cards do not change screens themselves: they disable the cards, show a progress
 * layout and broadcast a start request. The move to the training screen comes from the
 * TRAINING_STARTED receiver inherited from TrainingFlowFragments. Menu dialogs store their choice
 * in shared preferences, and an auto-pause change is also broadcast. If a countdown is already
 * running when the fragment is created, it goes straight to the matching training screen.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.utils.PermissionUtils;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.help.EllisHelpFragment;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToAnimationFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingList;
import com.velnenor.androidapp.walkmate.view.traininghistory.BaseTrainingHistory;

/**
 * The SelectTrainingFragment displays a screen to choose the training type.
 */
public class SelectTrainingFragment extends TrainingFlowFragments implements OnBackPressedListener {

    private static final String DIALOG_START_TRAINING_COUNTDOWN = "dialog_start_training_countdown";

    private static final String DIALOG_TRAINING_AUTOPAUSE = "dialog_training_autopause";

    /**
     * All four menu items share this group, and the four distinct item ids below are matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_GROUP_ID = 80;

    private static final int COUNTDOWN_ID = 750;

    private static final int AUTOPAUSE_ID = 650;

    private static final int HISTORY_ID = 550;

    private static final int SMARTBAND_ID = 250;

    private ImageView mImgTracked;

    private ImageView mImgIndoor;

    private ImageView mImgProg;

    private ImageView mImgShadow;

    private RelativeLayout mLayoutProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With a countdown running, selection is skipped: GHOST opens the ghost training screen,
        // FREE and PROGRAMMED share TrainingFragment, and any other type stays here.
        if (CountDownTimeService.isCountDownServiceActive()) {
            switch (BaseTrainingService.getTrainingType()) {
                case GHOST:
                    ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), new GhostTrainingFragment(), false);
                    break;
                case FREE:
                case PROGRAMMED:
                    ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                            new TrainingFragment(), false);
                    break;
                default:
                    break;
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = null;
        if (container == null) {
            // Currently in a layout without a container, so no reason to create
            // our view.
        } else {
            rootView = inflater.inflate(R.layout.layout_select_training_fragment, container, false);

            mImgTracked = (ImageView) rootView.findViewById(R.id.card_img_tracked);
            mImgIndoor = (ImageView) rootView.findViewById(R.id.card_img_indoor);
            mImgProg = (ImageView) rootView.findViewById(R.id.card_img_prog);
            mImgShadow = (ImageView) rootView.findViewById(R.id.card_img_shadow);
            mLayoutProgress = (RelativeLayout) rootView.findViewById(R.id.rl_loading);

            //re-enable cards if need be
            mImgTracked.setClickable(true);
            mImgIndoor.setClickable(true);
            mImgProg.setClickable(true);
            mImgShadow.setClickable(true);

            mLayoutProgress.setVisibility(View.GONE);

            mImgTracked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the location permissions they are asked for, and
                    // onRequestPermissionsResult taps again once granted.
                    if (PermissionUtils.checkAndRequestRequiredPermissions(SelectTrainingFragment.this,
                            PermissionUtils.REQUEST_CODE_OUTDOOR_TRAINING) == false) {
                        return;
                    }
                    // Disabling the cards before the broadcast stops a second tap from sending
                    // another start request while the progress layout is up; onCreateView makes
                    // the cards clickable again on a new view.
                    disableCards();
                    mLayoutProgress.setVisibility(View.VISIBLE);
                    // true requests a GPS training; the indoor card sends false.
                    startTraining(true);
                }
            });

            mImgIndoor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disableCards();
                    mLayoutProgress.setVisibility(View.VISIBLE);
                    startTraining(false);
                }
            });

            mImgProg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any ProgramsListFragment found under the tag of its simple class name is
                    // removed before a new one is shown, and commitAllowingStateLoss lets this
                    // commit even after state has been saved.
                    Fragment mTempFrag = getActivity().getFragmentManager().findFragmentByTag(
                            ProgramsListFragment.class.getSimpleName());
                    if (mTempFrag != null) {
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.remove(mTempFrag);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    Fragment fragment = new ProgramsListFragment();

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).replaceFragment(getActivity()
                                .getFragmentManager(), fragment, true);
                    }
                }
            });

            mImgShadow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the ghost-flow fragment that the same three-way rule below would
                    // pick, and removes it before a fresh instance is shown.
                    Fragment fragment = ShadowFragment();
                    if (fragment != null) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.remove(fragment);
                        ft.commitAllowingStateLoss();
                    }

                    // A running training opens the ghost training screen; otherwise the ghost list
                    // opens if the how-to was already shown, or else the how-to animation.
                    if (BaseTrainingService.isTrainingRunning()) {
                        fragment = new GhostTrainingFragment();
                    } else if (ApplicationData.getPreferences().isGhostHowToShown()) {
                        fragment = new GhostTrainingList();
                    } else {
                        fragment = new HowToAnimationFragment();
                    }

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).replaceFragment(getActivity()
                                .getFragmentManager(), fragment, true);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_TRAINING);
        // Dialogs from the menu that the FragmentManager brings back after recreation are found by
        // tag here and get their listeners attached again.
        restoreListeners();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Every item has order 0, so the items appear in the order they are added.
        menu.add(MENU_GROUP_ID, COUNTDOWN_ID, 0,
                getString(R.string.WM_MENU_TRAINING_COUNTDOWN));
        menu.add(MENU_GROUP_ID, AUTOPAUSE_ID, 0,
                getString(R.string.WM_MENU_TRAINING_AUTO_PAUSE));
        menu.add(MENU_GROUP_ID, HISTORY_ID, 0,
                getString(R.string.WM_MENU_TRAINING_HISTORY));
        menu.add(MENU_GROUP_ID, SMARTBAND_ID, 0,
                getString(R.string.WM_MENU_SMARTBAND));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getActivity().getFragmentManager();
        switch (item.getItemId()) {
            case COUNTDOWN_ID: {
                // If the helper returns no dialog, nothing is shown, but the item still counts as
                // handled.
                ChoiceDialogFragment dialog = SettingsUtils.getCountDownDialog(getFragmentManager(), getCountDownListener());
                if (dialog != null) {
                    dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_COUNTDOWN);
                    dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_COUNTDOWN);
                    dialog.show(getFragmentManager(), DIALOG_START_TRAINING_COUNTDOWN);
                }
                return true;
            }
            case AUTOPAUSE_ID: {
                ChoiceDialogFragment dialogAutoPause = SettingsUtils.getAutoPauseDialog(getFragmentManager(), getAutoPauseListener());
                if (dialogAutoPause != null) {
                    dialogAutoPause.setCustomTitle(R.string.WM_DIALOG_TITLE_AUTO_PAUSE);
                    dialogAutoPause.setCustomMessage(R.string.WM_DIALOG_MESSAGE_AUTO_PAUSE);
                    dialogAutoPause.show(getFragmentManager(), DIALOG_TRAINING_AUTOPAUSE);
                }
                return true;
            }
            case HISTORY_ID:
                BaseTrainingHistory btHistory = new BaseTrainingHistory();
                Fragment fragment = btHistory;
                Bundle emailExtras = new Bundle();
                if (getActivity() instanceof MainActivity) {
                    // The value is this class's fully qualified name, passed to the history screen
                    // under control_back_press.
                    String backToOrigin = new SelectTrainingFragment().getClass()
                            .getName();
                    emailExtras.putString("control_back_press", backToOrigin);
                    fragment.setArguments(emailExtras);
                    ((MainActivity) getActivity()).replaceFragment(fm, fragment, true);
                }
                return true;
            case SMARTBAND_ID: {
                EllisHelpFragment ellisFragment = new EllisHelpFragment();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).replaceFragment(fm, ellisFragment, true);
                }
                return true;
            }
            default:
                // Returning false leaves unrecognised items to other handlers.
                return false;
        }
    }

    /**
     * Uses the same order of conditions as the ghost card's click handler, so it finds the
     * fragment that handler is about to replace.
     */
    private Fragment ShadowFragment() {
        Fragment fragment;
        if (BaseTrainingService.isTrainingRunning()) {
            fragment = getActivity().getFragmentManager().findFragmentByTag(
                    GhostTrainingFragment.class.getSimpleName());
        } else if (ApplicationData.getPreferences().isGhostHowToShown()) {
            fragment = getActivity().getFragmentManager().findFragmentByTag(
                    GhostTrainingList.class.getSimpleName());
        } else {
            fragment = getActivity().getFragmentManager().findFragmentByTag(
                    HowToAnimationFragment.class.getSimpleName());
        }
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the card references once their views are destroyed.
        mImgTracked = null;
        mImgIndoor = null;
        mImgProg = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Refused, the continue dialog can lead to the app's settings.
        if (requestCode == PermissionUtils.REQUEST_CODE_OUTDOOR_TRAINING && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // performClick runs the tracked card's handler again, which checks the permissions
                // once more and then starts the training.
                mImgTracked.performClick();
            } else {
                PermissionUtils.showContinueDialog(getActivity(),
                        PermissionUtils.getDefaultInteractionListener(this, requestCode), permissions);
            }
        }
    }

    private void startTraining(boolean withGps) {
        // Sent through the application context, with the GPS flag as its only extra.
        Intent startIntent = new Intent("com.velnenor.androidapp.walkmate.action.START_TRAINING");
        startIntent.putExtra("START_TRAINING_USING_GPS_EXTRA", withGps);
        ApplicationData.getAppContext().sendBroadcast(startIntent);
    }

    @Override
    public Fragment onBackPressed() {
        // Back from this screen always yields a new ClassicFragment.
        return new ClassicFragment();
    }

    private DialogInterface.OnClickListener getCountDownListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the chosen option and is stored as it is.
                ApplicationData.getPreferences().setTrainingStartCount(which);
            }
        };
    }

    private DialogInterface.OnClickListener getAutoPauseListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferencesHelper mPreferences = ApplicationData.getPreferences();
                mPreferences.setAutoPause(which);
                // send a message to update the trainingService
                Intent message = new Intent("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
                // The value is read back in milliseconds after the index is stored, so the
                // broadcast carries the converted value, not the index.
                message.putExtra("auto_pause", mPreferences.getAutoPauseInMillis());
                ApplicationData.getAppContext().sendBroadcast(message);
            }
        };
    }

    /**
     * Only one dialog is handled: the auto-pause dialog is looked up only when no countdown dialog
     * is found.
     */
    private void restoreListeners() {
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag(DIALOG_START_TRAINING_COUNTDOWN);
        if (f != null) {
            ChoiceDialogFragment df = (ChoiceDialogFragment) f;
            // A restored countdown dialog also needs its option values set again.
            df.setArrayValues(SettingsUtils.valuesWithUnit());
            df.setPositiveButton(R.string.WM_BUTTON_OK, getCountDownListener());
        } else {
            Fragment mTemp = fm.findFragmentByTag(DIALOG_TRAINING_AUTOPAUSE);
            if (mTemp != null) {
                ChoiceDialogFragment dialog = (ChoiceDialogFragment) mTemp;
                dialog.setPositiveButton(R.string.WM_BUTTON_OK, getAutoPauseListener());
            }
        }
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    private void disableCards() {
        // The null check covers calls made after onDestroyView has cleared the card references.
        if (!isRemoving()) {
            if (mImgTracked != null && mImgIndoor != null && mImgProg != null
                    && mImgShadow != null) {
                mImgTracked.setClickable(false);
                mImgIndoor.setClickable(false);
                mImgProg.setClickable(false);
                mImgShadow.setClickable(false);
            }
        }
    }
}
