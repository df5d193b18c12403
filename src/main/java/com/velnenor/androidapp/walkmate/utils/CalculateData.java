package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static conversion and formatting helpers. Most results depend on user settings read from
 * ApplicationData preferences (stride, distance unit, weight, gender, height), so the same input
 * can format differently after a settings change.
 */
public final class CalculateData {
    /**
     * Stride factors are multiplied by height in inches in getAverageStride. For example, a
     * woman of 1.75 m gives 68.8975 in * 0.413 * 2.54 / 100 = 0.72275, which rounds to 0.72 m.
     */
    static final float WOMAN_WALK_STRIDE_LENGTH = 0.413f;
    static final float MAN_WALK_STRIDE_LENGTH = 0.415f;

    /**
     * Multiplied by kilometers walked; the product is then multiplied by 1000 for the grams value
     * shown.
     */
    private static final float ROAD_CALCULATION_FACTOR = 0.20365f;

    /**
     * Milliseconds a step takes at an average walking pace of two steps a second.
     */
    private static final long AVERAGE_STEP_TIME = 500L;

    private CalculateData() {

    }

    /**
     * Get current CO2 emission based on steps. Formatted using application
     * locale.
     *
     * @param steps current steps
     * @param appendUnit append unit or not
     * @return formatted value and units
     */
    public static String getCO2(final int steps, final boolean appendUnit) {
        return  getCO2(steps, appendUnit, Locale.getDefault());
    }

    /**
     * Get current CO2 emission based on steps. Formatted using specified
     * locale.
     *
     * @param steps current steps
     * @param appendUnit append unit or not
     * @param locale Specific locale to format with
     * @return formatted value and units
     */
    public static String getCO2(final int steps, final boolean appendUnit, final Locale locale) {

        Context context = ApplicationData.getAppContext();
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();

        float stepSize = prefs.getUserAverageStrideLength();

        // Display formatter in the caller's locale, rounded to whole grams.
        NumberFormat resultCalc = NumberFormat.getInstance(locale); // display value
        resultCalc.setMaximumFractionDigits(0);

        // Locale.ENGLISH guarantees a '.' separator in the "0.00" output. Double.parseDouble below
        // would throw NumberFormatException on a ',' separator.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH); // calculation value
        df.applyPattern("0.00");
        // Kilometers are rounded to two decimals before the factor is applied. For example, 10000
        // steps at 0.72 m gives "7.20", then 0.20365 * 7.2 = 1.46628, shown as 1466 g.
        String newString = df.format(steps * stepSize / 1000);
        double num2loss = (double) ROAD_CALCULATION_FACTOR * Double.parseDouble(newString);

        String result = "";
        if (!appendUnit) {
            result = resultCalc.format((num2loss * 1000));
        } else {
            String valueUnitLocId = context.getString(R.string.WM_TXT_VALUE_UNIT);
            String shortGrams = context.getString(R.string.WM_UNIT_SHORT_GRAMS);
            // trim drops the whitespace the value/unit pattern leaves at either end.
            result = MessageFormat.format(valueUnitLocId, resultCalc.format((num2loss * 1000)), shortGrams).trim();
        }

        return result;
    }

    /**
     * The CO2 saved by the steps in grams, as {@link #getCO2(int)} gives it.
     */
    public static float getCO2Saved(final Context context, final int steps) {
        return getCO2(steps);
    }

    /**
     * Estimates the walking time the steps took, at the average walking pace.
     *
     * @return the time in milliseconds, the unit the daily activity time is stored in
     */
    public static long getTimeToTakeSteps(final int steps) {
        return steps * AVERAGE_STEP_TIME;
    }

    /**
     * The share of the total that the value makes up, in whole percent, truncated and not capped:
     * 12500 of 10000 gives 125. A total of 0 gives 0.
     */
    public static int getPercentage(final int total, final int value) {
        return (total != 0) ? (int) ((100L * value) / total) : 0;
    }

    /**
     * Unlike the String variants, this skips the two-decimal kilometer rounding and truncates
     * toward zero. Results can differ by a gram from the formatted value.
     */
    public static int getCO2(final int steps) {

        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        float stepSize = prefs.getUserAverageStrideLength();
        double num2loss = steps * stepSize / 1000 * ROAD_CALCULATION_FACTOR;

        return (int) (num2loss * 1000);

    }

