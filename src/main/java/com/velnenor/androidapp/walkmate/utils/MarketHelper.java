package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Answers about the market the app runs in: the writing direction of the language, the country
 * of the mobile network and what the device offers.
 */
public final class MarketHelper {

    /**
     * Languages written right to left. "iw" and "ji" are the codes Java keeps for Hebrew and
     * Yiddish.
     */
    private static final List<String> RTL_LANGUAGES = Arrays.asList(
            "ar", "fa", "he", "iw", "ur", "yi", "ji", "ps", "dv", "ug", "sd");

    /**
     * Mobile country codes of mainland China.
     */
    private static final List<String> CHINESE_MCC = Arrays.asList("460", "461");

    private MarketHelper() {
    }

    /**
     * @return true when the default language is written right to left.
     */
    public static boolean isRightToLeftLanguage() {
        return isRightToLeftLanguage(Locale.getDefault());
    }

    /**
     * @return true when the locale's language is written right to left.
     */
    public static boolean isRightToLeftLanguage(Locale locale) {
        return locale != null && RTL_LANGUAGES.contains(locale.getLanguage());
    }

    /**
     * Lays the view and its text out in the direction of the current language: right to left
     * for Arabic, Hebrew..., left to right otherwise. Does nothing before API 17, which has no
     * layout direction.
     */
    public static void setAutoDirectionality(View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (isRightToLeftLanguage()) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            view.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            view.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    /**
     * @return true when the phone is on a Chinese mobile network (or, not registered, holds a
     *         Chinese SIM), read from the mobile country code.
     */
    public static boolean isChineseNetwork() {
        Context context = ApplicationData.getAppContext();
        if (context == null) {
            return false;
        }
        TelephonyManager telephony =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return false;
        }
        String operator = telephony.getNetworkOperator();
        if (TextUtils.isEmpty(operator)) {
            operator = telephony.getSimOperator();
        }
        return operator != null && operator.length() >= 3
                && CHINESE_MCC.contains(operator.substring(0, 3));
    }

    /**
     * @return true when an app answers {@link MediaStore#INTENT_ACTION_MUSIC_PLAYER}, the intent
     *         the training screen's music item starts.
     */
    public static boolean hasMusicPlayer() {
        Context context = ApplicationData.getAppContext();
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
