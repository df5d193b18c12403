/*
 * Stand-in for android.support.wearable.view.SimpleAnimatorListener of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * An Animator listener with empty callbacks plus onAnimationComplete, called when an animation
 * ends without having been cancelled.
 */
package android.support.wearable.view;

import android.animation.Animator;

public class SimpleAnimatorListener implements Animator.AnimatorListener {

    private boolean mCanceled;

    public SimpleAnimatorListener() {
    }

    @Override
    public void onAnimationStart(Animator animator) {
        mCanceled = false;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (!mCanceled) {
            onAnimationComplete(animator);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        mCanceled = true;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    /** Called when the animation ended and was not cancelled. */
    public void onAnimationComplete(Animator animator) {
    }
}
