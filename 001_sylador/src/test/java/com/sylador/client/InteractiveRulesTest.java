/*
 * Drives InteractiveEventHandler directly with hand-built events and a MessagePublisher that
 * records each message it is asked to send. The handler keeps a count per subject across servers
 * and sessions: the first subscription calls onSubscribe and the last unsubscription calls
 * onUnsubscribe. Each subscribe event is acknowledged to the event's reply subject. A new session
 * from a server drops that server's earlier subscriptions, and a sync list adds only subjects
 * under the advertised wildcard. The handler runs on its own thread, so it is started before
 * dispatching and interrupted at the end. Its listener calls and sends are read from blocking
 * queues with timeouts.
 */
package com.sylador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/** How interactive events from the servers turn into onSubscribe / onUnsubscribe and acks. */
class InteractiveRulesTest {

    private static final String SERVICE = "/__sylador__/ipub/service/svc/subscribe";

    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final BlockingQueue<SylaDorMessage> sent = new LinkedBlockingQueue<>();

    /**
     * Builds a flat JSON object from alternating keys and values, each value a string. Nothing is
     * escaped, so no key or value may hold a quote. Every event carries reply subject /srv/reply,
     * standard QoS and no compression.
     */
    private static SylaDorMessage event(String subject, SylaDorMessage.MessageType type, String... keyValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append('"').append(keyValues[i]).append("\":\"").append(keyValues[i + 1]).append('"');
        }
        return new PublishedMessage(subject, json.append('}').toString().getBytes(), null, false, type,
                SylaDorMessage.QoS.STANDARD, "/srv/reply", SylaDorMessage.CompressionAlgorithm.NONE, 0);
    }

    private static SylaDorMessage event(String subject, String... keyValues) {
        return event(subject, SylaDorMessage.MessageType.UPDATE, keyValues);
    }

    /**
     * Returns null when no listener call arrives within 5 s, so a missing call fails the following
     * assertEquals.
     */
    private String nextCall() throws InterruptedException {
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void firstSubscribeLastUnsubscribeSessionChangeAndSync() throws Exception {
        MessagePublisher client = new MessagePublisher() {
            @Override public void publish(SylaDorMessage message, Object ctx) {
                sent.add(message);
            }

            @Override public String[] getServers() {
                // Three configured servers, compared with the servers the handler has heard from.
                return new String[]{"ws://a", "ws://b", "ws://c"};
            }
        };
        SylaDorInteractiveListener listener = new SylaDorInteractiveListener() {
            @Override public void onSubscribe(String subject) {
                calls.add("+" + subject);
            }

            @Override public void onUnsubscribe(String subject) {
                calls.add("-" + subject);
            }

            @Override public void onMessage(SylaDorMessage message) {
            }

            @Override public void onStatus(String status, String info) {
            }
        };
        SubscriptionRegistry registry = new SubscriptionRegistry(Set.of("/svc/*"));
        // The registry listens on the service subject of each advertised wildcard plus the API
        // prefix.
        assertEquals(Set.of(SERVICE, SubscriptionRegistry.apiSubjectPrefix), registry.getSubscribeSubjects());
        InteractiveEventHandler handler = new InteractiveEventHandler(DefaultLogger.INSTANCE, client, listener, registry);
        handler.start();
        try {
            // A SNAPSHOT-typed subscribe for /svc/old produces no onSubscribe, since the first
            // call seen is for /svc/a.
            handler.dispatch(event(SERVICE, SylaDorMessage.MessageType.SNAPSHOT, "operation", "subscribe", "subject", "/svc/old", "serverId", "s1", "serverSessionId", "x"));
            handler.dispatch(event(SERVICE, "operation", "subscribe", "subject", "/svc/a", "serverId", "s1", "serverSessionId", "x"));
            assertEquals("+/svc/a", nextCall());
            // The ack goes to the event's reply subject, carries clientIdPrefix as closure and
            // echoes the event's four fields.
            SylaDorMessage ack = sent.poll(5, TimeUnit.SECONDS);
            assertEquals("/srv/reply", ack.getSubject());
            assertEquals(IpubMessageSender.clientIdPrefix, ack.getClosure());
            assertEquals(Map.of("operation", "subscribe", "subject", "/svc/a", "serverId", "s1", "serverSessionId", "x"),
                    JSONValue.parse(new String(ack.getContent())));

            // s2 adds a second subscriber to /svc/a without a new call. s1 leaving still leaves
            // s2's, so only s2's unsubscribe yields onUnsubscribe.
            handler.dispatch(event(SERVICE, "operation", "subscribe", "subject", "/svc/a", "serverId", "s2", "serverSessionId", "y"));
            handler.dispatch(event(SERVICE, "operation", "unsubscribe", "subject", "/svc/a", "serverId", "s1", "serverSessionId", "x"));
            handler.dispatch(event(SERVICE, "operation", "unsubscribe", "subject", "/svc/a", "serverId", "s2", "serverSessionId", "y"));
            assertEquals("-/svc/a", nextCall());

            handler.dispatch(event(SERVICE, "operation", "subscribe", "subject", "/svc/b", "serverId", "s1", "serverSessionId", "x"));
            assertEquals("+/svc/b", nextCall());
            // s1 reports session x2 in place of x, so what it held under x is dropped and /svc/b
            // loses its only subscriber.
            handler.dispatch(event(SERVICE, "operation", "probe", "serverId", "s1", "serverSessionId", "x2"));
            assertEquals("-/svc/b", nextCall());

            handler.dispatch(event(SubscriptionRegistry.apiSubjectPrefix, "operation", "sync", "serverId", "s1",
                    "subject1", "/svc/c", "subject2", "/other/d", "syncEnd", "end"));
            assertEquals("+/svc/c", nextCall());
            assertNull(calls.poll(200, TimeUnit.MILLISECONDS));

            // every 3 s: who is online (2 servers known, 3 configured) and the count per known server
            sent.clear();
            // The next two sends after clearing are taken in order: who-is-online first, then the
            // count for s1. That count is 1, for /svc/c alone, and is sent as a string.
            List<Object> periodic = List.of(JSONValue.parse(new String(sent.poll(5, TimeUnit.SECONDS).getContent())),
                    JSONValue.parse(new String(sent.poll(5, TimeUnit.SECONDS).getContent())));
            assertEquals(Map.of("operation", "whoisonline"), periodic.get(0));
            assertEquals(Map.of("operation", "nrofsubscribes", "serverId", "s1", "number", "1", "serviceName", "svc"), periodic.get(1));
        } finally {
            // Ends the handler thread even when an assertion fails.
            handler.interrupt();
        }
    }
}
