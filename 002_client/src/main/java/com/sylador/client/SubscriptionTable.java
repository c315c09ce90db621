/*
 * Keeps two views of subscriptions: per subject, the set of servers holding it, and per server,
 * how many subjects it holds. subscribe and unsubscribe keep both maps in step and report when a
 * subject first appears or last disappears; removeServer drops a server from every subject at
 * once.
 */
package com.sylador.client;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tracks the servers on which each subject is subscribed and the number of subscriptions held by each server.
 */
public final class SubscriptionTable {

    /**
     * A subject is removed as soon as its set empties, so no key maps to an empty set.
     */
    private Map<String, Set<String>> subjectServers = new HashMap<String, Set<String>>();
    private Map<String, Integer> serverCounts = new HashMap<String, Integer>();

    /**
     * Example: subscribe(a, s1) returns true and s1 counts 1; subscribe(a, s2) returns false;
     * repeating subscribe(a, s1) returns false and leaves s1 at 1.
     */
    public final boolean subscribe(String subject, String server) {
        boolean isNewSubject = false;
        Set<String> servers;
        servers = subjectServers.get(subject);
        if (servers == null) {
            servers = new TreeSet<String>();
            servers.add(server);
            subjectServers.put(subject, servers);
            incrementServerCount(server);
            isNewSubject = true;
        } else {
            boolean added = servers.add(server);
            if (added) {
                incrementServerCount(server);
            }
        }
        return isNewSubject;
    }

    public final boolean unsubscribe(String subject, String server) {
        boolean isNoMoreSubject = false;
        Set<String> servers;
        servers = subjectServers.get(subject);
        if (servers != null) {
            boolean removed = servers.remove(server);
            if (removed) {
                if (serverCounts.containsKey(server))
                {
                    Integer currCount = serverCounts.get(server);
                    // The count never goes below zero.
                    if (currCount > 0)
                    {
                        serverCounts.put(server, --currCount);
                    }
                }
            }
            if (servers.size() == 0) {
                subjectServers.remove(subject);
                isNoMoreSubject = true;
            }
        }
        return isNoMoreSubject;
    }

    /**
     * Emptied subjects are removed in a second loop because removing map entries during this
     * entrySet iteration throws ConcurrentModificationException. The returned list holds the
     * subjects that only this server held.
     */
    public final List<String> removeServer(String server) {
        List<String> subjectsToUnsubscribe = new LinkedList<String>();
        for (Map.Entry<String, Set<String>> entry : subjectServers.entrySet()) {
            if (entry.getValue().contains(server)) {
                entry.getValue().remove(server);
            }
            if (entry.getValue().size() == 0) {
                subjectsToUnsubscribe.add(entry.getKey());
            }
        }
        for (String subject : subjectsToUnsubscribe) {
            subjectServers.remove(subject);
        }
        // Dropping the count makes getServerCount return 0 for this server afterwards.
        serverCounts.remove(server);
        return subjectsToUnsubscribe;
    }

    private void incrementServerCount(String server)
    {
        if (!serverCounts.containsKey(server))
        {
            serverCounts.put(server, 1);
        }
        else
        {
            Integer currCount = serverCounts.get(server);
            serverCounts.put(server, ++currCount);
        }
    }

    public final int getServerCount(String server)
    {
        Integer serverCount = serverCounts.get(server);
        if (serverCount != null)
        {
            return serverCount;
        }
        return 0;
    }
}
