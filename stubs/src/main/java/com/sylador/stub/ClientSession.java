// A stand-in for the SylaDor push server, not the real server. It is written from the client code
// of this project only.
package com.sylador.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One client socket and its session. A reader thread tells the transport from the first request
 * (GET: WebSocket, POST: the HTTP stream) and the dialect from the first message (CONNECT: v6,
 * SUBSCRIBE or PING: v5). A writer thread sends the queued messages, several complete messages
 * to a WebSocket frame or to an HTTP response.
 */
final class ClientSession {

    enum Dialect { V6, V5 }

    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int MAX_BATCH = 65536;

    final int sessionId;
    /** Guarded by the server, like everything that routing reads. */
    final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    volatile Dialect dialect;
    volatile String token;
    volatile boolean established;

    private final StubServer server;
    private final Socket socket;
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private boolean webSocket;
    private volatile boolean closed;
    private Thread writer;

    ClientSession(StubServer server, Socket socket, int sessionId) {
        this.server = server;
        this.socket = socket;
        this.sessionId = sessionId;
    }

    void start() {
        Thread reader = new Thread(this::read, "stub-session-" + sessionId);
        reader.setDaemon(true);
        reader.start();
    }

    /** A subscription of this session to one subject; conflation is in ms, 0 for none. */
    static final class Subscription {
        final String subject;
        final int conflation;
        long lastSent;
        StubServer.Publication pending;

        Subscription(String subject, int conflation) {
            this.subject = subject;
            this.conflation = conflation;
        }
    }

    /** One SUBSCRIBE message; the cache fields are null when absent. */
    static final class Request {
        final String subject;
        final Integer history;
        final Integer seqId;
        final Integer seq;
        final int conflation;

        Request(String subject, Integer history, Integer seqId, Integer seq, int conflation) {
            this.subject = subject;
            this.history = history;
            this.seqId = seqId;
            this.seq = seq;
            this.conflation = conflation;
        }
    }

    // ---- reading

    private void read() {
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String head = readHead(in);
            if (head == null) {
                return;
            }
            if (head.startsWith("GET ")) {
                webSocket = true;
                socket.getOutputStream().write(upgradeReply(head).getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                startWriter();
                byte[] payload;
                while ((payload = readFrame(in)) != null) {
                    handle(payload);
                }
            } else if (head.startsWith("POST ")) {
                startWriter();
                while (head != null) {
                    handle(readFully(in, contentLength(head)));
                    head = readHead(in);
                }
            }
        } catch (IOException e) {
            // the socket closed or broke: the session ends below
        } finally {
            close();
        }
    }

