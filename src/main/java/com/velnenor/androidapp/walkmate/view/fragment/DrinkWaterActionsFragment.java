/*
 * One page of the drink water pager, whose action button depends on the page index, on whether the
 * phone is connected, and on whether the feature is on. With the phone connected, page 0 offers
 * opening the feature on the phone, and a click sends that request and closes the activity.
 * Otherwise, with the feature on, pages 1, 2 and 3 add a 250 ml glass, remove one, or turn the
 * feature off. With the feature off, only page 0 acts: it turns the feature on and, one second
 * later, asks the host to rebuild its pages. The connection flag is read at creation and updated
 * by local broadcasts while the fragment is started.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.SingleLineGridAdapter;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;
import com.velnenor.androidapp.walkmate.drinkwater.NotifyDrinkWater;
import com.velnenor.androidapp.walkmate.listener.DrinkWaterInteractionListener;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CheckAvailableMemory;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.WalkmateNotificationManager;
import com.velnenor.androidapp.walkmate.view.DrinkWaterAlertActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.concurrent.TimeUnit;

/**
 * Fragment showing one drink water action page: turning the feature on or off, adding or
 * removing a glass of water, or opening the feature on the phone.
 */
public class DrinkWaterActionsFragment extends Fragment implements View.OnClickListener {

    /**
     * One second between turning the feature on and rebuilding the pager; during that time the
     * page shows the "on" icon and text that onClick sets.
     */
    private static final long DRINK_WATER_IS_TURNED_ON_ALERT_TIME = TimeUnit.SECONDS.toMillis(1);

    /**
     * Page index read from the "step.counter.page" argument, or 0 when no arguments are set; the
     * code acts on pages 0 to 3.
     */
    private int mPage;
    /**
     * Main-thread handler; it is null between onStop and the next onStart, which recreates it.
     */
    private Handler mHandler;
    private CircularButton mActionButton;
    private ImageView mBackgroundImage;
    private ImageView mOverlayColor;
    private TextView mActionInformation;
    private DrinkWaterInteractionListener mListener;
    /**
     * Snapshot of the peer connection taken at creation, then kept current by mBroadcastReceiver
     * while the fragment is started; a change does not redraw the button, only the behaviour of
     * the next click follows it.
     */
    private boolean mIsNearbyConnected;

