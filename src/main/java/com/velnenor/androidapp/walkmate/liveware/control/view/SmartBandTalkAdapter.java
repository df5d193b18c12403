/*
 * Feeds a list with three fixed tip entries, each holding a title, image, shared general text,
 * specific text and accent color, all built from resources in the constructor. getView inflates a
 * row only when no recycled view is given, keeps its child views in a ViewHolder stored as the
 * row's tag, and refills the row only when it is shown for a different position. The general
 * description shown is not taken from the entry but re-formatted in getView with the current
 * accent color and parsed as HTML.
 */
package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.components.CustomIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Listview Adapter
 * 
 */
public class SmartBandTalkAdapter extends BaseAdapter {

    /**
     * Filled only in the constructor and never changed, so getCount is always 3 and positions map
     * directly to entries.
     */
    private final List<SmartBandTalkInfo> mTipList = new ArrayList<>();

    private LayoutInflater mInflater;
    
    /**
     * Resources come from the application context, not the context passed in, and getView reuses
     * them for the general description.
     */
    private Resources resources;
    
    public SmartBandTalkAdapter(final Context context) {
        
        resources = ApplicationData.getAppContext().getResources();
        // The same general description string is stored in all three entries.
        final String mGeneralDescription = resources.getString(
                R.string.WM_SMARTBANDTALK_INSTALL_GENERAL_VIEW);
        
        final SmartBandTalkInfo infoOne = new SmartBandTalkInfo();
        infoOne.setmImage(R.drawable.sbt_step_0000_1);
        infoOne.setmGeneralDescription(mGeneralDescription);
        infoOne.setmSpecificDescription(resources.getString(
                R.string.WM_SMARTBANDTALK_SCREEN_PERFOMANCE));
        infoOne.setmTitle(resources.getString(R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PERFOMANCE));
        // The accent color is read once here, so titles keep it even if a later getView reads a
        // different accent color for the description.
        infoOne.setmAccentColor(CustomIndicator.getAccentColor());
        mTipList.add(infoOne);

        final SmartBandTalkInfo infoTwo = new SmartBandTalkInfo();
        infoTwo.setmImage(R.drawable.sbt_step_0001_2);
        infoTwo.setmGeneralDescription(mGeneralDescription);
        infoTwo.setmSpecificDescription(resources.getString(
                R.string.WM_SMARTBANDTALK_SCREEN_PERCENTAGE));
        infoTwo.setmTitle(resources.getString(R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PERCENTAGE));
        infoTwo.setmAccentColor(CustomIndicator.getAccentColor());
        mTipList.add(infoTwo);

        final SmartBandTalkInfo infoThree = new SmartBandTalkInfo();
        infoThree.setmImage(R.drawable.sbt_step_0002_3);
        infoThree.setmGeneralDescription(mGeneralDescription);
        infoThree.setmSpecificDescription(resources.getString(R.string.WM_SMARTBANDTALK_SCREEN_PLUS));
        infoThree.setmTitle(resources.getString(R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PLUS));
        infoThree.setmAccentColor(CustomIndicator.getAccentColor());
        mTipList.add(infoThree);

        // Only the inflater uses the caller's context.
        mInflater = LayoutInflater.from(context);

    }

    static class ViewHolder {
        /**
         * -1 matches no real position, so a freshly created holder is always filled on its first
         * getView.
         */
        int position = -1;
        TextView mtitle;
        ImageView mPreview;
        TextView mGeneralDescription;
        TextView mSpecificDescription;

        public ViewHolder(View view) {
            mtitle = (TextView) view.findViewById(R.id.title);
            mPreview = (ImageView) view.findViewById(R.id.preview);
            mGeneralDescription = (TextView) view.findViewById(R.id.generalDescription);
            mSpecificDescription = (TextView) view.findViewById(R.id.specificDescription);
        }
    }

    @Override
    public int getCount() {
        return mTipList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTipList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which stays stable because the list never changes.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so layout attributes on the layout's root are not applied;
            // the lint warning for that is suppressed above.
            convertView = mInflater.inflate(R.layout.layout_smartbandtalk_usage_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row already showing this position is left as is; since entries never change,
        // refilling it would give the same content.
        if (position != holder.position) {
            holder.position = position;
            SmartBandTalkInfo mItem = (SmartBandTalkInfo) getItem(position);
            
            final int textColor = CustomIndicator.getAccentColor();
            // The resource string serves as a format pattern with the accent color as its
            // argument, and the result is parsed as HTML so its markup becomes styled text.
            final String description = String.format(resources.getString(
                    R.string.WM_SMARTBANDTALK_INSTALL_GENERAL_VIEW),textColor);
            holder.mGeneralDescription.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE);
            holder.mGeneralDescription.setTextColor(Color.GRAY);
            
            holder.mSpecificDescription.setText(mItem.getmSpecificDescription());
            holder.mSpecificDescription.setTextColor(Color.GRAY);
            
            holder.mtitle.setText(mItem.getmTitle());
            holder.mtitle.setTextColor(mItem.getmAccentColor());
            
            /* set the bitmap preview on the image view */
            holder.mPreview.setImageResource(mItem.getmImage());
        }

        return convertView;
    }

}
