/*
 * Builds a time picker from an inflated layout holding two cyclic PickerViews, one for hours and
 * one for minutes, plus an AM/PM button shown only in 12-hour mode. Times are read from the
 * pickers' selected indices: in 12-hour mode getHours combines the hour index with mAMPM into a
 * 0–23 value, and setSelectedTime splits such a value back into an index and a period.
 * NumberAdapter gives each picker two-digit labels for indices 0 up to its count, showing 12 for
 * hour index 0 in 12-hour mode. resetHoursPickerValues re-reads the 12/24 format, rebuilds the
 * hours adapter and reselects the previous time.
 */
package com.velnenor.androidapp.walkmate.view.picker;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class ScheduleTimePicker extends RelativeLayout {
    private Button mAmPmButton;

    private PickerView mHoursPickerView;

    private PickerView mMinutesPickerView;

    /**
     * Decides whether the hours picker has 24 or 12 entries, whether the AM/PM button shows, and
     * how hours are converted.
     */
    private boolean mIs24HoursFormat = true;

    /**
     * Period flag: 0 or 1, used as the index into the locale's AM/PM strings and as the switch
     * that adds 12 hours in getHours.
     */
    private int mAMPM = 0;

    public ScheduleTimePicker(Context context) {
        super(context);

        try {
            // A stored value other than 24 selects 12-hour mode; when the setting is absent the
            // picker uses 24 hours.
            mIs24HoursFormat =
                    Settings.System.getInt(getContext().getContentResolver(),
                            Settings.System.TIME_12_24) == 24;
        } catch (Settings.SettingNotFoundException e) {
            mIs24HoursFormat = true;
        }

        inflate(context, R.layout.layout_time_picker_layout, this);
        // The PickerView is found by R.id.picker inside the container with R.id.picker_hours; the
        // minutes picker is found the same way.
        mHoursPickerView = (PickerView)findViewById(R.id.picker_hours).findViewById(R.id.picker);
        mAmPmButton = (Button)findViewById(R.id.ampm_button);
        mAmPmButton.setOnClickListener(mClickListener);

        if (mIs24HoursFormat) {
            mAmPmButton.setVisibility(View.GONE);
        } else {
            mAmPmButton.setVisibility(View.VISIBLE);
        }

        // The item count is the maximum passed here, so 12-hour mode has indices 0 to 11 and
        // 24-hour mode 0 to 23.
        mHoursPickerView.setViewAdapter(new NumberAdapter(context, getMinimumHoursValue(),
                getMaximumHoursValue(), true, mIs24HoursFormat));

        mHoursPickerView.setCyclic(true);

        mMinutesPickerView =
                (PickerView)findViewById(R.id.picker_minutes).findViewById(R.id.picker);

        // The minutes adapter has 60 entries, indices 0 to 59.
        mMinutesPickerView.setViewAdapter(new NumberAdapter(context, 0, 60, false,
                mIs24HoursFormat));
        mMinutesPickerView.setCyclic(true);

    }

    private Button.OnClickListener mClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mAmPmButton) {
                // Toggles between the two periods and shows the matching string; the pickers are
                // not changed.
                mAMPM = mAMPM == 0 ? 1 : 0;
                mAmPmButton.setText(getAmPmString(mAMPM));
            }
        }
    };

    private int getMinimumHoursValue() {
        return mIs24HoursFormat ? 0 : 1;
    }

    private int getMaximumHoursValue() {
        return mIs24HoursFormat ? 24 : 12;
    }

    public void resetHoursPickerValues() {
        // The hour is read as a 0–23 value under the old format before the flag changes, so
        // setSelectedTime can convert it for the new one.
        int lastHours = getHours();

        mIs24HoursFormat = DateFormat.is24HourFormat(getContext());

        if (mIs24HoursFormat) {
            mAmPmButton.setVisibility(View.GONE);
        } else {
            mAmPmButton.setVisibility(View.VISIBLE);
        }

        // setViewAdapter clears the picker's cached item views, so labels are rebuilt for the new
        // range.
        mHoursPickerView.setViewAdapter(new NumberAdapter(getContext(),
                getMinimumHoursValue(), getMaximumHoursValue(), true, mIs24HoursFormat));

        setSelectedTime(lastHours, getMinutes());
    }

    public int getPeriod() {
        return mAMPM;
    }

    public boolean is24HoursFormat() {
        return mIs24HoursFormat;
    }

    /**
     * Stores the flag only; the hours adapter and the button keep their state, and
     * resetHoursPickerValues reads the format from DateFormat instead.
     */
    public void set24HoursMode(boolean is24Hours) {
        mIs24HoursFormat = is24Hours;
    }

    private String getAmPmString(int amPm) {
        // Get right value
        String value = "";
        // An index outside the array returns the empty string.
        try {
            String amPmStrings[] = DateFormatSymbols.getInstance().getAmPmStrings();
            value = amPmStrings[amPm];
        } catch (ArrayIndexOutOfBoundsException exception) {
            // do nothing
        }
        return value;
    }

    public String getFormattedSelectedTime() {
        // Locale.US with two minimum digits gives "07:05" for 7 and 5. In 12-hour mode, hour
        // index 0 is shown as 12 and the AM/PM string is appended.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(2);

        int hours = mHoursPickerView.getSelectedItem();
        if (!mIs24HoursFormat && hours == 0) {
            hours = 12;
        }
        int minutes = mMinutesPickerView.getSelectedItem();

        StringBuilder timeStamp =
                new StringBuilder().append(nf.format(hours)).append(":")
                        .append(nf.format(minutes));

        if (!mIs24HoursFormat) {
            timeStamp.append(" ").append(getAmPmString(mAMPM));
        }

        return timeStamp.toString();

    }

    public void setOnPickerChangedListener(OnPickerChangedListener listener) {
    }

    /**
     * Labels item index i with i in two digits, except hour index 0 in 12-hour mode, which shows
     * 12.
     */
    static class NumberAdapter extends AbstractPickerTextAdapter {

        // Value range
        private int maxValue = 0;

        private int minValue = 0;

        private boolean isHourField;

        private boolean is24Hour;

        // Format string
        private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        /**
         * Constructor
         */
        protected NumberAdapter(Context context, int minValue, int maxValue,
                boolean isHourField, final boolean is24HoursFormat) {
            super(context, R.layout.picker_item);
            setItemTextResource(R.id.picker_item);
            numberFormat.setMinimumIntegerDigits(2);
            this.maxValue = maxValue;
            this.minValue = minValue;
            this.isHourField = isHourField;
            is24Hour = is24HoursFormat;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Indices outside 0 to count - 1 give null, which PickerView treats as a missing item.
            if (index >= 0 && index < getItemsCount()) {
                if (cachedView == null) {

                    cachedView = mLayoutInflater.inflate(mLayoutResourceId, parent, false);
                }
                TextView textView = (TextView)cachedView.findViewById(R.id.picker_item);

                if (textView != null) {
                    NumberFormat nf = NumberFormat.getInstance();
                    String itemValue;
                    // The number is formatted with the default-locale NumberFormat, parsed back
                    // with Integer.valueOf and padded with %02d, so 5 becomes "05" and hour index
                    // 0 in 12-hour mode becomes "12".
                    if ((index == 0) && !is24Hour && isHourField) {
                        itemValue = nf.format(12);
                    } else {
                        itemValue = nf.format(index);
                    }
                    textView.setText(String.format("%02d", Integer.valueOf(itemValue)));
                }
                return cachedView;

            }
            return null;
        }

        @Override
        public int getItemsCount() {
            // The count equals maxValue, so items run from 0 to maxValue - 1; minValue does not
            // shift the indices.
            return maxValue;
        }

        @Override
        public int getMinimumValue() {
            return minValue;
        }

        /**
         * Same labels as getItem but without the two-digit padding.
         */
        @Override
        protected CharSequence getTextViewText(int index) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(0);

            String itemValue;
            if (!is24Hour && (index == 0) && isHourField) {
                itemValue = String.valueOf(nf.format(12));
            } else {
                itemValue = String.valueOf(nf.format(index));
            }
            return itemValue;
        }
    }

    /**
     * In 12-hour mode index 0 gives 0 with the first period and 12 with the second; other indices
     * add 12 for the second period, so index 3 with mAMPM 1 gives 15.
     */
    public int getHours() {
        int initialValue = mHoursPickerView.getSelectedItem();

        if (!mIs24HoursFormat) {
            if (initialValue == 0) {
                // First element
                if (mAMPM == 0) {
                    // Convert to 00
                    initialValue = 0;
                } else {
                    // Convert to 12
                    initialValue = 12;
                }
            } else {
                // convert am/pm
                if (mAMPM == 1) {
                    initialValue += 12;
                }
            }
        }
        return initialValue;
    }

    public int getMinutes() {
        return mMinutesPickerView.getSelectedItem();
    }

    public void setSelectedTime(int selectedHours, int selectedMinutes) {
        // Splits a 0–23 hour for 12-hour mode: 15 becomes index 3 with mAMPM 1, 12 becomes index 0
        // with mAMPM 1, and 0 stays index 0 with mAMPM 0.
        if (!mIs24HoursFormat) {
            // not 24 hours format
            if (selectedHours >= 12) {
                selectedHours -= 12;
                mAMPM = 1;
            } else {
                mAMPM = 0;
            }
            mAmPmButton.setText(getAmPmString(mAMPM));
        }

        mHoursPickerView.forceScrollStop();
        mMinutesPickerView.forceScrollStop();

        // Both pickers are cyclic, so setCurrentItem wraps values outside the range, for example
        // minutes 75 becomes 15.
        mHoursPickerView.setCurrentItem(selectedHours);
        mMinutesPickerView.setCurrentItem(selectedMinutes);
    }
}
