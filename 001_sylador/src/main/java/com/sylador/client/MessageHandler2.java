package com.sylador.client;

/**
 * Handles a message with its caller context and may throw any Exception.
 */
public interface MessageHandler2 {
    void handle(SylaDorMessage message, Object ctx) throws Exception;

    String[] getSubjects();
}
