/*
 * Serializable pair of a time and a notified flag. mTime is a boxed Long and stays null until
 * setTime is called.
 */
package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;

public class WaterHour implements Serializable  {

	private static final long serialVersionUID = 1L;
	private Long mTime;
	private boolean mNotified;
	
	public boolean isNotified() {
		return mNotified;
	}
	public void setNotified(boolean notified) {
		mNotified = notified;
	}
	
	public Long getTime() {
		return mTime;
	}
	public void setTime(Long time) {
		this.mTime = time;
	}
	
	
}
