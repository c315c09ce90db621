/*
 * Unit checks of the client's rules, run without a server. ClusterMember turns one address string
 * (optional weight, scheme, host, port, path) into transport, encryption and defaults, and
 * ClusterMemberList picks among members while skipping failed ones. ClientUtils validates subjects
 * and compares incoming sequence numbers with a SubjectState, whose state also decides between
 * recovery and history. KeepAliveManager's private computeTimeout is reached by reflection to
 * check reconnect delays. SylaDorClient setters are checked for argument errors before connect and
 * for state errors after it.
 */
package com.sylador.client;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Rules the jobs rest on: addresses, subjects, sequence checks, reconnect delays, argument checks. */
class ClientRulesTest {

    @ParameterizedTest
    @CsvSource({
            // address, encryption, transport, host, port, transport, encryption, path, weight
            "ws://h:1,           false, WEBSOCKET, h,     1,   WEBSOCKET, false, /WebSocketConnection,        100",
            "wss://h,            false, WEBSOCKET, h,     443, WEBSOCKET, true,  /WebSocketConnection-Secure, 100",
            "http://h:8080/push, false, WEBSOCKET, h,     8080, HTTP,     false, /push,                       100",
            "https://h,          false, WEBSOCKET, h,     443, HTTP,      true,  /,                           100",
            "h:81,               false, WEBSOCKET, h,     81,  WEBSOCKET, false, /WebSocketConnection,        100",
            "h,                  true,  WEBSOCKET, h,     443, WEBSOCKET, true,  /WebSocketConnection-Secure, 100",
            "h,                  true,  HTTP,      h,     443, HTTP,      true,  /,                           100",
            "50 ws://h:1/,       false, WEBSOCKET, h,     1,   WEBSOCKET, false, /,                           50",
            "ws://h:1/a/b,       false, WEBSOCKET, h,     1,   WEBSOCKET, false, /a/b,                        100",
            "'[::1]:9000',       false, WEBSOCKET, '[::1]', 9000, WEBSOCKET, false, /WebSocketConnection,     100",
    })
    void clusterMemberParsesAddresses(String address, boolean enc, ConnectionConfig.TransportType transport, String host, int port,
                                      ConnectionConfig.TransportType expTransport, boolean expEnc, String path, int weight) {
        ClusterMember m = new ClusterMember(address, enc, transport);
        assertAll(() -> assertEquals(host, m.getHost()), () -> assertEquals(port, m.getPort()),
                () -> assertEquals(expTransport, m.getTransport()), () -> assertEquals(expEnc, m.isEncryption()),
                () -> assertEquals(path, m.getPath()), () -> assertEquals(weight, m.getWeight()),
                () -> assertEquals(address, m.getAddress()));
    }

    /**
     * Rejected in turn: weight 101, a non-numeric weight, the ftp scheme, an empty host, host "*",
     * and port 70000, which is above 65535.
     */
    @ParameterizedTest
    @ValueSource(strings = {"101 ws://h", "x ws://h", "ftp://h", "ws://:80", "*:80", "ws://h:70000"})
    void clusterMemberRejectsBadAddresses(String address) {
        // assertThrows accepts any RuntimeException subclass, so the exact exception type is left
        // open.
        assertThrows(RuntimeException.class, () -> new ClusterMember(address, false, ConnectionConfig.TransportType.WEBSOCKET));
    }

    @Test
    void clusterMembersMustShareSchemeAndFailedOnesAreSkipped() {
        // All members of one list must use the same scheme; ws and http together are refused.
        assertThrows(RuntimeException.class, () -> new ClusterMemberList(new String[]{"ws://a:1", "http://b:1"}, false, ConnectionConfig.TransportType.WEBSOCKET));
        // b has weight 0 yet is chosen once a is marked failed; when both are marked failed,
        // selection comes back to a instead of giving nothing.
        ClusterMemberList list = new ClusterMemberList(new String[]{"ws://a:1", "0 ws://b:2"}, false, ConnectionConfig.TransportType.WEBSOCKET);
        assertEquals("a", list.selectNext().getHost());
        list.markFailed(list.getCurrent());
        assertEquals("b", list.selectNext().getHost());
        list.markFailed(list.getCurrent());
        assertEquals("a", list.selectNext().getHost());
    }

