/*
 * Builds a ProgramObj holding training programs from an XML string. The parser first skips to the
 * TRAINING_PROGRAM start tag. A PROGRAM start tag then creates a TrainingProgram from its
 * attributes, each INTERVAL start tag appends an interval to that current program, and the PROGRAM
 * end tag adds the finished program to the result. Parsing ends at the TRAINING_PROGRAM end tag or
 * at the end of the document.
 */
package com.velnenor.androidapp.walkmate.parser;

import com.velnenor.androidapp.walkmate.model.ProgramObj;
import com.velnenor.androidapp.walkmate.model.TrainingInterval;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProgramsDataParser {

    public static ProgramObj parse(String fileXML) throws XmlPullParserException, IOException {
        XmlPullParserFactory xpp = XmlPullParserFactory.newInstance();
        xpp.setNamespaceAware(true);
        XmlPullParser myparser = xpp.newPullParser();
        myparser.setInput(new StringReader(fileXML));
        ProgramObj programOB = new ProgramObj();
        TrainingProgram program = null;
        int event = myparser.getEventType();
        String name = "";
        while (true) {
            // Skip ahead until the TRAINING_PROGRAM start tag has been reached
            if (!name.equals("TRAINING_PROGRAM") || event == 1) {
                if (event == 1) {
                    return programOB;
                }
                event = myparser.next();
                if (event == 2) {
                    name = myparser.getName();
                }
            } else {
                while (event != 1) {
                    if (event == 2) {
                        name = myparser.getName();
                        if ("PROGRAM".equals(name)) {
                            program = new TrainingProgram();
                            // Attributes are looked up by name in the empty namespace. A missing
                            // id or selectable attribute gives null, and Integer.parseInt then
                            // throws NumberFormatException.
                            program.setName(myparser.getAttributeValue("", "name"));
                            program.setId(Integer.parseInt(myparser.getAttributeValue("", "id")));
                            int selectable = Integer.parseInt(myparser.getAttributeValue("", "selectable"));
                            // Any nonzero selectable value, such as 2, counts as selectable.
                            program.setSelectable(selectable != 0);
                        } else if ("INTERVAL".equals(name)) {
                            TrainingInterval interval = new TrainingInterval();
                            interval.setType(Integer.parseInt(myparser.getAttributeValue("", "type")));
                            interval.setLevel(Integer.parseInt(myparser.getAttributeValue("", "level")));
                            // The type decides how value is read: type 0 stores it as a float
                            // distance, so value 1.5 becomes 1.5, while any other type stores it
                            // as a long time, so value 600 becomes 600.
                            if (interval.getType() == 0) {
                                interval.setTargetDistance(Float.parseFloat(myparser.getAttributeValue("", "value")));
                            } else {
                                interval.setTargetTime(Long.parseLong(myparser.getAttributeValue("", "value")));
                            }
                            program.addInterval(interval);
                        }
                    } else if (event == 3) {
                        name = myparser.getName();
                        if ("PROGRAM".equals(name)) {
                            // The program is added only when its end tag arrives, so by then it
                            // holds all of its intervals.
                            programOB.addProgram(program);
                        } else if ("TRAINING_PROGRAM".equals(name)) {
                            return programOB;
                        }
                    }
                    event = myparser.next();
                }
                return programOB;
            }
        }
    }
}
