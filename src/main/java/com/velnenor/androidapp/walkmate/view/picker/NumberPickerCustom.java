/*
 * Wraps a single cyclic picker and an optional unit label in one inflated layout. Callers supply
 * the entries as a string array, which becomes a NumberAdapter, and select an entry by its index.
 * Change listeners are passed straight to the PickerView.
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

public class NumberPickerCustom extends RelativeLayout {

    private PickerView mNumberPickerView;
    
    private TextView mUnitView;
    
    public NumberPickerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberPickerCustom(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.layout_numberpicker_dialog, this);

        // The picker is found through its container, which scopes the search for the shared picker
        // ID.
        mNumberPickerView = (PickerView) findViewById(R.id.picker_number)
                .findViewById(R.id.picker);
        mUnitView = (TextView) findViewById(R.id.unit);
        // Cyclic by default, so scrolling past the last entry wraps to the first.
        mNumberPickerView.setCyclic(true);
    }
    
    public void setUnit(String unit) {
        mUnitView.setText(unit);
        mUnitView.setVisibility(View.VISIBLE);
    }
    
    /**
     * INVISIBLE keeps the label's space, so the picker does not move when it is hidden.
     */
    public void setUnitVisibility(boolean visibility) {
        if (visibility) {
            mUnitView.setVisibility(View.VISIBLE);
        } else {
            mUnitView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Replaces the adapter; the array must be non-null because its length is the item count.
     */
    public void setDisplayedValues(String[] mValues) {
        mNumberPickerView.setViewAdapter(new NumberAdapter(
                ApplicationData.getAppContext(), mValues));
    }
    
    
    /**
     * Takes an index into the displayed array; with {"1","2","5"}, passing 2 shows "5".
     */
    public void setValue(int value) {
        mNumberPickerView.setCurrentItem(value);
    }

    /**
     * Entries are shown as given, because getItem passes false to the base class.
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
    
    public void setOnPickerChangedListener(
            OnPickerChangedListener listener) {
        mNumberPickerView.addChangingListener(listener);
    }
}
