/*
 * Lets the user change the start or end place name of a training and pick its place type. onCreate
 * reads the training and which end is edited from the arguments or saved state. onActivityCreated
 * then starts a contextual action mode and prefills the stored name. If there is no stored name
 * and the workout is tracked, it asks GooglePlacesUtils for places near the first or last geo
 * point, and the results arrive through onRequestCompleted into the list adapter. Picking a row,
 * typing or tapping a type chip updates mNewTagName and mNewTagType; Save hands them to
 * updateGeoTag and sendNewPlace. Finishing the action mode replaces this screen with the training
 * or ghost details screen, but not while a save is pending.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.FixedScrollListView;
import com.velnenor.androidapp.walkmate.view.ghosthistory.GhostHistoryBaseFragment;
import com.velnenor.androidapp.walkmate.view.listener.EditGeoTagFragmentListener;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.util.ArrayList;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

public class EditGeoTagFragment extends Fragment implements GooglePlacesUtils.OnPlaceRequestListener,
        OnBackPressedListener, EditGeoTagFragmentListener {

    /**
     * Bundle keys shared by the fragment arguments and the saved instance state;
     * EXTRA_GEOTAG_TO_EDIT holds a boolean that is true when the start tag is edited.
     */
    private static final String EXTRA_TRAINING = "training";

    private static final String EXTRA_GEOTAG_TO_EDIT = "geotag_to_edit";

    private static final String EXTRA_NEW_TAG_NAME = "new_tag_name";

    private static final String EXTRA_NEW_TAG_TYPE = "new_tag_type";

    private static final String EXTRA_INITIAL_TAG = "initial_tag";

    private static final String EXTRA_INITIAL_TAG_TYPE = "initial_tag_type";

    private static final String EXTRA_SELECTED_TAG_FROM_LIST = "selected_tag_from_list";

    /**
     * Places returned by the nearby lookup; onRequestCompleted replaces the whole list, and the
     * row click listener reads it by position.
     */
    private ArrayList<GeoTag> mGeoTagList = new ArrayList<>();

    /**
     * HTML attribution strings that configGeoTagsListViewAdapter shows as a list footer.
     */
    private ArrayList<String> mAttrList = new ArrayList<>();

    private FixedScrollListView mGeoTagsListView;

    private SimpleAdapter mAdapter = null;

    private Training mTraining = null;

    /**
     * True for the start geotag and false for the end one; it picks the first or last geo point
     * and which argument pair updateGeoTag fills.
     */
    private boolean mIsStartGeoTag = false;

    /**
     * Makes GhostHistoryBaseFragment, instead of TrainingDetailsBaseFragment, the screen returned
     * to.
     */
    private boolean mIsShadow = false;

    ProgressBar mProgress = null;

    private TextView mGeoTagToBeEdited;

    private EditText mCurrentGeoTag;

    private TagGroup mGeoTagType;

    private TagGroup mTagGroup;

    /**
     * Name and type the training had when the screen opened; sendNewPlace skips a name equal to
     * this one, and showTagView marks the chip matching this type.
     */
    private String mInitialTagName;

    private String mInitialTagType;

    /**
     * Name and type that Save writes, kept current by the text watcher, by row clicks and by chip
     * clicks.
     */
    private String mNewTagName;

    private String mNewTagType;

    /**
     * Name last picked from the places list; a typed name equal to it neither switches to the chip
     * view nor gets sent as a new place.
     */
    private String mSelectedTagFromList;

    private View mTagView;

    private View mGeoTagView;

    private View mEmptyView;

    private ActionMode mActionMode;

    private ImageView mClearName;

    private ProgressBar mProgressBar;

    /**
     * Pending save task; a new save starts only when this is null or finished.
     */
    private AsyncTask mUpdateGeoTagAsync;

    /**
     * Set by Save, by back press and by onDestroy; onDestroyActionMode reads and clears both flags
     * to decide whether to navigate away.
     */
    private volatile boolean wasActionPeformed;

    private volatile boolean wasDestroyed;

    /**
     * False while a save runs, so that finishing the action mode does not navigate;
     * isProgressLoading(false) sets it back to true.
     */
    private boolean mControlButtonCab = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        ((MainActivity) getActivity()).setDrawerLockMoode();
        if (args != null) {
            // The training is taken only when both keys are present, so a bundle with just one of
            // them leaves mTraining null and onActivityCreated leaves the screen.
            if(args.containsKey(EXTRA_TRAINING)
                    && args.containsKey(EXTRA_GEOTAG_TO_EDIT)) {
                mTraining = args.getParcelable(EXTRA_TRAINING);
                mIsStartGeoTag = args.getBoolean(EXTRA_GEOTAG_TO_EDIT);
            }
            mIsShadow = args.getBoolean("training_ghost", false);
        }

        // Saved state overrides the arguments; a missing type restores as "other".
        if (savedInstanceState != null){
            mNewTagName = savedInstanceState.getString(EXTRA_NEW_TAG_NAME);
            mNewTagType = savedInstanceState.getString(EXTRA_NEW_TAG_TYPE, "other");
            mInitialTagName = savedInstanceState.getString(EXTRA_INITIAL_TAG);
            mInitialTagType = savedInstanceState.getString(EXTRA_INITIAL_TAG_TYPE);
            mTraining = (Training) savedInstanceState.getSerializable(EXTRA_TRAINING);
            mIsStartGeoTag = savedInstanceState.getBoolean(EXTRA_GEOTAG_TO_EDIT);
            mSelectedTagFromList = savedInstanceState.getString(EXTRA_SELECTED_TAG_FROM_LIST);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UIUtils.hideSoftKeyboard(getActivity(), getView().getWindowToken());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UIUtils.removeFragmentChild(this);

        // Set before the mode is finished, so that onDestroyActionMode, seeing no action
        // performed, skips the navigation.
        wasDestroyed = true;
        if (mActionMode != null) {

            mActionMode.finish();
        }
    }

    /**
     * Contextual action bar holding the Save item; finishing this mode is how the screen is left.
     */
    private ActionMode.Callback mCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.layout_menu_program_training, menu);
            mode.setTitle(getResources().
                    getString(R.string.WM_TRAINING_LOCATION));

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            // Marks an action so that onDestroyActionMode navigates even after onDestroy.
            wasActionPeformed = true;

            switch (item.getItemId()) {
                case R.id.save: {
                    // A Save tap is ignored while the previous save is still running.
                    if (mUpdateGeoTagAsync != null
                            && mUpdateGeoTagAsync.getStatus() != AsyncTask.Status.FINISHED) {
                        break;
                    }
                    // The field is read again at save time; updateGeoTag must run before
                    // sendNewPlace, which compares this same mNewTagName.
                    mNewTagName = mCurrentGeoTag.getText().toString();
                    updateGeoTag(mNewTagName, mNewTagType);
                    sendNewPlace();
                    break;
                }
                default:
                    // Any other item ends the mode and reports the click as unhandled.
                    mode.finish();
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            UIUtils.setActionModeOrientation(getActivity());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nothing happens while a save is pending. Otherwise it navigates if an action was
            // taken or the fragment was not destroyed, and clears both flags for the next mode.
            if (mControlButtonCab) {
                if (wasActionPeformed || !wasDestroyed) {
                    wasActionPeformed = false;
                    wasDestroyed = false;

                    // The fragment is replaced only while it is still attached and not being
                    // removed.
                    if (isAdded() && !isDetached() && !isRemoving()) {
                        Fragment frag = null;
                        if (mIsShadow) {
                            frag = new GhostHistoryBaseFragment();
                        } else {
                            frag = new TrainingDetailsBaseFragment();
                        }
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                                    frag, false);
                        }
                    }
                }
            }
        }

    };

    /**
     * Starts the asynchronous save only when no save is pending and a training is loaded;
     * otherwise the call does nothing. It fills the start or end argument pair, passes the other
     * pair as null, and keys the training by its date. It passes this fragment as the listener,
     * and it shows progress and blocks navigation until isProgressLoading(false) arrives.
     */
    private void updateGeoTag(String tagName, String tagType) {
        if ((mUpdateGeoTagAsync == null ||
                mUpdateGeoTagAsync.getStatus() == AsyncTask.Status.FINISHED)
                && mTraining != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mControlButtonCab = false;
            if (mIsStartGeoTag) {
                mUpdateGeoTagAsync = TrainingData.updateTrainingGeoTag(mTraining.getTrainingDate(),
                        tagName, tagType, null, null, this);
            } else {
                mUpdateGeoTagAsync = TrainingData.updateTrainingGeoTag(mTraining.getTrainingDate(),
                        null, null, tagName, tagType, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_edit_geotag_fragment, null);

        initializeViews(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action mode starts here, after the activity exists, because the AppCompat action
        // mode needs it.
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mCallback);

        Resources res = ApplicationData.getAppContext().getResources();

        UIUtils.setToolbarTitle(getActivity(), R.string.WM_TRAINING_LOCATION);

        if (!mIsStartGeoTag) {
            mGeoTagToBeEdited.setText(res.
                    getString(R.string.WM_GEOTAG_EDIT_SCREEN_TITLE_TO));
        } else {
            mGeoTagToBeEdited.setText(res.
                    getString(R.string.WM_GEOTAG_EDIT_SCREEN_TITLE_FROM));
        }

        // A stored tag is prefilled and shows the chip view; with no stored tag the form is
        // cleared and the places list stays shown.
        if (mTraining != null) {
            if (mIsStartGeoTag) {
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
            // Places this instance already holds are reused. Otherwise a tracked workout looks up
            // the first point for the start tag or the last for the end tag; with 120 points, for
            // example, the end uses index 119.
            if (!mGeoTagList.isEmpty()) {
                mProgress.setVisibility(View.GONE);
                configGeoTagsListViewAdapter();
            } else {
                if (mTraining.isTrackedWorkout()) {
                    ArrayList<GeoPoint> geoPoints = mTraining.getTrainingGeoPoints();
                    if (!geoPoints.isEmpty()) {
                        GeoPoint point = geoPoints
                                .get(mIsStartGeoTag ? 0 : geoPoints.size() - 1);
                        GooglePlacesUtils.requestPlaceName(this, new double[][] {
                            point.getLatLong()
                        });
                        mProgress.setVisibility(View.VISIBLE);
                    } else {
                        // A tracked workout without points shows the empty view, while an
                        // untracked one skips the lookup entirely.
                        mGeoTagsListView.setEmptyView(getActivity()
                                .findViewById(R.id.no_geotag_data));
                    }
                }
            }
            // The listeners are attached after the setText calls above, so prefilling the field
            // does not trigger the text watcher.
            mGeoTagsListView.setOnItemClickListener(mOnListViewClickListener);
            mCurrentGeoTag.addTextChangedListener(mTextWatcher);
            // A restored new type takes precedence over the initial one; a null type shows as
            // "other" and stays hidden.
            if (mNewTagType == null) {
                setGeoTagType(mInitialTagType);
            } else {
                setGeoTagType(mNewTagType);
            }
        } else {
            // Without a training there is nothing to edit, so the details screen replaces this one
            // at once.
            TrainingDetailsBaseFragment baseFragment = new TrainingDetailsBaseFragment();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                        baseFragment, false);
            }
        }

    }

    /**
     * Swaps the places list for the chip grid and fills the chips only once, mirrored for
     * right-to-left languages. It then selects the chip whose text equals mInitialTagType; if
     * nothing matches, no chip is selected.
     */
    private void showTagView() {
        mGeoTagView.setVisibility(View.GONE);
        mTagView.setVisibility(View.VISIBLE);
        if (mTagGroup.getTags().length == 0) {
            if (MarketHelper.isRightToLeftLanguage()) {
                mTagGroup.setScaleX(-1);
            }
            mTagGroup.setTags(getResources().getStringArray(R.array.place_types));
            // TagGroup 1.4 has no RTL flag: each chip is mirrored back so its text reads normally.
            for (int i = 0; i < mTagGroup.getChildCount(); i++) {
                mTagGroup.getChildAt(i).setScaleX(mTagGroup.getScaleX());
            }
        }
        // TagGroup 1.4 cannot check a chip from outside, so the matching chip is marked selected.
        for (int i = 0; i < mTagGroup.getChildCount(); i++) {
            TextView chip = (TextView) mTagGroup.getChildAt(i);
            chip.setSelected(chip.getText().toString().equals(mInitialTagType));
        }
    }

    /**
     * Binds the views and starts with the chip grid hidden; the clear button resets the form only
     * when the name field is not already empty.
     */
    private void initializeViews(View root) {
        if (root != null) {
            mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar_main);
            mCurrentGeoTag = (EditText) root.findViewById(R.id.current_geotag_value);
            mGeoTagsListView = (FixedScrollListView) root.findViewById(
                    R.id.places_list);
            mProgress = (ProgressBar) root.findViewById(R.id.progress);
            mGeoTagToBeEdited = (TextView) root.findViewById(R.id.geotag_to_be_edited);
            mClearName = (ImageView) root.findViewById(R.id.clear_geotag);
            mGeoTagType = (TagGroup) root.findViewById(R.id.geotag_location_type);
            mTagView = root.findViewById(R.id.tag_view);
            mTagGroup = (TagGroup) root.findViewById(R.id.tag_group);
            mGeoTagView = root.findViewById(R.id.geo_tag_list_container);
            mEmptyView = root.findViewById(R.id.no_geotag_data);

            mTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                @Override
                public void onTagClick(String tag) {
                    setGeoTagType(tag);
                }

            });

            mTagView.setVisibility(View.GONE);

            mClearName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mCurrentGeoTag.getText().toString().equals("")) {
                        resetData();
                    }
                }
            });

        }
    }

    /**
     * Clears the name first, so a text watcher already attached runs before the chips are removed.
     * Removing all chips makes showTagView or the watcher refill them later, and the places list
     * is shown again in place of the chip view.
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

    static class ViewHolder {
        TextView geoTagName;
        TextView geoTagVicinity;

        public ViewHolder(View root) {
            this.geoTagName = (TextView) root.findViewById(R.id.geotag_name);
            this.geoTagVicinity = (TextView) root.findViewById(R.id.geotag_name_description);
        }
    }

    /**
     * The position check excludes the attribution footer, whose position equals the list size.
     * mSelectedTagFromList is set before setText, so the watcher sees a matching name and keeps
     * the list shown; the place's first type becomes the tag type.
     */
    private AdapterView.OnItemClickListener mOnListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mGeoTagList != null && position < mGeoTagList.size()) {
                List<String> locationType = mGeoTagList.get(position).getTypes();
                mNewTagName = mGeoTagList.get(position).getName();
                mSelectedTagFromList = mNewTagName;
                mCurrentGeoTag.setText(mNewTagName);
                setGeoTagType(locationType);
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any name that differs from the list pick switches to the chip view, filling the
            // chips the first time.
            mNewTagName = mCurrentGeoTag.getText().toString();
            if (!mNewTagName.equals(mSelectedTagFromList)) {
                mGeoTagView.setVisibility(View.GONE);
                mTagView.setVisibility(View.VISIBLE);
                if (mTagGroup.getTags().length == 0) {
                    if (MarketHelper.isRightToLeftLanguage()) {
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

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Keeps its own copy of the places, and getItem, add and getCount use that copy. Later changes
     * to mGeoTagList therefore show only when configGeoTagsListViewAdapter builds a new adapter.
     */
    private class SimpleAdapter extends ArrayAdapter<GeoTag> {

        private List<GeoTag> geoTags = null;

        public SimpleAdapter(Context context, List<GeoTag> objects) {
            super(context, R.layout.layout_geotag_row);
            geoTags = new ArrayList<>(objects);
        }

        @Override
        public GeoTag getItem(int position) {
            return geoTags.get(position);
        }

        @Override
        public void add(GeoTag placeName) {
            geoTags.add(placeName);
        }

        @Override
        public int getCount() {
            return geoTags.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(ApplicationData.getAppContext())
                        .inflate(R.layout.layout_geotag_row, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String plName = geoTags.get(position).getName();
            holder.geoTagName.setText(plName);

            holder.geoTagVicinity.setText(geoTags.get(position)
                    .getVicinity());

            return convertView;
        }
    }

    /**
     * Joins the attribution strings and renders them as HTML; a null list leaves the text empty.
     */
    private View getAttributionsView(List<String> htmlAttributions) {
        View attr = View.inflate(getActivity(), R.layout.attributions_view, null);
        TextView text = (TextView) attr.findViewById(R.id.html_attributions);

        StringBuilder builder = new StringBuilder();
        if (htmlAttributions != null) {
            for (String attribution : htmlAttributions) {
                builder.append(attribution);
            }
            text.setText(Html.fromHtml(builder.toString()));
        }
        return attr;
    }

    /**
     * Builds a fresh adapter on each call. The footer is added at most once, only when
     * attributions exist, and before setAdapter.
     */
    private void configGeoTagsListViewAdapter() {
        if (mGeoTagsListView != null
                && mGeoTagList != null) {
            mAdapter = new SimpleAdapter(getActivity(), mGeoTagList);
            if (mGeoTagsListView.getFooterViewsCount() == 0 && !mAttrList.isEmpty()) {
                mGeoTagsListView.addFooterView(getAttributionsView(mAttrList));
            }
            mGeoTagsListView.setAdapter(mAdapter);
            mGeoTagsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            mGeoTagsListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * Callback from the save. A false value hides progress, allows navigation again and finishes
     * the action mode, so onDestroyActionMode returns to the details screen; a true value is
     * ignored.
     */
    @Override
    public void isProgressLoading(boolean progress) {
        if (!progress){
            mControlButtonCab = true;
            mProgressBar.setVisibility(View.GONE);
            mActionMode.finish();
        }
    }

    /**
     * Takes the first type, for example ["cafe", "food"] gives "cafe"; a null or empty list gives
     * a hidden "other".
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

    private void setGeoTagType(String geoTagType) {
        if (geoTagType != null) {
            mGeoTagType.setTags(geoTagType);
            mNewTagType = geoTagType;
            mGeoTagType.setVisibility(View.VISIBLE);
        } else {
            mGeoTagType.setTags("other");
            mNewTagType = "other";
            mGeoTagType.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Results are ignored once the fragment is detached. Only the first result set is used,
     * matching the single point requested, together with the attributions at the same index.
     */
    @Override
    public void onRequestCompleted(ArrayList<ArrayList<GeoTag>> placeNames,
            ArrayList<List<String>> htmlAttributions) {
        if (isAdded()) {
            if (placeNames != null && !placeNames.isEmpty()) {
                mGeoTagList = placeNames.get(0);
                mAttrList = (ArrayList<String>) htmlAttributions.get(0);
                configGeoTagsListViewAdapter();
            } else {
                mGeoTagsListView.setEmptyView(mEmptyView);
            }
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public Fragment onBackPressed() {
        // Marks an action so the action mode's teardown still navigates; the returned fragment is
        // the screen to show next.
        wasActionPeformed = true;
        if (mIsShadow) {
            return new GhostHistoryBaseFragment();
        } else {
            return new TrainingDetailsBaseFragment();
        }
    }

    /**
     * Sends a name only when it is not empty, differs from the initial name and the list pick, and
     * belongs to a tracked workout. An empty point list gives index -1, which the range check
     * rejects. Spaces in the type become underscores, so "gas station" becomes "gas_station", and
     * the accuracy is fixed at 50.
     */
    private void sendNewPlace() {
        int index = mIsStartGeoTag ? 0 : mTraining.getTrainingGeoPoints().size() - 1;
        if (!mNewTagName.equals("")
                && !mNewTagName.equals(mInitialTagName)
                && !mNewTagName.equals(mSelectedTagFromList)
                && mTraining.isTrackedWorkout()) {
            double accuracy = 50;
            ArrayList<String> types = new ArrayList<>();
            if (mNewTagType == null) {
                mNewTagType = "other";
            }
            types.add(mNewTagType.replaceAll(" ", "_"));

            if (index >= 0 && index < mTraining.getTrainingGeoPoints().size()) {
                GeoPoint point = mTraining.getTrainingGeoPoints().get(index);
                double[] latLng = point.getLatLong();
                NewPlaceBean.NewPlaceBuilder placeBuilder = new NewPlaceBean.NewPlaceBuilder();
                placeBuilder.lat(latLng[0])
                            .lng(latLng[1])
                            .name(mNewTagName)
                            .accuracy(accuracy)
                            .language(ApplicationData.getAppContext().getResources()
                                    .getConfiguration().locale.getLanguage())
                            .types(types);

                GooglePlacesUtils.sendNewPlaceInfo(placeBuilder.build());
            }
        }
    }

    /**
     * Stores the fields that onCreate restores when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_NEW_TAG_NAME, mNewTagName);
        outState.putString(EXTRA_NEW_TAG_TYPE, mNewTagType);
        outState.putString(EXTRA_INITIAL_TAG, mInitialTagName);
        outState.putString(EXTRA_INITIAL_TAG_TYPE, mInitialTagType);
        outState.putSerializable(EXTRA_TRAINING, mTraining);
        outState.putSerializable(EXTRA_GEOTAG_TO_EDIT, mIsStartGeoTag);
        outState.putSerializable(EXTRA_SELECTED_TAG_FROM_LIST, mSelectedTagFromList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the action mode if it is still showing when the fragment detaches.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        UIUtils.removeFragmentChild(this);
    }
}
