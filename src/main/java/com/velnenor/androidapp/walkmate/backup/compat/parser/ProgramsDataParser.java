/*
 * Builds a ProgramObj of training programs from a backup XML string. After skipping to the first
 * TRAINING_PROGRAM start tag, each PROGRAM start tag creates the current Program from its
 * attributes. Each INTERVAL adds a ProgramSection to that current Program. The PROGRAM end tag
 * then adds the finished Program to the result. Parsing returns at the TRAINING_PROGRAM end tag,
 * or at document end with whatever has been collected.
 */
package com.velnenor.androidapp.walkmate.backup.compat.parser;

import com.velnenor.androidapp.walkmate.backup.compat.ProgramObj;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProgramsDataParser {
	/**
	 * These match the INTERVAL level attribute, and each selects one of the average speeds below
	 * as the section pace.
	 */
	public static final int TRAINING_LEVEL_LIGHT = 0;
	public static final int TRAINING_LEVEL_MODERATE = 1;
	public static final int TRAINING_LEVEL_INTENSE = 2;
	public static final String TAG_TRAINING_PROGRAM = "TRAINING_PROGRAM";
	
	/** The recommended average speeds for each training level. */
	public static final float 
			LIGHT_AVERAGE_SPEED = 1.38f, 
			MODERATE_AVERAGE_SPEED = 3.33f, 
			INTENSE_AVERAGE_SPEED = 4.72f;
	
	public static ProgramObj parse(String xmlString ) 
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlString));
		
		ProgramObj programOB = new ProgramObj();
		// Holds the program being built, so INTERVAL elements must appear inside a PROGRAM
		// element.
		Program program = null;
		
		int event = xpp.getEventType();
		String tagName = "";
		// If there is no TRAINING_PROGRAM tag, event is already END_DOCUMENT, so the main loop is
		// skipped and an empty ProgramObj is returned.
		while (!tagName.equals(TAG_TRAINING_PROGRAM) && event != XmlPullParser.END_DOCUMENT) {
			event = xpp.next();
			if (event == XmlPullParser.START_TAG) {
				tagName = xpp.getName();
			}
		}
		
		while (event != XmlPullParser.END_DOCUMENT) {
			if(event == XmlPullParser.START_TAG) {
				tagName = xpp.getName();

				if("PROGRAM".equals(tagName)) {
					program = new Program();
					// Attributes are looked up by name with no namespace, so their order does not
					// matter. A missing id or selectable gives null, and Integer.parseInt then
					// throws NumberFormatException.
					program.setName(xpp.getAttributeValue("", "name"));
					program.setId(Integer.parseInt(xpp.getAttributeValue("", "id")));
					int selectable = Integer.parseInt(xpp.getAttributeValue("", "selectable"));
					// Any nonzero value counts as selectable; for example, "2" gives true.
					program.setSelectable(selectable != 0);
				} else if("INTERVAL".equals(tagName)) {
					ProgramSection section = new ProgramSection();
					section.setType(Integer.parseInt(xpp.getAttributeValue("", "type")));
					// Determine the level during a switch statement
					int sectionLevel = Integer.parseInt(xpp.getAttributeValue("", "level"));
					// For example, level "1" sets pace 3.33f. An unknown level only logs a warning
					// and sets no pace.
					switch(sectionLevel){						
						case TRAINING_LEVEL_LIGHT :
							section.setPace(LIGHT_AVERAGE_SPEED);
							break;						
						case TRAINING_LEVEL_MODERATE :
							section.setPace(MODERATE_AVERAGE_SPEED);
							break;						
						case TRAINING_LEVEL_INTENSE :
							section.setPace(INTENSE_AVERAGE_SPEED);
							break;
						default:
							Logger.LOGW(ProgramsDataParser.class.getName(), "Invalid Switch Level");
					}
					// Type 0 reads value as a float target distance, and any other type reads it
					// as a long target time. For example, type "0" with value "1.5" sets distance
					// 1.5, but type "1" with value "1.5" throws NumberFormatException.
					if (section.getType() == 0) {
						section.setTargetDistance(Float.parseFloat(xpp.getAttributeValue("", "value")));
					} else {
						section.setTargetTime(Long.parseLong(xpp.getAttributeValue("", "value")));
					}
					program.addSection(section);	
				}
			} else if(event == XmlPullParser.END_TAG ) {
				// On an end tag, getName gives the closing element's name.
				tagName = xpp.getName();
				if("PROGRAM".equals(tagName)) {
					programOB.addProgram(program);
				} else if("TRAINING_PROGRAM".equals(tagName)) {
					return programOB;
				}
			}
			event = xpp.next();
		}
		return programOB;
		
	}
}
