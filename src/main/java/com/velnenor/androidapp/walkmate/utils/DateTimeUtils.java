package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date and time helpers.
 * <p>
 * Units used throughout:
 * <ul>
 * <li>A day is keyed by the millis of its local midnight ({@link #getMillisToday()},
 * {@link #convertDateToMillis(int, int, int)}); the database stores days under that value, so
 * both must give the same millis for the same day.</li>
 * <li>Dates as arrays are {year, month, day of month}, month zero-based as in
 * {@link Calendar#MONTH}.</li>
 * <li>Durations are milliseconds, unless a method says otherwise.</li>
 * </ul>
 */
public final class DateTimeUtils {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;

    /**
     * Night for the day/night colours of the walking scene: from 18:00 to 05:59.
     */
    private static final int NIGHT_START_HOUR = 18;
    private static final int NIGHT_END_HOUR = 6;

    private DateTimeUtils() {
    }

    // ------------------------------------------------------------------ days

    /**
     * @return the millis of today's local midnight.
     */
    public static long getMillisToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * @return the current time in millis.
     */
    public static long getMillisNow() {
        return System.currentTimeMillis();
    }

    /**
     * @return today as {year, month (0-11), day of month}.
     */
    public static int[] getDateToday() {
        return convertMillisToDate(System.currentTimeMillis());
    }

    /**
     * @return the day holding the given time as {year, month (0-11), day of month}.
     */
    public static int[] convertMillisToDate(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return new int[] {
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        };
    }

    /**
     * @param month zero-based, as in {@link Calendar#MONTH}
     * @return the millis of the local midnight that starts the given day.
     */
    public static long convertDateToMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * @param month zero-based, as in {@link Calendar#MONTH}
     * @return the last millisecond of the given day.
     */
    public static long getEndOfDayInMillis(int year, int month, int day) {
        // The calendar is lenient, so day + 1 past the month's end rolls into the next month.
        return convertDateToMillis(year, month, day + 1) - 1;
    }

    /**
     * @return the time the app was first installed, or 0 when it can't be read.
     */
    public static long getFirstInstallTime() {
        Context context = ApplicationData.getAppContext();
        if (context == null) {
            return 0;
        }
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The week charts have names for weeks starting on Sunday or on Monday only, so a locale
     * whose week starts on Sunday gives {@link Calendar#SUNDAY} and every other locale
     * {@link Calendar#MONDAY}.
     *
     * @return {@link Calendar#SUNDAY} or {@link Calendar#MONDAY}
     */
    public static int getFirstDayOfWeek() {
        return Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY
                ? Calendar.SUNDAY : Calendar.MONDAY;
    }

    /**
     * @return today's position (0-6) in the week starting on {@link #getFirstDayOfWeek()}.
     *         Example: a Wednesday is 3 in a week starting on Sunday and 2 in one starting on
     *         Monday.
     */
    public static int getTodayIndex() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return (today - getFirstDayOfWeek() + 7) % 7;
    }

    /**
     * @return the short weekday names of the default locale, Sunday first, as the month grid of
     *         the calendar view starts its weeks on Sunday.
     */
    public static List<String> getShortDayList() {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        List<String> days = new ArrayList<String>(7);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            days.add(names[day]);
        }
        return days;
    }

    /**
     * @return true between 18:00 and 05:59.
     */
    public static boolean isNightTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= NIGHT_START_HOUR || hour < NIGHT_END_HOUR;
    }

    /**
     * @return true when both calendars fall on the same calendar day.
     */
    public static boolean isSameDayCalendars(Calendar first, Calendar second) {
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return a calendar on today's date at the given time, seconds and millis cleared.
     */
    public static Calendar getTimeToday(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Parses a stored time of day, "H:mm" or "HH:mm" (a seconds part is ignored).
     *
     * @return {hour of day, minute}
     */
    public static int[] parseTime(String time) {
        String[] parts = time.trim().split(":");
        return new int[] {
                Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim())
        };
    }

    // ------------------------------------------------------------------ dates as text

    /**
     * @return the date of the given time in the default locale's medium format.
     */
    public static String getFormattedDateString(long millis) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
    }

    /**
     * @return the date of the given time in the device's long date format.
     */
    public static String getFormattedDateString(Context context, long millis) {
        return android.text.format.DateFormat.getLongDateFormat(context).format(new Date(millis));
    }

    /**
     * @param month zero-based, as in {@link Calendar#MONTH}
     * @return the given day in the device's long date format.
     */
    public static String getFormattedDateString(Context context, int year, int month, int day) {
        return getFormattedDateString(context, convertDateToMillis(year, month, day));
    }

    // ------------------------------------------------------------------ times of day as text

    /**
     * @return the time of day as the device shows it, 12 or 24 hours as set in the system.
     */
    public static String getTimeFormat(int hourOfDay, int minute) {
        Context context = ApplicationData.getAppContext();
        Calendar calendar = getTimeToday(hourOfDay, minute);
        if (context == null) {
            return getTimeStamp(hourOfDay, minute);
        }
        return android.text.format.DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    /**
     * @return "HH:mm" in ASCII digits, e.g. 7 and 5 give "07:05"; the format stored for
     *         schedules.
     */
    public static String getTimeStamp(int hours, int minutes) {
        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }

    // ------------------------------------------------------------------ durations

    /**
     * Splits a duration into running totals, each unit counted on its own: 3,725,000 ms gives
     * {1, 62, 3725}. {@link #getFormatTime(int[])} turns that into clock fields {1, 2, 5}.
     *
     * @param millis duration in milliseconds
     * @return {whole hours, whole minutes, whole seconds}
     */
    public static int[] getHoursMinSec(long millis) {
        long time = Math.abs(millis);
        return new int[] {
                (int) (time / HOUR),
                (int) (time / MINUTE),
                (int) (time / SECOND)
        };
    }

    /**
     * @param hoursMinSec running totals as given by {@link #getHoursMinSec(long)}
     * @return {hours, minutes 0-59, seconds 0-59}
     */
    public static int[] getFormatTime(int[] hoursMinSec) {
        return new int[] {
                hoursMinSec[0],
                hoursMinSec[1] % 60,
                hoursMinSec[2] % 60
        };
    }

    /**
     * Duration in words for shared texts, e.g. "1 hour 5 minutes 3 seconds"; units whose value
     * is 0 are left out.
     *
     * @param millis duration in milliseconds
     * @return the text, or "" when the duration is under one second.
     */
    public static String getFormatTime(long millis) {
        int[] time = getFormatTime(getHoursMinSec(millis));
        int[] singular = {
                R.string.WM_HOUR_DURATION_SPEAK,
                R.string.WM_MINUTE_DURATION_SPEAK,
                R.string.WM_SECOND_DURATION_SPEAK
        };
        int[] plural = {
                R.string.WM_HOURS_DURATION_SPEAK,
                R.string.WM_MINUTES_DURATION_SPEAK,
                R.string.WM_SECONDS_DURATION_SPEAK
        };
        Context context = ApplicationData.getAppContext();
        NumberFormat numberFormat = NumberFormat.getInstance();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < time.length; i++) {
            if (time[i] == 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(numberFormat.format(time[i])).append(' ')
                    .append(context.getString(time[i] == 1 ? singular[i] : plural[i]));
        }
        return text.toString();
    }

    /**
     * @param seconds duration in seconds
     * @return the whole hours of the duration, e.g. 5400 s gives "1".
     */
    public static String getHoursTimeStampShare(float seconds) {
        return NumberFormat.getInstance().format((long) (Math.abs(seconds) / 3600));
    }

    /**
     * @param seconds duration in seconds
     * @return the minutes past the whole hours, two digits, e.g. 5400 s gives "30".
     */
    public static String getMinuteTimeStampShare(float seconds) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumIntegerDigits(2);
        return numberFormat.format(((long) Math.abs(seconds) % 3600) / 60);
    }

    /**
     * @param millis duration in milliseconds
     * @return "HH:MM:SS", e.g. 3,725,000 ms gives "01:02:05".
     */
    public static String getWalkingTimeStamp(long millis) {
        int[] time = getFormatTime(getHoursMinSec(millis));
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", time[0], time[1], time[2]);
    }

    /**
     * @param millis duration in milliseconds
     * @return "MM:SS", or "H:MM:SS" from one hour on, as a stopwatch shows it.
     */
    public static String formatChronometerTime(long millis) {
        return DateUtils.formatElapsedTime(Math.abs(millis) / SECOND);
    }

    /**
     * @param millis duration in milliseconds
     * @return "H:MM:SS", e.g. 90,000 ms gives "0:01:30".
     */
    public static String formatHoursMinSec(long millis) {
        int[] time = getFormatTime(getHoursMinSec(millis));
        return String.format(Locale.getDefault(), "%d:%02d:%02d", time[0], time[1], time[2]);
    }

    /**
     * @param minutes may be a running total; only the minutes past the hour are shown
     * @return "H:MM", e.g. 1 and 62 give "1:02".
     */
    public static String formatClockTime(int hours, int minutes) {
        return String.format(Locale.getDefault(), "%d:%02d", hours, minutes % 60);
    }

    /**
     * @param minutes total time of a program in minutes
     * @return "H:MM", e.g. 95 gives "1:35".
     */
    public static String formatProgramTime(int minutes) {
        return formatClockTime(minutes / 60, minutes % 60);
    }

    /**
     * @param millis duration in milliseconds, e.g. a minimum interval
     * @return "H:MM", e.g. 7,200,000 ms gives "2:00".
     */
    public static String getFormatedTime(long millis) {
        int[] time = getHoursMinSec(millis);
        return formatClockTime(time[0], time[1]);
    }

    /**
     * @param millis duration in milliseconds
     * @return "MM:SS", or "HH:MM:SS" from one hour on.
     */
    public static String getChronometerTimeStamp(long millis) {
        return getChronometerTimeStamp(millis, false, false);
    }

    /**
     * @param millis duration in milliseconds; negative when behind, for a difference
     * @param signed puts "+" before a positive and "-" before a negative value (zero has none)
     */
    public static String getChronometerTimeStamp(long millis, boolean signed) {
        return getChronometerTimeStamp(millis, signed, false);
    }

    /**
     * Chronometer text of a duration or of a time difference.
     * Example: -75,000 ms signed gives "-01:15", or "-1:15" compact.
     *
     * @param millis duration in milliseconds; negative when behind, for a difference
     * @param signed puts "+" before a positive and "-" before a negative value (zero has none)
     * @param compact leaves the leading field unpadded, for small watch screens
     * @return "MM:SS", or "HH:MM:SS" from one hour on, with the sign if asked for
     */
    public static String getChronometerTimeStamp(long millis, boolean signed, boolean compact) {
        int[] time = getFormatTime(getHoursMinSec(millis));
        String leading = compact ? "%d" : "%02d";
        String text;
        if (time[0] > 0) {
            text = String.format(Locale.getDefault(), leading + ":%02d:%02d",
                    time[0], time[1], time[2]);
        } else {
            text = String.format(Locale.getDefault(), leading + ":%02d", time[1], time[2]);
        }
        if (signed && time[2] + time[1] + time[0] > 0) {
            text = (millis < 0 ? "-" : "+") + text;
        }
        return text;
    }

    /**
     * @return the chronometer text of time - otherTime, see
     *         {@link #getChronometerTimeStamp(long, boolean, boolean)}.
     */
    public static String getChronometerDiffTimeStamp(long time, long otherTime, boolean signed) {
        return getChronometerTimeStamp(time - otherTime, signed, false);
    }

    /**
     * @return the chronometer text of time - otherTime, see
     *         {@link #getChronometerTimeStamp(long, boolean, boolean)}.
     */
    public static String getChronometerDiffTimeStamp(long time, long otherTime, boolean signed,
            boolean compact) {
        return getChronometerTimeStamp(time - otherTime, signed, compact);
    }
}
