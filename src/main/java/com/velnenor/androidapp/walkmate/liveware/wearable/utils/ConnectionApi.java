package com.velnenor.androidapp.walkmate.liveware.wearable.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for interaction with Wearable Data Layer. Using {@link GoogleApiClient} to
 * interact with Wearable api.
 */
public class ConnectionApi {
    /**
     * Targets that offers different capabilities.
     */
    public enum Target {
        /**
         * Helper to check phone connection.
         */
        PHONE("phone"),
        /**
         * Helper to check wear connection.
         */
        WEAR("wear");
        private final String mCapabilityName;

        Target(String aCapabilityName) {
            mCapabilityName = aCapabilityName;
        }

        public String getCapabilityName() {
            return mCapabilityName;
        }

    }

    /**
     * There is one client per instance. exist() connects it on first use, and nothing here
     * disconnects it.
     */
    private final GoogleApiClient mApi;

    public ConnectionApi(Context aContext) {
        mApi = new GoogleApiClient.Builder(aContext)
                .addApi(Wearable.API)
                .build();
    }

    /**
     * Checks if the specified target exist in the connected network.
     *
     * @param aTarget Target to check.
     * @return <code>True</code> if target exist or <code>False</code> otherwise.
     */
    public boolean exist(Target aTarget) {
        final Set<Node> nodes;
        // exist() blocks during the connect and the capability lookup. PendingResult.await()
        // throws if called on the main thread.
        if (connect()) {
            nodes = getNodesTarget(aTarget);
        } else {
            nodes = null;
        }
        // This returns false both when the connection fails and when no nearby node offers the
        // capability.
        return nodes != null && !nodes.isEmpty();
    }

    @NonNull
    private Set<Node> getNodesTarget(final Target aTarget) {
        final Set<Node> nodes = new HashSet<>();

        // FILTER_REACHABLE drops nodes that cannot currently be reached. await() has no timeout.
        final CapabilityApi.GetCapabilityResult result = Wearable.CapabilityApi.getCapability(
                mApi, aTarget.getCapabilityName(), CapabilityApi.FILTER_REACHABLE).await();
        final CapabilityInfo capabilityInfo = result.getCapability();

        if (capabilityInfo != null) {
            final Set<Node> reachableNodes = capabilityInfo.getNodes();

            if (reachableNodes != null) {
                for (final Node node : reachableNodes) {
                    // Only nearby nodes count, meaning nodes connected directly rather than
                    // through the cloud.
                    if (node.isNearby()) {
                        nodes.add(node);
                    }
                }
            }
        }
        return nodes;
    }

    /**
     * Connects the client, blocking until done, unless it is already connected.
     *
     * @return <code>True</code> if the client is connected.
     */
    private boolean connect() {
        // The short-circuit skips reconnecting when already connected. A failed connect is retried
        // on the next call.
        return mApi.isConnected() || mApi.blockingConnect().isSuccess();
    }

}
