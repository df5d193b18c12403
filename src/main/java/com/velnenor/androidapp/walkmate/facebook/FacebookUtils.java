package com.velnenor.androidapp.walkmate.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.User;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.GenerateImageShare;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils class for facebook.
 */
public final class FacebookUtils {
    /**
     * Profile cached by requestMeInfo. It is null until a request returns a user, and null again
     * after doLogout.
     */
    private static User sLoggerUser = null;

    /**
     * Required facebook session permissions.
     */
    public static final List<String> PERMISSIONS = Arrays.asList("public_profile",
            "publish_actions");

    private static Toast sConnectionErrorToast;

    private FacebookUtils() {
        // Intentionally left empty.
    }

    /**
     * Requests user profile information
     *
     * @param session
     *            an active session
     */
    public static void requestMeInfo(Session session, final UserRequestListener listener) {
        // The callback runs asynchronously. If the request fails, the user cached earlier stays in
        // place, and the listener still gets that value, which may be null.
        Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    User me = new User();
                    me.setUserId(user.getId());
                    // Example: first name "A" and last name "B" give "A B". A null part is joined
                    // as the text "null".
                    me.setUsername(user.getFirstName() + " " + user.getLastName());
                    setLoggedUser(me);
                }

                if (listener != null) {
                    listener.onComplete(getLoggedUser());
                }
            }
        }).executeAsync();
    }

    /**
     * Returns the user info that were logged on facebook account.
     *
     * @return User the user info
     */
    public static synchronized User getLoggedUser() {
        return sLoggerUser;
    }

    private synchronized static void setLoggedUser(User user) {
        sLoggerUser = user;
    }

    /**
     * Verifies if it has active internet connection.
     *
     * @param isSendMessage
     *            whether to show an error toast when there is no connection
     * @return <code>true</code> if there is internet connection and
     *         <code>false</code> if there is no internet connection.
     */
    public static boolean hasActiveConnection(boolean isSendMessage) {
        Context context = ApplicationData.getAppContext();
        ConnectivityManager mConnMgr = null;
        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
        // No active network (null info) counts as disconnected.
        boolean isNetworkConnected = (networkInfo == null) ? false : networkInfo.isConnected();

        if (!isNetworkConnected && isSendMessage) {
            // The returned toast is kept and handed back to the next showToast call.
            sConnectionErrorToast = UIUtils.showToast(context
                    .getString(R.string.WM_TOAST_ERROR_CONNECTION_INTERNET), sConnectionErrorToast,
                    true, Toast.LENGTH_LONG);

        }

        return isNetworkConnected;
    }

    /**
     * Returns a session restored from the saved token when there is no active
     * session, otherwise creates a new active session.
     *
     * @return a session
     */
    public static Session openSession() {
        Session session = Session.getActiveSession();
        // A restore from the saved token is tried only when no session is active. An existing
        // active session, even an unopened one, falls through and is replaced below.
        if (session == null) {
            session = restoreSessionFromToken();
            if (session != null) {
                return session;
            }
        }
        // Reached when a session was already active or nothing could be restored. The new session
        // is set active but not opened here.
        session = new Session(ApplicationData.getAppContext());
        Session.setActiveSession(session);
        return session;
    }

    /**
     * Try to restore a saved session.
     *
     * @return an active session or null if there was no saved session.
     */
    public static Session restoreSessionFromToken() {
        Session session = null;
        // LoginHelperActivity stores this token after a successful login, and doLogout clears it.
        String sessionToken = ApplicationData.getPreferences().getFacebookSessionToken();

        if (sessionToken != null) {
            // The restored token gets the same PERMISSIONS that login requests, so publishing
            // keeps working without a new login.
            AccessToken accessToken = AccessToken.createFromExistingAccessToken(sessionToken, null,
                    null, null, PERMISSIONS);

            session = Session.openActiveSessionWithAccessToken(ApplicationData.getAppContext(),
                    accessToken, new Session.StatusCallback() {

                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            // Only the OPENED transition is announced. Other states and any
                            // exception are ignored.
                            if (state.equals(SessionState.OPENED)) {
                                Context appContext = ApplicationData.getAppContext();
                                Intent intent = new Intent(
                                        "com.velnenor.androidapp.walkmate.action.NOTIFY_FACEBOOK_SESSION_RESTORED");
                                // Limiting the broadcast to this package means only this app
                                // receives it.
                                intent.setPackage(appContext.getPackageName());
                                appContext.sendBroadcast(intent);
                            }
                        }
                    });
        }
        return session;
    }

    /**
     * This does more than check. When no session is active it runs a restore from the saved token,
     * and returns true if a restore succeeded or an opened session is already active.
     */
    public static boolean hasActiveSession() {
        if (Session.getActiveSession() == null) {
            Session session = restoreSessionFromToken();
            if (session != null) {
                return true;
            }
        }

        Session activeSession = Session.getActiveSession();
        return activeSession != null && activeSession.isOpened();
    }

    /**
     * Logs out of the credentials that were used to publish on facebook.
     */
    public static void doLogout() {
        // Stored token and name are cleared first, so a later openSession cannot restore this
        // account.
        ApplicationData.getPreferences().setFacebookSessionToken(null);
        ApplicationData.getPreferences().setUserNameFacebook(null);
        // Requires an active session.
        Session.getActiveSession().closeAndClearTokenInformation();
        Session.setActiveSession(null);
        sLoggerUser = null;
    }

    /**
     * Publish the map snapshot on Facebook.
     *
     * @param map
     *            {@link Bitmap} that will be posted on Facebook.
     * @param wrapper
     *            {@link FacebookShareActivity} instance.
     * @param filePath
     *            the image file removed once the upload completes.
     * @param comment
     *            the caption of the photo.
     */
    public static void publishStory(final Bitmap map, FacebookShareActivity wrapper, final File filePath, String comment) {
        String caption = comment;
        Session session = Session.getActiveSession();
        if (session != null) {
            // Runs when the upload ends. The temporary image file is removed whether the post
            // succeeded or failed.
            Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Logger.LOGW("Facebook error", "Error " + error);
                    }

                    // A graph object with an "id" counts as a published post. No graph object at
                    // all is reported as an account problem.
                    if (response.getGraphObject() != null) {
                        JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                        String postId = null;

                        try {
                            postId = graphResponse.getString("id");
                        } catch (JSONException e) {
                            Logger.LOGW("Facebook error", "JSON error " + e.getMessage());
                        }

                        if (postId != null) {
                            Toast.makeText(
                                    ApplicationData.getAppContext(),
                                    ApplicationData.getAppContext().getString(
                                            R.string.WM_TOAST_FACEBOOK_PUBLISH_SUCCESSFUL),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(
                                ApplicationData.getAppContext(),
                                ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_FACEBOOK_ACCOUNT_PROBLEM),
                                Toast.LENGTH_SHORT).show();
                    }
                    GenerateImageShare.getInstance();
                    GenerateImageShare.removeFile(filePath);
                }
            };

            Request request = Request.newUploadPhotoRequest(session, map, uploadPhotoRequestCallback);
            request.getParameters().putString("caption", caption);
            request.executeAsync();
        } else {
            Toast.makeText(ApplicationData.getAppContext(),
                    ApplicationData.getAppContext().getString(R.string.WM_TOAST_FACEBOOK_LOGIN_FAILED),
                    Toast.LENGTH_SHORT).show();
        }
        // The share activity finishes right away, before the asynchronous upload completes, so the
        // callback only uses the application context.
        wrapper.finish();
    }
}
