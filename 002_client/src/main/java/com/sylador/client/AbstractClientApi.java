/*
 * Exposes the client's public operations and turns each call into a ClientCommand sent through the
 * eventLoop Channel, while configuration setters write into the shared ConnectionConfig. Every
 * concrete public method takes the same ReentrantLock and releases it in a finally block, so calls
 * from different threads run one at a time against connected, the subject set and the config.
 * Command methods (subscribe, unsubscribe, pause, resume, onMessage) throw
 * UnsupportedOperationException unless connected is true. The setters throw unless it is false, so
 * configuration happens before connecting or after dispose. Connecting, listener and logging setup
 * are left to subclasses through the abstract methods.
 */
package com.sylador.client;

import com.sylador.client.utils.ProxyHandler;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementing MessageHandler makes onMessage the outgoing publish path: a message handed to it is
 * validated and queued for sending, not delivered to a listener.
 */
public abstract class AbstractClientApi implements MessageHandler {

    /**
     * Reentrant, so a method that already holds the lock could call another locked method on the
     * same thread without blocking itself.
     */
    protected final Lock lock = new ReentrantLock();

    protected ClientLogger logger;

    /**
     * Splits the API in two: command methods need it true and configuration setters need it false.
     * Dispose sets it back to false.
     */
    protected boolean connected = false;

    protected Connection connection;

    protected Notifier notifier;

    /**
     * Interrupted and set to null by dispose.
     */
    protected CouplingEventHandler couplingThread = null;

    protected String[] servers;

    /**
     * Maps a subject prefix to its event types. A later setInteractiveEventFilters call for the
     * same prefix replaces the earlier entry.
     */
    protected Map<String, Set<SylaDorInteractiveListener.InteractiveEventType>> interactiveFilters = new HashMap<>();

    /**
     * Local record of the subjects passed to subscribe and not yet unsubscribed. Being a set,
     * subscribing the same subject twice keeps one entry.
     */
    private Set<String> subjects = new HashSet<>();

    /**
     * Carries every command out of this class. Dispose sends it a final dispose command, closes it
     * and clears the reference.
     */
    protected Channel eventLoop;

    /**
     * Target of all the setters below; they only run while connected is false.
     */
    protected ConnectionConfig config;

    public abstract void connect3(String[] servers, Object ctx) throws UnknownHostException;

    public abstract void connect4(Object ctx);

    public abstract SylaDorListener getListener();

    public abstract void setListener(SylaDorListener listener);

    public abstract void setLogging(SylaDorLogLevel logLevel, File logFile, int logRotateLimit) throws IOException;

    public abstract void setLogEventsHandler(SylaDorLogEvents logEvents);

