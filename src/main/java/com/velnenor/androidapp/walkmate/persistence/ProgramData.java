package com.velnenor.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.view.training.program.SectionEditorDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Data class helping to access the program related data in the DB
 */

public class ProgramData extends Data {

    private ProgramData() {
        // Utility class
    }

    /**
     * Inserts a program to the database
     *
     * @param program Program to be inserted
     * @return The generated id of the inserted element
     */
    public static long insert(Program program) {
        ContentValues values = new ContentValues();

        values.put("training_program_name", program.getName());
        values.put("training_program_selectable", program.isSelectable() ? 1 : 0);
        values.put("training_program_generated", program.isGenerated() ? 1 : 0);
        // An id of -1 means the program is new, so _id is left out and the database assigns one;
        // any other id is written as the row's key.
        if (program.getId() != -1L) {
            values.put("_id", program.getId());
        }
        long id = getConnection().getWritableDatabase().insert("walkmate_training_programs", null, values);
        // The generated id is stored on the program before the sections are written, because the
        // sections are keyed by it.
        program.setId(id);
        if (program.hasSections()) {
            insertSections(program.getId(), program.getSections());
        }
        return id;
    }

    private static void insertSections(long id, Collection<ProgramSection> intervals) {
        // Existing sections are removed first, so the given collection replaces rather than
        // extends the program's sections.
        getConnection().getWritableDatabase().delete("walkmate_training_programs_sections",
                "training_program_id=" + id, null);
        // One ContentValues is reused for every row: the program id is set once and each put
        // overwrites the previous section's fields.
        ContentValues values = new ContentValues();
        values.put("training_program_id", id);
        for (ProgramSection i : intervals) {
            values.put("training_interval_pace", i.getPace());
            values.put("training_interval_type", i.getType());
            values.put("training_interval_value", i.getTargetTime());
            values.put("training_interval_distance", i.getTargetDistance());

            getConnection().getWritableDatabase().insert("walkmate_training_programs_sections", null, values);
        }

    }

    /**
     * Updates a program in the database
     *
     * @param tp Program to be updated
     */
    public static void update(Program tp) {
        ContentValues values = new ContentValues();
        values.put("training_program_name", tp.getName());
        values.put("training_program_selectable", tp.isSelectable());
        values.put("training_program_generated", tp.isGenerated());
        getConnection().getWritableDatabase().update("walkmate_training_programs", values, "_id=" + tp.getId(), null);
        getConnection().getWritableDatabase().delete("walkmate_training_programs_sections",
                "training_program_id=" + tp.getId(), null);
        if (tp.hasSections()) {
            insertSections(tp.getId(), tp.getSections());
        }
    }

    /**
     * Duplicates a program in the database; in case the param program is selected default, the duplicate
     * will be selected default.
     * The old program will be hidden if it contains trainings, or deleted otherwise.
     *
     * @param prog the program to be copied and replaced
     */
    public static void copyReplaceProgram(Program prog) {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        // The default id is read before deleteOrHideProgram, because that call resets the stored
        // default to -1 when it matches this program.
        long defaultProgramIdForWatch = prefs.getDefaultProgramIDForWatch();
        deleteOrHideProgram(prog.getId());
        if (defaultProgramIdForWatch != prog.getId()) {
            copyProgram(prog);
        } else {
            long newId = copyProgram(prog);
            prefs.setDefaultProgramForWatch(newId);
        }
    }

    private static long copyProgram(Program prog) {
        // This mutates the caller's program so that insert treats it as new and takes the id the
        // database assigns.
        prog.setId(-1L);
        return insert(prog);
    }

