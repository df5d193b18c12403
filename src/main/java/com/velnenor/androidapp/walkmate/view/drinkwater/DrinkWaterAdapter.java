/*
 * Binds a list of daily water records to history rows, one row per record. Each row is labelled
 * "today", "yesterday" or a formatted date, and is then styled by comparing the amount drunk with
 * that day's goal. getView recycles rows through a ViewHolder stored as the view tag. It compares
 * each record's date with freshly computed midnight values for today and yesterday, then hands off
 * to setRule. setRule picks one of three styling methods, each of which sets the tinted circle,
 * the icon and two text lines.
 */
package com.velnenor.androidapp.walkmate.view.drinkwater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DrinkWaterAdapter extends BaseAdapter {

    /**
     * Caches the six child views of a history row so a recycled row can be rebound without
     * repeating the findViewById lookups.
     */
    static class ViewHolder {
        public ViewHolder(View view) {
            this.mContainerImage = (RelativeLayout) view.findViewById(R.id.containerImage);
            this.mIcon = (ImageView) view.findViewById(R.id.icon);
            this.mBackgroundIcon = (ImageView) view.findViewById(R.id.backgroundIcon);
            this.mTxtDayOfMonth = (TextView) view.findViewById(R.id.txtDayOfMonth);
            this.mTxtSituation = (TextView) view.findViewById(R.id.txtSituation);
            this.mTxtComments = (TextView) view.findViewById(R.id.txtComments);
        }

        final RelativeLayout mContainerImage;
        final ImageView mIcon;
        final ImageView mBackgroundIcon;
        final TextView mTxtDayOfMonth;
        final TextView mTxtSituation;
        final TextView mTxtComments;
    }

    /**
     * The same list object passed in by the caller; getCount and getItem read it directly, so
     * changes to it show up on the next bind.
     */
    private List<WaterDrank> mHistoryList;

    private Resources mResources;

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat mDformat;

    /**
     * Class to define adapter to fill the drink water screen
     * 
     * @param history
     * @param context
     */
    public DrinkWaterAdapter(List<WaterDrank> history, Context context) {
        this.mHistoryList = history;
        this.mResources = context.getResources();
        // "MMMM dd" gives the full month name and a two-digit day in the default locale, for
        // example "March 05", which getView then upper-cases to "MARCH 05".
        this.mDformat = new SimpleDateFormat("MMMM dd");
    }

    @Override
    public int getCount() {
        return mHistoryList.size();
    }

    @Override
    public WaterDrank getItem(int position) {
        return mHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only stay valid while the list order is
        // unchanged.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes all rows non-clickable and non-selectable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder mHolder;
        // A row is inflated only when no recycled view is offered. Its holder is stored as the tag
        // so the else branch can recover it by a cast.
        if (convertView == null) {
            convertView = View.inflate(ApplicationData.getAppContext(), R.layout.layout_drink_water_history_row,
                    null);
            mHolder = new ViewHolder(convertView);
            convertView.setTag(mHolder);

        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        final WaterDrank mWd = getItem(position);

        // getDay is called for each row, so "today" follows the clock at bind time. A row matches
        // only if the stored date equals that local midnight value to the millisecond.
        if (getDay().getTimeInMillis() == (mWd.getDate())) {
            mHolder.mTxtDayOfMonth.setText(mResources.getString(R.string.WM_DRINK_WATER_TODAY).toUpperCase());
            // Only the today row gets the half_generic container background and the large circle;
            // the other branches use the small circle.
            mHolder.mContainerImage.setBackgroundDrawable(mResources.getDrawable(R.drawable.half_generic));
            setRule(mHolder, mResources, mWd, R.drawable.ic_generic_circle_large);

        } else if (getYesterday().getTimeInMillis() == (mWd.getDate())) {
            mHolder.mTxtDayOfMonth
                    .setText(mResources.getString(R.string.WM_DRINK_WATER_LASTDAY).toUpperCase());
            if (mHistoryList.isEmpty()) {
                mHolder.mContainerImage.setBackgroundDrawable(mResources.getDrawable(R.drawable.half_generic));
            }

            setRule(mHolder, mResources, mWd, R.drawable.ic_generic_circle_small);

        } else {
            // Dates that are neither today nor yesterday fall through to the month/day label built
            // from the stored milliseconds.
            mHolder.mTxtDayOfMonth.setText(mDformat.format(new Date(mWd.getDate())).toUpperCase());
            if (mHistoryList.isEmpty()) {
                mHolder.mContainerImage.setBackgroundDrawable(mResources.getDrawable(R.drawable.half_generic));
            }

            setRule(mHolder, mResources, mWd, R.drawable.ic_generic_circle_small);
        }

        return convertView;
    }

    /**
     * Method to obtain a Calendar with current today
     * 
     * @return Calendar instance object
     */
    private Calendar getDay() {

        // Clearing every time-of-day field leaves the current date at midnight in the default time
        // zone, the value getView compares stored dates against.
        final Calendar calendarToday = Calendar.getInstance();
        calendarToday.clear(Calendar.HOUR_OF_DAY);
        calendarToday.clear(Calendar.HOUR);
        calendarToday.clear(Calendar.AM_PM);
        calendarToday.clear(Calendar.MINUTE);
        calendarToday.clear(Calendar.SECOND);
        calendarToday.clear(Calendar.MILLISECOND);

        return calendarToday;
    }

    /**
     * Method to obtain a Calendar with the previous day
     * 
     * @return Calendar instance object
     */
    private Calendar getYesterday() {

        final Calendar calendarYesterday = Calendar.getInstance();
        calendarYesterday.clear(Calendar.HOUR_OF_DAY);
        calendarYesterday.clear(Calendar.HOUR);
        calendarYesterday.clear(Calendar.AM_PM);
        calendarYesterday.clear(Calendar.MINUTE);
        calendarYesterday.clear(Calendar.SECOND);
        calendarYesterday.clear(Calendar.MILLISECOND);
        // Subtracting one DATE after clearing the time gives yesterday's midnight, and Calendar
        // rolls back across month and year boundaries.
        calendarYesterday.add(Calendar.DATE, -1);

        return calendarYesterday;
    }

    /**
     * Method to define colours, original water and original comments of each one.
     * 
     * @param holder ViewHolder object
     * @param res Resources object
     * @param wd WaterDrank object
     * @param imageId Int value
     */
    private void setRule(ViewHolder holder, Resources res, WaterDrank wd, int imageId) {

        long daily;

        // A stored goal of 0 falls back to Constants.SUGGESTED_HYDRATION_VOLUME_PER_DAY, so the
        // row is still judged against a positive goal.
        if (wd.getDailyGoal() == 0) {

            // Default goal in milliliters when none was stored.
            daily = Constants.SUGGESTED_HYDRATION_VOLUME_PER_DAY;

        } else {

            daily = wd.getDailyGoal();
        }

        // The equality test comes first, so an exact hit is congratulated rather than treated as
        // regular. The <= branch therefore only sees amounts below the goal. With a goal of 2000,
        // 2000 gives congratulations, 1500 gives regular and 2300 gives well done.
        if (wd.getAmount() == daily) {

            setCongratulations(holder, res, imageId, daily);

        } else if (wd.getAmount() <= daily) {

            setRegular(holder, res, imageId, wd.getAmount(), daily);

        } else if (wd.getAmount() > daily) {

            setWellDone(holder, res, imageId, wd.getAmount(), daily);
        }

    }

    /**
     * Method to set the system rules amount of water drank below the goal
     * 
     * @param Holder ViewHolder object
     * @param Res Resources object
     * @param ImageId Int value
     * @param drankWater Float value
     * @param goalDrankWater Long value
     */
    private void setRegular(ViewHolder Holder, Resources Res, int ImageId, float drankWater,
            long goalDrankWater) {

        // Tints the circle drawable passed in as ImageId with the regular-goal colour, then uses
        // it as the background behind the icon.
        final Drawable gBackRegular = UIUtils.getBackgroundTint(Res, ImageId,
                R.color.drink_water_regular_goal);
        Holder.mBackgroundIcon.setBackgroundDrawable(gBackRegular);

        Holder.mIcon.setImageDrawable(Res.getDrawable(R.drawable.ic_drink_water_notification));

        // The amount is cast to int before locale formatting, so the fraction is truncated: 1499.7
        // shows as "1,499 ml" in an English locale. The unit label comes from the application
        // context rather than Res.
        final String situation = MessageFormat.format(Res.getString(R.string.WM_DRINK_WATER_AMOUNTWATER),
                NumberFormat.getInstance().format((int) drankWater) + " "
                        + ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS));

        final String comments = MessageFormat.format(Res.getString(R.string.WM_DRINK_WATER_GOAL),
                NumberFormat.getInstance().format((int) goalDrankWater) + " "
                        + ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS));

        Holder.mTxtSituation.setText(situation);
        Holder.mTxtComments.setText(comments);
    }

    /**
     * Method to set the system rules amount of water drank 100 porcentage and congratulate achievement
     * 
     * @param Holder ViewHolder object
     * @param Res Resources object
     * @param ImageId Int value
     * @param goalDrankWater Long value
     */
    private void setCongratulations(ViewHolder Holder, Resources Res, int ImageId, long goalDrankWater) {

        final Drawable gBackCongratulations = UIUtils.getBackgroundTint(Res, ImageId,
                R.color.drink_water_congratulations_goal);
        Holder.mBackgroundIcon.setBackgroundDrawable(gBackCongratulations);

        Holder.mIcon.setImageDrawable(Res.getDrawable(R.drawable.ic_drink_water_thumb_up_small));

        // Unlike the other two cases, the situation line here is a fixed upper-cased message with
        // no numbers. Only the comments line carries the goal.
        final String situation = Res.getString(R.string.WM_DRINK_WATER_GOAL_ACHIEVED).toUpperCase();

        final String comments = MessageFormat.format(Res.getString(R.string.WM_DRINK_WATER_REACHED),
                NumberFormat.getInstance().format(goalDrankWater) + " "
                        + ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS));

        Holder.mTxtSituation.setText(situation);
        Holder.mTxtComments.setText(comments);
    }

    /**
     * Method to set the system rules amount of water drank above the goal and congratulate and motivate for
     * the best
     * 
     * @param Holder ViewHolder object
     * @param Res Resources object
     * @param ImageId Int value
     * @param drankWater Float value
     * @param goalDrankWater Long value
     */
    private void setWellDone(ViewHolder Holder, Resources Res, int ImageId, float drankWater,
            long goalDrankWater) {

        final Drawable gBackWellDone = UIUtils.getBackgroundTint(Res, ImageId,
                R.color.drink_water_welldone_goal);
        Holder.mBackgroundIcon.setBackgroundDrawable(gBackWellDone);

        Holder.mIcon.setImageDrawable(Res.getDrawable(R.drawable.ic_drink_water_star_small));

        final String situation = Res.getString(R.string.WM_DRINK_WATER_EXTRA).toUpperCase();

        // The template receives two arguments, the truncated amount drunk and then the goal, each
        // followed by the short millilitre unit.
        final String comments = MessageFormat.format(Res.getString(R.string.WM_DRINK_WATER_EXCEED),
                NumberFormat.getInstance().format((int) drankWater) + " "
                        + ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS),
                NumberFormat.getInstance().format((int) goalDrankWater) + " "
                        + ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS));

        Holder.mTxtSituation.setText(situation);
        Holder.mTxtComments.setText(comments);

    }

}
