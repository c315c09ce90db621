/*
 * Validates client calls, records subscriptions and settings in the shared ConnectionConfig, and,
 * while connected, turns each operation into a Message handed to eventLoop.send. Subscribe,
 * unsubscribe and entitlement-token calls update config whether or not the client is connected,
 * and they send only when connected. Pause, resume and publish refuse to run unless connected. The
 * connected flag, config, eventLoop and the helper thread references are shared state, read and
 * written under lock. Each caller context passes through ClientUtils.fireEvent, which may log it
 * and returns it unchanged, so it travels inside the outgoing message.
 */
package com.sylador.client;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every public operation except checkMessageSizeLimit holds lock. Setters that guard on connected
 * refuse to run once connected.
 */
public abstract class AbstractSylaDorClient implements MessagePublisher {
    /**
     * Reentrant, so code already holding it can call the other public methods here without
     * blocking on itself. It guards connected, config, eventLoop and the helper references.
     */
    protected final Lock lock = new ReentrantLock();

    private final MessageEncoder compressor = new MessageEncoder();

    protected ClientLogger logger = DefaultLogger.INSTANCE;


    /**
     * Separates the pre-connect phase, where the guarded setters are allowed, from the sending
     * phase; disconnect resets it to false.
     */
    protected boolean connected = false;

    protected Connection connection;

    /**
     * Typed as LogSink, yet disconnect casts it to Thread in order to interrupt it.
     */
    protected LogSink listenerNotifier;

    protected String[] servers;

    /**
     * Receives every outgoing Message. disconnect shuts it down and sets it to null, after which
     * the connected check keeps the sending paths from touching it.
     */
    protected Outgoing eventLoop;

    /**
     * Holds subjects, recovery offsets, headers and the pre-connect settings.
     * checkMessageSizeLimit treats a max message size of -1 as not yet connected.
     */
    protected ConnectionConfig config;

    protected InteractiveEventHandler interactiveEventHandler = null;

    /**
     * Filled only by advertiseInteractiveSubjects before connecting, with subjects that passed
     * isValidWildcardSubject.
     */
    protected Set<String> wildcardSubjects = new HashSet<>();

