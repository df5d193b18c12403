/*
 * Shows the number counted down by CountDownTimeService, which reaches it through the
 * CountDownListener callbacks. On creation it broadcasts a start-countdown action, removes a GPS
 * check screen found in the countdown container and shows a notification. Between onStart and
 * onStop it listens for countdown-started broadcasts and binds to the service whenever that
 * service is active, registering itself as a listener; onStop undoes both. The stop button and the
 * service's finish callback both stop the service and remove the fragment, and a running training
 * hides or removes the screen.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CountDownListener;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.NumberFormat;

/**
 * Fragment to show CountDownTime
 */
public class CountDownTimeFragment extends Fragment implements CountDownListener {

	/**
	 * Counter display; written only through onNumberChanged, which posts the update to it.
	 */
	private TextView mText;

	public static final int MENU_ITEM_FAKE = 50;

	private View mStopButton;

	private CountDownTimeService mCountDownTimeService;

	/**
	 * True once a bindService call has succeeded and unbindService has not yet been called;
	 * doUnbindCountDown calls unbindService only when this is set.
	 */
	private boolean mBound;

	/**
	 * Lets a countdown started after this screen is visible be picked up by binding again.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// In case an other countdown is started again
			if (intent.getAction().equals(
					"com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED")) {
				doBindCountDown();
			}
		}
	};

	/**
	 * Registered in onStart and unregistered in onStop, so each registration has exactly one
	 * matching unregister.
	 */
	private void registerBroadcast() {
		getActivity().registerReceiver(
				mReceiver,
				new IntentFilter("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED"));
	}

	private void unregisterBroadcast() {
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onNumberChanged(final int count) {
		// Posting to the view makes setText run on the UI thread, whichever thread delivers the
		// count.
		mText.post(new Runnable() {

			@Override
			public void run() {
				// Formats with the default locale, so the digits follow the device settings.
				mText.setText(NumberFormat.getInstance().format(count));
			}
		});
	}

	@Override
	public void onCountDownFinish() {
		// Does nothing once the fragment is detached, because there is then no activity to remove
		// the screen from.
		if (getActivity() != null) {
			finishCountDown();
		}
	}

	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast expects the binder returned by CountDownTimeService in the same process.
			CountDownTimeService.LocalBinder binder = (CountDownTimeService.LocalBinder) service;
			mCountDownTimeService = binder.getService();
			if (mCountDownTimeService != null) {
				mCountDownTimeService.addListener(CountDownTimeFragment.this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Drops the listener and the reference so that finishCountDown does not call a service
			// that has disconnected.
			if (mCountDownTimeService != null) {
				mCountDownTimeService.removeListener(CountDownTimeFragment.this);
				mCountDownTimeService = null;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Announces the countdown through the application context before any view exists.
		ApplicationData.getAppContext().sendBroadcast(
				new Intent("com.velnenor.androidapp.walkmate.action.START_COUNTDOWN"));
		// A GPS check screen still sitting in the countdown container is removed so that the
		// countdown replaces it.
		Fragment frag = getActivity().getFragmentManager().findFragmentById(
				R.id.gps_countdown_container);
		if (frag != null && frag instanceof GpsSignalCheckFragment) {
			((GpsSignalCheckFragment) frag).dismissGPScreen();
		}
		NotificationHelper.showCountdownNotification();
		// Needed so onPrepareOptionsMenu runs and can disable the menu groups while counting.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.setGroupEnabled(Constants.MENU_GROUP_TRAINING, false);
		menu.setGroupEnabled(Constants.MENU_GROUP_GHOST, false);
		menu.setGroupEnabled(Constants.MENU_ITEM_PLAYER, false);
		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home keeps the drawer locked, and the item is still passed on to super.
		case android.R.id.home:
			((MainActivity) getActivity()).setDrawerLockMoode();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		((MainActivity) getActivity()).setDrawerLockMoode();
		View view = inflater.inflate(R.layout.layout_training_countdown,
				container, false);
		if ((getActivity() != null) && (getActivity() instanceof MainActivity)) {
			NotificationHelper.showCountdownNotification();
		}
		mText = (TextView) view.findViewById(R.id.timer);

		mStopButton = view.findViewById(R.id.stopButton);
		mStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ending early takes the same path as a natural finish: stop the service, then
				// remove the screen.
				finishCountDown();
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Hides the screen when a training is already running; otherwise it shows it again,
		// undoing the hide from onPause.
		if (BaseTrainingService.isTrainingRunning()) {
			getFragmentManager().beginTransaction().hide(this)
					.commitAllowingStateLoss();
		} else {
			getFragmentManager().beginTransaction().show(this)
					.commitAllowingStateLoss();
		}
		registerBroadcast();
		// Binding after registering covers both a countdown already running and one announced
		// later.
		doBindCountDown();
	}

	private void doBindCountDown() {
		if (CountDownTimeService.isCountDownServiceActive()) {
			// The "|| mBound" keeps the flag true when an earlier bind succeeded and this one
			// fails, for example when the receiver binds again while already bound, so that the
			// later unbind still happens.
			mBound = getActivity().bindService(
					new Intent(getActivity(), CountDownTimeService.class),
					mConn, Context.BIND_AUTO_CREATE) || mBound;
		}
	}

	private void doUnbindCountDown() {
		// The listener is removed before unbinding so no further counts reach a stopped fragment.
		if (mCountDownTimeService != null) {
			mCountDownTimeService.removeListener(this);
			mCountDownTimeService = null;
		}
		if (mBound) {
			getActivity().unbindService(mConn);
			mBound = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterBroadcast();
		doUnbindCountDown();
	}

	private void finishCountDown() {

		// With no bound service only the screen is removed.
		if (mCountDownTimeService != null) {
			mCountDownTimeService.stopService();
		}
		dismissCountDownScreen();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((MainActivity) getActivity()).setDrawerUnlockMoode();
	}

	/**
	 * Returns true only when the stored training start count is non-zero and the countdown counter
	 * is above zero; a start count of 0 gives false whatever the counter holds.
	 */
	public static boolean isRecallCountDownTime() {

		if ((ApplicationData.getPreferences().getTrainingStartCount() != 0)
				&& (ApplicationData.getPreferences().getCounterCountdown() > 0)) {
			return true;

		} else {
			return false;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A training that is already running on resume means the countdown is over, so the screen
		// is removed.
		if (BaseTrainingService.isTrainingRunning()) {
			dismissCountDownScreen();
		}
	}

	public void dismissCountDownScreen() {
		Activity activity = getActivity();
		// Removes the screen only when it is hosted by MainActivity; otherwise nothing happens.
		if ((activity != null) && (getActivity() instanceof MainActivity)) {
			((MainActivity) activity).setDrawerUnlockMoode();
			getFragmentManager().beginTransaction().remove(this)
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onDetach() {
		UIUtils.removeFragmentChild(this);
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hidden on pause, and onStart shows it again unless a training is running. Not while it is
		// being removed: the hide would bring the removed screen back (onCreate, a new countdown).
		if (!isRemoving()) {
		getFragmentManager().beginTransaction().hide(this)
				.commitAllowingStateLoss();
		}
	}
}
