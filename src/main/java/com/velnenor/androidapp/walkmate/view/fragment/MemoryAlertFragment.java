/*
 * Shows a single-button notice that there is not enough space to start a training. Tapping the
 * button removes this fragment with a fragment transaction, but only while the fragment is
 * started. mIsActivityStopped tracks this between onStart and onStop.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

public class MemoryAlertFragment extends Fragment implements View.OnClickListener {

    /**
     * True between onStop and the next onStart, and used to ignore taps that would commit a
     * transaction after stop.
     */
    protected boolean mIsActivityStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, and the message and centred button are set up
        // directly on it.
        View view = inflater.inflate(R.layout.confirmation_training_dialog_stub, null);

            TextView text = (TextView) view.findViewById(R.id.single_message_text);
            text.setText(R.string.WM_TRAINING_NOT_ENOUGH_SPACE_TO_START);

            CircularButton circularButton = (CircularButton) view.findViewById(R.id.positive_button_centralized);
            circularButton.setVisibility(View.VISIBLE);
            circularButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        mIsActivityStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        mIsActivityStopped = true;
    }

    @Override
    public void onClick(View v) {
        // Only the centred positive button dismisses the notice, and never while the fragment is
        // stopped.
        if (v.getId() == R.id.positive_button_centralized && !mIsActivityStopped) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(MemoryAlertFragment.this).commit();
        }
    }
}
