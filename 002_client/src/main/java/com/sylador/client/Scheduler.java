/*
 * Timer operations a connection uses for keep-alive, reconnect and reset-ping tasks, plus
 * cancelling pending tasks and stopping the scheduler outright.
 */
package com.sylador.client;

public interface Scheduler {

    void scheduleKeepAlive(String connectionId, Connection connection, int timeoutType);

    void scheduleReconnect(String connectionId, Connection connection, String disconnectInfo);

    void scheduleResetPing(Connection connection);

    void cancel();

    void stop();

    void setKeepAliveInterval(int value);

}
