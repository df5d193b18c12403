package com.velnenor.androidapp.walkmate.view.walkhistory;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that handles current selections for each "month gallery".
 */
public class MonthGalleryAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

	private ArrayList<MonthDataItem> mMonthNames;
	private onMonthSelectedListener mMonthSelectedListener;
	private static final String LAST_SELECTED_VIEW = "selection_highlight";

	/**
	 * Data item.
	 */
	public static class MonthDataItem {
		/** Month name */
		public String monthName;
		/** Corresponding month */
		public int month;
		/** Corresponding year */
		public int year;
	}

	private HashMap<String, Integer> mDataIndexes;

	/**
	 * Listener for month selection.
	 */
	public interface onMonthSelectedListener {
		public void onMonthSelected(int month, int year);
	}

	/**
	 * Constructor.
	 * @param monthNames List of monthNames
	 */
	public MonthGalleryAdapter(ArrayList<MonthDataItem> monthNames) {
		// The input list is copied, so later changes to the caller's list do not reach the
		// adapter.
		mMonthNames = new ArrayList<MonthDataItem>();
		mDataIndexes = new HashMap<String, Integer>();
		int index = 0;
		for (MonthDataItem i : monthNames) {
			mMonthNames.add(i);
			// Keys have the form "year/month" with no padding, so month 3 is keyed as "3", not
			// "03". If two items share a year and month, the later index overwrites the earlier
			// one.
			mDataIndexes.put(String.valueOf(i.year + "/" + i.month), index);
			index++;
		}
	}

	/**
	 * Set up month selection listener.
	 * @param lsn Listener
	 */
	public void setMonthSelectedListener(onMonthSelectedListener lsn) {
		mMonthSelectedListener = lsn;
	}

	/**
	 * Get index of a given month from a year.
	 * @param year Year to inspect
	 * @param month Month to look for
	 * @return Index of a month in a year, 0 if month not found
	 */
	public int indexOf(int year, int month) {
		// The key must be built exactly as in the constructor, or lookups miss.
		String date = String.valueOf(year) + "/" + String.valueOf(month);
		int index = 0;
		try {
			// An unknown key returns null, and unboxing it throws. The method then returns 0,
			// which cannot be told apart from the first item.
			index = mDataIndexes.get(date);
		} catch (NullPointerException e) {
			/* The data is not valid, so it doesn't matter the actual value of index. */
		}
		return index;
	}

	/**
	 * Get total number of months in the adapter.
	 * @return Total number of months
	 */
	@Override
	public int getCount() {
		return mMonthNames.size();
	}

	/**
	 * Get month at a given position.
	 * @param position Position to be inspected
	 * @return Month at that position
	 */
	@Override
	public Object getItem(int position) {
		return mMonthNames.get(position);
	}

	/**
	 * Get ID for a given month.
	 * @param position Position to be inspected
	 * @return Corresponding ID
	 */
	@Override
	public long getItemId(int position) {
		return mMonthNames.get(position).hashCode();
	}

	/**
	 * Setup a view for a given month.
	 * @param position View position
	 * @param convertView Recycled view or null, in which case a new view will be created
	 * @param parent Parent viewgroup
	 * @return Prepared view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.month_gallery_item, null);
		}
		
		ImageView training_divider = (ImageView) convertView.findViewById(R.id.iv_selection_highlight);
		training_divider.setBackgroundColor(ThemeUtils.getAccentColor(convertView.getContext()));

		TextView txt = (TextView) convertView.findViewById(R.id.tv_month_name);
		txt.setText(mMonthNames.get(position).monthName);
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
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		try  {
			View last;
			last = adapterView.findViewWithTag(LAST_SELECTED_VIEW);
			last.findViewById(R.id.iv_selection_highlight).setVisibility(View.INVISIBLE);
			last.setTag(null);
		} catch (NullPointerException npe) {
			/* There is no last view. */
		}
		
		try {
			// If view is null, the NullPointerException is caught and no highlight is set. The
			// listener is still called.
			view.findViewById(R.id.iv_selection_highlight).setVisibility(View.VISIBLE);
			view.setTag(LAST_SELECTED_VIEW);
		} catch (NullPointerException npe) {
			/* There is no current view. */
		}
		
		if (mMonthSelectedListener != null) {
			MonthDataItem item = (MonthDataItem) getItem(position);
			// The listener receives the item's month and year, not the adapter position.
			mMonthSelectedListener.onMonthSelected(item.month, item.year);
		}
	}

	/**
	 * Does nothing.
	 * @param adapterView Ignored
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		/* Nothing to do */
	}

	/**
	 * Release the data held by the adapter.
	 */
	public void releaseResources() {
		// After this, any other call on the adapter throws a NullPointerException, so it must not
		// be used again.
		mDataIndexes.clear();
		mDataIndexes = null;
		mMonthNames.clear();
		mMonthNames = null;
		mMonthSelectedListener = null;
	}
}
