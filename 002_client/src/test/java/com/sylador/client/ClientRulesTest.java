/*
 * Unit checks of the rules the client's parts rely on: parsing of cluster member addresses,
 * weighted server selection with exclusions, subject validation and subject list operations,
 * per-subject sequence and epoch checks, the cache status a subscribe asks for, the event loop's
 * frame handling, the reconnect delay computation, and the argument and state checks of the public
 * setters. Sequence checks report through a Notifier that records status strings. The private
 * delay method is reached by reflection. Only the setter test opens a connection, to a loopback
 * port where nothing listens.
 */
package com.sylador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.client.Connection.SeqCheckResult;
import com.sylador.client.SubjectCache.CacheStatus;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The rules the jobs of the v5 client rest on: addresses, subjects, sequences, delays, argument checks. */
class ClientRulesTest {

    private static final ClientLogger LOG = ClientLoggerImpl.getLogger("client-rules", ClientRulesTest.class);

    @Test
    void addressesGiveWeightHostAndPort() throws Exception {
        // Each row holds address, encryption flag, expected weight, host and port. A number before
        // a space is the weight, and it is 100 when absent. The port defaults to 80, or to 443
        // with encryption. A bracketed IPv6 literal keeps its brackets, and "host:" with an empty
        // port is kept whole as the host.
        Object[][] cases = {
                {"host", false, 100, "host", 80}, {"host", true, 100, "host", 443}, {"host:8800", true, 100, "host", 8800},
                {"50 10.0.0.1:81", false, 50, "10.0.0.1", 81}, {"[::1]:8800", false, 100, "[::1]", 8800},
                {"[::1]", false, 100, "[::1]", 80}, {"host:", false, 100, "host:", 80},
        };
        for (Object[] c : cases) {
            ClusterMember m = new ClusterMember((String) c[0], (Boolean) c[1]);
            assertEquals(c[2], m.getWeight(), (String) c[0]);
            assertEquals(c[3], m.getHost(), (String) c[0]);
            assertEquals(c[4], m.getPort(), (String) c[0]);
            assertEquals(c[0], m.getRawAddress());
        }
        // Weights outside 0..100, a port above 65535, an empty host and a wildcard host are
        // refused as unknown hosts. A non-numeric weight fails number parsing instead.
        for (String bad : new String[]{"101 host", "-1 host", "host:65536", ":80", "*:80"}) {
            assertThrows(UnknownHostException.class, () -> new ClusterMember(bad, false), bad);
        }
        assertThrows(NumberFormatException.class, () -> new ClusterMember("x host", false));
        // Members match on host and port. Here neither the weight nor the encryption flag affects
        // the match.
        assertTrue(new ClusterMember("9 h:1", false).isSameMember(new ClusterMember("h:1", true)));
        assertFalse(new ClusterMember("h:1", false).isSameMember(new ClusterMember("h:2", false)));
    }

    @Test
    void serverSelectionFollowsWeightsAndExclusions() throws Exception {
        // With weight 0, a is not picked in 20 draws while b is still eligible.
        ClientCommand.ServerSelector selector = new ClientCommand.ServerSelector(new String[]{"0 a:1", "100 b:1"}, false);
        for (int i = 0; i < 20; i++) {
            assertEquals("b", selector.nextMember().getHost());
        }
        // Excluding b leaves only a, which is then chosen despite its weight of 0.
        selector.exclude(selector.getCurrentMember());
        assertEquals("a", selector.nextMember().getHost());
        selector.exclude(selector.getCurrentMember());
        // once every member is excluded, all are eligible again
        assertEquals("b", selector.nextMember().getHost());
    }

