/*
 * Shows the first page of the ghost training tutorial, a full-screen layout holding the animation,
 * and leads from it to the info page or back to the classic screen. Creating the view drops the
 * toolbar margin and inflates the layout. Once the activity exists, it hides the action bar, locks
 * the drawer and wires the next button. Destroying the view undoes the action bar and drawer
 * changes, while the toolbar margin comes back only on the back path. Both casts to
 * AppCompatActivity and MainActivity are unchecked, so the host must be both.
 */
package com.velnenor.androidapp.walkmate.view.help.ghost;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

/**
 * HowTo fragment displays tutorial information for Ghost's training.
 */
public class HowToAnimationFragment extends Fragment implements OnBackPressedListener {
    private LinearLayout mNextBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UIUtils.removeMarginToolbar(getActivity());
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        return inflater.inflate(R.layout.layout_ghost_how_to_animation, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide(); // Hide ActionBar
        ((MainActivity)getActivity()).setDrawerLockMoode(); // Lock drawerLayout
        // initializeViews searches the activity's view tree, so it has to run after onCreateView
        // has produced the view that holds button_next.
        initializeViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show(); // Show ActionBar
        ((MainActivity)getActivity()).setDrawerUnlockMoode(); // Unlock drawerLayout
    }

    private void initializeViews() {
        // The lookup goes through the activity, not getView(), so it covers the whole activity
        // tree rather than only this fragment's layout.
        mNextBtn = (LinearLayout) getActivity().findViewById(R.id.button_next);

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swap fragment
                ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), new HowToInfoFragment(), false);
            }
        });
    }

    @Override
    public Fragment onBackPressed() {
        // Only this back path puts the toolbar margin back; the next button leaves it removed, and
        // the info page removes it again anyway.
        UIUtils.setMarginToolbar(getActivity());
        return new ClassicFragment();
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
