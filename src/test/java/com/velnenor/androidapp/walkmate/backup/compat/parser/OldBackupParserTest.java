/*
 * Checks the parsers that read the XML of old backups: StandardDataParser turns nested
 * YEAR/MONTH/WEEK/DAY elements into a StandardObj, DefinitionsDataParser turns a DEFINITIONS block
 * into a DefinitionsObj, and ProgramsDataParser and TrainingDataParser read their own sections.
 * Each test hands an XML string straight to a static parse method and checks the objects it
 * returns, so no state is shared between tests. The last test runs some parses on a worker thread
 * with a time limit, so a parse that does not end fails the test instead of stalling the run.
 */
package com.velnenor.androidapp.walkmate.backup.compat.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.androidapp.walkmate.backup.compat.DefinitionsObj;
import com.velnenor.androidapp.walkmate.backup.compat.StandardObj;
import com.velnenor.androidapp.walkmate.backup.compat.TrainingObj;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OldBackupParserTest {

    /**
     * One year, month 3 and week 11 hold two days. The first day fills every field and the second
     * has only STEPS, so the parser has to accept a day with missing elements. Both days count
     * toward the total of 2.
     */
    private static final String STANDARD = "<?xml version=\"1.0\"?><STANDARD>"
            + "<YEAR year=\"2014\"><MONTH month=\"3\" monthly_goal=\"300000\">"
            + "<WEEK week_number=\"11\" weekly_goal=\"70000\">"
            + "<DAY day_number=\"12\"><STEPS>8500</STEPS><DAILY_GOAL>10000</DAILY_GOAL>"
            + "<DISTANCE>6.2</DISTANCE><TIME>12.5</TIME></DAY>"
            + "<DAY day_number=\"13\"><STEPS>120</STEPS></DAY>"
            + "</WEEK></MONTH></YEAR></STANDARD>";

    /**
     * The goal value and the schedule time sit in attributes, while the element text carries the
     * goal type and the schedule status. INFORMATION holds a comma list whose third entry is not a
     * number.
     */
    private static final String DEFINITIONS = "<?xml version=\"1.0\"?><BACKUP><DEFINITIONS>"
            + "<DISTANCE_UNIT>1</DISTANCE_UNIT><MASS_UNIT>0</MASS_UNIT><WEIGHT>72.5</WEIGHT>"
            + "<GOAL_TYPE value=\"9000\">1</GOAL_TYPE><VOICE_FEEDBACK_STATUS>2</VOICE_FEEDBACK_STATUS>"
            + "<INFORMATION>1,0,x</INFORMATION>"
            + "<CSCHEDULE_START schedule_time=\"07:30\">1</CSCHEDULE_START>"
            + "</DEFINITIONS></BACKUP>";

    @Test
    public void readsTheStepHistoryOfAnOldBackup() throws Exception {
        StandardObj standard = StandardDataParser.parse(STANDARD);
        assertEquals(1, standard.getYears().size());
        StandardObj.Month month = standard.getYears().get(0).getMonths().get(0);
        assertEquals(3, month.getMonth());
        assertEquals(300000, month.getMonthlyGoal());
        StandardObj.Week week = month.getWeeks().get(0);
        assertEquals(70000, week.getWeeklyGoal());
        // getTotalDays counts days across the whole tree, and the two DAY elements here give 2.
        assertEquals(2, standard.getTotalDays());
        StandardObj.Day day = week.getDays().get(0);
        assertEquals(8500, day.getStepsCount());
        assertEquals(10000, day.getDailyGoal());
        assertEquals(6.2f, day.getDistance(), 0.001f);
        // The backup stores TIME as 12.5 and it comes back as 12500, so the parser is expected to
        // scale it by 1000.
        assertEquals(12500f, day.getWalkingTime(), 0.001f);
    }

    @Test(expected = NullPointerException.class)
    public void rejectsStepsOutsideADay() throws Exception {
        // A STEPS element with no enclosing DAY has no day to go into, and the parse is expected
        // to end in a NullPointerException rather than skip it.
        StandardDataParser.parse("<STANDARD><STEPS>5</STEPS></STANDARD>");
    }

    @Test
    public void readsTheSettingsOfAnOldBackup() throws Exception {
        DefinitionsObj definitions = DefinitionsDataParser.parse(DEFINITIONS);
        assertEquals(1, definitions.getDistanceUnit());
        assertEquals(72.5f, definitions.getWeight(), 0.001f);
        // The walk goal is read from the value attribute of GOAL_TYPE (9000), and the goal type
        // from its text (1).
        assertEquals(9000, definitions.getWalkGoal());
        assertEquals(1, definitions.getGoalType());
        // only 1 turns voice feedback on
        assertTrue(!definitions.isVUIStatus());
        // From "1,0,x", 1 gives true, 0 gives false and the non-number x gives false. The fourth
        // slot, absent from the list, stays false.
        assertArrayEquals(new boolean[] {true, false, false, false}, definitions.getVUIInformation());
        assertEquals("07:30", definitions.getStartSchedule());
        // The schedule's time comes from the schedule_time attribute, and its on/off state comes
        // from the element text, 1 here.
        assertTrue(definitions.isStartScheduleStatus());
    }

    /** Gives the parse's result, or fails when it does not end within 20 s. */
    private static <T> T parsed(java.util.concurrent.Callable<T> parse) throws Exception {
        // get throws a TimeoutException after 20 s, which fails the calling test. An exception
        // thrown by the parse itself comes back wrapped in an ExecutionException.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(parse)
                .get(20, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void anOldBackupWithoutASectionGivesNothingForItAndEachSessionItsOwnSpeedTimes() throws Exception {
        // This backup holds only STANDARD, so each parser has to look for a section that is not
        // there.
        String steps = "<?xml version=\"1.0\"?><BACKUP><STANDARD></STANDARD></BACKUP>";
        // Missing settings give null, while missing programs and trainings give empty lists rather
        // than null.
        assertNull(parsed(() -> DefinitionsDataParser.parse(steps)));
        assertTrue(parsed(() -> ProgramsDataParser.parse(steps)).getPrograms().isEmpty());
        assertTrue(parsed(() -> TrainingDataParser.parse(steps)).getTrainings().isEmpty());

        TrainingObj trainings = TrainingDataParser.parse("<BACKUP><TRAINING>"
                + "<SESSION name=\"A\" id=\"1\"><INST_SPEED>1.2</INST_SPEED><INST_SPEED>1.3</INST_SPEED></SESSION>"
                + "<SESSION name=\"B\" id=\"2\"><INST_SPEED>1.4</INST_SPEED></SESSION></TRAINING></BACKUP>");
        // Each INST_SPEED adds a point 2000 ms after the previous one in its session. In A the
        // second point is at 4000, and B starts over, so its first point is at 2000 rather than
        // 6000.
        assertEquals(4000, trainings.getTrainings().get(0).getTrainingGeoPoints().get(1).getTime());
        assertEquals(2000, trainings.getTrainings().get(1).getTrainingGeoPoints().get(0).getTime());
    }
}
