package com.velnenor.androidapp.walkmate.view.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.animation.TrainingButtonAnimationView;

/**
 * Class that implements the Training Bar in the walk mode
 * It controls the displaying of the Training Bar buttons in the different states and
 * calls the listeners in case a training bar state changes.
 */
public class TrainingBar extends RelativeLayout{

    public static final int STATE_BUTTON = 0;

    public static final int STATE_BAR = 1;

    public static final int STATE_FILL = 2;

    public static final int MORPH_DURATION = 200;

    public static final int UNMORPH_DURATION = 70;

    private static final String LENGTH_X = "mLengthX";

    private static final String LENGTH_Y = "mLengthY";

    private int mCurrState = STATE_BUTTON;

    private boolean mCompleteBar = true;

    private boolean hasAnimationEnded = true;

    private float mMaxExtension;

    private ImageButton mTrainingStartButton;

    private ImageButton mTrainingStopButton;

    private ImageButton mTrainingLapButton;

    private ImageButton mTrainingPauseButton;

    private LinearLayout mButtonContainer;

    private TrainingBarReadyListener mFillListener;

    private TrainingBarListener mListener;

    private TrainingBarStateChangeListener mAnimationStartListener;

    /**
     * Background object that contains the logic to be drawn
     */
    private TrainingButtonAnimationView mBackground;

    /**
     * Divider that is hidden when the bar is not the complete one
     */
    private View mLeftDivider;

    /**
     * Padding of the button container as inflated, used by the complete bar
     */
    private int[] mDefaultButtonPadding;

    public TrainingBar(Context context) {
        super(context);
        init(context);
    }

    public TrainingBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * Initialize the widget by inflating its layout and finding its child views.
     * @param context the context of this component used to inflate its objects
     */
    private void init(Context context) {
        inflate(context, R.layout.layout_training_bar, this);

        mButtonContainer = (LinearLayout) findViewById(R.id.training_buttons);
        mDefaultButtonPadding = new int[] {mButtonContainer.getPaddingLeft(),
                mButtonContainer.getPaddingTop(), mButtonContainer.getPaddingRight(),
                mButtonContainer.getPaddingBottom()};
        mTrainingStartButton = (ImageButton) findViewById(R.id.training_start);
        mTrainingStopButton = (ImageButton) findViewById(R.id.training_stop);
        mTrainingLapButton = (ImageButton) findViewById(R.id.training_lap);
        mTrainingPauseButton = (ImageButton) findViewById(R.id.training_pause);

        mBackground = (TrainingButtonAnimationView) findViewById(R.id.training_bar_animation);
        mLeftDivider = findViewById(R.id.left_divider);
    }

    /**
     * Animates the Training Bar to the next state
     * @param toState the state to start the animation to
     */
    public synchronized void animateToState(final int toState) {
        // Every call gets a new set. Even when the early return below is taken, the finally block
        // still adds its end listener, starts the set and assigns mCurrState.
        AnimatorSet set = new AnimatorSet();
        try {
            // Cleared before any check. It becomes true again only from an end listener on this
            // set.
            hasAnimationEnded = false;
            // Re-read from the measured width on every call, so the 1.5 scaling done by the fill
            // transitions applies once per animation instead of compounding across calls.
            mMaxExtension = getMeasuredWidth();
            if (mCurrState == toState) {
                return;
            }
            // This listener passes mCurrState as the old state. It relies on mCurrState still
            // holding the previous value when the set is started in the finally block.
            set.addListener( new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                    if (mAnimationStartListener != null) {
                        mAnimationStartListener.onTrainingBarStateChange(mCurrState, toState, true);
                    }
                };
            });

