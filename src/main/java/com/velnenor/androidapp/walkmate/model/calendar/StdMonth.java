/*
 * Serializable month node holding its month number and an ordered list of StdWeek entries. addWeek
 * appends weeks in call order.
 */
package com.velnenor.androidapp.walkmate.model.calendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StdMonth implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mMonth;
    /**
     * Starts empty rather than null, so getWeeks never returns null, and it returns this live
     * list, so callers' edits change the month.
     */
    private List<StdWeek> mWeeks = new ArrayList<StdWeek>();

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int mMonth) {
        this.mMonth = mMonth;
    }

    public List<StdWeek> getWeeks() {
        return mWeeks;
    }

    public void addWeek(StdWeek week) {
        this.mWeeks.add(week);
    }
}
