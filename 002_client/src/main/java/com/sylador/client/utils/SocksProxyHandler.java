/*
 * Holds SOCKS proxy settings, host, port and an optional Authenticator. A non-null authenticator
 * is also installed as the process-wide default through Authenticator.setDefault, so it applies to
 * every authenticated connection in the JVM, not just this proxy. A null one leaves the existing
 * default alone. Username and password are always null, and headers are an empty map.
 */
package com.sylador.client.utils;

import java.net.Authenticator;
import java.util.Collections;
import java.util.Map;

public class SocksProxyHandler implements ProxyHandler {

    private String host;
    private int port;
    private Authenticator authenticator;

    public SocksProxyHandler(String host, int port, Authenticator authenticator) {
        this.host = host;
        this.port = port;
        // Only a non-null authenticator replaces the JVM default, so constructing this with null
        // never clears one already set.
        if (authenticator != null) {
            Authenticator.setDefault(authenticator);
        }
        this.authenticator = authenticator;
    }

    @Override
    public ProxyType getProxyType() {
        return ProxyType.SOCKS;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The shared immutable empty map, so any attempt to add headers throws
        // UnsupportedOperationException.
        return Collections.EMPTY_MAP;
    }

    @Override
    public String toString() {
        // The authenticator is not included.
        return "SocksProxyHandler{" +
                "host='" + host + '\'' +
                ", port=" + port +
                '}';
    }
}
