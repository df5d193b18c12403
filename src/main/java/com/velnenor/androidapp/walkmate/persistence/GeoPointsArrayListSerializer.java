package com.velnenor.androidapp.walkmate.persistence;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velnenor.androidapp.walkmate.model.GeoPoint;

import java.util.ArrayList;

/**
 * Serializes an ArrayList of {@link com.velnenor.androidapp.walkmate.model.GeoPoint} in a String
 * and deserializes the same in an ArrayList.
 */
public class GeoPointsArrayListSerializer extends TypeSerializer {

    private final Gson mGson = new Gson();

    @Override
    public Class<?> getDeserializedType() {
        // The raw ArrayList class is returned because generic element types are erased at runtime.
        // The element type is fixed to GeoPoint only in deserialize.
        return ArrayList.class;
    }

    @Override
    public Class<?> getSerializedType() {
        // The list is stored as a JSON text value.
        return String.class;
    }

    /**
     * Takes an ArrayList of GeoPoint and serializes that list representation to a String object.
     *
     * @param data Data representing an ArrayList of GeoPoint.
     * @return A String object containing the serialized data to be stored in database. If data is
     * not an ArrayList or could not be serialized returns null.
     */
    @Override
    public Object serialize(Object data) {
        String result = null;
        if (data != null && data instanceof ArrayList) {
            try {
                ArrayList<?> arrayList = (ArrayList<?>) data;
                // Gson writes each element from its fields, so an empty list becomes "[]".
                result = mGson.toJson(arrayList);
            } catch (JsonIOException e) {
                return null;
            }
        }
        return result;
    }

    /**
     * Takes a String containing a list of GeoPoint previously serialized and deserializes that data
     * to an ArrayList object.
     *
     * @param data String object containing an ArrayList of GeoPoint.
     * @return An ArrayList of GeoPoint deserialized from the String object given as argument. If
     * data is not a String or could not be deserialized returns null.
     */
    @Override
    public Object deserialize(Object data) {
        ArrayList<?> result = null;
        if (data != null && data instanceof String) {
            try {
                String json = (String) data;
                // The TypeToken makes Gson build GeoPoint elements rather than generic maps.
                result = mGson.fromJson(json, new TypeToken<ArrayList<GeoPoint>>() {
                }.getType());
            } catch (JsonIOException | JsonSyntaxException e) {
                // Malformed JSON yields null instead of an exception, the same as input that is
                // not a String.
                return null;
            }
        }
        return result;
    }
}
