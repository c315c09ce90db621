/*
 * Describes a proxy by its type, address and credentials. The HTTP handler supplies a username,
 * password and headers, and the SOCKS handler supplies an Authenticator.
 */
package com.sylador.client.utils;

import java.net.Authenticator;
import java.util.Map;

public interface ProxyHandler {

    public ProxyType getProxyType();

    public String getHost();

    public int getPort();

    public Authenticator getAuthenticator();

    public String getUsername();

    public String getPassword();

    public Map<String,String> getHeaders();

    enum ProxyType {
        HTTP, SOCKS, NONE
    }
}
