/*
 * End-to-end tests drive the real client over loopback against a local test server that each test
 * starts on a free port. In two tests a Tap sits between client and server, counting connections
 * and recording what the client sends. Helpers build a client with a Recorder as listener, apply
 * the per-test setup before setServers and connect, and wait for the server-up status, whose info
 * is the address. Every client and server is registered, so tearDown disconnects the clients and
 * then closes the servers even when a test fails. All waits go through the Recorder's 10 s limit,
 * inside a 60 s per-test timeout.
 */
package com.sylador.client;

import static com.sylador.client.SylaDorListener.NOTIFY_DATA_SYNC;
import static com.sylador.client.SylaDorListener.NOTIFY_PUBLISH_DENIED;
import static com.sylador.client.SylaDorListener.NOTIFY_PUBLISH_FAILED;
import static com.sylador.client.SylaDorListener.NOTIFY_PUBLISH_OK;
import static com.sylador.client.SylaDorListener.NOTIFY_SERVER_DOWN;
import static com.sylador.client.SylaDorListener.NOTIFY_SERVER_UP;
import static com.sylador.client.SylaDorListener.NOTIFY_SUBSCRIBE_ALLOW;
import static com.sylador.client.SylaDorListener.NOTIFY_SUBSCRIBE_DENY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sylador.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the v5 client over its default HTTP framing, run through SylaDorClient against the stand-in. */
@Timeout(60)
class SylaDorClientTest {

    private final List<SylaDorClient> clients = new ArrayList<>();
    private final List<AutoCloseable> servers = new ArrayList<>();

    @AfterEach
    void tearDown() throws Exception {
        for (SylaDorClient c : clients) {
            c.disconnect();
        }
        for (AutoCloseable s : servers) {
            s.close();
        }
    }

    /**
     * Prepends --port N to the server options. Port 0 lets the server choose its own port.
     */
    static String[] withPort(int port, String... options) {
        return Stream.concat(Stream.of("--port", String.valueOf(port)), Stream.of(options)).toArray(String[]::new);
    }

    private StubServer stub(String... options) throws IOException {
        StubServer s = StubServer.start(withPort(0, options));
        servers.add(s);
        return s;
    }

    /** A client with the recorder as listener, set up, pointed at the address and connected. */
    private SylaDorClient client(Recorder r, String address, Consumer<SylaDorClient> setup) throws Exception {
        SylaDorClient c = new SylaDorClient();
        clients.add(c);
        c.setListener(r);
        // Setup runs before setServers because, as ClientRulesTest shows, some settings are
        // refused once servers are set.
        setup.accept(c);
        c.setServers(new String[]{address});
        c.connect();
        return c;
    }

    private SylaDorClient connected(Recorder r, int port, Consumer<SylaDorClient> setup) throws Exception {
        SylaDorClient c = client(r, "127.0.0.1:" + port, setup);
        // The server-up info is the address exactly as given, which confirms which server was
        // reached.
        assertEquals("127.0.0.1:" + port, r.await(NOTIFY_SERVER_UP));
        return c;
    }

