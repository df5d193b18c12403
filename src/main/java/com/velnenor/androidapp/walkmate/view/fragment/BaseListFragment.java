/*
 * Shows a WearableListView of menu items on the watch and lets subclasses start indoor or outdoor
 * training services from it. Subclasses fill mItems in fillList, which runs before the stub
 * inflates, so the adapter built on inflation wraps a list that is already populated. The
 * lifecycle callbacks keep the hosting activity as listener and a stopped flag, which
 * isActivityAvailable combines with the activity's own state. startTrainingService packs the
 * training type and an optional program into the service intent and records the last used program
 * id in shared preferences.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.MainWearableListViewAdapter;
import com.velnenor.androidapp.walkmate.listener.ScreenInteractionListener;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.MainListItemObject;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment that shows a list of menu items.
 * Subclasses provide the implementation to fill the list.
 */
public abstract class BaseListFragment extends Fragment implements WearableListView.ClickListener {

    /**
     * Null until the stub has inflated its layout, so getListView returns null before then.
     */
    private WearableListView mListView;
    protected MainWearableListViewAdapter mListAdapter;
    /**
     * This same list instance is handed to the adapter when the layout is inflated.
     */
    protected List<MainListItemObject> mItems = new ArrayList<>();
    /**
     * True from onStop until the next onStart; isActivityAvailable reads it.
     */
    protected boolean mIsActivityStopped;
    /**
     * Stays null when the activity does not implement ScreenInteractionListener, and is cleared on
     * detach, so subclasses must null-check it.
     */
    protected ScreenInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation so that mItems is complete when the adapter is created in the
        // callback below.
        fillList();
        final WatchViewStub view = (WatchViewStub) View.inflate(ApplicationData.getAppContext(), R.layout.main_list_stub, null);

        // WatchViewStub inflates its round or rectangular layout later, so views can only be
        // looked up inside this callback.
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mListView = (WearableListView) view.findViewById(R.id.wearable_list);
                mListAdapter = new MainWearableListViewAdapter(mItems);
                mListView.setAdapter(mListAdapter);
                // Item clicks are routed to this fragment's ClickListener methods, which
                // subclasses implement.
                mListView.setClickListener(BaseListFragment.this);
            }
        });

        return view;
    }

    /**
     * Method used for populate the list.
     */
    protected abstract void fillList();

    @Override
    public void onStart() {
        super.onStart();
        mIsActivityStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsActivityStopped = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ScreenInteractionListener) {
            mListener = (ScreenInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    /**
     * True only when an activity is attached, it is not finishing, and this fragment has not been
     * stopped; after onStop it is false even if the activity is still alive.
     */
    protected boolean isActivityAvailable() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing() && !mIsActivityStopped;
    }

    /**
     * Start the training service, programmed or free.
     * @param isOutdoor    true if outdoor data is selected.
     * @param program      the training selected, or null for a free training.
     */
    protected void startTrainingService(boolean isOutdoor, Program program) {
        final Context mContext = ApplicationData.getAppContext();
        Intent intent;

        // The isOutdoor flag alone picks the service class; the extras below are the same for
        // both.
        if (isOutdoor) {
            intent = new Intent(mContext, OutdoorTrainingService.class);
        } else {
            intent = new Intent(mContext, IndoorTrainingService.class);
        }

        Bundle bundle = new Bundle();

        // A null program means free training, and -1 is stored as the last used program id so that
        // no program is remembered.
        if (program == null) {
            bundle.putSerializable("training_type_define", BaseTrainingService.TrainingType.FREE);
            SharedPreferencesHelper.savePreferences("last_used_program", -1L);
        } else {
            bundle.putSerializable("training_type_define", BaseTrainingService.TrainingType.PROGRAMMED);
            bundle.putSerializable("training_program", program);
            // A programmed training stores its program id, after the program itself has been put
            // into the bundle for the service.
            SharedPreferencesHelper.savePreferences("last_used_program", program.getId());
        }

        intent.putExtras(bundle);
        mContext.startService(intent);
    }

    protected WearableListView getListView() {
        return mListView;
    }

}
