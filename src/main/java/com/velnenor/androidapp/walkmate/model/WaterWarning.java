/*
 * Mutable holder for water warning values: start, minutes, glasses, eachMinute, count and
 * quantityWater, read and written through getters and setters with no logic between them. Unlike
 * the other water models it does not implement Serializable, so it cannot be part of a serialized
 * graph.
 */
package com.velnenor.androidapp.walkmate.model;

public class WaterWarning  {

	private long mStart;
	private int mMinutes;
	private int mGlasses;
	
	private int mEachMinute;
	private int mCount;
	private int mQuantityWater;
	
	public long getStart() {
		return mStart;
	}
	public void setStart(long start) {
		this.mStart = start;
	}
	public int getMinutes() {
		return mMinutes;
	}
	public void setMinutes(int minutes) {
		this.mMinutes = minutes;
	}
	public int getGlasses() {
		return mGlasses;
	}
	public void setGlasses(int glasses) {
		this.mGlasses = glasses;
	}
	public int getEachMinute() {
		return mEachMinute;
	}
	public void setEachMinute(int eachMinute) {
		this.mEachMinute = eachMinute;
	}
	public int getQuantityWater() {
		return mQuantityWater;
	}
	public void setQuantityWater(int quantityWater) {
		this.mQuantityWater = quantityWater;
	}
	public int getCount() {
		return mCount;
	}
	public void setCount(int count) {
		this.mCount = count;
	}
	
	
	
}
