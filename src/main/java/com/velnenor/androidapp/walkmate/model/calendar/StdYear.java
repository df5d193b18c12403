/*
 * Serializable root of the year, month, week and day tree, holding the year number and its
 * StdMonth entries in the order added.
 */
package com.velnenor.androidapp.walkmate.model.calendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StdYear implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mYear;
    /**
     * Starts empty, and getMonths exposes this live list, so changes made through it change the
     * year.
     */
    private List<StdMonth> mMonths = new ArrayList<StdMonth>();

    public void setYear(int year) {
        this.mYear = year;
    }

    public int getYear() {
        return mYear;
    }

    public void addMonth(StdMonth month) {
        this.mMonths.add(month);
    }

    public List<StdMonth> getMonths() {
        return mMonths;
    }

}
