/*
 * NumericPicker is a NumberPicker whose text field cannot be typed into or focused, and whose
 * minimum width grows to fit its displayed values. The constructors lock the first EditText child.
 * setDisplayedValues then measures each value in that field and widens the picker as needed. The
 * last-selected index is a plain stored value for callers and is not tied to the picker's own
 * value.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * A NumberPicker with numeric values.
 */
public class NumericPicker extends NumberPicker {

    /**
     * Starts at 0 and changes only through setLastSelectedIndex; nothing in this class updates it
     * when the value changes.
     */
    private int mLastSelection = 0;

    public NumericPicker(Context context) {
        super(context);
        setUnfocusable();
    }

    public NumericPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUnfocusable();
    }

    public int getLastSelectedIndex() {
        return mLastSelection;
    }

    public void setLastSelectedIndex(int lastSelectdIndex) {
        mLastSelection = lastSelectdIndex;
    }

    /**
     * Disables the possibility of editing the values in the numericPicker.
     */
    private void setUnfocusable() {
        // Only the first EditText child is changed; the break ends the search there.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                ((EditText)getChildAt(i)).setInputType(InputType.TYPE_NULL);
                ((EditText)getChildAt(i)).setFocusable(false);
                ((EditText)getChildAt(i)).setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }
                });
                break;
            }
        }
    }

    /**
     * Measures each displayed value in the EditText and widens the picker
     * so that the values fit in the available space.
     */
    @Override
    public void setDisplayedValues(String[] displayedValues) {
        // The superclass call comes first, and only then is each value measured in the field.
        super.setDisplayedValues(displayedValues);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                EditText editText = (EditText)getChildAt(i);
                for (String value: displayedValues) {
                    editText.setText(value);
                    editText.measure(this.getMeasuredWidth(), this.getMeasuredHeight());
                    if (editText.getMeasuredWidth() > this.getSuggestedMinimumWidth()) {
                        // Width only grows, so it ends at the widest value; measured widths of 40,
                        // 90 and 60 leave a minimum of 90.
                        this.setMinimumWidth(editText.getMeasuredWidth());
                    }
                }
                break;
            }
        }
    }
}
