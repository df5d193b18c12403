package com.velnenor.androidapp.walkmate.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Defines the data which will be used by the system. Every detail will be
 * stored as described below.
 */
public class GeoPoint implements Serializable, Comparable<GeoPoint>, Parcelable, Cloneable {

    /**
     * Sentinel for a missing coordinate. isInvalidCoordiante treats -1 in either latitude or
     * longitude as invalid, so a coordinate of exactly -1 also counts as invalid.
     */
    public static final int INVALID_COORD = -1;
    private static final long serialVersionUID = 1L;


    private long mGeoPointId;

    /**
     * The distance walked.
     */
    private float mDistance;

    /**
     * Speed of the current step.
     */
    private float mSpeed;

    /**
     * Timestamp of the step.
     */
    private long mTime;

    /**
     * The Latitude/ Lon Cordinates.
     */
    private double[] mLatLong;

    private double mAltitude;

    /**
     * GeoPoint constructor for the List.
     *
     * @param distance  Distance walked
     * @param speed     of that step.
     * @param timestamp of the step.
     */
    public GeoPoint(float distance, float speed, long timestamp, double latLong[], double altitute) {
        mDistance = distance;
        mSpeed = speed;
        mTime = timestamp;
        // Copies the array so the caller's array and this point stay independent. A null latLong
        // throws NullPointerException.
        mLatLong = latLong.clone();
        mAltitude = altitute;
    }

    /**
     * GeoPoint id for added.
     *
     * @return GeoPoint id.
     */
    public long getGeoPointId() {
        return mGeoPointId;
    }

    /**
     * Set GeoPoint Id when added.
     *
     * @param pGeoPointId the GeoPoint id.
     */
    public void setGeoPointId(long pGeoPointId) {
        mGeoPointId = pGeoPointId;
    }

    /**
     * Get the LatLong cords of a GeoPoint.
     *
     * @return the Lat/Long Cords.
     */
    public double[] getLatLong() {
        // Returns a copy, so edits to the result do not change this point.
        return mLatLong.clone();
    }

    /**
     * Set the Map Cords.
     *
     * @param latlng the Lat/Lng Cords.
     */
    public void setLatLong(double[] latlng) {
        mLatLong = latlng.clone();
    }

    /**
     * Get total Distance walked.
     *
     * @return the total Distance walked.
     */
    public float getDistance() {
        return mDistance;
    }

    /**
     * Set the Distance walked.
     *
     * @param distance the distance walked
     */
    public void setDistance(float distance) {
        mDistance = distance;
    }

    /**
     * Get current speed.
     *
     * @return the current speed.
     */
    public float getSpeed() {
        return mSpeed;
    }

    /**
     * Set the current Speed.
     *
     * @param speed the current speed.
     */
    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    /**
     * Get the time.
     *
     * @return the timestamp.
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Set the time.
     *
     * @param time the timestamp
     */
    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Serializes a list of GeoPoints into a byte array.
     *
     * @param geopoints list of geopoints to serialize.
     * @return the byte array which represents all the geopoints.
     */
    public static byte[] getPointsArrayAsBytes(List<GeoPoint> geopoints) {
        // Each point is written as speed and distance (floats), time (long), every lat/long
        // element (double), then altitude, all big-endian. With two coordinates this is 4+4+8+16+8
        // = 40 bytes per point. An empty list gives an empty array.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        byte[] result = null;
        for (GeoPoint point : geopoints) {
            if (point.getLatLong() == null) {
                continue;
            }
            synchronized (point.getLatLong()) {

                try {
                    dout.writeFloat(point.getSpeed());
                    dout.writeFloat(point.getDistance());
                    dout.writeLong(point.getTime());
                    for (Double ll : point.getLatLong()) {
                        dout.writeDouble(ll);
                    }
                    dout.writeDouble(point.getAltitude());

                } catch (IOException e) {

                    // On a write failure this returns null, and any bytes already written are
                    // discarded.
                    return result;
                }

                try {
                    dout.close();
                } catch (IOException e) {

                    return result;
                }
            }
        }
        result = bout.toByteArray();
        return result;
    }

