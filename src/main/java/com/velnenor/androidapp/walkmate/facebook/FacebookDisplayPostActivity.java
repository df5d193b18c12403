/*
 * Shows a preview of a social share post and hands it on to the publishing screen. onCreate
 * inflates the layout, wires the views and toolbar, then reads a share type and a nested Bundle
 * from the intent extras. shareGeneral picks a background image and fills the message template
 * from that bundle, using different keys for each share type. Views must be found before
 * shareGeneral runs, because it writes into them. The share button forwards the shown message,
 * title and type to FacebookShareActivity and closes this screen.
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
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FacebookDisplayPostActivity extends AppCompatActivity {

    /**
     * Keys of the extras put on the outgoing intent. The image-share key is also used to read the
     * incoming share type.
     */
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_ACTION = "publish";
    private static final String EXTRA_MESSAGE_TITLE_SHARE = "extra_message_title_share";
    private static final String EXTRA_TYPE_CUSTOM_BUNDLE = "bundle_custom";
    private static final String EXTRA_TYPE_IMAGE_SHARE = "extra_type_share";
    /**
     * Action code sent with the publish request.
     */
    public static final int ACTION_PUBLISH = 0;

    //NUMBER OF WALKING FOR TODAY
    private int mStepsToday;

    //NUMBER OF TRAINING FOR MONTH
    private static final int TRAINING_COUNT = 1;

    //NUMBER OF DISTANCE TO SHARE
    private float mDistance;

    /**
     * Share type taken from the intent. It is sent back out unchanged when the user shares.
     */
    private ShareFragment.ShareType mShareType;
    //VIEWS
    private RelativeLayout mBackgroundImage;
    /**
     * Set during toolbar setup, and also looked up lazily by getToolbarContainer.
     */
    private Toolbar mToolbarContainer;
    private TextView mShareMessage, mShareTitle;
    //BUNDLE
    private Bundle mBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_facebook_show_post);

        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        //INITIALIZE VIEWS
        initializeViews();

        //SET UP ACTIONBAR
        setUpActionBar();

        UIUtils.setToolbarTitleFacebook(this, R.string.WM_ACTIONBAR_SUBTITLE_SHARE_FACEBOOK);

        Bundle extras = getIntent().getExtras();

        // Without extras both the bundle and the type stay null, so shareGeneral returns early and
        // no message is filled.
        if (extras != null) {

            // Every case in shareGeneral reads from this bundle, so a share type must arrive
            // together with it.
            mBundle = extras.getParcelable(EXTRA_TYPE_CUSTOM_BUNDLE);
            mShareType = (ShareFragment.ShareType) extras.getSerializable(EXTRA_TYPE_IMAGE_SHARE);
        }

        shareGeneral(mShareType);
    }

    private void initializeViews() {
        // Skips the view lookups when the activity is already closing.
        if (isFinishing()) return;
        mBackgroundImage = (RelativeLayout) findViewById(R.id.content_post_image);
        mShareTitle = (TextView) findViewById(R.id.facebook_title_share);
        // The title is hidden by default and shown only for the drink-water share.
        mShareTitle.setVisibility(View.GONE);
        mShareMessage = (TextView) findViewById(R.id.facebook_message_share);

        TextView shareMessage = (TextView) findViewById(R.id.share_message);
        shareMessage.setText("https://play.google.com/store/apps/details?id=com.velnenor.androidapp.walkmate");

        Button mButtonShareContent = (Button) findViewById(R.id.button_share);
        mButtonShareContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Forwards whatever the message and title views hold at click time. The title text
                // is sent even while the title is hidden.
                Intent it = new Intent(FacebookDisplayPostActivity.this, FacebookShareActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra(EXTRA_MESSAGE, mShareMessage.getText().toString());
                it.putExtra(EXTRA_ACTION, ACTION_PUBLISH);
                it.putExtra(EXTRA_TYPE_IMAGE_SHARE, mShareType);
                it.putExtra(EXTRA_MESSAGE_TITLE_SHARE, mShareTitle.getText().toString());
                startActivity(it);
                // Finishing after the start keeps this preview off the back stack.
                finish();

            }
        });

        Button mButtonCancel = (Button) findViewById(R.id.button_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
    }

    private void setUpActionBar() {
        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_facebook_post);
        setSupportActionBar(mToolbarContainer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.WM_ACTIONBAR_SUBTITLE_SHARE_FACEBOOK);
        mToolbarContainer.bringToFront();
        mToolbarContainer.setNavigationIcon(R.drawable.ic_back);
        mToolbarContainer.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    //SET IMAGE TO EACH CASE SHARE
    private void shareGeneral(ShareFragment.ShareType mSelectShareType) {
        // A null type leaves the views as inflated.
        if (isFinishing() || mSelectShareType == null) return;

        switch (mSelectShareType) {

            case TYPE_COUNT_STEP_SHARE:
                mShareType = ShareFragment.ShareType.TYPE_COUNT_STEP_SHARE;
                //set image to background
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_step_counter);
                mStepsToday = mBundle.getInt("steps");
                mDistance = mBundle.getFloat("distance");
                // CO2 is derived from the step count, while distance and calories are both derived
                // from the distance.
                String co2 = CalculateData.getCO2(mStepsToday, false);
                String distanceStr = CalculateData.getFormattedDistance(mDistance, false, false);
                String caloriesStr = CalculateData.getCaloriesBurnedString(mDistance, Locale.getDefault(), false, false);
                int i = ThemeUtils.isXperiaDevice() ?  R.string.WM_MSG_STANDARD_SHARE : R.string.WM_MSG_STANDARD_SHARE_NON_XPERIA;
                // Template arguments are {0} distance, {1} CO2 and {2} calories. The device check
                // picks between two versions of the template.
                String message = MessageFormat.format(getResources().getString(i),distanceStr, co2, caloriesStr);
                mShareMessage.setText(message);

                break;

            case TYPE_TRAINING_INDOOR_SHARE:

                mShareType = ShareFragment.ShareType.TYPE_TRAINING_INDOOR_SHARE;
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_indoor);

                float time = mBundle.getFloat("time_training");
                float distance = mBundle.getFloat("distance");

                // The stored training time is divided by 1000 before formatting, so 90000 becomes
                // 90.0. Hours and minutes are formatted separately from that same value.
                String sHoursTime = DateTimeUtils.getHoursTimeStampShare(time / 1000f);
                String sMinuteTime = DateTimeUtils.getMinuteTimeStampShare(time / 1000f);

                String distanceStrTraining = CalculateData.getFormattedDistance(distance, false, false);
                String caloriesStrTraining = CalculateData.getCaloriesBurnedString(distance, Locale.getDefault(), false, false);
                i = ThemeUtils.isXperiaDevice() ?  R.string.WM_MSG_TRAINING_SHARE : R.string.WM_MSG_TRAINING_SHARE_NON_XPERIA;
                // Template arguments are {0} distance, {1} hours, {2} minutes and {3} calories.
                String messageTraining = MessageFormat.format(getResources().getString(i), distanceStrTraining, sHoursTime, sMinuteTime,caloriesStrTraining);
                mShareMessage.setText(messageTraining);

                break;

            case TYPE_TRAINING_OUTDOOR_SHARE:

                mShareType = ShareFragment.ShareType.TYPE_TRAINING_OUTDOOR_SHARE;
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_outdoor);

                // Same keys and template as the indoor case; only the background image differs.
                float timeOutdoor = mBundle.getFloat("time_training");
                float distanceOutdoor = mBundle.getFloat("distance");

                String sHoursTimeOutdoor = DateTimeUtils.getHoursTimeStampShare(timeOutdoor / 1000f);
                String sMinuteTimeOutdoor = DateTimeUtils.getMinuteTimeStampShare(timeOutdoor / 1000f);

                String distanceStrOutdoor = CalculateData.getFormattedDistance(distanceOutdoor, false, false);
                String caloriesStrOutdoor = CalculateData.getCaloriesBurnedString(distanceOutdoor, Locale.getDefault(), false, false);

                i = ThemeUtils.isXperiaDevice() ?  R.string.WM_MSG_TRAINING_SHARE : R.string.WM_MSG_TRAINING_SHARE_NON_XPERIA;
                String messageOutdoor = MessageFormat.format(getResources().getString(i), distanceStrOutdoor, sHoursTimeOutdoor, sMinuteTimeOutdoor, caloriesStrOutdoor);
                mShareMessage.setText(messageOutdoor);

                break;

            case TYPE_COUNT_STEP_HISTORY_SHARE:
                mShareType = ShareFragment.ShareType.TYPE_COUNT_STEP_HISTORY_SHARE;
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_step_counter);

                float distanceWalk = mBundle.getFloat("args_distance_walk");
                String strDistanceWalk = CalculateData.getFormattedDistance(distanceWalk, false, false);
                // Calories and CO2 arrive already formatted as strings, unlike the other cases,
                // which compute them here.
                String caloriesBurned = mBundle.getString("args_calories_walk");
                String cO2 = mBundle.getString("args_co2_walk");
                long dateInMillisWalk = mBundle.getLong("args_date_in_millis_walk");
                Calendar calendarWalk = GregorianCalendar.getInstance();
                calendarWalk.setTime(new Date(dateInMillisWalk));
                // The month name uses the default locale's long form, and the year is written as
                // plain digits.
                String monthNameWalk = calendarWalk.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                String yearWalk = String.valueOf(calendarWalk.get(Calendar.YEAR));
                // Template arguments are {0} distance, {1} month, {2} year, {3} CO2 and {4}
                // calories.
                String messageWalk = MessageFormat.format(getResources().getString(R.string.WM_MSG_WALK_HISTORY_SHARE), strDistanceWalk, monthNameWalk, yearWalk, cO2, caloriesBurned);
                mShareMessage.setText(messageWalk);

                break;


            case TYPE_TRAINING_HISTORY_SHARE:

                mShareType = ShareFragment.ShareType.TYPE_TRAINING_HISTORY_SHARE;
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_outdoor);

                // This case uses its own bundle keys, which differ from the single-training keys
                // above.
                float timeTrainingHistory = mBundle.getFloat("time_training_history");
                float distanceTrainingHistory = mBundle.getFloat("distance_training_history");
                int trainingCount = mBundle.getInt("args_training_count");
                long dateInMillis = mBundle.getLong("date_in_millis");
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(new Date(dateInMillis));
                String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                String year = String.valueOf(calendar.get(Calendar.YEAR));

                String distanceStrTrainingHistory = CalculateData.getFormattedDistance(distanceTrainingHistory, false, false);
                String hour = DateTimeUtils.getHoursTimeStampShare(timeTrainingHistory / 1000f);
                String minute = DateTimeUtils.getMinuteTimeStampShare(timeTrainingHistory / 1000f);

                // The singular template is used only when the count is exactly 1; zero and larger
                // counts both use the other one.
                i = trainingCount == 1 ? R.string.WM_MSG_TRAINING_HISTORY_SHARE_SINGULAR : R.string.WM_MSG_TRAINING_HISTORY_SHARE_00;
                String messageTrainingHistory = MessageFormat.format(getResources().getString(i), trainingCount, monthName, year, distanceStrTrainingHistory, hour, minute);
                mShareMessage.setText(messageTrainingHistory);

                break;

            case TYPE_DRINK_WATER_SHARE:
                mShareType = ShareFragment.ShareType.TYPE_DRINK_WATER_SHARE;
                // This is the only case that changes the title, the status bar and the toolbar
                // colors. They stay changed for the rest of this screen.
                mBackgroundImage.setBackgroundResource(R.drawable.img_share_drink_water);
                // Display share title
                mShareTitle.setText(getResources().getString(R.string.WM_SHARE_VIVO_WATER));
                mShareTitle.setVisibility(View.VISIBLE);

                //Change color from statusBar
                ThemeUtils.changeStatusBarColor(R.color.drink_water_statusbar_share, this);
                //Change color from ToolBar
                getToolbarContainer().setBackgroundColor(getResources().getColor(R.color.orange_vivo));
                //Message
                float qtdWater = mBundle.getInt("drink_water");
                // The stored water amount is an int, widened to float for formatting.
                String qtdWaterUnit = CalculateData.getFormattedWaterDrank(qtdWater, false);
                String messageWater = MessageFormat.format(getResources().getString(R.string.WM_MSG_DRINK_WATER_SHARE), qtdWaterUnit);
                mShareMessage.setText(messageWater);

                break;
        }

   }

    private Toolbar getToolbarContainer() {
        // Looks the toolbar up again if it has not been assigned yet; otherwise it returns the
        // toolbar from setUpActionBar.
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_facebook_post);
        }
        return mToolbarContainer;
    }
}
