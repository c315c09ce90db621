/*
 * Relays TCP between test clients and a server on loopback, records every byte the clients send,
 * and lets a test stop the server's replies. An accept loop on its own thread opens one server
 * socket for each accepted client and starts one pump thread for each direction. The
 * client-to-server pump appends to one shared recording, and the server-to-client pump checks a
 * mute flag kept for that connection. sentMessages splits the recording at each 0x7F and drops any
 * HTTP header, and headers splits one message into code and value pairs.
 */
package com.sylador.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A TCP relay on a free loopback port between the clients and the stand-in server. It keeps what
 * the clients send, and can stop passing on what the server sends on the open connections.
 */
final class Tap implements AutoCloseable {

    final AtomicInteger connections = new AtomicInteger();
    private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Holds the bytes from all connections in arrival order; pump threads lock on it while
     * writing, and readers lock on it while copying.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Holds one flag per accepted connection, read only by that connection's server-to-client
     * pump.
     */
    private final List<AtomicBoolean> silent = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    Tap(int serverPort) throws IOException {
        start(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort);
                    AtomicBoolean mute = new AtomicBoolean();
                    silent.add(mute);
                    sockets.add(client);
                    sockets.add(server);
                    connections.incrementAndGet();
                    // This flag is never set, so client bytes are always forwarded after being
                    // recorded.
                    start(() -> pump(client, server, sent, new AtomicBoolean()));
                    start(() -> pump(server, client, null, mute));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    int getPort() {
        return listener.getLocalPort();
    }

    /** The server's bytes no longer reach the clients on the connections open now. */
    void mute() {
        // Only connections accepted so far are muted, because later ones get a new flag set to
        // false. A muted pump keeps reading and dropping bytes, so the server can still write.
        silent.forEach(m -> m.set(true));
    }

    /** The messages the clients sent, without their HTTP framing. */
    List<byte[]> sentMessages() {
        byte[] all;
        synchronized (sent) {
            all = sent.toByteArray();
        }
        List<byte[]> messages = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i] == 0x7F) {
                // ISO-8859-1 maps each byte to exactly one char, so an index in the text is also a
                // byte offset. For example, a blank line ending at offset 40 puts the body at
                // start+44.
                String text = new String(all, start, i - start, java.nio.charset.StandardCharsets.ISO_8859_1);
                int body = text.lastIndexOf("\r\n\r\n");
                // Without a blank line, the whole segment is kept; the 0x7F itself is never
                // included.
                messages.add(Arrays.copyOfRange(all, body < 0 ? start : start + body + 4, i));
                start = i + 1;
            }
        }
        return messages;
    }

    /** Header code to raw value of one message (after its operation byte). */
    static Map<Integer, String> headers(byte[] message) {
        Map<Integer, String> headers = new HashMap<>();
        int start = 1;
        for (int i = 1; i < message.length; i++) {
            if (message[i] == 0x1E) {
                // Each value runs from after its code byte to the 0x1E and is left escaped, and a
                // repeated code keeps its last value. For example, 0x10 0x01 '/' 'a' 0x1E gives
                // {1="/a"}.
                headers.put((int) message[start], new String(message, start + 1, i - start - 1));
                start = i + 1;
            }
        }
        return headers;
    }

    private static void pump(Socket from, Socket to, ByteArrayOutputStream copy, AtomicBoolean mute) {
        byte[] buffer = new byte[8192];
        // Both sockets close once either side ends or fails, which stops the opposite pump as
        // well.
        try (from; to) {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (copy != null) {
                    synchronized (copy) {
                        copy.write(buffer, 0, n);
                    }
                }
                if (!mute.get()) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // one side closed: both are closed
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "tap");
        // Daemon threads don't keep the JVM running after the tests finish.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        // Closing the listener makes accept throw, and the loop then sees isClosed and exits.
        listener.close();
        for (Socket s : sockets) {
            s.close();
        }
    }
}
