/*
 * A base list screen that, while started, listens for the training-started broadcast and swaps
 * itself for the matching live training screen. The receiver is registered in onStart and
 * unregistered in onStop, so broadcasts arriving while the fragment is stopped are not handled.
 * The switch only happens when the host is MainActivity, and the screen is chosen by the training
 * type that BaseTrainingService reports at that moment. On detach, the fragment is passed to
 * UIUtils.removeFragmentChild before the platform detach runs.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;

/**
 * This abstract class provides generic functions common for 
 * a ListFragment that will call TrainingFragment on start training
 */
public abstract class TrainingFlowListFragments extends ListFragment implements OnBackPressedListener {

    /**
     * Both FREE and PROGRAMMED training open TrainingFragment, and GHOST opens
     * GhostTrainingFragment. Any other type leaves the current screen in place.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED")) {
                // Only MainActivity exposes replaceFragment, so under any other host the broadcast
                // is ignored.
                if (getActivity() instanceof MainActivity) {
                    switch (BaseTrainingService.getTrainingType()) {
                        case FREE:
                        case PROGRAMMED:
                            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                                    new TrainingFragment(), false);
                            break;
                        case GHOST:
                            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                                    new GhostTrainingFragment(), false);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Register receiver should catch if a new training has started
     */
    private void registerBroadcast() {
        getActivity().registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED"));
    }

    /**
     * Unregister receiver
     */
    private void unregisterBroadcast() {
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregistration in onStop. The platform throws
        // IllegalArgumentException when unregistering a receiver that is not registered, so these
        // two calls must stay symmetric.
        registerBroadcast();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcast();
    }

    @Override
    public void onDetach() {
        // The cleanup runs before super.onDetach, while the fragment is still attached.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
