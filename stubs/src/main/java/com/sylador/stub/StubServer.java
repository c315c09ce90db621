// A stand-in for the SylaDor push server, not the real server. It is written from the client code
// of this project only, so that the two client parts can be run and tested against it.
package com.sylador.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on loopback, keeps the sessions, their subscriptions and a short history per subject,
 * routes each client publication to the sessions subscribed to its subject and checks the
 * entitlement rules given on the command line. Subscribing, unsubscribing and publishing each go
 * through one method here, under this object's lock, so that every session sees the messages of a
 * subject in sequence order.
 */
public final class StubServer implements AutoCloseable {

    static final int HISTORY_SIZE = 100;

    private static final String USAGE = "options: [--port N] [--ping-time S] [--max-message-size N]"
            + " [--keystore FILE --keystore-password PW] [--guaranteed] [--cluster-token T]"
            + " [--subscribe TOKEN=/prefix,...]... [--publish TOKEN=/prefix,...]...";

    private final ServerSocket listener;
    private final int pingTime;
    private final int maxMessageSize;
    private final boolean guaranteed;
    private final String clusterToken;
    /** Token ("" for none) -> subject prefixes. No rule at all: everything is allowed. */
    private final Map<String, List<String>> subscribeRules;
    private final Map<String, List<String>> publishRules;
    private final Map<String, Topic> topics = new HashMap<>();
    private final Set<ClientSession> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextSessionId = new AtomicInteger(1);
    private final ScheduledExecutorService timer;

    /** One client publication, numbered in its subject's epoch once accepted. */
    static final class Publication {
        final String subject;
        /** v6: the DATA bytes as received (possibly compressed); v5: the text bytes. */
        final byte[] data;
        final String replySubject;
        int compression;
        Integer qos;
        boolean retained;
        Integer timestamp;
        /** v5 field name/value pairs. */
        final List<String[]> fields = new ArrayList<>();
        int seq;
        int epoch;

        Publication(String subject, byte[] data, String replySubject) {
            this.subject = subject;
            this.data = data;
            this.replySubject = replySubject;
        }

        /** The content as text for v5: compressed v6 content is inflated. */
        byte[] text() {
            if (compression == 0) {
                return data;
            }
            Inflater inflater = new Inflater(true);
            try {
                inflater.setInput(compression == 1 ? Base64.getDecoder().decode(data) : data);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        return data;
                    }
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (DataFormatException | IllegalArgumentException e) {
                return data;
            } finally {
                inflater.end();
            }
        }
    }

    /** A subject: its epoch, its last sequence number, its retained message and its history. */
    private static final class Topic {
        /** Random per subject and server instance; never 70000 or Integer.MAX_VALUE. */
        final int epoch = ThreadLocalRandom.current().nextInt(1, 60000);
        int seq;
        Publication retained;
        final ArrayDeque<Publication> history = new ArrayDeque<>();
    }

