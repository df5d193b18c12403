/*
 * Stand-in for com.activeandroid.annotation.Column of ActiveAndroid (the watch's database
 * library), which no registry serves. Written from its callers.
 *
 * Marks a field of a Model subclass as a column of its table: its name, and whether its values
 * are unique, with what SQLite does on a clash.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** SQLite conflict resolutions. */
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;
}