    /** Reads up to the blank line; null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b == -1) {
                if (head.size() == 0) {
                    return null;
                }
                throw new EOFException();
            }
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The clients pad the length with zeros, e.g. "00042". */
    private static int contentLength(String head) {
        String value = header(head, "Content-Length");
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static String upgradeReply(String head) {
        String accept;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            String key = header(head, "Sec-WebSocket-Key");
            accept = Base64.getEncoder().encodeToString(
                    sha1.digest(((key == null ? "" : key) + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The offered Sec-WebSocket-Protocol value is echoed whole; an offer of "a, b" comes back
        // as "a, b". The WebSocket protocol instead has the server choose one of the offered
        // subprotocols.
        String protocol = header(head, "Sec-WebSocket-Protocol");
        return "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n"
                + (protocol == null ? "" : "Sec-WebSocket-Protocol: " + protocol + "\r\n") + "\r\n";
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int n = 0;
        while (n < length) {
            int r = in.read(data, n, length - n);
            if (r == -1) {
                throw new EOFException();
            }
            n += r;
        }
        return data;
    }

    /**
     * Returns the unmasked payload of the next data frame, or null on a close frame or at the end
     * of the stream. Only the low 31 bits of a 64-bit length are read.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        while (true) {
            int b0 = in.read();
            if (b0 == -1) {
                return null;
            }
            byte[] h = readFully(in, 1);
            int length = h[0] & 0x7F;
            if (length == 126) {
                byte[] l = readFully(in, 2);
                length = ((l[0] & 0xFF) << 8) | (l[1] & 0xFF);
            } else if (length == 127) {
                byte[] l = readFully(in, 8);
                length = ((l[4] & 0x7F) << 24) | ((l[5] & 0xFF) << 16) | ((l[6] & 0xFF) << 8) | (l[7] & 0xFF);
            }
            byte[] mask = (h[0] & 0x80) != 0 ? readFully(in, 4) : null;
            byte[] payload = readFully(in, length);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            int opcode = b0 & 0x0F;
            // A close frame ends the reading here, and close() then shuts the socket without
            // sending a close frame back, unlike the WebSocket protocol, where the side that
            // receives a close frame answers with one.
            if (opcode == 8) {
                return null;
            }
            // Continuation frames (opcode 0) come back as payloads of their own rather than being
            // joined to the frame they continue, as the WebSocket protocol joins fragments. Ping
            // frames (opcode 9) are skipped with no pong sent, although the protocol has an
            // endpoint answer each ping with a pong.
            if (opcode <= 2) {
                return payload;
            }
        }
    }

    /** Handles one frame payload or request body; consecutive SUBSCRIBEs form one batch. */
    private void handle(byte[] body) {
        List<Request> batch = new ArrayList<>();
        for (Wire.Message message : Wire.parse(body)) {
            if (dialect == null) {
                if (message.op == Wire.CONNECT) {
                    dialect = Dialect.V6;
                } else if (message.op == Wire.SUBSCRIBE || message.op == Wire.PING) {
                    dialect = Dialect.V5;
                } else {
                    continue;
                }
            }
            if (message.op != Wire.SUBSCRIBE && !batch.isEmpty()) {
                server.subscribe(this, batch);
                batch = new ArrayList<>();
            }
            switch (message.op) {
                case Wire.CONNECT:
                    if (dialect == Dialect.V6 && !established) {
                        token = message.string(Wire.ENTITLEMENT_TOKEN);
                        established = true;
                        server.open(this);
                    }
                    break;
                case Wire.SUBSCRIBE:
                    if (dialect == Dialect.V5 && !established) {
                        // the first SUBSCRIBE of a v5 socket opens the session
                        token = message.string(Wire.ENTITLEMENT_TOKEN);
                        established = true;
                        server.open(this);
                    }
                    String subject = message.string(Wire.SUBJECT);
                    if (established && subject != null && !subject.isEmpty()) {
                        Integer conflation = dialect == Dialect.V5 ? message.number(Wire.V5_CONFLATION_TIME) : null;
                        batch.add(new Request(subject, message.number(Wire.HISTORICAL_MESSAGES),
                                message.number(Wire.SEQ_ID), message.number(Wire.SEQ), conflation == null ? 0 : conflation));
                    }
                    break;
                case Wire.UNSUBSCRIBE:
                    if (message.string(Wire.SUBJECT) != null) {
                        server.unsubscribe(this, message.string(Wire.SUBJECT));
                    }
                    break;
                case Wire.CLIENT_PUBLISH:
                    server.publish(this, publication(message), message.string(Wire.CLOSURE));
                    break;
                case Wire.RENEW_ENTITLEMENT_TOKEN:
                    if (dialect == Dialect.V6) {
                        token = message.string(Wire.ENTITLEMENT_TOKEN);
                    }
                    break;
                case Wire.DISCONNECT:
                    close();
                    return;
                default:
                    // PING and PUBLISH_ACK need no answer
                    break;
            }
        }
        if (!batch.isEmpty()) {
            server.subscribe(this, batch);
        }
    }

    private StubServer.Publication publication(Wire.Message message) {
        String subject = message.string(Wire.SUBJECT);
        byte[] data = message.bytes(Wire.DATA);
        StubServer.Publication p = new StubServer.Publication(subject == null ? "" : subject,
                data == null ? new byte[0] : data, message.string(Wire.REPLY_SUBJECT));
        p.timestamp = message.number(Wire.TIMESTAMP);
        if (dialect == Dialect.V6) {
            Integer compression = message.number(Wire.V6_COMPRESSION);
            Integer retained = message.number(Wire.V6_PUBLICATION_RETAINED);
            p.compression = compression == null ? 0 : compression;
            p.qos = message.number(Wire.V6_PUBLICATION_QOS);
            p.retained = retained != null && retained == 1;
        } else {
            // v5 has no retained flag: the server keeps the latest image of every subject
            p.retained = true;
            List<String> names = message.strings(Wire.V5_FIELD_NAME);
            List<String> values = message.strings(Wire.V5_FIELD_DATA);
            for (int i = 0; i < Math.min(names.size(), values.size()); i++) {
                p.fields.add(new String[] {names.get(i), values.get(i)});
            }
        }
        return p;
    }

    // ---- writing

    /** Queues one complete message; sent in order by the writer thread. */
    void send(byte[] message) {
        if (!closed) {
            queue.add(message);
        }
    }

    private void startWriter() {
        writer = new Thread(this::write, "stub-writer-" + sessionId);
        writer.setDaemon(true);
        writer.start();
    }

    private void write() {
        try {
            OutputStream out = socket.getOutputStream();
            while (!closed) {
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                payload.write(queue.take());
                byte[] next;
                while (payload.size() < MAX_BATCH && (next = queue.poll()) != null) {
                    payload.write(next);
                }
                out.write(frame(payload.toByteArray()));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // closed
        } finally {
            close();
        }
    }

    /** Unmasked FIN binary frame, or an HTTP response with a Content-Length. */
    private byte[] frame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 64);
        if (webSocket) {
            out.write(0x82);
            if (payload.length <= 125) {
                out.write(payload.length);
            } else if (payload.length <= 65535) {
                out.write(126);
                out.write(payload.length >>> 8);
                out.write(payload.length);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    out.write((int) ((long) payload.length >>> shift));
                }
            }
        } else {
            out.writeBytes(("HTTP/1.1 200 OK\r\nContent-Length: " + payload.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        out.writeBytes(payload);
        return out.toByteArray();
    }

    /** Closes the socket; the server then drops the session and its subscriptions. */
    void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        if (writer != null) {
            writer.interrupt();
        }
        server.drop(this);
    }
}
