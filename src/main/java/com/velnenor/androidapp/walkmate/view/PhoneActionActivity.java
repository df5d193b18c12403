/*
 * Tells the user to complete an action on the paired phone. The "phone.action.activity" extra
 * picks the title, description and theme, and any unrecognised or missing value falls back to the
 * surrender-training texts with the no-dismiss theme. The layout comes from a WatchViewStub, so
 * its views are looked up only after inflation. In the GPS-disabled case, tapping the button asks
 * the phone to enable location and closes the screen. In the other cases the button is swapped for
 * a progress bar. finish() turns the two flags into the result code.
 */
package com.velnenor.androidapp.walkmate.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;

/**
 * This activity is used to inform the user with a dialog to execute some action directly on
 * the paired phone.
 */
public class PhoneActionActivity extends Activity implements View.OnClickListener {

    private String mIntentStringExtra;
    private ProgressBar mProgress;
    private TextView mOpenOnPhoneText;
    /**
     * Starts true, so any close other than the GPS-button path reports 1002.
     */
    private boolean mDismissedByUser = true;
    private boolean mTrainingEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntentStringExtra = getIntent().getStringExtra("phone.action.activity");

        final String title;
        final String description;
        if ("save.training".equals(mIntentStringExtra)) {
            setTheme(R.style.AppTheme);
            title = getString(R.string.WM_SAVE_TRAINING_ON_PHONE_TITLE);
            description = getString(R.string.WM_COMPLETE_ACTION_ON_PHONE_DESCRIPTION);
        } else if ("phone.gps.disabled".equals(mIntentStringExtra)) {
            setTheme(R.style.AppTheme);
            title = getString(R.string.WM_DIALOG_LOCATION_TITLE);
            description = getString(R.string.WM_DIALOG_GPS_DISABLED_DESCRIPTION);
        } else {
            setTheme(R.style.ThemeScreenNoDismiss);
            title = getString(R.string.WM_SURRENDER_TRAINING_ON_PHONE_TITLE);
            description = getString(R.string.WM_COMPLETE_ACTION_ON_PHONE_DESCRIPTION);
        }
        // The window takes its theme when the content is set, so this follows setTheme.
        setContentView(R.layout.phone_action_stub);

        WatchViewStub stub = (WatchViewStub) findViewById(R.id.view_stub);
        // The stub inflates its round or square layout later, so the fields assigned here stay
        // null until then; onClick checks for that.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                TextView descriptionText = (TextView) findViewById(R.id.phone_action_title);
                descriptionText.setText(title);

                descriptionText = (TextView) findViewById(R.id.phone_action_description);
                descriptionText.setText(description);

                mOpenOnPhoneText = (TextView) findViewById(R.id.phone_action_button);
                mOpenOnPhoneText.setOnClickListener(PhoneActionActivity.this);

                mProgress = (ProgressBar) findViewById(R.id.phone_action_progress);
            }
        });
    }

    @Override
    public void finish() {
        // mTrainingEnded is checked first and wins over the dismiss flag. When both are false no
        // result is set here.
        if (mTrainingEnded) {
            setResult(1000);
        } else if (mDismissedByUser) {
            setResult(1002);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Action in progress.
        int id = v.getId();
        if (id == R.id.phone_action_button) {

            if ("phone.gps.disabled".equals(mIntentStringExtra)) {
                WearableSender.sendRequestMessageToPhone("/enable/location");
                // Clearing the flag means this close sets no 1002 result.
                mDismissedByUser = false;
                finish();
            }

            // After the GPS branch calls finish(), isFinishing() is true, so the progress bar only
            // replaces the button in the other cases.
            if (!isFinishing() && mOpenOnPhoneText != null && mProgress != null) {
                mOpenOnPhoneText.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            }
        }
    }
}
