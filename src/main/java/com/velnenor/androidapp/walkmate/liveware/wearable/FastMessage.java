package com.velnenor.androidapp.walkmate.liveware.wearable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * Keeps a Google API connection only for the time required to acquire the connected nodes and
 * execute the {@link #onNodeAcquired} method.
 */
public abstract class FastMessage implements GoogleApiClient.ConnectionCallbacks, Runnable,
        ResultCallback<NodeApi.GetConnectedNodesResult> {

    private static final int DISCONNECT_GOOGLE_DELAY = 1000;

    private Context mContext;

    private GoogleApiClient mGoogleApiClient;

    private Handler mHandler;

    /**
     * Creates a new FastMessage object.
     *
     * @param context The context.
     */
    public FastMessage(Context context) {
        super();

        // The application context is held because this object stays alive until the delayed
        // disconnect.
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        // Posted so the connection starts on the main thread after construction, including
        // subclass field setup, is complete.
        mHandler.post(new Connect());
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        PendingResult<NodeApi.GetConnectedNodesResult> result;
        // The node lookup is asynchronous. onNodeAcquired runs only when onResult arrives, not on
        // connection.
        result = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
        result.setResultCallback(this);
    }

    @Override
    public void onResult(NodeApi.GetConnectedNodesResult connectedNodes) {
        onNodeAcquired(mGoogleApiClient, connectedNodes.getNodes());
        // The 1000 ms disconnect delay counts from when onNodeAcquired returns, not from when the
        // connection was made.
        mHandler.postDelayed(this, DISCONNECT_GOOGLE_DELAY);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Both arguments are null here, and no disconnect is scheduled, so implementers must check
        // for null.
        onNodeAcquired(null, null);
    }

    @Override
    public final void run() {
        mGoogleApiClient.disconnect();
    }

    /**
     * When this method is called, {@link #mGoogleApiClient} is connected and can be used to send
     * messages. It will be disconnected {@value FastMessage#DISCONNECT_GOOGLE_DELAY} ms after this
     * method is called.
     */
    public abstract void onNodeAcquired(GoogleApiClient googleApiClient, List<Node> nodes);

    private class Connect implements Runnable {

        @Override
        public void run() {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            // If Play services is unavailable, no client is created and neither onResult nor
            // onNodeAcquired is ever called.
            if (resultCode == ConnectionResult.SUCCESS) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext);
                builder.addConnectionCallbacks(FastMessage.this);
                builder.addApi(Wearable.API);
                mGoogleApiClient = builder.build();
                mGoogleApiClient.connect();
            }
        }
    }
}
