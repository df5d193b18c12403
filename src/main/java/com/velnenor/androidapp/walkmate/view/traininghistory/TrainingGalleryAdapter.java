package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * Adapter that handles training gallery.
 */
public class TrainingGalleryAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

	/**
	 * The position-based getters below read mTrainings at mPosition without a bounds check. They
	 * throw if the list is empty or mPosition is past the end, for example after removeItem.
	 */
	private ArrayList<Training> mTrainings;
	private View mView;
	private int mPosition;

	private OnTrainingSelectedListener mTrainingSelectedListener;
	private static final String LAST_SELECTED_VIEW = "selection_highlight";

	/**
	 * Listener for training selection.
	 */
	public interface OnTrainingSelectedListener {
		public void onTrainingSelected(int position);
	}

	/**
	 * Constructor.
	 * @param trainings Set of trainings
	 */
	public TrainingGalleryAdapter(ArrayList<Training> trainings) {
		mTrainings = trainings;
	}

	/**
	 * Set up training selection listener.
	 * @param lsn Listener
	 */
	public void setTrainingSelectedListener(
			OnTrainingSelectedListener lsn) {
		mTrainingSelectedListener = lsn;
	}

	/**
	 * Get total number of trainings.
	 * @return Number of trainings
	 */
	@Override
	public int getCount() {
		return mTrainings.size();
	}

	/**
	 * Get item that corresponds to a position in the adapter.
	 * @param position Position of interest
	 * @return Training at that position in the adapter
	 */
	@Override
	public Object getItem(int position) {
		return mTrainings.get(position);
	}

	/**
	 * Remove an element at the given position.
	 * @param position Position to look for elements
	 */
	public void removeItem(int position) {
		synchronized (mTrainings) {
			// An out-of-range position is ignored rather than throwing. mPosition is not adjusted
			// here.
			if (position >= 0 && position < mTrainings.size()) {
				mTrainings.remove(position);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Get current view.
	 * @return View being presented to the user
	 */
	public View getView() {
		return mView;
	}

	/**
	 * Get current view position in the adapter.
	 * @return View position in the adapter
	 */
	public int getPosition() {
		return mPosition;
	}

	/**
	 * Set current view position.
	 * @param position New position in the adapter
	 */
	public void setPosition(int position) {
		mPosition = position;
	}

	/**
	 * Update training label.
	 */
	public void updateLabel() {
		// mView is only set by onItemSelected, so this does nothing until something has been
		// selected.
		if (getView() != null)
			((TextView) getView().findViewById(R.id.tv_month_name))
					.setText(mTrainings.get(getPosition()).getTrainingLabel());
	}

	/**
	 * Obtain current training label.
	 * @return Training label as a string
	 */
	public String getLabel() {
		return mTrainings.get(getPosition()).getTrainingLabel();
	}

	/**
	 * Obtain average speed for a given training.
	 * @return Average speed
	 */
	public float getAverageSpeed() {
		return mTrainings.get(getPosition()).getAverageSpeed();
	}

	/**
	 * Obtain distance for a given training.
	 * @return Distance traveled
	 */
	public float getDistance() {
		return mTrainings.get(getPosition()).getTotalDistance();
	}

	/**
	 * Obtain training date.
	 * @return Training date
	 */
	public long getDate() {
		return mTrainings.get(getPosition()).getTrainingDate();
	}

	/**
	 * Obtain training duration.
	 * @return Training duration
	 */
	public long getDuration() {
		return mTrainings.get(getPosition()).getTrainingDuration();
	}

	/**
	 * Obtain training laps.
	 * @return Laps for current training
	 */
	public ArrayList<Training.Lap> getListLaps() {
		return mTrainings.get(getPosition()).getTrainingLaps();
	}

	/**
	 * Obtain series of speed values for current training.
	 * @return Speed values for training data points
	 */
	public ArrayList<Float> getListSpeedValues() {
		return mTrainings.get(getPosition()).getInstantSpeedValues();
	}

	/**
	 * Get ID for training at a given position
	 * @param position Position to be inspected
	 * @return Training ID
	 */
	@Override
	public long getItemId(int position) {
		// The id is the Training's hashCode, so ids follow that class's hashCode and can collide.
		return (long) mTrainings.get(position).hashCode();
	}

	/**
	 * Get index of a given training in the list of trainings.
	 * @param t Training
	 * @return Index of the train parameter in the list of trainings, or -1 if it is not present.
	 */
	public int indexOf(Training t) {
		return mTrainings.indexOf(t);
	}

	/**
	 * Add a new training.
	 * @param index Index in the list of trainings to add a new item.
	 * @param t Training to be added
	 */
	public void addItemPosition(int index, Training t) {
		// This does not call notifyDataSetChanged; the caller must refresh the view.
		mTrainings.add(index, t);
	}

	/**
	 * Replace a given training in the list of trainings, or add it if it is not there.
	 * @param t Training to be replaced or added
	 * @return true if the training was added, false if an existing one was updated.
	 */
	public boolean replaceOrAddItem(Training t) {

		/* Reverse the order of the laps. */
		ArrayList<Training.Lap> newLaps = (ArrayList<Training.Lap>) t.getTrainingLaps().clone();
		// Reads come from the clone, so overwriting t's list in place cannot corrupt later reads.
		// For example, laps [a, b, c] become [c, b, a]. This changes the caller's Training object.
		for (int i = 0; i < newLaps.size(); i++)
			t.getTrainingLaps().set(i, newLaps.get(newLaps.size() - (i + 1)));

		/*
		 * After reordering the laps, mark the slowest and fastest lap again.
		 */
		int indexSlowestLap = TrainingData
				.getSlowestLapIndex(t.getTrainingLaps());
		// The fastest lap lookup is given the slowest index.
		int indexFastestLap = TrainingData.getFastestLapIndex(
				indexSlowestLap, t.getTrainingLaps());

		// If either lookup returns -1, the flags are left as they are.
		if ((indexSlowestLap != -1) && (indexFastestLap != -1)) {
			t.getTrainingLaps().get(indexSlowestLap).setIsSlowest(true);
			t.getTrainingLaps().get(indexFastestLap).setIsFastest(true);
		}

		// Entries are matched by training id. A manually entered training replaces the whole
		// entry; any other only has its label copied. Both cases return false. Returning right
		// after set avoids iterating on after the change.
		for (Training training : mTrainings) {
			if (training.getTrainingId() == t.getTrainingId()) {
				int index = mTrainings.indexOf(training);
				if (t.isManually()) {
					mTrainings.set(index, t);
				} else {
					mTrainings.get(index).setTrainingLabel(
							t.getTrainingLabel());
				}
				return false;
			}
		}
		// This appends without calling notifyDataSetChanged.
		mTrainings.add(t);
		return true;
	}

	/**
	 * Replace a given training at a particular position in the list of trainings.
	 * @param training Training to be replaced or added
	 * @param index Integer index in the list of trainings.
	 */
	public void replaceItem(Training training, int index) {
		mTrainings.set(index, training);
	}

	/**
	 * Setup a view for a given training.
	 * @param position View position
	 * @param convertView Recycled view or null, in which case a new view will be created
	 * @param parent Parent viewgroup
	 * @return Prepared view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.month_gallery_item, null);
		}

		ImageView training_divider = (ImageView) convertView.findViewById(R.id.iv_selection_highlight);
		// The accent colour is applied on every bind, so recycled views follow the current theme.
		training_divider.setBackgroundColor(ThemeUtils.getAccentColor(convertView.getContext()));
		
		TextView txt = (TextView) convertView.findViewById(R.id.tv_month_name);
		txt.setText(mTrainings.get(position).getTrainingLabel());
		return convertView;
	}

	/**
	 * Perform selection of a given view.
	 * @param adapterView Adapter view
	 * @param view Current view
	 * @param position View position
	 * @param id Position ID
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		mView = view;
		try {
			View last;
			// The highlighted view is found through its tag, so at most one view carries the tag.
			// If none is tagged, last is null and the resulting NullPointerException is caught.
			last = adapterView.findViewWithTag(LAST_SELECTED_VIEW);
			last.findViewById(R.id.iv_selection_highlight).setVisibility(View.INVISIBLE);
			last.setTag(null);
		} catch (NullPointerException npe) {
			/* There is no last view. */
		}
		// view can be null, in which case no new highlight is set. The listener is still told the
		// position.
		if (mView != null) {
			view.findViewById(R.id.iv_selection_highlight).setVisibility(View.VISIBLE);
			view.setTag(LAST_SELECTED_VIEW);
		}
		if (mTrainingSelectedListener != null)
			mTrainingSelectedListener.onTrainingSelected(position);
	}

	/**
	 * Does nothing.
	 * @param adapterView Ignored
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		/* Nothing to do */
	}
}