    /**
     * Exemplify the geopoint data when it is printed.
     *
     * @return the text exemplifying the geopoint.
     */
    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();
        data.append("Distance = " + mDistance + "m,");
        // Time is printed in seconds. For example, mTime 1500 prints "1.5s".
        data.append("Time = " + mTime / 1000.0f + "s,");
        data.append("Speed = " + mSpeed + "m/s,");
        if (mLatLong != null) {
            // Only the first two coordinate elements are printed.
            data.append("LatLng = " + mLatLong[0] + "," + mLatLong[1] + ",");
        }
        data.append("Altitude = " + mAltitude);
        return data.toString();
    }

    /**
     * Implements the compare function used by the Comparator.
     *
     * @param another the other geopoint to be compared with.
     * @return the order by distance, and for equal distances the later time first;
     * 0 only when both distance and time are equal.
     */
    @Override
    public int compareTo(GeoPoint another) {
        // Points are ordered by distance first, then by time with the earlier time as greater.
        // For example, (distance 10, time 5) against (20, 9) gives -1.
        int byDistance = Float.compare(this.getDistance(), another.getDistance());
        return byDistance != 0 ? byDistance : Long.compare(another.getTime(), this.getTime());
    }


    /**
     * Defines the hashcode of te object by combining distance, time and speed.
     *
     * @return the new hashcode.
     */
    @Override
    public int hashCode() {
        // The sum is truncated to int. Equal points share distance, speed and time, so equal
        // objects get equal hashes. For example, distance 1.5, speed 0.5 and time 1000 give 1002.
        return (int) (this.getDistance() + this.getSpeed() + this.getTime());
    }

    /**
     * Decides whether two objects are the same.
     * <p/>
     * --- The Equals method test an object based on its distance, time, speed,
     * latlng and altitude.
     *
     * @param obj The object to compare the current geopoint with
     * @return True if is equals, false if the contrary
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GeoPoint) {
            GeoPoint geolocObject = (GeoPoint) obj;
            // Only the first two coordinates are compared. Fields are compared with exact ==, so a
            // NaN field never matches.
            if ((this.getDistance() == geolocObject.getDistance())
                    && (this.getTime() == geolocObject.getTime())
                    && (this.getSpeed() == geolocObject.getSpeed())
                    && (this.getLatLong()[0] == geolocObject.getLatLong()[0])
                    && (this.getLatLong()[1] == geolocObject.getLatLong()[1])
                    && (this.getAltitude() == geolocObject.getAltitude())) {

                return true;
            }
        }
        return false;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double altitude) {
        this.mAltitude = altitude;
    }

    public static final double[] getInvalidCoordinates() {
        return new double[]{-1, -1};
    }

    /**
     * The pair is invalid if either value is exactly -1.
     */
    public static final boolean isInvalidCoordiante(double aLatitude, double aLongitude) {
        return aLatitude == -1 || aLongitude == -1;
    }

    public static final boolean isInvalidCoordiante(double aLatitudeLongitude[]) {
        // Arrays shorter than two elements count as invalid. A null array throws
        // NullPointerException.
        if (aLatitudeLongitude.length >= 2) {
            return isInvalidCoordiante(aLatitudeLongitude[0], aLatitudeLongitude[1]);
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read the fields in exactly this order. Changing one side
        // without the other corrupts every field read after the change.
        dest.writeLong(mGeoPointId);
        dest.writeLong(mTime);
        dest.writeFloat(mDistance);
        dest.writeFloat(mSpeed);
        dest.writeDouble(mAltitude);
        dest.writeDoubleArray(mLatLong);
    }

    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel data) {
            return new GeoPoint(data);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };

    public GeoPoint(Parcel in) {
        mGeoPointId = in.readLong();
        mTime = in.readLong();
        mDistance = in.readFloat();
        mSpeed = in.readFloat();

        mAltitude = in.readDouble();
        // This may be null if a null array was written.
        mLatLong = in.createDoubleArray();
    }

    public static final Comparator<GeoPoint> sTimeComparator = new Comparator<GeoPoint>() {

        @Override
        public int compare(GeoPoint geoPoint1, GeoPoint geoPoint2) {
            // Sorts in ascending time order. The explicit branches avoid the overflow that
            // subtracting two longs and casting to int could cause.
            if (geoPoint1.getTime() > geoPoint2.getTime()) {
                return 1;
            } else if (geoPoint1.getTime() < geoPoint2.getTime()) {

                return -1;
            }

            return 0;
        }
    };

    public static final Comparator<GeoPoint> sDistanceComparator = new Comparator<GeoPoint>() {

        @Override
        public int compare(GeoPoint geoPoint1, GeoPoint geoPoint2) {

            // Float.compare orders NaN after all other values and -0.0 before 0.0.
            return Float.compare(geoPoint1.getDistance(), geoPoint2.getDistance());
        }
    };

}