            switch (mCurrState) {
                case STATE_BUTTON:
                    switch (toState) {
                        case STATE_BAR:
                            buttonToBar(set);
                            break;
                        case STATE_FILL:
                            // The filled bar is the only state that is clickable. Entering it
                            // turns clicks on and leaving it below turns them off.
                            setClickable(true);
                            buttonToFill(set);
                            break;
                        // Unlisted pairs, such as button to button or bar to fill, add no
                        // animators. The finally block still records toState as the current state.
                        default:
                            break;
                    }
                    break;
                case STATE_BAR:
                    switch (toState) {
                        case STATE_BUTTON:
                            barToButton(set);
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_FILL:
                    setClickable(false);
                    switch (toState) {
                        case STATE_BUTTON:
                            fillToButton(set);
                            break;
                        case STATE_BAR:
                            fillToBar(set);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    Logger.LOGW(getClass().getName(), "Invalid Switch State");
            }
        } finally {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    hasAnimationEnded = true;
                }
            });
            set.start();
            // Assigned only after start(), so the start listener above reports the previous state
            // as oldState.
            mCurrState = toState;
        }
    }

    /**
     * Set an animation for the element to show the insertion of the Training Bar Buttons
     * @param set The Animation Set that is followed to perform the desired animation
     */
    private synchronized void buttonToBar(AnimatorSet set) {
        if (mListener != null) {
            mListener.onTrainingBarExtend(mCompleteBar);
        }
        // Extend the background to a half or an eighth of the max extension
        Animator backgroundAnimation = ObjectAnimator.ofFloat(mBackground, LENGTH_X, 0,
                mCompleteBar ? mMaxExtension/2 : mMaxExtension/8);
        backgroundAnimation.setDuration(100);
        Animator startAnimation = ObjectAnimator.ofFloat(mTrainingStartButton, View.ALPHA, 1.0f, 0.0f);
        startAnimation.setDuration(100);
        // Alpha is zeroed before the container is made visible, so it does not show at full
        // opacity before the fade-in starts.
        mButtonContainer.setAlpha(0);
        mButtonContainer.setVisibility(View.VISIBLE);
        Animator barAnimation = ObjectAnimator.ofFloat(mButtonContainer, View.ALPHA, 0.0f, 1.0f);
        barAnimation.setDuration(100);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hasAnimationEnded = true;
            }
        });
        // The background grows and the start button fades out together over 100 ms. The button
        // container then fades in for another 100 ms, 200 ms in total.
        set.play(backgroundAnimation).with(startAnimation);
        set.play(backgroundAnimation).before(barAnimation);
    }

    /**
     * Set an animation for the element to show the progression from the play button to the
     * filled Training Bar
     * @param set The Animation Set that is followed to perform the desired animation
     */
    private synchronized void buttonToFill(AnimatorSet set) {
        // Scaled by 1.5 because the fill grows along LENGTH_Y to beyond the width. For example, a
        // width of 1080 gives 1620.
        mMaxExtension*=1.5;
        Animator backgroundAnimation = ObjectAnimator.ofFloat(mBackground, LENGTH_Y, 0, mMaxExtension);
        backgroundAnimation.setDuration(400);
        Animator startAnimation = ObjectAnimator.ofFloat(mTrainingStartButton, View.ALPHA, 1.0f, 0.0f);
        startAnimation.setDuration(400);
        set.play(backgroundAnimation).with(startAnimation);
        // The fill-ready callback runs only once the fill has completed, not when it starts.
        set.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mFillListener != null) {
                    mFillListener.onTrainingBarFillReady();
                }
                hasAnimationEnded = true;
            }
        });
    }

    /**
     * Set an animation for the element to show the retraction from the Training Bar Buttons back to
     * the play button
     * @param set The Animation Set that is followed to perform the desired animation
     */
    private synchronized void barToButton(AnimatorSet set) {
        if (mListener != null) {
            mListener.onTrainingBarRetract(mCompleteBar);
        }
        // The start value has to equal the extension set by buttonToBar or
        // setTrainingBarState(STATE_BAR), or the background jumps at the first frame.
        Animator backgroundAnimation = ObjectAnimator.ofFloat(mBackground, LENGTH_X,
                mCompleteBar ? mMaxExtension/2 : mMaxExtension/8,0);
        backgroundAnimation.setDuration(35);
        mTrainingStartButton.setAlpha(0);
        mTrainingStartButton.setVisibility(View.VISIBLE);
        Animator startAnimation = ObjectAnimator.ofFloat(mTrainingStartButton, View.ALPHA, 0.0f, 1.0f);
        startAnimation.setDuration(35);
        Animator barAnimation = ObjectAnimator.ofFloat(mButtonContainer, View.ALPHA, 1.0f, 0.0f);
        barAnimation.setDuration(35);
        // The background, start button and button container all animate in parallel for 35 ms.
        set.play(backgroundAnimation).with(startAnimation);
        set.play(backgroundAnimation).with(barAnimation);
        set.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                // Made invisible after the fade so the transparent buttons no longer take touches.
                mButtonContainer.setVisibility(View.INVISIBLE);
                hasAnimationEnded = true;
            }
        });
    }

    /**
     * Set an animation for the element to show the retraction from the full filled Training Bar to
     * the Button state
     * @param set The Animation Set that is followed to perform the desired animation
     */
    private synchronized void fillToButton(AnimatorSet set) {
        // Same 1.5 factor as buttonToFill, so the retraction starts from the length the fill
        // reached.
        mMaxExtension*=1.5;
        Animator backgroundAnimation = ObjectAnimator.ofFloat(mBackground, LENGTH_Y, mMaxExtension, 0);
        backgroundAnimation.setDuration(200);
        mTrainingStartButton.setAlpha(0);
        mTrainingStartButton.setVisibility(View.VISIBLE);
        Animator startAnimation = ObjectAnimator.ofFloat(mTrainingStartButton, View.ALPHA, 0.0f, 1.0f);
        startAnimation.setDuration(200);

        set.play(backgroundAnimation).with(startAnimation);
        set.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mFillListener != null) {
                    mFillListener.onTrainingBarPlayReady();
                }
                hasAnimationEnded = true;
            }
        });
    }

    /**
     * Set an animation for the element to show the retraction from the full filled Training Bar to
     * the Bar state
     * @param set The Animation Set that is followed to perform the desired animation
     */
    private synchronized void fillToBar(AnimatorSet set) {
        if (mListener != null) {
            mListener.onTrainingBarExtend(mCompleteBar);
        }
        // The X target is built before mMaxExtension is scaled, so it uses the plain width. For
        // 1080 the X target is 540 while Y shrinks from 1620.
        Animator backgroundAnimation = ObjectAnimator.ofFloat(mBackground, LENGTH_X, 0,
                mCompleteBar ? mMaxExtension/2 : mMaxExtension/8);
        backgroundAnimation.setDuration(100);
        mMaxExtension *= 1.5;
        Animator localBackground = ObjectAnimator.ofFloat(mBackground, LENGTH_Y, mMaxExtension, 0);
        localBackground.setDuration(100);
        mButtonContainer.setAlpha(0);
        mButtonContainer.setVisibility(View.VISIBLE);
        Animator barAnimation = ObjectAnimator.ofFloat(mButtonContainer, View.ALPHA, 0.0f, 1.0f);
        barAnimation.setDuration(100);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hasAnimationEnded = true;
            }
        });
        // The X extension and the Y retraction run together for 100 ms, then the buttons fade in
        // for 100 ms.
        set.play(backgroundAnimation).before(barAnimation);
        set.play(localBackground).with(backgroundAnimation);
    }

    /**
     * Set the state of this Training bar in a explicit way and NOT animate it
     * @param state the state to set
     */
    public synchronized void setTrainingBarState(int state) {
        // Setting the current state again is a no-op and does not notify the listener.
        if (mCurrState != state) {
            if (mAnimationStartListener != null) {
                // Notified before anything changes, with willAnimate false to tell it apart from
                // animateToState.
                mAnimationStartListener.onTrainingBarStateChange(mCurrState, state, false);
            }
            mMaxExtension = getMeasuredWidth();
            // A width of 0 means the view has not been measured yet, for example before the first
            // layout pass.
            if (mMaxExtension == 0) {
                // Not measured yet, so fall back to the screen width
                WindowManager wm = (WindowManager)getContext().
                        getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                mMaxExtension = size.x;
            }
            setClickable(false);
            mCurrState = state;
            switch (mCurrState) {
                case STATE_BUTTON:
                    mBackground.setMLengthX(0);
                    mBackground.setMLengthY(0);
                    mTrainingStartButton.setVisibility(View.VISIBLE);
                    mButtonContainer.setVisibility(View.INVISIBLE);
                    break;
                case STATE_BAR:
                    mBackground.setMLengthX(mCompleteBar ? mMaxExtension / 2 : mMaxExtension / 8);
                    mTrainingStartButton.setVisibility(View.INVISIBLE);
                    mBackground.setMLengthY(0);
                    mButtonContainer.setVisibility(View.VISIBLE);
                    mButtonContainer.setAlpha(1);
                    break;
                case STATE_FILL:
                    // X gets the plain width, and Y gets 1.5 times it after the multiplication
                    // below, the same end lengths the fill animation reaches.
                    mBackground.setMLengthX(mMaxExtension);
                    mMaxExtension*=1.5;
                    mBackground.setMLengthY(mMaxExtension);
                    mTrainingStartButton.setVisibility(View.INVISIBLE);
                    mButtonContainer.setVisibility(View.INVISIBLE);
                    // Only the filled state is clickable. Every other state keeps the
                    // setClickable(false) from above.
                    setClickable(true);
                    break;
                default:
                    Logger.LOGW(getClass().getName(), "Invalid Switch State");
            }
            mCurrState = state;
        }
    }

    /**
     * Set whether the bar is the complete bar with all its buttons or the half of the normal one
     * @param completeBar true for the complete bar implementation and false otherwise
     */
    public void setCompleteBar(boolean completeBar) {
        if (!completeBar) {
            // The screen width is used to compute the padding of the buttons
            WindowManager wm = (WindowManager)getContext().
                    getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The complete bar is the default. This branch switches to the reduced bar with no lap
            // button and no left divider.
            mCompleteBar = completeBar;
            mTrainingLapButton.setVisibility(View.GONE);
            mLeftDivider.setVisibility(View.GONE);
            // The padding centres the remaining buttons inside the reduced bar. For a width of
            // 1080 and a bar height of 96 px it is 1080 * 3 / 8 - 48 = 357 px on each side. The
            // width product is computed in integer arithmetic before the float subtraction.
            int padding = (int)(size.x * 3 / 8 - getResources().getDimension
                    (R.dimen.training_bar_height) / 2);
            mButtonContainer.setPadding(padding,0,padding,0);

            // The pause button's rounded side follows the text direction, while the stop button
            // always uses the right oval.
            if (MarketHelper.isRightToLeftLanguage()) {
                UIUtils.setBackgroundDrawable(mTrainingPauseButton, R.drawable.btn_training_oval_right);
            } else {
                UIUtils.setBackgroundDrawable(mTrainingPauseButton, R.drawable.btn_training_oval_left);
            }

            UIUtils.setBackgroundDrawable(mTrainingStopButton, R.drawable.btn_training_oval_right);
        } else {
            mCompleteBar = completeBar;
            mTrainingLapButton.setVisibility(View.VISIBLE);
            mLeftDivider.setVisibility(View.VISIBLE);
            mButtonContainer.setPadding(mDefaultButtonPadding[0], mDefaultButtonPadding[1],
                    mDefaultButtonPadding[2], mDefaultButtonPadding[3]);
        }
    }

    /**
     * Obscure the bottom background or release it, optionally animated
     */
    public synchronized void obscureBottomBackground(boolean isObscure, boolean shouldAnimate) {
        // Obscuring dims the bottom background to 60% alpha, and releasing it restores full
        // opacity.
        final float dimmedAlpha = 0.6f;
        if (shouldAnimate) {
            // The animated path fades over 200 ms. The other path applies the alpha at once.
            findViewById(R.id.bottom_background).animate().alpha(!isObscure ? 1.0f : dimmedAlpha)
                                                          .setDuration(200);
        } else {
            findViewById(R.id.bottom_background).setAlpha(!isObscure ? 1.0f : dimmedAlpha);
        }
    }

    /**
     * Gets the current state of the training bar.
     * @return the current state of the Training bar
     */
    public int getState() {
        return mCurrState;
    }

    /**
     * Check is the training bar is fully extended
     * @return if the training bar is fully extended
     */
    public boolean isTrainingBarFullyExtended() {
        // True only when the buttons are shown and the bar is the complete one. The reduced bar
        // never counts as fully extended.
        return mCurrState == STATE_BAR && mCompleteBar;
    }

    /**
     * Sets the listener that is notified when the Training Bar extends or retracts.
     * @param listener the instance of the listener to be set
     */
    public void setTrainingBarListener(TrainingBarListener listener) {
        mListener = listener;
    }

    /**
     * Sets the interface to catch the transitions from filled Training bar to Play button state and the reverse
     * @param listener the instance of the listener to be set to catch the fill transitions
     */
    public void setTrainingBarFillReadyListener(TrainingBarReadyListener listener) {
        mFillListener = listener;
    }

    /**
     * Sets the interface to catch the state changes of the Training Bar
     * @param listener the instance of the listener to be set to catch the state changes
     */
    public void setTrainingBarAnimationStartListener (TrainingBarStateChangeListener listener) {
        mAnimationStartListener = listener;
    }

    /**
     * Tells if the TrainingBar animation has ended or not
     * @return if the animation has ended or not
     */
    public boolean hasAnimationEnded() {
        // Turns false when animateToState starts and true again when that set ends.
        // setTrainingBarState never changes it.
        return hasAnimationEnded;
    }

    /**
     * Interface for classes that want to be notified about transitions from filled Training bar to
     * Play button state
     */
    public interface TrainingBarReadyListener {

        /**
         * Callback function that is called when the Training bar went from the filled state to the
         * Button play state
         */
        void onTrainingBarPlayReady();

        /**
         * Callback function that is called when the Training bar went from the Play buttons state to the
         * Filled state
         */
        void onTrainingBarFillReady();

    }

    /**
     * Interface class to implement in order to propagate the Training bar extend and retract events
     */
    public interface TrainingBarListener {

        /**
         * Callback function that is called when the training bar is extended
         * @param isComplete if the training bar is the complete or half of it
         */
        public void onTrainingBarExtend(boolean isComplete);

        /**
         * Callback function that is called when the training bar is retracted
         * @param isComplete if the training bar is the complete or half of it
         */
        public void onTrainingBarRetract(boolean isComplete);
    }

    /**
     * Interface class to implement in order to know the state of the Training bar will change
     */
    public interface TrainingBarStateChangeListener {
        public void onTrainingBarStateChange(int oldState, int newState, boolean willAnimate);
    }
}
