package com.velnenor.androidapp.walkmate.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers about the phone's mobile operator.
 */
public final class NetworkUtils {

    /**
     * Mobile country code of Brazil.
     */
    private static final String MCC_BRAZIL = "724";

    /**
     * Mobile network codes of Vivo in Brazil.
     */
    private static final List<String> MNC_VIVO = Arrays.asList("06", "10", "11", "23");

    private NetworkUtils() {
    }

    /**
     * The Vivo features (drink water, Vivo services, partner offers) are shown only for a Vivo
     * SIM. The SIM's operator code is its MCC followed by its MNC, e.g. "72406".
     *
     * @return true when the inserted SIM card is Vivo's; false without a readable SIM.
     */
    public static boolean isVivoSimCard() {
        Context context = ApplicationData.getAppContext();
        if (context == null) {
            return false;
        }
        TelephonyManager telephony =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return false;
        }
        String operator = telephony.getSimOperator();
        if (operator == null || operator.length() < 5) {
            return false;
        }
        return MCC_BRAZIL.equals(operator.substring(0, 3))
                && MNC_VIVO.contains(operator.substring(3));
    }

    /**
     * Opens the dialer with the given number, e.g. a partner's short code "*1234"; the user
     * places the call.
     */
    public static void makeCall(String number) {
        Context context = ApplicationData.getAppContext();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.LOGW(NetworkUtils.class.getSimpleName(), "No dialer to call " + number);
        }
    }
}
