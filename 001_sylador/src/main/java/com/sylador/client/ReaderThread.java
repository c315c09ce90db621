package com.sylador.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class ReaderThread extends Thread {

    private final Connection connection;
    private final InputStream socketInput;
    private final MessageBuffer readBuffer = new MessageBuffer(32768);
    private final String uuid;

    private volatile boolean running = true;

    private final VerboseLogProvider logProvider;

    public ReaderThread(final Socket socket, final Connection connection, final VerboseLogProvider logProvider, String uuid) throws IOException {
        setName("Reader-" + getId());
        setDaemon(true);
        this.socketInput = socket.getInputStream();
        this.connection = connection;
        this.logProvider = logProvider;
        this.uuid = uuid;
    }

    @Override
    public final void run() {
        // we allocate the bufferRaw before reading data from the socket stream
        // we will use this buffer to read the batch of available bytes from the socket
        byte[] bufferRaw = new byte[32768];

        while (running && !interrupted()) {
            final int n;
            try {
                n = socketInput.read(bufferRaw);
            } catch (IOException e) {
                break;
            }

            if (n == -1) {
                break;
            }

            VerboseLog log = logProvider.createLog();

            try {
                // write the bytes from the buffer to the read buffer
                readBuffer.writeBytesRange(bufferRaw, 0, n);
                // prepare to read messages from the buffer by flipping the pointers
                readBuffer.flip();

                // handle the messages obtained from the bytes in the buffer
                connection.handleMessages(readBuffer, this, log);

                if (readBuffer.getPosition() < 0 || readBuffer.getPosition() >= readBuffer.getLimit()) {
                    // all the messages were read, remove them from the buffer
                    readBuffer.clear();
                } else {
                    // compact the buffer to save the partially read bytes
                    readBuffer.compact();
                }
            } catch (RuntimeException e) {
                throw e;
            }
        }
        VerboseLog log = logProvider.createLog();

        try {
            connection.onReaderDisconnect(uuid, "connection_passive_close", log, "read_thread");
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public final void stopReading() {
        this.running = false;
    }
}
