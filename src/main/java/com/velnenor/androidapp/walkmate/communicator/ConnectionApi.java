package com.velnenor.androidapp.walkmate.communicator;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.androidapp.walkmate.utils.WalkmateNotificationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks the connection to other devices through the Wearable API.
 */
public class ConnectionApi {

    /**
     * The capability name for a target.
     */
    public enum Target {
        /**
         * These names must match the capability names the other device advertises, or exist never
         * finds it.
         */
        PHONE("phone"),
        WEAR("wear");
        private final String mCapabilityName;
        Target(String capabilityName) {
            mCapabilityName = capabilityName;
        }

        public String getCapabilityName() {
            return mCapabilityName;
        }
    }

    private final GoogleApiClient mApi;

    public ConnectionApi(Context context) {
        mApi = new GoogleApiClient.Builder(context).addApi(Wearable.API)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // Only the version-update error posts a notification. Other connection
                        // failures simply make exist return false.
                        if (connectionResult != null && connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                            new WalkmateNotificationManager().postUpdateRequiredNotification();
                        }
                    }
                })
                .build();
    }

    /**
     * Checks if a nearby node having the capability of the target is reachable.
     *
     * @param target device target.
     *
     * @return true if connected, false otherwise.
     */
    public boolean exist(Target target) {
        // Stays null when the connection fails, so exist reports false without querying
        // capabilities.
        Set<Node> nodes = null;
        if (connect()) {
            nodes = getNodesTarget(target);
        }

        return nodes != null && !nodes.isEmpty();
    }

    /**
     * Gets all nearby nodes having capability for a specific target.
     *
     * @param target A capability name for a target.
     *
     * @return the nearby nodes, possibly empty.
     */
    @NonNull
    private Set<Node> getNodesTarget(Target target) {
        Set<Node> nodes = new HashSet<>();

        CapabilityApi.GetCapabilityResult result = Wearable.CapabilityApi
                .getCapability(mApi, target.getCapabilityName(), CapabilityApi.FILTER_REACHABLE).await();
        CapabilityInfo info = result.getCapability();

        if (info != null) {
            Set<Node> reachableNodes = info.getNodes();

            if (reachableNodes != null) {
                for (Node node : reachableNodes) {
                    // Reachable nodes that are not nearby are dropped, so only directly connected
                    // devices count as present.
                    if (node.isNearby()) {
                        nodes.add(node);
                    }
                }
            }
        }
        return nodes;
    }

    /**
     * Connects the client to Google services API, blocking if not yet connected.
     * @return true if connected to API, false otherwise.
     */
    private boolean connect() {
        // The client is never disconnected here, so later calls reuse the existing connection
        // without blocking again.
        return mApi.isConnected() || mApi.blockingConnect().isSuccess();
    }

}
