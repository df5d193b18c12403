/*
 * Shows each lap of a training as a list row with its order number, a fastest or slowest label and
 * its duration. Row views are reused, and a ViewHolder kept in each view's tag caches its three
 * text fields. Rows are ordered from the newest lap down to the first lap.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.utils.Chronometer;

/**
 * List adapter for lap data. 
 */
class LapListAdapter extends ArrayAdapter<Training.Lap> {

	private Context mContext;

	public LapListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	   ViewHolder holder;
	   
		// A new row is inflated only when no recycled view is passed in, so findViewById runs once
		// per row view.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.training_lap_row,
					null);
			
			holder = new ViewHolder();
			holder.lapOrder = (TextView) convertView.findViewById(R.id.training_lap_tv_order);
			holder.classification = (TextView) convertView.findViewById(R.id.training_lap_tv_classification);
			holder.time = (TextView) convertView.findViewById(R.id.training_lap_tv_time);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		long lapTime = getItem(position).mLapTime;
		boolean isSlowest = getItem(position).mIsSlowest;
		boolean isFastest = getItem(position).mIsFastest;
		long timeComparatorLap = -1;
		
		/*
		 * Except for the last row (the first lap), the lap time is the difference
		 * from the time stored in the next row.
		 */
		if (position != getCount()-1) {
			// For example, with stored times 300 at position 0 and 180 at position 1 out of two
			// rows, row 0 shows 120 and row 1 shows 180.
			Training.Lap lastLap = getItem(position+1);
			timeComparatorLap = lastLap.mLapTime;
		    lapTime = lapTime - timeComparatorLap;
		    lapTime = Math.abs(lapTime);
		}
		
		
		// Numbering counts down, so position 0 of three rows is lap 3.
		holder.lapOrder.setText(String.valueOf(getCount() - position));

		// If a lap has both flags, fastest wins. Clearing the text keeps a recycled view from
		// showing an old label.
		if (isFastest) {
			holder.classification.setText(R.string.WM_FASTEST_LAP);
		} else if (isSlowest) {
			holder.classification.setText(R.string.WM_SLOWEST_LAP);
		} else {
			holder.classification.setText("");
		}
	
		holder.time.setText(Chronometer.getLapTimeStamp(lapTime));
		return convertView;
	}
	
	/**
	 * Holder of layout elements.
	 */
	static class ViewHolder {
	    TextView lapOrder;
	    TextView classification;
	    TextView time;
	}
}
