/*
 * Looks up a host name with InetAddress.getByName when run as a Runnable, and keeps the result
 * behind synchronized accessors so that another thread can read it.
 */
package com.sylador.client;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class AddressResolver implements Runnable {
    private String domain;
    private InetAddress resolvedAddress;

    public AddressResolver(String domain) {
        this.domain = domain;
    }

    public final void run() {
        try {
            InetAddress inetAddress = InetAddress.getByName(domain);
            this.setResolvedAddress(inetAddress);
        } catch (UnknownHostException e) {
            // the address stays unresolved
        }
    }

    synchronized private void setResolvedAddress(InetAddress resolvedAddress) {
        this.resolvedAddress = resolvedAddress;
    }

    /**
     * Returns null until a lookup has succeeded, which includes a lookup that failed with
     * UnknownHostException.
     */
    synchronized public InetAddress getResolvedAddress() {
        return resolvedAddress;
    }
}
