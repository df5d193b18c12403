/*
 * Callbacks for a countdown: each number change, then its finish.
 */
package com.velnenor.androidapp.walkmate.listener;

public interface CountdownListener {
    void onCountdownFinish();
    void onNumberChanged(int number);
}
