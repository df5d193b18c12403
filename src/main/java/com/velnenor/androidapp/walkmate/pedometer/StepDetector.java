package com.velnenor.androidapp.walkmate.pedometer;

import android.hardware.SensorEvent;

import java.util.Vector;

/**
 * Counts steps from accelerometer magnitude: FIR smoothing, a first difference, a second FIR, then
 * a hysteresis threshold on the result.
 */
public class StepDetector {

	/**
	 * Window, in samples, for the step ages kept in sample_since_step.
	 */
	private static final int BUFFER_SIZE = 60;
	// / Threshold for caring about samples for step detection
	private double mThreshold = 60;

	// / Total number of steps
	private int mNumberOfSteps = 0;

	// / Remembers the last value from the diff filter
	private double mLastDiffValue = 0f;

	// / Remembers if last step was on a positive or negative curve ( Positive
	// or negative valued sine curve).
	private int mLastStepValue = -1;

	// / Remembers when the stepDetector instance started
	private long mStartTime = 0;

	// / First level FIR filter
	private Filter mFirstLvlFilter;

	// / Second level FIR filter
	private Filter mSecondLvlFilter;

	/**
	 * Ages, in samples, of recent steps, oldest first; only ages below BUFFER_SIZE are kept.
	 */
	private Vector<Integer> sample_since_step;

	public StepDetector() {

		sample_since_step = new Vector<Integer>();

		mFirstLvlFilter = new Filter();
		mSecondLvlFilter = new Filter();
		// Set from the first sensor event, so the start and the event times share one clock.
		mStartTime = -1;
	}

	private void addBufferSteps(int[] steps) {
		// Every stored age grows by the number of new samples. A step at index i gets age length -
		// i, so a step in a 1-sample chunk gets age 1.
		int timeshift = steps.length;

		int temp_length = sample_since_step.size();

		for (int i = 0; i < temp_length; i++) {
			Integer temp = sample_since_step.elementAt(i);
			int value = temp;
			value += timeshift;
			sample_since_step.setElementAt(value, i);
		}

		for (int i = 0, stepCount = steps.length; i < stepCount; i++)

		{
			if (steps[i] == 1) {
				Integer temp = new Integer((timeshift - i));
				sample_since_step.addElement(temp);
			}
		}

		for (int i = sample_since_step.size() - 1; i >= 0; i--) {
			Integer temp = sample_since_step.elementAt(i);
			if ((temp.intValue()) >= BUFFER_SIZE) {
				sample_since_step.removeElementAt(i);
			}
		}

	}

	public int getNbrBufferedSteps() {
		return sample_since_step.size();
	}

	public int getCurrentStepsPerMinute() {
		int ret = 0;
		float time_diff = 0;
		// Fewer than 4 buffered steps give 0.
		if (sample_since_step.size() < 4) {
			ret = 0;
		} else {
			int nbr_diff = sample_since_step.size() - 1;
			Integer temp1;
			Integer temp2;
			for (int i = 0; i < nbr_diff; i++) {
				temp1 = sample_since_step.elementAt(i);
				temp2 = sample_since_step.elementAt(i + 1);
				// Entries are oldest first, so each difference is the positive gap between
				// consecutive steps.
				time_diff = time_diff + temp1 - temp2;
			}
			time_diff = time_diff / nbr_diff;
			// Treats 20 samples as one second; an average gap of 10 samples gives 20 / 10 * 60 =
			// 120.
			ret = (int) (20 / time_diff * 60);
		}
		return ret;
	}

	/**
	 * Returns the count accumulated since the previous call and clears it.
	 */
	public int getNewSteps() {
		int newSteps = mNumberOfSteps;
		mNumberOfSteps = 0;
		return newSteps;
	}

	public int[] stepDetection(double[] x, double[] y, double[] z,
			SensorEvent event) {
		int tempNbrSteps = 0;
		int[] retval = new int[z.length];
		double[] filtereddata = threeDFilter(x, y, z);

		for (int i = 0; i < retval.length; i++) {
			retval[i] = 0;

			// Checks if less than 1 sec has passed since start up of this
			// instance. If so ignore steps.
			long eventTimeInMillis = (long) (event.timestamp * Math.pow(10, -6));
			if (mStartTime < 0) {
				mStartTime = eventTimeInMillis;
			}
			if (Math.abs(eventTimeInMillis - mStartTime) >= 1000) {
				// A step counts when the signal rises above +mThreshold after it was last below
				// -mThreshold. mLastStepValue starts at -1, so the first rise counts.
				if (filtereddata[i] - mThreshold > 0) {
					if (mLastStepValue == -1) {
						retval[i] = 1;
						tempNbrSteps++;
					}
					mLastStepValue = 0;
				} else if (filtereddata[i] + mThreshold < 0) {
					mLastStepValue = -1;
				}
			}
		}
		// Each detected step is counted once, here; the buffer only feeds the cadence.
		mNumberOfSteps = mNumberOfSteps + tempNbrSteps;
		addBufferSteps(retval);
		return retval;
	}

	/**
	 * Expects three arrays of equal length with at least one sample.
	 */
	private double[] threeDFilter(double[] x, double[] y, double[] z) {
		/**
		 * @param x
		 *            vector with the acceleration in X direction
		 * @param y
		 *            vector with the acceleration in Y direction
		 * @param z
		 *            vector with the acceleration in Z direction
		 * @return Array with the acceleration in one direction (All directions
		 *         compounded together) (Euclidian distance).
		 */

		double[] vecnorm = vectorNorm(x, y, z);

		/**
		 * Filter the result with an FIR filter
		 * 
		 */

		vecnorm = mFirstLvlFilter.filterData(vecnorm);

		/**
		 * Compute difference
		 * 
		 */

		double[] diffvect = new double[vecnorm.length];

		// Uses the last value of the previous chunk, so the difference stays continuous across
		// calls.
		diffvect[0] = vecnorm[0] - mLastDiffValue;
		for (int i = 1, length = diffvect.length; i < length; i++) {
			diffvect[i] = vecnorm[i] - vecnorm[i - 1];
		}

		/**
		 * Store the last sample, for use with next array
		 * 
		 */
		mLastDiffValue = vecnorm[vecnorm.length - 1];

		return mSecondLvlFilter
				.filterData(diffvect);

	}

	private double[] vectorNorm(double[] x, double[] y, double[] z) {
		/**
		 * @return Array with the vector norms of x,y and z
		 */
		double[] ds = null;

		// Returns null when the lengths differ.
		if (x.length == y.length && y.length == z.length) {
			ds = new double[x.length];

			for (int i = 0; i < x.length; i++) {
				ds[i] = Math.sqrt(x[i] * x[i] + y[i] * y[i] + z[i]
						* z[i]);

			}
		}
		return ds;

	}
}
