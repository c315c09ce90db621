package com.sylador.client;

/**
 * Callbacks for errors and responses, and calls that schedule the reset ping, set the ping time and
 * cancel or stop the timers.
 */
public interface ProtocolEvents {
    void onError(String connectionId, Connection connection, String disconnectInfo);

    void onResponse(String connectionId, Connection connection, Connection.SchedulerEvent event);

    void scheduleResetPing(Connection connection);

    void cancelTasks();

    void shutdown();

    void setPingTime(int seconds);
}
