/*
 * Tracks, for one service, which server ids carry each subject and how many subjects each server
 * carries. The results report transitions: a subject seen for the first time, a subject left with
 * no servers, and the subjects emptied when a server is dropped.
 */
package com.sylador.client;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class ServerSubscriptionTracker {
    private Map<String, Set<String>> subjectServers = new HashMap<>();
    private Map<String, Integer> serverSubscriptionCounts = new HashMap<>();

    public final boolean addSubscription(String subject, String serverId) {
        // True only when the subject had no server set yet. Repeating the same pair returns false
        // and leaves the count alone, since the count rises only when the pair is new.
        boolean firstSubscribe = false;
        Set<String> servers = subjectServers.get(subject);
        if (servers == null) {
            servers = new TreeSet<String>();
            subjectServers.put(subject, servers);
            firstSubscribe = true;
        }
        if (servers.add(serverId)) {
            Integer count = serverSubscriptionCounts.get(serverId);
            if (count == null) {
                count = 0;
            }
            serverSubscriptionCounts.put(serverId, count + 1);
        }

        return firstSubscribe;
    }

    public final boolean removeSubscription(String subject, String serverId) {
        boolean lastUnsubscribe = false;

        Set<String> servers;
        if ((servers = subjectServers.get(subject)) != null) {
            if (servers.remove(serverId)) {
                Integer count;
                // The count is never taken below zero.
                if ((count = serverSubscriptionCounts.get(serverId)) != null && count > 0) {
                    serverSubscriptionCounts.put(serverId, count - 1);
                }

            }
            // The emptied set is dropped so that a later addSubscription reports the subject as
            // first again.
            if (servers.size() == 0) {
                subjectServers.remove(subject);
                lastUnsubscribe = true;
            }
        }
        return lastUnsubscribe;
    }

    public final List<String> removeServer(String serverId) {
        List<String> subjectsToUnsubscribe = new LinkedList<>();

        for (Map.Entry<String, Set<String>> entry : subjectServers.entrySet()) {
            String subject = entry.getKey();
            Set<String> servers = entry.getValue();
            servers.remove(serverId);
            if (servers.size() == 0) {
                subjectsToUnsubscribe.add(subject);
            }
        }
        // Emptied subjects are removed after the loop because removing map entries while iterating
        // entrySet would throw ConcurrentModificationException.
        for (String subject : subjectsToUnsubscribe) {
            subjectServers.remove(subject);
        }
        serverSubscriptionCounts.remove(serverId);

        return subjectsToUnsubscribe;
    }

    public final int getSubscriptionCount(String serverId) {
        Integer count = serverSubscriptionCounts.get(serverId);
        // Unknown servers report 0.
        return count != null ? count : 0;
    }

}
