/*
 * Shows a training choice dialog over an otherwise empty activity and hands the chosen start off
 * to MainActivity in a new task. onCreate builds one content view and puts it into a WidgetDialog;
 * onResume then switches that view into one of three modes taken from the launching intent. The
 * modes are choosing indoor or tracked, listing programs with goals, or listing previous trainings
 * to repeat as a shadow. A previous training without a program is first turned into a program on a
 * background task. The activity finishes itself in onStop, so leaving the dialog ends it.
 */
package com.velnenor.androidapp.walkmate.view.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.SupportProgressDialog;
import com.velnenor.androidapp.walkmate.view.dialog.WidgetDialog;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity manages the Dialog for the selection of training
 */
public class WidgetFadedActivity extends Activity {

    /**
     * Used both as the fragment tag for the dialog and as the key that decides whether a new
     * dialog may be added.
     */
    private static final String WIDGET_DIALOG_TITLE = "widget_dialog_title";

    private WidgetProgramAdapter mProgAdapter;

    private WidgetListAdapter mListAdapter;

    private WidgetDialog mDialog;

    /**
     * The single inflated layout; onResume toggles the list and the two text views inside it
     * instead of inflating per mode.
     */
    private View mContent;

    private ArrayList<Training> mTrainings;

    /**
     * Filled on the background thread in mode 3 and read later by the list click callback to find
     * a training's program.
     */
    private ArrayList<Program> mPrograms;

    private ListView mList;

    private TextView mTextIndoor;

    private TextView mTextTracked;

    private AsyncTask<Void, Void, List<Training>> mTrainingLoaderTask;

    private AsyncTask<Void, Void, ArrayList<Program>> mProgramsLoaderTask;

    /**
     * Starts an untracked training, passing false as the outdoor flag.
     */
    OnClickListener clickListenerIndoor = new OnClickListener() {

        @Override
        public void onClick(View view) {
            starTrainingFragment(false);
        }
    };

