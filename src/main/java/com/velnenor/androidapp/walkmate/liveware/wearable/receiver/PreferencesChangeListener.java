package com.velnenor.androidapp.walkmate.liveware.wearable.receiver;

import android.content.SharedPreferences;

import com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.UserPreferenceInformation;

/**
 * Class that listens to the preferences changes and sends them to the watch.
 */
public class PreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * This method is called when one preference change.
     *
     * @param sharedPreferences the shared preferences.
     * @param key the preference key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A fresh object per change, so each message to the watch carries only the one preference
        // that changed.
        UserPreferenceInformation userInfo = new UserPreferenceInformation();
        // getAll() gives the value in whatever type it was stored as. If the key was removed, this
        // is null, and the null is still sent.
        Object newValue = sharedPreferences.getAll().get(key);
        userInfo.put(key, newValue);
        WearableSender.sendUserPreferenceInfoToWatch(userInfo);
    }
}
