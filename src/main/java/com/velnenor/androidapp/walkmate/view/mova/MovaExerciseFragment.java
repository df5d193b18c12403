/*
 * Full-screen card suggesting one of two exercises, picked at random in onCreate; the user flips
 * between them with arrow taps or a horizontal swipe. While its view exists, the activity toolbar
 * is hidden and the drawer is locked, and onDestroyView restores both; the host must be
 * MainActivity. Dismiss goes to ClassicFragment. Ok opens a reminder dialog whose buttons either
 * keep the reminder running or cancel it completely, and both then open MovaSettingsFragment.
 */
package com.velnenor.androidapp.walkmate.view.mova;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.MovaService;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class MovaExerciseFragment extends Fragment implements OnBackPressedListener {

    /**
     * Taken when the fragment is constructed and used for the string lookups in
     * changeExerciseView.
     */
    private Context mContext = ApplicationData.getAppContext();

    private ImageView mExerciseImage;
    private Button mBtnOk;
    private Button mBtnNo;
    private TextView mTextDescription;
    private TextView mTitle;
    private ImageView mBtnLeft;
    private ImageView mBtnRight;
    private View mImageContainer;
    private Toolbar mToolbarContainer;

    private static final String DIALOG_MOVA_REMINDER = "dialog_mova_reminder";
    /**
     * Tags passed to canAddDialog before the reminder dialog is shown; the dialog is then shown
     * under this same tag.
     */
    private String[] mDialogs = {DIALOG_MOVA_REMINDER};

    private MovaAlarmCreator movaAlarmCreator = new MovaAlarmCreator();

    private Random mRand = new Random();
    /**
     * Index of the shown exercise, 0 for walking or 1 for push-ups; set in onCreate so it is ready
     * when onCreateView builds the views.
     */
    private int mCurrentExercise;
    private SimpleDateFormat mSimpleDate = new SimpleDateFormat("mm");
    private SimpleDateFormat mSimpleHour = new SimpleDateFormat("hh");

    private View.OnClickListener clickListenerOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showReminderMovaDialog();
        }

    };

    private View.OnClickListener clickListenerNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removes this fragment, found by its class simple name used as tag, before showing
            // ClassicFragment; the replacement only happens when the host is MainActivity.
            Fragment frag = getActivity().getFragmentManager().findFragmentByTag(MovaExerciseFragment.class.getSimpleName());
            if(frag != null) {
                getFragmentManager().beginTransaction().remove(frag).commit();
            }

            Fragment newFragment = new ClassicFragment();
            if (getActivity() instanceof MainActivity){
                ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), newFragment, false);
            }
        }

    };

    /**
     * Both arrows do the same thing: with only two exercises, stepping either way toggles between
     * them.
     */
    private View.OnClickListener clickListenerLeft = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            controlImageFlow();
        }
    };

    private View.OnClickListener clickListenerRight= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            controlImageFlow();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.changeStatusBarColor(R.color.mova_exercise_statusbar, getActivity());
        // nextInt(2) yields 0 or 1, the two cases that changeExerciseView handles.
        mCurrentExercise = mRand.nextInt(2);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = null;
        // With no parent container nothing is inflated, so initializeViews never runs and the view
        // fields stay null.
        if (container == null) {
            return null;
        } else {
            view = (RelativeLayout) inflater.inflate(R.layout.layout_mova_exercise_fragment, container, false);
            initializeViews(view);
        }


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setVisibleToolbarAndDrawer(false);
    }

    private void initializeViews(View root) {
        mExerciseImage = (ImageView) root.findViewById(R.id.ready_img);
        mBtnOk = (Button) root.findViewById(R.id.btn_ok);
        mBtnNo = (Button) root.findViewById(R.id.btn_dismiss);
        mTextDescription = (TextView) root.findViewById(R.id.move_description);
        mTitle = (TextView) root.findViewById(R.id.move_title);
        mBtnLeft =(ImageView) root.findViewById(R.id.left_button);
        mBtnRight= (ImageView) root.findViewById(R.id.right_button);
        mImageContainer = root.findViewById(R.id.image_container);
        // Swipe detection compares the X at ACTION_DOWN with the X at ACTION_UP, and any
        // horizontal difference toggles the exercise, in either direction; an equal X, as in a
        // plain tap, changes nothing.
        mImageContainer.setOnTouchListener(new View.OnTouchListener() {

            float oldTouch;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        oldTouch = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float currentX = event.getX();

                        if (oldTouch < currentX) {
                            controlImageFlow();
                        }
                        if (oldTouch > currentX) {
                            controlImageFlow();
                        }
                        break;
                    }
                }
                // Consuming every event, ACTION_DOWN included, is what lets this listener receive
                // the later ACTION_UP.
                return true;
            }
        });

        mBtnNo.setOnClickListener(clickListenerNo);
        mBtnOk.setOnClickListener(clickListenerOk);
        mBtnRight.setOnClickListener(clickListenerRight);
        mBtnLeft.setOnClickListener(clickListenerLeft);

        // Fills the image, title and text for the exercise chosen in onCreate.
        changeExerciseView(mCurrentExercise);
    }

    @Override
    public void onDestroyView() {
        // Undoes the hiding done in onViewCreated, so the next screen gets the toolbar and drawer
        // back.
        setVisibleToolbarAndDrawer(true);
        super.onDestroyView();
    }

    /**
     * Looks the toolbar up in the activity once and caches it, so getActivity() must be non-null
     * on the first call.
     */
    protected Toolbar getToolbarContainer() {
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        return mToolbarContainer;
    }

    /**
     * true shows the toolbar and unlocks the drawer; false hides the toolbar with GONE, so it
     * takes no space, and locks the drawer. The cast requires the host to be MainActivity.
     */
    private void setVisibleToolbarAndDrawer(boolean bool) {
        if (bool) {
            getToolbarContainer().setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setDrawerUnlockMoode();
        } else {
            getToolbarContainer().setVisibility(View.GONE);
            ((MainActivity) getActivity()).setDrawerLockMoode();
        }
    }

    private void showReminderMovaDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_MOVA_REMINDER_TITLE);
            dialog.setCustomMessage(R.string.WM_MOVA_REMINDER_TEXT);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, getRemindOkListener());
            dialog.setNegativeButton(R.string.WM_MOVA_BTN_STOP_REMIND, getRemindStopListener());
            // Cancelling the dialog, by back press or an outside tap, only dismisses it and leaves
            // the reminder and this screen as they were.
            dialog.setOnCancelListener(cancelTimePicker());
            dialog.show(getFragmentManager(), DIALOG_MOVA_REMINDER);
        }
    }

    private DialogInterface.OnCancelListener cancelTimePicker() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };
    }

    private DialogInterface.OnClickListener getRemindOkListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.LOGI("MOVA", "REMIND");
                redirectAndCancel(false);
            }
        };
    }

    private DialogInterface.OnClickListener getRemindStopListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.LOGI("MOVA","STOP REMINDING");
                redirectAndCancel(true);
            }
        };
    }

    /**
     * true means stop reminding: it sets the movaUp and Mova switch preferences to false, cancels
     * the pending alarm and stops MovaService before navigating. false only navigates and leaves
     * the scheduled alarm in place.
     */
    private void redirectAndCancel(boolean bool) {

        if (bool) {
            ApplicationData.getPreferences().setMovaUp(false);
            movaAlarmCreator.cancelAlarms(ApplicationData.getAppContext());
            getActivity().getApplicationContext().stopService(new Intent(ApplicationData.getAppContext(), MovaService.class));
            ApplicationData.getPreferences().setMovaSwitchStatus(false);
        }

        Fragment frag = getActivity().getFragmentManager().findFragmentByTag(MovaExerciseFragment.class.getSimpleName());
        if(frag != null) {
            getFragmentManager().beginTransaction().remove(frag).commit();
        }

        // Same remove-then-replace steps as the dismiss button, but the destination is
        // MovaSettingsFragment.
        Fragment newFragment = new MovaSettingsFragment();
        if (getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), newFragment, false);
        }
    }

    private void changeExerciseView(int exercise) {
        // 60 * 10 * 1000 = 600000 ms; formatted with "mm" in UTC it yields 10 in any device
        // zone.
        long timeToWork = 60 * 10 * 1000;
        Date timeSuggestion = new Date(timeToWork);
        mSimpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));

        String textExercise;
        // Reminder interval shown to the user in hours; it has the same value as the two-hour
        // delay used by MovaAlarmCreator.
        String interval = String.valueOf(2);

        switch (exercise) {
            case 0:
                // MessageFormat arguments 0 to 3 here are the interval, the hours word, the
                // minutes "10" from mSimpleDate and the minutes word.
                textExercise = MessageFormat.format(mContext.getString(R.string.WM_MOVA_EXERCISE_TEXT), interval,
                        mContext.getString(R.string.WM_HOURS_DURATION_SPEAK), mSimpleDate.format(timeSuggestion),
                        mContext.getString(R.string.WM_MOVA_TIME_MINUTES));
                mExerciseImage.setImageDrawable(getResources().getDrawable(R.drawable.workout_walking));
                mTitle.setText(R.string.WM_MOVA_WALKING_TITLE);
                mTextDescription.setText(textExercise);
                break;
            case 1:
                // For push-ups the arguments are the interval and the hours word, followed by the
                // literal "3" and "20".
                textExercise = MessageFormat.format(mContext.getString(R.string.WM_MOVA_PUSH_UPS_TEXT), interval,
                        mContext.getString(R.string.WM_HOURS_DURATION_SPEAK), "3", "20");
                mTextDescription.setText(textExercise);
                mExerciseImage.setImageDrawable(getResources().getDrawable(R.drawable.workout_push_ups));
                mTitle.setText(R.string.WM_MOVA_PUSH_UPS_TITLE);
                mTextDescription.setText(textExercise);
                break;
        }

    }


    @Override
    public Fragment onBackPressed() {
        // Each back press returns a new ClassicFragment, the same destination as the dismiss
        // button.
        return new ClassicFragment();
    }


    /**
     * Toggles mCurrentExercise between 0 and 1 and redraws; the pre-increment or pre-decrement
     * makes changeExerciseView receive the new index, e.g. 0 becomes 1.
     */
    private void controlImageFlow() {

        switch (mCurrentExercise) {
            case 0:
                changeExerciseView(++mCurrentExercise);
                break;
            case 1:
                changeExerciseView(--mCurrentExercise);
                break;
        }
    }
}
