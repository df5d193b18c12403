/*
 * Keeps an untyped key-to-value table of preferences and moves it through a DataMap for the
 * Wearable data API. put and get work on the table directly. load copies every entry of a map into
 * the table, and export writes each entry back with the DataMap setter that matches the value's
 * runtime type. An entry whose value matches none of the handled types is not written.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.model;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserPreferenceInformation implements WearableEntity {

    /**
     * Values are stored untyped, so the kind each one is sent as is decided only at export time by
     * the instanceof checks.
     */
    private Map<String, Object> mPreferences = new HashMap<String, Object>();

    public void put(String key, Object value) {
        mPreferences.put(key, value);
    }

    public Object get(String key) {
        return mPreferences.get(key);
    }

    @Override
    public void load(DataMap source) {
        // Entries are merged: a key from source overwrites the entry of the same name, and keys
        // not in source stay in the table.
        for (String key : source.keySet()) {
            mPreferences.put(key, source.get(key));
        }
    }

    @Override
    public DataMap export() {
        DataMap ret = new DataMap();
        for (String key : mPreferences.keySet()) {
            Object untypedValue = mPreferences.get(key);
            // The first matching check decides the setter; a null value matches no check and is
            // left out of the map.
            if (untypedValue instanceof Integer) {
                ret.putInt(key, (Integer) untypedValue);
            } else if (untypedValue instanceof Float) {
                ret.putFloat(key, (Float) untypedValue);
            } else if (untypedValue instanceof Long) {
                ret.putLong(key, (Long) untypedValue);
            } else if (untypedValue instanceof Double) {
                ret.putDouble(key, (Double) untypedValue);
            } else if (untypedValue instanceof String) {
                ret.putString(key, String.valueOf(untypedValue));
            } else if (untypedValue instanceof Boolean) {
                ret.putBoolean(key, (Boolean) untypedValue);
            } else if (untypedValue instanceof Byte) {
                ret.putByte(key, (Byte) untypedValue);
            } else if (untypedValue instanceof byte[]) {
                ret.putByteArray(key, (byte[]) untypedValue);
            } else if (untypedValue instanceof float[]) {
                ret.putFloatArray(key, (float[]) untypedValue);
            } else if (untypedValue instanceof String[]) {
                ret.putStringArray(key, (String[]) untypedValue);
            } else if (untypedValue instanceof float[]) {
                ret.putFloatArray(key, (float[]) untypedValue);
            } else if (untypedValue instanceof long[]) {
                ret.putLongArray(key, (long[]) untypedValue);
            } else if (untypedValue instanceof ArrayList<?>) {
                // A list's element type is judged from its first element only: a list that starts
                // with an Integer is sent as an integer list and one that starts with a String as
                // a string list. An empty list, or one with any other first element, is not
                // written.
                ArrayList<?> list = (ArrayList<?>) untypedValue;
                if (!list.isEmpty()) {
                    Object untypedFirstElement = list.get(0);
                    if (untypedFirstElement instanceof Integer) {
                        ret.putIntegerArrayList(key, (ArrayList<Integer>) untypedValue);
                    } else if (untypedFirstElement instanceof String) {
                        ret.putStringArrayList(key, (ArrayList<String>) untypedValue);
                    }
                }
            }
        }
        return ret;
    }

}
