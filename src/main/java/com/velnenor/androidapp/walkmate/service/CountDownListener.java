/*
 * Callbacks through which a countdown reports each remaining number and its end.
 */
package com.velnenor.androidapp.walkmate.service;

public interface CountDownListener {
	public abstract void onCountDownFinish();
	
	public abstract void onNumberChanged(int number);
}
