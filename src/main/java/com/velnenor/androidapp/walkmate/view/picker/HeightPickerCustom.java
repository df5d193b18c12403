/*
 * Builds a two-column height picker from an inflated layout, with one non-cyclic wheel for the
 * larger unit and one for the smaller, each with its own unit label. Callers fill each wheel with
 * a string array wrapped in NumberAdapter, select a row by position in that array, and register
 * change listeners that are passed straight to the matching wheel.
 */
package com.velnenor.androidapp.walkmate.view.picker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.NumberFormat;
import java.util.Locale;

public class HeightPickerCustom extends RelativeLayout {

    private PickerView       mBigUnitpicker;

    private PickerView       mSmallUnitPicker;

    private TextView         mSmallUnit;

    private TextView         mBigUnit;

    public HeightPickerCustom(Context context) {
        super(context);

        inflate(context, R.layout.layout_heightpicker_dialog, this);

        // Each wheel is looked up inside its own container view because both containers hold a
        // child with the same picker id, and a search of the whole layout would find only one of
        // them.
        mBigUnitpicker = (PickerView) findViewById(R.id.picker_big_unit).findViewById(R.id.picker);
        mBigUnit = (TextView) findViewById(R.id.big_unit);
        mBigUnitpicker.setCyclic(false);

        mSmallUnitPicker = (PickerView) findViewById(R.id.picker_small_unit).findViewById(R.id.picker);
        mSmallUnit = (TextView) findViewById(R.id.small_unit);
        mSmallUnitPicker.setCyclic(false);
    }

    /**
     * Setting the text also makes the label visible, so this undoes an earlier
     * setUnitlVisibility(false) for this label only.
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
     * INVISIBLE rather than GONE keeps the labels' space in the layout, so the wheels do not shift
     * when the labels are hidden.
     */
    public void setUnitlVisibility(boolean visibility) {

        if (visibility == true) {
            mBigUnit.setVisibility(View.VISIBLE);
            mSmallUnit.setVisibility(View.VISIBLE);
        } else {
            mBigUnit.setVisibility(View.INVISIBLE);
            mSmallUnit.setVisibility(View.INVISIBLE);
        }
    }

    public void setDisplayedBigUnitPickerValues(String[] mValues) {

        mBigUnitpicker.setViewAdapter(new NumberAdapter(ApplicationData.getAppContext(), mValues));
    }

    /**
     * The argument is an index into the array last given to setDisplayedBigUnitPickerValues, not a
     * height: with values {"4","5","6"}, passing 1 selects "5".
     */
    public void setBigUnitPickerValue(int value) {

        mBigUnitpicker.setCurrentItem(value);
    }

    public void setDisplayedSmallUnitPickerValues(String[] mValues) {

        mSmallUnitPicker.setViewAdapter(new NumberAdapter(ApplicationData.getAppContext(), mValues));
    }

    public void setSmallUnitPickerValue(int value) {

        mSmallUnitPicker.setCurrentItem(value);
    }

    public void setOnSmallUnitPickerChangedListener(OnPickerChangedListener listener) {
        mSmallUnitPicker.addChangingListener(listener);
    }

    public void setOnBigUnitPickerChangedListener(OnPickerChangedListener listener) {
        mBigUnitpicker.addChangingListener(listener);
    }


    /**
     * Supplies wheel rows from a fixed string array. The row count is the array length, and each
     * row shows the string at its index in the picker_item text view.
     */
    static class NumberAdapter extends AbstractPickerTextAdapter {
        private String[] mValues;

        private NumberFormat mNumberFormat = NumberFormat.getInstance(Locale.US);

        protected NumberAdapter(Context context, String[] values) {
            super(context, R.layout.picker_item);
            setItemTextResource(R.id.picker_item);

            mNumberFormat.setMinimumIntegerDigits(2);

            mValues = values;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent, false);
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

}
