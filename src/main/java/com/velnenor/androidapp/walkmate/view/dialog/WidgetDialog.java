package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.MessageFormat;

/**
 * The dialog of the training widget. Its see-through activity (WidgetFadedActivity) exists only
 * to show it, so cancelling the dialog also closes the activity.
 */
public class WidgetDialog extends BasicDialogFragment {

    /**
     * Sets the title from a phrase resource whose placeholder {0} is left empty.
     *
     * @param phraseId string resource of the phrase
     */
    public void setCustomTitleString(int phraseId) {
        setCustomTitle(MessageFormat.format(
                ApplicationData.getAppContext().getString(phraseId), ""));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
