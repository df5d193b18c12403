/*
 * Runs a watch control screen as a stack of views. The last entry of mViewStack is mCurrentView,
 * which receives the forwarded start, resume, pause, touch and swipe events and draws into a
 * bitmap that is sent to the watch. Views call back through BaseExtensionCallback to push or pop
 * views, ask for a redraw or change the screen state. The static sInitialView lets other code
 * choose the view the next constructed extension opens on. A locale receiver is registered in
 * onStart and unregistered in onStop.
 */
package com.velnenor.androidapp.walkmate.liveware.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.view.ClassicView;
import com.velnenor.androidapp.walkmate.liveware.control.view.DashboardView;
import com.velnenor.androidapp.walkmate.liveware.control.view.ExtensionViewBase;
import com.velnenor.androidapp.walkmate.liveware.control.view.GhostView;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.liveware.control.view.TrainingCategoryView;
import com.velnenor.androidapp.walkmate.liveware.control.view.TrainingView;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.LinkedList;

public class BaseExtension extends ControlExtension implements BaseExtensionCallback {
    /**
     * Passed unchanged to every view constructor in addToStack.
     */
    private final boolean mIsSmartWatch2;
    private ExtensionViewBase mCurrentView;
    private LinkedList<ExtensionViewBase> mViewStack = new LinkedList<>();
    /**
     * Read once by the next constructor and then reset, so a setInitialView call affects one
     * extension instance only.
     */
    private static int sInitialView = DashboardView.VIEW_ID;

    public BaseExtension(Context context, String hostAppPackageName, boolean isSmartWatch2) {
        super(context, hostAppPackageName);
        mIsSmartWatch2 = isSmartWatch2;
        // start with the dashboard view, and the one asked for by setInitialView over it while
        // that training still runs (a ghost view with no training would start its ghost again)
        addToStack(DashboardView.VIEW_ID, null);
        if (sInitialView != DashboardView.VIEW_ID && BaseTrainingService.isTrainingServiceActive()) {
            addToStack(sInitialView, null);
        }
        // Reset so that later instances open on the dashboard unless setInitialView is called
        // again.
        sInitialView = DashboardView.VIEW_ID;
    }

    @Override
    public void onStart() {
        // Relies on the constructor having pushed at least the dashboard, so mCurrentView is set
        // here.
        mCurrentView.handleStart();
        mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED)); //language change
        super.onStart();
    }

    @Override
    public void onResume() {
        mCurrentView.handleResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mCurrentView.handlePause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mContext.unregisterReceiver(mReceiver);
        // Tears down every stacked view, not only the top one, in the same pause, stop, destroy
        // order that popStack uses. After the clear the extension holds no views.
        for (ExtensionViewBase view : mViewStack) {
            view.handlePause();
            view.handleStop();
            view.onDestroy();
        }
        mViewStack.clear();
        mCurrentView = null;
        super.onStop();
    }

    @Override
    public void onTouch(ControlTouchEvent event) {
        mCurrentView.handleTouch(event);
        super.onTouch(event);
    }

    @Override
    public void onSwipe(int direction) {
        mCurrentView.handleSwipe(direction);
        super.onSwipe(direction);
    }

    @Override
    public void onKey(int action, int keyCode, long timeStamp) {
        // back key released
        if (action == 1 && keyCode == 7) {
            // With only the dashboard left, this pop empties the stack and ends the control. Key
            // events are not passed on to super.
            popStack();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                // Every stacked view updates, including paused ones below the top, so each is
                // current when it becomes visible again. Only the top view is redrawn afterwards.
                synchronized (mViewStack) {
                    for (ExtensionViewBase view : mViewStack) {
                        view.handleLocaleChange();
                    }
                }
                requestRender();
            }
        }
    };


    /**
     * Pixel sizes of the two supported watch displays. WalkMateRegInfo.isDisplaySizeSupported
     * compares a display against these for exact equality.
     */
    public static int getNewManWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_control_width);
    }

    public static int getNewManHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_control_height);
    }

    public static int getConstanzaWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
    }

    public static int getConstanzaHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
    }

    /**
     * The view the next extension started opens on, e.g. the training's when a training starts.
     */
    public static void setInitialView(int viewId) {
        sInitialView = viewId;
    }

    /**
     * Sends two start requests. Both require receivers to hold the host app permission. The first
     * is limited to the host package and names a fixed package. The second is unrestricted and
     * names the context's package.
     */
    public static void startExtension() {
        Context ctx = ApplicationData.getAppContext();

        Intent intent = new Intent("com.sonyericsson.extras.aef.control.START_REQUEST");
        intent.putExtra("aea_package_name", "com.velnenor.androidapp.walkmate");
        intent.setPackage("com.sonyericsson.extras.smartwatch");
        ctx.sendBroadcast(intent, "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION");

        Intent packageIntent = new Intent("com.sonyericsson.extras.aef.control.START_REQUEST");
        packageIntent.putExtra("aea_package_name", ctx.getPackageName());
        ctx.sendBroadcast(packageIntent, "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION");
    }

    @Override
    public void requestRender() {
        try {
            // Locking the bitmap keeps a render and its display from overlapping another render of
            // the same view.
            synchronized (mCurrentView.getBitmap()) {
                mCurrentView.render();
                showBitmap(mCurrentView.getBitmap());
            }
        } catch (NullPointerException nope){};
    }

    @Override
    public void requestScreenState(int state) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.SET_SCREEN_STATE");
        intent.putExtra("screen_state", state);
        sendToHostApp(intent);
    }

    @Override
    public void addToStack(int viewId, Bundle bundle) {
        // The previous top view is paused and stopped but not destroyed. It stays on the stack and
        // is restarted when the new view is popped.
        if (mCurrentView != null) {
            mCurrentView.handlePause();
            mCurrentView.handleStop();
        }

        // Each id creates a new view of one class, and the bundle goes to that view's constructor.
        switch (viewId) {
            case DashboardView.VIEW_ID:
                mCurrentView = new DashboardView(mContext, mIsSmartWatch2, this, bundle);
                break;
            case ClassicView.VIEW_ID:
                mCurrentView = new ClassicView(mContext, mIsSmartWatch2, this, bundle);
                break;
            case TrainingCategoryView.VIEW_ID:
                mCurrentView = new TrainingCategoryView(mContext, mIsSmartWatch2, this, bundle);
                break;
            case TrainingView.VIEW_ID:
                mCurrentView =
                        new TrainingView(mContext, mIsSmartWatch2, this, bundle);
                break;
            case GhostView.VIEW_ID:
                mCurrentView =  new GhostView(mContext, mIsSmartWatch2, this, bundle);
                break;

        }

        mViewStack.addLast(mCurrentView);
        mCurrentView.handleStart();
        mCurrentView.handleResume();
        // screen on
        setScreenState(2);
    }


    @Override
    public void popStack() {
        // Example with the stack [Dashboard, Training]: back destroys and removes Training, then
        // restarts Dashboard. A second back empties the stack and calls stopRequest.
        if (!mViewStack.isEmpty()) {
            mCurrentView = mViewStack.getLast();
            mCurrentView.handlePause();
            mCurrentView.handleStop();
            mCurrentView.onDestroy();
            mViewStack.remove(mCurrentView);
        }

        if (mViewStack.isEmpty()) {
            stopRequest();
        } else {
            mCurrentView = mViewStack.getLast();
            mCurrentView.handleStart();
            mCurrentView.handleResume();
        }
    }
}
