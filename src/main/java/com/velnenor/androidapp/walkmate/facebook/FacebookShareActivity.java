/*
 * Builds a picture of a training or shadow result and publishes it to Facebook, logging in first
 * when no session is open. onCreate copies the extras into fields. With an open session it either
 * falls back to a link-only feed dialog when free space is below the minimum, or decodes a
 * background chosen by the share type, draws the texts onto it and passes the bitmap to
 * GenerateImageShare to save and publish. Without a session it starts LoginHelperActivity, and
 * onActivityResult repeats the same branching on success before finishing. The feed dialog
 * finishes the activity from its completion listener.
 */
package com.velnenor.androidapp.walkmate.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.GenerateImageShare;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;
import com.velnenor.androidapp.walkmate.view.share.ShareFragmentShadow;

/**
 * Share the post from Walkmate to Facebook.
 */
public class FacebookShareActivity extends Activity {

    /**
     * Compared with GenerateImageShare.getAvailableSpaceInBytes; below 200 bytes no image is
     * generated.
     */
    private static final int MINIMUM_SPACE_SIZE_CREATE_IMAGE = 200; // Minimum space available in bytes for create image to share.
    private boolean isShadowShare = false;
    /**
     * These empty defaults are replaced by getString, which returns null when the sender left the
     * key out.
     */
    private String mTopShadowDays = "";
    private String mTopMeDays = "";
    private String mValueDifference = "";

    // Publish
    public static final int ACTION_PUBLISH = 0;
    public static final int LOGIN_REQUEST = 100;

    /**
     * Key strings must match the ones used by the senders, such as FacebookShadowPostActivity.
     */
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_ACTION = "publish";
    private static final String CAPTION = "caption";
    private static final String LINK = "link";
    private static final String EXTRA_MESSAGE_TITLE_SHARE = "extra_message_title_share";
    private static final String EXTRA_SHADOW_SHARE = "is_shadow_share";
    private static final String EXTRA_SHADOW_DIFFERENCE_SHARE = "extra_shadow_share_value_difference";
    private static final String EXTRA_SHADOW_DAYS_SHARE = "extra_shadow_share_shadow_days";
    private static final String EXTRA_SHADOW_ME_DAYS_SHARE = "extra_shadow_share_me_days";
    private static final String POST_ID = "post_id";
    private static final String PICTURE = "picture";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    private static final String EXTRA_TYPE_IMAGE_SHARE = "extra_type_share";
    private static final String EXTRA_TYPE_SHADOW_SHARE = "extra_type_shadow_share";

    private ShareFragment.ShareType mShareType;
    private ShareFragmentShadow.ShareShadowType mShareShadowType;
    /**
     * Bundle.getInt returns 0 for a missing key, so an intent without the action is treated as
     * ACTION_PUBLISH.
     */
    private int mAction;
    private String mMessage;
    private String mMessageTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate creates the window for it to take
        // effect.
        setTheme(R.style.PhoenixTheme_Translucent);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        super.onCreate(savedInstanceState);
        String fbLinkShare = " https://play.google.com/store/apps/details?id=com.velnenor.androidapp.walkmate";

        Bundle extras = getIntent().getExtras();
        String mCaption = getString(R.string.WM_TITLE_PUBLISH_FACEBOOK) + fbLinkShare;
        // Check for extras.
        if (extras != null) {
            // A missing flag reads as false, which selects the regular, non-shadow share path.
            isShadowShare = extras.getBoolean(EXTRA_SHADOW_SHARE);
            mAction = extras.getInt(EXTRA_ACTION);
            mMessage = extras.getString(EXTRA_MESSAGE);
            // Only the non-shadow path uses the title; FacebookShadowPostActivity does not send
            // it.
            mMessageTitle = extras.getString(EXTRA_MESSAGE_TITLE_SHARE);
            if (isShadowShare) {
                mShareShadowType = (ShareFragmentShadow.ShareShadowType) extras.getSerializable(EXTRA_TYPE_SHADOW_SHARE);
                mTopShadowDays = extras.getString(EXTRA_SHADOW_DAYS_SHARE);
                mTopMeDays = extras.getString(EXTRA_SHADOW_ME_DAYS_SHARE);
                mValueDifference = extras.getString(EXTRA_SHADOW_DIFFERENCE_SHARE);
            } else {
                mShareType = (ShareFragment.ShareType) extras.getSerializable(EXTRA_TYPE_IMAGE_SHARE);
            }
        }

