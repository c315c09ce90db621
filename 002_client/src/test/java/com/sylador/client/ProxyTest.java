/*
 * Runs the client through two real proxy processes on loopback, each in front of a local test
 * server on a free port. One proxy speaks HTTP CONNECT with basic credentials and the other SOCKS5
 * with a user and password. Each test starts the server, picks a free port for the proxy, launches
 * it, polls until it accepts connections, and then does the same round trip: connect, subscribe,
 * publish, and receive the message back. tearDown disconnects the client, ends the proxy process
 * and closes the server, in that order, skipping any field that is still null.
 */
package com.sylador.client;

import static com.sylador.client.SylaDorListener.NOTIFY_SERVER_UP;
import static com.sylador.client.SylaDorListener.NOTIFY_SUBSCRIBE_ALLOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.sylador.client.utils.ProxyHandler;
import com.sylador.stub.StubServer;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: connecting through real HTTP CONNECT (tinyproxy) and SOCKS5 (microsocks) proxies on loopback. */
@Timeout(60)
class ProxyTest {

    private StubServer stub;
    private Process proxy;
    private SylaDorClient client;

    @AfterEach
    void tearDown() throws Exception {
        if (client != null) {
            client.disconnect();
        }
        if (proxy != null) {
            proxy.destroy();
            proxy.waitFor();
        }
        if (stub != null) {
            stub.close();
        }
    }

    /**
     * Binds port 0 to get a port the system reports as free, then releases it for the proxy to
     * bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the proxy and waits until it accepts connections on its port. */
    private void startProxy(int port, String... command) throws Exception {
        try {
            // Output is discarded so the child process cannot block on a full pipe that nobody
            // reads.
            proxy = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            // A missing executable fails the test with a readable message instead of an error.
            fail(command[0] + " is needed for this test (Debian package " + command[0] + "): " + e.getMessage());
        }
        // Polls every 50 ms for up to 5 s. A proxy that exits early fails the test at once instead
        // of waiting out the deadline.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // A successful connect shows the proxy is listening, and the probe socket is closed
            // right away.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                if (!proxy.isAlive() || System.currentTimeMillis() > deadline) {
                    fail(command[0] + " did not start on port " + port);
                }
                Thread.sleep(50);
            }
        }
    }

    /** Connects through the proxy, then a message goes out and comes back as without one. */
    private void roundTrip(ProxyHandler handler) throws Exception {
        Recorder r = new Recorder();
        client = new SylaDorClient();
        client.setListener(r);
        client.setProxy(handler);
        client.setServers(new String[]{"127.0.0.1:" + stub.getPort()});
        client.connect();
        // The subscribe is sent after server up. The allow status that follows carries the subject
        // as its info.
        r.await(NOTIFY_SERVER_UP);
        client.subscribe(List.of("/px/a"));
        assertEquals("/px/a", r.await(NOTIFY_SUBSCRIBE_ALLOW));
        client.publish(new SylaDorMessage("/px/a", "through the proxy"));
        // The same client is both publisher and subscriber, so the message must cross the proxy in
        // both directions.
        assertEquals("through the proxy", r.next().getContent());
    }

    @Test
    void connectsThroughAnHttpConnectProxyWithCredentials(@TempDir Path dir) throws Exception {
        stub = StubServer.start("--port", "0");
        int port = freePort();
        // the proxy refuses a CONNECT without the user and password (407)
        Path config = Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + port + "\nListen 127.0.0.1\n"
                + "Timeout 60\nMaxClients 20\nLogLevel Warning\nBasicAuth user secret\nConnectPort " + stub.getPort() + "\n");
        // The proxy config accepts CONNECT only to the server's port and requires the same user
        // and password the handler sends, plus an extra header on the handler.
        startProxy(port, "tinyproxy", "-d", "-c", config.toString());
        roundTrip(SylaDorProxyHandler.createHttpProxyHandler("127.0.0.1", port, "user", "secret", Map.of("X-Client", "v5")));
    }

    @Test
    void connectsThroughASocksProxyWithAnAuthenticator() throws Exception {
        stub = StubServer.start("--port", "0");
        int port = freePort();
        // The SOCKS proxy demands the same user and password that the Authenticator below returns.
        startProxy(port, "microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port), "-u", "user", "-P", "secret");
        roundTrip(SylaDorProxyHandler.createSocksProxyHandler("127.0.0.1", port, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("user", "secret".toCharArray());
            }
        }));
    }
}
