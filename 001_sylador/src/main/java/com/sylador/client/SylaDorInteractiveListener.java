package com.sylador.client;

/**
 * Implementers must also provide every SylaDorListener callback, alongside the Interactive
 * subscribe and unsubscribe events.
 */
public interface SylaDorInteractiveListener extends SylaDorListener {

    /**
     * Callback method that is called when the client subscribes to an Interactive subject.
     */
    void onSubscribe(String subject);

    /**
     * Callback method that is called when the client unsubscribes from an Interactive subject.
     */
    void onUnsubscribe(String subject);
}