    @Test
    void subjectsAreValidated() {
        // A valid subject has at least two non-empty segments, each after a single slash. A "*" is
        // accepted only as a whole last segment.
        for (String good : new String[]{"/a/b", "/a/b/c", "/a/*", "/meta/service/x/subscribe"}) {
            assertTrue(ClientUtils.isValidSubject(good), good);
        }
        for (String bad : new String[]{"/a", "a/b", "/", "/a/", "//a", "/a//b", "/a*/b", "/a/*/b", "/*/a", ""}) {
            assertFalse(ClientUtils.isValidSubject(bad), bad);
        }
        // filterValidSubjects drops nulls and invalid entries. difference keeps the entries of the
        // first list that are absent from the second, and intersection keeps those present in
        // both.
        assertEquals(List.of("/a/b", "/c/d"), ClientUtils.filterValidSubjects(Arrays.asList("/a/b", null, "/x", "/c/d")));
        assertEquals(List.of("/a/b"), ClientUtils.difference(List.of("/a/b", "/c/d"), List.of("/c/d")));
        assertEquals(List.of("/c/d"), ClientUtils.intersection(List.of("/a/b", "/c/d"), List.of("/c/d", "/e/f")));
    }

    /** Records the statuses a sequence check reports. */
    private static final class Statuses implements Notifier {
        final List<String> seen = new ArrayList<>();

        @Override
        public void deliver(SylaDorMessage message, Object ctx) {
        }

        @Override
        public void notifyStatus(String status, String info, Object ctx) {
            seen.add(status + " " + info);
        }
    }

    /**
     * No context object is passed. Statuses are collected in n.
     */
    private static int check(SubjectCache cache, int seq, int epoch, Statuses n) {
        return ClientUtils.checkSequence(cache, seq, epoch, null, n, LOG);
    }

    @Test
    void sequencesAreChecked() {
        Statuses n = new Statuses();
        SubjectCache cache = new SubjectCache("/a/b", 0, 0);
        // The first message on a fresh cache is adopted, so sequence 10 and epoch 7 are stored. A
        // repeat of 10 is lower and 11 is next in order. 14 skips 12 and 13, so it is reported
        // higher and not stored, and the sequence stays 11.
        assertEquals(SeqCheckResult.SEQ_OK, check(cache, 10, 7, n));
        assertEquals(10, cache.getSeq());
        assertEquals(7, cache.getEpoch());
        assertEquals(SeqCheckResult.SEQ_LOWER, check(cache, 10, 7, n));
        assertEquals(SeqCheckResult.SEQ_OK, check(cache, 11, 7, n));
        assertEquals(SeqCheckResult.SEQ_HIGHER, check(cache, 14, 7, n));
        assertEquals(11, cache.getSeq());
        // a new epoch is adopted whatever its sequence
        assertEquals(SeqCheckResult.SEQ_OK, check(cache, 3, 8, n));
        // The plain sequence outcomes emit no status. Only the recovery paths below do.
        assertEquals(List.of(), n.seen);

        // resubscribed with a known epoch: recovering, and the next in-order message syncs
        assertEquals(CacheStatus.STATUS_RECOVERING, cache.updateCacheStatus());
        // 4 follows 3 in epoch 8, so recovery ends with a data-sync status whose info is the
        // subject.
        assertEquals(SeqCheckResult.SEQ_OK, check(cache, 4, 8, n));
        assertEquals(List.of("NOTIFY_DATA_SYNC /a/b"), n.seen);
        // after a failed recovery round a gap is a resync, not a loss
        cache.markRecovery();
        // 9 skips 5 to 8, yet it is adopted as OK and reported as a resync.
        assertEquals(SeqCheckResult.SEQ_OK, check(cache, 9, 8, n));
        assertEquals(9, cache.getSeq());
        assertEquals("NOTIFY_DATA_RESYNC /a/b", n.seen.get(1));
    }

