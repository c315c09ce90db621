/*
 * Schedules a connection's timed work on one Timer: a keep-alive watchdog re-armed by every
 * response, a reconnect after an error using retry backoff, and a one-shot reset-ping request.
 * Each task only posts a Message to the connection's event loop, so the actual work runs on that
 * loop's thread. Scheduling a task cancels the previous task of the same kind, so at most one of
 * each is pending. cancelTasks drops all three, and shutdown ends the timer.
 */
package com.sylador.client;

import java.util.Timer;
import java.util.TimerTask;

public final class KeepAliveManager implements ProtocolEvents {

    /**
     * The non-daemon timer thread keeps the JVM alive until shutdown cancels it.
     */
    private final Timer timer = new Timer(false);

    private TimerTask keepAliveTask;
    private TimerTask resetPingTask;
    private TimerTask reconnectTask;

    /**
     * Watchdog delay in ms after responses other than CONNECT; it holds the default until
     * setPingTime replaces it.
     */
    private long timeout = ConnectionConfig.DEFAULT_RECONNECT_DELAY;

    private final ConnectionConfig configuration;
    private final ConnectionState clientState;
    final VerboseLog verboseLog;

    public KeepAliveManager(ConnectionConfig configuration, ConnectionState clientState) {
        this.configuration = configuration;
        this.verboseLog = new ForwardingLogEvents(this.configuration.getVerboseLogEvents());
        this.clientState = clientState;
    }

    @Override
    public final void onResponse(final String connectionId, final Connection connection, Connection.SchedulerEvent event) {
        if (connection.isReconnectEnabled()) {
            // While reconnect is enabled, no watchdog is armed here.
            return;
        }

        if (keepAliveTask != null) {
            // Each response pushes the deadline forward by cancelling the pending watchdog before
            // a new one is scheduled.
            keepAliveTask.cancel();
        }

        long delay = timeout;

        // On CONNECT the wait follows the retry backoff, with a 10 s floor. Otherwise it is the
        // interval last set by setPingTime.
        if (event == Connection.SchedulerEvent.CONNECT) {
            final int retries = connection.getCounter();
            delay = computeTimeout(retries, true);
        }

        // A zero or negative delay arms no watchdog, which turns the keep-alive check off.
        if (delay > 0) {
            keepAliveTask = new KeepAliveTask(connectionId, connection);
            timer.schedule(keepAliveTask, delay);
        }
    }

    final class KeepAliveTask extends TimerTask {

        private final String connectionId;
        private final Connection connection;
        private KeepAliveManager owner;

        public KeepAliveTask(String connectionId, Connection connection) {
            this.owner = KeepAliveManager.this;
            this.connectionId = connectionId;
            this.connection = connection;
        }

        @Override
        public final void run() {
            String currentConnectionId;
            // Acts only if the connection still carries the id it had when this task was
            // scheduled, so a watchdog left over from an older connection does nothing.
            if ((currentConnectionId = connection.getConnectionId()) != null && currentConnectionId.equals(connectionId)) {
                owner.clientState.setState(ConnectionState.State.DISCONNECTED);
                connection.getEventLoop()
                        .send(Message.Factory.disconnect(connectionId,
                                "connection_active_close_keep_alive", owner.verboseLog));
            }
        }
    }

    @Override
    public final void onError(final String connectionId, final Connection connection, final String disconnectInfo) {
        if (connection.getState() != Connection.RunState.RUNNING) {
            return;
        }

        String currentConnectionId;
        if ((currentConnectionId = connection.getConnectionId()) == null || !currentConnectionId.equals(connectionId)) {
            return;
        }

        // Clearing the id first makes later errors and stale watchdogs for this connection return
        // early.
        connection.setConnectionId(null);
        connection.onDisconnect(disconnectInfo, verboseLog);
        connection.notifyPendingClosures(verboseLog);

        // nextCounter advances the retry count used for backoff; this delay has no 10 s floor,
        // unlike the CONNECT watchdog.
        final int retries = connection.nextCounter();
        final long delay = computeTimeout(retries, false);

        if (reconnectTask != null) {
            reconnectTask.cancel();
        }

        reconnectTask = new TimerTask() {
            @Override
            public final void run() {
                connection.getEventLoop().send(new Message(Message.Operation.RECONNECT, disconnectInfo, verboseLog));
            }
        };

        timer.schedule(reconnectTask, delay);
    }

    @Override
    public final void setPingTime(final int seconds) {
        // Adds 40 percent slack over the server's ping interval: 30 s gives 42000 ms.
        this.timeout = (int)(seconds * 1000 * 1.4);
    }

    @Override
    public final void scheduleResetPing(final Connection connection) {
        if (resetPingTask != null) {
            resetPingTask.cancel();
        }

        resetPingTask = new TimerTask() {
            @Override
            public final void run() {
                connection.getEventLoop()
                        .send(new Message(Message.Operation.SEND_RESET_PING, verboseLog));
            }
        };

        // Runs once, 15 minutes after scheduling; another reset needs another call.
        timer.schedule(resetPingTask, 15 * 60 * 1000L);
    }

    @Override
    public final void cancelTasks() {
        if (keepAliveTask != null)
            keepAliveTask.cancel();

        if (resetPingTask != null)
            resetPingTask.cancel();

        if (reconnectTask != null)
            reconnectTask.cancel();
    }

    @Override
    public final void shutdown() {
        timer.cancel();
    }

    /**
     * Zero retries give the default delay. For quick retries with an initial delay of 5000 and
     * retries 2, the result is 10000 minus a random 0 to 4999, so 5001 to 10000 ms. Under
     * truncated backoff, count is retries minus the quick maximum: an interval of 1000 with count
     * 3 gives 8000 minus 0 to 2999, capped at the maximum delay. Any other policy uses the fixed
     * interval.
     */
    private long computeTimeout(int retries, boolean verifyTimeout) {
        long delay = ConnectionConfig.DEFAULT_RECONNECT_DELAY;

        if (retries > 0) {
            if (retries <= configuration.getQuickReconnectMaxRetries()) {
                delay = (long) ((retries * configuration.getQuickReconnectInitialDelay()) - Math.floor((Math.random() * configuration.getQuickReconnectInitialDelay())));
            } else if (configuration.getReconnectPolicy().equals("TRUNCATED_EXPONENTIAL_BACKOFF")) {
                int count = (retries - configuration.getQuickReconnectMaxRetries());
                delay = (long) Math.min((configuration.getReconnectTimeInterval() * Math.pow(2, count)) - Math.floor(Math.random() * configuration.getReconnectTimeInterval() * (count)), configuration.getReconnectMaxDelay());
            } else {
                delay = configuration.getReconnectTimeInterval();
            }
            if (verifyTimeout && delay < 10 * 1000) {
                delay = 10 * 1000;
            }
        }

        return delay;
    }

}
