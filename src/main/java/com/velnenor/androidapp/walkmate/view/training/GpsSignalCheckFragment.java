/*
 * Shows an animated GPS search screen before a workout and switches its state on broadcasts from
 * the GPS check. A not-found broadcast shows an unreachable message with an indoor workout button,
 * found removes the screen, and disabled shows enable and cancel buttons. The host learns which
 * button was pressed through GPSResultFoundListener and supplies the indoor button's click
 * listener, which must be set before onActivityCreated wires it. Destroying the screen while
 * CheckGPSService runs stops that service, clears the stored location-not-found flag and refreshes
 * widgets.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;

/**
 * Fragment to check the signal of GPS before start workout
 */
public class GpsSignalCheckFragment extends Fragment {

	private ImageView mLocationIcon;

	private TextView mMessage;

	private ImageView mSearchGpsSignal;

	private Button mCancel;

	private Button mEnableGPS;

	/**
	 * Argument key; when true on first creation, the screen starts in the GPS-disabled state.
	 */
	public final static String EXTRA_CONFIGURE_GPS = "extra_configure_gps";

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each of the three check actions maps to one screen state.
			if (intent.getAction().equals("check_gps_signal_not_found")) {
				showLocationNotFound();
			} else if (intent.getAction().equals("check_gps_signal_found")) {
				dismissGPScreen();
			} else if (intent.getAction().equals("check_gps_disabled")) {
				showNoGps();
			}
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts sent while paused are
	 * missed; onResume catches up from the stored not-found flag.
	 */
	private void registerBroadcast() {
		IntentFilter itFilter = new IntentFilter("check_gps_signal_not_found");
		itFilter.addAction("check_gps_signal_found");
		itFilter.addAction("check_gps_disabled");
		getActivity().registerReceiver(mReceiver, itFilter);
	}

	private void unregisterBroadcast() {
		getActivity().unregisterReceiver(mReceiver);
	}

	private Button mStartIndoorWorkout;

	/**
	 * Result codes passed to GPSResultFoundListener: CONFIGURE_GPS for the enable button and
	 * CANCELED for cancel.
	 */
	public final static int CONFIGURE_GPS = 0;

	public final static int CANCELED = 3;

	/**
	 * Read only once, in onActivityCreated, so setting it later does not rewire the button.
	 */
	View.OnClickListener mClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.layout_training_gps_signal_check,
				container, false);
		mLocationIcon = (ImageView) content.findViewById(R.id.location_icon);
		mMessage = (TextView) content.findViewById(R.id.message);
		mSearchGpsSignal = (ImageView) content.findViewById(R.id.progress_img);
		// The animated background is started in onActivityCreated, which casts it to
		// AnimationDrawable.
		mSearchGpsSignal.setBackgroundResource(R.drawable.searching_location_animation);
		mStartIndoorWorkout = (Button) content
				.findViewById(R.id.btn_start_indoor_workout);
		mCancel = (Button) content.findViewById(R.id.btn_cancel);
		mEnableGPS = (Button) content.findViewById(R.id.btn_enable_gps);
		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mEnableGPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGPSResultFoundListener != null) {
					// The listener is told which button was pressed before the screen removes
					// itself.
					mGPSResultFoundListener.onGPSResultFound(CONFIGURE_GPS);
				}
				dismissGPScreen();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGPSResultFoundListener != null) {
					mGPSResultFoundListener.onGPSResultFound(CANCELED);
				}
				dismissGPScreen();

			}
		});
		mStartIndoorWorkout.setOnClickListener(mClickListener);
		((AnimationDrawable) mSearchGpsSignal.getBackground()).start();

		// Only on a fresh creation; getArguments() must then be non-null.
		if (savedInstanceState == null) {
			boolean isGPSDisabled = getArguments().getBoolean(
					EXTRA_CONFIGURE_GPS, false);
			if (isGPSDisabled) {
				showNoGps();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleanup runs only while the check runs: it broadcasts the stop, stops the service,
		// resets the not-found flag and updates the widgets.
		if (CheckGPSService.isCheckGPSRunning()) {
			// Stop check GPS
			ApplicationData.getAppContext().sendBroadcast(
					new Intent("CheckGPSService_stop"));

			Intent intent = new Intent(ApplicationData.getAppContext(),
					CheckGPSService.class);
			ApplicationData.getAppContext().stopService(intent);

			ApplicationData.getPreferences().setLocationNotFound(false);
			WidgetUtils.updateAllNoTrainingWidgets(ApplicationData
					.getAppContext());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerBroadcast();
		// Restores the not-found state that may have been broadcast while the screen was paused.
		if (ApplicationData.getPreferences().isLocationNotFound()) {
			showLocationNotFound();
		}
		if (BaseTrainingService.isTrainingRunning()) {
			dismissGPScreen();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterBroadcast();
	}

	private void showLocationNotFound() {
		// Skipped when not attached, since getString needs an attached fragment.
		if (isAdded()) {
			mLocationIcon.setImageResource(R.drawable.ic_location_not_found);
			mMessage.setText(getString(R.string.WM_GPS_LOCATION_UNREACHABLE));
			mSearchGpsSignal.setVisibility(View.INVISIBLE);
			mStartIndoorWorkout.setVisibility(View.VISIBLE);
		}
	}

	private void showNoGps() {
		if (isAdded()) {
			mLocationIcon.setImageResource(R.drawable.ic_location_not_found);
			mMessage.setText(getString(R.string.WM_DIALOG_MESSAGE_GPS_DISABLED));
			mSearchGpsSignal.setVisibility(View.INVISIBLE);
			// In the disabled state indoor training is hidden and only the enable and cancel
			// choices are offered.
			mStartIndoorWorkout.setVisibility(View.INVISIBLE);
			mCancel.setVisibility(View.VISIBLE);
			mEnableGPS.setVisibility(View.VISIBLE);
		}
	}

	public void dismissGPScreen() {

		// The isAdded check avoids a missing fragment manager; commitAllowingStateLoss lets
		// removal happen even after the state has been saved.
		if (isAdded()) {
			getFragmentManager().beginTransaction().remove(this)
					.commitAllowingStateLoss();
		}
	}

	/**
	 * When null, the enable and cancel buttons only remove the screen.
	 */
	private GPSResultFoundListener mGPSResultFoundListener;

	public void setGPSResultFoundListener(GPSResultFoundListener listenner) {
		mGPSResultFoundListener = listenner;
	}

	public void setIndoorTrainingButtonListener(View.OnClickListener mListener) {
		mClickListener = mListener;
	}

	public interface GPSResultFoundListener {
		/**
		 * Called with CONFIGURE_GPS or CANCELED when the user picks a button
		 */
		public void onGPSResultFound(int btnId);
	}

	@Override
	public void onDetach() {
		UIUtils.removeFragmentChild(this);
		super.onDetach();
	}
}
