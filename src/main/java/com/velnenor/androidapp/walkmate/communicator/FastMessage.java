package com.velnenor.androidapp.walkmate.communicator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * Utility to get the connected nodes with a short lived {@link GoogleApiClient},
 * for sending messages.
 * <p>
 * Link: <a href="https://developers.google.com/android/reference/com/google/android/gms/wearable/MessageApi">API</a>
 * - google developers.
 */
public abstract class FastMessage implements GoogleApiClient.ConnectionCallbacks, Runnable, ResultCallback<NodeApi.GetConnectedNodesResult> {

    /**
     * Time while the {@link GoogleApiClient} will be open with the google API, used for
     * releasing the resource.
     */
    private static final int DISCONNECT_GOOGLE_DELAY = 1000;

    private Context mContext;
    private Handler mHandler;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Starts connecting to the Google API on the main thread.
     * @param context
     */
    public FastMessage(Context context) {
        // The application context is kept, so the caller's context is not held for the client's
        // lifetime.
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        // The connect runs later on the main thread. Callers get nodes only through
        // onNodeAcquired.
        mHandler.post(new Connect());
    }

    /**
     * Called with the connected nodes, or with nulls when the connection is suspended.
     * @param client google client connected.
     * @param nodes connected nodes.
     */
    public abstract void onNodeAcquired(GoogleApiClient client, List<Node> nodes);

    @Override
    public final void run() {
        // The delayed disconnect, posted from onResult on the main thread.
        mGoogleApiClient.disconnect();
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // The node query is asynchronous. The disconnect is scheduled only once its result arrives
        // in onResult.
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Both arguments are null on suspension, so implementations must check for null before
        // sending.
        onNodeAcquired(null, null);
    }

    @Override
    public void onResult(NodeApi.GetConnectedNodesResult result) {
        // Messages must be sent within 1000 ms of this call, before the scheduled disconnect
        // closes the client.
        onNodeAcquired(mGoogleApiClient, result.getNodes());
        //Disconnect the client after a short delay.
        mHandler.postDelayed(this, DISCONNECT_GOOGLE_DELAY);
    }

    private class Connect implements Runnable {
        @Override
        public void run() {
            // Without Play services, no client is created and onNodeAcquired is never called.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
                // Build a new GoogleApiClient that includes the Wearable API
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext);
                builder.addConnectionCallbacks(FastMessage.this);
                builder.addApi(Wearable.API);
                mGoogleApiClient = builder.build();
                mGoogleApiClient.connect();
            }
        }
    }
}
