/*
 * Converts a backup XML string into a TrainingObj of Training sessions. After skipping to the
 * first TRAINING start tag, each SESSION start tag begins a new Training and resets the
 * per-session counters. Child elements then set totals and append speed samples, heart rates and
 * laps. The SESSION end tag adds the Training to the result. Parsing returns at the TRAINING end
 * tag, or at document end.
 */
package com.velnenor.androidapp.walkmate.backup.compat.parser;

import com.velnenor.androidapp.walkmate.backup.compat.TrainingObj;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Training;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TrainingDataParser {
	public static final String TAG_TRAINING = "TRAINING"; 
	
	public static TrainingObj parse(String xmlString) 
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlString) );
		TrainingObj trainingOB = new TrainingObj();
		Training training = null;
		
		int event = xpp.getEventType();
		String tagName = "";
		while (!tagName.equals(TAG_TRAINING) && event != XmlPullParser.END_DOCUMENT) {
			event = xpp.next();
			if (event == XmlPullParser.START_TAG) {
				tagName = xpp.getName();
			}
		}
		
		// These running counters span one session's events and are reset at each SESSION start, so
		// laps and speed samples never carry over between sessions.
		long totalLapTime = 0;
		float totalLapDistance = 0;
		long timeInstSpeed = 0;
		while (event != XmlPullParser.END_DOCUMENT) {
			if(event == XmlPullParser.START_TAG ) {
				tagName = xpp.getName();
				if("SESSION".equals(tagName)) {
					training = new Training();
					totalLapDistance = 0;
					totalLapTime = 0;
					timeInstSpeed = 0;
					// Attribute 0 is the label and attribute 1 the id, read by position rather
					// than by name.
					training.setTrainingLabel(xpp.getAttributeValue(0)); //Session Name
					training.setTrainingId(Long.parseLong(xpp.getAttributeValue(1)));
				} else if("DISTANCE".equals(tagName)) {
					float distance = Float.parseFloat(xpp.nextText());
					// Child elements require an open SESSION, since they write to the current
					// training.
					training.setTotalDistance(distance);
				} else if("PROGRAM_ID".equals(tagName)) {
					training.setTrainingProgramId(Long.parseLong(xpp.nextText()));
				} else if("DATE".equals(tagName)) {
					long date = Long.parseLong(xpp.nextText());
					training.setTrainingDate(date);
				} else if("TIME".equals(tagName)) {
					long time = Long.parseLong(xpp.nextText());
					training.setTrainingDuration(time);
				} else if("CALORIES".equals(tagName)) {
					float calories = Float.parseFloat(xpp.nextText());
					training.setCaloriesBurned(calories);
				} else if("GOAL_COMPLETION".equals(tagName)) {
					float goalCompletion = Float.parseFloat(xpp.nextText());
					training.setGoalCompletion(goalCompletion);
				} else if("INST_SPEED".equals(tagName)) {
					float speedInMs = Float.parseFloat(xpp.nextText());
					// Speed samples are spaced 2000 ms apart
					timeInstSpeed += 2000;
					// The counter rises before the point is built, so the first sample is stamped
					// 2000 and the third 6000. Each point gets a new zero-filled double[2].
					GeoPoint newPoint = new GeoPoint(0, speedInMs, timeInstSpeed, new double[2], 0);
					training.addTrainingGeoPoint(newPoint);
				} else if("HEARTBEAT".equals(tagName)) {
					// Heart rates are appended in document order.
					training.addHeartRateValue(Integer.parseInt(xpp.nextText()));
				} else if("LAP".equals(tagName)) {
					// Sections store running totals. For example, laps with attributes (60, 200)
					// then (70, 210) give sections with time 60 and distance 200, then time 130
					// and distance 410.
					totalLapTime += Long.parseLong(xpp.getAttributeValue(0));
					totalLapDistance += Float.parseFloat(xpp.getAttributeValue(1));
					Training.Section s = new Training.Section();
					s.setDistance(totalLapDistance);
					s.setTime(totalLapTime);
					training.addSection(s);
				}
			} else if(event == XmlPullParser.END_TAG ) {
				tagName = xpp.getName();
				if("SESSION".equals(tagName)) {
					// A session is added only when its end tag arrives, so a SESSION left unclosed
					// is never added.
					trainingOB.addTraining(training);
				} else if(TAG_TRAINING.equals(tagName)) {
					return trainingOB;
				}
			}
			event = xpp.next();
		}
		return trainingOB;
	}
}
