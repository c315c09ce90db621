/*
 * Public entry point that forwards every configuration, connection, subscription and publishing
 * call to a single PubSubClient it creates. Operations that accept a VerboseLog are passed this
 * class's own log. The NOTIFY, backoff and transport constants are strings whose values equal
 * their names. State lives in the PubSubClient; this class holds only that client and the current
 * log wrapper, which setVerboseLogEventsHandler replaces.
 */
package com.sylador.client;

import com.sylador.client.utils.VerboseLogEvents;

import java.util.Collection;
import java.util.List;

public class SylaDorClient {

    /**
     * Starts as a ForwardingLogEvents built without a handler. It is passed to connect, the
     * subscribe and unsubscribe calls, setEntitlementToken, publish, pause, resume and disconnect.
     */
    private VerboseLog logEvents = new ForwardingLogEvents();

    /**
     * Created with the client, so every setter and operation reaches the same instance.
     */
    private PubSubClient pubSubClient = new PubSubClient();

    public static final String NOTIFY_SERVER_UP = "NOTIFY_SERVER_UP";
    public static final String NOTIFY_SERVER_DOWN = "NOTIFY_SERVER_DOWN";
    public static final String NOTIFY_DATA_SYNC = "NOTIFY_DATA_SYNC";
    public static final String NOTIFY_DATA_RESYNC = "NOTIFY_DATA_RESYNC";
    public static final String NOTIFY_SUBSCRIBE_ALLOW = "NOTIFY_SUBSCRIBE_ALLOW";
    public static final String NOTIFY_SUBSCRIBE_DENY = "NOTIFY_SUBSCRIBE_DENY";
    public static final String NOTIFY_PUBLISH_OK = "NOTIFY_PUBLISH_OK";
    public static final String NOTIFY_PUBLISH_FAILED = "NOTIFY_PUBLISH_FAILED";
    public static final String NOTIFY_MESSAGE_SIZE_LIMIT_EXCEEDED = "NOTIFY_MESSAGE_SIZE_LIMIT_EXCEEDED";
    public static final String NOTIFY_PUBLISH_DENIED = "NOTIFY_PUBLISH_DENIED";
    public static final String NOTIFY_CONNECT_OK = "NOTIFY_CONNECT_OK";
    public static final String NOTIFY_CONNECT_DENY = "NOTIFY_CONNECT_DENY";

    // Reconnection policy types
    public static final String CONSTANT_WINDOW_BACKOFF = "CONSTANT_WINDOW_BACKOFF";
    public static final String TRUNCATED_EXPONENTIAL_BACKOFF = "TRUNCATED_EXPONENTIAL_BACKOFF";

    public static String TRANSPORT_HTTP = "TRANSPORT_HTTP";
    public static String TRANSPORT_WEBSOCKET = "TRANSPORT_WEBSOCKET";

    public SylaDorClient() {
    }

    /**
     * The listener and level go straight to PubSubClient, apart from the VerboseLogEvents handler
     * set by setVerboseLogEventsHandler.
     */
    public void setLogListener(SylaDorLogListener logListener, SylaDorLogLevel logLevel) {
        pubSubClient.setLogListener(logListener, logLevel);
    }

    public void setListener(SylaDorListener listener) {
        pubSubClient.setListener(listener);
    }

    public SylaDorListener getListener() {
        return pubSubClient.getListener();
    }

    public void setServers(String[] servers) {
        pubSubClient.setServers(servers);
    }

    public void connect() {
        pubSubClient.connect(logEvents);
    }

    public void subscribe(List<String> subjects) {
        // Same as subscribeWithHistory with zero historical messages.
        pubSubClient.subscribeWithHistory(subjects, 0, logEvents);
    }

    public void subscribeWithHistory(List<String> subjects, int numberOfHistoricalMessages) {
        pubSubClient.subscribeWithHistory(subjects, numberOfHistoricalMessages, logEvents);
    }

    public void subscribeFromOffset(String subject, int epoch, int seq) {
        pubSubClient.subscribeFromOffset(subject, epoch, seq, logEvents);
    }

    public void unsubscribe(List<String> subjects)  {
        pubSubClient.unsubscribe(subjects, logEvents);
    }

    public void setEncryption(boolean encrypted) {
    	pubSubClient.setEncryption(encrypted);
    }

    public void setEntitlementToken(String token) {
        pubSubClient.setEntitlementToken(token, logEvents);
    }

    public Collection<String> getSubjects() {
        // Returns the collection PubSubClient.getSubscriptions gives, without copying it here.
        return pubSubClient.getSubscriptions();
    }

    public void notifyAfterFailedConnectionAttempts(int retries) {
        pubSubClient.setNotifyAfterFailedConnectionAttempts(retries);
    }

    public void disconnect() {
        pubSubClient.disconnect(logEvents);
    }

    public void publish(SylaDorMessage message) {
        // Goes through PubSubClient with this client's log; isMessageSizeExceeded can be called
        // beforehand to test the size limit.
        pubSubClient.publish(message, logEvents);
    }

    public void setQuickReconnectMaxRetries(int retries) {
    	pubSubClient.setQuickReconnectMaxRetries(retries);
    }

    public void setQuickReconnectInitialDelay(int seconds) {
    	pubSubClient.setQuickReconnectInitialDelay(seconds);
    }

    public void setReconnectPolicy(String policy) {
    	pubSubClient.setReconnectPolicy(policy);
    }

    public void setReconnectTimeInterval(int seconds) {
    	pubSubClient.setReconnectTimeInterval(seconds);
    }

    public void setReconnectMaxDelay(int seconds) {
    	pubSubClient.setReconnectMaxDelay(seconds);
    }

    public void setExternalToken(String externalToken) {
    	pubSubClient.setExternalToken(externalToken);
    }

    public void setTransport(String type) {
        pubSubClient.setTransport(type);
    }

    public void advertiseInteractiveSubjects(List<String> wildcardSubjects) { pubSubClient.advertiseInteractiveSubjects(wildcardSubjects);
    }

    public void setHttpHeader(String header, String value) {
        pubSubClient.setHttpHeader(header, value);
    }

    /**
     * Inverts the result of checkMessageSizeLimit: it returns true when that check returns false.
     */
    public boolean isMessageSizeExceeded(SylaDorMessage message) {
        if (pubSubClient.checkMessageSizeLimit(message) == false) {
            return true;
        }
        return false;
    }

    public void setTimestamp(boolean b) {
        this.pubSubClient.setTimestamp(b);
    }

    public void setBenchmarkMode(boolean b) {
        this.pubSubClient.setBenchmarkMode(b);
    }


    public void pause() {
        pubSubClient.pause(logEvents);
    }

    public void resume() {
        pubSubClient.resume(logEvents);
    }

    /**
     * The handler is used twice: wrapped in a new ForwardingLogEvents for this class's later
     * calls, and passed unwrapped to PubSubClient. IpubMessageSender's separate static log is not
     * changed.
     */
    public void setVerboseLogEventsHandler(VerboseLogEvents logEvents) {
        this.logEvents = new ForwardingLogEvents(logEvents);
        pubSubClient.setVerboseLogEvents(logEvents);
    }

    public void setSocketTimeoutSeconds(int seconds) {
        pubSubClient.setSocketTimeoutSeconds(seconds);
    }

    public void setSslHandshakeTimeoutSeconds(int seconds) {
        pubSubClient.setSslHandshakeTimeoutSeconds(seconds);
    }
}
