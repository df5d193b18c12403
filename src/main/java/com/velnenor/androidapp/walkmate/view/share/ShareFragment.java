/*
 * Shows a share screen: it reads a ShareType and that type's values from the fragment arguments,
 * formats a localized message with MessageFormat, shows it over a background chosen for the type,
 * and lists the apps that can share it. The lifecycle order matters. onCreate reads the type,
 * onCreateView binds the views through initializeViews, and onActivityCreated fills those views
 * with text. A tap on an app sends the message to the Facebook post activity, to the WhatsApp
 * image helper, or to a generic launch intent. onDestroyView restores the toolbar and status bar
 * colours changed for the water share, and onBackPressed uses the same type to pick the screen to
 * return to.
 */
package com.velnenor.androidapp.walkmate.view.share;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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
import com.velnenor.androidapp.walkmate.facebook.FacebookDisplayPostActivity;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.GenerateImageShare;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterInfoFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.traininghistory.BaseTrainingHistory;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsBaseFragment;
import com.velnenor.androidapp.walkmate.view.walkhistory.BaseWalkHistoryFragment;

import java.io.File;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that represents the share screen.
 */
public class ShareFragment extends Fragment implements OnBackPressedListener {

    /**
     * Receive this action on intent to publish a Facebook post.
     */
    public static final String EXTRA_ACTION = "publish";

    /**
     * Key of the intent extra with the message to publish.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Action to publish.
     */
    public static final int ACTION_PUBLISH = 0;

    /**
     * Key to get all extra information from training to share.
     */
    private static final String EXTRA_TYPE_CUSTOM_BUNDLE = "bundle_custom";

    /**
     * Key to get type of image that will be selected to display on the
     * background share.
     */
    private static final String EXTRA_TYPE_IMAGE_SHARE = "extra_type_share";

    /**
     * Key to get the title of the share message.
     */
    private static final String EXTRA_MESSAGE_TITLE_SHARE = "extra_message_title_share";

    /**
     * Package name res for WhatsApp.
     */
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";

    /**
     * The number of steps walked today.
     */
    private int mStepsToday;

    /**
     * Image resource (background) that will show image for each type share
     * selected.
     */
    private RelativeLayout mBackgroundImage;

    /**
     * Textview for the title message.
     */
    private TextView mShareTitle;

    /**
     * Textview for the message that will be showed and published, before that the
     * message will be updated according to the type share.
     */
    private TextView mShareMessage;

    /**
     * Listview that will have all apps to share.
     */
    private ListView mShareList;

    /**
     * File of the image generated to share on WhatsApp.
     */
    private File mFileWhatsApp;

    /**
     * Selector number of training to share
     */
    private static final int TRAINING_COUNT = 1;

    /**
     * Type which represents share type.
     */
    private ShareType mShareType;

    /**
     * Type which represents type share selected.
     */
    private ShareType mSelectShareType;

    /**
     * Total distance.
     */
    private float mDistance;

    /**
     * Toolbar of the host activity, looked up once by getToolbarContainer and kept afterwards;
     * onDestroyView does not clear it.
     */
    private Toolbar mToolbarContainer;

    /**
     * Kinds of content this screen can share; the selected value arrives in the arguments under
     * the key "count_steps" for every kind, and each constant carries the int returned by
     * getValue.
     */
    public static enum ShareType {
        TYPE_COUNT_STEP_SHARE(11), TYPE_TRAINING_INDOOR_SHARE(12), TYPE_TRAINING_OUTDOOR_SHARE(13),
        TYPE_DRINK_WATER_SHARE(14), TYPE_COUNT_STEP_HISTORY_SHARE(15), TYPE_TRAINING_HISTORY_SHARE(16);

        /**
         * Stores the int given in the constant list so that getValue can return it.
         */
        ShareType(int type) {
            shareType = type;
        }

        public int getValue() {
            return shareType;
        }

        /**
         * Public and not final, so code holding a constant can overwrite its value for the whole
         * process.
         */
        public int shareType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the selected type is read here, because the views are not yet inflated; the message
        // text is built later in onActivityCreated.
        super.onCreate(savedInstanceState);

        // Without arguments, mSelectShareType stays null and the later steps skip their work.
        if(getArguments() != null) {
            mSelectShareType = (ShareType) getArguments().getSerializable("count_steps");
        }

        // A missing or wrong-typed argument leaves the type null; returning here sends no
        // analytics event.
        if (mSelectShareType == null) {
            return;
        }

