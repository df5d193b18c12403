package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

import java.text.NumberFormat;

/**
 * Interactive Progress Bar component with +/- buttons.<br>
 * The goal is read from the layout attributes and can be changed with the buttons.
 */
public class InteractiveProgressBar extends RelativeLayout {

    private int mDailyGoal;

    private int mMinimumGoal;

    private int mCount;

    private boolean isWrapContent = false;

    private int mCurrentGoal;

    private String mPrefix;

    private TextView mTextGoal;

    private Button mButtonAdd;

    private Button mButtonRemove;

    private RelativeLayout mMainLayout;

    private boolean isEnabled = false;

    /**
     * Size when the wrap content is set to the layout.
     */
    private static final int TEXT_SIZE_WRAP_CONTENT = 24;

    public InteractiveProgressBar(Context context) {
        super(context);
        init(null);
    }

    public InteractiveProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public InteractiveProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.DataTile, 0, 0);

        // Indices 8, 9, 7 and 10 of R.styleable.DataTile must keep matching its attribute order.
        // These are plain field stores, so they may run before the layout is inflated.
        setDailyGoal(arr.getInt(8, 0));
        setCount(arr.getInt(9, 0));
        setMinimumGoal(arr.getInt(7, 0));
        setWrapContentLayoutWidth(arr.getBoolean(10, false));
        arr.recycle();

        /* The progress bar layout */
        View view = inflate(getContext(), R.layout.layout_interactive_progress_bar, this);

        mMainLayout = (RelativeLayout)view.findViewById(R.id.textProgressBar);

        /* The button add */
        mButtonAdd = (Button)view.findViewById(R.id.btnAdd);

        /* The button remove */
        mButtonRemove = (Button)view.findViewById(R.id.btnRemove);

        mTextGoal = (TextView)view.findViewById(R.id.textGoal);

        /* Set the action Add and Remove count */
        mButtonAdd.setOnClickListener(action);
        mButtonRemove.setOnClickListener(action);

        // The text starts at the daily goal. mPrefix is still null here, so no prefix appears
        // until the next setTextGoal after setPrefix.
        setTextGoal(getDailyGoal());

        // Set the initial current goal
        setCurrentGoal(getDailyGoal());

        // Define the wrap content layout way IS true or false
        setWrapContent(getWrapContentLayoutWidth());
    }

    /**
     * Defines the daily goal to set on the progress bar.
     * 
     * @return dailyGoal
     */
    private int getDailyGoal() {
        return mDailyGoal;
    }

    /**
     * Defines the max number (Daily goal) to set on the progress bar.
     * 
     * @param dailyGoal The Daily goal to set
     */
    private void setDailyGoal(int dailyGoal) {
        mDailyGoal = dailyGoal;
    }

    /**
     * Returns the counter used on the +/- buttons.
     * 
     * @return count
     */
    private int getCount() {
        return mCount;
    }

    /**
     * Defines the counter to use on +/- button for the progress bar. The counter will be used to
     * manually increment or decrement the progress bar.
     * 
     * @param count The counter of button +/-
     */
    private void setCount(int count) {
        mCount = count;
    }

    /**
     * Sets the text goal on layout related to progress bar minimum goal
     * 
     * @param value The initial text goal
     */
    private void setTextGoal(int value) {

        // Set the prefix if the prefix is set
        if (mPrefix != null && !mPrefix.isEmpty()) {
            // NumberFormat.getInstance follows the default locale, so grouping changes with it.
            // For example, 10000 shows as "10,000" in an English locale.
            mTextGoal.setText(mPrefix + NumberFormat.getInstance().format(value));
        } else {
            mTextGoal.setText(NumberFormat.getInstance().format(value));
        }
    }

    /**
     * Enables or disables progress bar and related buttons.
     * 
     * @param enable true to enable, false to disable
     */
    public void setEnable(boolean enable) {
        // Disabling forces both buttons off. Enabling does not switch both on; it recomputes each
        // button from the goal limits.
        isEnabled = enable;

        if (!isEnabled) {
            mButtonAdd.setEnabled(isEnabled);
            mButtonRemove.setEnabled(isEnabled);

        } else {
            checkButtonsState();
        }

        mTextGoal.setEnabled(enable);
    }

    /**
     * Defines the initial current goal to show on the progress bar.
     * 
     * @param value The minimum goal
     */
    public void setInitialValue(int value) {
        setTextGoal(value);
        setCurrentGoal(value);
    }

    /**
     * Defines the minimum goal to set on the progress bar.
     * 
     * @param minimumGoal the minimum goal to set
     */
    public void setMinimumGoal(int minimumGoal) {
        mMinimumGoal = minimumGoal;
    }

    /**
     * Retrieve the current goal of the mProgress bar. <br>
     * 
     * @return the current value on screen, the user's current goal.
     */
    public int getCurrentGoal() {
        return mCurrentGoal;
    }

    /**
     * Updates the mCurrentGoal value and update the mProgress bar with the new mCurrentGoal.
     * 
     * @param currentGoal The new mCurrentGoal using add or remove action
     */
    private void setCurrentGoal(int currentGoal) {
        mCurrentGoal = currentGoal;

        checkButtonsState();
    }

    // ----------- Buttons Action -----------

    /**
     * Check the current state of buttons {@code+} and {@code-} based on the minimum and dailyGoal.
     */
    private void checkButtonsState() {

        // Nothing happens while disabled, so the buttons turned off by setEnable(false) stay off.
        if (isEnabled) {

            // Define the minus button state
            if (mCurrentGoal > 0 && mCurrentGoal > getCount() && mCurrentGoal > mMinimumGoal) {

                // Define the minus button state
                if (mCurrentGoal > 0 && mCurrentGoal > getCount() && mCurrentGoal > mMinimumGoal) {
                    mButtonRemove.setEnabled(true);
                }

            } else {
                mButtonRemove.setEnabled(false);
            }

            // Define the plus button state
            if (mCurrentGoal < getDailyGoal()) {
                mButtonAdd.setEnabled(true);
            } else if (mCurrentGoal >= getDailyGoal()) {
                mButtonAdd.setEnabled(false);
            }
        }
    }

    /**
     * Action button responsible for make the increase or decrease the progress bar and mText.
     */
    private View.OnClickListener action = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // These guards mirror checkButtonsState, so a click that should not change the goal
            // leaves it unchanged. A minus step only happens when goal > count, so the result
            // stays positive.
            int goal = getCurrentGoal();

            // Define the plus button
            if (v == mButtonAdd) {
                if (goal < getDailyGoal()) {
                    goal = goal + getCount();
                }
            }
            // Define the minus button
            else if (v == mButtonRemove) {
                if (goal > 0) {

                    if (goal > getCount()) {

                        if (goal > mMinimumGoal) {
                            goal = goal - getCount();
                        }
                    }
                }
            }

            // Set the current goal
            setTextGoal(goal);

            // This runs even when the goal did not change, so button states are refreshed on every
            // click.
            setCurrentGoal(goal);
        }
    };

    /**
     * Sets a prefix to text.
     * 
     * @param prefix The prefix to set.
     */
    public void setPrefix(String prefix) {
        this.mPrefix = prefix;
    }

    /**
     * Defines if the layout should wrap content or not.
     * 
     * @return true if the layout wraps content, false otherwise.
     */
    public boolean getWrapContentLayoutWidth() {
        return isWrapContent;
    }

    /**
     * Set the layout to be wrap content or not
     * 
     * @param wrapContentLayoutWidth true to wrap, false to not.
     */
    public void setWrapContentLayoutWidth(boolean wrapContentLayoutWidth) {
        isWrapContent = wrapContentLayoutWidth;
    }

    /**
     * Only true has an effect. False leaves the inflated layout params and text size as they are.
     */
    public void setWrapContent(boolean wrapContent) {

        if (wrapContent) {
            // Define the layout size
            mMainLayout.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            // Set the text size
            mTextGoal.setTextSize(TEXT_SIZE_WRAP_CONTENT);
        }
    }
}
