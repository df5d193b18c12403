/*
 * Checks on a background thread whether a nearby, reachable node offering the wear capability
 * exists, then passes the answer to a listener on the main thread.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.task;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.liveware.wearable.listener.WearableConnectionListener;
import com.velnenor.androidapp.walkmate.liveware.wearable.utils.ConnectionApi;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

public class CheckConnectionTask extends AsyncTask<Void, Void, Boolean> {
    private final WearableConnectionListener mListener;

    public CheckConnectionTask(WearableConnectionListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(final Void[] params) {
        // This runs in the background because exist() may block while the client connects and
        // while it waits for the capability query.
        return ApplicationData.getConnectionApi().exist(ConnectionApi.Target.WEAR);
    }

    @Override
    protected void onPostExecute(Boolean isConnected) {
        super.onPostExecute(isConnected);
        // A null listener is allowed, and the result is then dropped.
        if (mListener != null) {
            mListener.isWearableConnected(isConnected);
        }
    }
}
