package com.velnenor.androidapp.walkmate.model;

/**
 * The Facebook user that is logged in, as FacebookUtils caches it.
 */
public class User {

    private String mUserId;

    private String mUsername;

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}
