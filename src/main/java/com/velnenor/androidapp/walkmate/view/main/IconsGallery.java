/*
 * Shows seven tiles in an endless horizontal loop: calories, CO2, walking time, distance, and the
 * daily, weekly and monthly goals. The adapter reports Integer.MAX_VALUE items and folds every
 * position back to 0..6; setSelection and getSelectedItemPosition convert between tile indexes and
 * that large range. updateGallery formats new values into galleryDetails, which getView reads when
 * binding a view, and also writes them straight into attached children. While drawing, each
 * child's distance from mCenter sets its camera depth, a rotation limited to ±35 degrees, and an
 * alpha that fades between the large and small icons.
 */
package com.velnenor.androidapp.walkmate.view.main;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.WalkingTimer;

import java.text.NumberFormat;

/**
 * Endless gallery widget showing the WalkMate tiles
 */
public class IconsGallery extends Gallery {

    /*
     * 0 : calories 1 : CO2 2 : time 3 : distance 4 : daily tile 5 : weekly
     * tile 6 : monthly tile
     */
    private static final int GALLERY_SIZE = 7;

    /**
     * Tile indexes shared by galleryDetails, mGalleryTitles and both icon arrays, which all list
     * tiles in this order.
     */
    private static final int TILE_POSITION_CALORIES = 0;
    private static final int TILE_POSITION_CO2 = 1;
    private static final int TILE_POSITION_TIME = 2;
    private static final int TILE_POSITION_DISTANCE = 3;
    private static final int TILE_POSITION_DAILY_GOAL = 4;
    private static final int TILE_POSITION_WEEKLY_GOAL = 5;
    private static final int TILE_POSITION_MONTHLY_GOAL = 6;

    /**
     * Passed to CalculateData.getDistancePerUnit. It stays 0 until setDistanceUnit is called.
     */
    private int mDistanceUnit;
    /**
     * Horizontal center of the content area in the gallery's own coordinates. It is recomputed on
     * every size change and is 0 before the first one.
     */
    private int mCenter = 0;

    /**
     * Current text for each tile, shown until the first updateGallery or setDetails call. Entries
     * are replaced, and the array itself is never reallocated.
     */
    private String[] galleryDetails = new String[] {
            "0 cal", "0g", "00:00:00", "0m", "0", "0", "0"
    };

    /**
     * getResources() works here because field initializers run after the Gallery constructor has
     * stored the context.
     */
    private final String[] mGalleryTitles = new String[] {
            getResources().getString(R.string.WM_TILE_TITLE_CALORIES),
            getResources().getString(R.string.WM_TILE_TITLE_CO2),
            getResources().getString(R.string.WM_TILE_TITLE_WALKING_TIME),
            getResources().getString(R.string.WM_TILE_TITLE_WALKED_DISTANCE),
            getResources().getString(R.string.WM_TILE_TITLE_DAILY),
            getResources().getString(R.string.WM_TILE_TITLE_WEEKLY),
            getResources().getString(R.string.WM_TILE_TITLE_MONTHLY)
    };

    /**
     * Assigned in the constructor before setAdapter, since getView reads it when it inflates an
     * item.
     */
    private final int ACCENT_COLOR;

    /**
     * Caches the four sub-views of one gallery_item. index records which tile the recycled view
     * currently shows, so updateGallery can match values to children whatever their order.
     */
    private static class ViewHolder {
        int index;
        ImageView smallIcon;
        ImageView bigIcon;
        TextView title;
        TextView value;

        public ViewHolder(View v) {
            smallIcon = (ImageView) v.findViewById(R.id.l_icon_simple);
            bigIcon = (ImageView) v.findViewById(R.id.l_icon_background);
            title = (TextView) v.findViewById(R.id.tv_icontitle);
            value = (TextView) v.findViewById(R.id.tv_icondetails);
        }
    }

    public IconsGallery(Context context, AttributeSet attr) {
        super(context, attr);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMan = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = winMan.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        ACCENT_COLOR = ThemeUtils.getAccentColor(context);
        // The adapter loads every tile drawable here, so the icon set is fixed for the life of
        // this adapter.
        setAdapter(new ImageAdapter(getContext()));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // After the base class restores its state, the old adapter's drawables are dropped and a
        // fresh adapter rebinds the children to the current galleryDetails.
        ImageAdapter imageAdapter = (ImageAdapter) getAdapter();
        if (imageAdapter != null) {
            imageAdapter.cleanupResources();
        }
        setAdapter(new ImageAdapter(getContext()));
    }

