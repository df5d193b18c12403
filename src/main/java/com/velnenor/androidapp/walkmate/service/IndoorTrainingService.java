/*
 * Tracks an indoor training from step counts instead of GPS. Each sensor event adds its new steps
 * times the user's average stride length to a running distance, and GeoPointFactory turns that
 * distance and the chronometer time into points at least 3000 ms apart, each carrying the speed
 * since the previous point. Points are produced from both step events and chronometer ticks, then
 * stored in the training, passed to listeners and checked against any training program; while a
 * heart sensor is connected each point also records a heart rate. Steps during an auto pause
 * resume the training.
 */
package com.velnenor.androidapp.walkmate.service;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Binder;
import android.os.IBinder;

import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.pedometer.GenericSensorManager;
import com.velnenor.androidapp.walkmate.pedometer.KkSensorManager;
import com.velnenor.androidapp.walkmate.pedometer.WalkmateSensorManager;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * Purpose: Provides training tracking functionality for indoor training,
 * based on step counting.
 */
public final class IndoorTrainingService extends BaseTrainingService implements SensorEventListener {

	/**
	 * Minimum time between updates [msec]
	 */
	private static final int MINIMUM_TIME_BETWEEN_POINTS = 3000;

	private static final int MINIMUM_DISTANCE_BETWEEN_POINTS = 6;

	public static final int TRAINING_CHRONOMETER_UPDATE_TIME = 100;

	private GenericSensorManager mSensorManager;

	private IBinder mBinder = new LocalBinder();

	private GeoPointFactory mGeopointFactory = null;

	private float mDistance = 0f;

	/**
	 * Set by a sensor event during a pause that steps do not resume; the next positive step count
	 * is then taken as a single step.
	 */
	private boolean isTruePaused = false;

	public final class LocalBinder extends BaseTrainingService.LocalBinder {
		public IndoorTrainingService getService() {
			return IndoorTrainingService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// KkSensorManager is used when it reports a sensor, else WalkmateSensorManager.
		KkSensorManager kkSensor = new KkSensorManager(getApplicationContext(),
				this);
		if (kkSensor.isSensorAvailable()) {
			mSensorManager = kkSensor;
		}
		else {
			mSensorManager = new WalkmateSensorManager(getApplicationContext(),
					this);
		}

		// The factory's first point sits at the current distance with zero speed; each later point
		// needs 3000 ms since the one before.
		mGeopointFactory = new GeoPointFactory(
				MINIMUM_DISTANCE_BETWEEN_POINTS, MINIMUM_TIME_BETWEEN_POINTS);
		// no use gps
		setUsingGps(false);
		super.onCreate();
	}

	@Override
	protected Training.Section onAddSection(Training.Section section) {
		return section;
	}

	@Override
	public void startTraining() {
		super.startTraining();
		mSensorManager.startSensor();
	}

	@Override
	public void endTraining() {
		// Distance and factory are reset so the next training starts from zero distance with a
		// fresh first point.
		mSensorManager.stopSensor();
		mDistance = 0;
		mGeopointFactory.reset();
		super.endTraining();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// chronometer status 2: paused
		if (getChronometerStatus() != 2) {
			// Outside a pause, steps from the sensor manager add distance and may yield a point.
			int newsteps = mSensorManager.getNewSteps(event);
			if (newsteps > 0) {
				if (isTruePaused) {
					isTruePaused = false;
					// Collapses the first batch after a manual pause to one step, so 12 reported
					// steps add only one stride.
					newsteps = 1;
				}
				if (canAutoPause()) {
					// Each step restarts the auto-pause timer when auto pause is allowed.
					updateAutoPauseTimer();
				}
				mSensorManager.setStepIdentified(true);
				// With 3 new steps and a stride of 0.75, the distance grows by 2.25 in the
				// stride's unit.
				mDistance += newsteps
						* ApplicationData.getPreferences()
								.getUserAverageStrideLength();
				if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
					queryNewPointHeartBeat();
				} else {
					queryNewPoint();
				}

			}
		}
		else {
			// if the training is auto paused,
			// auto resume the training while steps happen
			if (isAutoPaused() && (mSensorManager.getNewSteps(event) > 0)) {
				
				// getNewSteps is read here only during an auto pause, and any positive count
				// resumes the training.
				resumeTraining();		
			}
			// it is true pause
			else {
				// Reached for any event in a manual pause, and also for an auto-pause event with
				// no new steps.
				isTruePaused = true;
			}
		}

	}

	@Override
	protected boolean shouldAutoPause() {
		return canAutoPause();
	}

	@Override
	public void onTimeChanged() {
		super.onTimeChanged();
		if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
			queryNewPointHeartBeat();
		} else {
			queryNewPoint();
		}
	}

	private void queryNewPoint() {
		// A null result means too little time since the last point, and nothing is recorded.
		GeoPoint new_geo_point = mGeopointFactory.updateAndGetPoint(
				getChronometerTime(), mDistance);
		// Check if a Geopoint has been created
		if (new_geo_point != null && getTraining() != null) {
			// Call update with the final Geopoint
			updateTrainingData(new_geo_point.getDistance(),
					new_geo_point.getSpeed());
			getTraining().addTrainingGeoPoint(new_geo_point);
			notifyNewPointAvailable(new_geo_point);
			// If it has some training program
			if (hasTrainingProgram()) {
				// Intervals are checked only after a new point has updated the training data.
				checkIntervalCompletion();
			}
		}
	}

	/**
	 * Like queryNewPoint, but also stores the current heart rate with each point.
	 */
	private void queryNewPointHeartBeat() {
		GeoPoint new_geo_point = mGeopointFactory.updateAndGetPoint(
				getChronometerTime(), mDistance);

		// Check if a Geopoint has been created
		if (new_geo_point != null) {
			// Call update with the final Geopoint
			updateTrainingData(new_geo_point.getDistance(),
					new_geo_point.getSpeed());
			getTraining().addTrainingGeoPoint(new_geo_point);
			// If no device is connected at this point, current and max heartbeat are zeroed, so
			// the stored value is 0.
			if (!ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
				setCurrentHearbeat(0);
				setMaxHeartbeat(0);
			}
			getTraining().addHeartRateValue(
					getCurrentHearbeat());

			notifyNewPointAvailable(new_geo_point);
			// If it has some training program
			if (hasTrainingProgram()) {
				checkIntervalCompletion();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
