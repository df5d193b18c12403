/*
 * Supplies the rows of the navigation drawer: getDrawerListItems builds the static item list, with
 * a header, four base sections and three operator sections when NetworkUtils reports the operator
 * SIM card, and this adapter renders it. Each item's type is its LIST_ITEM ordinal, so row
 * position, view type and enum constant all line up. getView builds the header anew on every call,
 * with an image that reflects which service is running. Other rows are recycled through ViewHolder
 * tags, greyed when isEnabled refuses them, and highlighted when the last stored fragment class
 * maps to their position.
 */
package com.velnenor.androidapp.walkmate.view.main.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.WaterDrank;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterHistoryFragment;
import com.velnenor.androidapp.walkmate.view.drinkwater.DrinkWaterInfoFragment;
import com.velnenor.androidapp.walkmate.view.ghosthistory.BaseGhostHistory;
import com.velnenor.androidapp.walkmate.view.ghosthistory.GhostHistoryBaseFragment;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToAnimationFragment;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToInfoFragment;
import com.velnenor.androidapp.walkmate.view.training.ProgramsListFragment;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingList;
import com.velnenor.androidapp.walkmate.view.training.program.EditorFrament;
import com.velnenor.androidapp.walkmate.view.traininghistory.BaseTrainingHistory;
import com.velnenor.androidapp.walkmate.view.traininghistory.FactoryTrainingHistory;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsBaseFragment;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsChartFragment;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsMapFragment;
import com.velnenor.androidapp.walkmate.view.walkhistory.BaseWalkHistoryFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerListAdapter extends ArrayAdapter<DrawerListItem> {

    /**
     * Header plus the four base sections; used both as the row count and as the view type count.
     */
    private static final int DEFAULT_COUNT_LIST_NORMAL = 5;
    /**
     * Base count plus the three operator sections.
     */
    private static final int DEFAULT_COUNT_LIST_VIVO = 8;
    /**
     * Static, so each call to getDrawerListItems replaces the list that earlier callers received.
     */
    private static List<DrawerListItem> mListDrawerItem;

    /**
     * Positions of the items in the drawer list.
     */
    public enum LIST_ITEM {
        /**
         * Ordinals double as row positions and view types, so this order must match the add order
         * in getDrawerListItems; HEADER's ordinal 0 is the case 0 branch in getView.
         */
        HEADER,
        CLASSIC,
        TRAINING,
        GHOST_TRAINING,
        HISTORY,
        VIVO_DRINK_WATER,
        NEW_VIVO_SERVICES,
        VIVO_SERVICES,
    }

    /**
     * Holds positions 5 and 7; position 6, the NEW_VIVO_SERVICES row, is not in this list.
     */
    public static final List<Integer> OPERATOR_ACTIONS = Arrays.asList(LIST_ITEM.VIVO_DRINK_WATER
            .ordinal(),  LIST_ITEM.VIVO_SERVICES.ordinal());

    public DrawerListAdapter(Context context, List<DrawerListItem> items) {
        // The layout resource is 0 because getView inflates its own layouts and never uses the
        // ArrayAdapter default.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerListItem currentItem = getItem(position);
        // For items built by getDrawerListItems the type equals the position, so the header is
        // always type 0 and every other row takes the default branch.
        int type = getItemViewType(position);
        final ViewHolder holder;
        View view = convertView;
        switch(type) {
            case 0:
                // convertView is ignored here, so the header image always reflects the service
                // state at the moment the row is drawn.
                view = View.inflate(getContext(), R.layout.layout_drawer_header, null);
                ImageView imageHeader = (ImageView) view.findViewById(R.id.image_header);
                // An active training takes precedence over the pedometer; when neither is running,
                // the step-counter-off image is shown.
                if (BaseTrainingService.isTrainingRunning()) {
                    imageHeader.setImageDrawable(getContext().getResources()
                            .getDrawable(R.drawable.drawer_outdoor_running));
                } else if (PedometerService.isStandardRunning()) {
                    imageHeader.setImageDrawable(getContext().getResources()
                            .getDrawable(R.drawable.drawer_step_counter_on));
                } else {
                    imageHeader.setImageDrawable(getContext().getResources()
                            .getDrawable(R.drawable.drawer_step_counter_off));
                }

                // The no-op listener makes the header clickable, so it takes in taps that would
                // otherwise reach the list's item-click handling.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                view.setPadding(0, 0, 0, 0);
                holder = new ViewHolder(view);
                break;

            default:
                // A new row gets its text and icon here; greying for disabled rows happens only in
                // the branch for recycled views.
                if (view == null) {
                    view = View.inflate(getContext(), R.layout.layout_drawer_list_item, null);

                    // setHotspot needs API 21; it moves the background's touch feedback to the
                    // finger position, and returning false lets the touch continue to normal click
                    // handling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setOnTouchListener(new View.OnTouchListener() {
                            @TargetApi (Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                v.getBackground().setHotspot(event.getX(), event.getY());
                                return false;
                            }
                        });
                    }
                    holder = new ViewHolder(view);
                    holder.title.setText(currentItem.getTextId());
                    holder.icon.setImageResource(currentItem.getIconId());
                } else {
                    boolean enabled = this.isEnabled(position);
                    // The holder was stored in the tag at the end of an earlier getView call for
                    // this recycled view.
                    holder = (ViewHolder)view.getTag();
                    holder.title.setEnabled(enabled);
                    view.setEnabled(enabled);
                    if (!enabled) {
                        // A disabled row is shown at 40% opacity with its icon tinted in the
                        // disabled colour through SRC_ATOP.
                        holder.title.setAlpha(0.4f);
                        holder.icon.setColorFilter(new PorterDuffColorFilter(getContext().
                                getResources().getColor(R.color.disabled_tile_text),
                                PorterDuff.Mode.SRC_ATOP));
                        holder.icon.setImageResource(currentItem.getIconId());
                    } else {
                        // Opacity and the tint are reset because the recycled view may have been
                        // drawn as disabled before.
                        holder.title.setAlpha(1);
                        holder.title.setText(currentItem.getTextId());
                        holder.icon.clearColorFilter();
                        holder.icon.setImageResource(currentItem.getIconId());
                    }
                }

                // Only the row whose position matches the last stored view gets the selected
                // background; all others get the normal item background.
                if (whatItemDrawerSelected() == position) {
                    holder.layout.setBackgroundResource(R.color.drawer_background_selected);
                } else {
                    holder.layout.setBackgroundResource(R.drawable.drawer_status_item);
                }
                break;
        }
        // Store reference object for each row of DrawerItem.
        view.setTag(holder);

        return view;
    }


    @Override
    public boolean isEnabled(int position) {
        // Only positions 2 and 3 (TRAINING and GHOST_TRAINING) can be disabled, and only while a
        // training, a GPS check or a countdown is active. Example: with a ghost training running,
        // position 2 returns false and position 3 returns true; with any other training type the
        // result is reversed.
        boolean enabled = true;
        if (position >= LIST_ITEM.TRAINING.ordinal() &&
                (position <= LIST_ITEM.GHOST_TRAINING.ordinal())) {
            if (BaseTrainingService.isTrainingRunning() || CheckGPSService.isCheckGPSRunning() ||
                    CountDownTimeService.isCountDownServiceActive()) {
                BaseTrainingService.TrainingType type = BaseTrainingService.getTrainingType();
                switch (LIST_ITEM.values()[position]) {
                    case TRAINING:
                        if (type == BaseTrainingService.TrainingType.GHOST) {
                            enabled = false;
                        }
                        break;
                    case GHOST_TRAINING:
                        if (type != BaseTrainingService.TrainingType.GHOST) {
                            enabled = false;
                        }
                        break;
                    default:
                        enabled = false;
                        break;
                }
            }
        }
        return enabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row instead of treating every row
        // as selectable.
        return false;
    }

    public static List<DrawerListItem> getDrawerListItems() {
        // A new list is built on each call, so the SIM check is evaluated again every time.
        mListDrawerItem = new ArrayList<DrawerListItem>();
        // The header's text and icon ids are 0; getView's header branch never reads them.
        mListDrawerItem.add(0, new DrawerListItem(0, 0, LIST_ITEM.HEADER.ordinal()));
        mListDrawerItem.add(new DrawerListItem(R.string.WM_DRAWER_SECTION_CLASSIC_00,
                R.drawable.ic_drawer_step_counter, LIST_ITEM.CLASSIC.ordinal()));
        mListDrawerItem.add(new DrawerListItem(R.string.WM_DRAWER_SECTION_TRAINING,
                R.drawable.ic_drawer_training, LIST_ITEM.TRAINING.ordinal()));
        mListDrawerItem.add(new DrawerListItem(R.string.WM_DRAWER_SECTION_GHOST,
                R.drawable.ic_drawer_shadow, LIST_ITEM.GHOST_TRAINING.ordinal()));
        mListDrawerItem.add(new DrawerListItem(R.string.WM_DRAWER_SECTION_HISTORY,
                R.drawable.ic_drawer_history, LIST_ITEM.HISTORY.ordinal()));

        // The operator sections are appended only when the SIM check passes, in the order that
        // gives them positions 5, 6 and 7.
        if (NetworkUtils.isVivoSimCard()) {
            mListDrawerItem.add(new DrawerListItem(R.string.WM_ACTIONBAR_SUBTITLE_DRINK_DAILY_WATER,
                    R.drawable.ic_drawer_water_drink, LIST_ITEM.VIVO_DRINK_WATER.ordinal()));

            mListDrawerItem.add(new DrawerListItem(R.string.WM_VIVO_SERVICES,
                    R.drawable.ic_drawer_vivo_farmacia, LIST_ITEM.NEW_VIVO_SERVICES.ordinal()));

            mListDrawerItem.add(new DrawerListItem(R.string.WM_DRAWER_VIVO_MORE_HEALTHY,
                    R.drawable.ic_drawer_vivo_mais_saudavel, LIST_ITEM.VIVO_SERVICES.ordinal()));
        }

        return mListDrawerItem;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the largest item type: the highest ordinal is 4 without the operator items
        // and 7 with them.
        return NetworkUtils.isVivoSimCard() ? DEFAULT_COUNT_LIST_VIVO : DEFAULT_COUNT_LIST_NORMAL;
    }

    @Override
    public int getCount() {
        // The count comes from the SIM check rather than from the adapter's list, so it matches
        // only a list built by getDrawerListItems under the same SIM state.
        return NetworkUtils.isVivoSimCard() ? DEFAULT_COUNT_LIST_VIVO : DEFAULT_COUNT_LIST_NORMAL;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the typeItem given at construction, which getDrawerListItems sets to the item's
        // LIST_ITEM ordinal.
        return getItem(position).getTypeItem();
    }

    private int whatItemDrawerSelected() {
        // Maps the class name of the last view saved in preferences to a drawer position, and
        // returns -1 when nothing matches, so that no row is highlighted.
        final String currFragClass = ApplicationData.getPreferences().getLastViewSelected();
        int itemSelected = -1;
        // SelectTrainingFragment appears in both the training and the history checks; because the
        // training branch is tested first, it always selects TRAINING.
        if (ClassicFragment.class.getName().equals(currFragClass)) {
            itemSelected = LIST_ITEM.CLASSIC.ordinal();
        } else if(TrainingFragment.class.getName().equals(currFragClass)
                || ProgramsListFragment.class.getName().equals(currFragClass)
                || EditorFrament.class.getName().equals(currFragClass)
                || SelectTrainingFragment.class.getName().equals(currFragClass)) {
            itemSelected = LIST_ITEM.TRAINING.ordinal();
        } else if(GhostTrainingFragment.class.getName().equals(currFragClass)
                || HowToAnimationFragment.class.getName().equals(currFragClass)
                || HowToInfoFragment.class.getName().equals(currFragClass)
                || GhostTrainingList.class.getName().equals(currFragClass)) {
            itemSelected = LIST_ITEM.GHOST_TRAINING.ordinal();
        } else if(BaseWalkHistoryFragment.class.getName().equals(currFragClass)
                || FactoryTrainingHistory.class.getName().equals(currFragClass)
                || BaseGhostHistory.class.getName().equals(currFragClass)
                || BaseTrainingHistory.class.getName().equals(currFragClass)
                || TrainingDetailsBaseFragment.class.getName().equals(currFragClass)
                || TrainingDetailsChartFragment.class.getName().equals(currFragClass)
                || SelectTrainingFragment.class.getName().equals(currFragClass)
                || TrainingDetailsMapFragment.class.getName().equals(currFragClass)
                || GhostHistoryBaseFragment.class.getName().equals(currFragClass)) {
            itemSelected = LIST_ITEM.HISTORY.ordinal();
        } else if(WaterDrank.class.getName().equals(currFragClass)
                || DrinkWaterHistoryFragment.class.getName().equals(currFragClass)
                || DrinkWaterInfoFragment.class.getName().equals(currFragClass)) {
            itemSelected = LIST_ITEM.VIVO_DRINK_WATER.ordinal();
        }

        return itemSelected;
    }

    /**
     * Holds the views of a drawer row.
     */
    static class ViewHolder {
        /**
         * The text
         */
        TextView title;
        /**
         * The icon
         */
        ImageView icon;
        /**
         * The row container whose background getView swaps to mark the selected row.
         */
        RelativeLayout layout;

        /**
         * Built for the header row as well, from the header layout, with the same ids.
         */
        public ViewHolder(View view) {
            title = (TextView)view.findViewById(R.id.text);
            icon = (ImageView)view.findViewById(R.id.icon);
            layout = (RelativeLayout) view.findViewById(R.id.row_content_item);
        }
    }
}
