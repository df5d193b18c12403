/*
 * Carries a single button state flag, set once through the constructor.
 */
package com.velnenor.androidapp.walkmate.event;

/**
 * Button State Changed event
 */
public class OnUpdateButtonEvent {

    public boolean buttonState;

    public OnUpdateButtonEvent(boolean buttonState) {
        this.buttonState = buttonState;
    }
}
