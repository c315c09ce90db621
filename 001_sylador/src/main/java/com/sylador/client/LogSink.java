package com.sylador.client;

/**
 * Receives status notifications and delivered messages with their caller context.
 */
public interface LogSink {
    public void notifyStatus(String status, String info, Object context);

    public void deliver(SylaDorMessage message, Object ctx);
}
