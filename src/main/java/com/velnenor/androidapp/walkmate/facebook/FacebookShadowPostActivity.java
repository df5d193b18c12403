/*
 * Shows a preview of a shadow-race result and, on confirmation, hands it to FacebookShareActivity
 * for publishing. onCreate lays out the views and toolbar, reads a nested bundle holding the
 * user's training and the shadow training, then shareShadowPostFacebook compares their durations
 * and distances to pick a win, draw or lost layout and fills the labels and the localized message.
 * The label texts are then copied into static fields. The share button sends those fields and the
 * message as extras whose keys must match the ones FacebookShareActivity reads; share, cancel and
 * the toolbar back icon all finish this screen.
 */
package com.velnenor.androidapp.walkmate.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.share.ShareFragmentShadow;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FacebookShadowPostActivity extends AppCompatActivity {

    /**
     * Sent as the EXTRA_ACTION value; FacebookShareActivity builds and publishes the image after
     * login only when the action equals 0.
     */
    public static final int ACTION_PUBLISH = 0;

    // Extra image share
    private static String mPerson1Share;
    /**
     * Together with mPerson1Share and mDifferenceShare, holds a copy of the label texts taken
     * after shareShadowPostFacebook fills them. The share click reads these copies rather than the
     * views. Being static, the values belong to the class, not to one activity instance.
     */
    private static String mPerson2Share;
    private static String mDifferenceShare;

    // Day difference values.
    private static final int STRING_DAY_TODAY = 0;
    /**
     * Also used as a threshold: a day count other than 0 and 1 selects the N-days message templates,
     * whose first argument is the day count.
     */
    private static final int STRING_SINGULAR = 1;

    // Extra training
    private static final String EXTRA_SHADOW_SHARE = "is_shadow_share";
    /**
     * Key of a nested Bundle in the launching intent; that inner bundle must hold the Training
     * parcelables under "extra_training_share" and "extra_training_ghost_share".
     */
    private static final String EXTRA_TYPE_CUSTOM_BUNDLE = "bundle_custom";
    /**
     * These key strings are repeated in FacebookShareActivity; if the two copies differ, the
     * receiver reads null or its defaults for that value.
     */
    private static final String EXTRA_TYPE_SHADOW_SHARE = "extra_type_shadow_share";
    private static final String EXTRA_SHADOW_DAYS_SHARE = "extra_shadow_share_shadow_days";
    private static final String EXTRA_SHADOW_DIFFERENCE_SHARE = "extra_shadow_share_value_difference";
    private static final String EXTRA_SHADOW_ME_DAYS_SHARE = "extra_shadow_share_me_days";

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ACTION = "publish";

    // Views
    private RelativeLayout mBackgroundImage;
    private TextView mSharePerson1;
    private TextView mSharePerson2;
    private TextView mShareTitle;
    private TextView mShareDifference;
    private TextView mShareMessage;
    private Toolbar mToolbarContainer;
    /**
     * Stays null when the intent has no extras; shareShadowPostFacebook reads from it without a
     * check, so the launcher must always supply the nested bundle.
     */
    private Bundle mBundle;

    /**
     * Set by shareShadowPostFacebook to win, draw or lost and sent as a Serializable extra; the
     * receiver uses it to choose the background image of the posted picture.
     */
    private ShareFragmentShadow.ShareShadowType mShadowShareType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_facebook_shadow_post);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        // Init views into snippet content.
        initializeViews();
        // Must run after setContentView, since it looks up the toolbar in that layout.
        setUpActionBar();

        UIUtils.setToolbarTitleFacebook(this, R.string.WM_ACTIONBAR_SUBTITLE_SHARE_FACEBOOK);

        // The views must already be bound by initializeViews, because shareShadowPostFacebook
        // writes straight into them.
        Bundle extras = getIntent().getExtras();
        // Check for extras.
        if (extras != null) {
            mBundle = extras.getParcelable(EXTRA_TYPE_CUSTOM_BUNDLE);
        }

        // Share post to Facebook.
        shareShadowPostFacebook();
    }

    /**
     * Set information for share to variables.
     */
    private void setInformationForShareImage() {
        // Skipped while the activity is finishing, so the static copies keep their previous values
        // in that case.
        if (!isFinishing()) {
            mPerson1Share = mSharePerson1.getText().toString();
            mPerson2Share = mSharePerson2.getText().toString();
            mDifferenceShare = mShareDifference.getText().toString();
        }
    }

    /**
     * Init views into snippet.
     */
    private void initializeViews() {
        if (!isFinishing()) {
            // This share_message view is separate from message_share (mShareMessage); only the
            // latter's text is sent when sharing.
            TextView shareText = (TextView) findViewById(R.id.share_message);
            shareText.setText("https://play.google.com/store/apps/details?id=com.velnenor.androidapp.walkmate");

            // Views
            mBackgroundImage = (RelativeLayout) findViewById(R.id.container_information);
            mSharePerson1 = (TextView) findViewById(R.id.person1);
            mSharePerson2 = (TextView) findViewById(R.id.person2);
            mShareTitle = (TextView) findViewById(R.id.title_share);
            mShareDifference = (TextView) findViewById(R.id.value_difference);
            mShareMessage = (TextView) findViewById(R.id.message_share);

            // Button share.
            final Button buttonShare = (Button) findViewById(R.id.button_share);
            buttonShare.setOnClickListener(new View.OnClickListener() {
                // Implements method onClick
                @Override
                public void onClick(View v) {
                    // Setup the finishing Intent :
                    // Go to the FacebookShareActivity with the right parameters.
                    Intent shareActivity = new Intent(FacebookShadowPostActivity.this, FacebookShareActivity.class);
                    // CLEAR_TOP reuses an existing FacebookShareActivity in the task and clears
                    // the activities above it instead of stacking a second copy.
                    shareActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Set Post or Text parameters
                    shareActivity.putExtra(EXTRA_MESSAGE, mShareMessage.getText().toString());
                    shareActivity.putExtra(EXTRA_ACTION, ACTION_PUBLISH);
                    // The enum is passed as a Serializable; FacebookShareActivity reads it back
                    // with getSerializable under the same key.
                    shareActivity.putExtra(EXTRA_TYPE_SHADOW_SHARE, mShadowShareType);
                    shareActivity.putExtra(EXTRA_SHADOW_SHARE, true);
                    // The person1 label goes under the shadow-days key and person2 under the
                    // me-days key, whatever each holds. In the lost case the two labels are
                    // swapped, so the "today" text travels under the shadow-days key.
                    shareActivity.putExtra(EXTRA_SHADOW_DAYS_SHARE, mPerson1Share);
                    shareActivity.putExtra(EXTRA_SHADOW_ME_DAYS_SHARE, mPerson2Share);
                    shareActivity.putExtra(EXTRA_SHADOW_DIFFERENCE_SHARE, mDifferenceShare);
                    startActivity(shareActivity);
                    // Finish activity.
                    finish();
                }
            });
            // Button cancel.
            final Button buttonCancel = (Button) findViewById(R.id.button_cancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                // Implements method onClick
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Set up action bar.
     */
    private void setUpActionBar() {
        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_facebook_post);
        setSupportActionBar(mToolbarContainer);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Zero elevation removes the action bar shadow over the preview content.
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.WM_ACTIONBAR_SUBTITLE_SHARE_FACEBOOK);

        // Raises the toolbar above its sibling views so the layout's other children do not cover
        // it or take its touches.
        mToolbarContainer.bringToFront();

        // Set navigation image for action bar.
        mToolbarContainer.setNavigationIcon(R.drawable.ic_back);
        // The back icon simply finishes this screen rather than navigating to a parent activity.
        mToolbarContainer.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Share post to Facebook.
     */
    private void shareShadowPostFacebook() {
        if (!isFinishing()) {

            // Both parcelables must be present in the nested bundle; the later getter calls use
            // them without null checks.
            Training training = mBundle.getParcelable("extra_training_share");
            Training shadowTraining = mBundle.getParcelable("extra_training_ghost_share");

            // Positive when the user's training covered more distance than the shadow; zero or
            // more counts toward a win or draw.
            float distanceDifference = training.getTotalDistance() - shadowTraining.getTotalDistance();
            // Negative when the user's training took less time than the shadow, e.g. 25 min
            // against 27 min gives -2 min, which is the winning sign.
            long mTimeDiff = training.getTrainingDuration() - shadowTraining.getTrainingDuration();
            String timeDiffStr = DateTimeUtils.getChronometerDiffTimeStamp(training.getTrainingDuration(),
                    shadowTraining.getTrainingDuration(), true, false);
            // The distance text is formatted with the locale built from the voice interface
            // language preference, not the device locale.
            Locale ttsLocale = new Locale(ApplicationData.getPreferences().getVUILanguage());
            String distanceStr = CalculateData.getFormattedDistance(training.getTotalDistance(), false, ttsLocale, false).trim();
            // toDays truncates toward zero, so 47 hours apart gives 1 and a shadow dated later
            // than the training gives zero or a negative count.
            int diffDays = getDifferenceDays(training.getTrainingDate(), shadowTraining.getTrainingDate());
            String timeDiffText;

            // Absolute time difference; the signed value decides the result below.
            long timeDiff = mTimeDiff;
            // Only the magnitude is formatted, e.g. -90000 ms becomes 90000 ms; the signed
            // mTimeDiff still drives the branch choice below.
            if (mTimeDiff < 0) {
                timeDiff = mTimeDiff * -1;
            }
            timeDiffText = DateTimeUtils.getFormatTime(timeDiff);
            // When getFormatTime yields an empty string, the chronometer-style difference is used
            // in the message instead.
            if (timeDiffText.equals("")) {
                timeDiffText = timeDiffStr;
            }

            // Win needs both a faster time and no shorter distance; e.g. 2 min faster over the
            // same distance wins, but 2 min faster and 100 m shorter falls through to lost.
            if (mTimeDiff < 0 && distanceDifference >= 0) {
                // Win shadow when time negative and distance not negative.
                mShadowShareType = ShareFragmentShadow.ShareShadowType.TYPE_WIN_SHADOW_SHARE;
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_win);
                mShareDifference.setText(timeDiffStr);
                // In win and draw the shadow's day label is on the left and the user's "today"
                // label on the right.
                mSharePerson1.setText(getStringDateTraining(training.getTrainingDate(), shadowTraining.getTrainingDate()));
                mSharePerson2.setText(getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));

                String message;
                // Any count other than 0 or 1, negative counts included, uses the N-days template,
                // which takes the day count as an extra first argument ahead of time gap, distance
                // and duration.
                if (diffDays != STRING_DAY_TODAY && diffDays != STRING_SINGULAR) {
                    message = MessageFormat.format(getResources()
                            .getString(getStringShareShadowWin(training.getTrainingDate(), shadowTraining.getTrainingDate())), diffDays, timeDiffText,
                              distanceStr, DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                } else {
                    message = MessageFormat.format(getResources()
                            .getString(getStringShareShadowWin(training.getTrainingDate(), shadowTraining.getTrainingDate())), timeDiffText,
                              distanceStr, DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                }
                mShareMessage.setText(message);

            } else if (mTimeDiff == 0 && distanceDifference >= 0) {
                // Draw shadow if time between he and me are 00:00 and distance not negative.
                mShadowShareType = ShareFragmentShadow.ShareShadowType.TYPE_DRAW_SHADOW_SHARE;
                // A draw requires exactly equal durations; any difference in time goes to win or
                // lost.
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_draw);
                mShareTitle.setText(getResources().getString(R.string.WM_SHARE_DRAW));
                // setTextSize with a plain float sets the size in scaled pixels.
                mShareTitle.setTextSize(16);
                // The difference label is only hidden, not cleared, so setInformationForShareImage
                // still copies whatever text it holds.
                mShareDifference.setVisibility(View.GONE);

                mSharePerson1.setText(getStringDateTraining(training.getTrainingDate(), shadowTraining.getTrainingDate()));
                mSharePerson2.setText(getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));
                String message;

                if (diffDays != STRING_DAY_TODAY && diffDays != STRING_SINGULAR) {
                    // Draw templates take no time gap: N-days gets day count, distance and
                    // duration, the others only distance and duration.
                    message = MessageFormat.format(getResources()
                            .getString(getStringShareShadowTied(training.getTrainingDate(), shadowTraining.getTrainingDate())), diffDays,
                              distanceStr, DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                } else {
                    message = MessageFormat.format(getResources()
                            .getString(getStringShareShadowTied(training.getTrainingDate(), shadowTraining.getTrainingDate())), distanceStr,
                               DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                }
                mShareMessage.setText(message);

            } else {
                // Lost shadow in every other case.
                mShadowShareType = ShareFragmentShadow.ShareShadowType.TYPE_LOST_SHADOW_SHARE;
                // Lost covers a slower time, or any time with a shorter distance than the shadow.
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_lost);
                mShareDifference.setText(timeDiffStr);
                // Sides are swapped compared with win and draw: the user's "today" label is on the
                // left.
                mSharePerson1.setText(getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));
                mSharePerson2.setText(getStringDateTraining(training.getTrainingDate(), shadowTraining.getTrainingDate()));
                String message;

                if (diffDays != STRING_DAY_TODAY && diffDays != STRING_SINGULAR) {
                    message = MessageFormat.format(getResources()
                            .getString(getStringShareShadowLost(training.getTrainingDate(), shadowTraining.getTrainingDate())), diffDays,
                              timeDiffText, distanceStr, DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                } else {
                    message = MessageFormat.format(getResources()
                            .getString(getStringShareShadowLost(training.getTrainingDate(), shadowTraining.getTrainingDate())), timeDiffText,
                              distanceStr, DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                }
                mShareMessage.setText(message);
            }
            // Set information for share image.
            setInformationForShareImage();
        }
    }

    /**
     * String with the number of days between the training and the shadow training.
     */
    private String getStringDateTraining(long dateTraining, long dateShadow) {
        // Same truncated count as getDifferenceDays, e.g. 30 hours gives 1 and selects the
        // one-day-ago text.
        int diffDays = (int) TimeUnit.MILLISECONDS.toDays(dateTraining - dateShadow);
        String msg;
        switch (diffDays) {
            case STRING_DAY_TODAY:
                msg = ApplicationData.getAppContext().getString(R.string.WM_SHARE_SHADOW_TODAY);
                break;
            case STRING_SINGULAR:
                msg = ApplicationData.getAppContext().getString(R.string.WM_SHARE_SHADOW_ONE_DAY_AGO);
                break;
            default:
                // NumberFormat uses the default locale, so a count of 1234 may show grouping, e.g.
                // "1,234" in an English locale.
                msg = MessageFormat.format(ApplicationData.getAppContext().getString(R.string.WM_SHARE_SHADOW_N_DAYS_AGO), NumberFormat.getInstance().format(diffDays));
        }
        // Upper-casing uses the default locale, not the voice interface locale used for distances.
        return msg.toUpperCase();
    }

    /**
     * Number of days between the training and the shadow training.
     */
    private int getDifferenceDays(long dateTraining, long dateShadow) {
        // The three template getters use the same truncated count, so the argument count chosen by
        // the caller always matches the template returned.
        return (int) TimeUnit.MILLISECONDS.toDays(dateTraining - dateShadow);
    }

    /**
     * String resource for a won shadow share message.
     */
    private int getStringShareShadowWin(long dateTraining, long dateShadow) {
        // 0 selects today's template, 1 the one-day template, and every other value, negatives
        // included, the N-days template whose first argument is the count.
        int diffDays = (int) TimeUnit.MILLISECONDS.toDays(dateTraining - dateShadow);
        int msg;
        switch (diffDays) {
            case STRING_DAY_TODAY:
                msg = R.string.WM_SHARE_SHADOW_WIN_TODAY;
                break;
            case STRING_SINGULAR:
                msg = R.string.WM_SHARE_SHADOW_WIN_ONE_DAY;
                break;
            default:
                msg = R.string.WM_SHARE_SHADOW_WIN_N_DAYS;
        }
        return msg;
    }

    /**
     * String resource for a tied shadow share message.
     */
    private int getStringShareShadowTied(long dateTraining, long dateShadow) {
        // Same day-count mapping as the win helper, applied to the draw templates.
        int diffDays = (int) TimeUnit.MILLISECONDS.toDays(dateTraining - dateShadow);
        int msg;
        switch (diffDays) {
            case STRING_DAY_TODAY:
                msg = R.string.WM_SHARE_SHADOW_DRAW_TODAY;   //draw
                break;
            case STRING_SINGULAR:
                msg = R.string.WM_SHARE_SHADOW_DRAW_ONE_DAY;
                break;
            default:
                msg = R.string.WM_SHARE_SHADOW_DRAW_N_DAYS;
        }
        return msg;
    }

    /**
     * String resource for a lost shadow share message.
     */
    private int getStringShareShadowLost(long dateTraining, long dateShadow) {
        // Same day-count mapping as the win helper, applied to the lost templates.
        int diffDays = (int) TimeUnit.MILLISECONDS.toDays(dateTraining - dateShadow);
        int msg;
        switch (diffDays) {
            case STRING_DAY_TODAY:
                msg = R.string.WM_SHARE_SHADOW_LOSE_TODAY;
                break;
            case STRING_SINGULAR:
                msg = R.string.WM_SHARE_SHADOW_LOSE_ONE_DAY;
                break;
            default:
                msg = R.string.WM_SHARE_SHADOW_LOSE_N_DAYS;
        }
        return msg;
    }
}
