package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.BiDiActivity;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.settings.SettingsActivity;
import com.velnenor.androidapp.walkmate.view.training.editor.TrainingEditor;

/**
 * Empty activity, in case there's no training.
 */
public class ActivityEmpty extends BiDiActivity {

    /** Menu item ID for adding a training */
    private final static int MENU_INSERT_TRAINING = Menu.FIRST;

    /** Menu item ID for settings */
    private final static int MENU_SETTINGS = Menu.FIRST + 1;

    /**
     * On creation
     *
     * @param savedInstanceState
     *            the bundle that has been retrieved
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the window and
        // the inflated layout pick it up.
        setTheme(ThemeUtils.getDefaultTheme(getApplicationContext()));
        // This runs before super.onCreate, so the action bar may not be available yet; the null
        // check in prepareActionBar covers that case.
        prepareActionBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
    }

   /**
    * Set up the action bar on creation
    */
   private void prepareActionBar() {
      ActionBar bar = getActionBar();
      if (bar != null) {
         bar.setTitle(getString(R.string.WM_MENU_TRAINING_HISTORY));
         bar.setLogo(R.drawable.launcher);
         bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
         bar.setHomeButtonEnabled(true);
         bar.setDisplayHomeAsUpEnabled(true);
         bar.removeAllTabs();
      }
   }

    /**
     * On create option menu
     *
     * @param menu
     *            the menu to be created
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order values 1 and 2 put "insert training" ahead of "settings" in the menu.
        menu.add(0, MENU_INSERT_TRAINING, 1,
                getString(R.string.WM_TITLE_INSERT_TRAINING));
        menu.add(0, MENU_SETTINGS, 2, getString(R.string.WM_MENU_SETTINGS));

        return super.onCreateOptionsMenu(menu);
    }

   /**
    * On option menu item selected
    *
    * @param item
    *            the item that was selected
    */
   public boolean onOptionsItemSelected(MenuItem item) {
	   Intent intent;
      switch (item.getItemId()) {
         case MENU_INSERT_TRAINING:
        	intent = new Intent(getApplicationContext(), TrainingEditor.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            // This screen is closed once the editor starts, so Back from the editor does not
            // return to it. Settings keeps it open.
            finish();
            break;
         case MENU_SETTINGS:
        	intent = new Intent(getApplicationContext(), SettingsActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	startActivity(intent);
        	break;
         case android.R.id.home:
            finish();
            break;
         default:
            break;
      }
      // The superclass handler is always called, even for items handled here, and its result is
      // returned.
      return super.onOptionsItemSelected(item);
   }
}
