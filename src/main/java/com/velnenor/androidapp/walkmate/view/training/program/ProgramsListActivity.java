/*
 * Shows the stored training programs in a list, loaded in the background from TrainingProgramsData
 * and then kept in step by broadcasts that add, replace or remove one row. onCreate first
 * broadcasts a finish request naming the editor activity, then applies the theme, builds the
 * action bar and list, registers the receiver and starts the loader; onDestroy cancels the loader
 * and unregisters the receiver. Tapping a row or the menu item opens ProgramEditorActivity,
 * brought to front if already running. The update and remove broadcasts find their row by the
 * EXTRA_INDEX position, and the same receiver finishes this activity when a finish request lists
 * its class name.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;
import com.velnenor.androidapp.walkmate.persistence.TrainingProgramsData;
import com.velnenor.androidapp.walkmate.utils.BiDiActivity;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Activity to display the list of training programs: latest training programs
 * added show on top.
 */
public class ProgramsListActivity extends BiDiActivity {

    /** Request codes for create and edit activity */
    public static final int REQUEST_CODE_CREATE = 0;

    public static final int REQUEST_CODE_EDIT = 1;

    public static final int REQUEST_RESULT_CANCELED = 2;

    /**
     * Result codes to notify the list the changes that have to be made, add new
     * program, show the new one deleting old, edit program, etc.
     */
    public static final int RESULT_PROGRAM_ADDED = 10;

    public static final int RESULT_PROGRAM_EDITED = 11;

    public static final int RESULT_PROGRAM_DELETED = 12;

    public static final String EXTRA_PROGRAM = "program";

    public static final String EXTRA_NEW_ID = "new_id";

    public static final String EXTRA_INDEX = "index";

    public static final int MENU_TRAINING_PROGRAM_EDITOR = 0;

    private TrainingProgramListAdapter mListAdapter;

    private AsyncTask<Void, Void, ArrayList<TrainingProgram>> mProgramsLoaderTask;

    /**
     * Registered in initialize and unregistered in onDestroy, so it changes the adapter only while
     * the activity is alive.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_ADD_ITEM_LIST_PROGRAMS")) {
                TrainingProgram tp = (TrainingProgram) intent.getSerializableExtra(EXTRA_PROGRAM);
                // In case the program is added, then on top for latest added
                mListAdapter.insert(tp, 0);
                mListAdapter.notifyDataSetChanged();
            }
            else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_UPDATE_ITEM_LIST_PROGRAMS")) {
                // A missing index gives -1; getItem then throws IndexOutOfBoundsException, which
                // is caught, so the broadcast is dropped without changing the list.
                int index = intent.getIntExtra(EXTRA_INDEX, -1);
                TrainingProgram tp = (TrainingProgram) intent.getSerializableExtra(EXTRA_PROGRAM);
                try {
                    // Removing and then inserting at the same index replaces the row in place:
                    // with 5 programs and index 2, the list drops to 4 and the new program goes
                    // back to position 2, leaving the other rows in order.
                    mListAdapter.remove(mListAdapter.getItem(index));
                    mListAdapter.insert(tp, index);
                    mListAdapter.notifyDataSetChanged();
                } catch (IndexOutOfBoundsException e) {
                }
            }
            else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_REMOVE_ITEM_LIST_PROGRAMS")) {
                int index = intent.getIntExtra(EXTRA_INDEX, -1);
                // -1 means the extra was absent; any other out-of-range index still throws inside
                // getItem and is caught below.
                if (index != -1) {
                    try {
                        mListAdapter.remove(mListAdapter.getItem(index));
                        mListAdapter.notifyDataSetChanged();
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
            else if ("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST".equals(action)) {
                // The extra lists class names; only a list containing this class finishes it, so
                // the request sent by cleanUpStack, which names only the editor, leaves this
                // activity open.
                ArrayList<String> activityNames = intent.getExtras()
                        .getStringArrayList("activities_names_array");
                if (activityNames.contains(ProgramsListActivity.class.getName())) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Sent before the receiver is registered in initialize, so this activity never gets its
        // own request.
        cleanUpStack();

        // Override theme
        setTheme(ThemeUtils.getDefaultTheme(this));

        // setTheme comes before super.onCreate and setContentView so the inflated views take the
        // chosen theme.
        super.onCreate(savedInstanceState);
        prepareActionBar();
        setContentView(R.layout.training_program_list);

        initialize();
    }

    @Override
    protected void onDestroy() {
        mProgramsLoaderTask.cancel(true);

        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Sets the action bar settings.
     */
    private void prepareActionBar() {
        ActionBar actionBar = getActionBar();

        // getActionBar returns null when the theme has no action bar, so every setting is skipped
        // then.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.WM_TITLE_PANEL_TRAINING_PROGRAMS));
            actionBar.setLogo(R.drawable.launcher);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Initializes the list and load the stored training programs and set the
     * list adapter.
     */
    private void initialize() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_ADD_ITEM_LIST_PROGRAMS");
        intentFilter
                .addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_UPDATE_ITEM_LIST_PROGRAMS");
        intentFilter
                .addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_REMOVE_ITEM_LIST_PROGRAMS");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST");