    @Test
    void subjectsAndWildcardsAreValidated() {
        // A valid subject starts with '/', has no empty segment and no trailing slash; '*' may
        // stand as a whole last segment, and '_' and '-' are accepted inside segments.
        for (String s : new String[]{"/a", "/a/b", "/a/b/c", "/a/*", "/__sylador__/ipub/api/x-1"}) {
            assertTrue(ClientUtils.isValidSubject(s), s);
        }
        // Each case breaks one rule: empty, lone slash, no leading slash, trailing slash, empty
        // segment (either inside or at the start), and '*' joined to other characters.
        for (String s : new String[]{"", "/", "a/b", "/a/", "/a//b", "//a", "/a/b*/"}) {
            assertFalse(ClientUtils.isValidSubject(s), s);
        }
        // A wildcard subject must have exactly two segments, the second being '*'.
        assertTrue(ClientUtils.isValidWildcardSubject("/svc/*"));
        assertFalse(ClientUtils.isValidWildcardSubject("/svc/a/*"));
        assertFalse(ClientUtils.isValidWildcardSubject("/svc"));
        // One invalid element makes the whole list invalid.
        assertFalse(ClientUtils.areValidSubjects(List.of("/a", "b")));
        // The first segment is returned without slashes, also when the subject has only one
        // segment.
        assertEquals("svc", ClientUtils.getFirstSegment("/svc/a/b"));
        assertEquals("svc", ClientUtils.getFirstSegment("/svc"));
        assertEquals("/__sylador__/ipub/service/svc/subscribe", new WildcardSubscription("/svc/*").getSubscribePath());
    }

    /** Records the notifications that the sequence checks report. */
    static final class Sink implements LogSink {
        /**
         * Each entry is "event text", so assertions compare whole lines. Delivered messages are
         * dropped, since only notifications are checked here.
         */
        final List<String> statuses = new ArrayList<>();

        @Override public void notifyStatus(String event, String text, Object message) {
            statuses.add(event + " " + text);
        }

        @Override public void deliver(SylaDorMessage message, Object ctx) {
        }
    }

    /**
     * The fourth argument is passed as null and logging goes to the shared DefaultLogger.
     */
    private static Connection.SequenceCheck check(SubjectState s, int seq, int epoch, Sink sink) {
        return ClientUtils.checkSequenceWithListener(s, seq, epoch, null, sink, DefaultLogger.INSTANCE);
    }

    @Test
    void guaranteedSequenceChecks() {
        // Trace: seq 5 in epoch 1 is first and is adopted, along with the epoch. A repeat of 5 and
        // the older 4 are LOWER, and 6 follows in order. 9 skips 7 and 8, so it is HIGHER and the
        // stored seq stays 6, with no notification yet.
        Sink sink = new Sink();
        SubjectState s = new SubjectState("/a", 0);
        assertEquals(Connection.SequenceCheck.SEQ_IN_ORDER, check(s, 5, 1, sink));
        assertEquals(1, s.getEpoch());
        assertEquals(Connection.SequenceCheck.SEQ_LOWER, check(s, 5, 1, sink));
        assertEquals(Connection.SequenceCheck.SEQ_LOWER, check(s, 4, 1, sink));
        assertEquals(Connection.SequenceCheck.SEQ_IN_ORDER, check(s, 6, 1, sink));
        assertEquals(Connection.SequenceCheck.SEQ_HIGHER, check(s, 9, 1, sink));
        assertEquals(6, s.getSeq());
        assertEquals(List.of(), sink.statuses);
        // After a recovery attempt is marked, the same 9 is accepted, the stored seq jumps to 9
        // and one NOTIFY_DATA_RESYNC is reported for /a.
        s.markRecoveryAttempt();
        assertEquals(Connection.SequenceCheck.SEQ_IN_ORDER, check(s, 9, 1, sink));
        assertEquals(9, s.getSeq());
        assertEquals(List.of("NOTIFY_DATA_RESYNC /a"), sink.statuses);
        // A different epoch is accepted in order even with a lower seq, and the stored seq
        // restarts at 2.
        assertEquals(Connection.SequenceCheck.SEQ_IN_ORDER, check(s, 2, 7, sink));
        assertEquals(2, s.getSeq());

        sink.statuses.clear();
        // Built with three arguments, the state resolves to RECOVERY. Messages 11 and 12 in epoch
        // 3 are in order and produce exactly one NOTIFY_DATA_SYNC between them.
        SubjectState r = new SubjectState("/b", 3, 10);
        assertEquals(SubjectState.CacheState.RECOVERY, r.resolveState());
        assertEquals(Connection.SequenceCheck.SEQ_IN_ORDER, check(r, 11, 3, sink));
        assertEquals(Connection.SequenceCheck.SEQ_IN_ORDER, check(r, 12, 3, sink));
        assertEquals(List.of("NOTIFY_DATA_SYNC /b"), sink.statuses);

        SubjectState k = new SubjectState("/k", 0);
        // Without the listener, a jump from 1 to 5 still counts as in order; only a repeat of 5
        // comes back LOWER.
        assertEquals(Connection.SequenceCheck.SEQ_IN_ORDER, ClientUtils.checkSequence(k, 1, 1));
        assertEquals(Connection.SequenceCheck.SEQ_IN_ORDER, ClientUtils.checkSequence(k, 5, 1));
        assertEquals(Connection.SequenceCheck.SEQ_LOWER, ClientUtils.checkSequence(k, 5, 1));
    }

