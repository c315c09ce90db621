/*
 * Holds the settings a client connection reads: reconnect timing, timeouts, encryption and
 * timestamp flags, tokens, transport choice, proxy and log handler. The constructor gives every
 * mutable field a default and fixes the per-instance id, session type, user agent and push flag,
 * which have no setters. The other values can be changed through setters at any time, and no
 * setter checks its input. Transport types are plain ints taken from the nested TransportType
 * constants.
 */
package com.sylador.client;

import com.sylador.client.utils.NoProxyHandler;
import com.sylador.client.utils.ProxyHandler;

import java.util.UUID;

public final class ConnectionConfig {

    /**
     * Picked once when the class loads and shared by every instance. Math.random() is in [0, 1),
     * so the floored product is 0 to 9999 and the value lies between 30000 and 39999; a draw of
     * 0.42 gives 30000 + 4200 = 34200.
     */
    public static final long jitteredTimeout = 30000L + Math.round(Math.floor(Math.random() * 10000));
    private int reconnectTimeInterval;
    private int reconnectMaxDelay;
    private int quickReconnectMaxRetries;
    private int quickReconnectInitialDelay;
    private String reconnectPolicy;
    private boolean encryption;
    private int connectTimeout;
    private int sslHandshakeTimeout;
    private int serversDownBeforeNotify;
    private String entitlementToken;
    private boolean timestamp;
    private boolean benchmarkMode;
    /**
     * Set once per instance in the constructor from a random UUID string.
     */
    private final String id;
    /**
     * The caller's array reference is stored, not a copy, and getSessionType and getUserAgent
     * return that same array, so later changes on either side show through.
     */
    private final byte[] sessionType;
    private final byte[] userAgent;
    private final boolean androidPush;
    /**
     * Starts null and stays null until setLogEventsHandler runs, so the getter can return null.
     */
    private SylaDorLogEvents logEventsHandler;
    private int serversDownCount;
    private String externalToken;
    private int transportType;
    private ProxyHandler proxy;
    private int idleTimeout;
    
    /**
     * Int codes for setTransportType, which stores any int without checking it against these.
     */
    public static final class TransportType {
        public static final int ALTERNATE_TRANSPORT = 2;
        public static final int DEFAULT_TRANSPORT = 1;

        /**
         * Lists both codes, with the default first.
         */
        private static final int[] ALL_TRANSPORTS = new int[] {TransportType.DEFAULT_TRANSPORT, TransportType.ALTERNATE_TRANSPORT};
    }

    public ConnectionConfig(final byte[] sessionType, final byte[] userAgent, final boolean androidPush) {
        // A config used unchanged gets this backoff policy, a 20000 reconnect interval capped at
        // 360000, three quick retries starting at 5000, and encryption, timestamps and benchmark
        // mode switched off.
        this.reconnectPolicy = "TRUNCATED_EXPONENTIAL_BACKOFF";
        this.reconnectTimeInterval = 20000;
        this.reconnectMaxDelay = 360000;
        this.quickReconnectMaxRetries = 3;
        this.quickReconnectInitialDelay = 5000;
        this.encryption = false;
        this.connectTimeout = 2;
        this.sslHandshakeTimeout = 10;
        this.serversDownCount = 0;
        this.serversDownBeforeNotify = 1;
        // The entitlement token and the external token both stay null until their setters are
        // called.
        this.entitlementToken = null;
        this.timestamp = false;
        this.benchmarkMode = false;
        this.transportType = TransportType.DEFAULT_TRANSPORT;
        // A no-proxy handler is the default, and setProxy replaces it with whatever it is given.
        this.proxy = new NoProxyHandler();
        this.idleTimeout = 900000;
        this.id = String.valueOf(UUID.randomUUID());
        this.sessionType = sessionType;
        this.userAgent = userAgent;
        this.androidPush = androidPush;
    }

    public final int getQuickReconnectMaxRetries() {
        return this.quickReconnectMaxRetries;
    }

    /**
     * Returns the int field widened to long, as getReconnectTimeInterval and getReconnectMaxDelay
     * also do, while the matching setters take int.
     */
    public final long getQuickReconnectInitialDelay() {
        return this.quickReconnectInitialDelay;
    }

    public final String getReconnectPolicy() {
        return this.reconnectPolicy;
    }

    public final long getReconnectTimeInterval() {
        return this.reconnectTimeInterval;
    }

    public final long getReconnectMaxDelay() {
        return this.reconnectMaxDelay;
    }

    public final boolean isEncryption() {
        return this.encryption;
    }

    public final int getConnectTimeout() {
        return this.connectTimeout;
    }

    public final int getSslHandshakeTimeout() {
        return this.sslHandshakeTimeout;
    }

    public final int getServersDownBeforeNotify() {
        return this.serversDownBeforeNotify;
    }

    public final String getEntitlementToken() {
        return this.entitlementToken;
    }

    public final boolean isTimestamp() {
        return this.timestamp;
    }

    public final boolean isBenchmarkMode() {
        return this.benchmarkMode;
    }

    public final void setReconnectPolicy(final String reconnectPolicy) {
        this.reconnectPolicy = reconnectPolicy;
    }

    public final void setReconnectTimeInterval(final int reconnectTimeInterval) {
        this.reconnectTimeInterval = reconnectTimeInterval;
    }

    public final void setReconnectMaxDelay(final int reconnectMaxDelay) {
        this.reconnectMaxDelay = reconnectMaxDelay;
    }

    public final void setQuickReconnectMaxRetries(final int quickReconnectMaxRetries) {
        this.quickReconnectMaxRetries = quickReconnectMaxRetries;
    }

    public final void setQuickReconnectInitialDelay(final int quickReconnectInitialDelay) {
        this.quickReconnectInitialDelay = quickReconnectInitialDelay;
    }

    public final void setEncryption(final boolean encryption) {
        this.encryption = encryption;
    }

    public final void setServersDownBeforeNotify(final int serversDownBeforeNotify) {
        this.serversDownBeforeNotify = serversDownBeforeNotify;
    }

    public final void setEntitlementToken(final String entitlementToken) {
        this.entitlementToken = entitlementToken;
    }

    public final void setTimestamp(final boolean timestamp) {
        this.timestamp = timestamp;
    }

    public final void setBenchmarkMode(final boolean benchmarkMode) {
        this.benchmarkMode = benchmarkMode;
    }

    public final String getId() {
        return this.id;
    }

    public final byte[] getSessionType() {
        return sessionType;
    }

    public final byte[] getUserAgent() {
        return userAgent;
    }

    public final boolean isAndroidPush() {
        return androidPush;
    }

    public final SylaDorLogEvents getLogEventsHandler() {
        return logEventsHandler;
    }

    public final void setLogEventsHandler(SylaDorLogEvents logEvents) {
        this.logEventsHandler = logEvents;
    }
    
    public final void setExternalToken(String externalToken) {
        this.externalToken = externalToken;
    }

    public final String getExternalToken() {
        return this.externalToken;
    }    
    
    public final int getTransportType() {
        return this.transportType;
    }

    public final void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public final void setProxy(ProxyHandler proxyHandler) {
        this.proxy = proxyHandler;
    }

    public final ProxyHandler getProxy() {
        return proxy;
    }
}
