/*
 * Pairs a received SylaDorMessage with the operation parsed from its content, so
 * InteractiveEventHandler can queue both together until its worker thread acts on them.
 */
package com.sylador.client;

public final class InteractiveEvent {

    public enum EventOperation {
        SUBSCRIBE, UNSUBSCRIBE, WHOISONLINE_ACK, SUBSCRIPTION_COUNT_ACK, SYNC, ENTITLEMENT_CHECK, PROBE
    }

    private SylaDorMessage message;
    private EventOperation operation;

    public InteractiveEvent(SylaDorMessage message, EventOperation operation) {
        this.message = message;
        this.operation = operation;
    }

    public final SylaDorMessage getMessage() {
        return message;
    }

    public final EventOperation getOperation() {
        return operation;
    }
}
