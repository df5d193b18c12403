/*
 * Stand-in for com.activeandroid.query.Select of ActiveAndroid (the watch's database library),
 * which no registry serves. Written from its callers.
 *
 * Starts a query for saved models: new Select().from(Type.class).where(...).execute().
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
