/*
 * Holds one lap of a comparison: its number plus the user's and the shadow's figures for that lap,
 * as plain mutable fields with no checks on any value.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

public class GhostLap {

  private int mLap;

  private GhostLapUser mLapUser;

  private GhostLapShadow mLapShadow;

  public int getmLap() {
    return mLap;
  }

  public void setmLap(int mLap) {
    this.mLap = mLap;
  }

  public GhostLapUser getmLapUser() {
    return mLapUser;
  }

  public void setmLapUser(GhostLapUser mLapUser) {
    this.mLapUser = mLapUser;
  }

  public GhostLapShadow getmLapShadow() {
    return mLapShadow;
  }

  public void setmLapShadow(GhostLapShadow mLapShadow) {
    this.mLapShadow = mLapShadow;
  }

}
