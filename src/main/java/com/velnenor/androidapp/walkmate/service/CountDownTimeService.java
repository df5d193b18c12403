/*
 * Runs a seconds countdown on its own HandlerThread and reports it through broadcasts, widgets,
 * saved preferences and bound listeners. onStartCommand marks the status STARTED, then
 * startCountDown picks a start value from preferences and posts it in one message. CounterHandler
 * counts that value down once per second, saving each number and calling onNumberChanged, and at
 * the end resets the saved value, marks STOPPED and stops the service. Status, handler and looper
 * are static, so isCountDownServiceActive works without binding. Listeners are added through
 * LocalBinder once onCreate has built the list.
 */
package com.velnenor.androidapp.walkmate.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountDownTimeService extends Service {

	/**
	 * Sent from setServiceStatus once per change to STARTED.
	 */
	public static final String ACTION_COUNTDOWN_STARTED =
			"com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED";

	public static final String ACTION_COUNTDOWN_FINISHED =
			"com.velnenor.androidapp.walkmate.action.COUNTDOWN_FINISHED";

	private static final String NAME_COUNTER_HANLER = "CounterHandler";

	/**
	 * Bundle key that carries the start value from startCountDown to CounterHandler.
	 */
	private static final String COUNTER = "counter";

	public static final int COUNT_DOWN_DEACTIVATED = 0;

	private static CounterHandler sCounterHandler;
	
	private static Looper sLooper;
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Static so isCountDownServiceActive can read it without an instance; it is written only in
	 * setServiceStatus, but the counter loop reads it directly to end early.
	 */
	private static CountDownStatus sServiceStatus = CountDownStatus.STOPPED;

	public enum CountDownStatus {
		STARTED, STOPPED
	};
	
	/**
	 * Built in onCreate, so addListener before onCreate would throw a NullPointerException; as a
	 * copy-on-write list, each loop over it works on a snapshot, so a listener removed during a
	 * callback does not disturb that loop.
	 */
	List<CountDownListener> mListeners;

	/**
	 * Class for clients to access the service.
	 */
	public class LocalBinder extends Binder {
		public CountDownTimeService getService() {
			return CountDownTimeService.this;
		}
	}

	public static synchronized boolean isCountDownServiceActive() {
		return !sServiceStatus.equals(CountDownStatus.STOPPED);
	}

	/**
	 * Acts only on a real change: a second STARTED or STOPPED in a row does nothing, so the
	 * broadcasts, widget updates and onCountDownFinish calls happen once per transition.
	 */
	private synchronized void setServiceStatus(CountDownStatus status) {
		switch (status) {
		case STARTED:
			if (sServiceStatus != CountDownStatus.STARTED) {
				sServiceStatus = CountDownStatus.STARTED;
				ApplicationData.getAppContext().sendBroadcast(
						new Intent(ACTION_COUNTDOWN_STARTED));
				WidgetUtils.setWidgetsDisable(ApplicationData.getAppContext(),
						BaseTrainingService.getTrainingType());
			}
			break;
		case STOPPED:
			if (sServiceStatus != CountDownStatus.STOPPED) {
				// reset counter value and save to setting
				ApplicationData.getPreferences().setCounterCountdown(0);

				ApplicationData.getAppContext().sendBroadcast(
						new Intent(ACTION_COUNTDOWN_FINISHED));
				WidgetUtils.updateAllNoTrainingWidgets(ApplicationData
						.getAppContext());
				// The status turns STOPPED before listeners run, so a listener that checks
				// isCountDownServiceActive already sees false.
				sServiceStatus = CountDownStatus.STOPPED;
				synchronized (mListeners) {
					Iterator<CountDownListener> iter = mListeners.iterator();

		            while (iter.hasNext()) {
		                CountDownListener l = iter.next();
		                l.onCountDownFinish();
		            }
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	public synchronized void addListener(CountDownListener listener) {
		mListeners.add(listener);
	}
	
	public synchronized void removeListener(CountDownListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private static synchronized CounterHandler getCounterHandler() {
		return sCounterHandler;
	}

	private static synchronized void setCounterHandler(
			CounterHandler counterHandler) {
		sCounterHandler = counterHandler;
	}

	private static synchronized void setLooper(Looper looper) {
		sLooper = looper;
	}

	/**
	 * Runs on the HandlerThread; one message holds a whole countdown, so the thread is busy until
	 * it ends and later messages wait behind it.
	 */
	private final class CounterHandler extends Handler {

		private int mGoal;

		public CounterHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				// One second passes before the first number is published.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			mGoal = msg.getData().getInt(COUNTER);
			// Runs until the count reaches 0 or another thread sets the status to STOPPED; with a
			// start of 3, listeners see 3, 2 and 1 a second apart, then the finish.
			while (mGoal > 0 && sServiceStatus != CountDownStatus.STOPPED) {
			    // Each number is saved, so a later startCountDown can resume from it.
			    ApplicationData.getPreferences().setCounterCountdown(mGoal);
			    synchronized (mListeners) {
					Iterator<CountDownListener> iter = mListeners.iterator();

		            while (iter.hasNext()) {
		                CountDownListener l = iter.next();
		                l.onNumberChanged(mGoal);
		            }
				}
				// An interrupt during the sleep sets the count negative so the loop ends at once.
				try {
					--mGoal;
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// terminate thread
					mGoal = -1;
				}
			}
			// reset the count down time value
			ApplicationData.getPreferences().setCounterCountdown(0);
			
			// If the status was already STOPPED, for example through stop() or onDestroy, this
			// does nothing and no second finish broadcast is sent.
			setServiceStatus(CountDownStatus.STOPPED);
			stopSelf();
		}
		
		/**
		 * Zeroes the count and marks STOPPED from the calling thread; a running loop sees STOPPED
		 * on its next check and ends.
		 */
		public void stop() {
			mGoal = 0;
			setServiceStatus(CountDownStatus.STOPPED);
		}
	}

	/**
	 * Returns the configured start count, not the number currently counting down.
	 */
	public int getCounterNumber() {
		return (ApplicationData.getPreferences().getTrainingStartCount());
	}

	@Override
	public void onCreate() {
		// Gives the countdown its own thread, so its sleeps never block the thread that calls
		// onStartCommand.
		HandlerThread thread = new HandlerThread(NAME_COUNTER_HANLER);

		mListeners = new CopyOnWriteArrayList<CountDownListener>();
		thread.start();
		setLooper(thread.getLooper());
		// Reads sLooper right after setLooper, so the handler is bound to the new thread's looper.
		setCounterHandler(new CounterHandler(sLooper));
	}

	/**
	 * Stop the count down when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		setServiceStatus(CountDownStatus.STOPPED);
		// Quitting lets a running countdown message finish; that loop then ends on the STOPPED
		// status set just above.
		getCounterHandler().getLooper().quit();

		super.onDestroy();
	}

	/**
	 * Start count down and timer mechanisms
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// STARTED is set before the message is sent, so the loop condition holds when the handler
		// runs.
		setServiceStatus(CountDownStatus.STARTED);

		startCountDown();
		// START_STICKY asks the system to recreate the service after it is killed; the saved
		// counter lets the new run go on from there.
		return START_STICKY;
	}

	/**
	 * Picks the start value: with a start count of 10, a saved 4 resumes at 4, a saved -1 falls
	 * back to 10, and a saved 10 starts at 10.
	 */
	public void startCountDown() {
		Message msg = getCounterHandler().obtainMessage();
		Bundle note = new Bundle();

		// If the value is not as same as default value
		// we will start from the saved value
		if (ApplicationData.getPreferences().getCounterCountdown() != ApplicationData
				.getPreferences().getTrainingStartCount()) {
			// If the saved value is not negative, use it/else default
			// value
			if (ApplicationData.getPreferences().getCounterCountdown() >= 0) {
				note.putInt(COUNTER, ApplicationData.getPreferences()
						.getCounterCountdown());
			} else {
				note.putInt(COUNTER, ApplicationData.getPreferences()
						.getTrainingStartCount());
			}

		} else {
			note.putInt(COUNTER, ApplicationData.getPreferences()
					.getCounterCountdown());
		}

		msg.setData(note);
		// handleMessage runs on the HandlerThread, so this call returns at once.
		getCounterHandler().sendMessage(msg);
	}

	/**
	 * Stop normal service
	 */
	public void stopService() {
		// Stops the service through the context, ends the running count, then queues a looper
		// quit.
		Intent black = new Intent(ApplicationData.getAppContext(),
				CountDownTimeService.class);
		ApplicationData.getAppContext().stopService(black);
		getCounterHandler().stop();
		// The quit runs after the current message, so the thread exits once the countdown loop has
		// ended.
		getCounterHandler().post(new Runnable() {
			
			@Override
			public void run() {
				Looper.myLooper().quit();
			}
		});
		setServiceStatus(CountDownStatus.STOPPED);
		stopSelf();
	}
	
	/**
	 * True when a non-zero training start count is configured.
	 */
	public static boolean isCallCountDownTime(){
		boolean res = false;
		if(ApplicationData.getPreferences().getTrainingStartCount() != 0){
			res = true;
		}
		
		return res;
	}

}
