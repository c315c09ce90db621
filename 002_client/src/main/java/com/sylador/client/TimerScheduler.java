/*
 * Runs one-shot keep-alive, reconnect and reset-ping tasks on a java.util.Timer. Each kind is held
 * in its own field, and scheduling it again cancels the previous one, so at most one task of each
 * kind is pending. The tasks never act on the connection directly; they send ClientCommands into
 * the connection's event loop. Delays come from computeTimeout: linear with jitter for quick
 * retries, then truncated exponential backoff or a fixed interval. After stop, the Timer rejects
 * new tasks with IllegalStateException.
 */
package com.sylador.client;

import java.util.Timer;
import java.util.TimerTask;

public final class TimerScheduler implements Scheduler {

    /**
     * The non-daemon timer thread keeps the JVM alive until stop() cancels it.
     */
    private final Timer timer = new Timer(false); // will not run as a daemon.
    private TimerTask keepAliveTask;
    private TimerTask resetPingTask;
    private TimerTask reconnectTask;
    /**
     * The delay used for keep-alive types other than CONNECT until setKeepAliveInterval is called.
     */
    private long keepAliveInterval = ConnectionConfig.jitteredTimeout;
    private final ConnectionConfig configuration;
    private final ClientState clientState;
    /**
     * Created once from the log events handler present at construction, and attached to every
     * command the tasks send.
     */
    final Session session;

    public TimerScheduler(ConnectionConfig configuration, ClientState clientState) {
        this.configuration = configuration;
        session = new LogEventsForwarder(this.configuration.getLogEventsHandler());
        this.clientState = clientState;
    }

    @Override
    public final void scheduleKeepAlive(final String connectionId, final Connection connection, final int timeoutType) {

        // The benchmark mode gets no keep-alive timer.
        if (connection.isBenchmarkMode()) {
            return;
        }

        if (keepAliveTask != null) {
            keepAliveTask.cancel();
        }

        // Only the CONNECT type uses the retry-based delay. A non-positive timeout schedules
        // nothing, and any earlier task stays cancelled.
        long timeout = keepAliveInterval;
        if (timeoutType == Connection.TaskType.CONNECT) {
            final int retries = connection.getRetryCount();
            // With zero retries this is jitteredTimeout; with any retries the result is raised to
            // at least 10000 ms.
            timeout = computeTimeout(retries, true);
        }

        if (timeout > 0) {

            keepAliveTask = new KeepAliveTask(connectionId, connection);
            timer.schedule(keepAliveTask, timeout);
        }
    }

    @Override
    public final void scheduleReconnect(final String connectionId, final Connection connection, final String disconnectInfo) {
        // Only a running connection whose current id matches is reconnected, so a repeated
        // disconnect for the same id is ignored.
        if (connection.getState() != Connection.RunState.RUNNING) {
            return;
        }

        // ignore a request that belongs to a connection id which is no longer current
        String currentConnectionId;
        if ((currentConnectionId = connection.getConnectionId()) == null || !currentConnectionId.equals(connectionId)) {
            return;
        }

        // The id is cleared before the loss is reported, so a second call, or a pending
        // KeepAliveTask holding the old id, returns early.
        connection.setConnectionId(null);
        connection.onConnectionLost(disconnectInfo, session);

        final int retries = connection.nextRetry();
        long timeout = computeTimeout(retries, false);

        if (reconnectTask != null) {
            reconnectTask.cancel();
        }

        // The task only queues RECONNECT, so the reconnect itself runs on the event loop thread
        // rather than the timer thread.
        reconnectTask = new TimerTask() {
            @Override
            public void run() {
                Channel eventLoop = connection.getEventLoop();
                eventLoop.send(new ClientCommand(ClientCommand.CommandType.RECONNECT, disconnectInfo, session));
            }
        };
        timer.schedule(reconnectTask, timeout);
    }

    @Override
    public final void setKeepAliveInterval(int value) {
        // Seconds become milliseconds with a 1.4 margin, for example 30 gives 42000; values above
        // 2147483 overflow the int multiplication.
        int interval = (int) ((value * 1000) * 1.4);
        keepAliveInterval = interval;
    }

    @Override
    public final void scheduleResetPing(final Connection connection) {
        if (resetPingTask != null) {
            resetPingTask.cancel();
        }

        resetPingTask = new TimerTask() {
            @Override
            public void run() {
                Channel eventLoop = connection.getEventLoop();
                eventLoop.send(new ClientCommand(ClientCommand.CommandType.SEND_RESET_PING, session));
            }
        };
        // A fixed delay of 900000 ms, which, unlike keep-alive, is not skipped in benchmark mode.
        timer.schedule(resetPingTask, 1000 * 60 * 15);  // in 15 minutes
    }

    @Override
    public final void cancel() {
        // Pending tasks are dropped but the Timer stays usable, unlike stop().
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
        }
        if (resetPingTask != null) {
            resetPingTask.cancel();
        }
        if (reconnectTask != null) {
            reconnectTask.cancel();
        }

    }

    @Override
    public final void stop() {
        timer.cancel();
    }

    private long computeTimeout(int retries, boolean keepAlive) {

        // Zero or negative retries return jitteredTimeout unchanged, without the keep-alive floor.
        long timeout = ConnectionConfig.jitteredTimeout;
        if (retries > 0) {
            if (retries <= configuration.getQuickReconnectMaxRetries()) {
                // For example, with an initial delay of 1000 and 2 retries, the result is 2000
                // minus 0 to 999, that is 1001 to 2000 ms.
                timeout = (long) ((retries * configuration.getQuickReconnectInitialDelay()) -
                        Math.floor(Math.random() * configuration.getQuickReconnectInitialDelay()));

            } else if (configuration.getReconnectPolicy().equals("TRUNCATED_EXPONENTIAL_BACKOFF")) {

                // With a 2000 interval, a quick-retry maximum of 3 and 5 retries, count is 2: 8000
                // minus 0 to 3999 gives 4001 to 8000 ms, capped at the max delay; the policy
                // string must not be null.
                int count = retries - configuration.getQuickReconnectMaxRetries();
                timeout = (long) (Math.min(
                        (configuration.getReconnectTimeInterval() * Math.pow(2, count)) - Math.floor(Math.random() * configuration.getReconnectTimeInterval() * count),
                        configuration.getReconnectMaxDelay()));
            } else {
                // Any other policy waits the plain interval on every retry past the quick ones.
                timeout = configuration.getReconnectTimeInterval();
            }

            if (keepAlive && timeout < 10000) {
                timeout = 10000;
            }
        }

        return timeout;
    }

    /**
     * An inner class, so it can reach the shared clientState and session.
     */
    final class KeepAliveTask extends TimerTask {

        private final String connectionId;
        private final Connection connection;

        public KeepAliveTask(String connectionId, Connection connection) {
            this.connectionId = connectionId;
            this.connection = connection;
        }

        @Override
        public final void run() {
            String currentConnectionId;
            // A task whose id has since been cleared or replaced does nothing.
            if ((currentConnectionId = connection.getConnectionId()) == null || !currentConnectionId.equals(connectionId)) {
                return;
            }
            // The shared state is reset to STATE_NEW before the timeout command is queued.
            clientState.setState(ClientState.State.STATE_NEW);
            Channel channel = connection.getEventLoop();
            channel.send(new ClientCommand(ClientCommand.CommandType.KEEP_ALIVE_TIMEOUT, connectionId, session));
        }
    }
}
