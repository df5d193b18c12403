package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.backup.BackupHelper;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * Base dialog of the app: an optional title, a content area (by default the message, or the view
 * given to setContent, or a list given to setAdapter) and up to three buttons. The views are built
 * when the fragment is constructed, so every setter may be called before the dialog is shown, and
 * subclasses may change the views (mButtonPositive, mTitleCustom, mBackground) from their setters.
 * A button click reports to its listener and then dismisses the dialog.
 */
public class BasicDialogFragment extends DialogFragment {

    /**
     * Bundle key of the message id. ChoiceDialogFragment reads it back with the same key.
     */
    private static final String EXTRA_MESSAGE = "message";

    private static final String EXTRA_MESSAGE_TEXT = "basic_dialog_message_text";

    private static final String EXTRA_TITLE = "basic_dialog_title";

    private static final String EXTRA_TITLE_TEXT = "basic_dialog_title_text";

    private static final String EXTRA_BUTTON_TEXTS = "basic_dialog_button_texts";

    private static final String EXTRA_BUTTON_VISIBLE = "basic_dialog_button_visible";

    /**
     * Informs that a dialog has been detached from its activity, which happens whenever it goes
     * away: dismissed, cancelled, or with its activity.
     */
    public interface DetachListener {

        /**
         * @param dialogTitleId the title resource id of the dialog, 0 if its title is not a resource.
         */
        void onDialogDetach(int dialogTitleId);
    }

    /**
     * Root view of the dialog. Its padding frames title, content and buttons.
     */
    protected LinearLayout mBackground;

    protected TextView mTitleCustom;

    protected Button mButtonPositive;

    protected Button mButtonNegative;

    protected Button mButtonNeutral;

    protected int mPositiveButtonTextId;

    protected int mNegativeButtonTextId;

    protected int mNeutralButtonTextId;

    /**
     * Button listeners, read when a button is clicked, so a listener changed after its button was
     * set still gets the click. They receive DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or
     * BUTTON_NEUTRAL as which.
     */
    protected DialogInterface.OnClickListener mPositiveClickListener;

    protected DialogInterface.OnClickListener mNegativeClickListener;

    protected DialogInterface.OnClickListener mNeutralClickListener;

    /**
     * Receives the position of a row clicked in the list given to setAdapter.
     */
    protected DialogInterface.OnClickListener mItenClickListener;

    /**
     * Called from onCancel, when the dialog is cancelled by back or an outside touch.
     */
    protected DialogInterface.OnCancelListener mCancelListener;

    protected DetachListener mOnDetachListener;

    private Context mContext;

    private FrameLayout mContentLayout;

    private View mMessageScroll;

    private TextView mMessage;

    /**
     * The view shown in the content area; the message until setContent or setAdapter replaces it.
     */
    private View mContent;

    private int mTitleId;

    private int mMessageId;

    /**
     * Builds the dialog views with the application context. Used by the framework when it
     * recreates the fragment.
     */
    public BasicDialogFragment() {
        this(ApplicationData.getAppContext());
    }