    /**
     * Get the formatted distance.
     *
     * @param distanceInMeters distance in meters to format.
     * @param isHideUnit should unit be omitted in the output string.
     * @param isSmartBandTalk , if the return string is for smartband
     * @return The formatted distance in the desired unit
     */

    public static String getFormattedDistance(final float distanceInMeters, final boolean isHideUnit,
            final boolean isSmartBandTalk) {
        return getFormattedDistance(distanceInMeters, isHideUnit, Locale.getDefault(),
                isSmartBandTalk);

    }

    /**
     * Same as {@link #getFormattedDistance(float, boolean, Locale, boolean)}, not for the
     * smartband.
     */
    public static String getFormattedDistance(final float distanceInMeters, final boolean isHideUnit,
            final Locale locale) {
        return getFormattedDistance(distanceInMeters, isHideUnit, locale, false);
    }

    /**
     * Formats a distance in the given unit (1 miles, any other value kilometers) with two decimals
     * and the unit. With roundUp the value is rounded half even, as for a distance the user
     * entered, otherwise it is rounded down, as for a measured one.
     *
     * @param distanceInMeters distance in meters to format.
     * @param distanceUnit the distance unit setting to format in.
     * @param roundUp round half even instead of rounding down
     */
    public static String getDistancePerUnit(final float distanceInMeters, final int distanceUnit,
            final boolean roundUp) {
        Context context = ApplicationData.getAppContext();
        String value;
        String unit;
        if (distanceUnit == 1) {
            value = getKilometersInMiles(distanceInMeters, roundUp);
            unit = context.getString(R.string.WM_UNIT_SHORT_MILES);
        } else {
            DecimalFormat resultCalc = new DecimalFormat("0.00");
            resultCalc.setRoundingMode(roundUp ? RoundingMode.HALF_EVEN : RoundingMode.DOWN);
            value = resultCalc.format(distanceInMeters / 1000);
            unit = context.getString(R.string.WM_UNIT_SHORT_KILOMETERS);
        }
        return MessageFormat.format(context.getString(R.string.WM_TXT_VALUE_UNIT), value, unit)
                .trim();
    }

    /**
     * Gets the formatted laps. (Categorize laps and lap(s))
     *
     * @param laps the laps
     * @return the formatted laps
     */
    public static String getFormattedLaps(final float laps) {

        Context context = ApplicationData.getAppContext();
        String valueUnitLocId = context.getResources().getString(R.string.WM_TXT_VALUE_UNIT);
        // Only exactly 0 and 1 take the singular unit; fractional values such as 0.5 take the
        // plural. MessageFormat formats the float in the default locale.
        if ((laps == 0) || (laps == 1)) {
            String unitLocId = context.getResources().getString(R.string.WM_LAP);
            return MessageFormat.format(valueUnitLocId, laps, unitLocId);
        } else {
            String unitLocId = context.getResources().getString(R.string.WM_LAPS);
            return MessageFormat.format(valueUnitLocId, laps, unitLocId);
        }
    }