    @Test
    void recoveryFallsBackAfterTwoFailedAttempts() {
        // Built with 10 as second argument the state is HISTORY, while 0 gives NORMAL. After a
        // check sets epoch 4 and seq 1 it becomes RECOVERY.
        SubjectState h = new SubjectState("/h", 10);
        assertEquals(SubjectState.CacheState.HISTORY, h.resolveState());
        check(h, 1, 4, new Sink());
        assertEquals(SubjectState.CacheState.RECOVERY, h.resolveState());
        // A single recovery attempt keeps RECOVERY. After the second one, the next resolve falls
        // back to HISTORY once, and the resolve after that returns RECOVERY again.
        h.markRecoveryAttempt();
        assertEquals(SubjectState.CacheState.RECOVERY, h.resolveState());
        h.markRecoveryAttempt();
        assertEquals(SubjectState.CacheState.HISTORY, h.resolveState());
        assertEquals(SubjectState.CacheState.RECOVERY, h.resolveState());
        SubjectState n = new SubjectState("/n", 0);
        assertEquals(SubjectState.CacheState.NORMAL, n.resolveState());
    }

    @Test
    void reconnectDelaysFollowQuickRetriesThenThePolicy() throws Exception {
        // The third constructor argument alone decides isAndroidPush here.
        assertTrue(new ConnectionConfig(null, null, true, 7).isAndroidPush());
        ConnectionConfig config = new ConnectionConfig(null, null, false, 7);
        config.setQuickReconnectMaxRetries(2);
        config.setQuickReconnectInitialDelay(1000);
        config.setReconnectTimeInterval(4000);
        config.setReconnectMaxDelay(20000);
        // Settings in ms: two quick retries starting at 1000, then an exponential window starting
        // from the 4000 interval and capped at 20000.
        KeepAliveManager manager = new KeepAliveManager(config, new ConnectionState());
        // computeTimeout is not public, so it is looked up with its exact parameter types (int,
        // boolean) and opened for access.
        Method computeTimeout = KeepAliveManager.class.getDeclaredMethod("computeTimeout", int.class, boolean.class);
        computeTimeout.setAccessible(true);
        try {
            // Delays are random within their window, so each window is sampled 200 times. Quick
            // attempt n lies in ((n-1)*1000, n*1000]: 1..1000 for attempt 1 and 1001..2000 for
            // attempt 2. Attempt 3 lies in (4000, 8000] and attempt 4 in (8000, 16000], the window
            // doubling each time. Attempt 9 is capped at exactly 20000, attempt 0 returns the
            // default delay, and attempt 1 with the flag set returns 10000.
            for (int i = 0; i < 200; i++) {
                long d0 = (long) computeTimeout.invoke(manager, 0, false);
                long d1 = (long) computeTimeout.invoke(manager, 1, false);
                long d2 = (long) computeTimeout.invoke(manager, 2, false);
                long d3 = (long) computeTimeout.invoke(manager, 3, false);
                long d4 = (long) computeTimeout.invoke(manager, 4, false);
                long d9 = (long) computeTimeout.invoke(manager, 9, false);
                long k1 = (long) computeTimeout.invoke(manager, 1, true);
                assertEquals(ConnectionConfig.DEFAULT_RECONNECT_DELAY, d0);
                assertTrue(d1 >= 1 && d1 <= 1000, "quick 1: " + d1);
                assertTrue(d2 >= 1001 && d2 <= 2000, "quick 2: " + d2);
                assertTrue(d3 > 4000 && d3 <= 8000, "exponential 1: " + d3);
                assertTrue(d4 > 8000 && d4 <= 16000, "exponential 2: " + d4);
                assertEquals(20000, d9);
                assertEquals(10000, k1);
            }
            // With the constant window policy, attempt 5 gives exactly the 4000 interval.
            config.setReconnectPolicy(SylaDorClient.CONSTANT_WINDOW_BACKOFF);
            assertEquals(4000L, computeTimeout.invoke(manager, 5, false));
            assertTrue(ConnectionConfig.DEFAULT_RECONNECT_DELAY >= 30000 && ConnectionConfig.DEFAULT_RECONNECT_DELAY < 40000);
        } finally {
            // Releases the manager even when an assertion above fails.
            manager.shutdown();
        }
    }

