/*
 * Keeps a map of preference values keyed by name and converts it to and from a Wear DataMap. load
 * merges every entry of the incoming map into the current map without clearing it. export writes
 * each value under its key, using the DataMap method that fits the value's runtime type. Values
 * whose type has no branch are left out of the exported map, so they do not survive a round trip.
 */
package com.velnenor.androidapp.walkmate.model;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserPreferenceInformation implements WearableEntity {

    private Map<String, Object> mPreferences = new HashMap<String, Object>();

    /**
     * Set a preference value
     * @param key of the preference
     * @param value of the preference
     */
    public void put(String key, Object value) {
        mPreferences.put(key, value);
    }

    /**
     * Get a preference value by key
     * @param key of the preference
     * @return value of the preference
     */
    public Object get(String key) {
        return mPreferences.get(key);
    }

    /**
     * Return the Map object (Map<String, Object>) with all the stored preferences
     * @return {@link java.util.Map} of preferences
     */
    public Map<String, Object> getPreferences() {
        // Returns the live map, not a copy, so changes made through it affect what export sends.
        return mPreferences;
    }

    @Override
    public void load(DataMap dataMap) {
        Set<String> keys = dataMap.keySet();
        for (String key: keys) {
            // Keys already present are overwritten, and keys absent from dataMap keep their old
            // values.
            mPreferences.put(key, dataMap.get(key));
        }
    }

    @Override
    public DataMap export() {
        DataMap userPreferencesDataMap = new DataMap();
        Set<String> keys = mPreferences.keySet();
        Object value;
        for (String key : keys) {
            value = mPreferences.get(key);
            // Branches are tried in order and the first matching type wins; a null value matches
            // none and is skipped.
            if (value instanceof Integer) {
                userPreferencesDataMap.putInt(key, (Integer)value);
            } else if (value instanceof Float) {
                userPreferencesDataMap.putFloat(key, (Float)value);
            } else if (value instanceof Long) {
                userPreferencesDataMap.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                userPreferencesDataMap.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                userPreferencesDataMap.putString(key, String.valueOf(value));
            } else if (value instanceof Boolean) {
                userPreferencesDataMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Byte) {
                userPreferencesDataMap.putByte(key, (Byte) value);
            } else if (value instanceof byte[]) {
                userPreferencesDataMap.putByteArray(key, (byte[]) value);
            } else if (value instanceof float[]) {
                userPreferencesDataMap.putFloatArray(key, (float[]) value);
            } else if (value instanceof String[]) {
                userPreferencesDataMap.putStringArray(key, (String[]) value);
            } else if (value instanceof float[]) {
                userPreferencesDataMap.putFloatArray(key, (float[]) value);
            } else if (value instanceof long[]) {
                userPreferencesDataMap.putLongArray(key, (long[]) value);
            } else if (value instanceof ArrayList<?>) {
                ArrayList<?> list = (ArrayList<?>) value;
                // An empty list is skipped, because with no first element there is no way to
                // choose the list type.
                if (!list.isEmpty()) {
                    // The element type is decided by the first element of the list
                    Object object = list.get(0);
                    // A list whose first element is neither an Integer nor a String is not
                    // exported.
                    if (object instanceof Integer) {
                        userPreferencesDataMap.putIntegerArrayList(key, (ArrayList<Integer>) value);
                    } else if (object instanceof String) {
                        userPreferencesDataMap.putStringArrayList(key, (ArrayList<String>) value);
                    }
                }
            }
        }
        return userPreferencesDataMap;
    }

}
