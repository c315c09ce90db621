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
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Listens on loopback, keeps the sessions, their subscriptions and a short history per subject,
 * routes each client publication to the sessions subscribed to its subject and checks the
 * entitlement rules given on the command line. Subscribing, unsubscribing and publishing each go
 * through one method here, under this object's lock, so that every session sees the messages of a
 * subject in sequence order. It also serves the interactive clients' meta subjects: it tells them
 * of the first subscription to and the last unsubscription from the subjects of their services,
 * answers their questions, and asks the v5 ones whether other clients may subscribe or publish.
 */
public final class StubServer implements AutoCloseable {

    static final int HISTORY_SIZE = 100;
    /** An entitlement request that no interactive client answers in time is denied. */
    static final int ENTITLEMENT_TIMEOUT_MS = 5000;
    /** Where the interactive clients ask who is online and compare subscription counts (v6, v5). */
    private static final List<String> WHOISONLINE = List.of("/__sylador__/ipub/whoisonline", "/meta/whoisonline");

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
    private final String serverId;
    private final String serverSessionId = Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
    /** The reply subject of this server's meta events: the acks, answers and sync requests come here. */
    private final String replySubject;
    /** Entitlement requests to interactive clients awaiting their response, by request id. */
    private final Map<String, Pending> pending = new HashMap<>();
    private int lastRequestId;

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

    /** A subscription or a publication held back until an interactive client decides on it. */
    private static final class Pending {
        final ClientSession session;
        final ClientSession.Request request;
        final Publication publication;
        final String closure;
        ScheduledFuture<?> timeout;

        Pending(ClientSession session, ClientSession.Request request, Publication publication, String closure) {
            this.session = session;
            this.request = request;
            this.publication = publication;
            this.closure = closure;
        }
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
        this.serverId = "stub-" + listener.getLocalPort();
        this.replySubject = "/__sylador__/ipub/server/" + serverId;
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

