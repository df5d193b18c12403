/*
 * Shows a share screen that compares a finished training with an earlier "shadow" training of the
 * same user and lets the user send the result through an installed app. onCreate reads both
 * trainings from the launching intent's extras, builds the list of share apps in initializeViews,
 * derives the time and distance differences, and picks a win, draw or loss outcome that sets the
 * background, labels and message. setInformationForShareImage then copies the shown labels into
 * static fields, which the Facebook and WhatsApp paths read when a list item is clicked. A
 * "finish_shadow_activity" broadcast, registered in onCreate and unregistered in
 * onDetachedFromWindow, closes the screen.
 */
package com.velnenor.androidapp.walkmate.view.share;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.facebook.FacebookShadowPostActivity;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.GenerateImageShare;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ShareUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

public class ShareActivityShadow extends AppCompatActivity {

    /**
     * Public intent extra keys and the action value that publishOnFacebook puts on the intent for
     * FacebookShadowPostActivity; ACTION_PUBLISH (0) is sent under EXTRA_ACTION.
     */
    public static final String EXTRA_ACTION = "publish";

    public static final String EXTRA_MESSAGE = "message";

    /**
     * The private keys below are written only by publishOnFacebook, so the receiving activity must
     * read the same strings.
     */
    private static final String EXTRA_TYPE_CUSTOM_BUNDLE = "bundle_custom";

    /**
     * Compared with the clicked app's package name to route WhatsApp to image sharing instead of a
     * plain text intent.
     */
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";

    private static final String EXTRA_SHADOW_SHARE = "is_shadow_share";

    private static final String EXTRA_TYPE_SHADOW_SHARE = "extra_type_shadow_share";

    private static final String EXTRA_SHADOW_DAYS_SHARE = "extra_shadow_share_shadow_days";

    private static final String EXTRA_SHADOW_ME_DAYS_SHARE = "extra_shadow_share_me_days";

    private static final String EXTRA_SHADOW_DIFFERENCE_SHARE = "extra_shadow_share_value_difference";

    public static final int ACTION_PUBLISH = 0;

    /**
     * Outcome of the comparison with the shadow; getValue gives 1 for win, 2 for draw and 3 for
     * loss. publishOnFacebook sends the constant itself as an extra, which works because Java
     * enums are Serializable.
     */
    public enum ShareShadowType {
        TYPE_WIN_SHADOW_SHARE(1), TYPE_DRAW_SHADOW_SHARE(2), TYPE_LOST_SHADOW_SHARE(3);

        public int shareType;

        ShareShadowType(int shareType) {
            this.shareType = shareType;
        }

        public int getValue() {
            return shareType;
        }
    }

    /**
     * Instance of toolbar container view.
     */
    private Toolbar mToolbarContainer;

    /**
     * Extras of the launching intent; they must hold the "extra_training_share" and
     * "extra_training_ghost_share" parcelables, and the whole bundle is forwarded to the Facebook
     * activity.
     */
    private Bundle mBundle;

    /**
     * Instance of background content view.
     */
    private RelativeLayout mBackgroundImage;

    /**
     * Instance of share person's view.
     */
    private TextView mSharePerson1, mSharePerson2;

    /**
     * Instance of difference person's view.
     */
    private TextView mShareDifference;

    /**
     * Instance of title share text view.
     */
    private TextView mShareTitle;

    /**
     * Instance of share message text view.
     */
    private TextView mShareMessage;

    /**
     * Instance of multi sharing list view.
     */
    private ListView mShareList;

    /**
     * Set once in onCreate by the outcome branch and read by the list click handler for the
     * Facebook and WhatsApp paths.
     */
    private ShareShadowType mShadowShareType;

    /**
     * Static, so the three values are shared by every instance of this activity; they stay null
     * until setInformationForShareImage runs at the end of onCreate.
     */
    private static String mPerson1Share = null;

    private static String mPerson2Share = null;

    private static String mDifferenceShare = null;

