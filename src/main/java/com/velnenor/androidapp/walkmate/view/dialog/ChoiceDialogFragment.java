package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * This class represents a generic Choice Dialog with a list of options
 *
 */
public class ChoiceDialogFragment extends BasicDialogFragment {

    /**
     * Key for the indexes of the selected options.
     */
    private static final String EXTRA_SELECTED_OPTIONS = "selected_options";

    /**
     * Key for a boolean which will be true if is single selection, false
     * otherwise.
     */
    private static final String EXTRA_SINGLE_SELECTION = "single_selection";

    /**
     * Key for the index of the current selected option.
     */
    private static final String EXTRA_SELECTED_OPTION = "selected_index";

    /**
     * Key for the id which contains the options of the dialog.
     */
    private static final String EXTRA_OPTIONS = "options";

    /**
     * Key for the array which contains the options of the dialog.
     */
    private static final String EXTRA_OPTIONS_STRING = "options_string";

    /**
     * Key for a boolean to deactive the choices that extends from BasicDialog.
     */
    private static final String EXTRA_DEACTIVE_CHOICE_BUTTONS = "deactive_choice_buttons";

    /**
     * Key for the message resource id
     */
    private static final String EXTRA_MESSAGE = "message";

    /**
     * Key for the int array which contains the values of the options.
     */
    private static final String EXTRA_OPTIONS_VALUES = "options_values";

    /**
     * Key for the int array which contains the string ids of the options.
     */
    private static final String EXTRA_OPTIONS_STRING_ID = "options_string_id";

    /**
     * -1 means no row is selected. It never equals a position, so no radio button starts checked.
     */
    private int mSelectedOption = -1;

    private boolean mIsSingleSelection = true;

    private DialogInterface.OnClickListener mCancelListener;

    /**
     * For plural messages: options string & id
     */
    private int[] mOptionsValues;
    private int[] mOptionsStringID;

    /**
     * Set to True to Deactive the Choices options but maintain the Basics
     * Options.
     */
    private boolean mDeactiveChoiceButtons = false;

    /**
     * One entry per option. It must be set through setSelectedOptions before a multiple selection
     * list is shown, because getView and row clicks index it by position.
     */
    private boolean[] mSelectedOptions;

    /**
     * Holds the id for the optional custom message which is displayed if is not 0
     */
    private int mCustomMessageID = 0;

    /**
     * Adapter for single or multiple selection list items.
     */
    private class MultipleSelectAdapter extends ArrayAdapter<String> {
        /**
         * The adapter reads rows from its own copy, not from ArrayAdapter's storage.
         */
        private ArrayList<String> multipleList = new ArrayList<String>();

        public MultipleSelectAdapter(Context context, int textViewResourceId,
                ArrayList<String> multipleList) {
            super(context, textViewResourceId, multipleList);
            this.multipleList.addAll(multipleList);
        }

        private class ViewHolder {
            TextView itemName;
            CheckBox checkBox;
            RadioButton radioButton;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.layout_dialog_base_list_item, null);

                holder = new ViewHolder();
                holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radiobutton1);