    @Test
    void settersCheckTheirArguments() {
        // Before connect, bad arguments raise NullPointerException or IllegalArgumentException.
        // Calls that act on the session, or that take lists, offsets or tokens the client refuses,
        // raise UnsupportedOperationException instead. Examples are a two-level wildcard, an empty
        // or invalid subject list, negative history or offsets, a null subject, and publish, pause
        // or resume without a connection. The reconnect policy must match the constant exactly;
        // the lowercase form is refused.
        SylaDorClient c = new SylaDorClient();
        assertAll(
                () -> assertThrows(NullPointerException.class, () -> c.setServers(null)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setServers(new String[0])),
                () -> assertThrows(NullPointerException.class, () -> c.setListener(null)),
                () -> assertThrows(NullPointerException.class, () -> c.setLogListener(null, SylaDorLogLevel.INFO)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setQuickReconnectMaxRetries(1)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setQuickReconnectInitialDelay(0)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setReconnectPolicy("constant_window_backoff")),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setReconnectTimeInterval(0)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setReconnectMaxDelay(-1)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setSocketTimeoutSeconds(-1)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setSslHandshakeTimeoutSeconds(0)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setExternalToken(null)),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setTransport("TRANSPORT_TCP")),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setHttpHeader("", "v")),
                () -> assertThrows(IllegalArgumentException.class, () -> c.setHttpHeader("h", null)),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.setEntitlementToken("")),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.notifyAfterFailedConnectionAttempts(0)),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.advertiseInteractiveSubjects(List.of("/svc/*", "/a/b/*"))),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.subscribe(List.of())),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.subscribe(List.of("/a", "b"))),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.subscribeWithHistory(List.of("/a"), -1)),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.subscribeFromOffset("/a", -1, 0)),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.subscribeFromOffset("/a", 0, -1)),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.unsubscribe(Collections.singletonList(null))),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.publish(new SylaDorMessage("/a", new byte[]{1}))),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.pause()),
                () -> assertThrows(UnsupportedOperationException.class, () -> c.resume()),
                () -> assertThrows(IllegalArgumentException.class, () -> c.isMessageSizeExceeded(null)));
        // 0 is an accepted socket timeout, while -1 was refused above.
        c.setSocketTimeoutSeconds(0);
        c.setServers(new String[]{"ws://localhost:1"});
        c.setListener(new SylaDorListener() {
            @Override public void onMessage(SylaDorMessage message) {
            }

            @Override public void onStatus(String status, String info) {
            }
        });
        // Nothing is expected to listen on port 1; the checks below rely only on connect having
        // been called.
        c.connect();
        try {
            // After connect, a second connect and the transport, header, encryption, benchmark and
            // policy setters are refused. So are a publish with an invalid subject and a publish
            // with empty content.
            assertAll(
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.connect()),
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.setServers(new String[]{"ws://h"})),
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.setEncryption(true)),
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.setTransport(SylaDorClient.TRANSPORT_HTTP)),
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.setHttpHeader("h", "v")),
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.setBenchmarkMode(true)),
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.setReconnectPolicy(SylaDorClient.CONSTANT_WINDOW_BACKOFF)),
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.publish(new SylaDorMessage("a", new byte[]{1}))),
                    () -> assertThrows(UnsupportedOperationException.class, () -> c.publish(new SylaDorMessage("/a", new byte[0]))));
        } finally {
            // Disconnects even when a check fails, so the client does not outlive the test.
            c.disconnect();
        }
    }
}
