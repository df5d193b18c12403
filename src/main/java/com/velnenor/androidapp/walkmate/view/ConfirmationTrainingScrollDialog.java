package com.velnenor.androidapp.walkmate.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

/**
 * Shows the result of a shadow training on the watch, in a scrolling view, as told by the extra
 * "confirmation.training.dialog": "save.training.win", "save.training.tie" or "save.training.lose"
 * show the user's distance, speed, time and difference to the shadow (extras "shadow.training.*")
 * and ask to save the training: the save button answers 1000 to ShadowTrainingActivity, the
 * discard button RESULT_CANCELED. "no.walked.training" only tells that no distance was walked and
 * closes with its single button. The extra "countdown_type" picks the indoor or outdoor
 * background.
 */
public class ConfirmationTrainingScrollDialog extends Activity implements View.OnClickListener {

    private static final int RESULT_SAVE_TRAINING = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_training_scroll_dialog);

        Intent intent = getIntent();
        String dialogType = intent.getStringExtra("confirmation.training.dialog");

        if ("shadow_outdoor_countdown".equals(intent.getStringExtra("countdown_type"))) {
            findViewById(R.id.confirmation_scroll_view).setBackgroundResource(R.drawable.bg_sh_outdoor);
        } else {
            findViewById(R.id.confirmation_scroll_view).setBackgroundResource(R.drawable.bg_sh_indoor);
        }

        TextView title = (TextView) findViewById(R.id.confirmation_scroll_title);
        TextView message = (TextView) findViewById(R.id.confirmation_scroll_message);
        CircularButton positiveButton = (CircularButton) findViewById(R.id.confirmation_scroll_positive_button);
        CircularButton negativeButton = (CircularButton) findViewById(R.id.confirmation_scroll_negative_button);

        if ("no.walked.training".equals(dialogType)) {
            title.setText(R.string.watchui_no_walked_training_title);
            message.setText(R.string.watchui_no_walked_training_message);
            findViewById(R.id.confirmation_scroll_results).setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        } else {
            if ("save.training.win".equals(dialogType)) {
                title.setText(R.string.WM_DIALOG_SHADOW_MESSAGE_WIN);
            } else if ("save.training.tie".equals(dialogType)) {
                title.setText(R.string.WM_DIALOG_SHADOW_MESSAGE_DRAW);
            } else {
                title.setText(R.string.WM_DIALOG_SHADOW_MESSAGE_LOSE);
            }
            message.setText(R.string.WM_MSG_SAVE_TRAINING);

            setResultText(R.id.confirmation_scroll_distance, intent.getStringExtra("shadow.training.distance"));
            setResultText(R.id.confirmation_scroll_speed, intent.getStringExtra("shadow.training.speed"));
            setResultText(R.id.confirmation_scroll_time, intent.getStringExtra("shadow.training.time"));
            setResultText(R.id.confirmation_scroll_difference, intent.getStringExtra("shadow.training.difference"));

            negativeButton.setColor(getResources().getColor(R.color.red_overlay_section_failed));
            negativeButton.setOnClickListener(this);
        }

        positiveButton.setColor(getResources().getColor(R.color.green_overlay_section_completed));
        positiveButton.setOnClickListener(this);

        // Until a button is pressed the answer is not to save.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        // Like the phone's shadow result dialog, this one is not cancelable: a button must be
        // pressed.
    }

    @Override
    public void onClick(View view) {
        String dialogType = getIntent().getStringExtra("confirmation.training.dialog");
        if (view.getId() == R.id.confirmation_scroll_positive_button
                && !"no.walked.training".equals(dialogType)) {
            setResult(RESULT_SAVE_TRAINING);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void setResultText(int viewId, String value) {
        ((TextView) findViewById(viewId)).setText(value != null ? value : "");
    }
}