    @Test
    void cacheStatusChoosesWhatASubscribeAsksFor() {
        SubjectCache conflated = new SubjectCache("/a/b", 250, 5);
        // A conflation of 250 reads back as 200. With conflation on, the status is FULL even
        // though a history of 5 is also set.
        assertEquals(200, conflated.getConflationLevel());
        assertEquals(CacheStatus.STATUS_FULL, conflated.updateCacheStatus());
        // A value of 99 does not count as conflation.
        assertFalse(new SubjectCache("/a/b", 99, 0).hasConflation());

        SubjectCache history = new SubjectCache("/a/b", 0, 5);
        // History alone gives PARTIAL and neither option gives OK. Once an epoch is known, the
        // cache asks to recover.
        assertEquals(CacheStatus.STATUS_PARTIAL, history.updateCacheStatus());
        assertEquals(CacheStatus.STATUS_OK, new SubjectCache("/a/b", 0, 0).updateCacheStatus());
        history.setEpoch(3);
        assertEquals(CacheStatus.STATUS_RECOVERING, history.updateCacheStatus());
        // two failed recoveries in a row fall back to history
        history.markRecovery();
        history.markRecovery();
        assertEquals(CacheStatus.STATUS_PARTIAL, history.updateCacheStatus());
        // The fall-back to history lasts one call, and the next update asks to recover again.
        assertEquals(CacheStatus.STATUS_RECOVERING, history.updateCacheStatus());
    }

