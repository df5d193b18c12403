package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

/**
 *
 * Custom class to show some data in a tile. Within this tile it is possible to show a title (optional), an icon and a value.
 */
public class BigDataTile extends RelativeLayout {

    private static final int TYPE_NORMAL = 0;

    private static final int TYPE_SMALL = 1;

    private static final int TYPE_SHADOW_HISTORY = 2;

    /**
     * -1 is also the int value of opaque white, so white can never be applied through the setters
     * that check this constant.
     */
    private static final int COLOR_NOT_DEFINED = -1;

    private TextView mTitle;

    private TextView mValue;

    private ImageView mIcon;

    private ImageView mBackgroundIcon;

    private int mColor;

    /**
     * Constructor.
     *
     * @param context
     *            The Context.
     */
    public BigDataTile(Context context) {
        super(context);
        init(null);
    }

    /**
     * Constructor.
     *
     * @param context
     *            The Context.
     * @param attrs
     *            The AttributeSet.
     */
    public BigDataTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Constructor.
     *
     * @param context
     *            The Context.
     * @param attrs
     *            The AttributeSet.
     * @param defStyle
     *            The Style.
     */
    public BigDataTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.DataTile, 0, 0);
        View view = null;
        // Attribute indices are positions in the DataTile styleable array and must follow its
        // attribute order. Index 4 selects one of the TYPE_ constants.
        int type = arr.getInt(4, TYPE_NORMAL);

        // A type outside 0 to 2 leaves view null, and the lookups below then throw unless in edit
        // mode.
        if (type == TYPE_SMALL) {
            // Passing this as root attaches the inflated layout to the tile.
            view = inflate(getContext(), R.layout.layout_small_big_data_tile, this);
        } else if (type == TYPE_NORMAL) {
            view = inflate(getContext(), R.layout.layout_normal_big_data_tile, this);
        } else if (type == TYPE_SHADOW_HISTORY) {
            view = inflate(getContext(), R.layout.layout_shadow_history_big_data_tile, this);
        }

        mColor = arr.getColor(5, COLOR_NOT_DEFINED);
        // In edit mode no child views are looked up, so the fields stay null there.
        if (!isInEditMode()) {
            mValue = (TextView) view.findViewById(R.id.value);
            mIcon = (ImageView) view.findViewById(R.id.icon);
            mBackgroundIcon = (ImageView) view.findViewById(R.id.background_icon);

            // The small type never looks up a title, so mTitle stays null. setTitle checks for
            // that, but setTileEnable and setTileDisable require a title view.
            if (type == TYPE_NORMAL || type == TYPE_SHADOW_HISTORY) {
                mTitle = (TextView) view.findViewById(R.id.title);
            }

            // Without attrs, which is the Context-only constructor, the icon, colours and title
            // keep their layout defaults.
            if (attrs != null) {
                try {
                    if (type == TYPE_NORMAL || type == TYPE_SHADOW_HISTORY) {
                        // Hide or show the tile title according to the title
                        // and scalable attributes.
                        if (mTitle != null) {
                            // Scalable defaults to true. False switches the title and value to
                            // fixed pixel sizes from the dimens.
                            boolean scalable = arr.getBoolean(6, true);
                            if (!scalable) {
                                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_nonscalable_big_data_tile_title));
                                mValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_nonscalable_big_data_tile_value));
                            }
                            mTitle.setText(arr.getString(0));
                            // An empty title is hidden so it takes no space.
                            if (mTitle.getText().equals("")) {
                                mTitle.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // In the small type the colour attribute also colours the value text.
                        setValueTextColor(mColor);
                    }

                    mIcon.setImageDrawable(arr.getDrawable(1));
                    // Tints the background icon rather than the view background. COLOR_NOT_DEFINED
                    // leaves the tint unchanged.
                    setBackgroundColor(mColor);
                    // Keeps the icon drawn above the tinted background icon.
                    mIcon.bringToFront();
                } finally {
                    arr.recycle();
                }
            }
        }
        if (isInEditMode() || attrs == null) {
            arr.recycle();
        }
    }

    /**
     * Set the tile title.
     *
     * @param title
     *            The title.
     */
    public void setTitle(CharSequence title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Set the tile title.
     *
     * @param title
     *            The title resource id.
     */
    public void setTitle(int title) {
        if (mTitle != null) {
            // The int is a string resource id.
            mTitle.setText(title);
        }
    }

    /**
     * Set the tile value.
     *
     * @param value
     *            The value.
     */
    public void setValue(CharSequence value) {
        mValue.setText(value);
    }

    /**
     * Set the tile value.
     *
     * @param value
     *            The value.
     */
    public void setValue(int value) {
        // The int is a string resource id, not a number to display.
        mValue.setText(value);
    }

    /**
     * Set the tile icon.
     *
     * @param resource
     *            The resource id.
     */
    public void setIcon(int resource) {
        mIcon.setImageResource(resource);
    }

    /**
     * Set the tile background color.
     *
     * @param color
     *            The color.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (color != COLOR_NOT_DEFINED) {
            mColor = color;
            // SRC_ATOP keeps the icon's own alpha shape and replaces its colours with mColor.
            mBackgroundIcon.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Set the tile value text color.
     *
     * @param color
     *            The color.
     */
    public void setValueTextColor(int color) {
        if (color != COLOR_NOT_DEFINED) {
            mValue.setTextColor(color);
        }
    }

    /**
     * Get the tile value.
     *
     * @return The tile value as String.
     */
    public String getStringValue() {
        return mValue.getText().toString();
    }

    /**
     * Set the tile text color.
     *
     * @param color
     *            The tile text color.
     */
    public void setTileEnable(int color) {
        // Changes only the text colours of the title and value.
        mTitle.setTextColor(color);
        mValue.setTextColor(color);
        invalidate();
    }

    /**
     * Set the tile disabled.
     *
     * @param color
     *            The color.
     */
    public void setTileDisable(int color) {
        mTitle.setTextColor(color);
        mValue.setTextColor(color);
        invalidate();
    }

}
