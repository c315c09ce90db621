package com.sylador.client;

/**
 * Receives log entries and delivered messages with their caller context.
 */
public interface LogSink {
    public void log(String event, String text, Object message);

    public void deliver(SylaDorMessage message, Object ctx);
}