    /**
     * Image file returned by the WhatsApp share; onActivityResult deletes it.
     */
    private File mFileWhatsApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_share_shadow);
        // The receiver stays registered until onDetachedFromWindow unregisters it.
        registerReceiver(broadcast_reciever, new IntentFilter("finish_shadow_activity"));

        // Use only one default status bar color for this activity.
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        // Send Google Analytics Tracking. Tag: Share Shadow
        UIUtils.sendGoogleAnalyticsEventData("category_share", "Share", "Share Shadow Training");

        // Get custom bundle.
        mBundle = getIntent().getExtras();

        // Initialize views.
        initializeViews();

        // Get instance of custom toolbar and set up.
        this.mToolbarContainer = (Toolbar)findViewById(R.id.toolbar_content);
        // On right-to-left languages the RTL toolbar replaces the default one before the action
        // bar is set up.
        if (MarketHelper.isRightToLeftLanguage()) {
            this.mToolbarContainer = (Toolbar)findViewById(R.id.rtl_toolbar_content);
        }
        UIUtils.setUpActionBar(this.mToolbarContainer, ShareActivityShadow.this, R.string.WM_ACTIONBAR_SUBTITLE_SHARE_DRINK_WATER);

        if (!isFinishing()) {
            // Get training and ghost training to show share values on screen.
            Training mTraining = mBundle.getParcelable("extra_training_share");
            // Both parcelables are required: the next lines dereference each of them, so a missing
            // extra fails here.
            Training mTrainingShadow = mBundle.getParcelable("extra_training_ghost_share");

            // Get difference values between training and ghost.
            float mDistanceDiff = mTraining.getTotalDistance() - mTrainingShadow.getTotalDistance();
            // Negative means today's training took less time than the shadow, e.g. 1,800,000 −
            // 2,000,000 = −200,000 ms.
            long mTimeDiff = mTraining.getTrainingDuration() - mTrainingShadow.getTrainingDuration();

            // Format value difference to share.
            String mTimeDiffStr = DateTimeUtils.getChronometerDiffTimeStamp(mTraining.getTrainingDuration(), mTrainingShadow.getTrainingDuration(), true, false);
            // Distance of today's training only, formatted for the default locale and trimmed so
            // it fits inside the message template.
            String mDistanceToShareFirst = CalculateData.getFormattedDistance(mTraining.getTotalDistance(), false, Locale.getDefault(), false).trim();

            // Days between the training and the shadow training.
            int date = ShareUtils.getDifferenceDays(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate());

            // Absolute time difference for the message, falling back to the chronometer format when empty.
            long mAbsTimeDiff;
            // Example: a difference of −90,000 ms becomes 90,000 ms, so the message states the
            // size of the gap and the outcome branch supplies its direction.
            if (mTimeDiff < 0) {
                mAbsTimeDiff = mTimeDiff * -1L;
            } else {
                mAbsTimeDiff = mTimeDiff;
            }
            String mTimeShare = DateTimeUtils.getFormatTime(mAbsTimeDiff);
            // When getFormatTime returns an empty string, the message uses the chronometer
            // difference instead.
            if (mTimeShare.equals("")) {
                mTimeShare = mTimeDiffStr;
            }

            // Win, draw or lose against the shadow.
            if (mTimeDiff < 0 && mDistanceDiff >= 0) {
                // Win needs a strictly shorter time with at least the shadow's distance; draw
                // needs equal time with at least that distance. Everything else is a loss,
                // including a shorter time over less distance (e.g. −60,000 ms and −0.2 distance).
                mShadowShareType = ShareShadowType.TYPE_WIN_SHADOW_SHARE;
                // Change background of share content image for specific case win shadow.
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_win);
                // The big difference label always shows the chronometer string, not the mTimeShare
                // fallback used in the message.
                mShareDifference.setText(mTimeDiffStr);
                StringBuilder builder = new StringBuilder();
                builder.append(ShareUtils.getStringDateTraining(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate()));

                // Show share text on screen and use social network sharing.
                mSharePerson1.setText(builder.toString());
                // In the win and draw layouts person1 is the shadow's date label and person2 is
                // "me today"; the loss branch swaps them.
                mSharePerson2.setText(getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));

                String publishText;

                // Show formatting text based on ghost beat date.
                if (date > 1) {
                    // With more than one day between the trainings the day count is passed as the
                    // first argument, e.g. date 3 gives (3, time gap, distance, duration); the
                    // else call drops it, so each template chosen by ShareUtils must match its
                    // argument count.
                    publishText = MessageFormat.format(getResources().getString(ShareUtils.getStringShareShadowWin(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate())), date, mTimeShare, mDistanceToShareFirst, DateTimeUtils.getFormatTime(mTraining.getTrainingDuration()));
                } else {
                    publishText = MessageFormat.format(getResources().getString(ShareUtils.getStringShareShadowWin(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate())), mTimeShare, mDistanceToShareFirst, DateTimeUtils.getFormatTime(mTraining.getTrainingDuration()));
                }
                mShareMessage.setText(publishText);
            } else if (mTimeDiff == 0 && mDistanceDiff >= 0) {
                mShadowShareType = ShareShadowType.TYPE_DRAW_SHADOW_SHARE;
                // Change background of share content image for specific case draw shadow.
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_draw);

                // Change title share information.
                // Set new text.
                mShareTitle.setText(getResources().getString(R.string.WM_SHARE_DRAW));
                // Smaller text size for the draw title set just above.
                mShareTitle.setTextSize(16.0F);

                // Hide difference value of 2 person.
                mShareDifference.setVisibility(View.GONE);
                StringBuilder builder = new StringBuilder();
                // Show share text on screen and use social network sharing.
                builder.append(ShareUtils.getStringDateTraining(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate()));
                mSharePerson1.setText(builder.toString());
                mSharePerson2.setText(getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));

                // The draw message takes no time gap, because the two durations are equal.
                String publishText;
                // Show formatting text based on ghost beat date.
                if (date > 1) {
                    publishText = MessageFormat.format(getResources().getString(ShareUtils.getStringShareShadowTied(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate())), date, mDistanceToShareFirst, DateTimeUtils.getFormatTime(mTraining.getTrainingDuration()));
                } else {
                    publishText = MessageFormat.format(getResources().getString(ShareUtils.getStringShareShadowTied(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate())), mDistanceToShareFirst, DateTimeUtils.getFormatTime(mTraining.getTrainingDuration()));
                }
                mShareMessage.setText(publishText);
            } else {
                // Loss: today's training was slower, or as fast or faster over a shorter distance.
                mShadowShareType = ShareShadowType.TYPE_LOST_SHADOW_SHARE;
                // Change background of share content image for specific case lost shadow.
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_lost);

                // Same chronometer difference string as in the win branch, now showing how far
                // behind the shadow the user was.
                mShareDifference.setText(mTimeDiffStr);

                // Show share text on screen and use social network sharing.
                mSharePerson1.setText(getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));
                mSharePerson2.setText(ShareUtils.getStringDateTraining(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate()));

                String publishText;
                // Show formatting text based on ghost beat date.
                if (date > 1) {
                    // Same argument order as the win message, but with the loss template from
                    // ShareUtils.
                    publishText = MessageFormat.format(getResources().getString(ShareUtils.getStringShareShadowLost(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate())), date, mTimeShare, mDistanceToShareFirst, DateTimeUtils.getFormatTime(mTraining.getTrainingDuration()));
                } else {
                    publishText = MessageFormat.format(getResources().getString(ShareUtils.getStringShareShadowLost(mTraining.getTrainingDate(), mTrainingShadow.getTrainingDate())), mTimeShare, mDistanceToShareFirst, DateTimeUtils.getFormatTime(mTraining.getTrainingDuration()));
                }
                mShareMessage.setText(publishText);
            }

            // Value of 2 person and difference will be shared.
            setInformationForShareImage();
        }
    }

    /**
     * Finishes this activity when the action registered in onCreate is received.
     */
    BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals("finish_shadow_activity")) {
                finish();
            }
        }
    };

    private void initializeViews() {
        if (!isFinishing()) {
            mBackgroundImage = (RelativeLayout) findViewById(R.id.container_information);
            mSharePerson1 = (TextView) findViewById(R.id.person1);
            mSharePerson2 = (TextView) findViewById(R.id.person2);
            mShareTitle = (TextView) findViewById(R.id.title_share);
            mShareDifference = (TextView) findViewById(R.id.value_difference);
            mShareMessage = (TextView) findViewById(R.id.message_share);
            mShareList = (ListView) findViewById(R.id.share_list);

            // Because the header is added with isSelectable false and sits at position 0, every
            // app row is shifted down by one in click positions.
            View header = getLayoutInflater().inflate(R.layout.layout_share_title_list, null);
            mShareList.addHeaderView(header, null, false);
            // Set up share list view adapter.
            final ApplicationSearchHelper ash = new ApplicationSearchHelper();
            // The same list feeds the adapter and the click lookup, so a row index maps straight
            // into sharerAppList.
            final List<ResolveInfo> sharerAppList = ash.getApplications();
            final ResolveInfoAdapter adapter = new ResolveInfoAdapter(getApplicationContext(), sharerAppList);
            this.mShareList.setAdapter(adapter);
            // Click on selected item.
            this.mShareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!ShareActivityShadow.this.isFinishing()) {
                        // Skip the header and get package name of the clicked item.
                        int newPosition = position - 1;
                        // Position 0 (the header) becomes −1 and is ignored.
                        if (newPosition != -1) {

                            // Clamps an index above the list view's count to count − 1 before it
                            // is used on sharerAppList.
                            if (ShareActivityShadow.this.mShareList != null && newPosition > ShareActivityShadow.this.mShareList.getCount()) {
                                newPosition = ShareActivityShadow.this.mShareList.getCount() - 1;
                            }
                            final ResolveInfo selectedItem = sharerAppList.get(newPosition);
                            final String packageName = selectedItem.activityInfo.packageName;
                            // The message is read back from the view, so the app receives exactly
                            // the text shown on screen.
                            String mShadowMessage = mShareMessage.getText().toString();

                            if ("com.facebook.katana".equals(packageName)) {
                                // Facebook gets its own post activity, which receives the outcome
                                // type, the stored labels and the original bundle.
                                publishOnFacebook(ShareActivityShadow.this, mShadowMessage, mShadowShareType);

                            } else if (packageName.equals(PACKAGE_NAME_WHATSAPP)) {

                                if (GenerateImageShare.getInstance() != null) {
                                    // WhatsApp receives a generated image built from the static
                                    // labels; the returned file is kept so it can be deleted on
                                    // return.
                                    mFileWhatsApp = GenerateImageShare.getInstance().publishShadowShareByWhatsApp(ShareActivityShadow.this, mShadowShareType, mShadowMessage, mPerson1Share, mPerson2Share, mDifferenceShare);
                                }
                            } else {

                                try {
                                    // Any other app gets a text intent built from the clicked
                                    // adapter item; if no activity can handle it a toast is shown
                                    // instead.
                                    startActivity(ash.launchApplication((ResolveInfo) adapter.getItem(newPosition), mShadowMessage));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getApplicationContext(), R.string.WM_TOAST_APP_NOT_FOUND, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Deletes the WhatsApp image whenever any result comes back, without checking request or
        // result codes.
        if (GenerateImageShare.getInstance() != null) {
            if (mFileWhatsApp != null) {
                GenerateImageShare.getInstance().removeFile(mFileWhatsApp);
            }
        }
    }

    /**
     * Must run after the outcome branch has set the labels. In the draw case the difference view
     * is hidden and its text is not set in onCreate, so whatever text that view already holds is
     * copied.
     */
    private void setInformationForShareImage() {
        if (!isFinishing()) {
            mPerson1Share = mSharePerson1.getText().toString();
            mPerson2Share = mSharePerson2.getText().toString();
            mDifferenceShare = mShareDifference.getText().toString();
        }
    }

    /**
     * Publish current workout on Facebook.
     *
     * @param context
     *         The current application context.
     * @param shadowMessage
     *         the message to be shared.
     * @param type
     *         the type of sharing.
     */
    public void publishOnFacebook(Context context, String shadowMessage, ShareShadowType type) {

        // Open an Activity that will handle the publication.
        Intent facebookIntent = new Intent(context, FacebookShadowPostActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the call work when the given context is not an activity.
        facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        facebookIntent.putExtra(EXTRA_MESSAGE, shadowMessage);
        facebookIntent.putExtra(EXTRA_ACTION, ACTION_PUBLISH);
        // Set shadow share type.
        facebookIntent.putExtra(EXTRA_TYPE_SHADOW_SHARE, type);
        // Flags the Facebook activity that this post is a shadow share.
        facebookIntent.putExtra(EXTRA_SHADOW_SHARE, true);
        // Put information situation of 2 persons and difference value to share.
        facebookIntent.putExtra(EXTRA_SHADOW_DAYS_SHARE, mPerson1Share);
        facebookIntent.putExtra(EXTRA_SHADOW_ME_DAYS_SHARE, mPerson2Share);
        facebookIntent.putExtra(EXTRA_SHADOW_DIFFERENCE_SHARE, mDifferenceShare);
        // Add Bundle custom for generate image share later.
        facebookIntent.putExtra(EXTRA_TYPE_CUSTOM_BUNDLE, mBundle);
        context.startActivity(facebookIntent);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregister receiver.
        unregisterReceiver(broadcast_reciever);

        // Drops view references once the window is detached; the click handler checks mShareList
        // for null before using it.
        mBackgroundImage = null;
        mShareTitle = null;
        mShareMessage = null;
        mShareList = null;
        mSharePerson2 = null;
        mSharePerson1 = null;
        mShareDifference = null;
    }

}
