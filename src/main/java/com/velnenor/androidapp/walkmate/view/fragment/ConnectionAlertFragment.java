/*
 * Full-screen alert telling the user that the watch has lost its phone connection, shown over a
 * training activity that it then closes. The background image is picked from the "countdown_type"
 * argument, and the stub's inflation callback sets up the layout, a red overlay, the unpaired icon
 * and the message. The hosting activity is finished five seconds after onStart or on the first
 * touch, whichever comes first. While a TrainingActivity or ShadowTrainingActivity is in ambient
 * mode, the background becomes plain black, and it returns to the chosen image when ambient mode
 * ends.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.ShadowTrainingActivity;
import com.velnenor.androidapp.walkmate.view.TrainingActivity;
import com.velnenor.androidapp.walkmate.view.interactor.OnAmbientChangeListener;

/**
 * This fragment is used to alert the user that the connection to the phone was lost. The activity
 * is finished after a short time or when the user touches the screen.
 */
public class ConnectionAlertFragment extends Fragment implements OnAmbientChangeListener, View.OnTouchListener {

    /**
     * Delay in milliseconds before the host activity is finished automatically.
     */
    private static final int ALERT_DURATION = 5000;

    /**
     * Chosen once in onCreateView and reapplied by updateBackground each time ambient mode ends.
     */
    private int mBackgroundResource;
    /**
     * Null until the layout is inflated; updateBackground leaves the background unchanged while it
     * is null.
     */
    private RelativeLayout mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String countdownType = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            countdownType = getArguments().getString("countdown_type");
        }
        // Missing arguments or any countdown type not listed fall through to the last branch, the
        // free indoor background; for example, "shadow_outdoor_countdown" selects bg_sh_outdoor.
        if ("programmed_indoor_countdown".equals(countdownType)) {
            mBackgroundResource = R.drawable.bg_tr_goals_in_notification;
        } else if ("programmed_outdoor_countdown".equals(countdownType)) {
            mBackgroundResource = R.drawable.bg_tr_goals_out_notification;
        } else if ("shadow_indoor_countdown".equals(countdownType)) {
            mBackgroundResource = R.drawable.bg_sh_indoor;
        } else if ("shadow_outdoor_countdown".equals(countdownType)) {
            mBackgroundResource = R.drawable.bg_sh_outdoor;
        } else if ("free_outdoor_countdown".equals(countdownType)) {
            mBackgroundResource = R.drawable.bg_tr_free_out_notification;
        } else {
            mBackgroundResource = R.drawable.bg_tr_free_in_notification;
        }

        final WatchViewStub view = (WatchViewStub) inflater.inflate(R.layout.alert_user_stub, null);
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                mLayout = (RelativeLayout) view.findViewById(R.id.alert_user_layout);
                // Applied here because an ambient callback that arrives before inflation finds
                // mLayout null and changes nothing.
                updateBackground();
                mLayout.setOnTouchListener(ConnectionAlertFragment.this);

                ImageView overlayColor = (ImageView) view.findViewById(R.id.overlay_color);
                overlayColor.setBackgroundColor(ContextCompat.getColor(ApplicationData.getAppContext(),
                        R.color.red_overlay_section_failed));

                ImageView infoImage = (ImageView) view.findViewById(R.id.goal_information_image);
                infoImage.setImageResource(R.drawable.fb_unpaired);

                TextView text = (TextView) view.findViewById(R.id.goal_information_text);
                text.setText(R.string.WM_PAIR_STATUS_DISCONNECTED_FROM_PHONE);
            }

        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The Handler binds to the main looper because onStart runs on the main thread; each call
        // to onStart posts another delayed finish.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the five seconds, in which case
                // getActivity would return null, so nothing is finished then.
                if (isAdded()) {
                    getActivity().finish();
                }
            }
        }, ALERT_DURATION);
    }

    @Override
    public void onEnterAmbient() {
        updateBackground();
    }

    @Override
    public void onUpdateAmbient() {
        /** non-used **/
    }

    @Override
    public void onExitAmbient() {
        updateBackground();
    }

    private void updateBackground() {
        Activity activity = getActivity();

        if (activity != null) {
            boolean isModeAmbient = false;

            // Only these two activity types report ambient state; any other host always keeps the
            // normal background.
            if (activity instanceof TrainingActivity) {
                isModeAmbient = ((TrainingActivity) activity).isAmbient();
            } else if (activity instanceof ShadowTrainingActivity) {
                if (((ShadowTrainingActivity) activity).isAmbient()) {
                    isModeAmbient = true;
                }
            }

            if (mLayout != null) {
                if (isModeAmbient) {
                    mLayout.setBackgroundColor(Color.BLACK);
                } else {
                    mLayout.setBackgroundResource(mBackgroundResource);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes the event, so any touch event, including the first down event, closes the
        // activity.
        getActivity().finish();
        return true;
    }
}
