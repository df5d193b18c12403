/*
 * Shows the water-drinking history: a ListView filled by DrinkWaterAdapter and a total in liters,
 * both loaded by an AsyncTask that initView starts. While shown, it recolors the host activity's
 * status bar and toolbar and turns the drawer icon into an arrow. onBackPressed restores those
 * colors and hands back a DrinkWaterInfoFragment, and onDestroyView resets the drawer icon. View
 * fields are nulled in onDestroyView, so a load that finishes after the view is gone does nothing.
 */
package com.velnenor.androidapp.walkmate.view.drinkwater;

import android.app.Fragment;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.text.NumberFormat;
import java.util.List;

/**
 * Fragment to show drink water history.
 */
public class DrinkWaterHistoryFragment extends Fragment implements OnBackPressedListener {

    private TextView mTxtMonthTotal;
    private ListView mListViewWaterHistory;
    private DrinkWaterAdapter mDrinkWaterAdapter;
    private RelativeLayout mContainerListViewWaterHistory;
    private BitmapDrawable mBackground;
    /**
     * Host activity's toolbar, looked up lazily by getToolbarContainer and cleared in
     * onDestroyView so that a recreated view looks it up again.
     */
    private Toolbar mToolbarContainer;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View root = inflater.inflate(R.layout.layout_drink_water_history, container, false);
        initView(root);
        UIUtils.sendGoogleAnalyticsScreenData("Drink Water History");
        return root;
    }

    private void initView(View root) {
        mTxtMonthTotal = (TextView) root.findViewById(R.id.txtMonthTotal);
        mListViewWaterHistory = (ListView) root.findViewById(R.id.listViewWaterHistory);
        mContainerListViewWaterHistory = (RelativeLayout) root.findViewById(R.id.containerListViewWaterHistory);
        // Loads the history off the main thread; onPostExecute then runs back on the UI thread,
        // where the views can be touched.
        new AsyncTask<Void, Void, List<WaterDrank>>() {

            @Override
            protected List<WaterDrank> doInBackground(Void... params) {
                return DailyData.getAllWaterDrank();
            }

            @Override
            protected void onPostExecute(List<WaterDrank> waterDrankList) {
                super.onPostExecute(waterDrankList);
                // The task can outlive the view: onDestroyView nulls these fields and a detached
                // fragment has no activity, so either case drops the result.
                if (mListViewWaterHistory == null || mTxtMonthTotal == null || getActivity() == null) {
                    return;
                }
                mDrinkWaterAdapter = new DrinkWaterAdapter(waterDrankList,
                        getActivity().getApplicationContext());
                mListViewWaterHistory.setAdapter(mDrinkWaterAdapter);
                // Amounts are summed as milliliters and divided by 1000 for the liter label. For
                // example, 250, 500 and 750 give 1500, shown as 1.5 in the default locale's number
                // format.
                float amountDrank = 0;
                for (WaterDrank w : waterDrankList) {
                    amountDrank += w.getAmount();
                }
                mTxtMonthTotal.setText(NumberFormat.getInstance().format(amountDrank / 1000) + " "
                        + ApplicationData.getAppContext().getString(R.string.WM_WATER_UNIT_LITERS));
            }
        }.execute();

        // Repeating along Y tiles the line down the full height of the list container.
        mBackground = (BitmapDrawable) getResources().getDrawable(R.drawable.vertical_line);
        mBackground.setTileModeY(Shader.TileMode.REPEAT);

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mContainerListViewWaterHistory.setBackgroundDrawable(mBackground);
        } else {
            mContainerListViewWaterHistory.setBackground(mBackground);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs once the host activity exists, since it edits the activity's status bar and toolbar;
     * the casts in this class assume the host is MainActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ThemeUtils.changeStatusBarColor(R.color.dark_purple_vivo10, getActivity());

        getToolbarContainer().setBackgroundColor(getResources().getColor(R.color.color_toolbar_vivo));
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_DRINK_WATER_HISTORY);
    }

    private Toolbar getToolbarContainer() {
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        return mToolbarContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
    }

    /**
     * Undoes the colors set in onActivityCreated and returns a new DrinkWaterInfoFragment whose
     * add_drink_water argument is false.
     */
    @Override
    public Fragment onBackPressed() {

        ThemeUtils.changeStatusBarColor(R.color.color_toolbar, getActivity());

        getToolbarContainer().setBackgroundColor(getResources().getColor(R.color.color_toolbar));
        DrinkWaterInfoFragment drinkWaterInfoFragment = new DrinkWaterInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("add_drink_water", false);
        drinkWaterInfoFragment.setArguments(bundle);

        return drinkWaterInfoFragment;
    }

    @Override
    public void onDestroyView() {
        // Clearing these references makes a pending load in initView skip its result and lets the
        // views and bitmap be collected; the drawer icon goes back from arrow to normal.
        super.onDestroyView();
        mToolbarContainer = null;
        mTxtMonthTotal = null;
        mListViewWaterHistory = null;
        mDrinkWaterAdapter = null;
        mContainerListViewWaterHistory = null;
        mBackground = null;
        ((MainActivity) getActivity()).setIconDrawerNormal();
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
