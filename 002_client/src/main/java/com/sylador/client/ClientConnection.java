/*
 * Opens the socket to a cluster member and keeps a connection's subject caches. openSocket first
 * resolves the member's host through an AddressResolver thread that it waits on for at most one
 * second. It then connects in one of three ways: directly, through a SOCKS proxy, or through any
 * other proxy type, which must answer the written request with a reply containing 200 before the
 * tunnel is used. When ssl is set, each of these paths wraps or replaces the TCP socket with an
 * SSL socket that has SSLv3 and SSLv2Hello removed and HTTPS host-name checking on. The instance
 * side stores one SubjectCache per subject name behind the instance lock.
 */
package com.sylador.client;

import com.sylador.client.utils.ProxyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ClientConnection {
	
	/**
	 * Timeouts are given in seconds and multiplied by 1000 here, e.g. a connectTimeout of 5 gives
	 * a 5000 ms connect limit. A host that cannot be resolved, a failed connect or a refused proxy
	 * exchange ends the call with IOException.
	 */
	public static Socket openSocket (ClusterMember clusterMember, boolean ssl, int connectTimeout, int sslHandshakeTimeout,
									ProxyHandler proxyHandler, ClientLogger logger)
	throws IOException {
		String address = clusterMember.getHost();
		int port = clusterMember.getPort();
		/*
		 * The member's host is resolved first, whatever the connection type.
		 */
		InetAddress addr;
		// A lookup still running after one second counts as failed, so a slow DNS answer aborts
		// the attempt here, before any proxy is contacted.
		if((addr = resolveHost(address)) == null) {
			throw new IOException("unable to resolve the host=" + address);
		}
		InetSocketAddress remoteAddress = new InetSocketAddress(addr, port);
		// Brackets around an IPv6 literal are stripped for the name handed to the SSL layer, e.g.
		// [::1] becomes ::1, while resolveHost still receives the bracketed form.
		String sslHost = (address.startsWith("[") && address.endsWith("]"))
				? address.substring(1, address.length() - 1) : address;
		SSLSocket sslSocket;
		Socket sock;
		
		SSLSocketFactory sFactory;
		
		/*
		 * We try to get the SSLSocketFactory from the SSLCertificateSocketFactory,
		 * which allows a per-socket handshake timeout.
		 * If this SSLCertificateSocketFactory is not found (for instance under an HotSpot JVM), we use the
		 * default SSLSocketFactory.
		 */

		sFactory = createSslSocketFactory(sslHandshakeTimeout);
		
		// Every proxy branch returns from inside this block, so the direct connection code below
		// runs only when the proxy type is NONE.
		if (proxyHandler.getProxyType() != ProxyHandler.ProxyType.NONE) {

			if (proxyHandler.getProxyType() == ProxyHandler.ProxyType.SOCKS) {

				if (ssl == true) {

					SocketAddress proxyAddress = new InetSocketAddress(proxyHandler.getHost(), proxyHandler.getPort());
					Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddress);
					sock = new Socket(proxy);
					sock.connect(remoteAddress, connectTimeout * 1000);
					// SSL is stacked on the already connected tunnel; the true flag makes closing
					// the SSL socket close the tunnel too, and sslHost is the name checked against
					// the certificate.
					sslSocket = (SSLSocket) sFactory.createSocket(sock, sslHost, port, true);
					sslSocket.setEnabledProtocols(filterProtocols(sslSocket));
					enableEndpointIdentification(sslSocket);

					return sslSocket;

				} else {

					SocketAddress proxyAddress = new InetSocketAddress(proxyHandler.getHost(), proxyHandler.getPort());
					Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddress);
					sock = new Socket(proxy);
					sock.connect(remoteAddress, connectTimeout * 1000);

					return sock;
				}

			} else {

				// For the HTTP proxy the TCP connection goes to the proxy itself; the member is
				// named only inside the request written next, and only the bytes between the
				// buffer's position and limit are sent.
				sock = new Socket();
				sock.connect(new InetSocketAddress(proxyHandler.getHost(), proxyHandler.getPort()), connectTimeout * 1000);
				HttpFraming framer = HttpFraming.getInstance();
				ResizableBuffer proxyRequest = framer.connectRequest(clusterMember, proxyHandler);

				if (logger.isDebugEnabled()) {
					logger.debug("Http proxy write request: " + proxyRequest);
				}

				sock.getOutputStream().write(proxyRequest.array(), proxyRequest.position(), proxyRequest.limit() - proxyRequest.position());
				sock.getOutputStream().flush();

				// Blocks until the proxy's reply header is complete; a reply without 200 throws,
				// so SSL is never layered over a refused tunnel.
				awaitProxyResponse(sock, logger);

				if (ssl == true) {

					sslSocket = (SSLSocket) createSslSocketFactory(sslHandshakeTimeout)
							.createSocket(sock, sslHost, port, true);
					sslSocket.setEnabledProtocols(filterProtocols(sslSocket));
					enableEndpointIdentification(sslSocket);

					return sslSocket;

				} else {

					return sock;
				}
			}
		}
		
		/*
		 * Here we check if the connection has to be encrypted or not.
		 * In the latter case we establish a regular socket, otherwise we create a SSLSocket
		 * with the SSLv3 and SSLv2Hello protocols disabled.
		 */
		if (ssl){
			Set<String> enabledProtocols = new HashSet<String>();
			// Here the SSL socket is created unconnected, so the protocol filter and endpoint
			// check are in place before the single connect below.
			String[] enabledProtocolsArray = ((sslSocket = (SSLSocket) sFactory.createSocket())).
					getEnabledProtocols();
			for (String enabledProtocol : enabledProtocolsArray) {
				if (!enabledProtocol.equals("SSLv3") && !enabledProtocol.equals("SSLv2Hello"))
					enabledProtocols.add(enabledProtocol);
			}
			
			sslSocket.setEnabledProtocols(enabledProtocols.toArray(new String[]{}));
			enableEndpointIdentification(sslSocket);
			sock = sslSocket;
		}
		else{
			sock = new Socket();
		}
		sock.connect(remoteAddress, connectTimeout * 1000);
		return sock;
	}

	/**
	 * Collects reply bytes as UTF-8 text until the whole text ends with CR LF CR LF, then requires
	 * 200 anywhere in it. Each read waits at most 3000 ms, after which the socket's timeout
	 * exception propagates; end of stream also throws.
	 */
	private static void awaitProxyResponse(Socket proxySocket, ClientLogger logger) throws IOException {

		byte[] tmpBuffer = new byte[8192];
		proxySocket.setSoTimeout(3000);
		InputStream socketInput = proxySocket.getInputStream();
		StringBuilder request = new StringBuilder(1024);
		String requestString;
		do {

			int httpHeaderLength = socketInput.read(tmpBuffer, 0, tmpBuffer.length);

			if (httpHeaderLength == 0) {
				throw new IOException("Invalid response from proxy.");
			}

			if (httpHeaderLength == -1) {
				throw new IOException("End of stream.");
			}

			request.append(new String(tmpBuffer, 0, httpHeaderLength, StandardCharsets.UTF_8));
			requestString = request.toString();

			if (logger.isDebugEnabled()) {
				logger.debug("Http proxy response: " + requestString);
			}

		} while (!requestString.endsWith("\r\n\r\n"));

		if (!requestString.contains("200")) {
			throw new IOException("Fail to connect to proxy with response " + requestString);
		}

		// Zero restores reads without a time limit, so the 3000 ms limit does not carry over to
		// later traffic on the tunnel.
		proxySocket.setSoTimeout(0);
	}

	private static void enableEndpointIdentification(SSLSocket sslSocket) {

		SSLParameters params = sslSocket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(params);
	}

	private static String[] filterProtocols(SSLSocket sslSocket) {

		String[] enabledProtocols = sslSocket.getEnabledProtocols();
		Set<String> protocols = new HashSet<>();
		for (String p : enabledProtocols) {
			if (p.equals("SSLv3") || p.equals("SSLv2Hello")) {
				continue;
			}
			protocols.add(p);
		}
		return protocols.toArray(new String[0]);
	}

	/**
	 * Any failure in the reflective lookup, such as the class being absent, falls back to the
	 * default SSLSocketFactory; the handshake timeout is converted from seconds to milliseconds
	 * for getDefault(int).
	 */
	private static SSLSocketFactory createSslSocketFactory(int sslHandshakeTimeout) {

		SSLSocketFactory sFactory = null;
		try {
			Class<?> SSLCertificateSocketFactory = Class.forName("android.net.SSLCertificateSocketFactory", true,
					Thread.currentThread().getContextClassLoader());
			Method getDefaultMethod = SSLCertificateSocketFactory.getMethod("getDefault", int.class);
			sFactory = (SSLSocketFactory) getDefaultMethod.invoke(SSLCertificateSocketFactory, sslHandshakeTimeout * 1000);
		} catch (Exception ignore) {
			sFactory = null;
		}
		if (sFactory == null) {
			sFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		return sFactory;
	}
	
	/*
	 * Tries to resolve the provided host.
	 * This method uses an additional thread which allows to define a time-out duration.
	 */
	private static InetAddress resolveHost(String host) {
		// join(1000) waits one second at most; if the lookup has not finished, getResolvedAddress
		// is still null and null is returned, while the resolver thread keeps running and its late
		// result is never read. An interrupt during the wait also yields null.
		AddressResolver resolver;
		Thread resolverThread;
		InetAddress inetAddress = null;

		try {
			resolver = new AddressResolver(host);
			(resolverThread = new Thread(resolver, "Resolver")).start();
			resolverThread.join(1000);
			
			inetAddress = resolver.getResolvedAddress();
		} catch (Exception e) {
			inetAddress = null;
		}
		
		return inetAddress;
	}

	private final Map<String, SubjectCache> subjects = new HashMap<String, SubjectCache>();
	private final SubjectCache defaultSubject;
	
	public ClientConnection ()
	{
		// Created once per connection with zero conflation and snapshot values; it is never stored
		// in the subjects map.
		defaultSubject = new SubjectCache("", 0, 0);
	}
	
	//add list of subjects
	public synchronized void addSubjects (Collection<String> subList, int conflation, int snapshot) {
		// Names already present keep their existing cache and settings; only new names get a cache
		// with the given conflation and snapshot.
		SubjectCache sbj;
		for (String subject : subList) {
			if (! subjects.containsKey(subject)) {
				sbj = new SubjectCache(subject, conflation, snapshot);
				subjects.put(subject, sbj);
			}
		}
	}
	
	//remove subjects from the subjects map
	public synchronized List<SubjectCache> removeSubjects (Collection<String> subjectList) {
		SubjectCache subject;
		List<SubjectCache> removed = new LinkedList<SubjectCache>();
		for (String name : subjectList) {
			if ((subject = subjects.remove(name)) != null) {
				removed.add(subject);
			}
		}
		return removed;
	}
	
	//get list of subscribed subjects
	public synchronized List<String> getSubjectNames() {
		return new ArrayList<String>(subjects.keySet());
	}
	
	//check if subject is active or not
	public synchronized boolean isSubjectActive (String subject) {
		SubjectCache subCache;
		if ((subCache = this.subjects.get(subject)) != null) {
			return subCache.hasConflation();
		}
		return false;
	}
	
	//get subject's message cache 
	public synchronized SubjectCache getSubject (String subject) {
		return this.subjects.get(subject);
	}
	
	//check if subject is subscribed or not
	public synchronized boolean containsSubject (String subject) {
		return this.subjects.containsKey(subject);
	}
	
	public synchronized SubjectCache getDefaultSubject () {
		return this.defaultSubject;
	}
}
