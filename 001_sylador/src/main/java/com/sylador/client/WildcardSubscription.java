/*
 * Derives the service name and the fixed-form subscribe path from a wildcard subject's first
 * segment; SubscriptionRegistry collects both.
 */
package com.sylador.client;

public final class WildcardSubscription {

    private String serviceName;
    private String subscribePath;

    /**
     * If the first segment is "news", the path is
     * "/__sylador__/ipub/service/news/subscribe".
     */
    public WildcardSubscription(String wildcardSubject) {
        serviceName = ClientUtils.getFirstSegment(wildcardSubject);
        subscribePath = "/__sylador__/ipub/service/" + serviceName + "/subscribe";
    }

    public final String getServiceName() {
        return serviceName;
    }

    public final String getSubscribePath() {
        return subscribePath;
    }
}
