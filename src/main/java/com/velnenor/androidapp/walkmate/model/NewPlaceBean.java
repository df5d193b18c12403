/*
 * Holds a place's location, name, type list, language and accuracy, filled either through the
 * no-argument constructor and setters or through the nested NewPlaceBuilder. The builder gathers
 * values with chained calls, and build passes the builder itself to the bean constructor, which
 * takes over each field. The lat and lng calls write into a single Location that the builder
 * creates up front.
 */
package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewPlaceBean implements Serializable {
    private Location location;
    private String name;
    private List<String> types = new ArrayList<String>();
    private String language;
    private double accuracy;


    public NewPlaceBean() {}

    /**
     * Copies references, not contents, so the bean shares the builder's Location and types list:
     * calling lat or lng on the builder after build changes the location of beans already built,
     * and two builds from one builder share both objects.
     */
    public NewPlaceBean(NewPlaceBuilder builder) {
        this.name = builder.name;
        this.location = builder.location;
        this.accuracy = builder.accuracy;
        this.language = builder.language;
        this.types = builder.types;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * Takes an Integer and stores it as a double; a null argument throws NullPointerException when
     * it is unboxed.
     */
    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(final List<String> types) {
        this.types = types;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public static class NewPlaceBuilder {
        /**
         * Created when the builder is made, so lat and lng can be called in either order without a
         * null check.
         */
        private Location location = new Location();
        private String name;
        private double accuracy;
        private String language;
        private List<String> types = new ArrayList<String>();


        public NewPlaceBuilder lat(double lat) {
            location.setLat(lat);
            return this;
        }

        public NewPlaceBuilder lng(double  lng) {
            location.setLng(lng);
            return this;
        }

        public NewPlaceBuilder name(String name) {
            this.name = name;
            return this;
        }

        public NewPlaceBuilder accuracy(double accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public NewPlaceBuilder language(String language) {
            this.language = language;
            return this;
        }

        /**
         * Keeps the given list itself; passing null replaces the empty default list with null.
         */
        public NewPlaceBuilder types(List<String> types) {
            this.types = types;
            return this;
        }

        public NewPlaceBean build() {
            return new NewPlaceBean(this);
        }
    }
}
