/*
 * Reads a training-history XML string into a TrainingObj list of Training sessions. Like the
 * definitions parser, it first skips to the TRAINING start tag. Each SESSION start tag then opens
 * a new Training, child elements fill in totals and append speed, heart-rate and lap samples, and
 * the SESSION end tag adds that session to the result. Parsing returns at the TRAINING end tag, or
 * at the end of the document if that tag is never reached, with whatever sessions were completed.
 */
package com.velnenor.androidapp.walkmate.parser;

import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.TrainingObj;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TrainingDataParser {

    public static TrainingObj parse(String data_file) throws XmlPullParserException, IOException {
        XmlPullParserFactory xpp = XmlPullParserFactory.newInstance();
        xpp.setNamespaceAware(true);
        XmlPullParser myparser = xpp.newPullParser();
        myparser.setInput(new StringReader(data_file));
        TrainingObj trainingOB = new TrainingObj();
        Training training = null;
        int event = myparser.getEventType();
        String name = "";
        // The outer branch keeps calling next until a start tag named TRAINING is seen. Reaching
        // END_DOCUMENT (1) first returns an empty TrainingObj.
        while (true) {
            // Skip ahead until the TRAINING start tag has been reached
            if (!name.equals("TRAINING") || event == 1) {
                if (event == 1) {
                    return trainingOB;
                }
                event = myparser.next();
                if (event == 2) {
                    name = myparser.getName();
                }
            } else {
                while (event != 1) {
                    if (event == 2) {
                        name = myparser.getName();
                        if ("SESSION".equals(name)) {
                            training = new Training();
                            // Session attributes are taken by position: the first is the label and
                            // the second is parsed as a long id, so their order in the XML
                            // matters.
                            training.setTrainingLabel(myparser.getAttributeValue(0));
                            training.setTrainingId(Long.parseLong(myparser.getAttributeValue(1)));
                        } else if ("DISTANCE".equals(name)) {
                            float distance = Float.parseFloat(myparser.nextText());
                            training.setTotalDistance(distance);
                        } else if ("PROGRAM_ID".equals(name)) {
                            training.setTrainingProgramId(Long.parseLong(myparser.nextText()));
                        } else if ("DATE".equals(name)) {
                            long date = Long.parseLong(myparser.nextText());
                            training.setTrainingDate(date);
                        } else if ("TIME".equals(name)) {
                            long time = Long.parseLong(myparser.nextText());
                            training.setTrainingDuration(time);
                        } else if ("CALORIES".equals(name)) {
                            float calories = Float.parseFloat(myparser.nextText());
                            training.setCaloriesBurned(calories);
                        } else if ("GOAL_COMPLETION".equals(name)) {
                            float goalCompletion = Float.parseFloat(myparser.nextText());
                            training.setGoalCompletion(goalCompletion);
                        } else if ("INSERT_MANUALLY".equals(name)) {
                            int bool = Integer.parseInt(myparser.nextText());
                            training.setManually(bool == 1);
                        } else if ("INST_SPEED".equals(name)) {
                            // INST_SPEED and HEARTBEAT may repeat within a session; each
                            // occurrence appends one value, keeping document order.
                            training.addInstantSpeedValue(Float.parseFloat(myparser.nextText()));
                        } else if ("HEARTBEAT".equals(name)) {
                            training.addHeartBeatValue(Integer.parseInt(myparser.nextText()));
                        } else if ("LAP".equals(name)) {
                            // The first LAP attribute is parsed as a long lap time and the second
                            // as a float distance, so a LAP with attributes 90000 then 0.25 gives
                            // Lap(90000, 0.25).
                            long lapTime = Long.parseLong(myparser.getAttributeValue(0));
                            float lapDistance = Float.parseFloat(myparser.getAttributeValue(1));
                            Training.Lap lap = new Training.Lap(lapTime, lapDistance);
                            training.addTrainingLap(lap);
                        }
                    } else if (event == 3) {
                        name = myparser.getName();
                        if ("SESSION".equals(name)) {
                            // A session is added only at its end tag, so every child element
                            // inside it has already been applied.
                            trainingOB.addTraining(training);
                        } else if ("TRAINING".equals(name)) {
                            return trainingOB;
                        }
                    }
                    event = myparser.next();
                }
                return trainingOB;
            }
        }
    }
}
