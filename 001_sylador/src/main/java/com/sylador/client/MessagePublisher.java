package com.sylador.client;

/**
 * Publishes a message with its caller context and may throw any Exception.
 */
public interface MessagePublisher {
    void publish(SylaDorMessage message, Object ctx) throws Exception;

    String[] getServers();
}
