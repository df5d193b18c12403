/*
 * Serves as the base for settings rows: it inflates a row layout into itself, fills its title and
 * description text views, and forwards clicks to a SettingsItemClickListener with the row's dialog
 * id. MultipleSelectionCheckView and RestoreBackupItemView register themselves as click listener
 * to get this. Two static fields track which row, by view id, is currently pressed. They are
 * shared by every instance and by ScheduleItemView, so a second row touched while one is down
 * ignores the gesture, and callOnClick is refused.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

/**
 * Class representing the items in the settings.
 */
public abstract class SettingsItemView extends LinearLayout implements
        View.OnClickListener {
    private int mDialogId = -1;

    public SettingsItemClickListener mOnItemClickListener;

    /**
     * Read by initialize; the layout constructors overwrite this default first, since field
     * initializers run before the constructor body.
     */
    private int mLayoutId = R.layout.settings_row_layout;

    public SettingsItemView(Context context) {
        super(context);
        initialize();
    }

    public SettingsItemView(Context context, int layoutID) {
        super(context);
        mLayoutId = layoutID;
        initialize();
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SettingsItemView(Context context, AttributeSet attrs, int layoutID) {
        super(context, attrs);
        mLayoutId = layoutID;
        initialize();
    }

    private void initialize() {
        inflate(getContext(), mLayoutId, this);
        setBackgroundResource(android.R.drawable.list_selector_background);
        setClickable(true);
    }

    /**
     * Replaces the children but leaves mLayoutId unchanged.
     */
    public void setLayout(int layoutID) {
        removeAllViews();
        inflate(getContext(), layoutID, this);
    }

    public void setItemTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.setting_title);
        titleView.setText(title);
    }

    /**
     * Sets the text and colours it white when enabled, gray otherwise; unlike setEnabled, it
     * leaves the description and the view's enabled state alone.
     */
    public void setItemTitle(String title, boolean enable) {
        TextView titleView = (TextView) findViewById(R.id.setting_title);

        int firstColor = getResources().getColor(R.color.white);
        int secondColor = getResources().getColor(R.color.gray);
        if (enable) {
            titleView.setText(title);
            titleView.setTextColor(firstColor);
        } else {
            titleView.setText(title);
            titleView.setTextColor(secondColor);
        }
    }

    /**
     * This function is used to set an item's description view.
     * @param description the string to display in the description
     */
    public void setItemDescription(String description) {
        TextView descView = (TextView) findViewById(R.id.setting_description);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setSingleLine(true);
        descView.setText(description);

    }

    @Override
    public void setEnabled(boolean enabled) {
        TextView titleView = (TextView) findViewById(R.id.setting_title);
        TextView descView = (TextView) findViewById(R.id.setting_description);
        int whichColor = getResources().getColor(R.color.gray);
        if (enabled) {
            whichColor = getResources().getColor(R.color.white);
        }

        titleView.setTextColor(whichColor);
        descView.setTextColor(whichColor);

        super.setEnabled(enabled);
    }

    /**
     * Needs at least four entries and joins the first four with single spaces: {"a", "b", "c",
     * "d"} gives "a b c d".
     */
    public void setItemDescription(String[] args) {
        TextView TVtext = (TextView) findViewById(R.id.setting_description);
        TVtext.setText(args[0] + " " + args[1] + " " + args[2] + " " + args[3]);
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(getDialogId());
        }
    }

    /**
     * While any row holds the pressed state, programmatic clicks are refused and false is
     * returned.
     */
    @Override
    public boolean callOnClick() {
        if (sChildIsDown) {
            return false;
        } else {
            return super.callOnClick();
        }
    }

    public int getDialogId() {
        return mDialogId;
    }

    public void setDialogId(int id) {
        mDialogId = id;
    }

    public void setOnItemClickListener(SettingsItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Shared by all rows; it is true from a claimed DOWN until the matching UP or CANCEL.
     */
    private static boolean sChildIsDown = false;

    private static int sChildDownId = -1;

    /**
     * Returning false on DOWN when another row is pressed means this view does not receive the
     * rest of the gesture. UP and CANCEL release the flag only for the view that claimed it, and
     * the superclass then handles the event, which is where a normal click fires.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (!sChildIsDown) {
                    setChildDownId(getId());
                    sChildIsDown = true;
                } else {
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (sChildIsDown && sChildDownId == getId()) {
                    sChildIsDown = false;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (sChildIsDown && sChildDownId == getId()) {
                    sChildIsDown = false;
                }
                break;
            }

        }
        return super.onTouchEvent(event);
    }

    public static void setChildDownId(int id) {
        sChildDownId = id;
    }

    public static void setChildDown(boolean isDown) {
        sChildIsDown = isDown;
    }

    public static boolean isChildDown() {
        return sChildIsDown;
    }

    public static int getChildDownId() {
        return sChildDownId;
    }
}
