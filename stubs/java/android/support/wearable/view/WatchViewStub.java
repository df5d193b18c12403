/*
 * Stand-in for android.support.wearable.view.WatchViewStub of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * A frame that, once attached to a window, inflates its rectLayout or roundLayout attribute
 * (the round one on a round screen) and then calls its OnLayoutInflatedListener. A stub with
 * neither attribute keeps the children given to it in XML and calls the listener the same way.
 */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.wearable.R;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    /** Told when the stub's layout is in place. */
    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int mRectLayout;
    private final int mRoundLayout;
    private OnLayoutInflatedListener mListener;
    private boolean mInflated;

    private final Runnable mInflate = new Runnable() {
        @Override
        public void run() {
            inflateLayout();
        }
    };

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WatchViewStub, defStyle, 0);
        mRectLayout = a.getResourceId(R.styleable.WatchViewStub_rectLayout, 0);
        mRoundLayout = a.getResourceId(R.styleable.WatchViewStub_roundLayout, 0);
        a.recycle();
    }

    /**
     * Sets the listener told when the layout is in place. If it is already in place, the
     * listener is told at once.
     */
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mInflated) {
            // Inflated after the attach pass, so the new children are attached the ordinary way.
            post(mInflate);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mInflate);
        super.onDetachedFromWindow();
    }

    private void inflateLayout() {
        if (mInflated) {
            return;
        }
        int layout = isRoundScreen() && mRoundLayout != 0 ? mRoundLayout : mRectLayout;
        if (layout == 0) {
            layout = mRoundLayout;
        }
        if (layout != 0) {
            removeAllViews();
            LayoutInflater.from(getContext()).inflate(layout, this, true);
        }
        mInflated = true;
        if (mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }

    private boolean isRoundScreen() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getResources().getConfiguration().isScreenRound();
    }
}
