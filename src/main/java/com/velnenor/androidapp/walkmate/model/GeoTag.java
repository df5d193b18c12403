package com.velnenor.androidapp.walkmate.model;

import java.util.List;

/**
 * A place suggested by the places service for a point of a training: its name, its types (the
 * first one is taken as the tag type) and its vicinity (a short address).
 */
public class GeoTag {

    private final String mName;

    private final List<String> mTypes;

    private final String mVicinity;

    public GeoTag(String name, List<String> types, String vicinity) {
        mName = name;
        mTypes = types;
        mVicinity = vicinity;
    }

    public String getName() {
        return mName;
    }

    public List<String> getTypes() {
        return mTypes;
    }

    public String getVicinity() {
        return mVicinity;
    }
}
