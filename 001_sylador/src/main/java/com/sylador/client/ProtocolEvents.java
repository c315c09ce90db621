package com.sylador.client;

/**
 * Callbacks for errors, responses, cancellation, connection state and reconnect attempt numbers.
 */
public interface ProtocolEvents {
    void onError(String message, Connection connection, String subject);

    void onResponse(String subject, Connection connection, Connection.SchedulerEvent event);

    void onCancel(Connection connection);

    void onConnected();

    void onDisconnected();

    void onReconnect(int attempt);
}
