package com.velnenor.androidapp.walkmate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Training program made of target sections that are worked through in order; the current section
 * advances only through getSectionCompletion. Equality, hashing and natural order use only the id.
 */
public class Program implements Serializable, Comparable<Program>, Parcelable, WearableEntity {
    private static final long serialVersionUID = 1L;

    public static final int NOT_DEFINED = -1;

    /**
     * Orders programs by ascending id, as {@link #compareTo(Program)} does.
     */
    public static final Comparator<Program> ID_COMPARATOR = new Comparator<Program>() {
        @Override
        public int compare(Program lhs, Program rhs) {
            return lhs.compareTo(rhs);
        }
    };

    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel source) {
            return new Program(source);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    /**
     * Keys of the DataMap that carries a program over the phone-watch link; load reads what export
     * writes.
     */
    private static final String PROGRAM_ID = "program.id";
    private static final String PROGRAM_NAME = "program.name";
    private static final String PROGRAM_SELECTABLE = "program.selectable";
    private static final String PROGRAM_GENERATED = "program.generated";
    private static final String PROGRAM_SECTIONS = "program.sections";
    private static final String SECTION_TYPE = "section.type";
    private static final String SECTION_PACE = "section.pace";
    private static final String SECTION_TARGET_TIME = "section.target.time";
    private static final String SECTION_TARGET_DISTANCE = "section.target.distance";

    private long mId = NOT_DEFINED;
    /** Id the program has on the phone; set when it is loaded from a map the phone sent. */
    private long mPhoneId = NOT_DEFINED;
    private List<ProgramSection> mSections = new LinkedList<ProgramSection>();
    private int mCurrentIntervalIndex = 0;
    private float mTrainingProgramCompletion = 0;
    private float mSectionsSumDistance = 0.0f;
    private float mSectionsSumTime = 0.0f;
    private boolean mIsSelectable = true;
    private boolean mIsGenerated = false;
    private float mProgramDistanceInMeters = 0.0f;
    private long mProgramTimeInMilliseconds = 0;
    private float mDistanceProgress = 0.0f;
    private long mTimeProgress = 0;
    private ProgramSection mLastCompletedSection = null;
    private String mName = "";

    /**
     * Static, so this lock is shared by every Program instance. The synchronized methods take the
     * instance lock first and then this one.
     */
    private static final Object syncObj = new Object();

    public Program() {
    }

    /**
     * Reads what {@link #writeToParcel(Parcel, int)} writes. The sections go through
     * {@link #addSections(Collection)}, so the totals are summed again.
     */
    private Program(Parcel in) {
        mId = in.readLong();
        mPhoneId = in.readLong();
        mName = in.readString();
        mIsSelectable = in.readInt() == 1;
        mIsGenerated = in.readInt() == 1;
        mCurrentIntervalIndex = in.readInt();
        ArrayList<ProgramSection> sections = new ArrayList<ProgramSection>();
        in.readTypedList(sections, ProgramSection.CREATOR);
        addSections(sections);
    }

    /**
     * Resets all the values used for progress.
     */
    public void reset() {
        mTimeProgress = 0;
        mDistanceProgress = 0f;
        mCurrentIntervalIndex = 0;
        mTrainingProgramCompletion = 0;
        // Only progress is cleared; section targets, the sums and the last completed section are
        // kept.
        final List<ProgramSection> sections = getSections();
        for (int i = 0; i < sections.size(); ++i) {
            sections.get(i).resetProgramSection();
        }
    }

    public long getId() {
        return mId;
    }

    /**
     * Sets the id of this program.
     * @param id wanted id for this program.
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * @return The id this program has on the phone, or {@link #NOT_DEFINED} when it was not
     * received from the phone.
     */
    public long getPhoneId() {
        return mPhoneId;
    }

    /**
     * Returns the live list rather than a copy. The lock covers only reading the reference, so
     * callers that iterate the list are not guarded by it.
     */
    public List<ProgramSection> getSections() {
        synchronized (syncObj) {
            return mSections;
        }
    }

    public void setSections(ArrayList<ProgramSection> sections) {
        synchronized (syncObj) {
            mSections.clear();
            mSectionsSumDistance = 0.0f;
            mProgramDistanceInMeters = 0.0f;
            mSectionsSumTime = 0.0f;
            mProgramTimeInMilliseconds = 0;
            addSections(sections);
        }
    }

    /**
     * Checks if the training program has sections to determine
     * the target goal (time or distance).
     *
     * @return false when there are no sections nor goals defined in the training program. True when the training program has sections with goals.
     */
    public boolean hasSections() {
        // True only while the index points at an existing section. Once getSectionCompletion moves
        // the index to size(), this returns false even though the list is not empty.
        synchronized (syncObj) {
            return mSections != null && mSections.size() > mCurrentIntervalIndex;
        }
    }

    public void addSection(ProgramSection section) {
        // Sections with neither a time target nor a distance target are dropped, so every stored
        // section adds to at least one total. For example, a 500 m section plus a 60000 ms section
        // give totals of 500 m and 60000 ms.
        if (section.getTargetTime() == 0 && section.getTargetDistance() == 0) {
            return;
        }

        synchronized (syncObj) {
            mSections.add(section);
            mSectionsSumDistance += section.getTargetDistance();
            mProgramDistanceInMeters += section.getTargetDistance();
            mSectionsSumTime += section.getTargetTime();
            mProgramTimeInMilliseconds += section.getTargetTime();
        }
    }

    /**
     * A null collection is ignored. addSection applies the same zero-target filter again.
     */
    public void addSections(Collection<ProgramSection> sections) {
        if (sections == null) {
            return;
        }
        for (ProgramSection section : sections) {
            if (section.getTargetTime() != 0 || section.getTargetDistance() != 0) {
                addSection(section);
            }
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public float getDistanceProgress() {
        return mDistanceProgress;
    }

    public float getTotalDistanceInMeters() {
        return mProgramDistanceInMeters;
    }

    public long getTimeProgress() {
        return mTimeProgress;
    }

    public long getTotalTimeInMilliseconds() {
        return mProgramTimeInMilliseconds;
    }

    public float getCurrentSectionPace() {
        synchronized (syncObj) {
            return (hasSections()) ? mSections.get(mCurrentIntervalIndex).getPace() : -1;
        }
    }

    public int getCurrentSectionType() {
        synchronized (syncObj) {
            return (hasSections()) ? mSections.get(mCurrentIntervalIndex).getType() : -1;
        }
    }

    public int getCurrentSectionIndex() {
        synchronized (syncObj) {
            if (hasSections()) {
                if (mSections.size() == mCurrentIntervalIndex) {
                    mCurrentIntervalIndex = mSections.size() - 1;
                }
                return mCurrentIntervalIndex;
            } else {
                return -1;
            }
        }
    }

    /**
     * Gets the last completed section of the training program.
     *
     * @return null if there are no completed sections. The ProgramSection if as least one section has been completed.
     */
    public ProgramSection getLastCompletedSection() {
        return mLastCompletedSection;
    }

    /**
     * Returns the section corresponding to the current interval, if it exists
     *
     * @return ProgramSection - containing the data regarding the current section
     */
    public synchronized ProgramSection getCurrentSection() {
        ProgramSection pgSec;

        // If the index has run past the last section, it is pulled back so the finished last
        // section is returned. An empty program returns a new blank section that is not stored.
        synchronized (syncObj) {
            if (!mSections.isEmpty()) {
                if (mSections.size() == mCurrentIntervalIndex) {
                    mCurrentIntervalIndex = mSections.size() - 1;
                }
                pgSec = mSections.get(mCurrentIntervalIndex);
            } else {
                pgSec = new ProgramSection();
            }
            return pgSec;
        }
    }

    /**
     * Gets the main target of the current section (distance or time).
     *
     * @return the target of the section. If the training program has no sections it returns null.
     */
    public Object getCurrentSectionTarget() {
        // Returns a boxed Float for distance sections and a Long otherwise, so callers must check
        // the type. Returns null once the program is past its last section.
        synchronized (syncObj) {
            if (hasSections()) {
                ProgramSection t = mSections.get(mCurrentIntervalIndex);
                // Type 0 is a distance section, any other type is a time section
                if (t.getType() == 0) {
                    return t.getTargetDistance();
                } else {
                    return t.getTargetTime();
                }
            } else {
                return null;
            }
        }
    }

    /**
     * The argument's static type picks the overload: a float records the start distance and a long
     * records the start time. Both overloads require a current section, because List.get throws on
     * an index out of range.
     */
    public void startSection(float currentDistance) {
        synchronized (syncObj) {
            mSections.get(mCurrentIntervalIndex).setDistanceAtStart(currentDistance);
        }
    }

    public void startSection(long currentTime) {
        synchronized (syncObj) {
            mSections.get(mCurrentIntervalIndex).setTimeAtStart(currentTime);
        }
    }

    /**
     * Unweighted mean of the section paces, so paces of 4 and 6 give 5. With no sections the float
     * division 0/0 gives NaN.
     */
    public float getAverageSpeed() {
        float avgpace = 0;
        synchronized (syncObj) {
            for (ProgramSection s : mSections) {
                avgpace += s.getPace();
            }
            return avgpace / mSections.size();
        }
    }

    /**
     * Used to calculate the percentage of completion of the current section.
     * This value is needed to determine when the section has been completed.
     *
     * @return the completion of the current section as a number between -100 and 100; a negative
     * value means the section ended on its time target.
     */
    public synchronized float getSectionCompletion() {
        // Calling this drives progress. A completion of 100 or more, or any negative completion,
        // marks the section as done and moves to the next one. For example, with 3 sections,
        // finishing index 2 moves the index to 3, which enables isTrainingProgramCompleted.
        synchronized (syncObj) {
            if (mSections.size() == 0) {
                return 0;
            } else {
                if (mSections.size() == mCurrentIntervalIndex) {
                    mCurrentIntervalIndex = mSections.size() - 1;
                }
                ProgramSection currSection = mSections.get(mCurrentIntervalIndex);

                float currentCompletionValue = currSection.getGoalCompletion();

                if (currentCompletionValue >= 100 || currentCompletionValue < 0) {
                    // Recorded before the index moves, so getLastCompletedSection still reports
                    // the section that just finished.
                    mLastCompletedSection = currSection;
                    // Move on to the next section unless the whole program is completed
                    if (!isTrainingProgramCompleted(currSection) && mCurrentIntervalIndex != mSections.size()) {
                        ++mCurrentIntervalIndex;
                    }
                    // The last section is done, and with it the whole program.
                    if (mCurrentIntervalIndex == mSections.size()) {
                        mTrainingProgramCompletion = 100;
                    }
                }

                return currentCompletionValue;
            }
        }
    }

     /**
     * Checks whether the current index is past the last section of the
     * training program and the given section has been completed.
     *
     * @param currentSection The current section being verified.
     * @return true if the program has been completed (if the last section has been completed). False if otherwise.
     */
    public synchronized boolean isTrainingProgramCompleted(ProgramSection currentSection) {
        synchronized (syncObj) {
            // Holds only after getSectionCompletion has moved the index to size(). A time
            // completion of 100 or more also counts as done.
            return (mCurrentIntervalIndex == mSections.size() && (currentSection.getGoalCompletion() >= 100 || currentSection.getLastCompletionTime() >= 100));
        }
    }

    /**
     * Used to calculate the overall completion of the running workout.
     *
     * @return the completion of the overall workout as a number between 0 and 100.
     */
    public float getOverallCompletion() {
        synchronized (syncObj) {
            if (mTrainingProgramCompletion >= 100) {
                return 100;
            }
            // Plain mean of the section completions: sections at 100, 50 and 0 give 50. Negative
            // values from sections that ended on time lower the mean. Once the last section is
            // done, it is 100 above.
            if (hasSections()) {
                float sumCompletion = 0;
                for (ProgramSection currSection : mSections) {
                    sumCompletion += currSection.getGoalCompletion();
                }
                return (sumCompletion / mSections.size());
            } else {
                return 0;
            }
        }
    }

    /**
     * Takes cumulative readings; getGoalCompletion subtracts the start values recorded by
     * startSection. Does nothing when there is no current section.
     */
    public synchronized void update(float currentDistanceForSection, long currentTimeForSection) {
        synchronized (syncObj) {
            if (hasSections()) {
                mSections.get(mCurrentIntervalIndex).setDistance(currentDistanceForSection);
                mSections.get(mCurrentIntervalIndex).setTime(currentTimeForSection);
            }
        }
    }

    public void setSelectable(boolean isSelectable) {
        this.mIsSelectable = isSelectable;
    }

    public boolean isSelectable() {
        return mIsSelectable;
    }

    public void setGenerated(boolean isGenerated) {
        this.mIsGenerated = isGenerated;
    }

    public boolean isGenerated() {
        return mIsGenerated;
    }

    @Override
    public int hashCode() {
        // Uses the low bits of the id as the hash
        return (int)getId();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Program && getId() == ((Program) o).getId());
    }

    @Override
    public int compareTo(Program another) {
        // Compares instead of subtracting, so very large or very small ids cannot overflow the int
        // result.
        return getId() > another.getId() ? 1 : (getId() < another.getId()) ? -1 : 0;
    }

    /**
     * Gets a comparator that should be used to sort programs based on their names in alphabetical order without case sensitiveness.
     *
     * @return Comparator instance that should be passed in sort methods.
     */
    public static final Comparator<Program> getNameComparator() {
        // NFD splits an accented letter into its base letter plus a combining mark, so "é" sorts
        // beside "e" instead of after "z". Lower-casing uses the default locale. Names must not be
        // null.
        return new Comparator<Program>() {
            @Override
            public int compare(Program lhs, Program rhs) {
                // Lower-case and normalize the names (NFD) before comparing them
                String one = Normalizer.normalize(lhs.getName().toLowerCase(), Normalizer.Form.NFD);
                String two = Normalizer.normalize(rhs.getName().toLowerCase(), Normalizer.Form.NFD);

                return one.compareTo(two);
            }
        };
    }


    public float getSectionsSumDistance()
    {
        synchronized(syncObj) {
            return mSectionsSumDistance;
        }
    }


    public float getSectionsSumTime()
    {
        synchronized(syncObj) {
            return mSectionsSumTime;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeLong(mId);
        dest.writeLong(mPhoneId);
        dest.writeString(mName);
        dest.writeInt(mIsSelectable ? 1 : 0);
        dest.writeInt(mIsGenerated ? 1 : 0);
        dest.writeInt(mCurrentIntervalIndex);
        synchronized (syncObj) {
            dest.writeTypedList(mSections);
        }
    }

    /**
     * Fills this program from a map written by {@link #export()} on the phone. The id received is
     * the phone id, and the program keeps it as its own id too. Sections are added to the present
     * ones.
     */
    @Override
    public void load(DataMap dataMap) {
        // A null map leaves every field unchanged.
        if (dataMap != null) {
            mPhoneId = dataMap.getLong(PROGRAM_ID, NOT_DEFINED);
            mId = mPhoneId;
            mName = dataMap.getString(PROGRAM_NAME, mName);
            mIsSelectable = dataMap.getBoolean(PROGRAM_SELECTABLE, true);
            mIsGenerated = dataMap.getBoolean(PROGRAM_GENERATED);
            ArrayList<DataMap> sections = dataMap.getDataMapArrayList(PROGRAM_SECTIONS);
            if (sections != null) {
                for (DataMap sectionDataMap : sections) {
                    ProgramSection section = new ProgramSection();
                    section.setType(sectionDataMap.getInt(SECTION_TYPE));
                    section.setPace(sectionDataMap.getFloat(SECTION_PACE));
                    section.setTargetTime(sectionDataMap.getLong(SECTION_TARGET_TIME));
                    section.setTargetDistance(sectionDataMap.getFloat(SECTION_TARGET_DISTANCE));
                    addSection(section);
                }
            }
        }
    }

    /**
     * Writes the id, name, flags and section targets to a map for the other device of the
     * phone-watch link. Progress is not sent.
     */
    @Override
    public DataMap export() {
        DataMap dataMap = new DataMap();
        dataMap.putLong(PROGRAM_ID, mId);
        if (mName != null) {
            dataMap.putString(PROGRAM_NAME, mName);
        }
        dataMap.putBoolean(PROGRAM_SELECTABLE, mIsSelectable);
        dataMap.putBoolean(PROGRAM_GENERATED, mIsGenerated);
        ArrayList<DataMap> sections = new ArrayList<DataMap>();
        synchronized (syncObj) {
            for (ProgramSection section : mSections) {
                DataMap sectionDataMap = new DataMap();
                sectionDataMap.putInt(SECTION_TYPE, section.getType());
                sectionDataMap.putFloat(SECTION_PACE, section.getPace());
                sectionDataMap.putLong(SECTION_TARGET_TIME, section.getTargetTime());
                sectionDataMap.putFloat(SECTION_TARGET_DISTANCE, section.getTargetDistance());
                sections.add(sectionDataMap);
            }
        }
        dataMap.putDataMapArrayList(PROGRAM_SECTIONS, sections);
        return dataMap;
    }
}
