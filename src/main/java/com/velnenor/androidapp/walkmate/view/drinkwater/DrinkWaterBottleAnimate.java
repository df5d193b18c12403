/*
 * Turns the user's water intake into a percentage of the stored daily goal. It writes a percentage
 * text and a summary text, and shows one of eight bottle images that step from empty to full. All
 * input comes through a DrinkWaterBottleListener, which offers either a RemoteViews for a widget
 * or plain ImageView and TextViews. setDrinkWaterListener must be called before calculateSummary;
 * until then calculateSummary does nothing. calculateSummary computes the values, then calls
 * updateInfo for the texts and changeIcon for the image. Both helpers write to the RemoteViews
 * when it is non-null and otherwise to the ordinary views.
 */
package com.velnenor.androidapp.walkmate.view.drinkwater;

import android.content.res.Resources;
import android.os.Build;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.text.MessageFormat;
import java.text.NumberFormat;

public class DrinkWaterBottleAnimate {

    /**
     * Listener to communicate with classes.
     */
    public interface DrinkWaterBottleListener {

        /**
         * The amount drunk so far; calculateSummary formats it with the millilitre unit and
         * divides it by the goal.
         */
        public int getUserDrank();

        public boolean isComplete();

        /**
         * When non-null, every update goes to this RemoteViews, and the getBottle and text-view
         * getters are not used.
         */
        public RemoteViews getRemoteView();

        public ImageView getBottle();

        public TextView getTxtPercentageUserDrank();

        public TextView getTxtHowMuchDrank();

        public MenuItem getMenuItem();

    }

    private DrinkWaterBottleListener mBottleListener;

    private Resources mBottleResource;

    private boolean mIsWidget;

    /**
     * Ordered from full (index 0) to empty (index 7); calculateSummary picks images by index, so
     * reordering this array changes which image each percentage range shows.
     */
    private static int mBottle[] = {
            // full bottle
            R.drawable.drink_water_bottle_1,
            // almost full bottle
            R.drawable.drink_water_bottle_2,
            R.drawable.drink_water_bottle_3,
            R.drawable.drink_water_bottle_4,
            R.drawable.drink_water_bottle_5,
            R.drawable.drink_water_bottle_6,
            // low bottle
            R.drawable.drink_water_bottle_7,
            // empty bottle
            R.drawable.drink_water_bottle_8

    };

    private static final int MAX_PORCENTAGE = 100;

    public DrinkWaterBottleAnimate() {

        // Resources come from the application context, so an instance can be built without an
        // activity, for example from widget code.
        mBottleResource = ApplicationData.getAppContext().getResources();
    }

    /**
     * calculate the total to drink and the user has been drank to show a summary for each drink.
     */
    public void calculateSummary() {

        int totalToDrink = ApplicationData.getPreferences().getQuantityDrinkWater();
        boolean isRTL = MarketHelper.isRightToLeftLanguage();

        if (mBottleListener != null) {

            // The product and division are done in int arithmetic and only the result is widened
            // to double, so the percentage is always a whole number. For example, 1300 ml of a
            // 2000 ml goal gives 130000 / 2000 = 65. A goal of 0 makes this int division throw
            // ArithmeticException.
            double PorcentageUserDrank = ((mBottleListener.getUserDrank() * MAX_PORCENTAGE) / totalToDrink);

            if (mBottleListener.getMenuItem() != null) {

                // The menu item is shown only once the goal is reached or exceeded, and hidden
                // below it.
                if (PorcentageUserDrank >= MAX_PORCENTAGE) {

                    mBottleListener.getMenuItem().setVisible(true);

                } else {

                    mBottleListener.getMenuItem().setVisible(false);

                }
            }

            String txtPercentage;

            // mIsWidget is consulted only here: with a right-to-left language on SDK 21, widgets
            // use the separate Arabic percentage template. Every other case uses the standard
            // template. MessageFormat prints a whole-valued double such as 65.0 as "65".
            if ((isRTL) && (Build.VERSION.SDK_INT == 21)) {

                if (mIsWidget) {

                    txtPercentage = MessageFormat.format(
                            mBottleResource.getString(R.string.WM_TXT_PERCENT_COMPLETE_GOAL_ARABIC),
                            PorcentageUserDrank);

                } else {
                    txtPercentage = MessageFormat.format(
                            mBottleResource.getString(R.string.WM_TXT_PERCENT_COMPLETE_GOAL),
                            PorcentageUserDrank);
                }

            } else {

                txtPercentage = MessageFormat.format(
                        mBottleResource.getString(R.string.WM_TXT_PERCENT_COMPLETE_GOAL),
                        PorcentageUserDrank);
            }

            String txtSummary;

            if (!mBottleListener.isComplete()) {

                String partOfTotal = NumberFormat.getInstance().format(mBottleListener.getUserDrank()) + " "
                        + ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS);

                String total;

                // In right-to-left languages the unit is placed before the goal number; the amount
                // drunk in partOfTotal keeps number-then-unit order.
                if (isRTL) {
                    total = ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS)
                            + " " + NumberFormat.getInstance().format(totalToDrink);

                } else {
                    total = NumberFormat.getInstance().format(totalToDrink) + " "
                            + ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS);
                }

