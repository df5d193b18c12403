package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

/**
 * A widget to display a statistic decomposed by title, accent color and a value.
 */
public class HistoryDataTile extends RelativeLayout {

    /**
     * Style for this view.
     */
    private static final int STYLE_NORMAL = 0;

    /**
     * Style for this view.
     */
    private static final int STYLE_BIG = 1;

    private TextView mTitle;

    private TextView mValue;

    private ImageView mIcon;

    public HistoryDataTile(Context context) {
        super(context);
        init(null);
    }

    public HistoryDataTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HistoryDataTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        // In the layout editor nothing is inflated, so the child fields stay null and every setter
        // below would throw NullPointerException.
        if (!isInEditMode()) {

            int style = STYLE_NORMAL;

            String title = "";
            Drawable icon = null;

            if (attrs != null) {
                // Attributes are read by position in R.styleable.DataTile. Indices 0, 1 and 3 must
                // keep matching the declared attribute order.
                TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs,
                        R.styleable.DataTile, 0, 0);
                try {
                    /* The title */
                    title = arr.getString(0);

                    /* The icon */
                    icon = arr.getDrawable(1);

                    /* The style for this view */
                    style = arr.getInt(3, STYLE_NORMAL);

                } finally {
                    // Recycling in finally returns the array to the theme even if reading an
                    // attribute throws.
                    arr.recycle();
                }
            }

            // The darker gray resource, not the theme accent. The value text starts gray until
            // setTextColor is called.
            int valueTextColor = getResources().getColor(R.color.darker_gray);

            /* The resource for this view */
            View view;

            // Any style value other than 0 or 1 fails the constructor, so a bad layout attribute
            // shows up as soon as the view is inflated.
            switch (style) {
                case STYLE_NORMAL:
                    /* The information tile (normal) */
                    view = inflate(getContext(), R.layout.layout_history_data_tile_normal, this);
                    break;
                case STYLE_BIG:
                    /* The information tile (big) */
                    view = inflate(getContext(), R.layout.layout_history_data_tile_big, this);

                    break;

                default:
                    throw new RuntimeException(
                            "Invalid style for this view. Choose between normal or big.");
            }

            /* The title */
            mTitle = (TextView)view.findViewById(R.id.title);
            /* The value */
            mValue = (TextView)view.findViewById(R.id.value);
            /* The icon */
            mIcon = (ImageView)view.findViewById(R.id.icon);

            mTitle.setText(title); // The title
            mIcon.setImageDrawable(icon); // The icon
            // The icon is tinted with the theme accent color here. The light gray branch of
            // setAccentColorIcon is not taken from this call.
            setAccentColorIcon(true); // The icon color
            mValue.setTextColor(valueTextColor); // The value color
        }
    }

    /**
     * Sets a text as title for this view.
     * 
     * @param title The text title.
     */
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * Sets a text resource as title for this view.
     * 
     * @param textResource The title.
     */
    public void setTitle(int textResource) {
        mTitle.setText(textResource);
    }

    /**
     * Sets a text as value for this view.
     * 
     * @param value The text value.
     */
    public void setValue(CharSequence value) {
        mValue.setText(value);
    }

    /**
     * Sets a text resource as value for this view.
     * 
     * @param value The text value.
     */
    public void setValue(int value) {
        mValue.setText(value);
    }

    public String getStringValue() {
        return mValue.getText().toString();
    }

    /**
     * Sets an image resource as icon for this view.
     * 
     * @param resource The icon.
     */
    public void setIcon(int resource) {
        mIcon.setImageResource(resource);
    }

    /**
     * Set the text color to this view.
     * 
     * @param color the color to set.
     */
    public void setTextColor(int color) {
        mValue.setTextColor(color);
    }

    /**
     * The enabled state is pushed to each child so their state-dependent looks follow. This needs
     * the children found by init, so it cannot run in edit mode.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mIcon.setEnabled(enabled);
        mValue.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Sets the color filter of the icon.
     * 
     * @param enabled true for the accent color, false for light gray
     */
    private void setAccentColorIcon(boolean enabled) {
        UIUtils.applyColorFilter(
                enabled ? ThemeUtils.getAccentColor() : getResources().getColor(
                        R.color.light_gray), mIcon);
    }
}