                // Visibility is set only when a row is inflated, and recycled rows keep it. The
                // selection mode must not change once the list is shown.
                if (mIsSingleSelection) {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.radioButton.setVisibility(View.VISIBLE);
                } else {
                    holder.radioButton.setVisibility(View.INVISIBLE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String item = multipleList.get(position);
            holder.itemName.setText(item);
            if (!mIsSingleSelection) {

                // Clean the listener to avoid Android bug were the views are
                // reused
                // (when doing scroll in the listview)
                holder.checkBox.setOnCheckedChangeListener(null);

                holder.checkBox.setChecked(mSelectedOptions[position]);

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // position is fixed for this binding, and rebinding replaces the listener,
                        // so a toggle writes to the row currently shown.
                        mSelectedOptions[position] = isChecked;

                    }
                });

            } else {

                holder.radioButton.setTag(position); // tag specifies position
                                                     // index in the list.

                // Clean the listener to avoid Android bug were the views are
                // reused
                // (when doing scroll in the listview)
                holder.radioButton.setOnCheckedChangeListener(null);

                holder.radioButton.setChecked(position == mSelectedOption);

                holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The position is read from the tag set just above. notifyDataSetChanged
                        // then rebinds every row, which unchecks the radio button that was checked
                        // before.
                        mSelectedOption = (Integer) buttonView.getTag();
                        notifyDataSetChanged();
                    }
                });

            }

            return convertView;
        }

    }

    /**
     * @param deactiveChoiceButtons
     *            true to disable the choice buttons.
     */
    public void setDeactiveChoiceButtons(boolean deactiveChoiceButtons) {
        mDeactiveChoiceButtons = deactiveChoiceButtons;
    }

    /**
     * @param isSingleSelection
     *            set this according to selection type needed in this dialog
     */
    public void setSingleSelection(boolean isSingleSelection) {
        mIsSingleSelection = isSingleSelection;
    }

    private int mOptionsArrayId;
    private String[] mOptionsStringArray;

    /**
     * This method will have effect only if optionsArray is not set via
     * {@link ChoiceDialogFragment#setOptionsArray(String[])}. This is a setter
     * for creating an adapter to a given selection list when creating the
     * Dialog.
     *
     * @param optionsArrayId
     *            the id of the array of Strings as Options to show
     */
    public void setOptionsArrayResId(int optionsArrayId) {
        mOptionsArrayId = optionsArrayId;
    }

    /**
     * This takes precedence over an optionsArrayId set via
     * {@link ChoiceDialogFragment#setOptionsArrayResId(int)}. This is a setter
     * for creating an adapter to a given selection list when creating the
     * Dialog.
     *
     * @param array
     *            the array of Strings as Options to show
     */
    public void setOptionsArray(String[] array) {
        // A copy, so later changes to the caller's array do not alter the options.
        mOptionsStringArray = array.clone();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putInt(EXTRA_OPTIONS, mOptionsArrayId);
        state.putStringArray(EXTRA_OPTIONS_STRING, mOptionsStringArray);
        state.putIntArray(EXTRA_OPTIONS_VALUES, mOptionsValues);
        state.putIntArray(EXTRA_OPTIONS_STRING_ID, mOptionsStringID);
        state.putInt(EXTRA_SELECTED_OPTION, mSelectedOption);
        state.putBoolean(EXTRA_SINGLE_SELECTION, mIsSingleSelection);
        state.putBooleanArray(EXTRA_SELECTED_OPTIONS, mSelectedOptions);
        state.putBoolean(EXTRA_DEACTIVE_CHOICE_BUTTONS, mDeactiveChoiceButtons);
        super.onSaveInstanceState(state);
    }

    /**
     * Stores the options strings in the fragment arguments
     *
     * @param values the array of Strings as Options
     */
    public void setArrayValues(String[] values) {
        // Requires the fragment to have arguments. After recreation these values take precedence
        // over the saved array.
        Bundle args = getArguments();
        args.putStringArray(EXTRA_OPTIONS_STRING, values);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setResetPaddingLeftRight();
        setPaddingTitle();

        if (savedInstanceState != null) {
            mOptionsArrayId = savedInstanceState.getInt(EXTRA_OPTIONS);
            // Arguments win over saved state, so values from setArrayValues survive recreation
            // even if the field was changed later.
            if (getArguments() != null
                    && getArguments().getStringArray(EXTRA_OPTIONS_STRING) != null) {
                mOptionsStringArray = getArguments().getStringArray(EXTRA_OPTIONS_STRING);
            } else {
                mOptionsStringArray = savedInstanceState
                        .getStringArray(EXTRA_OPTIONS_STRING);
            }
            mSelectedOption = savedInstanceState.getInt(EXTRA_SELECTED_OPTION);
            mIsSingleSelection = savedInstanceState.getBoolean(EXTRA_SINGLE_SELECTION);
            mSelectedOptions = savedInstanceState.getBooleanArray(EXTRA_SELECTED_OPTIONS);
            mDeactiveChoiceButtons = savedInstanceState
                    .getBoolean(EXTRA_DEACTIVE_CHOICE_BUTTONS);
            mCustomMessageID = savedInstanceState.getInt(EXTRA_MESSAGE);
            mOptionsValues = savedInstanceState.getIntArray(EXTRA_OPTIONS_VALUES);
            mOptionsStringID = savedInstanceState.getIntArray(EXTRA_OPTIONS_STRING_ID);
        }

        ArrayList<String> array = new ArrayList<String>();
        // Plural mode needs both arrays, and mOptionsValues must be at least as long as
        // mOptionsStringID. Each string is a MessageFormat pattern whose {0} gets the
        // locale-formatted value. For example, "{0} steps" with 1500 gives "1,500 steps" in a US
        // locale.
        if (mOptionsStringID != null &&  mOptionsValues != null) {
            NumberFormat numberFormat = NumberFormat.getInstance();
            for (int i = 0; i < mOptionsStringID.length; i++) {
                array.add(MessageFormat.format(getString(mOptionsStringID[i]),
                        numberFormat.format(mOptionsValues[i])));
            }
        } else if (mOptionsStringArray != null) {
            for (String string : mOptionsStringArray) {
                array.add(string);
            }
        } else {
            // Last source. mOptionsArrayId must then be a valid array resource; 0 makes
            // getStringArray throw Resources.NotFoundException.
            String[] arrayResources = getResources().getStringArray(mOptionsArrayId);
            for (String string : arrayResources) {
                array.add(string);
            }
        }

        final MultipleSelectAdapter adapter = new MultipleSelectAdapter(
                getActivity(), R.layout.layout_dialog_base_list, array);
        // Main layout
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Add Options ListView
        ListView list = new ListView(getActivity());
        // If the subclass has not previously provided a custom message.
        if (mCustomMessageID == 0) {
            // A message id of 0 from the base class means no message row is added.
            mCustomMessageID = getCustomMessage();
        }

        // Add message
        if (mCustomMessageID != 0) {
            TextView customTextView = new TextView(getActivity());
            customTextView.setText(ApplicationData.getAppContext().getText(
                    mCustomMessageID));
            customTextView.setLayoutParams(lp);
            customTextView.setPadding(mBackground.getPaddingTop(),
                    mTitleCustom.getPaddingTop(), mBackground.getPaddingTop(),
                    mTitleCustom.getPaddingBottom());
            // to get a bigger text size
            customTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources()
                            .getDimensionPixelSize(R.dimen.abc_text_size_medium_material));
            // Alignment follows the language direction so the message lines up with the title.
            if (!MarketHelper.isRightToLeftLanguage()) {
                customTextView.setGravity(Gravity.LEFT);
            } else {
                customTextView.setGravity(Gravity.RIGHT);
            }
            layout.addView(customTextView);
        }

        list.setLayoutParams(lp);
        list.setAdapter(adapter);
        layout.addView(list);

        // Adding an onclick listener to the ListView.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, final int position,
                    long id) {

                // Multiple selection: a tap flips the stored state. The checkbox is first set to
                // the stored value, then the stored value becomes the inverse. For example, stored
                // true becomes false, and the refresh shows it unchecked.
                if (!mIsSingleSelection) {
                    CheckBox checBox = (CheckBox) item.findViewById(R.id.checkbox);
                    // set selected status
                    checBox.setChecked(mSelectedOptions[position]);
                    // invert status state
                    mSelectedOptions[position] = !checBox.isChecked();
                    adapter.notifyDataSetChanged();
                    // Stops at the first checked option. When none is checked, OK is disabled and
                    // greyed out, so an empty selection cannot be confirmed.
                    boolean controlButtonOk = false;
                    for (int i = 0; i < mSelectedOptions.length; i++) {
                        if (mSelectedOptions[i]) {
                            controlButtonOk = mSelectedOptions[i];
                            break;
                        }
                    }
                    if (!controlButtonOk) {
                        mButtonPositive.setEnabled(false);
                        mButtonPositive.setTextColor(getResources().getColor(
                                R.color.disable_text_color));
                    } else {
                        mButtonPositive.setEnabled(true);
                        mButtonPositive.setTextColor(getResources().getColor(
                                R.color.color_dialog_button));
                    }
                } else {
                    // Single selection: a tap records the row. If a positive listener is set, it
                    // is called at once with the row as which and the dialog closes, so no OK
                    // press is needed. Without a listener the tap only moves the radio button.
                    RadioButton radioButton = (RadioButton) item
                            .findViewById(R.id.radiobutton1);
                    radioButton.setTag(position);
                    radioButton.setChecked(position == mSelectedOption);
                    adapter.notifyDataSetChanged();
                    mSelectedOption = position;
                    if (mPositiveClickListener != null) {
                        mPositiveClickListener.onClick(getDialog(), mSelectedOption);
                        ChoiceDialogFragment.this.dismiss();
                    }
                }
            }
        });

        // Multiple selection can only be confirmed through OK, so the button is made visible.
        if (!mIsSingleSelection) {
            // Activate the visibility of the positive buttom.
            mButtonPositive.setVisibility(View.VISIBLE);
        }
        setContent(layout);

        // Calls the overridden setPositiveButton again with the listener already stored. A
        // subclass that called setPositiveButton before this method keeps its listener.
        setPositiveButton(R.string.WM_BUTTON_OK, mPositiveClickListener);
        setNeutralButton(R.string.WM_BUTTON_CANCEL, mNeutralClickListener);

        // A cancel is reported to mCancelListener as a click with which set to 0.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCancelListener != null) {
                    mCancelListener.onClick(dialog, 0);
                }
            }
        });
        setOnDetachListener(mOnDetachListener);
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Always reports mSelectedOption as which, and dismisses even without a listener. In multiple
     * selection mode callers should read getSelectedOptions instead.
     */
    @Override
    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mButtonPositive.setText(textId);
        mPositiveButtonTextId = textId;
        mPositiveClickListener = listener;
        mButtonPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPositiveClickListener != null) {
                    mPositiveClickListener.onClick(getDialog(), mSelectedOption);
                }
                dismiss();
            }
        });
    }

    /**
     * @param listener
     *            on Cancel new OnClickListener()
     */
    public void setCancelListener(DialogInterface.OnClickListener listener) {
        mCancelListener = listener;
    }

    /**
     * @param selectedOption
     *            option to be chosen
     */
    public void setSelectedOption(int selectedOption) {
        mSelectedOption = selectedOption;
    }

    /**
     * @param selectedOptions
     *            the selected options indexes
     */
    public void setSelectedOptions(boolean[] selectedOptions) {
        // Copied both ways, so dialog toggles and the caller's array do not affect each other.
        mSelectedOptions = selectedOptions.clone();
    }

    /**
     *
     * @return the selected options indexes
     */
    public boolean[] getSelectedOptions() {
        return mSelectedOptions.clone();
    }

    /**
     * @param string Plural option string
     */
    public void setOptionsStringsID(int[] string) {
      // Stored without a copy. It takes effect only when setOptionsValues is also called.
      mOptionsStringID = string;
    }

    /**
     * @param value Plural options values
     */
    public void setOptionsValues(int[] value) {
      mOptionsValues = value;
    }

}
