/*
 * Shows a saved training next to the shadow training it is compared with, as two matching columns
 * of metric tiles. onCreate takes both trainings from the arguments and records the user
 * training's id as last used. With no arguments, it reloads only the user training, by that stored
 * id. onCreateView binds the views, then onActivityCreated starts a background task that resolves
 * the user training, stores it in mTraining and calls updateUI. updateUI fills each column from
 * its training, or with zero values when that training is null, while the geo tag cards and the
 * laps button open other screens through MainActivity.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapsInitializer;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.FontFactory;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.traininghistory.EditGeoTagFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GhostHistorySummaryFragment extends Fragment {

  private static final int WITHOUT_ELEMENTS = 0;

  private TextView mUserTitle;

  private TextView mUserTrainingDate;

  private BigDataTile mShadowDistanceTile;

  private BigDataTile mShadowTimeTile;

  private BigDataTile mShadowBurnCalTile;

  private BigDataTile mShadowSpeedTile;

  private BigDataTile mShadowTimePausedTile;

  private BigDataTile mShadowCO2Tile;

  private BigDataTile mShadowAvgHRTile;

  private BigDataTile mShadowMaxHRTile;

  private BigDataTile mUserDistanceTile;

  private BigDataTile mUserTimeTile;

  private BigDataTile mUserBurnCalTile;

  private BigDataTile mUserSpeedTile;

  private BigDataTile mUserTimePausedTile;

  private BigDataTile mUserCO2Tile;

  private BigDataTile mUserAvgHRTile;

  private BigDataTile mUserMaxHRTile;

  private Button mBtnLaps;

  /**
   * Starts at the current time; onCreate overwrites only its year and month from the arguments, so
   * day and time stay as they were.
   */
  private Calendar mCalendar = GregorianCalendar.getInstance();

  /**
   * User training; set in onCreate, replaced with the loaded result in onPostExecute, passed on to
   * the laps and geo tag screens, and cleared in onDetach.
   */
  private Training mTraining;

  /**
   * Shadow training; it comes only from the training_ghost argument, so it stays null when the
   * fragment is created without arguments, and its column then shows zeros.
   */
  private Training mShadowTraining;

  private Typeface vivotwTypeface;

  /**
   * Kept so onDetach can cancel a load that is still in flight.
   */
  private AsyncTask<Training, Void, Void> mLoadLastUsedDataTask;

  private TextView mHeaderTitle;

  private TextView mFooterTextInvitationPart1;

  private TextView mFooterTextInvitationPart2;

  private TextView mLinkTextHeader;

  private TextView mLinkTextFooter;

  private RelativeLayout mAdvertiseDown;

  private RelativeLayout mAdvertiseTop;

  private TextView mGeoTagTo;

  private TextView mGeoTagFrom;

  private CardView mGeoTagFromCard;

  private CardView mGeoTagToCard;

  /**
   * Hidden while the load task runs and shown again once updateUI has filled the tiles.
   */
  private RelativeLayout mLayoutHistory;

  private TextView mShadowTitle;

  private TextView mShadowTrainingDate;


  /**
   * Handles clicks on the advertisement banners: the top one opens
   * a web page, the bottom one starts a call.
   */
  private View.OnClickListener redirectToWebSite = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Uri uri = null;

      // Views are matched by identity against the two banner fields, so a click on any other view
      // does nothing.
      if (v == mAdvertiseTop) {
        uri = Uri.parse("http://partner.example/apwmf");
      } else if (v == mAdvertiseDown) {
        UIUtils.sendGoogleAnalyticsEventData("Partner Services", "Call", "Partner Nutrition");
        NetworkUtils.makeCall("*5550");
      }

      // Only the top banner sets uri, so only it logs the access event and starts an ACTION_VIEW
      // intent.
      if (uri != null) {
        UIUtils.sendGoogleAnalyticsEventData("Partner Services", "Access", "Partner Pharmacy");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }

    }
  };

  /**
   * Shared by both geo tag cards: the from card edits the start tag and the to card the end tag;
   * any other id leaves the flag false and so edits the end tag.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      boolean isStartGeoTag = false;
      switch (v.getId()) {
      case R.id.from_card:
        isStartGeoTag = true;
        break;
      case R.id.to_card:
        isStartGeoTag = false;
        break;
      }

      openEditGeoTag(isStartGeoTag);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((MainActivity) this.getActivity()).setDrawerUnlockMoode();
    ((MainActivity) this.getActivity()).setDrawerUnlockModeChangeIcon();
    vivotwTypeface = FontFactory.getInstance().getVivoTypewritterFont(getActivity());

    setHasOptionsMenu(true);
    // These preferences hold the last-used training id that both onCreate and the load task fall
    // back on.
    SharedPreferencesHelper prefs = ApplicationData.getPreferences();

    // With arguments, both trainings plus the year and month come from the bundle; without them,
    // only the user training is reloaded by the id stored as last used, and the shadow stays null.
    Bundle args = getArguments();
    if (args != null) {
      mTraining = args.getParcelable("training");
      mShadowTraining = args.getParcelable("training_ghost");
      mCalendar.set(GregorianCalendar.YEAR, args.getInt("year"));
      mCalendar.set(GregorianCalendar.MONTH, args.getInt("month"));

      // Storing the id lets the no-argument path here and the fallback in doInBackground find this
      // same training later.
      prefs.setLastUsedTrainingId(mTraining.getTrainingId());
    } else {
      mTraining = TrainingData.getTrainingById(ApplicationData.getPreferences().getLastUsedTrainingId(), true);
    }

    // Initializes the Maps library with the activity as context before any map objects are used.
    MapsInitializer.initialize(this.getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // With a null parent, the root view's layout_ attributes are not applied, and the view comes
    // back unattached, as onCreateView expects.
    View rootView = inflater.inflate(R.layout.layout_ghost_history_training_details, null);
    initViews(rootView);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs after onCreateView, so mLayoutHistory, which onPreExecute hides, already exists.
    loadLastUsedData(mTraining);

  }

  /**
   * Looks up every tile and label, giving each metric the same colour on the user and shadow sides
   * so the two columns pair up by colour. The laps button, geo tag cards and banners are wired
   * here, so mTraining and mShadowTraining must already be set by onCreate.
   */
  private void initViews(View rootView) {
    mLayoutHistory = (RelativeLayout) rootView.findViewById(R.id.layout_history_details);
    mShadowDistanceTile = (BigDataTile) rootView.findViewById(R.id.shadow_distance_tile);
    mShadowDistanceTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_distance));
    mShadowTimeTile = (BigDataTile) rootView.findViewById(R.id.shadow_time_tile);
    mShadowTimeTile.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_circle_time));
    mShadowBurnCalTile = (BigDataTile) rootView.findViewById(R.id.shadow_burnedcal_tile);
    mShadowBurnCalTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_calories));
    mShadowSpeedTile = (BigDataTile) rootView.findViewById(R.id.shadow_speed_tile);
    mShadowSpeedTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_speed));
    mShadowTimePausedTile = (BigDataTile) rootView.findViewById(R.id.shadow_paused_time_tile);
    mShadowTimePausedTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_paused_time));
    mShadowCO2Tile = (BigDataTile) rootView.findViewById(R.id.shadow_co2_tile);
    mShadowCO2Tile.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_circle_co2));
    mShadowAvgHRTile = (BigDataTile) rootView.findViewById(R.id.shadow_avg_heartbeat_tile);
    mShadowAvgHRTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_average_hr));
    mShadowMaxHRTile = (BigDataTile) rootView.findViewById(R.id.shadow_max_heartbeat_tile);
    mShadowMaxHRTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_max_heartbeat));
    mUserDistanceTile = (BigDataTile) rootView.findViewById(R.id.user_distance_tile);
    mUserDistanceTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_distance));
    mUserTimeTile = (BigDataTile) rootView.findViewById(R.id.user_time_tile);
    mUserTimeTile.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_circle_time));
    mUserBurnCalTile = (BigDataTile) rootView.findViewById(R.id.user_burnedcal_tile);
    mUserBurnCalTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_calories));
    mUserSpeedTile = (BigDataTile) rootView.findViewById(R.id.user_speed_tile);
    mUserSpeedTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_speed));
    mUserTimePausedTile = (BigDataTile) rootView.findViewById(R.id.user_paused_time_tile);
    mUserTimePausedTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_paused_time));
    mUserCO2Tile = (BigDataTile) rootView.findViewById(R.id.user_co2_tile);
    mUserCO2Tile.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.color_circle_co2));
    mUserAvgHRTile = (BigDataTile) rootView.findViewById(R.id.user_avg_heartbeat_tile);
    mUserAvgHRTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_average_hr));
    mUserMaxHRTile = (BigDataTile) rootView.findViewById(R.id.user_max_heartbeat_tile);
    mUserMaxHRTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
        .getColor(R.color.color_circle_max_heartbeat));
    mUserTitle = (TextView) rootView.findViewById(R.id.userTrainingTitle);
    mUserTrainingDate = (TextView) rootView.findViewById(R.id.userTrainingDate);
    mShadowTitle = (TextView) rootView.findViewById(R.id.shadowTrainingTitle);
    mShadowTrainingDate = (TextView) rootView.findViewById(R.id.shadowTrainingDate);

    mAdvertiseDown = (RelativeLayout) rootView.findViewById(R.id.advertiseDown);

    mAdvertiseTop = (RelativeLayout) rootView.findViewById(R.id.advertiseTop);

    mBtnLaps = (Button) rootView.findViewById(R.id.btnCheckLaps);

    // The laps comparison is offered only when both trainings exist and both have at
    // least one section.
    if (mTraining != null && mShadowTraining != null
        && !mTraining.getTrainingSections().isEmpty() && !mShadowTraining.getTrainingSections().isEmpty()) {
      mBtnLaps.setVisibility(View.VISIBLE);
    } else {
      mBtnLaps.setVisibility(View.GONE);
    }

    mBtnLaps.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Both trainings travel to the laps screen under the same keys that onCreate reads them
        // from.
        Bundle args = new Bundle();
        args.putParcelable("training_ghost", mShadowTraining);
        args.putParcelable("training", mTraining);

        String tag = GhostTrainingListCompareLaps.class.getSimpleName();

        // GhostTrainingListCompareLaps is a platform fragment, so it goes through the activity's
        // platform FragmentManager rather than this support fragment's. Any earlier instance under
        // the same tag is removed first, and commitAllowingStateLoss lets that removal commit even
        // after state has been saved.
        android.app.Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
          getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        fragment = new GhostTrainingListCompareLaps();

        fragment.setArguments(args);

        // The new screen is shown only when the host is MainActivity; otherwise the click builds
        // the fragment and does nothing with it.
        if (getActivity() instanceof MainActivity) {

          ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(), fragment, false);
        }

      }
    });

    mGeoTagFrom = (TextView) rootView.findViewById(R.id.from_value);
    mGeoTagTo = (TextView) rootView.findViewById(R.id.to_value);
    mGeoTagFromCard = (CardView) rootView.findViewById(R.id.from_card);
    mGeoTagToCard = (CardView) rootView.findViewById(R.id.to_card);
    // Both cards share one listener that tells them apart by view id.
    mGeoTagFromCard.setOnClickListener(mOnClickListener);
    mGeoTagToCard.setOnClickListener(mOnClickListener);


    // The banners are shown and clickable only when NetworkUtils.isVivoSimCard() returns true;
    // otherwise they are hidden and get no listener.
    if(NetworkUtils.isVivoSimCard()){
      mAdvertiseDown.setVisibility(View.VISIBLE);
      mAdvertiseTop.setVisibility(View.VISIBLE);
      mAdvertiseTop.setOnClickListener(redirectToWebSite);
      mAdvertiseDown.setOnClickListener(redirectToWebSite);
    } else {
      mAdvertiseDown.setVisibility(View.GONE);
      mAdvertiseTop.setVisibility(View.GONE);
    }

  }

  @Override
  public void onDetach() {
    // cancel(true) may interrupt the worker, and a cancelled AsyncTask calls onCancelled instead
    // of onPostExecute, so updateUI does not run against the views nulled below.
    if (mLoadLastUsedDataTask != null) {
      mLoadLastUsedDataTask.cancel(true);
    }

    // Drops the tile references and the user title and date labels that were held since initViews.
    mUserTitle = null;
    mUserTrainingDate = null;
    mShadowDistanceTile = null;
    mShadowTimeTile = null;
    mShadowBurnCalTile = null;
    mShadowSpeedTile = null;
    mShadowTimePausedTile = null;
    mShadowCO2Tile = null;
    mShadowAvgHRTile = null;
    mShadowMaxHRTile = null;
    mUserDistanceTile = null;
    mUserTimeTile = null;
    mUserBurnCalTile = null;
    mUserSpeedTile = null;
    mUserTimePausedTile = null;
    mUserCO2Tile = null;
    mUserAvgHRTile = null;
    mUserMaxHRTile = null;

    // With both trainings cleared, any later updateUI would take the zero-value branches.
    mTraining = null;
    mShadowTraining = null;

    UIUtils.removeFragmentChild(this);
    super.onDetach();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

  }

  /**
   * Resolves the training off the main thread and hands it to updateUI on the main thread. The
   * layout stays hidden in between, so half-filled tiles are not shown.
   */
  private void loadLastUsedData(Training training) {

    mLoadLastUsedDataTask = new AsyncTask<Training, Void, Void>() {
      @Override
      protected void onPreExecute() {
        mLayoutHistory.setVisibility(View.GONE);
      }

      // Written by doInBackground and read by onPostExecute; AsyncTask makes values written in the
      // background visible to onPostExecute.
      private Training mLoadedTraining;

      @Override
      protected Void doInBackground(Training... params) {
        // Runs on a worker thread. When called with null, it falls back to the last-used training
        // id. The result is stored into mTraining on the main thread in onPostExecute.
        mLoadedTraining = params[0];
        if (mLoadedTraining == null) {
          mLoadedTraining = TrainingData
                  .getTrainingById(ApplicationData.getPreferences().getLastUsedTrainingId(), true);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Skips the update while the fragment is being removed, leaving mTraining and the hidden
        // layout as they are.
        if (!isRemoving()) {
          mTraining = mLoadedTraining;
          updateUI();
          mLayoutHistory.setVisibility(View.VISIBLE);
        }
      }
    };
    // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of queueing
    // behind them on the default serial executor.
    mLoadLastUsedDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, training);
  }

  /**
   * Fills the user and shadow training tiles.
   */
  public void updateUI() {

    // With no user training, every user tile shows zero, while the title, date and geo tag labels
    // keep their layout text.
    if (mTraining == null) {
      mUserDistanceTile.setValue(CalculateData.getFormattedDistance(0.0F, false, false));
      mUserTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(0L));
      mUserBurnCalTile.setValue(CalculateData.getCaloriesBurnedString(
              0.0F,
              Locale.getDefault(),
              false, false));
      mUserSpeedTile.setValue(CalculateData.getFormattedSpeed(0.0F));
      mUserTimePausedTile.setValue(DateTimeUtils.getWalkingTimeStamp(0L));
      mUserCO2Tile.setValue(CalculateData.getCO2(0, true));
      mUserAvgHRTile.setValue(CalculateData.getFormattedHeartRate(0));
      mUserMaxHRTile.setValue(CalculateData.getFormattedHeartRate(0));

    } else {
      mUserTitle.setText(mTraining.getTrainingLabel());

      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTimeInMillis(mTraining.getTrainingDate());
      // getTrainingDate is read as epoch milliseconds and shown as a long date plus medium time in
      // the default locale.
      DateFormat outputFormatFullDate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
      mUserTrainingDate.setText(outputFormatFullDate.format(calendar.getTime()));

      // Each geo tag label is updated only when that tag is non-null, so a missing tag keeps the
      // layout's text.
      if(mTraining.getEndGeoTag() != null){
        mGeoTagTo.setText(mTraining.getEndGeoTag());
      }
      if(mTraining.getStartGeoTag() != null){
        mGeoTagFrom.setText(mTraining.getStartGeoTag());
      }

      mUserDistanceTile.setValue(CalculateData.getFormattedDistance(mTraining.getTotalDistance(), false, false));
      mUserTimeTile.setValue(DateTimeUtils.getChronometerTimeStamp(mTraining.getTrainingDuration(), false, false));
      // Calories are derived from total distance alone, not from duration or speed.
      mUserBurnCalTile.setValue(CalculateData.getCaloriesBurnedString(
              mTraining.getTotalDistance(),
              Locale.getDefault(),
              false, false));
      mUserSpeedTile.setValue(CalculateData.getFormattedSpeed(mTraining.getAverageSpeed()));
      mUserTimePausedTile.setValue(DateTimeUtils.getWalkingTimeStamp(mTraining.getTotalPausedTime()));
      // The cast truncates the distance toward zero, so 1234.9 is passed as 1234.
      mUserCO2Tile.setValue(CalculateData.getCO2((int) mTraining.getTotalDistance(), true));
      // The heart rate tiles use the recorded samples only when there is at least one; otherwise
      // both show the value formatted from 0.
      if (! mTraining.getHeartRateValues().isEmpty()) {
        mUserAvgHRTile.setValue(CalculateData.getFormattedHeartRate(TrainingData
            .getTrainingAverageHeartBeat(mTraining)));
        mUserMaxHRTile.setValue(CalculateData.getFormattedHeartRate(mTraining.getMaximumHeartRate()));
      } else {
        mUserAvgHRTile.setValue(CalculateData.getFormattedHeartRate(0));
        mUserMaxHRTile.setValue(CalculateData.getFormattedHeartRate(0));
      }
    }


    // The shadow column follows the same rules as the user column, except that it sets no geo tags
    // and its zero time goes through getChronometerTimeStamp rather than getWalkingTimeStamp.
    if (mShadowTraining == null) {
        mShadowDistanceTile.setValue(CalculateData.getFormattedDistance(0.0F, false, false));
        mShadowTimeTile.setValue(DateTimeUtils.getChronometerTimeStamp(0L, true, false));
        mShadowBurnCalTile.setValue(CalculateData.getCaloriesBurnedString(
                0.0F,
                Locale.getDefault(),
                false, false));
        mShadowSpeedTile.setValue(CalculateData.getFormattedSpeed(0.0F));
        mShadowTimePausedTile.setValue(DateTimeUtils.getWalkingTimeStamp(0L));
        mShadowCO2Tile.setValue(CalculateData.getCO2(0, true));
        mShadowAvgHRTile.setValue(CalculateData.getFormattedHeartRate(0));
        mShadowMaxHRTile.setValue(CalculateData.getFormattedHeartRate(0));

      } else {
        mShadowTitle.setText(mShadowTraining.getTrainingLabel());

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(mShadowTraining.getTrainingDate());
        DateFormat outputFormatFullDate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        mShadowTrainingDate.setText(outputFormatFullDate.format(calendar.getTime()));

        mShadowDistanceTile.setValue(CalculateData.getFormattedDistance(mShadowTraining.getTotalDistance(), false, false));
        mShadowTimeTile.setValue(DateTimeUtils.getChronometerTimeStamp(mShadowTraining.getTrainingDuration(), false, false));
        mShadowBurnCalTile.setValue(CalculateData.getCaloriesBurnedString(
                mShadowTraining.getTotalDistance(),
                Locale.getDefault(),
                false, false));
        mShadowSpeedTile.setValue(CalculateData.getFormattedSpeed(mShadowTraining.getAverageSpeed()));
        mShadowTimePausedTile.setValue(DateTimeUtils.getWalkingTimeStamp(mShadowTraining.getTotalPausedTime()));
        // Same truncation to int as the user CO2 value.
        mShadowCO2Tile.setValue(CalculateData.getCO2((int) mShadowTraining.getTotalDistance(), true));

        if (! mShadowTraining.getHeartRateValues().isEmpty()) {
          mShadowAvgHRTile.setValue(CalculateData.getFormattedHeartRate(TrainingData
              .getTrainingAverageHeartBeat(mShadowTraining)));
          mShadowMaxHRTile.setValue(CalculateData.getFormattedHeartRate(mShadowTraining.getMaximumHeartRate()));
        } else {
          mShadowAvgHRTile.setValue(CalculateData.getFormattedHeartRate(0));
          mShadowMaxHRTile.setValue(CalculateData.getFormattedHeartRate(0));
        }
    }
  }


  /**
   * Opens the screen to edit the start or end geo tag of the training.
   */
  private void openEditGeoTag(boolean isStartGeoTag) {

    // Passed to MainActivity.replaceFragment together with the editor, as for the laps screen.
    FragmentManager fragMan = getActivity().getFragmentManager();

    Bundle args = new Bundle();
    // True selects the start tag, false the end tag.
    args.putBoolean("geotag_to_edit", isStartGeoTag);
    args.putParcelable("training", mTraining);
    // Under this key the editor gets a boolean true, whereas the laps screen receives the shadow
    // training under the same key.
    args.putBoolean("training_ghost", true);
    EditGeoTagFragment editGeoTagFragment = new EditGeoTagFragment();
    editGeoTagFragment.setArguments(args);

    // As with the laps button, nothing is shown unless the host is MainActivity.
    if(this.getActivity() instanceof  MainActivity){
      ((MainActivity)this.getActivity()).replaceFragment(fragMan, editGeoTagFragment, false);
    }

  }

}
