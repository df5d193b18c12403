package com.velnenor.androidapp.walkmate.service;

import com.velnenor.androidapp.walkmate.model.GeoPoint;

/**
 * Builds training points from chronometer time and cumulative distance, at most one per
 * mMinTimeBetweenUpdates ms.
 */
final class GeoPointFactory {

    private long mMinTimeBetweenUpdates = 0;

    private GeoPoint mPreviousPoint = null;

    public GeoPointFactory(float minDistanceBetweenPoints, long minTimeBetweenPoints) {
        mMinTimeBetweenUpdates = minTimeBetweenPoints;
    }

    public void reset() {
        mPreviousPoint = null;
    }

    public GeoPoint updateAndGetPoint(long center_time, float total_distance) {
        GeoPoint new_geo_point;

        // Create a first point (no direction)
        if (mPreviousPoint == null) {
            // The first point has speed 0 and is the baseline for the next one.
            new_geo_point = new GeoPoint(total_distance, 0, center_time, new double[2], 0);
            mPreviousPoint = new_geo_point;
            return mPreviousPoint;
        }

        // Check that enough time has passed since the previous point
        boolean dt_achieved = (center_time - mPreviousPoint.getTime()) >= mMinTimeBetweenUpdates;

        // Speed is averaged since the last emitted point. For example, 6 m over 3000 ms gives 2
        // m/s.
        if (dt_achieved) {
            // Calculate and create the new geo-point

            float tot_dist = total_distance - mPreviousPoint.getDistance();

            // Time since last update [sec]
            float delta_t = (center_time - mPreviousPoint.getTime()) / 1000f;

            // Calculate the speed [m/s]
            float speed = tot_dist / delta_t;

            new_geo_point = new GeoPoint(
                    total_distance, speed, center_time, GeoPoint.getInvalidCoordinates(), 0);
            mPreviousPoint = new_geo_point;

            return mPreviousPoint;
        }
        // Null means too soon. The previous point is kept, so the interval keeps growing until the
        // minimum is reached.
        return null;
    }

}