        // Registered before the loader starts: a program added while loading is inserted at the
        // top, and the loaded list is then appended below it.
        registerReceiver(mReceiver, intentFilter);

        mListAdapter = new TrainingProgramListAdapter(this,
                android.R.layout.simple_list_item_1);
        ListView listProgram = (ListView)findViewById(R.id.list_training_program);
        // The empty view stays visible while the adapter has no items, including before the loader
        // finishes.
        listProgram.setEmptyView(findViewById(android.R.id.empty));
        listProgram.setAdapter(mListAdapter);

        listProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
                Intent editorIntent = new Intent(ProgramsListActivity.this,
                        ProgramEditorActivity.class);

                // Brings an already running editor to front instead of
                // starting a new one.
                editorIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The position goes out as EXTRA_INDEX, the same key the update and remove
                // broadcasts read to locate a row.
                editorIntent.putExtra(EXTRA_PROGRAM, (Serializable)mListAdapter.getItem(pos));
                editorIntent.putExtra(EXTRA_INDEX, pos);
                startActivity(editorIntent);
            }

        });

        // Loads stored programs and adds them to list
        mProgramsLoaderTask = new AsyncTask<Void, Void, ArrayList<TrainingProgram>>() {

            @Override
            protected ArrayList<TrainingProgram> doInBackground(Void... params) {
                // Runs off the main thread; the result is handed to onPostExecute on the main
                // thread.
                return TrainingProgramsData.select();
            }

            @Override
            protected void onPostExecute(ArrayList<TrainingProgram> result) {
                // Appends after any rows that broadcasts inserted during loading.
                mListAdapter.addAll(result);
                mListAdapter.notifyDataSetChanged();
            }
        };
        mProgramsLoaderTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Skips adding when an item with this id already exists, so the menu never gets it twice.
        if (menu.findItem(MENU_TRAINING_PROGRAM_EDITOR) == null) {
            // Add a menu item to insert new workout programs.
            MenuItem addNewProgram = menu.add(Menu.NONE, MENU_TRAINING_PROGRAM_EDITOR,
                    Menu.NONE, getString(R.string.WM_MENU_INSERT_TRAINING_PROGRAM));
            addNewProgram.setIcon(R.drawable.actionbar_icon_create_training_program);

            addNewProgram.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    /**
     * Handles when actionbar icons are clicked.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_TRAINING_PROGRAM_EDITOR: {
                // No program extra is passed, unlike a row tap.
                Intent intent = new Intent(getApplicationContext(), ProgramEditorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            }

            // Handle the back button like the real back button
            case android.R.id.home: {
                // Finishes this activity, as the back button does, instead of starting a parent
                // activity.
                finish();
                break;
            }
        }
        // Reports every item as handled, including ids matched by neither case.
        return true;
    }

    /**
     * Asks any open program editor activity to finish.
     */
    private void cleanUpStack() {
        // The list holds only the editor's class name; the receiver checks for its own name in the
        // same extra.
        ArrayList<String> activitiesArray = new ArrayList<String>();
        activitiesArray.add(ProgramEditorActivity.class.getName());

        Bundle b = new Bundle();
        b.putStringArrayList("activities_names_array", activitiesArray);

        Intent intent = new Intent("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST");
        intent.putExtras(b);
        sendBroadcast(intent);
    }

    /**
     * Each row is inflated from training_program_row, which replaces the text layout given to the
     * constructor, and shows the program name. A convertView is reused when the list supplies one.
     */
    private static class TrainingProgramListAdapter extends ArrayAdapter<TrainingProgram> {

        public TrainingProgramListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.training_program_row, null);
            }
            TextView tv = (TextView)convertView.findViewById(R.id.name);
            tv.setText(getItem(position).getName());
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The program's id becomes the row id, so the item click gets it as its id argument.
            return getItem(position).getId();
        }

    }
}
