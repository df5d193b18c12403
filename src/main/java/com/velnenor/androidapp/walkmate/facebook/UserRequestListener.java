package com.velnenor.androidapp.walkmate.facebook;

import com.velnenor.androidapp.walkmate.model.User;

/**
 * Receives the cached user after a profile request. The value may be null if no user has ever been
 * fetched.
 */
public interface UserRequestListener {
    /** Called when a graph GET request completes. */
    public void onComplete(User userInfo);
}