        // Publishing needs an open session; otherwise the login flow below runs and publishing
        // resumes in onActivityResult.
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            Bitmap mBitmapBackground;
            Bitmap mBitmap;
            GenerateImageShare.getInstance();
            // With too little space the image is skipped and a text feed dialog is shown instead.
            if (GenerateImageShare.getAvailableSpaceInBytes() < MINIMUM_SPACE_SIZE_CREATE_IMAGE) {
                Toast.makeText(ApplicationData.getAppContext(),
                    ApplicationData.getAppContext().getString(R.string.WM_TOAST_PUBLISH_SPACE_PROBLEM), Toast.LENGTH_SHORT).show();
                publishFeedDialog();
            } else if (isShadowShare) {
                GenerateImageShare.getInstance();
                mBitmapBackground = android.graphics.BitmapFactory.decodeResource(getResources(), UIUtils.getImageBackgroundShadow(mShareShadowType));
                // The shadow picture gets the message plus the two day labels and the difference
                // passed by the sender.
                mBitmap = GenerateImageShare.generateBitmapTextShadow(this, mBitmapBackground, mMessage, mTopShadowDays,
                                                                      mTopMeDays, mValueDifference);
                GenerateImageShare.getInstance();
                GenerateImageShare.saveAndPublishFacebook(mBitmap, this, mCaption);
            } else {
                GenerateImageShare.getInstance();
                mBitmapBackground = android.graphics.BitmapFactory.decodeResource(getResources(), UIUtils.getImageBackground(mShareType));
                mBitmap = GenerateImageShare.generateBitmapText(this, mBitmapBackground, mMessage, mMessageTitle);

                GenerateImageShare.getInstance();
                GenerateImageShare.saveAndPublishFacebook(mBitmap, this, mCaption);
            }
        } else {
            // Requested with LOGIN_REQUEST so onActivityResult can tell this result from others.
            Intent fakeIntent = new Intent(this, LoginHelperActivity.class);
            fakeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(fakeIntent, LOGIN_REQUEST);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String mCaption = getString(R.string.WM_TITLE_PUBLISH_FACEBOOK)
                + " https://play.google.com/store/apps/details?id=com.velnenor.androidapp.walkmate";
        Bitmap mBitmapBackground;
        Bitmap mBitmap;

        // Results for any other request code are ignored.
        if (requestCode == LOGIN_REQUEST) {
            // Broadcast that the Facebook login for sharing has returned.
            Intent notificationLoginIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_FACEBOOK_LOGIN_SHARE");
            // Sent before the result code is checked, so listeners are told on both successful and
            // failed login.
            sendBroadcast(notificationLoginIntent);

            if (resultCode == Activity.RESULT_OK) {
                // Only ACTION_PUBLISH is handled; any other action is logged and the activity is
                // left open.
                switch (mAction) {
                    case ACTION_PUBLISH:

                        GenerateImageShare.getInstance();
                        if (GenerateImageShare.getAvailableSpaceInBytes() < MINIMUM_SPACE_SIZE_CREATE_IMAGE) {
                            Toast.makeText(ApplicationData.getAppContext(),
                                ApplicationData.getAppContext().getString(R.string.WM_TOAST_PUBLISH_SPACE_PROBLEM),
                                           Toast.LENGTH_SHORT).show();
                            publishFeedDialog();
                            // The break skips finish below; the feed dialog's completion listener
                            // ends the activity instead.
                            break;
                        } else if (isShadowShare) {
                            GenerateImageShare.getInstance();
                            mBitmapBackground = android.graphics.BitmapFactory.decodeResource(getResources(), UIUtils.getImageBackgroundShadow(mShareShadowType));
                            mBitmap = GenerateImageShare.generateBitmapTextShadow(this, mBitmapBackground, mMessage, mTopShadowDays,
                                                                                  mTopMeDays, mValueDifference);

                            GenerateImageShare.getInstance();
                            GenerateImageShare.saveAndPublishFacebook(mBitmap, this, mCaption);
                        } else {
                            GenerateImageShare.getInstance();
                            mBitmapBackground = android.graphics.BitmapFactory.decodeResource(getResources(), UIUtils.getImageBackground(mShareType));
                            mBitmap = GenerateImageShare.generateBitmapText(this, mBitmapBackground, mMessage, mMessageTitle);

                            GenerateImageShare.getInstance();
                            GenerateImageShare.saveAndPublishFacebook(mBitmap, this, mCaption);
                        }
                        this.finish();
                        break;

                    default:
                        Logger.LOGW(this.getClass().getName(), "Invalid Switch Action");
                }
            } else {
                // A failed or cancelled login shows a toast and closes the activity without
                // posting.
                Logger.LOGI("Failed to login on Facebook.");
                Toast.makeText(ApplicationData.getAppContext(), getString(R.string.WM_TOAST_FACEBOOK_LOGIN_FAILED),
                    Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Open a new feed dialog to publish Walkmate links in the user feed.
     */
    private void publishFeedDialog() {
        // Feed parameters: app name, caption, the current message as description, a store link and
        // an icon image.
        Bundle params = new Bundle();
        params.putString(NAME, getString(R.string.WM_APP_NAME));
        params.putString(CAPTION, getString(R.string.WM_FACEBOOK_CAPTION));
        params.putString(DESCRIPTION, mMessage);
        params.putString(LINK, "https://play.google.com/store/apps");
        // Picks one of two hosted icon images depending on what NetworkUtils reports about the SIM
        // card.
        if (NetworkUtils.isVivoSimCard()) {
            params.putString(PICTURE, "https://cdn.example/phoneapp/walkmate21/ic_launcher_vivo.png");
        } else {
            params.putString(PICTURE, "https://cdn.example/phoneapp/walkmate21/ic_launcher.png");
        }
        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(FacebookShareActivity.this,
                                                                Session.getActiveSession(), params)).setOnCompleteListener(
            new WebDialog.OnCompleteListener() {

                @Override public void onComplete(Bundle values,
                                                 FacebookException error) {
                    // With no error, a post id means the story was posted; a missing id is
                    // reported as cancelled.
                    if (error == null) {
                        // When the story is posted, echo the success
                        // and the post Id.
                        final String postId = values.getString(POST_ID);
                        if (postId != null) {
                            Toast.makeText(ApplicationData.getAppContext(), getString(R.string.WM_TOAST_FACEBOOK_PUBLISH_SUCCESSFUL),
                                Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ApplicationData.getAppContext(), getString(R.string.WM_TOAST_FACEBOOK_PUBLISH_CANCELLED),
                                Toast.LENGTH_SHORT).show();
                        }
                    } else if (error instanceof FacebookOperationCanceledException) {
                        // User clicked the "x" button
                        Toast.makeText(ApplicationData.getAppContext(), getString(R.string.WM_TOAST_FACEBOOK_PUBLISH_CANCELLED),
                            Toast.LENGTH_SHORT).show();
                    } else {
                        // Generic, ex: network error
                        Toast.makeText(ApplicationData.getAppContext(), getString(R.string.WM_TOAST_FACEBOOK_PUBLISH_ERROR),
                            Toast.LENGTH_SHORT).show();
                    }
                    // Runs in every outcome, so the activity always closes once the dialog
                    // completes.
                    FacebookShareActivity.this.finish();
                }
            }).build();
            feedDialog.show();

            // Sent as soon as the dialog is shown, whether or not the user goes on to post.
            UIUtils.sendGoogleAnalyticsEventData("Facebook", "Facebook Share", "Facebook Share");
        }
}
