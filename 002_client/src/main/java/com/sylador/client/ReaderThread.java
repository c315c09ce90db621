/*
 * Pulls bytes from a socket and hands them to the connection for parsing. Each read is appended to
 * a buffer, flipped for reading and passed to onRead with a new session; bytes the callback leaves
 * unread are kept for the next pass. End of stream, a read error, shutdown or an interrupt ends
 * the loop and reports the disconnect with this reader's uuid.
 */
package com.sylador.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class ReaderThread extends Thread {
    private final Connection connection;
    private final InputStream in;
    private final ResizableBuffer buffer = new ResizableBuffer(32768);
    private final String uuid;
    private volatile boolean running = true;
    private final ProtocolFactory protocolFactory;

    public ReaderThread(Socket socket, Connection connection, ProtocolFactory protocolFactory, String uuid) throws IOException {
        setName("Reader-" + getId());
        setDaemon(true);
        in = socket.getInputStream();
        this.connection = connection;
        this.protocolFactory = protocolFactory;
        this.uuid = uuid;
    }

    @Override
    public final void run() {
        byte[] readBuffer = new byte[32768];
        while (running && !Thread.interrupted()) {
            int bytesRead;
            try {
                bytesRead = in.read(readBuffer);
            } catch (IOException e) {
                break;
            }
            if (bytesRead == -1) {
                break;
            }
            Session session = protocolFactory.createSession();
            buffer.writeBytesRange(readBuffer, 0, bytesRead);
            buffer.flip();
            connection.onRead(buffer, this, session);
            // Position at or past limit means onRead consumed everything, so the buffer is reset;
            // otherwise compact moves the unread tail to the front for the next read.
            if (buffer.position() < 0 || buffer.position() >= buffer.limit()) {
                buffer.clear();
            } else {
                buffer.compact();
            }
        }
        Session session = protocolFactory.createSession();
        connection.onReaderDisconnect(uuid, session, "read_thread");
    }

    public final void shutdown() {
        // The flag is only checked between reads, so a thread blocked in read stops after that
        // read returns.
        running = false;
    }
}
