/*
 * Smooths a stream of samples with a 13-tap FIR filter whose history carries over between calls,
 * so consecutive arrays behave as one continuous signal. The constructor zeroes a ring buffer of
 * past inputs. Each filterData call then weights the 12 most recent past inputs plus the current
 * one, stores the input and moves the write position back by one.
 */
package com.velnenor.androidapp.walkmate.pedometer;

public class Filter {
	private static final int FILTER_LENGHT = 13;
	private static double[] filter_params = { -0.093697093084572,
			0.1237993065908, 0.115863822158024, 0.128566794157734,
			0.14583855101125, 0.159109279639382, 0.163989439830596,
			0.159109279639382, 0.14583855101125, 0.128566794157734,
			0.115863822158024, 0.1237993065908, -0.093697093084572 };
	private double[] buffer = null;
	private int buffer_p;

	public Filter() {
		/**
		 * Class constructor
		 */
		buffer = new double[FILTER_LENGHT];
		for (int i = 0; i < FILTER_LENGHT; i++) {
			buffer[i] = 0;
		}
		buffer_p = 0;
	}

	public double[] filterData(double[] indata) {

		/**
		 * Implements a FIR filter
		 * 
		 */

		double[] outdata = new double[indata.length];
		double tempval;
		for (int i = 0; i < indata.length; i++) {
			tempval = 0;
			for (int j = 0; j < FILTER_LENGHT - 1; j++) {
				// Adding FILTER_LENGHT - 1 keeps the index non-negative before the modulus. With
				// buffer_p at 12, j = 0 reads slot 11 and j = 11 reads slot 0, the newest stored
				// input.
				tempval += buffer[(buffer_p - j + FILTER_LENGHT - 1)
						% FILTER_LENGHT]
						* filter_params[j];
			}
			tempval += indata[i] * filter_params[FILTER_LENGHT - 1];
			outdata[i] = tempval;
			// fill buffer
			buffer[buffer_p] = indata[i];
			// Adding 12 mod 13 steps the position back by one, from 0 to 12. The slot skipped by
			// the read loop is therefore the oldest input, and it is overwritten next.
			buffer_p += FILTER_LENGHT - 1;
			buffer_p = buffer_p % FILTER_LENGHT;

		}
		return outdata;
	}

}
