package com.velnenor.androidapp.walkmate.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.facebook.FacebookUtils;
import com.velnenor.androidapp.walkmate.heartbeat.HeartSensorHelper;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This is responsible for collect all the common things that are being showed or used in Settings. In other words, the
 * methods here return Strings or formatted Strings to be used in the GUI or return parcels of information. It should
 * never create any View, all the methods should return Strings.
 */
public final class SettingsUtils {
    /**
     * Bluetooth scan duration.
     */
    public static final int BLUETOOTH_SCAN_DURATION = 12000;

    /**
     * The smallest stride length (in cm) offered by the Stride Picker.
     */
    private static final int STRIDE_LENGTH_OFFSET = 30;

    /**
     * The number of elements on the First Height Picker in meters.
     */
    private static final int HEIGHT_FIRST_PICKER_METERS = 2;

    /**
     * The number of elements on the First Height Picker in feets.
     */
    private static final int HEIGHT_FIRST_PICKER_FEETS = 6;

    /**
     * The possible values of the first Height Picker (meters or feet), from 1 to 8.
     */
    private enum FIRST_PICKER_VALUES {
        /**
         * Order matters here. Each constant's ordinal plus one is the picker value it stands for,
         * and getSecondPickerSize looks them up by value - 1, so reordering or inserting constants
         * changes which column size each value gets.
         */
        ONE,
        TWO,
        THREE,
        FOUR,
        FIVE,
        SIX,
        SEVEN,
        EIGHT
    }

    /**
     * Used to return Height values when the Picker only offers values from 0 to 250.
     */
    private static final int DEFAULT_HEIGHT_VALUES_SIZE = 251;

    /*
     * The purpose of having constants for tags for the different dialogs is that then we can easily recognize
     * previously shown dialogs after a screen rotation. It is not necessary to have some constants, but it can make
     * maintenance easier.
     */
    /**
     * Constant value for the start training countdown time dialog.
     */
    private static final String DIALOG_START_TRAINING_COUNTDOWN = "dialog_start_training_countdown";

    /**
     * Constant value for the auto pause/resume training dialog.
     */
    private static final String DIALOG_TRAINING_AUTOPAUSE = "dialog_training_autopause";

    /**
     * String containing dialog tags.
     */
    private static String[] mDialogs = {DIALOG_START_TRAINING_COUNTDOWN, DIALOG_TRAINING_AUTOPAUSE};

    /**
     * Return the Unit for the distance depending on metrics system as String.
     * 
     * @param onlyUnit {@code true} if you want only the short Unit. {@code false} if you want the long one.
     * 
     * @return The {@link String} containing the right unit for distance.
     */
    public static String getDistanceUnit(boolean onlyUnit) {
        // Distance unit 0 gives kilometres; any other value gives miles.
        if (ApplicationData.getPreferences().getDistanceUnit() == 0) {
            return ApplicationData.getAppContext().getString(onlyUnit ? R.string.WM_UNIT_SHORT_KILOMETERS
                    : R.string.WM_UNIT_KILOMETERS);
        } else {
            return ApplicationData.getAppContext().getString(
                    onlyUnit ? R.string.WM_UNIT_SHORT_MILES : R.string.WM_UNIT_MILES);
        }
    }

    /**
     * Get the information (values) about the personal information.
     * 
     * @param context Application's context for resources access
     * 
     * @return The {@link String} composed by gender, weight and height (in this order) of user.
     */
    public static String getPersonalInfoSubTitle(Context context) {
        // The stored gender is an index into avatar_types_array. The format string receives
        // gender, weight and height as {0}, {1} and {2}.
        String gender = context.getResources().getStringArray(R.array.avatar_types_array)[ApplicationData
                .getPreferences().getGender()];
        String weight = getWeight(context);
        String height = getHeight(context);
        return MessageFormat.format(context.getResources().getString(R.string.WM_SETTINGS_PERSONAL_INFO_SUB_DATA),
                gender, weight, height);
    }

    /**
     * Return the Unit for the weight depending on metrics system.
     * 
     * @param context Application's context for resources access.
     * 
     * @param onlyUnit {@code true} if you want only the short Unit. {@code false} if you want the long one.
     * 
     * 
     * @return The {@link String} containing the right unit for weight.
     */
    public static String getMassUnit(Context context, boolean onlyUnit) {
        // Mass unit 4 selects kilograms; any other value selects pounds.
        if (ApplicationData.getPreferences().getMassUnit() == 4) {
            return context.getString(onlyUnit ? R.string.WM_UNIT_SHORT_KILOGRAMS : R.string.WM_UNIT_KILOGRAMS);
        } else {
            return context.getString(onlyUnit ? R.string.WM_UNIT_SHORT_POUNDS : R.string.WM_UNIT_POUNDS);
        }
    }

    /**
     * Return the Unit for the Height depending on metrics system. To avoid the usage of Hard Coded Strings this method
     * was created.
     * 
     * @return An array containing (in order) the first height unit and then the second height unit to be used on
     *         Height.
     */
    public static String[] getHeightUnits() {
        Context ctx = ApplicationData.getAppContext();
        // Measure system 0 gives meters and centimetres; any other value gives feet and inches.
        if (ApplicationData.getPreferences().getMeasureSystem() == 0) {
            return new String[] {ctx.getString(R.string.WM_UNIT_SHORT_METERS),
                    ctx.getString(R.string.WM_UNIT_SHORT_CENTIMETERS)};
        } else {
            return new String[] {ctx.getString(R.string.WM_UNIT_SHORT_FEET),
                    ctx.getString(R.string.WM_UNIT_SHORT_INCHES)};
        }
    }

    /**
     * Get the text string to be displayed in the Personal Information about the measure system (Metric or Imperial
     * System. It depends on the user preferences).
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the measure system that is defined on user preferences.
     */
    public static String getMeasureSystem(Context context) {
        if (ApplicationData.getPreferences().getMeasureSystem() == 0) {
            return context.getString(R.string.WM_SLIDER_ITEM_METRIC_SYSTEM);
        } else {
            return context.getString(R.string.WM_SLIDER_ITEM_IMPERIAL_SYSTEM);
        }
    }

    /**
     * Get the text string to be used in the Personal Information screen about the weight.
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the formatted weight value that is on user's preferences.
     */
    public static String getWeight(Context context) {
        float weight = ApplicationData.getPreferences().getWeight();
        int PRECISION = 2; // the decimal parts
        NumberFormat mf = NumberFormat.getInstance();
        mf.setMaximumFractionDigits(PRECISION);
        int massUnit = ApplicationData.getPreferences().getMassUnit();
        // Mass unit 5 converts the stored value through CalculateData before it is shown; unit 4
        // shows it as stored with the kilogram label.
        if (massUnit == 5) {
            weight = CalculateData.getPoundsPerKilogram(weight);
        }
        String mass =
                context.getString(massUnit == 4 ? R.string.WM_UNIT_SHORT_KILOGRAMS
                        : R.string.WM_UNIT_SHORT_POUNDS);
        return MessageFormat.format(context.getString(R.string.WM_TXT_VALUE_UNIT), mf.format(weight), mass);
    }

    /**
     * Get the text string to be used in the Personal Information screen about the height.
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the formatted height value that is on user's preferences.
     */
    public static String getHeight(Context context) {
        float height = ApplicationData.getPreferences().getHeight();
        NumberFormat mf = NumberFormat.getInstance();
        String finalSting = ""; // the string that is returned

        int measureSystem = ApplicationData.getPreferences().getMeasureSystem();
        // Measure system 1 shows feet and inches; any other value shows centimetres.
        if (measureSystem == 1) {
            // show feet and inches
            mf.setMaximumFractionDigits(0);
            // Inches are shown with no fraction digits and rounded up.
            mf.setRoundingMode(RoundingMode.UP);
            int feet = CalculateData.getFeetPerMeter(height);
            int inches = CalculateData.getInchesPerMeter(height);
            String measureHeight =
                    MessageFormat.format(context.getString(R.string.WM_TXT_VALUE_UNIT), feet
                            + context.getString(R.string.WM_UNIT_SHORT_FEET),
                            mf.format(inches) + context.getString(R.string.WM_UNIT_SHORT_INCHES));
            finalSting = measureHeight;
        } else {
            // show centimeters
            mf.setMaximumFractionDigits(0);
            // 1.75 m becomes 175 cm, formatted with no fraction digits.
            float centimeters = 100.0F * height;
            String measureHeight =
                    MessageFormat.format(context.getString(R.string.WM_TXT_VALUE_UNIT), mf.format(centimeters),
                            context.getString(R.string.WM_UNIT_SHORT_CENTIMETERS));
            finalSting = measureHeight;
        }
        return finalSting;
    }

