package com.sylador.client;

/**
 * Defines an interface for a handler of a message received from a SylaDor cluster.
 */
public interface MessageHandler {

    /**
     * Returns the servers the handler should handle messages from.
     *
     * @return the servers the handler should handle messages from.
     */
    String[] getServers();

    /**
     * Method to be implemented for handling messages coming from {@link #getServers()}.
     *
     * @param message a message from a SylaDor cluster to be processed.
     */
    void onMessage(SylaDorMessage message, Object ctx) throws Exception;
}
