/*
 * Holds the parsed cluster members and picks one to connect to by weighted random choice, skipping
 * members reported through markFailed. Callers mark a member failed and call selectNext again.
 * Once every member has failed, the failure list is cleared and all members become eligible again.
 * The constructor rejects address lists that mix transports or encryption settings.
 */
package com.sylador.client;

import java.util.ArrayList;
import java.util.List;

public final class ClusterMemberList {
    private List<ClusterMember> servers = new ArrayList<ClusterMember>();
    private List<ClusterMember> failedServers = new ArrayList<ClusterMember>();
    private ClusterMember current;

    public ClusterMemberList(String[] addresses, boolean encryption, ConnectionConfig.TransportType transport) {
        ClusterMember previous = null;
        boolean violation = false;

        for (String server : addresses) {
            ClusterMember parsed = new ClusterMember(server, encryption, transport);
            this.servers.add(parsed);

            if (previous == null) {
                previous = parsed;
            } else {
                // previous is only ever set to the first member, so each later member is compared
                // with the first one.
                if (previous.getTransport() != parsed.getTransport() || previous.isEncryption() != parsed.isEncryption()) {
                    violation = true;
                }
            }
        }

        if (violation) {
            throw new RuntimeException("invalid cluster members configuration, every server " +
                    "address must have the same protocol scheme (http,https,ws or wss)!");
        }
    }

    public ClusterMember selectNext() {
        List<ClusterMember> available = new ArrayList<ClusterMember>(servers);
        for (ClusterMember server: servers) {
            for (ClusterMember failed: failedServers) {
                // Failure is matched by host and port, so one failed member also excludes any
                // other entry with the same host and port.
                if (server.getHost().equals(failed.getHost()) && server.getPort() == failed.getPort()) {
                    available.remove(server);
                }
            }
        }

        if (available.size() == 0) {
            failedServers.clear();
            available = servers;
        }

        int next = pickWeighted(available);
        current = available.get(next);

        return current;
    }

    public void markFailed(ClusterMember server) {
        failedServers.add(server);
    }

    public ClusterMember getCurrent() {

        return current;
    }

    public List<ClusterMember> getServers() {
        return servers;
    }

    private static int pickWeighted(List<ClusterMember> servers) {
        int totalWeight = 0;
        for (int i = 0; i < servers.size(); i++) {
            totalWeight += servers.get(i).getWeight();
        }

        if (totalWeight == 0) {
            // When every weight is 0, each member is equally likely.
            return (int) Math.floor(servers.size() * Math.random());
        }

        // rnd lies between 0 and totalWeight-1, and the first index whose running sum exceeds it
        // wins. For example, weights 50, 30, 20 with rnd 65 give running sums 50 and then 80, so
        // index 1 is picked.
        int rnd = (int) Math.floor(totalWeight * Math.random());

        int currentWeight = 0;
        for (int i = 0; i < servers.size(); i++) {
            currentWeight += servers.get(i).getWeight();

            if (currentWeight > rnd) {
                return i;
            }
        }

        return -1;
    }

}
