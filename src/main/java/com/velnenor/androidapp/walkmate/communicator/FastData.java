package com.velnenor.androidapp.walkmate.communicator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

/**
 * Utility to access the Data Layer APIs with a short lived {@link GoogleApiClient}.
 * <p>
 * Link: <a href="https://developers.google.com/android/reference/com/google/android/gms/wearable/DataApi">API</a>
 * - google developers.
 *
 * For sending data, {@link FastData#onGoogleConnected(GoogleApiClient)} is used
 * for accessing the Data Layer APIs.
 */
public abstract class FastData implements GoogleApiClient.ConnectionCallbacks, Runnable {

    /**
     * Time while the {@link GoogleApiClient} will be open with the google API, used for
     * releasing the resource.
     */
    private static final int DISCONNECT_GOOGLE_DELAY = 1000;

    private Handler mHandler;
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Starts connecting to the Google API on the main thread.
     * @param context
     */
    public FastData(Context context) {
        // The application context is kept instead of the caller's, so a short-lived activity is
        // not held by this object.
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        // Connection starts later on the main thread. onGoogleConnected therefore never runs
        // inside this constructor.
        mHandler.post(new Connect());
    }

    /**
     * Called when the client is connected.
     *
     * @param client Google client connected, ready to send data.
     */
    public abstract void onGoogleConnected(GoogleApiClient client);

    private class Connect implements Runnable {
        @Override
        public void run() {
            // If Play services is unavailable, no client is built and neither callback ever fires.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
                // Build a new GoogleApiClient that includes the Wearable API
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext);
                builder.addConnectionCallbacks(FastData.this);
                builder.addApi(Wearable.API);
                mGoogleApiClient = builder.build();
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public final void run() {
        // This is the delayed disconnect posted from onConnected, running on the main thread.
        mGoogleApiClient.disconnect();
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // The client is passed while connected. The disconnect is scheduled 1000 ms after this
        // returns, so work must be queued within that window.
        onGoogleConnected(mGoogleApiClient);
        //Disconnect the client after a short delay.
        mHandler.postDelayed(this, DISCONNECT_GOOGLE_DELAY);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The pending disconnect is dropped and the client is disconnected at once.
        mHandler.removeCallbacks(this);
        mGoogleApiClient.disconnect();
    }
}
