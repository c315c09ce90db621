/*
 * Runs the whole client over WebSocket against a stub server, once without and once with
 * encryption. Each run connects, subscribes, publishes 300 characters and waits for the publish
 * confirmation and for the message to come back.
 */
package com.sylador.client;

import static com.sylador.client.SylaDorListener.NOTIFY_PUBLISH_OK;
import static com.sylador.client.SylaDorListener.NOTIFY_SERVER_UP;
import static com.sylador.client.SylaDorListener.NOTIFY_SUBSCRIBE_ALLOW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sylador.stub.StubServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 2 over WebSocket. Choosing WebSocket switches the framing of the whole JVM, so this class
 * runs in a JVM of its own (surefire reuseForks=false).
 */
@Timeout(60)
class WebSocketTransportTest {

    private static void roundTrip(StubServer server, String host, boolean encrypted) throws Exception {
        Recorder r = new Recorder();
        SylaDorClient c = new SylaDorClient();
        c.setListener(r);
        c.setTransport(SylaDorListener.TRANSPORT_WEBSOCKET);
        c.setEncryption(encrypted);
        try {
            c.setServers(new String[]{host + ":" + server.getPort()});
            c.connect();
            // The up notification carries the exact host:port string that was configured.
            assertEquals(host + ":" + server.getPort(), r.await(NOTIFY_SERVER_UP));
            c.subscribe(List.of("/ws/a"));
            assertEquals("/ws/a", r.await(NOTIFY_SUBSCRIBE_ALLOW));
            // more than 125 bytes: the frames carry a 16-bit length both ways
            String content = "x".repeat(300);
            c.publish(new SylaDorMessage("/ws/a", content, "c1"));
            assertEquals("c1", r.await(NOTIFY_PUBLISH_OK));
            assertEquals(content, r.next().getContent());
        } finally {
            // Runs even when an assertion fails, so the second run starts with no client or server
            // left from the first.
            c.disconnect();
            server.close();
        }
    }

    @Test
    void connectsOverWebSocketPlainAndEncrypted() throws Exception {
        // Port 0 lets the stub pick its port, which getPort then reports to the client.
        roundTrip(StubServer.start("--port", "0"), "127.0.0.1", false);
        Path keystore = Path.of(WebSocketTransportTest.class.getResource("/localhost.p12").toURI());
        // The encrypted run loads the keystore from test resources and connects by the name
        // localhost rather than the address.
        roundTrip(StubServer.start("--port", "0", "--keystore", keystore.toString(), "--keystore-password", "changeit"),
                "localhost", true);
    }
}
