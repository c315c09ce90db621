/*
 * Reports proxy type NONE, no host, port 0, no authenticator or credentials, and an empty header
 * map. A caller that checks the type therefore has nothing to configure.
 */
package com.sylador.client.utils;

import java.net.Authenticator;
import java.util.Collections;
import java.util.Map;

/**
 * The default proxy handler: type NONE, so the connection goes direct.
 */
public class NoProxyHandler implements ProxyHandler {

    @Override
    public ProxyType getProxyType() {
        return ProxyType.NONE;
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public Authenticator getAuthenticator() {
        return null;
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
        return Collections.EMPTY_MAP;
    }
}
