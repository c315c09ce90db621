/*
 * End-to-end tests that run SylaDorClient against a StubServer on a free port, or against raw
 * sockets that read its requests byte by byte. They cover connecting over each transport, the
 * subscribe modes, publish outcomes, the size limit, entitlements, pause and resume, thread
 * cleanup, reconnecting, logging and what setters put on the wire. Helpers record every client and
 * server they create, so tearDown can disconnect all clients and then close all servers. A
 * Recorder per client lets the test thread wait for the client's callbacks.
 */
package com.sylador.client;

import static com.sylador.client.SylaDorClient.NOTIFY_CONNECT_DENY;
import static com.sylador.client.SylaDorClient.NOTIFY_CONNECT_OK;
import static com.sylador.client.SylaDorClient.NOTIFY_DATA_SYNC;
import static com.sylador.client.SylaDorClient.NOTIFY_MESSAGE_SIZE_LIMIT_EXCEEDED;
import static com.sylador.client.SylaDorClient.NOTIFY_PUBLISH_DENIED;
import static com.sylador.client.SylaDorClient.NOTIFY_PUBLISH_FAILED;
import static com.sylador.client.SylaDorClient.NOTIFY_PUBLISH_OK;
import static com.sylador.client.SylaDorClient.NOTIFY_SERVER_DOWN;
import static com.sylador.client.SylaDorClient.NOTIFY_SERVER_UP;
import static com.sylador.client.SylaDorClient.NOTIFY_SUBSCRIBE_ALLOW;
import static com.sylador.client.SylaDorClient.NOTIFY_SUBSCRIBE_DENY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs of the v6 client, run through SylaDorClient against the stand-in server. */
@Timeout(60)
class SylaDorClientTest {

    private final List<SylaDorClient> clients = new ArrayList<>();
    private final List<AutoCloseable> servers = new ArrayList<>();

    @AfterEach
    void tearDown() throws Exception {
        // Clients are disconnected first and servers closed after, each in creation order.
        for (SylaDorClient c : clients) {
            c.disconnect();
        }
        for (AutoCloseable s : servers) {
            s.close();
        }
    }

    private StubServer stub(String... options) throws IOException {
        // "--port 0" always comes first, with any further options following it.
        StubServer s = StubServer.start(Stream.concat(Stream.of("--port", "0"), Stream.of(options)).toArray(String[]::new));
        servers.add(s);
        return s;
    }

    private StubServer tlsStub() throws Exception {
        // The keystore is read from the test resources.
        Path keystore = Path.of(getClass().getResource("/localhost.p12").toURI());
        return stub("--keystore", keystore.toString(), "--keystore-password", "changeit");
    }

    private static String ws(StubServer s) {
        return "ws://localhost:" + s.getPort();
    }

    private SylaDorClient client(Recorder r, String server) {
        SylaDorClient c = new SylaDorClient();
        c.setServers(new String[]{server});
        c.setListener(r);
        // 1 ms delays make reconnect attempts follow almost at once.
        c.setQuickReconnectInitialDelay(1);
        c.setReconnectTimeInterval(1);
        clients.add(c);
        return c;
    }

    private SylaDorClient connected(Recorder r, String server) throws InterruptedException {
        SylaDorClient c = client(r, server);
        c.connect();
        r.await(NOTIFY_CONNECT_OK);
        return c;
    }

    /** Publishes each text as a retained message with the text as closure, and waits for the acks. */
    private static void publish(SylaDorClient c, Recorder r, String subject, String... texts) throws InterruptedException {
        // All messages go out before any ack is awaited, and acks are expected in publish order,
        // identified by the closure text.
        for (String t : texts) {
            c.publish(new SylaDorMessage(subject, t.getBytes(StandardCharsets.UTF_8), t));
        }
        for (String t : texts) {
            assertEquals(t, r.await(NOTIFY_PUBLISH_OK));
        }
    }

    private static void assertMessage(SylaDorMessage m, String subject, String text, SylaDorMessage.MessageType type) {
        assertEquals(subject, m.getSubject());
        assertEquals(text, new String(m.getContent(), StandardCharsets.UTF_8));
        assertEquals(type, m.getMessageType());
    }

