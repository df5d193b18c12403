/*
 * Shows a caller-supplied list of trainings, each row with the training's label and its date. The
 * list is kept by reference, not copied, so the rows read the caller's current contents.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.List;

public class ListTrainingAdapter extends BaseAdapter {

    private List<Training> mTrainingList;

    private Context mContext;

    public ListTrainingAdapter(List<Training> listTraining, Context context) {
        mTrainingList = listTraining;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mTrainingList.size();
    }

    @Override
    public Object getItem(int index) {
        return mTrainingList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the training's own id, not its position.
        return mTrainingList.get(position).getTrainingId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Training itemTraining = (Training) getItem(position);
        ItemTrainingHolder holder;
        // Row views are reused through their holder, so each layout is inflated and looked up only
        // once.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_item_training_type_dialog, null);
            holder = new ItemTrainingHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemTrainingHolder) convertView.getTag();
        }
        holder.titleTraining.setText(itemTraining.getTrainingLabel());
        // The training date, in epoch milliseconds, is shown as a long date with medium time in
        // the default locale; a new formatter is created for each row.
        GregorianCalendar calendarTraining = new GregorianCalendar();
        calendarTraining.setTimeInMillis(itemTraining.getTrainingDate());
        DateFormat dateFormatTraining = DateFormat.getDateTimeInstance(DateFormat.LONG,
                DateFormat.MEDIUM);
        holder.dateTraining.setText(dateFormatTraining.format(calendarTraining.getTime()));
        return convertView;
    }

    private static class ItemTrainingHolder {

        TextView titleTraining;

        TextView dateTraining;

        public ItemTrainingHolder(View view) {
            titleTraining = (TextView) view.findViewById(R.id.titleTraining);
            dateTraining = (TextView) view.findViewById(R.id.dateTraining);
        }
    }
}