    public void setDistanceUnit(int unit) {
        mDistanceUnit = unit;
    }

    @Override
    public void setSelection(int position) {
        // Integer.MAX_VALUE / 2 is 1073741823, which is exactly 7 × 153391689. Position 2
        // therefore becomes 1073741825, which still folds to tile 2, and leaves about a billion
        // items on each side for scrolling.
        super.setSelection(position + Integer.MAX_VALUE / 2);
    }

    /**
     * userGoals must hold at least three entries: daily at [0], weekly at [1] and monthly at [2].
     * Calories are derived from the distance alone.
     */
    public void updateGallery(int stepsToday, float walkedTime, float distance, int[] userGoals) {
        galleryDetails[TILE_POSITION_CALORIES] = CalculateData.getCaloriesBurnedString(distance,
                null, false);
        galleryDetails[TILE_POSITION_CO2] = CalculateData.getCO2(stepsToday, true);
        galleryDetails[TILE_POSITION_TIME] = WalkingTimer
                .getWalkingTimeStamp(walkedTime);
        galleryDetails[TILE_POSITION_DISTANCE] = CalculateData
                .getDistancePerUnit(distance, mDistanceUnit, false);
        galleryDetails[TILE_POSITION_DAILY_GOAL] = NumberFormat.getInstance().format(userGoals[0]);
        galleryDetails[TILE_POSITION_WEEKLY_GOAL] = NumberFormat.getInstance().format(userGoals[1]);
        galleryDetails[TILE_POSITION_MONTHLY_GOAL] = NumberFormat.getInstance()
                .format(userGoals[2]);

        // Only attached children are refreshed, through their holder's index. getChildAt returns
        // null past the last child, and the resulting NullPointerException is swallowed. Views
        // bound later read galleryDetails in getView.
        for (int i = 0; i < GALLERY_SIZE; i++) {
            try {
                ViewHolder holder = (ViewHolder) getChildAt(i).getTag();
                holder.value.setText(galleryDetails[holder.index]);
            } catch (NullPointerException e) {
            }
        }
    }

