/*
 * Renders a month as a grid of day cells with a row of weekday names, tints each day by walking
 * progress, and reports the tapped day. The adapter builds one "number-STATE" string per cell:
 * leading cells padding out the first week, the month's days and trailing filler. Only cells
 * marked SHOW are labeled and tinted. changeDate rebuilds the cell list for a new month.
 * setMonthData supplies per-day steps and goals that getView maps to status colors. A grid tap
 * goes through changeDay, which updates the highlighted day, before the day number is passed to
 * the CalendarListener.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.walkhistory.CalendarListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class StaticCalendarView extends RelativeLayout {
    private GridView mWeekDaysGrid;

    private GridView mGrid;

    private GridCellAdapter mGridAdapter;

    private Calendar mCalendar;

    private CalendarListener mCalListener;

    public StaticCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initValues();
    }

    public StaticCalendarView(Context context) {
        super(context);
        initView();
        initValues();
    }

    public void setCalendarListener(CalendarListener calListener) {
        mCalListener = calListener;
    }

    /**
     * Month is 0-based, as in Calendar.MONTH, because it indexes the adapter's days table. Reuses
     * the existing adapter when there is one, so month data already set stays attached after the
     * month changes.
     */
    public void changeDate(int year, int month, int day) {
        if (mGridAdapter == null) {
            mGridAdapter = new GridCellAdapter(getContext(), year, month, day);
            mGrid.setAdapter(mGridAdapter);
        } else {
            mGridAdapter.setDate(year, month, day);
        }
    }

    /**
     * Relies on the adapter that initValues creates in every constructor. The data's day map is
     * keyed by day-of-month number.
     */
    public void setMonthData(MonthData monthData) {
        mGridAdapter.setGoalStatus(monthData);
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_calendar_view, this);

        mWeekDaysGrid = (GridView)findViewById(R.id.weekdays_grid);
        mGrid = (GridView)findViewById(R.id.calendar_grid);
    }

    /**
     * Must run after initView, since it fills the two grids that initView looks up. The day grid
     * starts on today's date in the default locale.
     */
    private void initValues() {
        ArrayAdapter<String> aad = new ArrayAdapter<String>(getContext(),
            R.layout.layout_calendar_weekdays_list, DateTimeUtils.getShortDayList());
        // An empty StateListDrawable gives the weekday header no pressed or selected highlight.
        mWeekDaysGrid.setSelector(new StateListDrawable());
        mWeekDaysGrid.setOnItemClickListener(null);
        mWeekDaysGrid.setAdapter(aad);

        mCalendar = GregorianCalendar.getInstance(Locale.getDefault());
        mGridAdapter = new GridCellAdapter(getContext(), mCalendar.get(Calendar.YEAR),
            mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        mGrid.setAdapter(mGridAdapter);

        mGrid.setOnItemClickListener(mGridListener);
    }

    /**
     * Rebuilds its cell list whenever the date changes, and stores the selected day so getView can
     * highlight it.
     */
    public class GridCellAdapter extends BaseAdapter {
        private static final String HIDE = "HIDE";

        private static final String SHOW = "SHOW";

        /**
         * Days per month, indexed by 0-based month. February's leap day is added in printMonth.
         */
        private final int[] daysOfMonth = {
            31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
        };

        private final Context _context;

        private List<String> mList;

        /**
         * Day count of the shown month, including the leap day for February.
         */
        private int daysInMonth;

        /**
         * Number of leading filler cells before day 1. It is also the offset from a day number to
         * its grid position.
         */
        private int daysInOldMonth;

        private int year;

        private int month;

        private int day;

        private MonthData mMonthData;

        public GridCellAdapter(Context context, int year, int month, int day) {
            this._context = context;
            this.year = year;
            this.month = month;
            this.day = day;
            printMonth(this.year, this.month);
        }

        public void setDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
            printMonth(this.year, this.month);
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        /**
         * Only triggers a redraw. getView reads the data lazily for each visible cell.
         */
        public void setGoalStatus(MonthData monthData) {
            mMonthData = monthData;
            notifyDataSetChanged();
        }

        /**
         * Replaces mList on every call. Leading cells come first, then one SHOW cell for each day.
         * The size of the leading run decides which column day 1 falls in.
         */
        private void printMonth(int yy, int mm) {
            mList = new ArrayList<>();

            GregorianCalendar cal;
            // Day 0 rolls back to the last day of the previous month. For example, (2024, 2, 0)
            // becomes February 29.
            cal = new GregorianCalendar(yy, mm, 0);

            daysInMonth = daysOfMonth[mm];
            int prevMonth;
            int daysInPrevMonth;
            // In every branch daysInPrevMonth comes from the table without the leap day. It only
            // feeds the labels of hidden cells.
            if (mm == 11) {
                prevMonth = 10;
                daysInPrevMonth = daysOfMonth[prevMonth];
            } else if (mm == 0) {
                prevMonth = 11;
                daysInPrevMonth = daysOfMonth[prevMonth];
            } else {
                prevMonth = mm - 1;
                daysInPrevMonth = daysOfMonth[prevMonth];
            }

            // weekday of the last day of the previous month gives the number of leading cells
            daysInOldMonth = cal.get(Calendar.DAY_OF_WEEK);

            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. If the previous month ends on a
            // Sunday there is one leading cell, on a Friday six, and on a Saturday none, so day 1
            // opens a fresh row.
            if (daysInOldMonth == Calendar.SATURDAY) {
                daysInOldMonth = 0;
            }

            // When mm is 1, cal holds January 31 of the same year, so this is the leap-year test
            // for the shown February.
            if (cal.isLeapYear(cal.get(Calendar.YEAR))) {
                if (mm == 1) {
                    ++daysInMonth;
                }
            }
            // Leading cells belong to the previous month and are marked HIDE, and getView clears
            // their text.
            for (int i = 0; i < daysInOldMonth; i++) {
                mList.add(NumberFormat
                    .getInstance()
                    .format((daysInPrevMonth - (daysInOldMonth + 1)) + i) + "-" + HIDE);
            }

            for (int i = 1; i <= daysInMonth; i++) {
                mList.add(NumberFormat.getInstance().format(i) + "-" + SHOW);
            }

            for (int i = 0; i < mList.size() % 7; i++) {
                mList.add(NumberFormat.getInstance().format(i + 1) + "-" + HIDE);
            }

            // Tells the grid the list was swapped so it re-queries getCount and getView.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shared by the whole adapter and reassigned on every getView call, so it is only valid
         * within one call.
         */
        ViewHolder viewHolder;

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells already carry their ViewHolder as the tag, which avoids repeated
            // findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)_context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_calendar_days_list, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Index 0 is the formatted day number and index 1 is HIDE or SHOW.
            String[] currentDay = getItem(position).split("-");
            if (currentDay[1].equals(HIDE)) {
                convertView.setOnClickListener(null);
                viewHolder.value.setText("");
                viewHolder.status.setBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
                viewHolder.layout.setBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
            } else if (currentDay[1].equals(SHOW)) {
                // Keeps the cell itself from consuming taps, so they reach the grid's item click
                // listener.
                convertView.setClickable(false);

                viewHolder.value.setText(currentDay[0]);

                int color = getResources().getColor(android.R.color.transparent);
                // A day missing from the map stays transparent. Zero steps counts as not started,
                // steps at or above the goal as completed, and anything between as in progress.
                // For example, 3000 steps against a 5000 goal shows in progress.
                if (mMonthData != null) {
                    MonthData.DayData dayData = mMonthData.getDayData()
                            .get(Integer.parseInt(currentDay[0]));

                    if (dayData == null) {
                        color = getResources().getColor(android.R.color.transparent);
                    } else if (dayData.stepsWalking == 0) {
                        color = getResources().getColor(R.color.calendar_status_not_started);
                    } else if (dayData.stepsWalking >= dayData.dailyGoal) {
                        color = getResources().getColor(R.color.calendar_status_completed);
                    } else {
                        color = getResources().getColor(R.color.calendar_status_in_progress);
                    }
                }
                viewHolder.status.setBackgroundColor(color);

                // Maps the selected day to its grid position. With 3 leading cells, day 5 sits at
                // position 5 - 1 + 3 = 7.
                if (position == day - 1 + daysInOldMonth) {
                    viewHolder.value.setTextColor(getResources().getColor(
                        R.color.calendar_selected_font));
                    viewHolder.layout.setBackgroundColor(getResources().getColor(
                        R.color.color_item_background_selected));
                } else {
                    viewHolder.value.setTextColor(getResources().getColor(R.color.calendar_font));
                    viewHolder.layout.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
                }

            }
            return convertView;
        }

        /**
         * Parses the tapped cell's number back into the selected day and redraws to move the
         * highlight. Returns the day so the click listener can forward it.
         */
        public int changeDay(int position) {
            day = Integer.parseInt(getItem(position).split("-")[0]);

            notifyDataSetChanged();

            return day;
        }
    }

    /**
     * Caches the three child views of a day cell. The cell keeps the holder as its tag.
     */
    static class ViewHolder {
        TextView value;

        View status;

        LinearLayout layout;

        public ViewHolder(View convertView) {
            value = (TextView)convertView.findViewById(R.id.day_of_month_value);
            status = convertView.findViewById(R.id.day_of_month_status);
            layout = (LinearLayout)convertView.findViewById(R.id.day_of_month_view);
        }
    }

    /**
     * Updates the adapter first so the highlight moves even when no CalendarListener is set.
     */
    private AdapterView.OnItemClickListener mGridListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int day = mGridAdapter.changeDay(position);

            if (mCalListener != null) {
                mCalListener.dayChanged(day);
            }
        }
    };
}