    /** Anyone may subscribe to the meta subjects. */
    private boolean allowed(String token, String subject, boolean publish) {
        if (subscribeRules.isEmpty() && publishRules.isEmpty() || !publish && isMeta(subject)) {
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
     * that the live messages that follow are in sequence. A subscription that an interactive
     * client is asked about waits for its decision.
     */
    synchronized void subscribe(ClientSession session, List<ClientSession.Request> batch) {
        subscribe(session, batch, false);
    }

    /** checked: an interactive client has allowed the batch. */
    private void subscribe(ClientSession session, List<ClientSession.Request> batch, boolean checked) {
        List<byte[]> statuses = new ArrayList<>();
        List<byte[]> messages = new ArrayList<>();
        for (ClientSession.Request request : batch) {
            boolean ok = allowed(session.token, request.subject, false);
            if (ok && !checked && ask(session, request.subject, request, null, null)) {
                continue;
            }
            check(session, request.subject, ok, null, false);
            if (!ok) {
                unsubscribe(session, request.subject);
                continue;
            }
            boolean first = !held(request.subject);
            session.subscriptions.put(request.subject, new ClientSession.Subscription(request.subject, request.conflation));
            if (first) {
                announce(request.subject, "subscribe");
            }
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
        pending.values().removeIf(p -> p.session == session && p.request != null && p.request.subject.equals(subject));
        if (session.subscriptions.remove(subject) != null && !held(subject)) {
            announce(subject, "unsubscribe");
        }
    }

    /**
     * Answers the closure with OK or DENY; an allowed publication gets the next sequence number of
     * its subject and goes to every session subscribed to that subject, the publisher included. A
     * publication that an interactive client is asked about waits for its decision; one to the
     * meta subjects that this server answers is not routed.
     */
    synchronized void publish(ClientSession session, Publication p, String closure) {
        if (WHOISONLINE.contains(p.subject) || p.subject.equals(replySubject)) {
            respond(session, closure, true, null, false);
            meta(session, p);
            return;
        }
        boolean ok = allowed(session.token, p.subject, true);
        if (ok && ask(session, p.subject, null, p, closure)) {
            return;
        }
        respond(session, closure, ok, null, false);
        if (ok) {
            route(p, true);
        }
    }

    /**
     * A refused v6 publisher gets PUBLISH_UNAUTHORIZED, or TIMEOUT when no interactive client
     * answered; a v5 one gets the interactive client's motive, if it gave one.
     */
    private static void respond(ClientSession session, String closure, boolean ok, String motive, boolean timeout) {
        if (closure != null) {
            boolean v6 = session.dialect == ClientSession.Dialect.V6;
            session.send(new Wire.Out(Wire.CLIENT_PUBLISH_RESPONSE)
                    .string(Wire.CLOSURE, closure)
                    .string(Wire.ENTITLEMENT_STATUS, ok ? "OK" : "DENY")
                    .number(Wire.ERROR, ok ? null : timeout ? Integer.valueOf(2) : v6 ? Integer.valueOf(4) : null)
                    .string(Wire.V5_ENTITLEMENT_STATUS_MOTIVE, v6 ? null : motive)
                    .end());
        }
    }

    private static void check(ClientSession session, String subject, boolean ok, String motive, boolean timeout) {
        session.send(new Wire.Out(Wire.ENTITLEMENT_CHECK)
                .string(Wire.SUBJECT, subject)
                .string(Wire.ENTITLEMENT_STATUS, ok ? "a" : "d")
                .number(Wire.ERROR, timeout ? 2 : null)
                .string(Wire.V5_ENTITLEMENT_STATUS_MOTIVE, session.dialect == ClientSession.Dialect.V5 ? motive : null)
                .end());
    }

    /**
     * Numbers the publication in its subject's epoch and sends it to the sessions subscribed to
     * the subject; a kept one goes into the history and, if retained, becomes the snapshot.
     */
    private void route(Publication p, boolean keep) {
        Topic topic = topics.computeIfAbsent(p.subject, s -> new Topic());
        p.seq = ++topic.seq;
        p.epoch = topic.epoch;
        if (keep) {
            topic.history.addLast(p);
            if (topic.history.size() > HISTORY_SIZE) {
                topic.history.removeFirst();
            }
            if (p.retained) {
                topic.retained = p;
            }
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

    // ---- interactive meta subjects

    private static boolean isMeta(String subject) {
        return subject.startsWith("/__sylador__/") || subject.startsWith("/meta/");
    }

    /** The service of a subject is its first segment ("/svc/a": "svc"); meta subjects have none. */
    private static String service(String subject) {
        int end = subject.indexOf('/', 1);
        return subject.startsWith("/") && end > 1 && !isMeta(subject) ? subject.substring(1, end) : null;
    }

    private boolean held(String subject) {
        for (ClientSession session : sessions) {
            if (session.subscriptions.containsKey(subject)) {
                return true;
            }
        }
        return false;
    }

    /** The subjects of the service that some session holds. */
    private Set<String> subjectsOf(String service) {
        Set<String> subjects = new TreeSet<>();
        for (ClientSession session : sessions) {
            for (String subject : session.subscriptions.keySet()) {
                if (service.equals(service(subject))) {
                    subjects.add(subject);
                }
            }
        }
        return subjects;
    }

    /** Event fields from name/value pairs, a null value leaving its pair out, and this server's ids. */
    private Map<String, String> fields(String... pairs) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                fields.put(pairs[i], pairs[i + 1]);
            }
        }
        fields.put("serverId", serverId);
        fields.put("serverSessionId", serverSessionId);
        return fields;
    }

    /**
     * Publishes a meta event to the sessions that hold its subject, with this server's reply
     * subject: v6 reads the fields as a JSON object in DATA (with standard QoS, so no sequence
     * checks), v5 as field pairs. It is kept neither in the history nor as the snapshot.
     */
    private void event(String subject, Map<String, String> fields) {
        if (subject != null && held(subject)) {
            Publication p = new Publication(subject,
                    JSONObject.toJSONString(fields).getBytes(StandardCharsets.UTF_8), replySubject);
            p.qos = 0;
            fields.forEach((name, value) -> p.fields.add(new String[] {name, value}));
            route(p, false);
        }
    }

    /**
     * Tells the interactive clients of the subject's service that its first subscriber came or
     * its last one left.
     */
    private void announce(String subject, String operation) {
        String service = service(subject);
        if (service != null) {
            Map<String, String> fields = fields("operation", operation, "subject", subject);
            event("/__sylador__/ipub/service/" + service + "/subscribe", fields);
            event("/meta/service/" + service + "/subscribe", fields);
        }
    }

    /**
     * An interactive client's publication to this server: the response to an entitlement request,
     * a question (who is online, the number of subjects held, the list of them) answered on its
     * reply subject, or an ack of an event, which needs nothing more.
     */
    private void meta(ClientSession session, Publication p) {
        Map<String, String> in = new HashMap<>();
        if (session.dialect == ClientSession.Dialect.V5) {
            p.fields.forEach(field -> in.put(field[0], field[1]));
        } else {
            try {
                ((Map<?, ?>) new JSONParser().parse(new String(p.text(), StandardCharsets.UTF_8)))
                        .forEach((name, value) -> in.put(String.valueOf(name), String.valueOf(value)));
            } catch (ParseException | ClassCastException e) {
                return;
            }
        }
        String operation = in.getOrDefault("operation", "");
        String service = in.get("serviceName");
        Pending request = in.containsKey("response") ? pending.remove(in.get("requestId")) : null;
        if (request != null) {
            decide(request, "ok".equals(in.get("response")), in.get("responseMotive"), false);
        } else if (operation.equals("whoisonline")) {
            event(p.replySubject, fields("operation", "whoisonline"));
        } else if (operation.equals("nrofsubscribes") && serverId.equals(in.get("serverId")) && service != null) {
            int number = subjectsOf(service).size();
            String theirs = in.getOrDefault("number", "");
            if (theirs.matches("\\d{1,9}") && number > Integer.parseInt(theirs)) {
                event(p.replySubject, fields("operation", "nrofsubscribes", "number", String.valueOf(number),
                        "serviceName", service));
            }
        } else if (operation.equals("sync") && service != null) {
            Map<String, String> sync = fields("operation", "sync", "serviceName", service);
            int i = 0;
            for (String subject : subjectsOf(service)) {
                sync.put("subject" + ++i, subject);
            }
            sync.put("syncEnd", "end");
            event(p.replySubject, sync);
        }
    }

    /**
     * Where another v5 session holds the entitlement subject of the subject's service, publishes an
     * entitlement request there and holds the subscription or publication back until the response
     * or the timeout. Returns false, holding nothing back, where no such session is.
     */
    private boolean ask(ClientSession session, String subject, ClientSession.Request request, Publication p,
            String closure) {
        String service = service(subject);
        String entitlement = "/meta/service/" + service + "/entitlement";
        boolean asked = false;
        for (ClientSession other : sessions) {
            asked |= service != null && other != session && other.dialect == ClientSession.Dialect.V5
                    && other.subscriptions.containsKey(entitlement);
        }
        if (!asked) {
            return false;
        }
        String id = String.valueOf(++lastRequestId);
        Pending waiting = new Pending(session, request, p, closure);
        pending.put(id, waiting);
        event(entitlement, fields("type", request != null ? "subscribe" : "publish", "subject", subject,
                "token", session.token, "requestId", id));
        waiting.timeout = timer.schedule(() -> timeout(id), ENTITLEMENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    private synchronized void timeout(String id) {
        Pending request = pending.remove(id);
        if (request != null) {
            decide(request, false, null, true);
        }
    }

    /** Applies an interactive client's decision, or the timeout, to what was held back. */
    private void decide(Pending request, boolean ok, String motive, boolean timeout) {
        request.timeout.cancel(false);
        if (!sessions.contains(request.session)) {
            return;
        }
        if (request.request == null) {
            respond(request.session, request.closure, ok, motive, timeout);
            if (ok) {
                route(request.publication, true);
            }
        } else if (ok) {
            subscribe(request.session, List.of(request.request), true);
        } else {
            check(request.session, request.request.subject, false, motive, timeout);
            unsubscribe(request.session, request.request.subject);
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
