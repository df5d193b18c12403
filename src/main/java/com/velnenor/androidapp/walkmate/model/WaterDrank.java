package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;

/**
 * Water intake for a date: amount taken against a daily goal, plus extra cups. Changing field
 * types or the UID breaks reading stored copies.
 */
public class WaterDrank implements Serializable {

	private static final long serialVersionUID = 1L;

	private long mDate;
	private float mAmount;
	private long mDailyGoal;
	private long mExtraCup;
	
	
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
}