    private StubServer(ServerSocket listener, int pingTime, int maxMessageSize, boolean guaranteed, String clusterToken,
            Map<String, List<String>> subscribeRules, Map<String, List<String>> publishRules) {
        this.listener = listener;
        this.pingTime = pingTime;
        this.maxMessageSize = maxMessageSize;
        this.guaranteed = guaranteed;
        this.clusterToken = clusterToken;
        this.subscribeRules = subscribeRules;
        this.publishRules = publishRules;
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-timer");
            t.setDaemon(true);
            return t;
        });
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args);
        System.out.println("SylaDor stand-in server listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        Thread.currentThread().join();
    }

    public static StubServer start(String... args) throws IOException {
        int port = 0;
        int pingTime = 5;
        int maxMessageSize = 65536;
        boolean guaranteed = false;
        String clusterToken = "stub-" + Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
        String keystore = null;
        String password = "";
        Map<String, List<String>> subscribeRules = new HashMap<>();
        Map<String, List<String>> publishRules = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (option.equals("--guaranteed")) {
                guaranteed = true;
                continue;
            }
            if (i + 1 == args.length) {
                throw new IllegalArgumentException("missing value for " + option + "; " + USAGE);
            }
            String value = args[++i];
            switch (option) {
                case "--port": port = Integer.parseInt(value); break;
                case "--ping-time": pingTime = Math.max(1, Integer.parseInt(value)); break;
                case "--max-message-size": maxMessageSize = Integer.parseInt(value); break;
                case "--keystore": keystore = value; break;
                case "--keystore-password": password = value; break;
                case "--cluster-token": clusterToken = value; break;
                case "--subscribe": addRule(subscribeRules, value); break;
                case "--publish": addRule(publishRules, value); break;
                default: throw new IllegalArgumentException("unknown option " + option + "; " + USAGE);
            }
        }
        ServerSocket listener = keystore == null ? new ServerSocket() : tlsContext(keystore, password)
                .getServerSocketFactory().createServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        StubServer server = new StubServer(listener, pingTime, maxMessageSize, guaranteed, clusterToken,
                subscribeRules, publishRules);
        server.run();
        return server;
    }

    private static void addRule(Map<String, List<String>> rules, String rule) {
        int eq = rule.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("a rule is TOKEN=/prefix,...: " + rule);
        }
        List<String> prefixes = rules.computeIfAbsent(rule.substring(0, eq), k -> new ArrayList<>());
        for (String prefix : rule.substring(eq + 1).split(",")) {
            if (!prefix.isEmpty()) {
                prefixes.add(prefix);
            }
        }
    }

    private static SSLContext tlsContext(String keystore, String password) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance(new File(keystore), password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot serve TLS from " + keystore, e);
        }
    }

    private void run() {
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    ClientSession session = new ClientSession(this, socket, nextSessionId.getAndIncrement());
                    sessions.add(session);
                    session.start();
                } catch (IOException e) {
                    // the listener closed, or one accept failed
                }
            }
        }, "stub-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        // pings every established session more often than the ping time it announces
        long every = Math.min(pingTime * 1000L / 2, 9000);
        byte[] ping = new Wire.Out(Wire.PING).end();
        timer.scheduleAtFixedRate(() -> {
            for (ClientSession session : sessions) {
                if (session.established) {
                    session.send(ping);
                }
            }
        }, every, every, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        for (ClientSession session : sessions) {
            session.close();
        }
        timer.shutdownNow();
    }

    // ---- entitlement

    private boolean known(String token) {
        String key = token == null ? "" : token;
        return subscribeRules.isEmpty() && publishRules.isEmpty()
                || subscribeRules.containsKey(key) || publishRules.containsKey(key);
    }

    private boolean allowed(String token, String subject, boolean publish) {
        if (subscribeRules.isEmpty() && publishRules.isEmpty()) {
            return true;
        }
        List<String> prefixes = (publish ? publishRules : subscribeRules).get(token == null ? "" : token);
        if (prefixes != null) {
            for (String prefix : prefixes) {
                if (subject.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- sessions, subscriptions and publications

    /** The session reply: v6 CONNECT, v5 SUBSCRIBE; the first message on the socket. */
    synchronized void open(ClientSession session) {
        if (session.dialect == ClientSession.Dialect.V6) {
            boolean ok = known(session.token);
            session.send(new Wire.Out(Wire.CONNECT)
                    .number(Wire.SESSION_ID, session.sessionId)
                    .number(Wire.SERVER_CLIENT_PING_TIME, pingTime)
                    .number(Wire.V6_MAX_MESSAGE_SIZE, maxMessageSize)
                    .number(Wire.VERSION, 1)
                    .number(Wire.V6_NODE_TYPE, guaranteed ? 1 : 0)
                    .string(Wire.V6_CLUSTER_TOKEN, clusterToken)
                    .string(Wire.ENTITLEMENT_STATUS, ok ? "a" : "d")
                    .number(Wire.ERROR, ok ? null : 3)
                    .end());
        } else {
            session.send(new Wire.Out(Wire.SUBSCRIBE)
                    .number(Wire.SESSION_ID, session.sessionId)
                    .number(Wire.SERVER_CLIENT_PING_TIME, pingTime)
                    .number(Wire.V5_GUARANTEED_DELIVERY, guaranteed ? 1 : 0)
                    .end());
        }
    }

    /**
     * Answers each subscription with its entitlement check, then the recovery statuses and the
     * end marker if any subject asked for recovery, then each subject's recovered messages,
     * history or retained snapshot. A snapshot carries the subject's latest sequence number, so
     * that the live messages that follow are in sequence.
     */
    synchronized void subscribe(ClientSession session, List<ClientSession.Request> batch) {
        List<byte[]> statuses = new ArrayList<>();
        List<byte[]> messages = new ArrayList<>();
        for (ClientSession.Request request : batch) {
            boolean ok = allowed(session.token, request.subject, false);
            session.send(new Wire.Out(Wire.ENTITLEMENT_CHECK)
                    .string(Wire.SUBJECT, request.subject)
                    .string(Wire.ENTITLEMENT_STATUS, ok ? "a" : "d")
                    .end());
            if (!ok) {
                session.subscriptions.remove(request.subject);
                continue;
            }
            session.subscriptions.put(request.subject, new ClientSession.Subscription(request.subject, request.conflation));
            Topic topic = topics.get(request.subject);
            List<Publication> history = topic == null ? List.of() : new ArrayList<>(topic.history);
            if (request.seqId != null && request.seq != null) {
                String status = "cache_failed";
                if (topic != null && request.seqId == topic.epoch) {
                    if (request.seq == topic.seq + 1) {
                        status = "cache_ok_no_new_message";
                    } else if (!history.isEmpty() && history.get(0).seq <= request.seq && request.seq <= topic.seq) {
                        status = "cache_ok";
                    }
                }
                statuses.add(new Wire.Out(Wire.RECOVERY_CACHE)
                        .string(Wire.SUBJECT, request.subject)
                        .string(Wire.MESSAGE_TYPE, status)
                        .end());
                if (status.equals("cache_ok")) {
                    for (Publication p : history) {
                        if (p.seq >= request.seq) {
                            messages.add(encode(session, p, "3", p.seq));
                        }
                    }
                    continue;
                } else if (status.equals("cache_ok_no_new_message")) {
                    continue;
                }
            } else if (request.history != null && request.history > 0 && !history.isEmpty()) {
                // v5 knows no historical type: its history comes as updates
                String type = session.dialect == ClientSession.Dialect.V6 ? "4" : "2";
                for (Publication p : history.subList(Math.max(0, history.size() - request.history), history.size())) {
                    messages.add(encode(session, p, type, p.seq));
                }
                continue;
            }
            if (topic != null && topic.retained != null) {
                messages.add(encode(session, topic.retained, "1", topic.seq));
            }
        }
        if (!statuses.isEmpty()) {
            statuses.forEach(session::send);
            session.send(new Wire.Out(Wire.RECOVERY_CACHE).string(Wire.MESSAGE_TYPE, "end").end());
        }
        messages.forEach(session::send);
    }

    synchronized void unsubscribe(ClientSession session, String subject) {
        session.subscriptions.remove(subject);
    }

    /**
     * Answers the closure with OK or DENY; an allowed publication gets the next sequence number of
     * its subject and goes to every session subscribed to that subject, the publisher included.
     */
    synchronized void publish(ClientSession session, Publication p, String closure) {
        boolean ok = allowed(session.token, p.subject, true);
        if (closure != null) {
            boolean v6 = session.dialect == ClientSession.Dialect.V6;
            session.send(new Wire.Out(Wire.CLIENT_PUBLISH_RESPONSE)
                    .string(Wire.CLOSURE, closure)
                    .string(Wire.ENTITLEMENT_STATUS, ok ? "OK" : "DENY")
                    .number(Wire.ERROR, ok || !v6 ? null : 4)
                    .end());
        }
        if (!ok) {
            return;
        }
        Topic topic = topics.computeIfAbsent(p.subject, s -> new Topic());
        p.seq = ++topic.seq;
        p.epoch = topic.epoch;
        topic.history.addLast(p);
        if (topic.history.size() > HISTORY_SIZE) {
            topic.history.removeFirst();
        }
        if (p.retained) {
            topic.retained = p;
        }
        for (ClientSession other : sessions) {
            ClientSession.Subscription subscription = other.subscriptions.get(p.subject);
            if (subscription != null) {
                deliver(other, subscription, p);
            }
        }
    }

    /** A conflated subscription gets at most one message, the latest, per its conflation time. */
    private void deliver(ClientSession session, ClientSession.Subscription subscription, Publication p) {
        long now = System.currentTimeMillis();
        if (subscription.conflation <= 0) {
            session.send(encode(session, p, "2", p.seq));
        } else if (subscription.pending == null && now - subscription.lastSent >= subscription.conflation) {
            subscription.lastSent = now;
            session.send(encode(session, p, "2", p.seq));
        } else {
            if (subscription.pending == null) {
                timer.schedule(() -> flush(session, subscription),
                        subscription.lastSent + subscription.conflation - now, TimeUnit.MILLISECONDS);
            }
            subscription.pending = p;
        }
    }

    private synchronized void flush(ClientSession session, ClientSession.Subscription subscription) {
        Publication p = subscription.pending;
        subscription.pending = null;
        if (p != null && session.subscriptions.get(subscription.subject) == subscription) {
            subscription.lastSent = System.currentTimeMillis();
            session.send(encode(session, p, "2", p.seq));
        }
    }

    /** A closed socket drops its session and every subscription of it. */
    synchronized void drop(ClientSession session) {
        sessions.remove(session);
        for (String subject : new ArrayList<>(session.subscriptions.keySet())) {
            unsubscribe(session, subject);
        }
    }

    /** A PUBLISH in the session's dialect; v6 gets the DATA bytes, v5 the text and the fields. */
    private static byte[] encode(ClientSession session, Publication p, String type, int seq) {
        Wire.Out out = new Wire.Out(Wire.PUBLISH).string(Wire.SUBJECT, p.subject);
        if (session.dialect == ClientSession.Dialect.V6) {
            out.bytes(Wire.DATA, p.data)
                    .number(Wire.V6_COMPRESSION, p.compression > 0 ? p.compression : null)
                    .number(Wire.V6_PUBLICATION_QOS, p.qos)
                    .number(Wire.V6_PUBLICATION_RETAINED, p.retained ? 1 : 0)
                    .number(Wire.TIMESTAMP, p.timestamp);
        } else {
            out.bytes(Wire.DATA, p.text());
            for (String[] field : p.fields) {
                out.string(Wire.V5_FIELD_NAME, field[0]).string(Wire.V5_FIELD_DATA, field[1]);
            }
        }
        return out.string(Wire.MESSAGE_TYPE, type)
                .string(Wire.REPLY_SUBJECT, p.replySubject)
                .number(Wire.SEQ, seq)
                .number(Wire.SEQ_ID, p.epoch)
                .end();
    }
}
