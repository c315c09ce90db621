/*
 * Holds HTTP proxy settings exactly as given: host, port, username, password and a header map. It
 * offers no Authenticator, so the credentials are exposed only through the getters. The header map
 * is stored and returned by reference, so later changes by the caller show through. toString
 * prints only host and port.
 */
package com.sylador.client.utils;

import java.net.Authenticator;
import java.util.Map;

public class HttpProxyHandler implements ProxyHandler {
    private String host;
    private int port;
    private String username;
    private String password;
    private Map<String,String> headers;

    public HttpProxyHandler(String host, int port, String username, String password, Map<String, String> headers) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.headers = headers;
    }


    @Override
    public ProxyType getProxyType() {
        return ProxyType.HTTP;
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
        // Always null; HTTP credentials come from getUsername and getPassword instead.
        return null;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // Credentials and headers are left out of the text.
        return "HttpProxyHandler{" +
                "host='" + host + '\'' +
                ", port=" + port +
                '}';
    }
}
