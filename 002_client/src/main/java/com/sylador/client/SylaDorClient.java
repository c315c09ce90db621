package com.sylador.client;

import com.sylador.client.utils.ProxyHandler;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This class provides the core API of a SylaDor client.
 */
public class SylaDorClient {

    /**
     * All client state lives in core; every public method delegates to it.
     */
    private SylaDorClient2 core;
    /**
     * Passed to every call that takes a Session. Replaced by setLogEventsHandler, so only calls
     * made after that see the new handler.
     */
    private Session session;

    // public API

    public SylaDorClient() {
        // The default forwarder is created without a log-events handler.
        session = new LogEventsForwarder();
        core = new SylaDorClient2();
    }

    /**
     * Setup SylaDor client logging.
     *
     * @param logLevel        level of the log messages.
     * @param logFile         path to the log file.
     * @param logRotateLimit  size limit of the log file, after which the log file is rotated.
     * @throws IOException
     */
    public void setLogging(SylaDorLogLevel logLevel, File logFile, int logRotateLimit) throws IOException {
        // IOException from the core setup propagates unchanged to the caller.
        core.setLogging(logLevel, logFile, logRotateLimit);
    }

    /**
     * Register a {@link SylaDorListener} listener to the SylaDor Client.
     */

    public void setListener(SylaDorListener listener) {
        core.setListener(listener);
    }

    /**
     * Obtain the {@link SylaDorListener} listener from the SylaDor Client.
     */
    public SylaDorListener getListener() {
        return core.getListener();
    }

    /**
     * Setup the list of SylaDor servers.
     *
     * @param servers   the list of servers.
     * @throws java.net.UnknownHostException
     */
    public void setServers(String[] servers) throws UnknownHostException {
        core.connect3(servers, session);
    }

    /**
     * Connect the current client instance to the specified SylaDor servers.
     */
    public void connect() {
        core.connect4(session);
    }

    /**
     * Subscribe to the specified subjects.
     */
    public void subscribe(List<String> subjects) {
        // Passes 0 for both conflation and history, the same arguments as
        // subscribeWithConflation(subjects, 0).
        core.subscribe(subjects, 0, 0, session);
    }

    /**
     * Subscribe with conflation to the specified subjects.
     *
     * @param subjects  List of subjects to subscribe to.
     * @param conflationMillis Conflation timespan, in milliseconds, for the given subjects.
     */
    public void subscribeWithConflation(List<String> subjects, int conflationMillis) {
        // History stays 0 here. This API offers no single call combining conflation with history.
        core.subscribe(subjects, conflationMillis, 0, session);
    }

    /**
     * Subscribe with historical data to the specified subjects.
     *
     * @param subjects  List of subjects to subscribe to.
     * @param numberOfHistoricalMessages Number of historical messages to be retrieved.
     */
    public void subscribeWithHistory(List<String> subjects, int numberOfHistoricalMessages) {
        // Conflation stays 0 here, so historical messages are requested without conflation.
        core.subscribe(subjects, 0, numberOfHistoricalMessages, session);
    }    
    
    /**
     * Unsubscribe from the specified subjects.
     */
    public void unsubscribe(List<String> subjects) {
        core.unsubscribe(subjects, session);
    }

    /**
     * Set up encryption between client and server(s).
     *
     * @param isEncrypted boolean for encrypted connection.
     */
    public void setEncryption(boolean isEncrypted) {
        core.setEncryption(isEncrypted);
    }

    /**
     * Set up entitlement token.
     *
     * @param token String for entitlement token.
     */
    public void setEntitlementToken(String token) {
        core.setEntitlementToken(token);
    }


    /**
     * Return a collection of subjects subscribed by SylaDor Client.
     */
    public Collection<String> getSubjects() {
        return core.getSubjects();
    }

    /**
     * Set the number of reconnection retries, after which the reconnection notification is sent to the client.
     * 
     * @deprecated use {@link #notifyAfterReconnectRetries(int)}
     */
    @Deprecated
    public void setServersDownBeforeNotify(int value) {
        // Same core setter as notifyAfterReconnectRetries; kept only as a deprecated alias.
        core.setServersDownBeforeNotify(value);
    }

    /**
     * Specify the number of reconnection retries after which a reconnection notification is sent to the client.
     */
    public void notifyAfterReconnectRetries(int retries) {
        core.setServersDownBeforeNotify(retries);
    }

    /**
     * Close the connection to the SylaDor server.
     */
    public void disconnect() {
        // Disconnect is the core dispose operation.
        core.dispose(session);
    }

    /**
     * Send a message to the SylaDor server by supplying an instance of a {@link SylaDorMessage}.
     */
    public void publish(SylaDorMessage message) throws Exception {
        // Any exception from the core publish propagates to the caller.
        core.onMessage(message, session);
    }

    /**
     * Set the number of quick reconnection retries.
     */
    public void setQuickReconnectMaxRetries(int retries) {
        core.setQuickReconnectMaxRetries(retries);
    }

    /**
     * Set the quick reconnection initial delay, in seconds.
     */
    public void setQuickReconnectInitialDelay(int seconds) {
        core.setQuickReconnectInitialDelay(seconds);
    }

    /**
     * Set the policy for delaying the next reconnection retry.
     */
    public void setReconnectPolicy(String policy) {
        core.setReconnectPolicy(policy);
    }

    /**
     * Set the time interval, in seconds, used internally by some
     * reconnection policies for delaying the next reconnection retry.
     */
    public void setReconnectTimeInterval(int seconds) {
        core.setReconnectTimeInterval(seconds);
    }

    /**
     * Set the maximum delay, in seconds, used internally by some reconnection policies for
     * delaying the next reconnection retry.
     */
    public void setReconnectMaxDelay(int seconds) {
        core.setReconnectMaxDelay(seconds);
    }

     /**
     * Configure the interactive event filters by event type and subject prefix.
     */

    public void setInteractiveEventFilters(Set<SylaDorInteractiveListener.InteractiveEventType> interactiveEventTypes, List<String> subjectPrefixes) {
        core.setInteractiveEventFilters(interactiveEventTypes, subjectPrefixes);
    }

    /**
     * Set the external token value.
     */
    public void setExternalToken(String externalToken) {
        core.setExternalToken(externalToken);
    }

    /**
     * Set the preferred transport for establishing a connection between client and
     * the SylaDor server.
     */
    public void setTransport(String type) {
        core.setTransport(type);
    }

    /**
     * Set if the SylaDor client should use or not the timestamps, sent by the servers in messages.
     */
    public void setTimestamp(boolean enabled) {
        core.setTimestamp(enabled);
    }

    /**
     * Set the benchmark mode.
     */
    public void setBenchmarkMode(boolean enabled) {
        core.setBenchmarkMode(enabled);
    }

    /**
     * Pause the current SylaDor Client instance.
     */
    public void pause() {
        core.pause(session);
    }

    /**
     * Resume the current SylaDor Client instance.
     */
    public void resume() {
        core.resume(session);
    }

    /**
     * Set the proxy handler.
     */
    public void setProxy(ProxyHandler proxyHandler) {
        core.setProxy(proxyHandler);
    }

    /**
     * Set a handler of log events.
     */
    public void setLogEventsHandler(SylaDorLogEvents logEvents) {
        // The forwarder is replaced before the core is told, and calls already in progress keep
        // the old one.
        this.session = new LogEventsForwarder(logEvents);
        core.setLogEventsHandler(logEvents);
    }
}
