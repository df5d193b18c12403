package com.velnenor.androidapp.walkmate.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * Methods defined in this class should be common to all themes.
 */
public class ThemeUtils {

    public static final int THEME_COLOR_LIGHT = 0;
    public static final int THEME_COLOR_MEDIUM = 1;
    public static final int THEME_COLOR_DARK = 2;
    public static final String BRAND_SEMC = "SEMC";
    public static final String BRAND_SONY = "Sony";
    public static final String BUILD_BLUE_PREFIX = "BLUE";

    @Deprecated
    public static void setTheme(final Context context) {
        // getIdentifier returns 0 when a style is missing. The themes are tried in order, ending
        // with the app's own default. If even that is missing, 0 is passed to setTheme.
        final int semcTheme = context.getResources().getIdentifier("SEMCTheme", "style", "com.sonyericsson.uxpres");
        if(semcTheme > 0) {
            context.setTheme(semcTheme);
        }
        else  {
            final int sonyTheme = context.getResources().getIdentifier("SEMCTheme", "style", "com.sonyericsson.uxp");
            if(sonyTheme > 0){
                context.setTheme(sonyTheme);
            }
            else{
                final int theme = context.getResources().getIdentifier("Walkmate.DefaultTheme", "style", context.getPackageName());
                context.setTheme(theme);
            }
        }
    }

    public static int getDefaultTheme(final Context context) {
        // The context is not used; the same style is always returned.
        return R.style.PhoenixTheme;
    }

    /**
     * Checks if Sony device is running capable with ICS style
     * @return true/false
     */
    public static boolean isSonyICSDevice() {
        // Brand matching is exact and case-sensitive.
        return (Build.BRAND.equals(BRAND_SONY) || Build.BRAND.equals(BRAND_SEMC)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * Checks if Xperia device
     * @return true/false
     */
    public static boolean isXperiaDevice() {
        return Build.BRAND.equals(BRAND_SONY) || (Build.BRAND.equals(BRAND_SEMC));
    }

    /**
     * Returns the accent color for the currently activated theme.
     * @return int {@link Color}
     */
    public static int getAccentColor() {
        return ApplicationData.getAppContext().getResources().getColor(R.color.primary_accent_color);
    }

    public static int getAccentColor(final Context context) {
        return getAccentColor();
    }

    /**
     * Returns the disabled accent color for the currently activated theme.
     * @return int {@link Color}
     */
    public static int getDisabledAccentColor() {
        return ApplicationData.getAppContext().getResources().getColor(R.color.disabled_accent_color);
    }

    /**
     * Returns the accent color for the currently activated theme with the
     * given alpha value.
     * @param context The Activity/Context to get the resources from
     * @param alpha Alpha value [0;255]
     * @return int {@link Color}
     */
    public static int getAlphaAccentColor(final Context context, final int alpha) {
        final int baseColor = getAccentColor();
        final float[] baseHSV = new float[3];
        Color.colorToHSV(baseColor, baseHSV);
        return Color.HSVToColor(alpha, baseHSV);
    }

    /**
     * Returns accent color tones calculated from the primary accent color
     * of the currently activated theme.
     * @return int[] Array of 3 tones (different brightness-levels) of the accent color.
     */
    public static int[] getAccentColorTones() {
        final int baseColor = getAccentColor();
        return getColorTones(baseColor);
    }

    public static int[] getAccentColorTones(final Context context) {
        return getAccentColorTones();
    }

    /**
     * Helper to generate color tones from a "base" color
     *
     * @param baseColor The base color to use to calculate tones
     *
     * @return int[] Color array consisting of 3 tones of the base color
     */
    private static int[] getColorTones(final int baseColor) {
        // Hue and saturation come from the base color. Only the HSV value is replaced by fixed
        // brightness levels, so every tone is fully opaque.
        final float[] baseHSV = new float[3];
        Color.colorToHSV(baseColor, baseHSV);

        final float valueBrightness = .87f;
        baseHSV[2] = valueBrightness;
        final int colorLight = Color.HSVToColor(255, baseHSV);

        final float valueMedium = .76f;
        baseHSV[2] = valueMedium;
        final int colorMedium = Color.HSVToColor(255, baseHSV);

        final float valueDark = .65f;
        baseHSV[2] = valueDark;
        final int colorDark = Color.HSVToColor(255, baseHSV);

        // The order light, medium, dark matches THEME_COLOR_LIGHT (0), THEME_COLOR_MEDIUM (1) and
        // THEME_COLOR_DARK (2), which callers use as indexes.
        final int[] colorTones = {colorLight, colorMedium, colorDark};

        return colorTones;
    }

    /**
     * Sets a stateListDrawable of the views pressed/unpressed state.
     * The color which is shown when the view is pressed is calculated dynamically from the primary accent color.
     *
     * @param element The view to set stateListDrawable for.
     * @param colorIntensity Integer value, can be ThemeUtils.THEME_COLOR_LIGHT, THEME_COLOR_MEDIUM or THEME_COLOR_DARK, to choose from the three different tones to use.
     */
    public static void setStateListDrawable(final View element, final int colorIntensity) {

        final StateListDrawable sld = new StateListDrawable();
        // Only the pressed state gets a color, so the unpressed view has no background. A
        // colorIntensity outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        sld.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getAccentColorTones()[colorIntensity]));
        element.setBackgroundDrawable(sld);

    }

    public static int getGhostTileTextColor() {
        return ApplicationData.getAppContext().getResources().getColor(R.color.ghost_tile_text);
    }

    /**
     * The resource must be a color resource id; it is resolved through the application context. On
     * versions before Lollipop this does nothing.
     */
    public static void changeStatusBarColor(final int resource, final Activity activity) {
        // Check operating system version before trying to set the status bar color
        // (only supported on Lollipop and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // Let the window draw the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Change the color of the status bar.
            int color = ApplicationData.getAppContext().getResources().getColor(resource);
            window.setStatusBarColor(color);
        }
    }
}