                txtSummary = MessageFormat.format(
                        mBottleResource.getString(R.string.WM_DRINK_WATER_TOTAL_SUMARY),
                        partOfTotal,
                        total);

            } else {

                // Once complete, the summary states only the goal reached, without the amount
                // drunk.
                String total = NumberFormat.getInstance().format(totalToDrink) + " "
                        + ApplicationData.getAppContext().getString(R.string.WM_UNIT_SHORT_MILLILITERS);

                txtSummary = MessageFormat.format(mBottleResource.getString(R.string.WM_DRINK_WATER_REACHED),
                        total);

            }

            updateInfo(txtPercentage, txtSummary);

            // Because the percentage is whole, the ranges leave no gaps between 1 and 99. Exactly
            // 20 hits the 20–35 branch first and shows index 5, and anything over 100, such as
            // 130, shows the full bottle. A negative value matches no branch and leaves the image
            // unchanged.
            if (PorcentageUserDrank == 0) {

                changeIcon(mBottle[7]);

            } else if (PorcentageUserDrank >= MAX_PORCENTAGE) {

                changeIcon(mBottle[0]);

            } else if ((PorcentageUserDrank < MAX_PORCENTAGE) && (PorcentageUserDrank >= 84)) {

                changeIcon(mBottle[1]);

            } else if ((PorcentageUserDrank <= 83) && (PorcentageUserDrank >= 68)) {

                changeIcon(mBottle[2]);

            } else if ((PorcentageUserDrank <= 67) && (PorcentageUserDrank >= 52)) {

                changeIcon(mBottle[3]);

            } else if ((PorcentageUserDrank <= 51) && (PorcentageUserDrank >= 36)) {

                changeIcon(mBottle[4]);

            } else if ((PorcentageUserDrank <= 35) && (PorcentageUserDrank >= 20)) {

                changeIcon(mBottle[5]);

            } else if ((PorcentageUserDrank <= 20) && (PorcentageUserDrank > 0)) {

                changeIcon(mBottle[6]);

            }

        }

    }

    /**
     * Method to update information like percentage of water has drank and show a summary of this action.
     * 
     * @param txtPercentage Text with the percentage of water has drank.
     * @param txtSummary Text with a summary, related to percentage has drank, and the remainder of water.
     */
    private void updateInfo(final String txtPercentage, final String txtSummary) {

        // The widget layout uses different view ids for the in-progress and completed states, so
        // isComplete chooses which pair of text views receives the same two strings.
        if (mBottleListener.getRemoteView() != null) {

            if (!mBottleListener.isComplete()) {

                mBottleListener.getRemoteView().setTextViewText(R.id.txtPorcentage, txtPercentage);
                mBottleListener.getRemoteView().setTextViewText(R.id.txtSummary, txtSummary);

            } else {

                mBottleListener.getRemoteView()
                        .setTextViewText(R.id.txtPorcCongr, txtPercentage);
                mBottleListener.getRemoteView().setTextViewText(R.id.txtReach, txtSummary);

            }

        } else if ((mBottleListener.getTxtPercentageUserDrank() != null)
                && (mBottleListener.getTxtHowMuchDrank() != null)) {

            // Outside a widget the texts are set only when both text views exist; if either is
            // null, neither is updated.
            mBottleListener.getTxtPercentageUserDrank().setText(txtPercentage);
            mBottleListener.getTxtHowMuchDrank().setText(txtSummary);
        }

    }

    /**
     * Method to change bottle image to animate each step has passed along the day and for user experience
     * perspective.
     * 
     * @param typImage Drawable resource id of the bottle image, shown on the <Code>RemoteViews</Code> when
     *            present, otherwise on the <Code>ImageView</Code>.
     */

    private void changeIcon(final int typImage) {

        if (mBottleListener.getRemoteView() != null) {

            // RemoteViews receives the resource id to apply later. The non-widget branch loads the
            // drawable itself and requires getBottle to return a view.
            mBottleListener.getRemoteView().setImageViewResource(R.id.bottle, typImage);

        } else {
            mBottleListener.getBottle().setImageDrawable(mBottleResource.getDrawable(typImage));

        }

    }

    /**
     * Stores the listener and the widget flag used by calculateSummary; passing null makes later
     * calculateSummary calls do nothing.
     */
    public void setDrinkWaterListener(DrinkWaterBottleListener listener, boolean isWidget) {

        this.mBottleListener = listener;
        this.mIsWidget = isWidget;
    }

}
