/*
 * Rebuilds a year, month, week and day hierarchy of walking statistics from a backup XML string. A
 * start tag creates the current Year, Month, Week or Day from positional attributes, and child
 * elements fill the current Day. Each end tag attaches the finished object to its parent, so DAY
 * must nest in WEEK, WEEK in MONTH, and MONTH in YEAR. There is no scan for STANDARD: the whole
 * document is walked from the start, and parsing returns at the STANDARD end tag.
 */
package com.velnenor.androidapp.walkmate.backup.compat.parser;

import com.velnenor.androidapp.walkmate.backup.compat.StandardObj;
import com.velnenor.androidapp.walkmate.backup.compat.StandardObj.Day;
import com.velnenor.androidapp.walkmate.backup.compat.StandardObj.Month;
import com.velnenor.androidapp.walkmate.backup.compat.StandardObj.Week;
import com.velnenor.androidapp.walkmate.backup.compat.StandardObj.Year;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StandardDataParser {
	public static final String TAG_STANDARD = "STANDARD";
	
	public static StandardObj parse(String xmlString) 
			throws XmlPullParserException, IOException, NullPointerException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlString));
		int event = xpp.getEventType();
		
		StandardObj standardOb = new StandardObj();
		// Each holder keeps the latest object of its level. A new start tag replaces it, and an
		// end tag does not clear it.
		Year year = null;
		Month month = null;
		Week week = null;
		Day day = null;
		
		while (event != XmlPullParser.END_DOCUMENT) {
			if(event == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if("YEAR".equals(tag)) {
					// Attributes are read by position: attribute 0 is the number, and for MONTH
					// and WEEK attribute 1 is the goal.
					int yearNbr = Integer.parseInt(xpp.getAttributeValue(0));
					year = new Year();
					year.setYear(yearNbr);
				} else if("MONTH".equals(tag)) {
					int monthNbr = Integer.parseInt(xpp.getAttributeValue(0));
					int monthlyGoal = Integer.parseInt(xpp.getAttributeValue(1));
					month = new Month();
					month.setMonth(monthNbr);
					month.setMonthlyGoal(monthlyGoal);
				} else if("WEEK".equals(tag)) {
					int weekNbr = Integer.parseInt(xpp.getAttributeValue(0));
					int weeklyGoal = Integer.parseInt(xpp.getAttributeValue(1));
					week = new Week();
					week.setWeekNumber(weekNbr);
					week.setWeeklyGoal(weeklyGoal);
				} else if("DAY".equals(tag)) {
					int dayNbr = Integer.parseInt(xpp.getAttributeValue(0));
					day = new Day();
					day.setDay(dayNbr);
				} else if("STEPS".equals(tag)) {
					int steps = Integer.parseInt(xpp.nextText());
					day.setStepsCount(steps);
				} else if("DAILY_GOAL".equals(tag)) {
					int dailyGoal = Integer.parseInt(xpp.nextText());
					day.setDailyGoal(dailyGoal);
				} else if("DISTANCE".equals(tag)) {
					float distance = Float.parseFloat(xpp.nextText());
					day.setDistance(distance);
				} else if("TIME".equals(tag)) {
					float time = Float.parseFloat(xpp.nextText());
					// The float is scaled by 1000 and truncated; for example, "12.5" becomes
					// 12500.
					day.setWalkingTime((long)(time*1000));
				}
			} else if(event == XmlPullParser.END_TAG ) {
				String tag = xpp.getName();
				if("DAY".equals(tag)) {
					// Attaching on end tags means a day's STEPS, DAILY_GOAL, DISTANCE and TIME are
					// all set before the Day joins its week.
					week.addDay(day);
				} else if("WEEK".equals(tag)) {
					month.addWeek(week);
				} else if("MONTH".equals(tag)) {
					year.addMonth(month);
				} else if("YEAR".equals(tag)) {
					standardOb.addYear(year);
				} else if(TAG_STANDARD.equals(tag)) {
					// Returning here ignores anything after the STANDARD element.
					return standardOb;
				}
			}
			event = xpp.next();			
		}
		return standardOb;
	}
	
}