    /**
     * Get the text string to be used in the Personal Information screen about the stride length. This method create a
     * UI representation of the value stored in user's preferences using a default DecimalFormat from Java. It also
     * depends on the previous measure system selected, handling by itself the calculation of value depending on Metric
     * and Imperial. The value stored in user's preferences is in m and it is converted to cm here.
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the formatted stride length value that is on user's preferences.
     */
    public static String getStrideLength(Context context) {
        float stride;

        // A negative stored stride means none has been set yet. The estimate from CalculateData is
        // written back, so this getter also changes preferences on first use.
        if (ApplicationData.getPreferences().getUserAverageStrideLength() < 0) {
            stride = CalculateData.getAverageStride();
            ApplicationData.getPreferences().setUserAverageStrideLength(stride);
        } else {
            // getting the real value in meters (m)
            stride = ApplicationData.getPreferences().getUserAverageStrideLength();
        }

        // converting it to cm
        stride *= 100;

        NumberFormat mf = NumberFormat.getInstance();
        mf.setMaximumFractionDigits(0); // only integer part
        // The integer part is padded to at least 2 digits and cut to at most 3, which covers the
        // 30 to 120 cm picker range.
        mf.setMaximumIntegerDigits(3); // between 2 and 3 integer digits
        mf.setMinimumIntegerDigits(2);

        int measureSystem = ApplicationData.getPreferences().getMeasureSystem();
        String unit =
                context.getString(measureSystem == 0
                        ? R.string.WM_UNIT_SHORT_CENTIMETERS : R.string.WM_UNIT_SHORT_INCHES);
        String finalString;
        if (ApplicationData.getPreferences().getMeasureSystem() == 0) {
            finalString = MessageFormat.format(context.getString(R.string.WM_TXT_VALUE_UNIT), mf.format(stride), unit);
        } else {
            // 0.3937 in per cm. 75 cm becomes 29.53 and the cast turns it into 29 in, so inches
            // are truncated, not rounded.
            stride *= Constants.INCHES_PER_CM;
            finalString = MessageFormat.format(context.getString(R.string.WM_TXT_VALUE_UNIT), mf.format((int) stride), unit);
        }
        return finalString;
    }

    /**
     * Get the gender from user's preferences as String once that this information is being shown on the User Interface
     * after use choose it.
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the type of gender selected by user.
     */
    public static String getAvatarGender(Context context) {
        String finalString = null;
        // 0 is female and 1 is male; any other value returns null.
        switch (ApplicationData.getPreferences().getGender()) {
            case 0:
                finalString = context.getString(R.string.WM_SLIDER_ITEM_FEMALE);
                break;
            case 1:
                finalString = context.getString(R.string.WM_SLIDER_ITEM_MALE);
                break;
        }
        return finalString;
    }

    /**
     * Get the classic goal value from Preferences and get it ready to be displayed in the GUI, with a String that
     * represents the UI.
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the classic walking goal setup by user.
     */
    public static String getClassicGoalValue(Context context) {

        // No fraction digits and default-locale grouping, so a goal of 7000 shows as "7,000" in
        // English.
        NumberFormat mf = NumberFormat.getInstance();
        mf.setMaximumFractionDigits(0); // only integer part
        float value = ApplicationData.getPreferences().getDailyGoalValue();
        String simb = context.getString(R.string.WM_UNIT_STEPS);
        String simb2 = context.getString(R.string.WM_TXT_VALUE_UNIT);
        return MessageFormat.format(simb2, mf.format(value), simb);
    }

