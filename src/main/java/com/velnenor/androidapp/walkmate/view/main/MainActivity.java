/*
 * Hosts every screen of the app as a fragment in the single content container, under a toolbar and
 * a navigation drawer that sits on the left, or on the right for right-to-left languages. Screen
 * changes go through one pending slot, mFragToAttach: drawer clicks, back presses, the history
 * picker and Intents naming a pending fragment fill it, and attachFragment hands it to
 * replaceFragment, which swaps the container, records the last view in preferences and picks the
 * fragment that receives back presses. While resumed, the activity listens for training and
 * preferences broadcasts to refresh the drawer list. Dialogs are shown under fixed tags so
 * restoreListeners can find them and reattach their listeners after the activity is recreated. A
 * start-training request carried in the Intent is forwarded as a broadcast shortly after resume.
 */
package com.velnenor.androidapp.walkmate.view.main;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.MapLocationHandler;
import com.velnenor.androidapp.walkmate.service.NotificationVault;
import com.velnenor.androidapp.walkmate.utils.ComponentVivoUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.PermissionUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.GenericDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.HistoryPickDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.LowMediaVolumeDialog;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterInfoFragment;
import com.velnenor.androidapp.walkmate.view.ghosthistory.BaseGhostHistory;
import com.velnenor.androidapp.walkmate.view.help.EllisHelpFragment;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToAnimationFragment;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToInfoFragment;
import com.velnenor.androidapp.walkmate.view.help.setupguide.SetupGuideBasicFragment;
import com.velnenor.androidapp.walkmate.view.help.setupguide.SetupGuideCO2Fragment;
import com.velnenor.androidapp.walkmate.view.help.setupguide.SetupGuidePersonalInfoFragment;
import com.velnenor.androidapp.walkmate.view.main.adapter.DrawerListAdapter;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingList;
import com.velnenor.androidapp.walkmate.view.traininghistory.BaseTrainingHistory;
import com.velnenor.androidapp.walkmate.view.vivoservices.VivoServicesFragment;
import com.velnenor.androidapp.walkmate.view.walkhistory.BaseWalkHistoryFragment;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * MainActivity is the holder of all other Fragments in this application. It
 * also contains the Navigation Drawer as well as the ActionBar. All updates
 * regarding new Intents will be handled here.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;

    /**
     * Pending fragment to show next. It is filled by onNewIntent, drawer clicks, the back handler
     * and the history picker, and attachFragment consumes it and resets it to null, so each
     * request is shown at most once.
     */
    private Fragment mFragToAttach = null;

    private ListView mDrawerList;

    private RelativeLayout mLayoutDrawerList;

    private RelativeLayout mContentSettings;

    private RelativeLayout mContentLegal;

    private DrawerListAdapter mDrawerListAdapter;

    private ActionBarDrawerToggle mDrawerToggle;

    private ViewGroup mContentView;

    // pointer to the fragment that listens to the back button
    private OnBackPressedListener mBackPressedListener;

    /**
     * Fully qualified class names of the history screens; the list is built in onCreate.
     */
    private ArrayList<String> mPagesWithAutoHideMenu;

    /**
     * Holds the last value attachFragment consumed, including null when there was nothing to
     * attach.
     */
    private Fragment mLastFragToAttach = null;

    /**
     * Fully qualified class name of the fragment currently shown, or null after a back handler
     * returned no fragment; drawer clicks and the EllisHelpFragment menu item compare against it
     * to avoid reloading the same screen.
     */
    private String mCurrentViewName = null;

    private Calendar mCalendar = GregorianCalendar.getInstance();

    /**
     * Main-thread handler used to delay fragment attachment after back presses and the
     * start-training forwarding after resume.
     */
    private Handler handler = new Handler();

    /**
     * Threshold on the music stream volume index: setMusicStream offers the low-volume dialog when
     * the current index is below 5, for example at 3.
     */
    private static final int MIN_MEDIA_VOLUME = 5;

    /**
     * Dialog tags are used both when showing a dialog and when restoreListeners looks it up after
     * recreation, so each tag must stay unique and unchanged.
     */
    private static final String DIALOG_LOW_VOLUME = "low_volume_dialog";

    private static final String DIALOG_HISTORY_PICKER = "history_picker";

    private static final String DIALOG_INFORMATION = "dialog_information";

    private static final String DIALOG_GOOGLE_PLAY_SERVICES = "dialog_google_play_services";

    private static final String DIALOG_LICENSE = "dialog_license";

    /**
     * Request code handed to the Play Services error dialog so its result can be told apart from
     * other activity results.
     */
    private static final int REQUEST_CODE_GPLAY_SERVICES_CHECK = 500;

    /**
     * Built lazily on the first onResume and reused for every later registration of mReceiver.
     */
    private IntentFilter mMainIntentFilter;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // The steps below run in a fixed order: the layout must be set before setUpActionBar
            // and initViews look up views, and initViews must fill mDrawerLayout and mDrawerList
            // before setUpDrawer uses them. Any Throwable thrown by the sequence is only logged,
            // so a partly set up activity can remain.
            ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

            setContentView(R.layout.layout_main);

            setUpActionBar();

            initViews();

            setUpDrawer(); // Set up the Navigation Drawer

            // pages with an auto-hiding menu
            mPagesWithAutoHideMenu = new ArrayList<>();
            mPagesWithAutoHideMenu.add(BaseWalkHistoryFragment.class.getName());
            mPagesWithAutoHideMenu.add(BaseTrainingHistory.class.getName());
            mPagesWithAutoHideMenu.add(BaseGhostHistory.class.getName());

            // With voice feedback enabled, the hardware volume keys control the music stream
            // rather than the ringer.
            if (ApplicationData.getPreferences().getVUIStatus()) {

                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }

            // re-attaches listeners to dialogs and fragments that are still
            // present in the FragmentManager
            restoreListeners();

            // handle the Intent that started this activity
            onNewIntent(getIntent());

            // onNewIntent has just put any pending fragment from the launch Intent into
            // mFragToAttach; the setup guide replaces it when the guide still has to be shown.
            if (ApplicationData.getPreferences().isShowSetupGuide()) {

                mFragToAttach = new SetupGuideBasicFragment();
                attachFragment();
            } else {

                // The default ClassicFragment is placed only when settings were not changed, or
                // when the previous instance finished for good. replaceToBaseFragment also does
                // nothing if a pending fragment is waiting, since that one is attached later in
                // onResumeFragments or on the preferences-loaded broadcast.
                if (!ApplicationData.isSettingsChanged() || ApplicationData.getPreferences()
                        .isActivityFinished()) {
                    replaceToBaseFragment();
                }

                UIUtils.setMarginToolbar(this);

                // Both flags are reset so that the next recreation starts from a clean state.
                ApplicationData.setSettingsChanged(false);
                ApplicationData.getPreferences().setIsActivityFinished(false);
            }

            ApplicationData.setIsDBUpdating(false);
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage() + " onCreate()");
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragment attachment waits until preferences are loaded; if they are not loaded yet,
        // mReceiver calls attachFragment when the NOTIFY_PREFERENCES_LOADED broadcast arrives.
        ApplicationData.setIsRecreatingFromConfigChange(false);

        // if preferences loaded, attach the fragment requested
        if (ApplicationData.getPreferences().isPreferencesLoaded()) {
            attachFragment();
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (mMainIntentFilter == null) {

            mMainIntentFilter = new IntentFilter("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
            mMainIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
            mMainIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED");
            mMainIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_PREFERENCES_LOADED");
            mMainIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_FACEBOOK_LOGIN_SHARE");
            mMainIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_FACEBOOK_LOGOUT");
        }

        // Registered on every resume and unregistered in onPause, so drawer refreshes and deferred
        // attachment only happen while the activity is in the foreground.
        registerReceiver(mReceiver, mMainIntentFilter);
        // Shows the Play Services error dialog on each resume while the services are unavailable;
        // the boolean result is not used here.
        checkGoogleServices();

        if (NetworkUtils.isVivoSimCard()) {
            // update all widgets if SIM Card is Vivo's
            WidgetUtils.updateAllWaterWidgets(getApplicationContext());
        }
    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, such as one from a cancelled request, is ignored. Otherwise
        // the first result decides between sending the SMS and showing the continue dialog built
        // for that request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the SMS of a Vivo service (ComponentVivoUtils, request codes 30 to 33) waits for its permission
        if (requestCode >= PermissionUtils.REQUEST_CODE_VIVO_SMS_MOVE && requestCode <= 33 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ComponentVivoUtils.sendVivoSms(requestCode, this);
            } else {
                PermissionUtils.showContinueDialog(this, PermissionUtils.getDefaultInteractionListener(this, requestCode), permissions);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Called after state restoration so the drawer indicator matches whether the drawer is
        // currently open.
        mDrawerToggle.syncState();

    }

    @Override
    public synchronized void onBackPressed() {

        // Shares the same path as the toolbar back arrow set by changeIconDrawerToArrow.
        controlBackPress();
    }

    /**
     * Performs back operation when back button is pressed
     */
    private synchronized void controlBackPress() {
        // The drawer side follows text direction: RIGHT for right-to-left languages, otherwise
        // LEFT. An open drawer is closed and nothing else happens. With no back listener and the
        // drawer closed, the default back behaviour runs, which may finish the activity. With a
        // listener and the drawer closed, control falls through to the listener below.
        try {
            if (MarketHelper.isRightToLeftLanguage()) {
                if (mBackPressedListener == null && !mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    // no fragment listens to the back button, so let the
                    // activity handle it
                    super.onBackPressed();
                } else if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {

                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    return;
                }
            } else {

                if (mBackPressedListener == null && !mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    // no fragment listens to the back button, so let the
                    // activity handle it
                    super.onBackPressed();
                } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    return;
                }

            }

            if (mBackPressedListener != null) {
                // The listener returns the screen to go back to, or null when it handled the press
                // itself, in which case no view is marked as current.
                mFragToAttach = mBackPressedListener.onBackPressed();

                if (mFragToAttach == null) {
                    mCurrentViewName = null;
                } else { // attach the returned fragment after a short delay
                    // The 300 ms delay lets the back press finish before the fragment swap;
                    // attachFragment then reads mFragToAttach at run time, so a newer request set
                    // in between is the one that gets attached.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attachFragment();
                        }
                    }, 300);
                }
            }
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage() + " controlBackPress()");
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {

            // Fields are cleared after super.onDestroy; drawer callbacks check
            // checkDrawerAttributes before using them, so late callbacks skip their work instead
            // of failing.
            mFragToAttach = null;
            mDrawerLayout = null;

            if (mDrawerListAdapter != null) {
                mDrawerListAdapter.clear();
            }

            mDrawerList = null;
            mDrawerToggle = null;
            mDrawerListAdapter = null;
            mContentView = null;
            mBackPressedListener = null;
            mCurrentViewName = null;
            mCalendar = null;
            mMainIntentFilter = null;
            // The finished flag is set only when the activity is really going away, not on a
            // configuration change; onCreate reads it to decide whether to restore the base
            // fragment.
            if (isFinishing()) {
                ApplicationData.getPreferences().setIsActivityFinished(true);
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unknown items return false without reaching the superclass; every handled item falls
        // through to super.onOptionsItemSelected, whose result is returned.
        boolean result = false;

        switch (item.getItemId()) {
            case Constants.MENU_ITEM_DEBUG_ALLOW_MOCK: // mock location toggle (debug only)
                // Flips the mock location setting; onPrepareOptionsMenu refreshes the item title
                // to match the new state.
                MapLocationHandler.enableMockLocation(!MapLocationHandler.isMockLocationOn());
                break;

            case Constants.MENU_ITEM_INFO: // information

                showInformationDialog();
                break;

            case Constants.MENU_ITEM_LICENSE: // legal

                showLegalDialog();
                break;

            case Constants.MENU_ITEM_ELLIS: // Ellis help

                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                String ellisHelpFragName = EllisHelpFragment.class.getName();
                // show Ellis help screen only when it is not the current nor the last one
                // shown
                if (!TextUtils.equals(ellisHelpFragName, mCurrentViewName) &&
                        !TextUtils.equals(prefs.getLastViewSelected(), ellisHelpFragName)) {

                    prefs.setPreviousViewSelected(prefs.getLastViewSelected());

                    mFragToAttach = Fragment.instantiate(this, EllisHelpFragment.class.getName());
                    mCurrentViewName = EllisHelpFragment.class.getName();

                    // Passing false leaves mCurrentViewName as set just above rather than having
                    // replaceFragment set it.
                    replaceFragment(getFragmentManager(), mFragToAttach, false);
                }
                break;

            case android.R.id.home:

                // The home button is routed to the drawer toggle, whose override below opens or
                // closes the drawer on the side that matches text direction.
                mDrawerToggle.onOptionsItemSelected(item);
                break;

            default:
                return result;

        }

        result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Sets up the ActionBar for this Activity.
     */
    private void setUpActionBar() {

        // The toolbar becomes the support action bar with a home button, which the drawer toggle
        // uses as its indicator; zero elevation removes the bar shadow.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setElevation(0);
    }

    /**
     * Initializes general views for the portrait layout
     */
    private void initViews() {

        mContentView = (ViewGroup) findViewById(R.id.content);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mLayoutDrawerList = (RelativeLayout) findViewById(R.id.layout_drawer_list);
        // Padding is removed so the drawer content starts at the very edge of its container.
        mLayoutDrawerList.setPadding(0, 0, 0, 0);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mContentSettings = (RelativeLayout) findViewById(R.id.content_settings);
        mContentLegal = (RelativeLayout) findViewById(R.id.content_legal);

        // The drawer-open preference always ends up true after this check.
        if (!ApplicationData.getPreferences().isDrawerOpen()) {
            ApplicationData.getPreferences().setDrawerOpen(true);
        }

        mContentSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Settings are attached at once rather than on drawer close; when onDrawerClosed
                // later calls attachFragment, mFragToAttach is already null, so only the
                // pending-fragment extra is cleared.
                mFragToAttach = Fragment
                        .instantiate(MainActivity.this, SettingsFragment.class.getName());
                attachFragment();
                mDrawerLayout.closeDrawers();
            }
        });

        mContentLegal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showLegalDialog();
                mDrawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Guards the drawer callbacks: onDestroy nulls these fields, and a callback that arrives
     * afterwards must not touch them.
     */
    private boolean checkDrawerAttributes() {

        return mDrawerLayout != null && mLayoutDrawerList != null && mDrawerListAdapter != null;

    }

    /**
     * Prepares the Navigation Drawer.
     */
    private void setUpDrawer() {

        // The drawer toggle ties the toolbar indicator to the drawer. Its overrides keep the
        // drawer list visible and refreshed, and onDrawerClosed attaches whatever fragment a
        // drawer click requested, so drawer choices take effect only after the close animation
        // ends.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.WM_DRAWER_ACCESSIBILITY_OPEN_DRAWER,
                R.string.WM_DRAWER_ACCESSIBILITY_CLOSE_DRAWER
                ) {

            @Override
            public void onDrawerClosed(View drawerView) {

                super.onDrawerClosed(drawerView);
                // This is the second half of a drawer click: DrawerItemClickListener sets
                // mFragToAttach and closes the drawers, and the swap happens here.
                attachFragment();

                if (checkDrawerAttributes()) {
                    mDrawerLayout.closeDrawer(mLayoutDrawerList);
                    mDrawerLayout.invalidate();

                    mDrawerListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);

                // Hides the soft keyboard so it does not cover the drawer while it is open.
                UIUtils.hideSoftKeyboard(getApplicationContext(), getWindow().getDecorView()
                        .getRootView().getWindowToken());

                if (checkDrawerAttributes()) {
                    mDrawerLayout.openDrawer(mLayoutDrawerList);
                    mDrawerLayout.invalidate();
                    mDrawerListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {

                // For right-to-left languages only the home item toggles the right-side drawer;
                // otherwise any item passed here toggles the left drawer. The method returns true
                // even when the drawer fields are already cleared.
                if (checkDrawerAttributes()) {

                    if (MarketHelper.isRightToLeftLanguage()) {

                        if (item != null && item.getItemId() == android.R.id.home) {

                            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                            } else {

                                mDrawerLayout.openDrawer(Gravity.RIGHT);
                            }
                        }
                    } else {

                        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        } else {

                            mDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }

                    mDrawerLayout.invalidate();
                    mDrawerListAdapter.notifyDataSetChanged();

                }

                return true;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                super.onDrawerSlide(drawerView, slideOffset);

                // The list is brought to the front on every slide step and state change so that
                // content views cannot draw over the drawer.
                if (checkDrawerAttributes()) {
                    bringDrawerToFront();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

                super.onDrawerStateChanged(newState);

                if (checkDrawerAttributes()) {
                    bringDrawerToFront();
                    mDrawerLayout.refreshDrawableState();
                }
            }

            /**
             * Brings the Drawer/List in the front and requests a new layout.
             */
            private void bringDrawerToFront() {

                mDrawerList.bringToFront();
                mDrawerLayout.requestLayout();
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

                super.onConfigurationChanged(newConfig);

                // Forwards configuration changes so the indicator drawable follows the new
                // configuration.
                if (mDrawerToggle != null) {
                    mDrawerToggle.onConfigurationChanged(newConfig);
                }
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // The shadow is drawn on the same edge the drawer opens from.
        mDrawerLayout.setDrawerShadow(
                getResources().getDrawable(R.drawable.drawer_shadow),
                MarketHelper.isRightToLeftLanguage() ? Gravity.RIGHT : Gravity.LEFT
                );

        // The adapter is rebuilt from the item list on each call, which is how restartDrawer
        // refreshes the entries.
        mDrawerListAdapter = new DrawerListAdapter(this, DrawerListAdapter.getDrawerListItems());
        mDrawerList.setAdapter(mDrawerListAdapter);

        // setting central list item click listener
        DrawerItemClickListener drawerItemClickListener = new DrawerItemClickListener();
        mDrawerList.setOnItemClickListener(drawerItemClickListener);

        mDrawerList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The list is refreshed while a finger moves over it; returning false leaves
                // scrolling and item clicks to the list itself.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_MOVE:
                        mDrawerListAdapter.notifyDataSetChanged();
                        break;
                }

                return false;
            }
        });

        // Associate the ActionBarToggle with the Drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    /**
     * If there's no existing Fragment, a new ClassicFragment instance will be
     * created.
     */
    private void replaceToBaseFragment() {

        // Does nothing when a pending fragment is set, because that fragment takes the place of
        // the base screen.
        if (mFragToAttach == null) {

            replaceFragment(
                    getFragmentManager(),
                    Fragment.instantiate(MainActivity.this, ClassicFragment.class.getName()),
                    false
                    );
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // make a shadow history search through the fragment itself via broadcasts
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Intent fragIntent = new Intent("action_shadow_history_query");
            fragIntent.putExtra("action_shadow_history_queryextra_query", query);
            LocalBroadcastManager.getInstance(this).sendBroadcast(fragIntent);
        } else {
            mFragToAttach = getPendingFragment(intent);
        }

        // Storing the new Intent lets attachFragment and onPostResume read and remove its extras
        // through getIntent.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Returns the Fragment named by the pending fragment extra of the Intent
     * parameter. The returned Fragment can also be null
     * 
     * @param intent The Intent to parse
     * @return The Fragment created, or null if the Intent names no pending
     *         Fragment.
     */
    private Fragment getPendingFragment(Intent intent) {

        Bundle b = intent.getExtras();
        Fragment frag = null;
        String s = null;

        // Only class names under the app's view package are instantiated; the whole extras bundle
        // becomes the fragment arguments. A name that fails to instantiate is logged, and null is
        // returned.
        if (b != null && b.containsKey("pending_fragment")) {

            s = b.getString("pending_fragment");
            if (s != null && s.startsWith("com.velnenor.androidapp.walkmate.view.")) {
                try {
                    frag = Fragment.instantiate(this, s, b);
                } catch (RuntimeException e) {
                    Logger.LOGD(e.getMessage() + " getPendingFragment()");
                }
            }

            // Opening the drink-water screen from an Intent resets the water notification index to
            // -1 even if instantiation failed.
            if (s != null && s.equals(DrinkWaterInfoFragment.class.getName())) {
                NotificationVault.getInstance().setWaterNotificationIndex(-1);
            }
        }

        return frag;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // update the mock location item title
        if (Logger.isDebugOn() && menu.size() > 0) {

            MenuItem item = menu.findItem(Constants.MENU_ITEM_DEBUG_ALLOW_MOCK);

            if (item != null) {
                menu.findItem(Constants.MENU_ITEM_DEBUG_ALLOW_MOCK).setTitle(
                        MapLocationHandler.isMockLocationOn() ? "Disable mock location"
                                : "Enable mock location");
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (Logger.isDebugOn()) {
            // The group id is Menu.FIRST + 49, that is 1 + 49 = 50.
            menu.add(
                    Menu.FIRST + 49,
                    Constants.MENU_ITEM_DEBUG_ALLOW_MOCK,
                    Menu.NONE,
                    MapLocationHandler.isMockLocationOn() ? "Disable mock location"
                            : "Enable mock location"
                );
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps a drawer position to the ordinal of DrawerListAdapter.LIST_ITEM; a position beyond the
     * enum's size makes the array lookup throw. HISTORY opens the picker dialog and returns null,
     * and any item without a case, such as VIVO_SERVICES, also returns null.
     */
    private String getFragmentByPosition(int position) {

        String name = null;

        switch (DrawerListAdapter.LIST_ITEM.values()[position]) {
            case CLASSIC:
                name = ClassicFragment.class.getName();
                break;
            case TRAINING:
                // A running training opens its live screen; otherwise the program selection is
                // shown.
                name = BaseTrainingService.isTrainingRunning() ? TrainingFragment.class.getName()
                        : SelectTrainingFragment.class.getName();
                break;
            case GHOST_TRAINING:
                // With a training running the live ghost screen is shown; otherwise the ghost list
                // appears once the how-to has been seen, and the how-to animation before that.
                name = BaseTrainingService.isTrainingRunning() ? GhostTrainingFragment.class
                        .getName() : ApplicationData.getPreferences().isGhostHowToShown() ?
                        GhostTrainingList.class.getName()
                        : HowToAnimationFragment.class.getName();
                break;
            case HISTORY:
                showHistoryFromDialog();
                break;
            case VIVO_DRINK_WATER:
                name = DrinkWaterInfoFragment.class.getName();
                break;
            case NEW_VIVO_SERVICES:
                name = VivoServicesFragment.class.getName();
                break;
        }

        return name;
    }

    private synchronized void attachFragment() {

        // The current view name is set even when the activity is finishing and nothing is
        // replaced.
        if (mFragToAttach != null) {
            mCurrentViewName = mFragToAttach.getClass().getName();

            if (!this.isFinishing()) {

                // The whole back stack is cleared first, so the new fragment becomes the only
                // screen and back presses are left to the fragment's listener.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                replaceFragment(getFragmentManager(), mFragToAttach, false);
            }
        }

        // The slot is emptied and the pending-fragment extra removed so that a later resume or a
        // preferences-loaded broadcast does not show the same fragment again.
        mLastFragToAttach = mFragToAttach;
        mFragToAttach = null;

        getIntent().removeExtra("pending_fragment");
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // The 100 ms delay runs the check after the resume has completed. The start-training
        // extras are copied into a broadcast, with defaults of 0 for the shadow id and false for
        // GPS, and then removed from the Intent, so the request is sent once even if the activity
        // resumes again.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (getIntent().getStringExtra("com.velnenor.androidapp.walkmate.action.START_TRAINING") != null) {

                    Intent startServiceIntent = new Intent("com.velnenor.androidapp.walkmate.action.START_TRAINING");
                    startServiceIntent.putExtra("START_TRAINING_PROGRAM_EXTRA", getIntent()
                            .getSerializableExtra(
                                    "START_TRAINING_PROGRAM_EXTRA"));
                    startServiceIntent.putExtra("START_TRAINING_SHADOW_ID_EXTRA",
                            getIntent().getLongExtra(
                                    "START_TRAINING_SHADOW_ID_EXTRA", 0));
                    startServiceIntent.putExtra("START_TRAINING_USING_GPS_EXTRA",
                            getIntent().getBooleanExtra(
                                    "START_TRAINING_USING_GPS_EXTRA",
                                    false));

                    getIntent().removeExtra(
                            "com.velnenor.androidapp.walkmate.action.START_TRAINING");
                    getIntent().removeExtra("START_TRAINING_PROGRAM_EXTRA");
                    getIntent().removeExtra(
                            "START_TRAINING_SHADOW_ID_EXTRA");
                    getIntent().removeExtra(
                            "START_TRAINING_USING_GPS_EXTRA");

                    setIntent(getIntent());
                    ApplicationData.getAppContext().sendBroadcast(startServiceIntent);
                }
            }
        }, 100);

    }

    private boolean checkGoogleServices() {
        // Returns true only for ConnectionResult.SUCCESS; any other code is passed to the error
        // dialog.
        int rc = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);

        boolean result = false;

        if (rc == ConnectionResult.SUCCESS) {
            result = true;
        } else {

            showGoogleServiceDialog(rc);
        }

        return result;

    }

    /**
     * Replaces the currently visible <code>Fragment</code> with a new instance of the class
     * <code>fragClass</code>, built with the arguments <code>args</code> (may be null).
     */
    public synchronized void replaceFragment(final FragmentManager fragMan,
            Class<? extends Fragment> fragClass, Bundle args, boolean isUpdateCurrentView) {
        // Builds the fragment from its class and arguments, then delegates to the instance-based
        // overload.
        replaceFragment(fragMan, Fragment.instantiate(this, fragClass.getName(), args),
                isUpdateCurrentView);
    }

    /**
     * Replaces the currently visible <code>Fragment</code> with the
     * <code>Fragment</code> <code>fragToAttach</code>
     * 
     * @param fragMan The FragmentManager
     * @param fragToAttach The next Fragment to show. If a Fragment with the
     *            same tag already exists, that instance is used instead.
     * @param isUpdateCurrentView true to update mCurrentView, else false. The
     *            value should be false if back button is pressed in any of the
     *            sub views otherwise it will be true.
     */
    public synchronized void replaceFragment(final FragmentManager fragMan,
            Fragment fragToAttach, boolean isUpdateCurrentView) {

        try {

            // Fragments are tagged with their simple class name, so an instance already in the
            // manager is reused instead of the new one.
            Fragment oldFrag = fragMan.findFragmentByTag(fragToAttach.getClass().getSimpleName());

            if (oldFrag != null) {

                fragToAttach = oldFrag;

            }

            SharedPreferencesHelper helper = ApplicationData.getPreferences();

            // Pending transactions are run at once for most fragments so the new view and its
            // listener are in place when this method returns; the listed help and setup guide
            // fragments are left to run asynchronously.
            if (!isFinishing() &&
                    (helper.getLastViewSelected() != null && !helper.getLastViewSelected().equals(
                            fragToAttach.getClass().getName())) || oldFrag == null) {

                if (isUpdateCurrentView) {

                    mCurrentViewName = fragToAttach.getClass().getName();
                }

                // commitAllowingStateLoss lets the swap go through even after the activity has
                // saved its state, for example from a delayed back press.
                final FragmentTransaction ft = fragMan.beginTransaction();
                ft.replace(R.id.content, fragToAttach, fragToAttach.getClass().getSimpleName());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();

                // pending transactions are not executed right away for the
                // help and setup guide fragments
                if (!(fragToAttach instanceof HowToAnimationFragment) &&
                        !(fragToAttach instanceof HowToInfoFragment) &&
                        !(fragToAttach instanceof SetupGuideBasicFragment) &&
                        !(fragToAttach instanceof SetupGuideCO2Fragment) &&
                        !(fragToAttach instanceof SetupGuidePersonalInfoFragment) &&
                        !(fragToAttach instanceof SetupGuidePersonalInfoFragment) &&
                        !(fragToAttach instanceof EllisHelpFragment)) {
                    fragMan.executePendingTransactions();
                }

            }

            // Only a fragment implementing OnBackPressedListener receives back presses; for any
            // other fragment the field is cleared and the activity handles back itself.
            if (fragToAttach != null && fragToAttach instanceof OnBackPressedListener) {
                mBackPressedListener = (OnBackPressedListener) fragToAttach;

            } else {
                mBackPressedListener = null;
            }

            // The shown class name is stored as the last view, which the EllisHelpFragment menu
            // item checks and stores as the previous view.
            ApplicationData.getPreferences().setLastViewSelected(
                    fragToAttach.getClass().getName());

            UIUtils.setMarginToolbar(this);
        } catch (Throwable t) {

            // Any failure in the swap, including a null fragment, is only logged and leaves the
            // screen as it was.
            Logger.LOGD(t.getMessage() + " replaceFragment()"); t.printStackTrace();
        }
    }

    /**
     * Replaces the currently visible <code>Fragment</code> with the
     * <code>Fragment</code> <code>fragToAttach</code>
     * 
     * @param fragMan The FragmentManager
     * @param fragToAttach The next Fragment to show. If a Fragment with the
     *            same tag already exists, that instance is used instead.
     * @param isUpdateCurrentView true to update mCurrentView, else false. The
     *            value should be false if back button is pressed in any of the
     *            sub views otherwise it will be true.
     */
    public synchronized void replaceFragment(final android.support.v4.app.FragmentManager fragMan,
            android.support.v4.app.Fragment fragToAttach, boolean isUpdateCurrentView) {

        try {

            android.support.v4.app.Fragment oldFrag = fragMan.findFragmentByTag(fragToAttach
                    .getClass().getSimpleName());

            if (oldFrag != null) {

                fragToAttach = oldFrag;

            }

            SharedPreferencesHelper helper = ApplicationData.getPreferences();

            if (!isFinishing() &&
                    (helper.getLastViewSelected() != null && !helper.getLastViewSelected().equals(
                            fragToAttach.getClass().getName())) || oldFrag == null) {

                if (isUpdateCurrentView) {
                    mCurrentViewName = fragToAttach.getClass().getName();
                }

                final android.support.v4.app.FragmentTransaction ft = fragMan.beginTransaction();
                ft.replace(R.id.content, fragToAttach, fragToAttach.getClass().getSimpleName());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();

                fragMan.executePendingTransactions();
            }

            if (fragToAttach != null && fragToAttach instanceof OnBackPressedListener) {
                mBackPressedListener = (OnBackPressedListener) fragToAttach;

            } else {
                mBackPressedListener = null;
            }

            ApplicationData.getPreferences().setLastViewSelected(
                    fragToAttach.getClass().getName());

            UIUtils.setMarginToolbar(this);

        } catch (Throwable t) {

            Logger.LOGD(t.getMessage() + " replaceFragment() v4"); t.printStackTrace();
        }
    }

    /**
     * With voice feedback enabled, volume keys control the music stream and the low-volume dialog
     * is offered unless the user suppressed it; otherwise Integer.MIN_VALUE, the value of
     * AudioManager.USE_DEFAULT_STREAM_TYPE, hands the volume keys back to the system default.
     */
    public void setMusicStream() {

        if (ApplicationData.getPreferences().getVUIStatus()) {

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) < MIN_MEDIA_VOLUME &&
                    !ApplicationData.getPreferences().isLowVolumeDialog()) {
                showLowVolumeDialog();
            }

        } else {

            setVolumeControlStream(Integer.MIN_VALUE);
        }
    }

    /**
     * Show dialog to choose the view in which the History will be shown
     */
    private void showHistoryFromDialog() {

        // The picker gets its listener here and again from restoreListeners after recreation,
        // because a recreated dialog loses the listener reference.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_HISTORY_PICKER)) {

            HistoryPickDialogFragment dialog = new HistoryPickDialogFragment();
            dialog.setCustomMessage(R.string.WM_DIALOG_TITLE_HISTORY);
            dialog.setWhoListen(getHistoryListListener());
            dialog.show(getFragmentManager(), DIALOG_HISTORY_PICKER);

        }
    }

    private HistoryPickDialogFragment.PickHistoryViewListener getHistoryListListener() {

        return new HistoryPickDialogFragment.PickHistoryViewListener() {

            @Override
            public void onPick(int which) {

                // Options 1 to 3 open the walk, training and ghost histories; each restores the
                // default status bar and toolbar colours, attaches at once and closes the drawer.
                // Any other value does nothing.
                switch (which) {
                    case 1: // walk history

                        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color,
                                MainActivity.this);
                        mToolbar.setBackgroundColor(getResources().getColor(
                                R.color.color_toolbar));

                        mFragToAttach = new BaseWalkHistoryFragment();
                        attachFragment();
                        mDrawerLayout.closeDrawers();
                        break;

                    case 2: // training history

                        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color,
                                MainActivity.this);
                        mToolbar.setBackgroundColor(getResources().getColor(
                                R.color.color_toolbar));

                        mFragToAttach = new BaseTrainingHistory();
                        attachFragment();
                        mDrawerLayout.closeDrawers();
                        break;

                    case 3: // ghost training history

                        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color,
                                MainActivity.this);
                        mToolbar.setBackgroundColor(getResources().getColor(
                                R.color.color_toolbar));

                        mFragToAttach = new BaseGhostHistory();
                        attachFragment();
                        mDrawerLayout.closeDrawers();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Locking the drawer closed stops it from being opened by swipe; setDrawerUnlockMoode undoes
     * this.
     */
    public void setDrawerLockMoode() {

        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

    }

    /**
     * Hides the drawer indicator on the toolbar; setDrawerUnlockModeChangeIcon brings it back.
     */
    public void setDrawerLockModeChangeIcon() {

        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }

    }

    public void setDrawerUnlockModeChangeIcon() {

        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }

    }

    public void setDrawerUnlockMoode() {

        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Shows a dialog to inform the user that media volume is low for vui to
     * function properly.
     */
    private void showLowVolumeDialog() {

        // The dialog cannot be cancelled, so the only way out is its button, whose listener stores
        // the do-not-show-again choice.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_LOW_VOLUME)) {
            LowMediaVolumeDialog dialog = new LowMediaVolumeDialog();
            dialog.setCancelable(false);
            dialog.setOnClickListener(getLowVolumeListener());
            dialog.setMessageId(R.string.WM_DIALOG_MESSAGE_LOW_MEDIA_VOLUME);
            dialog.show(getFragmentManager(), DIALOG_LOW_VOLUME);
        }
    }

    private DialogInterface.OnClickListener getLowVolumeListener() {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The dialog is looked up by tag at click time instead of being captured, so the
                // listener also works on a dialog recreated after a configuration change.
                LowMediaVolumeDialog customDialog = (LowMediaVolumeDialog) getFragmentManager()
                        .findFragmentByTag(
                        DIALOG_LOW_VOLUME);

                ApplicationData.getPreferences().setLowVolumeDialog(
                        customDialog.isDoNotShowAgain());

            }
        };
    }

    private void showInformationDialog() {

        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_INFORMATION)) {

            // The OK button gets no listener, so it only dismisses the dialog.
            BasicDialogFragment dialog = new BasicDialogFragment(this);
            dialog.setCustomTitle(R.string.WM_MENU_INFO);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_INFO_00);
            dialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK, null);
            dialog.show(getFragmentManager(), DIALOG_INFORMATION);
        }
    }

    private void showLegalDialog() {

        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_LICENSE)) {

            BasicDialogFragment dialog = new BasicDialogFragment(this);
            dialog.setCustomTitle(R.string.WM_MENU_LEGAL);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_LICENSE_00);
            dialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK, null);
            dialog.show(getFragmentManager(), DIALOG_LICENSE);
        }
    }

    private void showGoogleServiceDialog(int rc) {

        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_GOOGLE_PLAY_SERVICES)) {

            // getErrorDialog can return null for an error code that has no dialog, in which case
            // nothing is shown.
            Dialog webViewDialog = GooglePlayServicesUtil.getErrorDialog(
                    rc,
                    this,
                    REQUEST_CODE_GPLAY_SERVICES_CHECK
                    );

            if (webViewDialog != null) {
                GenericDialogFragment dialog = new GenericDialogFragment();
                dialog.setDialog(webViewDialog);
                dialog.setErrorCode(rc);
                dialog.show(getFragmentManager(), DIALOG_GOOGLE_PLAY_SERVICES);
            }
        }
    }

    /**
     * Dialogs recreated by the FragmentManager lose their listeners, so each one is found by its
     * tag and given a fresh listener. The fragment in the content container is checked again at
     * the end so back presses reach it after recreation.
     */
    private void restoreListeners() {

        FragmentManager fragMan = getFragmentManager();

        // references are lost on recreation, so find the dialogs by tag
        HistoryPickDialogFragment dialog = (HistoryPickDialogFragment) fragMan
                .findFragmentByTag(DIALOG_HISTORY_PICKER);

        if (dialog != null) {
            dialog.setWhoListen(getHistoryListListener());
        } else {

            BasicDialogFragment basicDialog = (BasicDialogFragment) fragMan
                    .findFragmentByTag(DIALOG_INFORMATION);

            if (basicDialog != null) {

                basicDialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK, null);
            } else {

                LowMediaVolumeDialog lowMediaVolumeDialog = (LowMediaVolumeDialog) fragMan
                        .findFragmentByTag(DIALOG_LOW_VOLUME);

                if (lowMediaVolumeDialog != null) {

                    lowMediaVolumeDialog.setOnClickListener(getLowVolumeListener());
                } else {

                    BasicDialogFragment licenceDialog = (BasicDialogFragment) fragMan
                            .findFragmentByTag(DIALOG_LICENSE);

                    if (licenceDialog != null) {

                        licenceDialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK, null);
                    } else {

                        if (mToolbar == null) {
                            mToolbar = (Toolbar) findViewById(R.id.toolbar);
                        }

                        Fragment currentFrag = fragMan.findFragmentById(R.id.content);

                        if (currentFrag instanceof OnBackPressedListener) {

                            mBackPressedListener = (OnBackPressedListener) currentFrag;
                        }

                    }
                }
            }
        }

        Fragment currentFrag = fragMan.findFragmentById(R.id.content);

        if (currentFrag instanceof OnBackPressedListener) {

            mBackPressedListener = (OnBackPressedListener) currentFrag;
        }
    }

    /**
     * Rebuilds the toggle and the adapter, for example after the drawer items have changed, and
     * leaves the drawer closed.
     */
    public void restartDrawer() {

        setUpDrawer();
        mDrawerLayout.closeDrawers();
    }

    /**
     * Restores the drawer icon and makes its click open the drawer on the side that matches text
     * direction.
     */
    public void setIconDrawerNormal() {

        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationIcon(R.drawable.ic_drawer);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (MarketHelper.isRightToLeftLanguage()) {

                        mDrawerLayout.openDrawer(Gravity.RIGHT);

                    } else {

                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }

                }
            });
        }
    }

    /**
     * Shows a back arrow as navigation icon, which performs the back operation
     */
    public void changeIconDrawerToArrow() {

        // Requires setUpActionBar to have run, since mToolbar is used without a null check.
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                controlBackPress();
            }
        });
    }

    /**
     * Changes only the icon; the click handler set earlier stays as it was.
     */
    public void toolbarIconToArrow() {
        mToolbar.setNavigationIcon(R.drawable.ic_back);
    }

    public Toolbar getToolbarInstance() {

        // Falls back to a view lookup when the field is not set.
        return mToolbar != null ? mToolbar : (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    public void onPause() {
        try {
            // A failure in the superclass is logged so that the receiver is still unregistered,
            // matching its registration in onResume.
            super.onPause();
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
    }

    /**
     * Listens to different broadcasted messages, if there's an intent with the
     * correct action, a notifyDataSetChanged() for mDrawerList will be sent
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // These actions change what the drawer entries show, so the list is redrawn;
            // NOTIFY_FACEBOOK_LOGOUT is registered in onResume but has no branch here.
            if (("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED".equals(action)) ||
                    ("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED".equals(action)) ||
                    ("com.velnenor.androidapp.walkmate.action.NOTIFY_FACEBOOK_LOGIN_SHARE".equals(action)) ||
                    ("com.velnenor.androidapp.walkmate.action.NOTIFY_PREFERENCES_LOADED".equals(action))) {

                ((BaseAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
            }
            // preferences loaded after onResumeFragments: the requested fragment is attached now
            if ("com.velnenor.androidapp.walkmate.action.NOTIFY_PREFERENCES_LOADED".equals(action)) {
                // attachFragment does nothing but clear state when no fragment is pending.
                attachFragment();
            }
        }

    };

    /**
     * Turns a drawer click into a pending fragment; the swap itself happens in onDrawerClosed once
     * closeDrawers has finished. Operator entries bypass the same-screen check, and the operator
     * services entry opens a web page instead of a fragment.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

            String fragClassName = getFragmentByPosition(position);

            // For operator entries the name returned by getFragmentByPosition is used only by the
            // drink-water entry.
            if (DrawerListAdapter.OPERATOR_ACTIONS.contains(position)) {

                if (position == DrawerListAdapter.LIST_ITEM.VIVO_SERVICES.ordinal()) {

                    // Records an analytics event before opening the page in a browser.
                    UIUtils.sendGoogleAnalyticsEventData("Vivo Services", "Access", "Vivo Mais Saúde");

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vc.vivo.com.br/apwms"));
                    startActivity(browserIntent);

                } else if (position == DrawerListAdapter.LIST_ITEM.VIVO_DRINK_WATER.ordinal()) {

                    // The drink-water screen uses its own status bar and toolbar colours.
                    ThemeUtils.changeStatusBarColor(R.color.drink_water_toolbar_background, MainActivity.this);
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.color_toolbar_vivo));
                    mFragToAttach = Fragment.instantiate(MainActivity.this, fragClassName);

                }

            } else {

                // A click on the screen already shown, or on an entry with no fragment name such
                // as HISTORY, clears the pending fragment so closing the drawer changes nothing.
                if (fragClassName != null && (!fragClassName.equals(mCurrentViewName) ||
                        position == DrawerListAdapter.LIST_ITEM.HISTORY.ordinal())) {

                    if (mCurrentViewName != null && !mCurrentViewName.equals(DrinkWaterInfoFragment.class.getName())) {

                        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, MainActivity.this);
                        mToolbar.setBackgroundColor(getResources().getColor(
                                R.color.color_toolbar));
                    }

                    // The default colours above are restored only when a view is current and it is
                    // not the drink-water screen.
                    mFragToAttach = Fragment.instantiate(MainActivity.this, fragClassName);
                } else {

                    mFragToAttach = null;
                }
            }

            view.postInvalidate();
            mDrawerLayout.closeDrawers();
        }
    }
}
