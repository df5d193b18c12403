/*
 * Full-screen watch message saying location permission was not granted, with a positive and a
 * negative button. The positive button opens the system settings screen. Both buttons then finish
 * this activity, returning to whatever screen started it.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

public class PermissionNotGrantedActivity extends Activity implements View.OnClickListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.long_message_confirmation_dialog);
        TextView messageText = (TextView) findViewById(R.id.single_message_text);
        messageText.setText(R.string.WM_DIALOG_PERMISSION_LOCATION_NOT_GRANTED);


        // The buttons live in a nested WatchViewStub, so they can only be wired up after its own
        // inflation callback runs.
        final WatchViewStub buttonsStubView = (WatchViewStub) findViewById(R.id.buttons);
        buttonsStubView.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {

                CircularButton positiveButton = (CircularButton) watchViewStub.findViewById(R.id.positive_button);
                CircularButton negativeButton = (CircularButton) watchViewStub.findViewById(R.id.negative_button);

                makeVisibleAndSetListener(positiveButton, negativeButton);
            }
        });
    }

    /**
     * Makes every given view VISIBLE and routes its clicks to this activity. A null array is
     * skipped.
     */
    private void makeVisibleAndSetListener(View... views) {
        if (views != null) {
            for (View v : views) {
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the positive button has its own case. The negative button, and any other id, falls
        // straight through to finish.
        switch (v.getId()) {
            case R.id.positive_button:
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
                break;
        }
        // Runs after starting settings as well, so returning from settings does not show this
        // message again.
        finish();
    }
}
