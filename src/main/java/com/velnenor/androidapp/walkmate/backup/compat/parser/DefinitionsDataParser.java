/*
 * Reads a backup XML string into a DefinitionsObj of user settings. It first skips events up to
 * the first DEFINITIONS start tag, then fills the object from each recognised element until the
 * document ends. Most values are element text parsed as an int, a float or a 0/1 flag. GOAL_TYPE
 * and the two schedule elements also read their first attribute. Each call builds its own parser,
 * so calls share no state.
 */
package com.velnenor.androidapp.walkmate.backup.compat.parser;

import com.velnenor.androidapp.walkmate.backup.compat.DefinitionsObj;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DefinitionsDataParser {
	public static final String TAG_DEFINITIONS = "DEFINITIONS";
	
	public static DefinitionsObj parse(String xmlString)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns the local name, so the tag comparisons
		// below ignore any prefix.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlString));
		DefinitionsObj data = new DefinitionsObj();
		int event = xpp.getEventType();
		String tagName = "";
		// tagName changes only on start tags, so this stops at the first DEFINITIONS start tag or
		// at END_DOCUMENT.
		while (!tagName.equals(TAG_DEFINITIONS) && event != XmlPullParser.END_DOCUMENT) {
		    event = xpp.next();
			if (event == XmlPullParser.START_TAG) {
	            tagName = xpp.getName();
			}
		}
		// A backup without DEFINITIONS gives null, so the restore keeps the current settings.
		if (event == XmlPullParser.END_DOCUMENT) {
			return null;
		}
		// Starts on the DEFINITIONS start tag, which matches no branch. It runs to END_DOCUMENT
		// rather than to the DEFINITIONS end tag, so a recognised tag later in the document is
		// still applied.
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				tagName = xpp.getName();
				if ("DISTANCE_UNIT".equals(tagName)) {
					// nextText leaves the parser on the element's end tag, and the xpp.next() at
					// the loop's end moves past it. Non-numeric text throws NumberFormatException
					// out of parse.
					data.setDistanceUnit(Integer.parseInt(xpp.nextText()));
				} else if ("MASS_UNIT".equals(tagName)) {
					data.setMassUnit(Integer.parseInt(xpp.nextText()));
				} else if ("WEIGHT".equals(tagName)) {
					data.setWeight(Float.parseFloat(xpp.nextText()));
				} else if ("GOAL_TYPE".equals(tagName)) {
					// The attribute must be read before nextText moves off the start tag. For
					// example, an element with first attribute "5000" and text "1" gives walk goal
					// 5000 and goal type 1.
					data.setWalkGoal(Integer.parseInt(xpp.getAttributeValue(0)));
					data.setGoalType(Integer.parseInt(xpp.nextText()));
				} else if ("VOICE_FEEDBACK_STATUS".equals(tagName)) {
					int status = Integer.parseInt(xpp.nextText());
					// Only the exact value 1 enables voice feedback; 0, 2 or any other number
					// disables it.
					data.setVUIStatus(status == 1 ? true : false);
				} else if ("TIME_TRIGGER".equals(tagName)) {
					data.setVUITimeTrigger(Integer.parseInt(xpp.nextText()));
				} else if ("DISTANCE_TRIGGER".equals(tagName)) {
					data.setVUIDistanceTrigger(Float.parseFloat(xpp.nextText()));
				} else if ("LANGUAGE".equals(tagName)) {
					data.setVUILanguage(Integer.parseInt(xpp.nextText()));
				} else if ("INFORMATION".equals(tagName)) {
					// For example, "1,0,,1" splits into four strings. The empty one fails to parse
					// and is caught, so the flags are true, false, false, true.
					String[] values = xpp.nextText().split(",");
					// All four flags start false, so entries that are missing or unparseable stay
					// false.
					boolean[] information = new boolean[4];
					for (int i = 0; i < values.length; i++) {
						try {
							information[i] = Integer.parseInt(values[i]) == 1 ? true : false; 
						} catch (NumberFormatException e) { }
					}
					data.setVUIInformation(information);
				} else if ("AUTO_PAUSE".equals(tagName)) {
					data.setAutoPause(Integer.parseInt(xpp.nextText()));
				} else if ("CSCHEDULE_START".equals(tagName)) {
					// The schedule attribute is stored as the raw string. Text 1 marks the
					// schedule as enabled.
					data.setStartSchedule(xpp.getAttributeValue(0));
					data.setStartScheduleStatus(Integer.parseInt(xpp.nextText()) == 1);
				} else if ("CSCHEDULE_STOP".equals(tagName)) {
					data.setStopSchedule(xpp.getAttributeValue(0));
					data.setStopScheduleStatus(Integer.parseInt(xpp.nextText()) == 1);
				} else if ("GOAL_TYPE".equals(tagName)){
					data.setWalkGoal(Integer.parseInt(xpp.getAttributeValue(0)));
					data.setGoalType(Integer.parseInt(xpp.nextText()));
				}
			}
			event = xpp.next();
		}
		return data;

	}
}