        // Sends one analytics event per share kind; each branch passes the same category and
        // action and differs only in the label.
        switch (mSelectShareType) {
            case TYPE_TRAINING_HISTORY_SHARE: UIUtils.sendGoogleAnalyticsEventData("category_share",
                    "Share", "Share Training History");
                break;
            case TYPE_TRAINING_INDOOR_SHARE: UIUtils.sendGoogleAnalyticsEventData("category_share",
                    "Share", "Share Training Indoor");
                break;
            case TYPE_TRAINING_OUTDOOR_SHARE: UIUtils.sendGoogleAnalyticsEventData("category_share",
                    "Share", "Share Training Outdoor");
                break;
            case TYPE_COUNT_STEP_SHARE: UIUtils.sendGoogleAnalyticsEventData("category_share",
                    "Share", "Share Steps Today");
                break;
            case TYPE_COUNT_STEP_HISTORY_SHARE: UIUtils.sendGoogleAnalyticsEventData("category_share",
                    "Share", "Share History Steps");
                break;
            case TYPE_DRINK_WATER_SHARE: UIUtils.sendGoogleAnalyticsEventData("category_share",
                    "Share", "Share Steps History");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar subtitle is set to the same string resource for every share type.
        UIUtils.setToolbarTitle(getActivity(),R.string.WM_ACTIONBAR_SUBTITLE_SHARE_DRINK_WATER);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();

        // onActivityCreated runs after onCreateView, so the views bound in initializeViews are
        // ready here; this guard skips all work once the activity is gone or finishing.
        if(isAdded() && getActivity() != null && !getActivity().isFinishing()){
            if (mSelectShareType != null) {

                // Every branch below does the same things: it copies the selected type into
                // mShareType (read later by the click handler), sets the background image, and
                // writes the formatted message. A missing argument key yields the Bundle default
                // (0, 0f or null).
                Resources resources = getResources();
                switch (mSelectShareType) {

                    case TYPE_TRAINING_HISTORY_SHARE:
                        mShareType = ShareType.TYPE_TRAINING_HISTORY_SHARE;

                        mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_outdoor);

                        // Total time, total distance, number of trainings and a reference
                        // timestamp, all passed by the training history screen.
                        float timeTrainingHistory = getArguments().getFloat(
                                "time_training_history");

                        final float distanceTrainingHistory = getArguments().getFloat(
                                "distance_training_history");

                        int trainingCount = getArguments().getInt(
                                "args_training_count");

                        long dateInMillis = getArguments().getLong(
                                "date_in_millis");

                        // The timestamp becomes a month name in the default locale's long form,
                        // such as "March", plus the year as digits, used as placeholders {1} and
                        // {2}.
                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.setTime(new Date(dateInMillis));

                        String month = calendar.getDisplayName(
                                Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                        String year = String.valueOf(calendar.get(Calendar.YEAR));

                        String distanceStrTrainingHistory =
                                CalculateData.getFormattedDistance(distanceTrainingHistory, false, false);

                        // The time is divided by 1000 before formatting; for example, 5,400,000
                        // becomes 5,400, which the two DateTimeUtils helpers split into the hours
                        // and minutes text.
                        String sHoursTimeTrainingHistory =
                                DateTimeUtils.getHoursTimeStampShare(timeTrainingHistory / 1000f);
                        String sMinuteTimeTrainingHistory =
                                DateTimeUtils.getMinuteTimeStampShare(timeTrainingHistory / 1000f);

                        // Exactly one training (TRAINING_COUNT) selects the singular text; any
                        // other count, zero included, selects the plural text.
                        int rResource = trainingCount == TRAINING_COUNT ?
                                R.string.WM_MSG_TRAINING_HISTORY_SHARE_SINGULAR :
                                R.string.WM_MSG_TRAINING_HISTORY_SHARE_00;

                        // Arguments fill {0} to {5} in order: count, month, year, distance, hours,
                        // minutes. MessageFormat formats the int count with the locale's grouping,
                        // so 1500 may show as "1,500".
                        String messageTrainingHistory = MessageFormat.format(
                                resources.getString(rResource),
                                trainingCount, month, year, distanceStrTrainingHistory,
                                sHoursTimeTrainingHistory, sMinuteTimeTrainingHistory);
                        mShareMessage.setText(messageTrainingHistory);
                        break;

                    case TYPE_TRAINING_INDOOR_SHARE:
                        mShareType = ShareType.TYPE_TRAINING_INDOOR_SHARE;
                        mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_indoor);

                        // The indoor and outdoor branches read the same "time_training" and
                        // "distance" keys and build the same message; they differ only in the
                        // background image and the stored type.
                        float time = getArguments().getFloat("time_training");

                        float distance = getArguments().getFloat("distance");

                        String sHoursTime = DateTimeUtils.getHoursTimeStampShare(time / 1000f);
                        String sMinuteTime = DateTimeUtils.getMinuteTimeStampShare(time / 1000f);
                        String distanceStr = CalculateData.getFormattedDistance(distance, false, false);
                        // Calories are derived from the distance alone through CalculateData, not
                        // passed in.
                        String caloriesStr = CalculateData.getCaloriesBurnedString(distance,
                                Locale.getDefault(), false, false);

                        // A ThemeUtils device check picks one of two message resources; both
                        // receive distance, hours, minutes and calories as {0} to {3}.
                        int rResources = ThemeUtils.isXperiaDevice() ? R.string.WM_MSG_TRAINING_SHARE :
                                R.string.WM_MSG_TRAINING_SHARE_NON_XPERIA;

                        String messageTraining = MessageFormat.format(resources.getString(rResources),
                                distanceStr, sHoursTime, sMinuteTime, caloriesStr);
                        mShareMessage.setText(messageTraining);
                        break;

                    case TYPE_TRAINING_OUTDOOR_SHARE:
                        mShareType = ShareType.TYPE_TRAINING_OUTDOOR_SHARE;
                        mBackgroundImage.setBackgroundResource(R.drawable.img_share_trainings_outdoor);

                        float timeOutdoor = getArguments().getFloat("time_training");

                        float distanceOutdoor = getArguments().getFloat("distance");

                        String sHoursTimeOutdoor = DateTimeUtils.getHoursTimeStampShare(timeOutdoor / 1000f);
                        String sMinuteTimeOutdoor = DateTimeUtils.getMinuteTimeStampShare(timeOutdoor / 1000f);
                        String distanceStrOutdoor = CalculateData.getFormattedDistance(distanceOutdoor, false, false);
                        String caloriesStrOutdoor = CalculateData.getCaloriesBurnedString(distanceOutdoor,
                                Locale.getDefault(), false, false);

                        int rResourcesOutdoor = ThemeUtils.isXperiaDevice() ? R.string.WM_MSG_TRAINING_SHARE :
                                R.string.WM_MSG_TRAINING_SHARE_NON_XPERIA;

                        String messageOutdoor = MessageFormat.format(resources.getString(rResourcesOutdoor),
                                distanceStrOutdoor, sHoursTimeOutdoor, sMinuteTimeOutdoor,
                                caloriesStrOutdoor);
                        mShareMessage.setText(messageOutdoor);
                        break;

                    case TYPE_COUNT_STEP_SHARE:
                        mShareType = ShareType.TYPE_COUNT_STEP_SHARE;

                        mBackgroundImage.setBackgroundResource(R.drawable.img_share_step_counter);

                        // Steps and distance are kept in fields; the CO2 text is derived from the
                        // step count, while distance and calories come from the distance.
                        mStepsToday = getArguments().getInt("steps");

                        mDistance = getArguments().getFloat("distance");

                        String co2 = CalculateData.getCO2(mStepsToday, false);

                        String distance1 = CalculateData.getFormattedDistance(mDistance, false, false);

                        String caloriesBurnedStr = CalculateData.getCaloriesBurnedString(mDistance,
                                Locale.getDefault(), false, false);

                        // Same device check as the training branches; the text gets distance {0},
                        // CO2 {1} and calories {2}.
                        int rResources1 = ThemeUtils.isXperiaDevice() ? R.string.WM_MSG_STANDARD_SHARE :
                                R.string.WM_MSG_STANDARD_SHARE_NON_XPERIA;

                         String message = MessageFormat.format(resources.getString(rResources1),
                                 distance1, co2, caloriesBurnedStr);
                        mShareMessage.setText(message);
                        break;

                    case TYPE_COUNT_STEP_HISTORY_SHARE:
                        mShareType = ShareType.TYPE_COUNT_STEP_HISTORY_SHARE;

                        mBackgroundImage.setBackgroundResource(R.drawable.img_share_step_counter);

                        // For walk history, only the distance is formatted here; calories and CO2
                        // arrive as ready-made strings and are inserted as given.
                        float distanceWalk = getArguments().getFloat(
                                "args_distance_walk");

                        String strDistanceWalk = CalculateData
                                .getFormattedDistance(distanceWalk, false, false);

                        String caloriesBurned = getArguments().getString(
                                "args_calories_walk");

                        String cO2 = getArguments().getString(
                                "args_co2_walk");

                        long dateInMillisWalk = getArguments().getLong(
                                "args_date_in_millis_walk");

                        Calendar calendarWalk = GregorianCalendar.getInstance();
                        calendarWalk.setTime(new Date(dateInMillisWalk));

                        String monthWalk = calendarWalk.getDisplayName(
                                Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                        String yearWalk = String.valueOf(calendarWalk.get(Calendar.YEAR));

                        // Placeholders: distance {0}, month {1}, year {2}, CO2 {3}, calories {4}.
                        String messageWalk = MessageFormat.format(resources
                                .getString(R.string.WM_MSG_WALK_HISTORY_SHARE), strDistanceWalk,
                                monthWalk, yearWalk, cO2, caloriesBurned);

                        mShareMessage.setText(messageWalk);
                        break;

                    case TYPE_DRINK_WATER_SHARE:
                        mShareType = ShareType.TYPE_DRINK_WATER_SHARE;

                        // Only the water share shows the title view and recolours the status bar
                        // and toolbar; onDestroyView puts the default colours back.
                        mBackgroundImage.setBackgroundResource(R.drawable.img_share_drink_water);
                        mShareTitle.setText(resources.getString(R.string.WM_SHARE_VIVO_WATER));
                        mShareTitle.setVisibility(View.VISIBLE);

                        ThemeUtils.changeStatusBarColor(R.color.drink_water_statusbar_share,
                                getActivity());
                        getToolbarContainer().setBackgroundColor(
                                getResources().getColor(R.color.orange_vivo));

                        // The amount is stored as an int and widened to float for
                        // CalculateData.getFormattedWaterDrank.
                        float qtdWater = getArguments().getInt(
                                "drink_water");

                        String qtdWaterUnit = CalculateData.getFormattedWaterDrank(qtdWater, false);

                        String messageWater = MessageFormat.format(resources
                                .getString(R.string.WM_MSG_DRINK_WATER_SHARE), qtdWaterUnit);

                        mShareMessage.setText(messageWater);
                        break;
                }
            }
        }
    }