    private static int freePort() throws IOException {
        // Binds a loopback port and releases it at once, so nothing is expected to listen there
        // afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    // ---- job 1
    @Test
    void connectsOverWebSocket() throws Exception {
        StubServer s = stub();
        SylaDorClient bare = new SylaDorClient();
        // Connect is refused both without servers and, after setServers, without a listener.
        assertThrows(UnsupportedOperationException.class, bare::connect);
        bare.setServers(new String[]{ws(s)});
        assertThrows(UnsupportedOperationException.class, bare::connect);
        Recorder r = new Recorder();
        client(r, ws(s)).connect();
        // The SERVER_UP info is the address exactly as configured.
        assertEquals(ws(s), r.await(NOTIFY_SERVER_UP));
        r.await(NOTIFY_CONNECT_OK);
    }

    // ---- job 2
    @ParameterizedTest
    @CsvSource({"http://localhost:%d, , POST", "localhost:%d, http, POST", "wss://localhost:%d, , GET", "https://localhost:%d, , POST",
            "localhost:%d, tls, GET"})
    void connectsOverHttpAndTls(String address, String setting, String request) throws Exception {
        // The TLS server is used when the scheme or the setting asks for encryption.
        boolean tls = address.startsWith("wss:") || address.startsWith("https:") || "tls".equals(setting);
        StubServer s = tls ? tlsStub() : stub();
        Recorder r = new Recorder();
        SylaDorClient c = client(r, String.format(address, s.getPort()));
        Queue<String> writes = new ConcurrentLinkedQueue<>();
        // Only WRITE_EVENT values are kept; the first is the opening request.
        c.setVerboseLogEventsHandler((event, value) -> {
            if (event.equals("WRITE_EVENT")) {
                writes.add(String.valueOf(value));
            }
        });
        if ("http".equals(setting)) {
            c.setTransport(SylaDorClient.TRANSPORT_HTTP);
        } else if ("tls".equals(setting)) {
            c.setEncryption(true);
        }
        // Subscribing before connect is allowed, and the allow arrives once connected.
        c.subscribe(List.of("/t/x"));
        c.connect();
        assertEquals("/t/x", r.await(NOTIFY_SUBSCRIBE_ALLOW));
        publish(c, r, "/t/x", "over");
        assertMessage(r.next(), "/t/x", "over", SylaDorMessage.MessageType.UPDATE);
        // The first write names its request: POST for the HTTP transport and GET for the WebSocket
        // upgrade, including a bare host made HTTP or encrypted by the setting.
        assertTrue(writes.peek().contains("bytes=\n" + request + " /"), writes.peek());
    }

    @Test
    void tlsRefusesACertificateIssuedForAnotherHost() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(Path.of(getClass().getResource("/localhost.p12").toURI()).toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        // The server side needs no trust managers, so null leaves the defaults.
        context.init(keys.getKeyManagers(), null, null);
        // a trusted certificate that names localhost and 127.0.0.1 only
        ServerSocket other = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
        servers.add(other);
        // The refusal is seen only on the server side: the client abandons the handshake, so
        // startHandshake throws.
        client(new Recorder(), "wss://127.0.0.2:" + other.getLocalPort()).connect();
        try (SSLSocket accepted = (SSLSocket) other.accept()) {
            assertThrows(IOException.class, accepted::startHandshake);
        }
    }

    // ---- job 3
    @Test
    void subscribeReceivesSnapshotHistoryAndUpdates() throws Exception {
        StubServer s = stub();
        Recorder b = new Recorder();
        SylaDorClient publisher = connected(b, ws(s));
        // Two messages on the snapshot subject and three on the history subject exist before the
        // subscriber connects.
        publish(publisher, b, "/h/snap", "s1", "s2");
        publish(publisher, b, "/h/hist", "h1", "h2", "h3");
        Recorder a = new Recorder();
        SylaDorClient c = client(a, ws(s));
        c.subscribe(List.of("/h/snap"));
        c.connect();
        // Only the latest retained message arrives, as SNAPSHOT. A history request of 2 then gives
        // the last two in order as HISTORICAL, and a later publish comes as UPDATE.
        assertMessage(a.next(), "/h/snap", "s2", SylaDorMessage.MessageType.SNAPSHOT);
        c.subscribeWithHistory(List.of("/h/hist"), 2);
        assertMessage(a.next(), "/h/hist", "h2", SylaDorMessage.MessageType.HISTORICAL);
        assertMessage(a.next(), "/h/hist", "h3", SylaDorMessage.MessageType.HISTORICAL);
        publish(publisher, b, "/h/snap", "s3");
        assertMessage(a.next(), "/h/snap", "s3", SylaDorMessage.MessageType.UPDATE);
    }

    // ---- job 4, with the guaranteed sequence check that ends a recovery
    @Test
    void subscribeFromOffsetRecoversTheFollowingMessages() throws Exception {
        StubServer s = stub("--guaranteed");
        Recorder b = new Recorder();
        SylaDorClient publisher = client(b, ws(s));
        // The publisher subscribes to its own subject so it can read the epoch and seq the server
        // gave r1.
        publisher.subscribe(List.of("/r/x"));
        publisher.connect();
        b.await(NOTIFY_SUBSCRIBE_ALLOW);
        publish(publisher, b, "/r/x", "r1", "r2", "r3");
        SylaDorMessage first = b.next();
        assertMessage(first, "/r/x", "r1", SylaDorMessage.MessageType.UPDATE);
        Recorder a = new Recorder();
        SylaDorClient c = client(a, ws(s));
        // Subscribing from r1's offset recovers r2 and r3 as RECOVERED, then reports
        // NOTIFY_DATA_SYNC once caught up.
        c.subscribeFromOffset("/r/x", first.getEpoch(), first.getSeq());
        c.connect();
        assertMessage(a.next(), "/r/x", "r2", SylaDorMessage.MessageType.RECOVERED);
        assertMessage(a.next(), "/r/x", "r3", SylaDorMessage.MessageType.RECOVERED);
        assertEquals("/r/x", a.await(NOTIFY_DATA_SYNC));
    }

    // ---- job 5
    @Test
    void unsubscribeStopsTheMessages() throws Exception {
        StubServer s = stub();
        Recorder a = new Recorder();
        SylaDorClient c = client(a, ws(s));
        c.subscribe(List.of("/u/a", "/u/b"));
        c.connect();
        a.await(NOTIFY_SUBSCRIBE_ALLOW);
        a.await(NOTIFY_SUBSCRIBE_ALLOW);
        // getSubjects is checked as sets or lists, since only membership matters.
        assertEquals(Set.of("/u/a", "/u/b"), new HashSet<>(c.getSubjects()));
        c.unsubscribe(List.of("/u/a"));
        assertEquals(List.of("/u/b"), new ArrayList<>(c.getSubjects()));
        Recorder b = new Recorder();
        SylaDorClient publisher = connected(b, ws(s));
        publish(publisher, b, "/u/a", "gone");
        publish(publisher, b, "/u/b", "kept");
        // "gone" was published first, so finding "kept" as the next message shows "gone" was never
        // delivered.
        assertMessage(a.next(), "/u/b", "kept", SylaDorMessage.MessageType.UPDATE);
    }

    // ---- job 6
    @Test
    void publishReportsTheOutcomeAndCarriesCompressionAndReplySubject() throws Exception {
        // Token tok may subscribe under /p, which allows /p/ok, and may publish only to /p/ok.
        StubServer s = stub("--subscribe", "tok=/p", "--publish", "tok=/p/ok");
        Recorder a = new Recorder();
        SylaDorClient c = client(a, ws(s));
        c.setEntitlementToken("tok");
        c.subscribe(List.of("/p/ok"));
        c.connect();
        a.await(NOTIFY_SUBSCRIBE_ALLOW);
        c.publish(new SylaDorMessage("/p/no", "x".getBytes(), "denied"));
        assertEquals("denied", a.await(NOTIFY_PUBLISH_DENIED));
        String text = "compress me, compress me, compress me, compress me, compress me";
        // For each algorithm the content comes back decompressed and the algorithm is reported on
        // the received message. The algorithm name doubles as closure to match the ack.
        for (SylaDorMessage.CompressionAlgorithm algorithm : List.of(SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64, SylaDorMessage.CompressionAlgorithm.ZLIB_BINARY)) {
            SylaDorMessage m = new SylaDorMessage("/p/ok", text.getBytes(), algorithm.name());
            m.setCompressionAlgorithm(algorithm);
            c.publish(m);
            assertEquals(algorithm.name(), a.await(NOTIFY_PUBLISH_OK));
            SylaDorMessage received = a.next();
            assertEquals(text, new String(received.getContent()));
            assertEquals(algorithm, received.getCompressionAlgorithm());
        }
        // The reply subject and QoS set on publish arrive unchanged on the received message.
        c.publish(new SylaDorMessage("/p/ok", "ask".getBytes(), "asked", SylaDorMessage.QoS.STANDARD, false, "/p/reply"));
        assertEquals("asked", a.await(NOTIFY_PUBLISH_OK));
        SylaDorMessage asked = a.next();
        assertEquals("/p/reply", asked.getReplySubject());
        assertEquals(SylaDorMessage.QoS.STANDARD, asked.getQos());

        Recorder d = new Recorder();
        // The free port has no listener, so the client reports SERVER_DOWN, and a publish then
        // fails with its closure.
        SylaDorClient down = client(d, "ws://localhost:" + freePort());
        down.connect();
        d.await(NOTIFY_SERVER_DOWN);
        down.publish(new SylaDorMessage("/p/ok", "x".getBytes(), "failed"));
        assertEquals("failed", d.await(NOTIFY_PUBLISH_FAILED));
    }

    // ---- job 7
    @Test
    void messageSizeIsCheckedAgainstTheServersMaximum() throws Exception {
        StubServer s = stub("--max-message-size", "1000");
        Recorder r = new Recorder();
        SylaDorClient c = client(r, ws(s));
        // Before connect the server's maximum is not yet known, so 5000 bytes are not reported as
        // too large.
        assertFalse(c.isMessageSizeExceeded(new SylaDorMessage("/m/x", new byte[5000])));
        c.connect();
        r.await(NOTIFY_CONNECT_OK);
        // Under a limit of 1000, 488 content bytes fit and 489 do not, leaving 512 bytes for what
        // the client counts beyond the content.
        assertFalse(c.isMessageSizeExceeded(new SylaDorMessage("/m/x", new byte[488])));
        assertTrue(c.isMessageSizeExceeded(new SylaDorMessage("/m/x", new byte[489])));
        SylaDorMessage big = new SylaDorMessage("/m/x", "a".repeat(2000).getBytes(), "big");
        SylaDorMessage zipped = new SylaDorMessage("/m/x", "a".repeat(2000).getBytes(), "zipped");
        // 2000 identical bytes compress far below the limit, so marking the message compressed
        // makes it fit while the plain one does not.
        zipped.setCompressed(true);
        assertTrue(c.isMessageSizeExceeded(big));
        assertFalse(c.isMessageSizeExceeded(zipped));
        c.publish(big);
        // An oversize publish is reported by its closure through
        // NOTIFY_MESSAGE_SIZE_LIMIT_EXCEEDED.
        assertEquals("big", r.await(NOTIFY_MESSAGE_SIZE_LIMIT_EXCEEDED));
    }

    // ---- job 8
    @Test
    void entitlementTokenDecidesConnectAndSubscriptions() throws Exception {
        // A token with no grant is refused at connect; "good" covers /e/a only, and "better"
        // covers both subjects.
        StubServer s = stub("--subscribe", "good=/e/a", "--subscribe", "better=/e/a,/e/b");
        Recorder refused = new Recorder();
        SylaDorClient stranger = client(refused, ws(s));
        stranger.setEntitlementToken("stranger");
        stranger.connect();
        refused.await(NOTIFY_CONNECT_DENY);

        Recorder r = new Recorder();
        SylaDorClient c = client(r, ws(s));
        c.setEntitlementToken("good");
        c.subscribe(List.of("/e/a", "/e/b"));
        c.connect();
        r.await(NOTIFY_CONNECT_OK);
        Map<String, String> decisions = new HashMap<>();
        // The two decisions may come in either order, so they are keyed by subject. This takes the
        // next two statuses as they come after CONNECT_OK.
        for (int i = 0; i < 2; i++) {
            String[] st = r.statuses.poll(Recorder.TIMEOUT_MS, TimeUnit.MILLISECONDS);
            decisions.put(st[1], st[0]);
        }
        assertEquals(Map.of("/e/a", NOTIFY_SUBSCRIBE_ALLOW, "/e/b", NOTIFY_SUBSCRIBE_DENY), decisions);
        // A new token set while connected applies to the next subscribe, so /e/b is now allowed.
        c.setEntitlementToken("better");
        c.subscribe(List.of("/e/b"));
        assertEquals("/e/b", r.await(NOTIFY_SUBSCRIBE_ALLOW));
    }

    // ---- job 9
    @Test
    void pauseStopsTheTrafficAndResumeBringsItBack() throws Exception {
        StubServer s = stub();
        Recorder a = new Recorder();
        SylaDorClient c = client(a, ws(s));
        c.subscribe(List.of("/q/x"));
        c.connect();
        a.await(NOTIFY_SUBSCRIBE_ALLOW);
        Recorder b = new Recorder();
        SylaDorClient publisher = connected(b, ws(s));
        publish(publisher, b, "/q/x", "one");
        assertMessage(a.next(), "/q/x", "one", SylaDorMessage.MessageType.UPDATE);
        c.pause();
        // While paused, a publish fails at once with its closure.
        c.publish(new SylaDorMessage("/q/x", "lost".getBytes(), "lost"));
        assertEquals("lost", a.await(NOTIFY_PUBLISH_FAILED));
        publish(publisher, b, "/q/x", "two");
        c.resume();
        a.await(NOTIFY_SERVER_UP);
        // "two" was published during the pause, so after resume it arrives as the retained
        // SNAPSHOT, not as an UPDATE.
        assertMessage(a.next(), "/q/x", "two", SylaDorMessage.MessageType.SNAPSHOT);
    }

    private static Set<Thread> clientThreads(Set<Thread> before) {
        // Counts only threads that are new and alive, of the client's thread classes or a
        // java.util.Timer thread, matched by class name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.isAlive())
                .filter(t -> t instanceof ReaderThread || t instanceof WriterThread || t instanceof SingleThreadEventLoop
                        || t instanceof ListenerNotifier || t.getClass().getName().equals("java.util.TimerThread"))
                .collect(Collectors.toSet());
    }

    // ---- job 10
    @Test
    void disconnectLeavesNoThreadOfTheClient() throws Exception {
        StubServer s = stub();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Recorder r = new Recorder();
        SylaDorClient c = connected(r, ws(s));
        // A connected client runs exactly five such threads; the message lists them if the count
        // differs.
        assertEquals(5, clientThreads(before).size(), clientThreads(before).toString());
        c.disconnect();
        // Allows up to 5 s for the threads to end after disconnect.
        long deadline = System.currentTimeMillis() + 5000;
        while (!clientThreads(before).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Set.of(), clientThreads(before));
    }

    // ---- job 11
    @Test
    void reconnectsWhenTheServerComesBackAndResubscribes() throws Exception {
        StubServer s = stub();
        int port = s.getPort();
        Recorder a = new Recorder();
        SylaDorClient c = client(a, ws(s));
        c.setQuickReconnectMaxRetries(2);
        // Two quick retries, then a constant window, with the 1 ms interval set by client().
        c.setReconnectPolicy(SylaDorClient.CONSTANT_WINDOW_BACKOFF);
        c.notifyAfterFailedConnectionAttempts(2);
        c.subscribe(List.of("/re/x"));
        c.connect();
        a.await(NOTIFY_SUBSCRIBE_ALLOW);
        s.close();
        assertEquals(ws(s), a.await(NOTIFY_SERVER_DOWN));
        // The new server takes the closed one's port, so the client's configured address reaches
        // it.
        StubServer again = stub("--port", String.valueOf(port));
        a.await(NOTIFY_SERVER_UP);
        // The client subscribes again on its own after reconnecting, and a new publish then
        // arrives as UPDATE.
        a.await(NOTIFY_SUBSCRIBE_ALLOW);
        Recorder b = new Recorder();
        publish(connected(b, ws(again)), b, "/re/x", "back");
        assertMessage(a.next(), "/re/x", "back", SylaDorMessage.MessageType.UPDATE);
    }

    // ---- job 13
    @Test
    void logListenerAndVerboseEventsSeeTheCalls() throws Exception {
        StubServer s = stub();
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Set<String> events = ConcurrentHashMap.newKeySet();
        Recorder r = new Recorder();
        SylaDorClient c = client(r, ws(s));
        // Log lines are kept as "level text" at INFO and above.
        c.setLogListener((log, level) -> lines.add(level + " " + log), SylaDorLogLevel.INFO);
        try {
            c.setVerboseLogEventsHandler((event, value) -> events.add(event));
            c.subscribe(List.of("/l/x"));
            c.connect();
            r.await(NOTIFY_SUBSCRIBE_ALLOW);
            publish(c, r, "/l/x", "logged");
            r.next();
            // Each listed verbose event must have occurred at least once during connect,
            // subscribe, publish and receive.
            assertTrue(events.containsAll(List.of("CONNECT_EVENT", "SUBSCRIBE_EVENT", "PUBLISH_EVENT", "MESSAGE_RECEIVED_EVENT",
                    "WRITE_EVENT", "READ_EVENT", "CLIENT_PUBLISH_RESPONSE", "ENTITLEMENT_CHECK_RESPONSE")), events.toString());
            assertTrue(lines.contains("INFO Subscribing to: [/l/x]"), lines.toString());
            assertTrue(lines.contains("INFO Received notification with status: NOTIFY_SERVER_UP, info: " + ws(s)), lines.toString());
        } finally {
            // the logger is shared by every client of the JVM
            DefaultLogger.INSTANCE.setLogListener((log, level) -> System.out.println(level + " " + log), SylaDorLogLevel.INFO);
        }
    }

    // ---- job 14: what the setters change on the wire, read by a bare socket server

    /** One HTTP request read from the socket: its head and the messages of its body. */
    record Request(String head, List<OperationRequest> messages) {
    }

    private static Request read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line ending the head. ISO-8859-1 maps each byte
        // to one char, so the head text matches the bytes. End of stream before that is an error.
        while (!all.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("closed");
            }
            all.write(b);
        }
        String head = all.toString(StandardCharsets.ISO_8859_1);
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head);
        // When a Content-Length is present, exactly that many body bytes are read and appended.
        if (length.find()) {
            all.write(in.readNBytes(Integer.parseInt(length.group(1))));
        }
        MessageBuffer buf = WireRulesTest.buffer(all.toByteArray());
        // find(0) searches again from the start, since the earlier find already moved the matcher.
        // A request without Content-Length, such as the WebSocket upgrade, yields no messages.
        return new Request(head, length.find(0) ? MessageDecoder.decodeFrames(buf, null, DefaultLogger.INSTANCE) : List.of());
    }

    private ServerSocket bareServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // A 5 s accept timeout makes a client that never connects fail the test instead of
        // blocking.
        server.setSoTimeout(5000);
        servers.add(server);
        return server;
    }

    @Test
    void httpHeaderExternalTokenAndTimestampReachTheWire() throws Exception {
        ServerSocket server = bareServer();
        Recorder r = new Recorder();
        SylaDorClient c = client(r, "http://localhost:" + server.getLocalPort());
        c.setHttpHeader("X-Test", "yes");
        c.setExternalToken("ext");
        c.setTimestamp(true);
        c.connect();
        try (Socket socket = server.accept()) {
            Request connect = read(socket.getInputStream());
            // The custom header appears in the HTTP head. The connect message carries the external
            // token and a MONOTONIC_ID in seconds within 60 of now.
            assertTrue(connect.head().contains("\r\nX-Test: yes\r\n"), connect.head());
            Map<ProtocolBase.Header, Object> h = connect.messages().get(0).getHeaders();
            assertEquals(ProtocolBase.Operation.CONNECT, connect.messages().get(0).getOperation());
            assertEquals("ext", h.get(ProtocolBase.Header.EXTERNAL_TOKEN));
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - (Integer) h.get(ProtocolBase.Header.MONOTONIC_ID)) < 60, h.toString());
            socket.getOutputStream().write(WireRulesTest.response(WireRulesTest.CONNECT_REPLY));
            r.await(NOTIFY_CONNECT_OK);
            c.publish(new SylaDorMessage("/w/x", "t".getBytes()));
            Request publish = read(socket.getInputStream());
            assertTrue(publish.head().contains("\r\nX-Test: yes\r\n"), publish.head());
            Map<ProtocolBase.Header, Object> p = publish.messages().get(0).getHeaders();
            // TIMESTAMP holds the low 24 bits of the ms clock. Masking the difference to 24 bits
            // handles wraparound, which happens every 16,777,216 ms, before comparing it with
            // 60000.
            int now = (int) (System.currentTimeMillis() & 0xFFFFFF);
            assertTrue(((now - (Integer) p.get(ProtocolBase.Header.TIMESTAMP)) & 0xFFFFFF) < 60_000, p.toString());
        }
        ServerSocket wsServer = bareServer();
        SylaDorClient webSocket = client(new Recorder(), "ws://localhost:" + wsServer.getLocalPort());
        webSocket.setHttpHeader("X-Test", "yes");
        webSocket.connect();
        try (Socket socket = wsServer.accept()) {
            String upgrade = read(socket.getInputStream()).head();
            // The upgrade request uses the default WebSocket path and carries the custom header
            // too.
            assertTrue(upgrade.startsWith("GET /WebSocketConnection HTTP/1.1\r\n") && upgrade.contains("\r\nX-Test: yes\r\n"), upgrade);
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void benchmarkModeArmsNoKeepAliveTimeout(boolean benchmark) throws Exception {
        ServerSocket server = bareServer();
        Recorder r = new Recorder();
        SylaDorClient c = client(r, "http://localhost:" + server.getLocalPort());
        c.setBenchmarkMode(benchmark);
        c.connect();
        try (Socket socket = server.accept()) {
            // The connect request is read and discarded.
            read(socket.getInputStream());
            // session 1, ping time 1 s: a silent server is given up after 1.4 s
            socket.getOutputStream().write(WireRulesTest.response(WireRulesTest.hex("1A 06 01 1E 25 01 1E 7F")));
            r.await(NOTIFY_CONNECT_OK);
            // Without benchmark mode, the silent server is given up within 3 s and the client
            // connects again, so a second accept succeeds. In benchmark mode no new connection
            // comes, and accept times out.
            server.setSoTimeout(3000);
            if (benchmark) {
                assertThrows(SocketTimeoutException.class, server::accept);
            } else {
                server.accept().close();
            }
        }
    }

    @Test
    void socketAndTlsHandshakeTimeoutsTakeEffect() throws Exception {
        // a listener whose accept queue is full lets new connections time out
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        servers.add(full);
        // Connects with a 200 ms timeout until one attempt times out, the sign that the queue is
        // full; 64 attempts cap the loop. Each socket is recorded so tearDown closes it.
        for (int i = 0; i < 64; i++) {
            Socket queued = new Socket();
            servers.add(queued);
            try {
                queued.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), full.getLocalPort()), 200);
            } catch (SocketTimeoutException e) {
                break;
            }
        }
        Recorder r = new Recorder();
        SylaDorClient c = client(r, "ws://localhost:" + full.getLocalPort());
        c.setSocketTimeoutSeconds(1);
        long start = System.nanoTime();
        c.connect();
        r.await(NOTIFY_SERVER_DOWN);
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;
        // With a 1 s socket timeout, SERVER_DOWN must come between 950 and 1900 ms after connect.
        assertTrue(elapsedMs >= 950 && elapsedMs < 1900, elapsedMs + " ms");

        StubServer s = tlsStub();
        Recorder t = new Recorder();
        SylaDorClient tls = client(t, "wss://localhost:" + s.getPort());
        tls.setSslHandshakeTimeoutSeconds(3);
        tls.connect();
        t.await(NOTIFY_CONNECT_OK);
        // The 3 s handshake timeout reaches the platform socket factory as 3000 ms.
        assertEquals(3000, android.net.SSLCertificateSocketFactory.lastHandshakeTimeoutMillis);
    }
}
