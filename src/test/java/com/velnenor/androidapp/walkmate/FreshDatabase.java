package com.velnenor.androidapp.walkmate;

import com.velnenor.androidapp.walkmate.persistence.DataBaseHelper;

import java.lang.reflect.Field;

/**
 * DataBaseHelper keeps its one helper for the process, while each Robolectric test is a new install:
 * closing it after a test lets the next one open its own empty database.
 */
public final class FreshDatabase {

    private FreshDatabase() {
    }

    public static void close() throws Exception {
        Field instance = DataBaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        DataBaseHelper helper = (DataBaseHelper) instance.get(null);
        if (helper != null) {
            helper.close();
            instance.set(null, null);
        }
    }
}
