/*
 * Resolves one host name on the thread that runs it and holds the result; a failed lookup leaves
 * the stored address null.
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
	
	@Override
	public final void run() {
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(domain);
			this.setResolvedAddress(inetAddress);
		} catch (UnknownHostException e) {
			//nothing to do here - the resolved address stays unset
		}
	}
	
	/**
	 * Setter and getter share the instance lock, so the thread that reads the address sees what
	 * the resolving thread wrote.
	 */
	private synchronized void setResolvedAddress(InetAddress inetAddr) {
		this.resolvedAddress = inetAddr;
	}
	
	public synchronized InetAddress getResolvedAddress() {
		return this.resolvedAddress;
	}
}
