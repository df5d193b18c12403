/*
 * Turns two epoch-millisecond timestamps into a whole-day gap and picks the sharing text for it.
 * getDifferenceDays builds a calendar for each time and compares their local day numbers from
 * getLocalDay. Every other method calls it and branches on a gap of 0, 1 or more days.
 * getStringDateTraining returns finished uppercase text from the app context, while the win, tied
 * and lost methods return only a string resource id.
 */
package com.velnenor.androidapp.walkmate.utils;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class ShareUtils {

    /**
     * Switch labels for a gap of 0 days and of 1 day; any larger gap takes the default branch.
     */
    private static final int STRING_DAY_TODAY = 0;
    private static final int STRING_SINGULAR = 1;

    /**
     * Compares calendar days in the default time zone and ignores the time of day.
     * For example, day 40 at 23:00 against day 38 at 01:00 gives 2, and the result is never
     * negative.
     */
    public static int getDifferenceDays(long dateTraining, long dateShadow) {
        Date aux1 = new Date(dateTraining);
        Date aux2 = new Date(dateShadow);

        Calendar c1 = Calendar.getInstance();
        c1.setTime(aux1);

        Calendar c2 = Calendar.getInstance();
        c2.setTime(aux2);

        return (int) Math.abs(getLocalDay(c1) - getLocalDay(c2));
    }

    private static long getLocalDay(Calendar c) {
        // Adds the zone and daylight offsets so the day count changes at local midnight rather
        // than UTC midnight; each calendar uses the offsets in force at its own time.
        long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        long day = local / 86400000L;
        // Integer division truncates toward zero, so a negative local time off a day boundary is
        // moved down one day: -1 ms gives day -1, not 0.
        return (local < 0 && local % 86400000L != 0) ? day - 1 : day;
    }

    public static String getStringDateTraining(long dateTraining, long dateShadow) {
        int diffDays = getDifferenceDays(dateTraining, dateShadow);
        String result = null;

        switch (diffDays) {
            case STRING_DAY_TODAY:
                result = ApplicationData.getAppContext().getString(R.string.WM_SHARE_SHADOW_TODAY);
                break;

            case STRING_SINGULAR:
                result = ApplicationData.getAppContext().getString(R.string.WM_SHARE_SHADOW_ONE_DAY_AGO);
                break;

            default:
                // The count is formatted with the default locale's NumberFormat before it is
                // placed into the pattern, so a gap of 1500 days may show with grouping, such as
                // "1,500".
                result =
                        MessageFormat.format(
                                ApplicationData.getAppContext().getString(R.string.WM_SHARE_SHADOW_N_DAYS_AGO),
                                NumberFormat.getInstance().format(diffDays));
        }

        // Uppercasing uses the default locale's rules.
        return result.toUpperCase();
    }

    /**
     * Only the resource id comes back; no day count is filled in here, unlike
     * getStringDateTraining.
     */
    public static int getStringShareShadowWin(long dateTraining, long dateShadow) {
        int diffDays = getDifferenceDays(dateTraining, dateShadow);
        int stringId = 0;

        switch (diffDays) {
            case STRING_DAY_TODAY:
                stringId = R.string.WM_SHARE_SHADOW_WIN_TODAY;
                break;

            case STRING_SINGULAR:
                stringId = R.string.WM_SHARE_SHADOW_WIN_ONE_DAY;
                break;

            default:
                stringId = R.string.WM_SHARE_SHADOW_WIN_N_DAYS;
        }

        return stringId;
    }

    /**
     * Uses the same 0, 1 or other branching as getStringShareShadowWin, with the draw texts.
     */
    public static int getStringShareShadowTied(long dateTraining, long dateShadow) {
        int diffDays = getDifferenceDays(dateTraining, dateShadow);
        int stringId = 0;

        switch (diffDays) {
            case STRING_DAY_TODAY:
                stringId = R.string.WM_SHARE_SHADOW_DRAW_TODAY;
                break;

            case STRING_SINGULAR:
                stringId = R.string.WM_SHARE_SHADOW_DRAW_ONE_DAY;
                break;

            default:
                stringId = R.string.WM_SHARE_SHADOW_DRAW_N_DAYS;
        }

        return stringId;
    }

    /**
     * Uses the same 0, 1 or other branching as getStringShareShadowWin, with the lose texts.
     */
    public static int getStringShareShadowLost(long dateTraining, long dateShadow) {
        int diffDays = getDifferenceDays(dateTraining, dateShadow);
        int stringId = 0;

        switch (diffDays) {
            case STRING_DAY_TODAY:
                stringId = R.string.WM_SHARE_SHADOW_LOSE_TODAY;
                break;

            case STRING_SINGULAR:
                stringId = R.string.WM_SHARE_SHADOW_LOSE_ONE_DAY;
                break;

            default:
                stringId = R.string.WM_SHARE_SHADOW_LOSE_N_DAYS;
        }

        return stringId;
    }
}
