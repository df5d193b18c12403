package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;

/**
 * Coordinates of a new place, as {@link NewPlaceBean} sends them to the places service
 * ({"lat": ..., "lng": ...}). The field names are the JSON names.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    private double lat;

    private double lng;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
