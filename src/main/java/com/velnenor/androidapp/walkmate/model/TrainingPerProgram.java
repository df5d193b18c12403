package com.velnenor.androidapp.walkmate.model;

import java.text.Normalizer;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class used to hold the trainings made in a program.
 */
public class TrainingPerProgram {

    /**
     * The different item types which this class can represent.
     */
    public static enum ITEM_TYPE {
        /**
         * Training that was done without a program.
         */
        FREE_TRAINING,
        /**
         * A piece of UI used as header / separator.
         */
        HEADER,
        /**
         * Training that was done with a program.
         */
        PROGRAMMED_TRAINING
    }

    /**
     * The program that these trainings came from.
     */
    private Program mProgram;

    /**
     * A list of all the trainings done in this program.
     */
    private List<Training> mTrainings;

    private String mTitle;

    /**
     * Decides which fields hold values. HEADER items have neither a program nor trainings, and
     * FREE_TRAINING items have one training and no program.
     */
    private ITEM_TYPE mTrainingType;

    /**
     * Constructs a {@link TrainingPerProgram} object for a programmed training.
     *
     * @param program Program that these trainings came from.
     * @param trainings All the trainings done with this program.
     */
    public TrainingPerProgram(Program program, List<Training> trainings) {
        this.mProgram = program;
        // The program must be non-null. Its name is captured once, so renaming the program later
        // does not change the title.
        this.mTitle = mProgram.getName();
        this.mTrainingType = ITEM_TYPE.PROGRAMMED_TRAINING;
        this.mTrainings = new LinkedList<Training>();
        // Copies into a LinkedList, so later changes to the caller's list are not seen.
        this.mTrainings.addAll(trainings);
    }

    /**
     * Constructs a {@link TrainingPerProgram} object for a programmed training group when no
     * trainings for this program exist.
     *
     * @param program Program that these trainings came from.
     */
    public TrainingPerProgram(Program program) {
        this.mProgram = program;
        this.mTitle = mProgram.getName();
        this.mTrainingType = ITEM_TYPE.PROGRAMMED_TRAINING;
        this.mTrainings = new LinkedList<Training>();
    }

    /**
     * Constructs a header element in list view.
     *
     * @param headerTitle Title to be shown in the header.
     */
    public TrainingPerProgram(String headerTitle) {
        // mTrainings and mProgram stay null here. getTrainings returns null and getTraining
        // throws, while the type-switching getters return 0.
        this.mTrainingType = ITEM_TYPE.HEADER;
        this.mTitle = headerTitle;
    }

    /**
     * Constructs a {@link TrainingPerProgram} object for a free training.
     *
     * @param training The training done without a program.
     */
    public TrainingPerProgram(Training training) {
        this.mTrainingType = ITEM_TYPE.FREE_TRAINING;
        this.mTitle = training.getTrainingLabel();
        this.mTrainings = new LinkedList<Training>();
        this.mTrainings.add(training);
    }

    /**
     * @param position Position of the training required in the list of trainings.
     * @return Training that is situated at the given position.
     */
    public Training getTraining(int position) {
        // LinkedList.get walks the list, and the position must be between 0 and size - 1.
        return mTrainings.get(position);
    }

