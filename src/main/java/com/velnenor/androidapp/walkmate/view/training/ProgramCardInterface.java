package com.velnenor.androidapp.walkmate.view.training;

/**
 * An interface for handling selection of cards
 */
public interface ProgramCardInterface {

	/**
	 * set the last selected card id
	 */
	public void setLastSelectedItem(int id);
}
