/*
 * Lets the user rename the start or end location label of a saved training and choose a place type
 * for it. onCreate reads the training and which end to edit from the intent or the saved state,
 * and fills the field with the stored label. For tracked workouts it asks GooglePlacesUtils for
 * places around the first or last track point, and onRequestCompleted fills the list with them.
 * Tapping a row or a type chip sets mNewTagName and mNewTagType. Save writes them through
 * TrainingData; when the write ends, the action mode is finished and onDestroyActionMode opens the
 * training details or ghost history screen.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.GeoTag;
import com.velnenor.androidapp.walkmate.model.NewPlaceBean;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.GooglePlacesUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.FixedScrollListView;
import com.velnenor.androidapp.walkmate.view.ghosthistory.GhostHistoryBaseActivity;
import com.velnenor.androidapp.walkmate.view.listener.EditGeoTagFragmentListener;

import java.util.ArrayList;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

/**
 * The activity to change tag names
 */
public class EditGeoTagActivity extends AppCompatActivity
        implements GooglePlacesUtils.OnPlaceRequestListener,
        EditGeoTagFragmentListener {

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, where saved values
     * override those from the intent.
     */
    private static final String EXTRA_NEW_TAG_NAME = "new_tag_name";

    private static final String EXTRA_NEW_TAG_TYPE = "new_tag_type";

    private static final String EXTRA_INITIAL_TAG = "initial_tag";

    private static final String EXTRA_INITIAL_TAG_TYPE = "initial_tag_type";

    private static final String EXTRA_SELECTED_TAG_FROM_LIST = "selected_tag_from_list";

    /**
     * Also read from the launching intent, but only together with EXTRA_GEOTAG_TO_EDIT; if either
     * key is missing, neither is read.
     */
    private static final String EXTRA_TRAINING = "training";

    /**
     * Its boolean picks the start label (true) or the end label (false).
     */
    private static final String EXTRA_GEOTAG_TO_EDIT = "geotag_to_edit";

    private FixedScrollListView mGeoTagsListView;

    private EditText mCurrentGeoTag;

    private TextView mGeoTagToBeEdited;

    private TagGroup mGeoTagType;

    /**
     * Places shown in the list; replaced by the first result list in onRequestCompleted.
     */
    private ArrayList<GeoTag> mGeoTagList = new ArrayList<>();

    /**
     * Attribution HTML strings for the list footer; only the first attribution list from a lookup
     * is kept.
     */
    private ArrayList<String> mAttrList = new ArrayList<>();

    private SimpleAdapter mAdapter = null;

    private Training mTraining = null;

    /**
     * True edits the start label and uses the first track point; false edits the end label and the
     * last point.
     */
    private boolean mIsStartGeoTag = false;

    /**
     * Chooses the screen onDestroyActionMode opens: ghost history when true, training details
     * otherwise.
     */
    private boolean mIsShadow = false;

    /**
     * Current text of the field, refreshed on each keystroke and on list taps; this is what Save
     * writes.
     */
    private String mNewTagName;

    /**
     * Type saved with the name; falls back to "other" when no type is known.
     */
    private String mNewTagType;

    /**
     * Label stored in the training when the screen opened; a typed name equal to it is not sent as
     * a new place.
     */
    private String mInitialTagName;

    private String mInitialTagType;

    /**
     * Name of the last tapped list row; typed text that differs from it shows the type chips, and
     * an equal name is not sent as a new place.
     */
    private String mSelectedTagFromList;

    /**
     * Spinner for the place lookup; mProgressBar below is the one shown while the update is saved.
     */
    private ProgressBar mProgress = null;

    private ProgressBar mProgressBar;

    private ImageView mClearName;

    private View mEmptyView;

    /**
     * Cleared while an update runs, so a mode that ends mid-save does not navigate;
     * isProgressLoading(false) sets it again.
     */
    private boolean mControlButtonCab = true;

    private ActionMode mActionMode;

    /**
     * Running update task; another Save is ignored until this reaches FINISHED.
     */
    private AsyncTask mUpdateGeoTagAsync;

    /**
     * Selectable type chips; mGeoTagType shows only the single chosen type.
     */
    private TagGroup mTagGroup;

    private View mTagView;

    private View mGeoTagView;

    /**
     * Read in onDestroyActionMode to tell a user action from a teardown after onDestroy.
     */
    private volatile boolean wasActionPeformed;

    private volatile boolean wasDestroyed;


    /**
     * Contextual action bar started in onCreate; it carries Save, and closing it leaves the
     * screen.
     */
    private ActionMode.Callback mCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Save returns true and keeps the mode open; isProgressLoading finishes it once the
            // write ends. Any other item finishes the mode at once and returns false.
            boolean result = true;
            wasActionPeformed = true;
            switch (item.getItemId()) {
                case R.id.save:
                    if(!isFinishing() && null != mCurrentGeoTag) {
                        mNewTagName = mCurrentGeoTag.getText().toString();
                        updateGeoTag(mNewTagName, mNewTagType);
                        sendNewPlace();
                    }
                    break;
                default:
                    mode.finish();
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.layout_menu_program_training, menu);
            mode.setTitle(getResources().getString(R.string.WM_TRAINING_LOCATION));
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Example: Save sets wasActionPeformed and updateGeoTag clears mControlButtonCab, so
            // nothing happens until isProgressLoading(false) restores the flag and finishes the
            // mode. If the mode ends after onDestroy without a click, the condition is false and
            // no screen is started.
            if (mControlButtonCab && (wasActionPeformed || !wasDestroyed)) {

                // Reset so the next mode's decision starts fresh.
                wasActionPeformed = false;
                wasDestroyed = false;

                // The update_screen extra asks the target screen to refresh; the target depends on
                // whether a ghost training is being edited.
                if(mIsShadow) {
                    Intent mIntent = new Intent(getApplicationContext(), GhostHistoryBaseActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("update_screen", true);
                    startActivity(mIntent);
                } else {
                    Intent mIntent = new Intent(getApplicationContext(), TrainingDetailsBaseActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("update_screen", true);
                    startActivity(mIntent);
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            UIUtils.setActionModeOrientation(EditGeoTagActivity.this);
            return true;
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typed text that differs from the last tapped row hides the places list and shows the
            // chips. Chips are filled only when the group is empty, and resetData empties it, so
            // they are rebuilt the next time.
            if(null != mCurrentGeoTag) {
                mNewTagName = mCurrentGeoTag.getText().toString();
                if(! mNewTagName.equals(mSelectedTagFromList)) {
                    mGeoTagView.setVisibility(View.GONE);
                    mTagView.setVisibility(View.VISIBLE);

                    if(mTagGroup.getTags().length == 0) {
                        if(MarketHelper.isRightToLeftLanguage()) {
                            // A scale of -1 mirrors the whole group horizontally for right-to-left
                            // layouts.
                            mTagGroup.setScaleX(-1);
                        }
                        mTagGroup.setTags(getResources().getStringArray(R.array.place_types));
                        // TagGroup 1.4 has no RTL flag: each chip is mirrored back so its text reads normally.
                        for (int i = 0; i < mTagGroup.getChildCount(); i++) {
                            mTagGroup.getChildAt(i).setScaleX(mTagGroup.getScaleX());
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * mSelectedTagFromList is set before setText, so the text watcher sees an equal name and keeps
     * the list instead of switching to chips. Only the row's first type is used.
     */
    private AdapterView.OnItemClickListener mOnListViewClickListener = (parent, view, position, id) -> {
        if (mGeoTagList != null && position < mGeoTagList.size()) {
            final List<String> locationType = mGeoTagList.get(position).getTypes();
            mNewTagName = mGeoTagList.get(position).getName();
            mSelectedTagFromList = mNewTagName;
            mCurrentGeoTag.setText(mNewTagName);
            setGeoTagType(locationType);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_geotag_fragment);
        // The action mode stands in for the toolbar and is started before the views are looked up.
        mActionMode = startSupportActionMode(mCallback);
        initializeViews();

        Bundle args = getIntent().getExtras();
        if (null != args) {
            if (args.containsKey(EXTRA_TRAINING) && args.containsKey(EXTRA_GEOTAG_TO_EDIT) ) {
                mTraining = (Training) args.getParcelable(EXTRA_TRAINING);
                mIsStartGeoTag = args.getBoolean(EXTRA_GEOTAG_TO_EDIT);
            }
            // "training_ghost" is read whether or not the training keys are present and defaults
            // to false.
            mIsShadow = args.getBoolean("training_ghost", false);
        }

        if (savedInstanceState != null) {
            mNewTagName = savedInstanceState.getString(EXTRA_NEW_TAG_NAME);
            // A missing saved type defaults to "other".
            mNewTagType = savedInstanceState.getString(EXTRA_NEW_TAG_TYPE, "other");
            mInitialTagName = savedInstanceState.getString(EXTRA_INITIAL_TAG);
            mInitialTagType = savedInstanceState.getString(EXTRA_INITIAL_TAG_TYPE);
            mTraining = (Training) savedInstanceState.getSerializable(EXTRA_TRAINING);
            mIsStartGeoTag = savedInstanceState.getBoolean(EXTRA_GEOTAG_TO_EDIT);
            mSelectedTagFromList = savedInstanceState.getString(EXTRA_SELECTED_TAG_FROM_LIST);
        }

        UIUtils.setToolbarTitle(this, R.string.WM_TRAINING_LOCATION);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        // The heading reads the "to" text when editing the end label and the "from" text for the
        // start label.
        if (!mIsStartGeoTag) {
            mGeoTagToBeEdited.setText(getString(R.string.WM_GEOTAG_EDIT_SCREEN_TITLE_TO));
        } else {
            mGeoTagToBeEdited.setText(getString(R.string.WM_GEOTAG_EDIT_SCREEN_TITLE_FROM));
        }

        if (null != mTraining) {

            if (mIsStartGeoTag) {
                // With no stored label, resetData empties the field and hides the type. Otherwise
                // the label is shown and its stored type is marked among the chips.
                if (mTraining.getStartGeoTag() == null) {
                    resetData();
                } else {
                    mInitialTagName = mTraining.getStartGeoTag();
                    mInitialTagType = mTraining.getStartGeoTagType();
                    mCurrentGeoTag.setText(mTraining.getStartGeoTag());
                    showTagView();
                }
            } else {
                if (mTraining.getEndGeoTag() == null) {
                    resetData();
                } else {
                    mInitialTagName = mTraining.getEndGeoTag();
                    mInitialTagType = mTraining.getEndGeoTagType();
                    mCurrentGeoTag.setText(mTraining.getEndGeoTag());
                    showTagView();
                }

            }

            // With places already loaded, the adapter is built directly; otherwise a tracked
            // workout with points triggers a lookup and shows the spinner.
            if (!mGeoTagList.isEmpty()) {
                mProgress.setVisibility(View.GONE);
                configGeoTagsListViewAdapter();

            } else if (mTraining.isTrackedWorkout()) {
                ArrayList<GeoPoint> geoPoints = mTraining.getTrainingGeoPoints();
                if (!geoPoints.isEmpty()) {
                    // Only one coordinate pair is sent, so results come back at index 0. Example:
                    // with 120 points, editing the end label sends point 119.
                    GooglePlacesUtils.requestPlaceName(
                            EditGeoTagActivity.this,
                            new double[][] { geoPoints.get(mIsStartGeoTag ? 0 : geoPoints.size() - 1).getLatLong() });
                    mProgress.setVisibility(View.VISIBLE);
                } else {
                    mGeoTagsListView.setEmptyView(findViewById(R.id.no_geotag_data));
                }
            }
            // Both listeners are attached after setText above, so the initial fill does not
            // trigger the watcher and switch the view to chips.
            mGeoTagsListView.setOnItemClickListener(mOnListViewClickListener);
            mCurrentGeoTag.addTextChangedListener(mTextWatcher);

            // A type chosen before a configuration change wins over the stored one; with neither,
            // setGeoTagType uses "other" and hides the type view.
            setGeoTagType((mNewTagType == null) ? mInitialTagType : mNewTagType);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the action mode and drops all view and data references. Callbacks that null-check
        // these fields, such as onRequestCompleted, the text watcher and isProgressLoading, then
        // skip their work.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        mCurrentGeoTag = null;
        mGeoTagsListView = null;
        mGeoTagToBeEdited = null;
        mGeoTagList = null;
        mAttrList = null;
        mAdapter = null;
        mTraining = null;
        mProgress = null;
        mClearName = null;
        mGeoTagType = null;
        mUpdateGeoTagAsync = null;
        mTagView = null;
        mGeoTagView = null;
        mEmptyView = null;
        mTagGroup = null;
        mInitialTagName = null;
        mInitialTagType = null;
        mSelectedTagFromList = null;
        mProgressBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the mode is finished, so onDestroyActionMode can tell this teardown from a
        // user action.
        wasDestroyed = true;
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Writes only the edited end: start name and type with nulls for the end fields, or the
     * reverse. The training is identified by its date, and passing this activity lets the task
     * report completion through isProgressLoading.
     */
    private void updateGeoTag(String geoTag, String locationType) {

        if (mUpdateGeoTagAsync == null || mUpdateGeoTagAsync.getStatus() == AsyncTask.Status.FINISHED) {
            if (null != mTraining) {
                mProgressBar.setVisibility(View.VISIBLE);
                // Holds back navigation in onDestroyActionMode until the write reports it is done.
                mControlButtonCab = false;
                if (mIsStartGeoTag) {
                    mUpdateGeoTagAsync = TrainingData.updateTrainingGeoTag(
                            mTraining.getTrainingDate(), geoTag, locationType,
                            null, null, this);
                } else {
                    mUpdateGeoTagAsync = TrainingData.updateTrainingGeoTag(
                            mTraining.getTrainingDate(), null, null, geoTag, locationType, this);
                }
            }
        }
    }

    /**
     * Swaps the places list for the chip view and marks the chip equal to mInitialTagType as
     * selected.
     */
    private void showTagView() {
        mGeoTagView.setVisibility(View.GONE);
        mTagView.setVisibility(View.VISIBLE);

        if(mTagGroup.getTags().length == 0) {
            if(MarketHelper.isRightToLeftLanguage()) {
                mTagGroup.setScaleX(-1);
            }
            mTagGroup.setTags(getResources().getStringArray(R.array.place_types));
            // TagGroup 1.4 has no RTL flag: each chip is mirrored back so its text reads normally.
            for (int i = 0; i < mTagGroup.getChildCount(); i++) {
                mTagGroup.getChildAt(i).setScaleX(mTagGroup.getScaleX());
            }
        }
        // Marks the type stored in the training as selected among the chips.
        // TagGroup 1.4 cannot check a chip from outside, so the matching chip is marked selected.
        for (int i = 0; i < mTagGroup.getChildCount(); i++) {
            TextView chip = (TextView) mTagGroup.getChildAt(i);
            chip.setSelected(chip.getText().toString().equals(mInitialTagType));
        }
    }

    private void initializeViews() {

        if (!isFinishing()) {
            mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_main);
            mCurrentGeoTag = (EditText) findViewById(R.id.current_geotag_value);
            mGeoTagsListView = (FixedScrollListView) findViewById(R.id.places_list);
            mProgress = (ProgressBar) findViewById(R.id.progress);
            mGeoTagToBeEdited = (TextView) findViewById(R.id.geotag_to_be_edited);
            mClearName = (ImageView) findViewById(R.id.clear_geotag);
            mGeoTagType = (TagGroup) findViewById(R.id.geotag_location_type);
            mTagView = findViewById(R.id.tag_view);
            mTagGroup = (TagGroup) findViewById(R.id.tag_group);
            mGeoTagView = findViewById(R.id.geo_tag_list_container);
            mEmptyView = findViewById(R.id.no_geotag_data);

            // Tapping a chip makes its text the chosen type and shows it.
            mTagGroup.setOnTagClickListener(s -> setGeoTagType(s));
            mTagView.setVisibility(View.GONE);

            // Clear acts only on a non-empty field.
            mClearName.setOnClickListener(v -> {
                if (!mCurrentGeoTag.getText().toString().equals("")) {
                    resetData();
                }
            });
        }
    }

    /**
     * setText("") fires the text watcher, which may show and fill the chips. The chip removal and
     * visibility swap that follow undo that, leaving the places list visible and the type hidden.
     */
    private void resetData() {
        mCurrentGeoTag.setText("");
        mGeoTagType.setVisibility(View.INVISIBLE);
        mTagGroup.removeAllViews();
        if (mTagView.getVisibility() == View.VISIBLE) {
            mTagView.setVisibility(View.GONE);
            mGeoTagView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins all attribution fragments into one HTML string in a single TextView; a null list
     * leaves the text empty.
     */
    private View getAttributionsView(List<String> attributions) {
        View view = View.inflate(getApplicationContext(), R.layout.attributions_view, null);
        TextView html = (TextView) view.findViewById(R.id.html_attributions);

        StringBuilder attribution = new StringBuilder();
        if (attributions != null) {
            for (String htlm : attributions) {
                attribution.append(htlm);
            }
            html.setText(Html.fromHtml(attribution.toString()));
        }

        return view;
    }

    private void configGeoTagsListViewAdapter() {
        if (null != mGeoTagsListView && null != mGeoTagList) {
            // The adapter copies the list, so later changes to mGeoTagList appear only after this
            // method runs again.
            mAdapter = new SimpleAdapter(getApplicationContext(), mGeoTagList);
            // The footer is added at most once and before setAdapter, which older ListView
            // versions require.
            if (mGeoTagsListView.getFooterViewsCount() == 0 && !mAttrList.isEmpty()) {
                mGeoTagsListView.addFooterView(getAttributionsView(mAttrList));
            }
            mGeoTagsListView.setAdapter(mAdapter);
            mGeoTagsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            mGeoTagsListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * Called by the update task. When loading stops, it re-enables navigation and finishes the
     * mode, which lets onDestroyActionMode open the next screen.
     */
    @Override
    public void isProgressLoading(boolean isLoading) {
        if (!isLoading) {
            mControlButtonCab = true;
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Only the first type is used; a null or empty list gives "other" with the type view hidden.
     */
    private void setGeoTagType(List<String> locationType) {
        if (locationType != null && !locationType.isEmpty()) {
            mGeoTagType.setTags(locationType.get(0));
            mNewTagType = locationType.get(0);
            mGeoTagType.setVisibility(View.VISIBLE);
        } else {
            mGeoTagType.setTags("other");
            mNewTagType = "other";
            mGeoTagType.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null name gives "other" with the type view hidden; any other name is shown as the single
     * type.
     */
    private void setGeoTagType(String name) {
        if (name != null) {
            mGeoTagType.setTags(name);
            mNewTagType = name;
            mGeoTagType.setVisibility(View.VISIBLE);
        } else {
            mGeoTagType.setTags("other");
            mNewTagType = "other";
            mGeoTagType.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestCompleted(
            final ArrayList<ArrayList<GeoTag>> placeNames,
            final ArrayList<List<String>> attributionsList) {

        // Results that arrive after finishing, or after onDetachedFromWindow cleared the views,
        // are ignored.
        if(!isFinishing() && null != mGeoTagsListView) {
            if (placeNames != null && !placeNames.isEmpty()) {
                // Index 0 matches the single coordinate pair sent in onCreate.
                mGeoTagList = placeNames.get(0);
                mAttrList = (ArrayList<String>) attributionsList.get(0);
                configGeoTagsListViewAdapter();
            } else {
                mGeoTagsListView.setEmptyView(mEmptyView);
            }

            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Submits a typed name as a new place only if it is non-empty, differs from the stored label
     * and from the tapped row, and the workout is tracked. Example: stored "Park", typed "Old
     * Mill", type "bus station" is sent as "bus_station".
     */
    private void sendNewPlace() {
        int startGeoPosition = 0;

        if (!mNewTagName.equals("") && !mNewTagName.equals(mInitialTagName)
                && !mNewTagName.equals(mSelectedTagFromList) && mTraining.isTrackedWorkout()) {
            ArrayList<String> types = new ArrayList<>();

            if (mNewTagType == null) {
                mNewTagType = "other";
            }
            types.add(mNewTagType.replaceAll(" ", "_"));

            ArrayList<GeoPoint> geoPoints = mTraining.getTrainingGeoPoints();
            // Example: start label gives 0; end label with 10 points gives 9; no points gives -1,
            // which is skipped below.
            startGeoPosition = (mIsStartGeoTag && !geoPoints.isEmpty()) ? 0 : geoPoints.size() - 1;
            if (startGeoPosition >= 0) {

                // The first point for the start tag, or the last one for the end tag, is sent as
                // the reference location.
                double[] location = mTraining.getTrainingGeoPoints().get(startGeoPosition).getLatLong();
                NewPlaceBean.NewPlaceBuilder newPlace = new NewPlaceBean.NewPlaceBuilder();
                newPlace.lat(location[0])
                        .lng(location[1])
                        .name(mNewTagName)
                        .accuracy(50.0)
                        .language(
                                ApplicationData
                                        .getAppContext()
                                        .getResources()
                                        .getConfiguration().locale
                                        .getLanguage()).types(types);

                GooglePlacesUtils.sendNewPlaceInfo(newPlace.build());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the in-progress edit so onCreate can restore it over the intent values.
        outState.putString(EXTRA_NEW_TAG_NAME, mNewTagName);
        outState.putString(EXTRA_NEW_TAG_TYPE, mNewTagType);
        outState.putString(EXTRA_INITIAL_TAG, mInitialTagName);
        outState.putString(EXTRA_INITIAL_TAG_TYPE, mInitialTagType);
        outState.putSerializable(EXTRA_TRAINING, mTraining);
        outState.putSerializable(EXTRA_GEOTAG_TO_EDIT, mIsStartGeoTag);
        outState.putSerializable(EXTRA_SELECTED_TAG_FROM_LIST, mSelectedTagFromList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Caches a row's name and vicinity views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {

        TextView geoTagName;
        TextView geoTagVicinity;

        public ViewHolder(View v) {
            geoTagName = (TextView) v
                    .findViewById(R.id.geotag_name);
            geoTagVicinity = (TextView) v
                    .findViewById(R.id.geotag_name_description);
        }
    }

    /**
     * Keeps its own copy of the places and overrides getItem, getCount and add to use it instead
     * of ArrayAdapter's internal list.
     */
    private class SimpleAdapter extends ArrayAdapter<GeoTag> {
        private List<GeoTag> geoTags = null;

        public SimpleAdapter(Context context, List<GeoTag> geoTags) {
            super(context, R.layout.layout_geotag_row);
            this.geoTags = new ArrayList<>(geoTags);
        }

        @Override
        public GeoTag getItem(int position) {
            return geoTags.get(position);
        }

        @Override
        public void add(GeoTag geoTag) {
            geoTags.add(geoTag);
        }

        @Override
        public int getCount() {
            return geoTags.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // New rows are inflated with a holder; recycled rows reuse the holder stored in their
            // tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ApplicationData.getAppContext())
                        .inflate(R.layout.layout_geotag_row, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String nameText = geoTags.get(position).getName();
            holder.geoTagName.setText(nameText);
            holder.geoTagVicinity.setText(geoTags.get(position).getVicinity());

            return convertView;
        }
    }

}
