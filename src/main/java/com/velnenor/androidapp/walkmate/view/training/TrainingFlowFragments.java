/*
 * Base for training-flow screens that switches the app to the live training screen when a
 * TRAINING_STARTED broadcast arrives. The receiver is registered on the activity in onCreate and
 * unregistered in onDestroy, so it listens for the whole life of the fragment, whether or not it
 * has a view. When the broadcast arrives, it checks that the activity is MainActivity and that the
 * training service is still active. It then shows GhostTrainingFragment for GHOST or
 * TrainingFragment for FREE and PROGRAMMED, unless this fragment already is that screen.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;

/**
 * The TrainingFlowFragments is an abstract class to build fragments of the training flow.<br>
 */
public abstract class TrainingFlowFragments extends Fragment implements OnBackPressedListener {
    /**
     * As an inner class, the receiver can use getActivity and check the type of the enclosing
     * fragment.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED")
                    && getActivity() instanceof MainActivity
                    && BaseTrainingService.isTrainingServiceActive()) {//this checks if it is still started
                switch (BaseTrainingService.getTrainingType()) {
                    case GHOST:
                        // The instanceof check stops the ghost screen from replacing itself when
                        // it receives the broadcast.
                        if (!(TrainingFlowFragments.this instanceof GhostTrainingFragment)) {
                            ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), new GhostTrainingFragment(), false);
                        }
                        break;
                    case FREE:
                    case PROGRAMMED:
                        if (!(TrainingFlowFragments.this instanceof TrainingFragment)) {
                            ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), new TrainingFragment(), false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void registerBroadcast() {
        getActivity().registerReceiver(mReceiver, new IntentFilter("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED"));
    }

    private void unregisterBroadcast() {
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that override onCreate must call super, or the receiver is never registered.
        registerBroadcast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this depends on onCreate having registered it.
        unregisterBroadcast();
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
