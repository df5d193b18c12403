/*
 * Stand-in for com.activeandroid.query.Delete of ActiveAndroid (the watch's database library),
 * which no registry serves. Written from its callers.
 *
 * Starts a deletion of saved models: new Delete().from(Type.class).where(...).execute().
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
