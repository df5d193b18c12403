/*
 * Runs the app's Facebook flow against the real Facebook SDK with no network. A share request goes
 * from FacebookShareActivity through LoginHelperActivity to the SDK's LoginActivity, whose web
 * login fails, and the cancelled result is handed back up the chain one activity at a time.
 * Robolectric does not pass results between activities, so each result is read from the finished
 * activity's shadow and delivered to its caller by hand, with the main looper idled after each
 * step. A second test restores a session from a stored token and then logs it out.
 */
package com.velnenor.androidapp.walkmate.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Facebook with the real SDK and no network: logging in fails and says so, logging out forgets the
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * Runs every task queued on the main looper, where the SDK and the activities post their work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postingWithoutNetworkEndsInAFailedLoginAndTheUserStaysLoggedOut() {
        // a normal permission, granted at install on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // the share screen's Facebook row, with nobody logged in
        Intent post = new Intent(RuntimeEnvironment.getApplication(), FacebookShareActivity.class)
                .putExtra("message", "8,500 steps today").putExtra("publish", ShareFragment.ACTION_PUBLISH)
                .putExtra("extra_type_share", ShareFragment.ShareType.TYPE_COUNT_STEP_SHARE);
        // With nobody logged in, setup() makes the share screen start LoginHelperActivity for a
        // result instead of posting.
        FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class, post).setup().get();
        Intent toLogin = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(LoginHelperActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginHelperActivity helper = Robolectric.buildActivity(LoginHelperActivity.class, toLogin).setup().get();
        // The helper in turn starts the SDK's LoginActivity for a result.
        ShadowActivity.IntentForResult toSdk = shadowOf(helper).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toSdk.intent.getComponent().getClassName());

        // the SDK's login page: Facebook cannot be reached
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, toSdk.intent);
        // The caller is set before setup(), which runs the activity's create steps, so the SDK
        // activity sees the helper as its caller from the start.
        shadowOf(controller.get()).setCallingActivity(helper.getComponentName());
        shadowOf(controller.get()).setCallingPackage(helper.getPackageName());
        LoginActivity sdk = controller.setup().get();
        idle();
        // The login page is shown in a dialog, and its WebView is found by walking the dialog's
        // view tree.
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://m.facebook.com/"));
        // Reports a failed host lookup for the loaded page, as a device without network would,
        // after which the SDK activity is expected to finish.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", page);
        idle();
        assertTrue(sdk.isFinishing());

        // Hands the SDK's result code and intent to the helper by hand.
        shadowOf(helper).receiveResult(toSdk.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        idle();
        assertTrue(helper.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(helper).getResultCode());
        // The helper's RESULT_CANCELED goes to the share screen, which finishes and shows the
        // login-failed toast.
        shadowOf(share).receiveResult(toLogin, shadowOf(helper).getResultCode(), null);
        idle();
        assertTrue(share.isFinishing());
        assertEquals(share.getString(R.string.WM_TOAST_FACEBOOK_LOGIN_FAILED), ShadowToast.getTextOfLatestToast());
        // Nothing of the failed login is kept: there is no stored token and no active session.
        assertNull(ApplicationData.getPreferences().getFacebookSessionToken());
        assertFalse(FacebookUtils.hasActiveSession());
    }

    @Test
    public void loggingOutForgetsTheStoredAccount() {
        // A stored token, the state in which the app starts after an earlier login.
        ApplicationData.getPreferences().setFacebookSessionToken("EAAtoken");
        // as at the app's start with a stored token
        assertNotNull(FacebookUtils.restoreSessionFromToken());
        // The session opens on the main looper, so the looper is idled before the session is
        // checked.
        idle();
        assertTrue(Session.getActiveSession().isOpened());
        assertTrue(FacebookUtils.hasActiveSession());

        // Settings > Facebook > Yes
        FacebookUtils.doLogout();
        // Logout clears both the stored token and the SDK's active session.
        assertNull(ApplicationData.getPreferences().getFacebookSessionToken());
        assertNull(Session.getActiveSession());
        assertFalse(FacebookUtils.hasActiveSession());
    }

    /**
     * A depth-first search in child order that returns the first WebView found, or null when the
     * tree holds none.
     */
    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
