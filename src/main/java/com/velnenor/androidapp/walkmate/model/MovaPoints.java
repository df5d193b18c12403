/*
 * Holds a GForce float and a GForceTime double, with plain getters and setters and no validation.
 */
package com.velnenor.androidapp.walkmate.model;

public class MovaPoints {

    private float mGForce;

    private double mGForceTime;

    /**
     * Leaves both values at zero until they are set.
     */
    public MovaPoints() {
    }

    public MovaPoints(float GForce, double GForceTime) {
        mGForce = GForce;
        mGForceTime = GForceTime;
    }

    public float getGForce() {
        return mGForce;
    }

    public void setGForce(float GForce) {
        mGForce = GForce;
    }

    public double getGForceTime() {
        return mGForceTime;
    }

    public void setGForceTime(double GForceTime) {
        mGForceTime = GForceTime;
    }

}