    /**
     * Builds the dialog views with the given context.
     *
     * @param context context whose resources and theme the views use
     */
    public BasicDialogFragment(Context context) {
        mContext = context;
        mBackground = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.layout_basic_dialog_fragment, null);
        mTitleCustom = (TextView) mBackground.findViewById(R.id.basic_dialog_title);
        mContentLayout = (FrameLayout) mBackground.findViewById(R.id.basic_dialog_content);
        mMessageScroll = mBackground.findViewById(R.id.basic_dialog_message_scroll);
        mMessage = (TextView) mBackground.findViewById(R.id.basic_dialog_message);
        mButtonPositive = (Button) mBackground.findViewById(R.id.basic_dialog_button_positive);
        mButtonNegative = (Button) mBackground.findViewById(R.id.basic_dialog_button_negative);
        mButtonNeutral = (Button) mBackground.findViewById(R.id.basic_dialog_button_neutral);
        mContent = mMessageScroll;
    }

    /**
     * Whether a dialog can be shown under each of the given tags: true when no fragment is
     * registered under any of them, or only one that is being removed.
     *
     * @param fragmentManager the manager the dialog would be shown with
     * @param tags the tags to look for
     * @return true if none of the tags is in use
     */
    public static boolean canAddDialog(FragmentManager fragmentManager, String... tags) {
        for (String tag : tags) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null && !fragment.isRemoving()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dismisses the dialog registered under the tag, if there is one.
     *
     * @param tag the tag the dialog was shown with
     * @param fragmentManager the manager it was shown with
     */
    public static void dismissDialogByTag(String tag, FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    /**
     * Puts a value in the fragment arguments, creating them when there are none yet. Must be
     * called before the dialog is shown.
     */
    public void addArgument(String key, int value) {
        obtainArguments().putInt(key, value);
    }

    public void addArgument(String key, long value) {
        obtainArguments().putLong(key, value);
    }

    public void addArgument(String key, float value) {
        obtainArguments().putFloat(key, value);
    }

    public void addArgument(String key, String value) {
        obtainArguments().putString(key, value);
    }

    public void addArgument(String key, java.io.Serializable value) {
        obtainArguments().putSerializable(key, value);
    }

    private Bundle obtainArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    /**
     * Sets the title from a string resource.
     */
    public void setCustomTitle(int titleId) {
        mTitleId = titleId;
        showTitle(mContext.getString(titleId));
    }

    public void setCustomTitle(String title) {
        mTitleId = 0;
        showTitle(title);
    }

    /**
     * Sets the title from a string resource, with its first letter in upper case.
     */
    public void setCapTitle(int titleId) {
        String title = mContext.getString(titleId);
        if (title.length() > 0) {
            title = title.substring(0, 1).toUpperCase() + title.substring(1);
        }
        mTitleId = titleId;
        showTitle(title);
    }

    private void showTitle(CharSequence title) {
        mTitleCustom.setText(title);
        mTitleCustom.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the message, shown as the content unless setContent or setAdapter replaces it.
     */
    public void setCustomMessage(int messageId) {
        mMessageId = messageId;
        showMessage(mContext.getString(messageId));
    }

    public void setCustomMessage(String message) {
        mMessageId = 0;
        showMessage(message);
    }

    /**
     * Sets the message that asks to save a backup, naming where it goes: the first of the storage
     * names when the external storage is removable (SD card), the second otherwise, and the size
     * of the generated backup.
     *
     * @param storageNameIds string ids of the SD card name and of the internal memory name
     */
    public void setCustomMessageBackup(int[] storageNameIds) {
        setCustomMessageBackup(storageNameIds, BackupHelper.getBackupSize());
    }

    /**
     * As {@link #setCustomMessageBackup(int[])}, with the size of the backup given.
     *
     * @param backupSize size of the backup in bytes
     */
    public void setCustomMessageBackup(int[] storageNameIds, int backupSize) {
        Resources res = mContext.getResources();
        // Shown in kilobytes, or in megabytes above 1000 kB, with at most two decimals.
        float size = backupSize / 1000f;
        String unit = res.getString(R.string.WM_UNIT_SHORT_KILO_BYTE);
        if (size > 1000f) {
            size /= 1000f;
            unit = res.getString(R.string.WM_UNIT_SHORT_MEGA_BYTE);
        }
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        String storage = res.getString(Environment.isExternalStorageRemovable()
                ? storageNameIds[0] : storageNameIds[1]);
        setCustomMessage(MessageFormat.format(res.getString(R.string.WM_MSG_SAVE_BACKUP),
                storage, format.format(size) + " " + unit));
    }

    private void showMessage(CharSequence message) {
        mMessage.setText(message);
        mMessageScroll.setVisibility(View.VISIBLE);
    }

    /**
     * @return the message resource id, 0 when no message or a message not from a resource was
     *         set.
     */
    public int getCustomMessage() {
        return mMessageId;
    }

    /**
     * Shows the view in the content area, in place of the message or of a former content.
     */
    public void setContent(View content) {
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        mContentLayout.removeAllViews();
        mContentLayout.addView(content);
        mContent = content;
    }

    /**
     * @return the view in the content area.
     */
    public View getContent() {
        return mContent;
    }

    /**
     * Shows the adapter's rows as the content. A click on a row reports its position to the
     * listener and dismisses the dialog.
     */
    public void setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        mItenClickListener = listener;
        ListView list = new ListView(mContext);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mItenClickListener != null) {
                    mItenClickListener.onClick(getDialog(), position);
                }
                dismiss();
            }
        });
        setContent(list);
    }

    public void setOnItemClickListener(DialogInterface.OnClickListener listener) {
        mItenClickListener = listener;
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositiveButtonTextId = textId;
        mPositiveClickListener = listener;
        showButton(mButtonPositive, textId, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mNegativeButtonTextId = textId;
        mNegativeClickListener = listener;
        showButton(mButtonNegative, textId, DialogInterface.BUTTON_NEGATIVE);
    }

    public void setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        mNeutralButtonTextId = textId;
        mNeutralClickListener = listener;
        showButton(mButtonNeutral, textId, DialogInterface.BUTTON_NEUTRAL);
    }

    private void showButton(Button button, int textId, final int which) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener = mPositiveClickListener;
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    listener = mNegativeClickListener;
                } else {
                    listener = mNeutralClickListener;
                }
                if (listener != null) {
                    listener.onClick(getDialog(), which);
                }
                dismiss();
            }
        });
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    public void setOnDetachListener(DetachListener listener) {
        mOnDetachListener = listener;
    }

    /**
     * Removes the side paddings of the dialog, so the content spans its whole width. The title
     * gets them back through setPaddingTitle.
     */
    public void setResetPaddingLeftRight() {
        mBackground.setPadding(0, mBackground.getPaddingTop(), 0,
                mBackground.getPaddingBottom());
    }

    /**
     * Gives the title side paddings as wide as the dialog's top padding.
     */
    public void setPaddingTitle() {
        int padding = mBackground.getPaddingTop();
        mTitleCustom.setPadding(padding, mTitleCustom.getPaddingTop(), padding,
                mTitleCustom.getPaddingBottom());
    }

    /**
     * Removes all paddings of the dialog, so the content reaches its edges.
     */
    public void removePadding() {
        mBackground.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title, message and buttons come back after recreation; listeners must be set again by
        // the owner of the dialog.
        if (savedInstanceState != null) {
            int titleId = savedInstanceState.getInt(EXTRA_TITLE);
            CharSequence title = savedInstanceState.getCharSequence(EXTRA_TITLE_TEXT);
            if (title != null) {
                mTitleId = titleId;
                showTitle(title);
            }
            int messageId = savedInstanceState.getInt(EXTRA_MESSAGE);
            CharSequence message = savedInstanceState.getCharSequence(EXTRA_MESSAGE_TEXT);
            if (message != null) {
                mMessageId = messageId;
                showMessage(message);
            }
            int[] texts = savedInstanceState.getIntArray(EXTRA_BUTTON_TEXTS);
            boolean[] visible = savedInstanceState.getBooleanArray(EXTRA_BUTTON_VISIBLE);
            if (texts != null && visible != null) {
                mPositiveButtonTextId = texts[0];
                mNegativeButtonTextId = texts[1];
                mNeutralButtonTextId = texts[2];
                restoreButton(mButtonPositive, texts[0], visible[0],
                        DialogInterface.BUTTON_POSITIVE);
                restoreButton(mButtonNegative, texts[1], visible[1],
                        DialogInterface.BUTTON_NEGATIVE);
                restoreButton(mButtonNeutral, texts[2], visible[2],
                        DialogInterface.BUTTON_NEUTRAL);
            }
        }
    }

    private void restoreButton(Button button, int textId, boolean visible, int which) {
        if (textId != 0) {
            showButton(button, textId, which);
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mTitleCustom.getVisibility() == View.VISIBLE) {
            outState.putInt(EXTRA_TITLE, mTitleId);
            outState.putCharSequence(EXTRA_TITLE_TEXT, mTitleCustom.getText());
        }
        if (mMessageScroll.getVisibility() == View.VISIBLE) {
            outState.putInt(EXTRA_MESSAGE, mMessageId);
            outState.putCharSequence(EXTRA_MESSAGE_TEXT, mMessage.getText());
        }
        outState.putIntArray(EXTRA_BUTTON_TEXTS, new int[] {
                mPositiveButtonTextId, mNegativeButtonTextId, mNeutralButtonTextId
        });
        outState.putBooleanArray(EXTRA_BUTTON_VISIBLE, new boolean[] {
                mButtonPositive.getVisibility() == View.VISIBLE,
                mButtonNegative.getVisibility() == View.VISIBLE,
                mButtonNeutral.getVisibility() == View.VISIBLE
        });
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a dialog without a window title around the views set up so far. Subclasses set
     * title, content and buttons first and then call this.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same instance may be shown again after a dismiss; its views leave the old window.
        if (mBackground.getParent() instanceof ViewGroup) {
            ((ViewGroup) mBackground.getParent()).removeView(mBackground);
        }
        dialog.setContentView(mBackground);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mOnDetachListener != null) {
            mOnDetachListener.onDialogDetach(mTitleId);
        }
    }
}