    /**
     * Number of children under this part of the tree.
     * 
     * @return the size of All the trainings done with this program.
     */
    public int getChildrenCount() {

        int result = 0;
        switch (this.mTrainingType) {
            case FREE_TRAINING:
            case PROGRAMMED_TRAINING:
                result = mTrainings.size();
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * All the trainings done using the current program. If the training was done without a program
     * then the list only contains the training needed
     * 
     * @return The list of all the trainings done with this program.
     */
    public List<Training> getTrainings() {
        return mTrainings;
    }

    /**
     * @return The program these trainings were done with or null if no program was used.
     */
    public Program getProgram() {
        return this.mProgram;
    }

    public ITEM_TYPE getTrainingType() {
        return this.mTrainingType;
    }

    /**
     * @return The title of the current {@link TrainingPerProgram} which will be the name of the
     *         program if the trainings are done using a program or the title of the training if
     *         they are done without a program.
     */
    public String getTitle() {
        return this.mTitle;
    }

    /**
     * @return How many sections there are in the training if it was done without a program or
     *         how many sections in total were planned for the program if a programmed training.
     */
    public int getSectionCount() {

        int result = 0;
        switch (this.mTrainingType) {
            case FREE_TRAINING:
                // The constructor's training is at index 0, so this reflects only that training.
                result = mTrainings.get(0).getTrainingSections().size();
                break;
            case PROGRAMMED_TRAINING:
                // A programmed group reports the program's planned values, not figures from the
                // trainings done.
                result = mProgram.getSections().size();
                break;
            default:
        }
        return result;
    }

    /**
     * @return The average speed of a training or planned average speed for a group of programmed
     *         trainings.
     */
    public float getAverageSpeed() {

        float result = 0f;
        switch (this.mTrainingType) {
            case FREE_TRAINING:
                result = this.mTrainings.get(0).getAverageSpeed();
                break;
            case PROGRAMMED_TRAINING:
                result = this.mProgram.getAverageSpeed();
                break;
            default:
        }
        return result;
    }

    /**
     * @return The total time of a training or the planned total time of a programmed training in
     *         milliseconds.
     */
    public long getTotalTime() {

        long result = 0;
        switch (this.mTrainingType) {
            case FREE_TRAINING:
                result = this.mTrainings.get(0).getTrainingDuration();
                break;
            case PROGRAMMED_TRAINING:
                result = this.mProgram.getTotalTimeInMilliseconds();
                break;
            default:
        }
        return result;
    }

    /**
     * @return The total distance that needs to and was walked in one training or the planned
     *         distance that needs to be walked in a programmed training.
     */
    public float getTotalDistance() {

        float result = 0;
        switch (this.mTrainingType) {
            case FREE_TRAINING:
                result = this.mTrainings.get(0).getTotalDistance();
                break;
            case PROGRAMMED_TRAINING:
                result = this.mProgram.getTotalDistanceInMeters();
                break;
            default:
        }
        return result;
    }

    /**
     * Adds a new {@link Training} to the end of the {@link List} of trainings.
     *
     * @param training The new {@link Training} item to be added to the current item.
     */
    public void addTraining(Training training) {
        this.mTrainings.add(training);
    }

    /**
     * @return A comparator used to order items by program name.
     */
    public static final Comparator<TrainingPerProgram> getProgramNameComparator() {

        Comparator<TrainingPerProgram> comparator = new Comparator<TrainingPerProgram>() {
            @Override
            public int compare(TrainingPerProgram lhs, TrainingPerProgram rhs) {
                // Works only for items built with a Program, since headers and free trainings
                // return null from getProgram. Lowercasing then NFD makes "Élan" decompose to "e"
                // plus an accent, and dropping the accent lets it sort next to "elan" rather than
                // after all plain names.
                String lhsProgramName =
                        Normalizer.normalize(lhs.getProgram().getName().toLowerCase(),
                                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
                String rhsProgramName =
                        Normalizer.normalize(rhs.getProgram().getName().toLowerCase(),
                                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
                return lhsProgramName.compareTo(rhsProgramName);
            }
        };
        return comparator;
    }

    /**
     * Comparator used to compare the dates of the first trainings, newest first.
     */
    public static final Comparator<TrainingPerProgram> sDateComparator = new Comparator<TrainingPerProgram>() {

        @Override
        public int compare(TrainingPerProgram lhs, TrainingPerProgram rhs) {

            int result = 0;
            // Each compared item needs at least one training: a program group built without
            // trainings, or a header, throws here. The null checks only cover null elements.
            Training lhsTraining = lhs.getTraining(0);
            Training rhsTraining = rhs.getTraining(0);

            if (lhsTraining != null && rhsTraining != null) {
                // The later date sorts first: a larger lhs date returns -1.
                boolean greater = lhsTraining.getTrainingDate() > rhsTraining.getTrainingDate();
                boolean equal = lhsTraining.getTrainingDate() == rhsTraining.getTrainingDate();

                if (greater) {
                    result = -1;
                } else if (!equal) {
                    result = 1;
                }
            }
            return result;
        }
    };
}
