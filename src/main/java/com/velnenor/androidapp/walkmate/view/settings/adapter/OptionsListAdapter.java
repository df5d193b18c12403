package com.velnenor.androidapp.walkmate.view.settings.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.backup.BackupHelper;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem.ViewType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter used for populating the Settings list.
 */
public class OptionsListAdapter extends ArrayAdapter<OptionItem> {

    // Attributes
    private Map<Integer, String> mSubtitle;
    /**
     * Both maps are keyed by the item's title string id. mSubtitle holds row descriptions and
     * mOptions holds switch states.
     */
    private Map<Integer, Boolean> mOptions;
    private boolean mIs24Hour = false;
    private OnAlarmStateChanged mAlarmListener;
    private List<OptionItem> mItems;

    /**
     * Constructs an OptionsListAdapter
     * @param context The context
     * @param objects the list of items to display.
     */
    public OptionsListAdapter(Context context, List<OptionItem> objects) {
        super(context, 0, objects);
        mSubtitle = new HashMap<>();
        mOptions = new HashMap<>();
        mIs24Hour = DateFormat.is24HourFormat(context);
        mItems = objects;
        // Fills both maps once. Later, only notifyDataSetChanged refreshes anything, and only the
        // schedule fields. Other rows need their update method called first.
        setUpValues();
    }

    /**
     *  Interface for calling onAlarmStateChanged
     */
    public interface OnAlarmStateChanged {
        /**
         * Will be called when the alarm modifies its state of active or not.
         */
        void onAlarmStateChanged(boolean active);
    }

    /**
     * Set the OnAlarmStateChanged listener
     * @param listener listener used on callback
     */
    public void setAlarmListener(OnAlarmStateChanged listener) {
            mAlarmListener = listener;
    }