    /**
     * Get the formatted distance using the locale given.
     *
     * @param distanceInMeters distance in meters to format.
     * @param isHideUnit should unit be omitted in the output string.
     * @param locale specific locale.
     * @param isSmartBandTalk , if the return string is for smartband
     * @return the formatted distance in the desired unit, null for an unknown unit
     */
    public static String getFormattedDistance(final float distanceInMeters, boolean isHideUnit,
            final Locale locale, boolean isSmartBandTalk) {

        // Every kilometer and mile value is shown with exactly two decimals.
        NumberFormat resultCalc = NumberFormat.getInstance(locale);
        resultCalc.setMaximumFractionDigits(2);
        resultCalc.setMinimumFractionDigits(2);

        String result = null;

        Context context = ApplicationData.getAppContext();
        String valueUnitLocId = context.getResources().getString(R.string.WM_TXT_VALUE_UNIT);
        int distanceUnit = ApplicationData.getPreferences().getDistanceUnit();
        // Only unit values 0 (kilometers) and 1 (miles) are handled; any other stored value,
        // including 8, returns null.
        switch (distanceUnit) {
            case 0: // kilometers
                // Below 1000 m the value is whole meters truncated by the int cast, e.g. 999.9 m
                // shows "999". MessageFormat formats it in the default locale, not the given one.
                if (distanceInMeters < 1000) {
                    String unitLocId = context.getResources().getString(
                            R.string.WM_UNIT_SHORT_METERS);
                    if (isSmartBandTalk) {
                        unitLocId = context.getResources().getString(
                                R.string.WM_SMARTBANDTALK_UNIT_METERS);
                    }
                    resultCalc.setRoundingMode(RoundingMode.DOWN);
                    // With the unit hidden, the pattern keeps its separator whitespace, which trim
                    // removes.
                    String unit = (isHideUnit) ? "" : unitLocId;
                    result = MessageFormat.format(valueUnitLocId, (int) distanceInMeters,
                            unit).trim();
                } else {
                    String unitLocId = context.getResources().getString(
                            R.string.WM_UNIT_SHORT_KILOMETERS);
                    if (isSmartBandTalk) {
                        unitLocId = context.getResources().getString(
                                R.string.WM_SMARTBANDTALK_UNIT_KILOMETERS);
                    }
                    // Rounds half-even to two decimals, e.g. 1234.5 m becomes 1.2345 km, shown as
                    // "1.23".
                    resultCalc.setRoundingMode(RoundingMode.HALF_EVEN);
                    String unit = (isHideUnit) ? "" : unitLocId;
                    result = MessageFormat.format(valueUnitLocId,
                            resultCalc.format((distanceInMeters / 1000)),
                            unit).trim();
                }
                break;

            case 1: // miles
                String unitLocId = context.getResources().getString(R.string.WM_UNIT_SHORT_MILES);
                if (isSmartBandTalk) {
                    unitLocId = context.getResources().getString(
                            R.string.WM_SMARTBANDTALK_UNIT_MILES);
                }
                String unit = (isHideUnit) ? "" : unitLocId;
                // Meters to miles, e.g. 1609.344 m gives about 1.00 mi.
                result = MessageFormat.format(valueUnitLocId,
                        resultCalc.format(distanceInMeters * Constants.MILES_PER_METER),
                        unit).trim();
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Gets the formatted steps using application locale.
     *
     * @param stepsCount the steps count
     * @param isHideUnit should unit be omitted in the output string.
     * @return the formatted steps
     */
    public static String getFormattedSteps(final int stepsCount, boolean isHideUnit) {
        return getFormattedSteps(stepsCount, isHideUnit, Locale.getDefault());
    }

    /**
     * Gets the formatted steps using the locale given.
     *
     * @param stepsCount the steps count
     * @param isHideUnit should unit be omitted in the output string.
     * @param locale Specific locale.
     * @return the formatted steps
     */
    public static String getFormattedSteps(final int stepsCount, boolean isHideUnit,
            final Locale locale) {

        Context context = ApplicationData.getAppContext();
        String valueUnitLocId = context.getResources().getString(R.string.WM_TXT_VALUE_UNIT);
        NumberFormat resultCalc = NumberFormat.getInstance(locale);
        resultCalc.setMaximumFractionDigits(0);
        String unitLocId = context.getResources().getString(R.string.WM_UNIT_STEPS);
        String unit = (isHideUnit) ? "" : unitLocId;
        // Whole steps with the locale's grouping, e.g. 12345 shows as "12,345" in English.
        return MessageFormat.format(valueUnitLocId, resultCalc.format(stepsCount), unit).trim();
    }

    /**
     * Gets the formatted calories.
     *
     * @param caloriesBurned the calories burned
     * @param isHideUnit should unit be omitted in the output string.
     * @return the formatted calories
     */
    public static String getFormattedCalories(final float caloriesBurned, boolean isHideUnit) {

        return getFormattedCalories(caloriesBurned, isHideUnit, Locale.getDefault()).trim();
    }

    /**
     * Gets the formatted calories.
     *
     * @param caloriesBurned the calories burned
     * @param isHideUnit should unit be omitted in the output string.
     * @param locale Specific locale.
     * @return the formatted calories
     */
    public static String getFormattedCalories(float caloriesBurned, boolean isHideUnit,
            final Locale locale) {

        Context context = ApplicationData.getAppContext();
        String valueUnitLocId = context.getResources().getString(R.string.WM_TXT_VALUE_UNIT);
        String unitLocId;
        NumberFormat resultCalc = NumberFormat.getInstance(locale);

        // From 1000 up, the value switches to kilocalories with up to two decimals, e.g. 1500
        // shows as 1.5. A value like 999.6 stays in calories and rounds to "1,000".
        if (caloriesBurned >= 1000) {
            caloriesBurned /= 1000;

            resultCalc.setMaximumFractionDigits(2);

            unitLocId = context.getResources().getString(R.string.WM_UNIT_SHORT_KILOCALORIES);
        } else {
            resultCalc.setMaximumFractionDigits(0);
            unitLocId = context.getResources().getString(R.string.WM_UNIT_SHORT_CALORIES);
        }

        String unit = (isHideUnit) ? "" : unitLocId;
        return MessageFormat.format(valueUnitLocId, resultCalc.format(caloriesBurned), unit).trim();
    }

    /**
     * Helper method which calculates Kilometers in Miles.
     *
     * @param kilometersInMeters Distance travelled in meters
     * @param roundUp round half even instead of rounding down
     * @return the distance in miles with two decimals
     */
    public static String getKilometersInMiles(final float kilometersInMeters,
            final boolean roundUp) {
        // The pattern uses default-locale symbols, so the separator may be ','. For example, 1000
        // m without roundUp gives 0.62137, shown as "0.62".
        DecimalFormat resultCalc = new DecimalFormat("0.00");
        if (roundUp) {
            resultCalc.setRoundingMode(RoundingMode.HALF_EVEN);
        } else {
            resultCalc.setRoundingMode(RoundingMode.DOWN);
        }
        return resultCalc.format(kilometersInMeters * Constants.MILES_PER_METER);
    }

    /**
     * Get the formatted speed based on active distance unit in application
     * settings. This function should normally be used when an User Interface
     * item is to be displayed, if the speed is to be spoken this function
     * should not be used since it also adds the formated speed units.
     *
     * @param speedInMeterSecond - current speed in meters/sec.
     * @return the formatted speed.
     */
    public static String getFormattedSpeed(final float speedInMeterSecond) {
        return getFormattedSpeed(speedInMeterSecond, Locale.getDefault(), false);
    }

    /**
     * Get the formatted speed based on active distance unit in application
     * settings. This function should normally be used when an User Interface
     * item is to be displayed, if the speed is to be spoken this function
     * should not be used since it also adds the formated speed units.
     *
     * @param speedInMeterSecond - current speed in meters/sec.
     * @return the formatted speed.
     */
    public static String getFormattedSpeed(final float speedInMeterSecond, final Locale locale,
            final boolean isHideUnit) {

        Context context = ApplicationData.getAppContext();
        String localizedPattern = ApplicationData.getAppContext().getString(
                R.string.WM_TXT_VALUE_UNIT);

        // Speeds show at most one decimal, e.g. 1.5 m/s in kilometers gives 5.4 km/h.
        NumberFormat resultCalc = NumberFormat.getInstance(locale);
        resultCalc.setMaximumFractionDigits(1);
        String result = null;
        String unit = null;

        int distanceUnit = ApplicationData.getPreferences().getDistanceUnit();

        // Unit values other than 0, 1 and 8 log a warning and return null. The result is not
        // trimmed, so a hidden unit leaves pattern whitespace.
        switch (distanceUnit) {
            case 0: // kilometers
                float speed = getSpeed(speedInMeterSecond);
                unit = (isHideUnit) ? "" : context
                        .getString(R.string.WM_UNIT_SHORT_KILOMETERS_PER_HOUR);
                result = MessageFormat.format(localizedPattern,
                        resultCalc.format(speed), unit);
                break;

            case 1: // miles
                float milesSpeed = getSpeed(speedInMeterSecond);
                unit = (isHideUnit) ? "" : context.getString(R.string.WM_UNIT_SHORT_MILES_PER_HOUR);
                result = MessageFormat.format(localizedPattern,
                        resultCalc.format(milesSpeed), unit);
                break;

            case 8: // meters per second
                float msSpeed = getSpeed(speedInMeterSecond);
                unit = (isHideUnit) ? "" : context
                        .getString(R.string.WM_UNIT_SHORT_METERS_PER_SECOND);
                result = MessageFormat.format(localizedPattern,
                        resultCalc.format(msSpeed),
                        unit);
                break;

            default:
                Logger.LOGW(CalculateData.class.getName(), "Invalid Switch Unit (getFormattedSpeed)");
                break;
        }
        return result;
    }

    /**
     * Get the units of the speed.
     *
     * @return The speed unit.
     */
    public static String getUnitSpeed() {
        Context context = ApplicationData.getAppContext();
        int distanceUnit = ApplicationData.getPreferences().getDistanceUnit();
        // Meters per second is kept for any unknown unit value.
        String unitSpeed = context.getString(R.string.WM_UNIT_SHORT_METERS_PER_SECOND);
        switch (distanceUnit) {
            case 0:
                unitSpeed = context.getString(R.string.WM_UNIT_SHORT_KILOMETERS_PER_HOUR);
                break;
            case 1:
                unitSpeed = context.getString(R.string.WM_UNIT_SHORT_MILES_PER_HOUR);
                break;
            case 8:
                unitSpeed = context.getString(R.string.WM_UNIT_SHORT_METERS_PER_SECOND);
                break;
            default:
                Logger.LOGW(CalculateData.class.getName(),
                        "Invalid Distance Unit (getUnitSpeed) ");
                break;
        }

        return unitSpeed;

    }

    /**
     * Formats a speed in the given distance unit (0 kilometers per hour, 1 miles per hour, any
     * other value meters per second) with at most one decimal and the unit.
     *
     * @param speedInMeterSecond Speed to convert in meters/sec.
     * @param distanceUnit the distance unit setting to format in.
     */
    public static String getSpeed(final Context context, final float speedInMeterSecond,
            final int distanceUnit) {
        float speed = speedInMeterSecond;
        String unit = context.getString(R.string.WM_UNIT_SHORT_METERS_PER_SECOND);
        if (distanceUnit == 0) {
            speed = speedInMeterSecond * Constants.METER_PER_SECOND_IN_KM_HOUR;
            unit = context.getString(R.string.WM_UNIT_SHORT_KILOMETERS_PER_HOUR);
        } else if (distanceUnit == 1) {
            speed = speedInMeterSecond * Constants.MILES_HOUR_PER_METER_SECOND;
            unit = context.getString(R.string.WM_UNIT_SHORT_MILES_PER_HOUR);
        }
        NumberFormat resultCalc = NumberFormat.getInstance();
        resultCalc.setMaximumFractionDigits(1);
        return MessageFormat.format(context.getString(R.string.WM_TXT_VALUE_UNIT),
                resultCalc.format(speed), unit).trim();
    }

    /**
     * Get the speed based on active distance unit in application settings.
     *
     * @param speedInMeterSecond Speed to convert in meters/sec.
     * @return the speed.
     */
    public static float getSpeed(final float speedInMeterSecond) {

        // Unknown unit values yield 0.
        float speed = 0;

        int distanceUnit = ApplicationData.getPreferences().getDistanceUnit();

        switch (distanceUnit) {
            case 0:
                // 1 m/s = 3.6 km/h.
                speed = speedInMeterSecond * Constants.METER_PER_SECOND_IN_KM_HOUR;
                break;

            case 1:
                // 1 m/s is about 2.236 mph.
                speed = speedInMeterSecond * Constants.MILES_HOUR_PER_METER_SECOND;
                break;

            case 8:
                speed = speedInMeterSecond;
                break;

            default:
                Logger.LOGW(CalculateData.class.getName(), "Invalid Distance Unit (getSpeed)");
                break;
        }
        return speed;

    }

    /**
     * Gets the heart rate formatted string.
     *
     * @param bpm , the value of bpm.
     * @return The formatted heart rate in BPM unit.
     */
    public static String getFormattedHeartRate(final int bpm) {
        Context context = ApplicationData.getAppContext();
        String valueUnitLocId = context.getString(R.string.WM_TXT_VALUE_UNIT);
        String unitLocId = context.getString(R.string.WM_UNIT_SHORT_BEATS_PER_MINUTE);

        return MessageFormat.format(valueUnitLocId, bpm, unitLocId);
    }

    /**
     * Gets the calories burned formatted string. Includes the types of
     * calories, e.g. calories or kilo calories.
     *
     * @param distance , The distance traveled
     * @param locale , Defines the customized Locale
     * @param isHideUnit , Sets if the "Calories" sufix should be hidden
     * @return A formatted string with amount of calories burned
     */
    public static String getCaloriesBurnedString(final float distance, final Locale locale,
            final boolean isHideUnit, final boolean isSmartBandTalk) {
        NumberFormat calorieFormat;

        // A null locale falls back to the default locale.
        if (null != locale) {
            calorieFormat = NumberFormat.getInstance(locale);
        } else {
            calorieFormat = NumberFormat.getInstance();
        }

        calorieFormat.setMaximumFractionDigits(0);
        calorieFormat.setMinimumIntegerDigits(1);
        // Integer digits beyond nine are dropped from the left.
        calorieFormat.setMaximumIntegerDigits(9);

        String result;
        float calories = getCaloriesBurned(distance);

        Context context = ApplicationData.getAppContext();
        String caloriesUnit = context.getResources().getString(R.string.WM_UNIT_SHORT_CALORIES);
        if (isSmartBandTalk) {
            caloriesUnit = context.getResources().getString(
                    R.string.WM_SMARTBANDTALK_UNIT_CALORIES);
        }

        // The switch to kilocalories is strictly above 1000 here, so exactly 1000 shows as "1,000"
        // calories. getFormattedCalories switches at 1000.
        if (calories > 1000) {
            calories /= 1000;
            calorieFormat.setMaximumFractionDigits(2);

            caloriesUnit = context.getResources().getString(R.string.WM_UNIT_SHORT_KILOCALORIES);
            if (isSmartBandTalk) {
                caloriesUnit = context.getResources()
                        .getString(R.string.WM_SMARTBANDTALK_UNIT_KILOCALORIES);
            }
        }

        if (isHideUnit) {
            result = calorieFormat.format(calories);
        } else {
            // The unit is joined with a literal space, not through the WM_TXT_VALUE_UNIT pattern.
            result = calorieFormat.format(calories) + " " + caloriesUnit;
        }

        return result;
    }

    /**
     * Same as {@link #getCaloriesBurnedString(float, Locale, boolean, boolean)}, not for the
     * smartband.
     */
    public static String getCaloriesBurnedString(final float distance, final Locale locale,
            final boolean isHideUnit) {
        return getCaloriesBurnedString(distance, locale, isHideUnit, false);
    }

    /**
     * Distance in meters is converted to miles and weight is read in pounds. For example, 1609 m
     * at 154 lb gives 3.5 * 154 / 5.5 * 1.0 = 98 calories, rounded to a whole value.
     */
    public static float getCaloriesBurned(final float distance) {
        float distanceInMiles = distance * Constants.MILES_PER_METER;
        float weight = ApplicationData.getPreferences().getWeightInPounds();
        float f = (3.5f * weight / 5.5f) * distanceInMiles;
        f = Math.round(f);
        return f;
    }

    /**
     * Get the formated number to show like 00.00
     *
     * @return An array with two numbers, integer an decimals
     */
    public static String[] getValuesFormat(float value) {

        // minimumFractionDigits 2 ensures index 1 always exists after the split. Values of 1000 or
        // more keep a ',' grouping separator in the integer part. For example, 3.456 gives ["3",
        // "45"], truncated by RoundingMode.DOWN.
        NumberFormat formater = NumberFormat.getInstance(Locale.US); // Ensure decimal separator is a '.' to avoid locale issues
        formater.setMaximumFractionDigits(2);
        formater.setMinimumFractionDigits(2);
        formater.setRoundingMode(RoundingMode.DOWN);
        String numberFormat[] = formater.format(value).split("\\.");

        if (numberFormat[1].length() > 2) {
            numberFormat[1] = numberFormat[1].substring(0, 2);
        }
        return numberFormat;
    }

    /**
     * Get the formated number to show like 00.00
     *
     * @return An array with two numbers, integer an decimals
     */
    public static String[] getValuesFormatSpeak(float value) {

        // Same US-locale split as getValuesFormat: two truncated decimals, so index 1 always
        // exists.
        NumberFormat formater = NumberFormat.getInstance(Locale.US); // Ensure decimal separator is a '.' to avoid locale issues
        formater.setMaximumFractionDigits(2);
        formater.setMinimumFractionDigits(2);
        formater.setRoundingMode(RoundingMode.DOWN);
        String numberFormat[] = formater.format(value).split("\\.");

        if (numberFormat[1].length() == 2) {
            numberFormat[1] = String.valueOf(Integer.parseInt(numberFormat[1]) * 10);
       }
        return numberFormat;
    }

    /**
     * Convert pounds per kilogram.
     *
     * @param kilogram , Parameter to convert.
     * @return The value converted.
     */
    public static float getPoundsPerKilogram(float kilogram) {
        return 2.0f * kilogram;
    }

    /**
     * Convert inch per meter.
     *
     * @param meter , Parameter to convert.
     * @return The value converted.
     */
    public static int getInchesPerMeter(float meter) {
        // Returns only the inches left after whole feet; pair it with getFeetPerMeter. For
        // example, 1.75 m is 5.741 ft, so 0.741 * 12 = 8.9, which rounds to 9.
        float num = meter / Constants.METERS_PER_FOOT;
        num = (num - (int) num) * 12;

        return Math.round(num);
    }

    /**
     * Convert feet per meter.
     *
     * @param meter , Parameter to convert.
     * @return The value converted.
     */
    public static int getFeetPerMeter(float meter) {
        float num = meter / Constants.METERS_PER_FOOT;

        // The int cast truncates to whole feet, e.g. 1.75 m gives 5.
        return (int) num;
    }

    /**
     * Calculate the average step length value
     *
     * @return the value of step length in meters
     */
    public static float getAverageStride() {
        float walkValue = MAN_WALK_STRIDE_LENGTH;
        if (ApplicationData.getPreferences().getGender() == 0) {
            walkValue = WOMAN_WALK_STRIDE_LENGTH;
        }
        float foot = ApplicationData.getPreferences().getHeight() * Constants.INCHES_PER_METER; // convert height in
        // meters to inches

        foot = foot * walkValue * Constants.CM_PER_INCH; // stride factor and convert inch to cm
        foot = foot / 100; // conver cm to meter

        foot = round(foot, 2);

        return foot;
    }

    /**
     * Float.toString gives BigDecimal the float's shortest decimal form rather than its binary
     * expansion. A value printed as 0.725 therefore rounds half-up to 0.73.
     */
    private static float round(final float d, final int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Gets a string containing the formatted fileSize of the selected file
     *
     * @param fileSize , the value in bytes of the selected file.
     * @return A string with the format of the file size: value + unit.
     */
    public static String getFormattedFileSize(final int fileSize) {
        Resources res = ApplicationData.getAppContext().getResources();
        String unitLocId = "";
        int size;

        // Units step by 1024 and integer division truncates, e.g. 1536 bytes shows as 1 KB.
        // Negative sizes fall into the byte branch.
        if (fileSize < Constants.KILOBYTE_IN_BYTES) {
            size = fileSize;
            unitLocId = res.getString(R.string.WM_UNIT_SHORT_BYTE);
        } else if (fileSize < Constants.MEGABYTE_IN_BYTES) {
            size = fileSize / Constants.KILOBYTE_IN_BYTES;
            unitLocId = res.getString(R.string.WM_UNIT_SHORT_KILO_BYTE);
        } else {
            size = fileSize / Constants.MEGABYTE_IN_BYTES;
            unitLocId = res.getString(R.string.WM_UNIT_SHORT_MEGA_BYTE);
        }
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        final String formatedSize = nf.format(size);
        final String valueUnitLocId = res.getString(R.string.WM_TXT_VALUE_UNIT);

        return MessageFormat.format(valueUnitLocId, formatedSize, unitLocId);
    }

    /**
     * Gets a string containing the decimal separator that are used in selected
     * Locale. The separator is scaped if it is "." This string is used in
     * regular expressions
     *
     * @param locale . The locale needed.
     * @return A string with the decimal separator escaped if it is ".".
     */
    public static String getDecimalSeparator(Locale locale) {
        NumberFormat nf = NumberFormat.getInstance(locale);
        // The cast throws ClassCastException if the locale's NumberFormat is not a DecimalFormat.
        DecimalFormat df = (DecimalFormat) nf;
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        char separatorChar = dfs.getDecimalSeparator();
        String separator = String.valueOf(separatorChar);

        // if "." is the separator, it is scaped because character '.' have a
        // special mean in regular expresions matching
        return (separatorChar == '.' ? "\\" + separator : separator);
    }

    /**
     * Format the water drunk value into corresponding string.
     *
     * @param waterDrunkInMl Water drunk value in ml
     * @param isHideUnit flag for hide unit
     * @return String formatted value
     */
    public static String getFormattedWaterDrank(float waterDrunkInMl, final boolean isHideUnit) {

        // Uses the default locale, rounded to whole milliliters.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        Resources res = ApplicationData.getAppContext().getResources();
        String unit = res.getString(R.string.WM_UNIT_SHORT_MILLILITERS);

        return MessageFormat.format(res.getString(R.string.WM_TXT_VALUE_UNIT),
                nf.format(waterDrunkInMl), isHideUnit ? "" : unit);
    }

    /**
     * Splits a glass count into full bottles of four glasses and the remaining glasses.
     */
    public static List<Integer> convertToBottle(int glassWater) {
        List<Integer> storage = new ArrayList<>();
        // Result is [bottles, remaining glasses], e.g. 10 gives [2, 2]. Java division truncates
        // toward zero, so -5 gives [-1, -1].
        int bottle = glassWater / Constants.DEFAULT_GLASS_PER_BOTTLE;
        glassWater %= Constants.DEFAULT_GLASS_PER_BOTTLE;

        storage.add(bottle);
        storage.add(glassWater);

        return storage;
    }
    /**
     * Filter out speed outliers using Standard Deviation (short version).
     *
     * @param geoPoints received points
     * @return processed points
     */
    public static ArrayList<GeoPoint> standardDeviationFilter(
            ArrayList<GeoPoint> geoPoints) {

        final double SD_FACTOR = 1;
        int originalSize = geoPoints.size();
        List<Float> speedPoints = new ArrayList<Float>();
        for (GeoPoint gp : geoPoints) {
            speedPoints.add(gp.getSpeed());
        }

        float avgSpeed = getAvgSpeed(speedPoints);
        double stdDeviation = getStdDeviation(speedPoints, avgSpeed);
        stdDeviation *= SD_FACTOR;
        float min = (float) (avgSpeed - stdDeviation);
        float max = (float) (avgSpeed + stdDeviation);

        // iterator.remove allows removal during traversal without ConcurrentModificationException.
        // counter tracks original positions, removed ones included, so originalSize - 1 still
        // marks the original last point.
        Iterator<GeoPoint> iterator = geoPoints.iterator();
        int counter = 0;
        while (iterator.hasNext()) {
            GeoPoint gp = iterator.next();

            if (gp.getSpeed() < min || gp.getSpeed() > max) {
                // the first and the last point are always kept
                if (counter != 0 && counter != originalSize - 1) {
                    iterator.remove();
                }
            }
            counter++;
        }

        return geoPoints;

    }

    private static float getAvgSpeed(final List<Float> speedPoints) {
        float sumOfSpeeDoubleList = 0;
        for (float speed : speedPoints) {
            sumOfSpeeDoubleList += speed;
        }
        // An empty list gives 0f / 0, which is NaN.
        return sumOfSpeeDoubleList / speedPoints.size();
    }

    /**
     * Helper method to get standard deviation.
     *
     * @param speedPoints list of current points
     * @param avgSpeed average speed
     */
    private static double getStdDeviation(final List<Float> speedPoints,
            final float avgSpeed) {

        // A single sample returns 0 because the n - 1 denominator would be zero.
        if (speedPoints.size() == 1) {
            return 0;
        }

        double sd = 0;
        for (int i = 0; i < speedPoints.size(); i++) {
            double result = speedPoints.get(i) - avgSpeed;

            sd += result * result;
        }
        // Sample standard deviation, dividing by n - 1.
        return Math.sqrt(1.0 / (speedPoints.size() - 1) * sd);
    }

    /**
     * Helper method for calculation of average speed in calendar.
     *
     * @param monthData month.
     * @return average speed per second in a given month.
     */
    public static float calculateMonthAverageSpeed(final MonthData monthData) {
        float avgSpeed = 0f;

        // Milliseconds are truncated to whole seconds. Totals under one second give 0 and return
        // speed 0, e.g. 5000 over 3600000 ms gives about 1.39 per second.
        long timeInSec = TimeUnit.MILLISECONDS.toSeconds((monthData.getTotalTime()));

        if (timeInSec != 0) {
            avgSpeed = monthData.getTotalDistance() / timeInSec;
        }

        return avgSpeed;
    }
}
