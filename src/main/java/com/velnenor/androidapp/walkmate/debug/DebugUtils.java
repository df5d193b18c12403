/*
 * Creates sample data for testing on a background thread: one method writes a random daily record
 * for every day number of every month in a range of years, and the other builds a training session
 * from a fixed list of coordinates. Both methods start a new thread and return at once, so callers
 * cannot tell when the writes finish except by the log line that each bulk fill prints at the end.
 * The only shared state is the constant coordinate table, which is read and never changed.
 */
package com.velnenor.androidapp.walkmate.debug;

import android.os.SystemClock;

import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class DebugUtils {

	/**
	 * Fixed route for the sample training: 50 two-element coordinate arrays, each passed unchanged
	 * to a GeoPoint in table order.
	 */
	private final static double[][] DUMMY_WAYPOINTS = {{-22.811597844709933,  -47.04754724587899},
			                           {-22.811549880268167, -47.04745878346544},
			                           {-22.81150287781305,  -47.047373667406674},
			                           {-22.8114763716754,   -47.04727545403278},
			                           {-22.811388592012786, -47.04722621580504},
			                           {-22.811294513056502, -47.04720983485507},
			                           {-22.811204014647174, -47.04716854115136},
			                           {-22.811111481638925, -47.047132491114475},
			                           {-22.81102274311658,  -47.04707020573392},
			                           {-22.81095194655714,  -47.04700491712505},
			                           {-22.81099308833041,  -47.0469018969064},
			                           {-22.81103102975402,  -47.046793172962914},
			                           {-22.81106415150521,  -47.04670193717719},
			                           {-22.811105547439464, -47.04661485262865},
			                           {-22.81113194278408,  -47.04651772094018},
			                           {-22.81114936896979,  -47.04642181577555},
			                           {-22.811164900667496, -47.04631888325622},
			                           {-22.811203751398637, -47.04621930051759},
			                           {-22.811218079590027, -47.046120149264716},
			                           {-22.8112486306222,   -47.046015158266954},
			                           {-22.811274502565205, -47.045913350850185},
			                           {-22.81131392100477,  -47.04582395154769},
			                           {-22.81134837230029,  -47.045731649123375},
			                           {-22.81139133683017,  -47.045631133234636},
			                           {-22.811429461003687, -47.04553462147011},
			                           {-22.81149041956241,  -47.04545804431362},
			                           {-22.811559852127537, -47.045394923253255},
			                           {-22.811637455806068, -47.045461018514935},
			                           {-22.811690156145303, -47.04554763717805},
			                           {-22.811730874830364, -47.04564002551047},
			                           {-22.811782574620327, -47.045725171139274},
			                           {-22.811845942706523, -47.045804882182644},
			                           {-22.811913182311567, -47.04587535783238},
			                           {-22.811963525550897, -47.0459746397645},
			                           {-22.81200823435193,  -47.04606135578397},
			                           {-22.811953049315065, -47.046147419396256},
			                           {-22.811933383239186, -47.04624862076585},
			                           {-22.811916277639448, -47.04635995836123},
			                           {-22.81191389474178,  -47.04646778099761},
			                           {-22.81185966047914,  -47.04656143353206},
			                           {-22.811813653394644, -47.04666124977146},
			                           {-22.811773058224635, -47.04674976950796},
			                           {-22.8117191684053,   -47.046840159824995},
			                           {-22.811697648658317, -47.04694836924696},
			                           {-22.811681821480754, -47.047059401038055},
			                           {-22.811664740510906, -47.047167119537576},
			                           {-22.81159562839789,  -47.04723056652812},
			                           {-22.8115536753156,   -47.04732219384955},
			                           {-22.811559736840643, -47.047423864296825},
			                           {-22.8115938635747,   -47.04752307439354}};

	/**
	 * Inserts dummy walking data in the internal database for all the days of
	 * all the months of the given interval.
	 *
	 * @param fromYear The first year, inclusive.
	 * @param toYear The last year, exclusive.
	 */
	public static void fillWalkingDate(final int fromYear, final int toYear) {
		// Only an inverted range is rejected. When fromYear equals toYear the year loop below runs
		// zero times, so nothing is written and only the start and end log lines appear.
		if (fromYear > toYear) {
			Logger.LOGD("Invalid parameters.");
		} else {
			new Thread(new Runnable() {
				public void run() {
					// Uptime taken before the loops so the final log can report elapsed seconds,
					// e.g. a 2500 ms run prints 2.5.
					final long now = SystemClock.uptimeMillis();
					Logger.LOGD("Filling walking data...");
					// Seeding from the wall clock gives different data on each run.
					Random r = new Random(System.currentTimeMillis());
					for (int year = fromYear; year < toYear; year++) {
						for (int month = 0; month < 12; month++) {
							// Day numbers run 1 to 31 for every month, and each one is turned into
							// epoch milliseconds by the calendar.
							for (int i = 1; i <= 31; i++) {
								long date = new GregorianCalendar(year, month, i).getTimeInMillis();
								// Writes three random values in the ranges [0, 15000), [0, 60000)
								// and [0, 1000) for that date.
								DailyData.setStepsForDate(r.nextInt(15000),
										r.nextInt(60000), r.nextInt(1000), date);
							}
						}
					}
					Logger.LOGD("Done filling walking data. (took "
							+ ((SystemClock.uptimeMillis() - now) / 1000.0f) + " seconds)");
				}
			}).start();
		}
	}

	/**
	 * Inserts a dummy training session.
	 */
	public static void addDummyTrainingData() {
		new Thread(new Runnable() {
			public void run() {
				Program program = new Program();
				program.setName("Dummy program");
				program.setSelectable(true);
				// Distance and time grow by a fixed step per waypoint, so point n sits at 10*n
				// meters and 7000*n ms; the third point (n = 2) gets 20 and 14000.
				float distance = 0.0f;
				long time = 0;
				Random randomAltitude = new Random();
				List<GeoPoint> points = new ArrayList<GeoPoint>();
				for (double[] p : DUMMY_WAYPOINTS) {
					// Altitude is random in 500 to 799, since nextInt(300) yields 0 to 299.
					points.add(new GeoPoint(distance, 0.0f, time, p, randomAltitude.nextInt(300) + 500));
					distance += 10.0f; // 10 meters
					time += 7000; // increment every 7 seconds
				}
				// The program must be inserted first: the id returned by the insert is stored on
				// the program and then copied into the training as its program reference.
				program.setId(ProgramData.insert(program));
				Training t = new Training();
				t.setTrainingProgramId(program.getId());
				// These totals are fixed values and are set independently of the generated points.
				t.setAverageSpeed(1.6f);
				t.setCaloriesBurned(1000f);
				t.setGoalCompletion(100f);
				t.setStartTime(0);
				t.setTotalDistance(5000f);
				t.setTrainingDate(new int[] {2013, 10, 28});
				t.setTrainingDuration(600000);
				t.setTrainingLabel("Dummy session");
				t.addTrainingGeoPoints(points);
				// The waypoints reach storage only through this training, since they are added to
				// it and never to the program.
				TrainingData.saveTraining(t);
			}
       	}).start();
	}
}
