/*
 * Builds a screen that compares a training with an earlier "shadow" training, both taken from the
 * fragment arguments, and lets the user share the outcome through an installed app. onCreateView
 * inflates the layout and binds the views and the app list through initializeViews;
 * onActivityCreated, which the fragment lifecycle runs after it, picks win, draw or loss, then
 * fills the texts and background. It then copies the shown texts into static fields that both
 * share paths read. A tap on the list sends the message to a Facebook post activity, to a WhatsApp
 * image share whose file is removed in onActivityResult, or to a plain launch intent.
 */
package com.velnenor.androidapp.walkmate.view.share;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.facebook.FacebookShadowPostActivity;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.GenerateImageShare;
import com.velnenor.androidapp.walkmate.utils.ShareUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.ghosthistory.GhostHistoryBaseFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.io.File;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ShareFragmentShadow extends Fragment implements OnBackPressedListener {

    /**
     * Public extra keys and the action value put into the intent built by publishOnFacebook,
     * alongside the private keys below.
     */
    public static final String EXTRA_ACTION = "publish";
    public static final int ACTION_PUBLISH = 0;
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Outcome of the comparison, with fixed values 1, 2 and 3 returned by getValue; the constant
     * itself is put into the Facebook intent as an extra.
     */
    public static enum ShareShadowType {
        TYPE_WIN_SHADOW_SHARE(1),
        TYPE_DRAW_SHADOW_SHARE(2),
        TYPE_LOST_SHADOW_SHARE(3);
        public int shareType = 0;

        ShareShadowType(int value) {
            this.shareType = value;
        }

        public int getValue() {
            return shareType;
        }
    }

    /**
     * Private extra keys used only by publishOnFacebook to pass the outcome, the three shown texts
     * and the original arguments to the post activity.
     */
    private static final String EXTRA_TYPE_SHADOW_SHARE = "extra_type_shadow_share";
    private static final String EXTRA_SHADOW_SHARE = "is_shadow_share";
    private static final String EXTRA_TYPE_CUSTOM_BUNDLE = "bundle_custom";
    private static final String EXTRA_SHADOW_DAYS_SHARE = "extra_shadow_share_shadow_days";
    private static final String EXTRA_SHADOW_ME_DAYS_SHARE = "extra_shadow_share_me_days";
    private static final String EXTRA_SHADOW_DIFFERENCE_SHARE = "extra_shadow_share_value_difference";
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    /**
     * Day differences that getStringDateTraining and the three message selectors handle on their
     * own; any other value, such as 2 or more, takes the "N days" string.
     */
    private static final int STRING_DAY_TODAY = 0;
    private static final int STRING_SINGULAR = 1;
    private Toolbar mToolbarContainer;
    private ShareShadowType mShadowShareType;
    private RelativeLayout mBackgroundImage;
    private TextView mShareTitle;
    private TextView mShareDifference;
    private TextView mSharePerson2;
    private TextView mSharePerson1;
    private TextView mShareMessage;
    private ListView mShareList;

    /**
     * Static, so they are shared by every instance and keep their last values after the view is
     * gone; setInformationForShareImage writes them and both the WhatsApp and Facebook paths read
     * them.
     */
    private static String mPerson1Share;
    private static String mPerson2Share;
    private static String mDifferenceShare;

    /**
     * Image file returned by the last WhatsApp share, kept so onActivityResult can remove it.
     */
    private File mFileWhatsApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends one analytics event each time the fragment is created.
        UIUtils.sendGoogleAnalyticsEventData("category_share",
                "Share", "Share Shadow Training");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips all work when the fragment is no longer attached or its activity is finishing,
        // since the view fields and resources would not be usable.
        if (!isAdded()) {
            return;
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            UIUtils.setToolbarTitle(getActivity(),
                    R.string.WM_ACTIONBAR_SUBTITLE_SHARE_DRINK_WATER);
            ((MainActivity) getActivity()).changeIconDrawerToArrow();
            // Both trainings must be present under these keys; a missing one makes getParcelable
            // return null and the distance line below throws.
            Training training = getArguments().getParcelable("extra_training_share");
            Training shadowTraining = getArguments().getParcelable("extra_training_ghost_share");
            // Positive or zero means today's training covered at least the shadow's distance; the
            // sign of the duration difference below says who was faster.
            float distanceDifference = training.getTotalDistance() - shadowTraining
                    .getTotalDistance();
            long mTimeDiff = training.getTrainingDuration() - shadowTraining.getTrainingDuration();
            String timeDiffStr = DateTimeUtils.getChronometerDiffTimeStamp(training
                    .getTrainingDuration(),
                    shadowTraining.getTrainingDuration(), true, false);
            String distanceStr = CalculateData.getFormattedDistance(training.getTotalDistance(),
                    false, Locale.getDefault(), false).trim();
            int diffDays = getDifferenceDays(training.getTrainingDate(),
                    shadowTraining.getTrainingDate());
            // Absolute duration difference, e.g. -120 becomes 120, so getFormatTime always formats
            // a non-negative value.
            long timeDiff = mTimeDiff;
            if (mTimeDiff < 0) {
                timeDiff = mTimeDiff * -1;
            }
            String hasDiff = DateTimeUtils.getFormatTime(timeDiff);
            // Uses the formatted absolute difference, falling back to the chronometer text when
            // getFormatTime returns an empty string.
            String strDays = (hasDiff.equals("")) ? timeDiffStr : hasDiff;
            // Win needs a shorter duration and no less distance. Example: 1800 against 1920 with
            // 5.0 against 4.8 gives a time difference of -120 and a distance difference of 0.2, so
            // this branch runs.
            if (mTimeDiff < 0 && distanceDifference >= 0) {
                mShadowShareType = ShareShadowType.TYPE_WIN_SHADOW_SHARE;
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_win);
                mShareDifference.setText(timeDiffStr);
                mSharePerson1.setText(
                        getStringDateTraining(training.getTrainingDate(),
                                shadowTraining.getTrainingDate()));
                mSharePerson2.setText(
                        getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));
                String message;
                // For 2 or more days the selector returns the "N days" resource, which takes the
                // day count as its first argument; for 0 or 1 day the pattern starts with the time
                // difference, so each resource's placeholders must match this argument order.
                if (diffDays > 1) {
                    message = MessageFormat.format(getResources().getString(
                            getStringShareShadowWin(training.getTrainingDate(),
                            shadowTraining.getTrainingDate())), diffDays,
                            strDays,
                            distanceStr,
                            DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                } else {
                    message = MessageFormat.format(getResources().getString(
                            getStringShareShadowWin(training.getTrainingDate(),
                            shadowTraining.getTrainingDate())),
                            strDays,
                            distanceStr,
                            DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                }
                mShareMessage.setText(message);
            } else if (mTimeDiff == 0 && distanceDifference >= 0) {
                // A draw needs equal durations and no less distance; the difference field is
                // hidden and the message carries no time difference.
                mShadowShareType = ShareShadowType.TYPE_DRAW_SHADOW_SHARE;
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_draw);
                mShareTitle.setText(
                        getResources().getString(R.string.WM_SHARE_DRAW));
                mShareTitle.setTextSize(16.0f);
                mShareDifference.setVisibility(View.GONE);
                mSharePerson1.setText(
                        getStringDateTraining(training.getTrainingDate(),
                                shadowTraining.getTrainingDate()));
                mSharePerson2.setText(
                        getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));
                String message;
                // Same argument split as the win case: the day count comes first only for the "N
                // days" resource.
                if (diffDays > 1) {
                    message = MessageFormat.format(getResources().getString(
                            getStringShareShadowTied(training.getTrainingDate(),
                                    shadowTraining.getTrainingDate())), diffDays,
                            distanceStr,
                            DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                } else {
                    message = MessageFormat.format(getResources().getString(
                            getStringShareShadowTied(training.getTrainingDate(),
                                    shadowTraining.getTrainingDate())),
                            distanceStr,
                            DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                }
                mShareMessage.setText(message);
            } else {
                // Loss covers every other case, including being faster while covering less
                // distance; here today's training goes in the first person field and the shadow's
                // date in the second, the reverse of the other branches.
                mShadowShareType = ShareShadowType.TYPE_LOST_SHADOW_SHARE;
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_shadow_lost);
                mShareDifference.setText(timeDiffStr);
                mSharePerson1.setText(getResources().getString(R.string.WM_SHARE_SHADOW_ME_TODAY));
                mSharePerson2.setText(
                        getStringDateTraining(training.getTrainingDate(),
                                shadowTraining.getTrainingDate()));
                String message;
                // The day count is passed only for 2 or more days, matching the "N days" loss
                // resource.
                if (diffDays > 1) {
                    message = MessageFormat.format(getResources().getString(
                            getStringShareShadowLost(training.getTrainingDate(),
                                    shadowTraining.getTrainingDate())),
                            diffDays,
                            strDays,
                            distanceStr,
                            DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                } else {
                    message = MessageFormat.format(getResources().getString(
                        getStringShareShadowLost(training.getTrainingDate(),
                                shadowTraining.getTrainingDate())),
                        strDays,
                        distanceStr,
                        DateTimeUtils.getFormatTime(training.getTrainingDuration()));
                }
                mShareMessage.setText(message);
            }
            // Must run after the three texts are set, since it copies whatever they show into the
            // static share fields.
            setInformationForShareImage();
        }
    }

    /**
     * Called from onCreateView, so every view field is bound before onActivityCreated writes to
     * them.
     */
    private void initializeViews(View view) {
        if (!isAdded()) {
            return;
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            mBackgroundImage = view.findViewById(R.id.container_information);
            mSharePerson1 = view.findViewById(R.id.person1);
            mSharePerson2 = view.findViewById(R.id.person2);
            mShareTitle = view.findViewById(R.id.title_share);
            mShareDifference = view.findViewById(R.id.value_difference);
            mShareMessage = view.findViewById(R.id.message_share);
            mShareList = view.findViewById(R.id.share_list);
            View header = getActivity().getLayoutInflater().inflate(R.layout.layout_share_title_list,
                    null);
            // The header is not selectable and shifts every app row down by one position.
            mShareList.addHeaderView(header, null, false);

            // The same app list backs the adapter and the click lookup, so a clicked position maps
            // straight to an entry.
            final ApplicationSearchHelper ash = new ApplicationSearchHelper();
            final List<ResolveInfo> sharerAppList = ash.getApplications();
            final ResolveInfoAdapter adapter = new ResolveInfoAdapter(getActivity(),
                    sharerAppList);
            mShareList.setAdapter(adapter);
            mShareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!ShareFragmentShadow.this.isAdded()) {
                        return;
                    }
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Position 0 is the header view
                        int i = position - 1;
                        // Position 0 gives -1, a tap on the header, which does nothing.
                        if (i != -1) {
                            // Keep the index within the list's item count
                            if (mShareList != null && i > mShareList.getCount()) {
                                i = mShareList.getCount() - 1;
                            }
                            // The package name of the chosen app picks the share path below.
                            ResolveInfo entry = sharerAppList.get(i);
                            ActivityInfo info = entry.activityInfo;
                            String appName = info.packageName;
                            String message = mShareMessage.getText().toString();
                            if ("com.facebook.katana".equals(appName)) {
                                publishOnFacebook(getActivity(), message, mShadowShareType);
                            } else if (appName.equals(PACKAGE_NAME_WHATSAPP)) {
                                if (GenerateImageShare.getInstance() != null) {
                                    // Generates a share image for WhatsApp, passing this fragment
                                    // and the static texts; the returned file is kept for removal
                                    // when a result comes back.
                                    mFileWhatsApp = GenerateImageShare.getInstance().
                                            publishShadowShareByWhatsApp(
                                                    ShareFragmentShadow.this, getActivity(),
                                                    mShadowShareType, message, mPerson1Share,
                                                    mPerson2Share, mDifferenceShare
                                            );
                                }
                            } else {
                                // Any other app gets the launch intent from the helper with the
                                // message; if nothing can handle it a short toast is shown instead
                                // of crashing.
                                try {
                                    getActivity()
                                            .startActivity(
                                                    ash.launchApplication((ResolveInfo) adapter
                                                            .getItem(i), message));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(),
                                            R.string.WM_TOAST_APP_NOT_FOUND, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes the last WhatsApp image on any result; requestCode, resultCode and data are not
     * checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (GenerateImageShare.getInstance() != null && mFileWhatsApp != null) {
            GenerateImageShare.getInstance().removeFile(mFileWhatsApp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_share_shadow, container, false);
        initializeViews(root);
        return root;
    }

    /**
     * Copies the three shown texts into the static fields so the share paths can use them without
     * touching the views.
     */
    private void setInformationForShareImage(){
        if (!isAdded()) {
            return;
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            mPerson1Share = mSharePerson1.getText().toString();
            mPerson2Share = mSharePerson2.getText().toString();
            mDifferenceShare = mShareDifference.getText().toString();
        }
    }

    /**
     * Starts the Facebook post activity with the message, the outcome and the three texts that
     * were last copied into the static fields.
     */
    public void publishOnFacebook(Context context, String message, ShareShadowType shadowType) {
        Intent intent = new Intent(context, FacebookShadowPostActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the given context is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ACTION, ACTION_PUBLISH);
        intent.putExtra(EXTRA_TYPE_SHADOW_SHARE, shadowType);
        intent.putExtra(EXTRA_SHADOW_SHARE, true);
        intent.putExtra(EXTRA_SHADOW_DAYS_SHARE, mPerson1Share);
        intent.putExtra(EXTRA_SHADOW_ME_DAYS_SHARE, mPerson2Share);
        intent.putExtra(EXTRA_SHADOW_DIFFERENCE_SHARE, mDifferenceShare);
        // The original arguments, holding both trainings, are forwarded so the post activity can
        // rebuild the comparison.
        intent.putExtra(EXTRA_TYPE_CUSTOM_BUNDLE, getArguments());
        context.startActivity(intent);
    }

    /**
     * The host must be MainActivity; any other activity makes this cast throw.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
    }

    @Override
    public void onDestroyView() {
        // The host must be MainActivity here too, for the cast below.
        super.onDestroyView();
        // Restore the toggle icon
        ((MainActivity) getActivity()).setIconDrawerNormal();
        // Drops the view references; the click handler checks mShareList for null before using it.
        mBackgroundImage = null;
        mShareTitle = null;
        mShareMessage = null;
        mShareList = null;
        mSharePerson2 = null;
        mSharePerson1 = null;
        mShareDifference = null;
    }

    /**
     * Returns a new history fragment each time for the host to show on back navigation.
     */
    @Override
    public Fragment onBackPressed() {
        return new GhostHistoryBaseFragment();
    }

    /**
     * Builds the uppercased label for the shadow's date: 0 days gives the "today" string, 1 day
     * the "one day ago" string, and e.g. 1234 days formats the number by locale, giving "1,234" in
     * an English locale, into the "N days ago" pattern.
     */
    private String getStringDateTraining(long dateTraining, long dateShadow) {
        String msg;
        int diffDays = getDifferenceDays(dateTraining, dateShadow);
        switch (diffDays){
            case STRING_DAY_TODAY:
                msg = ApplicationData.getAppContext().getString(R.string.WM_SHARE_SHADOW_TODAY);
                break;
            case STRING_SINGULAR:
                msg = ApplicationData.getAppContext().
                        getString(R.string.WM_SHARE_SHADOW_ONE_DAY_AGO);
                break;
            default:
                msg = MessageFormat.format(ApplicationData.getAppContext().
                                getString(R.string.WM_SHARE_SHADOW_N_DAYS_AGO),
                        NumberFormat.getInstance().format(diffDays));
                break;
        }
        // Uppercases with the default locale.
        return msg.toUpperCase();
    }

    /**
     * Compares calendar days in the default time zone, ignoring the time of day. For example, 23:50
     * and 00:10 the next morning give 1, while 00:10 and 23:50 on the same day give 0. The result
     * is never negative.
     */
    private int getDifferenceDays(long dateTraining, long dateShadow) {
        return ShareUtils.getDifferenceDays(dateTraining, dateShadow);
    }

    /**
     * Returns a string resource id, not text, so the caller formats it with arguments that depend
     * on the same day difference.
     */
    private int getStringShareShadowWin(long dateTraining, long dateShadow){
        int msg;
        switch (getDifferenceDays(dateTraining, dateShadow)){
            case STRING_DAY_TODAY:
                msg = R.string.WM_SHARE_SHADOW_WIN_TODAY;
                break;
            case STRING_SINGULAR:
                msg = R.string.WM_SHARE_SHADOW_WIN_ONE_DAY;
                break;
            default:
                msg = R.string.WM_SHARE_SHADOW_WIN_N_DAYS;
                break;
        }
        return msg;
    }

    /**
     * Same day-difference split as the win selector, for the draw messages, whose patterns take no
     * time difference.
     */
    private int getStringShareShadowTied(long dateTraining, long dateShadow) {
        int msg;
        switch (getDifferenceDays(dateTraining, dateShadow)) {
            case STRING_DAY_TODAY:
                msg = R.string.WM_SHARE_SHADOW_DRAW_TODAY;
                break;
            case STRING_SINGULAR:
                msg = R.string.WM_SHARE_SHADOW_DRAW_ONE_DAY;
                break;
            default:
                msg = R.string.WM_SHARE_SHADOW_DRAW_N_DAYS;
                break;
        }
        return msg;
    }

    /**
     * Same day-difference split for the loss messages; the caller adds the day count only for the
     * "N days" resource.
     */
    private int getStringShareShadowLost(long dateTraining, long dateShadow) {
        int msg;
        switch (getDifferenceDays(dateTraining, dateShadow)){
            case STRING_DAY_TODAY:
                msg = R.string.WM_SHARE_SHADOW_LOSE_TODAY;
                break;
            case STRING_SINGULAR:
                msg = R.string.WM_SHARE_SHADOW_LOSE_ONE_DAY;
                break;
            default:
                msg = R.string.WM_SHARE_SHADOW_LOSE_N_DAYS;
                break;
        }
        return msg;
    }

    /**
     * Removes this fragment through UIUtils before the base class finishes detaching it.
     */
    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
