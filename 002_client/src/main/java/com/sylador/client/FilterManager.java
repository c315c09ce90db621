/*
 * Builds one ServiceFilter per configured prefix and collects the meta subjects this client must
 * act on. These are the entitlement subject of each prefix mapped to ENTITLEMENT and the subscribe
 * subject of each prefix mapped to SUBSCRIPTION. The unique publisher subject is always added.
 * CouplingEventHandler ignores meta messages whose subject is outside this set.
 */
package com.sylador.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class FilterManager {

    /**
     * Random per class load, so each running client gets its own reply subject; because it
     * contains "/subscribe", replies sent to it reach the handler's operation branch.
     */
    public static final String uniquePublisherSubject = "/meta/service/subscribe/publisher/unique/publisher/" + String.valueOf(UUID.randomUUID());

    private List<ServiceFilter> filters = new ArrayList<ServiceFilter>();

    private Set<String> interactiveSubjects = new HashSet<String>();

    public FilterManager(Map<String, Set<SylaDorInteractiveListener.InteractiveEventType>> filters) {
        for (Map.Entry<String, Set<SylaDorInteractiveListener.InteractiveEventType>> entry : filters.entrySet()) {
            ServiceFilter filter = new ServiceFilter(entry.getKey());
            this.filters.add(filter);
            if (entry.getValue().contains(SylaDorInteractiveListener.InteractiveEventType.ENTITLEMENT)) {
                interactiveSubjects.add(filter.getEntitlementSubject());
            }
            if (entry.getValue().contains(SylaDorInteractiveListener.InteractiveEventType.SUBSCRIPTION)) {
                interactiveSubjects.add(filter.getSubscribeSubject());
            }
        }
        interactiveSubjects.add(uniquePublisherSubject);
    }

    public final List<ServiceFilter> getFilters() {
        return filters;
    }

    public final Set<String> getInteractiveSubjects() {
        return interactiveSubjects;
    }
}
