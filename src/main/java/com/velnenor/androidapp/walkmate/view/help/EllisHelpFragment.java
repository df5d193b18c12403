/*
 * Builds a paged help screen. getPages turns each title and text pair of PAGES into a Page, in the
 * same order, and each Page shows its two string resources in its own view. onActivityCreated sets
 * the toolbar title, and onBackPressed uses the training service's state to pick the fragment that
 * Back leads to.
 */
package com.velnenor.androidapp.walkmate.view.help;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Help for controlling a training with the SmartBand (Ellis): one page per use, scrolled with the
 * page indicators of {@link BaseHelpFragment}.
 */
public class EllisHelpFragment extends BaseHelpFragment {

    /**
     * Title and text of each page, in page order.
     */
    private static final int[][] PAGES = {
        {R.string.ellis_help_start_title, R.string.ellis_help_start_text},
        {R.string.ellis_help_pause_title, R.string.ellis_help_pause_text},
        {R.string.ellis_help_lap_title, R.string.ellis_help_lap_text}
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs once the activity exists, since getActivity() supplies the toolbar's owner.
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_MENU_SMARTBAND);
    }

    @Override
    protected List<android.support.v4.app.Fragment> getPages() {
        List<android.support.v4.app.Fragment> pages = new ArrayList<>();
        for (int[] page : PAGES) {
            // page[0] is the title and page[1] the text, so the first page gets
            // ellis_help_start_title and ellis_help_start_text.
            pages.add(Page.newInstance(page[0], page[1]));
        }
        return pages;
    }

    /**
     * Back leads to the running training, or to the training choice when none runs.
     */
    @Override
    public Fragment onBackPressed() {
        if (BaseTrainingService.isTrainingRunning()) {
            // A running ghost training has its own screen; any other running type goes to
            // TrainingFragment.
            if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.GHOST) {
                return new GhostTrainingFragment();
            }
            return new TrainingFragment();
        }
        return new SelectTrainingFragment();
    }

    /**
     * One help page: a title and its text.
     */
    public static class Page extends android.support.v4.app.Fragment {

        private static final String ARG_TITLE = "ellis_help_title";

        private static final String ARG_TEXT = "ellis_help_text";

        /**
         * The ids go into the arguments rather than fields, so they survive when the framework
         * recreates the page through the no-argument constructor.
         */
        static Page newInstance(int titleId, int textId) {
            Bundle args = new Bundle();
            args.putInt(ARG_TITLE, titleId);
            args.putInt(ARG_TEXT, textId);
            Page page = new Page();
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the pager's container adds the view itself.
            View root = inflater.inflate(R.layout.layout_ellis_help_page, container, false);
            ((TextView) root.findViewById(R.id.ellis_help_page_title))
                    .setText(getArguments().getInt(ARG_TITLE));
            ((TextView) root.findViewById(R.id.ellis_help_page_text))
                    .setText(getArguments().getInt(ARG_TEXT));
            // The view is built fresh on each call from the arguments, so a page that is recreated
            // shows the same title and text.
            return root;
        }
    }
}
