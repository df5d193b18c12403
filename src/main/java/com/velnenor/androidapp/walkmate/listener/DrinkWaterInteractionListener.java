package com.velnenor.androidapp.walkmate.listener;

import com.velnenor.androidapp.walkmate.adapter.SingleLineGridAdapter;
import com.velnenor.androidapp.walkmate.model.WaterDrank;

/**
 * Interface defining the main methods to be implemented by an Activity/FragmentActivity
 *
 */
public interface DrinkWaterInteractionListener {

    /**
     * Records an amount of water drunk today against the given daily goal. Neither argument is
     * range-checked here.
     */
    void updateWaterDrank(float amount, long dailyGoal);

    void updateFragmentsList();

    WaterDrank getWaterDrank();

    boolean isDrinkWaterOn();

    SingleLineGridAdapter getSingleLineGridAdapter();
}
