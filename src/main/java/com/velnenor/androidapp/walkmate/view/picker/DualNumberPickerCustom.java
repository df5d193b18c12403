/*
 * Lays out two pickers side by side, one for a larger unit and one for a smaller unit, each with
 * an optional unit label. Callers pass each picker's entries as a string array, which is wrapped
 * in a NumberAdapter. They then select an entry by its array index and register change listeners,
 * which are passed straight to the underlying PickerView. Both pickers start non-cyclic. Single
 * mode leaves only the small-unit picker.
 */
package com.velnenor.androidapp.walkmate.view.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.NumberFormat;
import java.util.Locale;

public class DualNumberPickerCustom extends RelativeLayout {

    private PickerView mBigUnitpicker;

    private TextView mBigUnit;

    private PickerView mSmallUnitPicker;

    private TextView mSmallUnit;
    
    public DualNumberPickerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DualNumberPickerCustom(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.layout_dual_picker_dialog, this);
        
        // The inner picker is found through its container because both containers hold a child
        // with the same picker ID, and searching from each container tells them apart.
        mBigUnitpicker = (PickerView) findViewById(R.id.picker_big_unit)
                .findViewById(R.id.picker);
        mBigUnit = (TextView) findViewById(R.id.big_unit);
        mBigUnitpicker.setCyclic(false);
        
        mSmallUnitPicker = (PickerView) findViewById(R.id.picker_small_unit)
                .findViewById(R.id.picker);
        mSmallUnit = (TextView) findViewById(R.id.small_unit);
        mSmallUnitPicker.setCyclic(false);
    }
    
    /**
     * Setting the text also makes the label visible again if it was hidden.
     */
    public void setSmallUnit(String unit) {
        mSmallUnit.setText(unit);
        mSmallUnit.setVisibility(View.VISIBLE);
    }

    public void setBigUnit(String unit) {
        mBigUnit.setText(unit);
        mBigUnit.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hidden labels use INVISIBLE, so they keep their space and the pickers do not shift.
     */
    public void setUnitlVisibility(boolean visibility) {
        if (visibility) {
            mBigUnit.setVisibility(View.VISIBLE);
            mSmallUnit.setVisibility(View.VISIBLE);
        } else {
            mBigUnit.setVisibility(View.INVISIBLE);
            mSmallUnit.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setUnitlVisibility(int visibility) {
        mBigUnit.setVisibility(visibility);
        mSmallUnit.setVisibility(visibility);
    }
    
    /**
     * GONE lets the big-unit column take no space. Turning single mode off shows the big-unit
     * label even if it was hidden before.
     */
    public void setSingleMode(boolean singleMode) {
        if (singleMode) {
            mBigUnit.setVisibility(View.GONE);
            mBigUnitpicker.setVisibility(View.GONE);
        } else {
            mBigUnit.setVisibility(View.VISIBLE);
            mBigUnitpicker.setVisibility(View.VISIBLE);
        }

    }
    
    /**
     * Each call installs a new adapter over the array; the array must be non-null, since the item
     * count is its length.
     */
    public void setDisplayedBigUnitPickerValues(String[] mValues) {
        mBigUnitpicker.setViewAdapter(new NumberAdapter(
                ApplicationData.getAppContext(), mValues));
    }

    /**
     * The value is a position in the displayed array, not the number shown; with entries
     * {"0","5","10"}, passing 2 selects "10".
     */
    public void setBigUnitPickerValue(int value) {
        mBigUnitpicker.setCurrentItem(value);
    }
    

    public void setDisplayedSmallUnitPickerValues(String[] mValues) {
        mSmallUnitPicker.setViewAdapter(new NumberAdapter(
                ApplicationData.getAppContext(), mValues));
    }

    public void setSmallUnitPickerValue(int value) {
        mSmallUnitPicker.setCurrentItem(value);
    }

    /**
     * Shows array entries as given: getItem passes false, so the text comes from getTextViewText
     * and not from two-digit formatting of the position.
     */
    static class NumberAdapter extends AbstractPickerTextAdapter {
        private NumberFormat mNumberFormat = NumberFormat.getInstance(Locale.US);

        private String[] mValues = null;

        protected NumberAdapter(final Context context, String[] values) {
            super(context, R.layout.picker_item);
            setItemTextResource(R.id.picker_item);
            mNumberFormat.setMinimumIntegerDigits(2);
            mValues = values;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent,
                    false);
        }

        @Override
        public int getItemsCount() {
            return mValues.length;
        }

        @Override
        protected CharSequence getTextViewText(int index) {
            return String.valueOf(mValues[index]);
        }
    }
    
    public void setOnSmallUnitPickerChangedListener(
            OnPickerChangedListener listener) {
        mSmallUnitPicker.addChangingListener(listener);
    }
    
    public void setOnBigUnitPickerChangedListener(
            OnPickerChangedListener listener) {
        mBigUnitpicker.addChangingListener(listener);
    }
    
    /**
     * Overrides the non-cyclic default set in init for both pickers.
     */
    public void setCyclic(boolean isCyclic) {
        mBigUnitpicker.setCyclic(isCyclic);
        mSmallUnitPicker.setCyclic(isCyclic);
    }

}
