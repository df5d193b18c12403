package com.velnenor.androidapp.walkmate.persistence;

/**
 * Test helper: the database helper is a process-wide singleton that outlives a Robolectric test;
 * this opens it again on the current test's (empty) files.
 */
public final class FreshDatabase {

    private FreshDatabase() {
    }

    public static void open() {
        DataBaseHelper.prepare(ApplicationData.getAppContext());
        DataBaseHelper.refreshDB(ApplicationData.getAppContext());
    }
}
