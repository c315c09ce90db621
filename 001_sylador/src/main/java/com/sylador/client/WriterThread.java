/*
 * Writer thread that drains a blocking queue of buffers onto a socket. enqueue adds work while the
 * thread is running. run writes each buffer's bytes from position to limit and flushes. Each
 * message's context is released whether it was written, failed, or was refused.
 */
package com.sylador.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WriterThread extends Thread {

    private final OutputStream socketOutput;

    private final BlockingQueue<BufferWithContext> queue = new LinkedBlockingQueue<>();

    private AtomicBoolean running = new AtomicBoolean(true);

    public WriterThread(final Socket socket) throws IOException {
        setName("Writer-" + getId());
        setDaemon(true);
        this.socketOutput = socket.getOutputStream();
    }

    @Override
    public final void run() {
        while (running.get() && !interrupted()) {
            final BufferWithContext msg;

            try {
                // take blocks until a message arrives, so shutdown alone does not wake an idle
                // thread. An interrupt or a later message does.
                msg = queue.take();
            } catch (InterruptedException e) {
                // exit on interrupt
                break;
            }

            if (msg != null) {
                try {
                    MessageBuffer buf = msg.getBuffer();

                    socketOutput.write(buf.getArray(), buf.getPosition(), buf.getLimit() - buf.getPosition());
                    socketOutput.flush();
                } catch (IOException e) {
                    break;
                } finally {
                    // The finally block releases the context even when the write fails and the
                    // loop exits.
                    ClientUtils.release(msg.getContext());
                }
            }
        }
        running.set(false);
        // After the loop, running is false so enqueue stops accepting, and whatever remains in the
        // queue is drained.
        ClientUtils.drainQueue(queue);
    }

    public final void enqueue(final BufferWithContext msg) {
        if (running.get()) {
            queue.offer(msg);
        } else {
            ClientUtils.release(msg.getContext());
        }
    }

    public final void shutdown() {
        running.set(false);
    }
}