    /**
     * Posted after the feature is turned on; it asks the host to rebuild its page list and refresh
     * the grid adapter. It reads mListener once into a local and does nothing if the fragment has
     * been detached.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            final DrinkWaterInteractionListener listener = mListener;
            if (listener != null) {
                listener.updateFragmentsList();
                SingleLineGridAdapter adapter = listener.getSingleLineGridAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mPage = arguments.getInt("step.counter.page");
        }
        // Created here as well, because onStop clears it and onStart only recreates it when it is
        // null.
        mHandler = new Handler(Looper.getMainLooper());
        mIsNearbyConnected = ApplicationData.hasPeerConnected();

        WatchViewStub view = (WatchViewStub) inflater.inflate(R.layout.action_view_pager_stub, null);
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                // initialize must run first, because initializeActionButton writes to the button
                // and text view that it finds.
                initialize(watchViewStub);
                initializeActionButton();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the listener, otherwise attaching fails with a RuntimeException;
        // mListener is therefore non-null whenever the fragment is attached.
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

    @Override
    public void onStart() {
        super.onStart();
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        registerLocalReceiver();
    }

    @Override
    public void onStop() {
        if (mHandler != null) {
            // Removing the pending runnable keeps a delayed pager rebuild from running after the
            // fragment has stopped.
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        // Pairs with registerLocalReceiver in onStart, so broadcasts only update the flag while
        // the fragment is started.
        unregisterLocalReceiver();
        super.onStop();
    }

    private void initialize(View view) {
        mActionInformation = (TextView) view.findViewById(R.id.action_description);
        mActionButton = (CircularButton) view.findViewById(R.id.pager_action_button);
        mActionButton.setColor(getResources().getColor(R.color.vivo_purple_buttons_color));
        mActionButton.setOnClickListener(this);

        mBackgroundImage = (ImageView) view.findViewById(R.id.background_image);
        mBackgroundImage.setImageResource(R.drawable.bg_dw_action_button);

        mOverlayColor = (ImageView) view.findViewById(R.id.overlay_color);
        mOverlayColor.setBackgroundColor(getResources().getColor(R.color.drink_water_default_overlay));
    }

    private void initializeActionButton() {
        // While the phone is connected, the watch's drink notification is cancelled each time a
        // page is set up.
        if (mIsNearbyConnected) {
            NotifyDrinkWater notifyDrinkWater = new NotifyDrinkWater();
            notifyDrinkWater.cancel();
            //Update only the first item.
            if (mPage == 0) {
                mActionButton.setImageResource(R.drawable.ic_open_on_phone);
                mActionInformation.setText(getResources().getString(R.string.WM_DRINK_WATER_OPEN_ON_PHONE));
            }
        } else {
            // Pages that match no case keep the layout's default image and text; with the feature
            // off, only page 0 is set up.
            if (mListener.isDrinkWaterOn()) {
                switch (mPage) {
                    case 0:
                        /** nothing to do here**/
                        break;
                    case 1:
                        mActionButton.setImageResource(R.drawable.ic_add_250ml);
                        mActionInformation.setText(getResources().getString(R.string.WM_ACTION_ADD_WATER));
                        break;
                    case 2:
                        mActionButton.setImageResource(R.drawable.ic_remove_250ml);
                        mActionInformation.setText(getResources().getString(R.string.WM_ACTION_REMOVE_WATER));
                        break;
                    case 3:
                        mActionButton.setImageResource(R.drawable.ic_drink_water_on);
                        mActionInformation.setText(getResources().getString(R.string.WM_ACTION_BUTTON_IS_ON));
                        break;
                    default:
                        break;
                }
            } else if (mPage == 0) {
                mActionButton.setImageResource(R.drawable.ic_drink_water_off);
                mActionInformation.setText(getResources().getString(R.string.WM_ACTION_BUTTON_IS_OFF));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pager_action_button:
                int quantity;
                float waterDrank;
                Intent intent = new Intent(ApplicationData.getAppContext(), DrinkWaterAlertActivity.class);
                // When connected, a click on any page sends the open request and finishes the
                // host, and no water data is changed.
                if (mIsNearbyConnected) {
                    WearableSender.sendRequestMessageToPhone("/request/open/drink/water/on/phone");
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    if (mListener.isDrinkWaterOn()) {
                        // Goal read from preferences, falling back to the suggested daily volume;
                        // it is passed along with each change of 250 ml.
                        quantity = SharedPreferencesHelper.getInt("quantity_drink_water", Constants.SUGGESTED_HYDRATION_VOLUME_PER_DAY);
                        switch (mPage) {
                            case 0:
                                /** nothing to do here**/
                                break;
                            case 1:
                                //Add unit of water drank.
                                mListener.updateWaterDrank(250.0F, quantity);
                                // Today's record is read again after the update so that the new
                                // amount can be compared with the goal.
                                WaterDrank waterDrank1 = DailyData.getWaterDrankByDate(DateTimeUtils.getMillisToday());
                                waterDrank = waterDrank1.getAmount();
                                // The comparison is exact: with a quantity of 2000, a stored
                                // amount of 2000 sends the notification, while 2250 does not.
                                if (waterDrank == quantity) {
                                    //Daily goal reached.
                                    sendCongratulationNotification();
                                }
                                // Tells DrinkWaterAlertActivity whether a glass was added (true)
                                // or removed (false).
                                intent.putExtra("add_water_glass", true);
                                startActivity(intent);
                                break;
                            case 2:
                                //Remove one unit of water drank.
                                mListener.updateWaterDrank(-250.0F, quantity);
                                intent.putExtra("add_water_glass", false);
                                startActivity(intent);
                                break;
                            case 3:
                                //Turn off drink water feature.
                                SharedPreferencesHelper.savePreferences("drink_water_feature", false);

                                // Asks the host to rebuild its pages right away, whereas turning
                                // the feature on waits for mRunnable.
                                mListener.updateFragmentsList();
                                //Remove the drink notification.
                                NotifyDrinkWater notifyDrinkWater = new NotifyDrinkWater();
                                notifyDrinkWater.cancel();
                                break;
                        }
                    } else if (mPage == 0) {
                        //Turn on drink water feature.
                        SharedPreferencesHelper.savePreferences("drink_water_feature", true);
                        mActionButton.setImageResource(R.drawable.ic_drink_water_on);
                        mActionInformation.setText(getResources().getString(R.string.WM_ACTION_BUTTON_IS_ON));
                        final NotifyDrinkWater notifyDrinkWater = new NotifyDrinkWater();
                        notifyDrinkWater.initialize();
                        // The pager rebuild is deferred by DRINK_WATER_IS_TURNED_ON_ALERT_TIME, so
                        // the "on" state set just above stays visible first.
                        mHandler.postDelayed(mRunnable, DRINK_WATER_IS_TURNED_ON_ALERT_TIME);
                    }
                    // Runs after every click on the not-connected path, whichever page was
                    // clicked.
                    CheckAvailableMemory.checkMemoryStatus();
                }
        }
    }

    /**
     * Sends only while attached, since the goal in the message comes from the host's current water
     * record, cast to an int; for example, a goal of 2000.0 is shown as 2000.
     */
    private void sendCongratulationNotification() {
        if (mListener != null) {
            Context context = ApplicationData.getAppContext();
            Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_dw_notification_congratulation);
            String description = String.format(getString(R.string.WM_DRINK_WATER_CONGRATULATION_NOTIFICATION_DESCRIPTION),
                    (int) mListener.getWaterDrank().getDailyGoal());
            new WalkmateNotificationManager().buildAndSendNotification(context, 647024528,
                    getString(R.string.WM_DRINK_WATER_CONGRATULATION_NOTIFICATION_TITLE), description, null, background);
        }
    }

    /**
     * Stores the page under the same key that onCreateView reads back.
     */
    public static DrinkWaterActionsFragment getNewInstance(int page) {
        DrinkWaterActionsFragment fragment = new DrinkWaterActionsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("step.counter.page", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Register receiver used to listen for changes from local process.
     */
    private void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Only these two local actions are received; both come through LocalBroadcastManager, not
        // system-wide broadcasts.
        intentFilter.addAction("on.peer.disconnected");
        intentFilter.addAction("on.peer.connected");

        LocalBroadcastManager
                .getInstance(ApplicationData.getAppContext())
                .registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterLocalReceiver() {
        try {
            // Any IllegalArgumentException from unregistering is logged at debug level and
            // swallowed, so onStop still reaches super.onStop().
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(StepCounterFragment.class.getSimpleName(), "Exception when trying to unregister the receiver:", exception);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only toggles mIsNearbyConnected; any other action is ignored.
            switch (intent.getAction()) {
                case "on.peer.disconnected":
                    mIsNearbyConnected = false;
                    break;
                case "on.peer.connected":
                    mIsNearbyConnected = true;
                    break;
            }
        }
    };
}
