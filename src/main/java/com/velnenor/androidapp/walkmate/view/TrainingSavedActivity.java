/*
 * Shows a confirmation screen on the watch after a training is saved, with a message that depends
 * on whether a peer is connected and a single button that closes the screen. The layout is built
 * from two nested WatchViewStubs. The outer stub inflates first, and its callback sets the message
 * and wires the inner buttons stub. The inner stub's callback then reveals the button and binds
 * it.
 */
package com.velnenor.androidapp.walkmate.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * Activity showing that the current trainingdata is saved.
 */
public class TrainingSavedActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_training_dialog_stub);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.view_stub);
        // Views inside the stub exist only once this callback runs, so every lookup is deferred to
        // it.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                WatchViewStub buttons = (WatchViewStub) stub.findViewById(R.id.buttons);
                buttons.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                    @Override
                    public void onLayoutInflated(WatchViewStub stub) {
                        CircularButton positiveButton = (CircularButton) stub.findViewById(R.id.positive_button_centralized);
                        positiveButton.setVisibility(View.VISIBLE);
                        positiveButton.setOnClickListener(TrainingSavedActivity.this);
                    }
                });

                TextView centralizedPositiveButton = (TextView) stub.findViewById(R.id.single_message_text);

                // Picks the NOT_SYNC variant of the message when ApplicationData reports that no
                // peer is connected.
                if (ApplicationData.hasPeerConnected()) {
                    centralizedPositiveButton.setText(getString(R.string.WM_TRAINING_SAVED_ALERT));
                } else {
                    centralizedPositiveButton.setText(getString(R.string.WM_TRAINING_SAVED_NOT_SYNC_ALERT));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the centred positive button finishes the activity; other clicks are ignored.
        if (v.getId() == R.id.positive_button_centralized) {
            finish();
        }
    }
}
