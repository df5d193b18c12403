package com.velnenor.androidapp.walkmate.persistence;

import java.lang.reflect.Field;

/**
 * Test helper shared by the tests that use the database: DataBaseHelper keeps one helper for the
 * process, while each Robolectric test is a new install. open() gives the current test a new helper
 * on its own (empty) files; close(), in an @After, drops it so the next test starts as it found it.
 */
public final class FreshDatabase {

    private FreshDatabase() {
    }

    public static void open() {
        DataBaseHelper.prepare(ApplicationData.getAppContext());
        ((ApplicationData) ApplicationData.getAppContext()).refreshDBConnection();
    }

    public static void close() {
        try {
            Field instance = DataBaseHelper.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            DataBaseHelper helper = (DataBaseHelper) instance.get(null);
            if (helper != null) {
                helper.close();
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
