/*
 * Shows one base training's figures and, below them, the ghost trainings run against it for a
 * given year and month, each marked win, lose or draw against the base. Arguments carry the base
 * training plus year and month; without them the screen hands over to BaseGhostHistory at once.
 * Once the activity is created the header views are filled and an AsyncTask loads the ghost list
 * off the UI thread, then binds it to a nested adapter whose row holders report card and options
 * taps back through onGhostCardClickInterface. A card tap opens GhostHistoryBaseFragment for that
 * ghost, while an options tap asks to delete it; the deletion runs in the background, shrinks the
 * shared list and returns to BaseGhostHistory once nothing is left.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.FixedScrollListView;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.MultipleActionDialog;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.util.ArrayList;
import java.util.List;

public class GhostHistoryDetailsFragment extends Fragment implements OnBackPressedListener {


    private static final String DIALOG_OPTIONS_MENU = "dialog_options_menu";

    private static final String DIALOG_TAG_DELETE_PROGRAM = "confirm_delete_dialog";

    /**
     * Index of the delete entry in the options menu dialog; R.array.list_action_delete must keep
     * delete at this position for the switch in the dialog listener to match.
     */
    private static final int OPTION_DELETE = 0;

    /**
     * Adapter count at which no ghost trainings remain, so the screen falls back to
     * BaseGhostHistory after a deletion.
     */
    private static final int WITHOUT_ITENS = 0;

    private static final int SECOND = 60;

    private static final int MILISECOND = 1000;

    /**
     * Every dialog tag this fragment may show; onDestroyView dismisses each of them so no dialog
     * outlives the view.
     */
    private static final String[] DIALOGS = new String[]{DIALOG_OPTIONS_MENU,
            DIALOG_TAG_DELETE_PROGRAM};

    /**
     * Base training to calculate win or loss
     */
    private Training mTraining;

    private FixedScrollListView mList;

    /**
     * The same list object the adapter holds as its data set, so removing an entry here changes
     * what the list shows once notifyDataSetChanged is called.
     */
    private ArrayList<Training> mGhostTrainings;

    /**
     * Kept so onDetach can cancel a load that is still running.
     */
    private AsyncTask<Long, Void, List<Training>> mLoadedGhostsTask;

    private ProgressBar mProgressBar;

    private LinearLayout mLayoutHistory;

    private GhostTrainingAdapter mAdapter;

    /**
     * Row index from the last card or options tap; the delete confirmation reads it to pick which
     * training to remove.
     */
    private int mLastItemSelected;

    /**
     * Year and month taken from the arguments; they filter the ghost query and are forwarded
     * unchanged to the details screen.
     */
    private int mYear;

    private int mMonth;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        setHasOptionsMenu(false);

        // Without arguments there is no base training, so the screen is swapped for
        // BaseGhostHistory and mTraining stays null, which makes onActivityCreated skip view setup
        // and loading.
        if (args != null) {
            mTraining = args.getParcelable("training");
            mYear = args.getInt("year");
            mMonth = args.getInt("month");
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).replaceFragment(getFragmentManager(),
                        new BaseGhostHistory(), false);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null root the layout's own root layout params are not applied; the framework adds
        // the returned view to the container itself.
        return inflater.inflate(R.layout.layout_ghost_history_details, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(this.getActivity(),R.string.WM_ACTIONBAR_SUBTITLE_GHOST_HISTORY);
        ((MainActivity) this.getActivity()).changeIconDrawerToArrow();
        // With no base training neither the header nor the list is set up and no query is started.
        if (mTraining != null) {
            initViews();
            loadGhostTrainings(mTraining.getTrainingId(), mYear, mMonth);
        }

    }

    /**
     * Initialise the views
     */
    private void initViews() {

        final Resources res = getResources();
        // Views are looked up through the activity, so this relies on the fragment's layout
        // already being in the activity's view tree and on these ids being unique there.
        mLayoutHistory = (LinearLayout) this.getActivity()
                .findViewById(R.id.layout_ghost_details);
        mProgressBar = (ProgressBar) this.getActivity()
                .findViewById(R.id.progressBar_ghost_details);

        ImageView icon_speed = (ImageView) this.getActivity().findViewById(R.id.icon_speed);
        ImageView timeIcon = (ImageView) this.getActivity().findViewById(R.id.icon_time);
        ImageView distanceIcon = (ImageView) this.getActivity().findViewById(R.id.icon_distance);

        // Each metric icon gets its own circle colour, the same colours the list rows apply to
        // their icons.
        UIUtils.applyColorToBackground(distanceIcon, res.getColor(R.color.color_circle_distance));
        UIUtils.applyColorToBackground(timeIcon, res.getColor(R.color.color_circle_time));
        UIUtils.applyColorToBackground(icon_speed, res.getColor(R.color.color_circle_speed));

        // Set data for the base training
        TextView trainingName = (TextView) this.getActivity().findViewById(R.id.training_name);
        TextView speed = (TextView) this.getActivity().findViewById(R.id.speed);
        TextView time = (TextView) this.getActivity().findViewById(R.id.time);
        TextView distance = (TextView) this.getActivity().findViewById(R.id.distance);

        // The header uses the same formatting calls as each row, so base and ghost figures read
        // alike.
        trainingName.setText(mTraining.getTrainingLabel());
        speed.setText(CalculateData.getFormattedSpeed(mTraining.getAverageSpeed()));
        distance.setText(CalculateData.getFormattedDistance(mTraining.getTotalDistance(), false,
                false));
        time.setText(DateTimeUtils.getWalkingTimeStamp(mTraining.getTrainingDuration()));


        // Get the List information
        mList = (FixedScrollListView) this.getActivity().findViewById(R.id.list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {

        // cancel(true) interrupts the background query where possible and keeps onPostExecute from
        // running, so the views of a detached fragment are not touched.
        if (mLoadedGhostsTask != null) {
            mLoadedGhostsTask.cancel(true);
        }
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    /**
     * Open ghost Training Details
     */
    private void openGhostTrainingDetails(Training training) {

        // The tapped ghost goes under "training" and the base under "training_ghost", so the
        // details screen receives both sides of the comparison.
        FragmentManager fragMan = getActivity().getFragmentManager();

        Bundle args = new Bundle();
        args.putParcelable("training", training);
        // The base training is passed along to calculate win or lose
        args.putParcelable("training_ghost", mTraining);
        args.putInt("year", mYear);
        args.putInt("month", mMonth);

        GhostHistoryBaseFragment fragment = (GhostHistoryBaseFragment) fragMan
                .findFragmentByTag(GhostHistoryBaseFragment.class.getSimpleName());
        GhostHistoryBaseFragment details = new GhostHistoryBaseFragment();
        details.setArguments(args);
        //Open new Fragment
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).replaceFragment(fragMan,
                    details, false);
        }
    }

    /**
     * Load All the ghost trainings done base on a training
     */
    private void loadGhostTrainings(long trainingId, final int year, final int month) {
        // The content is hidden and the spinner shown while the query runs; onPostExecute swaps
        // them back whether or not the result was bound.
        mLoadedGhostsTask = new AsyncTask<Long, Void, List<Training>>() {
            protected void onPreExecute() {
                mLayoutHistory.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Training> doInBackground(Long... params) {

                // params[0] is the base training id passed to executeOnExecutor; year and month
                // come from the captured final parameters.
                return TrainingData.getGhostTrainings(params[0], year, month);
            }

            protected void onPostExecute(List<Training> result) {

                // Binds only while still attached. The cast needs the query to return an
                // ArrayList, because the fragment and the adapter then share that exact list for
                // deletions.
                if (!isDetached()) {
                    mGhostTrainings = (ArrayList<Training>) result;
                    mAdapter = new GhostTrainingAdapter(GhostHistoryDetailsFragment.this
                            .getActivity(),
                            mGhostTrainings, mTraining);
                    // Both callbacks record the row first so the delete confirmation knows which
                    // training to remove; options taps go straight to the confirmation dialog.
                    mAdapter.setOnClick(new onGhostCardClickInterface() {

                        @Override
                        public void onCardClick(int pos) {

                            mLastItemSelected = pos;
                            openGhostTrainingDetails((Training) mList.getItemAtPosition(pos));

                        }

                        @Override
                        public void onOptionsCardClick(int pos) {

                            mLastItemSelected = pos;
                            showConfirmDeleteDialog();
                        }
                    });

                    mList.setAdapter(mAdapter);

                }
                mLayoutHistory.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        };
        // Runs on the thread pool rather than the default serial executor, so the load does not
        // queue behind other AsyncTasks.
        mLoadedGhostsTask
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{
                        trainingId
                });

    }

    private void returnBaseGhostHistoryFragment() {
        // A BaseGhostHistory already registered under its class name is removed first, using
        // commitAllowingStateLoss so the removal does not throw if the activity state was already
        // saved; a fresh instance then replaces this screen.
        Fragment existingFragment = getActivity().getFragmentManager().findFragmentByTag(
                BaseGhostHistory.class.getSimpleName());

        if (existingFragment != null) {
            getActivity().getFragmentManager().beginTransaction().remove(existingFragment)
                    .commitAllowingStateLoss();
        }

        Fragment baseFragment = new BaseGhostHistory();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).replaceFragment(
                    getActivity().getFragmentManager(),
                    baseFragment, false);
        }
    }

    /**
     * This is used to refresh the toolbar icon
     */
    @Override
    public void onResume() {

        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment onBackPressed() {

        // Hands the host a fresh BaseGhostHistory instance as the screen to show on back.
        return new BaseGhostHistory();
    }

    /**
     * Creates the options menu dialog
     */
    private void showOptionsMenuDialog() {

        // The tag checked with canAddDialog is the one passed to show and the one onDestroyView
        // later dismisses.
        if (BasicDialogFragment.canAddDialog(this.getFragmentManager(), DIALOG_OPTIONS_MENU)) {
            MultipleActionDialog dialog = new MultipleActionDialog();
            dialog.setArrayResId(R.array.list_action_delete);
            dialog.setListener(getOptionsMenuDialogDialogListener());
            dialog.show(getActivity().getFragmentManager(), DIALOG_OPTIONS_MENU);
        }
    }

    /**
     * This is used to handle the options chosen in the options menu dialog
     */
    private DialogInterface.OnClickListener getOptionsMenuDialogDialogListener() {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the tapped entry of R.array.list_action_delete; only index 0, delete,
                // is acted on and any other index is logged as a warning.
                switch (which) {
                    case OPTION_DELETE:
                        showConfirmDeleteDialog();
                        break;
                    default:
                        Logger.LOGW(getClass().getName(), "Invalid Switch Option");
                        break;
                }

            }
        };
    }

    /**
     * Creates the dialog shown when the user wants to delete a training from the list
     */
    private void showConfirmDeleteDialog() {

        if (BasicDialogFragment
                .canAddDialog(this.getFragmentManager(), DIALOG_TAG_DELETE_PROGRAM)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_DELETE_PROGRAM_00);
            dialog.setCustomMessage(R.string.WM_DIALOG_DELETE_TRAINING);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            // No listener on the negative button, so declining only closes the dialog and leaves
            // the list and mLastItemSelected as they are.
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialog.show(this.getFragmentManager(), DIALOG_TAG_DELETE_PROGRAM);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        ((MainActivity) this.getActivity()).setIconDrawerNormal();
        FragmentManager fragMan = this.getFragmentManager();

        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }

    }

    /**
     * When Positive button is pressed in the Delete history dialog
     */
    private DialogInterface.OnClickListener getPositiveConfirmDelete() {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The index and the training are read on the UI thread when the user confirms, so
                // a later tap that changes mLastItemSelected does not affect this deletion.
                // Example: tapping options on row 2 sets mLastItemSelected to 2, and this deletes
                // mGhostTrainings.get(2).
                final int selected = mLastItemSelected;
                final Training selectedTraining = mGhostTrainings.get(selected);
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... voids) {
                        // Runs off the UI thread with the training chosen when the user
                        // confirmed. The removal in onPostExecute changes the same list the
                        // adapter holds, on the UI thread, followed by notifyDataSetChanged.
                        int rows
                                = TrainingData.deleteTraining(
                                Long.toString(selectedTraining
                                        .getTrainingId()),
                                false
                        );

                        return rows;
                    }

                    @Override
                    protected void onPostExecute(Integer rows) {
                        if (rows >= 1) {
                            //remove only if at least one row was deleted
                            mGhostTrainings.remove(selectedTraining);
                        }
                        // Removal is by object, not index, so the right entry goes even if the
                        // list shifted meanwhile. If the fragment is no longer added, the list is
                        // still updated but the adapter refresh and navigation are skipped.
                        if (isAdded() && mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                            // Deleting the last ghost brings the count to zero, which sends the
                            // user back to BaseGhostHistory.
                            if (mAdapter.getCount() == WITHOUT_ITENS) {
                                returnBaseGhostHistoryFragment();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /**
     * Interface to expose the list item click events
     */
    public interface onGhostCardClickInterface {

        /**
         * pos is the adapter position of the tapped row, as last set on its holder by getView.
         */
        void onCardClick(int pos);

        void onOptionsCardClick(int pos);
    }

    /**
     * Adapter to show the ghost trainings of the base training
     */
    static final class GhostTrainingAdapter extends GhostTrainingListAdapter {

        private onGhostCardClickInterface mClickListener;

        /**
         * Holds the very list passed to the constructor, so removals made by the fragment show
         * here; getCount and getItem read this list.
         */
        private ArrayList<Training> mDataSet = new ArrayList<>();

        /**
         * The base training every row is compared with in calculateWinLost.
         */
        private Training mBaseTraining = new Training();


        public GhostTrainingAdapter(Context context, List<Training> ghostPerTraining,
                                    Training baseTraining) {
            super(context, ghostPerTraining);
            mDataSet = (ArrayList<Training>) ghostPerTraining;
            mBaseTraining = baseTraining;
        }


        public void setOnClick(onGhostCardClickInterface listener) {

            mClickListener = listener;
        }

        @Override
        public int getCount() {

            return mDataSet.size();
        }

        @Override
        public Training getItem(int position) {

            return mDataSet.get(position);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Resources are taken from the application context rather than from the adapter's
            // context.
            Resources res = ApplicationData.getAppContext().getResources();

            // A new row view gets a holder that wires its click listeners once; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(),
                        R.layout.layout_ghost_history_training_row, null);
                holder = new ViewHolder(convertView, position);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            Training training = mDataSet.get(position);

            // Recycled holders keep their old position, so it is overwritten on every bind; the
            // click handler reports this value.
            holder.position = position;
            holder.trainingName.setText(training.getTrainingLabel());
            holder.avgSpeed
                    .setText(CalculateData.getFormattedSpeed(training.getAverageSpeed()));
            holder.distance.setText(CalculateData.getFormattedDistance(
                    training.getTotalDistance(), false, false));
            holder.time.setText(DateTimeUtils.getWalkingTimeStamp(training.getTrainingDuration()));

            holder.thumbIcon.setImageDrawable(calculateWinLost(training, mBaseTraining, res));

            // Set on every bind, so rows created before setOnClick was called still reach the
            // current listener.
            holder.setOnClick(mClickListener);

            UIUtils.applyColorToBackground(holder.distanceIcon, res.getColor(R.color
                    .color_circle_distance));
            UIUtils.applyColorToBackground(holder.timeIcon, res.getColor(R.color
                    .color_circle_time));
            UIUtils.applyColorToBackground(holder.avgIcon, res.getColor(R.color
                    .color_circle_speed));


            return convertView;
        }

        /**
         * Picks the win, lose or draw icon for the ghost training
         */
        private Drawable calculateWinLost(Training ghostTraining, Training baseTraining,
                                          Resources res) {
            Drawable drawable;

            // A missing training on either side counts as a draw.
            if (ghostTraining == null || baseTraining == null) {
                drawable = res.getDrawable(R.drawable.ic_draw_competition);

            } else {
                long ghostTrainingDuration = ghostTraining.getTrainingDuration();
                long baseTrainingDuration = baseTraining.getTrainingDuration();

                float ghostTrainingDistance = ghostTraining.getTotalDistance();
                float baseTrainingDistance = baseTraining.getTotalDistance();


                // A win needs at least the base distance in no more than the base duration.
                // Example: base distance 4.5 and duration 2000; a ghost with 5.0 in 1800 wins, 5.0
                // in 2100 loses, 4.5 in 2000 draws, and 4.0 in 1500 loses because its distance is
                // short.
                if (ghostTrainingDistance == baseTrainingDistance
                        && ghostTrainingDuration == baseTrainingDuration) {
                    drawable = res.getDrawable(R.drawable.ic_draw_competition);
                } else if (ghostTrainingDistance >= baseTrainingDistance
                        && ghostTrainingDuration <= baseTrainingDuration) {
                    drawable = res.getDrawable(R.drawable.ic_thumb_up_green);
                } else {
                    drawable = res.getDrawable(R.drawable.ic_thumb_down_red);
                }

            }

            return drawable;
        }

        /**
         * Caches one row's views and forwards taps on the row or its options button to the current
         * listener with the row's position.
         */
        static class ViewHolder implements View.OnClickListener {

            private TextView time;

            private TextView distance;

            private TextView avgSpeed;

            private TextView trainingName;

            private onGhostCardClickInterface listener;

            /**
             * Position of the row this holder currently shows; starts at the constructor value and
             * is updated by getView on each bind.
             */
            private int position = 0;

            private ImageView thumbIcon;

            private ImageView timeIcon;

            private ImageView distanceIcon;

            private ImageView avgIcon;

            private ImageButton optionsMenu;

            public ViewHolder(View root, int pos) {

                time = (TextView) root.findViewById(R.id.time_value);
                distance = (TextView) root.findViewById(R.id.distance_value);
                avgSpeed = (TextView) root.findViewById(R.id.avg_speed_number_value);
                trainingName = (TextView) root.findViewById(R.id.training_name);
                thumbIcon = (ImageView) root.findViewById(R.id.training_thumb);
                timeIcon = (ImageView) root.findViewById(R.id.avg_speed_icon);
                distanceIcon = (ImageView) root.findViewById(R.id.distance_icon);
                avgIcon = (ImageView) root.findViewById(R.id.avg_speed_icon);
                optionsMenu = (ImageButton) root.findViewById(R.id.training_options_menu);

                position = pos;

                // The row root and its options button share this handler; onClick tells them apart
                // by view id.
                root.setOnClickListener(this);
                optionsMenu.setOnClickListener(this);


            }

            /**
             * click handler
             */
            @Override
            public void onClick(View v) {

                // Taps arriving before a listener is set are ignored.
                if (listener != null) {

                    switch (v.getId()) {
                        // Only the options button reaches onOptionsCardClick; any other view id,
                        // which here is the row root, counts as a card tap.
                        case R.id.training_options_menu:
                            listener.onOptionsCardClick(position);
                            break;
                        default:
                            listener.onCardClick(position);
                            break;
                    }

                }
            }

            /**
             * Attach the click listener
             */
            public void setOnClick(onGhostCardClickInterface listener) {

                this.listener = listener;

            }

        }

    }

}
