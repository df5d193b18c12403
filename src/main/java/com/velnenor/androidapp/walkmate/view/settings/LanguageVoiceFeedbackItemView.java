package com.velnenor.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

/**
 * This is a single-choice setting whose description shows the currently selected option. The
 * choice is reported to a listener.
 */
public class LanguageVoiceFeedbackItemView extends SettingsItemView {

    /**
     * Interface of the a listener that will handle events of an
     * option on the Voice feedback pages being selected.
     * The interface receives and event with the the index of the option that was
     * selected and the parent view in order to be possible to update it.
     */
    public interface VUILanguageChangedListener {
        public void onOptionChanged(int index, LanguageVoiceFeedbackItemView parent);
        public void onOptionChangeCancelled();
    }

    private VUILanguageChangedListener mOnOptionChangedListener;
    /**
     * This stays null until setOptionsArray or the three-argument constructor supplies it. Until
     * then the description is left unchanged.
     */
    private String [] mOptions;
    private int mCurrentSelection = 0;

    public LanguageVoiceFeedbackItemView(Context context) {
        super(context);
        initialize();
    }

    public LanguageVoiceFeedbackItemView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initialize();
    }

    public LanguageVoiceFeedbackItemView(Context context, String title, String [] options) {
        super(context);
        // The array is cloned, so later changes to the caller's array do not reach this view.
        mOptions = options.clone();
        initialize();
    }

    private void initialize () {
        this.setOnClickListener(this);
        setItemDescription();
    }

    private void setItemDescription() {
        if (mOptions != null) {
            super.setItemDescription(mOptions[mCurrentSelection]);
        }
    }

    /**
     * This neither refreshes the description nor re-checks mCurrentSelection. Call setSelection
     * afterwards.
     */
    public void setOptionsArray (String [] options) {
        mOptions = options.clone();
    }

    public void setSelection (int selection) {
        // Indices past the end are clamped to the last option, so 5 with three options selects 2.
        // The options must be set and the selection must not be negative.
        mCurrentSelection = (selection >= mOptions.length)? mOptions.length - 1: selection;
        setItemDescription();
    }

    public void setSelection (int selection, boolean status){
        mCurrentSelection = (selection >= mOptions.length)? mOptions.length - 1: selection;
        setItemDescription();
        setEnabled(status);
    }

    /**
     * Method that creates the Single Option Dialog that the user will
     * interact to choose the desired option
     * @return the Dialog
     */
    public Dialog createDialog(int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);

        // The adapter field is assigned at construction, so it already exists when a dialog is
        // created.
        builder.setSingleChoiceItems(mListAdapter, mCurrentSelection, new DialogInterface.OnClickListener() {

            /**
             * Callback method that gets called when the user has clicked on of the options
             * of the Dialog
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection and description change even without a listener. The dialog is
                // dismissed here only when a listener exists.
                mCurrentSelection = which;
                setItemDescription(mOptions[mCurrentSelection]);
                // throw to the listener
                if (mOnOptionChangedListener != null) {
                    mOnOptionChangedListener.onOptionChanged(mCurrentSelection, LanguageVoiceFeedbackItemView.this);
                    dialog.dismiss();
                }
            }
        });

        // The same listener handles Cancel, cancel and dismiss. onOptionChangeCancelled therefore
        // also fires when the dialog is dismissed after a successful choice.
        CancelListener onCancelListener = new CancelListener() {

            @Override
            public void onCancel(Dialog dialog) {
                if (mOnOptionChangedListener != null) {
                    mOnOptionChangedListener.onOptionChangeCancelled();
                }
            }
        };

        builder.setNegativeButton(getContext().getString(R.string.WM_BUTTON_CANCEL),
                onCancelListener);
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(onCancelListener);
        dialog.setOnDismissListener(onCancelListener);
        return dialog;

    }

    private BaseAdapter mListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Reports no rows until options are set.
            int count = 0;
            try {
                count = mOptions.length;
            }
            catch (NullPointerException e) {
                // the options may not have been set yet
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return mOptions[position];
        }

        @Override
        public long getItemId(int position) {
            // Item ids come from the option text, so duplicate options share an id.
            return mOptions[position].hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MarketHelper.setAutoDirectionality(parent);
            // A recycled row is reused, and only its text is replaced.
            if (convertView == null) {
                convertView = View.inflate(getContext(), android.R.layout.select_dialog_singlechoice, null);

            }
            TextView text = (TextView)convertView.findViewById(android.R.id.text1);
            text.setText(mOptions[position]);

            return convertView;
        }
    };

    public void setOnOptionChangedListener(VUILanguageChangedListener listener) {
        mOnOptionChangedListener = listener;
    }
}
