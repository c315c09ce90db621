package com.sylador.client;

import com.sylador.client.utils.HttpProxyHandler;
import com.sylador.client.utils.ProxyHandler;
import com.sylador.client.utils.SocksProxyHandler;

import java.net.Authenticator;
import java.util.Map;

/**
 * Class that offers a way of creating a proxy-handler used for SylaDor to be able to connect through a proxy server.
 *
 */
public class SylaDorProxyHandler {

    /**
     * Create an Http proxy handler used for SylaDor to be able to connect through a proxy server.
     *
     * @param host The hostname for the proxy.
     * @param port The port number for the proxy.
     * @param username The proxy username.
     * @param password The proxy user password.
     * @param headers The http header fields, for example, "KeyExample: ValueExample".
     * @return A proxy handler object to be used while configuring the connection.
     * 
     */
    public static ProxyHandler createHttpProxyHandler(String host, int port, String username, String password, Map<String, String> headers) {
        // The arguments are passed on unchecked. Headers take the form of name/value pairs such as
        // "KeyExample: ValueExample".
        return new HttpProxyHandler(host, port, username, password, headers);
    }

    /**
     * Create a Socks proxy handler used for SylaDor to be able to connect through a proxy server.
     *
     * @param host The hostname for the proxy.
     * @param port The port number for the proxy.
     * @param authenticator The proxy authenticator object.
     * @return A proxy handler object to be used while configuring the connection.
     */
    public static ProxyHandler createSocksProxyHandler(String host, int port, Authenticator authenticator) {
        // The arguments, including the java.net.Authenticator, are passed on unchecked.
        return new SocksProxyHandler(host, port, authenticator);
    }

}