    /** Waits until the server has allowed each of the subjects. */
    private static void subscribed(Recorder r, String... subjects) throws InterruptedException {
        // Allows may arrive in any order and may include other subjects. Each allow removes its
        // subject until none is missing.
        Set<String> missing = new HashSet<>(List.of(subjects));
        while (!missing.isEmpty()) {
            missing.remove(r.await(NOTIFY_SUBSCRIBE_ALLOW));
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static final Consumer<SylaDorClient> NONE = c -> { };

    // job 1
    @Test
    void setLoggingWritesTheLevelToRotatedFiles(@TempDir Path dir) throws Exception {
        StubServer s = stub();
        File log = dir.resolve("client.log").toFile();
        Recorder r = new Recorder();
        // The level is INFO and the limit is 1000. Twenty subscribes write enough lines to rotate
        // across several numbered files, each checked below to stay under 1500 bytes.
        SylaDorClient c = connected(r, s.getPort(), logTo(SylaDorLogLevel.INFO, log));
        for (int i = 0; i < 20; i++) {
            c.subscribe(List.of("/log/s" + i));
        }
        subscribed(r, "/log/s19");
        c.disconnect();
        String all = "";
        // the client's threads may still log, and rotate the files, while they are read: read again
        for (int attempt = 0; attempt < 50 && !all.contains("[INFO] SylaDor client API subscribing to: [/log/s19]"); attempt++) {
            List<Path> files;
            try (Stream<Path> list = Files.list(dir)) {
                // Only the numbered rotation files are read, so lock files and anything else are
                // skipped.
                files = list.filter(p -> p.getFileName().toString().matches("client\\.log\\.\\d+")).collect(Collectors.toList());
            }
            assertTrue(files.size() > 1, "rotated files: " + files);
            all = "";
            for (Path f : files) {
                assertTrue(Files.size(f) < 1500, f + " exceeds the rotation limit");
                all += Files.readString(f);
            }
            Thread.sleep(attempt == 0 ? 0 : 100);
        }
        assertTrue(all.contains("[INFO] SylaDor client API subscribing to: [/log/s19]"), all);
        // Every line must have a bracketed prefix followed by INFO, WARN or ERROR, so nothing
        // below INFO is written.
        for (String line : all.split("\n")) {
            assertTrue(line.matches("\\[.*] \\[(INFO|WARN|ERROR)] .*"), line);
        }

        // another client's own level: no INFO lines
        SylaDorClient other = connected(new Recorder(), s.getPort(), logTo(SylaDorLogLevel.WARN, dir.resolve("quiet.log").toFile()));
        other.subscribe(List.of("/log/quiet"));
        // The subscribe logs an INFO line at the first client's level, yet the WARN client's first
        // file holds no INFO line.
        String quiet = Files.readString(dir.resolve("quiet.log.0"));
        assertFalse(quiet.contains("[INFO]"), quiet);
        // logging to another file closes the first one
        logTo(SylaDorLogLevel.WARN, dir.resolve("again.log").toFile()).accept(other);
        // The lock file of the earlier log disappears, which shows its file handler was closed.
        assertFalse(Files.exists(dir.resolve("quiet.log.0.lck")));
    }

    private static Consumer<SylaDorClient> logTo(SylaDorLogLevel level, File file) {
        return c -> {
            try {
                c.setLogging(level, file, 1000);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    // job 2 (WebSocket: WebSocketTransportTest)
    @Test
    void connectsPlainAndEncrypted() throws Exception {
        StubServer plain = stub();
        // the transport chosen last is the one used
        Queue<String> writes = new ConcurrentLinkedQueue<>();
        connected(new Recorder(), plain.getPort(), x -> {
            x.setTransport(SylaDorListener.TRANSPORT_WEBSOCKET);
            x.setTransport(SylaDorListener.TRANSPORT_HTTP);
            x.setLogEventsHandler((type, details) -> writes.add(type + details));
        });
        // Write events carry the request text. The first write must be an HTTP POST, which shows
        // the HTTP transport replaced WebSocket.
        String write = writes.stream().filter(w -> w.startsWith("WRITE_EVENT")).findFirst().orElseThrow();
        assertTrue(write.contains("POST /"), write);

        Path keystore = Path.of(getClass().getResource("/localhost.p12").toURI());
        StubServer tls = stub("--keystore", keystore.toString(), "--keystore-password", "changeit");
        Recorder r = new Recorder();
        // The encrypted client reaches the TLS server and reports server up under the address it
        // was given.
        client(r, "localhost:" + tls.getPort(), c -> c.setEncryption(true));
        assertEquals("localhost:" + tls.getPort(), r.await(NOTIFY_SERVER_UP));
    }

    // job 3
    @Test
    void subscriptionsDeliverMessagesWithTheirFields() throws Exception {
        StubServer s = stub();
        Recorder pr = new Recorder();
        SylaDorClient publisher = connected(pr, s.getPort(), NONE);
        // Each publish waits for its OK before the next one, so h0, h1 and h2 are published in
        // order before anyone subscribes.
        for (int i = 0; i < 3; i++) {
            publisher.publish(new SylaDorMessage("/h/a", "h" + i, List.of(new SylaDorField("n", "" + i)), "h" + i));
            pr.await(NOTIFY_PUBLISH_OK);
        }
        Recorder r = new Recorder();
        SylaDorClient c = connected(r, s.getPort(), NONE);

        // A history of 2 replays only the last two messages, h1 and h2, each with its field n.
        c.subscribeWithHistory(List.of("/h/a"), 2);
        subscribed(r, "/h/a");
        for (int i = 1; i < 3; i++) {
            SylaDorMessage m = r.next();
            assertEquals("h" + i, m.getContent());
            assertEquals("" + i, m.getFieldsAsMap().get("n"));
        }

        c.subscribe(List.of("/s/a"));
        subscribed(r, "/s/a");
        // Quotes, a newline and a "!" in a field value check that these characters survive the
        // framing unchanged.
        SylaDorMessage live = new SylaDorMessage("/s/a", "live \"1\"\n", List.of(new SylaDorField("f", "v!"), new SylaDorField("g", "w")));
        live.setReplyToSubject("/s/reply");
        publisher.publish(live);
        SylaDorMessage m = r.next();
        assertEquals("/s/a", m.getSubject());
        assertEquals("live \"1\"\n", m.getContent());
        assertEquals("[f=v!, g=w]", m.getFields().toString());
        assertEquals(Map.of("f", "v!", "g", "w"), m.getFieldsAsMap());
        assertEquals("/s/reply", m.getReplyToSubject());
        assertFalse(m.isSnapshot());

        // A subscriber that joins after the publish first gets the last message again, marked as a
        // snapshot.
        Recorder late = new Recorder();
        connected(late, s.getPort(), NONE).subscribe(List.of("/s/a"));
        SylaDorMessage snapshot = late.next();
        assertTrue(snapshot.isSnapshot());
        assertEquals("live \"1\"\n", snapshot.getContent());

        // With a conflation of 500 and five quick publishes, fewer than five messages must arrive
        // up to and including the last one, c4.
        c.subscribeWithConflation(List.of("/c/a"), 500);
        subscribed(r, "/c/a");
        for (int i = 0; i < 5; i++) {
            publisher.publish(new SylaDorMessage("/c/a", "c" + i));
        }
        int received = 0;
        String last;
        do {
            last = r.next().getContent();
            received++;
        } while (!last.equals("c4"));
        assertTrue(received < 5, "conflated to " + received);
    }

    // job 4
    @Test
    void unsubscribeStopsTheMessages() throws Exception {
        StubServer s = stub();
        Recorder r = new Recorder();
        SylaDorClient c = connected(r, s.getPort(), NONE);
        c.subscribe(List.of("/u/a", "/u/b"));
        subscribed(r, "/u/a", "/u/b");
        assertEquals(Set.of("/u/a", "/u/b"), Set.copyOf(c.getSubjects()));

        // getSubjects drops the subject at once, before any further reply is awaited.
        c.unsubscribe(List.of("/u/a"));
        assertEquals(List.of("/u/b"), List.copyOf(c.getSubjects()));
        // The client publishes to its own subscriptions. Only /u/b must come back, and nothing
        // more may arrive within 300 ms.
        c.publish(new SylaDorMessage("/u/a", "x"));
        c.publish(new SylaDorMessage("/u/b", "y"));
        assertEquals("y", r.next().getContent());
        assertNull(r.messages.poll(300, TimeUnit.MILLISECONDS));
    }

    // job 5 (and the entitlement token of job 6)
    @Test
    void publishReportsOkDeniedAndFailed() throws Exception {
        // The options give token tok subscribe and publish rights under /ok only, so /no/a is
        // denied below.
        StubServer s = stub("--subscribe", "tok=/ok", "--publish", "tok=/ok");
        Recorder r = new Recorder();
        SylaDorClient c = connected(r, s.getPort(), x -> x.setEntitlementToken("tok"));
        c.subscribe(List.of("/ok/a", "/no/a"));
        assertEquals("/ok/a", r.await(NOTIFY_SUBSCRIBE_ALLOW));
        assertEquals("/no/a", r.await(NOTIFY_SUBSCRIBE_DENY));

        // The third argument is the closure, and each publish status reports it as its info.
        c.publish(new SylaDorMessage("/ok/a", "x", "c1"));
        assertEquals("c1", r.await(NOTIFY_PUBLISH_OK));
        c.publish(new SylaDorMessage("/no/a", "y", "c2"));
        assertEquals("c2", r.await(NOTIFY_PUBLISH_DENIED));
        // Null content is refused at the call by an exception.
        Exception e = assertThrows(Exception.class, () -> c.publish(new SylaDorMessage("/ok/a", null, "c3")));
        assertEquals("message with null content", e.getMessage());

        Recorder down = new Recorder();
        // Nothing listens on this port, so this client is not connected when it publishes and the
        // publish is reported failed with its closure.
        SylaDorClient unreachable = client(down, "127.0.0.1:" + freePort(), NONE);
        unreachable.publish(new SylaDorMessage("/ok/a", "z", "c4"));
        assertEquals("c4", down.await(NOTIFY_PUBLISH_FAILED));
    }

    /** An interactive listener that queues its events and lets in only the subjects under /svc/open. */
    private static final class Interactive extends Recorder implements SylaDorInteractiveListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onSubscribe(String subject) {
            events.add("subscribe " + subject);
        }

        @Override
        public void onUnsubscribe(String subject) {
            events.add("unsubscribe " + subject);
        }

        @Override
        public void onEntitlementSubscribeCheck(SylaDorEntitlementEvent check) {
            events.add("may subscribe " + check.getSubject() + " " + check.getToken());
            // response(boolean) answers the check. The publish check below also passes a reason
            // when it refuses.
            check.response(check.getSubject().startsWith("/svc/open"));
        }

        @Override
        public void onEntitlementPublishCheck(SylaDorEntitlementEvent check) {
            events.add("may publish " + check.getSubject() + " " + check.getToken());
            if (check.getSubject().startsWith("/svc/open")) {
                check.response(true);
            } else {
                check.response(false, "closed");
            }
        }

        String event() throws InterruptedException {
            String e = events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return e == null ? fail("no interactive event") : e;
        }
    }

    // job 6
    @Test
    void interactiveListenerDecidesOtherClientsAccess() throws Exception {
        StubServer s = stub();
        Interactive i = new Interactive();
        // All interactive event types are enabled for service svc. The client then subscribes to
        // that service's entitlement and subscribe meta subjects.
        client(i, "127.0.0.1:" + s.getPort(), x -> x.setInteractiveEventFilters(
                EnumSet.allOf(SylaDorInteractiveListener.InteractiveEventType.class), List.of("svc")));
        i.await(NOTIFY_SERVER_UP);
        subscribed(i, "/meta/service/svc/entitlement", "/meta/service/svc/subscribe");

        Recorder r = new Recorder();
        SylaDorClient other = connected(r, s.getPort(), x -> x.setEntitlementToken("t1"));
        other.subscribe(List.of("/svc/open/a"));
        assertEquals("/svc/open/a", r.await(NOTIFY_SUBSCRIBE_ALLOW));
        // Each subscribe by another client first raises an entitlement check carrying that
        // client's token, and only an allowed one is followed by a subscribe event.
        assertEquals("may subscribe /svc/open/a t1", i.event());
        assertEquals("subscribe /svc/open/a", i.event());
        other.subscribe(List.of("/svc/shut/a"));
        assertEquals("/svc/shut/a", r.await(NOTIFY_SUBSCRIBE_DENY));
        assertEquals("may subscribe /svc/shut/a t1", i.event());

        other.publish(new SylaDorMessage("/svc/open/a", "x", "c1"));
        assertEquals("c1", r.await(NOTIFY_PUBLISH_OK));
        assertEquals("x", r.next().getContent());
        other.publish(new SylaDorMessage("/svc/shut/a", "y", "c2"));
        // the reason given with the refusal takes the place of NOTIFY_PUBLISH_DENIED
        assertEquals("c2", r.await("closed"));
        // The publish checks are read after the results, and the events queue keeps them in order.
        assertEquals("may publish /svc/open/a t1", i.event());
        assertEquals("may publish /svc/shut/a t1", i.event());

        other.unsubscribe(List.of("/svc/open/a"));
        assertEquals("unsubscribe /svc/open/a", i.event());
    }

    // job 7, with the recovery of what was missed while paused
    @Test
    void pauseResumeAndDisconnect() throws Exception {
        // With this option the server replays what a resuming client missed, as checked below.
        StubServer s = stub("--guaranteed");
        Recorder pr = new Recorder();
        SylaDorClient publisher = connected(pr, s.getPort(), NONE);
        // These threads already exist, so the final check counts only threads started after this
        // point.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Recorder r = new Recorder();
        // 1 is the smallest accepted initial delay, since 0 is refused, so resume reconnects
        // quickly.
        SylaDorClient c = connected(r, s.getPort(), x -> x.setQuickReconnectInitialDelay(1));
        c.subscribe(List.of("/p/a"));
        subscribed(r, "/p/a");
        publisher.publish(new SylaDorMessage("/p/a", "before"));
        assertEquals("before", r.next().getContent());

        // While paused, the client's own publish fails with its closure, and the other client's
        // publish is missed.
        c.pause();
        c.publish(new SylaDorMessage("/p/a", "while paused", "c1"));
        assertEquals("c1", r.await(NOTIFY_PUBLISH_FAILED));
        publisher.publish(new SylaDorMessage("/p/a", "missed", "c2"));
        assertEquals("c2", pr.await(NOTIFY_PUBLISH_OK));
        c.resume();
        r.await(NOTIFY_SERVER_UP);
        // After resume, the missed message arrives flagged as recovery, then a data-sync status
        // for the subject ends the recovery.
        SylaDorMessage missed = r.next();
        assertEquals("missed", missed.getContent());
        assertTrue(missed.isRecovery());
        assertEquals("/p/a", r.await(NOTIFY_DATA_SYNC));
        c.publish(new SylaDorMessage("/p/a", "resumed", "c3"));
        assertEquals("c3", r.await(NOTIFY_PUBLISH_OK));
        assertEquals("resumed", r.next().getContent());

        // After disconnect, every thread started since the snapshot, except the server's stub-
        // threads, must end within 5 s.
        c.disconnect();
        long deadline = System.currentTimeMillis() + 5000;
        List<String> left;
        while (!(left = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && !before.contains(t) && !t.getName().startsWith("stub-"))
                .map(Thread::getName).collect(Collectors.toList())).isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                fail("threads left running: " + left);
            }
            Thread.sleep(50);
        }
    }

    // job 8
    @Test
    void reconnectsAfterTheServerComesBack() throws Exception {
        // A fixed free port lets the server be restarted at the same address.
        int port = freePort();
        StubServer s = StubServer.start(withPort(port));
        servers.add(s);
        Recorder r = new Recorder();
        SylaDorClient c = connected(r, port, x -> {
            // After 2 failed retries the client reports server down. Quick reconnect starts at
            // delay 1 with at most 2 retries, and then a constant interval of 1 is used.
            x.notifyAfterReconnectRetries(2);
            x.setQuickReconnectInitialDelay(1);
            x.setQuickReconnectMaxRetries(2);
            x.setReconnectPolicy(SylaDorListener.CONSTANT_WINDOW_BACKOFF);
            x.setReconnectTimeInterval(1);
        });
        c.subscribe(List.of("/r/a"));
        subscribed(r, "/r/a");

        s.close();
        long lost = System.currentTimeMillis();
        assertEquals("127.0.0.1:" + port, r.await(NOTIFY_SERVER_DOWN));
        // two failed attempts after up to 1 s and 2 s of quick reconnect delay
        assertTrue(System.currentTimeMillis() - lost < 4500, "server down reported late");
        // After the restart on the same port, the client reconnects and resubscribes by itself,
        // shown by a new allow for /r/a.
        s = StubServer.start(withPort(port));
        servers.add(s);
        r.await(NOTIFY_SERVER_UP);
        subscribed(r, "/r/a");
        c.publish(new SylaDorMessage("/r/a", "again"));
        assertEquals("again", r.next().getContent());
    }

    // job 10, and the keep-alive that follows the server's ping time (job 8)
    @Test
    void logEventsAndSettingsReachTheConnection() throws Exception {
        StubServer s = stub();
        // The client connects to the Tap's port, and the Tap forwards to the server while
        // recording the client's frames.
        Tap tap = new Tap(s.getPort());
        servers.add(tap);
        Recorder r = new Recorder();
        ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
        SylaDorClient c = client(r, "127.0.0.1:" + tap.getPort(), x -> {
            x.setLogEventsHandler((type, details) -> events.add(type));
            x.setExternalToken("ext-1");
            x.setTimestamp(true);
        });
        r.await(NOTIFY_SERVER_UP);
        c.subscribe(List.of("/e/a"));
        subscribed(r, "/e/a");
        c.publish(new SylaDorMessage("/e/a", "x"));
        r.next();
        // Each event type must appear at least once, and their order is not checked.
        assertTrue(events.containsAll(List.of("CONNECT_EVENT", "SUBSCRIBE_EVENT", "PUBLISH_EVENT", "WRITE_EVENT",
                "READ_EVENT", "MESSAGE_RECEIVED_EVENT")), events.toString());

        List<Map<Integer, String>> subscribes = new ArrayList<>();
        List<Map<Integer, String>> publishes = new ArrayList<>();
        // Frames are sorted by their first byte, 1 into subscribes and 0x10 into publishes, so
        // their header maps can be read. Other frames are ignored.
        for (byte[] m : tap.sentMessages()) {
            if (m[0] == 1) {
                subscribes.add(Tap.headers(m));
            } else if (m[0] == 0x10) {
                publishes.add(Tap.headers(m));
            }
        }
        // Only the first subscribe carries the external token. The second lacks that header, and
        // the publish carries a timestamp header because setTimestamp is on.
        assertEquals("ext-1", subscribes.get(0).get(0x31));
        assertFalse(subscribes.get(1).containsKey(0x31));
        assertTrue(publishes.get(0).containsKey(0x0E), "no timestamp");
    }

    // job 10 (benchmark mode) and job 8 (keep-alive by the server's ping time)
    @Test
    void keepAliveFollowsThePingTimeUnlessBenchmarking() throws Exception {
        // The server uses ping time 1. One client is normal and one is in benchmark mode, each
        // behind its own Tap so their connections are counted separately.
        StubServer s = stub("--ping-time", "1");
        Tap tap = new Tap(s.getPort());
        servers.add(tap);
        Tap benchTap = new Tap(s.getPort());
        servers.add(benchTap);
        Recorder r = new Recorder();
        client(r, "127.0.0.1:" + tap.getPort(), x -> x.setQuickReconnectInitialDelay(1));
        Recorder bench = new Recorder();
        client(bench, "127.0.0.1:" + benchTap.getPort(), x -> {
            x.setQuickReconnectInitialDelay(1);
            x.setBenchmarkMode(true);
        });
        r.await(NOTIFY_SERVER_UP);
        bench.await(NOTIFY_SERVER_UP);
        // pings come every 0.5 s: the 1.4 s keep-alive does not fire
        Thread.sleep(1500);
        // After 1.5 s there is still one connection, so the keep-alive did not drop it.
        assertEquals(1, tap.connections.get());

        // Muting silences both taps. The normal client notices and reconnects, making a second
        // connection, while the benchmark client keeps its first.
        tap.mute();
        benchTap.mute();
        long muted = System.currentTimeMillis();
        r.await(NOTIFY_SERVER_UP);
        // 1.4 s of silence, then up to 1 s of quick reconnect delay
        assertTrue(System.currentTimeMillis() - muted < 3000, "silence noticed late");
        assertEquals(2, tap.connections.get());
        // Waits out the same 3 s window before checking that the benchmark client did not
        // reconnect.
        Thread.sleep(Math.max(0, muted + 3000 - System.currentTimeMillis()));
        assertEquals(1, benchTap.connections.get());
    }
}
