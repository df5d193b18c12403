package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.text.MessageFormat;

/**
 * Extension of a {@link LinearLayout} with tiles that show data about the sections of a {@link Program}.
 */
public class ProgramSectionsTilegroup extends LinearLayout {

    /**
     * Null until setTrainingProgram is called. hasProgram reports this, and updateDataTiles shows
     * zero values while it is null.
     */
    private Program mTrainingProgram = null;

    private TextView mSectionsCount;

    private TextView mSectionPace;

    private TextView mSectionTotal;

    /**
     * Listener for clicks on the tiles in this tilegroup.
     */
    public interface OnTabClickListener {

        /**
         * Called when a tile was clicked
         */
        boolean onTileClicked();
    }

    /**
     * Creates a new ProgramSectionsTilegroup instance
     * @param context A relevant activity context
     */
    public ProgramSectionsTilegroup(Context context) {
        super(context);
        init();
    }

    /**
     * Creates a new ProgramSectionsTilegroup instance
     * @param context A relevant activity context
     * @param attrs an {@link AttributeSet} to pick view properties from, passed on to ViewGroup parent class
     */
    public ProgramSectionsTilegroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Creates a new ProgramSectionsTilegroup instance
     * @param context A relevant activity context
     * @param attrs an {@link AttributeSet} to pick view properties from, passed on to ViewGroup parent class
     * @param defStyle the default style that will be applied to this view, passed on to ViewGroup parent class
     */
    public ProgramSectionsTilegroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the view, sets up reference to views and basic properties
     */
    private void init() {

        inflate(getContext(), R.layout.layout_training_sections_tilegroup, this);

        // In the layout editor preview the tiles are not looked up, so the three value fields stay
        // null. setTrainingProgram must not run then, because even the zero-value fallback would
        // touch them.
        if (!isInEditMode()) {

            // Tile that shows which section is current, out of how many
            View sectionTile = findViewById(R.id.sections_tile);
            ImageView sectionTileIcon = (ImageView) sectionTile.findViewById(R.id.icon);
            sectionTileIcon.setImageResource(R.drawable.ic_section_blue);
            ((TextView) sectionTile.findViewById(R.id.title)).setText(R.string.WM_TILE_SECTIONS_00);
            mSectionsCount = (TextView) sectionTile.findViewById(R.id.value);

            // Tile that show the current sections pace
            View paceTile = findViewById(R.id.pace_tile);
            ImageView paceTileIcon = (ImageView) paceTile.findViewById(R.id.icon);
            paceTileIcon.setImageResource(R.drawable.ic_pace_blue);
            ((TextView) paceTile.findViewById(R.id.title)).setText(R.string.WM_TILE_SECTION_PACE);
            mSectionPace = (TextView) paceTile.findViewById(R.id.value);

            // An additional tile that shows the total ammount of the current section
            View totalTile = findViewById(R.id.total_tile);
            ImageView totalTileIcon = (ImageView) totalTile.findViewById(R.id.icon);
            totalTileIcon.setImageResource(R.drawable.ic_clock_blue);
            ((TextView) totalTile.findViewById(R.id.title)).setText(R.string.WM_TILE_SECTION_TOTAL_00);
            mSectionTotal = (TextView) totalTile.findViewById(R.id.value);

            // The accent color is applied only under this condition. Otherwise the icons and
            // values keep the colors from the layout.
            if (NetworkUtils.isVivoSimCard()) {
                UIUtils.applyColorFilter(ThemeUtils.getAccentColor(), sectionTileIcon, paceTileIcon, totalTileIcon);
                mSectionsCount.setTextColor(ThemeUtils.getAccentColor());
                mSectionPace.setTextColor(ThemeUtils.getAccentColor());
                mSectionTotal.setTextColor(ThemeUtils.getAccentColor());
            }
        }

    }

    /**
     * Sets the {@link Program} that will be used for the sections
     * in this tilegroup, updates applicable tiles.
     * @param program The {@link Program} to use for the sections in this tilegroup
     */
    public void setTrainingProgram(Program program) {
        // Stored before the update so the tiles read the new program. Passing null is allowed and
        // shows zero values.
        mTrainingProgram = program;
        updateDataTiles();
    }

    /**
     * Updates all tiles that reflects data from the current section of the {@link Program}
     */
    private void updateDataTiles() {

        // Format string taking the current section number and the section count
        String baseStr = getResources().getString(R.string.WM_TILE_SECTION_SECTION_COUNT);

        try {
            // A null program or a null current section throws here or on the lines below, and the
            // catch shows zero values instead.
            ProgramSection currSection = mTrainingProgram.getCurrentSection();

            // Set the formatted string with current section + 1 (current index is 0-based) out of total number of sections
            mSectionsCount.setText(MessageFormat.format(baseStr, mTrainingProgram.getCurrentSectionIndex() + 1, mTrainingProgram.getSections().size()));
            mSectionPace.setText(CalculateData.getFormattedSpeed(currSection.getPace()));

            // Type 0 sections have a target distance, the others a target time
            if (currSection.getType() == 0) {
                mSectionTotal.setText(CalculateData.getFormattedDistance(currSection.getTargetDistance(), false, false));
            } else {
                mSectionTotal.setText(DateTimeUtils.getWalkingTimeStamp(currSection.getTargetTime()));
            }

            // The new texts can differ in length, so the tiles are measured and drawn again.
            requestLayout();
            invalidate();

        } catch (NullPointerException e) {
            // No program or section available, show zero values
            mSectionsCount.setText(MessageFormat.format(baseStr, 0, 0));
            mSectionTotal.setText(CalculateData.getFormattedDistance(0f, false, false));
            mSectionPace.setText(CalculateData.getFormattedSpeed(0f));
        }
    }

    /**
     * Checks if this tilegroup contains a {@link Program}
     * @return True if the tilegroup contains a {@link Program}
     */
    public boolean hasProgram() {
        // Only checks that a program is set. A program with no sections or no current section
        // still returns true.
        return mTrainingProgram != null;
    }
}
