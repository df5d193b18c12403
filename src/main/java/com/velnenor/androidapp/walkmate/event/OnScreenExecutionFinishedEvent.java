package com.velnenor.androidapp.walkmate.event;

import android.app.Fragment;

/**
 * Event bus class to notify when a Screen Execution Started fragment is finished
 */
public class OnScreenExecutionFinishedEvent {

    /**
     * No constructor and every field is public and mutable, so the poster must set all three
     * before posting. An unset fragmentName stays null.
     */
    public Fragment fragment;
    public String fragmentName;
    public boolean outdoorTraining;
}
