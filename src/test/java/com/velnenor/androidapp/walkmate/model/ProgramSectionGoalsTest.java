/*
 * Drives a Program through its sections in the order the training service uses: addSection, then
 * both startSection overloads at the section's starting distance and time, then update with
 * running totals of meters and milliseconds. The checks read back the section percentage, the
 * current index, the last completed section and whether the program is finished.
 */
package com.velnenor.androidapp.walkmate.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The section goals the training service follows, in the order it calls them. */
@RunWith(RobolectricTestRunner.class)
public class ProgramSectionGoalsTest {

    /**
     * Type code, then a distance goal in meters and a time goal in milliseconds; a zero goal is no
     * goal, as the second test shows.
     */
    private static ProgramSection section(int type, float meters, long millis) {
        ProgramSection section = new ProgramSection();
        section.setType(type);
        section.setTargetDistance(meters);
        section.setTargetTime(millis);
        return section;
    }

    @Test
    public void aDistanceSectionEndsOnItsTimeLimitAndATimeSectionOnItsTimeThenTheProgramIsDone() {
        Program program = new Program();
        ProgramSection first = section(0, 100, 60000);
        ProgramSection second = section(1, 0, 30000);
        program.addSection(first);
        program.addSection(second);
        // The float overload sets the distance base and the long one the time base; the second
        // section's numbers show update measures from these.
        program.startSection(0f);
        program.startSection(0L);

        // 40 m in 30 s: half the time, 40 % of the distance
        program.update(40, 30000);
        assertEquals(40, program.getSectionCompletion(), 0.001);
        assertEquals(0, program.getCurrentSectionIndex());

        // the time runs out at 50 m: the section ends short of its distance (negative completion)
        program.update(50, 60000);
        // The 60000 ms limit is reached with 50 of 100 m walked, so completion is the distance
        // share negated and the index moves to 1.
        assertEquals(-50, program.getSectionCompletion(), 0.001);
        assertSame(first, program.getLastCompletedSection());
        assertFalse(program.isTrainingProgramCompleted(first));
        assertEquals(1, program.getCurrentSectionIndex());

        // the time section counts from its own start
        program.startSection(50f);
        program.startSection(60000L);
        program.update(70, 75000);
        // 75000 - 60000 = 15000 of 30000 ms gives 50; the 20 m walked play no part.
        assertEquals(50, program.getSectionCompletion(), 0.001);
        program.update(80, 90000);
        assertEquals(100, program.getSectionCompletion(), 0.001);
        assertSame(second, program.getLastCompletedSection());
        assertTrue(program.isTrainingProgramCompleted(second));
        assertEquals(100, program.getOverallCompletion(), 0.001);
    }

    @Test
    public void aDistanceOnlySectionEndsWhenItsDistanceIsWalked() {
        Program program = new Program();
        ProgramSection only = section(0, 200, 0);
        program.addSection(only);
        program.addSection(section(0, 0, 0)); // no goal: not kept
        assertEquals(1, program.getSections().size());
        program.startSection(0f);
        program.startSection(0L);
        // An hour passes without ending the section: with no time goal, 150 of 200 m gives 75.
        program.update(150, 3600000);
        assertEquals(75, program.getSectionCompletion(), 0.001);
        program.update(200, 3700000);
        assertEquals(100, program.getSectionCompletion(), 0.001);
        assertTrue(program.isTrainingProgramCompleted(only));
    }
}