    /**
     * The whole list is validated before anything is recorded, so one bad subject rejects the call
     * and leaves config unchanged. A history of 0 is accepted and -1 is not.
     */
    public final void subscribeWithHistory(List<String> subjects, int history, Object context) {
        lock.lock();
        try {
            if (subjects == null || subjects.size() == 0 || !ClientUtils.areValidSubjects(subjects)) {
                throw new UnsupportedOperationException("Error: subscribe() - invalid argument; expected a list of valid topics");
            }

            if (history < 0) {
                throw new UnsupportedOperationException("Error: subscribeWithHistory() - invalid second argument; expected an integer higher or equal to 0");
            }

            logger.info("Subscribing to: " + Arrays.toString(subjects.toArray()));

            // Recording in config first keeps the subscription in config even while disconnected,
            // when the send below is skipped.
            config.addSubjects(subjects, history);
            if (connected) {
                // fireEvent hands back the same context, so the message carries the caller's
                // context.
                eventLoop.send(Message.Factory.subscribe(subjects, history, ClientUtils.fireEvent(context, "SUBSCRIBE_EVENT", subjects.toArray())));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Epoch and seq must each be 0 or more, so (0, 0) is accepted.
     */
    public final void subscribeFromOffset(String subject, int epoch, int seq, Object context) {
        lock.lock();
        try {
            if (subject == null || subject.length() == 0 || !ClientUtils.isValidSubject(subject)) {
                throw new UnsupportedOperationException("Error: subscribeFromOffset() - invalid argument; expected a valid topic");
            }

            if (epoch < 0) {
                throw new UnsupportedOperationException("Error: subscribeFromOffset() - invalid epoch argument; expected an integer higher or equal to 0");
            }

            if (seq < 0) {
                throw new UnsupportedOperationException("Error: subscribeFromOffset() - invalid seq argument; expected an integer higher or equal to 0");
            }

            logger.info("Subscribing to: " + subject + ", from offset {epoch=" + epoch + ", seq=" + seq + "}");

            config.addRecoverySubject(subject, epoch, seq);

            if (connected) {
                // The message itself asks for history 0 and carries no epoch or seq; the offset is
                // held only through config.addRecoverySubject.
                eventLoop.send(Message.Factory.subscribe(Collections.singletonList(subject), 0, ClientUtils.fireEvent(context, "SUBSCRIBE_EVENT", subject)));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Validation mirrors subscribeWithHistory. Config loses the subjects before any message is
     * sent, and loses them even while disconnected.
     */
    public final void unsubscribe(List<String> subjects, Object context) {
        lock.lock();
        try {
            if (subjects == null || subjects.size() == 0 || !ClientUtils.areValidSubjects(subjects)) {
                throw new UnsupportedOperationException("Error: unsubscribe() - invalid argument; expected a list of valid topics");
            }

            config.removeSubjects(subjects);

            logger.info("Unsubscribing from: " + Arrays.toString(subjects.toArray()));

            if (connected) {
                eventLoop.send(new Message(Message.Operation.UNSUBSCRIBE, subjects, 0, ClientUtils.fireEvent(context, "UNSUBSCRIBE_EVENT", subjects.toArray())));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike subscribe, this has nothing to record for later, so it refuses to run before connect.
     * No local state changes; only the PAUSE message is queued.
     */
    public final void pause(Object context) {
        lock.lock();
        try {
            if (!connected) {
                throw new UnsupportedOperationException("Error: pause() - not connected; use this method after connect()");
            }
            logger.info("sylador client calls pause");
            eventLoop.send(new Message(Message.Operation.PAUSE, ClientUtils.fireEvent(context, "PAUSE_EVENT", "")));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same rule as pause: only a RESUME message is sent, and only while connected.
     */
    public final void resume(Object context) {
        lock.lock();
        try {
            if (!connected) {
                throw new UnsupportedOperationException("Error: resume() - not connected; use this method after connect()");
            }
            logger.info("sylador client calls resume");
            eventLoop.send(new Message(Message.Operation.RESUME, ClientUtils.fireEvent(context, "RESUME_EVENT", "")));
        } finally {
            lock.unlock();
        }
    }




    /**
     * Checks run in the order connected, subject, content, so a disconnected call fails on the
     * connection check even with a bad message. A null message throws NullPointerException at
     * getSubject. Example: subject "/a" with a zero-length content array is rejected; with one
     * byte it is sent.
     */
    @Override
    public final void publish(SylaDorMessage message, Object context) {
        this.lock.lock();
        try {
            if (!this.connected) {
                throw new UnsupportedOperationException("Error: publish() - not connected; use this method after connect()");
            } else {
                String subject = message.getSubject();
                byte[] bytes = message.getContent();
                if (subject != null && subject.length() != 0 && ClientUtils.isValidSubject(subject)) {
                    if (bytes != null && bytes.length > 0) {
                        this.eventLoop.send(new Message(Message.Operation.PUBLISH, message, ClientUtils.fireEvent(context, "PUBLISH_EVENT", message)));
                    } else {
                        throw new UnsupportedOperationException("Error: publish() - invalid argument; expected a valid message with a non-empty content");
                    }
                } else {
                    throw new UnsupportedOperationException("Error: publish() - invalid argument; expected a valid message with a non-empty topic: " + (subject != null ? subject : "null"));
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Does nothing beyond logging when not connected, so a second call is harmless. Clearing
     * connected first, under the lock, means no other public method sends to the loop while it is
     * torn down.
     */
    public final void disconnect(Object context) {
        this.lock.lock();
        try {
            this.logger.info("Disconnect from push server and release all resources.");
            if (this.connected) {
                this.connected = false;
                if (this.eventLoop != null) {
                    // The dispose message is sent and the loop shut down before the loop reference is
                    // dropped.
                    this.eventLoop.send(Message.Factory.dispose(ClientUtils.fireEvent(context, "DISPOSE_EVENT", "")));
                    this.eventLoop.shutdown();
                    this.eventLoop = null;
                }

                if (this.listenerNotifier != null) {
                    // Any exception from the cast or the interrupt is swallowed, so the rest of
                    // the cleanup still runs, and the field is nulled either way.
                    try {
                        ((Thread) this.listenerNotifier).interrupt();
                    } catch (Exception e) {
                    }

                    this.listenerNotifier = null;
                }

                if (this.interactiveEventHandler != null) {
                    try {
                        this.interactiveEventHandler.interrupt();
                    } catch (Exception e) {
                    }

                    this.interactiveEventHandler = null;
                }

            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Returns the stored array itself, not a copy, so a caller who changes an element changes
     * servers.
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
     * Copies the key set into a new LinkedList under the lock, so the caller gets a snapshot that
     * later subscribe or unsubscribe calls do not alter.
     */
    public final List<String> getSubscriptions() {
        lock.lock();
        try {
            return new LinkedList<>(config.getSubjects().keySet());
        } finally {
            lock.unlock();
        }
    }

    public final void setNotifyAfterFailedConnectionAttempts(int numberOfServersDown) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: notifyAfterFailedConnectionAttempts() - already connected; use this method before connect()");
            }

            // Must be 1 or more; 0 and negatives are rejected.
            if (numberOfServersDown <= 0) {
                throw new UnsupportedOperationException("Error: notifyAfterFailedConnectionAttempts() - invalid argument; expected a positive integer");
            }

            config.setServersDownBeforeNotify(numberOfServersDown);

            logger.info("Configuring the number of failed connection attempts before sending a notification: " + numberOfServersDown);
        } finally {
            lock.unlock();
        }
    }


    public final void setEncryption(boolean encryption) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setEncryption() - already connected; use this method before connect()");
            }

            config.setEncryption(encryption);

            logger.info("Configuring encryption to: " + encryption);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike the guarded setters, this one works while connected. Config always takes the new
     * token, and a connected client also sends RENEW_ENTITLEMENT_TOKEN so the running connection
     * receives it.
     */
    public final void setEntitlementToken(String entitlementToken, Object context) {
        lock.lock();
        try {

            if (entitlementToken == null || entitlementToken.length() == 0) {
                throw new UnsupportedOperationException("Error: setEntitlementToken() - invalid token, null or empty.");
            }

            config.setEntitlementToken(entitlementToken);

            logger.info("Configuring entitlement token");

            if (connected) {
                eventLoop.send(new Message(Message.Operation.RENEW_ENTITLEMENT_TOKEN, entitlementToken, ClientUtils.fireEvent(context, "AUTHORIZATION_TOKEN_UPDATE", entitlementToken)));
            }
        } finally {
            lock.unlock();
        }
    }

    public final void setTimestamp(boolean value) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setTimestamp() - already connected; use this method before connect()");
            }

            config.setTimestamp(value);

            logger.info("Configuring timestamp: " + value);
        } finally {
            lock.unlock();
        }
    }

    public final void setBenchmarkMode(boolean value) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setBenchmarkMode() - already connected; use this method before connect()");
            }

            config.setBenchmarkMode(value);

            logger.info("Configuring benchmarkMode: " + value);
        } finally {
            lock.unlock();
        }
    }

    public final void setQuickReconnectMaxRetries(int maxRetries) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setQuickReconnectMaxRetries() - already connected; use this method before connect()");
            }

            // The minimum is 2; a value of 1 throws IllegalArgumentException.
            if (maxRetries < 2) {
                throw new IllegalArgumentException("Error: setQuickReconnectMaxRetries() - invalid argument; expected an integer higher or equal to 2");
            }

            config.setQuickReconnectMaxRetries(maxRetries);

            logger.info("Configuring quickReconnect max retries to: " + maxRetries);
        } finally {
            lock.unlock();
        }
    }

    public final void setQuickReconnectInitialDelay(int seconds) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setQuickReconnectInitialDelay() - already connected; use this method before connect()");
            }

            if (seconds <= 0) {
                throw new IllegalArgumentException("Error: setQuickReconnectInitialDelay() - invalid argument; expected an integer higher or equal to 1");
            }

            // Seconds are stored as milliseconds, so 5 becomes 5000. Values above 2147483 overflow
            // int in the multiplication.
            config.setQuickReconnectInitialDelay(seconds * 1000);

            logger.info("Configuring quickReconnectInitial delay to: " + seconds);
        } finally {
            lock.unlock();
        }
    }

    public final void setReconnectPolicy(String policy) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setReconnectPolicy() - already connected; use this method before connect()");
            }

            // Matching is exact and case-sensitive, so "constant_window_backoff" is rejected.
            if (policy == null ||
                    !(policy.equals("CONSTANT_WINDOW_BACKOFF") ||
                            policy.equals("TRUNCATED_EXPONENTIAL_BACKOFF"))) {
                throw new IllegalArgumentException("Error: setReconnectPolicy() - invalid argument; expected SylaDorClient.CONSTANT_WINDOW_BACKOFF or SylaDorClient.TRUNCATED_EXPONENTIAL_BACKOFF");
            }

            config.setReconnectPolicy(policy);

            logger.info("Configuring reconnect policy to: " + policy);
        } finally {
            lock.unlock();
        }
    }

    public final void setReconnectTimeInterval(int seconds) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setReconnectTimeInterval() - already connected; use this method before connect()");
            }

            if (seconds <= 0) {
                throw new IllegalArgumentException("Error: setReconnectTimeInterval() - invalid argument; expected an integer higher or equal to 1");
            }

            // Stored in milliseconds, like the quick-reconnect delay.
            config.setReconnectTimeInterval(seconds * 1000);

            logger.info("Configuring setReconnectTime interval " + " to: " + seconds);
        } finally {
            lock.unlock();
        }
    }

    public final void setReconnectMaxDelay(int seconds) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setReconnectMaxDelay() - already connected; use this method before connect()");
            }

            if (seconds <= 0) {
                throw new IllegalArgumentException("Error: setReconnectMaxDelay() - invalid argument; expected an integer higher or equal to 1");
            }

            // Stored in milliseconds, so 30 becomes 30000.
            config.setReconnectMaxDelay(seconds * 1000);

            logger.info("Configuring setReconnectMax delay " + " to: " + seconds);
        } finally {
            lock.unlock();
        }
    }

    public final void setSocketTimeoutSeconds(int seconds) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setSocketTimeoutSeconds() - already connected; use this method before connect()");
            }

            // Zero is accepted here, while the SSL handshake timeout below needs at least 1. Both
            // are stored in seconds, unconverted.
            if (seconds < 0) {
                throw new IllegalArgumentException("Error: setSocketTimeoutSeconds() - invalid argument; expected an integer higher or equal to 0");
            }

            config.setSocketTimeoutSeconds(seconds);

            logger.info("Configuring socket timeout to: " + seconds + " seconds.");
        } finally {
            lock.unlock();
        }
    }

    public final void setSslHandshakeTimeoutSeconds(int seconds) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setSslHandshakeTimeoutSeconds() - already connected; use this method before connect()");
            }

            if (seconds <= 0) {
                throw new IllegalArgumentException("Error: setSslHandshakeTimeoutSeconds() - invalid argument; expected an integer higher or equal to 1");
            }

            config.setSslHandshakeTimeoutSeconds(seconds);

            logger.info("Configuring ssl handshake timeout to: " + seconds + " seconds.");
        } finally {
            lock.unlock();
        }
    }

    public final void setExternalToken(String token) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setExternalToken() - already connected; use this method before connect()");
            }

            // Only null is rejected; an empty string is stored.
            if (token == null) {
                throw new IllegalArgumentException("Error: setExternalToken() - null argument");
            }

            config.setExternalToken(token);

            logger.info("Configuring setExternalToken");
        } finally {
            lock.unlock();
        }
    }

    public final void setTransport(String transport) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setTransport() - already connected; use this method before connect()");
            }

            // Only the two SylaDorClient constants are accepted, and each maps to one
            // TransportType.
            if (transport == null || !(transport.equals(SylaDorClient.TRANSPORT_WEBSOCKET) || transport.equals(SylaDorClient.TRANSPORT_HTTP))) {
                throw new IllegalArgumentException("Error: setTransport() - invalid argument; expected SylaDorClient.TRANSPORT_WEBSOCKET or SylaDorClient.TRANSPORT_HTTP");
            }

            // The transport chosen last is the one stored in config.
            if (SylaDorClient.TRANSPORT_HTTP.equals(transport)) {
                config.setTransportType(ConnectionConfig.TransportType.HTTP);
            } else {
                config.setTransportType(ConnectionConfig.TransportType.WEBSOCKET);
            }

            logger.info("Configuring transport type to: " + transport);
        } finally {
            lock.unlock();
        }
    }

    public final void advertiseInteractiveSubjects(List<String> subjects) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: advertiseInteractiveSubjects() - already connected; use this method before connect()");
            }

            for (String subject : subjects) {
                if (ClientUtils.isValidWildcardSubject(subject)) {
                    wildcardSubjects.add(subject);
                    logger.info("Trigger first subscribe and last unsubscribe events for the subjects matching the wildcard subject: " + subject);
                } else {
                    throw new UnsupportedOperationException("Error: advertiseInteractiveSubjects() - invalid wildcard subject, check out the javadoc of this method: " + subject);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public final void setHttpHeader(String header, String value) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setHttpHeader() - already connected; use this method before connect()");
            }

            // Both header and value must be non-empty; the value is written to the log as given.
            if (header == null || header.length() == 0) {
                throw new IllegalArgumentException("Error: setHttpHeader() - header - null argument");
            }

            if (value == null || value.length() == 0) {
                throw new IllegalArgumentException("Error: setHttpHeader() - value - null argument");
            }

            config.addHeader(header, value);

            this.logger.info("Configuring http header to:" + header + ": " + value);
        } finally {
            this.lock.unlock();
        }


    }

    /**
     * Runs without the lock and reads config directly. With no known limit (-1) it returns true.
     * For a compressed message it also stores the compressed bytes on the message, and whichever
     * of raw or compressed content is shorter is measured against the limit with 512 bytes added.
     * Example: limit 65536, raw 70000, compressed 40000 gives 40512 <= 65536, so true.
     */
    public final boolean checkMessageSizeLimit(SylaDorMessage message) {
        if (message == null) {
            throw new IllegalArgumentException("Error: checkMessageSizeLimit() - null argument");
        }

        if (message.getContent() == null) {
            throw new IllegalArgumentException("Error: checkMessageSizeLimit() - message content is null");
        }

        if (config.getMaxMessageSize() == -1) {
            logger.warn("Trying to check message size limit before client connected to push server!");
            return true;
        }


        byte[] sizeContent = message.getContent();


        if (message.isCompressed()) {
            // Fresh 131072-byte scratch space is allocated per call, so concurrent calls share no
            // buffers.
            MessageBuffer accumulatorBuffer = new MessageBuffer(131072);
            byte[] tmpBytes = new byte[131072];

            byte[] compressedContent = MessageEncoder.compress(message.getContent(), accumulatorBuffer, tmpBytes);

            // Base64 grows the bytes by about a third, and it is that encoded length that is
            // compared below.
            if (message.getCompressionAlgorithm() == SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64) {
                compressedContent = Base64.getEncoder().encode(compressedContent);
            }

            // The compressed content is stored on the message even when it turns out longer than
            // the raw content.
            message.setCompressedContent(compressedContent);

            if (compressedContent.length < sizeContent.length) {
                sizeContent = compressedContent;
            }
        }

        // Without compression, 65024 bytes of content pass a limit of 65536 exactly, and 65025
        // bytes fail.
        return sizeContent.length + 512 <= config.getMaxMessageSize();
    }

}