    @Test
    void eventLoopHandlesEachSubscribeFrameOnceWhileRunning() throws Exception {
        ClientState state = new ClientState();
        state.setState(ClientState.State.STATE_RUNNING);
        List<ClientCommand> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            frames.add(ClientCommand.ServerSelector.serverMessage(new Message(Protocol.Operation.SUBSCRIBE, Map.of()), null, null));
        }
        List<ClientCommand> handled = new CopyOnWriteArrayList<>();
        EventLoop[] loop = new EventLoop[1];
        // The handler throws on the first frame and pushes the third with sendNow while handling
        // the second. The loop must survive the exception and run each frame once, in the order 0,
        // 1, 2.
        loop[0] = new EventLoop(e -> {
            handled.add(e);
            if (e == frames.get(0)) {
                throw new IllegalStateException("a failing frame");
            } else if (e == frames.get(1)) {
                // put at the head while the frame at the head is handled
                loop[0].sendNow(frames.get(2));
            }
        }, LOG, state);
        loop[0].send(frames.get(0));
        loop[0].send(frames.get(1));
        loop[0].start();
        // A fixed wait gives the loop thread time to drain its queue before close.
        Thread.sleep(500);
        loop[0].close();
        loop[0].join(5000);
        // Any other commands the loop runs are filtered out, so only the three frames' indices are
        // compared.
        assertEquals(List.of(0, 1, 2), handled.stream().filter(frames::contains).map(frames::indexOf).toList());
    }

    /**
     * computeTimeout is private, so it is invoked by reflection on a new scheduler with a fresh
     * state.
     */
    private static long delay(ConnectionConfig config, int retries, boolean keepAlive) throws Exception {
        Method m = TimerScheduler.class.getDeclaredMethod("computeTimeout", int.class, boolean.class);
        m.setAccessible(true);
        return (Long) m.invoke(new TimerScheduler(config, new ClientState()), retries, keepAlive);
    }

    @Test
    void reconnectDelaysFollowTheQuickPhaseAndThePolicy() throws Exception {
        ConnectionConfig config = new ConnectionConfig(null, null, false);
        // The delays are random, so each bound is checked over 50 draws.
        for (int i = 0; i < 50; i++) {
            // Retry 0 gives the initial delay, from 30 s up to 40 s, and it equals the config's
            // shared jittered value.
            long initial = delay(config, 0, false);
            assertTrue(initial >= 30000 && initial < 40000, "" + initial);
            assertEquals(ConnectionConfig.jitteredTimeout, initial);
            // In the quick phase, retry 2 lies in (5 s, 10 s], while retry 1 with keep-alive is
            // exactly 10 s.
            long quick = delay(config, 2, false);
            assertTrue(quick > 5000 && quick <= 10000, "quick " + quick);
            long quickKeepAlive = delay(config, 1, true);
            assertEquals(10000, quickKeepAlive);
            // truncated exponential: 20 s * 2^count, less up to 20 s * count, at most 360 s
            long first = delay(config, 4, false);
            // Retry 4 is backoff count 1: 40 s less up to 20 s gives (20 s, 40 s]. Retry 6 is
            // count 3: 160 s less up to 60 s gives (100 s, 160 s]. Retry 12 reaches the 360 s cap.
            assertTrue(first > 20000 && first <= 40000, "backoff " + first);
            long third = delay(config, 6, false);
            assertTrue(third > 100000 && third <= 160000, "backoff " + third);
            assertEquals(360000, delay(config, 12, false));
        }
        // Under the constant policy the interval set here is used as is, but a keep-alive
        // reconnect still waits 10 s.
        config.setReconnectPolicy("CONSTANT_WINDOW_BACKOFF");
        config.setReconnectTimeInterval(7000);
        assertEquals(7000, delay(config, 4, false));
        assertEquals(10000, delay(config, 4, true));
    }

    @Test
    void settersCheckTheirArguments() throws Exception {
        // Before a listener is set, subscribe and connect are refused as unsupported rather than
        // as bad arguments.
        SylaDorClient c = new SylaDorClient();
        assertThrows(NullPointerException.class, () -> c.setListener(null));
        assertThrows(UnsupportedOperationException.class, () -> c.subscribe(List.of("/a/b")));
        assertThrows(UnsupportedOperationException.class, c::connect);
        // Each call passes an out-of-range or unknown value: an empty server list, one quick
        // retry, a zero delay or interval, a negative max delay, an unknown policy or transport,
        // or a null policy, token or proxy.
        for (Executable e : new Executable[]{
                () -> c.setServers(new String[0]), () -> c.setQuickReconnectMaxRetries(1), () -> c.setQuickReconnectInitialDelay(0),
                () -> c.setReconnectPolicy("LINEAR"), () -> c.setReconnectPolicy(null), () -> c.setReconnectTimeInterval(0),
                () -> c.setReconnectMaxDelay(-1), () -> c.setExternalToken(null), () -> c.setTransport("TRANSPORT_UDP"),
                () -> c.setProxy(null)}) {
            assertThrows(IllegalArgumentException.class, e);
        }
        assertThrows(NullPointerException.class, () -> c.setServers(null));
        c.setQuickReconnectMaxRetries(2);
        c.setTransport(SylaDorListener.TRANSPORT_HTTP);

        int port;
        // Binding port 0 and closing the socket yields a loopback port with nothing listening on
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        c.setListener(new Recorder());
        c.setServers(new String[]{"127.0.0.1:" + port});
        try {
            // Once servers are set, further configuration and subscribes with options are refused
            // as unsupported, while publish still checks the subject first.
            assertThrows(UnsupportedOperationException.class, () -> c.setServers(new String[]{"127.0.0.1:" + port}));
            assertThrows(UnsupportedOperationException.class, () -> c.setEncryption(true));
            assertThrows(UnsupportedOperationException.class, () -> c.setListener(new Recorder()));
            assertThrows(UnsupportedOperationException.class, () -> c.subscribeWithConflation(List.of("/a/b"), -1));
            assertThrows(UnsupportedOperationException.class, () -> c.subscribeWithHistory(List.of("/a/b"), -1));
            Exception e = assertThrows(Exception.class, () -> c.publish(new SylaDorMessage("/a", "x")));
            assertEquals("message with invalid subject: /a", e.getMessage());
        } finally {
            c.disconnect();
        }
        // After disconnect, subscribe is refused again.
        assertThrows(UnsupportedOperationException.class, () -> c.subscribe(List.of("/a/b")));
    }
}
