/*
 * Serializable week node holding its week number and the StdDay entries added to it, in call
 * order.
 */
package com.velnenor.androidapp.walkmate.model.calendar;

import java.io.Serializable;
import java.util.ArrayList;

public class StdWeek implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mWeekNumber;
    /**
     * Starts empty. getDays returns this very list, so adding or removing through it changes this
     * week.
     */
    private ArrayList<StdDay> mDays = new ArrayList<StdDay>();

    public int getWeekNumber() {
        return mWeekNumber;
    }

    public void setWeekNumber(int mWeekNumber) {
        this.mWeekNumber = mWeekNumber;
    }

    public void addDay(StdDay day) {
        this.mDays.add(day);
    }

    public ArrayList<StdDay> getDays() {
        return mDays;
    }

}
