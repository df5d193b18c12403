package com.velnenor.androidapp.walkmate.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.SingleLineGridAdapter;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.view.fragment.LocationNotFoundFragment;

import java.util.List;

/**
 * Three-page screen. It returns the clicked button and the selected training to the caller.
 */
public class LocationNotFoundActivity extends WalkmateBaseActivity implements
        LocationNotFoundFragment.LocationFragmentInteractionListener {

    //Tells the fragments whether the training is a programmed one.
    private boolean isProgrammedTraining;

    //This object can be type Long or Program and tells which training is being started.
    private Object mObjectSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_not_found_pager);

        Intent intent = getIntent();
        // Without the extra the flag keeps its default of false. It is read before the pages
        // are built, as they take it.
        if (intent.hasExtra("programmed_training")) {
            isProgrammedTraining =
                    intent.getBooleanExtra("programmed_training", false);
        }

        final GridViewPager pager =
                (GridViewPager) findViewById(R.id.location_not_found_pager);
        final DotsPageIndicator pageIndicator =
                (DotsPageIndicator) findViewById(R.id.location_not_found_page_indicator);
        pageIndicator.setPager(pager);

        final SingleLineGridAdapter rowPagerAdapter =
                new SingleLineGridAdapter(getFragmentManager(),
                        createFragmentList());

        setGridAdapter(pager, rowPagerAdapter);

        if (intent.hasExtra("training_program")) {
            final Bundle extras = intent.getExtras();
            // The extra keeps whatever type the caller stored. ShadowInitialActivity stores a
            // long, which arrives here boxed as Long.
            mObjectSelected = extras.get("training_program");
        }
    }

    @Override
    public List<Fragment> createFragmentList() {
        return createList(LocationNotFoundFragment.getNewInstance(0, isProgrammedTraining),
                LocationNotFoundFragment.getNewInstance(1, isProgrammedTraining),
                LocationNotFoundFragment.getNewInstance(2, isProgrammedTraining));
    }

    @Override
    public void setActivityResult(String buttonClickedString) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("button.cliked",
                buttonClickedString);

        //Return the selected training so the caller knows which one to start.
        if (mObjectSelected instanceof Program) {
            // The Parcelable cast picks the putExtra overload for parcelables.
            returnIntent.putExtra("training_program",
                    (Parcelable) mObjectSelected);
        } else if (mObjectSelected instanceof Long) {
            // For any other type, or when no extra was given, "training_program" is left out of
            // the result.
            returnIntent.putExtra("training_program",
                    (Long) mObjectSelected);
        }

        // This result code must equal the one ShadowInitialActivity.onActivityResult() compares
        // against. With any other code the result is ignored there.
        setResult(944343767,
                returnIntent);
        finish();
    }
}
