/*
 * Reads a settings XML string into one DefinitionsObj using an XmlPullParser. The method first
 * advances through events until it meets a start tag named DEFINITIONS. It then walks every later
 * start tag up to the end of the document, copying the element text (and, for some elements, the
 * first attribute) into the matching setter. Unknown elements are passed over, and if DEFINITIONS
 * never appears the new, unfilled object is returned. A value that is not a number throws
 * NumberFormatException, except inside INFORMATION.
 */
package com.velnenor.androidapp.walkmate.parser;

import com.velnenor.androidapp.walkmate.model.DefinitionsObj;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DefinitionsDataParser {

    public static DefinitionsObj parse(String fileXML) throws XmlPullParserException, IOException {
        XmlPullParserFactory xpp = XmlPullParserFactory.newInstance();
        xpp.setNamespaceAware(true);
        XmlPullParser myparser = xpp.newPullParser();
        myparser.setInput(new StringReader(fileXML));
        DefinitionsObj data = new DefinitionsObj();
        int event = myparser.getEventType();
        String name = "";
        // Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 is START_TAG and 3 is END_TAG.
        // The loop runs in two phases chosen by name, which starts empty, so the first pass always
        // takes the skipping branch.
        while (true) {
            // Skip ahead until the DEFINITIONS start tag has been reached
            if (!name.equals("DEFINITIONS") || event == 1) {
                if (event == 1) {
                    return data;
                }
                event = myparser.next();
                if (event == 2) {
                    name = myparser.getName();
                }
            } else {
                // From here on reading does not stop at the DEFINITIONS end tag, so any later
                // matching element in the document is also applied.
                while (event != 1) {
                    if (event == 2) {
                        name = myparser.getName();
                        if ("DISTANCE_UNIT".equals(name)) {
                            data.setDistanceUnit(Integer.parseInt(myparser.nextText()));
                        } else if ("MASS_UNIT".equals(name)) {
                            data.setMassUnit(Integer.parseInt(myparser.nextText()));
                        } else if ("WEIGHT".equals(name)) {
                            data.setWeight(Float.parseFloat(myparser.nextText()));
                        } else if ("GOAL_TYPE".equals(name)) {
                            // The attribute must be read before nextText, because nextText moves
                            // the parser off the start tag, where attributes are available.
                            data.setWalkGoal(Integer.parseInt(myparser.getAttributeValue(0)));
                            data.setGoalType(Integer.parseInt(myparser.nextText()));
                        } else if ("VOICE_FEEDBACK_STATUS".equals(name)) {
                            int status = Integer.parseInt(myparser.nextText());
                            // Only the text 1 turns voice feedback on; 0 or any other integer
                            // turns it off.
                            data.setVUIStatus(status == 1);
                        } else if ("TIME_TRIGGER".equals(name)) {
                            data.setVUITimeTrigger(Integer.parseInt(myparser.nextText()));
                        } else if ("DISTANCE_TRIGGER".equals(name)) {
                            data.setVUIDistanceTrigger(Float.parseFloat(myparser.nextText()));
                        } else if ("LANGUAGE".equals(name)) {
                            data.setVUILanguage(Integer.parseInt(myparser.nextText()));
                        } else if ("INFORMATION".equals(name)) {
                            // The comma-separated flags fill a fixed four-slot array in order. An
                            // entry that is not an integer stays false, so 1,0,x,1 yields true,
                            // false, false, true, and fewer than four entries leave the remaining
                            // slots false.
                            String[] information = myparser.nextText().split(",");
                            boolean[] informationList = new boolean[4];
                            for (int i = 0; i < information.length; i++) {
                                try {
                                    informationList[i] = Integer.parseInt(information[i]) == 1;
                                } catch (NumberFormatException e) {
                                }
                            }
                            data.setVUIInformation(informationList);
                        } else if ("AUTO_PAUSE".equals(name)) {
                            data.setAutoPause(Integer.parseInt(myparser.nextText()));
                        } else if ("CSCHEDULE_START".equals(name)) {
                            data.setStartSchedule(myparser.getAttributeValue(0));
                            data.setStartScheduleStatus(Integer.parseInt(myparser.nextText()) == 1);
                        } else if ("CSCHEDULE_STOP".equals(name)) {
                            data.setStopSchedule(myparser.getAttributeValue(0));
                            data.setStopScheduleStatus(Integer.parseInt(myparser.nextText()) == 1);
                        }
                    }
                    event = myparser.next();
                }
                return data;
            }
        }
    }
}
