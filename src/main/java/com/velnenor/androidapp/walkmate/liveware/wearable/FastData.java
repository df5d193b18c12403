package com.velnenor.androidapp.walkmate.liveware.wearable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

/**
 * Keeps a Google API connection only for the time required to execute the
 * {@link #onGoogleConnected} method.
 */
public abstract class FastData implements GoogleApiClient.ConnectionCallbacks, Runnable {

    private static final int DISCONNECT_GOOGLE_DELAY = 1000;

    private Context mContext;

    private GoogleApiClient mGoogleApiClient;

    private Handler mHandler;

    /**
     * Creates a new FastData object.
     *
     * @param context The context.
     */
    public FastData(Context context) {
        super();

        // The application context is kept because the object lives on until the delayed
        // disconnect, after the caller may be gone.
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        // Connecting is posted rather than started here, so it begins on the main thread after the
        // constructor and any subclass initialisation finish.
        mHandler.post(new Connect());
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        onGoogleConnected(mGoogleApiClient);
        // Disconnect runs 1000 ms after onGoogleConnected returns. Calls made there must be issued
        // before then.
        mHandler.postDelayed(this, DISCONNECT_GOOGLE_DELAY);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The pending disconnect is dropped and the client is disconnected at once.
        mHandler.removeCallbacks(this);
        mGoogleApiClient.disconnect();
    }

    @Override
    public final void run() {
        mGoogleApiClient.disconnect();
    }

    /**
     * When this method is called, {@link #mGoogleApiClient} is connected and can be used to
     * send data. It will be disconnected {@value FastData#DISCONNECT_GOOGLE_DELAY} ms
     * after this method is called.
     */
    public abstract void onGoogleConnected(GoogleApiClient googleApiClient);

    private class Connect implements Runnable {

        @Override
        public void run() {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            // Without Play services nothing is built, no callback ever fires and mGoogleApiClient
            // stays null.
            if (resultCode == ConnectionResult.SUCCESS) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext);
                builder.addConnectionCallbacks(FastData.this);
                builder.addApi(Wearable.API);
                mGoogleApiClient = builder.build();
                mGoogleApiClient.connect();
            }
        }
    }
}
