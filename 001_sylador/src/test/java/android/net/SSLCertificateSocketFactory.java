package android.net;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * A stand-in for the Android platform class, for the tests only: the client looks it up by
 * reflection and hands it the TLS handshake timeout. It keeps that timeout and gives the JVM's
 * default factory.
 */
public final class SSLCertificateSocketFactory {

    public static volatile int lastHandshakeTimeoutMillis = -1;

    public static SocketFactory getDefault(int handshakeTimeoutMillis) {
        lastHandshakeTimeoutMillis = handshakeTimeoutMillis;
        return SSLSocketFactory.getDefault();
    }
}
