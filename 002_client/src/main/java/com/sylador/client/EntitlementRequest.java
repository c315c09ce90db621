/*
 * Hands an entitlement check to the application, reading the token and subject from the request
 * message's fields. Both response methods only queue an entitlementResponseOperation task on the
 * handler, so the reply is built and sent later on the handler thread, whichever thread answers.
 */
package com.sylador.client;

public final class EntitlementRequest implements SylaDorEntitlementEvent {

    private CouplingEventHandler handler;
    private SylaDorMessage message;

    public EntitlementRequest(CouplingEventHandler handler, SylaDorMessage message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public final String getToken() {
        return message.getFieldsAsMap().get("token");
    }

    @Override
    public final String getSubject() {
        return message.getFieldsAsMap().get("subject");
    }

    @Override
    public final void response(boolean isAccepted) {
        handler.enqueue(new CouplingTask(message, CouplingTask.CouplingTaskType.entitlementResponseOperation, isAccepted));
    }

    @Override
    public final void response(boolean isAccepted, String motive) {
        handler.enqueue(new CouplingTask(message, CouplingTask.CouplingTaskType.entitlementResponseOperation, isAccepted, motive));
    }
}