    /**
     * Binds the views, adds a header row, fills the list with the apps found by
     * ApplicationSearchHelper, and installs the click handler. The title stays hidden unless the
     * water branch shows it later.
     */
    private void initializeViews(View container) {
        if(isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            mBackgroundImage = (RelativeLayout) container.findViewById(R.id.container_information);
            mShareTitle = (TextView) container.findViewById(R.id.title_share);
            mShareTitle.setVisibility(View.GONE);
            mShareMessage = (TextView) container.findViewById(R.id.message_share);

            mShareList = (ListView) container.findViewById(R.id.share_list);
            final View header =
                    getActivity().getLayoutInflater().inflate(R.layout.layout_share_title_list, null);
            // The header takes list position 0, so every app row sits one position after its index
            // in sharerAppList.
            mShareList.addHeaderView(header, null, false);
            // Colour 0 is fully transparent in Android's ARGB ints, so the toolbar title's
            // background is cleared.
            setBackgroundTitleToolbar(0);

            final ApplicationSearchHelper applicationSearchHelper =
                    new ApplicationSearchHelper();

            // The same list backs the adapter and the click handler, so an index into one is valid
            // in the other.
            final List<ResolveInfo> sharerAppList = applicationSearchHelper.getApplications();

            final ResolveInfoAdapter adapter = new ResolveInfoAdapter(getActivity(), sharerAppList);

            mShareList.setAdapter(adapter);

            mShareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        // A click on the header gives pos -1 and is ignored.
                        int pos = position - 1;//Subtract one because the list has a header.
                        if (pos != -1) {
                            if (mShareList != null && pos > mShareList.getCount()) {
                                pos = mShareList.getCount() - 1;
                            }
                            // The package name of the tapped app decides the route; the message is
                            // read from the view at click time, so it is the text set in
                            // onActivityCreated.
                            final String appName = sharerAppList.get(pos).activityInfo.packageName;
                            final String message = mShareMessage.getText().toString();

                            // Facebook gets the title text only for the water share; other types
                            // send an empty title.
                            if ("com.facebook.katana".equals(appName)) {
                                if (mShareType == ShareType.TYPE_DRINK_WATER_SHARE) {
                                    publishOnFacebook(getActivity(), message, mShareType, mShareTitle.getText().toString());
                                } else {
                                    publishOnFacebook(getActivity(), message, mShareType, "");
                                }
                            } else if (appName.equals(PACKAGE_NAME_WHATSAPP)) {
                                if (GenerateImageShare.getInstance() != null) {
                                    // The returned file is kept so onActivityResult can delete it
                                    // once control returns to this fragment.
                                    mFileWhatsApp = GenerateImageShare.getInstance()
                                            .publishGeneralShareByWhatsApp(
                                                    ShareFragment.this,
                                                    getActivity(), mShareType, message, mShareTitle.getText().toString());
                                }
                            } else {
                                // Any other app is started with the intent built by
                                // ApplicationSearchHelper; when no activity can handle it, a short
                                // toast is shown instead of a crash.
                                try {
                                    getActivity().startActivity(
                                            applicationSearchHelper.launchApplication(
                                                    (ResolveInfo) adapter.getItem(pos), message));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), R.string.WM_TOAST_APP_NOT_FOUND,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }

            });

        }
    }

