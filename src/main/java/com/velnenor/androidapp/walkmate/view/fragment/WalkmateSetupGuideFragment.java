package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;

/**
 * This fragment is responsible for drawing the pages of the setup guide shown on the Watch.
 */
public class WalkmateSetupGuideFragment
        extends Fragment
        implements View.OnClickListener {

    /**
     * Argument key used to identify the page number when the Fragment is instantiated.
     */
    private static final String ARGUMENT_PAGER_NUMBER = "step.counter.page";

    /**
     * Page number stored as an argument.
     */
    private int mPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        //Get the page number, changes the content shown to the user.
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 for a missing key, so a missing page number shows page 0.
            mPage = args.getInt(ARGUMENT_PAGER_NUMBER);
        }
        // Every page other than 0 gets the action layout, but onClick acts only when mPage is 1.
        if (mPage == 0) {
            // Page zero only shows the setup guide layout.
            int layout = R.layout.walkmate_setup_guide_stub;
            rootView = inflater.inflate(layout, null);
        } else {
            //Other pages have the ACTION BUTTON and can be set from the same Fragment
            int layout = R.layout.action_view_pager_stub;
            rootView = inflater.inflate(layout, null);
            WatchViewStub stub = (WatchViewStub)rootView;
            stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

                @Override
                public void onLayoutInflated(WatchViewStub watchViewStub) {
                    // The stub's child views exist only after it inflates its layout; before this
                    // callback, findViewById would return null.
                    initializePageTwo(watchViewStub);
                }
            });
        }
        return rootView;
    }

    /**
     * Initializes the Page Two, set the description, background and the ACTION BUTTON to be selected
     * by the user in order to proceed with this Initial Wizard.
     * @param root - {@link View} representing the basic layout to start any new work
     */
    private void initializePageTwo(View root) {
        //Initialize page two,
        TextView description = (TextView)root.findViewById(R.id.action_description);
        description.setText(R.string.WM_INITIAL_WIZARD_ACTION_BUTTON_TEXT);
        CircularButton actionButton = (CircularButton)root.findViewById(R.id.pager_action_button);
        actionButton.setImageResource(R.drawable.ic_open_on_phone);
        actionButton.setOnClickListener(this);
        ImageView background = (ImageView)root.findViewById(R.id.background_image);
        background.setBackground(getResources().getDrawable(R.drawable.bg_wz_action_button));
    }

    @Override
    public void onClick(View view) {
        // Handle action button
        if (view.getId() == R.id.pager_action_button && mPage == 1) {
            WearableSender.sendRequestMessageToPhone("/request/open/walkmate/on/phone");
            // The activity finishes right after the message is sent, without waiting for any reply
            // from the phone.
            getActivity().finish();
        }
    }

    /**
     * Provides a new instance of this Fragment and sets the page to be shown.
     * @param arguments contains the page to be shown to the user.
     * @return new instance of this Fragment
     */
    public static WalkmateSetupGuideFragment getNewInstance(int arguments) {
        WalkmateSetupGuideFragment fragment = new WalkmateSetupGuideFragment();
        Bundle args = new Bundle();
        // Written under ARGUMENT_PAGER_NUMBER, the same key onCreateView reads.
        args.putInt(ARGUMENT_PAGER_NUMBER, arguments);
        fragment.setArguments(args);
        return fragment;
    }
}