    /**
     * Checks the arguments, adds the subjects to the local set and queues one SUBSCRIBE command
     * for the whole list. Conflation and history must be zero or more; for example, history -1
     * throws before anything is recorded or sent.
     */
    public final void subscribe(final List<String> subjects, final int conflation, final int history, final Object context) {

        lock.lock();

        try {

            // The connected check runs first, so an unconnected client reports that error even
            // when the other arguments are also invalid.
            if(!connected) throw new UnsupportedOperationException("use setServers(String[] servers) first");

            if (conflation < 0) {
                throw new UnsupportedOperationException("Error: subscribeWithConflation() - the argument conflationMillis should be a positive number or zero!");
            }

            if (history < 0) {
                throw new UnsupportedOperationException("Error: subscribeWithHistory() - the argument numberOfHistoricalMessages should be a positive number or zero!");
            }

            logger.info(new StringBuilder()
                    .append("SylaDor client API subscribing to: ").append(Arrays.toString(subjects.toArray())).toString());

            // The set update and the send both happen under the lock, so concurrent subscribe and
            // unsubscribe calls reach the set and the event loop in the same order.
            this.subjects.addAll(subjects);

            // logEvent records SUBSCRIBE_EVENT only when the context is a SylaDorLogEvents, and
            // returns the context unchanged so it travels with the command.
            eventLoop.send(new ClientCommand(ClientCommand.CommandType.SUBSCRIBE, subjects, conflation,  history,
                    ClientUtils.logEvent(context, "SUBSCRIBE_EVENT", subjects.toArray())));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Mirrors subscribe without argument checks: removes the subjects from the local set and
     * queues an UNSUBSCRIBE command with conflation and history set to 0. Subjects that were never
     * subscribed leave the set unchanged but are still sent.
     */
    public final void unsubscribe(final List<String> subjects, final Object context) {
        lock.lock();

        try {

            if(!connected) throw new UnsupportedOperationException("use setServers(String[] servers) first");

            logger.info(new StringBuilder()
                    .append("SylaDor client API unsubscribing from: ").append(Arrays.toString(subjects.toArray())).toString());

            this.subjects.removeAll(subjects);

            eventLoop.send(new ClientCommand(ClientCommand.CommandType.UNSUBSCRIBE, subjects, 0, 0,
                    ClientUtils.logEvent(context, "UNSUBSCRIBE_EVENT", subjects.toArray())));

        } finally {
            lock.unlock();
        }
    }

    /**
     * Queues a PAUSE command with no subjects; the logged info is an empty string.
     */
    public final void pause(final Object context) {
        lock.lock();

        try {

            if(!connected) throw new UnsupportedOperationException("use setServers(String[] servers) first");

            logger.info("SylaDor client API pause");

            eventLoop.send(new ClientCommand(ClientCommand.CommandType.PAUSE, ClientUtils.logEvent(context, "PAUSE_EVENT", "")));

        } finally {
            lock.unlock();
        }
    }

    /**
     * Counterpart of pause: queues a RESUME command with no subjects.
     */
    public final void resume(final Object context) {
        lock.lock();

        try {

            if(!connected) throw new UnsupportedOperationException("use setServers(String[] servers) first");

            logger.info("SylaDor client API resume");

            eventLoop.send(new ClientCommand(ClientCommand.CommandType.RESUME, ClientUtils.logEvent(context, "RESUME_EVENT", "")));

        } finally {
            lock.unlock();
        }
    }

    /**
     * Validates an outgoing message and queues the publish command built by
     * ClientCommand.ServerSelector. For example, "/news/sports" passes the subject check while
     * "news" or "/a//b" fails. Content may be empty but not null.
     */
    @Override
    public final void onMessage(final SylaDorMessage sylaDorMessage, final Object context) throws Exception {

        lock.lock();

        try {
            if (!connected) throw new UnsupportedOperationException("use setServers(String[] servers) first");

            final String subject = sylaDorMessage.getSubject();
            final String content = sylaDorMessage.getContent();

            // The null and empty tests come before the pattern test, so the regex matcher is never
            // given null.
            if (subject == null || subject.length() == 0 || !ClientUtils.isValidSubject(subject)) {
                // Bad messages raise a checked Exception rather than
                // UnsupportedOperationException, so callers of onMessage must handle it.
                throw new Exception(new StringBuilder()
                        .append("message with invalid subject: ")
                        .append(subject != null ? subject : "null").toString());
            }

            if (content == null) {
                throw new Exception("message with null content");
            }

            eventLoop.send(ClientCommand.ServerSelector.publish(sylaDorMessage, ClientUtils.logEvent(context, "PUBLISH_EVENT", sylaDorMessage)));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tears down in a fixed order: mark disconnected, queue a dispose command and close the loop,
     * then interrupt the notifier and coupling threads. A second call finds connected false and
     * returns after logging, so dispose can be called repeatedly.
     */
    public final void dispose(final Object context) {

        lock.lock();
        try {
            logger.info("SylaDor client API disposing.");

            if (connected == false)
                return;

            // Cleared first, so command methods start throwing and the setters become usable once
            // the lock is released.
            connected = false;

            if (eventLoop != null) {
                // The send must come before close. EventLoop.send only queues while the loop is
                // running; after close it passes the command's context to release instead of
                // queuing it.
                eventLoop.send(ClientCommand.ServerSelector.dispose(ClientUtils.logEvent(context, "DISPOSE_EVENT", "")));
                eventLoop.close();
                this.eventLoop = null;
            }
            if (notifier != null) {
                // The notifier is interrupted through a cast to Thread. Any exception from the
                // cast or the interrupt is ignored, and the null assignment after it is then
                // skipped.
                try {
                    ((Thread)notifier).interrupt();
                    notifier = null;
                } catch (Exception e) { }
            }

            if (couplingThread != null) {
                // Same pattern as the notifier: an exception from interrupt is ignored and the
                // field keeps its value.
                try {
                    couplingThread.interrupt();
                    couplingThread = null;
                } catch (Exception e) { }
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the array held in the field itself, so the lock covers only the read of the
     * reference.
     */
    @Override
    public final String[] getServers() {
        lock.lock();

        try {
            return servers;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a new LinkedList built under the lock, so callers can iterate or modify it without
     * touching the internal set. Its order follows the HashSet, not the order of the subscribe
     * calls.
     */
    public final Collection<String> getSubjects() {
        lock.lock();

        try {
            return new LinkedList<>(subjects);
        } finally {
            lock.unlock();
        }
    }

    public final void setServersDownBeforeNotify(int serversDownBeforeNotify) {
        lock.lock();

        try {
            if(connected) throw new UnsupportedOperationException("use dispose() first");
            // Stored as given. The delay setters below, by contrast, convert seconds to
            // milliseconds.
            config.setServersDownBeforeNotify(serversDownBeforeNotify);
            this.logger.info(new StringBuilder()
                    .append("SylaDor client API configuring the number of failed connection attemps before sending a notification: ").append(serversDownBeforeNotify).toString());

        } finally {
            lock.unlock();
        }
    }

    public final void setEncryption(boolean encryption) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring encryption to: ").append(encryption).toString());

            config.setEncryption(encryption);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the fact that a token was set is logged, not its value. Unlike setExternalToken, no
     * null check is made.
     */
    public final void setEntitlementToken(String entitlementToken) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            config.setEntitlementToken(entitlementToken);
            logger.info("SylaDor client API configuring entitlement token");
        } finally {
            lock.unlock();
        }
    }

    public final void setTimestamp(boolean timestamp) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            config.setTimestamp(timestamp);;
            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring timestamp: ").append(timestamp).toString());
        } finally {
            lock.unlock();
        }
    }

    public final void setBenchmarkMode(boolean benchmarkMode) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            config.setBenchmarkMode(benchmarkMode);
            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring benchmarkMode: ").append(benchmarkMode).toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Values below 2 are rejected: 1 throws IllegalArgumentException, while 2 is stored.
     */
    public final void setQuickReconnectMaxRetries(int quickReconnectMaxRetries) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            if (quickReconnectMaxRetries < 2) {
                throw new IllegalArgumentException("Error: setQuickReconnectMaxRetries() - the argument must be higher than 2!");
            }

            config.setQuickReconnectMaxRetries(quickReconnectMaxRetries);

            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring quickReconnect max retries to: ").append(quickReconnectMaxRetries).toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes seconds and stores milliseconds; zero or negative values throw.
     */
    public final void setQuickReconnectInitialDelay(int quickReconnectInitialDelay) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            if (quickReconnectInitialDelay <= 0) {
                throw new IllegalArgumentException("Error: setQuickReconnectInitialDelay() - the argument must be higher than 1!");
            }

            // For example, 3 becomes 3000. The multiply uses int arithmetic, so the result is
            // exact only up to 2147483 seconds.
            config.setQuickReconnectInitialDelay(quickReconnectInitialDelay * 1000);

            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring quickReconnectInitial delay to: ")
                    .append(quickReconnectInitialDelay).toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the two exact strings pass, compared case-sensitively. The string itself is stored, not
     * translated.
     */
    public final void setReconnectPolicy(String reconnectPolicy) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            if (reconnectPolicy == null ||
                    (!reconnectPolicy.equals("CONSTANT_WINDOW_BACKOFF") &&
                            !reconnectPolicy.equals("TRUNCATED_EXPONENTIAL_BACKOFF"))) {
                throw new IllegalArgumentException("Error: setReconnectPolicy() - the argument must be either " +
                        "SylaDorListener.CONSTANT_WINDOW_BACKOFF or SylaDorListener.TRUNCATED_EXPONENTIAL_BACKOFF!");
            }

            config.setReconnectPolicy(reconnectPolicy);

            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring reconnect policy to: ").append(reconnectPolicy).toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same seconds-to-milliseconds rule as setQuickReconnectInitialDelay: 5 is stored as 5000.
     */
    public final void setReconnectTimeInterval(int reconnectTimeInterval) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            if (reconnectTimeInterval <= 0) {
                throw new IllegalArgumentException("Error: setReconnectTimeInterval() - the argument must be higher than 1!");
            }

            config.setReconnectTimeInterval(reconnectTimeInterval * 1000);
            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring setReconnectTime interval  to: ").append(reconnectTimeInterval).toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same conversion: 30 is stored as 30000. Zero or negative values throw.
     */
    public final void setReconnectMaxDelay(int reconnectMaxDelay) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            if (reconnectMaxDelay <= 0) {
                throw new IllegalArgumentException("Error: setReconnectMaxDelay() - the argument must be higher than 1!");
            }

            config.setReconnectMaxDelay(reconnectMaxDelay * 1000);
            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring setReconnectMax delay  to: ").append(reconnectMaxDelay).toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every prefix in the list is mapped to the same set object that was passed in, so all those
     * entries share it. An empty prefix list changes nothing, and a null list throws
     * NullPointerException from the loop.
     */
    public final void setInteractiveEventFilters(Set<SylaDorInteractiveListener.InteractiveEventType> interactiveEventTypes, List<String> subjectPrefixes) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            for (String subjectPrefix : subjectPrefixes) {
                interactiveFilters.put(subjectPrefix, interactiveEventTypes);
                logger.info(new StringBuilder()
                        .append("SylaDor client API configuring interactive event filters to prefix: [")
                        .append(subjectPrefix)
                        .append("] with filters: ")
                        .append(Arrays.toString(interactiveEventTypes.toArray()))
                        .toString());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rejects null before touching config. Only the fact that a token was set is logged, not its
     * value.
     */
    public final void setExternalToken(String externalToken) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            if (externalToken == null) {
                throw new IllegalArgumentException("Error: setExternalToken() - the argument is null!!");
            }

            config.setExternalToken(externalToken);

            logger.info("SylaDor client API configuring externalToken");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Turns the public string name into ConnectionConfig's enum; the log line records the string
     * that was given.
     */
    public final void setTransport(String transportType) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("use dispose() first");

            if (transportType == null ||
                    (!transportType.equals("TRANSPORT_WEBSOCKET") &&
                            !transportType.equals("TRANSPORT_HTTP"))) {
                throw new IllegalArgumentException("Error: setTransport() - invalid argument; expected " +
                        "SylaDorListener.TRANSPORT_WEBSOCKET or SylaDorListener.TRANSPORT_HTTP");
            }

            // TRANSPORT_WEBSOCKET selects the alternate transport, TRANSPORT_HTTP the default one.
            if ("TRANSPORT_WEBSOCKET".equals(transportType)) {
                config.setTransportType(ConnectionConfig.TransportType.ALTERNATE_TRANSPORT);
            } else {
                config.setTransportType(ConnectionConfig.TransportType.DEFAULT_TRANSPORT);
            }


            logger.info(new StringBuilder()
                    .append("SylaDor client API configuring transport type to: ").append(transportType).toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Null is refused before config is touched, and the accepted handler is logged through its
     * toString.
     */
    public final void setProxy(ProxyHandler proxyHandler) {
        lock.lock();

        try {
            if (connected) throw new UnsupportedOperationException("Error: setProxy() - already connected; use this method before connect()");

            if (proxyHandler == null) {
                throw new IllegalArgumentException("Error: setProxy() - proxyHandler - null argument");
            }

            config.setProxy(proxyHandler);


            logger.info(new StringBuilder().append("Configuring proxy to: ").append(proxyHandler).toString());
        } finally {
            lock.unlock();
        }
    }


}
