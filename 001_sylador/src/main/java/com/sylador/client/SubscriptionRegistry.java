/*
 * Built from the wildcard subjects to serve. Each one yields a WildcardSubscription, its subscribe
 * path, and one ServerSubscriptionTracker keyed by service name; the path set also holds this
 * process's API subject. Trackers are found later by prefix or by a subject's first segment.
 */
package com.sylador.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SubscriptionRegistry {

    /**
     * The random UUID makes the subject unique per class load; IpubMessageSender attaches it to
     * its control messages.
     */
    public static final String apiSubjectPrefix = "/__sylador__/ipub/api/" + UUID.randomUUID();

    private List<WildcardSubscription> subscriptions;
    private Set<String> subscribeSubjects;
    private Map<String, ServerSubscriptionTracker> statesByPrefix;

    public SubscriptionRegistry(Set<String> wildcardSubjectList) {

        subscriptions = new ArrayList<>();
        subscribeSubjects = new HashSet<>();
        statesByPrefix = new HashMap<>();

        for (String sbj : wildcardSubjectList) {
            WildcardSubscription wildcardSubject = new WildcardSubscription(sbj);
            subscriptions.add(wildcardSubject);
            subscribeSubjects.add(wildcardSubject.getSubscribePath());
            // Two wildcard subjects with the same first segment keep two list entries but share
            // one path and one tracker.
            statesByPrefix.put(wildcardSubject.getServiceName(), new ServerSubscriptionTracker());
        }

        subscribeSubjects.add(apiSubjectPrefix);
    }

    public final List<WildcardSubscription> getSubscriptions() {
        return subscriptions;
    }

    public final Set<String> getSubscribeSubjects() {
        return subscribeSubjects;
    }

    public final ServerSubscriptionTracker getStateForPrefix(String subjectPrefix) {
        // Null for a prefix not given at construction.
        return statesByPrefix.get(subjectPrefix);
    }

    public final ServerSubscriptionTracker getStateForSubject(String subject) {
        return getStateForPrefix(ClientUtils.getFirstSegment(subject));
    }

    public final Collection<ServerSubscriptionTracker> getAllStates() {
        return statesByPrefix.values();
    }

}
