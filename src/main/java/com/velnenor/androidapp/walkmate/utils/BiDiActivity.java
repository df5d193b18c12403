/*
 * Base activity that, when the platform exposes hidden view-directionality methods, makes view
 * groups lay out left to right. A static initializer looks up three methods by reflection, and
 * only if all three are found does it turn on bidi support. getSystemService then puts a
 * BidiFactory on the LayoutInflater, so every inflated ViewGroup is marked left to right. The
 * static bidify, unbidify and shouldMirror helpers call the same methods directly. Separately,
 * each instance listens for the backup-restore broadcast and finishes itself when it arrives.
 */
package com.velnenor.androidapp.walkmate.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BiDiActivity extends Activity {

    /**
     * Set to true only after all three lookups succeed, so every reflective call below first
     * checks this flag and otherwise does nothing or returns false.
     */
    private static boolean sBidiAvailable = false;
    /**
     * Arguments passed to setDirectionality: 1 forces left to right and 0 clears the setting.
     */
    private static final int LEFT_TO_RIGHT = 1;
    private static final int NONE = 0;

    private static Method sOnCreateView;
    private static Method sSetDirectionality;
    private static Method sShouldMirror;

    static {
        try {
            sOnCreateView = LayoutInflater.class.getDeclaredMethod("onCreateView", String.class,
                    AttributeSet.class);
            sSetDirectionality = ViewGroup.class.getDeclaredMethod("setDirectionality", int.class);
            sShouldMirror = View.class.getDeclaredMethod("shouldMirror");

            // Only the inflater and mirror methods are made accessible here; the directionality
            // method is invoked as looked up.
            sOnCreateView.setAccessible(true);
            sShouldMirror.setAccessible(true);

            // no exception thrown so platform has implemented all exported methods
            sBidiAvailable = true;
        } catch (SecurityException | NoSuchMethodException e) {
            // methods not available on this platform, bidi support stays disabled
        }
    }

    /**
     * Ends this activity when a backup restore is announced, so no screen keeps showing data that
     * the restore replaces.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.NOTIFY_RESTORING_BACKUP".equals(action)) {
                finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered on every onCreate and removed in onDestroy, so the two calls must stay
        // paired; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        this.registerReceiver(mReceiver, new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_RESTORING_BACKUP"));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private static void setDirectionality(ViewGroup v, int dir) {
        if (sBidiAvailable) {
            try {
                sSetDirectionality.invoke(v, dir);
            } catch (IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException e) {
                // shouldn't happen except if compatibility has removed the method after resolve.
            }
        }
    }

    @Override
    public Object getSystemService(String name) {
        Object service = super.getSystemService(name);
        // Runs on every LayoutInflater lookup through this activity, not just the first one.
        if (sBidiAvailable && service instanceof LayoutInflater) {
            LayoutInflater li = (LayoutInflater) service;
            try {
                // An inflater accepts only one factory and throws IllegalStateException on a
                // second setFactory, so later lookups of the same inflater end up in the catch.
                li.setFactory(new BidiFactory(li));
            } catch (IllegalStateException e) {
                // layout inflater already has a factory set, keep it as it is
            }
        }
        return service;
    }

    public static final void bidify(ViewGroup v) {
        setDirectionality(v, LEFT_TO_RIGHT);
    }

    public static final void unbidify(ViewGroup v) {
        setDirectionality(v, NONE);
    }

    /**
     * The view with this id must be a ViewGroup, otherwise the cast throws ClassCastException; a
     * missing id gives null, which reaches the reflective invoke.
     */
    public final void unbidify(int id) {
        unbidify((ViewGroup) findViewById(id));
    }

    /**
     * Returns false when bidi support is off or the reflective call fails.
     */
    public static final boolean shouldMirror(View v) {
        if (sBidiAvailable) {
            try {
                return (Boolean) sShouldMirror.invoke(v);
            } catch (IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException e) {
                // shouldn't happen except if compatibility has removed the method after resolve.
            }
        }
        return false;
    }

    /**
     * Inflater factory that creates each view the same way the wrapped inflater would, then marks
     * any ViewGroup left to right.
     */
    public static class BidiFactory implements LayoutInflater.Factory {

        private final LayoutInflater mBase;

        public BidiFactory(LayoutInflater base) {
            mBase = base;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            View v = null;
            try {
                // A name without a dot, such as "LinearLayout", goes through the inflater's own
                // short-name lookup. A qualified name is created directly from its full class name
                // with no prefix.
                if (-1 == name.indexOf('.')) {
                    try {
                        v = (View) sOnCreateView.invoke(mBase, name, attrs);
                    } catch (IllegalArgumentException | SecurityException | IllegalAccessException
                            | InvocationTargetException e) {
                        // shouldn't happen except if compatibility has removed the method after
                        // resolve.
                    }
                } else {
                    v = mBase.createView(name, null, attrs);
                }
            } catch (InflateException | ClassNotFoundException e) {
                // return null so that default factory can complain
                return v;
            }

            // Also applies to a null result when reflection failed above, since instanceof is
            // false for null.
            if (v instanceof ViewGroup) {
                try {
                    sSetDirectionality.invoke(v, LEFT_TO_RIGHT);
                } catch (IllegalArgumentException | SecurityException | IllegalAccessException
                        | InvocationTargetException e) {
                    // shouldn't happen except if compatibility has removed the method after resolve.
                }
            }
            return v;
        }

    }
}
