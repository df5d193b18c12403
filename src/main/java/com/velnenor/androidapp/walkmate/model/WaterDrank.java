/*
 * Records one day's water intake, daily goal, extra cup value and the water taken while unpaired.
 * It converts these to and from a Wearable DataMap through the WearableEntity methods. export
 * writes all five fields under fixed keys into a new map, and load reads them back under the same
 * keys, so any added field or renamed key must change in both. The class is also Serializable, so
 * instances can sit in a backup list.
 */
package com.velnenor.androidapp.walkmate.model;

import com.google.android.gms.wearable.DataMap;

import java.io.Serializable;

public class WaterDrank implements Serializable, WearableEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys of the DataMap that carries the water of a day over the phone-watch link; load reads
	 * what export writes.
	 */
	private static final String WATER_DATE = "water.date";
	private static final String WATER_AMOUNT = "water.amount";
	private static final String WATER_DAILY_GOAL = "water.daily.goal";
	private static final String WATER_EXTRA_CUP = "water.extra.cup";
	private static final String WATER_UNPAIRED = "water.unpaired";

	private long mDate;
	private float mAmount;
	private long mDailyGoal;
	private long mExtraCup;
	/** Water taken on the watch while it was not paired with the phone, not yet sent to it. */
	private float mWaterDrankUnpaired;

	/**
	 * Leaves every field at zero, ready to be filled through the setters or load.
	 */
	public WaterDrank() {
	}
	
	public WaterDrank(long date, float amount, long dailyGoal, long extraCup) {
		mDate = date;
		mAmount = amount;
		mDailyGoal = dailyGoal;
		mExtraCup = extraCup;
	}
	
	public long getDate() {
		return mDate;
	}
	public void setDate(long date) {
		mDate = date;
	}
	public float getAmount() {
		return mAmount;
	}
	public void setAmount(float amount) {
		mAmount = amount;
	}
	public long getDailyGoal() {
		return mDailyGoal;
	}
	public void setDailyGoal(long dailyGoal) {
		mDailyGoal = dailyGoal;
	}
	public long getExtraCup() {
		return mExtraCup;
	}
	public void setExtraCup(long extraCup) {
		mExtraCup = extraCup;
	}
	public float getWaterDrankUnpaired() {
		return mWaterDrankUnpaired;
	}
	public void setWaterDrankUnpaired(float waterDrankUnpaired) {
		mWaterDrankUnpaired = waterDrankUnpaired;
	}

	/**
	 * Overwrites all five fields from the map. A null map leaves the object unchanged rather than
	 * resetting it.
	 */
	@Override
	public void load(DataMap dataMap) {
		if (dataMap != null) {
			mDate = dataMap.getLong(WATER_DATE);
			mAmount = dataMap.getFloat(WATER_AMOUNT);
			mDailyGoal = dataMap.getLong(WATER_DAILY_GOAL);
			mExtraCup = dataMap.getLong(WATER_EXTRA_CUP);
			mWaterDrankUnpaired = dataMap.getFloat(WATER_UNPAIRED);
		}
	}

	/**
	 * Builds a new map on each call and copies primitive values into it, so changing the returned
	 * map never touches this object.
	 */
	@Override
	public DataMap export() {
		DataMap dataMap = new DataMap();
		dataMap.putLong(WATER_DATE, mDate);
		dataMap.putFloat(WATER_AMOUNT, mAmount);
		dataMap.putLong(WATER_DAILY_GOAL, mDailyGoal);
		dataMap.putLong(WATER_EXTRA_CUP, mExtraCup);
		dataMap.putFloat(WATER_UNPAIRED, mWaterDrankUnpaired);
		return dataMap;
	}
}
