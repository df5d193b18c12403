/*
 * Shows one base training's speed, distance and time in a header, then loads, off the main thread,
 * the ghost trainings for that training in a given year and month. Each ghost is listed with a
 * win, loss or draw icon against the base. onCreate reads the "training", "year" and "month"
 * extras, and initViews must run before loadGhostTrainings because the task's onPreExecute uses
 * the views that initViews looks up. The activity and the adapter share one list instance, so a
 * background delete removes the row from both, and emptying the list returns to the ghost list
 * screen.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.FixedScrollListView;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;

import java.util.ArrayList;
import java.util.List;

/*
 * Class responsible for show one Training a list of related Ghost Race Training for the Training passed as a Parcelable
 * object
 */
public class GhostHistoryDetailsActivity extends AppCompatActivity {
    private static final String DIALOG_OPTIONS_MENU = "dialog_options_menu";
    private static final String DIALOG_TAG_DELETE_PROGRAM = "confirm_delete_dialog";
    /**
     * Every tag in this array is dismissed when the window detaches, so any new dialog tag must be
     * added here as well.
     */
    private static final String[] DIALOGS = {
            DIALOG_OPTIONS_MENU,
            DIALOG_TAG_DELETE_PROGRAM
    };
    /**
     * OPTION_DELETE is the index of the delete entry in the options list dialog and is matched
     * against its "which" argument.
     */
    private static final int MILISECOND = 1000, OPTION_DELETE = 0;
    private static final int SECOND = 60, WITHOUT_ITENS = 0;
    /**
     * This is the same ArrayList instance the adapter uses as its data set. It is null until
     * loading finishes and again after detach, and the delete handler checks for that.
     */
    private ArrayList<Training> mGhostTrainings;
    /**
     * mLastItemSelected holds the position of the last card or options button pressed; the confirm
     * delete handler uses it as an index into mGhostTrainings.
     */
    private int mMonth, mYear, mLastItemSelected;
    private LinearLayout mLayoutHistory;
    /**
     * The loading task is kept here so it can be cancelled when the window detaches.
     */
    private AsyncTask<Long, Void, List<Training>> mLoadedGhostsTask;
    private GhostTrainingAdapter mAdapter;
    private ProgressBar mProgressBar;
    private FixedScrollListView mList;
    private Toolbar mToolbarContainer;
    private Training mTraining;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ghost_history_details);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);
        // The left-to-right toolbar is looked up first and is replaced by the right-to-left one
        // when the current language needs it.
        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
        }
        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_GHOST_HISTORY);
        Bundle args = getIntent().getExtras();
        // Without extras mTraining stays null, so the views are not initialised and nothing is
        // loaded; a missing "year" or "month" reads as 0.
        if (args != null) {
            mTraining = args.getParcelable("training");
            mYear = args.getInt("year");
            mMonth = args.getInt("month");
        }
        if (mTraining != null) {
            initViews();
            // Loading is started only after initViews, because the task's onPreExecute toggles
            // mLayoutHistory and mProgressBar.
            loadGhostTrainings(mTraining.getTrainingId(), mYear, mMonth);
        }

    }

    /*
     * Init all Views
     */
    private void initViews() {
        Resources res = getResources();
        mLayoutHistory = (LinearLayout) findViewById(R.id.layout_ghost_details);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_ghost_details);
        ImageView icon_speed = (ImageView) findViewById(R.id.icon_speed);
        ImageView timeIcon = (ImageView) findViewById(R.id.icon_time);
        ImageView distanceIcon = (ImageView) findViewById(R.id.icon_distance);
        // The header icons get the same circle colours that GhostTrainingAdapter applies to each
        // row's icons.
        UIUtils.applyColorToBackground(distanceIcon, res.getColor(R.color.color_circle_distance));
        UIUtils.applyColorToBackground(timeIcon, res.getColor(R.color.color_circle_time));
        UIUtils.applyColorToBackground(icon_speed, res.getColor(R.color.color_circle_speed));
        TextView trainingName = (TextView) findViewById(R.id.training_name);
        TextView speed = (TextView) findViewById(R.id.speed);
        TextView time = (TextView) findViewById(R.id.time);
        TextView distance = (TextView) findViewById(R.id.distance);
        trainingName.setText(mTraining.getTrainingLabel());
        speed.setText(CalculateData.getFormattedSpeed(mTraining.getAverageSpeed()));
        distance.setText(CalculateData.getFormattedDistance(mTraining.getTotalDistance(), false, false));
        time.setText(DateTimeUtils.getWalkingTimeStamp(mTraining.getTrainingDuration()));
        // The list is only looked up here; its adapter is attached later, when the load finishes.
        mList = (FixedScrollListView) findViewById(R.id.list);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A running load is cancelled before the fields it writes to in onPostExecute are cleared
        // below.
        if (mLoadedGhostsTask != null) {
            mLoadedGhostsTask.cancel(true);
        }
        FragmentManager fragMan = getFragmentManager();
        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
        if (mLoadedGhostsTask != null) {
            mLoadedGhostsTask.cancel(true);
        }
        // Clearing these references is what the null checks in onPostExecute and in the delete
        // handler guard against.
        mTraining = null;
        mList = null;
        mAdapter = null;
        mLoadedGhostsTask = null;
        mLayoutHistory = null;
        mProgressBar = null;
        mGhostTrainings = null;
    }

    /*
     * Opens the details of the selected Ghost training against the Training passed as a Parcelable object
     */
    private void openGhostTrainingDetails(Training training) {
        Bundle args = new Bundle();
        // The clicked ghost row goes under "training" and this screen's base training under
        // "training_ghost". These are the keys GhostTrainingListCompareLapsActivity reads.
        args.putParcelable("training", training);
        args.putParcelable("training_ghost", mTraining);
        args.putInt("year", mYear);
        args.putInt("month", mMonth);
        Intent ghostHistory = new Intent(getApplicationContext(), GhostHistoryBaseActivity.class);
        // The intent is started from the application context, which is not an Activity, so it
        // needs FLAG_ACTIVITY_NEW_TASK.
        ghostHistory.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ghostHistory.putExtras(args);
        startActivity(ghostHistory);

    }

    /*
     * Loads all Ghost trainings for the Training passed as parameter
     */
    private void loadGhostTrainings(long trainingId, int year, int month) {

        // Only trainingId is passed as an execute parameter; year and month are captured from this
        // method's own parameters.
        mLoadedGhostsTask = new AsyncTask<Long, Void, List<Training>>() {
            @Override
            protected void onPreExecute() {
                // The content layout stays hidden and the progress bar stays visible until
                // onPostExecute swaps them back.
                mLayoutHistory.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Training> doInBackground(Long... params) {
                return TrainingData.getGhostTrainings(params[0], year, month);
            }

            @Override
            protected void onPostExecute(List<Training> result) {
                // The cast requires the returned list to be an ArrayList, because the adapter and
                // the delete handler both hold it under that type.
                mGhostTrainings = (ArrayList<Training>) result;
                // When the activity is finishing, no adapter is built and the progress bar is left
                // as it is.
                if (!isFinishing()) {
                    mAdapter = new GhostTrainingAdapter(getApplicationContext(), mGhostTrainings, mTraining);
                    // Set a listener for card clicks and the Ghost Race Options Menu
                    mAdapter.setOnClick(new onGhostCardClickInterface() {
                        @Override
                        public void onCardClick(int pos) {
                            // Any open delete confirmation is closed before navigating, so it does
                            // not stay attached to a row that is no longer in focus.
                            hideConfirmDeleteDialog();
                            mLastItemSelected = pos;
                            // The item is taken from the list at the clicked position, which is
                            // the adapter's item at that index.
                            openGhostTrainingDetails((Training) mList.getItemAtPosition(pos));
                        }

                        @Override
                        public void onOptionsCardClick(int pos) {
                            mLastItemSelected = pos;
                            // The options button goes straight to delete confirmation and does not
                            // pass through the options list dialog.
                            showConfirmDeleteDialog();
                        }

                    });
                    // These views may already have been cleared by onDetachedFromWindow if the
                    // result arrives late, hence the null checks.
                    if (mList != null) {
                        mList.setAdapter(mAdapter);
                    }
                    if (mLayoutHistory != null && mProgressBar != null) {
                        mLayoutHistory.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        };
        // The task runs on the thread pool executor, so it is not queued behind other AsyncTasks
        // on the serial default executor.
        mLoadedGhostsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trainingId);

    }

    /*
     * Returns to the activity which holds the Ghost Race Training list
     */
    private void returnBaseGhostHistoryFragment() {
        // This opens the ghost list screen in a new task from the application context. It is used
        // when the last ghost row has been deleted.
        Intent ghostHistoryIntent = new Intent(getApplicationContext(), BaseGhostActivity.class);
        ghostHistoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(ghostHistoryIntent);
    }

    /**
     * Callback interface for clicks on a Ghost training card.
     */
    public interface onGhostCardClickInterface {
        /**
         * Callback for when an item is selected.
         */
        void onCardClick(int pos);

        /**
         * Called with the row position when that row's options button is pressed; onCardClick
         * covers a press anywhere else on the row.
         */
        void onOptionsCardClick(int pos);

    }

    /**
     * List dialog - Creates a listener for selecting which option you want to access
     */
    private DialogInterface.OnClickListener getOptionsMenuDialogDialogListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only index OPTION_DELETE (0) is handled and leads to the delete confirmation;
                // any other index is just logged as a warning.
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
     * Displays confirm delete dialog
     */
    private void showConfirmDeleteDialog() {

        // The dialog is created only when canAddDialog allows the tag, so a repeated click does
        // not stack a second confirmation.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_TAG_DELETE_PROGRAM)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_DELETE_PROGRAM_00);
            dialog.setCustomMessage(R.string.WM_DIALOG_DELETE_TRAINING);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            // The No button gets no listener of its own.
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialog.show(getFragmentManager(), DIALOG_TAG_DELETE_PROGRAM);
        }
    }

    /**
     * Hides confirm delete dialog
     */
    private void hideConfirmDeleteDialog() {
        // The dialog is found by its tag; if none is showing, nothing happens.
        BasicDialogFragment basicDialog = (BasicDialogFragment) getFragmentManager().findFragmentByTag(
                DIALOG_TAG_DELETE_PROGRAM);
        if (basicDialog != null) {
            basicDialog.dismiss();
        }
    }

    /**
     * Creates a listener for "Yes" button on confirm delete dialog
     */
    private DialogInterface.OnClickListener getPositiveConfirmDelete() {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no loaded list (still loading, or already detached) there is nothing to
                // delete.
                if (mGhostTrainings == null) {
                    return;
                }
                // The training is captured as an object now and later removed by identity rather
                // than by index. For example, with rows [A, B, C] and position 1, B is removed
                // even if the list changes before the delete completes.
                final Training selected = mGhostTrainings.get(mLastItemSelected);
                AsyncTask<Void, Void, Boolean> deleteTraining = new AsyncTask<Void, Void, Boolean>() {


                    @Override
                    protected Boolean doInBackground(Void... arg0) {
                        // The delete counts as a success when at least one record was affected.
                        // The id is passed as a string.
                        return TrainingData.deleteTraining(Long.toString(selected.getTrainingId()), false) >= 1;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // On failure the list is left unchanged, but the adapter is still
                        // refreshed below.
                        if (result && mGhostTrainings != null) {
                            mGhostTrainings.remove(selected);
                        }
                        if (!isFinishing() && mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                            // Returns to the Ghost history list if the entire list was deleted
                            if (mAdapter.getCount() == 0) {
                                returnBaseGhostHistoryFragment();
                            }
                        }
                    }
                };
                deleteTraining.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        };
    }

    /*
     * Adapter used to fill list with Trainings
     */
    static final class GhostTrainingAdapter extends GhostTrainingListAdapter {
        /**
         * Both default values are replaced in the constructor. mDataSet then holds the caller's
         * list instance, not a copy, so changes made by the activity show up after
         * notifyDataSetChanged.
         */
        private ArrayList<Training> mDataSet = new ArrayList<>();
        private Training mBaseTraining = new Training();
        private onGhostCardClickInterface mClickListener;

        public GhostTrainingAdapter(Context context, List<Training> ghostPerTraining, Training baseTraining) {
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
            // Resources come from the application context, not from the adapter's context.
            Resources res = ApplicationData.getAppContext().getResources();

            ViewHolder holder;
            // Rows are recycled: a ViewHolder is created only when a new row is inflated, and is
            // otherwise fetched from the row's tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.layout_ghost_history_training_row, null);
                holder = new ViewHolder(convertView, position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Training training = mDataSet.get(position);
            // A recycled row may have shown another position before, so the holder's position is
            // reset on every bind; clicks report this value.
            holder.position = position;
            holder.trainingName.setText(training.getTrainingLabel());
            holder.avgSpeed.setText(CalculateData.getFormattedSpeed(training.getAverageSpeed()));
            holder.distance.setText(CalculateData.getFormattedDistance(training.getTotalDistance(), false, false));
            holder.time.setText(DateTimeUtils.getWalkingTimeStamp(training.getTrainingDuration()));
            holder.thumbIcon.setImageDrawable(calculateWinLost(training, mBaseTraining, res));
            // The listener is set again on every bind, so recycled holders always call the
            // adapter's current listener.
            holder.setOnClick(mClickListener);

            UIUtils.applyColorToBackground(holder.distanceIcon, res.getColor(R.color.color_circle_distance));
            UIUtils.applyColorToBackground(holder.timeIcon, res.getColor(R.color.color_circle_time));
            UIUtils.applyColorToBackground(holder.avgIcon, res.getColor(R.color.color_circle_speed));
            return convertView;
        }

        /**
         * Equal distance and equal duration give the draw icon. Otherwise the ghost wins (thumb
         * up) only if its distance is at least the base's and its duration at most the base's.
         * With a base of distance 2.0 and duration 1200, a ghost of 2.0 in 1100 gets thumb up,
         * while 2.5 in 1300 gets thumb down. A null training on either side also gives the draw
         * icon.
         */
        private Drawable calculateWinLost(Training ghostTraining, Training baseTraining, Resources res) {
            Drawable drawable;
            if (ghostTraining != null && baseTraining != null) {
                long ghostTrainingDuration = ghostTraining.getTrainingDuration();
                long baseTrainingDuration = baseTraining.getTrainingDuration();
                float ghostTrainingDistance = ghostTraining.getTotalDistance();
                float baseTrainingDistance = baseTraining.getTotalDistance();
                if (ghostTrainingDistance == baseTrainingDistance && ghostTrainingDuration == baseTrainingDuration) {
                    drawable = res.getDrawable(R.drawable.ic_draw_competition);
                } else {
                    if (ghostTrainingDistance >= baseTrainingDistance
                            && ghostTrainingDuration <= baseTrainingDuration) {
                        drawable = res.getDrawable(R.drawable.ic_thumb_up_green);
                    } else {
                        drawable = res.getDrawable(R.drawable.ic_thumb_down_red);
                    }
                }
            } else {
                drawable = res.getDrawable(R.drawable.ic_draw_competition);
            }
            return drawable;
        }

        /**
         * One holder serves as click listener for both the whole row and its options button, and
         * tells them apart by view id.
         */
        static class ViewHolder implements View.OnClickListener {
            private int position = 0;
            private ImageView thumbIcon, timeIcon, distanceIcon, avgIcon;
            private TextView avgSpeed, distance, time, trainingName;
            private onGhostCardClickInterface listener;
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
                root.setOnClickListener(this);
                optionsMenu.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                // Until setOnClick has provided a listener, clicks on the row are ignored.
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.training_options_menu:
                            listener.onOptionsCardClick(position);
                            break;
                        default:
                            listener.onCardClick(position);
                            break;
                    }
                }

            }

            public void setOnClick(onGhostCardClickInterface listener) {
                this.listener = listener;
            }

        }
    }
}
