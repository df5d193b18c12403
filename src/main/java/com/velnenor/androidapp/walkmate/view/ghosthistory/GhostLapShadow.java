/*
 * Mutable holder for the shadow's time and distance on one lap, with no validation of either
 * value.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

public class GhostLapShadow {
  private long mTime;

  private float mDistance;

  public long getmTime() {
    return mTime;
  }

  public void setmTime(long mTime) {
    this.mTime = mTime;
  }

  public float getDistance() {
    return mDistance;
  }

  public void setDistance(float distance) {
    this.mDistance = distance;
  }

}