    /**
     * Return the status (Enabled/Disabled) for the Voice User Interface (VUI) as String.
     * 
     * @param c Application's context for resources access.
     * 
     * @return The {@link String} containing the status (enabled/disabled) for VUI.
     */
    public static String getVuiStatus(Context c) {
        boolean enabled = ApplicationData.getPreferences().getVUIStatus();
        return ((enabled) ? c.getString(R.string.WM_SLIDER_ITEM_STATUS_ENABLED) : c
                .getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED));
    }

    /**
     * Returns the status (Enabled/Disabled) for Drink Water feature.
     *
     * @param ctx Application's context for resources access.
     * @return The {@link String} containing the status (enable/disabled)
     */
    public static String getDrinkWaterStatus(Context ctx) {
        boolean enable = ApplicationData.getPreferences().isDrinkWaterEnabled();
        return (enable) ? ctx.getString(R.string.WM_SLIDER_ITEM_STATUS_ENABLED)
                : ctx.getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED);
    }

    /**
     * Return the status (Enabled/Disabled) for the Voice User Interface Shadow Mode (VUI Shadow) as String.
     * 
     * @param c Application's context for resources access.
     * 
     * @return The {@link String} containing the status (enabled/disabled) for VUI Shadow.
     */
    public static String getVuiShadowStatus(Context c) {
        boolean enabled = ApplicationData.getPreferences().getVUIShadowStatus();
        return ((enabled) ? c.getString(R.string.WM_SLIDER_ITEM_STATUS_ENABLED) : c
                .getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED));
    }

    /**
     * Get the language selected to be used by VUI. It automatically just show the name of current language based on
     * what TTS gives to us as VUI Language.
     * 
     * @return The {@link String} containing the language selected to be used in the Voice User Interface as String
     *         (Ex: English, Deutsche, etc).
     */
    public static String getVuiLanguage() {
        String lang = ApplicationData.getPreferences().getVUILanguage();
        String finalString = null;
        // No stored language shows the no-language text instead of a locale name.
        if (lang == null) {
            finalString =
                    ApplicationData.getAppContext().getString(
                            R.string.WM_SETTINGS_TTS_NO_LANGUAGE_AVAILABLE);
        } else {
            // TTS gives us the complete name for the language that is being used and we need just show the language in
            // the UI.
            String[] loc = lang.split("_");
            if (loc.length > 1) {
                finalString = new Locale(loc[0], loc[1]).getDisplayName(); // handling regions
            } else {
                finalString = new Locale(lang).getDisplayName();
            }
        }
        return finalString;
    }

    /**
     * Gets the information options for the voice feedback.
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the information that will come as voice feedback.
     */
    public static String getVuiOptions(Context context) {

        String[] options =
                context.getResources().getStringArray(R.array.options_voice_feedback_array);
        boolean[] prefs = ApplicationData.getPreferences().getVUIInformation();

        StringBuilder sb = new StringBuilder();
        int i = 0;
        // prefs[i] pairs with options[i] by position, so prefs must not be longer than
        // options_voice_feedback_array.
        for (Boolean pref : prefs) {
            if (pref) {
                // Enabled options are joined with ", ", e.g. first and third enabled gives "first,
                // third".
                sb.append(sb.length() != 0 ? ", " : "");
                sb.append(options[i]);
            }
            i++;
        }
        // With nothing enabled, the none text is shown instead of an empty string.
        if (sb.length() == 0) {
            sb.append(context.getString(R.string.WM_SLIDER_ITEM_NONE));
        }

        return sb.toString();
    }

    /**
     * Get the information about the time trigger for voice feedback. The time trigger means how often feedback will be
     * provided.
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the current value selected as time trigger for Voice Feedback.
     */
    public static String getVuiTimeTrigger(Context context) {

        String[] options = context.getResources().getStringArray(R.array.voice_time_array);
        int pref = ApplicationData.getPreferences().getVUITimeTrigger();

        // The stored trigger is used directly as an index, so it must lie within voice_time_array.
        return options[pref];
    }

    /**
     * Get the information about the distance trigger for voice feedback. The distance trigger means how often the system
     * will provide feedback depending on how far user had walked.
     * 
     * @param context Application's context for resources access.
     * 
     * @return The {@link String} containing the current value selected as distance trigger for Voice Feedback.
     */
    public static String getVuiDistanceTrigger(Context context) {
        int unit = ApplicationData.getPreferences().getDistanceUnit();
        float distanceGoal = ApplicationData.getPreferences().getVUIDistanceTrigger();
        // A trigger distance of 0 means disabled; any other value is formatted by CalculateData.
        return (distanceGoal == 0) ? context.getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED)
                : ((unit == 0) ? CalculateData.getFormattedDistance(distanceGoal, false, false) : CalculateData.getFormattedDistance(distanceGoal, false, false));
    }

    /**
     * Return the MediaPlayer with the Sound Missing GPS that is used to indicate that it has no GPS Signal during a
     * Training.
     * 
     * @param c Application's context for resources access.
     * 
     * @return The Media player with the sound ready to be played
     */
    public static MediaPlayer getSoundMissingGps(Context c) {
        MediaPlayer mp;
        try {
            mp = new MediaPlayer();
            // Each call creates a new MediaPlayer. Closing the descriptor right after
            // setDataSource is allowed, because MediaPlayer keeps its own reference once the call
            // returns.
            AssetFileDescriptor descriptor = c.getAssets().openFd("drag_sound.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // prepare() blocks until the sound is loaded, so the returned player can be started at
            // once.
            mp.prepare();
        } catch (IOException ioe) {
            Logger.LOGW("Could not load sound.");
            // On IOException this returns null. Callers must check for it and release any player
            // they get.
            mp = null;
        }

        return mp;
    }

    /**
     * Get the value for Auto Pause on Pause Training from user's preferences.
     * 
     * @param c Application's context for resources access.
     * 
     * @return The {@link String} representing the value that is selected by user.
     */
    public static String getAutoPauseValue(Context c) {
        String[] options = loadArrayAutoPause();
        int pref = ApplicationData.getPreferences().getAutoPause();
        return (pref == -1 ? c
                        .getString(R.string.WM_SLIDER_ITEM_30_SECONDS) : options[pref]);
    }

    /**
     * Gets an array with the options available for autopause in String format.
     * 
     * @return The {@link String} containing the options available for auto pause time. The size of this array will
     *         always be 3.
     */
    public static String[] loadArrayAutoPause() {
        NumberFormat mf = NumberFormat.getInstance();
        Context c = ApplicationData.getAppContext();
        String[] optionAutoPause =
                {
                        c.getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED),
                        c.getString(R.string.WM_SLIDER_ITEM_15_SECONDS),
                        c.getString(R.string.WM_SLIDER_ITEM_30_SECONDS)
                };
        return optionAutoPause;
    }

    /**
     * Load the options for autopause into the dialog.
     * 
     * @param cdf Instance of {@link ChoiceDialogFragment} to be loaded.
     */
    private static void loadAutoPauseDialogOptions(ChoiceDialogFragment cdf) {
        // The first element corresponds to Disable
        cdf.setOptionsStringsID(loadArrayAutoPauseStringID());

        // The first element of the values array corresponds to Disable
        cdf.setOptionsValues(ApplicationData.getAppContext().getResources()
                .getIntArray(R.array.training_auto_pause_values));
    }

    /**
     * Constructs an array of the length of all possible autopause options. Fills it with value "Auto Pause".
     * 
     * @return An int array with the options available for auto pause time.
     */
    private static int[] loadArrayAutoPauseStringID() {
        // Its length follows training_auto_pause_values, so string IDs and values line up by index
        // in the dialog.
        int[] options =
                new int[ApplicationData.getAppContext().getResources()
                        .getIntArray(R.array.training_auto_pause_values).length];

        // Index 0 is disabled, matching the first entry of training_auto_pause_values; every later
        // option shares one label.
        options[0] = R.string.WM_SLIDER_ITEM_STATUS_DISABLED;
        for (int i = 1; i < options.length; i++) {
            options[i] = R.string.WM_DIALOG_ITEM_OPTION_AUTO_PAUSE;
        }

        return options;
    }

    /**
     * Gets the current value set for the countdown timer.
     * 
     * @param context Application's context for resources access.
     * 
     * @return A String with selected value.
     */
    public static String getTrainingCountdown(Context context) {
        int[] values = context.getResources().getIntArray(R.array.training_countdown_values);
        int pref = ApplicationData.getPreferences().getTrainingStartCountIndex();

        String[] valuesWithUnit = new String[values.length];
        for (int i = 0; i < valuesWithUnit.length; i++) {
            // A countdown of 0 is shown as Disabled; any other value becomes the number, a space
            // and the seconds unit.
            if (values[i] == 0) {
                valuesWithUnit[i] =
                        context.getResources().getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED);
            } else {
                valuesWithUnit[i] =
                        values[i] + " "
                                + context.getResources().getString(R.string.WM_SETTINGS_TRAINING_UNIT_SECONDS);
            }
        }
        // The stored index must lie within training_countdown_values.
        return valuesWithUnit[pref];
    }

    /**
     * Get the start schedule time to be shown in the setting page.
     * 
     * @param showDayTime If true the day period a/p is added to the time output, else is not
     * 
     * @return the start time in "hh:mm or kk:mm" format (depending on time format of the phone). If showDayTime is true
     *         "a/p" is appended depending if it is AM or PM (12h format only).
     */
    public static CharSequence getStartScheduleTime(boolean showDayTime) {
        // 24-hour devices get "kk:mm" with no period marker. showDayTime only adds " a" in the
        // 12-hour branch.
        return android.text.format.DateFormat.is24HourFormat(ApplicationData.getAppContext()) ? android.text.format.DateFormat
                .format("kk:mm", getStartScheduleValue())
                : android.text.format.DateFormat.format(
                        "hh:mm" + (showDayTime ? " a" : ""),
                        getStartScheduleValue());
    }

    /**
     * Get the start schedule value from Shared preferences and parses it to a Date value in the current calendar date.
     * 
     * @return Date with the time as stored in the preferences.
     */
    public static Date getStartScheduleValue() {
        // The stored value is "hour:minute". A missing token throws NoSuchElementException and a
        // non-number throws NumberFormatException. The Date keeps today's date and the current
        // milliseconds; only seconds are cleared.
        String time = ApplicationData.getPreferences().getStartScheduleValue();
        StringTokenizer tokens = new StringTokenizer(time, ":");
        Calendar c = GregorianCalendar.getInstance();
        c.clear(Calendar.SECOND);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.nextToken()));
        c.set(Calendar.MINUTE, Integer.parseInt(tokens.nextToken()));
        return c.getTime();
    }

    /**
     * Gets the day period (AM or PM) of the start time. Note that this is shown only when using a 12h format.
     * 
     * @return The day period of the start time as a CharSequence.
     */
    public static CharSequence getStartSchedulePeriod() {
        // "a" yields only the AM/PM marker, for showing next to a 12-hour time.
        return android.text.format.DateFormat.format("a", getStartScheduleValue());
    }

    /**
     * Get the start Drink Water time to be displayed in the start Drink water setting page.
     *
     * @param showDayTime if true the day period a/p is added to the time output, else it is not
     * @return the start Drink Water time in "hh:mm or kk:mm" format depending on time format of the phone. If
     *         showDaytime is true "a/p" is appended depending if it is AM or PM
     */
    public static CharSequence getStartDrinkWaterTime(boolean showDayTime) {
        return android.text.format.DateFormat.is24HourFormat(ApplicationData.getAppContext()) ? android.text.format.DateFormat
                .format("kk:mm", getStartDrinkWaterValue())
                : android.text.format.DateFormat.format(
                "hh:mm" + (showDayTime ? " a" : ""),
                getStartDrinkWaterValue());
    }

    /**
     * Gets the quantity of water to drink.
     *
     * @return CharSequence with quantity of water formatted with its text
     */
    public static CharSequence getQuantityWater() {
        Context ctx = ApplicationData.getAppContext();
        int quantity = ApplicationData.getPreferences().getQuantityDrinkWater();
        // The quantity fills {0}, so MessageFormat applies default-locale grouping, e.g. "1,500"
        // in English.
        return MessageFormat.format(ctx.getString(R.string.WM_SETTINGS_QUANTITY_WATER), quantity);
    }

    /**
     * Gets the start drink water value from shared preferences and parses it to a Date value in the current calendar
     * date.
     *
     * @return Date with the time as stored in the preferences.
     */
    public static Date getStartDrinkWaterValue() {
        // Same parsing and failure rules as getStartScheduleValue, for the stored drink water
        // start time.
        String time = ApplicationData.getPreferences().getStartDrinkWaterValue();
        StringTokenizer tokens = new StringTokenizer(time, ":");
        Calendar c = GregorianCalendar.getInstance();
        c.clear(Calendar.SECOND);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.nextToken()));
        c.set(Calendar.MINUTE, Integer.parseInt(tokens.nextToken()));
        return c.getTime();
    }

    /**
     * Display the Start Counter toast with the time of its scheduled execution in the correct format depending whether
     * the device is configured to use the 12 hour clock or not.
     */
    public static void showStartCounterToast() {
        Context context = ApplicationData.getAppContext();
        // showDayTime is true here, so 12-hour devices also get the AM/PM marker in the toast.
        String toastText =
                MessageFormat.format(context.getString(R.string.WM_TOAST_ALARM_SET_START),
                        getStartScheduleTime(true));
        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
    }

    /**
     * Gets the stop schedule time to be shown in the setting page.
     * 
     * @param showDayTime If true day period a/p is added to the time output, else it is not
     * 
     * @return the stop time in "hh:mm or kk:mm" format (depending on time format of the phone). If showDayTime is true
     *         "a/p" is appended depending if it is AM or PM
     */
    public static CharSequence getStopScheduleTime(boolean showDayTime) {
        return android.text.format.DateFormat.is24HourFormat(ApplicationData.getAppContext()) ? android.text.format.DateFormat
                .format("kk:mm", getStopScheduleValue())
                : android.text.format.DateFormat.format(
                        "hh:mm" + (showDayTime ? " a" : ""),
                        getStopScheduleValue());
    }

    /**
     * Fetches the stop Drink Water time to be shown in the setting page.
     *
     * @param showDayTime if true day period a/p is added to the time output, else it is not
     * @return the stop time in "hh:mm or kk:mm" format (depending on time format of the phone). If showDayTime is true
     *         "a/p" is appended depending if it is AM or PM
     */
    public static CharSequence getStopDrinkWaterTime(boolean showDayTime) {
        return android.text.format.DateFormat.is24HourFormat(ApplicationData.getAppContext()) ? android.text.format.DateFormat
                .format("kk:mm", getStopDrinkWaterValue())
                : android.text.format.DateFormat.format(
                "hh:mm" + (showDayTime ? " a" : ""),
                getStopDrinkWaterValue());
    }

    /**
     * Fetches the stop drink water value from shared preferences and parses it to a Date value in the current calendar
     * date.
     *
     * @return Date with the time as stored in the preferences.
     */
    public static Date getStopDrinkWaterValue() {
        // Same parsing and failure rules as getStartScheduleValue, for the stored drink water stop
        // time.
        String time = ApplicationData.getPreferences().getStopDrinkWaterValue();
        StringTokenizer tokens = new StringTokenizer(time, ":");
        Calendar c = GregorianCalendar.getInstance();
        c.clear(Calendar.SECOND);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.nextToken()));
        c.set(Calendar.MINUTE, Integer.parseInt(tokens.nextToken()));
        return c.getTime();
    }

    /**
     * Gets the stop schedule value from shared preferences and parses it to a Date value in the current calendar date.
     * 
     * @return Date with the time as stored in the preferences.
     */
    public static Date getStopScheduleValue() {
        // Same parsing and failure rules as getStartScheduleValue, for the stored schedule stop
        // time.
        String time = ApplicationData.getPreferences().getStopScheduleValue();
        StringTokenizer tokens = new StringTokenizer(time, ":");
        Calendar c = GregorianCalendar.getInstance();
        c.clear(Calendar.SECOND);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.nextToken()));
        c.set(Calendar.MINUTE, Integer.parseInt(tokens.nextToken()));
        return c.getTime();
    }

    /**
     * Displays the Stop Counter toast with the time of its scheduled execution in the correct format depending whether
     * the device is configured to use the 12 hour clock or not.
     */
    public static void showStopCounterToast() {
        Context context = ApplicationData.getAppContext();
        // Same as the start toast: 12-hour devices get the AM/PM marker.
        String toastText =
                MessageFormat.format(context.getString(R.string.WM_TOAST_ALARM_SET_STOP),
                        getStopScheduleTime(true));
        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
    }

    /**
     * Gets the day period (AM or PM) of the stop time. Note that this is shown only when using a 12h format.
     * 
     * @return The day period of the stop time as a CharSequence.
     */
    public static CharSequence getStopSchedulePeriod() {
        return android.text.format.DateFormat.format("a", getStopScheduleValue());
    }

    /**
     * Gets the values to be used to fill the array used by the weight picker that depends on measure system selected.
     * If metric system is selected, it will show kg values ranging from 1 to 180 in steps of 1. If imperial system is
     * selected, it will show lbs values ranging from 2 to 360 in steps of 2. The limit bounds are hardcoded because
     * allowed the user only to select values from 1 kg to 180 kg.
     * 
     * @return An array of {@link String} values according to the measure system selected by the user.
     */
    public static String[] getWeightPickerValues() {
        int measureSystem = ApplicationData.getPreferences().getMassUnit();
        // 180 entries. Index i always means i + 1 kg, see getWeightValueFromIndex; the other unit
        // only changes the label to (i + 1) × 2.
        String[] values = new String[180];
        NumberFormat mf = NumberFormat.getInstance();
        if (measureSystem == 4) {
            for (int i = 1; i <= values.length; i++) {
                values[i - 1] = mf.format(i);
            }
        } else {
            for (int i = 1; i <= values.length; i++) {
                values[i - 1] = mf.format(i * 2.0F);
            }
        }
        return values;
    }

    /**
     * Gets the values to be used to fill the array used by the stride picker that depends on measure system selected.
     * If metric system is selected, it will show cm values ranging from 30 to 120 in steps of 1. If imperial system is
     * selected, it will show the same values converted to inches. The limit bounds are hardcoded because allowed the
     * user only to select stride values from 30 to 120 cm.
     * 
     * @return An array of {@link String} values according to the measure system selected by the user.
     */
    public static String[] getStridePickerValues() {
        int measureSystem = ApplicationData.getPreferences().getMeasureSystem();
        // 91 entries, 30 to 120 cm inclusive; index i always holds i + 30 cm.
        String[] values = new String[91];
        NumberFormat mf = NumberFormat.getInstance();

        if (measureSystem == 0) {
            for (int i = 0; i < values.length; i++) {
                values[i] = mf.format(i + STRIDE_LENGTH_OFFSET);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                // Imperial entries are the same centimetre steps times 0.3937, e.g. 30 cm shows as
                // 11.811. The index still maps to centimetres through getStrideValueFromIndex.
                values[i] =
                        mf.format((i + STRIDE_LENGTH_OFFSET) * Constants.INCHES_PER_CM);
            }
        }

        return values;
    }

    /**
     * Gets the values to be used to fill the array used by the height picker (first picker - meters or feets) that
     * depends on measure system selected. If metric system is selected, it will show values ranging from 1 to 2 in
     * steps of 1. If imperial system is selected, it will show feets values ranging from 3 to 8 in steps of 1.
     * 
     * @return An array of {@link String} values according to the measure system selected by the user.
     */
    public static String[] getHeightFirstPickerValues() {
        int measureSystem = ApplicationData.getPreferences().getMeasureSystem();
        String[] values;
        if (measureSystem == 0) {
            values = new String[HEIGHT_FIRST_PICKER_METERS];
        } else {
            values = new String[HEIGHT_FIRST_PICKER_FEETS];
        }
        // Get the offset for begin of the values (the offset is for the 0 indexed array)
        int offset = 0;
        if (measureSystem == 0) {
            // Metric list starts at 1, giving "1" and "2" m; first-picker index 0 therefore always
            // means 1 m.
            offset = 1;
        } else {
            // 6 - 3 = 3, so the imperial list runs from 3 to 8 ft. getHeightFromPicker and
            // getIndexFromHeightValue apply the same HEIGHT_FIRST_PICKER_FEETS - 3 shift, so all
            // three must change together.
            offset = HEIGHT_FIRST_PICKER_FEETS - 3;
        }

        NumberFormat mf = NumberFormat.getInstance();

        for (int i = 0; i < values.length; i++) {
            values[i] = mf.format(i + offset);
        }
        return values;
    }

    /**
     * Gets a matrix of {@link String} with all possible values for the Height Second Picker (the second picker that has
     * the Centimeters/Inches) and the row 0 correspond to the first element of the array.
     * 
     * @param firstPickerValues An {@link String} array with all possible values for the first picker of height list.
     * 
     * @param singlePickerMode If {@code true} the Second Picker will have values ranging from 0 to 250.
     */
    public static String[][] getHeightSecondPickerValues(String[] firstPickerValues, boolean singlePickerMode) {
        NumberFormat mf = NumberFormat.getInstance();
        String[][] finalValue = new String[firstPickerValues.length][];
        for (int i = 0; i < firstPickerValues.length; i++) {
            // parseInt relies on the first-picker strings being single plain digits, as
            // getHeightFirstPickerValues produces them. In single picker mode every row gets 251
            // entries, 0 to 250, and no offset is applied.
            int secondPickerSize =
                    !singlePickerMode ? getSecondPickerSize(Integer
                            .parseInt(firstPickerValues[i])) : DEFAULT_HEIGHT_VALUES_SIZE;
            int offset = 0;
            // Only the 3 ft row has 9 entries, so only that row starts its inches at 3 instead of
            // 0.
            if (secondPickerSize == 9) {
                // When the First Picker shows 3 feet, the Second Picker offers the inches from 3 to 11.
                offset = 3;
            }
            finalValue[i] = new String[secondPickerSize];
            for (int j = 0; j < secondPickerSize; j++) {
                finalValue[i][j] = mf.format((!singlePickerMode ? offset : 0) + j);
            }
        }
        return finalValue;
    }

    /**
     * Gets the related size of second Picker that will have Cm/Inches depending on the value of the First Picker.
     * 
     * @param valuePicker The value of the first Picker.
     * 
     * @return 100 if valuePicker==1, 51 if valuePicker==2, 9 if valuePicker==3, 3 if valuePicker==8 and 12 otherwise.
     *         If some Value out of the range (1-8) is given, 0 is returned.
     */
    private static int getSecondPickerSize(int valuePicker) {
        // Maps a first-picker value to the length of its inch or centimetre column. 1 m gives 0 to
        // 99 cm and 2 m gives 0 to 50 cm, so metric height stops at 2.50 m. 3 ft gives 9 entries
        // (3 to 11 in, with the offset added by the caller), 4 to 7 ft give 0 to 11 in, and 8 ft
        // gives 0 to 2 in, so imperial height stops at 8 ft 2 in.
        int result = 0;
        // valuePicker is shifted by one to index FIRST_PICKER_VALUES.values(), so it must lie
        // between 1 and 8: value 1 reads ONE at position 0 and value 8 reads EIGHT at position 7.
        switch (FIRST_PICKER_VALUES.values()[valuePicker - 1]) {
            case ONE:
                result = 100;
                break;
            case TWO:
                result = 51;
                break;
            case EIGHT:
                result = 3;
                break;
            case THREE:
                result = 9;
                break;
            case FOUR:
            case FIVE:
            case SIX:
            case SEVEN:
                result = 12;
                break;
            default:// Handling not planed cases.
                Logger.LOGW("Wrong Number as Parameter (Range is 1-8), value = " + valuePicker);
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Returns a float with the height which consists from the indexes of the two pickers (meters/feet and cm/inch)
     * that were selected. The value returned has always meters as base. If the second picker contains inches, these are
     * converted to meter. It does not matter on which system the user is.
     * 
     * @param firstPicker The index of the first heightpicker (meters/feet)
     * @param secondPicker The index of the second heightpicker (cm/inch)
     * 
     * @return A float containing the height from the pickers in meters.
     */
    public static float getHeightFromPicker(int firstPicker, int secondPicker) {
        float height = 0f;
        if (ApplicationData.getPreferences().getMeasureSystem() == 0) {
            // First-picker index 0 is 1 m, so indexes (0, 75) give 1 + 0 + 0.75 = 1.75 m.
            height = 1 + firstPicker + (float) secondPicker / 100;
        } else {
            // The length is calculated in meter as base, therefore we need to get the inch value and convert it
            // afterwards to meter. The conversion factor is 0,0254 m/inch
            firstPicker = firstPicker + HEIGHT_FIRST_PICKER_FEETS - 3;
            // In the 3 ft row the inch column starts at 3, so its index is shifted back to real
            // inches.
            int inches = firstPicker == 3 ? secondPicker + 3 : secondPicker;
            // Example: indexes (2, 10) are 5 ft 10 in, so 5 × 0.3048 + 10 × 0.0254 = 1.524 + 0.254
            // = 1.778 m. The result is always stored in meters, whatever the measure system.
            height = firstPicker * Constants.METERS_PER_FOOT + inches * Constants.METERS_PER_INCH;
        }
        return height;
    }

    /**
     * Returns the selected weight value using the index value from the weight picker. Weight values range from 1 to 180
     * kg in steps of 1. The limit bounds are hardcoded because allowed the user only to select weight values from 1 to
     * 180 kg.
     * 
     * @param index the selected index by the user from the weight picker.
     * 
     * @return the weight value from the selected index.
     */
    public static float getWeightValueFromIndex(int index) {
        return index + 1;
    }

    /**
     * Returns the selected weight index from the value set in user's settings. Weight values range from 1 to 180 kg in
     * steps of 1. The limit bounds are hardcoded because allowed the user only to select weight values from 1 kg to 180
     * kg.
     * 
     * @return the index value from picker for the weight set by the user.
     */
    public static int getIndexFromWeightValue() {
        // Truncates before indexing: a stored 70.6 kg gives index 69, which
        // getWeightValueFromIndex maps back to 70 kg.
        return (int) (ApplicationData.getPreferences().getWeight() - 1);
    }

    /**
     * Returns the user's selected stride length value using the index value from the stride length picker. Stride
     * length values range from 30 to 120 cm in steps of 1. The limit bounds are hardcoded because allowed the user only
     * to select stride length values from 30 to 120 cm.
     * 
     * @param index the selected index by the user from the stride length picker.
     * 
     * @return the length value from the selected index.
     */
    public static float getStrideValueFromIndex(int index) {
        // Index 0 is 30 cm, so index 45 gives 0.75 m. The result is in meters, as stored in
        // preferences.
        return (index + STRIDE_LENGTH_OFFSET) / 100.0f;
    }

    /**
     * Returns the selected stride length index from the stride length set in user's settings. Stride length values
     * range from 30 to 120 cm in steps of 1. The limit bounds are hardcoded because allowed the user only to select
     * stride length values from 30 to 120 cm.
     * 
     * @return the index value from picker for the stride length set by the user.
     */
    public static int getIndexFromStrideValue() {
        float stride;
        // Same lazy default as getStrideLength: an unset (negative) stride is estimated and saved
        // here.
        if (ApplicationData.getPreferences().getUserAverageStrideLength() < 0) {
            stride = CalculateData.getAverageStride();
            // Set to user preferences the average stride length.
            ApplicationData.getPreferences().setUserAverageStrideLength(stride);
        } else {
            // getting the real value in meters (m)
            stride = ApplicationData.getPreferences().getUserAverageStrideLength();
        }
        // Inverse of getStrideValueFromIndex. 0.75 m is 75 cm, giving index 45, and (45 + 30) /
        // 100 = 0.75 again. Rounding keeps a value such as 74.99 cm on index 45.
        return Math.round(stride * 100) - STRIDE_LENGTH_OFFSET;
    }

    /**
     * Returns an array with index values from the height pickers set in user's settings. In order to instantiate the
     * pickers, we need an array that contains the index of the first picker and index of the second picker. If using a
     * single picker, then the first index is 0 and the second one is the height in cm.
     * 
     * @param singlePickerMode Whether the application is using one single picker for cm values or two pickers.
     *            
     * @return the index for the pickers represented with an integer array where the first position represents the
     *         feet/m picker and the second position represents the inches/cm picker.
     */
    public static int[] getIndexFromHeightValue(boolean singlePickerMode) {
        float height = ApplicationData.getPreferences().getHeight();
        int[] indexes;
        if (ApplicationData.getPreferences().getMeasureSystem() == 0) {
            Logger.LOGD("Height = " + height);
            if (!singlePickerMode) {
                // Splits the height into whole meters and centimetres. The centimetre part is cut,
                // not rounded, and meters are then lowered by one to match first-picker index 0 =
                // 1 m; 1.75 m gives (0, 75).
                int m = (int) height;
                int cm = (int) ((height - (int) height) * 100);
                Logger.LOGD("m = " + m + " cm = " + cm);
                m = m - 1;
                indexes = new int[] {m, cm};
            } else {
                // Single picker mode keeps index 0 for the first picker and rounds to whole
                // centimetres: 1.75 m gives (0, 175).
                indexes = new int[] {0, Math.round(height * 100)};
            }

        } else {
            // Imperial example: 1.778 m / 0.3048 = 5.833 ft, inches = round(12 × 0.833) = 10. The
            // feet index is 5.833 - 6 + 3 = 2.833, truncated to 2, which gives (2, 10), the
            // indexes getHeightFromPicker turns back into 1.778 m.
            float feetTmp = (height / Constants.METERS_PER_FOOT);
            int inches = Math.round(12 * (feetTmp - (int) feetTmp));
            feetTmp = feetTmp - HEIGHT_FIRST_PICKER_FEETS + 3;
            if ((int) feetTmp == 0) {
                inches -= 3;
            }
            indexes = new int[] {(int) feetTmp, inches};
        }
        return indexes;
    }

    /**
     * Returns an array of {@link String} with the possible Values for the Daily Goal Value. It always shows value from
     * 1000 to 30000.
     * 
     * @return An array of {@link String} with all the possible values.
     */
    public static String[] getClassicGoalPickerValues() {
        // 30 entries: index i holds (i + 1) × 1,000 steps, from 1,000 to 30,000.
        String[] values = new String[30];
        final int STEPS = 1000;
        NumberFormat mf = NumberFormat.getInstance();
        for (int i = 1; i <= values.length; i++) {
            values[i - 1] = mf.format(i * STEPS);
        }
        return values;
    }

    /**
     * Gets the index of the picker for the current Daily Goal Value preference.
     * 
     * @return The index of the picker for the Daily Goal Value.
     */
    public static int getIndexFromGoalValue() {
        // Divides and truncates, so a goal of 7,500 gives 7 and index 6, which
        // getGoalValueFromIndex maps to 7,000.
        return (ApplicationData.getPreferences().getDailyGoalValue() / 1000) - 1;
    }

    /**
     * Returns the Daily Goal Value that corresponds to the index.
     * 
     * @param index The index selected in the picker.
     * 
     * @return The actual Daily Goal Value in Steps.
     */
    public static int getGoalValueFromIndex(int index) {
        return (index + 1) * 1000;
    }

    /**
     * Provides the dataset for distance trigger. The dataset depends on the system of measurement the user has selected
     * (metric or imperial).
     * 
     * For metric: values starting from disabled until 42 in steps of 1.0 (km), which gives 43 values in the dataset
     * For imperial: values starting from disabled until 26.0 in steps of 0.5 (mi), which gives 53 values in the dataset
     * 
     * @param ctx Application's context for resources access.
     * 
     * @return A String array with the options to be used on the picker
     */
    public static String[] getDistanceTriggerValues(Context ctx) {
        String[] values;
        int unit = ApplicationData.getPreferences().getDistanceUnit();
        NumberFormat mf = NumberFormat.getInstance();
        mf.setMaximumFractionDigits(1);
        mf.setMinimumFractionDigits(1);
        if (unit == 0) {
            // Metric: 43 entries. Index 0 is Disabled and index i is i km, 1.0 to 42.0, the same
            // index getDistanceValueFromIndex multiplies by 1,000.
            values = new String[43];
            values[0] = ctx.getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED);
            for (int i = 1; i < values.length; i++) {
                values[i] = mf.format(i);
            }
        } else {
            // Imperial: 53 entries. Index i is i × 0.5 mi, 0.5 to 26.0, so index 52 is 26.0 mi.
            values = new String[53];
            values[0] = ctx.getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED);
            float val = 0.5f;
            for (int i = 1; i < values.length; i++) {
                values[i] = mf.format(val);
                val += 0.5f;
            }
        }
        return values;
    }

    /**
     * Return the index of the element that the user chose based on the value used for DistanceTrigger (meters).
     * 
     * @return Index of choice for VUI Distance Trigger
     */
    public static int getIndexFromDistanceValue() {
        int unit = ApplicationData.getPreferences().getDistanceUnit();
        // The cast applies to the stored value before dividing, so the metric branch is integer
        // division: 5,000 m gives index 5. The imperial branch converts meters to miles at
        // 0.0006213712 mi per m, counts half-mile steps and truncates.
        return (unit == 0) ? (int) ApplicationData.getPreferences()
                .getVUIDistanceTrigger() / 1000 : (int) (ApplicationData
                .getPreferences().getVUIDistanceTrigger() * Constants.MILES_PER_METER / 0.5f);
    }

    /**
     * Return value for distance selected by user in meters based on imperial/metric and index selected.
     * 
     * @param index Index for the distance button selected by the user.
     * 
     * @return float The distance provided by user.
     */
    public static float getDistanceValueFromIndex(int index) {
        int unit = ApplicationData.getPreferences().getDistanceUnit();
        // The return value is always meters. Metric index 5 gives 5,000 m; imperial index 2 is 1.0
        // mi, about 1,609.3 m. Index 0 gives 0, which getVuiDistanceTrigger shows as disabled.
        return (unit == 0) ? index * 1000 : (index * 0.5f
                / Constants.MILES_PER_METER);
    }

    /**
     * Get the value of the the Ghost Feedback Trigger considering which mode the user selected.
     * 
     * @return The {@link String} with the current value in the unit used.
     */
    public static String getVuiGhostTrigger() {
        int trigger = ApplicationData.getPreferences().getVUIGhostTrigger();
        Context ctx = ApplicationData.getAppContext();
        String value;
        // Trigger 0 means automatic.
        if (trigger == 0) {
            value = ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_AUTOMATIC);
        } else {
            // The stored trigger counts kilometres in metric. Imperial counts half-mile steps, so
            // trigger 3 shows 1.5 mi.
            if (ApplicationData.getPreferences().getDistanceUnit() == 0) {
                switch (trigger) {
                    case 1:
                        value = ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_KM);
                        break;
                    default:
                        value = MessageFormat.format(
                                ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_KM_PLURAL),
                                trigger);
                        break;
                }
            } else {
                switch (trigger) {
                    case 2:
                        value = ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_MI);
                        break;
                    default:
                        value = MessageFormat.format(
                                ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_MI_PLURAL),
                                trigger * 0.5f);
                        break;
                }
            }
        }
        return value;
    }

    /**
     * Provides values for the Ghost Trigger dialog. The string changes depending on distance system and are calculated
     * based on distance system used.
     * 
     * @return {@link String} with the values to Ghost Feedback Trigger
     */
    public static String[] getVuiGhostValues() {
        Context ctx = ApplicationData.getAppContext();
        // 7 entries. Index 0 is automatic and the other indexes match the stored trigger read by
        // getVuiGhostTrigger.
        String[] values = new String[7];
        values[0] = ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_AUTOMATIC);
        if (ApplicationData.getPreferences().getDistanceUnit() == 0) {
            // Metric uses the singular text for 1 km and the plural text for 2 to 6 km.
            values[1] = ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_KM);
            for (int i = 2; i < values.length; i++) {
                values[i] =
                        MessageFormat.format(ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_KM_PLURAL), i);
            }
        } else {
            for (int i = 1; i < values.length; i++) {
                values[i] =
                        MessageFormat.format(ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_MI_PLURAL),
                                i * 0.5f);
            }
            values[2] = ctx.getString(R.string.WM_SLIDER_ITEM_GHOST_FEEDBACK_MI);
        }
        return values;
    }

    /**
     * Retrieves the current heartbeat connection status and generates an appropriate string to display in Settings and
     * Training screen.
     * 
     * @return a String describing the current bluetooth status along with the name of the device, if connected.
     */
    public static String getHeartbeatStatusString() {
        HeartSensorHelper sensorHelper = ApplicationData.getHeartSensorHelper();
        String retString;
        Context context = ApplicationData.getAppContext();
        // Connection is checked first, so a connected device is reported even while discovery
        // runs.
        if (sensorHelper.isConnectedToDevice()) {
            String conStr = context.getResources().getString(R.string.WM_SETTINGS_DETAILS_HEARTBEAT_CONNECTED);
            // The connected text is a String.format pattern that receives the device name.
            retString = String.format(conStr, sensorHelper.getConnectedDeviceName());

        } else {
            if (sensorHelper.isDiscovering()) {
                retString = context.getResources().getString(R.string.WM_SETTINGS_DETAILS_HEARTBEAT_SEARCHING);
            } else {
                retString = context.getResources().getString(R.string.WM_SETTINGS_DETAILS_HEARTBEAT_TAP_TO_SEARCH);
            }
        }
        return retString;
    }

    /**
     * Gets the Facebook status (logged in or not) and returns it as the String for the login/logout option.
     */
    public static String getFacebookStatusString() {
        Context ctx = ApplicationData.getAppContext();
        return FacebookUtils.hasActiveSession() ? ctx.getResources().getString(
                R.string.WM_SETTINGS_FACEBOOK_LOGOUT) : ctx.getResources().getString(
                R.string.WM_SETTINGS_FACEBOOK_LOGIN);
    }

    /**
     * Returns the boolean array of the days of the week depending on what is true or false in the set from Preferences.
     * 
     * @param daysSelected The {@link Set} of days enabled in Preferences
     * 
     * @return The boolean representing which days are enabled (true) or not (false)
     */
    public static boolean[] convertDaysSetToBool(Set<String> daysSelected) {
        // Always 7 entries, one per UI index. Strings in the set that are not "1" to "7" are never
        // matched.
        boolean[] days = new boolean[7];

        for (int i = 0; i < days.length; i++) {
            if (daysSelected.contains(returnDayIndex(i))) {
                days[i] = true;
            } else {
                days[i] = false;
            }
        }
        return days;
    }

    /**
     * Converts the boolean array of the days of the week saved into a set interpreted by Preferences.
     * 
     * @param options The boolean representing which days are enabled (true) or not (false)
     * 
     * @return The {@link Set} of days enabled in Preferences
     */
    public static Set<String> convertBoolToDaysSet(boolean[] options) {
        Set<String> daysSelected = new HashSet<String>();
        for (int i = 0; i < options.length; i++) {
            if (options[i]) {
                daysSelected.add(returnDayIndex(i));
            } else if (daysSelected.contains(returnDayIndex(i))) {
                daysSelected.remove(returnDayIndex(i));
            }
        }
        return daysSelected;
    }

    /**
     * Calculates the next day of the week to enable a training start screen depending on the current day.
     * 
     * @param daysSelected The days selected by the user
     * 
     * @param dayOfWeek The day of the week to start searching from.
     * @return Integer with day of the week for the next training, or 0 if no day is selected.
     */
    public static int nextWeekDay(Set<String> daysSelected, int dayOfWeek) {
        int mNextWeekDay;
        // Searches from dayOfWeek up to 7, then wraps to 1 through dayOfWeek - 1. Day keys are the
        // strings "1" to "7" in Calendar.DAY_OF_WEEK numbering. A dayOfWeek of 8 skips this loop,
        // and the second loop then checks all seven days.
        for (mNextWeekDay = dayOfWeek; mNextWeekDay <= 7; mNextWeekDay++) {
            if (daysSelected.contains(String.valueOf(mNextWeekDay))) {
                return mNextWeekDay;
            }
        }
        for (mNextWeekDay = 1; mNextWeekDay < dayOfWeek; mNextWeekDay++) {
            if (daysSelected.contains(String.valueOf(mNextWeekDay))) {
                return mNextWeekDay;
            }
        }
        return 0;
    }

    /**
     * Calculates the difference in days between today and the next enabled day. This difference is used to set delays to
     * the alarm.
     * 
     * @param presentCalendar This parameter is set and added the current calendar to the call
     * 
     * @param daysSelected The days selected by the user
     * 
     * @return The integer value of days when the next alarm is scheduled.
     */
    public static int daysDifference(Calendar presentCalendar, Set<String> daysSelected) {
        // The search starts one day after today, so today is the last day checked. When only today
        // is selected, the gap is a full week, not 0.
        int mNextWeekDay = SettingsUtils.nextWeekDay(daysSelected, (presentCalendar.get(Calendar.DAY_OF_WEEK) + 1));
        int mCurrentWeekDay = presentCalendar.get(Calendar.DAY_OF_WEEK);
        int days = mNextWeekDay - mCurrentWeekDay;
        // Example: Saturday (7) with only "7" selected. The search starts at 8, wraps and finds 7,
        // the difference is 0 and becomes 7.
        if (days == 0) {
            days = 7;
        } else if (days <= 0) {
            // Wraps into next week: Wednesday (4) with only Monday (2) selected gives -2, then (7
            // - 4) + 2 = 5 days.
            days = (7 - mCurrentWeekDay) + mNextWeekDay;
        }
        return days;
    }

    /**
     * Returns the selected day into Calendar indexing. Calendar values for Sunday returns 1 but in UI returns 0 so we
     * make a conversion of 1 to 7 (there is no 0 day).
     * 
     * @param index The index of the day
     * 
     * @return The string value of the index in the current format
     */
    public static String returnDayIndex(int index) {
        Calendar presentCalendar = Calendar.getInstance();
        // UI index 0 is the first day of the week in the default locale. Sunday-first maps indexes
        // 0..6 to "1".."7"; Monday-first maps 0..5 to "2".."7" and 6 to "1" by (6 + 2) % 7. Any
        // other first day is treated like Sunday-first. The same set therefore reads differently
        // if the locale's first day of week changes.
        int dayOfWeekValue = 1; // when firstDayOfWeek is SUNDAY by default
        if (presentCalendar.getFirstDayOfWeek() == Calendar.MONDAY) {
            dayOfWeekValue = 2; // when firstDayOfWeeks MONDAY
        }
        int day = (index + dayOfWeekValue) % 7;
        // index + offset lies between 1 and 8, so only 7 % 7 reaches 0; it stands for Saturday,
        // "7".
        if (day == 0) {
            day = 7; // instead of 0
        }
        return String.valueOf(day);
    }

    /**
     * Method that compares the current training time with the start training alarm time / stop training alarm time.
     * 
     * @param date1 The date saved in the preferences (auto-start), auto-stop or drink water
     * 
     * @param date2 The date when the application it's reopened for screens (Home, Training and Running)
     * 
     * @return the difference between two dates. According to comparison, a negative (-1), zero (0) or positive (1)
     *         value is returned.
     */
    public static int compareDates(String date1, String date2) {
        // Both strings must be hour and minute separated by ':'. Without a colon the second index
        // throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        String[] splitDate1 = date1.split(":");
        String[] splitDate2 = date2.split(":");

        int hour1 = Integer.parseInt(splitDate1[0]);
        int min1 = Integer.parseInt(splitDate1[1]);

        int hour2 = Integer.parseInt(splitDate2[0]);
        int min2 = Integer.parseInt(splitDate2[1]);

        // Both calendars get the same timestamp and have seconds and milliseconds cleared, so only
        // hour and minute decide the sign. "07:30" against "08:00" gives a negative result.
        long currentTime = System.currentTimeMillis();

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTimeInMillis(currentTime);
        calendar2.setTimeInMillis(currentTime);

        calendar1.set(Calendar.HOUR_OF_DAY, hour1);
        calendar1.set(Calendar.MINUTE, min1);

        calendar1.clear(Calendar.SECOND);
        calendar1.clear(Calendar.MILLISECOND);

        calendar2.set(Calendar.HOUR_OF_DAY, hour2);
        calendar2.set(Calendar.MINUTE, min2);

        calendar2.clear(Calendar.SECOND);
        calendar2.clear(Calendar.MILLISECOND);

        return calendar1.compareTo(calendar2);
    }

    /**
     * Calculates the difference between two times ("HH:mm") of the current day.
     * 
     * @param date1 The date saved in the preferences (auto-start), auto-stop or drink water or the date when the
     *            application it's reopened for screens (Home, Training and Running)
     * @param date2 The date when the application it's reopened for screens (Home, Training and Running)
     * @return the difference between the two times in milliseconds.
     */
    public static long getDateTimeDifference(String date1, String date2) {
        Calendar calendar1 = setCalendarTime(date1);
        Calendar calendar2 = setCalendarTime(date2);

        // Both times fall on today's date and never wrap past midnight. "08:30" - "08:00" =
        // 1,800,000 ms, while "00:30" - "23:30" = -82,800,000 ms.
        return calendar1.getTimeInMillis() - calendar2.getTimeInMillis();
    }

    /**
     * Builds today's date at the given hour and minute, with seconds and milliseconds zeroed. It
     * has the same parsing rules as compareDates.
     */
    private static Calendar setCalendarTime(String date) {
        String[] splitDate1 = date.split(":");

        int hour1 = Integer.parseInt(splitDate1[0]);
        int min1 = Integer.parseInt(splitDate1[1]);

        long currentTime = System.currentTimeMillis();

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(currentTime);

        calendar1.set(Calendar.HOUR_OF_DAY, hour1);
        calendar1.set(Calendar.MINUTE, min1);

        calendar1.clear(Calendar.SECOND);
        calendar1.clear(Calendar.MILLISECOND);

        return calendar1;
    }

    /**
     * Get the values for the training countdown with Unit in the end.
     *
     * @return Array of String values for the training countdown.
     */
    public static String[] valuesWithUnit() {
        Resources mResources = ApplicationData.getAppContext().getResources();
        int[] values = mResources.getIntArray(R.array.training_countdown_values);
        String[] valuesWithUnit = new String[values.length];

        for (int i = 0; i < valuesWithUnit.length; i++) {
            // Builds the same labels as getTrainingCountdown, so the dialog and the settings text
            // stay in step only while both use this rule.
            if (values[i] == 0) {
                valuesWithUnit[i] =
                        mResources.getString(R.string.WM_SLIDER_ITEM_STATUS_DISABLED);
            } else {
                valuesWithUnit[i] =
                        values[i] + " "
                                + mResources.getString(R.string.WM_SETTINGS_TRAINING_UNIT_SECONDS);
            }
        }
        return valuesWithUnit;
    }

    /**
     * Prepare and creates the dialog to allow user to pick which countdown time to use before starting a training.
     * 
     * @param manager Fragment manager for creation of fragments.
     * @param listener Listener in case the user selects one value.
     * 
     * @return {@link BasicDialogFragment} to provide the proper fragment for that dialog.
     */
    public static ChoiceDialogFragment getCountDownDialog(FragmentManager manager,
            DialogInterface.OnClickListener listener) {

        ChoiceDialogFragment fragment = null;
        // Returns null when canAddDialog refuses for the mDialogs tags, so callers must check
        // before showing. Both dialog builders pass the same tag list.
        if (BasicDialogFragment.canAddDialog(manager, mDialogs)) {
            fragment = new ChoiceDialogFragment();
            fragment.setDeactiveChoiceButtons(true);
            fragment.setOptionsArray(SettingsUtils.valuesWithUnit());
            int preferredOption =
                    ApplicationData.getPreferences()
                            .getTrainingStartCountIndex();
            // The stored index selects the option, so it must follow the order of valuesWithUnit.
            fragment.setSelectedOption(preferredOption);
            fragment.setPositiveButton(R.string.WM_BUTTON_OK, listener);
        }
        return fragment;
    }

    /**
     * Prepare and creates the dialog to allow user to pick which autopause time to use when training.
     * 
     * @param manager Fragment manager for creation of fragments.
     * @param listener Listener in case the user selects one value.
     * 
     * @return {@link BasicDialogFragment} to provide the proper fragment for that dialog.
     */
    public static ChoiceDialogFragment getAutoPauseDialog(FragmentManager manager,
            DialogInterface.OnClickListener listener) {
        ChoiceDialogFragment fragment = null;
        // Same null rule as getCountDownDialog, with the same tag list.
        if (BasicDialogFragment.canAddDialog(manager, mDialogs)) {
            fragment = new ChoiceDialogFragment();
            fragment.setDeactiveChoiceButtons(true);
            loadAutoPauseDialogOptions(fragment);
            int selection = ApplicationData.getPreferences().getAutoPause();
            fragment.setSelectedOption(selection);
            fragment.setPositiveButton(R.string.WM_BUTTON_OK, listener);
        }
        return fragment;
    }

    /**
     * Gets String with the start Mova time in the format dependent on the OS time format.
     * 
     * @param showDayTime If the day time should be shown.
     * @return The start mova time.
     */
    public static CharSequence getStartMovaTime(boolean showDayTime) {
        return android.text.format.DateFormat.is24HourFormat(ApplicationData.getAppContext()) ? android.text.format.DateFormat
                .format("kk:mm", getStartMovaValue())
                : android.text.format.DateFormat.format(
                        "hh:mm" + (showDayTime ? " a" : ""),
                        getStartMovaValue());
    }

    /**
     * Returns the start mova time as a Date value.
     * 
     * @return A date value for the start mova time.
     */
    public static Date getStartMovaValue() {

        // Same parsing and failure rules as getStartScheduleValue, for the stored start mova time.
        String time = ApplicationData.getPreferences().getStartMovaValue();
        StringTokenizer tokens = new StringTokenizer(time, ":");
        Calendar c = GregorianCalendar.getInstance();
        c.clear(Calendar.SECOND);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.nextToken()));
        c.set(Calendar.MINUTE, Integer.parseInt(tokens.nextToken()));
        return c.getTime();
    }

    /**
     * Gets String with the stop Mova time in the format dependent on the OS time format.
     * 
     * @param showDayTime If the day time should be shown.
     * @return The stop mova time.
     */
    public static CharSequence getStopMovaTime(boolean showDayTime) {
        return android.text.format.DateFormat.is24HourFormat(ApplicationData.getAppContext()) ? android.text.format.DateFormat
                .format("kk:mm", getStopMovaValue())
                : android.text.format.DateFormat.format(
                        "hh:mm" + (showDayTime ? " a" : ""),
                        getStopMovaValue());
    }

    /**
     * Returns the stop mova time as a Date value.
     * 
     * @return A date value for the stop mova time.
     */
    public static Date getStopMovaValue() {
        // Same parsing and failure rules as getStartScheduleValue, for the stored stop mova time.
        String time = ApplicationData.getPreferences().getStopMovaValue();
        StringTokenizer tokens = new StringTokenizer(time, ":");
        Calendar c = GregorianCalendar.getInstance();
        c.clear(Calendar.SECOND);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.nextToken()));
        c.set(Calendar.MINUTE, Integer.parseInt(tokens.nextToken()));
        return c.getTime();
    }

    /**
     * Check if audio media is below 5. This is useful for verify if the Text to Speech will work well otherwise show
     * instructions to configure these values.
     * 
     * @param activity If null, returns false. Else, if media volume is below 5, true is returned.
     * 
     * @return True if media volume is below 5, false otherwise.
     */
    public static boolean checkLowMediaVolume(Activity activity) {
        // A null activity always gives false.
        if (activity != null) {
            // Side effect: from now on this activity's volume keys control the music stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AudioManager audioManager =
                    (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // MIN_MEDIA_VOLUME is compared with the stream's raw volume index, not a percentage, and
            // the maximum index differs between devices.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < Constants.MIN_MEDIA_VOLUME) {
                return true;
            }
        }
        return false;
    }
}
