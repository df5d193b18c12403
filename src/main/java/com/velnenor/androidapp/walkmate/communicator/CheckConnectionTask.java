/*
 * Checks on a background thread whether a phone is reachable through the shared connection API,
 * then reports the Boolean result to a listener on the main thread.
 */
package com.velnenor.androidapp.walkmate.communicator;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.listener.WearableConnectionListener;
import com.velnenor.androidapp.walkmate.liveware.wearable.utils.ConnectionApi;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * Checks if wearable is connected to phone.
 */
public class CheckConnectionTask extends  AsyncTask<Void,Void,Boolean> {
    private final WearableConnectionListener mListener;

    public CheckConnectionTask(WearableConnectionListener listener){
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // AsyncTask runs this off the main thread, so any wait inside exist does not block the UI.
        return ApplicationData.getConnectionApi().exist(ConnectionApi.Target.PHONE);
    }

    @Override
    protected void onPostExecute(Boolean isConnected) {
        super.onPostExecute(isConnected);
        // Without a listener the result is dropped.
        if(mListener != null) {
            mListener.isWearableConnected(isConnected);
        }
    }
}
