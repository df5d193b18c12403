/*
 * Shows one page of a "location not found" notice on the watch. getNewInstance builds the page
 * with a page index and a training-type flag stored as arguments. After the stub inflates, the
 * fragment caches its views and reads those arguments, and setFragmentInformation styles the page.
 * The background depends on the training type. Page 0 shows a failure icon and title, page 1 a
 * retry button, and page 2 a start-indoor button. Pressing the button on page 1 or 2 passes a
 * fixed extra name to the host's setActivityResult, and any other page value leaves the views as
 * inflated.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

public class LocationNotFoundFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys written by getNewInstance and read back in onCreateView.
     */
    private static final String PAGE = "location.not.found.page";
    private static final String IS_PROGRAMMED_TRAINING = "is.programmed.training";

    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
     * attached.
     */
    private LocationFragmentInteractionListener mListener;

    /**
     * Only 0, 1 and 2 change the views or react to clicks. Without arguments the page stays 0 and
     * the flag stays false.
     */
    private int mPage;
    private boolean mIsProgrammedTraining;
    private CircularButton mLocationNotFoundButton;
    private RelativeLayout mLocationNotFoundLayout;
    private ImageView mOverlayColor;
    private ImageView mLocationNotFoundImage;
    private TextView mInformationText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The child views only exist inside the inflation callback, so
        // all lookups and styling happen there.
        WatchViewStub view = (WatchViewStub)inflater.inflate(R.layout.location_not_found_stub, null);
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                mLocationNotFoundLayout = (RelativeLayout) watchViewStub.findViewById(R.id.location_not_found_layout);
                mLocationNotFoundButton = (CircularButton) watchViewStub.findViewById(R.id.retry_start_indoor_button);
                mLocationNotFoundButton.setOnClickListener(LocationNotFoundFragment.this);
                mOverlayColor = (ImageView) watchViewStub.findViewById(R.id.overlay_color);
                mLocationNotFoundImage = (ImageView) watchViewStub.findViewById(R.id.location_not_found_image);
                mInformationText = (TextView) watchViewStub.findViewById(R.id.location_not_found_text);
                // The arguments are read after the views are cached, so setFragmentInformation
                // sees both. Bundle.getInt returns 0 for a missing key, which selects page 0.
                Bundle bundle = getArguments();
                if (bundle != null) {
                    mPage = bundle.getInt(PAGE);
                    mIsProgrammedTraining = bundle.getBoolean(IS_PROGRAMMED_TRAINING);
                }
                setFragmentInformation();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof LocationFragmentInteractionListener) {
            mListener = (LocationFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException("Activity must implement LocationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mListener != null) {
            mListener = null;
        }
    }

    private void setFragmentInformation() {
        // Fragment.getResources throws when the fragment is not attached, so styling is skipped if
        // the callback fires after detach.
        if (isAdded()) {
            // Programmed training gets the goals background and free training gets the free
            // background.
            if (mIsProgrammedTraining) {
                mLocationNotFoundLayout.setBackground(getResources().getDrawable(R.drawable.bg_tr_goals_out_notification));
            } else {
                mLocationNotFoundLayout.setBackground(getResources().getDrawable(R.drawable.bg_tr_free_out_notification));
            }
            switch (mPage) {
                // Page 0 never makes the button visible, so it is informational only and has no
                // click action.
                case 0:
                    mOverlayColor.setBackgroundColor(getResources().getColor(R.color.red_overlay_section_failed));
                    mLocationNotFoundImage.setVisibility(View.VISIBLE);
                    mLocationNotFoundImage.setImageResource(R.drawable.ic_goal_fail);
                    mInformationText.setText(R.string.WM_DIALOG_LOCATION_NOT_FOUND_TITLE);
                    break;
                case 1:
                    mLocationNotFoundButton.setVisibility(View.VISIBLE);
                    mLocationNotFoundButton.setBackgroundColor(getResources().getColor(R.color.circular_button_background));
                    mLocationNotFoundButton.setImageResource(R.drawable.ic_retry);
                    mInformationText.setText(R.string.WM_DIALOG_LOCATION_NOT_FOUND_ACTION_RETRY_LOCATION);
                    break;
                case 2:
                    mLocationNotFoundButton.setVisibility(View.VISIBLE);
                    mLocationNotFoundButton.setBackgroundColor(getResources().getColor(R.color.circular_button_background));
                    mLocationNotFoundButton.setImageResource(R.drawable.bt_play);
                    mInformationText.setText(R.string.WM_DIALOG_LOCATION_NOT_FOUND_ACTION_START_INDOOR);
                    break;
            }
        }
    }

    /**
     * Builds a page with its settings in the arguments, so the values come back from getArguments
     * when the view is created.
     */
    public static LocationNotFoundFragment getNewInstance(int page, boolean isProgrammedTraining) {
        LocationNotFoundFragment fragment = new LocationNotFoundFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE, page);
        bundle.putBoolean(IS_PROGRAMMED_TRAINING, isProgrammedTraining);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // The click result depends on the page. Page 1 asks to retry locating, page 2 asks to
        // start indoors, and page 0 does nothing.
        if (view.getId() == R.id.retry_start_indoor_button) {
            switch (mPage) {
                case 1:
                    mListener.setActivityResult("retry.location.button.clicked.extra");
                    break;
                case 2:
                    mListener.setActivityResult("start.indoor.button.clicked.extra");
                    break;
            }
        }
    }

    /**
     * Contract the host activity must implement. It receives the extra name that identifies which
     * button was pressed.
     */
    public interface LocationFragmentInteractionListener {
        void setActivityResult(String extraName);
    }
}
