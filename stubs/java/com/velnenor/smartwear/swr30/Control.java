/*
 * Stand-in for com.velnenor.smartwear.swr30.Control of the SmartBand Talk (SWR30) extension
 * library, which no registry serves. Written from its caller (SmartBandTalkControl). A plain
 * stand-in for a device: there is no band here.
 *
 * A control on the band's screen (296 x 128 pixels). Views are drawn to bitmaps with renderView
 * and shown with showImage; the last rendered view and the last shown image are kept so a test
 * can look at them, and each shown image is also sent to the callback Messenger (if any) as a
 * Message MSG_SHOW_IMAGE with the bitmap as obj. requestStop sends MSG_REQUEST_STOP there.
 */
package com.velnenor.smartwear.swr30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

public abstract class Control {

    /** The band's screen, in pixels along its long and short sides. */
    public static final int DISPLAY_SIZE_LONGEST = 296;
    public static final int DISPLAY_SIZE_SHORTEST = 128;

    /** Message to the callback: show the bitmap in obj. */
    public static final int MSG_SHOW_IMAGE = 1;
    /** Message to the callback: the control asks to be stopped. */
    public static final int MSG_REQUEST_STOP = 2;

    private final Context mControlContext;
    private final String mHostAppPackageName;
    private final Messenger mCallback;
    private View mLastRenderedView;
    private Bitmap mLastShownImage;
    private boolean mStopRequested;

    public Control(Context context, String hostAppPackageName, Messenger callback) {
        mControlContext = context;
        mHostAppPackageName = hostAppPackageName;
        mCallback = callback;
    }

    public Context getContext() {
        return mControlContext;
    }

    /** The image shown when the control starts. */
    public abstract Bitmap getStartImage();

    public void onStart() {
    }

    public void onStop() {
    }

    /** A tap on the band. */
    public void onTap(long timeStamp) {
    }

    /**
     * Lays the view out at the size of the band's screen, in landscape (296 x 128) or portrait
     * (128 x 296), and draws it on white.
     */
    protected Bitmap renderView(View view, boolean landscape) {
        int width = landscape ? DISPLAY_SIZE_LONGEST : DISPLAY_SIZE_SHORTEST;
        int height = landscape ? DISPLAY_SIZE_SHORTEST : DISPLAY_SIZE_LONGEST;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        synchronized (this) {
            mLastRenderedView = view;
        }
        return bitmap;
    }

    /** Shows the image on the band. */
    protected void showImage(Bitmap image) {
        synchronized (this) {
            mLastShownImage = image;
        }
        send(MSG_SHOW_IMAGE, image);
    }

    /** Asks the host to stop this control. */
    protected void requestStop() {
        mStopRequested = true;
        send(MSG_REQUEST_STOP, null);
    }

    private void send(int what, Object obj) {
        if (mCallback != null) {
            try {
                mCallback.send(Message.obtain(null, what, obj));
            } catch (RemoteException e) {
                // The host is gone; there is nobody left to show the image to.
            }
        }
    }

    /** The view last drawn by renderView, or null. */
    public synchronized View getLastRenderedView() {
        return mLastRenderedView;
    }

    /** The image last given to showImage, or null. */
    public synchronized Bitmap getLastShownImage() {
        return mLastShownImage;
    }

    /** True once the control asked to be stopped. */
    public boolean isStopRequested() {
        return mStopRequested;
    }
}
