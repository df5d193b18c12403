/*
 * Turns a step-history XML string into a StandardObj tree of years, months, weeks and days. Unlike
 * the other parsers it has no skipping phase and reacts to matching tags anywhere in the document.
 * Each YEAR, MONTH, WEEK or DAY start tag creates a fresh node held in a local variable, and leaf
 * elements fill the current day. Each end tag attaches the finished node to its current parent, so
 * the nesting in the XML decides which parent receives it. Parsing stops at the STANDARD end tag
 * or at the end of the document.
 */
package com.velnenor.androidapp.walkmate.parser;

import com.velnenor.androidapp.walkmate.model.StandardObj;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StandardDataParser {

    public static StandardObj parse(String data_file) throws XmlPullParserException, IOException, NullPointerException {
        XmlPullParserFactory xpp = XmlPullParserFactory.newInstance();
        xpp.setNamespaceAware(true);
        XmlPullParser myparser = xpp.newPullParser();
        myparser.setInput(new StringReader(data_file));
        int event = myparser.getEventType();
        StandardObj standardOb = new StandardObj();
        StandardObj.Year year = null;
        StandardObj.Month month = null;
        StandardObj.Week week = null;
        StandardObj.Day day = null;
        while (event != 1) {
            if (event == 2) {
                String name = myparser.getName();
                if ("YEAR".equals(name)) {
                    // Attributes are read by position, not by name. The first attribute of YEAR is
                    // the year number, and for MONTH and WEEK the first is the number and the
                    // second is the goal.
                    int yearNbr = Integer.parseInt(myparser.getAttributeValue(0));
                    year = new StandardObj.Year();
                    year.setYear(yearNbr);
                } else if ("MONTH".equals(name)) {
                    int monthNbr = Integer.parseInt(myparser.getAttributeValue(0));
                    int monthlyGoal = Integer.parseInt(myparser.getAttributeValue(1));
                    month = new StandardObj.Month();
                    month.setMonth(monthNbr);
                    month.setMonthlyGoal(monthlyGoal);
                } else if ("WEEK".equals(name)) {
                    int weekNbr = Integer.parseInt(myparser.getAttributeValue(0));
                    int weeklyGoal = Integer.parseInt(myparser.getAttributeValue(1));
                    week = new StandardObj.Week();
                    week.setWeekNumber(weekNbr);
                    week.setWeeklyGoal(weeklyGoal);
                } else if ("DAY".equals(name)) {
                    int dayNbr = Integer.parseInt(myparser.getAttributeValue(0));
                    day = new StandardObj.Day();
                    day.setDay(dayNbr);
                } else if ("STEPS".equals(name)) {
                    // Leaf elements write to the most recent DAY. If no DAY start tag came before,
                    // day is null and a NullPointerException is thrown, which the method declares.
                    int steps = Integer.parseInt(myparser.nextText());
                    day.setStepsCount(steps);
                } else if ("DAILY_GOAL".equals(name)) {
                    int dailyGoal = Integer.parseInt(myparser.nextText());
                    day.setDailyGoal(dailyGoal);
                } else if ("DISTANCE".equals(name)) {
                    float distance = Float.parseFloat(myparser.nextText());
                    day.setDistance(distance);
                } else if ("TIME".equals(name)) {
                    float time = Float.parseFloat(myparser.nextText());
                    day.setWalkingTime(time);
                }
            } else if (event == 3) {
                String name = myparser.getName();
                if ("DAY".equals(name)) {
                    // A day is attached only at its end tag, after all of its leaf values have
                    // been set.
                    week.addDay(day);
                } else if ("WEEK".equals(name)) {
                    month.addWeek(week);
                } else if ("MONTH".equals(name)) {
                    year.addMonth(month);
                } else if ("YEAR".equals(name)) {
                    standardOb.addYear(year);
                } else if ("STANDARD".equals(name)) {
                    return standardOb;
                }
            }
            event = myparser.next();
        }
        return standardOb;
    }
}
