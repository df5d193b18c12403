/*
 * Shows a usage guide for the SmartBand Talk in an EndlessGallery, with a CustomIndicator sized to
 * the SmartBandTalkAdapter's item count. The activity listens to the gallery's scrolling and
 * passes each selected index straight to the indicator, so both use the same index range. The
 * action bar's home button acts as back.
 */
package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.view.components.CustomIndicator;
import com.velnenor.androidapp.walkmate.view.components.EndlessGallery;

/**
 * Shows the SmartBand Talk usage pages in a gallery with a page indicator.
 */
public class AcceptanceScreenSbtalk extends Activity implements EndlessGallery.ScrollListener {

    private EndlessGallery mGallery;
    private CustomIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.layout_smartbandtalk_usage);

        SmartBandTalkAdapter adapter = new SmartBandTalkAdapter(getApplicationContext());
        mGallery = (EndlessGallery) findViewById(R.id.randomPictures);
        mGallery.setAdapter(adapter);
        mGallery.setScrollListener(this);

        mIndicator = (CustomIndicator) findViewById(R.id.page_indicator);
        // The item count comes from the same adapter instance the gallery uses, so the indicator
        // has one position per gallery page.
        mIndicator.setNumberOfItems(adapter.getCount());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The result is set on every start, so it is already RESULT_OK however the activity later
        // finishes, whether by back or by the home button.
        setResult(RESULT_OK);
    }

    /* (non-Javadoc)
     * @see com.velnenor.androidapp.walkmate.view.components.EndlessGallery.ScrollListener#onSelectedItemChanged(int)
     */
    @Override
    public void onSelectedItemChanged(int index) {
        mIndicator.setIndex(index);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean suc = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                suc = super.onOptionsItemSelected(item);
                break;
        }
        return suc;
    }
}