    /**
     * Deletes the last WhatsApp image file whatever request code or result arrives; without a
     * stored file or a helper instance it does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (GenerateImageShare.getInstance() != null && mFileWhatsApp != null) {
            GenerateImageShare.getInstance().removeFile(mFileWhatsApp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is not attached to the parent here; initializeViews binds its children and
        // fills the app list before the view is returned.
        final View view = inflater.inflate(R.layout.layout_share_general, container, false);
        initializeViews(view);
        return view;
    }

    /**
     * Opens the Facebook post activity with the message, the publish action, the share type and
     * the title. The full argument bundle is also attached, so the target receives every value
     * this fragment was given. The activity starts in a new task.
     */
    public void publishOnFacebook(Context context, String message, ShareType shareType, String messageTitle) {
        final Intent intent = new Intent(getActivity(), FacebookDisplayPostActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ACTION, ACTION_PUBLISH);
        intent.putExtra(EXTRA_TYPE_IMAGE_SHARE, shareType);
        intent.putExtra(EXTRA_MESSAGE_TITLE_SHARE, messageTitle);
        intent.putExtra(EXTRA_TYPE_CUSTOM_BUNDLE, getArguments());
        context.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a MainActivity; any other host fails this cast.
        final MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.toolbarIconToArrow();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the water share's status bar and toolbar colours for every type, since the next
        // screen expects the defaults.
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color,
                getActivity());
        getToolbarContainer().setBackgroundColor(
                getResources().getColor(R.color.color_toolbar));
        MainActivity activity = (MainActivity) getActivity();
        activity.setIconDrawerNormal();

