/*
 * Collects the settings a client connection is built from: reconnect policy and timing, socket and
 * TLS handshake timeouts, encryption, tokens, transport type, extra HTTP headers and the subjects
 * to subscribe to. Subjects live in a map from name to SubjectPosition, which holds either a
 * history count or an epoch and sequence to resume from. The add and remove methods edit that map,
 * and getSubjects hands out a copy. Plain fields are read and written without locking, while
 * maxMessageSize sits in an AtomicInteger so a value set on one thread is seen on others.
 */
package com.sylador.client;

import com.sylador.client.utils.MonotonicId;
import com.sylador.client.utils.TimestampMonotonicIdImpl;
import com.sylador.client.utils.VerboseLogEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectionConfig
{

    /**
     * Chosen once when the class loads. Math.random() is in [0,1), so the floor of it times 10000
     * is 0 to 9999, and the delay lands between 30000 and 39999; for example, 0.4231 gives 4231
     * and a delay of 34231.
     */
    public static final long DEFAULT_RECONNECT_DELAY = 30_000 + Math.round(Math.floor(Math.random() * 10_000));

    public static enum TransportType {HTTP, WEBSOCKET}

    private int protocolVersion = 0;
    /**
     * This is the default policy name; setReconnectPolicy stores any string without checking it
     * against known policies.
     */
    private String reconnectPolicy = "TRUNCATED_EXPONENTIAL_BACKOFF";
    private int reconnectTimeInterval = 20000;
    private int reconnectMaxDelay = 360000;
    private int quickReconnectMaxRetries = 3;
    private int quickReconnectInitialDelay = 5000;
    private boolean encryption = false;
    private int socketTimeoutSeconds = 2;
    private int sslHandshakeTimeoutSeconds = 10;
    private int serversDownBeforeNotify = 1;
    private String entitlementToken = null;
    private boolean timestamp = false;
    private boolean benchmarkMode = false;
    private VerboseLogEvents verboseLogEvents;
    private final byte[] sessionType;
    private final byte[] userAgent;
    private final boolean androidPush;
    private final int version;
    private String externalToken;
    private TransportType transportType = TransportType.WEBSOCKET;

    /**
     * Maps a subject name to its starting position; a name appears at most once, so adding it
     * again replaces its earlier position.
     */
    private Map<String, SubjectPosition> subjects = new HashMap<String, SubjectPosition>();
    /**
     * Headers are kept by name, so adding the same header twice keeps only the last value.
     */
    private Map<String, String> headers = new HashMap<>();

    /**
     * Each config creates its own MonotonicId when it is constructed.
     */
    private final MonotonicId monotonicId = new TimestampMonotonicIdImpl();

    /**
     * Starts at -1 until setMaxMessageSize is called.
     */
    private final AtomicInteger maxMessageSize = new AtomicInteger(-1);

    public ConnectionConfig(byte[] sessionType, byte[] userAgent, boolean androidPush, int version)
    {
        String.valueOf(UUID.randomUUID());
        // The byte arrays are kept as passed and the getters return those same arrays, so later
        // changes by the caller show through.
        this.sessionType = sessionType;
        this.userAgent = userAgent;
        this.androidPush = androidPush;
        this.version = version;
    }

    /**
     * Every listed subject gets a fresh history-based position, replacing any earlier entry,
     * including one added by addRecoverySubject; an empty list changes nothing.
     */
    public final void addSubjects(List<String> listOfSubjects, int history)
    {
        for (String subject : listOfSubjects)
        {
            subjects.put(subject, new SubjectPosition(history));
        }
    }

    /**
     * Replaces any entry for the subject with one marked as recovering from the given epoch and
     * seq, leaving its history at 0.
     */
    public final void addRecoverySubject(String subject, int epoch, int seq)
    {
        subjects.put(subject, new SubjectPosition(epoch, seq));
    }

    /**
     * Names not in the map are skipped without error.
     */
    public final void removeSubjects(List<String> listOfSubjects)
    {
        for (String subject : listOfSubjects)
        {
            subjects.remove(subject);
        }
    }

    /**
     * Returns a new HashMap, so callers can add or remove keys without touching this config. The
     * SubjectPosition objects in it are the same instances, though, and their public fields can
     * still be changed.
     */
    public final HashMap<String, SubjectPosition> getSubjects()
    {
        return new HashMap<>(subjects);
    }

    public final int getQuickReconnectMaxRetries()
    {
        return quickReconnectMaxRetries;
    }

    /**
     * The int field is widened to long with no scaling.
     */
    public final long getQuickReconnectInitialDelay()
    {
        return quickReconnectInitialDelay;
    }

    public final String getReconnectPolicy()
    {
        return reconnectPolicy;
    }

    public final long getReconnectTimeInterval()
    {
        return reconnectTimeInterval;
    }

    public final long getReconnectMaxDelay()
    {
        return reconnectMaxDelay;
    }

    public final boolean isEncryption()
    {
        return encryption;
    }

    public final int getSocketTimeoutSeconds()
    {
        return socketTimeoutSeconds;
    }

    public final int getSslHandshakeTimeoutSeconds()
    {
        return sslHandshakeTimeoutSeconds;
    }

    public final int getServersDownBeforeNotify()
    {
        return serversDownBeforeNotify;
    }

    public final String getEntitlementToken()
    {
        return entitlementToken;
    }

    public final boolean isTimestamp()
    {
        return timestamp;
    }

    public final boolean isBenchmarkMode()
    {
        return benchmarkMode;
    }

    public final void setReconnectPolicy(String reconnectPolicy)
    {
        this.reconnectPolicy = reconnectPolicy;
    }

    public final void setReconnectTimeInterval(int reconnectTimeInterval)
    {
        this.reconnectTimeInterval = reconnectTimeInterval;
    }

    public final void setReconnectMaxDelay(int reconnectMaxDelay)
    {
        this.reconnectMaxDelay = reconnectMaxDelay;
    }

    public final void setQuickReconnectMaxRetries(int quickReconnectMaxRetries)
    {
        this.quickReconnectMaxRetries = quickReconnectMaxRetries;
    }

    public final void setQuickReconnectInitialDelay(int quickReconnectInitialDelay)
    {
        this.quickReconnectInitialDelay = quickReconnectInitialDelay;
    }

    public final void setEncryption(boolean encryption)
    {
        this.encryption = encryption;
    }

    public final void setSocketTimeoutSeconds(int socketTimeoutSeconds)
    {
        this.socketTimeoutSeconds = socketTimeoutSeconds;
    }

    public final void setSslHandshakeTimeoutSeconds(int sslHandshakeTimeoutSeconds)
    {
        this.sslHandshakeTimeoutSeconds = sslHandshakeTimeoutSeconds;
    }

    public final void setServersDownBeforeNotify(int serversDownBeforeNotify)
    {
        this.serversDownBeforeNotify = serversDownBeforeNotify;
    }

    public final void setEntitlementToken(String entitlementToken)
    {
        this.entitlementToken = entitlementToken;
    }

    public final void setTimestamp(boolean timestamp)
    {
        this.timestamp = timestamp;
    }

    public final void setBenchmarkMode(boolean benchmarkMode)
    {
        this.benchmarkMode = benchmarkMode;
    }

    public final byte[] getSessionType()
    {
        return sessionType;
    }

    public final byte[] getUserAgent()
    {
        return userAgent;
    }

    public final boolean isAndroidPush()
    {
        return androidPush;
    }

    public final VerboseLogEvents getVerboseLogEvents()
    {
        return verboseLogEvents;
    }

    public final void setVerboseLogEvents(VerboseLogEvents verboseLogEvents)
    {
        this.verboseLogEvents = verboseLogEvents;
    }

    public final int getVersion()
    {
        return version;
    }

    public final void setExternalToken(String externalToken)
    {
        this.externalToken = externalToken;
    }

    public final String getExternalToken()
    {
        return externalToken;
    }

    public final void setTransportType(TransportType transportType)
    {
        this.transportType = transportType;
    }

    public final TransportType getTransportType()
    {
        return transportType;
    }

    public final MonotonicId getMonotonicId()
    {
        return monotonicId;
    }

    public final void addHeader(String header, String value)
    {
        headers.put(header, value);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it edit this config's
     * headers.
     */
    public final Map<String, String> getHeaders()
    {
        return headers;
    }

    public final int getMaxMessageSize()
    {
        return maxMessageSize.get();
    }

    public final void setMaxMessageSize(int size)
    {
        maxMessageSize.set(size);
    }

    public final void setProtocolVersion(int protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    public final int getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * This is an inner, non-static class, so each instance is tied to a ConnectionConfig; in this
     * class it is created through addSubjects and addRecoverySubject.
     */
    public final class SubjectPosition
    {
        public int history;
        public int epoch;
        public int seq;
        public boolean recovering = false;

        /**
         * This is a history-based start: epoch and seq stay 0 and recovering stays false.
         */
        public SubjectPosition(int history)
        {
            this.history = history;
        }

        public SubjectPosition(int epoch, int seq)
        {
            this.epoch = epoch;
            this.seq = seq;
            this.recovering = true;
        }
    }
}
