package com.sylador.client;

/**
 * Outbound path for Message objects, with send and shutdown as separate calls.
 */
public interface Outgoing {
    void send(Message message);

    void shutdown();
}