    /**
     * Browse the database
     *
     * @param selectableOnly if true, will select only the selectable programs, else will return all
     * @return Returns the list of selectable programs when <code>selectableOnly</code> is true, otherwise returns all programs, incuding
     * the ones that can't be managed in the GUI
     */
    public static ArrayList<Program> select(boolean selectableOnly) {
        Cursor cursor = null;
        ArrayList<Program> programs = new ArrayList<Program>();
        try {
            String selection = null;
            if (selectableOnly) {
                // Generated programs are left out even when they are marked selectable.
                selection = "training_program_selectable = 1 AND training_program_generated = 0";
            }

            cursor = getConnection().getReadableDatabase().query("walkmate_training_programs", new String[]{"*"},
                    selection, null, null, null, "_id DESC");
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Program program = new Program();
                    program.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    program.setName(cursor.getString(cursor.getColumnIndex("training_program_name")));
                    program.setSections(new ArrayList<ProgramSection>());
                    program.addSections(getSections(program.getId()));
                    program.setSelectable(cursor.getInt(cursor.getColumnIndex("training_program_selectable")) == 1);
                    program.setGenerated(cursor.getInt(cursor.getColumnIndex("training_program_generated")) == 1);
                    programs.add(program);
                    cursor.moveToNext();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return programs;
    }


    /**
     * @return the ten newest selectable programs, see {@link #select(boolean)}
     */
    public static ArrayList<Program> selectLastTen() {
        return selectLastTen(true);
    }

    /**
     * @param selectableOnly as in {@link #select(boolean)}
     * @return the ten newest programs, newest first
     */
    public static ArrayList<Program> selectLastTen(boolean selectableOnly) {
        ArrayList<Program> programs = select(selectableOnly);
        if (programs.size() > DatabaseConstants.LIMIT_TEN) {
            programs = new ArrayList<Program>(programs.subList(0, DatabaseConstants.LIMIT_TEN));
        }
        return programs;
    }

    /**
     * Same as {@link #getSections(long)}.
     */
    public static ArrayList<ProgramSection> selectSectionByProgramId(long programId) {
        return getSections(programId);
    }

    /**
     * Deletes every program row; their sections are left for
     * {@link #deleteSectionsByPrograms(List)}.
     *
     * @return the programs that were deleted
     */
    public static List<Program> deleteAllPrograms() {
        List<Program> programs = select(false);
        getConnection().getWritableDatabase().delete("walkmate_training_programs", null, null);
        return programs;
    }

    /**
     * Deletes the sections of the given programs.
     */
    public static void deleteSectionsByPrograms(List<Program> programs) {
        for (Program program : programs) {
            getConnection().getWritableDatabase().delete("walkmate_training_programs_sections",
                    "training_program_id = ?", new String[] {
                        String.valueOf(program.getId())
                    });
        }
    }

    /**
     * Browse the database
     *
     * @param programId is the ID of the Program that we want to select
     */
    public static Program select(long programId) {
        Cursor cursor = null;
        Program program = null;
        try {
            cursor = getConnection().getReadableDatabase().query("walkmate_training_programs", new String[]{"*"},
                    "_id=" + programId, null, null, null, null);
            if (cursor.moveToFirst()) {
                program = new Program();
                program.setId(programId);
                program.setGenerated(cursor.getInt(cursor.getColumnIndex("training_program_generated")) == 1);
                program.setSelectable(cursor.getInt(cursor.getColumnIndex("training_program_selectable")) == 1);
                program.setName(cursor.getString(cursor.getColumnIndex("training_program_name")));
                program.setSections(new ArrayList<ProgramSection>());
                program.addSections(getSections(programId));
            }
        } catch (NullPointerException e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return program;
    }

    /**
     * Returns a list of sections contained in the given program
     *
     * @param id Id of the required program
     * @return The sections contained in the program with the given id
     */
    public static ArrayList<ProgramSection> getSections(long id) {
        Cursor cursor = null;
        ArrayList<ProgramSection> intervals = null;
        try {
            cursor = getConnection().getReadableDatabase().query("walkmate_training_programs_sections", new String[]{"*"},
                    "training_program_id = " + id, null, null, null, null);
            if (cursor.moveToFirst()) {

                intervals = new ArrayList<ProgramSection>();
                while (!cursor.isAfterLast()) {
                    ProgramSection i = new ProgramSection();
                    i.setType(cursor.getInt(cursor.getColumnIndex("training_interval_type")));
                    i.setPace(cursor.getFloat(cursor.getColumnIndex("training_interval_pace")));
                    int indexTime = cursor.getColumnIndex("training_interval_value");
                    int indexDistance = cursor.getColumnIndex("training_interval_distance");
                    i.setTargetTime(cursor.getLong(indexTime));
                    i.setTargetDistance(cursor.getLong(indexDistance));
                    intervals.add(i);
                    cursor.moveToNext();
                }
            }
        } catch (NullPointerException e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return intervals;
    }

    /**
     * Delete a program from the database; it will be hidden if it has trainings associated with it, the
     * program with its intervals will be wiped from the db otherwise
     *
     * @param id ID of the program that needs to be deleted
     */
    public static void deleteOrHideProgram(long id) {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        int trainingsForThisProgram = TrainingData.getTrainingsByProgramId(id).size();
        // A program that still has trainings is only hidden, so those trainings keep a program row
        // to point to.
        if (trainingsForThisProgram != 0) {
            Program program = select(id);
            program.setSelectable(false);
            update(program);
        } else {
            getConnection().getWritableDatabase().delete("walkmate_training_programs",
                    "_id=" + id, null);
            getConnection().getWritableDatabase().delete("walkmate_training_programs_sections",
                    "training_program_id=" + id, null);
        }
        // if this happens to be chosen by a watch as the default program, we remove it.
        if (prefs.getDefaultProgramIDForWatch() == id) {
            prefs.setDefaultProgramForWatch(-1L);
        }

    }

    /**
     * Deletes a program from the DB if it's hidden (generated or selectable=0) and it only has one training
     *
     * @param id ID of the hidden program to be deleted
     */
    public static void deleteHiddenEmptyProgram(long id) {
        int trainings = TrainingData.getTrainingsByProgramId(id).size();
        // The count includes the training that still refers to the program, so one means that
        // training is the only user.
        if (trainings == 1) {
            // The extra condition stops this from ever deleting a visible, user-managed program.
            int res = getConnection().getWritableDatabase().delete("walkmate_training_programs",
                    "_id=" + id + " AND (training_program_generated=1 OR" +
                            " training_program_selectable=0)", null);
            // Sections are removed only when the program row was deleted.
            if (res > 0) {
                getConnection().getWritableDatabase().delete("walkmate_training_programs_sections",
                        "training_program_id=" + id, null);
            }
        }
    }

    /**
     * This function takes a training instance, creates a Program object and inserts it in the db, then returns the program instance
     *
     * @param training is the training used for generating the program
     * @return is the Program that was generated
     */
    public static synchronized Program insertTrainingAsProgram(Training training) {

        Program program = new Program();
        program.setName(training.getTrainingLabel());
        program.setGenerated(true);
        ProgramSection section;

        // if the input training is structured like a program, then we simply convert the sections in the input training to sections in the output program
        if (training.getTrainingSections().size() > 0) {
            float distanceAtStart = 0;
            for (int i = 0; i < training.getTrainingSections().size(); i++) {
                Training.Section trainingSection = training.getTrainingSections().get(i);
                section = new ProgramSection();
                section.setTargetDistance(trainingSection.getDistance());
                section.setDistanceAtStart(distanceAtStart);
                section.setDistance(trainingSection.getDistance());
                section.setType(0);
                // Pace is distance per second, e.g. 1500 over 600000 ms gives 1500 / 600 = 2.5. A
                // zero section time yields an infinite or NaN float, not an exception.
                section.setPace((trainingSection.getDistance()) / (trainingSection.getTime() / 1000f));
                program.addSection(section);
                // The next section's start distance is the running total of all earlier sections.
                distanceAtStart += trainingSection.getDistance();
            }
        } else {
            // if the input training is not structured like a training... then we create the sections

            // if training duration is less than 2h then one section is enough
            if (training.getTrainingDuration() < 2 * 60 * 60 * 1000) {
                section = new ProgramSection();
                section.setTargetTime(training.getTrainingDuration());
                section.setType(1);
                // Type 1 sections target a time; the loop below uses the same type, while the
                // converted sections above use type 0 with a target distance.
                section.setPace(training.getTotalDistance() / (training.getTrainingDuration() / 1000f));
                program.addSection(section);
            } else {
                // if more than 2h, we create several 2h sections
                long remainingTime = training.getTrainingDuration();

                // Splits the duration into two-hour chunks with a shorter last chunk, e.g.
                // 18,000,000 ms gives 7,200,000, 7,200,000 and 3,600,000.
                do {
                    section = new ProgramSection();
                    section.setTargetTime((remainingTime >= SectionEditorDialog.WM_MAX_TIME) ? SectionEditorDialog.WM_MAX_TIME : remainingTime);
                    section.setType(1);
                    // Every chunk gets the same pace: the whole training distance divided by the
                    // whole training duration in seconds.
                    section.setPace(training.getTotalDistance() / (training.getTrainingDuration() / 1000f));
                    program.addSection(section);
                    remainingTime -= SectionEditorDialog.WM_MAX_TIME;
                } while (remainingTime > 0);
            }
        }

        long id = insert(program);
        program.setId(id);

        return program;
    }

    /**
     * Finds all the trainings generated by ghosts which took place in the given month, then returns the
     * programs associated to them.
     *
     * @param year  the year within which to search
     * @param month the month within which to search
     * @return a list with the programs associated to ghost trainings in the given month.
     */
    public synchronized static List<Program> getGhostProgramsByMonth(int year, int month) {

        // First set up a calendar to find the first and the last day of the given month
        Calendar calendar = GregorianCalendar.getInstance();
        // month is zero-based, as Calendar.MONTH expects. firstDay is local midnight on the first
        // day of that month.
        calendar.clear();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        long firstDay = calendar.getTimeInMillis();

        // The last day of the month is read from the calendar set above, so month length and leap
        // years are handled, e.g. 29 for February 2024.
        Calendar toCal = new GregorianCalendar(year, month, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        toCal.set(Calendar.HOUR_OF_DAY, toCal.getMaximum(Calendar.HOUR_OF_DAY));
        toCal.set(Calendar.MINUTE, toCal.getMaximum(Calendar.MINUTE));
        toCal.set(Calendar.SECOND, toCal.getMaximum(Calendar.SECOND));
        toCal.set(Calendar.MILLISECOND, toCal.getMaximum(Calendar.MILLISECOND));
        // lastDay is 23:59:59.999 on that day, so BETWEEN, which is inclusive, covers the whole
        // month.
        long lastDay = toCal.getTimeInMillis();
        List<Program> returnList = new ArrayList<Program>();

        // {4} is "_id", used both for the program key and for the training row key matched against
        // the ghost relation's fk_training_id.
        String q = MessageFormat.format("select distinct tp._id from {0} as tp, {1} as td, {2} as gt where td.{3} = tp.{4} and td.{5} between ? and ? and td.{4} = gt.{6};",
                "walkmate_training_programs", "walkmate_training_data",
                "walkmate_table_training_ghost_relation", "training_program_id", "_id", "training_date", "fk_training_id");

        String[] args = new String[]{String.valueOf(firstDay), String.valueOf(lastDay)};
        Cursor c = getConnection().getReadableDatabase().rawQuery(q, args);
        if (c != null) {
            // Despite its name, this array holds distinct program _id values, one slot per result
            // row indexed by cursor position.
            String[] trainingIds = new String[c.getCount()];
            while (c.moveToNext()) {
                trainingIds[c.getPosition()] = String.valueOf(c.getLong(c.getColumnIndex("_id")));
            }
            if (!c.isClosed()) c.close();

            // Returning early keeps the next query from being built with an empty IN () list.
            if (trainingIds.length == 0) return returnList;
            // Arrays.toString gives "[3, 7]"; stripping the brackets leaves "3, 7" for the IN
            // list. The ids are already strings, so MessageFormat inserts them as they are,
            // without number grouping.
            String formattedIds = Arrays.toString(trainingIds).replaceAll("[\\[\\]]", "");
            q = MessageFormat.format("select * from {0} where {1} in ({2})", "walkmate_training_programs", "_id", formattedIds);
            c = getConnection().getReadableDatabase().rawQuery(q, null);

            if (c != null && c.getCount() != 0) {
                while (c.moveToNext()) {
                    Program program = new Program();
                    program.setId(c.getLong(c.getColumnIndex("_id")));
                    program.setName(c.getString(c.getColumnIndex("training_program_name")));
                    program.setSections(new ArrayList<ProgramSection>());
                    program.addSections(getSections(program.getId()));
                    returnList.add(program);
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
        return returnList;
    }
}
