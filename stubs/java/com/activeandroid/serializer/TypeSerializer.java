/*
 * Stand-in for com.activeandroid.serializer.TypeSerializer of ActiveAndroid (the watch's
 * database library), which no registry serves. Written from its callers.
 *
 * Turns a field type the database cannot store into one it can, and back. Serializers are
 * named (comma separated class names) in the application's AA_SERIALIZERS meta-data.
 */
package com.activeandroid.serializer;

public abstract class TypeSerializer {

    /** The field type this serializer handles. */
    public abstract Class<?> getDeserializedType();

    /** The stored type (String, a number type, byte[]). */
    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
