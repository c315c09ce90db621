/*
 * Derives a service's two meta subjects from its prefix once, at construction: for prefix "prices"
 * they are "/meta/service/prices/entitlement" and "/meta/service/prices/subscribe". FilterManager
 * adds them to the interactive set.
 */
package com.sylador.client;

public final class ServiceFilter {

    private String prefix;
    private String entitlementSubject;
    private String subscribeSubject;

    public ServiceFilter(String prefix){
        super();
        this.prefix = prefix;
        this.entitlementSubject = "/meta/service/" + prefix + "/entitlement";
        this.subscribeSubject = "/meta/service/" + prefix + "/subscribe";
    }

    public final String getPrefix() {
        return prefix;
    }

    public final String getEntitlementSubject() {
        return entitlementSubject;
    }

    public final String getSubscribeSubject() {
        return subscribeSubject;
    }
}
