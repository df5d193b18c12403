/*
 * Shows a vertical list of four service cards and opens a service dialog for the card that is
 * tapped. initializeData builds the cards from string and drawable resources, and initializeViews
 * hands them to a VivoServicesAdapter. The adapter's callback passes the tapped position to
 * ComponentVivoUtils. The four tags in DIALOGS are used at both ends of the view's life: open
 * dialogs under them are dismissed when the view is created and again when it is destroyed. A new
 * dialog is shown only when BasicDialogFragment.canAddDialog accepts those tags. Back navigation
 * returns a new ClassicFragment.
 */
package com.velnenor.androidapp.walkmate.view.vivoservices;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.VivoServicesData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.ComponentVivoUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with cards diplayed on screen, at this moment display vivo service image
 */

public class VivoServicesFragment extends Fragment implements OnBackPressedListener {

    private RecyclerView mRecycler;
    private List<VivoServicesData> mVivoData;

    /**
     * The tag suffixes run from 0 to 3, like the card indexes set in initializeData.
     */
    private static final String DIALOG_VIVO_SERVICE_NUTRITION = "vivo_dialog_0";
    private static final String DIALOG_VIVO_SERVICE_MOVE = "vivo_dialog_1";
    private static final String DIALOG_VIVO_SERVICE_HEALTH_CALL = "vivo_dialog_2";
    private static final String DIALOG_VIVO_SERVICE_DIET = "vivo_dialog_3";

    private static final String[] DIALOGS = {
            DIALOG_VIVO_SERVICE_NUTRITION,
            DIALOG_VIVO_SERVICE_MOVE,
            DIALOG_VIVO_SERVICE_HEALTH_CALL,
            DIALOG_VIVO_SERVICE_DIET
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar title is set in onCreate, before any view exists.
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_VIVO_SERVICES);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = null;
        // Without a container, no view is built and no dialogs are dismissed.
        if (container == null) {
            return null;
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            // Closes any service dialog still shown under one of the four tags before the list is
            // built again.
            for (String tag : DIALOGS) {
                BasicDialogFragment.dismissDialogByTag(tag, fragmentManager);
            }
            rootView = inflater.inflate(R.layout.layout_vivo_services_fragment, container, false);
            initializeViews(rootView);
        }
        return rootView;
    }

    /**
     * Initialize Views of fragment, as RecyclerView, Adapter
     *
     * @param rootView parent view of fragment
     */

    private void initializeViews(View rootView) {

        mRecycler = (RecyclerView) rootView.findViewById(R.id.cardList);
        // A fixed size tells the RecyclerView that changes to its items do not change its own
        // size.
        mRecycler.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(ApplicationData.getAppContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(llm);

        VivoServicesAdapter vivoAdapter = new VivoServicesAdapter(initializeData(), mRecycler);
        // The callback receives the adapter position of the tapped card, which is also its index
        // in the list built by initializeData.
        vivoAdapter.setInterface(new VivoServiceInterface() {
            @Override
            public void setPosition(int position) {

                // The visibility flag is set before the check, so it becomes true even when no
                // dialog is added.
                ComponentVivoUtils.setDialogVisibility(true);
                if (BasicDialogFragment
                        .canAddDialog(getActivity().getFragmentManager(), DIALOGS)) {
                    ComponentVivoUtils.showDialogGeneralService(getActivity(), position);
                }
            }
        });

        mRecycler.setAdapter(vivoAdapter);
    }

    /**
     * This method inserts information to list, includes vivo image and name
     *
     * @return list with data to display to the user
     */

    private List<VivoServicesData> initializeData() {

        Context context = ApplicationData.getAppContext();
        // Each call builds a new list and replaces mVivoData; the order of the adds fixes the card
        // positions 0 to 3.
        mVivoData = new ArrayList<VivoServicesData>();

        mVivoData.add(new VivoServicesData(
                context.getResources().getString(R.string.WM_VIVO_SERVICE_NUTRITION), 0,
                R.drawable.banner_vivo_nutricao_sw_1016x190px));

        mVivoData.add(new VivoServicesData(
                context.getResources().getString(R.string.WM_VIVO_SERVICE_MOVE), 1,
                R.drawable.banner_vivo_movimento_sw_1016x190px));

        mVivoData.add(new VivoServicesData(
                context.getResources().getString(R.string.WM_VIVO_SERVICE_HEALTH_CALL), 2,
                R.drawable.banner_vivo_ligue_saude_sw_1016x190px));

        mVivoData.add(new VivoServicesData(
                context.getResources().getString(R.string.WM_VIVO_DIET), 3,
                R.drawable.banner_vivo_dieta_sw_1016x190px));

        return mVivoData;
    }

    /**
     * @return Fragment ClassicFragment on onBackPressed event
     */
    @Override
    public Fragment onBackPressed() {
        // Each back press returns a new ClassicFragment instance.
        return new ClassicFragment();
    }

    @Override
    public void onDetach() {

        // Child fragments are removed before the base class detaches.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dialogs are dismissed again when the view goes away, so none of them outlives the list.
        FragmentManager fragmentManager = getFragmentManager();
        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fragmentManager);
        }
    }
}
