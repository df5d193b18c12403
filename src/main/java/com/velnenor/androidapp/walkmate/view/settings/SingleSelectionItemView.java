/*
 * Shows a settings row whose description is the chosen string from an options array, and builds a
 * single-choice dialog for changing it. Options are copied in through a constructor or
 * setOptionsArray. setSelection moves the index and refreshes the description, and createDialog
 * feeds the options through an inner adapter into an AlertDialog preselected at the current index.
 * A choice in the dialog updates the index and description and reports to the
 * OptionChangedListener, while cancelling, pressing the negative button or dismissing reports
 * onOptionChangeCancelled. Options must be set before setSelection is called, since it reads the
 * array length, and before a dialog row can be shown, since getView indexes the array.
 */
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

public class SingleSelectionItemView extends SettingsItemView {

    /**
     * Index into mOptions of the chosen option; it starts at the first entry and is what the
     * dialog preselects.
     */
    private int mCurrentSelection = 0;
    private OptionChangedListener mOnOptionChangedListener;

    private String[] mOptions;

    /**
     * Backs the dialog list and reads mOptions on every call, so setOptionsArray changes what a
     * dialog built afterwards shows.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {

        @Override
        public long getItemId(int position) {
            // The id comes from the option text's hash, so two equal strings share an id.
            return mOptions[position].hashCode();
        }

        @Override
        public Object getItem(int position) {
            return mOptions[position];
        }

        @Override
        public int getCount() {
            // Reports zero rows while no options are set, instead of failing.
            int count = 0;
            try {
                count = mOptions.length;
            } catch (NullPointerException e) {
                // there's nothing we can do here
            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MarketHelper.setAutoDirectionality(parent);
            // Reuses a recycled row when one is passed and otherwise inflates the platform
            // single-choice row, whose text1 view receives the option.
            if (convertView == null) {
                convertView = View.inflate(getContext(),
                        android.R.layout.select_dialog_singlechoice, null);
            }
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText(mOptions[position]);

            return convertView;
        }
    };

    public SingleSelectionItemView(Context context) {
        super(context);
        initialize();
    }

    public SingleSelectionItemView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SingleSelectionItemView(Context context,
            String title, String[] options) {
        super(context);
        // Copies the caller's array, so later changes to it don't alter this view's options.
        mOptions = options.clone();
        initialize();
    }

    private void initialize() {
        setOnClickListener(this);
        setItemDescription();
    }

    /**
     * Shows the selected option as the row description and does nothing while no options are set.
     */
    private void setItemDescription() {
        if (mOptions != null) {
            super.setItemDescription(mOptions[mCurrentSelection]);
        }
    }

    /**
     * Like the overload above, but also enables or disables the row, and only when options exist.
     */
    private void setItemDescription(boolean status) {
        if (mOptions != null) {
            super.setItemDescription(mOptions[mCurrentSelection]);
            setEnabled(status);
        }
    }

    public void setOptionsArray(String[] options) {
        mOptions = options.clone();
    }

    public void setSelection(int index) {
        // Clamps only from above: with three options an index of 5 becomes 2, while an index below
        // the range is stored as given.
        mCurrentSelection = index >= mOptions.length ? mOptions.length - 1 : index;
        setItemDescription();
    }

    public void setSelection(int index, boolean status) {
        mCurrentSelection = index >= mOptions.length ? mOptions.length - 1 : index;
        setItemDescription(status);
    }

    public Dialog createDialog(int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(title);

        // set listener with a dialog
        builder.setSingleChoiceItems(mListAdapter, mCurrentSelection, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, in the same order as mOptions.
                mCurrentSelection = which;
                setItemDescription(mOptions[mCurrentSelection]);

                // The change is reported and the dialog closed only when a listener is set;
                // without one the choice is stored and shown, but the dialog stays open.
                if (mOnOptionChangedListener != null) {
                    mOnOptionChangedListener.onOptionChanged(mCurrentSelection,
                            SingleSelectionItemView.this);
                    ((Dialog) dialog).setOnDismissListener(null);
                    dialog.dismiss();
                }
            }
        });

        // One object is registered for the negative button, for cancellation and for dismissal, so
        // leaving the dialog without a choice reaches it.
        CancelListener onCancelListener = new CancelListener() {

            @Override
            public void onCancel(Dialog dialog) {
                if (mOnOptionChangedListener != null) {
                    mOnOptionChangedListener.onOptionChangeCancelled();
                }
            }
        };

        builder.setNegativeButton(getContext().getString(R.string.WM_BUTTON_CANCEL), onCancelListener);

        // create the dialog and bind the on cancel listener to it
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(onCancelListener);
        dialog.setOnDismissListener(onCancelListener);

        return dialog;
    }

    public void setOnOptionChangedListener(
            OptionChangedListener onOptionChangedListener) {
        mOnOptionChangedListener = onOptionChangedListener;
    }

    /**
     * Callback for the row's owner: onOptionChanged passes the new index and this view, and
     * onOptionChangeCancelled marks a dialog closed without a choice.
     */
    public interface OptionChangedListener {

        public void onOptionChanged(int index, SingleSelectionItemView item);

        public void onOptionChangeCancelled();
    }
}