    //@formatter:off
    @Override
    protected void onSizeChanged(int width, int hight, int oldWidth, int oldHight) {
        super.onSizeChanged(width, hight, oldWidth, oldHight);
        mCenter = getGalleryCenter();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The Gallery's own child layout runs only when the bounds changed. A layout request with
        // unchanged bounds leaves the children where they are.
        if (changed) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * Center of the padded content area. For example, width 1080 with 40 px padding on each side
     * gives (1080 − 80) / 2 + 40 = 540.
     */
    private int getGalleryCenter() {
        return (getWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 2
                + getPaddingLeft();
    }

    private static int getViewCenter(View child) {
        return child.getLeft() + child.getWidth() / 2;
    }

    /**
     * Called for each child while drawing. For example, with mCenter 540, gallery width 1080 and a
     * 200 px child whose left is 640: center 740, dist −200, zoom −100 (always dist / 2), so a
     * depth of 100 is passed. The rotation is 100 × −200 / 1080 ≈ −18.5, alphaStart is 540 − 100 =
     * 440, and alpha is 255 − 200 × 255 / 440, which truncates to 139. Returning true makes the
     * Gallery apply the matrix.
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transform) {
        float imageCenter = getViewCenter(child);
        float imageWidth = child.getWidth();
        transform.clear();
        transform.setTransformationType(Transformation.TYPE_MATRIX);

        if (imageCenter == mCenter) {
            transformImage(child, transform, 0.0f, 0.0f, 0xFF);
        } else {
            final float dist = mCenter - imageCenter;
            final float zoom = (dist / imageWidth * (0.5f * imageWidth));
            final float yRotation = (100f * dist) / getWidth();
            final int alphaStart = getWidth() / 2 - child.getWidth() / 2;
            int alpha = (int) (255.0f - ((Math.abs(dist) * 255) / (alphaStart)));
            if (alpha > 255) {
                alpha = 255;
            } else if (alpha < 0) {
                alpha = 0;
            }
            transformImage(child, transform,
                    -(-Math.abs(zoom)), yRotation, alpha);
        }
        child.invalidate();
        return true;
    }

    /**
     * A new Camera is built per call. save/restore brackets the translate and rotate, and
     * getMatrix writes the result straight into the transformation's matrix.
     */
    private void transformImage(View child, Transformation transformation,
            float zoom,
            float yRotation, int alpha) {
        Matrix imgMatrix;

        final Camera camera = new Camera();
        camera.save();
        imgMatrix = transformation.getMatrix();

        // Zoom in or Zoom out
        camera.translate(0, 0, zoom);

        // Rotate on the Y axis
        if (yRotation > 35) {
            yRotation = 35;
        } else if (yRotation < -35) {
            yRotation = -35;
        }
        camera.rotateY(yRotation);
        // The camera has already moved along z by zoom, so a child farther from the center is
        // drawn deeper and appears smaller.
        camera.getMatrix(imgMatrix);

        // Correction to get the center of the image at the center of the screen
        float xDim = (mCenter - getViewCenter(child)) / 2F + (float) child.getWidth() / 2;
        // Shifting by −xDim before and +xDim after moves the rotation pivot. For a centered child,
        // xDim is half its width, so it turns about its own middle.
        imgMatrix.preTranslate(-xDim, 0);
        imgMatrix.postTranslate(xDim, 0);

        // Alpha on images
        float alphaPercentIn = (0xFF - alpha) / 255f;
        float alphaPercentOut = alpha / 255f;

        ViewHolder holder = (ViewHolder) child.getTag();
        holder.bigIcon.setAlpha(alphaPercentOut);
        holder.smallIcon.setAlpha(alphaPercentIn);

        //Alphas title and text
        holder.value.setTextColor(ACCENT_COLOR);
        holder.value.setTextColor(holder.value.getTextColors()
                .withAlpha(alpha));

        holder.title.setTextColor(Color.GRAY);
        holder.title
                .setTextColor(holder.title.getTextColors().withAlpha(alpha));
        camera.restore();
    }

    //@formatter:on

    private class ImageAdapter extends BaseAdapter {

        private Drawable mSmallIcons[];
        private Drawable mLargeIcons[];

        public ImageAdapter(Context context) {
            int mGallerySmallImages[];
            int mGalleryLargeImages[];
            if (MarketHelper.isRightToLeftLanguage()) {

                if (LayoutUtils.isTogariDevice(getContext())) {
                    mGalleryLargeImages = new int[] {
                            R.drawable.rtl_tile_large_calories_togari,
                            R.drawable.rtl_tile_large_co2_togari, R.drawable.rtl_tile_large_time_togari,
                            R.drawable.rtl_tile_large_distance_togari, R.drawable.rtl_tile_large_day_togari,
                            R.drawable.rtl_tile_large_week_togari, R.drawable.rtl_tile_large_month_togari
                    };
                    mGallerySmallImages = new int[] {
                            R.drawable.rtl_tile_small_calories_togari,
                            R.drawable.rtl_tile_small_co2_togari, R.drawable.rtl_tile_small_time_togari,
                            R.drawable.rtl_tile_small_distance_togari, R.drawable.rtl_tile_small_day_togari,
                            R.drawable.rtl_tile_small_week_togari, R.drawable.rtl_tile_small_month_togari
                    };
                } else {
                    mGalleryLargeImages = new int[] {
                            R.drawable.rtl_tile_large_calories, R.drawable.rtl_tile_large_co2,
                            R.drawable.rtl_tile_large_time, R.drawable.rtl_tile_large_distance,
                            R.drawable.rtl_tile_large_day, R.drawable.rtl_tile_large_week,
                            R.drawable.rtl_tile_large_month
                    };

                    mGallerySmallImages = new int[] {
                            R.drawable.rtl_tile_small_calories, R.drawable.rtl_tile_small_co2,
                            R.drawable.rtl_tile_small_time, R.drawable.rtl_tile_small_distance,
                            R.drawable.rtl_tile_small_day, R.drawable.rtl_tile_small_week,
                            R.drawable.rtl_tile_small_month
                    };
                }
            } else {
                if (LayoutUtils.isTogariDevice(getContext())) {
                    mGalleryLargeImages = new int[] {
                            R.drawable.tile_large_calories_togari, R.drawable.tile_large_co2_togari,
                            R.drawable.tile_large_time_togari, R.drawable.tile_large_distance_togari,
                            R.drawable.tile_large_day_togari, R.drawable.tile_large_week_togari,
                            R.drawable.tile_large_month_togari
                    };

                    mGallerySmallImages = new int[] {
                            R.drawable.tile_small_calories_togari, R.drawable.tile_small_co2_togari,
                            R.drawable.tile_small_time_togari, R.drawable.tile_small_distance_togari,
                            R.drawable.tile_small_day_togari, R.drawable.tile_small_week_togari,
                            R.drawable.tile_small_month_togari
                    };
                } else {
                    mGalleryLargeImages = new int[] {
                            R.drawable.tile_large_calories, R.drawable.tile_large_co2,
                            R.drawable.tile_large_time, R.drawable.tile_large_distance,
                            R.drawable.tile_large_day, R.drawable.tile_large_week,
                            R.drawable.tile_large_month
                    };

                    mGallerySmallImages = new int[] {
                            R.drawable.tile_small_calories, R.drawable.tile_small_co2,
                            R.drawable.tile_small_time, R.drawable.tile_small_distance,
                            R.drawable.tile_small_day, R.drawable.tile_small_week,
                            R.drawable.tile_small_month
                    };

                }
            }
            mSmallIcons = new Drawable[mGallerySmallImages.length];
            mLargeIcons = new Drawable[mGalleryLargeImages.length];
            for (int i = 0; i < mSmallIcons.length; i++) {
                mSmallIcons[i] = getResources().getDrawable(mGallerySmallImages[i]);
            }
            for (int i = 0; i < mLargeIcons.length; i++) {
                mLargeIcons[i] = getResources().getDrawable(mGalleryLargeImages[i]);
            }
        }

        @Override
        public int getCount() {
            // Reporting Integer.MAX_VALUE items is what lets the gallery scroll without reaching
            // an end. Every position is folded to a tile before use.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            // Returns the tile index as a boxed Integer rather than tile data.
            if (position >= GALLERY_SIZE) {
                position = position % GALLERY_SIZE;
            }
            return checkPosition(position);
        }

        @Override
        public long getItemId(int position) {
            if (position >= GALLERY_SIZE) {
                position = position % GALLERY_SIZE;
            }
            return checkPosition(position);
        }

        /**
         * Java's % keeps the sign of the dividend, so negative positions are shifted back into
         * range. For example, −1 % 7 is −1, which becomes 6.
         */
        public int checkPosition(int position) {
            int toReturn = position % GALLERY_SIZE;
            if (toReturn < 0) {
                toReturn += GALLERY_SIZE;
            }
            return toReturn;
        }

        @Override
        public View getView(int position, android.view.View convertView,
                android.view.ViewGroup parent) {

            final int checkPosition = checkPosition(position);
            ViewHolder holder;
            // The accent color is applied only to newly inflated views. Recycled views get their
            // color reset in transformImage on every draw.
            if (convertView == null) {
                convertView = RelativeLayout.inflate(getContext(), R.layout.gallery_item, null);
                holder = new ViewHolder(convertView);
                holder.value.setTextColor(ACCENT_COLOR);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.index = checkPosition;
            holder.smallIcon.setImageDrawable(mSmallIcons[checkPosition]);
            holder.bigIcon.setImageDrawable(mLargeIcons[checkPosition]);
            holder.title.setText(mGalleryTitles[checkPosition]);
            holder.value.setText(galleryDetails[checkPosition]);
            return convertView;
        }

        /**
         * Drops both drawable arrays. getView indexes them, so this adapter must not bind views
         * afterwards; both callers replace or clear it right away.
         */
        public void cleanupResources() {
            mLargeIcons = null;
            mSmallIcons = null;
        }

    }

    /**
     * Only stores the text, which appears when a view is next bound. A position outside 0..6
     * writes to the calories tile instead; for example, position 9 lands at index 0.
     */
    public void setDetails(int position, Object str) {
        try {
            galleryDetails[position] = String.valueOf(str);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            galleryDetails[0] = String.valueOf(str);
        }
    }

    @Override
    public int getSelectedItemPosition() {
        // Folds the large adapter position back to a tile. For example, 1073741825 gives 2, the
        // time tile.
        return super.getSelectedItemPosition() % GALLERY_SIZE;
    }

    /**
     * Expects an ImageAdapter to be set. Afterwards getAdapter() returns null, so a second call
     * needs a new adapter first.
     */
    public void releaseResources() {
        ImageAdapter imgAdapter = (ImageAdapter) getAdapter();
        imgAdapter.cleanupResources();
        setAdapter(null);

    }

}
