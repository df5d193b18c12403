package com.velnenor.androidapp.walkmate.tts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.List;

/**
 * Support class for TTS feature.
 */
public final class TtsUtils {
    /**
     * Checks the device for TTS installation.
     *
     * @return true if at least one TTS engine is installed.
     */
    public static boolean checkTTSInstallation() {

        // An empty list means no activity answers the TTS data-check intent, so no engine is
        // treated as installed.
        return (getTtsPackages().size() != 0);
    }

    /**
     * Each installed TTS engine exposes an activity for ACTION_CHECK_TTS_DATA. MATCH_DEFAULT_ONLY
     * keeps only activities that accept the default category.
     */
    public static List<ResolveInfo> getTtsPackages() {
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        return ApplicationData.getAppContext()
                .getPackageManager().queryIntentActivities(checkTTSIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
    }
}
