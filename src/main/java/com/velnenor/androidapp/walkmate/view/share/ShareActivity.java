/*
 * Shows a share screen for a walking summary. onCreate reads the launching intent's extras, picks
 * a ShareType from the "count_steps" extra, sets a matching background and formats a localized
 * message, while initializeViews fills a list with apps that can receive it. Tapping a row sends
 * the current message one of three ways: to FacebookDisplayPostActivity through publishOnFacebook,
 * to GenerateImageShare for the WhatsApp package, or to a launch intent built by
 * ApplicationSearchHelper. The WhatsApp route keeps the produced file in mFileWhatsApp so
 * onActivityResult can remove it later. A receiver registered in onCreate and unregistered in
 * onDetachedFromWindow closes the screen when a "finish_activity" broadcast arrives.
 */
package com.velnenor.androidapp.walkmate.view.share;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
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
import com.velnenor.androidapp.walkmate.facebook.FacebookDisplayPostActivity;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.GenerateImageShare;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ShareActivity extends AppCompatActivity {

    /**
     * Action to publish post.
     */
    public static final int ACTION_PUBLISH = 0;

    /**
     * Extra value to inform an action in intent.
     */
    public static final String EXTRA_ACTION = "publish";

    /**
     * Extra value to inform the message in intent.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Extra to identifier type image.
     */
    private static final String EXTRA_TYPE_IMAGE_SHARE = "extra_type_share";

    /**
     * Extra to identifier custom Bundle.
     */
    private static final String EXTRA_TYPE_CUSTOM_BUNDLE = "bundle_custom";

    /**
     * Extra to save message title.
     */
    private static final String EXTRA_MESSAGE_TITLE_SHARE = "extra_message_title_share";

    /**
     * Training count that selects the first training history message.
     */
    private static final int TRAINING_COUNT = 1;

    /**
     * Whatsapp application package name.
     */
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";

    /**
     * Enum to maps all types of share.
     */
    public enum ShareType {
        /**
         * Each constant carries an integer code exposed through getValue; onCreate switches on the
         * constant itself rather than on that code.
         */
        TYPE_COUNT_STEP_SHARE(11),
        TYPE_TRAINING_INDOOR_SHARE(12),
        TYPE_TRAINING_OUTDOOR_SHARE(13),
        TYPE_DRINK_WATER_SHARE(14),
        TYPE_COUNT_STEP_HISTORY_SHARE(15),
        TYPE_TRAINING_HISTORY_SHARE(16);

        public int shareType;

        ShareType(int shareType) {
            this.shareType = shareType;
        }

        public int getValue() {
            return shareType;
        }
    }

    /**
     * Container holding the share background image.
     */
    private RelativeLayout mBackgroundImage;

    /**
     * Share title.
     */
    private TextView mShareTitle;

    /**
     * Share message.
     */
    private TextView mShareMessage;

    /**
     * List of applications to share with.
     */
    private ListView mShareList;

    /**
     * Steps today.
     */
    private int mStepsToday;

    /**
     * Distance today.
     */
    private float mDistance;

    /**
     * Type on image share.
     */
    private ShareType mShareType;

    /**
     * Type selected in share.
     */
    private ShareType mSelectShareType;

    /**
     * Intent extras holding the data to share.
     */
    private Bundle mBundle;

    /**
     * App toolbar.
     */
    private Toolbar mToolbarContainer;

    /**
     * File to erase file created for whatsApp.
     */
    private File mFileWhatsApp;

    /**
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // setContentView has to run before any findViewById below, including the toolbar lookups
        // and initializeViews, or those lookups would find no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_share_general);

        // Register the BroadcastReceiver on start Activity
        registerReceiver(broadcast_reciever, new IntentFilter("finish_activity"));

        // Starts from the default status bar color; the drink water case further down replaces it
        // with its own color.
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        // May be null when the launching intent has no extras; both switches below are skipped in
        // that case, and publishOnFacebook passes whatever this holds along as an extra.
        mBundle = getIntent().getExtras();

        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);

        // In right-to-left languages the layout's second toolbar takes the place of the first, so
        // the action bar setup and the later color changes apply to that one.
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
        }

        // The subtitle resource is the same for every share type.
        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_SHARE_DRINK_WATER);

        // Must follow the toolbar assignment, because setBackgroundTitleToolbar reads
        // mToolbarContainer's children. It must also precede the second switch, which writes into
        // mBackgroundImage, mShareTitle and mShareMessage that initializeViews assigns.
        initializeViews();

        if (mBundle != null) {
            // The selected type is read from the "count_steps" key for every share type, not only
            // for step shares; a missing key leaves mSelectShareType null and skips both switches.
            mSelectShareType = (ShareType) mBundle.getSerializable("count_steps");
        }

        // -- Send the analytics event for the selected share type.
        if (mSelectShareType != null) {
            // This switch only picks an analytics label; it changes no screen state.
            switch (mSelectShareType) {
                case TYPE_TRAINING_HISTORY_SHARE:
                    UIUtils.sendGoogleAnalyticsEventData("category_share", "Share", "Share Training History");
                    break;
                case TYPE_TRAINING_INDOOR_SHARE:
                    UIUtils.sendGoogleAnalyticsEventData("category_share", "Share", "Share Training Indoor");
                    break;
                case TYPE_TRAINING_OUTDOOR_SHARE:
                    UIUtils.sendGoogleAnalyticsEventData("category_share", "Share", "Share Training Outdoor");
                    break;
                case TYPE_COUNT_STEP_SHARE:
                    UIUtils.sendGoogleAnalyticsEventData("category_share", "Share", "Share Steps Today");
                    break;
                case TYPE_COUNT_STEP_HISTORY_SHARE:
                    UIUtils.sendGoogleAnalyticsEventData("category_share", "Share", "Share History Steps");
                    break;
                case TYPE_DRINK_WATER_SHARE:
                    UIUtils.sendGoogleAnalyticsEventData("category_share", "Share", "Share Steps History");
                    break;
                default:
                    break;
            }
        }

        // -- Check if activity is finishing and the value of TypeShare current.
        if (mBundle != null && !isFinishing() && mSelectShareType != null) {

            // Each case sets mShareType, the background drawable and the message text. mShareType
            // stays null when no type was selected, and the click handler passes that value on as
            // it is.
            switch (mSelectShareType) {
                case TYPE_TRAINING_HISTORY_SHARE:
                    mShareType = ShareType.TYPE_TRAINING_HISTORY_SHARE;
                    mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_outdoor);

                    // -- Extract the duration and distance of the training.
                    final float timeTrainingHistory = mBundle.getFloat("time_training_history");
                    final float distanceTrainingHistory = mBundle.getFloat("distance_training_history");
                        // A missing key reads as 0, which takes the non-matching branch of the
                        // resource choice below.
                        final int trainingCount = mBundle.getInt("args_training_count");

                    final long dateInMillis = mBundle.getLong("date_in_millis");

                    // The stored date in milliseconds becomes a long month name in the default
                    // locale, plus the year as a number string.
                    final Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(new Date(dateInMillis));

                    final String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    final String year = String.valueOf(calendar.get(Calendar.YEAR));

                    final String distanceStrTrainingHistory = CalculateData.getFormattedDistance(distanceTrainingHistory, false, false);
                    // The duration is divided by 1000 before its hour and minute parts are
                    // formatted, so a stored 5,400,000 is passed as 5400.0.
                    final String hour = DateTimeUtils.getHoursTimeStampShare(timeTrainingHistory / 1000);
                    final String minute = DateTimeUtils.getMinuteTimeStampShare(timeTrainingHistory / 1000);
                        // When trainingCount equals TRAINING_COUNT (1),
                        // WM_MSG_TRAINING_HISTORY_SHARE_00 is used, and for any other count
                        // WM_MSG_TRAINING_HISTORY_SHARE_SINGULAR. Both get the same six arguments
                        // in the order count, month, year, distance, hour, minute.
                        final int i = trainingCount == TRAINING_COUNT ? R.string.WM_MSG_TRAINING_HISTORY_SHARE_00 : R.string.WM_MSG_TRAINING_HISTORY_SHARE_SINGULAR;
                        // MessageFormat formats the int count with the locale's number format, so
                        // 1234 trainings would print as 1,234 in an English locale.
                        final String messageTrainingHistory = MessageFormat.format(getResources().getString(i), trainingCount, monthName, year, distanceStrTrainingHistory, hour, minute);
                    mShareMessage.setText(messageTrainingHistory);
                    break;
                case TYPE_TRAINING_INDOOR_SHARE:
                    // The indoor and outdoor cases read the same "time_training" and "distance"
                    // keys and build the same message; they differ only in the drawable and the
                    // mShareType value.
                    mShareType = ShareType.TYPE_TRAINING_INDOOR_SHARE;
                    mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_indoor);

                    // -- Extract the duration and distance of the training.
                    final float time = mBundle.getFloat("time_training");
                    final float distance = mBundle.getFloat("distance");

                    // -- Transform the data into strings.
                    final String sHoursTime = DateTimeUtils.getHoursTimeStampShare(time / 1000);
                    final String sMinuteTime = DateTimeUtils.getMinuteTimeStampShare(time / 1000);
                    final String distanceStrTraining = CalculateData.getFormattedDistance(distance, false, false);
                    // Calories are derived from the distance alone, the same value that feeds the
                    // distance string.
                    final String caloriesStrTraining = CalculateData.getCaloriesBurnedString(distance, Locale.getDefault(), false, false);
                    // The resource depends on ThemeUtils.isXperiaDevice(); both variants take
                    // distance, hours, minutes and calories as arguments {0} to {3}.
                    final int messageResIdIndoor = ThemeUtils.isXperiaDevice() ? R.string.WM_MSG_TRAINING_SHARE : R.string.WM_MSG_TRAINING_SHARE_NON_XPERIA;
                    final String messageTraining = MessageFormat.format(getResources().getString(messageResIdIndoor), distanceStrTraining, sHoursTime, sMinuteTime, caloriesStrTraining);
                    mShareMessage.setText(messageTraining);
                    break;
                case TYPE_TRAINING_OUTDOOR_SHARE:
                    mShareType = ShareType.TYPE_TRAINING_OUTDOOR_SHARE;
                    mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_outdoor);

                    // -- Extract the duration and distance of the training.
                    final float timeOutdoor = mBundle.getFloat("time_training");
                    final float distanceOutdoor = mBundle.getFloat("distance");

                    // -- Transform the data into strings.
                    final String sHoursTimeOutdoor = DateTimeUtils.getHoursTimeStampShare(timeOutdoor / 1000);
                    final String sMinuteTimeOutdoor = DateTimeUtils.getMinuteTimeStampShare(timeOutdoor / 1000);
                    final String distanceStrOutdoor = CalculateData.getFormattedDistance(distanceOutdoor, false, false);
                    final String caloriesStrOutdoor = CalculateData.getCaloriesBurnedString(distanceOutdoor, Locale.getDefault(), false, false);

                    final int messageResIdOutdoor = ThemeUtils.isXperiaDevice() ? R.string.WM_MSG_TRAINING_SHARE : R.string.WM_MSG_TRAINING_SHARE_NON_XPERIA;
                    final String messageOutdoor = MessageFormat.format(getResources().getString(messageResIdOutdoor), distanceStrOutdoor, sHoursTimeOutdoor, sMinuteTimeOutdoor, caloriesStrOutdoor);
                    mShareMessage.setText(messageOutdoor);
                    break;
                case TYPE_COUNT_STEP_SHARE:
                    mShareType = ShareType.TYPE_COUNT_STEP_SHARE;
                    mBackgroundImage.setBackgroundResource(R.drawable.img_share_step_counter);

                    // -- Extract the data.
                    mStepsToday = mBundle.getInt("steps");
                    // mStepsToday and mDistance are assigned only in this case; for every other
                    // share type they keep their default of 0.
                    mDistance = mBundle.getFloat("distance");

                    // -- Transform the data into strings.
                    final String co2 = CalculateData.getCO2(mStepsToday, false);
                    final String distanceStr = CalculateData.getFormattedDistance(mDistance, false, false);
                    final String caloriesStr = CalculateData.getCaloriesBurnedString(mDistance, Locale.getDefault(), false, false);

                    final int messageResIdSteps = ThemeUtils.isXperiaDevice() ? R.string.WM_MSG_STANDARD_SHARE : R.string.WM_MSG_STANDARD_SHARE_NON_XPERIA;
                    // Arguments are distance, CO2 and calories, in that order, for either resource
                    // variant.
                    final String message = MessageFormat.format(getResources().getString(messageResIdSteps), distanceStr, co2, caloriesStr);
                    mShareMessage.setText(message);
                    break;
                case TYPE_COUNT_STEP_HISTORY_SHARE:
                    mShareType = ShareType.TYPE_COUNT_STEP_HISTORY_SHARE;
                    mBackgroundImage.setBackgroundResource(R.drawable.img_share_step_counter);

                    // -- Extract the data.
                    final float distanceWalk = mBundle.getFloat("args_distance_walk");
                    final String strDistanceWalk = CalculateData.getFormattedDistance(distanceWalk, false, false);
                    // Unlike the other cases, calories and CO2 arrive as ready-made strings in the
                    // extras and are inserted without formatting; a missing key yields null, which
                    // MessageFormat prints as the text "null".
                    final String caloriesBurned = mBundle.getString("args_calories_walk");
                    final String cO2 = mBundle.getString("args_co2_walk");
                    final long dateInMillisWalk = mBundle.getLong("args_date_in_millis_walk");

                    final Calendar calendarWalk = GregorianCalendar.getInstance();
                    calendarWalk.setTime(new Date(dateInMillisWalk));

                    final String monthNameWalk = calendarWalk.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    final String yearWalk = String.valueOf(calendarWalk.get(Calendar.YEAR));

                    // Arguments are distance, month name, year, CO2 and calories, in that order.
                    final String messageWalk = MessageFormat.format(getResources().getString(R.string.WM_MSG_WALK_HISTORY_SHARE), strDistanceWalk, monthNameWalk, yearWalk, cO2, caloriesBurned);
                    mShareMessage.setText(messageWalk);
                    break;
                case TYPE_DRINK_WATER_SHARE:
                    mShareType = ShareType.TYPE_DRINK_WATER_SHARE;
                    mBackgroundImage.setBackgroundResource(R.drawable.img_share_drink_water);
                    // Only this case fills and shows the title. initializeViews hides it for every
                    // other type, and the Facebook route sends the title text only for this type.
                    mShareTitle.setText(getResources().getString(R.string.WM_SHARE_VIVO_WATER));
                    mShareTitle.setVisibility(View.VISIBLE);

                    // Only this case recolors the status bar and the toolbar; onDetachedFromWindow
                    // restores the default status bar color.
                    ThemeUtils.changeStatusBarColor(R.color.drink_water_statusbar_share, this);
                    mToolbarContainer.setBackgroundColor(getResources().getColor(R.color.orange_vivo));

                    // The amount is stored as an int and widened to float for
                    // getFormattedWaterDrank, so 1500 becomes 1500.0; a missing key reads as 0.
                    float qtdWater = mBundle.getInt("drink_water");

                    String qtdWaterUnit =  CalculateData.getFormattedWaterDrank(qtdWater, false);

                    final String messageWater = MessageFormat.format(getResources().getString(R.string.WM_MSG_DRINK_WATER_SHARE), qtdWaterUnit);
                    mShareMessage.setText(messageWater);

                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Link variables and main interface elements.
     */
    private void initializeViews() {

        // Every lookup is skipped when the activity is already finishing. The second switch in
        // onCreate repeats the isFinishing check, so it is skipped in that case too.
        if (!isFinishing()) {
            mBackgroundImage = (RelativeLayout) findViewById(R.id.container_information);
            mShareTitle = (TextView) findViewById(R.id.title_share);
            // The title starts hidden; only the drink water case in onCreate shows it.
            mShareTitle.setVisibility(View.GONE);
            mShareMessage = (TextView) findViewById(R.id.message_share);
            mShareList = (ListView) findViewById(R.id.share_list);

            // -- This view should be in every share
            final View header =  getLayoutInflater().inflate(R.layout.layout_share_title_list, null);
            // The header is added as not selectable and before setAdapter. Because of it, each
            // list position is one higher than the matching index into sharerAppList, which the
            // click handler corrects.
            mShareList.addHeaderView(header, null, false);
            // Clears the background of the toolbar's first TextView child; this relies on onCreate
            // having assigned mToolbarContainer before calling this method.
            setBackgroundTitleToolbar(Color.TRANSPARENT);

            final ApplicationSearchHelper ash = new ApplicationSearchHelper();
            // This one list instance feeds the adapter and is also indexed directly in the click
            // handler by the position-derived index.
            final List<ResolveInfo> sharerAppList = ash.getApplications();

            final ResolveInfoAdapter adapter = new ResolveInfoAdapter(this, sharerAppList);
            mShareList.setAdapter(adapter);

            mShareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                    // Tapping the first app row gives position 1, so i = 0. Tapping the header at
                    // position 0 gives -1, which the next check ignores.
                    if (!isFinishing()) {

                        // -- Position 0 is the header view.
                        int i = (position - 1);

                        if (i != -1) {
                            if (mShareList != null) {
                                if (i > mShareList.getCount()) {
                                    i = mShareList.getCount() - 1;
                                }
                            }

                            // The chosen app is identified by its package name. The text currently
                            // in mShareMessage, built in onCreate, is what every route shares.
                            final String appName = sharerAppList.get(i).activityInfo.packageName;
                            final String message = mShareMessage.getText().toString();

                            // The title text goes with the Facebook route only for drink water
                            // shares; every other type sends an empty title.
                            if ("com.facebook.katana".equals(appName)) {
                                if (mShareType == ShareType.TYPE_DRINK_WATER_SHARE) {
                                    publishOnFacebook(getApplicationContext(), message, mShareType, mShareTitle.getText().toString());
                                } else {
                                    publishOnFacebook(getApplicationContext(), message, mShareType, "");
                                }
                            } else if (appName.equals(PACKAGE_NAME_WHATSAPP)) {

                                if (GenerateImageShare.getInstance() != null) {
                                    // The returned file is kept so onActivityResult can remove it;
                                    // a later WhatsApp tap replaces the reference.
                                    mFileWhatsApp = GenerateImageShare.
                                            getInstance().publishGeneralShareByWhatsApp(ShareActivity.this, mShareType, message, mShareTitle.getText()
                                                    .toString());
                                }
                            } else {
                                try {
                                    // If no activity handles the launch intent, the
                                    // ActivityNotFoundException becomes a short toast and the
                                    // screen stays open.
                                    startActivity(ash.launchApplication((ResolveInfo) adapter.getItem(i), message));
                                } catch (final ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), R.string.WM_TOAST_APP_NOT_FOUND, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Any result triggers removal of the last WhatsApp file, whatever the request or result code,
     * if one was generated and GenerateImageShare returns an instance; the mFileWhatsApp reference
     * itself is left as it is.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // -- Delete the image generated for WhatsApp.
        if (GenerateImageShare.getInstance() != null) {
            if (mFileWhatsApp != null) {
                GenerateImageShare.getInstance().removeFile(mFileWhatsApp);
            }
        }
    }

    /**
     * To Publish on facebook
     *
     * @param context     the application context
     * @param shareType   type of share
     * @param message     message to publish
     * @param messageTitle the message title.
     */
    public void publishOnFacebook(final Context context, final String message, final ShareType shareType, String messageTitle) {
        // The intent is started from the passed context, which is the application context at both
        // call sites. Starting an activity from a non-Activity context requires
        // FLAG_ACTIVITY_NEW_TASK.
        final Intent intent = new Intent(getApplicationContext(), FacebookDisplayPostActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ACTION, ACTION_PUBLISH);
        // The ShareType is stored as a Serializable extra; when mShareType is null, the extra
        // holds null.
        intent.putExtra(EXTRA_TYPE_IMAGE_SHARE, shareType);
        intent.putExtra(EXTRA_MESSAGE_TITLE_SHARE, messageTitle);
        // The full original extras bundle is forwarded, so the target can read the raw values as
        // well as the formatted message.
        intent.putExtra(EXTRA_TYPE_CUSTOM_BUNDLE, mBundle);
        context.startActivity(intent);
    }

    /**
     * Set background title toolbar
     * @param color background color of the first TextView in the toolbar
     */
    private void setBackgroundTitleToolbar(int color) {
        // Only direct children are checked, and the loop stops at the first TextView, which is
        // treated as the title; with no TextView child, nothing changes.
        TextView title = null;
        for (int i = 0; i < mToolbarContainer.getChildCount(); i++) {
            View v = mToolbarContainer.getChildAt(i);
            if (v instanceof TextView) {
                title = (TextView)v;
                break;
            }
        }

        if (title != null) {
            title.setBackgroundColor(color);
        }
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Restores the default status bar color, undoing the drink water override made in
        // onCreate.
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        // Pairs with the registration in onCreate, so "finish_activity" broadcasts no longer reach
        // this screen once its window is detached.
        unregisterReceiver(broadcast_reciever);

        // Releases the view references after the window is detached.
        mBackgroundImage = null;
        mShareTitle = null;
        mShareMessage = null;
        mShareList = null;
    }

    /**
     * Receiver used to close activity from other activities.
     */
    BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context arg0, final Intent intent) {
            // Only the "finish_activity" action closes the screen; the IntentFilter given in
            // onCreate already limits delivery to that action.
            if (intent.getAction().equals("finish_activity")) {
                ShareActivity.this.finish();
            }
        }
    };

}
