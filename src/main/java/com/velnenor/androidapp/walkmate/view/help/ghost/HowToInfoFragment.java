/*
 * Shows the second ghost training tutorial page and routes the user on: to a running training or
 * the training selection, to the ghost training list, or back to the animation page. While its
 * view exists it removes the toolbar margin, hides the action bar and locks the drawer, and
 * onDestroyView restores the action bar and drawer. All button listeners are wired in
 * onActivityCreated, after the layout exists. Both the list button and the previous button mark
 * the tutorial as shown in the preferences.
 */
package com.velnenor.androidapp.walkmate.view.help.ghost;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingList;

/**
 * HowTo fragment displays tutorial information for Ghost's training.
 */
public class HowToInfoFragment extends Fragment implements OnBackPressedListener {

    private Button mGotoShadowBtn;

    private Button mPreviousBtn;

    private Button mStartTraining;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sends the screen name each time the view is created, so returning to this page sends it
        // again.
        UIUtils.sendGoogleAnalyticsScreenData("Tutorial Information");

        UIUtils.removeMarginToolbar(getActivity());

        return inflater.inflate(R.layout.layout_ghost_how_to_fragment_info, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide(); // Hide ActionBar
        ((MainActivity)getActivity()).setDrawerLockMoode(); // Lock drawerLayout

        // The start button is found through the activity's view tree, while the other two buttons
        // are found within this fragment's own view.
        mStartTraining = (Button) getActivity().findViewById(R.id.btn_start_training);
        mStartTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment frag;

                // If there is a training running, go to that one
                if (BaseTrainingService.isTrainingRunning()) {
                    // Only a running ghost training maps to GhostTrainingFragment; any other
                    // running type opens the generic TrainingFragment.
                    switch(BaseTrainingService.getTrainingType()) {
                        case GHOST:
                            frag = new GhostTrainingFragment();
                            break;
                        default:
                            frag = new TrainingFragment();
                            break;
                    }
                }else { // Start a new training
                    // With no training running, the user is sent to pick one.
                    frag = new SelectTrainingFragment();
                }

                if (frag != null) {
                    getActivity().getFragmentManager().beginTransaction().remove(frag).commit();
                }

                // Navigation happens only when the host is a MainActivity; otherwise the click
                // changes no screen.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), frag, false);
                }
            }
        });

        View viewParent = getView();

        mGotoShadowBtn = (Button) viewParent.findViewById(R.id.button_goto_shadow);

        mGotoShadowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    // The tutorial is recorded as shown before leaving for the ghost training
                    // list.
                    ApplicationData.getPreferences().setGhostHowToShown(true);
                    ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), new GhostTrainingList(), false);
                }
            }
        });

        mPreviousBtn = (Button) viewParent.findViewById(R.id.button_previous);

        mPreviousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    // Going back to the animation page also records the tutorial as shown.
                    ApplicationData.getPreferences().setGhostHowToShown(true);
                    ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), new HowToAnimationFragment(), false);
                }
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Restores the action bar and drawer whenever this page's view goes away, however the user
        // leaves.
        super.onDestroyView();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show(); // Show ActionBar
        ((MainActivity)getActivity()).setDrawerUnlockMoode(); // Unlock drawerLayout
    }

    /**
     * Back returns to the animation page without touching the preferences or the toolbar margin.
     */
    @Override
    public Fragment onBackPressed() {
     // Swap fragment
        return new HowToAnimationFragment();
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
