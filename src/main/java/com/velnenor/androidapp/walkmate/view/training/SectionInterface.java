package com.velnenor.androidapp.walkmate.view.training;

import com.velnenor.androidapp.walkmate.model.ProgramSection;

import java.util.List;

/**
 * The SectionInterface is an interface to perform different actions on the programs sections
 */
public interface SectionInterface {

    /**
     * Update the list of sections in the fragment
     * @param sections
     */
    void updateSectionList(List<ProgramSection> sections);

    /**
     * Update the section of the fragment that is visible to the user and the sequence number
     * @param currentSection
     * @param position
     */
    void updateCurrentSection(final ProgramSection currentSection, final int position);

    /**
     * Reset all sections values to editable
     */
    void resetSections();

}