    /**
     * Gets all the settings items contained in this adapter.
     * @return all the settings this adapter has.
     */
    public List<OptionItem> getItems() {
        return mItems;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled rows are not clickable in the ListView, and their text is greyed out in
        // initializeListItem.
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView,
                        final ViewGroup parent) {

        final OptionItem item = getItem(position);
        //Last item of the list or of a section followed by a header
        boolean last;
        // Short-circuit keeps position + 1 in range, because the look-ahead runs only when
        // position is not the final index. With 5 items, position 4 is last, and so is position 2
        // when item 3 is a header.
        if (mItems.size() - 1 == position
                || mItems.get(position + 1).getViewType().equals(ViewType.HEADER_ITEM)) {
            last = true;
        } else {
            last = false;
        }

        // A recycled view can come from a row of another type. Its ViewType tag is compared, and a
        // mismatch inflates a fresh layout.
        if (convertView == null || (ViewType) convertView.getTag() != item.getViewType()) {
            convertView = getViewByType(item.getViewType());
            convertView.setTag(item.getViewType());
        }

        switch (item.getViewType()) {
            case LIST_ITEM:
                initializeListItem(item, convertView, position, last);
                break;

            case LIST_ITEM_IMAGE:
                initializeListItemImage(item, convertView, position, last);
                break;

            case CHECK_ITEM:
                // The holder attaches the listener before setChecked below. So the listener also
                // fires during binding whenever the stored state differs from the recycled
                // switch's state.
                final OptionItemHolder optionItemHolder =
                        new OptionItemHolder(convertView, item.getCheckClickListener());
                optionItemHolder.title.setText(item.getTextId());
                optionItemHolder.subtitle.setText(mSubtitle.get(item.getTextId()));
                // Unboxed. Every CHECK_ITEM title id needs an mOptions entry, or
                // NullPointerException is thrown. Only updateVuiFields adds entries.
                optionItemHolder.switchItem.setChecked(mOptions.get(item.getTextId()));

                ((View) optionItemHolder.switchItem.getParent()).post(new Runnable() {

                    @Override
                    public void run() {
                        //This fragment of code is used to expand the hit zone of the Switch Button
                        Rect delegateArea = new Rect();
                        SwitchCompat delegate = optionItemHolder.switchItem;
                        delegate.getHitRect(delegateArea);
                        // Grows the touch area by 30 raw pixels per side, not density-scaled. A
                        // switch at (200,10)-(300,50) becomes (170,-20)-(330,80).
                        delegateArea.top -= 30;
                        delegateArea.bottom += 30;
                        delegateArea.left -= 30;
                        delegateArea.right += 30;
                        TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
                        if (View.class.isInstance(delegate.getParent())) {
                            ((View) delegate.getParent()).setTouchDelegate(expandedArea);
                        }
                    }
                });
                break;

            case SCHEDULE_ROW:
                final ScheduleHolder schedHolder = new ScheduleHolder(convertView);
                schedHolder.action.setText(item.getTextId());
                schedHolder.time.setText(mSubtitle.get(item.getTextId()));
                // INVISIBLE rather than GONE keeps the AM/PM slot's space, so the time stays in
                // the same place in 24-hour mode.
                schedHolder.period.setVisibility(mIs24Hour ? View.INVISIBLE : View.VISIBLE);
                CharSequence period;
                final boolean schedulerStatus;
                // Any schedule row other than the start counter is treated as the stop counter.
                if (item.getTextId() == R.string.WM_SETTINGS_START_COUNTER) {
                    period = SettingsUtils.getStartSchedulePeriod();
                    schedulerStatus = ApplicationData.getPreferences().getStartScheduleStatus();
                    schedHolder.period.setText(period);
                } else {
                    period = SettingsUtils.getStopSchedulePeriod();
                    schedulerStatus = ApplicationData.getPreferences().getStopScheduleStatus();
                    schedHolder.period.setText(period);
                }
                if (schedulerStatus) {
                    schedHolder.toggle.setImageResource(R.drawable.switch_schedule_active);
                } else {
                    schedHolder.toggle.setImageResource(R.drawable.switch_schedule_inactive);
                }
                schedHolder.toggle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Flips the persisted status and redraws only the icon, without rebinding
                        // the list. A toast is shown only when the schedule turns on.
                        boolean status;
                        if (item.getTextId() == R.string.WM_SETTINGS_START_COUNTER) {
                            status = !ApplicationData.getPreferences().getStartScheduleStatus();
                            ApplicationData.getPreferences().setStartScheduleStatus(status);
                            if (status) {
                                SettingsUtils.showStartCounterToast();
                            }
                        } else {
                            status = !ApplicationData.getPreferences().getStopScheduleStatus();
                            ApplicationData.getPreferences().setStopScheduleStatus(status);
                            if (status) {
                                SettingsUtils.showStopCounterToast();
                            }
                        }
                        // The alarm listener is optional. When none is set, the
                        // NullPointerException from the call is swallowed. The value passed is
                        // the new status of the toggled schedule.
                        try {
                            mAlarmListener.onAlarmStateChanged(status);
                        } catch (NullPointerException ignored) {
                            // ignore
                        }
                        if (status) {
                            schedHolder.toggle
                                    .setImageResource(R.drawable.switch_schedule_active);
                        } else {
                            schedHolder.toggle
                                    .setImageResource(R.drawable.switch_schedule_inactive);
                        }
                    }
                });
                break;

            case HEADER_ITEM:
                final OptionHeaderHolder headerHolder =
                        new OptionHeaderHolder(convertView, item.getCheckClickListener());
                headerHolder.header.setText(item.getTextId());
                // The header switch is only bound when a listener exists. In that case the title
                // id also needs an mOptions entry, or unboxing throws.
                if (item.getCheckClickListener() != null) {
                    headerHolder.switchItem.setChecked(mOptions.get(item.getTextId()));
                    ((View) headerHolder.switchItem.getParent()).post(new Runnable() {

                        @Override
                        public void run() {
                            //This fragment of code is used to expand the hit zone of the Toggle
                            Rect delegateArea = new Rect();
                            SwitchCompat delegate = headerHolder.switchItem;
                            delegate.getHitRect(delegateArea);
                            delegateArea.top -= 30;
                            delegateArea.bottom += 30;
                            delegateArea.left -= 30;
                            delegateArea.right += 30;
                            TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
                            if (View.class.isInstance(delegate.getParent())) {
                                ((View) delegate.getParent()).setTouchDelegate(expandedArea);
                            }
                        }
                    });
                }
                break;
            //No default
        }
        return convertView;
    }

    /**
     * Given a type, it will give the view related.
     *
     * @param type    the type of view to obtain.
     * @return the view object depending on the type of argument sent.
     */
    private View getViewByType(ViewType type) {
        // Returns null for a type not listed. Every current ViewType value has a case.
        View view = null;
        switch (type) {
            case LIST_ITEM:
                view = View.inflate(getContext(), R.layout.layout_settings_list_item, null);
                break;

            case LIST_ITEM_IMAGE:
                view = View.inflate(getContext(), R.layout.layout_settings_list_item_image, null);
                break;

            case CHECK_ITEM:
                view = View.inflate(getContext(), R.layout.layout_settings_option_list_item, null);
                break;

            case SCHEDULE_ROW:
                view = View.inflate(getContext(), R.layout.layout_settings_schedule_row, null);
                break;

            case HEADER_ITEM:
                view = View.inflate(getContext(), R.layout.layout_settings_header_list_item, null);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Initialize the different fields of each item
     */
    private void setUpValues() {
        // Measure and VUI updates both write the distance and ghost trigger subtitles. The later
        // call's values are kept.
        updateBackupFields();
        updateMeasureFields();
        updateVuiFields();
        updateScheduleFields();
        updateSensorField();
        updateFacebookStatus();
        updateTrainingFields();
        updateOtherFields();
    }

    /**
     * Updates fields about the backup information on the map
     */ 
    public void updateBackupFields() {
        // Saving takes precedence over generating when both report true.
        if (BackupHelper.isSavingBackup()) {
            mSubtitle.put(R.string.WM_SETTINGS_SAVE_BACKUP,
                    getContext().getString(R.string.WM_SETTINGS_DETAILS_SAVING_BACKUP));
        } else if (BackupHelper.isGeneratingBackup()) {
            mSubtitle.put(R.string.WM_SETTINGS_SAVE_BACKUP,
                    getContext().getString(R.string.WM_SETTINGS_DETAILS_GENERATING_BACKUP));
        } else {
            mSubtitle.put(R.string.WM_SETTINGS_SAVE_BACKUP,
                    getContext().getString(R.string.WM_SETTINGS_DETAILS_SAVE_BACKUP));
        }
        mSubtitle.put(R.string.WM_SETTINGS_LOAD_BACKUP,
                getContext().getString(R.string.WM_SETTINGS_DETAILS_LOAD_BACKUP));
    }

    /**
     * Initialize the values inside the list item
     *
     * @param item   item to get the data from
     * @param view   row view to fill
     * @param position position of the item in adapter
     * @param last   true if the divider of the row is hidden
     */
    private void initializeListItem(OptionItem item, View view,
                                    final int position, boolean last) {
        ItemHolder itemHolder = new ItemHolder(view);
        itemHolder.title.setText(item.getTextId());
        itemHolder.title.setEnabled(isEnabled(position));
        itemHolder.subtitle
                .setText(mSubtitle.get(item.getTextId()));
        itemHolder.subtitle.setEnabled(isEnabled(position));
        // An empty subtitle, including a title id with no mSubtitle entry, collapses the row to
        // its title alone.
        boolean visibility = itemHolder.subtitle.getText().equals("");
        itemHolder.subtitle
                .setVisibility(visibility ? View.GONE : View.VISIBLE);
        // Hides the divider on the list's last row and on rows just before a header.
        itemHolder.setVisibilityDivider(last);
    }

    /**
     * Initialize the values inside the list item with image
     *
     * @param item  item to get the data from
     * @param view   row view to fill
     * @param position position of the item in adapter
     * @param last   true if the divider of the row is hidden
     */
    private void initializeListItemImage(OptionItem item, View view,
                                         final int position, boolean last) {
        ItemHolderImage itemHolderImage = new ItemHolderImage(view);
        itemHolderImage.title.setText(item.getTextId());
        itemHolderImage.title.setEnabled(isEnabled(position));
        itemHolderImage.subtitle
                .setText(mSubtitle.get(item.getTextId()));
        itemHolderImage.subtitle.setEnabled(isEnabled(position));
        boolean visibility = itemHolderImage.subtitle.getText().equals("");
        itemHolderImage.subtitle
                .setVisibility(visibility ? View.GONE : View.VISIBLE);
        // With pickId 0 the icon gets resource 0.
        itemHolderImage.icon.setImageResource(item.getPickId());
        itemHolderImage.setVisibilityDivider(last);
    }

    /**
     * Updates the gender field in the map
     */
    public void updateOtherFields() {
        mSubtitle.put(R.string.WM_SETTINGS_GENDER, SettingsUtils.getAvatarGender(getContext()));
    }

    /**
     * Updates the fields of different types of training
     */
    public void updateTrainingFields() {
        mSubtitle.put(R.string.WM_SETTINGS_TRAINING_AUTOPAUSE,
                SettingsUtils.getAutoPauseValue(getContext()));
        mSubtitle.put(R.string.WM_SETTINGS_ITEM_TRAINING_COUNTDOWN,
                SettingsUtils.getTrainingCountdown(getContext()));
    }

    /**
     * Updates information about the sensor
     */
    public void updateSensorField() {
        mSubtitle.put(R.string.WM_SETTINGS_ITEM_HEARTBEAT, SettingsUtils.getHeartbeatStatusString());
    }

    /**
     * Updates info of user facebook account
     */
    public void updateFacebookStatus() {
        mSubtitle.put(R.string.WM_SETTINGS_FACEBOOK, SettingsUtils.getFacebookStatusString());
    }

    /**
     * Updates the schedule start and stop times and puts them into the map
     */
    public void updateScheduleFields() {
        // Stored as strings, so the time format is fixed when this runs. notifyDataSetChanged
        // calls it again to pick up changes.
        mSubtitle.put(R.string.WM_SETTINGS_START_COUNTER, SettingsUtils
                .getStartScheduleTime(false).toString());
        mSubtitle.put(R.string.WM_SETTINGS_STOP_COUNTER,
                SettingsUtils.getStopScheduleTime(false).toString());
    }

    /**
     * Update the settings option tied to measurements
     */
    public void updateMeasureFields() {
        mSubtitle.put(R.string.WM_SETTINGS_VOICE_FEEDBACK_BY_DISTANCE_00,
                SettingsUtils.getVuiDistanceTrigger(getContext()));
        mSubtitle.put(R.string.WM_SETTINGS_GHOST_FEEDBACK,
                SettingsUtils.getVuiGhostTrigger());
        mSubtitle.put(R.string.WM_SETTINGS_HEIGHT, SettingsUtils.getHeight(getContext()));
        mSubtitle.put(R.string.WM_SETTINGS_WEIGHT, SettingsUtils.getWeight(getContext()));
        mSubtitle.put(R.string.WM_SETTINGS_STRIDE_LENGTH, SettingsUtils.getStrideLength(getContext()));
    }

    /**
     * Update the different options tied to the Voice UI
     */
    public void updateVuiFields() {
        mSubtitle.put(R.string.WM_HISTORY_DIALOG_TRAINING, SettingsUtils.getVuiStatus(getContext()));
        mOptions.put(R.string.WM_HISTORY_DIALOG_TRAINING,
                ApplicationData.getPreferences().getVUIStatus());
        mSubtitle.put(R.string.WM_HISTORY_DIALOG_GHOST, SettingsUtils.getVuiShadowStatus(getContext()));
        mOptions.put(R.string.WM_HISTORY_DIALOG_GHOST,
                ApplicationData.getPreferences().getVUIShadowStatus());

        mOptions.put(R.string.WM_SETTINGS_DRINK_WATER,
                ApplicationData.getPreferences().isDrinkWaterEnabled());
        mSubtitle.put(R.string.WM_SETTINGS_DRINK_WATER,
                SettingsUtils.getDrinkWaterStatus(getContext()));

        mSubtitle.put(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_PERIOD,
                SettingsUtils.getVuiTimeTrigger(getContext()));
        mSubtitle.put(R.string.WM_SETTINGS_VOICE_FEEDBACK_OPTIONS,
                SettingsUtils.getVuiOptions(getContext()));

        mSubtitle.put(R.string.WM_SETTINGS_VOICE_FEEDBACK_LANGUAGE,
                SettingsUtils.getVuiLanguage());
        mSubtitle.put(R.string.WM_SETTINGS_VOICE_FEEDBACK_BY_DISTANCE_00,
                SettingsUtils.getVuiDistanceTrigger(getContext()));
        mSubtitle.put(R.string.WM_SETTINGS_GHOST_FEEDBACK,
                SettingsUtils.getVuiGhostTrigger());
        ApplicationInfo ai;
        String preferenceEngine;
        PackageManager pm = ApplicationData.getAppContext().getPackageManager();
        // Shows the preferred voice engine's app label. If that package is not installed, the raw
        // package name is shown instead.
        try {
            ai = pm.getApplicationInfo(
                    ApplicationData.getPreferences().getVuiPreferredPackage(), 0);
            preferenceEngine = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            preferenceEngine = ApplicationData.getPreferences().getVuiPreferredPackage();
        }
        mSubtitle.put(R.string.WM_SETTINGS_FEEDBACK_ENGINE, preferenceEngine);
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshed before super so the redraw it triggers sees the new times and 24-hour setting.
        updateScheduleFields();
        mIs24Hour = DateFormat.is24HourFormat(getContext());
        super.notifyDataSetChanged();
    }

    /**
     * Inner class for the view of this specific list inside the adapter.
     */
    class ItemHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
        View divider;

        public ItemHolder(View view) {
            title = (TextView) view.findViewById(R.id.setting_title);
            subtitle = (TextView) view.findViewById(R.id.setting_description);
            icon = (ImageView) view.findViewById(R.id.icon);
            divider = view.findViewById(R.id.divider);

        }

        /**
         * Display or hide the line to separate items.
         *
         * @param lastItem true if it is the last item of the customize list (or if it is
         *                 followed by a header), so the line is hidden.
         *                 false if it is any other item, so the line is shown
         */
        public void setVisibilityDivider(boolean lastItem) {
            if (!lastItem) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner class for the view image of this specific list inside the adapter.
     */
    class ItemHolderImage extends ItemHolder {
        ImageView icon;

        public ItemHolderImage(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);

        }
    }

    /**
     * Inner class for the view of this specific list inside the adapter.
     */
    class OptionItemHolder extends ItemHolder {

        SwitchCompat switchItem;

        /**
         * Binding again replaces any listener left on a recycled switch.
         */
        public OptionItemHolder(View view, OnCheckedChangeListener checkBoxListener) {
            super(view);
            switchItem = (SwitchCompat) view.findViewById(R.id.setting_switch);
            switchItem.setOnCheckedChangeListener(checkBoxListener);
        }

    }

    /**
     * Inner class for the view of this specific list inside the adapter.
     */
    static class ScheduleHolder {
        TextView action;
        TextView time;
        TextView period;
        ImageButton toggle;

        public ScheduleHolder(View view) {
            action = (TextView) view.findViewById(R.id.schedulerow_function);
            time = (TextView) view.findViewById(R.id.schedulerow_time);
            period = (TextView) view.findViewById(R.id.schedulerow_time_ampm);
            toggle = (ImageButton) view.findViewById(R.id.schedulerow_switch_icon);
        }
    }

    /**
     * Inner class for the view of this specific list inside the adapter.
     */
    class HeaderHolder {
        TextView header;

        public HeaderHolder(View view) {
            header = (TextView) view.findViewById(R.id.titleHeader);

        }
    }

    /**
     * Inner class for the view of this specific list inside the adapter.
     */
    class OptionHeaderHolder extends HeaderHolder {

        SwitchCompat switchItem;

        public OptionHeaderHolder(View view, OnCheckedChangeListener checkBoxListener) {
            super(view);
            // The switch is looked up in both branches. With no listener it is only hidden, and
            // any listener set on a recycled view stays attached.
            if (checkBoxListener != null) {
                switchItem = (SwitchCompat) view.findViewById(R.id.setting_switch);
                switchItem.setOnCheckedChangeListener(checkBoxListener);
                switchItem.setVisibility(View.VISIBLE);

            } else {
                switchItem = (SwitchCompat) view.findViewById(R.id.setting_switch);
                switchItem.setVisibility(View.GONE);
            }

        }

    }
}
