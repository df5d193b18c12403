/*
 * Runs a Facebook login for publishing and reports the outcome through the activity result.
 * onCreate calls doLogin, which gets a session from FacebookUtils.openSession. If that session is
 * already open, the access token is saved to preferences and the activity finishes with RESULT_OK.
 * Otherwise the session is opened with the publish permissions, and the outcome arrives in
 * onActivityResult, which saves the token on OPENED and returns RESULT_CANCELED in any other
 * state.
 */
package com.velnenor.androidapp.walkmate.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

/**
 * An {@link android.app.Activity} that will handle the login on Facebook.
 */
public final class LoginHelperActivity extends FragmentActivity {
    /**
     * Bundle key for mIsLogginIn, so the flag survives recreation.
     */
    private static final String EXTRA_LOGGING_IN = "logging_in";
    public static final int REQUEST_CODE_LOGIN = 101;

    /**
     * Set once doLogin starts and restored in onCreate, so a recreated activity waits for
     * onActivityResult instead of starting a second login.
     */
    private boolean mIsLogginIn = false;

    @Override
    protected void onCreate(Bundle savedInstance) {
        // The theme is applied before super.onCreate so the window is built with it.
        setTheme(R.style.PhoenixTheme_Translucent);

        final int color = R.color.status_bar_default_color;
        ThemeUtils.changeStatusBarColor(color, LoginHelperActivity.this);

        super.onCreate(savedInstance);
        if (savedInstance != null) {
            mIsLogginIn = savedInstance.getBoolean(EXTRA_LOGGING_IN);
        }
        doLogin();
    }

    private void doLogin() {
        if (!mIsLogginIn) {
            mIsLogginIn = true;
            Session session = FacebookUtils.openSession();
            // openForPublish starts the login flow, whose outcome comes back through
            // onActivityResult.
            if (session != null && !session.isOpened()) {
                Session.OpenRequest openRequest = new Session.OpenRequest(this);
                openRequest.setPermissions(FacebookUtils.PERMISSIONS);
                session.openForPublish(openRequest);
            } else {
                saveSessionTokenAndFinish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_LOGGING_IN, mIsLogginIn);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is forwarded so the session can update its state before that state is read.
        // When finishing or with no active session, no result is set, so the default
        // RESULT_CANCELED applies.
        if (!isFinishing() && Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            switch (Session.getActiveSession().getState()) {
                case OPENED:
                    saveSessionTokenAndFinish();
                    break;
                // Only OPENED counts as success.
                case CLOSED_LOGIN_FAILED:
                default:
                    setResult(RESULT_CANCELED);
                    break;
            }
        }
        finish();
    }

    /**
     * Persisting the token lets FacebookUtils.restoreSessionFromToken rebuild the session later
     * without a new login.
     */
    private void saveSessionTokenAndFinish() {
        ApplicationData.getPreferences().setFacebookSessionToken(
                Session.getActiveSession().getAccessToken());
        setResult(RESULT_OK);
        finish();
    }
}