    /**
     * Starts a tracked training, passing true, which MainActivity receives as the GPS extra.
     */
    OnClickListener clickListenerOutdoor = new OnClickListener() {

        @Override
        public void onClick(View view) {
            starTrainingFragment(true);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContent = View.inflate(this, R.layout.layout_widget_training_dialog, null);
        mList = (ListView) mContent.findViewById(R.id.dialog_list);
        mTextIndoor = (TextView) mContent.findViewById(R.id.text_indoor);
        mTextTracked = (TextView) mContent.findViewById(R.id.text_tracked);

        mTextIndoor.setOnClickListener(clickListenerIndoor);
        mTextTracked.setOnClickListener(clickListenerOutdoor);

        // The dialog is created only when the fragment manager allows another one under this tag;
        // onResume calls mDialog without a null check.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), WIDGET_DIALOG_TITLE)) {
            mDialog = new WidgetDialog();
            mDialog.setCustomTitleString(R.string.WM_SHADOW_CHOOSE_TRAINING_PHRASE);
            mDialog.setContent(mContent);
            mDialog.show(getFragmentManager(), WIDGET_DIALOG_TITLE);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing here means any stop of the activity ends it, rather than leaving a transparent
        // activity in the back stack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 1: choose category, 2: programs with goals, 3: previous trainings
        int lastIntent = getIntent().getIntExtra("pending_widget_fragment", 1);
        // Each mode shows either the list or the two category texts, never both; a value outside
        // 1–3 leaves the views unchanged.
        switch (lastIntent) {
            case 1:
                mList.setVisibility(View.GONE);
                mTextIndoor.setVisibility(View.VISIBLE);
                mTextTracked.setVisibility(View.VISIBLE);
                mDialog.setCustomTitle(R.string.WM_CHOOSE_WORKOUT_CATEGORY);
                break;

            case 2:
                mList.setVisibility(View.VISIBLE);
                mTextIndoor.setVisibility(View.GONE);
                mTextTracked.setVisibility(View.GONE);
                mDialog.setCustomTitle(R.string.WM_DIALOG_TITLE_SELECT_TRAINING);

                // Reaches the window through the dialog's activity, which is this activity, and
                // makes its background transparent.
                mDialog.getActivity().getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mProgramsLoaderTask = new AsyncTask<Void, Void, ArrayList<Program>>() {
                    @Override
                    protected ArrayList<Program> doInBackground(Void... arg0) {
                        // Passes true to ProgramData.select; the empty-result toast in
                        // onPostExecute identifies these as programs with goals.
                        return ProgramData.select(true);
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Program> result) {
                        // An empty or null result closes the activity and explains why in a long
                        // toast, using the application context because the activity is finishing.
                        if (null == result || result.size() == 0) {
                            finish();
                            Toast.makeText(ApplicationData.getAppContext(),
                                    getResources().getString(R.string.WM_EMPTY_TRAINING_WITH_GOALS),
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The adapter is bound only after loading completes, so the list stays
                            // empty while the query runs.
                            mProgAdapter = new WidgetProgramAdapter(
                                    ApplicationData.getAppContext());

                            mProgAdapter.addAll(result);
                            mProgAdapter.notifyDataSetChanged();
                            mList.setAdapter(mProgAdapter);
                        }
                    }
                };
                mProgramsLoaderTask
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case 3:
                mList.setVisibility(View.VISIBLE);
                mTextIndoor.setVisibility(View.GONE);
                mTextTracked.setVisibility(View.GONE);

                mTrainingLoaderTask = new AsyncTask<Void, Void, List<Training>>() {

                    @Override
                    protected List<Training> doInBackground(Void... arg0) {
                        // Loads programs alongside trainings on the worker thread so that the
                        // click callback can resolve a training's program without another query.
                        mPrograms = ProgramData.select(false);
                        return TrainingData.select(false);
                    }

                    @Override
                    protected void onPostExecute(List<Training> result) {
                        if (null == result || result.size() == 0) {
                            finish();
                            Toast.makeText(ApplicationData.getAppContext(),
                                    getResources().getString(R.string.WM_EMPTY_TRAINING_SHADOW_MESSAGE),
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The cast relies on TrainingData.select returning an ArrayList; a
                            // different List type would throw a ClassCastException here.
                            mTrainings = (ArrayList<Training>) result;
                            mListAdapter = new WidgetListAdapter(result,
                                    ApplicationData.getAppContext());
                            // The listener is set before setAdapter, so every row the list binds
                            // receives it.
                            mListAdapter
                                    .setClickListener(new WidgetListAdapter.WidgetInterface() {
                                        @Override
                                        public void onTrainingSelected(Training training) {
                                            // A program id of -1 means the training has no
                                            // program; any other value is looked up in mPrograms.
                                            if (training.getProgramId() != -1) {
                                                Program pro = new Program();
                                                pro.setId(training.getProgramId());
                                                // indexOf compares with a Program that carries only
                                                // the id, so the lookup depends on Program.equals; a
                                                // -1 index would make get throw.
                                                startGhostFragment(
                                                        mPrograms.get(mPrograms.indexOf(pro)),
                                                        training);
                                            }
                                            else
                                                runTrainingToProgramTask(training.getTrainingId());
                                        }
                                    });
                            mList.setAdapter(mListAdapter);
                        }
                    }
                };
                mTrainingLoaderTask
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the application context, which requires FLAG_ACTIVITY_NEW_TASK for startActivity; the
     * pending_fragment extra names the fragment that MainActivity should open.
     */
    private void starTrainingFragment(boolean isOutdoor) {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("pending_fragment", SelectTrainingFragment.class.getName());
        i.putExtra("START_TRAINING_USING_GPS_EXTRA", isOutdoor);
        i.putExtra("com.velnenor.androidapp.walkmate.action.START_TRAINING",
                "com.velnenor.androidapp.walkmate.action.START_TRAINING");
        ApplicationData.getAppContext().startActivity(i);
    }

    /**
     * Runs as an AsyncTask with three steps: it shows a progress dialog on the UI thread, saves
     * the training as a program on a worker thread, then dismisses the dialog and starts the
     * shadow training only on success.
     */
    private void runTrainingToProgramTask(long trainingId) {
        new AsyncTask<Long, Void, Boolean>() {

            Program program = null;

            Training training = null;

            SupportProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {

                progressDialog = new SupportProgressDialog();
                progressDialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_CREATING_PROGRAM_00);
                progressDialog.show(getFragmentManager(),
                        SupportProgressDialog.class.getSimpleName());
            }

            @Override
            protected Boolean doInBackground(Long... values) {

                // A missing training returns false, so no program is created and nothing is
                // launched after the dialog closes.
                training = TrainingData.getTrainingById(values[0], true);
                if (null == training) {
                    return false;
                } else {
                    // The steps run in a set order: the program is inserted first to get its id,
                    // then that id is written back to the training and saved, so the training is
                    // linked to the new program.
                    program = ProgramData.insertTrainingAsProgram(training);
                    training.setTrainingProgramId(program.getId());
                    TrainingData.updateTraining(training);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean value) {
                // Dismissed in both outcomes, before the result is checked.
                progressDialog.dismiss();
                if (value)
                    startGhostFragment(program, training);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trainingId);
    }

    /**
     * Starts a shadow run of an earlier training: it passes the program, the shadow training's id,
     * and GPS use taken from whether that training was tracked.
     */
    private void startGhostFragment(Program program, Training shadowTraining) {
        Intent i = new Intent(ApplicationData.getAppContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("pending_fragment", SelectTrainingFragment.class.getName());
        i.putExtra("START_TRAINING_PROGRAM_EXTRA", (java.io.Serializable) program);
        i.putExtra("START_TRAINING_SHADOW_ID_EXTRA",
                shadowTraining.getTrainingId());
        i.putExtra("START_TRAINING_USING_GPS_EXTRA",
                shadowTraining.isTrackedWorkout());
        i.putExtra(
                "com.velnenor.androidapp.walkmate.action.START_TRAINING",
                "com.velnenor.androidapp.walkmate.action.START_TRAINING");
        ApplicationData.getAppContext().startActivity(i);
    }
}
