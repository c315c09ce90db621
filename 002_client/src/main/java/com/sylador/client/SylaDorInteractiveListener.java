package com.sylador.client;

/**
 * Implementing this interface allows the SylaDor client to be notified of subscriptions and entitlement requests.
 * 
 * @see SylaDorEntitlementEvent 
 */
public interface SylaDorInteractiveListener extends SylaDorListener{

    /**
     * Called when the subscription to a subject succeeded.
     *
     * @param subject   The subject to which subscription was done.
     */
    void onSubscribe(String subject);

    /**
     * Called when the unsubscription from a subject was executed.
     *
     * @param subject   The subject from which client unsubscribed.
     */
    void onUnsubscribe(String subject);

    /**
     * Called when the client is notified for a subscribe entitlement request.
     * 
     * @param subscribeEntitlementRequest   {@link SylaDorEntitlementEvent} Entitlement object used for checking entitlement client subscriptions.
     */
    void onEntitlementSubscribeCheck(SylaDorEntitlementEvent subscribeEntitlementRequest);

    /**
     * Called when the client is notified for a publish entitlement request.
     * 
     * @param publishEntitlementRequest   {@link SylaDorEntitlementEvent} Entitlement object used for checking entitlement client publications.
     */
    void onEntitlementPublishCheck(SylaDorEntitlementEvent publishEntitlementRequest);

    /**
     * Event kinds accepted by SylaDorClient.setInteractiveEventFilters, together with
     * subject prefixes, to select which interactive events are delivered.
     */
    enum InteractiveEventType {
        SUBSCRIPTION,
        ENTITLEMENT
    }
}
