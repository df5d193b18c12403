package com.velnenor.androidapp.walkmate.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

/**
 * Asks the user, when a training is stopped on the watch, whether to save it ("save.training"),
 * discard it ("discard.training") or give up against the shadow ("surrender.training"), as told by
 * the extra "confirmation.training.dialog"; without the extra it asks to save. The positive button
 * answers 1000 (save), 1001 (discard) or 1003 (surrender) to TrainingActivity and
 * ShadowTrainingActivity; the negative button answers RESULT_CANCELED, on which they end the
 * unsaved training or resume it.
 */
public class ConfirmationTrainingDialog extends Activity implements View.OnClickListener {

    private static final int RESULT_SAVE_TRAINING = 1000;

    private static final int RESULT_DISCARD_TRAINING = 1001;

    private static final int RESULT_SURRENDER_TRAINING = 1003;

    /**
     * Result code answered by the positive button.
     */
    private int mPositiveResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_training_dialog);

        String dialogType = getIntent().getStringExtra("confirmation.training.dialog");

        int title;
        int message;
        if ("discard.training".equals(dialogType)) {
            title = R.string.WM_DIALOG_TITLE_DISCARD_TRAINING;
            message = R.string.watchui_discard_training_message;
            mPositiveResult = RESULT_DISCARD_TRAINING;
        } else if ("surrender.training".equals(dialogType)) {
            title = R.string.WM_DIALOG_TITLE_GHOST_SURRENDER;
            message = R.string.WM_DIALOG_MSG_GHOST_SURRENDER;
            mPositiveResult = RESULT_SURRENDER_TRAINING;
        } else {
            title = R.string.WM_DIALOG_TITLE_SAVE_TRAINING;
            message = R.string.WM_MSG_SAVE_TRAINING;
            mPositiveResult = RESULT_SAVE_TRAINING;
        }

        ((TextView) findViewById(R.id.confirmation_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.confirmation_dialog_message)).setText(message);

        CircularButton positiveButton = (CircularButton) findViewById(R.id.confirmation_dialog_positive_button);
        positiveButton.setColor(getResources().getColor(R.color.green_overlay_section_completed));
        positiveButton.setOnClickListener(this);

        CircularButton negativeButton = (CircularButton) findViewById(R.id.confirmation_dialog_negative_button);
        negativeButton.setColor(getResources().getColor(R.color.red_overlay_section_failed));
        negativeButton.setOnClickListener(this);

        // Until a button is pressed the answer is the negative one.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        // Like the phone's end of training dialogs, this one is not cancelable: a button must be
        // pressed.
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirmation_dialog_positive_button:
                setResult(mPositiveResult);
                break;
            default:
                setResult(RESULT_CANCELED);
                break;
        }
        finish();
    }
}
