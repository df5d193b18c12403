/*
 * Shows today's water intake against the daily goal as text, as a percentage, and as a bottle icon
 * that fills in eight steps. The values come from the host's DrinkWaterInteractionListener, first
 * when the stub inflates and again whenever updateCurrentDrankWater is called.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.listener.DrinkWaterInteractionListener;
import com.velnenor.androidapp.walkmate.utils.CalculateData;

public class DrinkWaterInformationFragment extends Fragment {

    private TextView mPercentage;

    private TextView mQuantityDrank;

    /**
     * Ordered from full to empty: index 0 is used at 100 % or more, and index 7 when the
     * percentage is zero or below.
     */
    private static int[] mBottle = {
            R.drawable.ic_dw_bottle_01, R.drawable.ic_dw_bottle_02,
            R.drawable.ic_dw_bottle_03, R.drawable.ic_dw_bottle_04,
            R.drawable.ic_dw_bottle_05, R.drawable.ic_dw_bottle_06,
            R.drawable.ic_dw_bottle_07, R.drawable.ic_dw_bottle_08
    };

    /**
     * Non-null while attached, because onAttach rejects any host that does not implement the
     * listener.
     */
    private DrinkWaterInteractionListener mListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WatchViewStub view = (WatchViewStub) inflater.inflate(R.layout.drink_water_information_stub, null);
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                initialize(watchViewStub);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DrinkWaterInteractionListener) {
            mListener = (DrinkWaterInteractionListener) activity;
        } else {
            throw new RuntimeException("Activity must implement StepCounterInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void initialize(View view) {
        mPercentage = (TextView) view.findViewById(R.id.drink_water_percentage);
        mQuantityDrank = (TextView) view.findViewById(R.id.drink_water_current_drank);
        // The first fill happens as soon as the views exist.
        updateCurrentDrankWater();
    }

    /**
     * Use this method to create a new instance for this fragment.
     *
     * @return an instance of this fragment.
     */
    public static DrinkWaterInformationFragment getNewInstance() {
        return new DrinkWaterInformationFragment();
    }

    /**
     * Update the current drank water quantity.
     */
    public void updateCurrentDrankWater() {
        // Callable only after layout inflation and while attached, because it uses the text views
        // found in initialize and the host's listener; the amount and goal are truncated to ints
        // before formatting.
        mQuantityDrank.setText(String.format(getResources().getString(R.string.WM_DRINK_WATER_QUANTITY_DRANK),
                (int) mListener.getWaterDrank().getAmount(), (int) mListener.getWaterDrank().getDailyGoal()));
        // The percentage is computed from the goal and amount as ints, then drives both the text
        // and the bottle choice below.
        int quantityPercentage = CalculateData.getPercentage((int) mListener.getWaterDrank().getDailyGoal(),
                (int) mListener.getWaterDrank().getAmount());
        mPercentage.setText(formatPercentage(quantityPercentage));

        // Starts from the empty bottle, then takes the first threshold met, in steps of 16 from 20
        // to 84 and then 100; for example, 70 % matches ≥68 and gives mBottle[2], and 10 % matches
        // >0 and gives mBottle[6].
        int resId = mBottle[7];
        if (quantityPercentage >= 100) {
            resId = mBottle[0];
        } else if (quantityPercentage >= 84) {
            resId = mBottle[1];
        } else if (quantityPercentage >= 68) {
            resId = mBottle[2];
        } else if (quantityPercentage >= 52) {
            resId = mBottle[3];
        } else if (quantityPercentage >= 36) {
            resId = mBottle[4];
        } else if (quantityPercentage >= 20) {
            resId = mBottle[5];
        } else if (quantityPercentage > 0) {
            resId = mBottle[6];
        }
        // The bottle is drawn on the start side of the percentage text, so it moves to the right
        // in right-to-left layouts.
        mPercentage.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * For example, 45 becomes "45 %".
     */
    private String formatPercentage(int percentage) {
        return String.valueOf(percentage) + " %";
    }
}
