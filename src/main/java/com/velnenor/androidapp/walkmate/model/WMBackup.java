/*
 * Bundles trainings, ghosts, programs, standard entries, water records and definitions into one
 * Serializable object, so a whole backup travels as a single Java serialization graph. Setters
 * keep the given lists by reference. getTotalTrainingsAndLaps counts trainings and their sections,
 * and sizeOf measures how many bytes the serialized graph takes.
 */
package com.velnenor.androidapp.walkmate.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class WMBackup implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private List<Training> mTrainings;
	
	private List<Ghost> mGhosts;
	
	private List<Program> mPrograms;
	
	private List<Standard> mStandard;
	
	private List<WaterDrank> mWaterDrank;
	
	private Definitions mDefinitions;

	public List<Training> getTrainings() {
		return mTrainings;
	}

	public void setTrainings(List<Training> mTrainings) {
		this.mTrainings = mTrainings;
	}

	public List<Program> getPrograms() {
		return mPrograms;
	}

	public void setPrograms(List<Program> mPrograms) {
		this.mPrograms = mPrograms;
	}

	public Definitions getDefinitions() {
		return mDefinitions;
	}

	public void setDefinitions(Definitions mDefinitions) {
		this.mDefinitions = mDefinitions;
	}

	/**
	 * Counts each training once plus once per section, so trainings with 3 and 0 sections give 4 +
	 * 1 = 5. mTrainings must be set before calling.
	 */
	public int getTotalTrainingsAndLaps(){
		int total = 0;
		for (Training training : mTrainings) {
			total = total + training.getTrainingSections().size() + 1;
		}
		return total;
	}

	public List<Ghost> getGhosts() {
		return mGhosts;
	}

	public void setGhosts(List<Ghost> mGhosts) {
		this.mGhosts = mGhosts;
	}

	public List<Standard> getStandard() {
		return mStandard;
	}

	public void setStandard(List<Standard> mStandard) {
		this.mStandard = mStandard;
	}

	public List<WaterDrank> getWaterDrank() {
		return mWaterDrank;
	}

	public void setWaterDrank(List<WaterDrank> mWaterDrank) {
		this.mWaterDrank = mWaterDrank;
	}
	
	/**
	 * Serializes this object and everything it references into memory and returns the byte count.
	 * An element in any list that is not Serializable raises NotSerializableException, which is an
	 * IOException.
	 */
	public int sizeOf() throws IOException {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(bos);
	    oos.writeObject(this);
	    oos.flush();
	    // After flush and close the buffer holds the complete stream, so the array read next has
	    // the full length.
	    oos.close();
	    return bos.toByteArray().length;
	}
}