        // The view references are dropped so they are not kept past the view's life; a new view
        // rebinds them in initializeViews.
        mBackgroundImage = null;
        mShareTitle = null;
        mShareMessage = null;
        mShareList = null;
    }

    /**
     * Returns a fresh instance of the screen that matches the selected type, for example
     * ClassicFragment for today's steps; both training types lead to TrainingDetailsBaseFragment.
     */
    @Override
    public android.app.Fragment onBackPressed() {
        Fragment fragment = null;
        switch (mSelectShareType) {
            case TYPE_TRAINING_HISTORY_SHARE: fragment = new BaseTrainingHistory(); break;
            case TYPE_TRAINING_INDOOR_SHARE: fragment = new TrainingDetailsBaseFragment(); break;
            case TYPE_TRAINING_OUTDOOR_SHARE: fragment = new TrainingDetailsBaseFragment(); break;
            case TYPE_COUNT_STEP_SHARE: fragment = new ClassicFragment(); break;
            case TYPE_COUNT_STEP_HISTORY_SHARE: fragment = new BaseWalkHistoryFragment(); break;
            case TYPE_DRINK_WATER_SHARE: fragment = new DrinkWaterInfoFragment(); break;
            default:break;
        }
        return fragment;
    }

    /**
     * Lazily finds the activity's toolbar by id on first use; later calls return the cached view
     * even if the activity's layout changes.
     */
    private Toolbar getToolbarContainer() {
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }

        return mToolbarContainer;
    }

    /**
     * Uses the first TextView child of the toolbar as its title; if the toolbar has no TextView
     * child, nothing is changed.
     */
    private void setBackgroundTitleToolbar(int color) {
        //Get the child because the title of the toolbar is a TextView.
        TextView textView = null;
        for (int i = 0; i < getToolbarContainer().getChildCount(); i++) {
            final View view = getToolbarContainer().getChildAt(i);
            if (view instanceof TextView) {
                textView = (TextView) view;
                break;
            }
        }

        if (textView != null) {
            textView.setBackgroundColor(color);
        }
    }

    @Override
    public void onDetach() {
        // Runs before the superclass detach step.
        UIUtils.removeFragmentChild(ShareFragment.this);
        super.onDetach();
    }
}
