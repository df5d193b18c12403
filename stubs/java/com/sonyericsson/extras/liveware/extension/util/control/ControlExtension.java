/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.control.ControlExtension of the
 * Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers. A plain stand-in: the host app and the watch are the device.
 *
 * A control of one host app: the host (here ExtensionService, or a test) calls its lifecycle and
 * input methods; what it shows with showBitmap is kept (getLastShownBitmap) instead of being sent
 * to the watch. Requests to the host (screen state, stop) go out as broadcasts to the host's
 * package, which no receiver answers here; the last screen state and a stop request are kept.
 */
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public abstract class ControlExtension {

    /** Permission a host app holds to receive the requests of an extension. */
    static final String HOSTAPP_PERMISSION = "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION";

    protected final Context mContext;
    protected final String mHostAppPackageName;

    private Bitmap mLastShownBitmap;
    private int mScreenState = -1;
    private boolean mStopRequested;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** A key event: action (0 press, 1 release, as the callers test it), key code and time. */
    public void onKey(int action, int keyCode, long timeStamp) {
    }

    public void onTouch(ControlTouchEvent event) {
    }

    /** A swipe; the callers use 2 for left and 3 for right. */
    public void onSwipe(int direction) {
    }

    /** A tap on an accessory without a touch screen. */
    public void onTap(int action, long timeStamp) {
    }

    /** Shows the bitmap on the accessory; here it is kept as the last shown image. */
    protected void showBitmap(Bitmap bitmap) {
        synchronized (this) {
            mLastShownBitmap = bitmap == null ? null
                    : bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
    }

    /** Asks the host for a screen state (the callers use 2 for on). */
    protected void setScreenState(int state) {
        mScreenState = state;
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.SET_SCREEN_STATE");
        intent.putExtra("screen_state", state);
        sendToHostApp(intent);
    }

    /** Asks the host to stop this control. */
    protected void stopRequest() {
        mStopRequested = true;
        sendToHostApp(new Intent("com.sonyericsson.extras.aef.control.STOP_REQUEST"));
    }

    /** Sends an intent to the host app, naming this extension's package. */
    protected void sendToHostApp(Intent intent) {
        intent.putExtra("aea_package_name", mContext.getPackageName());
        intent.setPackage(mHostAppPackageName);
        mContext.sendBroadcast(intent, HOSTAPP_PERMISSION);
    }

    /** A copy of the last bitmap given to showBitmap, or null. */
    public synchronized Bitmap getLastShownBitmap() {
        return mLastShownBitmap;
    }

    /** The last screen state asked for, or -1. */
    public int getScreenState() {
        return mScreenState;
    }

    /** True once the control asked the host to stop it. */
    public boolean isStopRequested() {
        return mStopRequested;
    }
}
